/*
 * Stand-in host setting: Robolectric's runner for the ad library. Robolectric's sandbox takes the
 * org.apache.http classes that android-all also holds (an older HttpClient) from android-all, and
 * httpclient 4.5's HTTPS then fails (IncompatibleClassChangeError). This runner leaves that
 * package to the class path, where the POM puts httpclient ahead of android-all.
 */
package standin.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class AdLibraryRunner extends RobolectricTestRunner {

    public AdLibraryRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http").build();
    }
}
