package com.evdaria.mqviewer;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.events.DoorFragment;
import app.events.QrViewerFragment;
import app.parse.TokenCache;
import app.sound.SoundPlayer;
import app.storage.FileCleaner;

import java.io.File;
import java.util.Locale;

/**
 * The start: shows the door screen, then the QR viewer, and carries out the events that both
 * screens send.
 */
public class MainActivity extends FragmentActivity {
    public View progressView;
    public SoundPlayer soundPlayer;
    public QrViewerFragment qrViewerFragment = null;
    public boolean viewerShowing = false;

    /**
     * Both adapters drop the byte array; only cmd, msg and code reach onEvent.
     */
    public class DoorCallbackAdapter implements DoorFragment.DoorListener {
        public void onFragmentEvent(String cmd, String msg, int code, byte[] data) {
            onEvent(cmd, msg, code);
        }
    }

    public class QrViewerCallbackAdapter implements QrViewerFragment.QrViewerListener {
        public void onFragmentEvent(String cmd, String msg, int code, byte[] data) {
            onEvent(cmd, msg, code);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progressView = findViewById(R.id.pbMainProgress);
        // These statics are set before showDoor, so the screens and the server see this app's
        // folders and language from the start.
        TokenCache.checkinDir = new File(getFilesDir(), "checkin").getAbsolutePath();
        TokenCache.notifyCheckin = 1;
        // Locale.ROOT keeps the upper-casing the same whatever the device's locale rules, such as
        // the Turkish dotless i.
        TokenCache.language = getResources().getConfiguration().locale.getLanguage().toUpperCase(Locale.ROOT);
        FileCleaner.cachePath = getCacheDir().getAbsolutePath();
        soundPlayer = new SoundPlayer(this, new Handler());
        showDoor();
    }

    public void showDoor() {
        DoorFragment door = new DoorFragment();
        door.listener = new DoorCallbackAdapter();
        // commitNow puts the door in place before returning; clearing viewerShowing makes the next
        // back press leave the app.
        getSupportFragmentManager().beginTransaction().replace(R.id.layoutMainContainer, door).commitNow();
        viewerShowing = false;
    }

    /** Fragments and the check-in server's thread call this; the work runs on the UI thread. */
    public void onEvent(final String cmd, final String msg, final int code) {
        // Runs at once when already on the UI thread, otherwise it is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cmd.equals("goQrviewer")) {
                    // Stays visible until a "stopprogress" event hides it.
                    progressView.setVisibility(View.VISIBLE);
                    // A new instance each visit: startLoading attaches the list only on its first call.
                    qrViewerFragment = new QrViewerFragment();
                    qrViewerFragment.mainListener = new QrViewerCallbackAdapter();
                    getSupportFragmentManager().beginTransaction().replace(R.id.layoutMainContainer, qrViewerFragment).commitNow();
                    qrViewerFragment.startLoading();
                } else if (cmd.equals("msgcenter")) {
                    // code is used as the toast duration, so it must be Toast.LENGTH_SHORT or
                    // LENGTH_LONG; only "msgcenter" toasts are centred.
                    Toast toast = Toast.makeText(MainActivity.this, msg, code);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (cmd.equals("push_noti")) {
                    Toast.makeText(MainActivity.this, msg, code).show();
                } else if (cmd.equals("checkin_key0")) {
                    // key0 plays sound slot 1 and key1 slot 2; slot 0 is never played from here.
                    play(1);
                } else if (cmd.equals("checkin_key1")) {
                    play(2);
                } else if (cmd.equals("stopprogress")) {
                    progressView.setVisibility(View.GONE);
                } else if (cmd.equals("backPosition")) {
                    // Only after this does back return to the door instead of leaving.
                    viewerShowing = true;
                }
            }
        });
    }

    private void play(int index) {
        MediaPlayer player = soundPlayer.players[index];
        // A slot that couldn't be loaded is null and stays silent.
        if (player != null) {
            player.start();
        }
    }

    @Override
    public void onBackPressed() {
        if (viewerShowing) {
            // Polling is stopped before the fragment is replaced.
            qrViewerFragment.polling = false;
            showDoor();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the whole cache folder, not only the files in it.
        FileCleaner.INSTANCE.deleteRecursive(FileCleaner.cachePath);
    }
}
