/*
 * Small platform helpers: a provisioning check, region and carrier lookups by number, and two
 * calls that reach platform code by reflection or broadcast, each absorbing its failures.
 */
package com.evteria.miui.networkassistant.utils;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;

public class WLUtils {
	public static boolean deviceIsProvisioned(Context context) {
		if (context != null) { 
			// A missing setting reads as 0, meaning not provisioned; a null context also gives
			// false.
			return Settings.Global.getInt(context.getContentResolver(),
					"device_provisioned", 0) != 0;
		} else {
			return false;
		}
	}

	public static boolean isSpecialRegion(int provinceId) {
		boolean state = false;
		if ((10 == provinceId || 21 == provinceId || 22 == provinceId || 23 == provinceId)) {
			state = true;
		}
		return state;
	}
	
	public static String getCarrierTag(int operator) {
		String tag = null;
		// Codes 0 to 2 match the values getOperator returns, so its fallback 0 maps to the first
		// tag; any other code gives null.
		switch (operator) {
		case 0:
			tag = "CMCC";
			break;
		case 1:
			tag = "UNICOM";
			break;
		case 2:
			tag = "TELECOM";
			break;

		default:
			tag = null;
			break;
		}
		return tag;
	}
	
	public static void setDefaultExecutor(Executor executor) {
		try {
			Class<?> clazz = Class.forName("android.os.AsyncTask");
			Method method = clazz.getMethod("setDefaultExecutor", Executor.class);
			method.setAccessible(true);
			// AsyncTask.setDefaultExecutor is static; if it cannot be found or invoked, the
			// failure is ignored and nothing changes.
			method.invoke(null, executor);
		} catch(ClassNotFoundException e) {
		} catch(NoSuchMethodException e) {
		} catch(IllegalArgumentException e) {
		} catch(IllegalAccessException e) {
		} catch(InvocationTargetException e) {
		}
	}
	
	public static void notifySystemPolicyUpdate(Context context) {
		if (context == null) {
			return;
		}
		try {
			// Failures from sending are printed, not rethrown.
			Intent intent = new Intent("com.android.action.NETWORK_POLICY_UPDATE");
			context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private WLUtils() {
		super();
	}
}
