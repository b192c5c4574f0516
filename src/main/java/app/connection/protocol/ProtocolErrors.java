/*
 * Extends the base status texts with protocol errors numbered from 100. getErrorMessage maps a
 * single code onto either table.
 */
package app.connection.protocol;

import app.connection.CommStatus;

public class ProtocolErrors extends CommStatus {
    /**
     * Entry k describes code 100 + k, and its text repeats that number. Inserting or reordering
     * entries shifts every later code.
     */
    protected static final String[] protocolMessages = new String[]{
            String.format("Error: too long buffer (code %d)", 100),
            String.format("Error: wrong message type (code %d)", 101),
            String.format("Error: wrong control message type (code %d)", 102),
            String.format("Error: wrong data message type (code %d)", 103),
            String.format("Error: wrong data message command (code %d)", 104),
            String.format("Error: nack received (code %d)", 105),
            String.format("Error: not quick sync flag set (code %d)", 106),
            String.format("Error: wrong slave address (code %d)", 107),
            String.format("Error: wrong rx control ID (code %d)", 108),
            String.format("Error: wrong tx control ID (code %d)", 109),
            String.format("Error: wrong data block number (code %d)", 110),
            String.format("Error: wrong CRC (code %d)", 111),
            String.format("Error: wrong encoding (code %d)", 112),

            String.format("Error: no answer from device (STACK timeout, code %d)", 113),
            String.format("Error: response rejected (code %d)", 114),
            String.format("Error: wrong buffer (code %d)", 115),
            String.format("Error: wrong file name (code %d)", 116),
            String.format("Error: file not found (code %d)", 117),
            String.format("Error: wrong file format (code %d)", 118),
            String.format("Error: wrong file checksum (code %d)", 119),
            String.format("Error: external storage error (code %d)", 120),
            String.format("Error: file excpetion (code %d)", 121),
            String.format("Error: wrong pass/security code (code %d)", 122),
    };

    /**
     * Codes below 100 index the base table, and any such code past its end gives "Wrong error
     * code". Codes from 100 up are offset into the protocol table. For example, 5 gives "Read
     * timeout (code 5)", and 111 gives index 11, "wrong CRC".
     */
    public static String getErrorMessage(int code) {
        if (code < 100)
            return (code < ProtocolErrors.messages.length) ? messages[code] : "Wrong error code";

        else
            return protocolMessages[code - 100];
    }
}
