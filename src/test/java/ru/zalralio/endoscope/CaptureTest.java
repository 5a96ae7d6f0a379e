/*
 * Drives MainActivity through AppTest's helpers with a previewing endoscope, taps the photo,
 * record and gallery buttons, then checks what the app saved in MediaStore: names, folders,
 * published state and the pixel or byte content. Each test waits on a toast or on the record
 * button, because saving ends off the main thread. BusyEncoder replaces MediaCodec's input dequeue
 * for one test, so that the recorder's first wait for an input buffer comes back empty.
 */
package ru.zalralio.endoscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import ru.zalralio.endoscope.phone.PhoneEncoder;

/** Photo, video and the gallery while the endoscope previews. */
public class CaptureTest extends AppTest {

    private static final Uri IMAGES = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    private static final Uri VIDEOS = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

    @Test
    public void photoSavesTheFrameAsJpegInPicturesEndoscope() throws Exception {
        startPreviewing();
        click(R.id.btnPhoto);
        waitToast("Снимок сохранён ✓");
        File file = savedFile(IMAGES, "IMG_\\d{8}_\\d{6}\\.jpg", "Pictures/Endoscope");
        Bitmap photo = BitmapFactory.decodeFile(file.getPath());
        assertEquals(1280, photo.getWidth());
        assertEquals(720, photo.getHeight());
        // The stand-in camera's bars, each a quarter of the width: white, red, green, blue.
        int[] bars = {Color.WHITE, Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < bars.length; i++) {
            // Samples the centre of each quarter of the 1280-pixel width at mid-height: bar i
            // spans x 320i to 320i+319, so the points are x 160, 480, 800 and 1120, all at y 360.
            assertNear(bars[i], photo.getPixel(160 + 320 * i, 360));
        }
    }

    @Test
    public void photoWithoutPreviewSaysTheCameraIsNotActive() throws Exception {
        start();
        click(R.id.btnPhoto);
        waitToast("Камера не активна");
    }

    @Test
    public void videoRecordsEncodedNv12FramesIntoMoviesEndoscope() throws Exception {
        startPreviewing();
        click(R.id.btnRec);
        assertTrue(shown(R.id.recTimer));
        assertEquals("■", text(R.id.btnRec).getText().toString());
        MainLoop.runFor(1100);
        // Advances the main looper's clock by 500 ms, so posts delayed into that span run before
        // the timer text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("● REC 00:01", text(R.id.recTimer).getText().toString());

        app.findViewById(R.id.btnRec).performClick();
        // Until the recorder has stopped, a tap cannot start the next one.
        assertFalse(app.findViewById(R.id.btnRec).isEnabled());
        waitToast("Видео сохранено ✓");
        MainLoop.until(() -> app.findViewById(R.id.btnRec).isEnabled(), 5000);
        assertFalse(shown(R.id.recTimer));
        byte[] video = Files.readAllBytes(savedFile(VIDEOS, "VID_\\d{8}_\\d{6}\\.mp4", "Movies/Endoscope").toPath());
        int frameSize = 1280 * 720;
        assertTrue(video.length > 0);
        // An NV12 frame is 1280·720 luma bytes plus half as many interleaved chroma bytes, 1382400
        // in all, so the file must hold only whole frames.
        assertEquals(0, video.length % (frameSize * 3 / 2));
        // NV12 keeps U before V: the red bar's chroma is U 90, V 240.
        assertEquals(90, video[frameSize + 400] & 0xFF);
        assertEquals(240, video[frameSize + 401] & 0xFF);
    }

    @Test
    public void videoStoppedWhileASlowEncoderLagsBehindTheCameraEnds() throws Exception {
        startPreviewing();
        // Installs the encoder again, with 300, once frames flow and before record is tapped; the
        // test only requires that stopping still ends in the saved toast.
        PhoneEncoder.install(300);
        click(R.id.btnRec);
        MainLoop.runFor(500);
        click(R.id.btnRec);
        waitToast("Видео сохранено ✓");
    }

    @Test
    @Config(shadows = BusyEncoder.class)
    public void videoStoppedWhileTheEncoderHasNoFreeInputEnds() throws Exception {
        startPreviewing();
        click(R.id.btnRec);
        MainLoop.runFor(300);
        click(R.id.btnRec);
        waitToast("Видео сохранено ✓");
    }

    /** An encoder that has no free input buffer the first time the recorder waits for one. */
    @Implements(MediaCodec.class)
    public static class BusyEncoder extends ShadowMediaCodec {
        /**
         * Starts true and is cleared by the first dequeue with a positive timeout, so only that
         * one call gets no free buffer.
         */
        private boolean busy = true;

        @Implementation
        @Override
        protected int native_dequeueInputBuffer(long timeoutUs) {
            // Calls with a zero or negative timeout pass through even while busy; only a dequeue
            // that waits is refused.
            if (timeoutUs > 0 && busy) {
                busy = false;
                return MediaCodec.INFO_TRY_AGAIN_LATER;
            }
            return super.native_dequeueInputBuffer(timeoutUs);
        }
    }

    @Test
    public void galleryOpensTheLastPhotoElseTheImages() throws Exception {
        startPreviewing();
        click(R.id.btnGallery);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // With no photo taken yet, the gallery opens the images collection itself.
        assertEquals(IMAGES, view.getData());

        click(R.id.btnPhoto);
        waitToast("Снимок сохранён ✓");
        click(R.id.btnGallery);
        Uri photo = shadowOf(app).getNextStartedActivity().getData();
        // After a photo the data is one item's URI: the collection URI, a slash, then more path.
        assertTrue(photo.toString().startsWith(IMAGES.toString() + "/"));
    }

    /** The one saved item of the collection: its name and folder, published, and its file. */
    private File savedFile(Uri collection, String namePattern, String folder) {
        try (Cursor c = app.getContentResolver().query(collection, null, null, null, null)) {
            // Exactly one row, so a test may save only one item per collection.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertTrue(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)).matches(namePattern));
            assertEquals(folder, c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            // IS_PENDING 0 means the item was published rather than left pending.
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)));
            return new File(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
        }
    }

    private static void assertNear(int expected, int actual) {
        // Compares only the red, green and blue bytes, so alpha is ignored; each must differ by
        // less than 24. For example, 0xFE0000 passes for RED, with differences 1, 0 and 0.
        int[] shifts = {16, 8, 0};
        for (int shift : shifts) {
            int e = (expected >> shift) & 0xFF, a = (actual >> shift) & 0xFF;
            assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected), Math.abs(e - a) < 24);
        }
    }
}
