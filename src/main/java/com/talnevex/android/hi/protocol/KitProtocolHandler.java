/*
 * Runs a byte-level request and reply session with a device over the Bluetooth connection.
 * Incoming bytes are queued in a ring buffer, cut into frames by their first byte and length
 * field, and each complete frame goes to the handler for the current State. Public calls reset the
 * session and call sendCommand. While idle, sendCommand stores the command as pending and starts
 * polling, and the polling handler later sends a presentation or the pending command itself. A 250
 * ms Timer sends poll and status requests, and a 500 ms Handler timeout resends unacknowledged
 * commands. Results, progress and errors are posted on the EventBus, and a finish exchange returns
 * the machine to cIdle.
 */
package com.talnevex.android.hi.protocol;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.device.bluetooth.connection.ConnectionManager;
import common.base.device.link.ProtocolLink;
import common.base.device.link.Timer;
import app.model.Tag;

import com.talnevex.android.hi.R;
import com.talnevex.android.hi.locations.LocationRepository;
import com.talnevex.android.hi.protocol.model.CommandData;
import com.talnevex.android.hi.protocol.model.DetailHolder;
import com.talnevex.android.hi.protocol.model.Flag;
import com.talnevex.android.hi.protocol.model.Frame;
import com.talnevex.android.hi.protocol.model.SectionWritten;
import com.talnevex.android.hi.protocol.model.Pair;
import com.talnevex.android.hi.protocol.model.PacketReceived;
import com.talnevex.android.hi.protocol.model.Reply;
import com.talnevex.android.hi.protocol.model.StatusPoll;
import com.talnevex.android.hi.protocol.model.Value;
import com.talnevex.android.hi.util.DocumentManager;
import com.talnevex.android.hi.util.FileUtils;
import com.talnevex.android.hi.util.Logger;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as its own Timer listener, so onTick drives the periodic poll and status requests, while
 * ProtocolLink feeds in received bytes and calls reset and disconnect.
 */
public class KitProtocolHandler extends ProtocolLink implements Timer.TimerListener {

    private final Context context;
    /**
     * Set by writeKitConfig and read only when the -31 frame is built; cIdle sets it back to null.
     */
    private MachineInfo kitConfig;
    /**
     * Packets split from the data being written; packetIndex points at the one in flight and
     * starts at -1, so the first hasMorePackets call moves it to 0.
     */
    private List<byte[]> pendingPackets;
    /**
     * Sequence byte stamped into each command frame that expects an ACK; entering cPolling sets it
     * to 0, and only an ACK echoing it advances it, modulo 256.
     */
    private int txSequence;
    /**
     * Keep and increment the number of polling cycles sent
     */
    private int pollCount = 1;
    /**
     * Keep and increment the number of status check cycles sent
     */
    private int stsCount = 1;
    /**
     * Collects the payloads of accepted read packets; it is created on the first packet and closed
     * and nulled after the last packet or on entering cIdle.
     */
    private ByteArrayOutputStream dataStream;
    /**
     * Command awaiting an ACK, resent on timeout or NACK; -1 means none, which makes the timeout
     * task do nothing.
     */
    private byte lastCommand;
    /**
     * Command queued while idle and sent once polling gets its reply; -1 means none.
     */
    private byte pendingCommand;
    /**
     * Reported through the Flag event when the finish reply arrives; it is true only after a
     * completed transfer, and it is cleared by rejects and SACK errors.
     */
    private boolean lastPacket;
    /**
     * Read command that opened the current session; onReadData matches the reply against it, and
     * -50 changes how the collected data is delivered.
     */
    private byte readCommand;
    /**
     * Write command that opened the current session; onSendData matches the reply against it, and
     * -49 keeps the connection open after the write.
     */
    private byte writeCommand;
    /**
     * Counts NACKs received during the status loop; every setState call sets it back to 0.
     */
    private int nackCount;
    /**
     * Created without a Looper argument, so the ACK timeout task runs on the Looper of the thread
     * that built this object.
     */
    private Handler handler;
    /**
     * Gates onTick; startPolling and cLog set it, and disconnect clears it.
     */
    private boolean polling;
    /**
     * Resends since the last ACK; cancelAckTimer sets it to 0, so each acknowledged command gets
     * five fresh retries.
     */
    private int retryCount;
    /**
     * Packet number byte of the last received data frame; outgoing ACKs echo it.
     */
    private int packetNumber;
    /**
     * Section chosen by readCashlessMenu or writeCashlessMenu for the -50 and -49 frames; cIdle
     * sets it to 0.
     */
    private int menuIndex;
    private int packetIndex;
    /**
     * Kit code taken from the accepted presentation reply and passed along when read data is saved
     * as a document.
     */
    private String kitCode;
    /**
     * Declare the working mode.
     */
    private enum State {
        /**
         * No session is open; sendCommand turns most commands given in this state into a pending
         * command plus polling, and dispatchState has no handler for it.
         */
        cIdle,
        cPolling,
        cPresentation,
        cReadData,
        /**
         * cStsRead and cStsWrite share onStsResponse and the status requests in onTick; only the
         * meaning of a SACK differs between them.
         */
        cStsRead,
        cStsWrite,
        cReadPacket,
        cFinishing,
        cSendData,
        cWritePacket,
        cReadKitConfig,
        cWriteKitConfig,
        /**
         * Entered straight from idle by the log command, without polling or presentation.
         */
        cLog;
    }

    private State state = State.cIdle;
    /**
     * Posted 500 ms after each command that expects an ACK; an arriving ACK sets lastCommand to -1
     * first, so only an unanswered command is retried.
     */
    private Runnable ackTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (lastCommand != -1) {
                Logger.error("ACK Timeout Expired...");
                retryLastCommand();
            }
        }
    };
    private Timer timer;
    /**
     * While true, reset() leaves the session alone, isConnectionAlive always holds, and the
     * polling reply skips the presentation; entering cFinishing clears it.
     */
    private boolean keepConnection = false;
    /**
     * Refreshed by every sent frame and every received chunk; onTick treats more than 8000 ms
     * without either as a stuck connection, and cIdle sets it to 0.
     */
    private long lastActivityTime;
    /**
     * Header-dependent length of the frame being assembled: for type 17 the fixed body length, for
     * types 34 and 68 the length parsed from the header.
     */
    private int expectedLength = 4;
    /**
     * Keep and detect incoming frames (poll, receive/send data and so on)
     */
    private byte[] frame = new byte[0];
    /**
     * Ring buffer of the bytes received from the stream
     */
    byte[] ringBuffer = new byte[(1 << 11)];
    /**
     * Write pointer to ringBuffer
     */
    int writeIndex = 0;
    /**
     * Read pointer to ringBuffer
     */
    int readIndex = 0;


    /**
     * The timer is built with this object as listener and a 250 ms interval; setState starts it on
     * entering cPolling or cLog.
     */
    public KitProtocolHandler(Context context) {
        super();
        this.context = context;
        handler = new Handler();
        timer = Timer.create(this, 250L);
    }

    /**
     * Acts only on a checksum-valid frame whose second byte is 33, the 17,33 frame that
     * processIncoming sizes as seven bytes; it posts byte 2 and bytes 3 to 4, then goes idle, and
     * other frames are dropped without a NACK.
     */
    private void onLogState() {
        if (Checksum.verifyChecksum(frame) && frame[1] == 33) {
            EventBus.getDefault().post(new Reply(frame[2],
                    selectBytes(3, 4)));
            setState(State.cIdle);
        }
    }

    /**
     * A valid 17,17 reply answers the poll. Commands -32 and -31 are sent without a presentation,
     * a kept connection resends the pending command, and otherwise the presentation -96 goes out.
     * A checksum failure is answered with a NACK (2).
     */
    private void onPolling() {
        if (Checksum.verifyChecksum(frame)) {
            if (frame[0] == 17 && frame[1] == 17) {
                switch (pendingCommand) {
                    case -32:
                        sendCommand((byte) -32);
                        break;
                    case -31:
                        sendCommand((byte) -31);
                        break;
                    default:
                        if (keepConnection) {
                            if (pendingCommand != -1) { //command pending
                                Logger.info("KeepConnection! Skipping presentation...");
                                sendCommand(pendingCommand);
                            } else {
                                Logger.error("KeepConnection. No pending command");
                            }
                        } else {
                            // presentation
                            sendCommand((byte) -96);
                        }
                }
            }
        } else {
            sendCommand((byte) 2);
        }
    }

    /**
     * Handles each data packet of a read. An accepted packet (byte 2 equal to 1) is appended to
     * dataStream. If it is not the last, the code ACKs it and requests the next one with -95. On
     * the last packet it ACKs, then either posts the bytes as a Frame (-50) or saves them as a
     * document and finishes.
     */
    private void onReadPacket() {
        if (Checksum.verifyChecksum(frame) && validateAck()) {
            switch (frame[0]) {
                case 68:
                    // Stored before the ACK is sent, because the ACK frame echoes this number.
                    packetNumber = frame[3];
                    if (frame[1] == -95) {
                        if (frame[2] == 1) {
                            EventBus.getDefault().post(new PacketReceived());
                            if (dataStream == null) {
                                dataStream = new ByteArrayOutputStream();
                            }

                            try {
                                dataStream.write(extractPayload());
                                dataStream.flush();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (isLastPacket()) {
                                Logger.info("PROTOCOL: last packet!");
                                lastPacket = true;
                                sendCommand((byte) 1);
                                if (readCommand == -50) {
                                    //we will deliver data in callback
                                    EventBus.getDefault().post(new Frame(menuIndex, dataStream.toByteArray()));
                                    enableKeepConnection();
                                } else {
                                    deliverData(LocationRepository.getInstance().getFolderName(),
                                            LocationRepository.getInstance().getMachineCode(), dataStream, readCommand);
                                    sendFinish();
                                }

                                closeDataStream();

                            } else {
                                Logger.info("PROTOCOL: packet " + packetNumber);
                                sendCommand((byte) 1);
                                sendCommand((byte) -95);
                            }
                        } else {
                            // Bytes 6 and 7 of a rejection are posted as its error code.
                            rejectCommand((byte) -95, selectBytes(6, 7));
                        }
                    }
                    break;
            }
        } else {
            // Reached on a checksum failure or on an ACK with the wrong sequence, since
            // validateAck returns false only in that case.
            sendCommand((byte) 2);
            clearFrame();
        }
    }

    /**
     * Removes any earlier timeout before posting, so at most one timeout is pending and it always
     * belongs to the newest command.
     */
    private void startAckTimer(byte command) {
        lastCommand = command;
        if (handler != null) {
            handler.removeCallbacks(ackTimeoutTask);
            handler.postDelayed(ackTimeoutTask, 500L);
        }
    }

    private void clearFrame() {
        frame = new byte[0];
    }

    /**
     * Setting the field to null makes the next read session start with a fresh stream.
     */
    private void closeDataStream() {
        if (dataStream != null) {
            dataStream.reset();
            try {
                dataStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            dataStream = null;
        }
    }

    /**
     * Setting lastCommand to -1 disarms a timeout already on its way, and setting retryCount to 0
     * gives the next command its full five retries.
     */
    private void cancelAckTimer() {
        lastCommand = -1;
        retryCount = 0;
        if (handler != null) {
            handler.removeCallbacks(ackTimeoutTask);
        }
    }

    /**
     * An accepted presentation stores the kit code from byte 6 up to the last two bytes, posts it,
     * ACKs, and then sends the pending command, which now takes the transmitting branch of
     * sendCommand. A rejection (byte 2 equal to 0) returns to idle, and other values of byte 2 are
     * ignored.
     */
    private void onPresentation() {
        if (Checksum.verifyChecksum(frame) && validateAck()) {
            switch (frame[0]) {
                case 68:
                    packetNumber = frame[3];
                    if (frame[1] == -96) {
                        if (frame[2] == 1) {
                            kitCode = Commands.pad(new String(Arrays.copyOfRange(frame,
                                    6, frame.length - 2)), 0);
                            Logger.info("Kit Code: " + kitCode);
                            EventBus.getDefault().post(new Tag(String.format(context.getString(R.string.accepted_presentation), kitCode)));
                            sendCommand((byte) 1);
                            sendCommand(pendingCommand);
                        } else if (frame[2] == 0) {
                            Logger.error("Rejected Presentation Response");
                            setState(State.cIdle);
                            EventBus.getDefault().post(new Tag(context.getString(R.string.rejected_presentation)));
                        }
                    }
                    break;
            }
        } else {
            sendCommand((byte) 2);
            clearFrame();
        }

    }

    /**
     * The device accepting a read command moves the session to cStsRead, where onTick sends status
     * requests until a SACK reports the data ready; a reply to a different command is only logged.
     */
    private void onReadData() {
        if (Checksum.verifyChecksum(frame) && validateAck()) {
            switch (frame[0]) {
                case 68:
                    packetNumber = frame[3];
                    if (frame[1] == readCommand) {
                        if (frame[2] == 1) {
                            sendCommand((byte) 1);
                            setState(State.cStsRead);
                        } else {
                            rejectCommand(readCommand, selectBytes(6, 7));
                        }
                    } else {
                        Logger.error("Wrong Response Type");
                    }
                    break;
            }
        } else {
            sendCommand((byte) 2);
            clearFrame();
        }

    }

    /**
     * Copies bytes 6 through 65, 60 bytes in all; Arrays.copyOfRange pads with zeros if the frame
     * is shorter. The bytes are posted as DetailHolder, and the session is ACKed and finished.
     */
    private void onReadKitConfig() {
        if (Checksum.verifyChecksum(frame) && validateAck()) {
            switch (frame[0]) {
                case 68:
                    packetNumber = frame[3];
                    if (frame[1] == -32) {
                        if (frame[2] == 1) {
                            byte[] payload = Arrays.copyOfRange(frame, 6, 66);
                            lastPacket = true;
                            EventBus.getDefault().post(new DetailHolder(payload));
                            sendCommand((byte) 1);
                            sendFinish();
                        } else { //rejected
                            EventBus.getDefault().post(new Tag("Reading Rejected!"));
                            rejectCommand((byte) -32, selectBytes(6, 7));
                        }
                    } else {
                        Logger.error("Wrong Response Type");
                    }
                    break;
            }
        } else {
            sendCommand((byte) 2);
            clearFrame();
        }

    }

    /**
     * Only type 17 frames are checked. With txSequence 5, an ACK carrying 5 advances it to 6 and
     * returns true, and an ACK carrying 4 returns false, which makes the caller send a NACK. A
     * NACK resends the last command and still returns true, and all other frames pass through. The
     * byte cast keeps the comparison right past 127, and 255 wraps to 0.
     */
    private boolean validateAck() {
        if (frame[0] == 17) {
            if (frame[1] == 1) {//ACK
                cancelAckTimer();
                Logger.info("Received ACK " + frame[2] + " == " + (byte) txSequence + " Last Tx");
                if (frame[2] == (byte) txSequence) {
                    txSequence = (txSequence + 1) % 256;
                    return true;
                }
                return false;
            } else if (frame[1] == 2) { //NACK
                Logger.error("Received NACK!");
                retryLastCommand();
            }
        }
        return true;
    }

    /**
     * Posts the two status bytes of the rejected SACK as a Pair and finishes with lastPacket
     * false, so the Flag reports failure.
     */
    private void onSackError() {
        lastPacket = false;
        EventBus.getDefault().post(new Pair(frame[2], frame[3]));
        Logger.error("Sack Error!");
        sendFinish();
    }

    /*
    * Saves the read data stream as a document
    * */
    private void deliverData(String location, String machine, ByteArrayOutputStream dataStream, byte command) {
        DocumentManager.getInstance().saveDataStream(context, location, machine, kitCode, dataStream, command);
    }

    /**
     * Attempts one to five resend lastCommand, and the sixth trigger gives up. startAckTimer does
     * not touch retryCount, so the count survives the resend and the limit holds.
     */
    private void retryLastCommand() {
        if (retryCount < 5) {
            Logger.info("Resend Last Command... Attempt: " + (++retryCount));
            sendCommand(lastCommand);
        } else {
            Logger.error("Max Retry Number Reached!");
            cancelAckTimer();
            EventBus.getDefault().post(new Tag("Timeout"));
            // cancelAckTimer has already run, so lastCommand is -1 and no further timeout resends
            // anything during the finish.
            sendFinish();
        }
    }

    /*
    * Moves the next byte from the ring buffer into the frame
    * */
    private void readNextByte() {
        appendToFrame(ringBuffer[readIndex]);
        readIndex = nextRingIndex(readIndex);
    }

    /**
     * Null drops all pending packets. Other data is split by Commands.splitPackets into a list
     * reused across calls. Both paths set packetIndex to -1, so hasMorePackets selects packet 0
     * first.
     */
    private void setPendingData(byte[] data) {
        if (data == null) {
            packetIndex = -1;
            if (pendingPackets != null) {
                pendingPackets.clear();
                pendingPackets = null;
            }
        } else {
            //data packets only for write command
            if (pendingPackets == null) {
                pendingPackets = new ArrayList<>();
            }
            packetIndex = -1;

            pendingPackets.clear();
            pendingPackets.addAll(Commands.splitPackets(data));
        }
    }

    /**
     * A null Uri leaves pendingPackets as they are.
     */
    private void setPendingDataFromUri(Uri uri) {
        if (uri != null) {
            setPendingData(FileUtils.readUriBytes(context, uri));
        }
    }

    /**
     * Builds an array one byte longer and copies the old frame into it, so frame always holds
     * exactly the bytes received since the last clear.
     */
    private void appendToFrame(byte data) {
        byte[] result = new byte[frame.length + 1];
        for (int i = 0; i < result.length; i++) {
            result[i] = (i < frame.length)
                    ? frame[i]
                    : data;
        }
        frame = result;
    }

    /**
     * Converts the text with the platform default charset before it is split into packets.
     */
    private void setPendingString(String text) {
        if (text != null) {
            setPendingData(text.getBytes());
        }
    }

    /**
     * Every transition sets nackCount to 0. States with no case here, such as cReadData,
     * cSendData, cWritePacket and the kit config states, change only the state and that counter.
     */
    private void setState(State newState) {
        nackCount = 0;
        state = newState;
        Logger.debug("STATE: " + state.name());
        switch (state) {
            case cIdle:
                menuIndex = 0;
                lastActivityTime = 0;
                lastPacket = false;
                kitConfig = null;

                // Stopping the timer and the ACK timeout first means no poll, status request or
                // resend fires after the session has been cleared.
                timer.stop();
                cancelAckTimer();
                pollCount = 0;
                stsCount = 0;
                pendingCommand = -1;
                clearFrame();
                setPendingData(null);
                closeDataStream();
                // Closes the log session that startPolling opened.
                Logger.endSession();
                break;
            case cPolling:
                pollCount = 0;
                // Each polling phase restarts the sequence at 0, so the first command after
                // polling carries sequence 0.
                txSequence = 0;
                lastActivityTime = System.currentTimeMillis();
                timer.setInterval(250L);
                timer.start();
                break;
            case cPresentation:
                pollCount = 0;
                break;
            case cStsRead:
                timer.setInterval(250L);
                break;
            case cStsWrite:
                timer.setInterval(250L);
                break;
            case cReadPacket:
                stsCount = 0;
                break;
            case cFinishing:
                // Clearing keepConnection here makes the cIdle that follows the finish reply a
                // full reset, so reset() works again.
                keepConnection = false;
                stsCount = 0;
                timer.stop();
                break;
            case cLog:
                // onTick sends nothing in cLog, but polling being true lets it return the machine
                // to idle after 8 seconds without activity.
                polling = true;
                lastActivityTime = System.currentTimeMillis();
                timer.setInterval(250L);
                timer.start();
                break;
        }
    }

    /**
     * For example, 9000 ms since the last activity gives false unless keepConnection is set. Sent
     * frames also refresh the time, so only states in which onTick sends nothing can run out.
     */
    private boolean isConnectionAlive() {
        long now = System.currentTimeMillis();
        return keepConnection || now - lastActivityTime <= 8000L;

    }

    /**
     * ACKs the rejection frame, posts the command with its error bytes, and finishes with
     * lastPacket false.
     */
    private void rejectCommand(byte command, byte[] error) {
        lastPacket = false;
        EventBus.getDefault().post(new CommandData(command, error));
        Logger.error("Command Rejected!");
        sendCommand((byte) 1);
        sendFinish();
    }

    /**
     * Checksum.appendChecksum produces the frame that is written, and sending counts as activity
     * for isConnectionAlive.
     */
    private void sendFrame(byte[] data) {
        data = Checksum.appendChecksum(data);
        lastActivityTime = System.currentTimeMillis();
        ConnectionManager.getInstance().write(data);
    }

    private void stopPolling() {
        if (timer != null) {
            timer.stop();
        }
        pollCount = 0;
        setState(State.cIdle);
    }

    /**
     * First copies the new bytes into the ring, then drains every unread byte into frame. A frame
     * is dispatched as soon as isFrameComplete reports it whole, and several frames in one chunk
     * are handled in order.
     */
    private void processIncoming(byte[] data, int length) {
        if (length > 0 && data != null) {
            for (int i = 0; i < length; i++) {
                ringBuffer[writeIndex] = data[i];
                writeIndex = nextRingIndex(writeIndex);
            }
        }

        while (readIndex != writeIndex) {
            readNextByte();

            // the first byte tells the frame type and its header length
            if (frame.length == 1) {
                // Type 17 frames have a fixed four-byte body, so they are complete at six bytes;
                // type 34 and type 68 headers are five and six bytes long, and their data length
                // is parsed later.
                if (frame[0] == 17) {
                    expectedLength = 4;
                } else if (frame[0] == 34) {
                    expectedLength = 5;
                } else if (frame[0] == 68) {
                    expectedLength = 6;
                } else {
                    Logger.warn("Packet unrecognized... Discard READ (" +
                            (writeIndex - readIndex + 1) + " bytes) and reset");
                    clearFrame();
                    // No frame boundary is known after an unrecognised first byte, so every unread
                    // byte is thrown away and the next chunk starts a fresh frame.
                    readIndex = writeIndex;
                    return;
                }
            } else if (frame.length == 2 && frame[0] == 17
                    && frame[1] == 33) {
                // A 17 followed by 33 is the longer control reply handled by onLogState, complete
                // at seven bytes instead of six.
                expectedLength = 5;
                Logger.verbose("Lack Packet Incoming");
            }

            if (isFrameComplete()) {
                // The frame is cleared after every dispatch, even when the handler sent new
                // commands or cleared it already.
                dispatchState();
                clearFrame();
            }
        }
    }

    /**
     * For example, selectBytes(6, 7) returns the two bytes used as an error code; a position past
     * the end of the frame throws.
     */
    private byte[] selectBytes(int... positions) {
        byte[] result = new byte[positions.length];
        for (int i = 0; i < positions.length; i++) {
            result[i] = frame[positions[i]];
        }
        return result;
    }

    /**
     * Takes the bytes between the six-byte header and the last two bytes; a 20-byte frame yields
     * bytes 6 to 17, 12 bytes.
     */
    private byte[] extractPayload() {
        return Arrays.copyOfRange(frame, 6, frame.length - 2);
    }

    private byte[] nextDataPacket() {
        if (pendingPackets != null && pendingPackets.size() > 0 && packetIndex < pendingPackets.size()) {
            return pendingPackets.get(packetIndex);
        } else {
            Logger.info("No Data packet ready to send");
            return null;
        }
    }

    /**
     * Float division keeps fractions; packetIndex 2 of 8 packets gives 25.
     */
    private int progressPercent() {
        int progress = (int) ((float) packetIndex / (float) pendingPackets.size() * 100.0f);
        Logger.info("Sending Progress... " + progress + "%");
        return progress;
    }

    /**
     * With three packets: the accept moves packetIndex to 0 and posts 0%, and the next two ACKs
     * post 33% and 66%. The third ACK finds the last packet sent, posts 100 and moves to cStsWrite
     * for the final status check.
     */
    private void nextPacketToSend() {
        if (!hasMorePackets()) {
            Logger.verbose("No Other Packets To Send...");

            EventBus.getDefault().post(new Value(100));
            setState(State.cStsWrite);
        } else {
            sendCommand((byte) -94);
            EventBus.getDefault().post(new Value(progressPercent()));
        }
    }

    /**
     * Has side effects. At the last index it drops the pending data and returns false; otherwise
     * it advances packetIndex before returning true.
     */
    private boolean hasMorePackets() {
        if (pendingPackets != null && packetIndex == pendingPackets.size() - 1) {
            setPendingData(null);
            return false;
        } else {
            packetIndex++;
            return true;
        }
    }

    /**
     * Wraps 2047 back to 0.
     */
    private int nextRingIndex(int i) {
        return (i + 1) % (1 << 11);
    }

    /**
     * Type 17 is complete at expectedLength plus 2, so 6 bytes, or 7 for the 17,33 reply. Type 68
     * parses its length at 6 bytes and is complete at length plus 8. Type 34 parses at 5 bytes and
     * is complete at length plus 7. A type 68 frame with length 10 is complete at 18 bytes.
     */
    private boolean isFrameComplete() {
        boolean result = false;
        if (frame[0] == 17) {
            result = frame.length == expectedLength + 2;
        } else if (frame[0] == 68) {
            if (frame.length == 6) {
                parseLongLength();
            } else if (frame.length > 6) {
                result = frame.length == expectedLength + 8;
            }
        } else if (frame[0] == 34) {
            if (frame.length == 5) {
                parseShortLength();
            } else if (frame.length > 5) {
                result = frame.length == expectedLength + 7;
            }
        }
        return result;
    }

    /*
    * Evaluate the short length exclusive the frame header
    * */
    private void parseShortLength() {
        // Builds a 12-bit big-endian length from the low nibble of byte 3 and all of byte 4; bytes
        // 0x12 and 0x34 give 0x234, which is 564, so the largest value is 4095.
        ByteBuffer converter = ByteBuffer.allocate(2);
        converter.put(new byte[]{
                (byte) (frame[3] & 0xf),
                frame[4]
        });
        expectedLength = converter.getShort(0);
        Logger.verbose("Expected Length: " + (expectedLength));
    }

    /*
    * Evaluate the long length exclusive the frame header
    * */
    private void parseLongLength() {
        // Same 12-bit rule on bytes 4 and 5. Masking the high nibble of byte 4 keeps the
        // last-packet bit read by isLastPacket out of the length.
        ByteBuffer converter = ByteBuffer.allocate(2);
        converter.put(new byte[]{
                (byte) (frame[4] & 0xf),
                frame[5]
        });
        expectedLength = converter.getShort(0);
        Logger.verbose("Expected Length: " + (expectedLength));
    }

    /*
    * Read message bit from frame
    * */
    private int getBit(byte data, int position) {
        // Masking with 1 makes the sign extension of the byte irrelevant; 0x10 at position 4 gives
        // 1.
        return (data >> position) & 1;
    }

    /*
    * Check the last packet bit of the frame
    * */
    private boolean isLastPacket() {
        // Bit 4 of byte 4 lies in the nibble that parseLongLength masks away, so it can mark the
        // final packet without changing the length.
        return getBit(frame[4], 4) == 1;
    }

    /**
     * The flag is set before going idle and cIdle does not clear it. The next public call
     * therefore skips its reset, polls with sequence 0 and sends its command without a
     * presentation.
     */
    private void enableKeepConnection() {
        keepConnection = true;
        setState(State.cIdle);
    }

    /*
    * Detects frames when valid and execute follows command actions
    * */
    private void dispatchState() {
        switch (state) {
            case cPolling:
                onPolling();
                break;
            case cPresentation:
                onPresentation();
                break;
            case cReadData:
                onReadData();
                break;
            case cStsRead:
            case cStsWrite:
                onStsResponse();
                break;
            case cReadPacket:
                onReadPacket();
                break;
            case cFinishing:
                onFinishAck();
                break;
            case cSendData:
                onSendData();
                break;
            case cWritePacket:
                onWritePacket();
                break;
            case cReadKitConfig:
                onReadKitConfig();
                break;
            case cWriteKitConfig:
                onWriteKitConfig();
                break;
            case cLog:
                onLogState();
                break;
        }
    }

    /**
     * A length field of exactly 1 (byte 4 is 0 and byte 5 is 1) posts the success tag; any
     * accepted reply then ACKs and finishes, and a rejection posts its error code.
     */
    private void onWriteKitConfig() {
        if (Checksum.verifyChecksum(frame) && validateAck()) {
            switch (frame[0]) {
                case 68:
                    packetNumber = frame[3];
                    if (frame[1] == -31) {
                        if (frame[2] == 1) {
                            if (frame[4] == 0 && frame[5] == 1) {
                                EventBus.getDefault().post(new Tag("Writing Ok!"));
                            }
                            lastPacket = true;
                            sendCommand((byte) 1);
                            sendFinish();
                        } else { //rejected
                            EventBus.getDefault().post(new Tag("Writing Rejected!"));
                            rejectCommand((byte) -31, selectBytes(6, 7));
                        }
                    } else {
                        Logger.error("Wrong Response Type");
                    }
                    break;
            }
        } else {
            sendCommand((byte) 2);
            clearFrame();
        }
    }

    /**
     * Only an accepted reply to -94 advances to the next packet; an ACK for that packet has
     * already been handled by validateAck.
     */
    private void onWritePacket() {
        if (Checksum.verifyChecksum(frame) && validateAck()) {
            switch (frame[0]) {
                case 68:
                    packetNumber = frame[3];
                    if (frame[1] == -94 && frame[2] == 1) {
                        sendCommand((byte) 1);
                        nextPacketToSend();
                    }
                    break;
            }
        } else {
            sendCommand((byte) 2);
            clearFrame();
        }
    }

    /**
     * Waits for a checksum-valid frame with 21 as its second byte; the Flag is posted sticky, so a
     * subscriber that registers later still gets the outcome.
     */
    private void onFinishAck() {
        if (Checksum.verifyChecksum(frame) && frame[1] == 21) {
            EventBus.getDefault().postSticky(new Flag(lastPacket));
            setState(State.cIdle);
        }
    }

    /**
     * The state moves to cWritePacket before the ACK and the first packet are sent, so the replies
     * to data packets go to onWritePacket.
     */
    private void onSendData() {
        if (Checksum.verifyChecksum(frame) && validateAck()) {
            switch (frame[0]) {
                case 68:
                    packetNumber = frame[3];
                    if (frame[1] == writeCommand) {
                        if (frame[2] == 1) {
                            setState(State.cWritePacket);
                            sendCommand((byte) 1);
                            nextPacketToSend();
                        } else {
                            rejectCommand(writeCommand, selectBytes(6, 7));
                        }
                    } else {
                        Logger.error("Wrong Response Type");
                    }
                    break;
            }
        } else {
            sendCommand((byte) 2);
            clearFrame();
        }

    }

    /**
     * Only type 17 frames matter here. A SACK (19) with status 0,1 or 0,0 starts the packet reads
     * when reading. When writing, 0,17 or 0,0 ends the write, and any other status is a SACK
     * error. NACKs (2) are counted, and other control bytes are ignored.
     */
    private void onStsResponse() {
        if (Checksum.verifyChecksum(frame) && frame[0] == 17) {
            switch (frame[1]) {
                case 19: { // control message (SACK)
                    EventBus.getDefault().post(new Tag("Receive control message SACK"));
                    if (state == State.cStsRead) {
                        if ((frame[2] == 0 && frame[3] == 1) || (frame[2] == 0 && frame[3] == 0)) {
                            // cReadPacket sets stsCount to 0 and sends replies to onReadPacket
                            // before the first packet is requested.
                            setState(State.cReadPacket);
                            sendCommand((byte) -95);
                        } else {
                            onSackError();
                        }
                    } else if (state == State.cStsWrite) {
                        if ((frame[2] == 0 && frame[3] == 17) || (frame[2] == 0 && frame[3] == 0)) {
                            lastPacket = true;
                            // After a -49 write the connection stays open and no finish is sent;
                            // any other write command finishes the session.
                            if (writeCommand == -49) {
                                //keep connection opened
                                enableKeepConnection();

                                EventBus.getDefault().post(new SectionWritten());
                            } else {
                                sendFinish();
                            }
                        } else {
                            onSackError();
                        }
                    }
                    break;
                }
                case 2: {
                    // wait and try to continue status loop
                    if (++nackCount >= 5) {
                        // NACKs here are counted, not answered; the fifth one in this state
                        // returns to idle, a kept connection too.
                        Logger.error("5 NACK during STS... reset");
                        EventBus.getDefault().post(new Tag("Connection Stuck!"));
                        setState(State.cIdle);
                    }
                    break;
                }
            }
        }

    }


    /**
     * Does nothing while the connection is kept, so the reset at the start of each public call
     * does not tear down a kept session.
     */
    @Override
    public void reset() {
        if (!keepConnection) {
            setState(State.cIdle);
        }
    }

    /**
     * Clearing polling first makes any later tick do nothing; keepConnection is left as it is.
     */
    @Override
    public void disconnect() {
        polling = false;
        stopPolling();
    }

    @Override
    public void onTick() {
        if (polling) {
            if (isConnectionAlive()) {
                if (state == State.cPolling) {
                    // The post-increment starting from 0 sends polls 0 to 119, and the 121st tick
                    // gives up.
                    if ((pollCount++) < 120) {
                        sendCommand((byte) 16);
                        EventBus.getDefault().post(new Tag(context.getString(R.string.linking_in_progress)));
                    } else {
                        Logger.error("You cannot send more than 120 poll command");
                        EventBus.getDefault().post(new Tag("Timeout polling"));
                        setState(State.cIdle);
                    }
                } else if (state == State.cStsRead || state == State.cStsWrite) {
                    if ((stsCount++) < 3000) {
                        sendCommand((byte) 18);
                        EventBus.getDefault().post(new StatusPoll(state == State.cStsWrite));
                    } else {
                        Logger.error("You cannot send more than 3000 sts command");
                        EventBus.getDefault().post(new Tag("Timeout sts"));
                        setState(State.cIdle);
                    }
                }
            } else {
                Logger.error("Connection stuck! Resetting...");
                EventBus.getDefault().post(new Tag("Connection Stuck!"));
                // keepConnection must be false to reach this branch, so reset() always returns the
                // machine to idle here.
                reset();
            }
        }

    }

    /**
     * From idle, sendCommand stores the command as pending and starts polling; the command goes
     * out after the poll reply and, unless the connection is kept, a presentation.
     */
    public void readBridgeData() {
        reset();
        sendCommand((byte) -70);
    }

    public void readAudit() {
        reset();
        sendCommand((byte) -54);
    }

    public void readCashlessMenu(int menuIndex) {
        reset();
        // Assigned after reset() because entering cIdle sets menuIndex to 0.
        this.menuIndex = menuIndex;
        sendCommand((byte) -50);
    }

    public void readDaAudit() {
        reset();
        sendCommand((byte) -38);
    }

    public void readKitConfig() {
        reset();
        // onPolling sends -32 right after the poll reply, with no presentation.
        sendCommand((byte) -32);
    }

    public void sendLog() {
        reset();
        // In idle, 32 sends the login frame at once and enters cLog, without polling.
        sendCommand((byte) 32);
    }

    public void collectTransactions() {
        reset();
        sendCommand((byte) -53);
    }

    @Override
    public void onDataReceived(byte[] data, int length) {
        lastActivityTime = System.currentTimeMillis();
        processIncoming(data, length);
    }

    /**
     * In idle, every command except finish (20) opens a session by polling first, and the log
     * command is the exception to that. Exempting 20 lets sendFinish close a kept connection from
     * idle. In any other state the command is built and sent at once.
     */
    protected void sendCommand(byte command, byte... param) {
        if (state == State.cIdle && command != 20) {
            // while idle, a session is opened by polling first (except for the log)
            if (command == 32) {
                Logger.info("PROTOCOL: write LOG");
                sendFrame(Commands.buildLogin(context));
                setState(State.cLog);
            } else {
                pendingCommand = command;
                startPolling();
            }
        } else { //in transmitting phase
            switch (command) {
                case 16:
                    Logger.info("PROTOCOL: write POLL " + pollCount);
                    sendFrame(Commands.buildRequest((byte) 16));
                    break;
                case 18: {
                    Logger.info("PROTOCOL: write STS " + stsCount);
                    sendFrame(Commands.buildRequest((byte) 18));
                    break;
                }
                case -32: {
                    // The state is set before the frame is sent, so the reply goes to
                    // onReadKitConfig; the ACK timer is armed before sending as well.
                    setState(State.cReadKitConfig);
                    startAckTimer(command);
                    Logger.info("PROTOCOL: write getReadKitConfigCommand");
                    sendFrame(Commands.buildReadKitConfig(context, (byte) txSequence));
                    break;
                }
                case -31: {
                    setState(State.cWriteKitConfig);
                    startAckTimer(command);
                    Logger.info("PROTOCOL: write getWriteKitConfigCommand");
                    sendFrame(Commands.buildMachineInfo(context, (byte) txSequence, kitConfig));
                    break;
                }
                case 1: {
                /*
                * Be aware that here we are overriding the packet number with
                * last received.
                * */
                    Logger.verbose("PROTOCOL: write ACK at " + packetNumber);
                    // An ACK carries the number of the last received packet rather than txSequence
                    // and arms no timer, because ACKs themselves are not acknowledged.
                    sendFrame(Commands.buildAck(packetNumber));
                    break;
                }
                case 2: {
                    Logger.info("PROTOCOL: write NACK");
                    clearFrame();
                    sendFrame(Commands.buildRequest((byte) 2));
                    break;
                }
                case 20:
                    // cFinishing stops the timer and clears keepConnection; the reply with 21 is
                    // handled by onFinishAck.
                    setState(State.cFinishing);
                    Logger.info("PROTOCOL: write FINISH");
                    sendFrame(Commands.buildRequest((byte) 20));
                    break;
                case 21:
                    Logger.info("PROTOCOL: write FACK");
                    sendFrame(Commands.buildRequest((byte) 21));
                    // Sending 21 ends the session without waiting for any reply.
                    setState(State.cIdle);
                    break;
                case -96: {
                    setState(State.cPresentation);
                    startAckTimer(command);
                    Logger.info("PROTOCOL: write PRESENTATION");
                    sendFrame(Commands.buildTerminalInfo(context, (byte) txSequence));
                    break;
                }
                case -95: {
                    // No state change happens here; the caller has already moved to cReadPacket,
                    // or is still in it.
                    startAckTimer(command);
                    Logger.info("PROTOCOL: write getReadDataPacketCommand");
                    sendFrame(Commands.buildReadPacket((byte) txSequence));
                    break;
                }
                case -94: {
                    startAckTimer(command);
                    byte[] packet = nextDataPacket();
                    if (packet != null) {
                        // Byte 2 of the stored packet gets the current sequence on every send, so
                        // a retried packet carries the sequence expected at that moment.
                        packet[2] = (byte) (txSequence);
                        Logger.info("PROTOCOL: write getWriteDataPacketCommand");
                        sendFrame(packet);
                    } else {
                        Logger.error("No Packet To Write!");
                    }
                    break;
                }
                case -52:
                case -51:
                case -49: {
                    setState(State.cSendData);
                    startAckTimer(command);
                    // Stored so onSendData can match the reply type and onStsResponse can tell a
                    // -49 write.
                    writeCommand = command; //map command
                    if (command == -49) {
                        Logger.info("PROTOCOL: write getWriteCashlessMenuCommand");
                        sendFrame(Commands.buildWriteSection(context, menuIndex, (byte) txSequence));
                    } else {
                        if (command == -52) {
                            Logger.info("PROTOCOL: write getSetupCommand");
                        } else {
                            Logger.info("PROTOCOL: write getFirmwareUpdateCommand");
                        }
                        sendFrame(Commands.buildAuth(context, command, (byte) txSequence));
                    }
                    break;
                }
                case -70:
                case -38:
                case -54:
                case -53:
                case -50: {
                    setState(State.cReadData);
                    startAckTimer(command);
                    // Stored so onReadData can match the reply type and onReadPacket can choose
                    // how the data is delivered.
                    readCommand = command;
                    if (command == -50) {
                        Logger.info("PROTOCOL: write getReadCashlessMenuCommand");
                        sendFrame(Commands.buildReadSection(context, menuIndex, (byte) txSequence));
                    } else {
                        Logger.info("PROTOCOL: write getReadCommand " + FileUtils.bytesToHex(new byte[]{command}));
                        sendFrame(Commands.buildAuth(context, readCommand, (byte) txSequence));
                    }
                    break;
                }
                default:
                    Logger.info("Command NOT managed in this protocol! " + command);
                    break;
            }
        }

    }

    /***Public Methods****/
    public void finishIfNeeded() {
        // Applies the same test as sendFinish and only adds a debug log before calling it.
        if (state != State.cIdle || keepConnection) {
            Logger.debug("KeepConnection. Send finish...");
            sendFinish();
        }
    }

    public void writeKitConfig(MachineInfo machine) {
        reset();
        // Assigned after reset() because cIdle clears kitConfig; -31 skips the presentation in
        // onPolling.
        kitConfig = machine;
        sendCommand((byte) -31);
    }

    public void sendFinish() {
        // When idle without a kept connection there is no session to finish, so nothing is sent.
        if (state != State.cIdle || keepConnection) {
            sendCommand((byte) 20);
        }

    }

    public void sendSetupFile(Uri filePath) {
        reset();
        // The packets must be loaded before the command, because the accept reply in onSendData
        // sends the first packet at once.
        setPendingDataFromUri(filePath);
        sendCommand((byte) -52);
    }

    public void writeCashlessMenu(int menuIndex, String parameters) {
        reset();
        this.menuIndex = menuIndex;
        // menuIndex and the packets are set after reset() because cIdle clears both.
        setPendingString(parameters);
        sendCommand((byte) -49);
    }

    public void sendFirmwareFile(Uri filePath) {
        reset();
        setPendingDataFromUri(filePath);
        sendCommand((byte) -51);
    }

    /**
     * Opens the log session that cIdle closes. polling is set before cPolling starts the timer, so
     * the first tick sends a poll.
     */
    public void startPolling() {
        Logger.startSession();
        polling = true;
        setState(State.cPolling);
    }
}
