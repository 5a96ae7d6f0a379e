/*
 * Stand-in for the USB camera library's USBMonitor (com.serenegiant.usb), which can't be had
 * here. It works over Android's UsbManager: it reports USB devices plugged in and out, lists the
 * attached ones, and opens a device that has permission into a UsbControlBlock.
 */
package com.serenegiant.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class USBMonitor {

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /** An opened device: the device and its connection. */
    public static final class UsbControlBlock {
        private final UsbDevice device;
        private final UsbDeviceConnection connection;

        UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
            this.device = device;
            this.connection = connection;
        }

        public UsbDevice getDevice() { return device; }

        void close() { connection.close(); }
    }

    private final Context context;
    private final UsbManager usbManager;
    private final OnDeviceConnectListener listener;
    /** Opened devices by device name. */
    private final Map<String, UsbControlBlock> blocks = new HashMap<>();
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
            if (device == null) return;
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                listener.onAttach(device);
                return;
            }
            // An opened device loses its connection first, then it is reported gone.
            UsbControlBlock block;
            synchronized (blocks) {
                block = blocks.remove(device.getDeviceName());
            }
            if (block != null) {
                block.close();
                listener.onDisconnect(device, block);
            }
            listener.onDettach(device);
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.listener = listener;
    }

    /** Starts reporting attached and detached devices. */
    public synchronized void register() {
        if (registered) return;
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        registered = true;
    }

    public synchronized void unregister() {
        if (!registered) return;
        context.unregisterReceiver(receiver);
        registered = false;
    }

    /** Stops reporting and closes every opened device. */
    public void destroy() {
        unregister();
        synchronized (blocks) {
            for (UsbControlBlock block : blocks.values()) block.close();
            blocks.clear();
        }
    }

    public List<UsbDevice> getDeviceList() {
        return new ArrayList<>(usbManager.getDeviceList().values());
    }

    /**
     * Opens a device that has permission and hands it to onConnect; a device without permission,
     * or one that does not open, goes to onCancel.
     */
    public void requestPermission(UsbDevice device) {
        UsbDeviceConnection connection =
                usbManager.hasPermission(device) ? usbManager.openDevice(device) : null;
        if (connection == null) {
            listener.onCancel(device);
            return;
        }
        UsbControlBlock block = new UsbControlBlock(device, connection);
        UsbControlBlock old;
        synchronized (blocks) {
            old = blocks.put(device.getDeviceName(), block);
        }
        if (old != null) old.close();
        listener.onConnect(device, block, true);
    }
}
