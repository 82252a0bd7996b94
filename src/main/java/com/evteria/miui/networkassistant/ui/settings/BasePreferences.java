/*
 * Base for settings screens built from a preference tree. onCreate loads the shared GlobalConfig,
 * screen density and an overseas flag. It then calls initData before createPreferenceHierarchy, so
 * a subclass can rely on its data when it builds the screen. The static helpers turn the policy
 * service's warning and limit byte values into a percentage and a monthly allowance, with
 * fallbacks to stored config.
 */
package com.evteria.miui.networkassistant.ui.settings;

import android.app.ActionBar;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.MenuItem;

import com.evteria.miui.networkassistant.data.GlobalConfig;
import com.evteria.miui.networkassistant.monitor.WLPolicyService;
import com.evteria.miui.networkassistant.utils.WLTelephonyUtils;

public abstract class BasePreferences extends PreferenceActivity{
		
		/**
		 * Static and so shared by every screen of this type in the process; both start at 0 and
		 * nothing here writes them.
		 */
		protected static long sThisMonthUsedTraffic = 0;
	    protected static long sThisMonthRealTraffic = 0;
		
		protected float mDensity;
	    protected GlobalConfig mGlobalConfig;
	    protected boolean mIsOverseas;
	   
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        mGlobalConfig = GlobalConfig.getInstance(getApplicationContext());
	        mDensity = getResources().getDisplayMetrics().density;
	        // True whenever the telephony helper does not report a China operator.
	        mIsOverseas = !WLTelephonyUtils.isChinaOperator(this);
	        initData();
	        setPreferenceScreen(createPreferenceHierarchy());
	        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE|ActionBar.DISPLAY_HOME_AS_UP);
	    }
	    
	    protected abstract void initData();
	    
	    protected abstract PreferenceScreen createPreferenceHierarchy();
	    
	    @Override
		public boolean onOptionsItemSelected(MenuItem item) {
	    	// The action bar home arrow, enabled in onCreate, closes the screen; other items go to
	    	// the default handling.
	    	switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
			}
		}

    /**
     * The tiny addend stops a quotient that lands just under a whole number from truncating one
     * too low, e.g. warn 800 of free 1000 gives 80.0001 and returns 80.
     */
    private static int calcWarnPercent(long free, long warn) {
        double percent = 100.0 * warn / free + 0.0001;
        return (int) percent;
    }

    /**
     * Returns the given fallback unless total is positive and the policy service has a warning
     * value other than -1; otherwise it returns warning bytes as a percentage of total.
     */
    public static int getWarningPercent(int warnning, long total) {
        int percent = warnning;
        if (total > 0) {
            long warn = WLPolicyService.getInstance().getWarningBytes();
            if (warn != -1) {
                if (total == 0) {
                    percent = warnning;
                } else {
                    percent = calcWarnPercent(total, warn);
                }
            }
        }
        return percent;
    }

    /**
     * A policy limit other than -1 is also saved under the key "<imsi>_free_traffic" and flushed
     * at once. Without one, that per-IMSI key is read instead. If still -1, the global
     * "free_traffic" value is used and copied to the per-IMSI key. Any result of 0 or below,
     * including a missing value, comes back as 0.
     */
    public static long getMonthFreeTraffic(String imsi, GlobalConfig globalConfig) {
        long limit = WLPolicyService.getInstance().getLimitBytes();
        StringBuilder builder = new StringBuilder(32);
        if (-1 == limit) {
            if (!TextUtils.isEmpty(imsi)) {
                builder.append(imsi).append('_').append("free_traffic");
                limit = globalConfig.getLong(builder.toString(), -1L);
            }
        } else {
            if (!TextUtils.isEmpty(imsi)) {
                builder.delete(0, builder.length());
                builder.append(imsi).append('_').append("free_traffic");
                globalConfig.Set(builder.toString(), limit + "");
                globalConfig.SaveNow();
            }
        }
        if (-1 == limit) {
            limit = globalConfig.getLong("free_traffic", -1L);
            if (-1 != limit && !TextUtils.isEmpty(imsi)) {
                builder.delete(0, builder.length());
                builder.append(imsi).append('_').append("free_traffic");
                globalConfig.Set(builder.toString(), limit + "");
                globalConfig.SaveNow();
            }
        }
        if (limit <= 0) {
            limit = 0;
        }
        return limit;
    }
	    
    
	}
