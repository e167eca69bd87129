/*
 * Drives the game's update check end to end under Robolectric. Each test sets what the
 * UpdateServer offers (a full APK, a bsdiff patch or a resource zip), starts HJSG with start(),
 * answers the first alert dialog with click(), then waits for the outcome. A finished APK update
 * shows up as an ACTION_VIEW intent with a content URI. waitForInstall() checks that intent, and
 * installed() reads its bytes back through the content resolver for comparison. setUp() resets
 * FileProvider and external storage before start() runs, and tearDown() stops the server that
 * start() launched.
 */
package com.quamevo.android.hjsg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.host.MainLooper.waitFor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import standin.server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {

    /**
     * Version code the server announces as latest; the patch tests offer their patch from
     * 2023022801, one below it.
     */
    private static final int NEXT_VERSION = 2023022802;
    /**
     * MIME type the install intent must carry so the system hands it to the package installer.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /**
     * Each test gets its own folder for served files, removed after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Its offer fields are filled by offerFullVersion() and the tests, and must be set before
     * start() launches it.
     */
    private final UpdateServer server = new UpdateServer();
    /**
     * Assigned by start(), so waitForInstall() and installed() may only run after it.
     */
    private HJSG game;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps its folders from the first test; each test has an external storage of its own
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The cache field is private and static, so access is forced and get(null) reads it
        // without an instance.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 200000 blocks with 100000 free and available for the storage path, so a
        // free-space check sees half the volume unused.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, 100000, 100000);
    }

    @After
    public void tearDown() {
        // Runs after every test, including one that failed, so no server outlives its test.
        server.stop();
    }

    private File file(String name, byte[] data) throws Exception {
        // newFile() fails if the name already exists in the folder, so each name can be used once
        // per test.
        File file = temp.newFile(name);
        Files.write(file.toPath(), data);
        return file;
    }

    private static byte[] random(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes the bytes repeatable: random(1024) gives the same data on
        // every run.
        new Random(size).nextBytes(data);
        return data;
    }

    /** Starts the game against the server, and returns the first dialog it shows. */
    private AlertDialog start() throws Exception {
        // The server is started first so it is already listening when the activity, created and
        // resumed by setup(), asks for updates.
        server.start();
        game = Robolectric.buildActivity(HJSG.class).setup().get();
        // Polls for up to 10 s because the update answer arrives after setup() has returned.
        waitFor("the update dialog", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // idle() runs every queued main-looper task, so the click's effects are complete when
        // click() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent waitForInstall() throws Exception {
        // A one-element array lets the lambda store the intent, because a lambda can only capture
        // effectively final locals.
        Intent[] install = new Intent[1];
        // getNextStartedActivity() removes the intent it returns, so the intent is kept here
        // rather than fetched again.
        waitFor("the install intent", 10000, () -> (install[0] = shadowOf(game).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals(APK_TYPE, install[0].getType());
        assertEquals("content", install[0].getScheme());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return install[0];
    }

    private byte[] installed(Intent install) throws Exception {
        // Reading through the content URI checks that the granted URI really leads to the
        // downloaded bytes.
        try (InputStream in = game.getContentResolver().openInputStream(install.getData())) {
            return in.readAllBytes();
        }
    }

    private void offerFullVersion(byte[] apk, int force) throws Exception {
        server.latestVersion = NEXT_VERSION;
        server.apk = file("new.apk", apk);
        // The tests use 0 for an optional update and 1 for a forced one, where the positive button
        // ends the game.
        server.force = force;
        server.message = "新版本上线";
    }

    @Test
    public void fullVersionDownloadsAndInstallsTheApk() throws Exception {
        byte[] apk = random(300 * 1024);
        offerFullVersion(apk, 0);
        AlertDialog dialog = start();
        assertEquals("新版本上线", shadowOf(dialog).getMessage().toString());
        // In these tests the negative button accepts the update and starts the download.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertArrayEquals(apk, installed(waitForInstall()));
    }

    @Test
    public void answerIsReadInTheCharsetItsContentTypeNames() throws Exception {
        offerFullVersion(random(1024), 0);
        // The server encodes its answer in GBK and names that charset in the content type, so the
        // message must still match exactly.
        server.charset = "GBK";
        assertEquals("新版本上线", shadowOf(start()).getMessage().toString());
    }

    @Test
    public void cancellingAForcedUpdateFinishesTheGame() throws Exception {
        offerFullVersion(random(1024), 1);
        click(start(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(game.isFinishing());
    }

    private File offerPatch() throws Exception {
        // Starts from the running app's own APK, since a patch can only be applied to the package
        // that is installed.
        File old = new File(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir);
        byte[] newApk = Files.readAllBytes(old.toPath());
        // Flipping one byte in the middle (XOR 0x5a) yields a distinct new APK that differs from
        // the old one by a small diff.
        newApk[newApk.length / 2] ^= 0x5a;
        offerFullVersion(newApk, 0);
        server.patchFromVersion = 2023022801;
        server.patch = new File(temp.getRoot(), "update.patch");
        // Runs the bsdiff tool from the PATH to write an old-to-new patch; exit code 0 confirms
        // the patch was written.
        Process bsdiff = new ProcessBuilder("bsdiff", old.getPath(), server.apk.getPath(), server.patch.getPath()).inheritIO().start();
        assertEquals(0, bsdiff.waitFor());
        return server.apk;
    }

    @Test
    public void patchIsCheckedAppliedToTheOwnPackageAndInstalled() throws Exception {
        File newApk = offerPatch();
        click(start(), AlertDialog.BUTTON_NEGATIVE);
        Intent install = waitForInstall();
        // The patched result is written out as an .apk file before it is offered for installation.
        assertTrue(install.getData().getPath().endsWith(".apk"));
        assertArrayEquals(Files.readAllBytes(newApk.toPath()), installed(install));
    }

    @Test
    public void patchWithAWrongMd5OffersTheFullVersion() throws Exception {
        offerPatch();
        AlertDialog patchDialog = start();
        // Overwriting the patch after the offer is shown but before acceptance makes the
        // downloaded bytes fail the checksum announced with the offer.
        Files.write(server.patch.toPath(), random(2048));
        click(patchDialog, AlertDialog.BUTTON_NEGATIVE);
        // Waits for a second, visible dialog, which is the fallback offer of the full package.
        waitFor("the full-version dialog", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != patchDialog
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("文件校验失败，建议下载完整包", ShadowToast.getTextOfLatestToast());
        // A failed patch must not start any installation.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void resourcePackIsUnpackedIntoTheWritablePath() throws Exception {
        File zip = temp.newFile("resource.zip");
        // Closing the stream in try-with-resources writes the zip's central directory, without
        // which the archive cannot be read.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("res/level1.json"));
            out.write("{\"level\":1}".getBytes("UTF-8"));
        }
        server.resourceZip = zip;
        server.resourceMessage = "下载新资源";
        click(start(), AlertDialog.BUTTON_NEGATIVE);
        // Mode 0 is MODE_PRIVATE; the flag in "setting" is set only after unpacking has finished.
        waitFor("the resource flag", 10000, () -> game.getSharedPreferences("setting", 0).getBoolean("resource_downloaded", false));
        File unpacked = new File(Cocos2dxHelper.getCocos2dxWritablePath(), "res/level1.json");
        assertEquals("{\"level\":1}", new String(Files.readAllBytes(unpacked.toPath()), "UTF-8"));
        assertEquals("资源加载完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheProgressDialogPausesTheDownload() throws Exception {
        // A 32 MB file keeps the download running long enough to be cancelled midway.
        offerFullVersion(random(32 * 1024 * 1024), 0);
        AlertDialog dialog = start();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs a single queued task instead of idling the looper, so the progress dialog is picked
        // up while the rest of the main queue is still pending.
        shadowOf(Looper.getMainLooper()).runOneTask();
        Dialog progress = ShadowAlertDialog.getLatestAlertDialog();
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("下载已暂停", ShadowToast.getTextOfLatestToast());
        // Waits a second and drains the looper again; a paused download must still not reach the
        // install step.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
