/*
 * A PlateView variant that lets the parent's init run first and then replaces its plate
 * background, used, exceeded, inner and pointer images with the widget_plate_* drawables from the
 * shared DrawableCache. Each image's intrinsic width and height goes into the inherited size
 * fields, and the parent's drawing reads those fields.
 */
package com.evteria.miui.networkassistant.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import com.evteria.miui.networkassistant.R;

import com.evteria.miui.networkassistant.utils.DrawableCache;

/**
 * PlateView with the widget_plate_* images swapped in for use on the home screen.
 */
public class QWidgetPlateView extends PlateView {
	/**
	 * Both constructors only forward to PlateView, which is expected to call init, where the
	 * images are swapped.
	 */
	public QWidgetPlateView(Context paramContext, AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
	}

	public QWidgetPlateView(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
		super(paramContext, paramAttributeSet, paramInt);
	}

	@Override
	protected void init(Context paramContext) {
		// The parent must run first so that the assignments below overwrite what it loaded; in the
		// other order the parent's images would win.
		super.init(paramContext);
		DrawableCache xInstance = DrawableCache.getInstance();
		// Every image is loaded through the application context, not through the view's own
		// context.
		Context appContext = paramContext.getApplicationContext();
		mPlate = xInstance.loadByResId(appContext, R.drawable.widget_plate_bg);
		mWidth = mPlate.getIntrinsicWidth();
		mHeight = mPlate.getIntrinsicHeight();
		mPlateUsed = xInstance.loadByResId(appContext, R.drawable.widget_plate_used_bg);
		mPlateUsedWidth = mPlateUsed.getIntrinsicWidth();
		mPlateUsedHeight = mPlateUsed.getIntrinsicHeight();
		mPlateExceedUsed = xInstance.loadByResId(appContext, R.drawable.widget_plate_exceed);
		mPlateExceedUsedWidth = mPlateExceedUsed.getIntrinsicWidth();
		mPlateExceedUsedHeight = mPlateExceedUsed.getIntrinsicHeight();
		mPlateInner = xInstance.loadByResId(appContext, R.drawable.widget_plate_inner);
		mPlateInnerWidth = mPlateInner.getIntrinsicWidth();
		mPlateInnerHeight = mPlateInner.getIntrinsicHeight();
		mPointer = xInstance.loadByResId(appContext, R.drawable.widget_plate_pointer);
		// mPointX and mPointY take the pointer image's width and height.
		mPointX = mPointer.getIntrinsicWidth();
		mPointY = mPointer.getIntrinsicHeight();
	}
}
