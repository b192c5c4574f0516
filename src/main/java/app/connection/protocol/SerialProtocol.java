/*
 * Runs EVA-DTS DDCMP sessions over the inherited Connection. Each public call opens the session,
 * moves the data with readList or writeList, closes it with finish and always ends in
 * reportSummary. Every step goes through send and receive, which frame, check and acknowledge the
 * messages. The shared fields flags, slave, txNumber and rxNumber are reset in open and carry the
 * numbering from step to step. error mirrors the last setError code, so each step returns error ==
 * 0 and the next one runs only when that holds.
 */
package app.connection.protocol;

import app.connection.Connection;
import app.connection.event.FileEvent;
import app.link.DeviceLink;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Calendar;

/**
 * DDCMP link as EVA-DTS uses it, over the Connection of a DeviceLink. connect and disconnect open
 * and close the link. Each readData or writeData is one whole DDCMP session: Start/Stack (state
 * 100), Who are you (101), the Read or Write Data command with its data blocks (102) and Finish
 * (103), then the summary event (state 3) with the error code, 0 on success.
 *
 * Control message, 8 bytes: ENQ 05, type (01 ACK, 02 NAK, 06 START, 07 STACK), subtype | flags,
 * RESP, NUM, slave address, CRC. Data message: SOH 81, count (14 bits, low byte first, the high
 * bits sharing the byte with the flags), RESP, NUM, slave address, header CRC, then count data
 * bytes and the data CRC. Flags: 80 quick sync, 40 select. The CRC is CRC-16 (reflected 0xA001,
 * initial 0), low byte first, over the header and over the data separately. NUM numbers the data
 * messages a side sends after Start, RESP is the last one it received, both modulo 256. START
 * carries the baud index in its NUM byte.
 *
 * Data messages carry: 77 E0 Who are you (security and pass code, date, time) and its reply 88
 * E0; 77 E2 Read Data and 77 E3 Write Data (list number, record, offset, length) accepted by 88
 * E2 and 88 E3; 99 data blocks (block number from 1, last-block flag, data); 77 FF Finish.
 */
public class SerialProtocol extends Connection {

    private static final String TAG = "e";

    /**
     * Baud rates. The settings' baud index points here and into BAUD_RATE_LABELS.
     */
    public static final int[] BAUD_RATES = {2400, 4800, 9600, 19200, 38400};

    /**
     * Labels of the baud rates in BAUD_RATES, for the settings screen.
     */
    public static final String[] BAUD_RATE_LABELS = {"2400", "4800", "9600", "19200", "38400"};

    /**
     * List numbers sent in Read and Write Data; LIST_NAMES names each entry.
     */
    public static final byte[] LIST_NUMBERS = {0x01, 0x02, 0x01, 0x02};

    /**
     * LIST_NAMES pairs with LIST_NUMBERS by index, so list 01 appears once for reading and once
     * for writing; the two arrays must stay the same length.
     */
    public static final String[] LIST_NAMES = {"Read audit data", "Read price data", "Write audit data", "Write price data"};

    /**
     * Both are compared as signed Java bytes, so SOH must stay cast to byte for head[0] to match
     * it.
     */
    private static final byte ENQ = 0x05;
    private static final byte SOH = (byte) 0x81;
    private static final int ACK = 0x01;
    private static final int NAK = 0x02;
    private static final int START = 0x06;
    private static final int STACK = 0x07;
    /**
     * The flags use the top two bits of header byte 2, which leaves its low six bits for the high
     * part of a data count.
     */
    private static final int QUICK_SYNC = 0x80;
    private static final int SELECT = 0x40;

    /**
     * First byte of a data message body; the command byte after it picks the operation.
     */
    private static final int REQUEST = 0x77;
    private static final int RESPONSE = 0x88;
    private static final int BLOCK = 0x99;
    private static final int WHO_ARE_YOU = 0xE0;
    private static final int READ_DATA = 0xE2;
    private static final int WRITE_DATA = 0xE3;
    private static final int FINISH = 0xFF;

    /**
     * BLOCK_SIZE is the payload of one 99 block, not counting its three leading bytes. TIMEOUT_MS
     * bounds each readBuffer in receive, and TRIES bounds the Start attempts.
     */
    private static final int BLOCK_SIZE = 240;
    private static final long TIMEOUT_MS = 3000;
    private static final int TRIES = 3;

    private final DeviceLink link;

    /**
     * error is the code of the last setError since open reset it; the steps test this field rather
     * than their own return values.
     */
    private int error;
    /**
     * flags goes into every outgoing header, while quickSync and slave are checked on every
     * incoming one. txNumber is the NUM of our last data message and rxNumber the NUM of the last
     * one accepted.
     */
    private int flags;
    private boolean quickSync;
    private byte slave;
    private int txNumber;
    private int rxNumber;

    public SerialProtocol(String address, DeviceLink device, boolean logger) {
        super(address, device, logger);
        this.link = device;
    }

    /**
     * Reads the list request.type; on success the data is left in the packet's body.
     */
    public void readData(LinkSettings settings, Packet request) {
        clearLog();

        // Reads take the select flag from the settings; writes take it from the command.
        if (open(settings, settings.select)) {
            byte[] data = readList(request);
            // finish runs only after a complete read, and the checksum is checked only after
            // finish succeeds, so a failed Finish leaves the body unchanged even when the data
            // arrived.
            if (data != null && finish()) {
                // checkFile asks for the G85 checksum of the EVA-DTS data to be checked.
                if (settings.checkFile && !Validator.verify(data)) {
                    setError(119, TAG, "File checksum");
                } else {
                    request.body.bytes = data;
                }
            }
        }

        // The summary is reported on every path, including Not connected.
        reportSummary();
    }

    /**
     * Writes command.data to the list command.code.
     */
    public void writeData(LinkSettings settings, Command command) {
        clearLog();

        // With &&, a failed open skips writeList and a failed writeList skips finish; the outcome
        // of finish is left in error.
        if (open(settings, command.select) && writeList(command)) {
            finish();
        }

        reportSummary();
    }

    @Override
    protected void setError(int errorCode, String tag, String message) {
        super.setError(errorCode, tag, message);
        // Recording the code here lets every later error == 0 test see it; a later setError
        // overwrites an earlier code.
        this.error = errorCode;
    }

    // Start/Stack, then Who are you.
    private boolean open(LinkSettings settings, boolean select) {
        // Drops any code left over from the previous session.
        error = 0;
        if (!connected) {
            setError(1, TAG, "Not connected");
            return false;
        }

        quickSync = settings.quickSync;
        // Example: quickSync true and select false give flags 0x80.
        flags = (quickSync ? QUICK_SYNC : 0) | (select ? SELECT : 0);
        slave = settings.slaveAddress;
        // Both counters restart at 0, so the first data message sent after Start carries NUM 1,
        // and the first one accepted must also carry NUM 1.
        txNumber = 0;
        rxNumber = 0;

        return start(settings.baudIndex) && identify(settings);
    }

    // Start is sent again while the Stack does not come in time; after the last try that is 113.
    private boolean start(int baud) {
        // The event carries the rate itself, while START sends the index in its NUM byte.
        reportState(100, BAUD_RATES[baud]);

        for (int attempt = 1; attempt <= TRIES; attempt++) {
            // A retry starts with an empty log and error 0, so a retry that succeeds ends with
            // error 0.
            if (attempt > 1) {
                clearLog();
                error = 0;
            }
            reportProgress(100, attempt, TRIES);

            if (sendControl(START, baud)) {
                byte[] stack = receive(false);
                // receive returns the whole control header, and byte 1 is its type; any type other
                // than STACK is error 102, which ends the loop.
                if (stack != null && stack[1] != STACK) {
                    setError(102, TAG, "Stack");
                }
            }

            // Only code 5 repeats Start. Success or any other code leaves the loop at once, so a 5
            // after the third try becomes 113.
            if (error != 5) break;
        }

        if (error == 5) {
            setError(113, TAG, "Start");
        }

        reportStatus(100);
        return error == 0;
    }

    // A reply other than 88 E0 means the security or pass code was refused.
    private boolean identify(LinkSettings settings) {
        reportState(101, -1);

        Calendar now = Calendar.getInstance();
        int security = settings.header.securityCode;
        int pass = settings.header.passCode;
        // The body is 16 bytes: 77 E0, a zero byte, both codes low byte first, then the day,
        // month, two-digit year, hour, minute and second in BCD, and three zero bytes. Calendar
        // months start at 0, hence the +1.
        byte[] message = {(byte) REQUEST, (byte) WHO_ARE_YOU, 0,
                (byte) security, (byte) (security >> 8), (byte) pass, (byte) (pass >> 8),
                bcd(now.get(Calendar.DAY_OF_MONTH)), bcd(now.get(Calendar.MONTH) + 1), bcd(now.get(Calendar.YEAR) % 100),
                bcd(now.get(Calendar.HOUR_OF_DAY)), bcd(now.get(Calendar.MINUTE)), bcd(now.get(Calendar.SECOND)),
                0, 0, 0};

        request(message, 122);

        reportStatus(101);
        return error == 0;
    }

    private byte[] readList(Packet packet) {
        reportState(102, -1);

        // The body is 77 E2, a zero byte, list type and version, then id and length, each low byte
        // first.
        byte[] message = {(byte) REQUEST, (byte) READ_DATA, 0, packet.type, packet.version,
                (byte) packet.id, (byte) (packet.id >> 8), (byte) packet.length, (byte) (packet.length >> 8)};
        ByteArrayOutputStream data = null;

        // Blocks are read only after the device accepts the request with 88 E2.
        if (request(message, 114) != null) {
            link.sendMessage(5, new FileEvent(0));
            data = new ByteArrayOutputStream();

            // The block count has no upper bound; the loop ends only on the last-block flag or on
            // an error.
            for (int block = 1; ; block++) {
                byte[] answer = receive(true);
                if (answer == null || !isKind(answer, BLOCK)) {
                    data = null;
                    break;
                }
                // Blocks must arrive as 1, 2, 3 and so on. The counter is cast to a byte, so after
                // 255 both sides continue at 0.
                if (answer[1] != (byte) block) {
                    setError(110, TAG, "Block number");
                    data = null;
                    break;
                }

                // Keeps only the payload, skipping the 99 code, the block number and the flag; a
                // 3-byte block adds nothing.
                data.write(answer, 3, answer.length - 3);
                // The total is 0 because the number of blocks is not known in advance.
                reportProgress(102, block, 0);
                if (answer[2] != 0) break;
            }

            if (data != null) link.sendMessage(5, new FileEvent(1));
        }

        reportStatus(102);
        return (data != null) ? data.toByteArray() : null;
    }

    private boolean writeList(Command command) {
        reportState(102, -1);

        if (command.data == null) {
            setError(115, TAG, "No data");
        } else if (command.data.length > 0xFFFF) {
            setError(100, TAG, "Data too long");
        } else {
            int length = command.data.length;
            // The body is 77 E3, a zero byte, the list code, a constant 1, two zero bytes, then
            // the length low byte first.
            byte[] message = {(byte) REQUEST, (byte) WRITE_DATA, 0, command.code, 1,
                    0, 0, (byte) length, (byte) (length >> 8)};

            if (request(message, 114) != null) {
                link.sendMessage(5, new FileEvent(2));
                // Rounds up, with at least one block. Example: 500 bytes give blocks of 240, 240
                // and 20. Empty data still sends one block with no payload and the last flag set.
                int blocks = Math.max(1, (length + BLOCK_SIZE - 1) / BLOCK_SIZE);

                for (int block = 1; block <= blocks; block++) {
                    int offset = (block - 1) * BLOCK_SIZE;
                    int size = Math.min(BLOCK_SIZE, length - offset);
                    byte[] blockMessage = new byte[3 + size];
                    blockMessage[0] = (byte) BLOCK;
                    blockMessage[1] = (byte) block;
                    blockMessage[2] = (byte) ((block == blocks) ? 1 : 0);
                    System.arraycopy(command.data, offset, blockMessage, 3, size);

                    // send waits for each block's ACK; a failure stops the loop with error already
                    // set.
                    if (!send(blockMessage)) break;
                    reportProgress(102, block, blocks);
                }

                if (error == 0) link.sendMessage(5, new FileEvent(3));
            }
        }

        reportStatus(102);
        return error == 0;
    }

    private boolean finish() {
        reportState(103, -1);
        // Finish expects only an ACK, with no 88 reply.
        send(new byte[]{(byte) REQUEST, (byte) FINISH});
        reportStatus(103);
        return error == 0;
    }

    // Sends 77 <command> ... and returns the reply 88 <command> ...; another reply is the error
    // reject.
    private byte[] request(byte[] message, int reject) {
        // Every null return leaves error set, either by send, receive or isKind or by the mismatch
        // below.
        if (!send(message)) return null;

        byte[] answer = receive(true);
        if (answer == null || !isKind(answer, RESPONSE)) return null;

        // Byte 1 of the reply must echo the request's command, for example E2 for E2.
        if (answer[1] != message[1]) {
            setError(reject, TAG, "Response");
            return null;
        }
        return answer;
    }

    // 103 when the data is neither a reply nor a block, 104 when it is the other one.
    private boolean isKind(byte[] data, int kind) {
        // The bytes are masked because 88 and 99 are negative as Java bytes. A reply needs code
        // and command (2 bytes); a block needs code, number and flag (3 bytes).
        if (data.length < ((kind == BLOCK) ? 3 : 2) || ((data[0] & 0xFF) != RESPONSE && (data[0] & 0xFF) != BLOCK)) {
            setError(103, TAG, "Data message type");
            return false;
        }
        // Example: a 99 block where a reply was expected gives 104, not 103.
        if ((data[0] & 0xFF) != kind) {
            setError(104, TAG, "Data message command");
            return false;
        }
        return true;
    }

    private boolean sendControl(int type, int number) {
        // Byte 3 carries rxNumber as RESP and byte 4 the number argument as NUM; bytes 6 and 7 are
        // filled by putCrc.
        byte[] message = {ENQ, (byte) type, (byte) flags, (byte) rxNumber, (byte) number, slave, 0, 0};
        putCrc(message, 0, 6);
        // Bytes left over from an earlier session are dropped before a Start.
        return writeBuffer(type == START, message, 0);
    }

    // Sends one data message and waits for its ACK.
    private boolean send(byte[] data) {
        // NUM advances before the message is built, wrapping from 255 to 0.
        txNumber = (txNumber + 1) & 0xFF;

        // Size is 8 header bytes including the header CRC, then the data, then 2 data CRC bytes;
        // the 16-byte Who are you body makes 26 bytes.
        byte[] message = new byte[8 + data.length + 2];
        message[0] = SOH;
        message[1] = (byte) data.length;
        // The bodies sent here stay under 256 bytes, so this byte holds only the flags.
        message[2] = (byte) ((data.length >> 8) | flags);
        message[3] = (byte) rxNumber;
        message[4] = (byte) txNumber;
        message[5] = slave;
        putCrc(message, 0, 6);
        System.arraycopy(data, 0, message, 8, data.length);
        putCrc(message, 8, data.length);

        if (!writeBuffer(false, message, 0)) return false;

        // receive checks that the ACK's RESP equals txNumber, so it must acknowledge this very
        // message.
        byte[] answer = receive(false);
        if (answer != null && answer[1] != ACK) {
            setError(102, TAG, "Ack");
            return false;
        }
        return answer != null;
    }

    /**
     * Reads one message of the kind asked for. A control message is returned whole; a data
     * message is acknowledged and its data returned. Null when it fails, with the error set.
     */
    private byte[] receive(boolean dataMessage) {
        byte[] head = new byte[8];
        // A short read returns null without a code set here.
        if (readBuffer(head, TIMEOUT_MS, 0) != head.length) return null;

        // The first failing check decides the code, and the header CRC is verified before any
        // other field is trusted.
        if (head[0] != (dataMessage ? SOH : ENQ)) {
            setError(101, TAG, "Message type");
        } else if (crc(head, 0, 6) != word(head, 6)) {
            setError(111, TAG, "Header CRC");
        } else if (quickSync && (head[2] & QUICK_SYNC) == 0) {
            setError(106, TAG, "Quick sync flag");
        } else if (head[5] != slave) {
            setError(107, TAG, "Slave address");
        } else if (!dataMessage && head[1] == NAK) {
            setError(105, TAG, "Nak");
        } else if ((head[3] & 0xFF) != txNumber) {
            setError(108, TAG, "Rx control ID");
        } else if (!dataMessage) {
            return head;
        } else {
            // The count is 14 bits. Example: bytes 2C and C1 give 0x12C, which is 300.
            int count = (head[1] & 0xFF) | ((head[2] & 0x3F) << 8);
            byte[] data = new byte[count + 2];
            if (readBuffer(data, TIMEOUT_MS, 0) != data.length) return null;

            if (crc(data, 0, count) != word(data, count)) {
                setError(111, TAG, "Data CRC");
            } else if ((head[4] & 0xFF) != ((rxNumber + 1) & 0xFF)) {
                setError(109, TAG, "Tx control ID");
            } else {
                // Updated before the ACK is sent, so the ACK's RESP acknowledges this message.
                rxNumber = head[4] & 0xFF;
                // The returned copy drops the CRC; if the ACK cannot be sent, the data is
                // discarded.
                if (sendControl(ACK, 0)) return Arrays.copyOf(data, count);
            }
        }
        return null;
    }

    private static int crc(byte[] buffer, int offset, int length) {
        // crc16 takes an end index, so length becomes offset + length.
        return Validator.crc16(buffer, offset, offset + length);
    }

    // Writes the CRC of length bytes at offset just after them, low byte first.
    private static void putCrc(byte[] buffer, int offset, int length) {
        int crc = crc(buffer, offset, length);
        buffer[offset + length] = (byte) crc;
        buffer[offset + length + 1] = (byte) (crc >> 8);
    }

    private static int word(byte[] buffer, int offset) {
        // Little-endian 16-bit read, the inverse of putCrc.
        return (buffer[offset] & 0xFF) | ((buffer[offset + 1] & 0xFF) << 8);
    }

    private static byte bcd(int value) {
        // Packs two decimal digits into one byte, so 59 becomes 0x59; only values 0 to 99 fit.
        return (byte) (((value / 10) << 4) | (value % 10));
    }
}
