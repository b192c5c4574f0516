/*
 * Keeps one kit link for the app through a singleton that also listens on the default EventBus for
 * the screens' requests. open starts a thread that connects, reads until it is no longer the
 * current link, and then disconnects its own link. connect and resume replace the current link by
 * clearing the link field, which is the signal the old thread waits for. Every callback that
 * reaches the main looper first checks that its link is still the current one, so results from a
 * replaced link are ignored. protocol exists only between a successful connect result and close or
 * loss.
 */
package com.device.bluetooth.connection;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import app.link.bluetooth.BluetoothLink;
import app.model.Connected;
import app.model.DeviceHolder;
import app.model.ConnectFailed;
import app.model.Disconnected;

import com.device.bluetooth.connection.events.Connecting;
import com.talnevex.android.hi.MainApp;
import com.talnevex.android.hi.locations.LocationRepository;
import com.talnevex.android.hi.locations.Machine;
import com.talnevex.android.hi.protocol.KitProtocolHandler;
import com.talnevex.android.hi.protocol.commands.CollectTransactionsCommand;
import com.talnevex.android.hi.protocol.commands.EndSessionCommand;
import com.talnevex.android.hi.protocol.commands.ReadAuditCommand;
import com.talnevex.android.hi.protocol.commands.ReadConfigCommand;
import com.talnevex.android.hi.protocol.commands.ReadStatisticsCommand;
import com.talnevex.android.hi.protocol.commands.ReadBridgeCommand;
import com.talnevex.android.hi.protocol.commands.ResetProtocolCommand;
import com.talnevex.android.hi.protocol.events.AttachmentUriHolder;
import com.talnevex.android.hi.protocol.events.CodeHolder;
import com.talnevex.android.hi.protocol.events.CodedMessage;
import com.talnevex.android.hi.protocol.events.BreasyExitRequest;
import com.talnevex.android.hi.protocol.events.MachineLost;
import com.talnevex.android.hi.protocol.events.PacketHolder;
import com.talnevex.android.hi.protocol.events.UriHolder;
import com.talnevex.android.hi.protocol.request.ExitRequest;
import com.talnevex.android.hi.util.Logger;
import com.talnevex.android.hi.util.MenuVisibility;

import common.base.device.link.ProtocolLink;
import de.greenrobot.event.EventBus;

/**
 * The link to a machine's kit. connect opens the classic Bluetooth serial link (BluetoothLink) on
 * a background thread and posts Connecting, then DeviceHolder and Connected when it is up, or
 * ConnectFailed when it failed. While it is up, a KitProtocolHandler runs on the main looper: it
 * is fed the bytes received, sends its own through write, and gets the request events that the
 * screens post. A write that fails means the kit went away: Disconnected is posted.
 */
public class ConnectionManager {

    private static ConnectionManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The link in use; set and cleared on the main thread. Its reading thread disconnects it once
     * it is no longer the one in use.
     */
    private volatile BluetoothLink link;
    /**
     * Used only on the main looper. It is non-null from a successful connect result until
     * stopProtocol runs.
     */
    private KitProtocolHandler protocol;
    /**
     * A screen's own protocol over the link (the programmer); while set it gets the bytes received
     * instead of the kit protocol.
     */
    private ProtocolLink activeLink;

    private ConnectionManager() {
    }

    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
            // Registration happens only when the instance is created, so the handlers are
            // subscribed once no matter how often getInstance is called.
            EventBus.getDefault().register(instance);
        }
        return instance;
    }

    /**
     * Makes machine the current one and opens the link to its kit, dropping any link open before.
     */
    public void connect(final Machine machine) {
        // close clears link before open assigns the new one, so the previous reading thread's loop
        // ends and that thread disconnects its own link.
        close();
        // A new session starts clean: no state kept from another kit, menus locked until this
        // kit answers the login.
        LocationRepository.getInstance().resetState();
        MenuVisibility.getInstance().setUnlocked(false);
        open(machine);
    }

    private void open(final Machine machine) {
        LocationRepository.getInstance().setMachine(machine);
        EventBus.getDefault().post(new Connecting());
        // Each attempt gets its own BluetoothLink. The thread and the callbacks compare opening
        // with link to tell whether they are still current.
        final BluetoothLink opening = new BluetoothLink();
        link = opening;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both calls block, which is why they run off the main thread. connect is skipped
                // when init fails.
                final boolean connected = opening.init(MainApp.getAppContext(), mainHandler)
                        && opening.connect(machine.getAddress());
                if (connected) {
                    // DeviceHolder is posted from this thread, before onConnectResult posts
                    // Connected on the main looper, and it is posted even if the link has
                    // meanwhile been replaced.
                    DeviceHolder holder = new DeviceHolder();
                    holder.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(machine.getAddress());
                    EventBus.getDefault().post(holder);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onConnectResult(opening, connected);
                    }
                });
                // The reading loop returns once link no longer equals opening, and this thread
                // then disconnects the link it opened.
                if (connected) {
                    readUntilClosed(opening);
                    opening.disconnect();
                }
            }
        }, "kit-link").start();
    }

    private void onConnectResult(BluetoothLink opening, boolean connected) {
        // A result for a link that close or another open has already replaced is dropped, so it
        // posts no event and builds no protocol. Its thread sees the same mismatch and disconnects
        // at once.
        if (link != opening) {
            return;
        }
        if (connected) {
            Logger.info("Kit link connected");
            protocol = new KitProtocolHandler(MainApp.getAppContext());
            LocationRepository.getInstance().setActive(true);
            EventBus.getDefault().post(new Connected());
        } else {
            Logger.error("Kit link failed");
            // Clearing link makes later writes do nothing rather than use the failed link.
            link = null;
            LocationRepository.getInstance().setActive(false);
            EventBus.getDefault().post(new ConnectFailed());
        }
    }

    /**
     * Runs on the link's thread: hands what arrives to the protocol on the main looper.
     */
    private void readUntilClosed(final BluetoothLink reading) {
        // link is volatile, so this thread sees the main thread's change promptly. The loop ends
        // when the link is replaced or cleared.
        while (link == reading) {
            int available = reading.available();
            if (available > 0) {
                final byte[] data = new byte[available];
                // The read asks for exactly available bytes with a 1 s timeout. Its result is
                // posted even when it is 0, and only a negative count is treated as loss.
                final int count = reading.readBuffer(data, 1000L);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main looper, because the link may have been
                        // replaced between the read and this run.
                        if (link != reading) {
                            return;
                        }
                        if (count < 0) {
                            onLost();
                        } else if (activeLink != null) {
                            activeLink.onDataReceived(data, count);
                        } else if (protocol != null) {
                            protocol.onDataReceived(data, count);
                        }
                    }
                });
            } else {
                try {
                    // Polls every 10 ms while nothing is waiting. An interrupt ends the loop, and
                    // the caller then disconnects the link.
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Hands the bytes received to link (null: back to the kit protocol).
     */
    public void setActiveLink(ProtocolLink link) {
        activeLink = link;
    }

    /**
     * Sends data to the kit. A failed write drops the link and posts Disconnected.
     */
    public void write(byte[] data) {
        // Read once into a local because another thread can clear link between the check and the
        // write. With no link the data is dropped without notice.
        BluetoothLink current = link;
        if (current != null && !current.writeBuffer(data)) {
            // onLost runs later on the main looper, but link is cleared now so that further writes
            // are skipped at once and the reading thread stops.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onLost();
                }
            });
            link = null;
        }
    }

    /**
     * Called on the main looper after a negative read or a failed write. Clearing link also ends
     * the reading thread, which then disconnects the link.
     */
    private void onLost() {
        Logger.error("Kit link lost");
        link = null;
        stopProtocol();
        LocationRepository.getInstance().setActive(false);
        EventBus.getDefault().post(new Disconnected());
    }

    /**
     * protocol.disconnect ends its session before the reference is dropped, so the next successful
     * connect builds a fresh handler.
     */
    private void stopProtocol() {
        if (protocol != null) {
            protocol.disconnect();
            protocol = null;
        }
    }

    /**
     * Posts no event: suspend adds Disconnected, and open posts Connecting.
     */
    private void close() {
        link = null;
        stopProtocol();
    }

    /**
     * Closes the link so that another session can use the kit (price cloning), and posts Disconnected:
     * the kit is off the link.
     */
    public void suspend() {
        close();
        EventBus.getDefault().post(new Disconnected());
    }

    /**
     * Opens the link again after suspend, keeping the session's state and unlocked menus.
     */
    public void resume(Machine machine) {
        // close still drops the protocol, so a new KitProtocolHandler is made when the new
        // connection succeeds.
        close();
        open(machine);
    }

    /**
     * false stops the protocol's session (polls, timers); the link stays open.
     */
    public void setEnabled(boolean enabled) {
        // true does nothing; only the next successful connect result builds a protocol again.
        if (!enabled && protocol != null) {
            protocol.disconnect();
        }
    }

    /**
     * Asks the kit for the login answer with the profile's role and password (Reply).
     */
    public void sendLog() {
        if (protocol != null) {
            protocol.sendLog();
        }
    }

    // The screens' requests, run on the main looper where the protocol lives.

    public void onEventMainThread(CodeHolder event) {
        // Each request handler does nothing while no protocol exists, so requests posted while
        // disconnected are dropped.
        if (protocol != null) {
            protocol.readCashlessMenu(event.code);
        }
    }

    public void onEventMainThread(CodedMessage event) {
        if (protocol != null) {
            protocol.writeCashlessMenu(event.code, event.message);
        }
    }

    public void onEventMainThread(ReadConfigCommand event) {
        if (protocol != null) {
            protocol.readKitConfig();
        }
    }

    public void onEventMainThread(PacketHolder event) {
        if (protocol != null) {
            protocol.writeKitConfig(event.packet);
        }
    }

    public void onEventMainThread(AttachmentUriHolder event) {
        if (protocol != null) {
            protocol.sendSetupFile(event.uri);
        }
    }

    public void onEventMainThread(UriHolder event) {
        if (protocol != null) {
            protocol.sendFirmwareFile(event.uri);
        }
    }

    /**
     * Audit read, 0xCA: saved as .caa.
     */
    public void onEventMainThread(ReadAuditCommand event) {
        if (protocol != null) {
            protocol.readAudit();
        }
    }

    /**
     * MaxiBox collect, 0xCB: saved as .cam.
     */
    public void onEventMainThread(CollectTransactionsCommand event) {
        if (protocol != null) {
            protocol.collectTransactions();
        }
    }

    /**
     * DA audit read, 0xDA.
     */
    public void onEventMainThread(ReadStatisticsCommand event) {
        if (protocol != null) {
            protocol.readDaAudit();
        }
    }

    /**
     * Bridge read, 0xBA.
     */
    public void onEventMainThread(ReadBridgeCommand event) {
        if (protocol != null) {
            protocol.readBridgeData();
        }
    }

    /**
     * Ends a kept session (section reads and writes).
     */
    public void onEventMainThread(EndSessionCommand event) {
        if (protocol != null) {
            protocol.finishIfNeeded();
        }
    }

    /**
     * Leaving the section editor ends its kept session.
     */
    public void onEventMainThread(ExitRequest event) {
        if (protocol != null) {
            protocol.finishIfNeeded();
        }
    }

    /**
     * A progress dialog was cancelled: the exchange is dropped.
     */
    public void onEventMainThread(ResetProtocolCommand event) {
        if (protocol != null) {
            protocol.reset();
        }
    }

    /**
     * Leaving the Breasy screens while connected ends a kept session.
     */
    public void onEventMainThread(BreasyExitRequest event) {
        if (protocol != null) {
            protocol.finishIfNeeded();
        }
    }

    /**
     * A screen saw the kit go away: the machine is dropped, so the machine's screens below it
     * close as they come back.
     */
    public void onEventMainThread(MachineLost event) {
        // Only the machine is cleared; the link and the protocol stay as they are.
        LocationRepository.getInstance().setMachine(null);
    }
}
