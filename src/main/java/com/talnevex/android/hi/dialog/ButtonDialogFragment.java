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
        fragment.y1(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Keys must match the caller's bundle exactly. "extra" is lowercase while the other keys
        // are upper case. When r() is non-null these values replace anything the setters stored
        // earlier.
        if (r() != null) {
            code = r().getInt("CODE");
            title = r().getString("TITLE");
            message = r().getString("MESSAGE");
            positiveButton = r().getString("POSITIVE_BUTTON");
            neutralButton = r().getString("NEUTRAL_BUTTON");
            negativeButton = r().getString("NEGATIVE_BUTTON");
            extra = r().getString("extra");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(m(), R.style.AppCompatAlertDialogStyle);

        if (title != null)
            builder.p(title);

        if (message != null)
            builder.g(message);

        // A button is added only when its text is non-null. If no button text is given, the dialog
        // has no way to close, because back and outside touches are disabled below.
        if (positiveButton != null)
            builder.m(positiveButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    L1(); //Removes the dialog
                    if (null != listener)
                        listener.onPositiveClick(code, extra);
                }
            });

        if (neutralButton != null)
            builder.j(neutralButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    L1(); //Removes dialog
                    if (null != listener)
                        listener.onNeutralClick(code);
                }
            });

        if (negativeButton != null)
            builder.i(negativeButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Unlike the other two buttons, the listener runs here before L1().
                    if (null != listener)
                        listener.onNegativeClick(code);
                    L1(); //Removes dialog

                }
            });

        builder.d(false);


        //Keep a reference so setting the text is easier
        dialog = builder.a();

        //Stop back button, touching out doesn't dismiss dialog
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    public void setNegativeButtonText(String text) {
        if (null != dialog)
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setText(text);
    }

    public void setMessage(String message) {
        // Before the dialog exists, only the field is stored, and onCreateDialog replaces it from
        // the arguments when r() is non-null.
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

        // An activity listener takes priority. The fragment from V() is used only when the
        // activity does not implement ActionListener.
        if (activity instanceof ActionListener) {
            listener = (ActionListener) activity;
        }

        if (null == listener) {
            Fragment fragment = V();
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
