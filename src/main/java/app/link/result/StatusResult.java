/*
 * Stopwatch subtype carrying a single integer status code.
 */
package app.link.result;

import app.timing.Stopwatch;

public class StatusResult extends Stopwatch {
    private int status;

    public int getStatus() {
        return status;
    }
}
