/*
 * Turns a device's error or rejection reply into a localized message by checking the reply's first
 * two bytes against known codes in order. describeLackError returns null when nothing matches,
 * while describeRejection and describeSackError fall back to a text with the bytes in hex. data
 * needs at least two bytes, or matches throws.
 */
package com.talnevex.android.hi.protocol;

import android.content.Context;

import com.talnevex.android.hi.R;
import com.talnevex.android.hi.util.FileUtils;

public class ResponseMessages {

    private static boolean matches(byte[] data, byte one, byte two) {
        return data[0] == one && data[1] == two;
    }

    public static String describeLackError(Context context, byte[] data) {
        if (matches(data, (byte) 0x00, (byte) 0xCA)) {
            return context.getString(R.string.lack_0CA);
        }
        if (matches(data, (byte) 0x00, (byte) 0xDA)) {
            return context.getString(R.string.lack_0DA);
        }
        if (matches(data, (byte) 0x00, (byte) 0xBA)) {
            return context.getString(R.string.lack_0BA);
        }
        if (matches(data, (byte) 0x00, (byte) 0xCB)) {
            return context.getString(R.string.lack_0CB);
        }
        // Code 00 01 maps to the same rejected_011 text that describeRejection uses for 00 11.
        if (matches(data, (byte) 0x00, (byte) 0x01)) {
            return context.getString(R.string.rejected_011);
        }
        return null;
    }

    public static String describeRejection(Context context, byte lastCommand, byte[] data) {
        if (matches(data, (byte) 0x00, (byte) 0x01)) {
            // For 00 01 the text depends on the command last sent. The cast is needed because 0xDA
            // is the int 218, while the byte holding it reads as -38.
            if (lastCommand == (byte) (0xDA)) {
                return context.getString(R.string.rejected_01_da);
            } else if (lastCommand == (byte) (0xCE)) {
                return context.getString(R.string.unavailable_menu);
            } else {
                return context.getString(R.string.rejected_01_zip);
            }
        }
        if (matches(data, (byte) 0x00, (byte) 0x02)) {
            return context.getString(R.string.rejected_02);
        }
        if (matches(data, (byte) 0x00, (byte) 0x10)) {
            return context.getString(R.string.rejected_010);
        }
        if (matches(data, (byte) 0x00, (byte) 0x11)) {
            return context.getString(R.string.rejected_011);
        }
        // Unknown codes show the hex of the whole array, not just the two bytes that were checked.
        return "Command Rejected! " + FileUtils.bytesToHex(data);
    }

    public static String describeSackError(Context context, byte[] data) {
        if (matches(data, (byte) 0x00, (byte) 0x02)) {
            return context.getString(R.string.skbr_02);
        }
        if (matches(data, (byte) 0x00, (byte) 0x03)) {
            return context.getString(R.string.skbr_03);
        }
        if (matches(data, (byte) 0x00, (byte) 0x04)) {
            return context.getString(R.string.skbr_04);
        }
        if (matches(data, (byte) 0x00, (byte) 0x12)) {
            return context.getString(R.string.skbr_012);
        }
        if (matches(data, (byte) 0x00, (byte) 0x13)) {
            return context.getString(R.string.skbr_013);
        }
        if (matches(data, (byte) 0x00, (byte) 0x20)) {
            return context.getString(R.string.skbr_020);
        }
        if (matches(data, (byte) 0x00, (byte) 0x30)) {
            return context.getString(R.string.skbr_030);
        }
        return "Sack Error! " + FileUtils.bytesToHex(data);
    }
}
