/*
 * Reads and writes each setting under its own key in one SharedPreferences file, every setter
 * committing at once. The role saved with setRole picks which of three per-role key sets (prefixes
 * A, T, L) getPasswordAsInt, getOperatorName and getTerminalNumber read. The A, T and L getters
 * and setters address one profile directly, whatever the current role.
 */
package com.talnevex.android.hi.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's settings: profiles, report mail, GPS and barcode options. Kept in the same
 * package-named prefs file as SettingsStore and ReportScheduler, under keys of its own.
 */
public class AppPreferences {

    /**
     * Every getter reads this directly with a default, so nothing is cached here and an unset key
     * yields the default on each call.
     */
    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    private void put(String key, String value) {
        // commit() writes synchronously, so the value is stored by the time the setter returns.
        preferences.edit().putString(key, value).commit();
    }

    private void put(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    private void put(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public boolean isFirstShowProfile() {
        return preferences.getBoolean("first_show_profile", true);
    }

    public void setFirstShowProfile(boolean value) {
        put("first_show_profile", value);
    }

    /**
     * -86 administrator, -69 technician, -52 loader; the administrator until one is saved.
     */
    public byte getRole() {
        // Stored as an int: setRole's byte widens with its sign kept, so -86 is saved as -86 and
        // the cast back gives the same byte.
        return (byte) preferences.getInt("role", -86);
    }

    public void setRole(byte role) {
        // A byte argument picks the put(String, int) overload by widening.
        put("role", role);
    }

    /**
     * Key prefix of the current role's profile: A, T or L.
     */
    private String profile() {
        // Any saved role other than the technician's or loader's, an unknown one included, falls
        // to the administrator's keys.
        switch (getRole()) {
            case -69:
                return "T";
            case -52:
                return "L";
            default:
                return "A";
        }
    }

    /**
     * The current role's 8-digit password as a number, as the kit keeps it.
     */
    public int getPasswordAsInt() {
        // Leading zeros vanish in the parse: "00001234" gives 1234, and the unsaved default gives
        // 0. A saved value that isn't a number, even an empty one, makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(preferences.getString(profile() + "_password", "00000000"));
    }

    public String getOperatorName() {
        // Unlike getPasswordAsInt, this and getTerminalNumber fall back to an empty string when
        // the current profile has nothing saved.
        return preferences.getString(profile() + "_operator_name", "");
    }

    public String getTerminalNumber() {
        return preferences.getString(profile() + "_terminal_number", "");
    }

    /**
     * Reads the administrator's profile whatever the current role; unset gives "", not the
     * "00000000" that getPasswordAsInt assumes.
     */
    public String getAPassword() {
        return preferences.getString("A_password", "");
    }

    public void setAPassword(String value) {
        put("A_password", value);
    }

    public String getAOperatorName() {
        return preferences.getString("A_operator_name", "");
    }

    public void setAOperatorName(String value) {
        put("A_operator_name", value);
    }

    public String getATerminalNumber() {
        return preferences.getString("A_terminal_number", "");
    }

    public void setATerminalNumber(String value) {
        put("A_terminal_number", value);
    }

    public String getTPassword() {
        return preferences.getString("T_password", "");
    }

    public void setTPassword(String value) {
        put("T_password", value);
    }

    public String getTOperatorName() {
        return preferences.getString("T_operator_name", "");
    }

    public void setTOperatorName(String value) {
        put("T_operator_name", value);
    }

    public String getTTerminalNumber() {
        return preferences.getString("T_terminal_number", "");
    }

    public void setTTerminalNumber(String value) {
        put("T_terminal_number", value);
    }

    public String getLPassword() {
        return preferences.getString("L_password", "");
    }

    public void setLPassword(String value) {
        put("L_password", value);
    }

    public String getLOperatorName() {
        return preferences.getString("L_operator_name", "");
    }

    public void setLOperatorName(String value) {
        put("L_operator_name", value);
    }

    public String getLTerminalNumber() {
        return preferences.getString("L_terminal_number", "");
    }

    public void setLTerminalNumber(String value) {
        put("L_terminal_number", value);
    }

    /**
     * This and the switches below are all off until first saved.
     */
    public boolean isBtSecure() {
        return preferences.getBoolean("bt_secure", false);
    }

    public void setBtSecure(boolean value) {
        put("bt_secure", value);
    }

    public boolean isIncludeGps() {
        return preferences.getBoolean("include_gps", false);
    }

    public void setIncludeGps(boolean value) {
        put("include_gps", value);
    }

    public boolean isIncludeBarcode() {
        return preferences.getBoolean("include_barcode", false);
    }

    public void setIncludeBarcode(boolean value) {
        put("include_barcode", value);
    }

    public boolean isRemoveHeader() {
        return preferences.getBoolean("remove_header", false);
    }

    public void setRemoveHeader(boolean value) {
        put("remove_header", value);
    }

    public boolean isReportEnabled() {
        return preferences.getBoolean("report_enabled", false);
    }

    public void setReportEnabled(boolean value) {
        put("report_enabled", value);
    }

    public boolean isReportIncludeMaxibox() {
        return preferences.getBoolean("report_include_maxibox", false);
    }

    public void setReportIncludeMaxibox(boolean value) {
        put("report_include_maxibox", value);
    }

    public boolean isReportExcludeManual() {
        return preferences.getBoolean("report_exclude_manual", false);
    }

    public void setReportExcludeManual(boolean value) {
        put("report_exclude_manual", value);
    }

    /**
     * Null until an address is saved.
     */
    public String getReportAddress() {
        return preferences.getString("report_address", null);
    }

    public void setReportAddress(String value) {
        put("report_address", value);
    }

    public String getReportTitle() {
        return preferences.getString("report_title", "");
    }

    public void setReportTitle(String value) {
        put("report_title", value);
    }

    public int getAuditInMail() {
        return preferences.getInt("audit_in_mail", 1);
    }

    public void setAuditInMail(int value) {
        put("audit_in_mail", value);
    }

    public int getReportH() {
        // With getReportM, the report time is hour 18, minute 0 until setReportTime saves one.
        return preferences.getInt("report_h", 18);
    }

    public int getReportM() {
        return preferences.getInt("report_m", 0);
    }

    public void setReportTime(int hour, int minute) {
        // Both values go in one edit and one commit, so hour and minute never come from different
        // saves.
        preferences.edit().putInt("report_h", hour).putInt("report_m", minute).commit();
    }

    /**
     * The decimals spinner's index.
     */
    public int getDecimalPositions() {
        return preferences.getInt("decimal_positions", 2);
    }

    public void setDecimalPositions(int value) {
        put("decimal_positions", value);
    }
}
