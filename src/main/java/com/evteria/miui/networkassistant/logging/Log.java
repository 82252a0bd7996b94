/*
 * Thin static wrappers over android.util.Log, so app code can log without naming a tag each time.
 */
package com.evteria.miui.networkassistant.logging;

/**
 * The app's log calls, handed to android.util.Log; the one-argument forms use the app's tag.
 */
public class Log {
	/**
	 * The tag used by the one-argument d and e.
	 */
	private static final String TAG = "NetworkAssistant";

	private Log() {
	}

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}
}
