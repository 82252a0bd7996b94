/*
 * Builds the app-wide singletons once per process in onCreate and frees their caches under memory
 * pressure. sInstance is set first, so getInstance returns this object to any initialiser that
 * asks for it; before onCreate it returns null. Client.init and UiMargin.init here fill the
 * statics that Client.VERSION_NAME and UiMargin.getInstance later return.
 */
package com.evteria.miui.networkassistant;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import cn.com.wali.zft.plugin;

import com.evteria.miui.networkassistant.data.CustomAdjustConfig;
import com.evteria.miui.networkassistant.monitor.NewAppNetRule;
import com.evteria.miui.networkassistant.monitor.UidCache;
import com.evteria.miui.networkassistant.monitor.UidDetailProvider;
import com.evteria.miui.networkassistant.monitor.WLPolicyService;
import com.evteria.miui.networkassistant.utils.DrawableCache;
import com.evteria.miui.networkassistant.utils.WLNetworkController;
import com.evteria.miui.networkassistant.utils.WLUtils;

public class NetworkAssistantApplication extends Application {

    private static NetworkAssistantApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        CustomAdjustConfig.init(this);
        WLNetworkController.init(this);
        Client.init(getApplicationContext());
        DrawableCache.init();
        WLPolicyService.init(this);
        NewAppNetRule.init();
        // AsyncTask.THREAD_POOL_EXECUTOR exists only from API 13 onward, so older devices keep
        // WLUtils' existing default executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            WLUtils.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // The plugin receives the application context, the default shared preferences, the package
        // name and an app key string.
        plugin.Init(getApplicationContext(),
                      PreferenceManager.getDefaultSharedPreferences(this),
                      getPackageName(), "YOUR_PLUGIN_APP_KEY");

        MainHandler.init(this);
        UiMargin.init(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Releases the drawable cache, the UID cache and the UID detail cache, so later lookups
        // rebuild them on demand.
        DrawableCache.getInstance().release();
        UidCache.getInstance(this).release();
        UidDetailProvider.getInstance(this).clearCache();
    }

    public static NetworkAssistantApplication getInstance() {
        return sInstance;
    }
}
