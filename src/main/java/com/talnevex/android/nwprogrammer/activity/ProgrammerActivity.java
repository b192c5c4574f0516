/*
 * Keeps a grid of text rows, grown on demand, that line frames overwrite in place and cursor
 * frames mark; after each frame the whole grid is joined into one string, the cursor cell
 * underlined, and set on the display. Setting the link as the connection manager's active link in
 * onCreate and clearing it in onDestroy bounds when bytes reach this screen.
 */
package com.talnevex.android.nwprogrammer.activity;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.protocol.ProgrammerLink;
import app.protocol.event.ConnectionLost;
import app.protocol.event.DetectEvent;
import app.protocol.event.StringDetectEvent;

import com.device.bluetooth.connection.ConnectionManager;
import com.talnevex.android.hi.CommonActivity;
import com.talnevex.android.hi.R;
import com.talnevex.android.hi.locations.LocationRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * The machine's programmer: its display and keypad, remote (grid item -80). While open, the kit
 * link's bytes go to a ProgrammerLink; the display lines it decodes are drawn at their row and
 * column, and each key sends its own character. ConnectionLost closes the screen.
 */
public class ProgrammerActivity extends CommonActivity {

    private ProgrammerLink link;
    private TextView display;
    /** The machine's display, row by row, as its frames drew it. */
    private final List<StringBuilder> rows = new ArrayList<>();
    /**
     * -1 means no cursor is shown; cursorColumn keeps its value even then.
     */
    private int cursorRow = -1;
    private int cursorColumn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_programmer);
        setActionBarTitle(LocationRepository.getInstance().getMachineCode());
        display = findViewById(R.id.programmer_display);
        ViewGroup keypad = findViewById(R.id.programmer_keypad);
        for (int i = 0; i < keypad.getChildCount(); i++) {
            final Button key = (Button) keypad.getChildAt(i);
            key.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the first character of the key's label as a byte; every child of the
                    // keypad must be a Button with a non-empty label.
                    link.sendByte((byte) key.getText().charAt(0));
                }
            });
        }
        link = new ProgrammerLink(this);
        ConnectionManager.getInstance().setActiveLink(link);
    }

    @Override
    protected void onDestroy() {
        // Detached before reset, so the manager hands no more bytes to the link being stopped.
        ConnectionManager.getInstance().setActiveLink(null);
        // Stops the link's polls.
        link.reset();
        super.onDestroy();
    }

    private StringBuilder row(int number) {
        // Adds empty rows up to the one asked for: a frame for row 3 on an empty display creates
        // rows 0 to 3.
        while (rows.size() <= number) {
            rows.add(new StringBuilder());
        }
        return rows.get(number);
    }

    private static void padTo(StringBuilder row, int length) {
        while (row.length() < length) {
            row.append(' ');
        }
    }

    private void showDisplay() {
        StringBuilder text = new StringBuilder();
        int cursor = -1;
        for (int i = 0; i < rows.size(); i++) {
            if (i > 0) {
                text.append('\n');
            }
            if (i == cursorRow) {
                // Pads the stored row itself so the cursor cell exists for the underline; the
                // spaces stay after the cursor moves on.
                padTo(rows.get(i), cursorColumn + 1);
                // Offset into the joined text: with rows "AB" and "CD" and the cursor at row 1,
                // column 3, the text so far is "AB\n" (3 chars) and the row becomes "CD  ", so 6.
                cursor = text.length() + cursorColumn;
            }
            text.append(rows.get(i));
        }
        SpannableString shown = new SpannableString(text);
        if (cursor >= 0) {
            shown.setSpan(new UnderlineSpan(), cursor, cursor + 1, 0);
        }
        display.setText(shown);
    }

    /**
     * A line of the display: it replaces what stood from its column on.
     */
    public void onEvent(StringDetectEvent event) {
        StringBuilder row = row(event.rowNumber);
        padTo(row, event.colNumber);
        // Overwrites only as many chars as the message has, appending past the row's end: "HELLO
        // WORLD" with "AB" at column 3 becomes "HELAB WORLD"; "AB" with "XY" at column 5 is padded
        // to "AB   " and becomes "AB   XY".
        row.replace(event.colNumber, Math.min(row.length(), event.colNumber + event.message.length()), event.message);
        showDisplay();
    }

    /**
     * An empty frame places the cursor, shown while quoted.
     */
    public void onEvent(DetectEvent event) {
        // Creates the row if needed so showDisplay's loop reaches it even when no text stands
        // there yet.
        row(event.rowNumber);
        cursorRow = event.quoted ? event.rowNumber : -1;
        cursorColumn = event.colNumber;
        showDisplay();
    }

    public void onEvent(ConnectionLost event) {
        Toast.makeText(this, getString(R.string.programmer_connection_lost), Toast.LENGTH_SHORT).show();
        finish();
    }
}
