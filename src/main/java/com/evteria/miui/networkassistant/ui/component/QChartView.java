/*
 * Draws one bar per bucket, scaled to the largest visible value, and turns touches into a selected
 * bucket. setData replaces the series and clears the cycle span; a later setDurations narrows a
 * cycle chart to the days in that span. Each touch updates mSelected, tells the listener and
 * redraws, while the parent is kept from taking the gesture.
 */
package com.evteria.miui.networkassistant.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;

/**
 * Bar chart of bytes per bucket: 24 hourly buckets (mode 0) or the days of the billing cycle
 * (mode 1). Touching a bar reports it to the ChartDragListener with the screen position of the
 * bar's top centre.
 */
public class QChartView extends View {
    public interface ChartDragListener {
        void onDragStart(float x, float y, int bucket);

        void onDragMove(float x, float y, int bucket);

        void onDragEnd();
    }

    private ChartDragListener mListener;
    private long[] mData = new long[0];
    private int mMode;
    private long mStart;
    private long mEnd;
    /**
     * -1 means no bar is highlighted.
     */
    private int mSelected = -1;
    /**
     * A reused buffer for the view's screen position, filled again on each touch.
     */
    private final int[] mLocation = new int[2];
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public QChartView(Context context) {
        super(context);
        mBarPaint.setColor(0xFF66BB6A);
        mSelectedPaint.setColor(0xFFF57C00);
    }

    public void setChartDragListener(ChartDragListener listener) {
        mListener = listener;
    }

    public void setData(long[] bytes, int mode) {
        mData = bytes == null ? new long[0] : bytes;
        mMode = mode;
        // The span is cleared here, so a cycle chart shows every data entry until setDurations is
        // called again.
        mStart = mEnd = 0;
        invalidate();
    }

    public void setDurations(long start, long end) {
        mStart = start;
        mEnd = end;
        invalidate();
    }

    /**
     * Hourly charts always have 24 bars; a cycle chart has one bar per day from the cycle start to
     * the end given to setDurations.
     */
    private int bucketCount() {
        // Example: mode 1 with 31 entries and a span of 9.5 days gives min(31, 9 + 1) = 10 bars.
        // The floor of 1 keeps barWidth from dividing by zero on empty data.
        int count = mMode == 0 ? 24 : mData.length;
        if (mMode == 1 && mEnd > mStart) {
            count = (int) Math.min(count, (mEnd - mStart) / DateUtils.DAY_IN_MILLIS + 1);
        }
        return Math.max(count, 1);
    }

    private float barWidth() {
        return (float) getWidth() / bucketCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = bucketCount();
        // At least 1, so an all-zero series draws flat bars instead of dividing by zero.
        long max = Math.max(max(), 1);
        float width = barWidth();
        int height = getHeight();
        for (int i = 0; i < count && i < mData.length; i++) {
            // Bars are scaled up from the bottom edge: height 400, value 50 and max 200 give a top
            // of 300.
            float top = height - (float) height * mData[i] / max;
            // Each bar leaves 15% of its slot empty on either side.
            canvas.drawRect(i * width + width * 0.15f, top, (i + 1) * width - width * 0.15f, height,
                    i == mSelected ? mSelectedPaint : mBarPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Clamped to a real bar: a width of 480 with 24 bars gives 20 px each, so x = 250 picks
        // bar 12 and a negative x picks bar 0.
        int bucket = (int) Math.min(Math.max(event.getX() / barWidth(), 0), bucketCount() - 1);
        long bytes = bucket < mData.length ? mData[bucket] : 0;
        getLocationOnScreen(mLocation);
        float x = mLocation[0] + (bucket + 0.5f) * barWidth();
        // Screen y of the bar's top, on the same scale that onDraw uses.
        float y = mLocation[1] + getHeight() - (float) getHeight() * bytes / Math.max(max(), 1);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mSelected = bucket;
                if (mListener != null) {
                    mListener.onDragStart(x, y, bucket);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                mSelected = bucket;
                if (mListener != null) {
                    mListener.onDragMove(x, y, bucket);
                }
                break;
            // UP, CANCEL and any other action end the drag and clear the highlight.
            default:
                mSelected = -1;
                if (mListener != null) {
                    mListener.onDragEnd();
                }
                break;
        }
        // Holds off the parent, such as a scroll view, only while a bar is selected, so moves
        // during a drag stay with the chart.
        getParent().requestDisallowInterceptTouchEvent(mSelected >= 0);
        invalidate();
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Only bars on screen count, so data past the cycle's end does not flatten the chart.
     */
    private long max() {
        long max = 0;
        for (int i = 0; i < bucketCount() && i < mData.length; i++) {
            max = Math.max(max, mData[i]);
        }
        return max;
    }
}
