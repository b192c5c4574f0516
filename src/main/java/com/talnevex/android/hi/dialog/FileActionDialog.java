package com.talnevex.android.hi.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import androidx.documentfile.provider.DocumentFile;

import com.talnevex.android.hi.R;
import com.talnevex.android.hi.util.DocumentManager;
import com.talnevex.android.hi.util.FileUtils;

/**
 * The action value picks the behaviour: RENAME_ID, DUPLICATE_ID, and any other value is handled as
 * delete.
 */
public class FileActionDialog extends androidx.fragment.app.DialogFragment {

    /**
     * Extra key for the resulting Uri, stored as a string. It is set only on RESULT_OK.
     */
    private static final String RESULT_URI = "result_path";

    private static final int RENAME_ID = 10;
    private static final int DUPLICATE_ID = 11;

    private EditText nameInput;

    private DocumentFile fileItem;
    private DocumentFile folder;
    private int action;
    private String filePrefix;

    public static FileActionDialog newInstance(Uri path, int actionId) {
        return newInstanceWithPrefix(path, "", actionId);
    }

    public static FileActionDialog newInstanceWithPrefix(Uri path, String fileNamePrefix, int actionId) {
        FileActionDialog dialog = new FileActionDialog();
        Bundle bundle = new Bundle();
        bundle.putString("path", path.toString());
        // A null or empty prefix is not stored, so onCreate reads it back as null.
        if (fileNamePrefix != null && fileNamePrefix.length() > 0) {
            bundle.putString("file_prefix", fileNamePrefix);
        }
        bundle.putInt("action", actionId);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Drops the extension from the last '.' and then removes every occurrence of the prefix, not
     * just a leading one. "PX_report.csv" with prefix "PX_" gives "report". A name without '.' is
     * kept whole.
     */
    private String getBaseName() {
        String baseName = "";
        try {
            String name = fileItem.getName();
            baseName = name.lastIndexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.'));
            if (filePrefix != null) {
                baseName = baseName.replace(filePrefix, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return baseName;
    }

    private String getActionMessage() {
        String message;
        if (action == RENAME_ID) {
            message = String.format(getString(R.string.file_rename_message), getBaseName());
        } else if (action == DUPLICATE_ID) {
            message = String.format(getString(R.string.file_duplicate_message), getBaseName());
        } else {
            message = String.format(getString(R.string.file_delete_message), getBaseName());
        }
        return message;
    }

    private int getActionLabelRes() {
        int actionLabel;
        if (action == RENAME_ID) {
            actionLabel = R.string.pc_menuaction_rename;
        } else if (action == DUPLICATE_ID) {
            actionLabel = R.string.pc_menuaction_duplicate;
        } else {
            actionLabel = R.string.pc_menuaction_delete;
        }
        return actionLabel;
    }

    private int getActionTitleRes() {
        int actionTitle;
        if (action == RENAME_ID) {
            actionTitle = R.string.file_rename_title;
        } else if (action == DUPLICATE_ID) {
            actionTitle = R.string.file_duplicate_title;
        } else {
            actionTitle = R.string.file_delete_title;
        }
        return actionTitle;
    }

    @SuppressLint("NewApi")
    private Uri performAction(final String newName) {
        final String origName = fileItem.getName();
        // The extension keeps its dot, so "report.csv" gives ".csv". A name without '.' has none.
        final String extension = origName.lastIndexOf('.') < 0 ? "" : origName.substring(origName.lastIndexOf('.'), origName.length());
        if (action == RENAME_ID) {
            // For example, prefix "PX_", input "report2" and ".csv" give "PX_report2.csv".
            final String newFileName = (filePrefix != null ? (filePrefix + newName) : newName) + extension;
            return DocumentManager.getInstance().renameFile(getActivity(), fileItem, newFileName);
        } else if (action == DUPLICATE_ID) {
            // The copy, with the same bytes, goes into the folder of the original.
            DocumentFile copy = DocumentManager.getInstance().writeBytes(folder, newName + extension,
                    FileUtils.readUriBytes(getActivity(), fileItem.getUri()));
            return copy != null ? copy.getUri() : null;
        } else {
            // Returns the Uri from getUri() only when delete() is true; otherwise null.
            if (fileItem.delete()) {
                return fileItem.getUri();
            } else {
                return null;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(getActionTitleRes());
        builder.setMessage(getActionMessage());
        // The null listener is replaced in onShow by a View.OnClickListener on the button. That
        // lets the input checks return without running dismiss(), and the dialog stays up.
        builder.setPositiveButton(getActionLabelRes(), null);
        builder.setNegativeButton(R.string.dialog_cancel, null);

        if (action == RENAME_ID || action == DUPLICATE_ID) {
            nameInput = new EditText(getActivity());
            nameInput.setText(getBaseName());
            int padding = FileUtils.dpToPx(8);
            builder.setView(nameInput, padding, 0, padding, 0);
        }

        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String newName = null;
                        // a rename or a copy needs a non-empty, valid file name
                        if (action == RENAME_ID || action == DUPLICATE_ID) {
                            // The text is trimmed first, so input of only spaces counts as empty.
                            newName = nameInput.getText().toString().trim();
                            if (newName.length() == 0 || !DocumentManager.isValidFileName(newName)) {
                                nameInput.setError(getString(R.string.file_error_empty_name));
                                return;
                            }
                        }
                        final Uri result = performAction(newName);
                        Fragment f = (Fragment) getTargetFragment();
                        if (f != null) {
                            // "action" is always included, so the host learns which action ran
                            // even on RESULT_CANCELED.
                            Intent data = new Intent();
                            data.putExtra("action", action);
                            int resultCode = Activity.RESULT_CANCELED;
                            if (result != null) {
                                resultCode = Activity.RESULT_OK;
                                data.putExtra(RESULT_URI, result.toString());
                            }

                            // The result goes out only when getTargetFragment() returns a Fragment, with request
                            // code 150. dismiss() runs either way.
                            f.onActivityResult(150, resultCode, data);
                        }
                        dismiss();
                    }
                });
            }
        });

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The arguments are read before super.onCreate runs. A missing "file_prefix" yields null, which
        // getBaseName and performAction treat as no prefix.
        Uri path = Uri.parse(getArguments().getString("path"));
        this.fileItem = FileUtils.toDocumentFile(getActivity(), path);
        this.filePrefix = getArguments().getString("file_prefix", null);
        this.action = getArguments().getInt("action");
        // The folder of the original, where a duplicate is written.
        String folderUri = getArguments().getString("folder");
        if (folderUri != null) {
            this.folder = FileUtils.toDocumentFile(getActivity(), Uri.parse(folderUri));
        }
        super.onCreate(savedInstanceState);
    }
}
