/*
 * Drives a serial protocol over a classic Bluetooth, Bluetooth LE or USB link, and turns the
 * protocol's events into listener calls and text logs. init builds the link, the protocol and a
 * worker thread. start, pause, sendRequest and sendWriteRequest then queue jobs on that worker, so
 * they do nothing before a successful init or after stop. The handler is given to the link in init
 * and receives Message objects, which it routes by code to the logging and notification methods.
 * Those methods share the timing fields and three log strings, which grow until a state 3 protocol
 * event writes them to files and empties them.
 */
package app.comm.core;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import app.comm.session.ConnectionState;
import app.comm.session.Listener;
import app.connection.event.CommEvent;
import app.connection.event.DataEvent;
import app.connection.event.ExecuteEvent;
import app.connection.event.FileEvent;
import app.connection.event.InitEvent;
import app.connection.event.ResultEvent;
import app.connection.event.StateEvent;
import app.connection.protocol.Command;
import app.connection.protocol.LinkSettings;
import app.connection.protocol.Packet;
import app.connection.protocol.ProtocolErrors;
import app.connection.protocol.SerialProtocol;
import app.link.DeviceLink;
import app.link.bluetooth.BluetoothLink;
import app.link.bluetooth.UsbLink;
import app.link.bluetooth.BleLink;
import app.link.result.ReadResult;
import app.link.result.StatusResult;
import app.param.ParamRange;
import app.util.log.Logger;
import app.worker.Job;
import app.worker.WorkerThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CommManager {

    /**
     * Set in the static block to SerialProtocol's BAUD_RATE_LABELS array itself, not a copy, so
     * both names refer to one array.
     */
    public static final String[] baudRateLabels;

    /**
     * Null until init succeeds and again after stop. start, pause, both send methods and
     * getLastResponse check it and return early when it is null.
     */
    private WorkerThread worker = null;

    private DeviceLink device;
    private SerialProtocol protocol;
    /**
     * The packet from the latest sendRequest. getLastResponse reads its body, so each new
     * sendRequest replaces what that method returns, even before the new job has run.
     */
    private Packet request;
    private Command writeRequest;

    /**
     * Holds only lines logged with shortLog true, each ending in CRLF. saveLogs writes it to
     * ShortLog.txt and then empties it.
     */
    protected String shortLog = "";
    /**
     * Holds every line wrapped in its tags and followed by <br />, and is saved as FullLog.html.
     */
    protected String fullHtmlLog = "";
    /**
     * Holds every line as plain text ending in CRLF, and is saved as FullLog.txt.
     */
    protected String fullLog = "";

    private Listener listener;
    /**
     * Start time of the phase 0 state 0 protocol event. The state 3 "Total time" line measures
     * from it.
     */
    private long startTime;
    /**
     * Start time of the previous protocol, traffic or file event. onProtocolEvent and onCommEvent
     * print the gap since it in milliseconds.
     */
    private long lastTime;
    /**
     * Start time of the previous ReadResult or StatusResult event. The "COMM -" lines print their
     * gaps from it.
     */
    private long lastCommTime;

    private int mode;
    private String address;

    /**
     * Routes events by what: 4 is a protocol StateEvent, 2 a DataEvent, 1 a ReadResult, 3 a
     * CommEvent, 5 a FileEvent and 0 a StatusResult. Any other code is ignored. msg.obj must be
     * the type its case casts to, or a ClassCastException is thrown. Listener calls made from here
     * run on the thread of the Looper this Handler was bound to when the object was built.
     */
    protected final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4:
                    // notifyStateChange runs before onProtocolEvent, so the listener hears of a
                    // state change before the matching log lines and onLog calls.
                    CommManager.this.notifyStateChange((StateEvent) msg.obj);
                    CommManager.this.onProtocolEvent((StateEvent) msg.obj);
                    break;

                case 2:
                    if (listener != null) {
                        // This skips logging and passes the DataEvent's result straight to the
                        // listener, whether or not logging is enabled.
                        listener.onResult(((DataEvent) msg.obj).getResult());
                    }
                    break;

                case 1:
                    CommManager.this.onRawCommEvent((ReadResult) msg.obj);
                    break;

                case 3:
                    CommManager.this.onCommEvent((CommEvent) msg.obj);
                    break;

                case 5:
                    CommManager.this.onFileEvent((FileEvent) msg.obj);
                    break;

                case 0:
                    CommManager.this.onConnectionEvent((StatusResult) msg.obj);
                    break;
            }

        }
    };

    /**
     * Makes a second init return at once, and makes stop return when init has not succeeded.
     */
    private boolean initialized = false;
    /**
     * Set from init's logger flag. Every logging handler returns at once when it is false, but
     * notifyStateChange and code 2 still reach the listener.
     */
    private boolean logEnabled = false;
    /**
     * Also set from the logger flag. onRawCommEvent and onCommEvent need it as well as logEnabled.
     */
    private boolean active = false;
    /**
     * Folder appended to the external storage root when logs are saved. When it is null, saveLogs
     * writes nothing and keeps the logs.
     */
    private String logDir = null;
    /**
     * Used until setSettings replaces it. Jobs read this field when they run, not when they are
     * queued.
     */
    protected LinkSettings settings = new LinkSettings((byte) 2, (byte) 1, 0, 0, false, true, false);

    static {
        new ParamRange("0", "255");
        new ParamRange("0", "65535");
        new ParamRange("0", "65535");
        new ParamRange("0", "65535");
        new ParamRange("0", "65535");
        baudRateLabels = SerialProtocol.BAUD_RATE_LABELS;
    }

    /**
     * Protected, so instances come only from subclasses such as CardSession.
     */
    protected CommManager() {
    }

    /**
     * Builds one line from a ReadResult. The type picks WR or RD and the colour, the state adds cp
     * or rn, and the result adds the hex bytes, ", to" with the bytes, or ", er". For example:
     * type 0 starting at 1012 with lastCommTime 1000, state 0, result 0 and data {0x0A, 0xFF}
     * gives "COMM - WR (12ms), cp: 0A FF ". An unknown type, state or result logs a fixed message
     * and returns. For an unknown state or result, lastCommTime has already moved.
     */
    private void onRawCommEvent(ReadResult readResult) {
        if (!this.logEnabled) {
            return;
        }

        if (!this.active) {
            return;
        }

        Logger.getInstance().log("");
        Logger.getInstance().log("");

        String fontTag;
        String dataText;

        switch (readResult.getType()) {
            case 0:
                fontTag = "<font color='#8888FF'>";
                Logger.getInstance().log("<font color='#8888FF'>");

                dataText = "COMM - WR (" + String.valueOf(readResult.getStartTime() - this.lastCommTime) + "ms)";
                Logger.getInstance().log(dataText);
                break;

            case 1:
                fontTag = "<font color='#FF8888'>";
                Logger.getInstance().log("<font color='#FF8888'>");

                dataText = "COMM - RD (" + String.valueOf(readResult.getStartTime() - this.lastCommTime) + "ms)";
                Logger.getInstance().log(dataText);
                break;

            default:
                this.logLine(false, "COMM - Unknown communication type", "", "");
                return;
        }

        // Moves only after a known type, so the next COMM line measures its gap from this event.
        this.lastCommTime = readResult.getStartTime();

        dataText = dataText + ", ";
        Logger.getInstance().log(dataText);

        switch (readResult.getState()) {
            case 0:
                dataText = dataText + "cp";
                Logger.getInstance().log(dataText);
                break;

            case 1:
                dataText = dataText + "rn";
                Logger.getInstance().log(dataText);
                break;

            default:
                this.logLine(false, "COMM - Unknown communication state", "", "");
                return;
        }

        switch (readResult.getResult()) {
            case 0:
                dataText = dataText + ": ";
                Logger.getInstance().log(dataText);
                if (readResult.getData() != null && readResult.getData().length > 0) {
                    StringBuilder data = new StringBuilder(readResult.getData().length);
                    Logger.getInstance().log(data);

                    for (byte b : readResult.getData()) {
                        // With a Byte argument, %X adds 256 to negative values, so each byte
                        // prints as exactly two hex digits: -1 prints as FF, 10 as 0A.
                        String str = String.format("%02X ", b);
                        Logger.getInstance().log(str);
                        data.append(str);
                    }

                    dataText = dataText + data.toString();
                    Logger.getInstance().log(dataText);
                } else {
                    dataText = dataText + "no data";
                    Logger.getInstance().log(dataText);
                }
                break;

            case 2:
                // A ", to" result still lists any received bytes after the marker, as the success
                // case does.
                dataText = dataText + ", to";
                Logger.getInstance().log(dataText);

                dataText = dataText + ": ";
                Logger.getInstance().log(dataText);
                if (readResult.getData() != null && readResult.getData().length > 0) {
                    StringBuilder data = new StringBuilder(readResult.getData().length);
                    Logger.getInstance().log(data);

                    for (byte b : readResult.getData()) {
                        String str = String.format("%02X ", b);
                        Logger.getInstance().log(str);
                        data.append(str);
                    }

                    dataText = dataText + data.toString();
                    Logger.getInstance().log(dataText);
                } else {
                    dataText = dataText + "no data";
                    Logger.getInstance().log(dataText);
                }
                break;

            case 1:
                dataText = dataText + ", er";
                Logger.getInstance().log(dataText);
                break;

            default:
                this.logLine(false, "COMM - Unknown communication result", "", "");
                return;
        }

        dataText = "" + dataText;
        Logger.getInstance().log(dataText);

        // Goes to the full logs only, never to the short log or the listener, wrapped in the
        // colour tag chosen by the type.
        this.logLine(false, dataText, fontTag, "</font>");
    }

    /**
     * Logs link status. Statuses 1, 0, 3, 4 and 5 also go to the short log and listener.onLog,
     * while status 2 reaches only the full logs. Unlike the traffic handlers, it does not check
     * active.
     */
    private void onConnectionEvent(StatusResult statusResult) {
        if (!this.logEnabled) {
            return;
        }

        switch (statusResult.getStatus()) {
            case 1:
                this.logLine(true, "COMM - Connecting", "<font color='#CCCCCC'>", "</font>");
                break;

            case 0:
                this.logLine(true, "COMM - Disconnected (" + String.valueOf(statusResult.getStartTime() - this.lastCommTime) + "ms)", "<font color='#CCCCCC'>", "</font>");
                break;

            case 3:
                this.logLine(true, "COMM - Connected - error (" + String.valueOf(statusResult.getStartTime() - this.lastCommTime) + "ms)", "<font color='#CCCCCC'>", "</font>");
                break;

            case 4:
                this.logLine(true, "COMM - Connected - DEP not found (" + String.valueOf(statusResult.getStartTime() - this.lastCommTime) + "ms)", "<font color='#CCCCCC'>", "</font>");
                break;

            case 5:
                this.logLine(true, "COMM - Connected (" + String.valueOf(statusResult.getStartTime() - this.lastCommTime) + "ms)", "<font color='#CCCCCC'>", "</font>");
                break;

            case 2:
                this.logLine(false, "COMM - Discovering services (" + String.valueOf(statusResult.getStartTime() - this.lastCommTime) + "ms)", "<font color='#CCCCCC'>", "</font>");
                break;
        }

        // Set for every status, including unknown ones that log nothing, so the next COMM line
        // measures its gap from here.
        this.lastCommTime = statusResult.getStartTime();
    }

    /**
     * Formats protocol-level traffic like onRawCommEvent, but with no state part and timed against
     * lastTime instead of lastCommTime. For example, a read with result 1 at 1005 after lastTime
     * 1000 gives "RD (5ms) er", and a write with data {1, 2} gives "WR (5ms): 01 02 ".
     */
    private void onCommEvent(CommEvent commEvent) {
        if (!this.logEnabled) {
            return;
        }

        if (!this.active) {
            return;
        }

        Logger.getInstance().log("");
        Logger.getInstance().log("");

        String dataText;

        switch (commEvent.getType()) {
            case 0:
                dataText = "<font color='blue'>";
                Logger.getInstance().log("<font color='blue'>");

                dataText = "WR (" + String.valueOf(commEvent.getStartTime() - this.lastTime) + "ms)";
                Logger.getInstance().log(dataText);
                break;

            case 1:
                dataText = "<font color='red'>";
                Logger.getInstance().log("<font color='red'>");

                dataText = "RD (" + String.valueOf(commEvent.getStartTime() - this.lastTime) + "ms)";
                Logger.getInstance().log(dataText);
                break;

            default:
                this.logLine(false, "Unknown communication type", "", "");
                return;
        }

        // lastTime is shared with the protocol and file handlers, so this gap can span those
        // events as well.
        this.lastTime = commEvent.getStartTime();

        switch (commEvent.getResult()) {
            case 0:
                dataText = dataText + ": ";
                Logger.getInstance().log(dataText);
                if (commEvent.getData() != null && commEvent.getData().length > 0) {
                    StringBuilder data = new StringBuilder(commEvent.getData().length);
                    Logger.getInstance().log(data);

                    for (byte b : commEvent.getData()) {
                        String str = String.format("%02X ", b);
                        Logger.getInstance().log(str);
                        data.append(str);
                    }

                    dataText = dataText + data.toString();
                    Logger.getInstance().log(dataText);
                } else {
                    dataText = dataText + "no data";
                    Logger.getInstance().log(dataText);
                }

                break;

            case 1:
                dataText = dataText + " er";
                Logger.getInstance().log(dataText);

                break;

            default:
                this.logLine(false, "Unknown communication result", "", "");
                return;
        }

        // Only types 0 and 1 reach this point, so 0 maps to blue and 1 to red.
        this.logLine(false, dataText, "<font color='" + ((commEvent.getType() == 0) ? "blue" : "red") + "'>", "</font>");
    }

    /**
     * Logs file progress to the short log and listener for statuses 0 to 3. Any other status logs
     * nothing but still moves lastTime.
     */
    private void onFileEvent(FileEvent fileEvent) {
        if (!this.logEnabled) {
            return;
        }

        switch (fileEvent.getStatus()) {
            case 0:
                this.logLine(true, "Reading file", "", "");
                break;

            case 1:
                this.logLine(true, "File read", "", "");
                break;

            case 2:
                this.logLine(true, "Writing file", "", "");
                break;

            case 3:
                this.logLine(true, "File written", "", "");
                break;
        }

        this.lastTime = fileEvent.getStartTime();
    }

    /**
     * Casts the event by phase (0 InitEvent, 1 ExecuteEvent, 2 ResultEvent) and picks the message
     * by state. resultText is "success" or "error" only in phase 2. Branches that read a cast
     * variable expect the matching phase. State 0 past phase 0 and state 3 expect a phase 2
     * ResultEvent. State 100 in phase 0 expects an InitEvent, and in phase 1 an ExecuteEvent.
     */
    private void onProtocolEvent(StateEvent stateEvent) {
        if (!this.logEnabled) {
            return;
        }

        Logger.getInstance().log("");

        ResultEvent resultEvent = null;
        InitEvent initEvent = null;
        ExecuteEvent executeEvent = null;
        String resultText = "";

        switch (stateEvent.getPhase()) {
            case 0:
                initEvent = (InitEvent) stateEvent;
                break;

            case 1:
                executeEvent = (ExecuteEvent) stateEvent;
                break;

            case 2:
                resultEvent = (ResultEvent) stateEvent;
                resultText = "success";
                Logger.getInstance().log("success");

                // Any nonzero error code makes resultText "error". The code and its details are
                // logged only for states 0 and 3.
                if (resultEvent.getErrorCode() != 0) {
                    resultText = "error";
                    Logger.getInstance().log("error");
                }
                break;
        }

        switch (stateEvent.getState()) {
            case 0:
                if (stateEvent.getPhase() == 0) {
                    this.logLine(true, "Connecting", "", "");
                    // Marks the start of the whole session, which the state 3 "Total time" line
                    // measures from.
                    startTime = stateEvent.getStartTime();
                } else {
                    // With lastTime 1000 and an event at 1250, this logs "Connected (success,
                    // 250ms)".
                    this.logLine(true, String.format("Connected (%s, %dms)", resultText, stateEvent.getStartTime() - this.lastTime), "", "");

                    if (resultEvent.getErrorCode() != 0) {
                        this.logLine(true, String.format(ProtocolErrors.getErrorMessage(resultEvent.getErrorCode())), "", "");

                        for (String s : resultEvent.getErrorDetails()) {
                            this.logLine(true, s, "", "");
                        }
                    }
                }
                break;

            case 100:
                if (stateEvent.getPhase() == 0) {
                    this.logLine(true, String.format("Start init (baudrate=%d)", initEvent.getBaudRate()), "", "");
                } else if (stateEvent.getPhase() == 1) {
                    this.logLine(true, String.format("Start executing (try=%d/%d)", executeEvent.getAttempt(), executeEvent.getMaxAttempts()), "", "");
                } else {
                    this.logLine(true, String.format("Start completed (%s, %dms)", resultText, stateEvent.getStartTime() - this.lastTime), "", "");
                }
                break;

            case 101:
                if (stateEvent.getPhase() == 0) {
                    this.logLine(true, "Who are you init", "", "");
                } else {
                    this.logLine(true, String.format("Who are you completed (%s, %dms)", resultText, stateEvent.getStartTime() - this.lastTime), "", "");
                }
                break;

            case 102:
                if (stateEvent.getPhase() == 0) {
                    this.logLine(true, "Command init", "", "");
                } else if (stateEvent.getPhase() == 1) {
                    // 실행 중에는 기록하지 않음
                } else {
                    this.logLine(true, String.format("Command completed (%s, %dms)", resultText, stateEvent.getStartTime() - this.lastTime), "", "");
                }
                break;

            case 103:
                if (stateEvent.getPhase() == 0) {
                    this.logLine(true, "Finish communications init", "", "");
                } else {
                    this.logLine(true, String.format("Finish communications completed (%s, %dms)", resultText, stateEvent.getStartTime() - this.lastTime), "", "");
                }
                break;

            case 1:
                if (stateEvent.getPhase() == 0) {
                    this.logLine(true, "Disconnecting", "", "");
                } else {
                    this.logLine(true, String.format("Disconnected (%s, %dms)", resultText, stateEvent.getStartTime() - this.lastTime), "", "");
                }
                break;

            case 3:
                if (resultEvent.getErrorCode() != 0) {
                    this.logLine(true, ProtocolErrors.getErrorMessage(resultEvent.getErrorCode()), "", "");
                    for (String s : resultEvent.getErrorDetails()) {
                        this.logLine(true, s, "", "");
                    }
                }

                // Total time runs from the last phase 0 connect event. saveLogs then writes
                // everything logged since the previous save and empties all three logs.
                this.logLine(true, "Total time = " + String.valueOf(stateEvent.getStartTime() - this.startTime) + "ms", "", "");
                this.saveLogs();
                break;
        }

        // Set for every state, including states with no case, so each gap is measured from the
        // previous protocol event.
        this.lastTime = stateEvent.getStartTime();
    }

    /**
     * Maps protocol events to listener calls, whether or not logging is on. State 0 gives
     * CONNECTING in phase 0. Later it gives CONNECTED_IDLE, or onError followed by DISCONNECTED.
     * State 100 gives CONNECTED_WORKING in any phase, and state 102 in phase 1 gives onProgress.
     * State 3 gives CONNECTED_IDLE, then onStatus, with onError between them when the code is
     * nonzero. State 1 gives DISCONNECTED once past phase 0.
     */
    private void notifyStateChange(StateEvent stateEvent) {

        ResultEvent resultEvent = null;
        InitEvent initEvent = null;
        ExecuteEvent executeEvent = null;

        switch (stateEvent.getPhase()) {
            case 0:
                initEvent = (InitEvent) stateEvent;
                break;

            case 1:
                executeEvent = (ExecuteEvent) stateEvent;
                break;

            case 2:
                resultEvent = (ResultEvent) stateEvent;
                break;
        }

        switch (stateEvent.getState()) {
            case 0:
                if (stateEvent.getPhase() == 0) {
                    if (listener != null) listener.onStateChanged(ConnectionState.CONNECTING);
                } else if (resultEvent.getErrorCode() != 0) {
                    if (listener != null) {
                        listener.onError(resultEvent.getErrorCode(), resultEvent.getErrorDetails());
                        listener.onStateChanged(ConnectionState.DISCONNECTED);
                    }
                } else {
                    if (listener != null) listener.onStateChanged(ConnectionState.CONNECTED_IDLE);
                }
                break;

            case 100:
                if (listener != null) listener.onStateChanged(ConnectionState.CONNECTED_WORKING);
                break;

            case 102:
                if (stateEvent.getPhase() == 1) {
                    if (listener != null)
                        listener.onProgress(executeEvent.getAttempt(), executeEvent.getMaxAttempts());
                }
                break;

            case 3:
                if (resultEvent.getErrorCode() == 0) {
                    if (listener != null) {
                        listener.onStateChanged(ConnectionState.CONNECTED_IDLE);
                        listener.onStatus(resultEvent.getErrorCode());
                    }
                } else {
                    if (listener != null) {
                        listener.onStateChanged(ConnectionState.CONNECTED_IDLE);
                        listener.onError(resultEvent.getErrorCode(), resultEvent.getErrorDetails());
                        listener.onStatus(resultEvent.getErrorCode());
                    }
                }
                break;

            case 1:
                if (stateEvent.getPhase() != 0) {
                    if (listener != null) listener.onStateChanged(ConnectionState.DISCONNECTED);
                }
                break;
        }
    }

    /**
     * Appends one line to the HTML log with its tags and to the plain log. When shortLog is true,
     * it also appends to the short log and calls listener.onLog. For example, logLine(false, "RD
     * (3ms) er", "<font color='red'>", "</font>") adds "<font color='red'>RD (3ms) er</font><br
     * />" to the HTML log. Each append copies the whole string built so far.
     */
    private void logLine(boolean shortLog, String data, String tagStart, String tagEnd) {
        Logger.getInstance().log(data);
        Logger.getInstance().log(tagStart);
        Logger.getInstance().log(tagEnd);

        this.fullHtmlLog = this.fullHtmlLog + tagStart + data + tagEnd + "<br />";
        Logger.getInstance().log(this.fullHtmlLog);

        this.fullLog = this.fullLog + data + "\r\n";
        Logger.getInstance().log(this.fullLog);

        if (shortLog) {
            this.shortLog = this.shortLog + data + "\r\n";
            Logger.getInstance().log(this.shortLog);

            if (listener != null) listener.onLog(data);
        }
    }

    /**
     * The three strings are emptied whatever writeLogFile returns, so lines from a failed write
     * are not kept for a later save.
     */
    private void saveLogs() {
        if (this.logDir == null) return;

        this.writeLogFile(logDir, "ShortLog.txt", shortLog);
        this.writeLogFile(logDir, "FullLog.html", fullHtmlLog);
        this.writeLogFile(logDir, "FullLog.txt", fullLog);
        shortLog = "";
        fullHtmlLog = "";
        fullLog = "";
    }

    /**
     * Returns false when external storage is not mounted, the folder cannot be made, or an
     * IOException occurs, and true after a full write. path is joined to the storage root without
     * a separator, so it must begin with one, as logDir does. data is encoded with the platform
     * default charset.
     */
    private boolean writeLogFile(String path, String name, String data) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }

        try {
            File fileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + path);

            if (!fileDir.exists()) {
                if (!fileDir.mkdirs()) {
                    return false;
                }
            }

            File file = new File(fileDir, name);
            if (file.exists()) file.delete();

            // try-with-resources closes the stream even when write throws. The IOException then
            // reaches the catch below.
            try (FileOutputStream stream = new FileOutputStream(file)) {
                stream.write(data.getBytes());
                stream.flush();
            }
            return true;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    // 작업 스레드에서 프로토콜 연결을 시작
    public void start() {
        // Does nothing until init has created the worker. The connect runs on the worker, and its
        // outcome arrives as handler events. protocol is checked when the job runs, as in pause.
        if (worker == null) {
            return;
        }

        Job job = new Job() {
            @Override
            public void execute() {
                if (protocol != null) {
                    protocol.connect();
                }
            }
        };

        worker.submit(job);

    }

    // 작업 스레드와 장치를 해제하고 초기화 이전 상태로 되돌림
    public void stop() {
        // Tears down only after a successful init. Every field that init sets is cleared, so a
        // later init builds a new link, protocol and worker.
        if (!initialized) {
            com.talnevex.android.hi.util.Logger.error("Already Deinited???");
            return;
        }

        // Nulling worker here makes start, pause, the send methods and getLastResponse return
        // early from now on.
        worker.shutdown();
        worker = null;
        device.release();
        protocol = null;
        address = null;
        device = null;

        initialized = false;
    }

    // 작업 스레드에서 프로토콜 연결을 해제
    public void pause() {
        // Like start, this queues its work on the worker, here a disconnect, and returns at once
        // when init has not succeeded.
        if (worker == null) {
            return;
        }

        Job job = new Job() {
            @Override
            public void execute() {

                if (protocol != null) {
                    protocol.disconnect();
                }
            }
        };

        worker.submit(job);
    }

    // 받기전용 명령을 전송하는 메소드
    public void sendRequest(final byte command, final short start, final short pages) {
        // The job sends the packet built here, but reads the settings field when it runs, not
        // when it was queued.
        if (worker == null) {
            return;
        }

        // request is replaced on the calling thread before the job is queued, so getLastResponse
        // switches to this packet straight away.
        final Packet packet = new Packet(command, start, pages);
        request = packet;

        Job job = new Job() {
            @Override
            public void execute() {
                if (protocol != null) {
                    protocol.readData(settings, packet);
                }
            }
        };

        worker.submit(job);
    }

    // 보낼 데이터를 포함한 전송 명령을 전송하는 메소드
    public void sendWriteRequest(final byte command, final boolean select, byte[] data) {
        if (worker == null) {
            return;
        }

        // The job writes the command built here, as sendRequest sends its packet.
        final Command written = new Command(command, select, data);
        writeRequest = written;

        Job job = new Job() {
            @Override
            public void execute() {
                if (protocol != null) {
                    protocol.writeData(settings, written);
                }
            }
        };

        worker.submit(job);
    }

    // 요청한 데이터를 받는 함수
    public byte[] getLastResponse() {
        // Returns null before init, after stop, or before any sendRequest. Otherwise it returns
        // the body of the latest request packet as it stands at the call, without waiting for that
        // packet's job.
        if (worker == null) {
            return null;
        }

        if (request == null) {
            return null;
        }

        return request.getBody();
    }

    // 하단의 init 메소드 이용해서 bluetooth, serial 등 설정하는 함수
    public boolean init(int mode, String address, Context context, boolean logger) {
        // A repeat call after success returns true and ignores the new mode, address, context and
        // logger flag. Call stop first to change them.
        if (initialized) {
            return true;
        }

        this.mode = mode;

        // Mode 0 is classic Bluetooth, 1 Bluetooth LE and 2 USB. Any other value returns false with
        // nothing created.
        switch (mode) {
            case 0:
                device = new BluetoothLink();
                break;

            case 1:
                device = new BleLink();
                break;

            case 2:
                device = new UsbLink();
                break;

            default:
                return false;
        }

        this.address = address;
        // The logger flag turns on the three logs, saved in the app's folder on external storage.
        this.logEnabled = logger;
        this.active = logger;
        this.logDir = logger ? "/HiManager" : null;
        // The protocol is built before the link's init. If device.init fails, device and protocol
        // stay assigned while initialized stays false, and a retry builds new ones.
        this.protocol = new SerialProtocol(this.address, device, logger);

        // protocol event를 받을 핸들러 전달
        if (!device.init(context, handler)) {
            return false;
        }

        // Started only after device.init succeeds. A failed init leaves worker null, so start
        // and send calls then do nothing.
        worker = new WorkerThread();
        worker.begin();

        initialized = true;

        return true;
    }

    /**
     * Null is allowed, since every listener call checks for it.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the whole settings object. Queued jobs that have not yet run use the new values.
     */
    public void setSettings(byte baudIndex, byte slaveAddress, int securityCode, int passCode, boolean quickSync, boolean select, boolean checkFile) {
        this.settings = new LinkSettings(baudIndex, slaveAddress, securityCode, passCode, quickSync, select, checkFile);
    }
}
