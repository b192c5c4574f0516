/*
 * A self-reposting Runnable on a main-looper Handler: start posts it after one interval, and each
 * run posts the next before calling the listener, as long as running is true. stop clears the flag
 * and removes the pending post; cancel does the same, and start calls stop first so a second start
 * never leaves two posts.
 */
package common.base.device.link;

import android.os.Handler;
import android.os.Looper;

/**
 * Ticks on the main thread every interval from start() until stop() or cancel().
 */
public class Timer {

    public interface TimerListener {
        /**
         * Each interval while the timer runs. A listener that only waits once gets
         * onTimerFinished instead.
         */
        default void onTick() {
            onTimerFinished();
        }

        default void onTimerFinished() {
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TimerListener listener;
    private long interval;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                // Reposting before onTick lets a listener call stop() or start() inside onTick:
                // stop removes this new post, start replaces it.
                handler.postDelayed(this, interval);
                listener.onTick();
            }
        }
    };

    private Timer(TimerListener listener, long interval) {
        this.listener = listener;
        this.interval = interval;
    }

    public static Timer create(TimerListener listener, long interval) {
        return new Timer(listener, interval);
    }

    public void setInterval(long interval) {
        // Takes effect at the next repost; a tick already posted keeps its old delay.
        this.interval = interval;
    }

    public void start() {
        stop();
        running = true;
        handler.postDelayed(tick, interval);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public void cancel() {
        stop();
    }
}
