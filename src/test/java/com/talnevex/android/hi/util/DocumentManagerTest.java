/*
 * Saves framed kit data through DocumentManager with the remove-header setting on and reads back
 * the stored text. It checks which data types lose the framing and where each type's file is put.
 */
package com.talnevex.android.hi.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.talnevex.android.hi.Host;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DocumentManagerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File storage;

    @After
    public void reset() {
        Host.reset();
    }

    /** Saves data read from the kit as type, for machine, and gives the text of the saved file. */
    private String save(String machine, String folder, int type, String data) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.writeBytes(data.getBytes());
        DocumentManager.getInstance().saveDataStream(RuntimeEnvironment.getApplication(), "Bar", machine, machine, stream, (byte) type);
        // Files are laid out as Locations, location, machine, type folder; each call uses a new
        // machine, so the only file there is this one.
        File[] saved = new File(storage, "Locations/Bar/" + machine + "/" + folder).listFiles();
        return new String(Files.readAllBytes(saved[0].toPath()));
    }

    /**
     * With "remove header" on, an audit, a D.A. audit and Bridge data lose the kit's framing: all
     * up to the first '>', and the line break and all from the last '<' on; a MaxiBox file keeps
     * it.
     */
    @Test
    public void removeHeaderCutsTheKitsFramingOffAuditsOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        storage = temp.newFolder("storage");
        DocumentManager.getInstance().initialize(app, Host.storageFolder(storage));
        new AppPreferences(app).setRemoveHeader(true);
        String framed = "<K1|0|70>\r\nDXS*1\r\nID1*4242\r\nDXE*1*1\r\n<K1_END>";

        // The line break after the first '>' is kept; the break before <K1_END> and the marker
        // itself are lost.
        assertEquals("\r\nDXS*1\r\nID1*4242\r\nDXE*1*1", save("K1", "EVA_DTS_Hi!", -54, framed));
        assertEquals("\r\nDXS*1\r\nID1*4242\r\nDXE*1*1", save("K2", "EVA_DTS_Hi!", -70, framed));
        // Here the only '<' opens the header, yet the tail stays, so the end cut needs a '<' after
        // the header.
        assertEquals("\r\nDA2*1*2", save("K3", "EVA_DTS_Hi!", -38, "<K1>\r\nDA2*1*2"));
        // Type -53 goes to MAXIBOX and keeps every byte.
        assertEquals(framed, save("K4", "MAXIBOX", -53, framed));
    }
}
