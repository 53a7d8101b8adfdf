/*
 * Turns the scroll view's touch and scroll callbacks into begin, changed and finish events for one
 * listener. A touch-down sets a gesture flag, and the first scroll change seen while that flag is
 * set reports a begin. Every scroll change is forwarded to the listener. Once a scroll has begun,
 * each change and each touch release re-posts the same delayed runnable on the view's queue. When
 * that runnable finally runs, it clears the begun state and reports finish, so finish follows the
 * last movement, including fling movement after lift-off.
 */
package com.melraro.va.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class TimeLineScrollView extends HorizontalScrollView {

    /**
     * True only between a down and the following up or cancel, so only scrolls that start under a
     * finger count as a begin.
     */
    private boolean mGuestureBegin;
    /**
     * Stays true after lift-off until the finish runnable runs, so fling scrolling keeps re-arming
     * the timer and begin is reported once per scroll.
     */
    private boolean mScrollBegin;
    private boolean mFling;

    public TimeLineScrollView(Context context) {
        this(context, null);
    }

    public TimeLineScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeLineScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    TimeLineScrollChangeListener mScrollChangeListener;

    public TimeLineScrollChangeListener getScrollChangeListener() {
        return mScrollChangeListener;
    }

    public void setOnScrollChangeListener(TimeLineScrollChangeListener scrollChangeListener) {
        mScrollChangeListener = scrollChangeListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // The superclass handles the drag and fling first, and its result is returned unchanged.
        boolean r = super.onTouchEvent(ev);
        // Masking drops the pointer-index bits, so multi-touch variants compare as their base
        // action.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mGuestureBegin = true;
                break;
            // Re-arm the finish timer on release or cancel, so finish fires 800 ms after lift-off
            // even with no more movement. It fires even when no scroll began.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mGuestureBegin = false;
                removeCallbacks(mScrollFinishDetector);
                postDelayed(mScrollFinishDetector, 800);
                break;
        }
        return r;
    }

    // Fires once no scroll change has happened for 800 ms
    private Runnable mScrollFinishDetector = new Runnable() {
        @Override
        public void run() {
            mScrollBegin = false;
            if (mScrollChangeListener != null) mScrollChangeListener.onScrollFinish();
        }
    };

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollChangeListener != null) {

            // A programmatic scroll with no finger down leaves mScrollBegin false, so it reports
            // only changes, with no begin and no re-armed finish timer.
            if (mGuestureBegin && !mScrollBegin) {
                mScrollBegin = true;
                mScrollChangeListener.onScrollBegin();
            }
            mScrollChangeListener.onScrollChanged(l, t, oldl, oldt);
        }
        if (mScrollBegin && mScrollChangeListener != null) {
            removeCallbacks(mScrollFinishDetector);
            postDelayed(mScrollFinishDetector, 800);
        }
    }

    @Override
    public void fling(int velocityX) {
        super.fling(velocityX);
        mFling = true;
    }

    public interface TimeLineScrollChangeListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);

        void onScrollBegin();

        void onScrollFinish();
    }
}
