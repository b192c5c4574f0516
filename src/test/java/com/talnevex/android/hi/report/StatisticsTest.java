/*
 * Opens audit and price files through the statistics screen and checks its title and the rows of
 * its expandable list. It also follows the link to the raw file view and checks that sharing
 * offers a file to a mail app as a content Uri. Files are written straight into a temporary folder
 * and reached through the tree Uri Host gives for it, so the screen gets a document Uri as it does
 * in the app.
 */
package com.talnevex.android.hi.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.talnevex.android.hi.Host;
import com.talnevex.android.hi.R;
import com.talnevex.android.hi.ShowFileStatisticsActivity;
import com.talnevex.android.hi.StatisticsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    /** An EVA-DTS audit as the kit hands it over, after a header whose field 9 names the system. */
    static String audit(int system) {
        // The same body serves every test; only the system number in the header changes what the
        // screen and the report compute from it.
        return "<K1|0|0|0|0|0|0|0|0|" + system + ">\r\n"
                + "ID1*SN123*0*0*0*0*7\r\nEA3*15\r\nCA2*80000*0*5000\r\nCA3*1000*700*300*0*50000\r\n"
                + "CA10*100*2000\r\nDA2*30000*0*2500\r\nDA4*3000*200\r\nDA5*500*0*1500\r\n"
                + "LA1*7*26*0*40*400\r\nLA1*7*36*0*60*600\r\n";
    }

    /**
     * As the expected rows show, LC1's second field picks the list (0 cash, 1 Key 0), its third
     * picks the product by position, and its last is the price. LC1*1*0*90 becomes Key 0 0.90
     * under 1 - COFFEE.
     */
    private static final String PRICES = "LC1*0*0*100\r\nLC1*0*1*120\r\nLC1*1*0*90\r\nLC1*1*1*110\r\n"
            + "PC1*1*0*COFFEE\r\nPC1*2*0*TEA\r\n<Hi!_EXE_20240105_120000_L6.pcl>";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File folder;
    private Uri tree;

    @Before
    public void storage() throws IOException {
        folder = temp.newFolder("storage");
        tree = Host.storageFolder(folder);
    }

    @After
    public void reset() {
        Host.reset();
    }

    private Uri file(String name, String text) throws IOException {
        Files.write(new File(folder, name).toPath(), text.getBytes());
        // Looked up through the tree so the Uri is a document Uri, as the app gets from its
        // storage folder.
        return DocumentFile.fromTreeUri(RuntimeEnvironment.getApplication(), tree).findFile(name).getUri();
    }

    private StatisticsActivity open(Uri uri) {
        return Robolectric.buildActivity(StatisticsActivity.class, new Intent().setData(uri)).setup().get();
    }

    /** The rows the screen lists, each as its text and its figure. */
    private List<String> rows(StatisticsActivity screen) {
        ExpandableListView list = screen.findViewById(R.id.expandableListView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            View row = adapter.getGroupView(i, false, null, list);
            TextView value = row.findViewById(R.id.txt_value);
            // A hidden figure adds nothing and trim drops the trailing space, so header rows read
            // like 1 - COFFEE.
            rows.add((((TextView) row.findViewById(R.id.txt_description)).getText() + " "
                    + (value.getVisibility() == View.VISIBLE ? value.getText() : "")).trim());
        }
        return rows;
    }

    private String title(StatisticsActivity screen) {
        // The framework action bar is read; the AppCompat ActionBar stub passes setTitle on to it.
        return screen.getActionBar().getTitle().toString();
    }

    @Test
    public void auditsOfTwoSystemsShowTheirFiguresAPriceFileItsTableAndTheRawFileShows() throws IOException {
        StatisticsActivity mizip = open(file("K1_20240105120000.caa", audit(70)));
        List<String> rows = rows(mizip);
        assertEquals("Hi! Audit", title(mizip));
        assertEquals(28, rows.size());
        // ID1's first and last fields, SN123 and 7, joined by a dash.
        assertEquals("Device ID SN123 - 7", rows.get(2));
        assertEquals("Cashless sales 20.00", rows.get(9));
        // Rows 9 and 23 are the cashless and collection figures; under system 29 the same audit
        // gives 25.00 and N/A instead.
        assertEquals("Collected from sales 460.00", rows.get(23));

        rows = rows(open(file("K2_20240105120000.caa", audit(29))));
        assertEquals("Cashless sales 25.00", rows.get(9));
        assertEquals("Collected from sales N/A", rows.get(23));

        StatisticsActivity prices = open(file("Hi!_EXE_20240105_120000_L6.pcl", PRICES));
        assertEquals(prices.getString(R.string.pc_show_file_title), title(prices));
        assertEquals(Arrays.asList("1 - COFFEE", "Cash 1.00", "Key 0 0.90", "2 - TEA", "Cash 1.20", "Key 0 1.10"),
                rows(prices));

        prices.findViewById(R.id.txt_show_file).performClick();
        Intent show = shadowOf(prices).getNextStartedActivity();
        ShowFileStatisticsActivity raw = Robolectric.buildActivity(ShowFileStatisticsActivity.class, show).setup().get();
        // The raw view shows the file's text with a line break added at the end.
        assertEquals(PRICES + "\r\n", ((TextView) raw.findViewById(R.id.txt_statistics)).getText().toString());
        assertEquals("Hi!_EXE_20240105_120000_L6.pcl", ((TextView) raw.findViewById(R.id.txt_file_name)).getText().toString());
    }

    @Test
    public void aPriceFileRenamedWithADotStillShowsItsPriceTable() throws IOException {
        // A name with extra dots and no kit prefix must still be read as a price file.
        StatisticsActivity prices = open(file("Summer.2024.pcl", PRICES));
        assertEquals(prices.getString(R.string.pc_show_file_title), title(prices));
        assertEquals("Key 0 1.10", rows(prices).get(5));
    }

    @Test
    public void sharingAFileOffersItToAMailApp() throws IOException {
        Uri uri = file("K1_20240105120000.caa", audit(70));
        StatisticsActivity screen = open(uri);
        shadowOf(screen).clickMenuItem(R.id.menu_item_share);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in a chooser, typed as a mail message, attaches the document
        // Uri itself and takes the file name as its subject.
        assertEquals("message/rfc822", mail.getType());
        assertEquals(uri, mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("K1_20240105120000.caa", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void aFileOnLegacyStorageIsSharedAsAContentUriWithItsBytes() throws IOException {
        File saved = new File(Environment.getExternalStorageDirectory(), "HiManager/K1_20240105120000.caa");
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), audit(70).getBytes());
        StatisticsActivity screen = open(Uri.fromFile(saved));
        shadowOf(screen).clickMenuItem(R.id.menu_item_share);
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // A file Uri from legacy storage is not shared as is; it is turned into a content Uri
        // whose stream holds the same bytes.
        assertEquals("content", shared.getScheme());
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(shared)) {
            assertArrayEquals(audit(70).getBytes(), in.readAllBytes());
        }
    }
}
