/*
 * Stand-in for the phone's H.264 encoder. Robolectric's MediaCodec has 512-byte input buffers, so
 * a camera frame does not fit; this registers an encoder for video/avc whose buffers hold the
 * largest frame of the stand-in camera and that passes the bytes through. Robolectric clears it
 * after each test, so each run installs it.
 */
package ru.zalralio.endoscope.phone;

import android.media.MediaFormat;

import org.robolectric.shadows.ShadowMediaCodec;

public final class PhoneEncoder {

    private static final int LARGEST_FRAME = 1920 * 1080 * 3 / 2;

    private PhoneEncoder() { }

    public static void install() {
        install(0);
    }

    /** An encoder that takes msPerFrame for each frame, as a slow phone's does. */
    public static void install(long msPerFrame) {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(LARGEST_FRAME, LARGEST_FRAME, (in, out) -> {
                    if (msPerFrame > 0) {
                        try {
                            Thread.sleep(msPerFrame);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    out.put(in);
                }));
    }
}
