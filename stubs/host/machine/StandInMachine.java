package host.machine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for a vending machine's controller as the app reaches it for price cloning: the far
 * end of the Bluetooth serial link speaking DDCMP as the EVA-DTS standard uses it. It holds an
 * EVA-DTS audit (DXS ... DXE) with its ID7 line, whose seventh field is the controller's serial,
 * its price lines (LA1 per price list and selection) and its linked prices (PA1 per selection,
 * with a label), and the security and pass code that a session must show.
 *
 * Link layer (DDCMP): control messages ENQ 05, type (06 START, 07 STACK, 01 ACK, 02 NAK),
 * flags, RCVR, SNDR, address, CRC; data messages SOH 81, 14-bit count low byte first with the
 * flags in the top bits of the second byte, RESP, NUM, address, header CRC, the data and the
 * data CRC. The CRC is CRC-16 (x^16+x^15+x^2+1, bits reflected, initial 0), low byte first,
 * over the six header bytes and over the data. Flags 80 quick sync and 40 select are answered as
 * the START set them; START carries the baud code in its SNDR byte and STACK repeats it. Data
 * messages are numbered from 1 after START; each is acknowledged with ACK carrying its number,
 * a bad data CRC is answered NAK.
 *
 * Application layer: 77 E0 Who are you (security and pass code, 2 bytes each, low byte first)
 * answered 88 E0; 77 E2 Read Data (list, record, offset, length) answered 88 E2, then the audit
 * in 99 blocks (block number from 1, last-block flag, data); 77 E3 Write Data answered 88 E3,
 * then the app's 99 blocks, whose LC1 and PC1 lines set the prices held; 77 FF Finish. A
 * command the machine refuses (a wrong code, no Who are you before, an unknown list) is answered
 * 88 00 with the refused command, and the session ends there.
 *
 * Pure bytes in, bytes out: attach it to the two ends of a link; it serves them on its own
 * thread until the link closes.
 */
public class StandInMachine {

    private static final int ENQ = 0x05;
    private static final int SOH = 0x81;
    private static final int ACK = 0x01;
    private static final int NAK = 0x02;
    private static final int START = 0x06;
    private static final int STACK = 0x07;
    private static final int ADDRESS = 0x01;
    private static final int BLOCK_SIZE = 128;
    /** Price lists the machine knows: list 1 the audit, list 2 the price configuration. */
    private static final int AUDIT_LIST = 1;
    private static final int PRICE_LIST = 2;

    private final String serial;
    private final int securityCode;
    private final int passCode;
    /** LA1 fields after the tag: type, selection, price, vends, interim vends. */
    private final List<String[]> prices = new ArrayList<>();
    /** PA1 fields after the tag: selection, price, label. */
    private final List<String[]> linked = new ArrayList<>();
    private volatile int sessions;

    /** Guards the link's state; what the machine holds is guarded by the machine itself. */
    private final Object line = new Object();
    private InputStream fromApp;
    private OutputStream toApp;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private int flags;
    private int received;
    private int sent;
    private byte[] lastSent;
    private boolean running;
    private boolean identified;
    private ByteArrayOutputStream incoming;

    public StandInMachine(String serial, int securityCode, int passCode) {
        this.serial = serial;
        this.securityCode = securityCode;
        this.passCode = passCode;
    }

    /** Adds or changes a price line: price list type (0 cash, 1 card, ...), selection, price. */
    public synchronized void setPrice(int type, int selection, int price) {
        String[] line = priceLine(type, selection);
        if (line == null) {
            prices.add(new String[]{String.valueOf(type), String.valueOf(selection), String.valueOf(price), "0", "0"});
        } else {
            line[2] = String.valueOf(price);
        }
    }

    public synchronized int price(int type, int selection) {
        return Integer.parseInt(priceLine(type, selection)[2]);
    }

    /** Adds a selection's linked price with its label. */
    public synchronized void setLinked(int selection, int price, String label) {
        linked.add(new String[]{String.valueOf(selection), String.valueOf(price), label});
    }

    /** Sessions ended with Finish. */
    public synchronized int sessions() {
        return sessions;
    }

    private String[] priceLine(int type, int selection) {
        for (String[] line : prices) {
            if (line[0].equals(String.valueOf(type)) && line[1].equals(String.valueOf(selection))) {
                return line;
            }
        }
        return null;
    }

    private String[] linkedLine(String selection) {
        for (String[] line : linked) {
            if (line[0].equals(selection)) {
                return line;
            }
        }
        return null;
    }

    /** The audit as the machine hands it over, with the G85 CRC of what it holds. */
    private synchronized String audit() {
        List<String> segments = new ArrayList<>();
        segments.add("ST*001*0001");
        segments.add("ID1*" + serial + "*STANDIN*0001");
        segments.add("ID7*HI*CONTROLLER*0*0*0*" + serial);
        for (String[] line : linked) {
            segments.add("PA1*" + String.join("*", line));
        }
        for (String[] line : prices) {
            segments.add("LA1*" + String.join("*", line));
        }
        StringBuilder body = new StringBuilder();
        for (String segment : segments) {
            body.append(segment).append("\r\n");
        }
        String crc = String.format("%04X", crc(body.toString().getBytes(), 0, body.length()));
        return "DXS*STANDIN001*VA*V1/1*1\r\n" + body + "G85*" + crc + "\r\n"
                + "SE*" + (segments.size() + 2) + "*0001\r\n" + "DXE*1*1\r\n";
    }

    /** Takes the LC1 and PC1 lines written; lines for price lists or selections it lacks are ignored. */
    private synchronized void takePrices(String text) {
        for (String line : text.split("\r\n")) {
            String[] fields = line.split("\\*");
            if (fields[0].equals("LC1") && fields.length >= 4) {
                String[] held = priceLine(Integer.parseInt(fields[1]), Integer.parseInt(fields[2]));
                if (held != null) {
                    held[2] = fields[3];
                }
            } else if (fields[0].equals("PC1") && fields.length >= 4) {
                String[] held = linkedLine(fields[1]);
                if (held != null) {
                    held[1] = fields[2];
                    held[2] = fields[3];
                }
            }
        }
    }

    /**
     * Serves a link: what the app sends arrives on fromApp, the answers go to toApp. A link
     * attached later replaces this one.
     */
    public void attach(final InputStream fromApp, OutputStream toApp) {
        synchronized (line) {
            this.fromApp = fromApp;
            this.toApp = toApp;
            pending.reset();
            running = false;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve(fromApp);
            }
        }, "stand-in-machine");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(InputStream in) {
        byte[] buffer = new byte[512];
        try {
            while (true) {
                if (in.available() == 0) {
                    Thread.sleep(2L);
                    continue;
                }
                int count = in.read(buffer);
                synchronized (line) {
                    if (in != fromApp) {
                        return;
                    }
                    pending.write(buffer, 0, count);
                    takeMessages();
                }
            }
        } catch (IOException | InterruptedException e) {
            // the link closed
        }
    }

    /** Cuts what arrived into messages; bytes that start none are skipped, as a receiver hunting for a header does. */
    private void takeMessages() throws IOException {
        while (true) {
            byte[] data = pending.toByteArray();
            int skip = 0;
            while (skip < data.length && (data[skip] & 0xFF) != ENQ && (data[skip] & 0xFF) != SOH) {
                skip++;
            }
            if (data.length - skip < 8) {
                keep(data, skip);
                return;
            }
            int size = 8;
            if ((data[skip] & 0xFF) == SOH) {
                size += ((data[skip + 1] & 0xFF) | ((data[skip + 2] & 0x3F) << 8)) + 2;
            }
            if (crc(data, skip, 6) != word(data, skip + 6)) {
                keep(data, skip + 1);
                continue;
            }
            if (data.length - skip < size) {
                keep(data, skip);
                return;
            }
            keep(data, skip + size);
            byte[] message = Arrays.copyOfRange(data, skip, skip + size);
            if ((message[5] & 0xFF) == ADDRESS) {
                take(message);
            }
        }
    }

    private void keep(byte[] data, int from) {
        pending.reset();
        pending.write(data, from, data.length - from);
    }

    private void take(byte[] message) throws IOException {
        int type = message[1] & 0xFF;
        if ((message[0] & 0xFF) == ENQ) {
            if (type == START) {
                flags = message[2] & 0xC0;
                received = 0;
                sent = 0;
                running = true;
                identified = false;
                incoming = null;
                control(STACK, 0, message[4] & 0xFF);
            } else if (type == NAK && lastSent != null) {
                write(lastSent);
            }
            // An ACK needs nothing: each answer is sent once the app is ready for it.
            return;
        }
        if (!running) {
            return;
        }
        int count = message.length - 10;
        if (crc(message, 8, count) != word(message, 8 + count)) {
            control(NAK, received, 0);
            return;
        }
        if ((message[4] & 0xFF) != ((received + 1) & 0xFF)) {
            // a repeat of a message already taken: acknowledge it again
            control(ACK, received, 0);
            return;
        }
        received = message[4] & 0xFF;
        control(ACK, received, 0);
        command(Arrays.copyOfRange(message, 8, 8 + count));
    }

    private void command(byte[] data) throws IOException {
        int kind = data[0] & 0xFF;
        int command = data.length > 1 ? data[1] & 0xFF : 0;
        if (kind == 0x99) {
            if (incoming != null) {
                incoming.write(data, 3, data.length - 3);
                if (data[2] != 0) {
                    takePrices(new String(incoming.toByteArray()));
                    incoming = null;
                }
            }
        } else if (kind != 0x77) {
            return;
        } else if (command == 0xE0) {
            identified = word(data, 3) == securityCode && word(data, 5) == passCode;
            if (identified) {
                send(new byte[]{(byte) 0x88, (byte) 0xE0, 0x00});
            } else {
                refuse(command);
            }
        } else if (command == 0xE2 && identified && (data[3] == AUDIT_LIST || data[3] == PRICE_LIST)) {
            send(new byte[]{(byte) 0x88, (byte) 0xE2, 0x00, data[3], data[4]});
            byte[] audit = audit().getBytes();
            int blocks = (audit.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
            for (int block = 1; block <= blocks; block++) {
                int offset = (block - 1) * BLOCK_SIZE;
                int size = Math.min(BLOCK_SIZE, audit.length - offset);
                byte[] message = new byte[3 + size];
                message[0] = (byte) 0x99;
                message[1] = (byte) block;
                message[2] = (byte) (block == blocks ? 1 : 0);
                System.arraycopy(audit, offset, message, 3, size);
                if (!send(message)) {
                    return;
                }
            }
        } else if (command == 0xE3 && identified && data[3] == PRICE_LIST) {
            incoming = new ByteArrayOutputStream();
            send(new byte[]{(byte) 0x88, (byte) 0xE3, 0x00, data[3], data[4]});
        } else if (command == 0xFF) {
            running = false;
            sessions++;
        } else {
            refuse(command);
        }
    }

    private void refuse(int command) throws IOException {
        send(new byte[]{(byte) 0x88, 0x00, (byte) command});
        running = false;
    }

    private void control(int type, int resp, int number) throws IOException {
        byte[] message = {ENQ, (byte) type, (byte) flags, (byte) resp, (byte) number, ADDRESS, 0, 0};
        putCrc(message, 0, 6);
        write(message);
    }

    /**
     * Sends one data message and waits for the app's ACK of it (another NAK sends it again).
     * False when the link closed meanwhile.
     */
    private boolean send(byte[] data) throws IOException {
        sent = (sent + 1) & 0xFF;
        byte[] message = new byte[10 + data.length];
        message[0] = (byte) SOH;
        message[1] = (byte) data.length;
        message[2] = (byte) ((data.length >> 8) | flags);
        message[3] = (byte) received;
        message[4] = (byte) sent;
        message[5] = ADDRESS;
        putCrc(message, 0, 6);
        System.arraycopy(data, 0, message, 8, data.length);
        putCrc(message, 8, data.length);
        lastSent = message;
        write(message);
        return awaitAck();
    }

    private boolean awaitAck() throws IOException {
        while (true) {
            byte[] data = pending.toByteArray();
            int skip = 0;
            while (skip < data.length && (data[skip] & 0xFF) != ENQ) {
                skip++;
            }
            if (data.length - skip < 8) {
                keep(data, skip);
                int value = fromApp.read();
                if (value < 0) {
                    return false;
                }
                pending.write(value);
            } else if (crc(data, skip, 6) != word(data, skip + 6)) {
                keep(data, skip + 1);
            } else {
                keep(data, skip + 8);
                if (data[skip + 1] == NAK) {
                    write(lastSent);
                } else if (data[skip + 1] == ACK && (data[skip + 3] & 0xFF) == sent) {
                    return true;
                }
            }
        }
    }

    private void write(byte[] message) throws IOException {
        toApp.write(message);
        toApp.flush();
    }

    private static int crc(byte[] buffer, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= buffer[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    private static void putCrc(byte[] buffer, int offset, int length) {
        int crc = crc(buffer, offset, length);
        buffer[offset + length] = (byte) crc;
        buffer[offset + length + 1] = (byte) (crc >> 8);
    }

    private static int word(byte[] buffer, int offset) {
        return (buffer[offset] & 0xFF) | ((buffer[offset + 1] & 0xFF) << 8);
    }
}
