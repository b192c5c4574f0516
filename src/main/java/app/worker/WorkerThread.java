package app.worker;

import com.talnevex.android.hi.util.Logger;

import java.util.LinkedList;

/**
 * Runs the submitted Jobs one at a time, in order, on its own thread; begin must be called before
 * submit.
 */
public class WorkerThread extends Thread {
    private boolean stopped = true;
    private final LinkedList<Job> tasks = new LinkedList<Job>();
    private Object lock = new Object();

    public void submit(Job task) {
        // Queued under the lock, so a job submitted while the thread is busy runs when it is done.
        synchronized (lock) {
            tasks.offer(task);
            lock.notify();
        }
    }

    public void begin() {
        start();
    }

    public void shutdown() {
        // With stopped set to true, the woken thread skips any queued task and leaves the do-while
        // loop.
        stopped = true;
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
                Job task;
                synchronized (lock) {
                    if(stopped) Logger.notice("Thread ready");

                    // Cleared before each wait: shutdown sets it back to end the loop.
                    stopped = false;
                    while (tasks.isEmpty() && !stopped) lock.wait();
                    task = tasks.poll();
                }
                if(!stopped && task != null)
                    task.execute();
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        } while (!stopped);
        Logger.notice("Exit from thread run");
    }
}
