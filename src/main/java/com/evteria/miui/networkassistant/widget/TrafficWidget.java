/*
 * Home-screen widget provider that fills the simpler traffic layout from stored preferences: the
 * limit line, bound usage views and a dial image. Unlike the package widget, it sets no warning
 * colours and no per-day or WLAN cells. After drawing, it starts WidgetTrafficService with type 0
 * so the service can redraw this layout from live statistics.
 */
package com.evteria.miui.networkassistant.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.evteria.miui.networkassistant.R;

import com.evteria.miui.networkassistant.data.GlobalConfig;
import com.evteria.miui.networkassistant.utils.WLTextUtils;

public class TrafficWidget extends AppWidgetProvider {
	
	/**
	 * Only delegates, so update broadcasts reach onUpdate through the base provider.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}
	
	private void updateViews(Context context,
			AppWidgetManager manager, int[] appWidgetIds) {
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.traffic_widget_layout);
		
		GlobalConfig prefs = GlobalConfig.getInstance(context.getApplicationContext());
		// A limit of -1 means none is stored, and the total line is then hidden.
		long freeTraffic = prefs.getLong("free_traffic", -1L);
		
		if (freeTraffic != -1) {
			views.setViewVisibility(R.id.traffic_total, View.VISIBLE);
			views.setTextViewText(R.id.traffic_total,
					context.getString(R.string.widget_traffic_total, WLTextUtils.formatBytes(freeTraffic)));
		}else{
			views.setViewVisibility(R.id.traffic_total, View.GONE);
		}
		long usedTraffic = prefs.getLong("this_month_used_traffic", 0L);
		
		int warnPercent = prefs.getInt("warning_value_percent", 95);
		// The int percent is promoted to long before the multiply, so large limits don't overflow.
		// Worked example: 95 * 2,000,000,000 / 100 = 1,900,000,000.
		long warningValue = warnPercent * freeTraffic / 100;
		
		// Here the usage views are bound before the dial image is set; both go into the same
		// RemoteViews before the push.
		WidgetViewHelper.bindTrafficViews(views, context, freeTraffic, usedTraffic, warningValue);
		
		views.setImageViewBitmap(R.id.traffic_plate, WidgetViewHelper.buildPlateBitmap(context, warnPercent, freeTraffic, usedTraffic));
		
		manager.updateAppWidget(appWidgetIds, views);
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// The stored values are drawn first, and the service started next replaces them with
		// loaded totals.
		updateViews(context, appWidgetManager, appWidgetIds);
		Intent intent = new Intent(context, WidgetTrafficService.class);
		// widget type 0: traffic widget
		intent.putExtra("com.evteria.miui.networkassistant.widget", 0);
		context.startService(intent);
	}
}
