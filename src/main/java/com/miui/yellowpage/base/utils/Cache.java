/*
 * Stores and reads string responses through the yellow page content provider's cache table, keyed
 * by strings. The two navigation keys are SHA digests of their request URLs, computed once when
 * the class loads. saveYellowPageToCache parses a yellow page JSON string and inserts it through
 * YellowPageHandler only when its sid is non-empty.
 */
package com.miui.yellowpage.base.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import miui.provider.yellowpage.YellowPageContract;
import miui.provider.yellowpage.model.YellowPage;
import miui.provider.yellowpage.utils.YellowPageHandler;
import miui.util.CoderUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * To manage cache data.
 *
 */
public class Cache {

    public static final String NAVIGATION_DATA_CACHE_KEY = CoderUtils.encodeSHA(Host.getNavigationDataUrl());
    public static final String NAVIGATION_BANNER_DATA_CACHE_KEY = CoderUtils.encodeSHA(Host.getNavigationBannerDataUrl());

    /**
     * Returns the content column of the first matching row, or null when the query gives no cursor
     * or no row. The cursor is closed in finally, even if reading throws.
     */
    public static String get(Context context, String key) {
    	String content = null;
        Cursor c = context.getContentResolver().query(YellowPageContract.Cache.CONTENT_URI, 
        		new String[] { "content" }, 
        		"cache_key" + "=?", 
        		new String[] { key }, 
        		null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                	content = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        return content;
    }

    public static void put(Context context, String key, String content) {
    	// Null or empty content is never written, so a later get for that key still returns null.
    	if (TextUtils.isEmpty(content)) {
    		return;
    	}
    	ContentValues values = new ContentValues();
    	values.put("cache_key", key);
    	values.put("content", content);
    	// Only an insert is issued here; no update or delete runs for a key that is already
    	// present.
    	context.getContentResolver().insert(YellowPageContract.Cache.CONTENT_URI, values);
    }

    public static void saveYellowPageToCache(Context context, String content) {
    	if (TextUtils.isEmpty(content)) {
    		return;
    	}
        try {
            JSONObject json = new JSONObject(content);
            // getString throws JSONException when sid is absent, and the catch below only logs it,
            // so such content is dropped just like content with an empty sid.
            String id = json.getString("sid");
            if (!TextUtils.isEmpty(id)) {
                // The parsed object is turned back into a string for YellowPage.fromJson, which
                // parses it again.
                YellowPageHandler.insertYellowPage(context, YellowPage.fromJson(json.toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
