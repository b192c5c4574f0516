package com.talnevex.android.nwprogrammer.activity;

import android.app.Activity;

/**
 * The machine's programmer: its remote keypad and display (opened from the grid, item -80).
 */
public class ProgrammerActivity extends Activity {
}
