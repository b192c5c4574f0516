/*
 * Shows a non-cancelable alert dialog whose title, text blocks, expandable detail blocks and up to
 * three buttons come from string entries in the fragment arguments, each part appearing only when
 * its key holds a non-null value. Callers build the arguments Bundle, pass it to newInstance and
 * show the fragment. onAttach then picks the listener, and onCreateDialog copies the arguments
 * into fields and wires the views. A button click dismisses the dialog and reports the integer
 * CODE from the arguments, plus the "extra" string for the positive button, so one listener can
 * tell several dialogs apart.
 */
package com.talnevex.android.hi.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talnevex.android.hi.R;
import com.talnevex.android.hi.util.ViewAnimations;

public class ConfigurationDialog extends androidx.fragment.app.DialogFragment {

    /**
     * Each callback gets the CODE value, so one listener can route results from dialogs built with
     * different codes; only the positive callback also gets the extra string.
     */
    public interface ConfigurationListener {
        void onPositiveClick(int code, String extra);
        void onNeutralClick(int code);
        void onNegativeClick(int code);
    }

    /**
     * Set only in onAttach; it stays null when neither the activity nor the target fragment
     * implements ConfigurationListener.
     */
    private ConfigurationListener listener;

    /**
     * Bundle.getInt yields 0 when the arguments have no "CODE" entry.
     */
    private int code;
    private String title;
    private String description;
    private String description1;
    private String details1;
    private String description2;
    private String details2;
    private String positiveButton;
    private String neutralButton;
    private String negativeButton;
    /**
     * Read from the lowercase key "extra", unlike the upper-case keys of the other fields, and
     * handed only to onPositiveClick.
     */
    private String extra;

    AlertDialog dialog;

    /**
     * The Bundle is kept as the fragment's arguments, so it survives re-creation of the fragment;
     * onCreateDialog reads it from there each time it builds the dialog.
     */
    public static ConfigurationDialog newInstance(Bundle args) {
        ConfigurationDialog cfgDialog = new ConfigurationDialog();
        cfgDialog.setArguments(args);
        return cfgDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent; setView on the builder places the view inside the dialog.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_breasy_configuration, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setView(view);

        // When getArguments() yields null, every field keeps its default: code 0 and all strings null. The
        // dialog then gets no title, no text and no buttons.
        if (getArguments() != null) {
            code = getArguments().getInt("CODE");
            title = getArguments().getString("TITLE");
            description = getArguments().getString("DESCRIPTION");
            description1 = getArguments().getString("DESCRIPTION_1");
            details1 = getArguments().getString("DETAILS_1");
            description2 = getArguments().getString("DESCRIPTION_2");
            details2 = getArguments().getString("DETAILS_2");
            positiveButton = getArguments().getString("POSITIVE_BUTTON");
            neutralButton = getArguments().getString("NEUTRAL_BUTTON");
            negativeButton = getArguments().getString("NEGATIVE_BUTTON");
            extra = getArguments().getString("extra");
        }

        if (title != null) {
            builder.setTitle(title);
        }
        if (description != null) {
            TextView descriptionTextView = view.findViewById(R.id.dialog_bc_description);
            descriptionTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setText(description);
        }
        if (description1 != null) {
            TextView descriptionTextView = view.findViewById(R.id.dialog_bc_description_1);
            descriptionTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setText(description1);
        }
        if (details1 != null) {
            // The link text always comes from the dialog_more_details resource; details1 goes into
            // the separate detail view, which only toggleDetails shows or hides.
            TextView detailsButton = view.findViewById(R.id.dialog_bc_more_details_1);
            detailsButton.setVisibility(View.VISIBLE);
            detailsButton.setText(getString(R.string.dialog_more_details));

            TextView detailsTextView = view.findViewById(R.id.dialog_bc_details_1);
            detailsTextView.setText(details1);

            // Each lambda captures its own detailsTextView, so the first link toggles only the
            // first details block and the second link only the second.
            detailsButton.setOnClickListener(v -> toggleDetails(detailsTextView));
        }
        if (description2 != null) {
            TextView descriptionTextView = view.findViewById(R.id.dialog_bc_description_2);

            descriptionTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setText(description2);
        }
        if (details2 != null) {
            TextView detailsButton = view.findViewById(R.id.dialog_bc_more_details_2);
            detailsButton.setVisibility(View.VISIBLE);
            detailsButton.setText(getString(R.string.dialog_more_details));

            TextView detailsTextView = view.findViewById(R.id.dialog_bc_details_2);
            detailsTextView.setText(details2);

            detailsButton.setOnClickListener(v -> toggleDetails(detailsTextView));
        }

        // A button is added only when its label key is non-null; createCheckResultDialog, for one,
        // supplies only POSITIVE_BUTTON, so that dialog has a single button.
        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();

                    // With no listener attached, the click still runs dismiss() but reports nothing.
                    if (listener != null) {
                        listener.onPositiveClick(code, extra);
                    }
                }
            });
        }
        if (neutralButton != null) {
            builder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();

                    if (listener != null) {
                        listener.onNeutralClick(code);
                    }
                }
            });
        }
        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Here the listener runs before dismiss(). Positive and neutral run dismiss() first.
                    if (listener != null) {
                        listener.onNegativeClick(code);
                    }

                    dismiss();
                }
            });
        }

        dialog = builder.create();
        dialog.setCancelable(false);
        // An outside touch then does not close the dialog; the buttons, each of which calls
        // dismiss(), close it.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * isShown() is true only when the view and every ancestor are visible and attached to a
     * window, so a details block inside a hidden parent counts as hidden and gets expanded. On
     * collapse the animation starts while the view is still visible and GONE follows; on expand
     * the view is made VISIBLE before the animation starts.
     */
    public void toggleDetails(View view) {
        if (view.isShown()) {
            ViewAnimations.collapse(getActivity(), view);
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            ViewAnimations.expand(getActivity(), view);
        }
    }

    /**
     * An activity that implements the listener wins. The Fragment from getTargetFragment() is consulted only when
     * the activity does not.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof ConfigurationListener) {
            listener = (ConfigurationListener)activity;
        }

        if (listener == null) {
            Fragment target = (Fragment) getTargetFragment();

            // A missing target, or a target that does not implement the interface, leaves listener
            // null, so the buttons only dismiss.
            if (target != null) {
                if (target instanceof ConfigurationListener) {
                    listener = (ConfigurationListener) target;
                }
            }
        }
    }
}
