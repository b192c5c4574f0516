/*
 * Records SystemClock.uptimeMillis at construction and returns that start time.
 */
package app.timing;

import android.os.SystemClock;

public class Stopwatch {
    private long startTime;

    public Stopwatch() {
        startTime = SystemClock.uptimeMillis();
    }

    public long getStartTime() {
        return startTime;
    }
}
