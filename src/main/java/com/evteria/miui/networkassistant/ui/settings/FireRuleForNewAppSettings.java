/*
 * Shows two switches, for mobile and Wi-Fi, holding the two new-app flags kept by NewAppNetRule,
 * and writes changes back to it. initData reads the current rule into both the working flags and a
 * cached copy. Switch changes update only the working flags, and saveConfig compares them with the
 * cache, calling setRule only if either differs.
 */
package com.evteria.miui.networkassistant.ui.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.monitor.NewAppNetRule;
import com.evteria.miui.networkassistant.utils.WLUiUtils;

public class FireRuleForNewAppSettings extends BasePreferences implements
		Preference.OnPreferenceChangeListener {


	private CheckBoxPreference mPrefMobile, mPrefWifi;

	private boolean mEnableMobile = true;
	private boolean mEnableWifi = true;

	/**
	 * Values as loaded by initData, kept only to detect whether the user changed anything.
	 */
	private boolean mCacheEnableMobile;
	private boolean mCacheEnableWifi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// saveConfig runs both here and in finish, so changes are pushed whether the screen is
		// paused or closed.
		saveConfig();
	}

	@Override
	public void finish() {
		super.finish();
		saveConfig();
	}

	private void saveConfig() {
		// Nothing is written when both flags match the values loaded by initData.
		if (mCacheEnableMobile != mEnableMobile
				|| mCacheEnableWifi != mEnableWifi) {
			NewAppNetRule.getInstance().setRule(
					FireRuleForNewAppSettings.this, mEnableMobile,
					mEnableWifi);
		}
	}

	@Override
	protected PreferenceScreen createPreferenceHierarchy() {
		PreferenceManager prefManager = getPreferenceManager();
		PreferenceScreen preferenceScreen = prefManager
				.createPreferenceScreen(this);
		mPrefMobile = WLUiUtils.createSwitch(this, this);
		mPrefMobile.setTitle(R.string.mobile_type);
		preferenceScreen.addPreference(mPrefMobile);
		// The starting state comes from the working flag, which is true unless initData has
		// replaced it.
		mPrefMobile.setChecked(mEnableMobile);

		mPrefWifi = WLUiUtils.createSwitch(this, this);
		mPrefWifi.setTitle(R.string.wifi_type);
		preferenceScreen.addPreference(mPrefWifi);
		mPrefWifi.setChecked(mEnableWifi);
		
		return preferenceScreen;
	}

	@Override
	protected void initData() {
		mEnableMobile = NewAppNetRule.getInstance().newAppMobileEnable();
		mCacheEnableMobile = mEnableMobile;
		mEnableWifi = NewAppNetRule.getInstance().newAppWifiEnable();
		mCacheEnableWifi = mEnableWifi;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Both preferences are switches, so newValue is cast to Boolean; returning true lets the
		// switch take the new state.
		if (preference == mPrefMobile) {
			mEnableMobile = (Boolean) newValue;
		} else if (preference == mPrefWifi) {
			mEnableWifi = (Boolean) newValue;
		}
		return true;
	}

}
