package ru.zalralio.endoscope;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.zalralio.endoscope.phone.Endoscope;
import ru.zalralio.endoscope.phone.PermissionDialogs;
import ru.zalralio.endoscope.phone.PhoneDisplay;
import ru.zalralio.endoscope.phone.PhoneEncoder;

/** MainActivity run as the app joins it, with the phone stand-ins of stubs/phone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneDisplay.class, PermissionDialogs.class})
public abstract class AppTest {

    static final String LIVE_STATUS = "\\d+×\\d+ · [1-9]\\d* fps";

    ActivityController<MainActivity> controller;
    MainActivity app;
    boolean onScreen;

    /** Starts the app with its preview on screen. */
    void start() throws InterruptedException {
        PhoneEncoder.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        PhoneDisplay.show(app.findViewById(R.id.preview));
        onScreen = true;
        MainLoop.runFor(100);
    }

    /** Starts the app with the endoscope attached and allowed; returns once frames flow. */
    void startPreviewing() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Endoscope.attached(RuntimeEnvironment.getApplication(), true);
        start();
        waitLive();
    }

    void waitLive() throws InterruptedException {
        MainLoop.until(() -> text(R.id.status).getText().toString().matches(LIVE_STATUS), 10000);
    }

    void waitToast(String message) throws InterruptedException {
        MainLoop.until(() -> message.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    void click(int id) throws InterruptedException {
        app.findViewById(id).performClick();
        MainLoop.runFor(50);
    }

    TextView text(int id) {
        return app.findViewById(id);
    }

    boolean shown(int id) {
        return app.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A private field of the app, as it stands. */
    Object field(String name) {
        try {
            java.lang.reflect.Field f = MainActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(app);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static boolean running(String threadName) {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.isAlive() && t.getName().equals(threadName));
    }

    /** The user leaves the app: paused, its preview off the screen, stopped. */
    void leave() {
        onScreen = false;
        controller.pause();
        PhoneDisplay.hide(app.findViewById(R.id.preview));
        controller.stop();
    }

    /** Closes the app and waits for the camera's and the recorder's threads to end. */
    @After
    public void closeApp() throws InterruptedException {
        if (controller == null) return;
        if (!app.isDestroyed()) {
            if (onScreen) leave();
            controller.destroy();
        }
        MainLoop.until(() -> !running("uvc-frames") && !running("endoscope-rec"), 10000);
    }
}
