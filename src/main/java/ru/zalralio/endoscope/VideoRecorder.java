package ru.zalralio.endoscope;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Запись видео с кадров UVC в .mp4 (H.264).
 *
 * Архитектура: рабочий поток берёт кадры из {@link #queue} (NV21, ptsUs),
 * конвертирует NV21 → NV12, кормит в {@link MediaCodec} (H.264) и пишет
 * выход через MediaMuxer в цель {@link MediaSaver.VideoTarget}.
 * По {@link #stop()} завершает кодек (BUFFER_FLAG_END_OF_STREAM), финализирует
 * MediaMuxer и публикует файл через MediaSaver.
 *
 * Очередь ограничена до {@link #QUEUE_CAPACITY} кадров: если кодер не успевает,
 * старые кадры вытесняются новыми.
 */
public class VideoRecorder {

    private static final String TAG = "VideoRecorder";
    private static final int QUEUE_CAPACITY = 6;

    public interface Listener {
        /** Фактический путь файла для отображения пользователю (после публикации). */
        void onFinished(boolean success, String displayPath);
    }

    private final Context appContext;
    private final int width;
    private final int height;
    private final Listener listener;

    private final LinkedBlockingQueue<Frame> queue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);
    private volatile Thread worker;
    private volatile long startedAtMs;
    private volatile boolean stopping;

    public VideoRecorder(Context ctx, int width, int height, Listener listener) {
        this.appContext = ctx.getApplicationContext();
        // Odd sizes are rounded down: 641 becomes 640.
        this.width = width & ~1;   // H.264: ширина/высота должны быть чётными
        this.height = height & ~1;
        this.listener = listener;
    }

    public boolean isRecording() {
        Thread w = worker;
        // Becomes false as soon as the worker exits, including after a failure.
        return w != null && w.isAlive();
    }

    public long elapsedMs() { return System.currentTimeMillis() - startedAtMs; }

    /** Стартует рабочий поток. */
    public void start() {
        startedAtMs = System.currentTimeMillis();
        Thread w = new Thread(this::run, "endoscope-rec");
        worker = w;
        w.start();
    }

    /** Подаёт NV21-кадр. ptsUs — метка времени кадра в микросекундах. */
    public void submit(byte[] nv21, long ptsUs) {
        Thread w = worker;
        if (w == null || !w.isAlive() || stopping) return;
        Frame f = new Frame(nv21, ptsUs);
        // Если очередь полна — вытесняем самые старые кадры.
        while (!queue.offer(f)) {
            queue.poll();
        }
    }

    /** Завершает запись: посылает EOS, ждёт финализации muxer. */
    public void stop() {
        Thread w = worker;
        if (w == null) return;
        // Кладём сигнал EOS — кадр с пустым nv21. Later frames are refused, so none can evict it.
        stopping = true;
        queue.clear();
        queue.offer(EOS);
        // If the 5 s wait runs out, the old thread keeps finishing on its own and calls the
        // listener later.
        try { w.join(5000); } catch (InterruptedException ignored) { w.interrupt(); }
        worker = null;
    }

    private static final class Frame {
        final byte[] nv21;
        final long ptsUs;
        Frame(byte[] nv21, long ptsUs) { this.nv21 = nv21; this.ptsUs = ptsUs; }
    }

    /**
     * Recognised by identity, not by its null nv21.
     */
    private static final Frame EOS = new Frame(null, 0L);

    private void run() {
        MediaSaver.VideoTarget tgt = null;
        String displayPath = null;
        boolean success = false;
        MediaCodec codec = null;
        MediaMuxer muxer = null;
        try {
            String name = "VID_" + new SimpleDateFormat(
                    "yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
            tgt = MediaSaver.createVideoTarget(appContext, name);
            displayPath = tgt.displayPath;

            MediaFormat fmt = MediaFormat.createVideoFormat(
                    MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            fmt.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar); // NV12
            fmt.setInteger(MediaFormat.KEY_BIT_RATE, bitrate());
            fmt.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            fmt.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);   // 1 сек

            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();

            if (tgt.pfd != null) {
                muxer = new MediaMuxer(tgt.pfd.getFileDescriptor(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } else {
                muxer = new MediaMuxer(tgt.file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }
            int trackIdx = -1;
            boolean muxerStarted = false;

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean eos = false;
            boolean eosPending = false;
            long firstPtsUs = -1;
            long lastPtsUs = 0;
            // Reused for every frame: 640x480 needs 460800 bytes.
            byte[] nv12 = new byte[width * height * 3 / 2];

            while (true) {
                // Подаём кадр на вход.
                if (!eos) {
                    Frame f;
                    // The short timeout keeps the encoder output draining while no frames arrive.
                    // An interrupt is treated as EOS.
                    try { f = eosPending ? EOS : queue.poll(200, TimeUnit.MILLISECONDS); }
                    catch (InterruptedException e) { f = EOS; }
                    if (f == null) {
                        // Нет кадра — попробуем опустошить выход кодека.
                    } else if (f == EOS) {
                        // Kept until the codec takes it: without a free input buffer it is retried.
                        eosPending = true;
                        int idx = codec.dequeueInputBuffer(10_000);
                        if (idx >= 0) {
                            // EOS reuses the last relative timestamp so presentation time does not
                            // go backwards.
                            long pts = firstPtsUs < 0 ? 0 : (lastPtsUs - firstPtsUs);
                            codec.queueInputBuffer(idx, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            eos = true;
                        }
                    } else {
                        // A zero timeout drops the frame instead of blocking when no input buffer
                        // is free.
                        int idx = codec.dequeueInputBuffer(0);
                        if (idx >= 0) {
                            // Timestamps are made relative to the first accepted frame: 5_000_000
                            // then 5_033_333 becomes 0 then 33_333.
                            if (firstPtsUs < 0) firstPtsUs = f.ptsUs;
                            lastPtsUs = f.ptsUs;
                            ByteBuffer buf = codec.getInputBuffer(idx);
                            if (buf != null) {
                                buf.clear();
                                Nv21.toNv12(f.nv21, nv12, width, height);
                                buf.put(nv12);
                                codec.queueInputBuffer(idx, 0, nv12.length, f.ptsUs - firstPtsUs, 0);
                            } else {
                                // An empty input returns the buffer index to the codec.
                                codec.queueInputBuffer(idx, 0, 0, 0, 0);
                            }
                        }
                    }
                }

                // Опустошаем выход кодека.
                int outIdx = codec.dequeueOutputBuffer(info, 10_000);
                // The track can only be added once the output format is known, and start must
                // follow addTrack. Samples that arrive earlier are skipped.
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    trackIdx = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                } else if (outIdx >= 0) {
                    ByteBuffer out = codec.getOutputBuffer(outIdx);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        info.size = 0;   // SPS/PPS уже есть в формате трека
                    }
                    if (muxerStarted && info.size > 0 && out != null) {
                        out.position(info.offset);
                        out.limit(info.offset + info.size);
                        muxer.writeSampleData(trackIdx, out, info);
                    }
                    // Every output buffer must be released, or the codec runs out of them.
                    codec.releaseOutputBuffer(outIdx, false);
                    // The loop ends only on the output EOS flag or an exception.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
            }
            success = true;
        } catch (Throwable t) {
            Log.e(TAG, "recording failed", t);
        } finally {
            // The codec stops before the muxer. muxer.stop throws when the muxer never started,
            // for example when no frames were encoded, so such a recording counts as failed and is
            // deleted.
            try { if (codec != null) { codec.stop(); codec.release(); } } catch (Throwable ignored) { }
            try { if (muxer != null) { muxer.stop(); muxer.release(); } } catch (Throwable t) {
                Log.w(TAG, "muxer finish", t); success = false;
            }
            // Runs after muxer.stop, so the descriptor is closed only once the file is finished.
            MediaSaver.finalizeVideoTarget(appContext, tgt, success);
            // Called on the worker thread, on failure too. displayPath is null if the target could
            // not be created.
            if (listener != null) listener.onFinished(success, displayPath);
        }
    }

    private int bitrate() {
        // Простая эвристика: ~6 Mbps для 720p, ~10 Mbps выше, 3 Mbps для 480p.
        long pixels = (long) width * height;
        // Bounds are inclusive: exactly 1280x720 gets 6 Mbps, and 1920x1080 gets 10 Mbps.
        if (pixels <= 320 * 240)  return 1_500_000;
        if (pixels <= 640 * 480)  return 3_000_000;
        if (pixels <= 1280 * 720) return 6_000_000;
        return 10_000_000;
    }
}
