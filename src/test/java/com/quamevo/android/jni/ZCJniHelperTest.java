/*
 * Checks the static ZCJniHelper methods that native code calls, each against an HJSG activity
 * started fresh in startGame(). Each test calls a helper and reads its effect from Robolectric
 * shadows: started intents, scheduled alarms, posted notifications, toasts, a process kill, files
 * and system properties. For NowPay_H5 and GmChat it then builds the started activity from the
 * captured intent to follow the flow one step further. External storage is marked mounted before
 * the activity is built, so the helpers' paths on it resolve.
 */
package com.quamevo.android.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.host.MainLooper.waitFor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.webkit.WebView;

import com.dortano.android.receiver.NotificationBroadcastReceiver;
import com.quamevo.android.bean.GameInfo;
import com.quamevo.android.hjsg.GmChat;
import com.quamevo.android.hjsg.HJSG;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZCJniHelperTest {

    /**
     * The helpers take no context, yet their intents show up on this activity's shadow, so the
     * tests compare against this instance.
     */
    private HJSG game;

    @Before
    public void startGame() {
        // Must come before setup(), so that storage state is already in place when the activity is
        // created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        game = Robolectric.buildActivity(HJSG.class).setup().get();
    }

    @Test
    public void infoGettersAnswerFromGameInfoAndTheDevice() {
        assertEquals("TW_TRA_72", ZCJniHelper.getGameChannel());
        assertEquals("2023022801", ZCJniHelper.getGameVersionCode());
        assertEquals("5.8.4", ZCJniHelper.getGameVersionName());
        assertEquals("rise.heroes.tw", ZCJniHelper._getPackageName());
        // Under Robolectric no device id is available, so the helper's fallback text is expected.
        assertEquals("NoDeviceId", ZCJniHelper.getIMEI());
        assertEquals("HJSG", ZCJniHelper.getGameName());
        assertEquals(game.getPackageCodePath(), ZCJniHelper.getPackagePath());
        assertEquals(game.getFilesDir().getAbsolutePath(), ZCJniHelper.getStoragePath());
        // The parent of the files directory is the app's own data directory.
        assertEquals(game.getFilesDir().getParent(), ZCJniHelper.getGoogleExternalStorageDirectory());
        String external = Environment.getExternalStorageDirectory().toString();
        assertEquals(external + "/.hjsgtw/", ZCJniHelper.getGameExternalStorageDirectory());
        assertEquals(external + "/Android/obb/rise.heroes.tw", ZCJniHelper.getObbDownloadPath());
        // Android reports this fixed MAC address to apps, so the helper simply passes it on.
        assertEquals("02:00:00:00:00:00", ZCJniHelper.getMacAddr());
        // Only a non-negative code is required, because the shadow network state decides the exact
        // type.
        assertTrue(ZCJniHelper.getConnectedType() >= 0);
        assertEquals(android.provider.Settings.Secure.getString(game.getContentResolver(), "android_id"), ZCJniHelper.getAnId());
        // The setters write through to the GameInfo singleton, which is read back below.
        ZCJniHelper.setUserUid("u42");
        ZCJniHelper.setUserToken("t42");
        assertEquals("u42", GameInfo.getInstance().getUid());
        assertEquals("t42", GameInfo.getInstance().getToken());
    }

    @Test
    public void showToastShowsItsText() throws Exception {
        ZCJniHelper.ShowToast("你好");
        // The toast is posted to the main thread, so the test polls for up to 2 s before comparing
        // its text.
        waitFor("the toast", 2000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addFlagFileCreatesTheFlagOnceAndRestarts() {
        // The first call creates the flag file "one.two", restarts HJSG in a new task and kills
        // its own process; ShadowProcess records the kill instead of ending the test.
        ZCJniHelper.addFlagFile();
        assertTrue(new File(game.getFilesDir(), "one.two").exists());
        Intent restart = shadowOf(game).getNextStartedActivity();
        assertEquals(HJSG.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // With the flag file present, the second call starts nothing.
        ZCJniHelper.addFlagFile();
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void urlStoreAndFeedbackSendTheirIntents() {
        ZCJniHelper.openUrl("http://uc.game.example/news");
        // Each getNextStartedActivity() removes the oldest recorded intent, so the three checks
        // must follow the order of the calls.
        assertEquals("http://uc.game.example/news", shadowOf(game).getNextStartedActivity().getDataString());
        ZCJniHelper.gotoGooglePlay();
        assertEquals("market://details?id=rise.heroes.tw", shadowOf(game).getNextStartedActivity().getDataString());
        ZCJniHelper.feedback();
        Intent chooser = shadowOf(game).getNextStartedActivity();
        // feedback() wraps its ACTION_SENDTO mail intent in a chooser, which carries it as
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void installAppHandsTheObbApkOnThroughTheFileProvider() throws Exception {
        // The APK is placed in the OBB download path, where InstallApp() looks for it.
        File apk = new File(ZCJniHelper.getObbDownloadPath(), "HJSG-TW-TRA-5.8.5.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        ZCJniHelper.InstallApp();
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The URI uses the provider authority (package name plus ".fileprovider") and the
        // provider's "obb" path name in front of the file name.
        assertEquals("content://rise.heroes.tw.fileprovider/obb/HJSG-TW-TRA-5.8.5.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void notificationsAreScheduledAndShown() {
        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        // "on" schedules one alarm repeating every AlarmManager.INTERVAL_DAY, and "cancel" removes
        // it again.
        ZCJniHelper.showNotification("on");
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(AlarmManager.INTERVAL_DAY, scheduled.get(0).getIntervalMs());
        ZCJniHelper.showNotification("cancel");
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // Gift notifications schedule four alarms.
        ZCJniHelper.showNewGiftNotification();
        scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(4, scheduled.size());
        NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        // Alarms never fire under Robolectric, so each alarm's saved intent is delivered to the
        // receiver by hand.
        for (ScheduledAlarm alarm : scheduled) {
            new NotificationBroadcastReceiver().onReceive(game, shadowOf(alarm.operation).getSavedIntent());
        }
        // A plain intent to the receiver yields the daily notification, making 4 + 1 = 5 shown.
        new NotificationBroadcastReceiver().onReceive(game, new Intent(game, NotificationBroadcastReceiver.class));
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(5, shown.size());
        // Texts are compared as sets, so their order does not matter; the count of 5 above covers
        // what a set would merge.
        Set<String> expected = new HashSet<>(Arrays.asList(game.getResources().getStringArray(com.dortano.android.R.array.notification_gift)));
        expected.add(game.getString(com.dortano.android.R.string.notification_daily));
        Set<String> texts = new HashSet<>();
        for (Notification notification : shown) {
            assertEquals("HJSG", notification.extras.getString(Notification.EXTRA_TITLE));
            texts.add(notification.extras.getString(Notification.EXTRA_TEXT));
        }
        assertEquals(expected, texts);
    }

    @Test
    public void nowPayShowsTheAgreementOrHandsTheAddressOn() {
        // With type 2 the helper opens NowPay_H5 on the agreement page from the app's assets.
        ZCJniHelper.startNowPay("weixin://pay?id=1", 2);
        NowPay_H5 agreement = Robolectric.buildActivity(NowPay_H5.class, shadowOf(game).getNextStartedActivity()).setup().get();
        WebView page = agreement.findViewById(rise.heroes.tw.R.id.webView_bg);
        assertEquals("file:///android_asset/xieyi.html", page.getUrl());

        // With type 1 NowPay_H5 starts an intent carrying the pay address itself.
        ZCJniHelper.startNowPay("weixin://pay?id=1", 1);
        NowPay_H5 pay = Robolectric.buildActivity(NowPay_H5.class, shadowOf(game).getNextStartedActivity()).setup().get();
        assertEquals("weixin://pay?id=1", shadowOf(pay).getNextStartedActivity().getDataString());
    }

    @Test
    public void gmChatHandsThePickedPictureToTheNativeSide() throws Exception {
        ZCJniHelper.startGmChat();
        Intent open = shadowOf(game).getNextStartedActivity();
        // The opening intent names the native library "hjsg" for GmChat.
        assertEquals("hjsg", open.getStringExtra("__LibName"));
        GmChat chat = Robolectric.buildActivity(GmChat.class, open).setup().get();
        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals("image/*", pick.getType());
        File picture = new File(game.getCacheDir(), "picked.png");
        Files.write(picture.toPath(), new byte[] {9, 8, 7});
        // Delivers a picked file URI as the picker's result; GmChat hands the picture on through
        // the system property "hjsg.photoPath" and finishes.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        File handed = new File(System.getProperty("hjsg.photoPath"));
        // The handed file holds the picture's 3 bytes.
        assertEquals(3, Files.readAllBytes(handed.toPath()).length);
        assertTrue(chat.isFinishing());

        // Clearing the property first keeps a value from the previous step from passing the check
        // below.
        System.clearProperty("hjsg.photoPath");
        GmChat cancelled = Robolectric.buildActivity(GmChat.class, open).setup().get();
        // A cancelled pick finishes the chat without setting the property.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        assertFalse(System.getProperties().containsKey("hjsg.photoPath"));
    }
}
