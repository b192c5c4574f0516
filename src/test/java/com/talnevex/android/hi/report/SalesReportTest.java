/*
 * Writes small EVA-DTS audits to temporary files, builds a SalesReport from each and reads the
 * figure column of its summary rows. The tests check how the system code in the header and the
 * controller in ID7 change the cashless and collection figures, and how the decimal-positions
 * setting formats them. They also check that reading closes the stream and that a missing file
 * yields null.
 */
package com.talnevex.android.hi.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.talnevex.android.hi.Host;
import com.talnevex.android.hi.util.AppPreferences;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SalesReportTest {
    /**
     * Row indexes in the summary list; StatisticsTest reads rows 9 and 23 of the screen under the
     * same meaning.
     */
    private static final int CASHLESS_SALES = 9, CASH_COLLECTED = 10, COLLECTED_FROM_SALES = 23;
    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void reset() {
        Host.reset();
    }

    /** The figures of an audit whose header names the system and whose ID7 names the controller. */
    private List<String> figures(int system, String controller) throws Exception {
        File audit = temp.newFile();
        // Only the system at the end of the header and the last ID7 field vary between calls;
        // every other line is the same.
        Files.write(audit.toPath(), ("<K1|0|0|0|0|0|0|0|0|" + system + ">\r\nID1*SN1*0*0*0*0*7\r\n"
                + "ID7*0*0*0*0*0*" + controller + "\r\nCA2*80000*0*5000\r\nDA2*30000*0*2500\r\n"
                + "DB2*1000*0*700\r\nDA5*500*0*1500\r\nCA3*0*1000*300*2000\r\nCA4*0*0*0*500\r\n").getBytes());
        SalesReport report = SalesReport.create(context, DocumentFile.fromFile(audit));
        // Each row is a pair of label and figure text; only the figure is kept, so the indexes
        // match the constants above.
        return report.buildSummaryLines(context).stream().map(row -> row.second).toList();
    }

    /**
     * A Hi! system (by its code, or for system 0 by the controller named in ID7) counts the DB2
     * cashless sales too; a ZIP+RAM one named in ID7 counts DA2 only and has no collection split.
     */
    @Test
    public void theSystemOrForSystemZeroTheControllerChoosesHowSalesAreCounted() throws Exception {
        assertEquals("27.00", figures(81, "X").get(CASHLESS_SALES));
        assertEquals("27.00", figures(0, "HIPM123X45").get(CASHLESS_SALES));
        List<String> zipRam = figures(0, "ZS0001");
        assertEquals("25.00", zipRam.get(CASHLESS_SALES));
        assertEquals("N/A", zipRam.get(COLLECTED_FROM_SALES));
    }

    @Test
    public void figuresShowTheDecimalPositionsOfTheSettings() throws Exception {
        AppPreferences settings = new AppPreferences(context);
        settings.setDecimalPositions(0);
        // With no setting the same value reads 27.00; here it reads 2700, 270.0 and 2.700, so the
        // setting moves the decimal point within the same digits.
        assertEquals("2700", figures(81, "X").get(CASHLESS_SALES));
        settings.setDecimalPositions(1);
        assertEquals("270.0", figures(81, "X").get(CASHLESS_SALES));
        settings.setDecimalPositions(3);
        assertEquals("2.700", figures(81, "X").get(CASHLESS_SALES));
    }

    /** ZIP+RAM's period cash collected is the cash to the box and to the tubes and the bills (CA3). */
    @Test
    public void zipRamCashCollectedCountsTheBillsOfThePeriod() throws Exception {
        // 1000 + 300 + 2000 from CA3 give 3300, shown with two decimals as 33.00; CA4's 500 is not
        // part of it.
        assertEquals("33.00", figures(0, "ZS0001").get(CASH_COLLECTED));
    }

    /** Reading an audit closes it; an audit that cannot be read (gone) gives no report. */
    @Test
    public void aReadAuditIsClosedAndOneThatCannotBeReadGivesNoReport() {
        boolean[] closed = {false};
        Uri audit = Uri.parse("content://reports/audit.caa");
        // The overriding close records the call, proving the report closes the stream it opens.
        shadowOf(context.getContentResolver()).registerInputStream(audit, new ByteArrayInputStream("<K1>\r\nCA2*1\r\n<K1_END>".getBytes()) {
            @Override
            public void close() {
                closed[0] = true;
            }
        });
        SalesReport.create(context, DocumentFile.fromSingleUri(context, audit));
        assertTrue(closed[0]);
        // No file exists at this path, so opening fails and create gives null rather than
        // throwing.
        assertNull(SalesReport.create(context, DocumentFile.fromFile(new File(temp.getRoot(), "gone.caa"))));
    }
}
