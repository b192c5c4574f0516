/*
 * Compound view that inflates the profile_settings layout into itself and holds password, operator
 * and terminal fields. setValues fills the fields, the getters read them back as strings, and
 * isValid checks each field against a required length.
 */
package com.talnevex.android.hi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talnevex.android.hi.R;

public class ProfileSettings extends LinearLayout {
    private Context context;
    private EditText passwordField, operatorField, terminalField;

    public ProfileSettings(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        View mView = LinearLayout.inflate(getContext(), R.layout.profile_settings, this);

        passwordField = (EditText) mView.findViewById(R.id.edt_password);
        operatorField = (EditText) mView.findViewById(R.id.edt_operator_name);
        terminalField = (EditText) mView.findViewById(R.id.edt_terminal);
    }

    /**
     * Returns true when the length is wrong, which is the reverse of a pass flag. It then sets an
     * error made of the digit_error text plus the expected count and moves focus to the field.
     * Only the length is compared, so "1234567a" passes the 8-character check.
     */
    private boolean checkDigits(EditText field, int length) {
        if (field.getText().toString().length() != length) {
            field.setError(context.getString(R.string.digit_error) + " " + length);
            field.requestFocus();
            return true;
        }

        return false;
    }

    /**
     * Checking stops at the first failure, so only one field shows an error: an empty password
     * returns false before the operator and terminal fields are checked.
     */
    public boolean isValid() {
        if (checkDigits(passwordField, 8))
            return false;

        if (checkDigits(operatorField, 10))
            return false;

        if (checkDigits(terminalField, 3))
            return false;

        return true;
    }

    public void setValues(String pass, String operator, String terminal) {
        passwordField.setText(pass);
        operatorField.setText(operator);
        terminalField.setText(terminal);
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
