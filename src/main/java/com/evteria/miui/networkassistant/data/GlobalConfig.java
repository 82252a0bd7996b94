/*
 * Loads the preferences file once into a concurrent map, then serves every read and write from
 * that map. SaveNow is the only path back to disk, so changes not followed by it are lost when the
 * process ends. The typed getters parse the stored strings and fall back to the caller's default.
 */
package com.evteria.miui.networkassistant.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide string settings kept in SharedPreferences. Set and Remove change memory only;
 * SaveNow writes the whole set back.
 */
public class GlobalConfig {
	private volatile static GlobalConfig sInstance = null;

	/**
	 * Double-checked locking on the volatile field builds the single instance once; the
	 * application context is kept so no activity is held for the life of the process.
	 */
	public static GlobalConfig getInstance(Context context) {
		if (sInstance == null) {
			synchronized (GlobalConfig.class) {
				if (sInstance == null) {
					sInstance = new GlobalConfig(context.getApplicationContext());
				}
			}
		}
		return sInstance;
	}

	private final SharedPreferences prefs;
	private final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<String, String>(256);

	private GlobalConfig(Context context) {
		prefs = context.getSharedPreferences("global_config", Context.MODE_PRIVATE);
		// Every non-null stored value is turned into text with toString, so a value saved as an
		// int comes back as its text and SaveNow writes it back as a string.
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			if (entry.getValue() != null) {
				values.put(entry.getKey(), entry.getValue().toString());
			}
		}
	}

	/**
	 * Null when the key is not set.
	 */
	public String Get(String key) {
		return values.get(key);
	}

	public void Set(String key, String value) {
		values.put(key, value);
	}

	public void Remove(String key) {
		values.remove(key);
	}

	public synchronized void SaveNow() {
		// Clearing first makes the file an exact copy of the map, so keys dropped with Remove
		// vanish from disk too; commit writes before returning.
		SharedPreferences.Editor editor = prefs.edit().clear();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		editor.commit();
	}

	public int getInt(String key, int defaultValue) {
		try {
			// A missing key passes null to parseInt, which throws, so absent and non-numeric
			// values both give the default; for example "12a" gives defaultValue.
			return Integer.parseInt(values.get(key));
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	public long getLong(String key, long defaultValue) {
		try {
			return Long.parseLong(values.get(key));
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	/**
	 * Any stored value other than "true" (ignoring case) gives false, as in FirewallConfig.
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		String value = values.get(key);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}
}
