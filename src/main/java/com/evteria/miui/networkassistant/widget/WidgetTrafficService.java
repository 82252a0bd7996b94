/*
 * A started service that, for each start carrying an intent, runs a background task that sums
 * mobile and WLAN bytes for today and for the current billing cycle. On the main thread the task
 * copies those sums into the service's traffic fields. It then rebuilds one widget's views: type 0
 * rebuilds TrafficWidget and any other type rebuilds TrafficPackageWidget. The views combine the
 * loaded sums with the mobile policy's limit and warning, go to every instance of that provider,
 * and the service stops for that start id. onCreate opens the statistics session and reads the
 * policy once; every later load and build relies on both, and onDestroy closes the session.
 */
package com.evteria.miui.networkassistant.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.net.NetworkPolicy;
import android.net.NetworkStats;
import android.net.NetworkTemplate;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViews;

import com.evteria.miui.networkassistant.R;

import com.evteria.miui.networkassistant.data.GlobalConfig;
import com.evteria.miui.networkassistant.utils.WLDateUtils;
import com.evteria.miui.networkassistant.utils.WLTelephonyUtils;
import com.evteria.miui.networkassistant.utils.WLTextUtils;
import com.miui.net.MiuiNetworkPolicyManager;
import com.miui.net.MiuiNetworkSessionStats;
import com.miui.net.NetworkPolicyEditor;

import java.util.Calendar;

public class WidgetTrafficService extends Service {
	
	/**
	 * The day of the month on which the policy cycle starts; the month window is measured from it.
	 */
	private int cycleDay;
	/**
	 * These four totals are written only by a finished load and read by the view builders; they
	 * stay 0 until the first load is done.
	 */
	private long todayWifiTraffic;
	private long todayMobileTraffic;
	private long monthWifiTraffic;
	private long monthMobileTraffic;
	
	/**
	 * Both templates are built in onCreate and used by every statistics query.
	 */
	private NetworkTemplate mobileTemplate;
	private NetworkTemplate wifiTemplate;
	private MiuiNetworkSessionStats statsHelper;
	/**
	 * Holds the type of the latest start; each task keeps its own copy, so overlapping starts
	 * don't redraw the wrong widget.
	 */
	private int widgetType;
	private GlobalConfig prefs;
	/**
	 * Both are read from Settings.Secure in onCreate, defaulting to -1 and 0 when the setting is
	 * missing.
	 */
	private long adjustingTime;
	private long adjustment;
	private NetworkPolicy networkPolicy;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding returns nothing, so the service is used only through startService.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mobileTemplate = NetworkTemplate.buildTemplateMobileAll(WLTelephonyUtils.getActiveSubscriberId(this));
		wifiTemplate = NetworkTemplate.buildTemplateWifi();
		prefs = GlobalConfig.getInstance(getApplicationContext());
		statsHelper = new MiuiNetworkSessionStats();
		// The session has to be open before the task's getSummaryForAllUid calls; onDestroy closes
		// it.
		statsHelper.openSession();
		MiuiNetworkPolicyManager policyManager = new MiuiNetworkPolicyManager(this);
		NetworkPolicyEditor policyEditor = new NetworkPolicyEditor(policyManager.getPolicyService());
		// The stored policies are loaded here, before getPolicy looks up the one matching the
		// mobile template.
		policyEditor.read();
		
		mobileTemplate = NetworkTemplate.buildTemplateMobileAll(WLTelephonyUtils.getActiveSubscriberId(this));
		wifiTemplate = NetworkTemplate.buildTemplateWifi();
		networkPolicy = policyEditor.getPolicy(mobileTemplate);
		// Worked example: a cycle that starts on the 15th gives 15.
		cycleDay = networkPolicy.cycleRule.start.getDayOfMonth();
		adjustingTime = Settings.Secure.getLong(getContentResolver(), "data_usage_adjusting_time", -1);
        adjustment = Settings.Secure.getLong(getContentResolver(), "data_usage_adjustment", 0);
	}

	@Override
	public void onDestroy() {
		// Clearing the reference after closing means a second onDestroy would not close the
		// session again.
		if (statsHelper != null) {
			statsHelper.closeSession();
			statsHelper = null;
		}
		
		mobileTemplate = null;
		wifiTemplate = null;
		prefs = null;
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A null intent can't say which widget to draw, so no load starts for it.
		if (intent != null) {
			// A missing extra defaults to 0, which selects TrafficWidget.
			widgetType = intent.getIntExtra("com.evteria.miui.networkassistant.widget", 0);
			new UsageLoadTask(startId, widgetType).execute();
		}
	}
	
	private void updateTrafficWidget(int startId){
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		RemoteViews views = buildWidgetViews();
		// The target ids come from the provider's component, so every placed TrafficWidget is
		// updated, not only the ids of one onUpdate call.
		manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(this, TrafficWidget.class)), views);
		// Stopping after each push keeps the service alive for one load-and-draw only; a start
		// made since keeps it running for its own load.
		stopSelf(startId);
	}
	
	private void updateTrafficPackageWidget(int startId){
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		RemoteViews views = buildPackageViews();
		manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(this, TrafficPackageWidget.class)), views);
		stopSelf(startId);
	}
	
	/**
	 * Returns the traffic limit from the policy, falling back to the stored values
	 * (per subscriber first, then the global one) and keeping the per-subscriber value in sync.
	 */
	private long resolveFreeTrafficLimit(){
		// limitBytes is -1 when the policy sets no limit.
		long freeTraffic = networkPolicy.limitBytes;
		String imsi = WLTelephonyUtils.getActiveSubscriberId(this);
		StringBuilder tmpStr = new StringBuilder(32);
		// The per-subscriber key is the subscriber id, an underscore and "free_traffic"; a null or
		// blank id skips the per-subscriber lookup and store.
		if (-1L == freeTraffic) {
			if(imsi != null && imsi.trim().length() > 0){
				tmpStr.append(imsi).append('_').append("free_traffic");
				freeTraffic = prefs.getLong(tmpStr.toString(), -1L);
			}
		}else{
			// A policy limit is copied under the subscriber key as a string and saved at once.
			if (imsi != null && imsi.trim().length() > 0) {
                tmpStr.delete(0, tmpStr.length());
                tmpStr.append(imsi).append('_').append("free_traffic");
                prefs.Set(tmpStr.toString(), freeTraffic + "");
                prefs.SaveNow();
			}
		}
		
		// Worked example: with a policy of -1, no subscriber value and a global value of
		// 5,000,000, the method returns 5,000,000 and also stores it under the subscriber key.
		if (-1L == freeTraffic) {
			freeTraffic = prefs.getLong("free_traffic", -1L);
			if (freeTraffic != -1L) {
				if (imsi != null && imsi.trim().length() > 0) {
					tmpStr.delete(0, tmpStr.length());
					tmpStr.append(imsi).append('_').append("free_traffic");
					prefs.Set(tmpStr.toString(), freeTraffic + "");
					prefs.SaveNow();
				}
			}
		}
		
		return freeTraffic;
	}
	
	private RemoteViews buildPackageViews(){
		RemoteViews views = new RemoteViews(getPackageName(),
				R.layout.traffic_package_widget_layout);
		
		long freeTraffic = resolveFreeTrafficLimit();
		
		if (freeTraffic != -1) {
			views.setViewVisibility(R.id.traffic_total, View.VISIBLE);
			views.setTextViewText(R.id.traffic_total, getString(R.string.widget_traffic_total, WLTextUtils.formatBytes(freeTraffic)));
		}else{
			views.setViewVisibility(R.id.traffic_total, View.GONE);
		}
		
		// The policy warning is in bytes, and -1 means none is set.
		long warningValue = networkPolicy.warningBytes;
		int warnPercent = 95;
		// Worked example: a warning of 900,000,000 on a limit of 1,000,000,000 gives 90. A warning
		// of -1 gives a tiny negative quotient that casts to 0.
		if (freeTraffic > 0) {
			warnPercent = (int) (100.0 * warningValue / freeTraffic);
		}
		
		// The dial and all colours use this month's mobile total from the latest finished load.
		views.setImageViewBitmap(R.id.traffic_plate, WidgetViewHelper.buildPlateBitmap(this, warnPercent, freeTraffic, monthMobileTraffic));
		
		Resources resources = getResources();
		
		int warningColor;
		// Same thresholds as TrafficPackageWidget, but the warning comes straight from the policy
		// in bytes.
		// A -1 limit or warning is none set, which nothing passes.
		if (freeTraffic != -1 && monthMobileTraffic >= freeTraffic) {
			warningColor = resources.getColor(R.color.widget_used_all);
		}else if(warningValue != -1 && monthMobileTraffic >= warningValue){
			warningColor = resources.getColor(R.color.widget_exceed_warn);
		}else{
			warningColor = resources.getColor(R.color.widget_used_none_exceed_warn);
		}
		
		WidgetViewHelper.bindTrafficViews(views, this, freeTraffic, monthMobileTraffic, warningValue);
		views.setTextColor(R.id.widget_mobile, warningColor);
		
		// Unlike the provider's first draw, the today and WLAN cells show the loaded totals here.
		views.setTextViewText(R.id.widget_today_mobile_traffic, WLTextUtils.formatBytes(todayMobileTraffic));
		views.setTextColor(R.id.widget_today_mobile_traffic, warningColor);
		
		views.setTextViewText(R.id.widget_today_wifi_traffic, WLTextUtils.formatBytes(todayWifiTraffic));
		
		views.setTextViewText(R.id.widget_this_month_mobile_traffic, WLTextUtils.formatBytes(monthMobileTraffic));
		views.setTextColor(R.id.widget_this_month_mobile_traffic, warningColor);
		
		views.setTextViewText(R.id.widget_this_month_wifi_traffic, WLTextUtils.formatBytes(monthWifiTraffic));
		
		return views;
	}
	
	private RemoteViews buildWidgetViews(){
		RemoteViews views = new RemoteViews(getPackageName(),
				R.layout.traffic_widget_layout);
		
		// The limit comes from the same fallback chain as in buildPackageViews.
		long totalTraffic = resolveFreeTrafficLimit();
		
		
		if (totalTraffic != -1) {
			views.setViewVisibility(R.id.traffic_total, View.VISIBLE);
			views.setTextViewText(R.id.traffic_total, 
					getString(R.string.widget_traffic_total,WLTextUtils.formatBytes(totalTraffic)));
		}else{
			views.setViewVisibility(R.id.traffic_total, View.GONE);
		}
		
		final long warningValue = networkPolicy.warningBytes;
		// The percent stays 95 unless there is both a positive limit and a set warning. Worked
		// example: a warning of 1,500,000,000 on a limit of 2,000,000,000 gives 75.
		int warnPercent = 95;
		
		if (totalTraffic > 0 && warningValue != -1L)
			warnPercent = (int) (100.0 * warningValue / totalTraffic);
			
		WidgetViewHelper.bindTrafficViews(views, this, totalTraffic, monthMobileTraffic, warningValue);
		
		views.setImageViewBitmap(R.id.traffic_plate, WidgetViewHelper.buildPlateBitmap(this, warnPercent, totalTraffic, monthMobileTraffic));
		
		return views;
	}
	
	/**
	 * Loads one start's totals off the main thread, then publishes them and redraws the widget on
	 * the main thread.
	 */
	class UsageLoadTask extends AsyncTask<Void, Void, Void>{
		
		/**
		 * These sums start at 0 for each task and are written only on the worker thread;
		 * applyResult copies them to the service afterwards.
		 */
		private long monthMobileBytes;
		private long monthWifiBytes;
		private long todayMobileBytes;
		private long todayWifiBytes;

		/**
		 * The start this load answers and the widget it redraws, kept apart from a later start's.
		 */
		private final int mStartId;
		private final int mWidgetType;

		UsageLoadTask(int startId, int widgetType) {
			mStartId = startId;
			mWidgetType = widgetType;
		}

		/**
		 * Adds the sent and received bytes of every entry to the running total. Null or empty
		 * stats return the total unchanged. The single Entry is refilled row by row instead of
		 * allocating one per row.
		 */
		private long sumTraffic(long total, NetworkStats stats, int i){
			if (stats != null && stats.size() != 0) {
				int statsSize = stats.size();
				NetworkStats.Entry recycler = null;
				for (int j = 0;j < statsSize; j++){
					recycler = stats.getValues(j, recycler);
					if (recycler != null) {
						total += recycler.txBytes;
						total += recycler.rxBytes;
					}
				}
			}
			
			return total;
		}
		
		@SuppressWarnings("deprecation")
		protected Void loadTraffic(Void... params){
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			
			// The current time is captured before the calendar is moved to midnight, and it ends
			// both windows.
			final long currentTimeMillis = calendar.getTimeInMillis();
			
			calendar.set(year, month, day, 0, 0, 0);
			
			// Index 0 is today's window and index 1 is the billing cycle's; the loop below walks
			// them in that order.
			long[] trafficStartTime = new long[2];
			trafficStartTime[0] = calendar.getTimeInMillis(); // start time of today
			// The cycle window starts at what WLDateUtils.monthStart returns for the policy's
			// start day.
			trafficStartTime[1] = WLDateUtils.monthStart(cycleDay);
			
			long[] trafficEndTime = new long[2];
			trafficEndTime[0] = currentTimeMillis;
			trafficEndTime[1] = currentTimeMillis;
			
			NetworkStats networkMobile = null;
			NetworkStats networkWifi = null;
			
			for (int i = 0; i < 2; i++) {
				// Cleared each pass, so a failed query adds nothing instead of the last pass's stats.
				networkMobile = null;
				networkWifi = null;
				// If the mobile query throws, the WLAN query in the same pass is not made, and
				// both stay null for that window.
				try {
					networkMobile = statsHelper.getSummaryForAllUid(mobileTemplate,
							trafficStartTime[i], trafficEndTime[i], false);
					networkWifi = statsHelper.getSummaryForAllUid(wifiTemplate,
							trafficStartTime[i], trafficEndTime[i], false);
				} catch (RemoteException e) {}
				
				// Pass 0 fills the today sums and pass 1 fills the month sums.
				if (i == 0) {
					todayWifiBytes = sumTraffic(todayWifiBytes, networkWifi, i);
					todayMobileBytes = sumTraffic(todayMobileBytes, networkMobile, i);
				}else{
					monthWifiBytes = sumTraffic(monthWifiBytes, networkWifi, i);
					monthMobileBytes = sumTraffic(monthMobileBytes, networkMobile, i);
				}
			}
			
			return null;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on the worker thread, so the statistics queries stay off the main thread.
			return loadTraffic(params);
		}
		
		/**
		 * Copies the sums into the service fields before building the views, because both builders
		 * read those fields and not the task's. Type 0 redraws TrafficWidget and any other value
		 * redraws TrafficPackageWidget.
		 */
		protected void applyResult(Void result){
			todayWifiTraffic = todayWifiBytes;
			todayMobileTraffic = todayMobileBytes;
			monthWifiTraffic = monthWifiBytes;
			monthMobileTraffic = monthMobileBytes;
			if(mWidgetType == 0){
				updateTrafficWidget(mStartId);
			}else{
				updateTrafficPackageWidget(mStartId);
			}
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread, where the service fields are set and the widgets are
			// pushed.
			applyResult(result);
		}
	}
}
