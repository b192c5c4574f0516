/*
 * Compound view that inflates the detail_location layout into itself and returns the text of its
 * password, operator and terminal fields as strings. It holds only the three EditText references
 * found in the constructor, so each getter reads the field's current text.
 */
package com.talnevex.android.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talnevex.android.hi.R;

public class DetailLocation extends LinearLayout {
    private EditText passwordField, operatorField, terminalField;

    public DetailLocation(Context context, AttributeSet attrs) {
        super(context, attrs);

        View mView = LinearLayout.inflate(getContext(), R.layout.detail_location, this);

        passwordField = (EditText) mView.findViewById(R.id.edt_password);
        operatorField = (EditText) mView.findViewById(R.id.edt_operator_name);
        terminalField = (EditText) mView.findViewById(R.id.edt_terminal);
    }

    public String getOperator() {
        return operatorField.getText().toString();
    }

    public String getPassword() {
        return passwordField.getText().toString();
    }

    public String getTerminal() {
        return terminalField.getText().toString();
    }
}
