package com.evteria.miui.networkassistant.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import com.evteria.miui.networkassistant.R;

import unnamed.DrawableLoader;

/**
 * QPlateView with the widget_plate_* images swapped in for use on the home screen.
 */
public class QWidgetPlateView extends QPlateView {
	public QWidgetPlateView(Context paramContext, AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
	}

	public QWidgetPlateView(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
		super(paramContext, paramAttributeSet, paramInt);
	}

	@Override
	protected void loadDrawables(Context paramContext) {
		// The parent loads first so each field set below replaces its value; each width and height
		// is read from the drawable assigned just before it, so keep every pair together.
		super.loadDrawables(paramContext);
		DrawableLoader xInstance = DrawableLoader.getInstance();
		Context appContext = paramContext.getApplicationContext();
		bgDrawable = xInstance.getDrawable(appContext, R.drawable.widget_plate_bg);
		bgWidth = bgDrawable.getIntrinsicWidth();
		bgHeight = bgDrawable.getIntrinsicHeight();
		usedBgDrawable = xInstance.getDrawable(appContext, R.drawable.widget_plate_used_bg);
		usedBgWidth = usedBgDrawable.getIntrinsicWidth();
		usedBgHeight = usedBgDrawable.getIntrinsicHeight();
		exceedDrawable = xInstance.getDrawable(appContext, R.drawable.widget_plate_exceed);
		exceedWidth = exceedDrawable.getIntrinsicWidth();
		exceedHeight = exceedDrawable.getIntrinsicHeight();
		innerDrawable = xInstance.getDrawable(appContext, R.drawable.widget_plate_inner);
		innerWidth = innerDrawable.getIntrinsicWidth();
		innerHeight = innerDrawable.getIntrinsicHeight();
		pointerDrawable = xInstance.getDrawable(appContext, R.drawable.widget_plate_pointer);
		pointerWidth = pointerDrawable.getIntrinsicWidth();
		pointerHeight = pointerDrawable.getIntrinsicHeight();
	}
}
