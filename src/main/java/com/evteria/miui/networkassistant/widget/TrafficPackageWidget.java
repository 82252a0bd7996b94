/*
 * Home-screen widget provider that draws the package layout at once from stored preferences: the
 * limit, this month's mobile use and the warning percent. The today and WLAN cells show zero for
 * now. It then starts WidgetTrafficService with type 1, and the service redraws the same layout
 * from live traffic statistics.
 */
package com.evteria.miui.networkassistant.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.RemoteViews;

import com.evteria.miui.networkassistant.R;

import com.evteria.miui.networkassistant.data.GlobalConfig;
import com.evteria.miui.networkassistant.utils.WLTextUtils;

public class TrafficPackageWidget extends AppWidgetProvider {
	/**
	 * Adds nothing to the base provider, which routes update broadcasts to onUpdate.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}

	private void updateViews(Context context, AppWidgetManager manager, int[] appWidgetIds){
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.traffic_package_widget_layout);
		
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
		// Worked example: a limit of 1,000,000,000 at 95% gives 950,000,000. With no limit (-1),
		// -95 / 100 truncates to 0.
		long warningBytes = (freeTraffic * warnPercent) / 100;
		
		// The dial image is built from the percent, the limit and this month's use.
		views.setImageViewBitmap(R.id.traffic_plate, WidgetViewHelper.buildPlateBitmap(context, warnPercent, freeTraffic, usedTraffic));
		
		Resources resources = context.getResources();
		
		int warningColor;
		// Checked from the highest threshold down, so use past the limit takes the used-all colour
		// although it also passes the warning. With no limit (-1) neither threshold is set.
		if (freeTraffic != -1 && usedTraffic >= freeTraffic) {
			warningColor = resources.getColor(R.color.widget_used_all);
		}else if(freeTraffic != -1 && usedTraffic >= warningBytes){
			warningColor = resources.getColor(R.color.widget_exceed_warn);
		}else{
			warningColor = resources.getColor(R.color.widget_used_none_exceed_warn);
		}
		
		WidgetViewHelper.bindTrafficViews(views, context, freeTraffic, usedTraffic, warningBytes);
		// The mobile label takes the same warning colour as the mobile figures below it.
		views.setTextColor(R.id.widget_mobile, warningColor);
		
		// Today's figures and the WLAN figures are not stored in preferences, so they show 0 until
		// the service replaces them with its loaded totals.
		views.setTextViewText(R.id.widget_today_mobile_traffic, WLTextUtils.formatBytes(0L));
		views.setTextColor(R.id.widget_today_mobile_traffic, warningColor);
		
		views.setTextViewText(R.id.widget_today_wifi_traffic, WLTextUtils.formatBytes(0L));
		
		views.setTextViewText(R.id.widget_this_month_mobile_traffic, WLTextUtils.formatBytes(usedTraffic));
		views.setTextColor(R.id.widget_this_month_mobile_traffic, warningColor);
		
		views.setTextViewText(R.id.widget_this_month_wifi_traffic, WLTextUtils.formatBytes(0L));
		
		// The same views go to every widget id passed to onUpdate.
		manager.updateAppWidget(appWidgetIds, views);
		
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// The stored values are drawn first so the widget is never blank while the service loads
		// its statistics.
		updateViews(context, appWidgetManager, appWidgetIds);
		Intent intent = new Intent(context, WidgetTrafficService.class);
		// widget type 1: traffic package widget
		intent.putExtra("com.evteria.miui.networkassistant.widget", 1);
		context.startService(intent);
	}
}
