/*
 * Runs a runnable every 500 ms on the main thread. Each tick reposts itself after running. start
 * removes any pending tick before scheduling, so at most one chain exists, and stop removes the
 * pending tick, which ends the chain. The first run comes one interval after start, not at once.
 */
package com.mivorio.prayer.of.the.muslims;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread twice a second until stopped; the screens blink the current
 * time with it while paused.
 */
class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkTimer(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // Reposted after the run, so the interval is counted from the end of each run.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starting again while running does not add a second chain of ticks. */
    void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
