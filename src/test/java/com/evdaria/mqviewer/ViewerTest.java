package com.evdaria.mqviewer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.events.LogEntry;
import app.events.QrViewerFragment;
import app.parse.TokenCache;
import app.storage.CommandServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ko")
public class ViewerTest {
    private MainActivity activity;

    @Before
    public void startApp() {
        // Without media info the shadow player can't prepare these sounds; 10000 ms keeps each one
        // playing while it is checked.
        for (int raw : new int[]{R.raw.mute, R.raw.check_confirm, R.raw.check_confirm_admin}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.evdaria.mqviewer/" + raw), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopServer() throws Exception {
        TestDevice.stopServer();
    }

    private static byte[] photo(Bitmap.CompressFormat format, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    private void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private TextView view(int id) {
        return (TextView) activity.findViewById(id);
    }

    private void checkIn(String label, int status) throws Exception {
        try (TestDevice device = new TestDevice()) {
            device.checkIn("door1", "pw1", label, status, photo(Bitmap.CompressFormat.JPEG, 60, 80));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storedCheckinsListedInNameOrderWithThumbnails() throws Exception {
        File dir = new File(TokenCache.checkinDir);
        dir.mkdirs();
        // Written out of name order; the list must follow the names, not the write order.
        String[] names = {"20241201_090000+1+985+12+kim", "20241202_090000+2+970+12+lee", "20241203_090000+3+960+12+park"};
        // Not an image: the entry gets a null thumbnail and no .jpg is cached.
        Files.write(new File(dir, names[2] + ".simg").toPath(), "no photo here".getBytes(UTF_8));
        // Base64 text of a PNG still decodes to a photo.
        Files.write(new File(dir, names[1] + ".simg").toPath(), Base64.getEncoder().encode(photo(Bitmap.CompressFormat.PNG, 60, 80)));
        Files.write(new File(dir, names[0] + ".simg").toPath(), photo(Bitmap.CompressFormat.JPEG, 30, 40));

        TestDevice.submitDoor(activity, "door1", "pw1");

        ArrayList<LogEntry> entries = activity.qrViewerFragment.adapter.entries;
        assertEquals(3, entries.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(new File(dir, names[i] + ".simg").getPath(), entries.get(i).filePath);
            // A cached .jpg exists only for the two files that decoded.
            assertEquals(i < 2, new File(dir, names[i] + ".jpg").exists());
        }
        assertFalse(entries.get(0).thumbnail.isRecycled());
        // The 60 × 80 PNG gives a 30 × 40 thumbnail, half each side.
        assertEquals(30, entries.get(1).thumbnail.getWidth());
        assertEquals(40, entries.get(1).thumbnail.getHeight());
        assertNull(entries.get(2).thumbnail);
    }

    @Test
    public void checkinShowsToastRowZoomedPhotoAndSound() throws Exception {
        TestDevice.submitDoor(activity, "door1", "pw1");
        checkIn("20241205_143000", 12);
        // The confirmation toast for a successful check-in.
        assertEquals("확인:사용자 인증되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.qrViewerFragment.adapter.getItemCount());
        // Status 12 plays slot 1; status 5, below, plays slot 2.
        assertTrue(activity.soundPlayer.players[1].isPlaying());
        assertFalse(activity.soundPlayer.players[2].isPlaying());
        // Allows the zoom animation to finish.
        idleFor(150);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivfQrviewerExpandedImage).getVisibility());
        TextView desc = view(R.id.tvfQrviewerExpandedImageDesc);
        assertEquals(View.VISIBLE, desc.getVisibility());
        assertEquals("2024년 12월 05일\n14시 30분 00초", desc.getText().toString());
        // Black behind the description for status 12; status 5 turns it 0xFFED4343.
        assertEquals(0xFF000000, ((ColorDrawable) desc.getBackground()).getColor());

        checkIn("20241205_150000", 5);
        assertTrue(activity.soundPlayer.players[2].isPlaying());
        idleFor(150);
        assertEquals(0xFFED4343, ((ColorDrawable) desc.getBackground()).getColor());

        // With no activity listener the row is still added, so the list doesn't depend on it.
        activity.qrViewerFragment.mainListener = null;
        checkIn("20241205_160000", 12);
        assertEquals(3, activity.qrViewerFragment.adapter.getItemCount());
    }

    @Test
    public void tapOnZoomedPhotoHidesIt() throws Exception {
        TestDevice.submitDoor(activity, "door1", "pw1");
        checkIn("20241205_143000", 12);
        idleFor(300);
        View image = activity.findViewById(R.id.ivfQrviewerExpandedImage);
        image.performClick();
        // The description hides at once on tap; the image only after its animation.
        assertEquals(View.GONE, view(R.id.tvfQrviewerExpandedImageDesc).getVisibility());
        idleFor(300);
        assertEquals(View.GONE, image.getVisibility());
    }

    @Test
    public void statusLineShowsConnectedDevice() throws Exception {
        TestDevice.submitDoor(activity, "door1", "pw1");
        TextView status = view(R.id.tvfQrviewerTmsg0);
        try (TestDevice device = new TestDevice()) {
            assertEquals("ok", device.send("hello", "door1"));
            assertEquals("ok", device.send("hellob", "pw1"));
            // The status line refreshes on a timer, so 2 s lets it show the connection.
            idleFor(2000);
            assertTrue(status.getText().toString().endsWith("\n접속 중(127.0.0.1)/로그수:0"));
        }
        CommandServer.ListenerThread thread = CommandServer.INSTANCE.listenerThread;
        // Waits until the server has seen the disconnect before checking the status line.
        for (int i = 0; thread.connected && i < 50; i++) {
            Thread.sleep(100);
        }
        idleFor(2000);
        assertTrue(status.getText().toString().endsWith("\n접속대기 중/로그수:0"));
    }
}
