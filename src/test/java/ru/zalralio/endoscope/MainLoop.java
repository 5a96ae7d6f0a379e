package ru.zalralio.endoscope;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper in real time while the camera's and the app's threads work. */
final class MainLoop {

    private MainLoop() { }

    /** Runs the looper until the condition holds; fails after timeoutMs. */
    static void until(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out after " + timeoutMs + " ms");
            Thread.sleep(20);
        }
    }

    /** Runs the looper for ms of real time. */
    static void runFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        until(() -> System.currentTimeMillis() >= end, ms + 1000);
    }
}
