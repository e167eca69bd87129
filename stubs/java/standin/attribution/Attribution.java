/*
 * Stand-in for the attribution service, which is not rebuilt here: it records each event it is
 * given and logs it.
 */
package standin.attribution;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Attribution {

    private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private Attribution() {
    }

    public static void trackEvent(String event) {
        events.add(event);
        Log.i("Attribution", "event " + event);
    }

    public static List<String> events() {
        return events;
    }
}
