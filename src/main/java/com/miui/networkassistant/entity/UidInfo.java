/*
 * Display data for one app uid: label, package, description and a cached icon.
 */
package com.miui.networkassistant.entity;

import android.graphics.drawable.Drawable;

public class UidInfo {
    public int mUid;
    public CharSequence mLabel;
    public CharSequence mPackageName;
    public CharSequence mDescription;
    public Drawable mIcon;
}
