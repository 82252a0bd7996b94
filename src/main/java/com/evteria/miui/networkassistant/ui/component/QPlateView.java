/*
 * Draws a round traffic gauge centred in the view by layering drawables, a filled arc and rotated
 * markers onto the canvas. draw reads the protected drawables, sizes, angles and traffic counts;
 * nothing in this class assigns them except the density and the two paints set in init. The layers
 * go in order: plate, used or exceeded face, progress wedge and progress point, warning pointer,
 * inner disc, then point shadow. So later layers cover earlier ones. onMeasure reports the natural
 * mWidth by mHeight size, shrunk by one factor when the width spec is tighter.
 */
package com.evteria.miui.networkassistant.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public abstract class QPlateView extends View {

    /**
     * Intrinsic pixel sizes stored next to each drawable are used directly as bounds in draw,
     * centred on the view.
     */
    protected Drawable mPlatePoint;
    protected int mPlatePointWidth;
    protected int mPlatePointHeight;

    protected Drawable mPlateUsed;
    protected int mPlateUsedWidth;
    protected int mPlateUsedHeight;

    protected Drawable mPlatePointShadow;
    protected int mPlatePointShadowWidth;
    protected int mPlatePointShadowHeight;

    protected Drawable mPlateInner;
    protected int mPlateInnerWidth;
    protected int mPlateInnerHeight;

    protected Drawable mPlate;
    protected Drawable mPlateExceedUsed;
    protected int mPlateExceedUsedWidth;
    protected int mPlateExceedUsedHeight;

    /**
     * Pointer extent: mPointX is its length leftward from the centre and mPointY its full
     * thickness.
     */
    protected float mPointY;
    protected float mPointX;
    protected Drawable mPointer;
    protected int mWidth;
    protected int mHeight;
    /**
     * Angles in degrees in Canvas convention, where 0 is three o'clock and positive angles turn
     * clockwise.
     */
    protected float mStartAngle;
    protected float mSweepAngle;
    protected float mWarnAngle;
    protected float mDensity;
    
    /**
     * Fraction of a full turn used to place the pointer; the pointer only appears from 0.6 upward.
     */
    protected double mNotify;
    
	private Paint mArcPaint;
	private Paint mWarnPaint;
	/**
	 * A total of 0 hides both number faces and the pointer; used at or above total selects the
	 * exceeded face.
	 */
	protected long mUsedTraffic;
	protected long mTotalTraffic;


    
    public QPlateView(Context context) {
        super(context);
        init(context);
    }

	public QPlateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public QPlateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float k = 1.0f;
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        int specSize = MeasureSpec.getSize(widthMeasureSpec);
        // Scales only when the width is bounded and smaller than the natural width, e.g. mWidth
        // 400 and specSize 300 give k 0.75, so the height shrinks by the same ratio.
        if (MeasureSpec.UNSPECIFIED!=specMode && specSize<mWidth) {
            k = (float)specSize/(float)mWidth;
        }

        setMeasuredDimension(
                resolveSize((int) (mWidth * k), widthMeasureSpec),
                resolveSize((int) (mHeight * k), heightMeasureSpec));
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        float centerX = viewWidth * 0.5f;
        float centerY = viewHeight * 0.5f;
        //绘制背景刻度
        if (null != mPlate) {
            // The plate uses the unscaled mWidth and mHeight centred in the view, so its size does
            // not follow the measured size.
            mPlate.setBounds(
            		(viewWidth-mWidth)/2,
            		(viewHeight-mHeight)/2,
            		(viewWidth-mWidth)/2+mWidth,
            		(viewHeight-mHeight)/2+mHeight
            		);
            mPlate.draw(canvas);
        }
        if (mTotalTraffic > 0 && mUsedTraffic >= mTotalTraffic) {
        	mPlateExceedUsed.setBounds(
            		(int) (centerX - mPlateExceedUsedWidth * 0.5f),
            		(int) (centerY - mPlateExceedUsedHeight * 0.5f),
            		(int) (centerX + mPlateExceedUsedWidth * 0.5f),
            		(int) (centerY + mPlateExceedUsedHeight * 0.5f)
            		);
        	mPlateExceedUsed.draw(canvas);
		}else if(mTotalTraffic > 0){
			//绘制已用数字区域
        	mPlateUsed.setBounds(
            		(int) (centerX - mPlateUsedWidth * 0.5f),
            		(int) (centerY - mPlateUsedHeight * 0.5f),
            		(int) (centerX + mPlateUsedWidth * 0.5f),
            		(int) (centerY + mPlateUsedHeight * 0.5f)
            		);
        	mPlateUsed.draw(canvas);
		}
        
        boolean drawPlatePoint = false;
        //绘制进度条
        float radius = Math.max(mPlateUsedWidth, mPlateUsedHeight) * 0.5f;
        // With no total or nothing used, a full disc in the arc colour replaces the wedge and no
        // progress point is drawn.
        if (0 == mTotalTraffic || 0 == mUsedTraffic) {
        	canvas.drawCircle(centerX, centerY, radius, mArcPaint);
		} else {
			if (mSweepAngle > 0f) {
	            //绘制背景进度条            
	            RectF arcBounds = new RectF(centerX -radius, centerY -radius,centerX + radius, centerY + radius);
	            canvas.drawArc(arcBounds, mStartAngle, mSweepAngle, true, mArcPaint);
	            // Adds a warning wedge from mWarnAngle up to mStartAngle only when it is set and
	            // lies before the start, e.g. warn 150 and start 200 paint a 50 degree wedge.
	            if (0 != mWarnAngle && mWarnAngle < mStartAngle) {
	            	canvas.drawArc(arcBounds, mWarnAngle, mStartAngle - mWarnAngle, true, mWarnPaint);
				}
	            //绘制进度点
	            drawPlatePoint = true;
	            canvas.save();
	            // The point drawable is laid out pointing straight up from the centre (-90
	            // degrees), so rotating by 90 plus mStartAngle lands it at mStartAngle.
	            canvas.rotate(90 + mStartAngle, centerX, centerY);
	            mPlatePoint.setBounds(
	            		(int) (centerX - mPlatePointWidth * 0.5f),
	            		(int) (centerY - mPlatePointHeight + mPlateInnerHeight * 0.5f),
	            		(int) (centerX + mPlatePointWidth * 0.5f),
	            		(int) (centerY + mPlateInnerHeight * 0.5f)
	            		);
	            mPlatePoint.draw(canvas);
	            canvas.restore();
				
			}
		}

        //绘制指针
        if (mNotify >= 0.6 && mTotalTraffic > 0) {
			// The pointer drawable extends left from the centre (180 degrees); rotating by 90 +
			// mNotify*360 aims it at 270 + mNotify*360, so 0.75 points left again.
			canvas.save();
			float angle = 90 + (float) (mNotify * 360);
			canvas.rotate(angle, centerX, centerY);
			mPointer.setBounds(
					(int) (centerX - mPointX),
					(int) (centerY - mPointY * 0.5f),
					(int) centerX,
					(int) (centerY + mPointY * 0.5f)
					);
			mPointer.draw(canvas);
			canvas.restore();
		}
        
        //绘制中间区域
        mPlateInner.setBounds(
        		(int) (centerX - mPlateInnerWidth * 0.5f),
        		(int) (centerY - mPlateInnerHeight * 0.5f),
        		(int) (centerX + mPlateInnerWidth * 0.5f),
        		(int) (centerY + mPlateInnerHeight * 0.5f)
        		);
        // Drawn after the wedge and pointer so its disc covers their centres.
        mPlateInner.draw(canvas);
        
        //绘制指针点阴影
        if (drawPlatePoint) {
        	// Only drawn when the progress point was drawn this frame.
        	mPlatePointShadow.setBounds(
            		(int) (centerX - mPlatePointShadowWidth * 0.5f),
            		(int) (centerY - mPlatePointShadowHeight * 0.5f),
            		(int) (centerX + mPlatePointShadowWidth * 0.5f),
            		(int) (centerY + mPlatePointShadowHeight * 0.5f)
            		);
            mPlatePointShadow.draw(canvas);
		}
        
    }

	/**
	 * Only schedules a redraw; call it after changing the protected fields.
	 */
	public void refresh() {
        invalidate();
    }

    /**
     * Runs from each constructor, before any measure or draw pass.
     */
    protected void init(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
        mArcPaint = createArcPaint();
        mWarnPaint = createWarnPaint();
    }
    
    /**
     * Static, so other code can build the same fill paint; both factories return anti-aliased
     * paints with fixed opaque colours.
     */
    public static Paint createArcPaint(){
    	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	paint.setColor(0xffd5d5d5);
    	return paint;
    }
    
    public static Paint createWarnPaint(){
    	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	paint.setColor(0xfff9882c);
    	return paint;
    }
    
}
