/*
 * Received bytes pass through a ring buffer in FrameParser, where control bytes switch the polling
 * state, and complete frames are decoded and posted on the EventBus as detection events. Each
 * onTick sends the poll byte for the current state unless the parser is busy, and counts a stall
 * when nothing has been sent or received for over 2000 ms. The first three stalls restart polling
 * and the fourth posts ConnectionLost. lastActivity and busy are shared by the receive path and
 * the timer path.
 */
package app.protocol;

import android.content.Context;

import com.device.bluetooth.connection.ConnectionManager;
import common.base.device.link.ProtocolLink;
import common.base.device.link.Timer;
import app.protocol.event.ConnectionLost;
import app.protocol.event.DetectEvent;
import app.protocol.event.StringDetectEvent;

import com.talnevex.android.hi.util.Logger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Runs a byte-level poll and acknowledge exchange over ConnectionManager. A 200 ms timer sends
 * polls, and onDataReceived() passes received bytes to the parser.
 */
public class ProgrammerLink extends ProtocolLink {
    public static byte CHAR_0 = '0';
    public static byte CHAR_1 = '1';
    public static byte CHAR_2 = '2';
    public static byte CHAR_3 = '3';
    public static byte CHAR_4 = '4';
    public static byte CHAR_5 = '5';
    public static byte CHAR_6 = '6';
    public static byte CHAR_7 = '7';
    public static byte CHAR_8 = '8';
    public static byte CHAR_9 = '9';
    public static byte CHAR_LESS = '<';
    public static byte CHAR_GREATER = '>';
    public static byte CHAR_QUESTION = '?';
    public static byte CHAR_COLON = ':';
    public static byte CHAR_SEMICOLON = ';';
    public static byte CHAR_EQUALS = '=';

    /**
     * Polling states: touch query sends 0x02 on each tick, and packet query sends a queued command
     * or else 0x1F.
     */
    private static final int STATE_TOUCH_QUERY = 1;
    private static final int STATE_PACKET_QUERY = 2;
    private static final int RX_BUFFER_SIZE = 5096;

    /**
     * Counts stalls since the last reset(): counts 1 to 3 restart polling, and 4 or more post
     * ConnectionLost.
     */
    private int restartAttempts = 0;
    FrameParser frameParser;
    /**
     * Wall-clock time of the last byte sent or received; sends count too, so a stall is only seen
     * while ticks send nothing, such as while busy is set.
     */
    private long lastActivity;
    /**
     * Set by reset() and cleared by resetState(); while it is set, a received 0x1E also posts
     * ConnectionLost.
     */
    private boolean reconnecting;

    public ProgrammerLink(Context context) {
        super();
        frameParser = new FrameParser();
        frameParser.resetState();
    }

    private boolean isRecentlyActive() {
        final long elapsed = System.currentTimeMillis() - lastActivity;
        return elapsed <= 2000;
    }

    private void sendCommand(byte command) {
        this.lastActivity = System.currentTimeMillis();
        ConnectionManager.getInstance().write(new byte[]{command});
    }

    @Override
    public void onDataReceived(final byte[] bytes, final int length) {
        this.lastActivity = System.currentTimeMillis();
        frameParser.receive(bytes, length);
    }

    @Override
    public void reset() {
        // Marks the parser busy so ticks send nothing, drops any partial frame, stops the timer
        // through clearPacket and zeroes the stall count.
        reconnecting = true;
        frameParser.busy = true;
        frameParser.clearPacket();
        this.restartAttempts = 0;
    }


    public void sendByte(byte key) {
        queueCommand(key);
    }

    /**
     * The command waits in pendingCommand until a tick in packet-query state sends it; a second
     * call before then replaces it, and a 0 command is treated as none.
     */
    protected void queueCommand(byte command, byte... next) {
        frameParser.pendingCommand = command;
    }

    @Override
    public void disconnect() {
        frameParser.timer.stop();
    }

    private class FrameParser implements Timer.TimerListener {
        public byte pendingCommand = 0;
        ArrayList<Byte> packet;
        boolean quoted = false;
        /**
         * Set when a receive starts and cleared when a 0x03, 0x1E or 0x0A is handled; onTick sends
         * nothing while it is true.
         */
        boolean busy = false;
        // Ring buffer for received bytes
        byte buffer[] = new byte[RX_BUFFER_SIZE];
        /**
         * Both indexes wrap at RX_BUFFER_SIZE, and receive drains until they meet, so they are
         * equal after every call.
         */
        int writeIndex = 0;
        int readIndex = 0;

        Timer timer = Timer.create(this, 200L);
        private int state = 0;

        private int nextIndex(int currentIndex) {
            return (currentIndex + 1) % RX_BUFFER_SIZE;
        }

        @Override
        public void onTick() {
            if (isRecentlyActive()) {
                    if (!busy) {
                        switch (state) {
                            case STATE_TOUCH_QUERY:
                                sendCommand((byte) 0x02);
                                break;
                            case STATE_PACKET_QUERY:
                                if (pendingCommand != 0) {
                                    sendCommand(pendingCommand);
                                    pendingCommand = 0;
                                } else {
                                    sendCommand((byte) 0x1F);
                                }
                                break;
                        }
                    }
                    return;
            }

            // Reached only after more than 2000 ms with no send or receive. The partial frame is
            // dropped and the timer stopped, then resetState restarts it on the first three
            // attempts. On the fourth the timer stays stopped and ConnectionLost is posted.
            frameParser.clearPacket();
            restartAttempts++;

            if (restartAttempts <= 3) {
                Logger.notice("Restart machine... Attempt " + restartAttempts);
                frameParser.resetState();
                return;
            }

            Logger.error("Connection Stuck, force abort programmer");
            EventBus.getDefault().post(new ConnectionLost());
        }

        protected void resetState() {
            this.busy = false;
            lastActivity = System.currentTimeMillis();
            if (timer != null) timer.start();
            this.state = STATE_TOUCH_QUERY;
            reconnecting = false;
        }

        public void receive(byte bytes[], int length) {
            synchronized (this) {
                this.busy = true;
                if (length > 0 && bytes != null) {
                    int index = 0;
                    do {
                        buffer[writeIndex] = bytes[index++];
                        writeIndex = nextIndex(writeIndex);
                    } while (index < length);
                }

                // 0x03, 0x1E and 0x01 are handled as control wherever they appear, so they never
                // enter packet as data, and 0x0A enters only as the closing byte; other bytes are
                // kept only while a frame is open.
                while (readIndex != writeIndex) {
                    if (buffer[readIndex] == 0x03) {
                        sendCommand((byte) 0x06);
                        state = STATE_PACKET_QUERY;
                        this.busy = false;
                    } else if (buffer[readIndex] == 0x1E) {
                        sendCommand((byte) 0x02);
                        state = STATE_TOUCH_QUERY;
                        this.busy = false;
                        if (reconnecting) {
                            EventBus.getDefault().post(new ConnectionLost());
                            frameParser.clearPacket();
                        }
                    } else if (buffer[readIndex] == 0x01) {
                        packet = new ArrayList<>();
                        packet.add(buffer[readIndex]);
                    } else if (buffer[readIndex] == 0x0A) {
                        Logger.debug("PACKET END " + buffer[readIndex] + " " + readIndex);

                        if (packet != null) {
                            packet.add(buffer[readIndex]);

                            sendCommand((byte) 0x06);
                            decodeDetection();
                            packet = null;
                            this.busy = false;
                        } else {
                            sendCommand((byte) 0x15);
                            this.busy = false;
                        }
                    } else if (packet != null) {
                        packet.add(buffer[readIndex]);
                    }
                    readIndex = nextIndex(readIndex);
                }
            }
        }

        /**
         * Frame layout: index 0 is the start byte, the low four bits of index 1 give the row and
         * those of index 2 the column, and the payload runs up to 0x0A. Bit 6 of the row byte sets
         * quoted and bit 6 of the column byte clears it; otherwise quoted keeps its value between
         * frames. Example: 0x01 0x43 0x02 'A' 'B' 'C' 'D' 'E' 0x0A gives row 3, column 2 and
         * quoted true, and posts a StringDetectEvent with ABCDE. An empty payload posts a
         * DetectEvent, and a payload of 1 to 4 characters posts nothing.
         */
        protected void decodeDetection() {
            StringBuffer value = new StringBuffer();

            int colNumber = 0;
            int rowNumber = 0;
            for (int i = 0; i < packet.size(); i++) {
                byte ch = packet.get(i);

                if (i == 0) {
                    if (ch == 0x01) {
                        value = new StringBuffer();
                    }
                    continue;
                }

                if (i == 1) {
                    rowNumber = ch & 0x0F;
                    if (bit(ch, 6) == 1) {
                        quoted = true;
                    }
                    continue;
                }

                if (i == 2) {
                    colNumber = ch & 0x0F;
                    if (bit(ch, 6) == 1) {
                        quoted = false;
                    }
                    continue;
                }

                if (ch == 0x0A) {
                    Logger.info("Detect String: " + value.toString());

                    if (!value.toString().isEmpty()) {
                        if (value.toString().length() > 4) {
                            EventBus.getDefault().post(new StringDetectEvent(colNumber, rowNumber, value.toString()));
                        }
                    } else {
                        EventBus.getDefault().post(new DetectEvent(colNumber, rowNumber, quoted));
                    }
                    packet.clear();
                    return;
                } else {
                    value.append((char) ch);
                }
            }
        }

        /**
         * Besides emptying the open frame, this stops the timer, so every caller that clears a
         * frame also halts polling until resetState runs.
         */
        public void clearPacket() {
            if (packet != null) {
                packet.clear();
            }

            if (timer != null) {
                timer.stop();
            }
        }

        private byte bit(byte buffer, int index) {
            return (byte) ((buffer >> index) & 0x01);
        }
    }
}
