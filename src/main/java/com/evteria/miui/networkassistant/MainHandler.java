/*
 * Hands out one Handler bound to the main looper, so anything posted through it runs on the UI
 * thread; init must run before getInstance is used.
 */
package com.evteria.miui.networkassistant;

import android.content.Context;
import android.os.Handler;

/**
 * The app's Handler on the main looper.
 */
public class MainHandler extends Handler {
	private static MainHandler sInstance;

	private MainHandler(Context context) {
		super(context.getMainLooper());
	}

	public static void init(Context context) {
		if (sInstance == null) {
			sInstance = new MainHandler(context);
		}
	}

	/**
	 * Null until init has been called; later init calls keep the first instance.
	 */
	public static MainHandler getInstance() {
		return sInstance;
	}
}
