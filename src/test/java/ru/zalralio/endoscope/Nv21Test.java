/*
 * Checks Nv21's conversions on frames small enough to trace by hand: to ARGB, where each chroma
 * pair covers a 2×2 pixel block, and to NV12.
 */
package ru.zalralio.endoscope;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class Nv21Test {

    @Test
    public void toArgbSharesEachChromaPairWithA2x2Block() {
        // 4x4 frame, Y 81 throughout. Chroma rows as V,U pairs: red, neutral / neutral, green.
        byte[] nv21 = new byte[24];
        java.util.Arrays.fill(nv21, 0, 16, (byte) 81);
        byte[] chroma = {(byte) 240, 90, (byte) 128, (byte) 128, (byte) 128, (byte) 128, 34, 54};
        System.arraycopy(chroma, 0, nv21, 16, 8);
        int red = 0xFFFE0000, grey = 0xFF4B4B4B, green = 0xFF00B500;
        assertArrayEquals(new int[]{
                red, red, grey, grey,
                red, red, grey, grey,
                grey, grey, green, green,
                grey, grey, green, green}, Nv21.toArgb(nv21, 4, 4));
    }

    @Test
    public void toNv12KeepsLumaAndSwapsEachChromaPair() {
        byte[] nv21 = {1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13};
        byte[] nv12 = new byte[12];
        Nv21.toNv12(nv21, nv12, 4, 2);
        // Luma 1 to 8 is copied as is; the chroma pairs 10,11 and 12,13 become 11,10 and 13,12.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 11, 10, 13, 12}, nv12);
    }
}
