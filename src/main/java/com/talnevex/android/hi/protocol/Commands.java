/*
 * Builds the byte frames the app sends to a device. Most frames start with 0x22, then an opcode, a
 * sequence byte, a two-byte big-endian payload length and the payload. Login, acknowledgement and
 * simple requests use short frames that start with 0x11 and have no length field. Builders given a
 * Context read the role and password from AppPreferences on each call and send the password as a
 * four-byte big-endian int. splitPackets cuts a large payload into 0xA2 frames of up to 200 data
 * bytes and flags the last one.
 */
package com.talnevex.android.hi.protocol;

import android.content.Context;

import com.talnevex.android.hi.util.AppPreferences;
import com.talnevex.android.hi.util.FileUtils;
import com.talnevex.android.hi.util.Logger;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Commands {
    /**
     * Appends count spaces, then turns every space, including any inside text, into '*': pad("AB", 3)
     * gives "AB***". A negative count throws from CharBuffer.allocate.
     */
    static String pad(String text, int count) {
        // A null or empty text ignores count and yields ten '*', so an empty operator name still
        // fills the ten operator bytes of buildTerminalInfo.
        if (text == null || text.isEmpty()) return "**********";
        else {
            String res = text +
                    CharBuffer.allocate(count).toString().replace('\0', ' ');
            res = res.replace(" ", "*");
            return res;
        }
    }

    ///setup role and password
    public static byte[] buildAuth(Context context, byte command, byte sequence) {
        AppPreferences prefs = new AppPreferences(context);
        byte role = prefs.getRole();
        int passwordInt = prefs.getPasswordAsInt();
        // ByteBuffer writes big-endian, so a password of 1234 (0x04D2) is sent as 00 00 04 D2.
        byte[] password = ByteBuffer.allocate(4).putInt(passwordInt).array();
        Logger.debug(
                "Role: " + FileUtils.bytesToHex(
                        new byte[]{role}
                ) +
                        "- Password: ***");
        // Length 0x0007 counts the fixed 0x01 0x00, the role byte and the four password bytes.
        return new byte[]{
                0x22, command, sequence, 0x00, 0x07, 0x01, 0x00, role, password[0],
                password[1], password[2], password[3]
        };
    }

    /**
     * Only the six listed ids produce a four-byte frame from buildSimple; any other id returns
     * null, which callers must check before sending.
     */
    public static byte[] buildRequest(byte id) {
        switch (id) {
            case 0x10:
            case 0x11:
            case 0x12:
            case 0x02:
            case 0x14:
            case 0x15: {
                return buildSimple(id);
            }
            default: {
                return null;
            }
        }
    }

    //split the packets by 200 bytes and prepare header packets for each of them
    public static List<byte[]> splitPackets(byte[] data) {
        List<byte[]> packets = new ArrayList<>();
        int length = data.length;
        //packet count: up to 200 data bytes per packet, at least one packet
        int packetCount = length > 200 ?
                (length / 200 + (
                        length % 200 > 0 ? 1 : 0)) :
                1; //minimum is 1
        // length holds the bytes still unsent, and each segment is taken from it. For 450 bytes
        // the packets carry 200, 200 and 50 bytes. Exactly 400 bytes gives two full packets, and
        // the second is flagged last because 200 is not over 200. Empty data gives one 5-byte
        // frame that carries the last flag.
        int offset = 0;
        for (int i = 1; i < packetCount + 1; i++) {
            boolean isMoreData = length > 200;
            int segment = isMoreData ? 200 : length;
            // 205 bytes max
            byte[] buffer = new byte[segment + 5];
            buffer[0] = 0x22;
            buffer[1] = (byte) (0xA2);
            // The sequence byte is always 0x00 in these frames.
            buffer[2] = (byte) (0x00);
            buffer[3] = (byte) ((segment >> 8) & 0xFF);//most significant data byte
            buffer[4] = (byte) (segment & 0xFF);//least significant data byte
            if (!isMoreData) {
                //marks the last packet
                int flagMask = 0x10;
                // A segment never exceeds 200, so the length high byte is zero and 0x10 sits alone
                // in it: a final 50-byte packet carries 0x10 0x32.
                buffer[3] |= flagMask;
            }
            length -= segment;
            for (int j = 0; j < segment; j++) {
                buffer[j + 5] = data[j + offset];
            }
            offset += segment;
            packets.add(buffer);
        }
        Logger.info("Data prepared in " + packets.size() + " packets!");
        return packets;
    }

    ///setup role and password
    public static byte[] buildLogin(Context context) {
        AppPreferences prefs = new AppPreferences(context);
        byte userRole = prefs.getRole();
        int passwordInt = prefs.getPasswordAsInt();
        byte[] password = ByteBuffer.allocate(4).putInt(passwordInt).array();
        Logger.debug(
                "Role: " + FileUtils.bytesToHex(
                        new byte[]{userRole}
                ) +
                        "- Password: ***");
        // Unlike the 0x22 frames, this one has no sequence or length field: 0x11 0x20, then the
        // role and the password, seven bytes in all.
        return new byte[]{
                0x11, 0x20, userRole, password[0], password[1],
                password[2], password[3]
        };
    }

    public static byte[] buildTerminalInfo(Context context, byte sequence) {
        ////////////////////////////generate date time
        SimpleDateFormat dateG = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Date dt = new Date();
        //yyyyMMdd HHmmss
        String date = dateG.format(dt);

        SimpleDateFormat dateG2 = new SimpleDateFormat("HHmmss", Locale.US);
        Date dt2 = new Date();
        String time = dateG2.format(dt2);

        AppPreferences prefs = new AppPreferences(context);
        // Only the first three characters of the terminal number are sent; a shorter value makes
        // charAt throw.
        String terminalName = prefs.getTerminalNumber();
        String machineOperator = prefs.getOperatorName();
        // Brings the name to exactly ten characters: "ANA" becomes "ANA*******". A name longer
        // than ten gives a negative count, which throws.
        machineOperator = pad(machineOperator, 10 - machineOperator.length());
        Logger.debug(
                "Terminal Number: " + terminalName +
                        " - Operator: " + machineOperator
        );
        // Length 0x1B (27) is 3 terminal + 10 operator + 8 date + 6 time bytes; the byte cast
        // keeps only each char's low eight bits.
        return new byte[]{
                //header
                0x22, (byte) 0xA0, sequence, 0x00, 0x1B,
                //payload
                (byte) terminalName.charAt(0), (byte) terminalName.charAt(1), (byte) terminalName.charAt(2),
                (byte) machineOperator.charAt(0), (byte) machineOperator.charAt(1),
                (byte) machineOperator.charAt(2), (byte) machineOperator.charAt(3),
                (byte) machineOperator.charAt(4), (byte) machineOperator.charAt(5),
                (byte) machineOperator.charAt(6), (byte) machineOperator.charAt(7),
                (byte) machineOperator.charAt(8), (byte) machineOperator.charAt(9),
                (byte) date.charAt(0), (byte) date.charAt(1), (byte) date.charAt(2),
                (byte) date.charAt(3), (byte) date.charAt(4), (byte) date.charAt(5),
                (byte) date.charAt(6), (byte) date.charAt(7),
                (byte) time.charAt(0), (byte) time.charAt(1), (byte) time.charAt(2),
                (byte) time.charAt(3), (byte) time.charAt(4), (byte) time.charAt(5)

        };
    }

    public static byte[] buildReadSection(Context context, int option, byte sequence) {
        AppPreferences prefs = new AppPreferences(context);
        byte userRole = prefs.getRole();
        int passwordInt = prefs.getPasswordAsInt();
        byte[] password = ByteBuffer.allocate(4).putInt(passwordInt).array();
        Logger.debug(String.format(
                "Role: %s - Password: *** - Section: %d",
                FileUtils.bytesToHex(new byte[]{userRole}),
                option
        ));
        byte[] section = ByteBuffer.allocate(4).putInt(option).array();
        // Length 0x0B (11) is the fixed 0x01 0x00, the role, the four password bytes and the
        // section as a big-endian int (option 3 gives 00 00 00 03).
        return new byte[]{
                //header
                0x22, (byte) 0xCE, sequence, 0x00, 0x0B,
                //payload
                0x01, 0x00, userRole,
                password[0], password[1], password[2], password[3],
                section[0], section[1], section[2], section[3]
        };
    }

    public static byte[] buildReadKitConfig(Context context, byte sequence) {
        // Length 0x05 covers only the role and four password bytes.
        byte[] header = {0x22, (byte) 0xE0, sequence, 0x00, 0x05};
        AppPreferences prefs = new AppPreferences(context);
        byte userRole = prefs.getRole();
        int passwordInt = prefs.getPasswordAsInt();
        byte[] password = ByteBuffer.allocate(4).putInt(passwordInt).array();
        Logger.debug(
                "Role: " + FileUtils.bytesToHex(
                        new byte[]{userRole}
                ) +
                        "- Password: ***");
        return new byte[]{
                header[0], header[1], header[2], header[3], header[4], userRole,
                password[0], password[1], password[2], password[3]
        };
    }

    public static byte[] buildWriteSection(Context context, int option, byte sequence) {
        AppPreferences prefs = new AppPreferences(context);
        byte userRole = prefs.getRole();
        int passwordInt = prefs.getPasswordAsInt();
        byte[] password = ByteBuffer.allocate(4).putInt(passwordInt).array();
        Logger.debug(String.format(
                "Role: %s - Password: *** - Section: %d",
                FileUtils.bytesToHex(new byte[]{userRole}),
                option
        ));
        byte[] section = ByteBuffer.allocate(4).putInt(option).array();
        // The length 0x09 is role, password and section; unlike buildReadSection, there are no
        // fixed 0x01 0x00 bytes.
        return new byte[]{
                //header
                0x22, (byte) 0xCF, sequence, 0x00, 0x09, userRole,
                password[0], password[1], password[2], password[3],
                section[0], section[1], section[2], section[3]

        };
    }

    /**
     * The payload after the role and password uses the field order and widths that the
     * MachineInfo(byte[]) constructor parses, without serial and firmware; its length 0x2D (45) is
     * 1 + 4 + 19 + 1 + 4 + 2 + 2 + 4 + 4 + 4.
     */
    public static byte[] buildMachineInfo(Context context, byte sequence, MachineInfo detail) {
        AppPreferences prefs = new AppPreferences(context);
        byte userRole = prefs.getRole();
        int passwordInt = prefs.getPasswordAsInt();
        byte[] password = ByteBuffer.allocate(4).putInt(passwordInt).array();
        Logger.debug(
                "Role: " + FileUtils.bytesToHex(
                        new byte[]{userRole}
                ) + "- Password: ***"
        );
        //name padding: '*' up to the kit's 19-character name field, and a longer name is cut
        String machineNamePadded = pad(detail.machineName.concat("*******************").substring(0, 19), 0);
        // With count 0, pad only turns spaces into '*'; "Pump" comes out as "Pump" plus fifteen
        // '*'.
        Logger.debug("Machine Name: " + machineNamePadded);

        // getBytes uses the platform default charset, so a non-ASCII character takes several
        // bytes, and only the first 19 bytes are sent.
        byte[] name = machineNamePadded.getBytes();
        byte[] managerCode = ByteBuffer.allocate(4).putInt(detail.managerCode).array();
        // Only the first two bytes of these buffers are used, so the security and pass codes are
        // truncated to 16 bits.
        byte[] securityCode = ByteBuffer.allocate(4).putShort((short) detail.securityCode).array();
        byte[] passCode = ByteBuffer.allocate(4).putShort((short) detail.passCode).array();
        byte[] administratorPassword = ByteBuffer.allocate(4).putInt(detail.administratorPassword).array();
        byte[] technicianPassword = ByteBuffer.allocate(4).putInt(detail.technicianPassword).array();
        byte[] loaderPassword = ByteBuffer.allocate(4).putInt(detail.loaderPassword).array();
        return new byte[]{
                //header
                0x22, (byte) 0xE1, sequence, 0x00, 0x2D, userRole,
                password[0], password[1], password[2], password[3],
                name[0], name[1], name[2], name[3], name[4], name[5],
                name[6], name[7], name[8], name[9], name[10], name[11],
                name[12], name[13], name[14], name[15], name[16], name[17],
                name[18],
                (byte) (detail.enabled ? 1 : 0),
                managerCode[0], managerCode[1], managerCode[2], managerCode[3],
                securityCode[0], securityCode[1], passCode[0], passCode[1],
                administratorPassword[0], administratorPassword[1], administratorPassword[2], administratorPassword[3],
                technicianPassword[0], technicianPassword[1], technicianPassword[2], technicianPassword[3],
                loaderPassword[0], loaderPassword[1], loaderPassword[2], loaderPassword[3]
        };
    }

    public static byte[] buildAck(int packetNumber) {
        // Only the low 8 bits of packetNumber are sent.
        return new byte[]{0x11, 0x01, (byte) packetNumber, 0x00};
    }

    /**
     * The status byte is the id passed to buildRequest, sent after 0x11 and followed by two zero
     * bytes.
     */
    private static byte[] buildSimple(byte status) {
        return new byte[]{0x11, status, 0x00, 0x00};
    }

    public static byte[] buildReadPacket(byte sequence) {
        // -95 is 0xA1 as a signed byte; the length 0x0002 is followed by two zero payload bytes.
        return new byte[]{0x22, -95, sequence, 0, 2, 0, 0};
    }
}
