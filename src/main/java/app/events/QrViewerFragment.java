/*
 * Shows the check-in log. Its list is rebuilt from .simg files in TokenCache.checkinDir and
 * extended by events pushed from CommandServer; a status line refreshes every two seconds, and an
 * entry's image can be zoomed. startLoading is the entry point and needs onViewCreated to have run
 * first. It registers checkinCallback as the server listener, starts the listener thread if there
 * is none, and on the first call builds the adapter and loads stored files on a background thread.
 * Both sources post addLogItem to the UI thread.
 */
package app.events;

import androidx.fragment.app.Fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.parse.TokenCache;
import app.storage.BitmapDecoder;
import app.storage.CommandServer;
import app.storage.DateFormatter;
import app.storage.SimgData;

import com.evdaria.mqviewer.MainActivity;
import com.evdaria.mqviewer.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class QrViewerFragment extends Fragment {

    public RecyclerView logList = null;
    public LogAdapter adapter = null;

    public Context context;
    public TextView statusView;
    public View rootView;
    public Handler handler;

    /**
     * The animation running on the expanded image, or null. Whoever starts a new one cancels this
     * first, and the end and cancel listeners reset it.
     */
    public Animator currentAnimator;
    public int animDuration;

    /**
     * Reposts itself every 2000 ms while polling stays true. onDetach sets polling to false, which
     * stops the loop at its next run.
     */
    public Runnable statusUpdater = new Runnable() {
        @Override
        public void run() {
            if (!polling) {
                return;
            }

            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            // Calendar months count from zero, hence the +1.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DATE);
            final String dateText = String.format("%04d" + "년 " + "%02d" + "월 " + "%02d" + "일", year, month, day);

            final CommandServer.ListenerThread listenerThread = CommandServer.INSTANCE.listenerThread;

            // A thread that exists but is not connected is shown as waiting, the same as having no
            // thread at all.
            final boolean isConnected = ((listenerThread == null) ? false : listenerThread.connected);

            // The connected branch shows the client address from TokenCache; the waiting branch
            // sets the same background as initViews. Both show the adapter's item count. The
            // adapter exists by then, because startLoading creates it in the same call that posts
            // this runnable 200 ms ahead.
            if (isConnected) {
                    getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusView.setText(dateText + "\n접속 중(" + TokenCache.clientAddress + ")/로그수:" + adapter.getItemCount());
                        statusView.setBackgroundColor(0xFF38E053);
                    }
                });
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusView.setText(dateText + "\n접속대기 중/로그수:" + adapter.getItemCount());
                        statusView.setBackgroundColor(0xFFFFB347);
                    }
                });
            }
            handler.postDelayed(statusUpdater, 2000);
        }
    };


    /**
     * Receives CommandServer events while startLoading has it registered. Only "on_checkin" is
     * acted on, and every call returns 0.
     */
    public CommandServer.CheckinListener checkinCallback = new CommandServer.CheckinListener() {
        @Override
        public int onEvent(String cmd, final String data, int code, byte[] arg) {
            if (cmd.equals("on_checkin")) {
                if (mainListener != null) {
                    ((MainActivity.QrViewerCallbackAdapter) mainListener).onFragmentEvent("push_noti", "확인:" + "사용자 인증" + "되었습니다.", 1, null);
                }

                // data is read with the same token indices as the stored file names: 0 label, 1
                // count, 2 accuracy, 3 status, 4 title. The item is added with scroll set to true,
                // so its image is expanded right after.
                if (data != null) {
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addLogItem(TokenCache.getToken(data, 4), TokenCache.getToken(data, 0), TokenCache.getToken(data, 2), TokenCache.getToken(data, 1), null, TokenCache.getToken(data, 3), true);
                                // A status of 10 or more sends "checkin_key0" and anything lower
                                // sends "checkin_key1"; a missing or non-numeric one sends neither.
                                int status;
                                try {
                                    status = Integer.parseInt(TokenCache.getToken(data, 3));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return;
                                }
                                // By this point the log item has already been added, even if the
                                // listener is missing or the status did not parse.
                                if (mainListener == null) return;
                                if (10 <= status) {
                                    ((MainActivity.QrViewerCallbackAdapter) mainListener).onFragmentEvent("checkin_key0", null, 0, null);
                                } else {
                                    ((MainActivity.QrViewerCallbackAdapter) mainListener).onFragmentEvent("checkin_key1", null, 0, null);
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return 0;
        }
    };

    public static final int DEFAULT_INDEX = 0;
    public QrViewerListener mainListener = null;
    public interface QrViewerListener {
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        polling = false;
        // Clears the server listener only if it is still this fragment's callback, so a listener
        // registered by anyone else in the meantime is kept. Setting polling to false just above
        // ends the status refresh loop.
        if (CommandServer.INSTANCE.listener == checkinCallback) {
            CommandServer.INSTANCE.listener = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_qr_viewer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.rootView = view;
        // The handler is created here, and both startLoading and addLogItem post to it, so they
        // rely on this method having run.
        this.handler = new Handler();
        initViews();
    }

    /**
     * startLoading calls this again, which resets the status line to the waiting state before the
     * first refresh.
     */
    public final void initViews() {
        statusView = (TextView) rootView.findViewById(R.id.tvfQrviewerTmsg0);
        statusView.setText("접속대기 중");
        statusView.setBackgroundColor(0xFFFFB347);
        logList = (RecyclerView)rootView.findViewById(R.id.rvLogviewData);
    }

    /**
     * Runs on its own thread, started by startLoading. It collects regular files whose names end
     * in .simg and sorts the names. Each name, minus its extension, goes to addLogItem on the UI
     * thread with scroll set to false, so the list keeps the sorted order. A missing directory is
     * created and then yields no files.
     */
    public Runnable loadFilesTask = new Runnable() {
        @Override
        public void run() {
            String[] extensions = {".simg"};
            final String dirPath = TokenCache.checkinDir;
            final ArrayList<String> fileList = new ArrayList<>();

            File directory = new File(dirPath);
            if (!directory.isDirectory())
                directory.mkdirs();

            File[] contents = directory.listFiles();
            if (contents != null) {
                for (File item : contents) {
                    if (item.isFile()) {
                        boolean matched = false;
                        for (int i = 0; i < extensions.length; i++) {
                            if (item.getName().endsWith(extensions[i])) {
                                matched = true;
                                break;
                            }
                        }
                        if (matched) {
                            fileList.add(item.getName());
                        }
                    }
                }
            }
            // Plain String.compareTo order, character by character, so "10.simg" sorts before
            // "9.simg".
            Collections.sort(fileList, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareTo(o2);
                }
            });
            for (int i = 0; i < fileList.size(); i++) {
                try {
                    final String fileName = fileList.get(i);
                    if (fileName != null) {
                        // Cuts at the last dot, so "a+1+2+3.simg" becomes "a+1+2+3", which is then
                        // read with addLogItem's token order.
                        final String nameNoExt = fileName.substring(0, fileName.lastIndexOf("."));
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addLogItem(TokenCache.getToken(nameNoExt, 4), TokenCache.getToken(nameNoExt, 0), TokenCache.getToken(nameNoExt, 2), TokenCache.getToken(nameNoExt, 1), null, TokenCache.getToken(nameNoExt, 3), false);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Posted after all the item posts, so on the UI thread it runs once every item has
            // been added. It scrolls to the last file and then sends "stopprogress" to report that
            // loading is done.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    logList.scrollToPosition(fileList.size() - 1);
                    if (mainListener == null) {
                        return;
                    }
                    ((MainActivity.QrViewerCallbackAdapter) mainListener).onFragmentEvent("stopprogress", null, 0, null);
                }
            });
        }
    };

    /**
     * Builds the entry's path from its parts, appends the entry to the adapter and scrolls to it.
     * count, accuracy and status must parse as integers; otherwise the exception is printed and
     * nothing is added. rating is accuracy divided by ten with one decimal, so "875" gives "87.5".
     */
    public void addLogItem(String title, String strLabel, String strAccuracy, String strCount, String note, String statCode, boolean scroll) {
        try {
            String fileName = "";
            if ((title == null)) {
                // For example, label "L", count "3", accuracy "875", status "12" and no title give
                // "L+3+875+12", stored as checkinDir/L+3+875+12.simg.
                fileName = strLabel + "+" + strCount + "+" + strAccuracy + "+" + statCode;
            } else {
                fileName = strLabel + "+" + strCount + "+" + strAccuracy + "+" + statCode + "+" + title;
            }
            LogEntry entry = new LogEntry(title,
                    TokenCache.checkinDir + "/" + fileName + ".simg",
                    strLabel,
                    String.format("%.1f", Integer.parseInt(strAccuracy) / 10.0f),
                    Integer.parseInt(strCount),
                    null,
                    Integer.parseInt(statCode),
                    false);
            // entries may still be null at the first add, so the list is created here when needed.
            if (this.adapter.entries == null) {
                this.adapter.entries = new ArrayList<LogEntry>();
            }
            // position is the index the new entry takes; it is used both for the insert notice and
            // for the delayed lookup below.
            final int position = this.adapter.entries.size();
            this.adapter.entries.add(entry);
            this.adapter.notifyItemRangeInserted(position, 1); // notify one inserted item
            this.logList.scrollToPosition(position);
            if (scroll) { // Show added image
                // The 100 ms delay gives RecyclerView time to lay out the new row. If its view
                // holder is still missing, the lookup throws, the exception is only printed, and
                // no zoom happens.
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            View itemView = logList.findViewHolderForAdapterPosition(position).itemView;
                            showExpandedImage(QrViewerFragment.this, (ImageView) itemView.findViewById(R.id.ivListholderLog1Picture));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expands thumbView's image into the full-size image view over the container, using the path
     * stored in the thumbnail's tag. A null or empty tag does nothing, and a tag naming a missing
     * file returns before any animation. Otherwise the caption shows the formatted date from token
     * 0 and turns to the alert background when token 3 is below 10. The image then animates from
     * the thumbnail's box to the container's box.
     */
    public static void showExpandedImage(QrViewerFragment frag, ImageView thumbView) {
        // Cancelling first runs the old animator's cancel listener now. That lets a running
        // collapse hide the view before it is made visible again below, rather than after.
        if (frag.currentAnimator != null) {
            frag.currentAnimator.cancel();
        }
        // CollapseClickListener reads this value, so the collapse also takes 200 ms.
        frag.animDuration = 200;
        final ImageView finalExpandedImage = (ImageView) frag.rootView.findViewById(R.id.ivfQrviewerExpandedImage);
        final TextView descView = (TextView) frag.rootView.findViewById(R.id.tvfQrviewerExpandedImageDesc);
        descView.setText("");
        descView.setBackgroundColor(0xFF000000);
        String path = (String) thumbView.getTag();
        if ((path != null) && (!path.equals(""))) {
            try {
                File imgFile = new File(path);
                if (imgFile.exists()) {
                    String fileName = imgFile.getName();
                    String strLabel = TokenCache.getToken(fileName, 0);
                    descView.setText(DateFormatter.INSTANCE.formatDate(strLabel));
                    String stateStr = TokenCache.getToken(fileName, 3);
                    try {
                        if (10 > Integer.parseInt(stateStr)) descView.setBackgroundColor(0xFFED4343);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    return;
                }

                // Only .simg paths load a new bitmap; for any other path the expanded view keeps
                // its previous image. If reading or decoding fails, resBitmap stays null and the
                // view is cleared.
                if (path.endsWith(".simg")) {
                    Bitmap resBitmap = null;
                    try {
                        FileInputStream in = new FileInputStream(imgFile);
                        int len = (int) imgFile.length();
                        byte[] fileData = new byte[len];
                        in.read(fileData);
                        in.close();
                        byte[] decoded = SimgData.raw(fileData, len);
                        // The signature is checked on the result of SimgData.raw. If it starts like
                        // a JPEG or PNG it is decoded directly; otherwise it goes through
                        // BitmapDecoder on the output of SimgData.decodeBase64.
                        if (
                            ((-1 == decoded[0]) && (-40 == decoded[1]) && (-1 == decoded[2]) && (-32 == decoded[3])) // JPG
                            ||
                            ((-119 == decoded[0]) && (80 == decoded[1]) && (78 == decoded[2]) && (71 == decoded[3]) && (13 == decoded[4]) && (10 == decoded[5]) && (26 == decoded[6]) && (10 == decoded[7])) // PNG
                            ) { // jpg도 있을 수 있다.
                            resBitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
                        } else {
                            resBitmap = BitmapDecoder.decodeBitmap(SimgData.decodeBase64(fileData, len));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finalExpandedImage.setImageBitmap(resBitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both rectangles are taken in screen coordinates and then shifted by the container's
            // offset, so they are measured relative to the container.
            final Rect startBounds = new Rect();
            final Rect finalBounds = new Rect();
            Point globalOffset = new Point();
            thumbView.getGlobalVisibleRect(startBounds);
            frag.rootView.findViewById(R.id.layoutfQrviewerContainer).getGlobalVisibleRect(finalBounds, globalOffset);
            startBounds.offset(-globalOffset.x, -globalOffset.y);
            finalBounds.offset(-globalOffset.x, -globalOffset.y);
            float startScale;
            // The start box is widened or made taller to match the container's aspect ratio, so
            // one uniform scale fits both boxes. For example, with a 100x100 thumbnail and a
            // 1000x2000 container, the ratio 0.5 is not above 1, so startScale is 100/1000 = 0.1.
            // deltaHeight is then (2000*0.1-100)/2 = 50, and the start box grows to 100x200,
            // centred on the thumbnail.
            if (((float) finalBounds.width()) / ((float) finalBounds.height()) > ((float) startBounds.width()) / ((float) startBounds.height())) {
                startScale = ((float) startBounds.height()) / finalBounds.height();
                float startWidth = startBounds.width();
                float deltaWidth = ((finalBounds.width() * startScale) - startWidth) / 2.0f;
                startBounds.left = (int) (startBounds.left - deltaWidth);
                startBounds.right = (int) (startBounds.right + deltaWidth);
            } else {
                startScale = ((float) startBounds.width()) / finalBounds.width();
                float startHeight = startBounds.height();
                float deltaHeight = ((finalBounds.height() * startScale) - startHeight) / 2.0f;
                startBounds.top = (int) (startBounds.top - deltaHeight);
                startBounds.bottom = (int) (startBounds.bottom + deltaHeight);
            }
            finalExpandedImage.setVisibility(View.VISIBLE);
            // With the pivot at the top-left corner, scaling leaves the view's X and Y in place,
            // so the position and scale animations line up.
            finalExpandedImage.setPivotX(0.0f);
            finalExpandedImage.setPivotY(0.0f);
            AnimatorSet set = new AnimatorSet();
            set.play(ObjectAnimator.ofFloat(finalExpandedImage, View.X, startBounds.left, finalBounds.left)).with(ObjectAnimator.ofFloat(finalExpandedImage, View.Y, startBounds.top, finalBounds.top)).with(ObjectAnimator.ofFloat(finalExpandedImage, View.SCALE_X, startScale, 1.0f)).with(ObjectAnimator.ofFloat(finalExpandedImage, View.SCALE_Y, startScale, 1.0f));
            set.setDuration(frag.animDuration);
            set.setInterpolator(new DecelerateInterpolator());
            set.addListener(new ZoomAnimatorListener(frag));
            set.start();

            //Slide Animation Text
            Animation animation = AnimationUtils.loadAnimation(frag.context, R.anim.slide_right);
            descView.startAnimation(animation);
            descView.setVisibility(View.VISIBLE);

            frag.currentAnimator = set;
            // The collapse gets the adjusted startBounds and startScale, so the image shrinks back
            // to the same box it grew from.
            finalExpandedImage.setOnClickListener(new CollapseClickListener(frag, finalExpandedImage, startBounds, startScale, descView));
        }
    }

    public LogAdapter.OnItemClickListener itemListener = new LogAdapter.OnItemClickListener() {
        public void onItemClick(int position, int viewType) {
            LogEntry log = null;
            try {
                log = adapter.entries.get(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public LogAdapter.ScrollListener scrollListener = new LogAdapter.ScrollListener() {
    };

    /**
     * Must run after onViewCreated. Each call re-registers checkinCallback, sets polling to true
     * and posts statusUpdater again.
     */
    public int startLoading() {
        initViews();
        if (mainListener != null) {
            ((MainActivity.QrViewerCallbackAdapter) mainListener).onFragmentEvent("backPosition", null, 0, null);
        }
        polling = true;
        handler.postDelayed(statusUpdater, 200);
        CommandServer.INSTANCE.listener = checkinCallback;
        // The listener thread is created only when none exists, and onDetach leaves it running.
        if (CommandServer.INSTANCE.listenerThread == null ) {
            CommandServer.INSTANCE.listenerThread = CommandServer.INSTANCE.new ListenerThread();
            CommandServer.INSTANCE.listenerThread.start();
        }
        // On the first call, this builds the adapter, attaches it to the list and loads stored
        // files in the background, which ends with "stopprogress". Later calls keep the existing
        // entries and send "stopprogress" at once.
        if (adapter == null) {
            adapter = new LogAdapter(null);
            adapter.itemClickListener = itemListener;
            adapter.itemScrollListener = scrollListener;
            logList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            logList.setAdapter(adapter);
            (new Thread(loadFilesTask)).start();
        } else {
            if (mainListener != null) {
                ((MainActivity.QrViewerCallbackAdapter) mainListener).onFragmentEvent("stopprogress", null, 0, null);
            }
        }
        return 0;
    }

    /**
     * Read by statusUpdater before each refresh; true from startLoading until onDetach.
     */
    public boolean polling = false;
}
