package com.talnevex.android.hi.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings store with helper functions
 */
public class SettingsStore {

    /**
     * Prefs file named after the package and private to the app. Every key defaults as in its
     * getter when never written.
     */
    private final SharedPreferences preferences;
    /**
     * One editor is shared by all setters. commit() writes synchronously and its boolean result is
     * ignored.
     */
    private final SharedPreferences.Editor editor;

    public SettingsStore(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * Returns baud rate
     *
     * @return Baud rate
     */
    public byte getBaudRate() {
        // Stored as int and narrowed to byte, so values above 127 wrap, e.g. 200 reads back as
        // -56. Defaults to 0.
        return (byte) preferences.getInt("baud_rate", 0);
    }

    /**
     * Returns passcode
     *
     * @return Passcode
     */
    public int getPassCode() {
        return preferences.getInt("pass_code", 0);
    }

    /**
     * Returns security code
     *
     * @return Security code
     */
    public int getSecurityCode() {
        return preferences.getInt("security_code", 0);
    }

    /**
     * Returns true if physical communication
     *
     * @return True if physical communication
     */
    public boolean isPhysicalComm() {
        return preferences.getBoolean("physical_comm", false);
    }

    /**
     * Sets baud rate
     *
     * @param baudRate baud rate
     */
    public void setBaudRate(int baudRate) {
        // Takes an int while getBaudRate returns a byte. Only values in -128..127 read back
        // unchanged.
        editor.putInt("baud_rate", baudRate).commit();
    }

    /**
     * Sets passcode
     *
     * @param passCode passcode
     */
    public void setPassCode(int passCode) {
        editor.putInt("pass_code", passCode).commit();
    }

    /**
     * Sets if communication is physical
     *
     * @param value true if physical communication
     */
    public void setPhysicalComm(boolean value) {
        editor.putBoolean("physical_comm", value).commit();
    }

    /**
     * Sets security code
     *
     * @param securityCode security code
     */
    public void setSecurityCode(int securityCode) {
        editor.putInt("security_code", securityCode).commit();
    }

    /**
     * Sets the select flag
     *
     * @param value select flag
     */
    public void setSelectFlag(boolean value) {
        editor.putBoolean("select_flag", value).commit();
    }

    /**
     * Returns the select flag, true by default
     *
     * @return select bytes flag
     */
    public boolean isSelectFlag() {
        // Unlike the other flags this defaults to true when never set.
        return preferences.getBoolean("select_flag", true);
    }
}
