/*
 * Stand-in for the USB camera library's frame callback (com.serenegiant.usb), which can't be had
 * here: receives each preview frame in the pixel format asked for.
 */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
