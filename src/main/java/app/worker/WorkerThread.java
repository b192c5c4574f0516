package app.worker;

import com.talnevex.android.hi.util.Logger;

/**
 * Runs one submitted Job at a time on its own thread; begin must be called before submit.
 */
public class WorkerThread extends Thread {
    private boolean running = true;
    private Job task = null;
    private Object lock = new Object();

    public void submit(Job task) {
        // Spins until run has cleared running, which happens just before the thread parks in
        // lock.wait.
        while(running)
            Logger.debug("Waiting. Should not appear...");

        // The job is handed over only while the thread is parked in wait; in any other state it is
        // dropped.
        if(getState() != State.WAITING) {
            Logger.error("Old bug!");
            return;
        }

        this.task = task;
        synchronized (lock) {
            lock.notify();
        }
    }

    public void begin() {
        start();
    }

    public void shutdown() {
        // With running set to true, the woken thread skips the task and leaves the do-while loop.
        running = true;
        synchronized (lock) {
            lock.notify();
        }
        try {
            join(1000);
            Logger.error("Thread joined!");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        do {
            try {
                synchronized (lock) {
                    if(running) Logger.notice("Thread ready");

                    // Cleared before each wait: submit spins on this flag, and shutdown sets it
                    // back to end the loop.
                    running = false;
                    lock.wait();
                }
                if(!running && task != null)
                    task.execute();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        } while (!running);
        Logger.notice("Exit from thread run");
    }
}
