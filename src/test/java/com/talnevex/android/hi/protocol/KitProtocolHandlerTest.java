/*
 * Tests KitProtocolHandler's framing, acknowledgement and retry rules with no radio: the @Before
 * step puts a BluetoothLink into ConnectionManager's private field, checks every outgoing checksum
 * there and keeps the last frame written. receive() builds incoming frames, appends a checksum
 * that it can spoil, and hands them straight to onDataReceived. Settings and tags posted on the
 * EventBus are gathered into posted as the trimmed machine name or the tag text.
 */
package com.talnevex.android.hi.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.device.bluetooth.connection.ConnectionManager;
import com.talnevex.android.hi.Host;
import com.talnevex.android.hi.protocol.model.DetailHolder;
import com.talnevex.android.hi.util.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.link.bluetooth.BluetoothLink;
import app.model.Tag;
import de.greenrobot.event.EventBus;

/**
 * The kit protocol fed bytes as the link hands them over; what it writes is caught at the link
 * under ConnectionManager.write, and each frame is noted by its second byte (its command).
 */
@RunWith(RobolectricTestRunner.class)
public class KitProtocolHandlerTest {
    private final List<String> sent = new ArrayList<>();
    private final List<Object> posted = new ArrayList<>();
    private byte[] last;
    private KitProtocolHandler protocol;

    @Before
    public void link() throws ReflectiveOperationException {
        // Reflection is used because the field is private; once it is replaced on the singleton,
        // every write of the handler goes through this link.
        Field link = ConnectionManager.class.getDeclaredField("link");
        link.setAccessible(true);
        link.set(ConnectionManager.getInstance(), new BluetoothLink() {
            @Override
            public boolean writeBuffer(byte[] frame) {
                // A frame written with a bad checksum fails the test inside the write itself.
                assertTrue(Checksum.verifyChecksum(frame));
                sent.add(String.format("%02X", frame[1]));
                last = frame;
                return true;
            }
        });
        new AppPreferences(RuntimeEnvironment.getApplication()).setATerminalNumber("001");
        protocol = new KitProtocolHandler(RuntimeEnvironment.getApplication());
        // Reading the kit's settings opens a session: polls until the kit answers one.
        protocol.readKitConfig();
        // The wait lets the first poll go out, so every test's sent list begins with 10.
        Host.wait(Duration.ofMillis(300));
        // Registered after setup, so the onEvent handlers collect only what is posted from here
        // on.
        EventBus.getDefault().register(this);
    }

    @After
    public void reset() {
        protocol.disconnect();
        Host.reset();
    }

    public void onEvent(DetailHolder settings) {
        posted.add(settings.detail.machineName.trim());
    }

    public void onEvent(Tag tag) {
        posted.add(tag.text);
    }

    /**
     * Bytes are taken as ints so that values above 0x7F, such as 0xE0, can be written plainly;
     * each is narrowed to a byte.
     */
    private void receive(boolean goodChecksum, int... bytes) {
        byte[] frame = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        frame = Checksum.appendChecksum(frame);
        if (!goodChecksum) {
            // Bumping the last byte spoils the checksum that appendChecksum added.
            frame[frame.length - 1]++;
        }
        protocol.onDataReceived(frame, frame.length);
    }

    /** The kit's settings: one last packet (bit 4 of byte 4) of 60 bytes, the name first. */
    private void settingsFrame(boolean goodChecksum) {
        // 66 = 6 header bytes + 60 data bytes, as byte 5 states; VENDOR fills the first data bytes
        // and the rest stay zero.
        int[] frame = new int[66];
        int[] header = {68, 0xE0, 1, 7, 0x10, 60, 'V', 'E', 'N', 'D', 'O', 'R'};
        System.arraycopy(header, 0, frame, 0, header.length);
        receive(goodChecksum, frame);
    }

    @Test
    public void aFrameWithABadChecksumIsAnsweredWithNackAndNotTaken() {
        // The corrupted first answer gets 02, the NACK, right after the poll 10.
        receive(false, 0x11, 0x11, 0, 0);
        assertEquals(Arrays.asList("10", "02"), sent);

        receive(true, 0x11, 0x11, 0, 0);
        receive(true, 0x11, 0x01, 0, 0);
        settingsFrame(false);
        // The good answers bring E0, while the corrupted settings frame gets only another 02 and
        // posts nothing.
        assertEquals(Arrays.asList("10", "02", "E0", "02"), sent);
        assertEquals(List.of(), posted);

        settingsFrame(true);
        // The good settings frame is acknowledged with 01, then 14 follows and the name is posted.
        assertEquals(Arrays.asList("10", "02", "E0", "02", "01", "14"), sent);
        assertEquals(List.of("VENDOR"), posted);
    }

    @Test
    public void aCommandNotAckedIsSentFiveTimesMoreThenTheSessionFinishes() {
        receive(true, 0x11, 0x11, 0, 0);
        // Five seconds let E0 time out repeatedly: the first send and five resends, then 14 ends
        // the session and Timeout is posted.
        Host.wait(Duration.ofSeconds(5));

        assertEquals(Arrays.asList("10", "E0", "E0", "E0", "E0", "E0", "E0", "14"), sent);
        assertEquals(List.of("Timeout"), posted);
    }

    @Test
    public void aNackRestartsTheAckTimeoutOfTheCommandItResends() {
        receive(true, 0x11, 0x11, 0, 0);
        Host.wait(Duration.ofMillis(400));
        receive(true, 0x11, 0x02, 0, 0);
        // By 700 ms there are only two E0 sends, because the resend at 400 ms starts a fresh ack
        // timeout.
        Host.wait(Duration.ofMillis(300));

        assertEquals(Arrays.asList("10", "E0", "E0"), sent);
    }

    /** The presentation (A0) that opens a menu read dates the session in ASCII digits. */
    @Test
    @Config(qualifiers = "ar-rEG")
    public void thePresentationWritesTheDateInAsciiDigitsWhateverTheLanguage() {
        protocol.readCashlessMenu(1);
        receive(true, 0x11, 0x11, 0, 0);

        assertEquals("A0", sent.get(sent.size() - 1));
        // Bytes 18 to 31 of the last frame written, the A0 frame, must be fourteen ASCII digits.
        assertTrue(new String(last, 18, 14).matches("[0-9]{14}"));
    }

    /** A menu read leaves the connection kept; five NACKs in the next read's status loop end it. */
    @Test
    public void fiveNacksInTheStatusLoopOfAKeptConnectionEndTheSession() {
        protocol.readCashlessMenu(1);
        receive(true, 0x11, 0x11, 0, 0);
        receive(true, 68, 0xA0, 1, 0, 0x10, 0);
        receive(true, 68, 0xCE, 1, 0, 0x10, 0);
        receive(true, 0x11, 0x13, 0, 0);
        receive(true, 68, 0xA1, 1, 0, 0x10, 0);
        // The second read starts on the connection the first read kept.
        protocol.readCashlessMenu(2);
        receive(true, 0x11, 0x11, 0, 0);
        receive(true, 68, 0xCE, 1, 0, 0x10, 0);
        for (int i = 0; i < 5; i++) {
            receive(true, 0x11, 0x02, 0, 0);
        }
        // Cleared so that the assert shows nothing at all is sent once the session has ended.
        sent.clear();
        Host.wait(Duration.ofSeconds(1));

        assertTrue(posted.contains("Connection Stuck!"));
        assertEquals(List.of(), sent);
    }
}
