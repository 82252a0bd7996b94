/*
 * Resolves package names to uids through the package manager and remembers the results in one
 * shared map. getUid answers from the map when it can, and otherwise queries and stores the uid.
 * release empties the map.
 */
package com.evteria.miui.networkassistant.monitor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.WeakHashMap;

public class UidCache
{
    private PackageManager mPkg;
    /**
     * Keys are held weakly, so an entry can vanish once its name string is no longer referenced
     * elsewhere, and the next lookup then queries again.
     */
    private WeakHashMap<String, Integer> mUidCache;
    
    private static volatile UidCache sInstance;
    
    public static UidCache getInstance(Context context)
    {
        if (sInstance == null)
        {
            synchronized (UidCache.class)
            {
                if (sInstance == null)
                {
                    sInstance = new UidCache(context);
                }
            }
        }
        return sInstance;
    }
    
    public int getUid(String pkgName)
    {
        int uid = 0;
        Integer uidObj = mUidCache.get(pkgName);
        if (uidObj == null)
        {
            // -1 is returned for an unknown package and is not stored, so each later call for that
            // package queries again.
            uid = -1;
            try
            {
                ApplicationInfo app = mPkg.getApplicationInfo(pkgName, 0);
                if (app != null)
                {
                    uid = app.uid;
                    mUidCache.put(pkgName, uid);
                }
            } catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            uid = uidObj.intValue();
        }
        return uid;
    }
    
    public void release()
    {
        if (mUidCache != null)
        {
            mUidCache.clear();
        }
    }
    
    private UidCache(Context context)
    {
        mPkg = context.getPackageManager();
        mUidCache = new WeakHashMap<String, Integer>(256);
    }
}
