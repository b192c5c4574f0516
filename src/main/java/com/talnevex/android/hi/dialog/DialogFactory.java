/*
 * Builds ready-to-show dialog fragments by filling a Bundle with upper-case keys (CODE, TITLE,
 * MESSAGE, button labels, DESCRIPTION_n, DETAILS_n, CANCEL_BUTTON) and the lowercase "extra", then
 * passing it to the newInstance of ProgressDialogFragment, ButtonDialogFragment or
 * ConfigurationDialog. Text comes from string resources through loadString or context.getString,
 * or through MainApp.getInstance() for the three PC progress dialogs, and some messages are
 * String.format results over caller data. For ConfigurationDialog the CODE is the value handed
 * back to the listener on every click. The class holds no state, so each call returns a new
 * fragment.
 */
package com.talnevex.android.hi.dialog;

import android.content.Context;
import android.os.Bundle;

import androidx.documentfile.provider.DocumentFile;

import com.talnevex.android.hi.MainApp;
import com.talnevex.android.hi.R;
import com.talnevex.android.hi.locations.LocationRepository;

public class DialogFactory {

    /**
     * Reads the title through MainApp.getInstance(), so this and the next two progress builders
     * need no Context argument.
     */
    public static ProgressDialogFragment createCheckingPcProgress() {
        Bundle args = new Bundle();

        args.putInt("CODE", 102030);
        args.putString("TITLE", MainApp.getInstance().getString(R.string.pc_checking));

        ProgressDialogFragment frag = ProgressDialogFragment.newInstance(args);
        frag.setBarsHidden(true, false);

        return frag;
    }

    public static ProgressDialogFragment createReadingPcProgress() {
        Bundle args = new Bundle();

        args.putInt("CODE", 102021);
        args.putString("TITLE", MainApp.getInstance().getString(R.string.pc_reading));

        ProgressDialogFragment frag = ProgressDialogFragment.newInstance(args);
        frag.setBarsHidden(true, false);

        return frag;
    }

    public static ProgressDialogFragment createWritingPcProgress() {
        Bundle args = new Bundle();

        args.putInt("CODE", 102022);
        args.putString("TITLE", MainApp.getInstance().getString(R.string.pc_writing));

        ProgressDialogFragment frag = ProgressDialogFragment.newInstance(args);
        frag.setBarsHidden(true, false);

        return frag;
    }

    /**
     * The button label is the literal "OK" rather than a resource, so it reads the same in every
     * locale.
     */
    public static ButtonDialogFragment createFunctionDisabledDialog(Context context) {
        Bundle args = new Bundle();

        args.putInt("CODE", 101100);
        args.putString("TITLE", loadString(context, R.string.function_disabled));
        args.putString("NEGATIVE_BUTTON", "OK");

        return ButtonDialogFragment.newInstance(args);
    }

    /**
     * There is no positive button; NEGATIVE_BUTTON, labelled "OK", is the only button key stored.
     */
    public static ButtonDialogFragment createOfflineModeDialog(Context context) {
        Bundle args = new Bundle();

        args.putInt("CODE", 101040);
        args.putString("TITLE", loadString(context, R.string.offline_mode));
        args.putString("MESSAGE", loadString(context, R.string.function_disabled_offline));
        args.putString("NEGATIVE_BUTTON", "OK");

        return ButtonDialogFragment.newInstance(args);
    }

    public static ButtonDialogFragment createRootTreeNeededDialog(Context context) {
        Bundle args = new Bundle();

        args.putInt("CODE", 102027);

        // Reads resources through context.getString directly rather than loadString; the result is
        // the same.
        args.putString("TITLE", context.getString(R.string.action_info));
        args.putString("MESSAGE", context.getString(R.string.root_tree_needed));
        args.putString("POSITIVE_BUTTON", context.getString(R.string.ok));
        args.putString("NEGATIVE_BUTTON", context.getString(R.string.dialog_cancel));

        return ButtonDialogFragment.newInstance(args);
    }

    /**
     * Export sits on the negative button and cancel on the neutral one, so whoever handles the
     * result must read a negative click as a request to export, not as a cancel.
     */
    public static ButtonDialogFragment createImportExportChoiceDialog(Context context) {
        Bundle args = new Bundle();

        args.putInt("CODE", 102025);
        args.putString("TITLE", loadString(context, R.string.action_import_export_db));
        args.putString("MESSAGE", loadString(context, R.string.db_import_export_desc));
        args.putString("POSITIVE_BUTTON", loadString(context, R.string.db_import));
        args.putString("NEGATIVE_BUTTON", loadString(context, R.string.db_export));
        args.putString("NEUTRAL_BUTTON", loadString(context, R.string.dialog_cancel));

        return ButtonDialogFragment.newInstance(args);
    }

    /**
     * The chosen file name travels under the lowercase key "extra", the same key
     * ConfigurationDialog passes to onPositiveClick.
     */
    public static ButtonDialogFragment createImportConfirmDialog(Context context, String fileName) {
        Bundle args = new Bundle();

        args.putInt("CODE", 102026);
        args.putString("TITLE", loadString(context, R.string.action_import_export_db));
        args.putString("MESSAGE", loadString(context, R.string.db_import_confirm));
        args.putString("POSITIVE_BUTTON", loadString(context, R.string.ok));
        args.putString("NEGATIVE_BUTTON", loadString(context, R.string.dialog_cancel));
        args.putString("extra", fileName);

        return ButtonDialogFragment.newInstance(args);
    }

    /**
     * Stores no MESSAGE; CANCEL_BUTTON is the only button label.
     */
    public static ProgressDialogFragment createImportingProgress(Context context) {
        Bundle args = new Bundle();

        args.putInt("CODE", 103020);
        args.putString("TITLE", loadString(context, R.string.dialog_bc_importing));
        args.putString("CANCEL_BUTTON", loadString(context, R.string.dialog_cancel));

        return ProgressDialogFragment.newInstance(args);
    }

    /**
     * This is the only builder here that stores no CODE entry.
     */
    public static ButtonDialogFragment createInvalidInputDialog(Context context) {
        Bundle args = new Bundle();

        args.putString("TITLE", context.getString(R.string.error));
        args.putString("MESSAGE", context.getString(R.string.input_dialog_invalid));
        args.putString("POSITIVE_BUTTON", context.getString(R.string.ok));

        return ButtonDialogFragment.newInstance(args);
    }

    public static ButtonDialogFragment createSendFileConfirmDialog(Context context, DocumentFile file) {
        // The format resource must take, in order, the file name from getName() and the machine code.
        // Too few arguments for its placeholders throws MissingFormatArgumentException.
        String message = String.format(
                loadString(context, R.string.dialog_send_file_description),
                file.getName(), LocationRepository.getInstance().getMachineCode());

        Bundle args = new Bundle();

        args.putInt("CODE", 101010);
        args.putString("TITLE", loadString(context, R.string.dialog_send_file_title));
        args.putString("MESSAGE", message);
        args.putString("POSITIVE_BUTTON", loadString(context, R.string.dialog_send_file_send));
        args.putString("NEGATIVE_BUTTON", loadString(context, R.string.dialog_cancel));

        return ButtonDialogFragment.newInstance(args);
    }

    /**
     * The resource is formatted with fileName as its only argument.
     */
    public static ProgressDialogFragment createSendFileProgress(Context context, String fileName) {
        String message = String.format(
                loadString(context, R.string.dialog_send_file_progress_description),
                fileName);

        Bundle args = new Bundle();

        args.putInt("CODE", 101080);
        args.putString("TITLE", loadString(context, R.string.dialog_send_file_title));
        args.putString("MESSAGE", message);
        args.putString("CANCEL_BUTTON", loadString(context, R.string.dialog_cancel));

        return ProgressDialogFragment.newInstance(args);
    }

    /**
     * Builds the same message, title and buttons as createSendFileConfirmDialog; only the code
     * differs, 103030 instead of 101010.
     */
    public static ButtonDialogFragment createSendFileDialog(Context context, DocumentFile file) {
        String message = String.format(
                loadString(context, R.string.dialog_send_file_description),
                file.getName(), LocationRepository.getInstance().getMachineCode());

        Bundle args = new Bundle();

        args.putInt("CODE", 103030);
        args.putString("TITLE", loadString(context, R.string.dialog_send_file_title));
        args.putString("MESSAGE", message);
        args.putString("POSITIVE_BUTTON", loadString(context, R.string.dialog_send_file_send));
        args.putString("NEGATIVE_BUTTON", loadString(context, R.string.dialog_cancel));

        return ButtonDialogFragment.newInstance(args);
    }

    /**
     * The positive label has its own resource; the negative one is the shared dialog_cancel label.
     */
    public static ButtonDialogFragment createCollectTransactionDialog(Context context) {
        Bundle args = new Bundle();

        args.putInt("CODE", 101050);
        args.putString("TITLE", loadString(context, R.string.dialog_collect_transaction_title));
        args.putString("MESSAGE", loadString(context, R.string.dialog_collect_transaction_description));
        args.putString("POSITIVE_BUTTON", loadString(context, R.string.dialog_collect_transaction_ok));
        args.putString("NEGATIVE_BUTTON", loadString(context, R.string.dialog_cancel));

        return ButtonDialogFragment.newInstance(args);
    }

    /**
     * The message is shown as passed, with no resource or formatting applied.
     */
    public static ButtonDialogFragment createCommandRejectedDialog(Context context, String message) {
        Bundle args = new Bundle();

        args.putInt("CODE", 102011);
        args.putString("TITLE", loadString(context, R.string.command_rejected));
        args.putString("MESSAGE", message);
        args.putString("POSITIVE_BUTTON", loadString(context, R.string.ok));

        return ButtonDialogFragment.newInstance(args);
    }

    /**
     * Shares code 101070 with createImportStatisticsProgress.
     */
    public static ProgressDialogFragment createCollectTransactionProgress(Context context) {
        Bundle args = new Bundle();

        args.putInt("CODE", 101070);
        args.putString("TITLE", loadString(context, R.string.dialog_collect_transaction_progress_description));
        args.putString("CANCEL_BUTTON", loadString(context, R.string.dialog_cancel));

        return ProgressDialogFragment.newInstance(args);
    }

    public static ButtonDialogFragment createImportStatisticsDialog(Context context) {
        Bundle args = new Bundle();

        args.putInt("CODE", 101030);
        args.putString("TITLE", loadString(context, R.string.dialog_import_statistics_title));
        args.putString("MESSAGE", loadString(context, R.string.dialog_import_statistics_description));
        args.putString("POSITIVE_BUTTON", loadString(context, R.string.dialog_import_statistics_ok));
        args.putString("NEGATIVE_BUTTON", loadString(context, R.string.dialog_cancel));

        return ButtonDialogFragment.newInstance(args);
    }

    /**
     * The same resource fills both TITLE and MESSAGE; code 101070 is also the one
     * createCollectTransactionProgress uses.
     */
    public static ProgressDialogFragment createImportStatisticsProgress(Context context) {
        Bundle args = new Bundle();

        args.putInt("CODE", 101070);
        args.putString("TITLE", loadString(context, R.string.dialog_import_statistics_progress_description));
        args.putString("MESSAGE", loadString(context, R.string.dialog_import_statistics_progress_description));
        args.putString("CANCEL_BUTTON", loadString(context, R.string.dialog_cancel));

        return ProgressDialogFragment.newInstance(args);
    }

    /**
     * Passes withOkButton false, so the bundle holds no button label at all.
     */
    public static ButtonDialogFragment createSimpleMessageDialog(String title, String message) {
        return createMessageDialogWithOptions(title, message, false);
    }

    public static ButtonDialogFragment createMessageDialogWithOptions(String title, String message, boolean withOkButton) {
        Bundle args = new Bundle();

        // 101000 is also the code of createUncompatibleConfigDialog.
        args.putInt("CODE", 101000);
        args.putString("TITLE", title);
        args.putString("MESSAGE", message);
        // With withOkButton true, the only button is NEGATIVE_BUTTON labelled "OK".
        if (withOkButton) {
            args.putString("NEGATIVE_BUTTON", "OK");
        }

        return ButtonDialogFragment.newInstance(args);
    }

    /**
     * Each description is formatted from its count followed by machineCode. The buttons carry the
     * continue and cancel labels, and ConfigurationDialog reports both with code 103050.
     */
    public static ConfigurationDialog createCompatibilityCheckDialog(
            Context context,
            String machineCode,
            int unprogrammedParamsCnt, String unprogrammedParamsDetails,
            int unmanagedParamsCnt, String unmanagedParamsDetails) {
        // Both start null, so a count of zero or less leaves the matching description null and
        // ConfigurationDialog hides that text.
        String description1 = null;
        String description2 = null;

        if (unprogrammedParamsCnt > 0) {
            description1 = String.format(
                    loadString(context, R.string.dialog_bc_unprogrammed_params_compatibility_check),
                    unprogrammedParamsCnt, machineCode);
        }
        if (unmanagedParamsCnt > 0) {
            description2 = String.format(
                    loadString(context, R.string.dialog_bc_unmanaged_params_compatibility_check),
                    unmanagedParamsCnt, machineCode);
        }

        Bundle args = new Bundle();

        args.putInt("CODE", 103050);
        args.putString("TITLE", loadString(context, R.string.dialog_bc_compatibility_check));
        // The details strings are stored whatever the counts are. With unprogrammedParamsCnt 0 and
        // non-null unprogrammedParamsDetails, the dialog shows the first details link with no
        // first description above it.
        args.putString("DESCRIPTION_1", description1);
        args.putString("DETAILS_1", unprogrammedParamsDetails);
        args.putString("DESCRIPTION_2", description2);
        args.putString("DETAILS_2", unmanagedParamsDetails);
        args.putString("POSITIVE_BUTTON", loadString(context, R.string.dialog_continue));
        args.putString("NEGATIVE_BUTTON", loadString(context, R.string.dialog_cancel));

        return ConfigurationDialog.newInstance(args);
    }

    /**
     * configNames is the only format argument, and the formatted text is the whole message.
     */
    public static ButtonDialogFragment createUncompatibleConfigDialog(Context context, String configNames) {
        String message = String.format(
                loadString(context, R.string.dialog_bc_uncompatible_configurations),
                configNames);

        Bundle args = new Bundle();

        args.putInt("CODE", 101000);
        args.putString("TITLE", loadString(context, R.string.dialog_bc_compatibility_check));
        args.putString("MESSAGE", message);
        args.putString("POSITIVE_BUTTON", loadString(context, R.string.ok));

        return ButtonDialogFragment.newInstance(args);
    }

    /**
     * Like the other Context-based progress builders without a message, this stores a
     * CANCEL_BUTTON label and no MESSAGE.
     */
    public static ProgressDialogFragment createCheckingCompatibilityProgress(Context context) {
        Bundle args = new Bundle();

        args.putInt("CODE", 103040);
        args.putString("TITLE", loadString(context, R.string.dialog_bc_checking_compatibility));
        args.putString("CANCEL_BUTTON", loadString(context, R.string.dialog_cancel));

        return ProgressDialogFragment.newInstance(args);
    }

    public static ProgressDialogFragment createCheckingProgress(Context context) {
        Bundle args = new Bundle();

        args.putInt("CODE", 103070);
        args.putString("TITLE", loadString(context, R.string.dialog_bc_checking));
        args.putString("CANCEL_BUTTON", loadString(context, R.string.dialog_cancel));

        return ProgressDialogFragment.newInstance(args);
    }

    public static ProgressDialogFragment createExportingProgress(Context context) {
        Bundle args = new Bundle();

        args.putInt("CODE", 103060);
        args.putString("TITLE", loadString(context, R.string.dialog_bc_exporting));
        args.putString("CANCEL_BUTTON", loadString(context, R.string.dialog_cancel));

        return ProgressDialogFragment.newInstance(args);
    }

    /**
     * Chooses which ConfigurationDialog blocks to fill from errorCode and checking; each block
     * left null is hidden there, and the only button is the positive OK, which reports code
     * 103080.
     */
    public static ConfigurationDialog createCheckResultDialog(Context context, boolean checking,
                                                              int unprogrammedParamsCnt, String unprogrammedParamsDetails,
                                                              int unmanagedParamsCnt, String unmanagedParamsDetails,
                                                              int errorCode, String errorMessage) {
        // All five start null; each path below fills only some of them.
        String description = null;
        String description1 = null;
        String details1 = null;
        String description2 = null;
        String details2 = null;

        // errorCode 0 means success: description carries the success line for a check or an
        // export, and the counts decide the rest.
        if (errorCode == 0) {
            if (checking) {
                description = loadString(context, R.string.dialog_bc_check_success);

                // A check reports both kinds of differences as one total. For example, 2
                // unprogrammed plus 3 unmanaged gives 5 in the first description and nothing in
                // the second.
                int differencesCnt = unprogrammedParamsCnt + unmanagedParamsCnt;

                if (differencesCnt > 0) {
                    description1 = String.format(
                            loadString(context, R.string.dialog_bc_params_differences_check_result), differencesCnt);
                    // The details are joined with a newline only when both are non-null: "A" and
                    // "B" give "A\nB", "A" and null give "A", and two nulls give "". That empty
                    // string is non-null, so the details link still appears, with empty text.
                    details1 = (unprogrammedParamsDetails != null ? unprogrammedParamsDetails: "") +
                            ((unprogrammedParamsDetails != null && unmanagedParamsDetails != null) ? "\n": "") +
                            (unmanagedParamsDetails != null ? unmanagedParamsDetails: "");
                }
            } else {
                // An export keeps the two kinds apart, each with its own description and details,
                // and each shown only when its count is above zero.
                description = loadString(context, R.string.dialog_bc_export_success);

                if (unprogrammedParamsCnt > 0) {
                    description1 = String.format(
                            loadString(context, R.string.dialog_bc_unprogrammed_params_check_result), unprogrammedParamsCnt);
                    details1 = unprogrammedParamsDetails;
                }
                if (unmanagedParamsCnt > 0) {
                    description2 = String.format(
                            loadString(context, R.string.dialog_bc_unmanaged_params_check_result), unmanagedParamsCnt);
                    details2 = unmanagedParamsDetails;
                }
            }
        } else {
            // On failure only the first block is used: description stays null and the fail
            // resource for a check or an export is formatted with errorCode.
            description1 = String.format(
                    checking ? loadString(context, R.string.dialog_bc_check_fail) : loadString(context, R.string.dialog_bc_export_fail),
                    errorCode);
            // Only a positive error code attaches errorMessage as details; with errorCode -3 the
            // dialog shows the fail text with no details link.
            if (errorCode > 0) {
                details1 = errorMessage;
            }
        }

        // On the failure path description, description2 and details2 are still null here and are
        // stored as null values.
        Bundle args = new Bundle();

        args.putInt("CODE", 103080);
        args.putString("TITLE", loadString(context, R.string.dialog_bc_check));
        args.putString("DESCRIPTION", description);
        args.putString("DESCRIPTION_1", description1);
        args.putString("DETAILS_1", details1);
        args.putString("DESCRIPTION_2", description2);
        args.putString("DETAILS_2", details2);
        args.putString("POSITIVE_BUTTON", loadString(context, R.string.ok));

        return ConfigurationDialog.newInstance(args);
    }

    /**
     * Gives the same result as context.getString(stringResId), which some builders here call
     * directly.
     */
    private static String loadString(Context context, int stringResId) {
        return context.getResources().getString(stringResId);
    }

    /**
     * The negative label comes from its own cancel resource rather than the shared dialog_cancel.
     */
    public static ButtonDialogFragment createSaveBeforeBluetoothDialog(Context context) {
        Bundle args = new Bundle();

        args.putInt("CODE", 102010);
        args.putString("TITLE", loadString(context, R.string.dialog_save_before_open_bluetooth_list_title));
        args.putString("MESSAGE", loadString(context, R.string.dialog_save_before_open_bluetooth_list_description));
        args.putString("POSITIVE_BUTTON", loadString(context, R.string.dialog_save_before_open_bluetooth_list_save));
        args.putString("NEGATIVE_BUTTON", loadString(context, R.string.dialog_save_before_open_bluetooth_list_cancel));

        return ButtonDialogFragment.newInstance(args);
    }
}
