/*
 * Exercises the ad library against an AdServer serving a PNG ad and a GIF ad, plus an HTML ad in
 * one test. It covers banner rotation through AppAdView, restarting and retrying when the server
 * is down, clicks and links that open WebViewActivity, a browser or a store, and the record
 * reports sent back to the server. setUp() clears the library's static state by reflection and
 * builds a fresh activity and layout. Most tests start the server themselves, which lets one begin
 * with it down. Results are read from the layout's single child through shows() and from the
 * server's request log through count().
 */
package com.velbetix.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.host.MainLooper.waitFor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velbetix.ad.controller.ActionManager;
import com.velbetix.ad.model.AdData;
import com.velbetix.ad.model.UserInfoData;
import com.velbetix.gif.GIFView;
import com.velbetix.web.AdWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import standin.host.AdLibraryRunner;
import standin.server.AdServer;

@RunWith(AdLibraryRunner.class)
public class AdLibraryTest {

    /**
     * Landing address served for ads 1 and 3, and expected as the "url" extra of the opened page.
     */
    private static final String LANDING = "http://api.ad-network.example/landing.html";

    private AdServer server;
    private Activity activity;
    private RelativeLayout layout;
    /**
     * Kept in a field so tearDown() can stop it even when a test fails.
     */
    private AppAdView banner;

    @Before
    public void setUp() throws Exception {
        // the library keeps its connection, web view and display in statics: start each test anew
        for (String name : new String[] {"appConnectInstance", "webView", "displayAd", "displayPanle"}) {
            // The fields are private statics, so each is forced accessible and set to null without
            // an instance; names are used as the library spells them.
            Field field = AppConnection.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Resetting the index makes rotation begin at the first ad, the PNG, as the tests expect.
        DisplayAd.adIndex = 0;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // as on Android 10 and later, where apps don't get the SIM serial
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        layout = new RelativeLayout(activity);
        activity.setContentView(layout);
        // Ads are registered before start(); ad 2 targets an app's package name rather than a web
        // address.
        server = new AdServer()
                .ad("1", new File("stubs/host/ads/banner.png"), AdData.AD_TYPE_PNG, LANDING)
                .ad("2", new File("stubs/host/ads/banner.gif"), AdData.AD_TYPE_GIF, "rise.heroes.tw");
    }

    @After
    public void tearDown() {
        if (banner != null) {
            // onDestory() ends the banner's worker thread, as the restart test confirms by joining
            // it.
            banner.onDestory();
        }
        server.stop();
    }

    private boolean shows(Class<? extends View> type) {
        // True only when the layout holds exactly one child of that type, since the banner swaps
        // its view rather than stacking views.
        return layout.getChildCount() == 1 && type.isInstance(layout.getChildAt(0));
    }

    private long count(String path, String... parts) {
        // Counts logged requests that begin with the path and contain every part, e.g.
        // count("/record2.php", "actiontype=1", "adid=1") counts impressions of ad 1.
        return server.requests().stream().filter(r -> r.startsWith(path) && List.of(parts).stream().allMatch(r::contains)).count();
    }

    @Test
    public void bannerShowsEachAdInTurnAndReportsImpressions() throws Exception {
        server.start();
        banner = new AppAdView(activity, layout);
        // Shows each ad for 3 s, so the PNG appears first and the GIF follows within the next
        // wait.
        banner.DisplayAd(3);
        waitFor("the PNG ad", 5000, () -> shows(ImageView.class));
        waitFor("the GIF ad", 6000, () -> shows(GIFView.class));
        // An impression (actiontype=1) must be reported exactly once for each ad shown.
        waitFor("both impressions", 2000, () -> count("/record2.php", "actiontype=1", "adid=1") == 1
                && count("/record2.php", "actiontype=1", "adid=2") == 1);
    }

    @Test
    public void bannerStartsAgainAfterItsWorkerHasEnded() throws Exception {
        server.start();
        banner = new AppAdView(activity, layout);
        banner.DisplayAd(3);
        waitFor("the PNG ad", 5000, () -> shows(ImageView.class));
        // The worker is taken before onDestory() so the test can wait up to 10 s for it to end.
        Thread worker = banner.thread;
        banner.onDestory();
        worker.join(10000);
        banner.onPause();
        // After the old worker has ended, a new DisplayAd() call must start over and show an ad
        // again.
        banner.DisplayAd(3);
        waitFor("an ad again", 8000, () -> layout.getChildCount() == 1);
    }

    @Test
    public void bannerRetriesAfterBackOffWhenTheServerIsDown() throws Exception {
        // The server is not started yet, so the library's first connection fails.
        banner = new AppAdView(activity, layout);
        banner.DisplayAd(3);
        waitFor("the failed connection", 5000,
                () -> AppConnection.getInstance(activity).stateCode != AppConnection.ERROR_CODE_INIT);
        long failedAt = System.currentTimeMillis();
        assertFalse(shows(ImageView.class));
        server.start();
        waitFor("the ad after the retry", 30000, () -> shows(ImageView.class));
        // The ad may only appear after the library's back-off, more than 15 s after the failure.
        assertTrue(System.currentTimeMillis() - failedAt > 15000);
    }

    @Test
    public void clickOpensTheAdAndIsReportedOnceWithinTwoMinutes() throws Exception {
        server.start();
        banner = new AppAdView(activity, layout);
        banner.DisplayAd(3);
        waitFor("the GIF ad", 9000, () -> shows(GIFView.class));
        // Index 0 is ad 1 (PNG, web landing page) and index 1 is ad 2 (GIF, app link).
        List<AdData> ads = AppConnection.getInstance(activity).getAdList();

        ads.get(0).getAdView().performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(LANDING, intent.getStringExtra("url"));
        // The first click is reported with actiontype=2.
        waitFor("the click report", 3000, () -> count("/record2.php", "actiontype=2", "adid=1") == 1);

        ads.get(0).getAdView().performClick();
        // A second click within the window still opens the ad; the 500 ms sleep gives a report
        // time to arrive before checking that none did.
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        Thread.sleep(500);
        assertEquals(1, count("/record2.php", "actiontype=2", "adid=1"));

        // once the window has passed, a click is reported and starts a new window
        ads.get(0).setLastActionTime(System.currentTimeMillis() - 4 * 60 * 1000);
        ads.get(0).getAdView().performClick();
        waitFor("the click report", 3000, () -> count("/record2.php", "actiontype=2", "adid=1") == 2);
        ads.get(0).getAdView().performClick();
        Thread.sleep(500);
        assertEquals(2, count("/record2.php", "actiontype=2", "adid=1"));

        // with no app store, an app's link opens the store's web page
        ads.get(1).getAdView().performClick();
        // No activity handles the market scheme yet, so the link falls back to the store's http
        // address.
        assertEquals("http://play.google.com/store/apps/details?id=rise.heroes.tw", shadowOf(activity).getNextStartedActivity().getDataString());
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        // Registering an activity with a market-scheme filter lets the next click resolve the
        // market URI.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, market);
        ads.get(1).getAdView().performClick();
        assertEquals("market://details?id=rise.heroes.tw", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void tapOnAnHtmlAdOpensTheAdAndIsReported() throws Exception {
        // The third ad is added before start() so the server lists it.
        server.ad("3", new File("stubs/host/ads/banner.html"), AdData.AD_TYPE_HTML, LANDING);
        server.start();
        banner = new AppAdView(activity, layout);
        banner.DisplayAd(3);
        // The HTML ad is third in the rotation, hence the longer 12 s wait.
        waitFor("the HTML ad", 12000, () -> shows(AdWebView.class));
        View ad = layout.getChildAt(0);
        // A down then up at (1, 1) forms a tap; obtain() takes down time, event time, action, x, y
        // and meta state.
        ad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(LANDING, shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        waitFor("the click report", 3000, () -> count("/record2.php", "actiontype=2", "adid=3") == 1);
    }

    @Test
    public void landingPageLinkOpensTheBrowserAndIsReported() throws Exception {
        server.start();
        // Creates the library's connection for this activity, as a running banner would have,
        // before the page is built.
        AppConnection.getInstance(activity);
        Intent open = new Intent(activity, WebViewActivity.class).putExtra("url", LANDING)
                .putExtra("adid", "1").putExtra("ad_layout_no", "1");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        assertEquals(LANDING, page.webView.getUrl());

        String link = "http://api.ad-network.example/more.html?from=banner&id=1";
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // Returning true means the page handles the link itself by starting a browser instead of
        // loading it in place.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, link));
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());
        // The link is reported as actiontype=3, with the URL encoded into the content parameter.
        String content = "content=" + URLEncoder.encode(link, StandardCharsets.UTF_8);
        waitFor("the link report", 3000, () -> count("/record2.php", "actiontype=3", content) == 1);

        // a link that no installed app opens leaves the page as it is
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "weixin://dl/chat"));
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void reportsReachTheRecordServerAndTheInstallOnlyOnce() throws Exception {
        server.start();
        AppConnection.getInstance(activity);
        assertEquals("1", new AppURLConnection().sendinstall("7", "device", "mac", "2026-1-2 3:4:5"));
        // The space in the time value is sent encoded as %20.
        assertEquals(1, count("/record.php", "actiontype=4", "adid=7", "time=2026-1-2%203:4:5"));
        // getStatus() follows the server's adStatus flag.
        assertTrue(new AppURLConnection().getStatus());
        server.adStatus = false;
        assertFalse(new AppURLConnection().getStatus());

        UserInfoData impression = new UserInfoData();
        impression.setActionType((short) 1);
        impression.setAdID("9");
        // A synchronous impression with a null context succeeds and sends one request to
        // "/record.php".
        assertEquals(AppConnection.ERROR_CODE_SUCCEED, ActionManager.actionSync(null, impression));
        assertEquals(1, count("/record.php", "actiontype=1", "adid=9"));

        UserInfoData install = new UserInfoData();
        install.setActionType((short) 4);
        install.setTime("now");
        // The asynchronous install report leaves a record file named after the app id in the cache
        // folder.
        ActionManager.actionASync(null, install);
        File record = new File(AppConnection.cacheFolder, AppConnection.getAppID());
        waitFor("the install record", 3000, record::exists);
        int before = server.requests().size();
        // Once that record exists, both sync and async install reports are refused with
        // ERROR_CODE_ACTION_CHECK_FAILED.
        assertEquals(AppConnection.ERROR_CODE_ACTION_CHECK_FAILED, ActionManager.actionSync(null, install));
        assertEquals(AppConnection.ERROR_CODE_ACTION_CHECK_FAILED, ActionManager.actionASync(null, install));
        // An unchanged request count shows that the refused reports never reached the server.
        assertEquals(before, server.requests().size());
    }
}
