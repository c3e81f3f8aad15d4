/*
 * Repeats a callback on the main thread until stopped: start posts a Runnable that runs the tick
 * and then re-posts itself, and stop removes it. The first tick runs as soon as the main looper
 * handles the post, then every INTERVAL_MS.
 */
package com.dralerio.tembangkenanganindonesia;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second between start() and stop(). */
public class Blinker {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };
    private boolean running;

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // This guard keeps repeated start calls from posting a second loop, which would double the
        // tick rate.
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
