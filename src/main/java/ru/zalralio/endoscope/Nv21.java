/*
 * Converts camera frames stored as NV21, which is a full Y plane followed by interleaved V,U pairs
 * at half resolution in each direction. toArgb produces opaque ARGB pixels for display or photos,
 * and toNv12 swaps each chroma pair into the U,V order the H.264 encoder input uses.
 */
package ru.zalralio.endoscope;

/** Конвертация NV21 → ARGB-пиксели и NV21 → NV12. */
public final class Nv21 {

    private Nv21() { }

    public static int[] toArgb(byte[] nv21, int width, int height) {
        int frameSize = width * height;
        int[] argb = new int[frameSize];
        for (int j = 0; j < height; j++) {
            // Each chroma row serves two luma rows; for example, rows 2 and 3 both read chroma row
            // 1 at frameSize + width.
            int uvOffset = frameSize + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                int y = nv21[j * width + i] & 0xFF;
                // Clearing bit 0 maps pixel columns 4 and 5 onto the same V,U pair at offset 4.
                int uvIndex = uvOffset + (i & ~1);
                int v = (nv21[uvIndex] & 0xFF) - 128;
                int u = (nv21[uvIndex + 1] & 0xFF) - 128;
                // The fixed-point products are shifted right by 10 and clamped; for example, Y=16
                // with U=V=128 gives 0, which is opaque black 0xFF000000.
                int y1192 = 1192 * (y - 16);
                int r = (y1192 + 1634 * v) >> 10;
                int g = (y1192 - 833 * v - 400 * u) >> 10;
                int b = (y1192 + 2066 * u) >> 10;
                if (r < 0) r = 0; else if (r > 255) r = 255;
                if (g < 0) g = 0; else if (g > 255) g = 255;
                if (b < 0) b = 0; else if (b > 255) b = 255;
                argb[j * width + i] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    /**
     * NV12 — y-plane + interleaved CbCr. NV21 имеет обратный порядок (Cr,Cb),
     * поэтому Y копируется как есть, а U↔V переставляются попарно.
     */
    public static void toNv12(byte[] nv21, byte[] nv12, int width, int height) {
        int frameSize = width * height;
        System.arraycopy(nv21, 0, nv12, 0, frameSize);
        // Both arrays must hold frameSize*3/2 bytes; the loop walks the frameSize/2 chroma bytes
        // two at a time.
        for (int i = 0; i < frameSize / 2; i += 2) {
            nv12[frameSize + i]     = nv21[frameSize + i + 1];
            nv12[frameSize + i + 1] = nv21[frameSize + i];
        }
    }
}
