/*
 * Covers how MainActivity finds the endoscope, asks for the camera permission and then the USB
 * permission, starts or drops the preview as the device comes and goes, and releases the camera
 * across the lifecycle. Endoscope puts the device into UsbManager, with or without permission, and
 * PermissionDialogs answers the dialogs; the tests then read the hint, the status line and which
 * buttons show. USB denials that depend on timing are driven by advancing the main looper's clock
 * with idleFor, while MainLoop runs the looper in real time for the camera's threads.
 */
package ru.zalralio.endoscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.List;

import ru.zalralio.endoscope.phone.Endoscope;
import ru.zalralio.endoscope.phone.PermissionDialogs;
import ru.zalralio.endoscope.phone.PhoneDisplay;

/** Finding the endoscope, the permissions, plugging in and out, and the lifecycle. */
public class ConnectTest extends AppTest {

    /**
     * The hint shown whenever no endoscope is found, both at start and after unplugging.
     */
    private static final String CONNECT_HINT = "Подключи USB-эндоскоп\nчерез OTG-переходник";
    /**
     * PRODUCT_NAME followed by VENDOR_ID and PRODUCT_ID in four-digit lowercase hex.
     */
    private static final String LABEL = "USB Endoscope (0c45:6366)";

    @Test
    public void noDeviceShowsTheConnectHint() throws Exception {
        start();
        assertTrue(shown(R.id.emptyState));
        assertEquals(CONNECT_HINT, text(R.id.hintText).getText().toString());
        assertFalse(shown(R.id.btnAllow));
        assertFalse(shown(R.id.btnOverlay));
    }

    @Test
    public void anEndoscopeAtStartIsNamedWithAllowAndOverlayButtons() throws Exception {
        startWithTheEndoscopeFound();
        assertTrue(text(R.id.hintText).getText().toString().startsWith("Эндоскоп найден: " + LABEL + "\nЧтобы"));
        assertTrue(shown(R.id.btnOverlay));

        // With overlays allowed, a rescan should drop the overlay button and leave only the allow
        // step.
        ShadowSettings.setCanDrawOverlays(true);
        click(R.id.btnRescan);
        MainLoop.until(() -> !shown(R.id.btnOverlay), 5000);
        assertTrue(text(R.id.hintText).getText().toString().contains("Нажми «Разрешить доступ»"));
        assertTrue(shown(R.id.btnAllow));
    }

    @Test
    public void aPermittedEndoscopeConnectsAtOnce() throws Exception {
        startPreviewing();
        assertTrue(text(R.id.status).getText().toString().startsWith("1280×720 · "));
        assertFalse(shown(R.id.emptyState));
        // Permission was granted before start, so the app never opened the USB dialog.
        assertFalse(PermissionDialogs.usbAsked(app));
    }

    @Test
    public void rescanFindsAnEndoscopeAttachedAfterTheStart() throws Exception {
        start();
        // Attached without a broadcast, so only the rescan tap can find it.
        Endoscope.attached(app, false);
        click(R.id.btnRescan);
        MainLoop.until(() -> shown(R.id.btnAllow), 5000);
        assertTrue(text(R.id.hintText).getText().toString().contains(LABEL));
    }

    @Test
    public void allowAsksCameraThenUsbAndStartsThePreview() throws Exception {
        startWithTheEndoscopeFound();
        click(R.id.btnAllow);
        // The camera dialog comes first; the USB request is not made until it is answered.
        assertFalse(PermissionDialogs.usbAsked(app));
        PermissionDialogs.answerCamera(app, true);
        // answerCamera calls onRequestPermissionsResult directly, so the USB request is already
        // made when it returns.
        assertTrue(PermissionDialogs.usbAsked(app));
        // Lets the status update posted to the main looper run.
        MainLoop.runFor(50);
        assertEquals("Подтверди доступ к USB в диалоге…", text(R.id.status).getText().toString());
        PermissionDialogs.answerUsb(app, true);
        waitLive();
        assertTrue(text(R.id.status).getText().toString().startsWith("1280×720 · "));
        assertFalse(shown(R.id.emptyState));
    }

    @Test
    public void deniedCameraShowsTheToastAndTheHintAgain() throws Exception {
        startWithTheEndoscopeFound();
        click(R.id.btnAllow);
        PermissionDialogs.answerCamera(app, false);
        waitToast("Android требует разрешение «Камера» для USB-видео — без него доступ закрыт");
        // A camera denial ends the chain before any USB dialog.
        assertFalse(PermissionDialogs.usbAsked(app));
        assertTrue(shown(R.id.emptyState));
        assertTrue(shown(R.id.btnAllow));
    }

    @Test
    public void aQuickUsbDenialIsRetriedOnce() throws Exception {
        allowUpToTheUsbDialog();
        PermissionDialogs.answerUsb(app, false);
        MainLoop.runFor(50);
        // Advancing 400 ms of looper time lets the delayed retry run, so a second USB dialog is
        // open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(PermissionDialogs.usbAsked(app));
        PermissionDialogs.answerUsb(app, false);
        waitToast("Диалог не показан. Нажми «Разрешить поверх других окон» и повтори");
        // Another 400 ms brings no third dialog: the retry happens only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(PermissionDialogs.usbAsked(app));
        assertTrue(shown(R.id.btnAllow));
    }

    @Test
    public void aLateUsbDenialEndsInTheToastAndTheHint() throws Exception {
        allowUpToTheUsbDialog();
        // 700 ms of looper time pass before the answer, so this denial is not retried and leads
        // straight to the toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        PermissionDialogs.answerUsb(app, false);
        waitToast("Диалог не показан. Нажми «Разрешить поверх других окон» и повтори");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(PermissionDialogs.usbAsked(app));
        assertTrue(text(R.id.hintText).getText().toString().contains(LABEL));
    }

    /** The endoscope is attached, without permission, when the app starts. */
    private void startWithTheEndoscopeFound() throws Exception {
        // Uses the application context, since the activity is built only by start.
        Endoscope.attached(RuntimeEnvironment.getApplication(), false);
        start();
        MainLoop.until(() -> shown(R.id.btnAllow), 5000);
    }

    private void allowUpToTheUsbDialog() throws Exception {
        startWithTheEndoscopeFound();
        click(R.id.btnAllow);
        PermissionDialogs.answerCamera(app, true);
        assertTrue(PermissionDialogs.usbAsked(app));
    }

    @Test
    public void pluggedInWhileRunningItPreviewsAndUnpluggedTheHintIsBack() throws Exception {
        start();
        UsbDevice device = Endoscope.plugIn(app);
        // Waits for the camera permission request that follows the attach broadcast; plugIn leaves
        // USB permission ungranted, so both dialogs must be answered.
        MainLoop.until(() -> shadowOf(app).getLastRequestedPermission() != null, 5000);
        PermissionDialogs.answerCamera(app, true);
        PermissionDialogs.answerUsb(app, true);
        waitLive();

        Endoscope.unplug(app, device);
        MainLoop.until(() -> shown(R.id.emptyState), 5000);
        assertEquals(CONNECT_HINT, text(R.id.hintText).getText().toString());
        // Unplugging must end the frame thread and clear the camera field, not only show the hint.
        assertFalse(running("uvc-frames"));
        assertNull(field("camera"));
    }

    @Test
    public void leavingStopsPreviewAndRecordingComingBackResumesTheSameCamera() throws Exception {
        startPreviewing();
        Object camera = field("camera");
        click(R.id.btnRec);
        leave();
        // Leaving while recording stops the recording and saves the video.
        waitToast("Видео сохранено ✓");
        MainLoop.until(() -> !running("uvc-frames") && !shown(R.id.recTimer), 5000);

        controller.restart().start().resume();
        PhoneDisplay.show(app.findViewById(R.id.preview));
        MainLoop.until(() -> running("uvc-frames"), 5000);
        // Stop and restart keep the same camera object; only destroy clears it, as checked at the
        // end.
        assertSame(camera, field("camera"));

        leave();
        controller.destroy();
        MainLoop.until(() -> field("camera") == null && !running("uvc-frames"), 5000);
    }

    @Test
    public void theAppIsOfferedForAnAttachedUsbDevice() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        List<ResolveInfo> found = pm.queryIntentActivities(
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        ActivityInfo activity = found.get(0).activityInfo;
        assertEquals(MainActivity.class.getName(), activity.name);
        assertNotNull(activity.metaData);
        assertEquals(R.xml.device_filter, activity.metaData.getInt(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }
}
