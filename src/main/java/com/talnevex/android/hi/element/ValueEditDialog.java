/*
 * Edits one Element in an alert dialog and reports the accepted value to the hosting activity.
 * newInstance stores the element in the arguments and onCreate reads it back. onCreateDialog
 * builds a field prefilled with the display text, limited in length and characters, plus negative,
 * positive and neutral buttons. Positive and neutral are wired in onShow and close the dialog only
 * when validateAndSave accepts the input; neutral then asks the listener for the next element.
 * onAttach takes both listeners from the activity.
 */
package com.talnevex.android.hi.element;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.talnevex.android.hi.R;

public class ValueEditDialog extends DialogFragment {

    /**
     * Set only if the activity implements ElementListener; when it is null, accepted values are
     * reported nowhere.
     */
    private ElementListener listener;
    private ValueFilterListener filterListener;
    private EditText valueField;
    private Element element;

    /**
     * On accepted input, reports it with refresh true and returns true. Otherwise it marks the
     * field with an error and returns false, so the caller keeps the dialog open.
     */
    private boolean validateAndSave() {
        String value = valueField.getText().toString();
        if (element.isValid(value)) {
            if (listener != null) {
                listener.onValueChanged(value, element.id, true);
            }
            return true;
        } else {
            valueField.setError(getString(R.string.wrong_value));
        }
        return false;
    }

    /**
     * The "element" key must match the one read in onCreate.
     */
    public static ValueEditDialog newInstance(Element element) {
        ValueEditDialog dialog = new ValueEditDialog();

        Bundle args = new Bundle();
        args.putSerializable("element", element);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof ElementListener) {
            listener = (ElementListener) activity;
        }

        if (activity instanceof ValueFilterListener) {
            filterListener = (ValueFilterListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        element = (Element) getArguments().getSerializable("element");
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View valueView = inflater.inflate(R.layout.dialog_edit_value, null);

        builder.setView(valueView);
        builder.setTitle(element.title);
        builder.setMessage(element.unit);

        valueField = (EditText) valueView.findViewById(R.id.edit_value);
        // For an empty value the '*' mask is set before the watcher is attached. It therefore
        // stays until the first edit, when the watcher strips it.
        valueField.setText(element.getDisplayText());
        valueField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = s.toString();
                if (input.length() > 0) {
                    // strip every character outside the allowed set
                    String output = input.replaceAll(String.format("[^%s]",
                            "AaBbCcDdEeFfGgHhIiJjKkLlMmNnOoPpQqRrSsTtUuVvWwXxYyZz0123456789 .,_#:'-"), "");
                    // Rewriting the text fires this watcher again, but input then equals output,
                    // so it stops after one pass. Example: "ab!c" becomes "abc" with the cursor at
                    // the end, and filterListener is notified.
                    if (!input.equals(output)) {
                        valueField.setText(output);
                        valueField.setSelection(output.length());
                        if (filterListener != null) {
                            filterListener.onValueFiltered();
                        }
                    }
                }
            }
        });

        // Caps typed length at getMaxLength, e.g. 5 for a five-digit text or 3 for maxValue 100.
        // Numbers of the right length can still fail isValid's range check.
        InputFilter[] inputFilters = new InputFilter[]{new InputFilter.LengthFilter(element.getMaxLength())};
        valueField.setFilters(inputFilters);

        // Kind 2 gets a text keyboard and every other kind a numeric one.
        if (element.getKind() == 2) {
            valueField.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            valueField.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // With null listeners, AlertDialog's automatic dismiss applies here. onShow replaces the
        // positive and neutral click handlers, so a failed check keeps the dialog open, while the
        // negative button still simply closes it.
        builder.setNegativeButton(getString(R.string.element_dialog_close), null);
        builder.setPositiveButton(getString(R.string.element_dialog_save), null);
        builder.setNeutralButton(getString(R.string.element_dialog_next), null);

        final AlertDialog dialog = builder.create();
        // Taps outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // The buttons are fetched once the dialog is shown, when they are available, so their
        // styling and click handlers are set here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                valueField.requestFocus();
                valueField.setSelection(valueField.getText().length());
                Button negButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negButton.setTextColor(getResources().getColor(R.color.bluered_accent_color));
                Button posButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                posButton.setTextColor(getResources().getColor(R.color.bluered_accent_color));
                posButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (validateAndSave()) {
                            dismiss();
                        }
                    }
                });
                Button neuButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                neuButton.setTextColor(getResources().getColor(R.color.bluered_accent_color));
                neuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Next saves first, so an invalid value blocks both closing and moving on.
                        // The listener receives the current element's id, not the next one's.
                        if (validateAndSave()) {
                            dismiss();
                            if (listener != null) {
                                listener.onNextElement(element.id);
                            }
                        }
                    }
                });
            }
        });
        return dialog;
    }

    public interface ValueFilterListener {
        void onValueFiltered();
    }
}
