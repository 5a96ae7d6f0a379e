/*
 * Stand-in for the system's permission dialogs, answered as a user who allows or denies.
 * CAMERA: the answer is granted or denied and delivered to the activity's
 * onRequestPermissionsResult. USB: this shadow of UsbManager keeps the request that
 * requestPermission makes, and the answer grants the permission (or not) and sends the request's
 * PendingIntent with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED, as the system does.
 */
package ru.zalralio.endoscope.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Arrays;

@Implements(UsbManager.class)
public class PermissionDialogs extends ShadowUsbManager {

    private UsbDevice askedDevice;
    private PendingIntent askedIntent;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        askedDevice = device;
        askedIntent = pi;
    }

    /** Whether the USB dialog is open. */
    public static boolean usbAsked(Context context) {
        return of(context).askedIntent != null;
    }

    /** The user answers the USB dialog. */
    public static void answerUsb(Context context, boolean allow) throws PendingIntent.CanceledException {
        PermissionDialogs dialog = of(context);
        if (dialog.askedIntent == null) throw new IllegalStateException("no USB dialog is open");
        PendingIntent pi = dialog.askedIntent;
        UsbDevice device = dialog.askedDevice;
        dialog.askedIntent = null;
        dialog.askedDevice = null;
        if (allow) dialog.grantPermission(device);
        pi.send(context, 0, new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow));
    }

    /** The user answers the open CAMERA dialog. */
    public static void answerCamera(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) throw new IllegalStateException("no permission dialog is open");
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private static PermissionDialogs of(Context context) {
        return Shadow.extract(context.getSystemService(Context.USB_SERVICE));
    }
}
