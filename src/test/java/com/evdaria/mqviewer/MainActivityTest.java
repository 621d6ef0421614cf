package com.evdaria.mqviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.events.DoorFragment;
import app.events.QrViewerFragment;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void stopServer() throws Exception {
        // Frees port 9917 so the next test's viewer can bind it.
        TestDevice.stopServer();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Object screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.layoutMainContainer);
    }

    @Test
    public void startShowsVersionAndIpLine() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(screen(activity) instanceof DoorFragment);
        assertEquals("Version : 1.1.0", text(activity, R.id.tvAppVersion));
        // The address part is optional, since the device may report none.
        assertTrue(text(activity, R.id.tvfDoorDevIp).matches("내기기 IP정보 :(\\d+\\.\\d+\\.\\d+\\.\\d+)?"));
    }

    @Test
    public void emptyFieldGivesCentredToastAndNoViewer() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestDevice.submitDoor(activity, "door1", "");
        // An empty password keeps the door screen and shows a centred toast instead of opening the
        // viewer.
        assertEquals("기기 이름과 비밀번호를 입력하십시오.", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
        assertTrue(screen(activity) instanceof DoorFragment);
    }

    @Test
    public void filledFieldsOpenViewerAndLoadingEnds() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TestDevice.submitDoor(activity, "door1", "pw1");
        assertTrue(screen(activity) instanceof QrViewerFragment);
        // submitDoor returns only once loading has hidden the progress view.
        assertEquals(View.GONE, activity.progressView.getVisibility());
        // Gives the status line time to be filled in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Today's date in Korean units, then the waiting state and a log count of 0.
        assertTrue(text(activity, R.id.tvfQrviewerTmsg0).matches("\\d{4}년 \\d{2}월 \\d{2}일\n접속대기 중/로그수:0"));
        // Destroying first, then running the delayed work, checks that pending posts don't throw
        // against a destroyed activity.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
    }

    @Test
    public void backReturnsToDoorThenLeaves() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestDevice.submitDoor(activity, "door1", "pw1");
        QrViewerFragment viewer = activity.qrViewerFragment;
        // The first back press returns to the door and stops polling without finishing.
        activity.onBackPressed();
        assertTrue(screen(activity) instanceof DoorFragment);
        assertFalse(viewer.polling);
        assertFalse(activity.isFinishing());
        // The second back press, with the door showing, finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyRemovesCacheFolder() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A file in the cache folder; destroy must remove the folder itself.
        File cached = new File(controller.get().getCacheDir(), "thumb.jpg");
        assertTrue(cached.createNewFile());
        controller.destroy();
        assertFalse(cached.getParentFile().exists());
    }
}
