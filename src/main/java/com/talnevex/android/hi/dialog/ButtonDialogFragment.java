package com.talnevex.android.hi.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.talnevex.android.hi.R;

/**
 * Shows a dialog that cannot be cancelled, with buttons built from its arguments. Every click
 * reports the "CODE" argument, so one listener can tell several dialogs apart.
 */
public class ButtonDialogFragment extends DialogFragment {
    private AlertDialog dialog;
    private String title, message, positiveButton, negativeButton, neutralButton;
    private ActionListener listener;
    private int code;
    private String extra;

    public static ButtonDialogFragment newInstance(Bundle bundle) {
        ButtonDialogFragment fragment = new ButtonDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Keys must match the caller's bundle exactly. "extra" is lowercase while the other keys
        // are upper case. When getArguments() is non-null these values replace anything the setters stored
        // earlier.
        if (getArguments() != null) {
            code = getArguments().getInt("CODE");
            title = getArguments().getString("TITLE");
            message = getArguments().getString("MESSAGE");
            positiveButton = getArguments().getString("POSITIVE_BUTTON");
            neutralButton = getArguments().getString("NEUTRAL_BUTTON");
            negativeButton = getArguments().getString("NEGATIVE_BUTTON");
            extra = getArguments().getString("extra");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

        if (title != null)
            builder.setTitle(title);

        if (message != null)
            builder.setMessage(message);

        // A button is added only when its text is non-null. If no button text is given, the dialog
        // has no way to close, because back and outside touches are disabled below.
        if (positiveButton != null)
            builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss(); //Removes the dialog
                    if (null != listener)
                        listener.onPositiveClick(code, extra);
                }
            });

        if (neutralButton != null)
            builder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss(); //Removes dialog
                    if (null != listener)
                        listener.onNeutralClick(code);
                }
            });

        if (negativeButton != null)
            builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Unlike the other two buttons, the listener runs here before dismiss().
                    if (null != listener)
                        listener.onNegativeClick(code);
                    dismiss(); //Removes dialog

                }
            });

        builder.setCancelable(false);


        //Keep a reference so setting the text is easier
        dialog = builder.create();

        //Stop back button, touching out doesn't dismiss dialog
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    public void setNegativeButtonText(String text) {
        if (null != dialog)
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(text);
    }

    public void setMessage(String message) {
        // Before the dialog exists, only the field is stored, and onCreateDialog replaces it from
        // the arguments when getArguments() is non-null.
        this.message = message;
        if (null != dialog) {
            dialog.setMessage(message);
        }
    }

    public void setTitle(String title) {
        this.title = title;
        if (null != dialog) {
            dialog.setTitle(title);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // An activity listener takes priority. The fragment from getTargetFragment() is used only when the
        // activity does not implement ActionListener.
        if (activity instanceof ActionListener) {
            listener = (ActionListener) activity;
        }

        if (null == listener) {
            Fragment fragment = (Fragment) getTargetFragment();
            if (null != fragment && fragment instanceof ActionListener) {
                listener = (ActionListener) fragment;
            }
        }
    }

    public interface ActionListener {
        void onPositiveClick(int code, String extra);

        void onNeutralClick(int code);

        void onNegativeClick(int code);
    }
}
