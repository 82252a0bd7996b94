/*
 * Reads display density and three dimension resources once, into a process-wide instance built by
 * init. getInstance returns null until init runs, and the values are never re-read, even if the
 * configuration changes later.
 */
package com.evteria.miui.networkassistant;

import android.content.Context;
import android.content.res.Resources;

public class UiMargin {
    private static UiMargin sInstance;

    private int mIconWidth;
    private int mTrafficMarkMinWidth;
    private int mTrafficMarkMaxWidth;
    private float mDensity;

    public static void init(Context context) {
        sInstance = new UiMargin(context);
    }

    public static UiMargin getInstance() {
        return sInstance;
    }

    public int iconWidth() {
        return mIconWidth;
    }

    public int trafficMarkMinWidth() {
        return mTrafficMarkMinWidth;
    }
    
    public int trafficMarkMaxWidth() {
        return mTrafficMarkMaxWidth;
    }

    public float density() {
        return mDensity;
    }

    private UiMargin(Context context) {
        Resources resources = context.getResources();
        mDensity = resources.getDisplayMetrics().density;
        // getDimensionPixelSize converts the resource to whole pixels, so a 48dp width at density
        // 2.0 yields 96.
        mIconWidth = resources.getDimensionPixelSize(R.dimen.icon_width);
        mTrafficMarkMinWidth = resources.getDimensionPixelSize(R.dimen.traffic_mark_min_width);
        mTrafficMarkMaxWidth= resources.getDimensionPixelSize(R.dimen.traffic_mark_max_width);
    }
}
