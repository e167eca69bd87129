/*
 * The ad library's example: an app's activity with a RelativeLayout shows a banner with
 * new AppAdView(activity, layout).DisplayAd(seconds), under Robolectric, against the ad-server
 * stand-in with a PNG, a GIF and an HTML ad. It prints what the layout shows as the ads turn.
 * Run it with: mvn -q test -Dtest=AdExample
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.velbetix.ad.AppAdView;
import com.velbetix.ad.model.AdData;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.server.AdServer;

@RunWith(AdLibraryRunner.class)
public class AdExample {

    @Test
    public void showBanner() throws Exception {
        AdServer server = new AdServer()
                .ad("1", new File("stubs/host/ads/banner.png"), AdData.AD_TYPE_PNG, "http://api.ad-network.example/landing.html")
                .ad("2", new File("stubs/host/ads/banner.gif"), AdData.AD_TYPE_GIF, "rise.heroes.tw")
                .ad("3", new File("stubs/host/ads/banner.html"), AdData.AD_TYPE_HTML, "http://api.ad-network.example/landing.html");
        server.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout layout = new RelativeLayout(activity);
        activity.setContentView(layout);

        AppAdView banner = new AppAdView(activity, layout);
        banner.DisplayAd(3);
        View shown = null;
        long end = System.currentTimeMillis() + 12000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            View now = layout.getChildCount() > 0 ? layout.getChildAt(0) : null;
            if (now != null && now != shown) {
                shown = now;
                String what = now instanceof WebView ? " loading " + ((WebView) now).getUrl() : "";
                System.out.println("== the banner shows a " + now.getClass().getSimpleName() + what);
            }
        }
        banner.onDestory();
        server.stop();
        System.out.println("== reports received: " + server.requests().stream().filter(r -> r.startsWith("/record")).count());
    }
}
