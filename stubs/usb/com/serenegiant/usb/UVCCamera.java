/*
 * Stand-in for the USB camera library's UVCCamera (com.serenegiant.usb) and for the camera itself,
 * neither of which can be had here. It opens on a USBMonitor.UsbControlBlock, offers three
 * preview modes, and while the preview runs a thread hands NV21 frames of the preview size to the
 * frame callback about 30 times a second: a test pattern of four vertical bars, white, red,
 * green and blue. It does not draw on the preview surface.
 */
package com.serenegiant.usb;

import android.hardware.usb.UsbDevice;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class UVCCamera {

    public static final int FRAME_FORMAT_YUYV = 0;
    public static final int FRAME_FORMAT_MJPEG = 1;
    public static final int PIXEL_FORMAT_NV21 = 5;
    public static final float DEFAULT_BANDWIDTH = 1.0f;

    private static final int FPS = 30;
    private static final int[][] MODES = {{640, 480}, {1280, 720}, {1920, 1080}};
    /** Y, U, V of each bar: white, red, green, blue. */
    private static final int[][] BARS = {{235, 128, 128}, {81, 90, 240}, {145, 54, 34}, {41, 240, 110}};

    private USBMonitor.UsbControlBlock block;
    private Size previewSize;
    private volatile IFrameCallback callback;
    private Surface display;
    private Thread streamer;
    private volatile boolean streaming;

    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        if (ctrlBlock == null) throw new IllegalArgumentException("no control block");
        if (block != null) throw new IllegalStateException("already open");
        block = ctrlBlock;
    }

    public synchronized UsbDevice getDevice() {
        return block == null ? null : block.getDevice();
    }

    public List<Size> getSupportedSizeList() {
        List<Size> sizes = new ArrayList<>();
        for (int[] mode : MODES) sizes.add(new Size(mode[0], mode[1]));
        return sizes;
    }

    /** Throws for a size, format or frame rate that the camera does not have. */
    public synchronized void setPreviewSize(int width, int height, int minFps, int maxFps,
                                            int frameFormat, float bandwidth) {
        requireOpen();
        if (streaming) throw new IllegalStateException("preview is running");
        if (frameFormat != FRAME_FORMAT_YUYV && frameFormat != FRAME_FORMAT_MJPEG) {
            throw new IllegalArgumentException("unknown frame format " + frameFormat);
        }
        if (minFps > FPS || maxFps < FPS) throw new IllegalArgumentException("no mode at " + minFps + "-" + maxFps + " fps");
        for (int[] mode : MODES) {
            if (mode[0] == width && mode[1] == height) {
                previewSize = new Size(width, height);
                return;
            }
        }
        throw new IllegalArgumentException("unsupported size " + width + "x" + height);
    }

    public synchronized Size getPreviewSize() {
        return previewSize;
    }

    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        if (callback != null && pixelFormat != PIXEL_FORMAT_NV21) {
            throw new IllegalArgumentException("unsupported pixel format " + pixelFormat);
        }
        this.callback = callback;
    }

    public synchronized void setPreviewDisplay(Surface surface) {
        display = surface;
    }

    public synchronized void startPreview() {
        requireOpen();
        if (previewSize == null) throw new IllegalStateException("no preview size");
        if (display == null || !display.isValid()) throw new IllegalStateException("no preview surface");
        if (streaming) return;
        ByteBuffer frame = pattern(previewSize.width, previewSize.height);
        streaming = true;
        streamer = new Thread(() -> stream(frame), "uvc-frames");
        streamer.start();
    }

    public void stopPreview() {
        Thread t;
        synchronized (this) {
            streaming = false;
            t = streamer;
            streamer = null;
        }
        if (t == null) return;
        try {
            t.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void close() {
        stopPreview();
        synchronized (this) {
            block = null;
            previewSize = null;
            display = null;
        }
    }

    public void destroy() {
        close();
        callback = null;
    }

    private void requireOpen() {
        if (block == null) throw new IllegalStateException("camera is not open");
    }

    private void stream(ByteBuffer frame) {
        long next = System.nanoTime();
        while (streaming) {
            IFrameCallback cb = callback;
            if (cb != null) {
                frame.clear();
                cb.onFrame(frame);
            }
            next += 1_000_000_000L / FPS;
            long waitMs = (next - System.nanoTime()) / 1_000_000L;
            if (waitMs > 0) {
                try {
                    Thread.sleep(waitMs);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** An NV21 frame: the Y plane, then V,U pairs for each 2x2 block. */
    private static ByteBuffer pattern(int width, int height) {
        int frameSize = width * height;
        byte[] nv21 = new byte[frameSize * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int[] bar = BARS[x * BARS.length / width];
                nv21[y * width + x] = (byte) bar[0];
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int uv = frameSize + (y / 2) * width + x;
                    nv21[uv] = (byte) bar[2];
                    nv21[uv + 1] = (byte) bar[1];
                }
            }
        }
        ByteBuffer frame = ByteBuffer.allocateDirect(nv21.length);
        frame.put(nv21);
        return frame;
    }
}
