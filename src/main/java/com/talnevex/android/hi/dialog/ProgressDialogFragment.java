/*
 * Shows a non-cancelable dialog built from a custom layout, with a description, a progress bar, a
 * loading bar and an optional close button. onCreateDialog loads its settings from the arguments
 * bundle into fields. The setters store values in those fields and also update the views once they
 * exist, so values set before creation are applied when onCreateDialog pushes the fields into the
 * new views. The close button and the back key both report through DialogListener.onCancelled with
 * the code from the bundle.
 */
package com.talnevex.android.hi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.talnevex.android.hi.R;
import com.talnevex.android.hi.util.Logger;

public class ProgressDialogFragment extends DialogFragment {
    private AlertDialog dialog;
    private AlertDialog.Builder builder;
    private String title, message, cancelButtonText;
    private TextView descriptionView, closeButton;
    private ProgressBar progressBar, loadingBar;
    private DialogListener listener;
    /**
     * Both bars start hidden. setBarsHidden called before creation only changes these flags, and
     * onCreateDialog then applies them to the new views.
     */
    private boolean progressHidden = true, loadingHidden = true;
    /**
     * Read from the "CODE" argument and passed back unchanged in onCancelled.
     */
    private int code;

    public static ProgressDialogFragment newInstance(Bundle bundle) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The flag is stored even while loadingBar is null, so onCreateDialog can apply it later.
     */
    private void setLoadingHidden(boolean hidden) {
        loadingHidden = hidden;
        if (null != loadingBar)
            loadingBar.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    private void setProgressHidden(boolean hidden) {
        progressHidden = hidden;
        if (null != progressBar)
            progressBar.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    /**
     * This only reports the cancellation. The close button then calls dismiss() itself, while the back
     * key only reports.
     */
    private void notifyCancelled() {
        if (null != listener)
            listener.onCancelled(code);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // When getArguments() is non-null these values replace anything the setters stored before the dialog
        // was created.
        if (getArguments() != null) {
            code = getArguments().getInt("CODE");
            title = getArguments().getString("TITLE");
            message = getArguments().getString("MESSAGE");
            cancelButtonText = getArguments().getString("CANCEL_BUTTON");
        }

        View mView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_progress, null);
        builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setView(mView);

        descriptionView = (TextView) mView.findViewById(R.id.txt_description);
        progressBar = (ProgressBar) mView.findViewById(R.id.progressBar);
        loadingBar = (ProgressBar) mView.findViewById(R.id.progressBarLoading);
        closeButton = (TextView) mView.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyCancelled();
                dismiss();
            }
        });

        // Below Lollipop the progress drawable is tinted with the accent colour through a colour
        // filter; on newer versions it is left as is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            progressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.bluered_accent_color), PorterDuff.Mode.SRC_IN);
        }

        builder.setTitle(title);

        builder.setCancelable(false);

        // These calls run after the views are found and before create(), so each stored field
        // reaches its view. The title goes through builder.setTitle instead, because dialog is
        // still null at this point.
        setMessage(message);
        setProgressHidden(progressHidden);
        setLoadingHidden(loadingHidden);
        setCancelButtonText(cancelButtonText);

        //Keep a reference so setting the text is easier
        dialog = builder.create();

        //Stop back button, touching out doesn't dismiss dialog
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    Logger.debug("Back pressed...");
                    notifyCancelled();
                }
                // Returning false lets the key event carry on. Because the dialog is not
                // cancelable, the back key only reports the cancellation and does not close the
                // dialog.
                return false;
            }
        });

        return dialog;
    }

    public void setCancelButtonText(String text) {
        cancelButtonText = text;
        if (null != closeButton) {
            // Null or empty text hides the button, for example when the bundle has no
            // CANCEL_BUTTON. Any other text is shown in upper case, so "cancel" appears as
            // "CANCEL".
            if (null == text || text.isEmpty()) {
                closeButton.setVisibility(View.GONE);
            } else {
                closeButton.setVisibility(View.VISIBLE);
                closeButton.setText(cancelButtonText.toUpperCase());
            }
        }
    }

    public void setMessage(String message) {
        this.message = message;
        if (null != descriptionView) {
            descriptionView.setText(message);
        }
    }

    public void setProgress(int progress) {
        if (null != progressBar) {
            // -1 switches the bar to indeterminate mode. Any other value turns that off and sets
            // the progress, so 40 shows 40 on the bar's scale. A call made before the dialog is
            // built is dropped, because progress is not kept in a field.
            if (progress == -1) {
                if (!progressBar.isIndeterminate())
                    progressBar.setIndeterminate(true);
            } else {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(progress);
            }
        }
    }

    public void setTitle(String title) {
        this.title = title;
        if (null != dialog) {
            dialog.setTitle(title);
        }
    }

    public void setBarsHidden(boolean progressHidden, boolean loadingHidden) {
        setProgressHidden(progressHidden);
        setLoadingHidden(loadingHidden);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The target fragment is checked only when the attaching activity is not itself a
        // DialogListener.
        if (activity instanceof DialogListener) {
            listener = (DialogListener) activity;
        }

        if (null == listener) {
            Fragment fragment = (Fragment) getTargetFragment();
            if (null != fragment && fragment instanceof DialogListener) {
                listener = (DialogListener) fragment;
            }
        }

    }

    public interface DialogListener {
        void onCancelled(int code);
    }
}
