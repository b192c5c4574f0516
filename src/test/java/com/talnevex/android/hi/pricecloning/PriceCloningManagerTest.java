/*
 * Checks PriceCloningManager.isSupported against two lists of controller serials: every serial in
 * the first list must be accepted and every serial in the second refused, with Host.reset clearing
 * shared state after each test.
 */
package com.talnevex.android.hi.pricecloning;

import static org.junit.Assert.assertEquals;

import com.talnevex.android.hi.Host;
import com.talnevex.android.hi.util.MachineSerial;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PriceCloningManagerTest {

    @After
    public void reset() {
        Host.reset();
    }

    /**
     * The controller serial (family, model code, model number, revision) decides whether prices
     * may be written: each model has its lowest firmware, and a PM from revision 50 on is the
     * MDB STD model with its own.
     */
    @Test
    public void priceWritingNeedsTheLowestFirmwareOfTheModelTheSerialNames() {
        // The lists pair neighbouring serials across a limit, e.g. HIPE017X02 is accepted while
        // HIPE017X01 is refused, and HIPM017X52 is accepted while HIPM017X51 is refused;
        // HICG099X20 and XXPM018X02 show another family code and another leading pair refused.
        String[] supported = {"HIPM017X02", "HIPM018X00", "HIPM017X52", "HIPE017X02", "HIPE018X00",
                "HILM021X91", "HILM022X00"};
        String[] refused = {"HIPM016X49", "HIPM017X51", "HIPM016X99", "HIPE017X01", "HILM021X90",
                "HICG099X20", "XXPM018X02"};
        // Comparing the filtered list with the whole input makes a failure name exactly the
        // serials that fell on the wrong side.
        assertEquals(List.of(supported), filter(supported, true));
        assertEquals(List.of(refused), filter(refused, false));
    }

    /**
     * Keeps input order and returns only the serials whose answer from the shared manager instance
     * equals supported.
     */
    private static List<String> filter(String[] serials, boolean supported) {
        List<String> result = new ArrayList<>();
        for (String serial : serials) {
            if (PriceCloningManager.getInstance().isSupported(new MachineSerial(serial)) == supported) {
                result.add(serial);
            }
        }
        return result;
    }
}
