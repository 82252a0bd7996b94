/*
 * Draws a traffic dial and lets the user drag a warning pointer around its ring to choose the
 * notify percent, writing into fields it shares with QPlateView. setTraffic turns total and used
 * bytes into arc angles and the centred status text that draw paints over the superclass drawing.
 * setWarningPercent clamps a percent and derives the pointer angle. On touch, ACTION_DOWN checks
 * whether the finger is on the pointer. If it is, a drag starts after a small horizontal move, and
 * each move turns the finger position into a fraction of a full turn via calculateDegree, clamps
 * it, stores it and reports it to the PlateDragListener.
 */
package com.evteria.miui.networkassistant.ui.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.utils.DrawableCache;
import com.evteria.miui.networkassistant.utils.WLTextUtils;

import miui.util.UiUtils;

/**
 * the traffic manage plate, it display the traffic usage, status,
 * and the warning traffic point. it calculates the notify percent
 * by dragging the point.
 * 
 */
public class PlateView extends QPlateView {
    
    /**
     * Set only once the finger has moved past the slop after a down that hit the pointer.
     */
    private boolean mIsDragging;
    /**
     * Set on ACTION_DOWN only when the pointer was hit and a listener exists, so no drag can start
     * without a listener.
     */
    private boolean mClicked;
    /**
     * Last touch point in view coordinates; updated on down and on every handled move, not only on
     * down.
     */
    private float mTouchDownX;
    private float mTouchDownY;
    /**
     * Reused buffer filled by getLocationOnScreen on each touch event.
     */
    private int[] mLocation;
    /**
     * One fifth of the system touch slop, integer-divided in init.
     */
    private int mScaledTouchSlop;
    private PlateDragListener mDragListener;
    /**
     * These three strings are filled by updateTrafficStatus; draw paints no text while mStatusDraw
     * is still null.
     */
    private String mTrafficStatus;
    private String mStatusDraw;
    private String mUnitText;
    private Paint mTextPaint;
    private Paint mTrafficPaint;
    private Paint mUnitPaint;
    private Paint mPowerPaint;
    /**
     * Label text height plus mTextMargin; draw offsets the label and the number from the centre by
     * fractions of it.
     */
    private float mTextHeight;
    private float mStatusTextHeight;
    private float mTextMargin;
    
    private int mUsedColor;
    private int mExceedColor;
    
    private String mTrafficUsed;
    private String mTrafficRemain;
    private String mTrafficExceed;
    
    public PlateView(Context context) {
        super(context);
    }
    
    public PlateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public PlateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * @see PlateDragListener
     * @param dragListener
     */
    public void setPlateDragListener(PlateDragListener dragListener){
        this.mDragListener = dragListener;
    }
    
    /**
     * Picks the label, number, unit and colours. Example: total 1000, used 1200 gives the exceed
     * label and 200 formatted, in the exceed colour; used == total gives "0.0" MB remaining. Total
     * 0 or below shows the used amount in orange, with negative usage shown as 0. Index 0 of the
     * formatter's result is read as the number and index 1 as the unit.
     */
    private void updateTrafficStatus(int numberOfPoint) {
        String[] traffic;
        if (mTotalTraffic > 0) {
            if (mUsedTraffic > mTotalTraffic) {
                traffic = WLTextUtils.formatBytesArray(
                        mUsedTraffic - mTotalTraffic, numberOfPoint);
                mTrafficStatus = traffic[0];
                mStatusDraw = mTrafficExceed;
                mUnitText = traffic[1];
                mTrafficPaint.setColor(mExceedColor);
                mUnitPaint.setColor(mExceedColor);
            } else if (mUsedTraffic == mTotalTraffic) {
                mTrafficStatus = "0.0";
                mStatusDraw = mTrafficRemain;
                mUnitText = "MB";
                mTrafficPaint.setColor(mUsedColor);
                mUnitPaint.setColor(mUsedColor);
            } else {
                traffic = WLTextUtils.formatBytesArray(mTotalTraffic
                        - mUsedTraffic, numberOfPoint);
                mTrafficStatus = traffic[0];
                mStatusDraw = mTrafficRemain;
                mUnitText = traffic[1];
                mTrafficPaint.setColor(mUsedColor);
                mUnitPaint.setColor(mUsedColor);
            }
        } else {
            traffic = WLTextUtils.formatBytesArray(mUsedTraffic > 0 ? mUsedTraffic : 0L,
                    numberOfPoint);
            mTrafficStatus = traffic[0];
            mStatusDraw = mTrafficUsed;
            mUnitText = traffic[1];
            mTrafficPaint.setColor(0xFFFF5500);
            mUnitPaint.setColor(0xFFFF5500);
        }
    }
    
    @Override
    public void draw(Canvas canvas) {
        // Text is drawn after the superclass so it lies on top.
        super.draw(canvas);
        float centerX = getWidth() * 0.5f;
        float centerY = getHeight() * 0.5f;
        if (mStatusDraw != null) {
            canvas.drawText(mStatusDraw, centerX, centerY - mTextHeight * 0.8f,
                    mTextPaint);
            canvas.drawText(mTrafficStatus, centerX, centerY + mTextHeight
                    * 0.5f, mTrafficPaint);
            // mUnitPaint keeps the default left alignment, so the unit starts at the right edge of
            // the centred number, on the centre line.
            canvas.drawText(mUnitText, centerX + mTrafficPaint.measureText(mTrafficStatus) * 0.5f,
                    centerY, mUnitPaint);
        } 
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The screen position is read again on every event, so a view that has moved since maps
        // touches right. Touch coordinates are kept relative to the view.
        if (mLocation == null) {
            mLocation = new int[2];
        }
        getLocationOnScreen(mLocation);
        final int action = event.getAction();
        switch (action) {
        // Stored coordinates are view-relative, but onDragStart gets screen coordinates by adding
        // the location back.
        case MotionEvent.ACTION_DOWN:
            mTouchDownX = event.getRawX() - mLocation[0];
            mTouchDownY = event.getRawY() - mLocation[1];
            if (isTouchPointer() && mDragListener != null) {
                mClicked = true;
                mDragListener.onDragStart((int)(mTouchDownX + mLocation[0]),
                        (int)(mTouchDownY + mLocation[1]), (float)mNotify);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (mIsDragging) {
                handleMove(event);
            } else {
                if (mClicked) {
                    float x = event.getRawX() - mLocation[0];
                    // Only horizontal travel is compared with the slop; vertical movement alone
                    // never starts a drag.
                    if (Math.abs(x - mTouchDownX) > mScaledTouchSlop) {
                        onStartTrackingTouch();
                        handleMove(event);
                    }
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            // Both flags are cleared and the listener is told the drag ended on every up, even if
            // no drag had started.
            onStopTrackingTouch();
            if (mDragListener != null) {
                mDragListener.onDragEnd();
            }
            invalidate();
            break;
        case MotionEvent.ACTION_CANCEL:
            if (mIsDragging || mClicked) {
                onStopTrackingTouch();
            }
            if (mDragListener != null) {
                mDragListener.onDragEnd();
            }
            invalidate();
            break;
        default:
            break;
        }
        // While the pointer is held, the parent is asked not to intercept, so an enclosing
        // scroller cannot take the gesture; returning true keeps the whole gesture coming here.
        getParent().requestDisallowInterceptTouchEvent(mIsDragging | mClicked);
        return true;
    }
    
    /**
     * Distance from the view centre to the last stored touch point.
     */
    private double touchRadius() {
        float centerX = getWidth() * 0.5f;
        float centerY = getHeight() * 0.5f;
        return Math.hypot(mTouchDownX - centerX, mTouchDownY - centerY);
    }
    
    private void handleMove(MotionEvent event) {
        mTouchDownX = event.getRawX() - mLocation[0];
        mTouchDownY = event.getRawY() - mLocation[1];
        double tMRadius = touchRadius();
        // Only touches in the ring, between half the inner drawable's width and half the used
        // drawable's width, move the pointer.
        if (tMRadius <= 0.5f * mPlateUsedWidth
                && tMRadius >= 0.5f * mPlateInnerWidth) {
            // it`s in the effective rang.
            double notifyPercent = mNotify;
            float centerX = getWidth() * 0.5f;
            float centerY = getHeight() * 0.5f;
            // Points exactly on an axis bypass the cosine math. Directly below center gives 0.5 and
            // directly left gives 0.75. Any other axis point keeps the current value.
            if (mTouchDownX == centerX) {
                if (mTouchDownY > centerY) {
                    notifyPercent = 0.5;
                }
            } else if (mTouchDownY == centerY) {
                if (mTouchDownX < centerX) {
                    notifyPercent = 0.75;
                }
            } else {
                notifyPercent = calculateDegree(tMRadius, centerX, centerY);
            }
            // The order matters: 0.05, just past the top, snaps to 1 rather than 0.6, while 0.3
            // falls through to the second check and becomes 0.6.
            if (notifyPercent <= 0.1) {
                notifyPercent = 1;
            }
            if (notifyPercent <= 0.6) {
                notifyPercent = 0.6F;
            }
            if (mNotify != notifyPercent) {
                mNotify = notifyPercent;
                // The angle is measured from 12 o'clock: 0.75 gives 180 and 0.6 gives 126.
                mWarnAngle = (float)(-90 + 360 * mNotify);
                invalidate();
                if (mDragListener != null) {
                    // The listener is called only when the value actually changed, not on every
                    // move event.
                    mDragListener.onDragMove(
                            (int)(mTouchDownX + mLocation[0]),
                            (int)(mTouchDownY + mLocation[1]),
                            (float)notifyPercent);
                }
            }
        }

    }

    private boolean isTouchPointer() {
        // A touch with x beyond half the used drawable's width is rejected before any radius
        // check.
        if (mTouchDownX > 0.5f * mPlateUsedWidth) {
            return false;
        } else {
            boolean inRange = false;
            double tMRadius = touchRadius();
            // it`s in the effective rang.
            if (tMRadius <= 0.5f * mPlateUsedWidth
                    && tMRadius >= 0.5f * mPlateInnerWidth) {
                // -1 stays for axis points other than straight below or straight left, so they
                // compare against mNotify as far off.
                double notifyPercent = -1d;
                float centerX = getWidth() * 0.5f;
                float centerY = getHeight() * 0.5f;
                if (mTouchDownX == centerX) {
                    if (mTouchDownY > centerY) {
                        notifyPercent = 0.5;
                    }
                } else if (mTouchDownY == centerY) {
                    if (mTouchDownX < centerX) {
                        notifyPercent = 0.75;
                    }
                } else {
                    notifyPercent = calculateDegree(tMRadius, centerX, centerY);
                }
                // Hit test with a tolerance of 0.06 of a turn: mNotify 0.8 and a touch at 0.77
                // differ by 0.03 and count as a hit.
                if (Math.abs(notifyPercent - mNotify) < 0.06f) {
                    inRange = true;
                }
            }
            return inRange;
        }
    }

    /**
     * calculate the notify percent by the touched point, using the law of
     * cosines on the distance between the touched point and the point
     * (mPlateUsedWidth / 2, mPlateUsedWidth / 2 - radius).
     * 
     * @param radius the radius
     * @param centerX the x point of plate center
     * @param centerY the y point of plate center
     * @return the notify percent, or the current one if it can't be calculated
     */
    private double calculateDegree(double radius, float centerX, float centerY) {
        // keep the current value by default
        double notifyPercent = mNotify;
        // b is the chord from the touch point to the ring's top point; with two sides equal to
        // radius, the law of cosines gives cos = 1 - b²/(2r²). Example: a touch straight right at
        // distance r gives b = r√2, so cos 0 and 90 degrees.
        double b = Math.hypot(mTouchDownX - 0.5f * mPlateUsedWidth,
                mTouchDownY - 0.5f * mPlateUsedWidth + radius);
        double cosb = 1 - b * b / (2 * radius * radius);
        // If cosb falls outside [-1, 1], acos returns NaN; both comparisons below are false for
        // NaN, so the current value is returned.
        double degree = Math.toDegrees(Math.acos(cosb));
        if (degree != Double.NaN) {
            if (degree > 90) {
                if (mTouchDownY > centerY && mTouchDownX < centerX) {
                    // Below and left of centre the angle is taken clockwise from the top: 135
                    // degrees gives (360 - 135) / 360 = 0.625.
                    notifyPercent = (360 - degree) / 360;
                } else if (notifyPercent > 0.5 && mTouchDownX < centerX) {
                    notifyPercent = (360 - degree) / 360;
                } else {
                    notifyPercent = degree / 360;
                }
            } else if (degree < 90) {
                // we touched in the right bottom of the point
                if (mTouchDownX > centerX || mTouchDownY > centerY) {
                    notifyPercent = degree / 360;
                } else {
                    // Upper left: 30 degrees gives 1 - 30/360 ≈ 0.917, while upper right gives
                    // 30/360 ≈ 0.083, which handleMove turns into 1.
                    notifyPercent = 1 - degree / 360;
                }
            }
        }
        return notifyPercent;
    }

    void onStartTrackingTouch() {
        mIsDragging = true;
    }

    /**
     * Clearing both flags means the next move needs a new down on the pointer before it can drag
     * again.
     */
    void onStopTrackingTouch() {
        mIsDragging = false;
        mClicked = false;
    }

    public void setWarningPercent(double percent) {
        // Example: 0.3 becomes 0.6 and 1.4 becomes 1; 0 and negative values pass through
        // unchanged.
        if (percent > 0 && percent < 0.6) {
            percent = 0.6F;
        } else if (percent > 1) {
            percent = 1;
        }
        mNotify = percent;
        mWarnAngle = (float)(-90 + 360 * mNotify);
        invalidate();
    }
    
    /**
     * set the total traffic and the used traffic 
     * this will display in the plate.
     * 
     * @param total the total traffic.
     * @param used the used traffic.
     */
    public void setTraffic(long total, long used, int numberOfPoint) {
        mTotalTraffic = total;
        mUsedTraffic = used;
        // Equal or negative usage zeroes both angles; this also covers total 0 with used 0, so no
        // division by zero happens there.
        if (used == total || used < 0) {
            mSweepAngle = 0f;
            mStartAngle = 0f;
        } else {
            // Example: total 1000, used 250 gives a 270-degree sweep starting at 0. Used 1200
            // gives a sweep of -72 starting at 342.
            mSweepAngle = ((total - used) * 1f * 360) / total;
            mStartAngle = -90.0f + (used * 1f * 360) / total;
        }
        updateTrafficStatus(numberOfPoint);
        invalidate();
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        DrawableCache dc = DrawableCache.getInstance();
        Context app = context.getApplicationContext();
        // The drawables come from the shared cache keyed by resource id, loaded with the
        // application context.
        mPlate = dc.loadByResId(app, R.drawable.plate_bg);
        mWidth = mPlate.getIntrinsicWidth();
        mHeight = mPlate.getIntrinsicHeight();
        mPlateUsed = dc.loadByResId(app, R.drawable.plate_used_bg);
        mPlateUsedWidth = mPlateUsed.getIntrinsicWidth();
        mPlateUsedHeight = mPlateUsed.getIntrinsicHeight();

        mPlateExceedUsed = dc.loadByResId(app, R.drawable.plate_exceed);
        mPlateExceedUsedWidth = mPlateExceedUsed.getIntrinsicWidth();
        mPlateExceedUsedHeight = mPlateExceedUsed.getIntrinsicHeight();

        mPlateInner = dc.loadByResId(app, R.drawable.plate_inner);
        mPlateInnerWidth = mPlateInner.getIntrinsicWidth();
        mPlateInnerHeight = mPlateInner.getIntrinsicHeight();

        mPointer = dc.loadByResId(app, R.drawable.plate_pointer);
        mPointX = mPointer.getIntrinsicWidth();
        mPointY = mPointer.getIntrinsicHeight();

        mPlatePoint = dc.loadByResId(app, R.drawable.plate_point);
        // Only the point and its shadow are null-checked; their sizes stay unset if loading
        // returns null.
        if (mPlatePoint != null) {
            mPlatePointWidth = mPlatePoint.getIntrinsicWidth();
            mPlatePointHeight = mPlatePoint.getIntrinsicHeight();
        }
        mPlatePointShadow = dc.loadByResId(app, R.drawable.plate_point_shadow);
        if (mPlatePointShadow != null) {
            mPlatePointShadowWidth = mPlatePointShadow.getIntrinsicWidth();
            mPlatePointShadowHeight = mPlatePointShadow.getIntrinsicHeight();
        }
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(0xFF787878);
        setTextSize(mTextPaint, 20);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetricsInt fm = mTextPaint.getFontMetricsInt();
        mTextMargin = 8 * mDensity;
        // This equals |ascent| minus the gap between top and ascent: ascent -20 and top -24 give
        // 20 - 4 = 16, plus the margin.
        mTextHeight = Math.abs(fm.ascent) - (fm.ascent - fm.top) + mTextMargin;
        
        mTrafficPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTrafficPaint.setColor(0xFFFF5500);
        setTextSize(mTrafficPaint, 34);
        mTrafficPaint.setTextAlign(Paint.Align.CENTER);
        fm = mTrafficPaint.getFontMetricsInt();
        mStatusTextHeight = Math.abs(fm.ascent) - (fm.ascent - fm.top);

        mUnitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mUnitPaint.setColor(0xFFFF5500);
        setTextSize(mUnitPaint, 17);
        
        mPowerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPowerPaint.setColor(0xFFCFCFCF);
        setTextSize(mPowerPaint, 9);
        mPowerPaint.setTextAlign(Paint.Align.CENTER);
        
        mTrafficUsed = app.getString(R.string.plate_traffic_already_used);
        mTrafficRemain = app.getString(R.string.plate_traffic_remain);
        mTrafficExceed = app.getString(R.string.plate_traffic_exceed);
        
        // Integer division: a system slop of 24 px becomes 4 px, so a drag starts after a very
        // small move.
        mScaledTouchSlop = ViewConfiguration.get(context)
                .getScaledTouchSlop() / 5;
        mUsedColor = UiUtils.getColor(context, android.R.attr.textColorPrimary);
        mExceedColor = getResources().getColor(R.color.firewall_disable_color);
    }
    
    /**
     * Converts sp to pixels with the display metrics and truncates to int, e.g. 20 sp at a scaled
     * density of 2 gives 40 px; without a context, the system resources are used.
     */
    private void setTextSize(Paint paint, int textSize) {
        Context context = getContext();
        Resources r = (context == null) ? Resources.getSystem() : context
                .getResources();
        int size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                textSize, r.getDisplayMetrics());
        paint.setTextSize(size);
    }
}
