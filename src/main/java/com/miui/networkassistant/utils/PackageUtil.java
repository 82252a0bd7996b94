/*
 * Looks up an installed package by name through PackageManager to get its icon or its uid. An
 * unknown package is only logged, giving a null icon or a uid of -1.
 */
package com.miui.networkassistant.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import miui.maml.util.AppIconsHelper;

public class PackageUtil {
    public static Drawable getIconByPackageName(Context context, String pkgName) {
        Drawable appIcon = null;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(pkgName, 0);
            // The AppIconsHelper drawable is tried first; the application's own icon is used only
            // when that returns null.
            appIcon = AppIconsHelper.getIconDrawable(context, applicationInfo, pm);
            if (appIcon == null) {
                // fall back to the application's own icon
                appIcon = applicationInfo.loadIcon(pm);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appIcon;
    }

    public static int getUidByPackageName(Context context, String pkgName) {
        // Stays -1 when the package is not found, so callers can test for -1 instead of catching
        // an exception.
        int result = -1;
        ApplicationInfo applicationInfo = null;
        PackageManager pm = context.getPackageManager();
        try {
            applicationInfo = pm.getApplicationInfo(pkgName, 0);
            result = applicationInfo.uid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }
}
