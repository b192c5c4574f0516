/*
 * Shows the detail screen for one menu function and turns its actions into machine operations. The
 * function's code, read from the arguments, picks a panel of files, such as audit, firmware,
 * setup, price-cloning or configuration folders. List clicks, context-menu items and the action
 * button open dialogs whose answers come back to onPositiveClick, onNegativeClick, onNeutralClick
 * and onCancelled. Work starts by posting commands on EventBus or by calling PriceCloningManager,
 * and progress returns either as EventBus events, handled only between onResume and onPause, or as
 * Handler messages, both of which update the current dialog. Configuration functions read the
 * machine's element tree one section at a time on a background thread that shares static queue
 * state with onEvent(Frame), compare it with a file, and then write the pending parameters one by
 * one.
 */
package com.talnevex.android.hi;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import androidx.documentfile.provider.DocumentFile;

import com.talnevex.android.hi.adapter.FileNameAdapter;
import com.talnevex.android.hi.breasyconfiguration.BreasyConfigCodec;
import com.talnevex.android.hi.breasyconfiguration.BreasyHost;
import com.talnevex.android.hi.menu.MenuEntry;
import com.talnevex.android.hi.menu.TreeNode;
import com.talnevex.android.hi.dialog.ButtonDialogFragment;
import com.talnevex.android.hi.dialog.ConfigurationDialog;
import com.talnevex.android.hi.dialog.DialogFactory;
import com.talnevex.android.hi.dialog.FileActionDialog;
import com.talnevex.android.hi.dialog.ProgressDialogFragment;
import com.talnevex.android.hi.element.Element;
import com.talnevex.android.hi.element.ElementList;
import com.talnevex.android.hi.locations.LocationRepository;
import com.talnevex.android.hi.pricecloning.PriceCloningManager;
import com.talnevex.android.hi.protocol.events.AttachmentUriHolder;
import com.talnevex.android.hi.protocol.events.CodeHolder;
import com.talnevex.android.hi.protocol.commands.CollectTransactionsCommand;
import com.talnevex.android.hi.protocol.commands.EndSessionCommand;
import com.talnevex.android.hi.protocol.commands.ReadAuditCommand;
import com.talnevex.android.hi.protocol.commands.ReadStatisticsCommand;
import com.talnevex.android.hi.protocol.commands.ReadBridgeCommand;
import com.talnevex.android.hi.protocol.commands.ResetProtocolCommand;
import com.talnevex.android.hi.protocol.events.UriHolder;
import com.talnevex.android.hi.protocol.ResponseMessages;
import com.talnevex.android.hi.protocol.model.CommandData;
import com.talnevex.android.hi.protocol.model.Flag;
import com.talnevex.android.hi.protocol.model.Frame;
import com.talnevex.android.hi.protocol.model.Pair;
import com.talnevex.android.hi.protocol.model.SectionWritten;
import com.talnevex.android.hi.protocol.model.PacketReceived;
import com.talnevex.android.hi.protocol.model.StatusPoll;
import com.talnevex.android.hi.protocol.model.UriEntry;
import com.talnevex.android.hi.protocol.model.Value;
import com.talnevex.android.hi.util.DocumentManager;
import com.talnevex.android.hi.util.FileUtils;
import com.talnevex.android.hi.util.Logger;
import com.talnevex.android.hi.util.MachineSerial;
import com.talnevex.android.hi.util.MenuVisibility;

import com.device.bluetooth.connection.ConnectionManager;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The dialog callbacks further down (onPositiveClick, onNeutralClick, onNegativeClick and
 * onCancelled) arrive through these interfaces, from the dialogs that are given this fragment as
 * their target with setTargetFragment before they are shown.
 */
public class FunctionDetailsFragment extends Fragment implements ProgressDialogFragment.DialogListener,
        ButtonDialogFragment.ActionListener, ConfigurationDialog.ConfigurationListener {

    /**
     * Set once in onCreate from the "function" argument. Nearly every branch in this class keys
     * off its code through matchesCode or getCode, so it must be non-null before any view is
     * bound.
     */
    MenuEntry function;
    private CheckBox selectionCheckBox;
    private ImageView iconView;
    private AppCompatButton actionButton;
    private TextView hintText;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView instructionText;
    private ListView listView;
    /**
     * Rebuilt by setFileAdapter each time a panel is shown, so list clicks, context-menu actions
     * and refreshFileList all resolve names against the folder of the panel currently on screen.
     */
    private FileNameAdapter fileAdapter;
    /**
     * The three dialog fields hold at most one dialog of each kind. dismissDialogs closes and
     * nulls all of them, and the setDialog helpers update whichever message or progress dialog is
     * still held.
     */
    private ButtonDialogFragment messageDialog;
    private ProgressDialogFragment progressDialog;
    private ConfigurationDialog confirmDialog;
    /**
     * Assigned in onAttach only when the hosting activity implements FunctionListener, so it stays
     * null otherwise; most calls check it first.
     */
    private FunctionListener listener;
    /**
     * Set when a list row is clicked. It is read later by the dialog answers in onPositiveClick,
     * by checkConfiguration, which parses this file, and by writeNextParam's final comparison.
     * onNegativeClick clears it.
     */
    private Uri selectedUri;
    /**
     * Section-reading state is static, so every instance of this fragment shares it. The queue's
     * head is the section being read: readSections seeds it with the root, onEvent(Frame) appends
     * remote children and drops the head, and the reading thread stops once the queue is empty.
     */
    private static ArrayList<TreeNode<Element>> readQueue = new ArrayList<>();
    /**
     * The node whose children the next Frame fills. The reading thread sets it to the queue's head
     * just before posting the request for that section.
     */
    private static TreeNode<Element> currentSection = null;
    /**
     * True while a request for the queue's head is outstanding. The reading thread posts a new
     * request only when it is false, and onEvent(Frame) clears it, so requests go out one at a
     * time. It is volatile because it is written on one thread and polled on another.
     */
    private static volatile boolean sectionRequested = false;
    /**
     * Ends the reading loop and keeps its callback from running. readSections clears it;
     * onDestroy, dialog code 102011 and four of the cancel codes in onCancelled set it.
     */
    private static volatile boolean cancelled = false;
    /**
     * Filled from diffConfigurations' result in checkConfiguration and checkConfigFile, and read by
     * showImportSummary.
     */
    ArrayList<TreeNode<Element>> existingSections = new ArrayList<>();
    /**
     * Second list of diffConfigurations' result. When it is non-empty, checkConfiguration asks for
     * confirmation instead of writing at once.
     */
    ArrayList<TreeNode<Element>> newSections = new ArrayList<>();
    /**
     * Third list of diffConfigurations' result, shown with its count in the import summary.
     */
    ArrayList<TreeNode<Element>> unchangedSections = new ArrayList<>();
    /**
     * Parameters still to be written, built in checkConfiguration by merging the existing and
     * unchanged sections. writeNextParam removes one from the head per call and, once the list is
     * empty, starts the final read-back.
     */
    ArrayList<TreeNode<Element>> pendingWrites = new ArrayList<>();

    /**
     * The framework recreates fragments through this constructor, which is why newInstance passes
     * the function in the arguments bundle.
     */
    public FunctionDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Receives status messages from PriceCloningManager. It is only registered in updateActions
     * for function codes -74 and -73, and onPause clears it. Codes 99 and 101 act like 100 but without
     * the log line.
     */
    private final Handler.Callback messageHandler = new Handler.Callback() {
        // Runs for each status message PriceCloningManager delivers. message.what selects the
        // reaction, and codes that are not listed are ignored.
        @Override
        public boolean handleMessage(Message message) {
            switch(message.what) {
                case 100:
                    Logger.debug("CONNECTED");
                    if (listener != null) {
                        listener.onReset();
                    }
                    // After the reset, the current panel is rebuilt, so its views are reset and
                    // its file list is read again.
                    if(function.matchesCode((byte) -74))
                        showPriceCloningImport();
                    else if(function.matchesCode((byte) -73))
                        showPriceCloningSetup();
                    break;
                case 102:
                    Logger.debug("AUTHENTICATION_FAILED");
                    // Any open dialog is closed first, so the authentication message replaces it
                    // instead of stacking over it.
                    dismissDialogs();
                    messageDialog = DialogFactory.createMessageDialogWithOptions(getString(R.string.auth_failed_title),
                            getString(R.string.auth_failed_message), true);
                    messageDialog.setTargetFragment(FunctionDetailsFragment.this, 0);
                    messageDialog.show(getParentFragmentManager(), "generic_dialog");
                    break;
                case 98:
                    dismissDialogs();
                    // message.obj, when present, must be an Integer. Example: obj 7 gives "Error
                    // 7", while null or 0 gives "Error " with only the trailing space, because the
                    // ternary adds an empty string for values not above zero.
                    int errorCode = 0;
                    if(message.obj != null)
                        errorCode = (int) message.obj;
                    String errorText = "Error " +  (errorCode > 0? errorCode : "");
                    // The same text is logged as an error and shown as a short toast.
                    Logger.error(errorText);
                    Toast.makeText(getActivity(), errorText, Toast.LENGTH_SHORT).show();
                    break;
                case 99:
                case 101:
                    if (listener != null) {
                        listener.onReset();
                    }
                    if(function.matchesCode((byte) -74))
                        showPriceCloningImport();
                    else if(function.matchesCode((byte) -73))
                        showPriceCloningSetup();
                    break;
                case 209:
                    Logger.debug("PRICE_CLONING_EXPORT_NOT_SUPPORTED");
                    dismissDialogs();
                    messageDialog = DialogFactory.createMessageDialogWithOptions(getString(R.string.error),
                            getString(R.string.pc_not_supported), true);
                    messageDialog.setTargetFragment(FunctionDetailsFragment.this, 0);
                    messageDialog.show(getParentFragmentManager(), "generic_dialog");
                    break;
                case 200:
                    Logger.debug("CONFIGURATION_IMPORTING");
                    dismissDialogs();
                    // Each progress dialog is shown under the tag "progress_dialog", which
                    // onResume uses to find it again after the fragment is recreated.
                    progressDialog = DialogFactory.createReadingPcProgress();
                    progressDialog.setTargetFragment(FunctionDetailsFragment.this, 0);
                    progressDialog.show(getParentFragmentManager(), "progress_dialog");
                    break;
                case 201:
                    Logger.debug("CONFIGURATION_IMPORTED");
                    break;
                case 202:
                    Logger.debug("CONFIGURATION_SAVED");
                    dismissDialogs();
                    // The list is read again so that a newly saved file shows up in it.
                    refreshFileList();
                    break;
                case 203:
                    Logger.debug("CONFIGURATION_WRITING");
                    break;
                case 204:
                    Logger.debug("CONFIGURATION_WRITTEN");
                    break;
                case 205:
                    Logger.debug("CONFIGURATION_CHECKING");
                    dismissDialogs();
                    progressDialog = DialogFactory.createCheckingPcProgress();
                    progressDialog.setTargetFragment(FunctionDetailsFragment.this, 0);
                    progressDialog.show(getParentFragmentManager(), "progress_dialog");
                    break;
                case 206:
                    Logger.debug("CONFIGURATION_CHECK_SUCCESSFUL");
                    dismissDialogs();
                    String msg;
                    // message.obj is a list of integer result codes, checked in a fixed order.
                    // Empty means completed; 10 anywhere means incompatible, whatever else is
                    // present; any of 1, 3, 7 or 14 means failed; otherwise the intro text is
                    // followed by one text for each code 4, 5, 8 or 9. Example: [4, 9] gives the
                    // intro plus the card-manual and selection-holding texts, and [2] gives the
                    // intro alone.
                    ArrayList<Integer> checkResult = (ArrayList<Integer>) message.obj;
                    if (checkResult.isEmpty()) {
                        msg = getString(R.string.pc_completed);
                    } else if (checkResult.contains(10)) {
                        msg = getString(R.string.pc_config_incompatible);
                    } else if ((checkResult.contains(1)) || (checkResult.contains(3)) ||
                            (checkResult.contains(7)) || (checkResult.contains(14))) {
                        msg = getString(R.string.pc_failed);
                    } else {
                        StringBuilder errMsg = new StringBuilder(getString(R.string.pc_check_result_error_intro));
                        for (int i = 0; i < checkResult.size(); i++) {
                            // Codes other than 4, 5, 8 and 9 add nothing, and a repeated code
                            // appends its text again.
                            switch (checkResult.get(i)) {
                                case 4:
                                    errMsg.append(getString(R.string.pc_check_error_card_manual));
                                    break;
                                case 5:
                                    errMsg.append(getString(R.string.pc_check_erorr_card_disabled));
                                    break;
                                case 8:
                                    errMsg.append(getString(R.string.pc_check_error_selection_manual));
                                    break;
                                case 9:
                                    errMsg.append(getString(R.string.pc_check_error_selection_holding));
                                    break;
                            }
                        }
                        msg = errMsg.toString();
                    }
                    messageDialog = DialogFactory.createMessageDialogWithOptions(getString(R.string.pc_check_completed), msg, true);
                    messageDialog.setTargetFragment(FunctionDetailsFragment.this, 0);
                    messageDialog.show(getParentFragmentManager(), "generic_dialog");
                    break;
                case 207:
                    Logger.debug("CONFIGURATION_CHECK_UNSUCCESSFUL");
                    dismissDialogs();
                    messageDialog = DialogFactory.createMessageDialogWithOptions(getString(R.string.pc_check_not_completed),
                            getString(R.string.pc_check_not_completed_message), true);
                    messageDialog.setTargetFragment(FunctionDetailsFragment.this, 0);
                    messageDialog.show(getParentFragmentManager(), "generic_dialog");
                    break;
                case 208:
                    Logger.debug("CHECKING_COMPATIBILITY");
                    dismissDialogs();
                    progressDialog = DialogFactory.createWritingPcProgress();
                    progressDialog.setTargetFragment(FunctionDetailsFragment.this, 0);
                    progressDialog.show(getParentFragmentManager(), "progress_dialog");
                    break;
            }
            // Returning false lets the Handler go on to its own handleMessage after this callback.
            return false;
        }
    };

    /**
     * Called on every resume. It registers the price-cloning callback when needed, builds the
     * panel for the function's code and resets the progress to 0. Codes not in the switch keep the
     * layout's default views. -79 and -62 share the "caa" audit list, and -63 and -61 share "daa".
     */
    private void updateActions() {
        if(function.matchesCode((byte) -74) || function.matchesCode((byte) -73)) {
            PriceCloningManager.getInstance().setCallback(messageHandler);
        }
        switch (function.getCode()) {
            case -78:
                showSetupPanel();
                break;
            case -77:
                showFirmwareView();
                break;
            case -79:
                showAuditView("caa");
                break;
            case -76:
                showMaxiboxView();
                break;
            case -74:
                showPriceCloningImport();
                break;
            case -73:
                showPriceCloningSetup();
                break;
            case -30:
                showBreasyConfigView();
                break;
            case -29:
                showConfigImportView();
                break;
            case -28:
                showSetupInfoView();
                break;
            case -62:
                showAuditView("caa");
                break;
            case -63:
            case -61:
                showAuditView("daa");
                break;
            case -14:
                showAuditView("bra");
                break;
        }
        // Shows "0%" and an empty bar, so a resumed screen does not keep an earlier run's
        // progress.
        setProgress(0);
    }

    /**
     * Lists the adapter's folder. It keeps names whose text after the last dot equals the
     * adapter's extension, ignoring case, or every name when no extension is set. Example:
     * "Hi!_MDB_a.PCL" passes the "pcl" test. A name with no dot is compared whole, because
     * lastIndexOf gives -1 and the substring then starts at 0. Without a folder, nothing changes.
     */
    private void refreshFileList() {
        if(fileAdapter.getFolder()!= null) {
            DocumentFile folder = fileAdapter.getFolder();
            ArrayList<String> fileNames = new ArrayList<>();
            // listFiles reads the folder afresh on each call, so the list follows files that were
            // added or removed elsewhere.
            DocumentFile[] files = folder.listFiles();
            for(DocumentFile f : files) {
                String s = f.getName();
                String extension = fileAdapter.getExtension();
                if(extension == null) {
                    fileNames.add(s);
                } else if(s.substring(s.lastIndexOf(".") + 1).equalsIgnoreCase(extension)) {
                    // Only price-cloning functions add the prefix check; other functions keep
                    // every file with the right extension.
                    if(function.matchesCode((byte) -74) || function.matchesCode((byte) -73)) {
                        if(isSupportedFile(s))
                            fileNames.add(s);
                    }  else
                        fileNames.add(s);
                }
            }
            fileAdapter.setFileNames(fileNames);
        }
    }

    /**
     * Closes every dialog this fragment tracks, plus any open file action dialog, so a new dialog
     * does not appear over a stale one.
     */
    private void dismissDialogs() {
        if(messageDialog != null) {
            messageDialog.dismiss();
        }
        // Each field is nulled even if it was already null, so the setDialog helpers and later
        // checks stop touching a dismissed dialog.
        messageDialog = null;
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
        confirmDialog = null;
        // This tag must match the one used when file action dialogs are created in onContextItemSelected, or that
        // dialog stays open.
        FileActionDialog renameDialog = (FileActionDialog) getParentFragmentManager().findFragmentByTag("file_Action_dialog");
        if(renameDialog != null) {
            renameDialog.dismiss();
        }
    }

    /**
     *
     * @param item The function that is going to be displayed in the view.
     */
    public static Fragment newInstance(MenuEntry item) {
	    // The "function" key is read back in onCreate, so item must be Serializable and the keys must
	    // match.
	    Fragment fragment = new FunctionDetailsFragment();
	    Bundle args = new Bundle();
        args.putSerializable("function", item);
        fragment.setArguments(args);
	    return fragment;
    }

    /**
     * Both folder getters ask LocationRepository on each call instead of keeping the folder in a
     * field.
     */
    private DocumentFile getBreasyConfigFolder() {
        return LocationRepository.getInstance().getBreasyConfigFolder();
    }

    private DocumentFile getPriceCloningFolder() {
        return LocationRepository.getInstance().getPricesFolder();
    }

    /**
     * A name is supported when it starts with a prefix whose model LocationRepository enables:
     * "Hi!_EXE_" for isPeCode, "Hi!_MDB_" or "Hi!_MDBS_" for isPmCode, and "Hi!_LIGHT_" for
     * isLmCode. Example: "Hi!_MDBS_x.pcl" fails the "Hi!_MDB_" test, because its eighth character
     * is "S" rather than "_", and passes the "Hi!_MDBS_" test. With all three flags off, no file
     * is listed.
     */
    private boolean isSupportedFile(String fileName) {
        boolean peCode = false;
        boolean pmCode = false;
        boolean pmCodeS = false;
        boolean lmCode = false;
        if (LocationRepository.getInstance().isPeCode()) {
            if (fileName.startsWith("Hi!_EXE_")) {
                peCode = true;
            }
        }
        if (LocationRepository.getInstance().isPmCode()) {
            if (fileName.startsWith("Hi!_MDB_")) {
                pmCode = true;
            }
        }
        if (LocationRepository.getInstance().isPmCode()) {
            if (fileName.startsWith("Hi!_MDBS_")) {
                pmCodeS = true;
            }
        }
        if (LocationRepository.getInstance().isLmCode()) {
            if (fileName.startsWith("Hi!_LIGHT_")) {
                lmCode = true;
            }
        }
        return peCode || pmCode || pmCodeS || lmCode;
    }

    /**
     * Runs on the UI thread once the machine's tree has been read, and compares it with the file
     * at selectedUri. It then takes one of four paths. A controller model mismatch shows the
     * incompatible dialog. New or existing sections ask for confirmation with their counts and
     * lists. Otherwise, pending writes start at once, or, with nothing to write, the session ends
     * and the summary opens.
     */
    private void checkConfiguration(TreeNode<Element> config) {
        dismissDialogs();
        ArrayList<TreeNode<Element>>[] results;
        TreeNode<Element> configFromFile;
        // selectedUri must already point at a configuration file, set by the last list click.
        configFromFile = BreasyConfigCodec.parseConfiguration(new String(FileUtils.readUriBytes(getActivity(), selectedUri)));

        // diffConfigurations returns three lists in a fixed order: existing, new, unchanged.
        // showImportSummary reads these fields later, so they must be set before it runs.
        results = BreasyConfigCodec.diffConfigurations(configFromFile, config);
        existingSections = results[0];
        newSections = results[1];
        unchangedSections = results[2];
        // pendingWrites is rebuilt here before any dialog opens, so writes started later use this
        // comparison's lists.
        pendingWrites = BreasyConfigCodec.mergeLists(existingSections, unchangedSections);
        // Both trees must hold an element flagged isFirmware. Its fieldText is parsed into a
        // MachineSerial, and only the two models are compared.
        MachineSerial firmwareFromFile = new MachineSerial(configFromFile.find(e -> e.getValue().isFirmware == true).getValue().fieldText);
        MachineSerial firmwareInMachine = new MachineSerial(config.find(e -> e.getValue().isFirmware == true).getValue().fieldText);
        if(firmwareFromFile.getModel() != firmwareInMachine.getModel()) {
            // A model mismatch stops here: no write starts and no confirmation is asked.
            messageDialog = DialogFactory.createUncompatibleConfigDialog(getActivity(), LocationRepository.getInstance().getMachineCode());
            messageDialog.setTargetFragment(FunctionDetailsFragment.this, 0);
            messageDialog.show(getParentFragmentManager(), "generic_dialog");

        } else if (newSections.size() != 0 || existingSections.size() != 0) {
            // The dialog receives the counts and the formatted lists of both the new and the
            // existing sections.
            confirmDialog = DialogFactory.createCompatibilityCheckDialog(getActivity(),
                    LocationRepository.getInstance().getMachineCode(), newSections.size(),
                    BreasyConfigCodec.formatChangeList(newSections), existingSections.size(),
                    BreasyConfigCodec.formatChangeList(existingSections));
            confirmDialog.setTargetFragment(FunctionDetailsFragment.this,0);
            // The confirmation is kept in confirmDialog but shown under the "progress_dialog" tag,
            // the same tag the progress dialogs use.
            confirmDialog.show(getParentFragmentManager(), "progress_dialog");
        }  else {
            // Reached only when no section is new or existing.
            if(pendingWrites.size() != 0) {
                dismissDialogs();
                progressDialog = DialogFactory.createExportingProgress(getContext());
                progressDialog.setBarsHidden(true, false);
                progressDialog.setTargetFragment(FunctionDetailsFragment.this,0);
                progressDialog.show(getParentFragmentManager(), "progress_dialog");
                // Sends the first parameter; for code -28, each SectionWritten event sends the
                // next one.
                writeNextParam();
            }  else {
                // Nothing to write: the session ends and the summary opens with checking false.
                EventBus.getDefault().post(new EndSessionCommand());
                showImportSummary(false);
            }
        }
    }

    /**
     * Stores a copy of the file under dstName in the folder for this function. Its last line is
     * replaced by the file-name code wrapped in angle brackets. Functions other than -74, -73, -30,
     * -29 and -28 leave fileToSave null and codeId empty.
     */
    private void saveFileFromUri(String resultUri) {
        // This local shadows the field, so the field keeps the list selection.
        Uri selectedUri = Uri.parse(resultUri);
        DocumentFile source = FileUtils.toDocumentFile(getActivity(), selectedUri);
        String dstName = source.getName();
        try {
            String splitter, splitter2, subString;
            splitter = "<";
            splitter2 = ">";
            String codeId = "";
            DocumentFile fileToSave = null;
            // Price-cloning functions save into the prices folder and configuration functions into
            // the configuration folder, and each uses its own codec to derive the code from the
            // name.
            if(function.matchesCode((byte) -74) || function.matchesCode((byte) -73)) {
                fileToSave = LocationRepository.getInstance().getPricesFolder();
                codeId = splitter + PriceCloningManager.getInstance().fileNameOf(dstName) + splitter2;
            } else if(function.matchesCode((byte) -29) || function.matchesCode((byte) -28) || function.matchesCode((byte) -30)) {
                fileToSave =  LocationRepository.getInstance().getBreasyConfigFolder();
                codeId = splitter + BreasyConfigCodec.getFileName(dstName) + splitter2;
            }
            // Replace everything after the last line break with the code of the new file name
            String fileSelected = new String(FileUtils.readUriBytes(getActivity(),selectedUri));
            // Example: for the content "A\r\nB\r\n<old>", the last "\r\n" is at index 4, so
            // splitPos is 6 and the kept part is "A\r\nB\r\n" before codeId is added. Without any
            // "\r\n", lastIndexOf gives -1 and splitPos is 1, so only the first character is kept.
            int splitPos = fileSelected.lastIndexOf("\r\n") + "\r\n".length();
            subString = fileSelected.substring(0, splitPos);
            subString = subString + codeId;
            fileSelected = subString;
            // The copy is saved first; the source goes only then, and the copy, which took a free
            // name beside it, gets the source's name.
            DocumentFile saved = DocumentManager.getInstance().writeBytes(fileToSave, dstName, fileSelected.getBytes());
            // A failed write throws into the catch, which shows the copy error and leaves the
            // source file in place.
            if (saved == null)
                throw new IOException("Not saved: " + dstName);
            // If the delete fails, both files remain and the copy keeps the free name it was saved
            // under.
            if (source.delete() && !dstName.equals(saved.getName()))
                saved.renameTo(dstName);
        } catch(Exception ex) {
            // Any failure inside the try ends in this one short toast; nothing is rethrown.
            Toast.makeText(getActivity(), getString(R.string.file_copy_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The three setDialog helpers apply one text to whichever of the message and progress dialogs
     * is held, and do nothing when neither is. Here the text goes to the negative or cancel
     * button.
     */
    private void setDialogButtonText(String message) {
        if(messageDialog != null) {
            messageDialog.setNegativeButtonText(message);
        }
        if(progressDialog != null) {
            progressDialog.setCancelButtonText(message);
        }
    }

    /**
     * Same pattern for the body text; the EventBus handlers call it as protocol events arrive.
     */
    private void setDialogMessage(String message) {
        if(messageDialog != null) {
            messageDialog.setMessage(message);
        }
        if(progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    /**
     * Same pattern for the title.
     */
    private void setDialogTitle(String message) {
        if(messageDialog != null) {
            messageDialog.setTitle(message);
        }
        if(progressDialog != null) {
            progressDialog.setTitle(message);
        }
    }

    /**
     * Panel for code -30: no button and no checkbox, and a descending list of "bco" files from the
     * configuration folder; a row click hands the file to the activity.
     */
    private void showBreasyConfigView() {
        actionButton.setVisibility(View.GONE);
        selectionCheckBox.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        setListVisible(true);
        actionButton.setText(getString(R.string.btn_import_breasy_config));
        instructionText.setText(getString(R.string.pc_action_prices_hint));
        setFileAdapter(getBreasyConfigFolder(), "bco", true);
        listView.setAdapter(fileAdapter);
        refreshFileList();
    }

    /**
     * Panel for code -28: the hint is shown, the instruction names the machine code, and a row
     * click opens a send dialog.
     */
    private void showSetupInfoView() {
        actionButton.setVisibility(View.GONE);
        hintText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        setListVisible(true);
        String format = getResources().getString(R.string.function_mizip_setup_instruction);
        instructionText.setText(String.format(format, LocationRepository.getInstance().getMachineCode()));
        setFileAdapter(getBreasyConfigFolder(), "bco", true);
        listView.setAdapter(fileAdapter);
        refreshFileList();
    }

    /**
     * Panel for code -29. When MenuVisibility allows it, the action button reads the whole machine
     * configuration and saves it.
     */
    private void showConfigImportView() {
        actionButton.setVisibility(MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_BREASY_CONFIGURATION_IMPORT_ACTION_BUTTON) ? View.VISIBLE : View.GONE);
        selectionCheckBox.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        setListVisible(true);
        actionButton.setText(getString(R.string.btn_import_breasy_config));
        instructionText.setText(getString(R.string.pc_action_prices_hint));
        setFileAdapter(getBreasyConfigFolder(), "bco", true);
        listView.setAdapter(fileAdapter);
        refreshFileList();
    }

    /**
     * Variant for the audit, firmware, maxibox and setup panels, which pass false for
     * sortDescending.
     */
    private void showFileList(DocumentFile folder, String extension) {
        setFileAdapter(folder, extension, false);
    }

    /**
     * Builds a fresh adapter for the folder and extension. Callers must still set it on the list
     * and call refreshFileList, as each panel method does.
     */
    private void setFileAdapter(DocumentFile folder, String extension,boolean sortDescending) {
        fileAdapter = new FileNameAdapter(getActivity(), null);
        fileAdapter.setFolder(folder);
        fileAdapter.setExtension(extension);
        fileAdapter.setSortDescending(sortDescending);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // function is already set here, since onCreate runs first, and bindViews reads its icon.
        View view = inflater.inflate(R.layout.fragment_function_details, container, false);
        bindViews(view);
        return view;
    }

    /**
     * Binds the views and attaches the click handlers. The action button's handler chooses by
     * function: special functions ask for a barcode or a statistics import, -76 collects
     * transactions, -74 requests price lines, and -29 reads and saves the machine configuration.
     * Each is refused through onPermissionDenied when the location is inactive or, for -74, when
     * the manager is disconnected.
     */
    private void bindViews(View view) {
        iconView = (ImageView) view.findViewById(R.id.img_icon_detail);
        iconView.setImageResource(function.iconRes);
        actionButton = (AppCompatButton) view.findViewById(R.id.btn_action);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(function.isSpecial()) {
                    if(LocationRepository.getInstance().isActive() == true) {
                        if (function.isBarcode()) {
                            if (listener != null) {
                                listener.onBarcodeRequest();
                            }
                        } else {
                            messageDialog = DialogFactory.createImportStatisticsDialog(getActivity());
                            messageDialog.setTargetFragment(FunctionDetailsFragment.this,0);
                            messageDialog.show(getParentFragmentManager(), "generic_dialog");
                        }
                    } else if (listener != null) {
                        listener.onPermissionDenied();
                    }
                } else if(function.matchesCode((byte) -76)) {
                    if(LocationRepository.getInstance().isActive() == true) {
                        messageDialog = DialogFactory.createCollectTransactionDialog(getActivity());
                        messageDialog.setTargetFragment(FunctionDetailsFragment.this,0);
                        messageDialog.show(getParentFragmentManager(), "generic_dialog");
                    } else if (listener != null) {
                        listener.onPermissionDenied();
                    }
                } else if(function.matchesCode((byte) -74)) {
                    // The price import checks the manager's connection instead of the location's
                    // active flag.
                    if(PriceCloningManager.getInstance().isConnected()) {
                        // The checkbox state is passed as the filter flag for the requested price
                        // lines.
                        PriceCloningManager.getInstance().requestPriceLinesFiltered(selectionCheckBox.isChecked());
                    } else if (listener != null) {
                        listener.onPermissionDenied();
                    }
                } else if(function.matchesCode((byte) -29)) {
                    // Reading needs an active location; otherwise the host is told the action was
                    // refused.
                    if(LocationRepository.getInstance().isActive() == true) {
                                    // The callback runs on the reading thread. The dialogs and
                                    // the file list are handled through runOnUiThread for that
                                    // reason. The session ends before the configuration is saved.
                                    readSections("RM*000001*ROOT", section -> {
                                        EventBus.getDefault().post(new EndSessionCommand());
                                        BreasyConfigCodec.saveConfigurationFile(section);
                                        getActivity().runOnUiThread(() -> { dismissDialogs(); refreshFileList(); });
                                    });
						// The reading thread is already running, so this dialog opens while the
						// first section request is out.
						dismissDialogs();
                        progressDialog = DialogFactory.createImportingProgress(getActivity());
                        progressDialog.setTargetFragment(FunctionDetailsFragment.this, 0);
						progressDialog.setBarsHidden(true, false);
                        progressDialog.show(getParentFragmentManager(), "progress_dialog");
                    } else if (listener != null) {
                        listener.onPermissionDenied();
                    }
                }
            }
        });
        selectionCheckBox = (CheckBox) view. findViewById(R.id.cb_selection_names);
        hintText = (TextView) view.findViewById(R.id.tv_hint);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // A single state entry gives the button the same tint in every state.
        ColorStateList buttonColorStateList = new ColorStateList(new int[][]{new int[]{0}},
                new int[]{getResources().getColor(R.color.bluered_button_background)});
        actionButton.setSupportBackgroundTintList(buttonColorStateList);
        // Before Lollipop, the bar drawable is tinted with a colour filter; later versions are
        // left as they are.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            progressBar.getProgressDrawable().setColorFilter(
                    getResources().getColor(R.color.bluered_accent_color), android.graphics.PorterDuff.Mode.SRC_IN);
        }
        progressText = (TextView) view.findViewById(R.id.txt_progress);
        instructionText = (TextView) view.findViewById(R.id.txt_instruction);
        listView = view.findViewById(R.id.listView);
        // A row click resolves the shown name to a file; if it no longer exists, nothing happens.
        // selectedUri is set before the branch, so functions without a branch here only record the
        // choice for later actions. For -30, the hosting activity must implement BreasyHost.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter item is a file name, looked up in the adapter's folder.
                String path = fileAdapter.getItem(position);
                DocumentFile child = DocumentManager.getInstance().findChild(fileAdapter.getFolder(), path);
                if(child != null) {
                    selectedUri = child.getUri();
                    if (function.isSpecial()) {
                        dismissDialogs();
                        if(listener != null)
                            listener.onOpenFile(child.getUri());
                    } else if(function.matchesCode((byte) -76)) {
                        if(listener != null) {
                            listener.onShareFile(child.getUri(), path);
                        }
                    } else if(function.matchesCode((byte) -73)) {
                        // Inside this branch the function matches -73, so the right-hand operand
                        // is false and the result equals isConnected(). The single "|" evaluates
                        // both sides.
                        boolean sendFileCondition = ((function.matchesCode((byte) -73) && PriceCloningManager.getInstance().isConnected()) |
                                (!function.matchesCode((byte) -73) && LocationRepository.getInstance().isActive()));
                        if(sendFileCondition) {
                            // Even when connected, a hidden export button refuses the send.
                            if(!MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_PRICE_CLONING_EXPORT_ACTION_BUTTON)) {
                                listener.onPermissionDenied();
                                return;
                            }
                            // The confirmation is targeted at this fragment, so its positive
                            // answer reaches onPositiveClick, which uses selectedUri.
                            messageDialog = DialogFactory.createSendFileConfirmDialog(getActivity(), child);
                            messageDialog.setTargetFragment(FunctionDetailsFragment.this, 0);
                            messageDialog.show(getParentFragmentManager(),"generic_dialog");
                        } else if (listener != null) {
                            listener.onPermissionDenied();
                        }
                    } else if(function.matchesCode((byte) -28)) {
                        messageDialog = DialogFactory.createSendFileDialog(getActivity(), child);
                        messageDialog.setTargetFragment(FunctionDetailsFragment.this, 0);
                        messageDialog.show(getParentFragmentManager(), "generic_dialog");
                    } else if(function.matchesCode((byte) -30)) {
                        ((BreasyHost) getActivity()).onConfigurationFileSelected(selectedUri);
                    }
                }
            }
        });

        // Only price-cloning and configuration lists get a context menu; these codes match the
        // ones handled in onCreateContextMenu.
        if(function.matchesCode((byte) -74) ||
                function.matchesCode((byte) -73) || function.matchesCode((byte) -29) || function.matchesCode((byte) -28) || function.matchesCode((byte) -30)) {
            registerForContextMenu(listView);
        }
    }

    /**
     * Audit panel; the extension chooses which files from getEvaDtsFolder's folder for this
     * machine appear.
     */
    private void showAuditView(String extension) {
        actionButton.setVisibility(MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_AUDIT_ACTION_BUTTON)  ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        setListVisible(true);
        actionButton.setText(R.string.function_audit_action);
        showFileList(DocumentManager.getInstance().getEvaDtsFolder(LocationRepository.getInstance().getFolderName(),
                LocationRepository.getInstance().getMachineCode()), extension);
        listView.setAdapter(fileAdapter);
        instructionText.setText(R.string.function_mizip_audit_instruction);
        refreshFileList();
    }

    private void showFirmwareView() {
        // setProgressVisible(false) also hides the action button, so this panel has none.
        setProgressVisible(false);
        setListVisible(true);
        String format = getResources().getString(R.string.function_mizip_fw_update_instruction);
        instructionText.setText(String.format(format, LocationRepository.getInstance().getMachineCode()));
        showFileList(DocumentManager.getInstance().getConfigurationFolder(LocationRepository.getInstance().getFolderName(),
                LocationRepository.getInstance().getMachineCode()), "cau");
        listView.setAdapter(fileAdapter);
        actionButton.setText(R.string.function_mizip_fw_update_instruction);
        refreshFileList();
    }

    /**
     * Maxibox panel listing "cam" files; its button shows only when MenuVisibility allows it.
     */
    private void showMaxiboxView() {
        actionButton.setVisibility(MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_MAXIBOX_ACTION_BUTTON) ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        setListVisible(true);
        actionButton.setText(R.string.function_mizip_maxibox_action);
        showFileList(DocumentManager.getInstance().getMaxiboxFolder(LocationRepository.getInstance().getFolderName(),
                LocationRepository.getInstance().getMachineCode()), "cam");
        listView.setAdapter(fileAdapter);
        instructionText.setText(R.string.function_mizip_audit_instruction);
        refreshFileList();
    }

    /**
     * Setup panel for code -78, listing "cas" files; its button is hidden together with the
     * progress views.
     */
    private void showSetupPanel() {
        setProgressVisible(false);
        setListVisible(true);
        String format = getResources().getString(R.string.function_mizip_setup_instruction);
        instructionText.setText(String.format(format, LocationRepository.getInstance().getMachineCode()));
        showFileList(DocumentManager.getInstance().getConfigurationFolder(LocationRepository.getInstance().getFolderName(),
                LocationRepository.getInstance().getMachineCode()), "cas");
        listView.setAdapter(fileAdapter);
        refreshFileList();
    }

    /**
     * Panel for code -73: no action button, and a descending "pcl" list from the prices folder,
     * further filtered by isSupportedFile in refreshFileList.
     */
    private void showPriceCloningSetup() {
        actionButton.setVisibility(View.GONE);
        hintText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        setListVisible(true);
        String format = getResources().getString(R.string.function_mizip_setup_instruction);
        instructionText.setText(String.format(format, LocationRepository.getInstance().getMachineCode()));
        setFileAdapter(getPriceCloningFolder(), "pcl", true);
        listView.setAdapter(fileAdapter);
        refreshFileList();
    }

    /**
     * Panel for code -74. The checkbox follows the same MenuVisibility flag as the import button,
     * because it only filters that import.
     */
    private void showPriceCloningImport() {
        actionButton.setVisibility(MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_PRICE_CLONING_IMPORT_ACTION_BUTTON) ? View.VISIBLE : View.GONE);
        selectionCheckBox.setVisibility(MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_PRICE_CLONING_IMPORT_ACTION_BUTTON) ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        setListVisible(true);
        actionButton.setText(R.string.pc_import);
        instructionText.setText(getString(R.string.pc_action_prices_hint));
        setFileAdapter(getPriceCloningFolder(), "pcl", true);
        listView.setAdapter(fileAdapter);
        refreshFileList();
    }

    /**
     * The list and its instruction are shown or hidden together.
     */
    private void setListVisible(boolean visible) {
        int flag = visible? View.VISIBLE : View.GONE;
        listView.setVisibility(flag);
        instructionText.setVisibility(flag);
    }

    /**
     * The action button is grouped with the progress views, so hiding the progress hides the
     * button too.
     */
    private void setProgressVisible(boolean visible) {
        int flag = visible? View.VISIBLE : View.GONE;
        actionButton.setVisibility(flag);
        progressBar.setVisibility(flag);
        progressText.setVisibility(flag);
    }

    /**
     * Set the progress
     * @param progress A value from 0 to 1 that represents the percentage of the bar to be filled.
     */
    public void setProgress(float progress) {
        // The text is truncated to a whole percent and the bar gets thousandths. Example: 0.999
        // shows "99%" and sets the bar to 999.
        String text = (int)(progress * 100) + "%";
        progressText.setText(text);
        progressBar.setProgress((int) (progress * 1000));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The long-pressed row is looked up by position and resolved to a file in the current
        // folder before the action runs.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        String fileName = fileAdapter.getFileName(info.position);
        DocumentFile selectedFile = DocumentManager.getInstance().findChild(fileAdapter.getFolder(), fileName);
        switch (item.getItemId()) {
            case R.id.action_duplicate:
                // Duplicate, rename and delete all open a file action dialog under
                // "file_Action_dialog" with request code 150, and differ only in the action number
                // 11, 10 or 12. onActivityResult handles the outcome.
                FileActionDialog duplicateDialog = FileActionDialog.newInstance(selectedFile.getUri(), 11);
                // Duplicate also carries the folder's URI in the dialog arguments.
                duplicateDialog.getArguments().putString("folder", fileAdapter.getFolder().getUri().toString());
                duplicateDialog.setTargetFragment(this, 150);
                duplicateDialog.show(getParentFragmentManager(), "file_Action_dialog");
                return true;
            case R.id.action_rename:
                String prefixRename = "";
                // The file is read to detect its controller model, and the matching prefix is
                // offered to the rename dialog. These are the four prefixes that isSupportedFile
                // accepts, so a renamed price file stays listed. Unknown models get no prefix.
                byte[] fileContent = FileUtils.readUriBytes(getActivity(), selectedFile.getUri());
                if(function.matchesCode((byte) -74) || function.matchesCode((byte) -73)) {
                    MachineSerial.Model fileModel = PriceCloningManager.getInstance().detectControllerType(fileContent);
                    if(fileModel == MachineSerial.Model.HI_PLATINUM_EXE)
                        prefixRename = "Hi!_EXE_";
                    else if(fileModel == MachineSerial.Model.HI_PLATINUM_MDB)
                        prefixRename = "Hi!_MDB_";
                    else if(fileModel == MachineSerial.Model.HI_PLATINUM_MDB_STD)
                        prefixRename = "Hi!_MDBS_";
                    else if(fileModel == MachineSerial.Model.HI_LIGHT)
                        prefixRename = "Hi!_LIGHT_";
                } else if(function.matchesCode((byte) -29) || function.matchesCode((byte) -28) || function.matchesCode((byte) -30)) {
                    // Configuration files are parsed, and their type's model drives the same
                    // prefix choice.
                    MachineSerial.Model fileModel = BreasyConfigCodec.getConfigType(BreasyConfigCodec.parseConfiguration(new String(fileContent))).getModel();
                    if(fileModel == MachineSerial.Model.HI_PLATINUM_EXE)
                        prefixRename = "Hi!_EXE_";
                    else if(fileModel == MachineSerial.Model.HI_PLATINUM_MDB)
                        prefixRename = "Hi!_MDB_";
                    else if(fileModel == MachineSerial.Model.HI_PLATINUM_MDB_STD)
                        prefixRename = "Hi!_MDBS_";
                    else if(fileModel == MachineSerial.Model.HI_LIGHT)
                        prefixRename = "Hi!_LIGHT_";
                }
                FileActionDialog renameDialog = FileActionDialog.newInstanceWithPrefix(selectedFile.getUri(), prefixRename, 10);
                renameDialog.setTargetFragment(this, 150);
                renameDialog.show(getParentFragmentManager(), "file_Action_dialog");
                return true;
            case R.id.action_delete:
                FileActionDialog deleteDialog = FileActionDialog.newInstance(selectedFile.getUri(), 12);
                deleteDialog.setTargetFragment(this, 150);
                deleteDialog.show(getParentFragmentManager(), "file_Action_dialog");
                return true;
            case R.id.action_email_send:
                if (listener != null) {
                    listener.onShareFile(selectedFile.getUri(), fileAdapter.getItem(info.position));
                }
                return true;
            case R.id.action_show:
                dismissDialogs();
                if (listener != null) {
                    listener.onOpenFile(selectedFile.getUri());
                }
                return true;
            // Price functions hand the file to the manager when either price button is allowed.
            // Configuration functions run checkConfigFile as a simulation when the location is
            // active.
            case R.id.action_check:
                if(function.matchesCode((byte) -74) || function.matchesCode((byte) -73)) {
                    if(MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_PRICE_CLONING_IMPORT_ACTION_BUTTON) ||
                            MenuVisibility.getInstance().isButtonVisible(MenuVisibility.MenuButton.SHOW_PRICE_CLONING_EXPORT_ACTION_BUTTON)) {
                        PriceCloningManager.getInstance().setFileUri(selectedFile.getUri());
                    }
                } else if(function.matchesCode((byte) -29) || function.matchesCode((byte) -28) || function.matchesCode((byte) -30)) {
                    if(LocationRepository.getInstance().isActive() == true) {
                        checkConfigFile(selectedFile.getUri(),true);
                    } else {
                        listener.onPermissionDenied();
                    }
                }
                return true;
            default:
                // Items not handled here go to the default implementation.
                return super.onContextItemSelected(item);
        }
    }

    /**
     * EventBus finds the onEvent methods by their parameter type and runs them on the thread that
     * posts the event. A UriEntry refreshes the list.
     */
    public void onEvent(UriEntry uri) {
        refreshFileList();
    }

    public void onEvent(app.model.Label label) {
        setDialogButtonText(label.text);
    }

    /**
     * Configuration functions -29 and -28 ignore this event and several of the other progress
     * events below.
     */
    public void onEvent(app.model.Tag tag) {
        if (!function.matchesCode((byte) -29) && !function.matchesCode((byte) -28)) {
            if(progressDialog != null) {
                progressDialog.setBarsHidden(true, true);
            }
            setDialogMessage(tag.text);
        }
    }

    /**
     * An active state sets the sending title and blanks the button text; an inactive one sets the
     * button to Cancel. The message is cleared either way.
     */
    public void onEvent(StatusPoll state) {
        if (!function.matchesCode((byte) -29) && !function.matchesCode((byte) -28)) {
            if(progressDialog != null) {
                progressDialog.setBarsHidden(true, false);
            }
            if(state.active) {
                setDialogTitle(getString(R.string.dialog_send_file_progress_title));
                setDialogButtonText("");
            } else {
                setDialogButtonText(getString(R.string.dialog_cancel));
            }
            setDialogMessage("");
        }
    }

    /**
     * The received bytes are turned into readable text by ResponseMessages and shown as the dialog
     * message.
     */
    public void onEvent(Pair kv) {
        final byte[] result = kv.toBytes();
        setDialogMessage(ResponseMessages.describeSackError(getActivity(), result));
    }

    /**
     * Shows the progress bar and moves it to the event's value.
     */
    public void onEvent(Value value) {
        if(!function.matchesCode((byte) -29) && !function.matchesCode((byte) -28)) {
            if(progressDialog != null) {
                progressDialog.setBarsHidden(false, true);
                progressDialog.setProgress(value.value);
            }
        }
    }

    /**
     * Replaces every open dialog with a rejection dialog built from the record's type and payload.
     * This dialog is shown without a target fragment.
     */
    public void onEvent(CommandData record) {
        byte code = record.type;
        byte [] data = record.payload;
        dismissDialogs();
        messageDialog = DialogFactory.createCommandRejectedDialog(getActivity(), ResponseMessages.describeRejection(getActivity(), code, data));
        messageDialog.show(getParentFragmentManager(), "generic_dialog");
    }

    /**
     * removeAllStickyEvents clears sticky events for every subscriber, not only for this fragment.
     * The success text and the OK button appear only when the flag is enabled.
     */
    public void onEvent(Flag flag) {
        Logger.info("Event FINISH received - Remove sticky events");
        EventBus.getDefault().removeAllStickyEvents();
        if(flag.enabled) {
            setDialogMessage(getString(R.string.succeded));
            setDialogButtonText(getString(R.string.ok));
        }
    }

    /**
     * While data arrives, the bar is shown and given -1, and the button text is blanked.
     */
    public void onEvent(PacketReceived event) {
            if(!function.matchesCode((byte) -29) && !function.matchesCode((byte) -28)) {
            setDialogMessage(getString(R.string.receiving));
            setDialogButtonText("");
            if (progressDialog != null) {
                progressDialog.setBarsHidden(false, true);
                progressDialog.setProgress(-1);
            }
        }
    }

    /**
     * Only code -28 continues the write chain here; each written section sends the next pending
     * parameter.
     */
    public void onEvent(SectionWritten event) {
        if (function.matchesCode((byte) -28)) {
            writeNextParam();
        }
    }

    /**
     * Adds the section's parsed elements under currentSection, queues its remote children and
     * drops entries with id 50000. It then removes the queue's head and clears sectionRequested,
     * so the reading thread requests the next head. Example: a queue of [ROOT] with children A
     * remote, B local and C remote with id 50000 becomes [ROOT, A, C], then [ROOT, A], then [A].
     */
    public void onEvent(Frame frame) {
        Logger.info(String.format("Data from section %d. Size %d", frame.code, frame.data.length));
        ElementList parsed = ElementList.parse(new String(frame.data));
            for (Element e : parsed.getElements()) {
                currentSection.addChild(new TreeNode<>(e));
            }
            ArrayList<TreeNode<Element>> elementsToQueue = new ArrayList<>();
            // All children of currentSection are scanned, including any it held before this frame.
            for (TreeNode<Element> child : currentSection.getChildren()) {
                if (child.getValue().isRemote) {
                    elementsToQueue.add(child);
                }
            }
            // Remote children wait at the end of the queue, so sections are read breadth first.
            readQueue.addAll(elementsToQueue);
            ArrayList<TreeNode<Element>> elementsToDelete = new ArrayList<>();
            for (TreeNode<Element> element : readQueue) {
                // Entries with id 50000 are removed from the whole queue, not only from this
                // frame's children, before the head is dropped.
                if (element.getValue().id == 50000) {
                    elementsToDelete.add(element);
                }
            }
            for (TreeNode<Element> element : elementsToDelete) {
                readQueue.remove(element);
            }
            // The head is the section this frame answered, so it is removed last, after its
            // children are queued behind it.
            readQueue.remove(0);
            sectionRequested = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        function = (MenuEntry) getArguments().getSerializable("function");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        // The menu resource is chosen by function code. Other codes inflate nothing, and only
        // these codes register the list for a context menu.
        switch (function.getCode()) {
            case -74:
            case -73:
                inflater.inflate(R.menu.menu_prices_action, menu);
                break;
            case -29:
            case -28:
            case -30:
                inflater.inflate(R.menu.menu_breasy_config_action, menu);
                break;
        }
    }

    @Override
    public void onResume() {
        // After recreation, a progress dialog may still be on screen under its tag; it is picked
        // up again and retargeted to this instance. A failed lookup or cast leaves the field null.
        try {
            if(progressDialog == null) {
                progressDialog = (ProgressDialogFragment) getParentFragmentManager().findFragmentByTag("progress_dialog");
                if(progressDialog != null) {
                    progressDialog.setTargetFragment(FunctionDetailsFragment.this, 0);
                }
            }
        } catch(Exception ex) {
            progressDialog = null;
        }
        updateActions();
        // Registers for the onEvent handlers. onPause unregisters, so events are only handled between
        // resume and pause.
        EventBus.getDefault().register(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        // Unregistering and clearing the callback keep both events and manager messages from
        // reaching a paused fragment.
        super.onPause();
        EventBus.getDefault().unregister(this);
        PriceCloningManager.getInstance().setCallback(null);
    }

    @Override
    public void onDestroy() {
        // Frames stop coming with the screen gone, so a section read still running ends here.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        if(activity instanceof FunctionListener)
            this.listener = (FunctionListener) activity;
        super.onAttach(activity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 150 is the request code used for all file action dialogs in onContextItemSelected. Action 10 comes from the
        // rename dialog, and its result path is rewritten by saveFileFromUri. The list is
        // refreshed after any successful action.
        if (requestCode == 150 && resultCode == Activity.RESULT_OK) {
            if(data != null && data.getIntExtra("action", -1) == 10) {
                String newFile = data.getStringExtra("result_path");
                if(newFile != null)
                    saveFileFromUri(newFile);
            }
            refreshFileList();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the result dialog from the three section lists and their counts. checking tells the
     * simulated check apart from the summary after writing. The dialog is held in confirmDialog
     * and shown under "progress_dialog".
     */
    public void showImportSummary(boolean checking) {
        dismissDialogs();
        confirmDialog = DialogFactory.createCheckResultDialog(getActivity(), checking, newSections.size(),
                BreasyConfigCodec.formatChangeList(newSections), existingSections.size(),
                BreasyConfigCodec.formatChangeList(existingSections), unchangedSections.size(), BreasyConfigCodec.formatChangeList(unchangedSections));
        confirmDialog.setTargetFragment(this, 0);
        confirmDialog.show(getParentFragmentManager(), "progress_dialog");
    }

    /**
     * Reads the machine's tree and compares it with fileUri. simulate is passed to
     * showImportSummary as its checking flag. The three section fields are replaced by the result.
     */
    public void checkConfigFile(Uri fileUri, boolean simulate) {
        dismissDialogs();
        progressDialog = DialogFactory.createCheckingProgress(getContext());
        progressDialog.setBarsHidden(true, false);
        progressDialog.setTargetFragment(this, 0);
        progressDialog.show(getParentFragmentManager(), "progress_dialog");
        // The callback runs on the reading thread after the whole tree has been read, and hands
        // the dialogs to the UI thread.
        readSections("RM*000001*ROOT", section -> getActivity().runOnUiThread(() -> {
            // The session ends before the comparison, which then reads and parses the file on the
            // UI thread.
            EventBus.getDefault().post(new EndSessionCommand());
            dismissDialogs();
            ArrayList<TreeNode<Element>>[] results;
            TreeNode<Element> configFromFile;
            configFromFile = BreasyConfigCodec.parseConfiguration(new String(FileUtils.readUriBytes(getActivity(),fileUri)));
            results = BreasyConfigCodec.diffConfigurations(configFromFile, section);
            existingSections = results[0];
            newSections = results[1];
            unchangedSections = results[2];
            showImportSummary(simulate);
        }));
    }

    /**
     * Sends one pending parameter per call, taking them from the head of the list. The next call
     * comes from onEvent(SectionWritten), and only for function code -28. When the list is
     * empty, the machine is read again and compared with selectedUri with simulate false, so the
     * summary shows what was actually written.
     */
    public void writeNextParam() {
        if(pendingWrites.size() == 0) {
            dismissDialogs();
            // The read-back starts with dismissDialogs, so the export progress gives way to the
            // checking progress.
            checkConfigFile(selectedUri, false);
        } else {
            TreeNode<Element> element;
            // Each element leaves the list as it is sent, so the next call moves on to the
            // following one.
            element = pendingWrites.remove(0);
            element.getValue().sendWrite(element.getValue().value, 1);
            Logger.error("Writing param " + element.getValue().id);
        }
    }

    @Override
    public void onPositiveClick(int dialogCode, String extra) {
        if(dialogCode == 101010) {
            // The function decides which holder event carries the file; for -73, the manager's
            // requestFileCheck is called with true instead.
            if (function.matchesCode((byte) -78)) {
                EventBus.getDefault().post(new AttachmentUriHolder(selectedUri));
            } else if (function.matchesCode((byte) -77)) {
                EventBus.getDefault().post(new UriHolder(selectedUri));
            } else if(function.matchesCode((byte) -73)) {
                PriceCloningManager.getInstance().requestFileCheck(selectedUri,true);
            }
            // The send progress dialog opens whichever branch ran, including when no function
            // matched.
            progressDialog = DialogFactory.createSendFileProgress(getActivity(),"");
            progressDialog.setTargetFragment(this, 0);
            progressDialog.show(getParentFragmentManager(),"progress_dialog");
        } else if(dialogCode == 101030) {
            if (function.matchesCode((byte) -79) || function.matchesCode((byte) -62)) {
                EventBus.getDefault().post(new ReadAuditCommand());
            } else if (function.matchesCode((byte) -63) || function.matchesCode((byte) -61)) {
                EventBus.getDefault().post(new ReadStatisticsCommand());
            } else if (function.matchesCode((byte) -14)) {
                EventBus.getDefault().post(new ReadBridgeCommand());
            }
            // This progress dialog also opens when the function matched none of the three codes.
            progressDialog = DialogFactory.createImportStatisticsProgress(getActivity());
            progressDialog.setTargetFragment(this, 0);
            progressDialog.show(getParentFragmentManager(), "progress_dialog");
        } else if(dialogCode == 101050) {
            EventBus.getDefault().post(new CollectTransactionsCommand());
            progressDialog = DialogFactory.createCollectTransactionProgress(getActivity());
            progressDialog.setTargetFragment(this, 0);
            progressDialog.show(getParentFragmentManager(), "progress_dialog");
        } else if (dialogCode == 103030) {
            if(LocationRepository.getInstance().isActive() == true) {
            // The read starts before the progress dialog is created. checkConfiguration later
            // runs on the UI thread and calls dismissDialogs.
            readSections("RM*000001*ROOT", section -> getActivity().runOnUiThread(() -> checkConfiguration(section)));
            dismissDialogs();
            progressDialog = DialogFactory.createCheckingCompatibilityProgress(getActivity());
            progressDialog.setTargetFragment(this, 0);
            progressDialog.setBarsHidden(true, false);
            progressDialog.show(getParentFragmentManager(), "progress_dialog");
            } else {
                listener.onPermissionDenied();
            }
        } else if (dialogCode == 103050) {
            // The progress dialog is shown only when there is something to write. With an empty
            // list, writeNextParam goes straight to the read-back and the summary.
            if(pendingWrites.size() != 0) {
                dismissDialogs();
                progressDialog = DialogFactory.createExportingProgress(getContext());
                progressDialog.setBarsHidden(true, false);
                progressDialog.setTargetFragment(this, 0);
                progressDialog.show(getParentFragmentManager(), "progress_dialog");
            }
            writeNextParam();
        } else if (dialogCode == 102011) {
            dismissDialogs();
            // Setting cancelled stops the reading loop within one 500 ms poll, without running its
            // callback.
            cancelled = true;
        }
        refreshFileList();
    }

    @Override
    public void onNeutralClick(int dialogCode) {
        // A neutral answer changes nothing else; the list is only read again.
        refreshFileList();
    }

    @Override
    public void onNegativeClick(int dialogCode) {
        // A negative answer drops the selected file, so later answers cannot act on it.
        selectedUri = null;
        refreshFileList();
    }

    /**
     * Implemented by the hosting activity, which onAttach checks. This fragment calls it for
     * refused actions, barcode requests, and sharing and opening files, and calls onReset for
     * price-cloning status codes 100, 99 and 101.
     */
    public interface FunctionListener {
        void onPermissionDenied();
        void onBarcodeRequest();
        void onShareFile(Uri fileUri, String fileName);
        void onOpenFile(Uri fileUri);
        void onReset();
    }

    /**
     * Called on the reading thread with the root node once every queued section has been read.
     */
    interface SectionReadCallback {
        void onSectionRead(TreeNode<Element> section);
    }

    /**
     * Starts a background read of the tree rooted at id. The thread polls every 500 ms and posts a
     * CodeHolder for the queue's head whenever no request is outstanding, while onEvent(Frame)
     * fills the node and advances the queue. Each section takes at least one poll, so ten sections
     * need about 5 s or more. If no frame arrives, the loop waits until it is cancelled.
     */
    public void readSections(final String id, final SectionReadCallback callback) {
        // Clean queue and add ROOT section start request
        final TreeNode<Element> startSection = new TreeNode<>(Element.parse(id));
        // Clearing the shared queue restarts reading from this root, even if another read was
        // under way.
        readQueue.clear();
        readQueue.add(startSection);

        // Both flags are reset, so an earlier cancel or an unanswered request does not stop this
        // read.
        sectionRequested = false;
        cancelled = false;

        // Request queued sections one at a time until the queue is empty or reading is cancelled
        new Thread(() -> {
            try
            {
                while(readQueue.size() != 0 && !cancelled) {
                    if(!sectionRequested) {
                        sectionRequested = true;
                        currentSection = readQueue.get(0);
                        // The head's id is narrowed to int for the CodeHolder request.
                        int code = (int) currentSection.getValue().id;
                        EventBus.getDefault().post(new CodeHolder(code));
                        Logger.info("Reading section " + currentSection.getValue().id);
                    }
                    Thread.sleep(500);
                }
                // A cancelled read ends without calling back, so no dialog or file save follows
                // it.
                if(!cancelled) {
                    callback.onSectionRead(startSection);
                }
            } catch (Exception ex) {
                // Any exception, including an interrupt during the sleep, is printed and ends the
                // thread without calling back.
                ex.printStackTrace();
            }
        }).start();
    }

    @Override
    public void onCancelled(int controlCode) {
        Logger.notice("Protocol resetted by user");
        EventBus.getDefault().post(new ResetProtocolCommand());
        dismissDialogs();
        if (controlCode == 101070) {
            ConnectionManager.getInstance().setEnabled(false);
        }
        if (controlCode == 103020 || controlCode == 103040
                || controlCode == 103060 || controlCode == 103070) {
            cancelled = true;
            EventBus.getDefault().post(new EndSessionCommand());
        }
    }
}
