/*
 * Caches drawables loaded from resource IDs, so repeated requests for one ID return the same
 * Drawable object. init must run before getInstance, which returns null until then; release
 * empties the cache so later calls reload from resources.
 */
package com.evteria.miui.networkassistant.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.WeakHashMap;

public class DrawableCache {
	private static DrawableCache sInstance = null;
	private WeakHashMap<Integer, CachedDrawable> mBuff = new WeakHashMap<Integer, CachedDrawable>(20);
	
	public static void init() {
		sInstance = new DrawableCache();
	}
	
	public static DrawableCache getInstance() {
		return sInstance;
	}
	
	private DrawableCache() {
	}
	
	public Drawable loadByResId(Context context, int resID) {
		if (mBuff == null) {
			mBuff = new WeakHashMap<Integer, CachedDrawable>(20);
		}
		
		// A miss loads the drawable through the given context's resources and stores it under the
		// ID; a hit ignores the context.
		CachedDrawable rc = mBuff.get(resID);
		if (rc == null) {
			rc = new CachedDrawable();
			rc.resID = resID;
			rc.drawable = context.getResources().getDrawable(resID);
			mBuff.put(resID, rc);
		}
		
		return rc.drawable;
	}

	public void release() {
		mBuff.clear();
	}
	
	class CachedDrawable {
		int resID;
		Drawable drawable;
	}
}
