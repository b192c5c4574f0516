/*
 * A unit of work with one execute method, no arguments and no result.
 */
package app.worker;

public abstract class Job {
    public abstract void execute();
}
