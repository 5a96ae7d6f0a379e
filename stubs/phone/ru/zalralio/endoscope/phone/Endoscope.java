/*
 * Stand-in for the USB endoscope: a UVC device (class 239 with video-class interfaces) put into
 * UsbManager and announced by the attach broadcast, as plugging it in does; unplugging removes it
 * and sends the detach broadcast. Its picture comes from the UVCCamera stand-in in stubs/usb.
 */
package ru.zalralio.endoscope.phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

public final class Endoscope {

    public static final int VENDOR_ID = 0x0c45;
    public static final int PRODUCT_ID = 0x6366;
    public static final String PRODUCT_NAME = "USB Endoscope";

    private Endoscope() { }

    /** The endoscope, not yet plugged in. */
    public static UsbDevice device() {
        UsbInterface control = new UsbInterface(0, 0, "Video Control", UsbConstants.USB_CLASS_VIDEO, 1, 0);
        UsbInterface streaming = new UsbInterface(1, 0, "Video Streaming", UsbConstants.USB_CLASS_VIDEO, 2, 0);
        control.setEndpoints(new Parcelable[0]);
        streaming.setEndpoints(new Parcelable[0]);
        UsbConfiguration configuration = new UsbConfiguration(1, "UVC", 0x80, 250);
        configuration.setInterfaces(new Parcelable[]{control, streaming});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID,
                UsbConstants.USB_CLASS_MISC, 2, 1, "Endoscope Maker", PRODUCT_NAME, "1.00",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, true)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    /** The endoscope is already attached, before the app looks: no broadcast. */
    public static UsbDevice attached(Context context, boolean permitted) {
        UsbDevice device = device();
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /** Plugs the endoscope in: attached, then announced. */
    public static UsbDevice plugIn(Context context) {
        UsbDevice device = attached(context, false);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    public static void unplug(Context context, UsbDevice device) {
        shadowOf(usbManager(context)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private static UsbManager usbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }
}
