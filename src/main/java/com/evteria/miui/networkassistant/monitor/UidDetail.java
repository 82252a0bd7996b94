/*
 * Holds the display data for one uid and decides which packages get their icon loaded only when it
 * is shown.
 */
package com.evteria.miui.networkassistant.monitor;

import android.graphics.drawable.Drawable;

public class UidDetail
{
    public CharSequence label;
    public CharSequence[] detailLabels;
    public CharSequence version;
    public Drawable icon;
    /**
     * 
     * This Icon will be Fetched when user need to see it
     */
    public boolean dynamicDrawable;
    
    private static String[] dynamicDrawablePkgs = {
        "com.android.calendar",
        "com.miui.weather2"
    };
    
    /**
     * Matches case-insensitively against the fixed list. A null name matches nothing and gives
     * false.
     */
    public static boolean isDynamicDrawable(String packageName)
    {
        boolean res = false;
        for (String pkgName : dynamicDrawablePkgs)
        {
            if (pkgName.equalsIgnoreCase(packageName))
            {
                res = true;
                break;
            }
        }
        return res;
    }
}
