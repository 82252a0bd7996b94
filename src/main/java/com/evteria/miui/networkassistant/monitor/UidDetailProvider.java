/*
 * Builds and caches display details for uids in one shared instance. Every method touching the
 * uid-keyed cache is synchronized, so lookups, removals and clearing do not interleave.
 * getUidDetail answers from the cache when it can, builds a detail from the package manager only
 * when the caller allows blocking, and stores what it builds. getAppVersion supplies version text.
 */
package com.evteria.miui.networkassistant.monitor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.evteria.miui.networkassistant.R;

public class UidDetailProvider
{
    private final Context mContext;
    private final SparseArray<UidDetail> mUidDetailCache;

    private static volatile UidDetailProvider sUidDetailProvider;

    private Drawable mDefaultIcon;

    /**
     * Only the first caller's context matters, and its application context is the one kept.
     */
    public static UidDetailProvider getInstance(Context context)
    {
        if (sUidDetailProvider == null)
        {
            synchronized (UidDetailProvider.class)
            {
                if (sUidDetailProvider == null)
                {
                    sUidDetailProvider = new UidDetailProvider(context);
                }
            }
        }
        return sUidDetailProvider;
    }

    private UidDetailProvider(Context context)
    {
        mContext = context.getApplicationContext();
        mUidDetailCache = new SparseArray<UidDetail>(256);
    }

    public synchronized void clearCache()
    {
        mUidDetailCache.clear();
    }

    /**
     * Remove the cached detail for the given UID.
     */
    public synchronized void remove(int uid)
    {
        mUidDetailCache.remove(uid);
    }

    /**
     * Return best matching {@link UidDetail} for requested UID.
     */
    public synchronized UidDetail getUidDetail(int uid, boolean blocking, ApplicationInfo appInfo)
    {
        // When blocking is false, a cache miss returns null without any package lookup. appInfo is
        // optional and is used only for uid 1000 and for uids with a single package.
        final Resources res = mContext.getResources();
        final PackageManager pm = mContext.getPackageManager();
        // Loaded once, on the first call, and reused as the fallback icon for every detail built
        // afterwards.
        if (mDefaultIcon == null)
        {
            mDefaultIcon = pm.getDefaultActivityIcon();
        }

        UidDetail detail = null;

        switch (uid)
        {
        // system uid, shown with the kernel label
        case 1000:
            // Uid 1000 always yields a detail, even when not blocking. A version is added only
            // when the supplied appInfo is the package named android, either on creation or on a
            // later call if the version is still missing.
            detail = mUidDetailCache.get(uid);
            if (detail == null)
            {
                detail = new UidDetail();
                detail.label = res.getString(R.string.process_kernel_label);
                detail.icon = mDefaultIcon;
                if (appInfo != null && appInfo.packageName.equalsIgnoreCase("android"))
                {
                    detail.version = getAppVersion(mContext, appInfo);
                }
                mUidDetailCache.put(uid, detail);

            }
            else if (detail.version == null && appInfo != null
                    && appInfo.packageName.equalsIgnoreCase("android"))
            {
                detail.version = getAppVersion(mContext, appInfo);
            }
            break;
        default:
            UidDetail cached = mUidDetailCache.get(uid);
            if (cached != null)
            {
                detail = cached;
            }
            else
            {
                // A non-blocking miss is not cached, so a later blocking call still builds the
                // detail.
                if (!blocking)
                {
                    detail = null;
                }
                else
                {
                    detail = new UidDetail();
                    // The uid's name from the package manager is the starting label, and it is
                    // kept if the package lookups below fail.
                    detail.label = pm.getNameForUid(uid);
                    detail.icon = mDefaultIcon;

                    final String[] packageNames = pm.getPackagesForUid(uid);
                    final int length = packageNames != null ? packageNames.length : 0;

                    try
                    {
                        // With exactly one package, its label and icon replace the defaults. A
                        // supplied appInfo is used as is, without a lookup.
                        if (length == 1)
                        {
                            if (appInfo == null)
                            {
                                String packageName = packageNames[0];
                                appInfo = pm.getApplicationInfo(packageName, 0);
                            }
                            // Non-breaking spaces are stripped from every label.
                            detail.label = appInfo.loadLabel(pm).toString().replace("\u00a0", "");
                            if (UidDetail.isDynamicDrawable(appInfo.packageName))
                            {
                                detail.dynamicDrawable = true;
                            }
                            detail.icon = appInfo.loadIcon(pm);

                        }
                        else if (length > 1)
                        {
                            // When several packages share the uid, each package's label goes into
                            // detailLabels. The main label and icon come from a package that
                            // declares a shared-user label, and the last such package wins.
                            detail.detailLabels = new CharSequence[length];
                            for (int i = 0; i < length; i++)
                            {
                                String packageName = packageNames[i];
                                PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                                ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
                                detail.detailLabels[i] = info.loadLabel(pm).toString()
                                        .replace("\u00a0", "");

                                if (packageInfo.sharedUserLabel != 0)
                                {
                                    detail.label = pm.getText(packageName,
                                            packageInfo.sharedUserLabel,
                                            packageInfo.applicationInfo).toString()
                                            .replace("\u00a0", "");
                                    detail.icon = info.loadIcon(pm);
                                }
                            }
                        }
                    } catch (PackageManager.NameNotFoundException ex)
                    {
                        ex.printStackTrace();
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    // If the label is still empty, the uid number is used, so uid 10123 shows as
                    // 10123. The detail is cached even after a failed lookup.
                    if (TextUtils.isEmpty(detail.label))
                    {
                        detail.label = Integer.toString(uid);
                    }

                    mUidDetailCache.put(uid, detail);
                }
            }
        }
        return detail;
    }

    /**
     * Returns the package's versionName, or the unknown-version string when the package is not
     * found.
     */
    public static String getAppVersion(Context context, ApplicationInfo app)
    {
        String version = null;
        try
        {
            version = context.getPackageManager()
                    .getPackageInfo(app.packageName, 8768).versionName;
        } catch (PackageManager.NameNotFoundException ex)
        {
            version = context.getString(R.string.unknown_version);
        }
        return version;
    }
}
