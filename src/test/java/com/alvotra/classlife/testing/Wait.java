package com.alvotra.classlife.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper until the app reaches a state, as the app's own requests come back; the
 * looper's clock moves with real time, so the app's delayed tasks run when they are due.
 */
public final class Wait {
    private Wait() {
    }

    public static void until(String what, BooleanSupplier condition) {
        long last = System.nanoTime();
        long deadline = last + TimeUnit.SECONDS.toNanos(20);
        while (true) {
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofNanos(now - last));
            last = now;
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(5));
        }
    }
}
