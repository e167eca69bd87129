/*
 * Stand-in host: starts the game as Android would, under Robolectric, against the update-server
 * stand-in, which answers "no new version, a resource pack". It prints what the player sees at
 * start. Run it with: mvn -q test -Dtest=GameHost
 */
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Button;

import com.quamevo.android.hjsg.HJSG;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import standin.server.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class GameHost {

    @Test
    public void start() throws Exception {
        File zip = File.createTempFile("resource", ".zip");
        zip.deleteOnExit();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("res/readme.txt"));
            out.write("resource pack".getBytes("UTF-8"));
        }
        UpdateServer server = new UpdateServer();
        server.latestVersion = 2023022801;
        server.resourceZip = zip;
        server.resourceMessage = "新的游戏资源已准备好，建议在WiFi下载。";
        server.start();
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            HJSG game = Robolectric.buildActivity(HJSG.class).setup().get();
            boolean fullScreen = (game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
            System.out.println("== " + game.getTitle() + " started, full screen: " + fullScreen);
            AlertDialog dialog = null;
            for (int i = 0; i < 200 && dialog == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            }
            if (dialog == null) {
                System.out.println("== no dialog: the update check did not answer");
                return;
            }
            System.out.println("== dialog: " + shadowOf(dialog).getTitle());
            System.out.println("   " + shadowOf(dialog).getMessage());
            for (int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
                Button button = dialog.getButton(which);
                if (button != null && button.getText().length() > 0) {
                    System.out.println("   [" + button.getText() + "]");
                }
            }
        } finally {
            server.stop();
        }
    }
}
