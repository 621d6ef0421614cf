package com.evdaria.mqviewer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.events.LogEntry;
import app.parse.TokenCache;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckinServerTest {
    /**
     * Holds NUL, 0xFF, CR and LF, so a byte-exact copy on disk shows the photo wasn't handled as
     * text.
     */
    private static final byte[] PHOTO = {1, 2, 3, 0, -1, 13, 10, 42};
    private MainActivity activity;

    @Before
    public void openViewer() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opening the viewer starts the server on port 9917 that TestDevice connects to.
        TestDevice.submitDoor(activity, "door1", "pw1");
    }

    @After
    public void stopServer() throws Exception {
        TestDevice.stopServer();
    }

    @Test
    public void fullCheckinStoresPhotoAndTellsViewer() throws Exception {
        try (TestDevice device = new TestDevice()) {
            device.checkIn("door1", "pw1", "20241205_143000", 12, PHOTO);
        }
        // The name is the label, then the 3 and 98.5 of the checkin line (98.5 stored as 985), the
        // status 12 and the door name.
        File stored = new File(TokenCache.checkinDir, "20241205_143000+3+985+12+door1.simg");
        assertArrayEquals(PHOTO, Files.readAllBytes(stored.toPath()));
        // Lets the posted UI work run so the new row is in the list before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        LogEntry entry = activity.qrViewerFragment.adapter.entries.get(0);
        assertEquals("door1", entry.title);
        assertEquals(stored.getPath(), entry.filePath);

        try (TestDevice device = new TestDevice()) {
            assertEquals("ok", device.send("hello", "door1"));
            assertEquals("ok", device.send("hellob", "pw1"));
            // Two commands in one write: the server must split them and answer each in turn, the
            // second answer being read below.
            assertEquals("ok", device.sendLine(TestDevice.line("checkin", "x,20241205_150000,x,3,x,98.5".getBytes(UTF_8))
                    + "\r\n" + TestDevice.line("checkinb", TestDevice.photoRecord("20241205_150000", 12, PHOTO))));
            assertEquals("ok", device.in.readLine());
        }
    }

    @Test
    public void refusesWrongPasswordUncertifiedAndBadLabels() throws Exception {
        try (TestDevice device = new TestDevice()) {
            assertEquals("ok", device.send("hello", "door1"));
            // A wrong password gets no answer line; the connection is closed.
            assertNull(device.send("hellob", "wrong"));
        }
        try (TestDevice device = new TestDevice()) {
            // Without hello and hellob first, checkin is refused and the connection closes after
            // the answer.
            assertEquals("not certified", device.send("checkin", "x,20241205_143000,x,3,x,98.5"));
            assertNull(device.sendLine("test"));
        }
        try (TestDevice device = new TestDevice()) {
            assertEquals("ok", device.send("hello", "door1"));
            assertEquals("ok", device.send("hellob", "pw1"));
            assertEquals("ok", device.send("checkin", "x,20241205_143000,x,3,x,98.5"));
            // A checkinb whose label differs from the preceding checkin's is refused.
            assertEquals("failed", device.send("checkinb", TestDevice.photoRecord("20241205_150000", 12, PHOTO)));
            assertEquals("ok", device.send("checkin", "x,2024/1205,x,3,x,98.5"));
            // A label holding "/" is refused as well.
            assertEquals("failed", device.send("checkinb", TestDevice.photoRecord("2024/1205", 12, PHOTO)));
        }
        // None of the refused uploads left a file behind.
        assertEquals(0, new File(TokenCache.checkinDir).list().length);
        try (TestDevice device = new TestDevice()) {
            // "test" is answered once on a fresh connection, which is then closed.
            assertEquals("ok", device.sendLine("test"));
            assertNull(device.sendLine("test"));
        }
    }
}
