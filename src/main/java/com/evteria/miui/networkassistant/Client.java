/*
 * Reads the app's own package versionName once through the PackageManager and keeps it in a static
 * field, so init must run before anything reads VERSION_NAME.
 */
package com.evteria.miui.networkassistant;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class Client {
	private Client() {
	}
	
	/**
	 * Stays null until init runs, and holds an empty string if the package lookup throws
	 * NameNotFoundException.
	 */
	public static String VERSION_NAME;
	
	public static void init(Context context) {
		VERSION_NAME = getVersionName(context);
	}
	
	private static String getVersionName(Context context) {
		PackageManager manager = context.getPackageManager();
		String version = "";
		
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		return version;
	}
}
