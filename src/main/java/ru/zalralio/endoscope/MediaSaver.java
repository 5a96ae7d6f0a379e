/*
 * Creates destinations in shared storage for one photo or one video, and later publishes or
 * discards what was written there. On API 29 and higher, a MediaStore row is inserted with the
 * pending flag set, and the code opens either a stream or a read-write descriptor on it. Older
 * releases instead use a file in an Endoscope folder under the public Pictures or Movies
 * directory. Each create call must be paired with the matching finalize call, which releases the
 * stream or descriptor. On success, finalize clears the pending flag or asks the media scanner to
 * index the file; on failure, it deletes the row or file. For legacy video no stream is opened,
 * and the caller writes to the returned file path itself.
 */
package ru.zalralio.endoscope;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Запись медиафайла в общедоступную папку устройства.
 *
 * - API 29+ — через MediaStore,
 *   файлы попадают в папку `Pictures|Movies/Endoscope`.
 * - До API 29 — напрямую через Environment.getExternalStoragePublicDirectory.
 */
public final class MediaSaver {

    /**
     * Holds only static helpers, so it cannot be instantiated.
     */
    private MediaSaver() { }

    /** Цель записи фото: поток + метаданные для финализации. */
    public static final class PhotoTarget implements Closeable {
        public final OutputStream out;
        /** MediaStore-Uri; null до API 29. */
        public final Uri uri;
        /** Файл до API 29; null на API 29+. */
        public final File legacyFile;
        /** Путь/имя для отображения пользователю. */
        public final String displayPath;

        /**
         * Exactly one of uri and legacyFile is non-null; the finalize method uses whichever is set
         * to pick its branch.
         */
        private PhotoTarget(OutputStream out, Uri uri, File legacyFile, String displayPath) {
            this.out = out;
            this.uri = uri;
            this.legacyFile = legacyFile;
            this.displayPath = displayPath;
        }

        /**
         * Only closes the stream; the row stays pending and the file unscanned until
         * finalizePhotoTarget is called.
         */
        @Override
        public void close() throws IOException { out.close(); }
    }

    /** Создаёт новый файл под фото. Бросает IOException при неудаче. */
    public static PhotoTarget createPhotoTarget(Context ctx, String displayName) throws IOException {
        if (Build.VERSION.SDK_INT >= 29) {
            Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Endoscope");
            // A pending row is hidden from other apps until finalizePhotoTarget sets IS_PENDING
            // back to 0.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            Uri uri = ctx.getContentResolver().insert(collection, values);
            if (uri == null) throw new IOException("MediaStore insert failed");
            OutputStream out = ctx.getContentResolver().openOutputStream(uri);
            if (out == null) throw new IOException("openOutputStream failed");
            // The display path is relative, for example Pictures/Endoscope/IMG_1.jpg for the name
            // IMG_1.jpg.
            return new PhotoTarget(out, uri, null, "Pictures/Endoscope/" + displayName);
        } else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "Endoscope");
            // mkdirs also returns false when the folder already exists, so isDirectory separates
            // an existing folder from a real failure.
            if (!dir.mkdirs() && !dir.isDirectory()) {
                throw new IOException("mkdirs failed: " + dir);
            }
            File f = new File(dir, displayName);
            // The display path here is absolute, unlike the relative one used on API 29 and
            // higher.
            return new PhotoTarget(new FileOutputStream(f), null, f, f.getAbsolutePath());
        }
    }

    /** Финализирует запись фото: снимает IS_PENDING / сканирует файл / удаляет при неудаче. */
    public static void finalizePhotoTarget(Context ctx, PhotoTarget tgt, boolean success) {
        // Closing first flushes the data before the item is published or deleted. Close errors are
        // ignored so that the row or file is still handled.
        try { tgt.out.close(); } catch (IOException ignored) { }
        if (tgt.uri != null) {
            if (success) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                // Clearing IS_PENDING makes the finished image visible in the gallery.
                ctx.getContentResolver().update(tgt.uri, values, null, null);
            } else {
                // On failure, the pending row is removed so that no partial image stays in the
                // collection.
                ctx.getContentResolver().delete(tgt.uri, null, null);
            }
        } else if (tgt.legacyFile != null) {
            if (success) {
                // The scan is only requested; with a null callback its completion is not awaited.
                MediaScannerConnection.scanFile(ctx,
                        new String[]{tgt.legacyFile.getAbsolutePath()},
                        new String[]{"image/jpeg"}, null);
            } else {
                //noinspection ResultOfMethodCallIgnored
                tgt.legacyFile.delete();
            }
        }
    }

    /**
     * Цель записи видео: file descriptor + метаданные. На API 29+ — FD для
     * `MediaMuxer` (открыт через openFileDescriptor). До API 29 —
     * путь файла (для MediaMuxer второй конструктор).
     */
    public static final class VideoTarget {
        /** ParcelFileDescriptor для записи (api 29+). */
        public final ParcelFileDescriptor pfd;
        /** Файл для записи (до api 29). */
        public final File file;
        /** MediaStore-Uri (api 29+). */
        public final Uri uri;
        /**
         * Holds a relative MediaStore path on API 29 and higher, and an absolute file path before
         * that.
         */
        public final String displayPath;

        private VideoTarget(ParcelFileDescriptor pfd, File file, Uri uri,
                            String displayPath) {
            this.pfd = pfd;
            this.file = file;
            this.uri = uri;
            this.displayPath = displayPath;
        }
    }

    /** Создаёт файл под видео и возвращает writable target. */
    public static VideoTarget createVideoTarget(Context ctx, String displayName) throws IOException {
        if (Build.VERSION.SDK_INT >= 29) {
            Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/Endoscope");
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
            Uri uri = ctx.getContentResolver().insert(collection, values);
            if (uri == null) throw new IOException("MediaStore insert failed");
            // The descriptor opens in read-write mode; VideoRecorder builds its MediaMuxer on it
            // and leaves it open until finalizeVideoTarget.
            ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(uri, "rw");
            if (pfd == null) throw new IOException("openFileDescriptor failed");
            return new VideoTarget(pfd, null, uri, "Movies/Endoscope/" + displayName);
        } else {
            File movies = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES), "Endoscope");
            if (!movies.mkdirs() && !movies.isDirectory()) {
                throw new IOException("mkdirs failed: " + movies);
            }
            File out = new File(movies, displayName);
            // No stream or descriptor is opened here; the recorder passes this file's path to
            // MediaMuxer.
            return new VideoTarget(null, out, null, out.getAbsolutePath());
        }
    }

    /** Снимает IS_PENDING / MediaScannerConnection.scanFile / удаляет при неудаче. */
    public static void finalizeVideoTarget(Context ctx, VideoTarget tgt, boolean success) {
        // VideoRecorder passes null when createVideoTarget threw before a target existed.
        if (tgt == null) return;
        if (tgt.pfd != null) {
            // На API 29+ FD закрываем вручную после MediaMuxer.stop().
            try { tgt.pfd.close(); } catch (IOException ignored) { }
        }
        // With a uri, this follows the MediaStore path: on success it clears the pending flag, on
        // failure it deletes the row.
        if (tgt.uri != null) {
            if (success) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.IS_PENDING, 0);
                ctx.getContentResolver().update(tgt.uri, values, null, null);
            } else {
                ctx.getContentResolver().delete(tgt.uri, null, null);
            }
        } else if (tgt.file != null) {
            // Legacy files are scanned as video/mp4 on success, or deleted when recording failed.
            if (success) {
                MediaScannerConnection.scanFile(ctx,
                        new String[]{tgt.file.getAbsolutePath()},
                        new String[]{"video/mp4"}, null);
            } else {
                //noinspection ResultOfMethodCallIgnored
                tgt.file.delete();
            }
        }
    }
}
