/*
 * Shows a one-button alert whose title, message and optional button label travel in the fragment's
 * arguments bundle. The factory methods write that bundle, onCreate copies it into fields, and
 * onCreateDialog builds the dialog from those fields. onCreate calls getArguments() without a null
 * check, so the fragment has to be made through a factory. Pressing the button dismisses the
 * dialog and then tells the attached context, if it implements ConfirmListener.
 */
package com.talnevex.android.hi.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class MessageDialogFragment extends DialogFragment {
    private String title, message, buttonText;
    private ConfirmListener listener;

    public static MessageDialogFragment newInstance(String title, String message) {
        return newInstanceWithButton(title, message, null);
    }

    public static MessageDialogFragment newInstanceWithButton(String title, String message, String buttonText) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("title", title);
        // A null label is left out of the bundle, so onCreate reads null and the button falls back
        // to "OK".
        if (null != buttonText)
            args.putString("button_text", buttonText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setPositiveButton(buttonText == null ? "OK" : buttonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                if (null != listener)
                    listener.onPositiveClick();
            }
        });

        AlertDialog dialog = builder.create();

        dialog.setCanceledOnTouchOutside(false);

        // This is the fragment's own cancelable flag, so the back key does not close the dialog;
        // the touch-outside flag is set on the dialog just above.
        setCancelable(false);

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ConfirmListener) {
            listener = (ConfirmListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getArguments().getString("title");
        message = getArguments().getString("message");
        buttonText = getArguments().getString("button_text");
    }

    public interface ConfirmListener {
        void onPositiveClick();
    }
}
