/*
 * Checks a text block that runs from a DXS line to the line ending after DXE. A G85 line in that
 * block holds a hexadecimal CRC after "*". verify wraps the bytes in a Validator and runs
 * validate, and validate computes crc16 over the lines between DXS and G85.
 */
package app.connection.protocol;

import java.io.UnsupportedEncodingException;

public class Validator {
    private byte[] data = null;

    private Validator(String erpModel, String serialNumber) {
    }

    public static boolean verify(byte[] data) {
        Validator validator = new Validator("", "");
        validator.data = data;

        return validator.validate();
    }

    // CRC-16 (reflected polynomial 0xA001) over tab[start..end)
    static int crc16(byte[] tab, int start, int end) {
        // The CRC starts from 0 and has no final XOR.
        int wcrc16 = 0x0000;

        for (int i = start; i < end; i++) {
            byte bdata = tab[i];
            for (byte bit = 0; bit < 8; bit++) {
                // The carry is the low bit of the CRC XOR the low bit of the current data bit.
                // Only the byte's original bits 0 to 7 reach bit 0 within eight shifts, so the
                // sign bits copied in by the shift never count.
                byte carry = (byte) ((wcrc16 & 0x0001 ^ bdata & 0x0001) & 0xFF);
                bdata = (byte) ((bdata >> 1) & 0xFF);

                if (carry == 0X01) {
                    // XOR with 0x4002, a shift right, and then setting bit 15 together equal a
                    // shift followed by XOR with 0xA001.
                    wcrc16 ^= 0x4002;
                    wcrc16 &= 0xFFFF;
                }
                wcrc16 = (wcrc16 >> 1) & 0xFFFF;

                if (carry == 0X01) {
                    wcrc16 |= 0x8000;
                } else {
                    wcrc16 &= 0x7FFF;
                }

                wcrc16 &= 0xFFFF;
            }
        }

        return wcrc16 & 0xFFFF;
    }

    // Checks the CRC given in the G85 line of the DXS..DXE block; a CRC of 0 is accepted.
    boolean validate() {
        try {
            if (data == null)
                return false;

            String str = new String(data, "UTF-8");
            int startPos = str.indexOf("DXS");
            if (startPos < 0)
                return false;
            int endPos = str.indexOf("DXE", startPos);
            if (endPos < 0)
                return false;

            endPos = str.indexOf("\r\n", endPos);
            if (endPos < 0)
                return false;

            // The block keeps the trailing CRLF after DXE, so that line survives the split.
            str = str.substring(startPos, endPos + 2);

            int dataPos = 0;
            int crcPos = 0;
            String sCrc = null;
            String[] arr = str.split("\r\n");

            // dataPos is the end of the DXS line plus its CRLF. crcPos adds the length plus 2 of
            // every line before G85. For example, "DXS*1", "AB", "G85*..." give dataPos 7 and
            // crcPos 11, so the CRC covers "AB\r\n".
            for (int pos = 0; (pos < arr.length); pos++) {
                if (arr[pos].startsWith("DXS"))
                    dataPos = arr[pos].length() + 2;
                else if (arr[pos].startsWith("G85")) {
                    sCrc = arr[pos];
                    break;
                }
                crcPos += arr[pos].length() + 2;
            }
            if (sCrc == null)
                return false;

            arr = sCrc.split("\\*");
            if (arr.length < 2)
                return false;

            // The text after the first "*" is read as hex, so "G85*1A2B" gives 0x1A2B.
            int nCrc = Integer.parseInt(arr[1], 16);
            // The offsets were counted in characters of str and are now applied to the bytes of
            // the trimmed block.
            data = str.getBytes();

            if (nCrc != 0) {
                if (crc16(data, dataPos, crcPos) != nCrc)
                    return false;
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
