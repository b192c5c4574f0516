package host.kit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a Hi! kit: the Bluetooth module on a vending machine that the app reaches over a
 * classic Bluetooth serial link (SPP). It answers the app's kit protocol (KitProtocolHandler,
 * Commands, protocol/Checksum) frame by frame, from what the frame carries and what the kit
 * holds: its serial (the kit code), its configuration with the password of each role, the data
 * files it hands over on a read and those the app writes into it, and the sections of its menu.
 * Through the kit the app also reaches the machine's programmer (ProgrammerLink's single bytes):
 * the machine's display and keypad, here a small menu that the keys move through.
 * Pure bytes in, bytes out: attach it to the two ends of a link; it serves them on its own thread
 * until goAway.
 */
public class StandInKit {

    /**
     * Kit type reported in the login answer: a plain kit (66 would be a Bridge).
     */
    private static final byte TYPE = 0;
    private final String serial;
    /**
     * The 60 bytes of an 0xE0 answer: name 19, enabled 1, manager code 4, security code 2, pass
     * code 2, then the passwords of administrator, technician and loader (4 each), serial 10,
     * firmware 10.
     */
    private final byte[] config = new byte[60];
    private final Map<Integer, byte[]> files = new HashMap<>();
    private final Map<Integer, byte[]> received = new HashMap<>();
    private final Map<Integer, String> sections = new HashMap<>();

    private InputStream fromApp;
    private OutputStream toApp;
    private volatile boolean away;
    private volatile int link;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private byte[] lastAnswer;
    private int packetNumber;
    /** The 0x22 command the session runs (0 when none). */
    private int command;
    private int section;
    private byte[] outgoing;
    private int outgoingOffset;
    private ByteArrayOutputStream incoming;

    /** Width of the machine's display: its lines are sent padded to it. */
    private static final int DISPLAY_WIDTH = 16;
    private String[] programmerMenu = new String[0];
    private int menuEntry;
    private final StringBuilder typed = new StringBuilder();
    private final StringBuilder keys = new StringBuilder();
    /** The display frames not yet fetched by a packet query. */
    private final ArrayDeque<byte[]> displayFrames = new ArrayDeque<>();
    private byte[] lastDisplayFrame;
    private boolean lineBroken;

    public StandInKit(String serial, String name, String firmware) {
        this.serial = serial;
        Arrays.fill(config, 0, 19, (byte) '*');
        put(name.getBytes(), 0, 19);
        config[19] = 1;
        put(serial.getBytes(), 40, 10);
        put(firmware.getBytes(), 50, 10);
    }

    private void put(byte[] value, int offset, int max) {
        System.arraycopy(value, 0, config, offset, Math.min(value.length, max));
    }

    private static int roleOffset(byte role) {
        switch (role) {
            case (byte) 0xAA:
                return 28;
            case (byte) 0xBB:
                return 32;
            case (byte) 0xCC:
                return 36;
            default:
                return -1;
        }
    }

    /**
     * The password that role must send (administrator 0xAA, technician 0xBB, loader 0xCC).
     */
    public synchronized void setPassword(byte role, int password) {
        ByteBuffer.wrap(config).putInt(roleOffset(role), password);
    }

    /**
     * What the kit hands over on a read command (0xCA audit, 0xCB MaxiBox, 0xDA, 0xBA).
     */
    public synchronized void putFile(int command, byte[] data) {
        files.put(command, data);
    }

    /**
     * What the app wrote with command 0xCC (setup) or 0xCD (firmware), or null.
     */
    public synchronized byte[] receivedFile(int command) {
        return received.get(command);
    }

    /**
     * A section of the kit's menu: CRLF lines RM / RP / FW, as an 0xCE read returns them.
     */
    public synchronized void putSection(int section, String lines) {
        sections.put(section, lines);
    }

    public synchronized String section(int section) {
        return sections.get(section);
    }

    /**
     * The entries of the machine's programming menu. The display shows one entry, with the value
     * typed under it: '>' and '<' go to the next and the previous entry, digits are typed.
     */
    public synchronized void putProgrammerMenu(String... entries) {
        programmerMenu = entries;
        menuEntry = 0;
        typed.setLength(0);
    }

    /** The keys that reached the machine, in order. */
    public synchronized String keysReceived() {
        return keys.toString();
    }

    /** The line between the kit and the machine breaks: each display frame stops before its end. */
    public synchronized void breakProgrammerLine() {
        lineBroken = true;
    }

    /**
     * Serves a link: what the app sends arrives on fromApp, the answers go to toApp. A link
     * attached later replaces this one, as when the app opens the link again.
     */
    public synchronized void attach(final InputStream fromApp, OutputStream toApp) {
        this.fromApp = fromApp;
        this.toApp = toApp;
        final int link = ++this.link;
        away = false;
        pending.reset();
        packetNumber = 0;
        command = 0;
        outgoing = null;
        incoming = null;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve(link, fromApp);
            }
        }, "stand-in-kit");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The kit leaves the range: both ends of the link close.
     */
    public synchronized void goAway() {
        away = true;
        try {
            fromApp.close();
            toApp.close();
        } catch (IOException | NullPointerException e) {
            // already gone
        }
    }

    private void serve(int link, InputStream in) {
        byte[] buffer = new byte[256];
        try {
            while (!away && link == this.link) {
                if (in.available() == 0) {
                    Thread.sleep(5L);
                    continue;
                }
                int count = in.read(buffer);
                synchronized (this) {
                    if (away || link != this.link) {
                        return;
                    }
                    pending.write(buffer, 0, count);
                    takeFrames();
                }
            }
        } catch (IOException | InterruptedException e) {
            // the link dropped
        }
    }

    /**
     * Cuts what arrived into frames: 0x11 control (6 bytes, 9 for the login), 0x22 command
     * (length + 7). Any other byte is one of the programmer's (see programmer).
     */
    private void takeFrames() throws IOException {
        while (true) {
            byte[] data = pending.toByteArray();
            if (data.length == 0) {
                return;
            }
            int size;
            if (data[0] == 0x11) {
                if (data.length < 2) {
                    return;
                }
                size = data[1] == 0x20 ? 9 : 6;
            } else if (data[0] == 0x22) {
                if (data.length < 5) {
                    return;
                }
                size = (((data[3] & 0x0F) << 8) | (data[4] & 0xFF)) + 7;
            } else {
                size = 1;
            }
            if (data.length < size) {
                return;
            }
            pending.reset();
            pending.write(data, size, data.length - size);
            if (size == 1) {
                programmer(data[0]);
            } else {
                byte[] frame = Arrays.copyOf(data, size);
                if (checksumOk(frame)) {
                    answer(frame);
                } else {
                    send(new byte[]{0x11, 0x02, 0x00, 0x00});
                }
            }
        }
    }

    /**
     * The programmer's bytes: 0x02 (touch query) is answered 0x03 and the display is drawn, 0x1F
     * (packet query) fetches the next display frame, 0x15 the last one again, 0x06 acknowledges,
     * 0x30-0x3F are keys. A kit with no programming menu answers none of them.
     */
    private void programmer(byte value) throws IOException {
        if (programmerMenu.length == 0) {
            return;
        }
        if (value == 0x02) {
            drawDisplay();
            toApp.write(0x03);
        } else if (value == 0x1F) {
            byte[] frame = displayFrames.poll();
            if (frame != null) {
                lastDisplayFrame = frame;
                toApp.write(frame);
            }
        } else if (value == 0x15) {
            if (lastDisplayFrame != null) {
                toApp.write(lastDisplayFrame);
            }
        } else if (value >= 0x30 && value <= 0x3F) {
            keys.append((char) value);
            if (value == '>' || value == '<') {
                menuEntry = (menuEntry + (value == '>' ? 1 : programmerMenu.length - 1)) % programmerMenu.length;
                typed.setLength(0);
            } else if (value <= '9') {
                typed.append((char) value);
            }
            drawDisplay();
        }
        toApp.flush();
    }

    /**
     * The display as frames: 0x01, row, column, text, 0x0A. Row and column are 0x20 + number;
     * bit 6 on the row (an empty frame) shows the cursor there.
     */
    private void drawDisplay() {
        displayFrames.clear();
        displayFrames.add(displayFrame(0x20, 0x20, programmerMenu[menuEntry]));
        displayFrames.add(displayFrame(0x21, 0x20, "VALUE " + typed));
        displayFrames.add(displayFrame(0x61, 0x20 + Math.min(6 + typed.length(), DISPLAY_WIDTH - 1), null));
    }

    private byte[] displayFrame(int row, int column, String line) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x01);
        frame.write(row);
        frame.write(column);
        if (line != null) {
            String text = String.format("%-" + DISPLAY_WIDTH + "s", line);
            frame.write(text.getBytes(), 0, DISPLAY_WIDTH);
        }
        if (!lineBroken) {
            frame.write(0x0A);
        }
        return frame.toByteArray();
    }

    private static int sum(byte[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += data[i] & 0xFF;
        }
        return sum & 0xFFFF;
    }

    private static boolean checksumOk(byte[] frame) {
        int sum = sum(frame, frame.length - 2);
        return frame[frame.length - 2] == (byte) (sum >> 8) && frame[frame.length - 1] == (byte) sum;
    }

    private void send(byte[] frame) throws IOException {
        int sum = sum(frame, frame.length);
        byte[] out = Arrays.copyOf(frame, frame.length + 2);
        out[frame.length] = (byte) (sum >> 8);
        out[frame.length + 1] = (byte) sum;
        if (frame[1] != 0x01 && frame[1] != 0x02) {
            lastAnswer = out;
        }
        toApp.write(out);
        toApp.flush();
    }

    private void answer(byte[] frame) throws IOException {
        if (frame[0] == 0x11) {
            control(frame);
        } else {
            // Every command is ACKed with its sequence first, well within the app's 500 ms.
            send(new byte[]{0x11, 0x01, frame[2], 0x00});
            command(frame);
        }
    }

    private void control(byte[] frame) throws IOException {
        switch (frame[1]) {
            case 0x20: // login: the status of role and password
                boolean known = allowed(frame[2], frame, 3);
                send(new byte[]{0x11, 0x21, TYPE, 0x00, (byte) (known ? 0x00 : 0x01)});
                break;
            case 0x10: // poll
                send(new byte[]{0x11, 0x11, 0x00, 0x00});
                break;
            case 0x12: // status: the data or the written file is ready
                send(new byte[]{0x11, 0x13, 0x00, 0x00});
                break;
            case 0x14: // finish
                command = 0;
                outgoing = null;
                incoming = null;
                send(new byte[]{0x11, 0x15, 0x00, 0x00});
                break;
            case 0x02: // the app missed the last answer
                if (lastAnswer != null) {
                    toApp.write(lastAnswer);
                    toApp.flush();
                }
                break;
            default: // the app's ACKs
                break;
        }
    }

    private boolean allowed(byte role, byte[] frame, int passwordAt) {
        int offset = roleOffset(role);
        return offset >= 0 && ByteBuffer.wrap(frame).getInt(passwordAt) == ByteBuffer.wrap(config).getInt(offset);
    }

    private void data(int cmd, boolean accepted, byte[] payload, boolean last) throws IOException {
        byte[] frame = new byte[6 + payload.length];
        frame[0] = 0x44;
        frame[1] = (byte) cmd;
        frame[2] = (byte) (accepted ? 1 : 0);
        frame[3] = (byte) packetNumber;
        frame[4] = (byte) (((payload.length >> 8) & 0x0F) | (last ? 0x10 : 0x00));
        frame[5] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 6, payload.length);
        packetNumber = (packetNumber + 1) % 256;
        send(frame);
    }

    private void reject(int cmd) throws IOException {
        data(cmd, false, new byte[]{0x00, 0x01}, false);
    }

    private void command(byte[] frame) throws IOException {
        int cmd = frame[1] & 0xFF;
        switch (cmd) {
            case 0xA0: // presentation: the kit code
                data(cmd, true, serial.getBytes(), false);
                break;
            case 0xCA:
            case 0xCB:
            case 0xDA:
            case 0xBA: // read a file: role at 7, password at 8
                if (allowed(frame[7], frame, 8) && files.containsKey(cmd)) {
                    startRead(cmd, files.get(cmd));
                } else {
                    reject(cmd);
                }
                break;
            case 0xCE: // read a menu section: role at 7, password at 8, section at 12
                section = ByteBuffer.wrap(frame).getInt(12);
                if (allowed(frame[7], frame, 8) && sections.containsKey(section)) {
                    startRead(cmd, sections.get(section).getBytes());
                } else {
                    reject(cmd);
                }
                break;
            case 0xCC:
            case 0xCD: // write a file
                startWrite(cmd, allowed(frame[7], frame, 8));
                break;
            case 0xCF: // write into a menu section: role at 5, password at 6, section at 10
                section = ByteBuffer.wrap(frame).getInt(10);
                startWrite(cmd, allowed(frame[5], frame, 6) && sections.containsKey(section));
                break;
            case 0xA1: // the next packet of the data read
                if (outgoing == null) {
                    reject(cmd);
                    break;
                }
                int length = Math.min(200, outgoing.length - outgoingOffset);
                byte[] packet = Arrays.copyOfRange(outgoing, outgoingOffset, outgoingOffset + length);
                outgoingOffset += length;
                data(cmd, true, packet, outgoingOffset == outgoing.length);
                break;
            case 0xA2: // a packet of the data written
                if (incoming == null) {
                    reject(cmd);
                    break;
                }
                incoming.write(frame, 5, frame.length - 7);
                data(cmd, true, new byte[0], false);
                if ((frame[3] & 0x10) != 0) {
                    keepWritten();
                }
                break;
            case 0xE0: // the kit's configuration
                if (allowed(frame[5], frame, 6)) {
                    data(cmd, true, config.clone(), false);
                } else {
                    reject(cmd);
                }
                break;
            case 0xE1: // new configuration: name to loader password
                if (allowed(frame[5], frame, 6)) {
                    System.arraycopy(frame, 10, config, 0, 40);
                    data(cmd, true, new byte[]{0x00}, false);
                } else {
                    reject(cmd);
                }
                break;
            default:
                reject(cmd);
                break;
        }
    }

    private void startRead(int cmd, byte[] data) throws IOException {
        command = cmd;
        outgoing = data;
        outgoingOffset = 0;
        data(cmd, true, new byte[0], false);
    }

    private void startWrite(int cmd, boolean accepted) throws IOException {
        if (accepted) {
            command = cmd;
            incoming = new ByteArrayOutputStream();
            data(cmd, true, new byte[0], false);
        } else {
            reject(cmd);
        }
    }

    /**
     * A file is kept as written; a section write "WP*id*flags*value*" sets the value of that
     * parameter's RP line, in whichever section it is (parameter ids are the kit's own: the Breasy
     * export writes them all through the root section).
     */
    private void keepWritten() {
        if (command != 0xCF) {
            received.put(command, incoming.toByteArray());
            return;
        }
        String[] write = new String(incoming.toByteArray()).split("\\*", -1);
        for (Map.Entry<Integer, String> entry : sections.entrySet()) {
            StringBuilder text = new StringBuilder();
            for (String line : entry.getValue().split("\r\n")) {
                String[] fields = line.split("\\*", -1);
                if (fields.length > 3 && fields[0].equals("RP")
                        && Integer.parseInt(fields[1]) == Integer.parseInt(write[1])) {
                    fields[3] = write[3];
                    line = String.join("*", fields);
                }
                text.append(line).append("\r\n");
            }
            entry.setValue(text.toString());
        }
    }
}
