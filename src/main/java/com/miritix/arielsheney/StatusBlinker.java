/*
 * Repeats a task through a Handler on the main looper: start posts the tick, each tick runs the
 * task and reposts itself, and stop clears the flag and drops the pending tick. Every run of the
 * task happens on the main thread.
 */
package com.miritix.arielsheney;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every 500 ms on the main thread until stopped, for example to blink a view.
 */
public class StatusBlinker {
    private static final long PERIOD_MS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running = false;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // If the task itself calls stop(), this run still reposts the tick below; the flag
            // makes that next tick do nothing, which ends the loop.
            if (StatusBlinker.this.running) {
                StatusBlinker.this.task.run();
                StatusBlinker.this.handler.postDelayed(this, PERIOD_MS);
            }
        }
    };

    public StatusBlinker(Runnable task) {
        this.task = task;
    }

    /** Starts the runs, the first one 500 ms from now. Does nothing when already running. */
    public void start() {
        if (this.running) {
            return;
        }
        this.running = true;
        this.handler.postDelayed(this.tick, PERIOD_MS);
    }

    /** Stops the runs; a later start() begins again. */
    public void stop() {
        this.running = false;
        this.handler.removeCallbacks(this.tick);
    }
}
