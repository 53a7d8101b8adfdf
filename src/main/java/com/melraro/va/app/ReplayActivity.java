/*
 * Replays stored recordings of one source for a chosen day, driven by a draggable time line. The
 * selected moment lives in mDate: scrolling the time line rewrites it. When a drag ends,
 * doQueryOrRend either starts a background query that fills mFiles with the day's recordings or,
 * when the list is already held, picks the file covering mDate and plays it on a ReplayAsyncTask
 * thread. That thread steps the player until a file ends and then chains to the next file, while
 * its progress callbacks scroll the time line onto the playing moment unless the user is dragging.
 * mFiles is shared between the UI thread and background work under the activity's own lock, and a
 * null list means the day must be queried again.
 */
package com.melraro.va.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.melraro.android.mymodule.app2.R;
import com.melraro.channel.DTC;
import com.melraro.client.MCHelper;
import com.melraro.client.StoredFileInfo;
import com.melraro.common.DisplayFilter;
import com.melraro.va.TSRenderView;
import com.melraro.va.VAHelper;
import com.melraro.va.app.view.TimeLineScrollView;
import com.melraro.va.app.view.TimeLineView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * One object receives scroll, surface, click, playback-progress and check-box events. The two
 * protected hooks onBackgroundQuery and onBackgrondStartRend return 0 and null as written, so the
 * query result and the player handle come from whatever overrides them.
 */
public class ReplayActivity extends Activity implements TimeLineScrollView.TimeLineScrollChangeListener, SurfaceHolder.Callback, View.OnClickListener, VAHelper.OnProgressChangedListener, CompoundButton.OnCheckedChangeListener {
    public static final String TAG = "HistoryVideoActivity";
    public static final String EXTRA_SOURCE_NAME = "key_camera-name";
    private static final int REQUEST_PICK_DAY = 17;
    public static final String EXTRA_SOURCE = "key_camera";
    /**
     * Read from the EXTRA_SOURCE extra and passed unchanged to onBackgroundQuery.
     */
    private MCHelper.ResInfo mResInfo;
    private TSRenderView mRenderView;
    private TimeLineView mTimeLineView;
    private TextView mTimeDisplayer;
    /**
     * The selected moment. Its date picks the day to query, and its time of day picks the file and
     * the start offset. onScrollChanged, gotoNext and the date picker rewrite it.
     */
    private Calendar mDate = null;
    /**
     * A scratch calendar used by onProgressChanged on the replay thread to find local midnight
     * without touching mDate's fields.
     */
    Calendar mUpdateTimeLineCalendar = null;
    /**
     * The day's recordings. Null means not yet queried or dropped, which makes doQueryOrRend query
     * again.
     */
    protected ArrayList<StoredFileInfo> mFiles;
    /**
     * Non-null while a query runs. doQueryOrRend returns early in that case, and the query's
     * onPostExecute starts playback itself.
     */
    private AsyncTask<Long, Integer, Integer> mQueryAsycTask;
    /**
     * The current playback thread. Setting it to null is the stop signal that the thread's loop
     * checks on each step.
     */
    private ReplayAsyncTask mRendAsycTask;
    private SimpleDateFormat mSdf;
    private GestureDetector mGD;
    private Handler mUpdateTimeLinePosHandler;
    /**
     * Volatile because the replay thread reads it. It is false while the user drags, so progress
     * callbacks do not fight the finger.
     */
    private volatile boolean mShoudUpdateTimeLinePos = true;
    private CheckBox mPlayOrPause;
    private TextView mDayDisplayer;
    /**
     * The player handle, created and cleared on the replay thread. Null whenever nothing is
     * playing.
     */
    private VAHelper.VABundle mBundle;
    private static final String tag = "TAG";

    @TargetApi(12)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_history_video);
        final TimeLineScrollView hsv = findViewById(R.id.time_line_scroller);
        // Posted so it runs after layout, when the widths are known. It centres the track, which
        // matches the 12:00 set on mDate below (a 2400 px track scrolls to 1200). The listener is
        // attached only after that scroll, so the initial scroll does not rewrite mDate, and then
        // the first query starts.
        hsv.post(new Runnable() {

            @Override
            public void run() {
                int trackWidth = mTimeLineView.getWidth() - mTimeLineView.getLeftOffset() - mTimeLineView.getRightOffset();
                hsv.scrollTo(trackWidth / 2, 0);
                hsv.setOnScrollChangeListener(ReplayActivity.this);
                doQueryOrRend();
            }

        });
        mTimeLineView = findViewById(R.id.time_line);
        mTimeDisplayer = findViewById(R.id.time_displayer);
        mDayDisplayer = findViewById(R.id.history_video_render_time_day);
        mSdf = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
        // Today at 12:00:00, the same moment as the centred scroll position.
        mDate = Calendar.getInstance();
        mDate.set(Calendar.HOUR_OF_DAY, 0);
        mDate.set(Calendar.MINUTE, 0);
        mDate.set(Calendar.SECOND, 0);
        mDate.add(Calendar.HOUR_OF_DAY, 12);
        mTimeDisplayer.setText(mSdf.format(mDate.getTime()));
        mDayDisplayer.setText(new SimpleDateFormat("yyyy-MM-dd").format(mDate.getTime()));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mResInfo = getIntent().getParcelableExtra(EXTRA_SOURCE);
        mRenderView = findViewById(R.id.history_video_render_view);
        mRenderView.getHolder().addCallback(this);
        RadioButton showDay = findViewById(R.id.time_line_show_day);
        // Day mode shows the whole day from second 0. Hour mode starts the track at the current
        // hour, for example 14:xx gives 50400.
        showDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mTimeLineView.setOffsetSecond(0);
                } else {
                    int secondOfADay = mDate.get(Calendar.HOUR_OF_DAY) * 3600;
                    mTimeLineView.setOffsetSecond(secondOfADay);
                }
                mTimeLineView.setShowOneHour(!isChecked);
                // Posted so the view has relaid out at its new scale before the scroll position is
                // recomputed from mDate.
                mTimeLineView.post(new Runnable() {

                    @Override
                    public void run() {
                        // For example, 14:30:00 in hour mode is 52200 − 50400 = 1800 seconds into
                        // the track, then multiplied by the pixel length per second and rounded.
                        int secondOfADay = mDate.get(Calendar.MINUTE) * 60 + mDate.get(Calendar.SECOND) + mDate.get(Calendar.HOUR_OF_DAY) * 3600;
                        secondOfADay -= mTimeLineView.getOffsetSecond();
                        // The listener is detached during the jump so this programmatic scroll
                        // does not feed back into mDate. It is then reattached.
                        hsv.setOnScrollChangeListener((TimeLineScrollView.TimeLineScrollChangeListener) null);
                        int scrollTo = (int) (secondOfADay * mTimeLineView.getLengthPerSecond() + 0.5f);
                        hsv.scrollTo(scrollTo, 0);
                        hsv.setOnScrollChangeListener(ReplayActivity.this);
                        // The intervals are redrawn for the new scale and offset.
                        mTimeLineView.clearMarker(false);
                        markTimeLine();
                    }

                });
            }
        });
        mTimeLineView.setShowOneHour(false);
        findViewById(R.id.time_line_previous).setOnClickListener(this);
        findViewById(R.id.time_line_next).setOnClickListener(this);
        mUpdateTimeLinePosHandler = new Handler();
        mUpdateTimeLineCalendar = Calendar.getInstance();
        String sourceName = getIntent().getStringExtra(EXTRA_SOURCE_NAME);
        if (TextUtils.isEmpty(sourceName) == false) {
            setTitle(sourceName);
        }
        // After a fade, an alpha of 0 ends as GONE. onSingleTapUp decides by visibility, so a
        // faded-out overlay must be GONE for the next tap to fade it back in.
        final View view = findViewById(R.id.history_render_ctrl_overlay);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            view.animate().setListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (view.getAlpha() == 0.0) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                    }
                    super.onAnimationEnd(animation);
                }

            });
        }
        mGD = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @TargetApi(14)
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View view = findViewById(R.id.history_render_ctrl_overlay);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // Any running fade is stopped before the opposite one starts.
                    view.animate().cancel();
                }
                if (view.getVisibility() == View.VISIBLE) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        view.animate().alpha(0.0f);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        view.animate().alpha(1.0f);
                    } else {
                        view.setVisibility(View.VISIBLE);
                    }
                }
                return true;
            }

        });
        mPlayOrPause = findViewById(R.id.history_video_play_or_pause);
        mPlayOrPause.setOnCheckedChangeListener(this);
        // Applies the starting orientation, since onConfigurationChanged only reports later
        // changes.
        changeWithConfig(getResources().getConfiguration());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.time_line_previous || id == R.id.time_line_next) {
            gotoNext(v.getId() == R.id.time_line_next);
        }
    }

    /**
     * Steps back or forward by one day or one hour, depending on the radio button, and replays at
     * the new moment.
     */
    private void gotoNext(boolean isNext) {
        RadioButton showDay = findViewById(R.id.time_line_show_day);
        boolean dayMode = showDay.isChecked();
        if (dayMode) {
            // A new day needs a new list, so the held one is dropped under the same lock
            // doInBackground uses.
            mDate.add(Calendar.DAY_OF_MONTH, isNext ? 1 : -1);
            synchronized (ReplayActivity.this) {
                if (mFiles != null) {
                    mFiles.clear();
                    mFiles = null;
                }
            }
            mDayDisplayer.setText(new SimpleDateFormat("yyyy-MM-dd").format(mDate.getTime()));
            doQueryOrRend();
        } else {
            // Hour mode moves one hour. The track offset is recomputed from the new hour, and the
            // cached list is kept unless the hour is on another day.
            int day = mDate.get(Calendar.DAY_OF_MONTH);
            // Hours roll over into days. For example, 23:10 moved forward becomes 00:10 on the
            // next day, so the day check below drops the list.
            mDate.add(Calendar.HOUR, isNext ? 1 : -1);
            if (day != mDate.get(Calendar.DAY_OF_MONTH)) {
                dropFiles(mFiles);
                mDayDisplayer.setText(new SimpleDateFormat("yyyy-MM-dd").format(mDate.getTime()));
            }
            int secondOfADay = mDate.get(Calendar.HOUR_OF_DAY) * 3600;
            mTimeLineView.setOffsetSecond(secondOfADay);
            mTimeLineView.clearMarker(false);
            markTimeLine();
            doQueryOrRend();
        }
        // The label follows mDate in both modes.
        mTimeDisplayer.setText(mSdf.format(mDate.getTime()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches not consumed by child views reach the tap detector that shows or hides the
        // overlay.
        return mGD.onTouchEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        changeWithConfig(newConfig);
    }

    private void changeWithConfig(Configuration newConfig) {
        // Landscape goes fullscreen and hides the action bar and day views.
        boolean landscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        if (landscape) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Only an active player needs the scale mode: fill the window in landscape, keep the ratio
        // in portrait.
        if (mBundle != null) {
            VAHelper.postNewScallMode(mBundle, landscape ? VAHelper.SCALE_MODE_FILL_WINDOW : VAHelper.SCALE_MODE_FIT_RATIO);
        }
        findViewById(R.id.history_replay_time_line_ref).setVisibility(landscape ? View.GONE : View.VISIBLE);
        findViewById(R.id.history_video_render_time_day).setVisibility(landscape ? View.GONE : View.VISIBLE);
        findViewById(R.id.live_video_rotate_screen).setVisibility(landscape ? View.VISIBLE : View.GONE);
        if (landscape) {
            getActionBar().hide();
        } else {
            getActionBar().show();
        }
    }

    @Override
    public void onScrollFinish() {
        Log.e(tag, "滑动结束");
        // Dropping a pending query, and the list it was filling, lets doQueryOrRend below query
        // afresh for the new position instead of returning early.
        if (mQueryAsycTask != null) {
            mQueryAsycTask.cancel(true);
            mQueryAsycTask = null;
            dropFiles(mFiles);
        }
        // Progress-driven scrolling is re-enabled before playback restarts at the position the
        // drag left in mDate.
        mShoudUpdateTimeLinePos = true;
        doQueryOrRend();
    }

    @Override
    public void onScrollBegin() {
        // Pending posted scroll updates are removed too, so a queued one cannot jump the track
        // during the drag.
        mShoudUpdateTimeLinePos = false;
        mUpdateTimeLinePosHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns early while a query runs, since its onPostExecute plays anyway. With the list held,
     * it stops the current thread and plays the file under mDate. Otherwise it starts the query
     * task.
     */
    private void doQueryOrRend() {
        if (mQueryAsycTask != null) {
            return;
        }
        if (mFiles != null) {
            if (mRendAsycTask != null) {
                try {
                    // cancel joins the thread, so the old player is stopped and mBundle cleared
                    // before doRend starts another.
                    mRendAsycTask.cancel(true);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mRendAsycTask = null;
            }
            doRend();
            return;
        }
        mQueryAsycTask = new AsyncTask<Long, Integer, Integer>() {

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the query. It shows the spinner, stops playback and
                // clears the drawn intervals.
                findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
                super.onPreExecute();
                if (mRendAsycTask != null) {
                    try {
                        mRendAsycTask.cancel(true);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mRendAsycTask = null;
                }
                mTimeLineView.clearMarker(true);
            }

            @Override
            protected void onPostExecute(Integer result) {
                // AsyncTask skips this callback after cancel, which is why onScrollFinish and
                // surfaceDestroyed null mQueryAsycTask themselves.
                super.onPostExecute(result);
                markTimeLine();
                doRend();
                mQueryAsycTask = null;
            }

            @Override
            protected Integer doInBackground(Long... params) {
                boolean doQuery = false;
                ArrayList<StoredFileInfo> toFill = null;
                // The empty list is published at once. Its identity, kept in toFill, lets
                // dropFiles clear only this list and never a newer one.
                synchronized (ReplayActivity.this) {
                    if (mFiles == null) {
                        doQuery = true;
                        mFiles = new ArrayList<StoredFileInfo>();
                        toFill = mFiles;
                    }
                }
                if (doQuery) {
                    Calendar calendar = Calendar.getInstance();
                    // clear() followed by set(y, m, d) gives local midnight with zero
                    // milliseconds. The range is that midnight up to the next midnight in seconds,
                    // normally 86400 apart.
                    calendar.clear();
                    calendar.set(mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH), mDate.get(Calendar.DAY_OF_MONTH));
                    long begin = calendar.getTimeInMillis() / 1000;
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    long end = calendar.getTimeInMillis() / 1000;
                    try {
                        int result = onBackgroundQuery(mResInfo, begin, end, true, toFill);
                        // A non-zero query result and an exception both drop the list, so the day
                        // is queried again later. onPostExecute does not read the count.
                        if (result != 0) {
                            dropFiles(toFill);
                            return 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        dropFiles(toFill);
                    }
                }
                // Returns the count, or 0 if the list was dropped.
                synchronized (ReplayActivity.this) {
                    if (mFiles == null) {
                        return 0;
                    }
                    return mFiles.size();
                }
            }
        };
        mQueryAsycTask.execute();
    }

    /**
     * Forgets the day's list while it is still the given one, under the lock that doInBackground
     * takes.
     */
    private synchronized void dropFiles(List<StoredFileInfo> files) {
        // The comparison is by identity, so a list published after the caller's one survives.
        if (mFiles == files) {
            mFiles = null;
        }
    }

    /**
     * Called on the replay thread with the file to play. Its result becomes mBundle.
     */
    protected VAHelper.VABundle onBackgrondStartRend(Context context, TSRenderView renderView, StoredFileInfo info) {
        return null;
    }

    /**
     * Called from doInBackground with the day's bounds in seconds and isDay true, and fills the
     * container. The caller treats 0 as success and drops the list on any other value or on an
     * exception.
     */
    protected int onBackgroundQuery(MCHelper.ResInfo resInfo, long begin, long end, boolean isDay, List<StoredFileInfo> container) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        return 0;
    }

    /**
     * Converts each file's UTC interval to seconds from local midnight of mDate's day before
     * marking it. For example, a file from 08:00:00 to 08:30:00 marks begin 28800 with duration
     * 1800. True is passed only for the last file.
     */
    protected void markTimeLine() {
        if (mFiles == null) {
            return;
        }
        Iterator<StoredFileInfo> iterator = mFiles.iterator();
        while (iterator.hasNext()) {
            StoredFileInfo sfi = iterator.next();
            try {
                long beginSecond = sfi.mBeginUTCSecond;
                long endSecond = sfi.mEndUTCSecond;
                Calendar today = Calendar.getInstance();
                today.setTime(mDate.getTime());
                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);
                long todayBegin = today.getTimeInMillis() / 1000;
                beginSecond -= todayBegin;
                // beginSecond is already shifted by todayBegin, so this reduces to end − begin.
                long duration = endSecond - todayBegin - beginSecond;
                mTimeLineView.markInterval((int) beginSecond, (int) duration, getResources().getColor(R.color.my_blue), !iterator.hasNext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 滑动条滑动事件回掉函数
     * 
     * @param l
     *            水平方向移动的距离，同mTimeLineView滑动距离保持一致
     * @see TimeLineScrollView
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (l == oldl) {
            return;
        }
        // Clamps to the track, 0 to the width minus both offsets.
        if (l < 0) {
            l = 0;
        } else {
            int max = mTimeLineView.getWidth() - mTimeLineView.getRightOffset() - mTimeLineView.getLeftOffset();
            if (l > max) {
                l = max;
            }
        }
        // Pixels are turned back into seconds of the day and rounded. For example, day mode at
        // 0.02 px per second with l = 600 gives 30000 s, which is 08:20:00.
        int seconds = (int) (l / mTimeLineView.getLengthPerSecond() + mTimeLineView.getOffsetSecond() + 0.5f);
        if (com.melraro.log.Log.DEBUG) {
            Log.i(TAG, String.format("onScrollChanged seconds:%d,left : %d", seconds, l));
        }
        // A position at the very end maps to 23:59:59, so mDate stays on the same day.
        if (seconds == 24 * 3600) {
            seconds = 24 * 3600 - 1;
        }
        // Resets to midnight and adds the seconds. The date and the milliseconds are kept.
        mDate.set(Calendar.SECOND, 0);
        mDate.set(Calendar.HOUR_OF_DAY, 0);
        mDate.set(Calendar.MINUTE, 0);
        mDate.add(Calendar.SECOND, seconds);
        // Scrolls made by onProgressChanged also pass through here, so mDate follows playback. The
        // label is set here only while dragging, because during playback onProgressChanged writes
        // it.
        if (mShoudUpdateTimeLinePos == false) {
            mTimeDisplayer.setText(mSdf.format(mDate.getTime()));
        }
    }

    @Override
    public void onProgressChanged(long begin, final long current, long end, boolean isSeeking) {
        if (com.melraro.log.Log.DEBUG) {
            Log.d(TAG, String.format("onProgressChanged : %d,%d,%d;should update time line? %d", begin, current, end, mShoudUpdateTimeLinePos ? 1 : 0));
        }
        if (mShoudUpdateTimeLinePos) {
            mUpdateTimeLineCalendar.setTime(mDate.getTime());
            mUpdateTimeLineCalendar.set(Calendar.HOUR_OF_DAY, 0);
            mUpdateTimeLineCalendar.set(Calendar.MINUTE, 0);
            mUpdateTimeLineCalendar.set(Calendar.SECOND, 0);
            final long fCurrent = current - mUpdateTimeLineCalendar.getTimeInMillis() / 1000;
            mUpdateTimeLinePosHandler.post(new Runnable() {
                public void run() {
                    // Checked again because a drag may have begun between the post and the run.
                    if (mShoudUpdateTimeLinePos == false) {
                        return;
                    }
                    TimeLineScrollView scroll = findViewById(R.id.time_line_scroller);
                    long seconds = fCurrent - mTimeLineView.getOffsetSecond();
                    int scrollTo = (int) (seconds * mTimeLineView.getLengthPerSecond() + 0.5f);
                    if (com.melraro.log.Log.DEBUG) {
                        Log.i(TAG, String.format("seconds:%d,scrollTo : %d", seconds, scrollTo));
                    }
                    // Once playback passes the time line's end second, the track resets to its
                    // start and gotoNext(true) moves on.
                    if (fCurrent > mTimeLineView.getEndSecond()) {
                        scroll.scrollTo(0, 0);
                        gotoNext(true);
                    } else {
                        scroll.scrollTo(scrollTo, 0);
                    }
                    // The label shows the stream's own time, not mDate. mUpdateTimeLineCalendar
                    // belongs to the replay thread.
                    mTimeDisplayer.setText(mSdf.format(new Date(current * 1000)));
                }
            });
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mBundle != null) {
            if (isChecked) {
                VAHelper.resume(mBundle);
            } else {
                VAHelper.pause(mBundle);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // 回放线程
    class ReplayAsyncTask extends Thread {
        /**
         * The file to play. Its mOffset was set by getCurrentFile.
         */
        private StoredFileInfo mSfi;

        public ReplayAsyncTask(StoredFileInfo sfi) {
            super("ReplayTHREAD");
            mSfi = sfi;
        }

        @Override
        public synchronized void start() {
            findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
            super.start();
            Thread.yield();
            mPlayOrPause.setOnCheckedChangeListener(null);
            mPlayOrPause.setChecked(true);
            mPlayOrPause.setOnCheckedChangeListener(ReplayActivity.this);
        }

        /**
         * Clearing the field first makes the loop in run exit at its next check, and the interrupt
         * wakes its sleep. join blocks the caller until run's finally has stopped the player.
         */
        public void cancel(boolean mayInterrupt) throws InterruptedException {
            mRendAsycTask = null;
            if (mayInterrupt) {
                if (isAlive()) {
                    interrupt();
                }
            }
            join();
            findViewById(android.R.id.progress).setVisibility(View.GONE);
            mPlayOrPause.setOnCheckedChangeListener(null);
            mPlayOrPause.setChecked(false);
            mPlayOrPause.setOnCheckedChangeListener(ReplayActivity.this);
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
            // Progress callbacks are registered below on the handle made here.
            mBundle = onBackgrondStartRend(ReplayActivity.this, mRenderView, mSfi);
            TextView speed = findViewById(R.id.history_video_forward_speed);
            // The speed label's tag holds the last speed chosen as a string, for example "2.0", so
            // a new file keeps that speed. A tag of one character or fewer is skipped.
            String tag = (String) speed.getTag();
            if (tag.length() > 1) {
                float fspeed = Float.parseFloat(tag);
                VAHelper.setSpeed(mBundle, fspeed);
            }
            VAHelper.setOnProgressChangedListener(mBundle, ReplayActivity.this);
            int result = 0;
            try {
                do {
                    // The stop signal set by cancel or by starting another playback.
                    if (mRendAsycTask == null) {
                        break;
                    }
                    result = VAHelper.nextStep(mBundle);
                    // A pending result is treated as an idle step. Sleeping 10 ms keeps the loop
                    // from spinning, then it continues as success.
                    if (result == DTC.RESULT_PENDING) {
                        Thread.sleep(10);// 保证消息处理不会耗尽cpu
                        result = 0;
                    }
                    // Hides the spinner once the state reports that rendering has begun.
                    if (VAHelper.getState(mBundle) == VAHelper.STEP_KEY_REND_BEGIN) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(android.R.id.progress).setVisibility(View.GONE);
                            }
                        });
                    }
                    // 当前文件播放结束
                    if (result == TSPlayer.ERROR_REPLAY_EOF) {
                        break;
                    }
                    if (result != 0) {
                        Log.w(TAG, "nextStep return : " + result);
                        break;
                    }
                } while (true);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // The player is stopped and pending time line updates removed before anything
                    // is posted back.
                    VAHelper.stop(mBundle);
                    mBundle = null;
                    mUpdateTimeLinePosHandler.removeCallbacksAndMessages(null);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!isFinishing()) {
                    // A null field means playback was stopped on request, so the posted code only
                    // hides the spinner.
                    final boolean closeManualy = mRendAsycTask == null;
                    final int fresult = result;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(android.R.id.progress).setVisibility(View.GONE);
                            if (closeManualy) {
                                return;
                            }
                            if (fresult == TSPlayer.ERROR_REPLAY_EOF) {
                                // The return value is unused. The call only refreshes mOffset on
                                // the file covering mDate.
                                getCurrentFile();
                                int index = mFiles.indexOf(mSfi);
                                // For example, with three files, finishing index 1 starts index 2,
                                // and finishing index 2 shows the end toast.
                                if (index == mFiles.size() - 1) {
                                    Toast.makeText(ReplayActivity.this, "文件播放结束", Toast.LENGTH_SHORT).show();
                                    mRendAsycTask = null;
                                } else {
                                    StoredFileInfo sfi = mFiles.get(index + 1);
                                    mRendAsycTask = new ReplayAsyncTask(sfi);
                                    mRendAsycTask.start();
                                    // The next file plays: its check box stays checked.
                                    return;
                                }
                            } else {
                                Toast.makeText(ReplayActivity.this, String.format("播放视频不成功，系统信息:%s", DisplayFilter.translate(ReplayActivity.this, fresult)), Toast.LENGTH_SHORT)
                                        .show();
                                mRendAsycTask = null;
                            }
                            // mBundle is already null here, so the listener this fires does
                            // nothing.
                            mPlayOrPause.setChecked(false);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    /**
     * Plays the file covering mDate, or shows a toast and hides the spinner. Callers stop any
     * previous thread first.
     */
    protected void doRend() {
        StoredFileInfo sfi = getCurrentFile();
        if (sfi == null) {
            Toast.makeText(this, "在这个时间段没有录像", Toast.LENGTH_SHORT).show();
            findViewById(android.R.id.progress).setVisibility(View.GONE);
        } else {
            mRendAsycTask = new ReplayAsyncTask(sfi);
            mRendAsycTask.start();
        }
    }

    /**
     * Returns the first file whose half-open interval holds mDate and stores how far into it to
     * start. For example, a file from 08:00 to 08:30 with mDate at 08:10:05 gets offset 605. A
     * time exactly at a file's end matches the next file.
     */
    protected StoredFileInfo getCurrentFile() {
        if (mFiles == null) {
            return null;
        }
        for (StoredFileInfo sfi : mFiles) {
            try {
                long beginSecond = sfi.mBeginUTCSecond;
                long endSecond = sfi.mEndUTCSecond;
                long selectedSecond = (int) (mDate.getTimeInMillis() / 1000);
                if (beginSecond <= selectedSecond && endSecond > selectedSecond) {
                    int offset = (int) (selectedSecond - beginSecond);
                    sfi.mOffset = offset;
                    return sfi;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Without a surface, playback cannot go on, so the query is cancelled and the replay
        // thread is stopped and joined.
        if (mQueryAsycTask != null) {
            mQueryAsycTask.cancel(true);
            mQueryAsycTask = null;
        }
        if (mRendAsycTask != null) {
            try {
                mRendAsycTask.cancel(true);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mRendAsycTask = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both menus are inflated into one.
        menu.clear();
        getMenuInflater().inflate(R.menu.remote_file, menu);
        getMenuInflater().inflate(R.menu.rotate_screen, menu);
        return true;
    }

    /**
     * Halves or doubles the speed within 0.125 to 8. For example, 1, 2, 4, 8 or 1, 0.5, 0.25,
     * 0.125. Any view other than the slower button counts as faster.
     */
    public void onSetPlaySpeed(View v) {
        if (mBundle == null) {
            return;
        }
        float speed = VAHelper.getSpeed(mBundle);
        if (v.getId() == R.id.history_video_slower_forward) {
            if (speed > 0.125) {
                speed *= 0.5;
                VAHelper.setSpeed(mBundle, speed);
            }
        } else {
            if (speed < 8.0f) {
                speed *= 2.0f;
                VAHelper.setSpeed(mBundle, speed);
            }
        }
        TextView speedDisplayer = findViewById(R.id.history_video_forward_speed);
        // Exact comparison holds because the speeds are powers of two. Below 1 the label shows
        // 1/n, so 0.25 shows 1/4.
        if (speed == 1.0f) {
            speedDisplayer.setText("正常播放");
        } else if (speed > 1.0f) {
            speedDisplayer.setText(String.format("%d倍速度", (int) speed));
        } else {
            speedDisplayer.setText(String.format("1/%d速度", (int) (1.0f / speed)));
        }
        // Saved so the next ReplayAsyncTask reapplies this speed.
        speedDisplayer.setTag(String.valueOf(speed));
    }

    public void onReturnFromFullScreen(View v) {
        // Leaves fullscreen by forcing portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        if (itemId == R.id.action_rotate_screen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (itemId == R.id.action_set_query_date) {
            DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Ignored while a query runs. Only a different date replaces the list and
                    // keeps the time of day.
                    if (mQueryAsycTask != null) {
                        return;
                    }
                    int y = mDate.get(Calendar.YEAR);
                    int m = mDate.get(Calendar.MONTH);
                    int d = mDate.get(Calendar.DAY_OF_MONTH);
                    if (y != year || m != monthOfYear || d != dayOfMonth) {
                        mDate.set(year, monthOfYear, dayOfMonth);
                        mTimeDisplayer.setText(mSdf.format(mDate.getTime()));
                        mDayDisplayer.setText(new SimpleDateFormat("yyyy-MM-dd").format(mDate.getTime()));
                        if (mFiles != null) {
                            mFiles.clear();
                            mFiles = null;
                        }
                        doQueryOrRend();
                    }
                }
            }, mDate.get(Calendar.YEAR), mDate.get(Calendar.MONTH), mDate.get(Calendar.DAY_OF_MONTH));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
        }
        return true;
    }

}
