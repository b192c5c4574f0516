/*
 * Runs a single session with a vending controller through CardSession: it reads the controller's
 * price lines and saves them as a .pcl document, sends a saved .pcl file back, and compares a file
 * with what the controller reports. create must run once before getInstance. A request sends a
 * CardSession command and sets a pending flag. onStatus then handles the completion by whichever
 * flag is set first, in the order read, sent-check, compare, file-check. Every outcome reaches the
 * UI as an integer message code on the Handler installed by setCallback.
 */
package com.talnevex.android.hi.pricecloning;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.talnevex.android.hi.locations.LocationRepository;
import com.talnevex.android.hi.locations.Machine;
import com.talnevex.android.hi.event.connection.ConnectionStateEvent;
import com.talnevex.android.hi.util.DocumentManager;
import com.talnevex.android.hi.util.FileUtils;
import com.talnevex.android.hi.util.MachineSerial;
import com.talnevex.android.hi.util.SettingsStore;

import app.comm.session.CardSession;
import app.comm.session.ConnectionState;
import app.comm.session.Listener;
import app.model.Disconnected;

import de.greenrobot.event.EventBus;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Receives CardSession callbacks (onStatus, onStateChanged, onError) as its Listener, and receives
 * Disconnected events through EventBus via onEvent.
 */
public class PriceCloningManager implements Listener {
    /**
     * Assigned only by create; getInstance throws while it is still null.
     */
    private static PriceCloningManager instance;
    private Context context;
    private Handler handler;
    /**
     * Parsed from the ID7 line of the latest controller response; null until the first response,
     * and null again if a response has no ID7 line.
     */
    private MachineSerial controllerInfo;
    private boolean connected;
    /**
     * These pending flags tell onStatus which request a status-0 completion belongs to; clearFlags
     * resets all of them together.
     */
    private boolean pendingPriceRead = false;
    private boolean includeLinkedPrices = false;
    private int lineCount = 0;
    private boolean nonStandardFlag = false;
    private boolean hasCheckCode = false;
    private boolean checkSent = false;
    private boolean delayedCheck = false;
    private boolean awaitingResponse = false;
    private boolean pendingFileCheck = false;
    private Uri fileUri = null;
    /**
     * Monitor shared by the timeout thread in startPriceLineCheck and the compare branch of
     * onStatus, which clears awaitingResponse and notifies under it.
     */
    private final Object lock = new Object();
    /**
     * Filtered text of the file being compared: set by verifyAndSendCheck for a delayed check or
     * by onStatus after setFileUri, then read by scheduleCheck and compareLines.
     */
    private String priceLineText = null;
    private boolean pendingConnect = false;
    /**
     * Fixed width that filterPriceLines pads or cuts every kept PC1 label to.
     */
    private int lineWidth = 8;
    /**
     * A PC1 line whose label starts with any of these is removed by filterPriceLines.
     */
    private String[] prefixes = new String[]{"LINEA PREZZO ", "PRICE LINE ", "LIGNE PRIX ", "LINEA PRECIO ", "PREISLEITUNG "};
    /**
     * Package-visible pair set by setFileUri; the compare branch of onStatus consumes them once
     * the controller responds.
     */
    boolean pendingFileRead = false;
    Uri selectedFileUri = null;

    /**
     * Private so that instances come only from create, which also supplies the context.
     */
    private PriceCloningManager() {
        this.controllerInfo = null;
        this.connected = false;
        EventBus.getDefault().register(this);
        CardSession.getInstance().setListener(this);
    }

    public static PriceCloningManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Not created");
        } else {
            return instance;
        }
    }

    /**
     * Clears connected and all pending flags but keeps controllerInfo and priceLineText; the
     * ConnectionStateEvent lets EventBus subscribers refresh.
     */
    private void resetSession() {
        this.connected = false;
        this.clearFlags();
        EventBus.getDefault().post(new ConnectionStateEvent());
    }

    /**
     * Second half of requestFileCheck, run once the controller ID is known. It reads the file at
     * fileUri, takes the model from its "<name>" trailer and filters it. If the model differs from
     * the connected controller it posts 206 with the list [10] and sends nothing. Otherwise it
     * sends the filtered bytes under listNumbers[3] and sets checkSent, so that the next status-0
     * completion goes to the check branch of onStatus.
     */
    private void verifyAndSendCheck() {
        byte[] rawFile = FileUtils.readUriBytes(this.context, this.fileUri);
        MachineSerial.Model fileController = this.detectControllerType(rawFile);
        byte[] newFile = this.filterPriceLines(rawFile);
        // Kept only for a delayed check, because scheduleCheck sizes its delay from this text and
        // compareLines later compares the controller's lines against it.
        if (this.delayedCheck) {
            this.priceLineText = new String(newFile);
        }

        if (this.controllerInfo.getModel() != fileController) {
            ArrayList param = new ArrayList();
            param.add(10);
            this.postMessage(206, param);
            this.awaitingResponse = false;
        } else {
            CardSession.getInstance().sendData(CardSession.listNumbers[3], newFile);
            this.checkSent = true;
            this.postEvent(203);
        }
    }

    /**
     * connected, controllerInfo, priceLineText, selectedFileUri and the line counters are left as
     * they are.
     */
    private void clearFlags() {
        this.pendingPriceRead = false;
        this.includeLinkedPrices = false;
        this.checkSent = false;
        this.delayedCheck = false;
        this.awaitingResponse = false;
        this.pendingFileRead = false;
        this.pendingConnect = false;
        this.pendingFileCheck = false;
        this.fileUri = null;
    }

    /**
     * Splits on CRLF and rebuilds the text with each kept line ending in CRLF. A non-PC1 line is
     * kept unless it starts with "<", so the saved file-name trailer is dropped. A PC1 line is
     * rebuilt from its first four star-separated fields, so a line with fewer than four throws
     * ArrayIndexOutOfBoundsException and any later fields are lost. The label in the fourth field
     * is normalized to lineWidth: "COFFEE" gains two spaces to become "COFFEE  ", and "CAPPUCCINO"
     * is cut to "CAPPUCCI".
     */
    private byte[] filterPriceLines(byte[] file) {
        String rawData = new String(file);
        String[] lines = rawData.split("\\r\\n");
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < lines.length; ++i) {
            if (lines[i].startsWith("PC1")) {
                String[] fields = lines[i].split("\\*");
                String data = fields[3];
                int prefixIndex = 0;

                boolean keep;
                // keep stays true only when the label matches none of the prefixes, and
                // only those PC1 lines are kept.
                for (keep = true; prefixIndex < this.prefixes.length; ++prefixIndex) {
                    if (data.startsWith(this.prefixes[prefixIndex])) {
                        keep = false;
                        break;
                    }
                }

                if (keep) {
                    int length = data.length();
                    if (length < this.lineWidth) {
                        for (int d = 0; d < this.lineWidth - length; ++d) {
                            data = data + " ";
                        }
                    } else {
                        data = data.substring(0, this.lineWidth);
                    }

                    sb.append(fields[0] + "*" + fields[1] + "*" + fields[2] + "*" + data + "\r\n");
                }
            } else if (!lines[i].startsWith("<")) {
                sb.append(lines[i] + "\r\n");
            }
        }

        // Uses the platform default charset, as the String constructor above does.
        return sb.toString().getBytes();
    }

    private void postEvent(int event) {
        this.postMessage(event, null);
    }

    /**
     * Does nothing while no callback is installed; a non-null data value travels as the Message's
     * obj.
     */
    private void postMessage(int event, Object data) {
        if (this.handler != null) {
            if (data != null) {
                this.handler.obtainMessage(event, data).sendToTarget();
            } else {
                this.handler.obtainMessage(event).sendToTarget();
            }
        }

    }

    /**
     * May run only once; a second call throws IllegalStateException. The stored context is used
     * later for file reads, settings and CardSession.init.
     */
    public static void create(Context context) {
        if (instance != null) {
            throw new IllegalStateException("Already Create");
        } else {
            instance = new PriceCloningManager();
            instance.context = context;
        }
    }

    @Override
    public void onLog(String message) {
    }

    @Override
    public void onProgress(int currentStep, int totalSteps) {
        Log.v("DDCMPManager: ", "OnExchangingDataProgress: " + currentStep + " - " + totalSteps);
    }

    @Override
    public void onResult(int resultCode) {
    }

    /**
     * The error code is boxed and sent as obj with message 98, the same code used for local
     * failures such as file-write errors.
     */
    @Override
    public void onError(int errorCode, String[] errorStrings) {
        Log.e("DDCMPManager: ", "OnError: error: " + errorCode);

        for(int index = 0; index < errorStrings.length; ++index) {
            Log.e("DDCMPManager: ", "OnError: error: " + errorStrings[index]);
        }

        this.postMessage(98, errorCode);
    }

    /**
     * Only these two states are acted on. A disconnect stops the session, resets local state and
     * then posts 101, so the UI sees flags already cleared.
     */
    @Override
    public void onStateChanged(ConnectionState state) {
        if (state == ConnectionState.CONNECTED_IDLE) {
            Log.v("DDCMPManager: ", "OnStateChanged: connected");
            this.connected = true;
            this.postEvent(100);
        } else if (state == ConnectionState.DISCONNECTED) {
            Log.v("DDCMPManager: ", "OnStateChanged: disconnected");
            this.abortConnection();
            this.resetSession();
            this.postEvent(101);
        }

    }

    /**
     * Keeps the result list free of duplicates, so the order of first addition is preserved; codes
     * 9 and 4, for example, can both be reached in one comparison.
     */
    private void addCode(ArrayList<Integer> list, int code) {
        if (!list.contains(code)) {
            list.add(code);
        }

    }

    /**
     * Sends the same read command as requestPriceLines, but sets awaitingResponse so the compare
     * branch of onStatus handles the reply, and posts 205. The background thread waits on lock; if
     * onStatus clears the flag first, the thread finds it false and posts nothing. Otherwise it
     * posts 207 after the wait ends.
     */
    private void startPriceLineCheck() {
        CardSession.getInstance().sendCommand(CardSession.listNumbers[1]);
        this.awaitingResponse = true;
        this.postEvent(205);
        // Gives up after 45 s without a response
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The flag is tested while holding the same monitor onStatus uses to clear it,
                    // so only one side can claim the response.
                    synchronized(lock) {
                        lock.wait(45000L);

                        if (awaitingResponse) {
                            awaitingResponse = false;
                            postEvent(207);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        });
        t.start();
    }

    /**
     * Does nothing unless delayedCheck was requested. The no-argument Handler binds to the calling
     * thread's Looper. Worked example: priceLineText of 1300 characters gives 1300/13 = 100, plus
     * 150 = 250, then 250*20 + 1000 = 6000 ms before the controller is read again.
     */
    private void scheduleCheck() {
        if (this.delayedCheck) {
            // Delay grows with the size of the sent price lines
            int length = this.priceLineText.length() / 13 + 150;
            int delay = length * 20 + 1000;
            Log.v("DDCMPManager: ", "Check delayed by " + delay + "ms");
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startPriceLineCheck();
                }
            }, delay);
        }

    }

    /**
     * out is the file text and in is the controller text, both already filtered. Each side is
     * bucketed into LC1 lines of type 0–4, LC1 lines of type 8 and PC1 lines, with the type parsed
     * from the second field. The buckets are compared in that order, and list order matters. Many
     * mismatches return at once with a single code, while others add a code and move on to the
     * next stage. An empty result means no difference was found; models outside the four handled
     * ones yield 14.
     */
    private ArrayList<Integer> compareLines(String out, String in) {
        String[] outLines = out.split("\\r\\n");
        String[] inLines = in.split("\\r\\n");
        ArrayList<String> outPAx = new ArrayList();
        ArrayList<String> outPA8 = new ArrayList();
        ArrayList<String> outPC1 = new ArrayList();

        int lineIndex;
        for(lineIndex = 0; lineIndex < outLines.length; ++lineIndex) {
            if (outLines[lineIndex].startsWith("LC1")) {
                int lineType = Integer.parseInt(outLines[lineIndex].split("\\*")[1]);
                if (lineType >= 0 && lineType <= 4) {
                    outPAx.add(outLines[lineIndex]);
                } else if (lineType == 8) {
                    outPA8.add(outLines[lineIndex]);
                }
            } else if (outLines[lineIndex].startsWith("PC1")) {
                outPC1.add(outLines[lineIndex]);
            }
        }

        ArrayList<String> inPAx = new ArrayList();
        ArrayList<String> inPA8 = new ArrayList();
        ArrayList<String> inPC1 = new ArrayList();

        int i;
        for(i = 0; i < inLines.length; ++i) {
            if (inLines[i].startsWith("LC1")) {
                int lineType = Integer.parseInt(inLines[i].split("\\*")[1]);
                if (lineType >= 0 && lineType <= 4) {
                    inPAx.add(inLines[i]);
                } else if (lineType == 8) {
                    inPA8.add(inLines[i]);
                }
            } else if (inLines[i].startsWith("PC1")) {
                inPC1.add(inLines[i]);
            }
        }

        ArrayList<Integer> codes = new ArrayList();
        // For the MDB and Light models, both sides having no type 0–4 lines falls out of the
        // switch with no code and continues to the type 8 stage.
        if (outPAx.size() == 0) {
            switch(this.controllerInfo.getModel()) {
                case HI_PLATINUM_EXE:
                    this.addCode(codes, 1);
                    return codes;
                case HI_PLATINUM_MDB:
                case HI_PLATINUM_MDB_STD:
                case HI_LIGHT:
                    if (inPAx.size() == 0) {
                        break;
                    }

                    this.addCode(codes, 1);
                    return codes;
                default:
                    this.addCode(codes, 14);
                    return codes;
            }
        } else if (inPAx.size() == 0) {
            switch(this.controllerInfo.getModel()) {
                case HI_PLATINUM_EXE:
                    this.addCode(codes, 1);
                    return codes;
                case HI_PLATINUM_MDB:
                case HI_PLATINUM_MDB_STD:
                case HI_LIGHT:
                    this.addCode(codes, 9);
                    break;
                default:
                    this.addCode(codes, 14);
                    return codes;
            }
        } else {
            if (outPAx.size() != inPAx.size()) {
                this.addCode(codes, 1);
                return codes;
            }

            for(i = 0; i < outPAx.size(); ++i) {
                if (!outPAx.get(i).equals(inPAx.get(i))) {
                    this.addCode(codes, 1);
                    return codes;
                }
            }
        }

        // The file lacks type 8 lines but the controller has some. This returns 3 when the
        // controller also has type 0–4 lines; otherwise it adds 9 and 4.
        if (outPA8.size() == 0) {
            if (inPA8.size() != 0) {
                if (inPAx.size() != 0) {
                    this.addCode(codes, 3);
                    return codes;
                }

                this.addCode(codes, 9);
                this.addCode(codes, 4);
            }
        } else if (inPA8.size() == 0) {
            switch(this.controllerInfo.getModel()) {
                case HI_PLATINUM_EXE:
                    this.addCode(codes, 5);
                    break;
                case HI_PLATINUM_MDB:
                case HI_PLATINUM_MDB_STD:
                case HI_LIGHT:
                    if (inPAx.size() == 0) {
                        this.addCode(codes, 9);
                        this.addCode(codes, 5);
                        break;
                    }

                    this.addCode(codes, 3);
                    return codes;
                default:
                    this.addCode(codes, 14);
                    return codes;
            }
        } else {
            if (outPA8.size() != inPA8.size()) {
                this.addCode(codes, 3);
                return codes;
            }

            for(i = 0; i < outPA8.size(); ++i) {
                if (!outPA8.get(i).equals(inPA8.get(i))) {
                    this.addCode(codes, 3);
                    return codes;
                }
            }
        }

        // Example: an MDB file whose PC1 lines meet a controller with no PC1 lines adds 9, and the
        // method returns with any codes gathered earlier.
        if (outPC1.size() == 0) {
            if (inPC1.size() != 0) {
                this.addCode(codes, 8);
            }
        } else if (inPC1.size() == 0) {
            this.addCode(codes, 9);
        } else {
            if (outPC1.size() != inPC1.size()) {
                this.addCode(codes, 7);
                return codes;
            }

            for(i = 0; i < outPC1.size(); ++i) {
                String[] outFields;
                String[] inFields;
                switch(this.controllerInfo.getModel()) {
                    case HI_PLATINUM_EXE:
                        if (!outPC1.get(i).equals(inPC1.get(i))) {
                            this.addCode(codes, 7);
                            return codes;
                        }
                        break;
                    case HI_PLATINUM_MDB:
                    case HI_PLATINUM_MDB_STD:
                    case HI_LIGHT:
                        outFields = outPC1.get(i).split("\\*");
                        inFields = inPC1.get(i).split("\\*");
                        // For these models the third field is not compared, so two PC1 lines that
                        // differ only there count as equal; a different field count does count as
                        // a mismatch.
                        if (outFields.length != inFields.length || !outFields[0].equals(inFields[0]) || !outFields[1].equals(inFields[1]) || !outFields[3].equals(inFields[3])) {
                            this.addCode(codes, 7);
                            return codes;
                        }
                        break;
                    default:
                        this.addCode(codes, 14);
                        return codes;
                }
            }
        }

        return codes;
    }

    /**
     * all=false, so PA lines are converted only when includeLinkedPrices was set by
     * requestPriceLinesFiltered.
     */
    private byte[] convertForSave(byte[] file) {
        return this.convertFile(file, false);
    }

    /**
     * Copies the first two lines unchanged, then converts lines from index 2 up to the
     * fourth-from-last. LA lines become LC and PA1 lines become PC1; everything else is dropped.
     * The two lines before the last are replaced by a fixed G85 line and an SE line counting the
     * converted lines plus one, so three converted lines give "SE*4*0001". The original last line
     * closes the output. Converting also updates lineCount, nonStandardFlag and hasCheckCode,
     * which the read branch of onStatus resets beforehand.
     */
    private byte[] convertFile(byte[] file, boolean all) {
        String rawData = new String(file);
        String[] lines = rawData.split("\\r\\n");
        StringBuilder sb = new StringBuilder();
        int numberOfLines = 0;
        sb.append(lines[0] + "\r\n");
        sb.append(lines[1] + "\r\n");

        for(int i = 2; i < lines.length - 3; ++i) {
            String line;
            if (lines[i].startsWith("LA")) {
                line = this.convertLineA(lines[i]);
                if (line == null) {
                    continue;
                }

                sb.append(line);
            } else if (lines[i].startsWith("PA") && (this.includeLinkedPrices || all)) {
                line = this.convertLinePA(lines[i]);
                if (line == null) {
                    continue;
                }

                sb.append(line);
            } else {
                continue;
            }

            ++numberOfLines;
        }

        sb.append("G85*0000\r\n");
        sb.append("SE*" + (numberOfLines + 1) + "*0001\r\n");
        sb.append(lines[lines.length - 1] + "\r\n");
        return sb.toString().getBytes();
    }

    /**
     * Only types 0–4 and 8 survive, cut to their first four fields, with the first "LA" of the tag
     * replaced so "LA1" becomes "LC1". Type 1 lines (Platinum models) or type 4 lines (Light) are
     * counted for the "L<n>" part of the saved file name, and a type 8 line leads to the "_CC"
     * suffix.
     */
    private String convertLineA(String line) {
        String[] fields = line.split("\\*");
        int lineType = Integer.parseInt(fields[1]);
        if ((lineType < 0 || lineType > 4) && lineType != 8) {
            return null;
        } else {
            String out = fields[0].replaceFirst("LA", "LC") + "*";
            out = out + fields[1] + "*";
            out = out + fields[2] + "*";
            out = out + fields[3];
            out = out + "\r\n";
            switch(this.controllerInfo.getModel()) {
                case HI_PLATINUM_EXE:
                case HI_PLATINUM_MDB:
                case HI_PLATINUM_MDB_STD:
                    if (lineType == 1) {
                        ++this.lineCount;
                    }
                    break;
                case HI_LIGHT:
                    if (lineType == 4) {
                        ++this.lineCount;
                    }
            }

            if (lineType == 8) {
                this.hasCheckCode = true;
            }

            return out;
        }
    }

    /**
     * Only a "PA1" tag is converted; any other PA line returns null and is skipped. A converted
     * line leads to the "_NS" suffix.
     */
    private String convertLinePA(String line) {
        String[] fields = line.split("\\*");
        if (!fields[0].equals("PA1")) {
            return null;
        } else {
            String out = fields[0].replaceFirst("PA", "PC") + "*";
            out = out + fields[1] + "*";
            out = out + fields[2] + "*";
            out = out + fields[3];
            out = out + "\r\n";
            this.nonStandardFlag = true;
            return out;
        }
    }

    private void abortConnection() {
        CardSession.getInstance().stop();
    }

    /**
     * Only status 0 (completion) and 122 are acted on. For status 0 the branches are tried in a
     * fixed order and only the first set flag is served, so overlapping requests are not queued.
     */
    @Override
    public void onStatus(int status) {
        Log.d("DDCMPManager: ", "OnCommandCompleted: command status: " + status);
        byte[] encodedFile;
        byte[] fileData;
        if (status == 0) {
            // Handles the reply to requestPriceLines. A response without an ID7 line leaves
            // controllerInfo null; the getModel call then throws inside the try and is reported as
            // 98 with 12. A model outside the four handled ones posts 98 with 11 and writes
            // nothing.
            if (this.pendingPriceRead) {
                this.pendingPriceRead = false;
                encodedFile = CardSession.getInstance().getResponse();
                if (encodedFile != null) {
                    this.controllerInfo = this.parseControllerInfo(encodedFile);
                    this.postEvent(201);
                    this.lineCount = 0;
                    this.nonStandardFlag = false;
                    this.hasCheckCode = false;
                    fileData = this.convertForSave(encodedFile);
                    fileData = this.filterPriceLines(fileData);
                    DocumentFile folder = null;

                    try {
                        String filePrefix = "";
                        if (this.controllerInfo.getModel() == MachineSerial.Model.HI_PLATINUM_EXE) {
                            folder = DocumentManager.getInstance().getPricesExeFolder();
                            filePrefix = "Hi!_EXE_";
                        } else if (this.controllerInfo.getModel() == MachineSerial.Model.HI_PLATINUM_MDB) {
                            folder = DocumentManager.getInstance().getPricesMdbFolder();
                            filePrefix = "Hi!_MDB_";
                        } else if (this.controllerInfo.getModel() == MachineSerial.Model.HI_PLATINUM_MDB_STD) {
                            folder = DocumentManager.getInstance().getPricesMdbFolder();
                            filePrefix = "Hi!_MDBS_";
                        } else if (this.controllerInfo.getModel() == MachineSerial.Model.HI_LIGHT) {
                            folder = DocumentManager.getInstance().getPricesLightFolder();
                            filePrefix = "Hi!_LIGHT_";
                        }

                        if (filePrefix.length() > 0) {
                            // For example, an MDB reply with 12 type 1 lines and a PA1 line but no
                            // type 8 line is saved as "Hi!_MDB_" plus the yyyyMMdd_HHmmss_
                            // timestamp and "L12_NS.pcl".
                            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss_", Locale.getDefault());
                            String date = df.format(new Date());
                            String fileName = filePrefix + date;
                            fileName = fileName + "L" + this.lineCount;
                            fileName = this.nonStandardFlag ? fileName + "_NS" : fileName;
                            fileName = this.hasCheckCode ? fileName + "_CC" : fileName;
                            fileName = fileName + ".pcl";
                            // Appended without a trailing CRLF, so it is the last line of the
                            // file. detectControllerType reads the model from it, and
                            // filterPriceLines drops it because it starts with "<".
                            String terminator = "<" + this.fileNameOf(fileName) + ">";
                            try (OutputStream output = DocumentManager.getInstance().openOutputStream(folder, fileName)) {
                                output.write(fileData, 0, fileData.length);
                                output.write(terminator.getBytes(), 0, terminator.getBytes().length);
                                output.flush();
                            }
                            this.postEvent(202);
                        } else {
                            this.postMessage(98, 11);
                        }
                    } catch (Exception e) {
                        Log.e("DDCMPManager: ", "OnCommandCompleted: error while writing the file: " + e.getMessage());
                        this.postMessage(98, 12);
                    }
                } else {
                    this.postMessage(98, 12);
                }
            } else if (this.checkSent) {
                this.checkSent = false;
                this.postEvent(204);
                this.scheduleCheck();
            } else if (this.awaitingResponse) {
                synchronized(this.lock) {
                    this.awaitingResponse = false;
                    this.lock.notifyAll();
                }

                encodedFile = CardSession.getInstance().getResponse();
                if (encodedFile != null) {
                    this.controllerInfo = this.parseControllerInfo(encodedFile);
                    if (this.pendingFileRead) {
                        this.pendingFileRead = false;
                        fileData = FileUtils.readUriBytes(this.context, this.selectedFileUri);
                        MachineSerial.Model fileModel = this.detectControllerType(fileData);
                        byte[] filteredFile = this.filterPriceLines(fileData);
                        this.priceLineText = new String(filteredFile);
                        if (this.controllerInfo.getModel() != fileModel) {
                            ArrayList<Integer> diffFile = new ArrayList();
                            diffFile.add(10);
                            this.postMessage(206, diffFile);
                            this.awaitingResponse = false;
                            return;
                        }
                    }

                    // all=true converts the controller's PA1 lines whatever includeLinkedPrices
                    // says, so linked prices are always part of the comparison.
                    fileData = this.convertFile(encodedFile, true);
                    fileData = this.filterPriceLines(fileData);
                    String diffMachine = new String(fileData);
                    this.postMessage(206, this.compareLines(this.priceLineText, diffMachine));
                } else {
                    this.postMessage(98, 13);
                }
            } else if (this.pendingFileCheck) {
                this.pendingFileCheck = false;
                encodedFile = CardSession.getInstance().getResponse();
                this.controllerInfo = this.parseControllerInfo(encodedFile);
                if (this.isSupported(this.controllerInfo)) {
                    this.verifyAndSendCheck();
                } else {
                    this.postEvent(209);
                }
            }
        } else if (status == 122) {
            this.clearFlags();
            this.postEvent(102);
        }

    }

    /**
     * Reads the last CRLF-separated line as the "<name>" trailer written when saving and strips
     * its first and last characters. An unrecognized prefix returns Model.NONE.
     */
    public MachineSerial.Model detectControllerType(byte[] file) {
        String rawData = new String(file);
        String[] lines = rawData.split("\\r\\n");
        String serial = lines[lines.length - 1];
        serial = serial.substring(1, serial.length() - 1);
        if (serial.startsWith("Hi!_EXE_")) {
            return MachineSerial.Model.HI_PLATINUM_EXE;
        } else if (serial.startsWith("Hi!_MDBS_")) {
            return MachineSerial.Model.HI_PLATINUM_MDB_STD;
        } else if (serial.startsWith("Hi!_MDB_")) {
            return MachineSerial.Model.HI_PLATINUM_MDB;
        } else {
            return serial.startsWith("Hi!_LIGHT_") ? MachineSerial.Model.HI_LIGHT : MachineSerial.Model.NONE;
        }
    }

    /**
     * The read branch of onStatus saves the reply. includeLinkedPrices keeps whatever value it
     * last had until clearFlags resets it.
     */
    public void requestPriceLines() {
        CardSession.getInstance().sendCommand(CardSession.listNumbers[1]);
        this.pendingPriceRead = true;
        this.postEvent(200);
    }

    public void requestPriceLinesFiltered(boolean includeLinkedPrices) {
        this.includeLinkedPrices = includeLinkedPrices;
        this.requestPriceLines();
    }

    public boolean isConnected() {
        return this.connected;
    }

    /**
     * Each model needs a minimum firmware: EXE and MDB need number 17 with revision at least 2, or
     * number 18 and up. MDB_STD needs 17 with revision at least 52, or 18 and up. Light needs 21
     * with revision at least 91, or 22 and up. For example, EXE 17 revision 1 is rejected, while
     * EXE 18 revision 0 is accepted.
     */
    public boolean isSupported(MachineSerial controllerInfo) {
        boolean supportedEXE = controllerInfo.getModel() == MachineSerial.Model.HI_PLATINUM_EXE && (controllerInfo.getModelNumber() >= 17 && controllerInfo.getRevision() >= 2 || controllerInfo.getModelNumber() >= 18);
        boolean supportedMDB = controllerInfo.getModel() == MachineSerial.Model.HI_PLATINUM_MDB && (controllerInfo.getModelNumber() >= 17 && controllerInfo.getRevision() >= 2 || controllerInfo.getModelNumber() >= 18);
        boolean supportedMDBS = controllerInfo.getModel() == MachineSerial.Model.HI_PLATINUM_MDB_STD && (controllerInfo.getModelNumber() >= 17 && controllerInfo.getRevision() >= 52 || controllerInfo.getModelNumber() >= 18);
        boolean supportedLIGHT = controllerInfo.getModel() == MachineSerial.Model.HI_LIGHT && (controllerInfo.getModelNumber() >= 21 && controllerInfo.getRevision() >= 91 || controllerInfo.getModelNumber() >= 22);
        return supportedEXE || supportedMDB || supportedMDBS || supportedLIGHT;
    }

    /**
     * The Handler binds to the calling thread's Looper; passing null stops all result messages.
     */
    public void setCallback(Handler.Callback cb) {
        if (cb == null) {
            this.handler = null;
        } else {
            this.handler = new Handler(cb);
        }

    }

    /**
     * Starts by reading the controller ID; the pendingFileCheck branch of onStatus then checks
     * support and calls verifyAndSendCheck. With delayedCheck set, a comparison against the
     * controller follows once the data is accepted.
     */
    public void requestFileCheck(Uri fileUri, boolean delayedCheck) {
        this.fileUri = fileUri;
        this.delayedCheck = delayedCheck;
        CardSession.getInstance().sendCommand(CardSession.listNumbers[1]);
        this.pendingFileCheck = true;
        this.postEvent(208);
    }

    /**
     * Compare-only path: the file is read only after the controller answers, in the
     * awaitingResponse branch of onStatus, under the 45 s timeout.
     */
    public void setFileUri(Uri fileUri) {
        this.selectedFileUri = fileUri;
        this.pendingFileRead = true;
        this.startPriceLineCheck();
    }

    /**
     * Acts only while requestConnect's pendingConnect is set. It applies the stored link settings
     * and calls start after one second. The flag is cleared in every case, so later Disconnected
     * events do not reconnect.
     */
    public void onEvent(Disconnected event) {
        Handler h;
        if (this.pendingConnect) {
            SettingsStore settings = new SettingsStore(this.context);
            CardSession.getInstance().setSettings(settings.getBaudRate(), (byte)1, settings.getSecurityCode(), settings.getPassCode(), settings.isPhysicalComm(), settings.isSelectFlag(), true);
            h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.v("DDCMPManager: ", "Calling connect...");
                    CardSession.getInstance().start();
                }
            }, 1000L);
        }

        this.pendingConnect = false;
    }

    /**
     * Returns a MachineSerial built from the seventh star-separated field of the first ID7 line,
     * or null when no line starts with ID7.
     */
    public MachineSerial parseControllerInfo(byte[] file) {
        String rawData = new String(file);
        String[] lines = rawData.split("\\r\\n");

        for(int i = 0; i < lines.length; ++i) {
            if (lines[i].startsWith("ID7")) {
                String[] fields = lines[i].split("\\*");
                return new MachineSerial(fields[6]);
            }
        }

        return null;
    }

    /**
     * Returns the text after the last slash, or the whole string when there is none.
     */
    public String fileNameOf(String fileName) {
        int nameStartIndex = fileName.lastIndexOf("/") + 1;
        return fileName.substring(nameStartIndex);
    }

    /**
     * Posts 100 at once if already connected, or 99 if the location repository is inactive. An
     * active repository without a machine posts nothing. Otherwise the session is only initialized
     * here, and the start happens in onEvent when a Disconnected event arrives with pendingConnect
     * set.
     */
    public void requestConnect() {
        if (!this.connected) {
            if (LocationRepository.getInstance().isActive()) {
                Machine machine = LocationRepository.getInstance().getMachine();
                if (machine != null) {
                    CardSession.getInstance().init(0, machine.getAddress(), this.context, true);
                    this.pendingConnect = true;
                    LocationRepository.getInstance().setPaused(false);
                }
            } else {
                this.postEvent(99);
            }
        } else {
            this.postEvent(100);
        }

    }

    /**
     * When connected, the session is only paused; otherwise local state is reset and
     * ConnectionStateEvent is posted without touching CardSession.
     */
    public void disconnectOrReset() {
        if (this.connected) {
            CardSession.getInstance().pause();
        } else {
            this.resetSession();
        }

    }
}
