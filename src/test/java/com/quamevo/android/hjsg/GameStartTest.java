package com.quamevo.android.hjsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;

import com.quamevo.android.bean.GameInfo;
import com.quamevo.android.jni.ZCJniHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    private UpdateServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startFillsGameInfoAndOffersResources() throws Exception {
        server = new UpdateServer();
        server.resourceMessage = "resources here";
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HJSG game = Robolectric.buildActivity(HJSG.class).setup().get();
        GameInfo info = GameInfo.getInstance();
        assertEquals("TW_TRA_72", info.getGameChannel());
        assertEquals("2023022801", info.getVersionCode());
        assertEquals("NoDeviceId", info.getIMEI());
        assertEquals("hjsg", game.libFileName);
        assertEquals(game.getPackageName(), ZCJniHelper._getPackageName());
        AlertDialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        }
        assertNotNull(dialog);
        assertTrue(server.requests().toString(), server.requests().get(1).contains("m=check_resource"));
    }
}
