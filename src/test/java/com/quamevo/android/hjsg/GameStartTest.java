/*
 * Robolectric tests of HJSG start-up against a local UpdateServer. They cover the game info filled
 * in at start, the resource offer dialog and the path taken without a network. They also cover
 * purchase results and attribution events, each reached through ZCJniHelper.
 */
package com.quamevo.android.hjsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.host.MainLooper.waitFor;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;

import com.quamevo.android.bean.GameInfo;
import com.quamevo.android.jni.ZCJniHelper;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.attribution.Attribution;
import standin.billing.Billing;
import standin.server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    private UpdateServer server;

    /**
     * Only some tests create a server, so only a created one is stopped.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startFillsGameInfoAndOffersResources() throws Exception {
        server = new UpdateServer();
        // Text the server sends back, which is meant to lead to the offer dialog this test waits
        // for.
        server.resourceMessage = "resources here";
        server.start();
        // Reports external storage as mounted for this start-up run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HJSG game = Robolectric.buildActivity(HJSG.class).setup().get();
        GameInfo info = GameInfo.getInstance();
        // Channel, version code, device id and library name must match what this test app is
        // configured with.
        assertEquals("TW_TRA_72", info.getGameChannel());
        assertEquals("2023022801", info.getVersionCode());
        assertEquals("NoDeviceId", info.getIMEI());
        assertEquals("hjsg", game.libFileName);
        assertEquals(game.getPackageName(), ZCJniHelper._getPackageName());
        // The dialog appears only after the server answers, so the test polls for it.
        waitFor("the update dialog", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The second request must be the resource check; the failure message lists every request.
        assertTrue(server.requests().toString(), server.requests().get(1).contains("m=check_resource"));
    }

    @Test
    public void startWithoutNetworkOpensTheWirelessSettings() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, start-up must take the path that opens the wireless settings.
        shadowOf(cm).setActiveNetworkInfo(null);
        HJSG game = Robolectric.buildActivity(HJSG.class).setup().get();
        // The next started intent must carry the wireless settings action, the one
        // NetUtil.openWilessSetting starts.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
    }

    @Test
    public void purchaseAnswersUnpaidAndThePlayerIsTold() throws Exception {
        server = new UpdateServer();
        server.start();
        Robolectric.buildActivity(HJSG.class).setup();
        // Until setPaidForTest(true) the purchase comes back null, so both pay methods must show
        // the unpaid toast.
        ZCJniHelper.googlePay("gem_60");
        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());
        // The reset makes the next assert see the toast from googlePlay_2 rather than the earlier
        // one.
        ShadowToast.reset();
        ZCJniHelper.googlePlay_2("order-1", "gem_60", "http://uc.game.example/pay_callback.php");
        assertEquals("支付未完成", ShadowToast.getTextOfLatestToast());

        // Once payment succeeds the report is sent on a new thread, so the test polls the server's
        // request log.
        Billing.setPaidForTest(true);
        ZCJniHelper.googlePlay_2("order-1", "gem_60", "http://uc.game.example/pay_callback.php");
        waitFor("the pay callback", 2000, () -> server.requests().contains("/pay_callback.php"));
        assertTrue(server.requests().contains("/pay_callback.php"));
        // Restores the flag so later tests see unpaid purchases again.
        Billing.setPaidForTest(false);
    }

    @Test
    public void attributionEventsReachTheAttributionService() {
        Robolectric.buildActivity(HJSG.class).setup();
        ZCJniHelper.registerAdjust();
        ZCJniHelper.firstGuidAdjust();
        ZCJniHelper.guidEndAdjust();
        // The events must arrive in call order, with the fixed names HJSG sends.
        assertEquals(Arrays.asList("register", "first_guide", "guide_end"), Attribution.events());
    }
}
