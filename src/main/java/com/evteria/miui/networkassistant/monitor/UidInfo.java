/*
 * Collects one uid's applications, its per-type byte counters and its mobile and wifi enable
 * flags. Label, icon and version are read through an attached UidDetail. Each counter array has
 * three slots, indexed by the same type value used when sorting. mUidDetail must be set before
 * getLabel, getIcon or getVersion is called.
 */
package com.evteria.miui.networkassistant.monitor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import miui.maml.util.AppIconsHelper;

public class UidInfo
{
    public int mUid;
    public UidDetail mUidDetail;
    
    public List<ApplicationInfo> mApplications;
    public boolean mIsSystemApp;
    
    public long mTxBytes[];
    public long mRxBytes[];
    public long mMobileTxBytes[];
    public long mMobileRxBytes[];
    
    public long mMobileForegroundBytes[];
    public long mMobileBackgroundBytes[];
    public long mWifiForegroundBytes[];
    public long mWifiBackgroundBytes[];
    
    public boolean mEnableMobile; 
    public boolean mEnableWifi;
    
    public UidInfo(int uid)
    {
        mUid = uid;
        mApplications = new ArrayList<ApplicationInfo>();
        // All counters start at zero in all three slots, and both mobile and wifi access start
        // enabled.
        mTxBytes = new long[3];
        mRxBytes = new long[3];
        mMobileTxBytes = new long[3];
        mMobileRxBytes = new long[3];
        mMobileForegroundBytes = new long[3];
        mMobileBackgroundBytes = new long[3];
        mWifiForegroundBytes = new long[3];
        mWifiBackgroundBytes = new long[3];
        
        mEnableMobile = true;
        mEnableWifi = true;
    }
    
    public void addApplication(ApplicationInfo app)
    {
        mApplications.add(app);
        // One system application is enough to mark the whole uid as system, and the flag is never
        // cleared.
        if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
        {
            mIsSystemApp = true;
        }
    }

    public String getLabel()
    {
        return mUidDetail.label.toString();
    }
    
    public Drawable getIcon(Context context)
    {
        // Icons of dynamic packages are reloaded on each call, replacing the stored icon.
        if (mUidDetail.dynamicDrawable)
        {
            fetchDynamicDrawable(context);
        }
        return mUidDetail.icon;
    }

    private void fetchDynamicDrawable(Context context)
    {
        PackageManager pm = context.getPackageManager();
        // Uses the uid's first package. If that lookup fails, the previous icon is kept.
        String[] packageNames = pm.getPackagesForUid(mUid) ;
        String packageName = packageNames[0];
        try
        {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            mUidDetail.icon = AppIconsHelper.getIconDrawable(context, appInfo, pm);
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }
    
    public String getVersion()
    {
        // Requires a version to have been set on the detail.
        return mUidDetail.version.toString();
    } 
}
