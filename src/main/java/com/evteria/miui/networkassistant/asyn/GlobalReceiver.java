/*
 * Turns one broadcast action into the start of a DAsynAlarmEntry run and does nothing else.
 */
package com.evteria.miui.networkassistant.asyn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evteria.miui.networkassistant.dasyn.DAsynAlarmEntry;

/**
 * Receives the daily alarm that AutoAsyncManager sets and starts an automatic (not manual)
 * correction run; DAsynAlarmEntry lets such a run through once a day.
 */
public class GlobalReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The constant comes first so a null action simply fails the match; any other action
		// delivered here is ignored.
		if ("action_auto_asyn_alarm".equals(intent.getAction())) {
			new DAsynAlarmEntry(context, false, false, null).start();
		}
	}
}
