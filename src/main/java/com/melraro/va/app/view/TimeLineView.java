/*
 * Draws a horizontal time ruler for a 24-hour span with hourly ticks, or a one-hour span with
 * minute ticks labelled every five, plus coloured bars for marked intervals. onMeasure picks the
 * pixels per unit and makes the view that span plus one screen width wide, leaving half a screen
 * of padding on each side. onLayout stores the axis between those paddings, and onDraw reads both
 * the stored axis and the unit length, so drawing needs a completed measure and layout pass.
 * markInterval turns seconds, relative to mOffsetSecond, into pixel positions using the scale from
 * the last measure, and stores them as pixels.
 */
package com.melraro.va.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class TimeLineView extends View {
    private Paint mPaint;
    private float[] mPoints;
    /**
     * Pixels per hour in the daily view or per minute in the one-hour view, set in onMeasure.
     */
    private int mLengthPerUnit;
    private boolean mShowOneHour = false;
    private float mSecondsPerPixcel = 0;
    private int mOffsetSecond = 0;
    private float mTextHeight;
    private ArrayList<TimeLineMarker> mMarkers;
    private Paint mMarkerPaint;

    public void setShowOneHour(boolean showOneHour) {
        mShowOneHour = showOneHour;
        requestLayout();
        invalidate();
    }

    public TimeLineView(Context context) {
        this(context, null);
    }

    public TimeLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(Color.GRAY);
        mPaint.setTextSize((int) (10 * getResources().getDisplayMetrics().density + 0.5f));//10dp
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        mTextHeight = fm.descent - fm.ascent;
        mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMarkerPaint.setStyle(Paint.Style.FILL);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w;
        if (mShowOneHour) {
            // With density 2 this gives 48 px per minute, so mSecondsPerPixcel is 60/48 = 1.25.
            mLengthPerUnit = (int) (24 * getResources().getDisplayMetrics().density + 0.5f);//24dp
            w = mLengthPerUnit * 60 + getResources().getDisplayMetrics().widthPixels;
            mSecondsPerPixcel = 60f / mLengthPerUnit;
        } else {
            // With density 2 this gives 120 px per hour, so the width is 2880 plus the screen
            // width and mSecondsPerPixcel is 3600/120 = 30.
            mLengthPerUnit = (int) (60 * getResources().getDisplayMetrics().density + 0.5f);//60dp
            w = mLengthPerUnit * 24 + getResources().getDisplayMetrics().widthPixels;
            mSecondsPerPixcel = 3600f / mLengthPerUnit;
        }
        setMeasuredDimension(w, getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int offset = getLeftOffset();
        // The axis is a single segment at mid-height, inset by half the screen width on both ends;
        // for a 1080 px screen it runs from x=540 to width-540.
        mPoints = new float[]{offset, (bottom - top) / 2, right - left - offset, (bottom - top) / 2};
    }

    public void setOffsetSecond(int second) {
        mOffsetSecond = second;
    }

    public int getOffsetSecond() {
        return mOffsetSecond;
    }

    public long getEndSecond() {
        // The end lies exactly one visible span after the offset; markInterval clips intervals to
        // this same bound.
        return mOffsetSecond + (mShowOneHour ? 3600 : 86400);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawLines(mPoints, mPaint);
        float x = mPoints[0];
        float y = mPoints[1] + mTextHeight;
        int markLenght = (int) (2 * getResources().getDisplayMetrics().density + 0.5f);//@2dp
        // With density 2 the tick is 4 px and the gap 6 px, so labels sit one text height plus 6
        // px below the axis.
        double gap = 1.5 * markLenght;
        int yt = (int) (y + gap + 0.5);
        // Sized for the five-character label, which matches every label because both fields are
        // zero-padded to two digits.
        float[] charWidth = new float[String.format("%02d:%02d", 1, 0).length()];
        float w;
        if (!mShowOneHour) {
            // The loop draws 25 ticks so that both ends, 00:00 and 24:00, are labelled.
            for (int i = 0; i < 25; i++) {
                float xp = x + i * mLengthPerUnit;
                canvas.drawLine(xp, mPoints[1], xp, mPoints[1] + markLenght, mPaint);
                String txt = String.format("%02d:%02d", i, 0);
                mPaint.getTextWidths(txt, charWidth);
                w = 0;
                for (float f : charWidth) w += f;
                // Subtracting half the summed glyph widths centres the label under its tick.
                canvas.drawText(txt, xp - w / 2, yt, mPaint);
            }
        } else {
            // The loop draws 61 ticks, covering 0 to 60 minutes inclusive.
            for (int i = 0; i < 61; i++) {
                float xp = x + i * mLengthPerUnit;
                canvas.drawLine(xp, mPoints[1], xp, mPoints[1] + markLenght, mPaint);
                if (i % 5 == 0) {
                    String txt = String.format("%02d:%02d", i, 0);
                    mPaint.getTextWidths(txt, charWidth);
                    w = 0;
                    for (float f : charWidth) w += f;
                    canvas.drawText(txt, xp - w / 2, yt, mPaint);
                }
            }
        }

        if (mMarkers != null) {
            int h = (int) (20 * getResources().getDisplayMetrics().density + 0.5f);//@20dp
            for (TimeLineMarker m : mMarkers) {
                mMarkerPaint.setColor(m.mColor);
                // Marker positions are stored relative to the axis start, so the left padding is
                // added back here; bars rise 20dp above the axis and stop 1 px short of it.
                float xb = m.mBegin + getLeftOffset();
                float xe = m.mEnd + getLeftOffset();
                canvas.drawRect(xb, mPoints[1] - h, xe, mPoints[1] - 1, mMarkerPaint);
            }
        }
    }

    public float getSecondsPerPixel() {
        return mSecondsPerPixcel;
    }

    public float getLengthPerSecond() {
        // This is the reciprocal of getSecondsPerPixel; for example, 120 px per hour gives
        // 120/3600 ≈ 0.033 px per second.
        return mLengthPerUnit * 1f / (mShowOneHour ? 60 : 3600);
    }

    public int getLeftOffset() {
        // This is half the screen width, rounded; getRightOffset returns the same value.
        double val = getResources().getDisplayMetrics().widthPixels * 0.5;
        return (int) (val + 0.5);
    }

    public int getRightOffset() {
        double val = getResources().getDisplayMetrics().widthPixels * 0.5;
        return (int) (val + 0.5);
    }

    /**
     * The interval is clipped to the visible span [offset, offset+range). With offset 0 and the
     * daily view, begin -600 with duration 1200 becomes begin 0 and duration 600, which at 30 s/px
     * gives a bar from pixel 0 to 20. Intervals with no overlap return early, but finally still
     * invalidates, and the list is created either way.
     */
    public void markInterval(int bgnSecond, int durSecond, int color, boolean invalidate) {
        if (mMarkers == null) mMarkers = new ArrayList<>();
        try {
            int range = mShowOneHour ? 3600 : 86400;
            int end = getOffsetSecond() + range;

            if (bgnSecond >= end) return;
            if (bgnSecond + durSecond <= getOffsetSecond()) return;

            if (bgnSecond < getOffsetSecond()) {
                durSecond -= (getOffsetSecond() - bgnSecond);
                bgnSecond = getOffsetSecond();
            }

            if (bgnSecond + durSecond > end) {
                durSecond = end - bgnSecond;
            }
            bgnSecond -= getOffsetSecond();
            TimeLineMarker marker = new TimeLineMarker();
            marker.mBegin = (int) (bgnSecond / getSecondsPerPixel());
            // The end is the truncated begin plus the separately truncated duration, so the bar
            // width depends only on the duration.
            marker.mEnd = marker.mBegin + (int) (durSecond / getSecondsPerPixel());
            marker.mColor = color;
            mMarkers.add(marker);
        } finally {
            if (invalidate) invalidate();
        }
    }

    public void clearMarker(boolean invalidate) {
        if (mMarkers != null) {
            mMarkers.clear();
            // Setting the list to null makes onDraw skip markers entirely; the view invalidates
            // only if a list existed.
            mMarkers = null;
            if (invalidate) invalidate();
        }
    }

    class TimeLineMarker {
        int mBegin;
        int mEnd;
        int mColor;
    }
}
