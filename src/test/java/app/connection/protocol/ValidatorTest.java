/*
 * Each case wraps a few record lines in a header, a DXS line and an SE/DXE trailer and checks
 * whether Validator.verify accepts the bytes.
 */
package app.connection.protocol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The G85 check of an EVA-DTS block read over DDCMP: CRC-16 (reflected 0xA001, start 0) of the
 * lines between the DXS line and the G85 line.
 */
public class ValidatorTest {

    private static boolean verify(String lines, String g85) {
        return Validator.verify(("<K1|0>\r\nDXS*HIPM123X45*VA*V1/1*1\r\n" + lines + "G85*" + g85
                + "\r\nSE*5*0001\r\nDXE*1*1\r\n<end>").getBytes());
    }

    @Test
    public void theG85CrcOfTheBlockIsCheckedAndZeroSkipsTheCheck() {
        String lines = "ST*001*0001\r\nID1*4242*0*0*0*0*7\r\nCA2*80000*0*5000\r\n";
        // B309 is that text's CRC-16/ARC, as a standard implementation gives it.
        assertTrue(verify(lines, "B309"));
        // Hex digits are matched without regard to case.
        assertTrue(verify(lines, "b309"));
        assertFalse(verify(lines.replace("80000", "80001"), "B309"));
        assertFalse(verify(lines, "B308"));
        // A G85 of 0000 passes even text whose CRC no longer matches.
        assertTrue(verify(lines.replace("80000", "80001"), "0000"));

        // A G85 value that isn't hex fails.
        assertFalse(verify(lines, "XYZ"));
        // Blocks built without the wrapper: one lacking the G85 line and one lacking the DXE line
        // both fail.
        assertFalse(Validator.verify(("DXS*1\r\n" + lines + "SE*5*0001\r\nDXE*1*1\r\n").getBytes()));
        assertFalse(Validator.verify(("DXS*1\r\n" + lines + "G85*B309\r\nSE*5*0001\r\n").getBytes()));
    }
}
