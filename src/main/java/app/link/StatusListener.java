/*
 * Callback base receiving integer status codes from DeviceLink.notifyStatus.
 */
package app.link;

public abstract class StatusListener {
    public abstract void onStatusChanged(int status);
}
