/*
 * Repeats a given tick on the main looper every 500 ms: start schedules the first run one interval
 * out, each run posts itself again after the tick, and stop drops the pending run.
 */
package net.mivorio.dev540217.app656642;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread twice a second, from start until stop. */
final class Blinker {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    Blinker(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // Dropping any pending run first keeps a repeated start from running two loops at once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
