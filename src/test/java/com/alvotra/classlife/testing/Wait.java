package com.alvotra.classlife.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/**
 * Runs the main looper until the app reaches a state, as the app's own requests come back; the
 * looper's clock moves with real time, so the app's delayed tasks run when they are due.
 */
public final class Wait {
    private Wait() {
    }

    /** A state of the app or the server, which may need a call to read. */
    public interface Check {
        boolean holds() throws Exception;
    }

    public static void until(String what, Check condition) {
        long last = System.nanoTime();
        long deadline = last + TimeUnit.SECONDS.toNanos(20);
        while (true) {
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofNanos(now - last));
            last = now;
            boolean holds;
            try {
                holds = condition.holds();
            } catch (Exception e) {
                throw new AssertionError("while waiting for " + what, e);
            }
            if (holds) {
                return;
            }
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(5));
        }
    }
}
