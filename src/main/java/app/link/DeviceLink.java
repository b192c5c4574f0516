/*
 * Abstract transport base: subclasses supply connect, read, write and disconnect, while this class
 * keeps the Context and Handler given to init and a list of status listeners. getSystemService and
 * sendMessage check for null, so before init or after release they return null or do nothing
 * instead of failing.
 */
package app.link;

import android.content.Context;
import android.os.Handler;

import app.timing.Stopwatch;

import java.util.ArrayList;
import java.util.List;

public abstract class DeviceLink {
    private Context context;
    private Handler handler;

    /**
     * Listeners are called in the order they were added, and duplicates are not filtered, so a
     * listener added twice is called twice on each notifyStatus.
     */
    private List<StatusListener> listeners = new ArrayList<StatusListener>();

    // Public Operations
    public abstract boolean connect(String address);

    public abstract boolean writeBuffer(byte[] buff);

    public abstract boolean writeBuffers(byte[][] buff);

    public abstract int readBuffer(byte[] buffer, long timeout);

    public abstract void disconnect();

    public abstract void clearReadBuffer();

    public abstract int available();

    public void release() {
        context = null;
        handler = null;
    }

    // Status
    public void onStateChanged(int value) {
    }

    public void onTransfer(int operation, int type, int error, byte[] buffer) {
    }

    // Status Listeners

    public void addListener(StatusListener l) {
        listeners.add(l);
    }

    public void notifyStatus(int what) {
        for (StatusListener l : listeners) {
            l.onStatusChanged(what);
        }
    }

    public void sendMessage(int what, Stopwatch result) {
        if (handler != null) {
            handler.obtainMessage(what, result).sendToTarget();
        }
    }

    public boolean init(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        return true;
    }

    public Context getContext() {
        return context;
    }

    public Object getSystemService(String key) {
        return context != null ? context.getSystemService(key) : null;
    }
}
