/*
 * Carries one transfer progress status, fixed at construction. The constructor does not check it
 * against the four listed values.
 */
package app.connection.event;

import app.timing.Stopwatch;

/**
 * Progress of a data transfer: status 0 reading, 1 read, 2 writing, 3 written.
 */
public class FileEvent extends Stopwatch {
    private final int status;

    public FileEvent(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
