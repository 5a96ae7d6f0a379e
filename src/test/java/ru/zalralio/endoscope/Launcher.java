package ru.zalralio.endoscope;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import ru.zalralio.endoscope.phone.Endoscope;
import ru.zalralio.endoscope.phone.PermissionDialogs;

/**
 * Starts the app: MainActivity in Robolectric with the phone stand-ins of stubs/phone. The
 * endoscope is plugged in, the dialogs are answered as a user who allows, and after a few seconds
 * of frames what the screen shows is printed. Run with `mvn -q test-compile exec:java`.
 */
public class Launcher extends AppTest {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // Robolectric's main thread is no daemon: without exit the JVM would stay.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        start();
        Endoscope.plugIn(app);
        MainLoop.until(() -> shadowOf(app).getLastRequestedPermission() != null, 5000);
        PermissionDialogs.answerCamera(app, true);
        MainLoop.until(() -> PermissionDialogs.usbAsked(app), 5000);
        PermissionDialogs.answerUsb(app, true);
        waitLive();
        MainLoop.runFor(2000);
        System.out.println("status: " + text(R.id.status).getText());
        System.out.println("hint:   " + shownText(R.id.hintText));
        for (int id : new int[]{R.id.btnAllow, R.id.btnOverlay, R.id.btnOpenSettings, R.id.btnRescan,
                R.id.btnGallery, R.id.btnPhoto, R.id.btnRec, R.id.btnSettings}) {
            View button = app.findViewById(id);
            if (button.isShown()) System.out.println("button: " + app.getResources().getResourceEntryName(id));
        }
    }

    private String shownText(int id) {
        TextView view = text(id);
        return view.isShown() ? view.getText().toString().replace('\n', ' ') : "(hidden)";
    }
}
