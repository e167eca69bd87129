/*
 * Robolectric tests of the async helpers on the game Activity and on AsyncHttpUtil. They check
 * that a loading dialog shows while the work runs and is gone once its value is delivered. They
 * check that a failure reaches the exception callback. They check that Back on the dialog calls
 * the finish callback without closing it.
 */
package com.quamevo.android.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static standin.host.MainLooper.waitFor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dortano.android.R;
import com.quamevo.android.hjsg.HJSG;
import com.quamevo.android.utils.AsyncHttpUtil;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AsyncHelpersTest {

    private HJSG game;

    @Before
    public void startGame() {
        // setup() runs the Activity through create, start and resume, so onCreate has finished
        // before each test.
        game = Robolectric.buildActivity(HJSG.class).setup().get();
    }

    @Test
    public void loadingDialogShowsWhileTheCallRunsAndHandsOnItsResult() throws Exception {
        // One-element array so the lambda can store the result.
        String[] result = new String[1];
        game.doWeakAsync(game, false, 0, 0, 0, () -> "done", value -> result[0] = value);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        waitFor("the result", 5000, () -> result[0] != null);
        assertEquals("done", result[0]);
        // The dialog must already be dismissed once the result callback has run.
        assertFalse(loading.isShowing());
    }

    @Test
    public void failureReachesTheExceptionCallback() throws Exception {
        Exception[] error = new Exception[1];
        game.doWeakAsyncWithOutNotice(game, () -> {
            throw new IOException("no answer");
        }, value -> fail("no result expected"), e -> error[0] = e);
        waitFor("the error", 5000, () -> error[0] != null);
        assertEquals("no answer", error[0].getMessage());
    }

    @Test
    public void backOnTheLoadingDialogAsksTheFinishCallback() throws Exception {
        DialogInterface[] asked = new DialogInterface[1];
        Integer[] result = new Integer[1];
        // The latch keeps the background work blocked, so the dialog is still up when Back is
        // pressed.
        CountDownLatch release = new CountDownLatch(1);
        AsyncHttpUtil.doWeakAsync(game, "正在处理", false, false, true, () -> {
            release.await();
            return 1;
        }, value -> result[0] = value, dialog -> asked[0] = dialog);
        Dialog loading = ShadowDialog.getLatestDialog();
        // The message passed in must appear in the dialog's loading_txt view.
        assertEquals("正在处理", ((TextView) loading.findViewById(R.id.loading_txt)).getText().toString());
        loading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back hands the dialog itself to the finish callback.
        assertSame(loading, asked[0]);
        // The dialog stays open because the work has not finished.
        assertTrue(loading.isShowing());
        // Releasing the latch lets the work complete, so the test does not end with the task still
        // blocked.
        release.countDown();
        waitFor("the result", 5000, () -> result[0] != null);
    }
}
