/*
 * Settings screen for mobile data that builds a preference tree for the traffic plan, traffic
 * adjustment, connection switches, status bar options and the version. It writes the user's
 * choices to WLPolicyService, the global config and Settings.System. Per-SIM values use keys made
 * of the active subscriber id, an underscore and a base name, and fall back to the bare base name
 * when the id is empty. Switch changes arrive in onPreferenceChange and are held in fields. The
 * background and over-limit choices are applied only by saveConfig on pause or finish, while
 * status bar values are written at once. Plan values are loaded in initData and reloaded when the
 * traffic settings activity returns with request code 256.
 */
package com.evteria.miui.networkassistant.ui.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import cn.com.wali.zft.plugin;

import com.miui.networkassistant.monitor.control.NetworkControlService;
import com.evteria.miui.networkassistant.Client;
import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.dasyn.InitAutoCarrierTask;
import com.evteria.miui.networkassistant.monitor.TrafficService;
import com.evteria.miui.networkassistant.monitor.WLPolicyService;
import com.evteria.miui.networkassistant.utils.WLDateUtils;
import com.evteria.miui.networkassistant.utils.WLTelephonyUtils;
import com.evteria.miui.networkassistant.utils.WLTextUtils;
import com.evteria.miui.networkassistant.utils.WLUiUtils;
import com.evteria.miui.networkassistant.utils.WLUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TreeMap;

public class SettingPreferences extends BasePreferences implements DialogInterface.OnClickListener,
        Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private PreferenceScreen mTrafficSettings;
    private PreferenceScreen mAdjustTraffic;
    private Preference mCurrentPref;
    /**
     * Pending background-data choice. True means background data is allowed, which is the inverse
     * of the policy service's restrict flag.
     */
    private boolean mEnableBackConnect;
    /**
     * Pending choice to cut data when the allowance is used up. It is stored per subscriber id by
     * saveConfig.
     */
    private boolean mExceedLimitDisconnect;
    /**
     * The lookup maps below are filled lazily by updateAdjustSummary and dropped in onDestroy, so
     * a later update loads them again.
     */
    private TreeMap<Integer, String> mProvinces;
    private TreeMap<Integer, String> mCities;
    private boolean mChsLang;
    private LinkedHashMap<String, String> mCarriers;
    private LinkedHashMap<String, String> mCmccBrands;
    private LinkedHashMap<String, String> mUnicomBrands;
    /**
     * Set by popTrafficSettings when no allowance exists yet, so that a successful return shows
     * the hint and the adjust dialog.
     */
    private boolean mNeedPopup;
    /**
     * Interval in milliseconds. The default is 1000 << 2 = 4000, and the summary shows it in
     * seconds.
     */
    private int mNetworkSpeedUpdateIntervals;
    private ListPreference mPrefNetworkSpeedUpdateIntervals;
    private String mImsi;
    /**
     * Stored as 1 or 0, matching the Settings.System value.
     */
    private int mDisplayNotifyInBar;
    private boolean mMonitorRunningApp;

    /**
     * Static, so it is shared by every instance. It stays null until setTrafficService is called
     * and is cleared again when any instance is destroyed.
     */
    private static TrafficService sTrafficService;
    private PreferenceScreen mVersionPref;
    private int mBarShowNetworkSpeed;
    private int mMonthStartDay;
    /**
     * Monthly allowance in bytes. A positive value counts as a set plan in the summaries.
     */
    private long mMonthFreeTraffic;
    /**
     * Percent of the allowance at which the warning fires. It is 95 unless getWarningPercent
     * returns another value.
     */
    private int mWarningPercent;

    /**
     * Stores the service for all instances. Each reader of this field checks it for null and falls
     * back to the stored monthly usage.
     */
    public static void setTrafficService(TrafficService trafficService) {
        sTrafficService = trafficService;
    }

    /**
     * Compares each pending choice with its stored value and writes only the ones that differ. It
     * then calls savePolicy every time. It runs from both onPause and finish, so closing the page
     * can run it twice.
     */
    private void saveConfig() {
        // The policy keeps a restrict flag, so it is inverted here to compare it with
        // mEnableBackConnect.
        boolean currentBackConnect = !WLPolicyService.getInstance().getRestrictBackground();
        if (mEnableBackConnect != currentBackConnect) {
            WLPolicyService.getInstance().setRestrictBackground(!mEnableBackConnect);
        }

        boolean changed = false;

        // Builds the per-SIM key, for example id 12345 gives "12345_exce_limi_disc". A missing
        // value reads as true.
        StringBuilder sb = new StringBuilder(32);
        boolean hasImsi = !TextUtils.isEmpty(mImsi);
        boolean currentExceedLimitDisconnect;
        if (hasImsi) {
            sb.append(mImsi);
            sb.append('_');
            sb.append("exce_limi_disc");
            String exceedLimitOption = mGlobalConfig.Get(sb.toString());
            if (null != exceedLimitOption) {
                currentExceedLimitDisconnect = mGlobalConfig.getBoolean(sb.toString(), true);
            } else {
                currentExceedLimitDisconnect = mGlobalConfig.getBoolean(sb.toString(), true);
            }
        } else {
            currentExceedLimitDisconnect = mGlobalConfig.getBoolean("exce_limi_disc", true);
        }
        if (mExceedLimitDisconnect != currentExceedLimitDisconnect) {
            changed = true;
            if (hasImsi) {
                // The builder is cleared and filled again so the write uses the same per-SIM key
                // as the read above.
                sb.delete(0, sb.length());
                sb.append(mImsi);
                sb.append('_');
                sb.append("exce_limi_disc");
                mGlobalConfig.Set(sb.toString(), "" + mExceedLimitDisconnect);
            } else {
                mGlobalConfig.Set("exce_limi_disc", "" + mExceedLimitDisconnect);
            }
        }

        // Saves only on change, although savePolicy also calls SaveNow.
        if (changed)
            mGlobalConfig.SaveNow();

        savePolicy();
    }

    /**
     * Pushes the cycle day, the limit and the warning bytes to the policy service, where a limit
     * of -1 means no limit. It then stores the allowance under the per-SIM or global free_traffic
     * key. For example, an allowance of 1,000,000,000 bytes at 95 gives a warning of 950,000,000
     * bytes. With over-limit disconnect off, the limit becomes -1, but that warning is still set.
     */
    private void savePolicy() {
        long warningBytes;
        long limitBytes;
        // With no allowance, the warning already held by the policy service is kept.
        if (0 == mMonthFreeTraffic) {
            limitBytes = -1L;
            warningBytes = WLPolicyService.getInstance().getWarningBytes();
        } else {
            limitBytes = mMonthFreeTraffic;
            warningBytes = mMonthFreeTraffic * mWarningPercent / 100;
        }

        if (mExceedLimitDisconnect) {
            WLPolicyService.getInstance().setPolicy(mMonthStartDay, limitBytes, warningBytes);
        } else {
            WLPolicyService.getInstance().setPolicy(mMonthStartDay, -1L, warningBytes);
        }
        // Tells the system that the policy has changed, after setPolicy has run.
        WLUtils.notifySystemPolicyUpdate(this);

        if (!TextUtils.isEmpty(mImsi)) {
            StringBuilder sb = new StringBuilder(32);
            sb.append(mImsi);
            sb.append('_');
            sb.append("free_traffic");
            mGlobalConfig.Set(sb.toString(), "" + mMonthFreeTraffic);
        } else {
            mGlobalConfig.Set("free_traffic", "" + mMonthFreeTraffic);
        }
        mGlobalConfig.SaveNow();
    }

    /**
     * Refreshes the summaries after a child activity may have changed the config. The adjust
     * summary is updated only outside overseas mode, matching createPreferenceHierarchy.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!mIsOverseas)
            updateAdjustSummary();
        updateTrafficSummary();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static service reference is shared with other instances and is cleared here.
        // Every reader checks it for null before use.
        sTrafficService = null;
        // Setting the maps to null makes updateAdjustSummary load them again on its next run.
        if (mProvinces != null) {
            mProvinces.clear();
            mProvinces = null;
        }
        if (mCities != null) {
            mCities.clear();
            mCities = null;
        }
        if (mCarriers != null) {
            mCarriers.clear();
            mCarriers = null;
        }
        if (mCmccBrands != null) {
            mCmccBrands.clear();
            mCmccBrands = null;
        }
        if (mUnicomBrands != null) {
            mUnicomBrands.clear();
            mUnicomBrands = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Applies the pending switch choices whenever the page leaves the foreground.
        saveConfig();
    }

    @Override
    public void finish() {
        // Saves before the base finish runs. onPause will then save a second time.
        saveConfig();
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mChsLang is true only for the exact Locale.CHINA and selects the language of the plugin
        // maps.
        Locale locale = getResources().getConfiguration().locale;
        mChsLang = locale.equals(Locale.CHINA);
        mImsi = WLTelephonyUtils.getActiveSubscriberId(this);
        // mImsi and mChsLang are set before the base onCreate. mPrefNetworkSpeedUpdateIntervals
        // must exist once it returns, or the next line fails.
        super.onCreate(savedInstanceState);
        // Keeps the interval list enabled only while the network speed switch is checked.
        mPrefNetworkSpeedUpdateIntervals.setDependency("status_bar_show_network_speed");
    }

    /**
     * Builds the preference tree in display order: traffic plan, adjust, a connect category with
     * two switches, a status bar category with three switches and the interval list, then the
     * version. Each switch starts from its own store: the policy service, the global config or
     * Settings.System.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected PreferenceScreen createPreferenceHierarchy() {
        PreferenceManager preferenceManager = getPreferenceManager();

        PreferenceScreen root = preferenceManager.createPreferenceScreen(this);
        {
            mTrafficSettings = preferenceManager.createPreferenceScreen(this);
            mTrafficSettings.setTitle(R.string.pref_traffic_settings);
            mTrafficSettings.setOnPreferenceClickListener(this);
            root.addPreference(mTrafficSettings);
            // Needs mTrafficSettings, which is set just above, and the plan fields.
            updateTrafficSummary();

            mAdjustTraffic = preferenceManager.createPreferenceScreen(this);
            // A click goes to onPreferenceClick, which works out this cycle's figures and then
            // opens the manual adjust dialog overseas, or AdjustTrafficPage otherwise.
            mAdjustTraffic.setOnPreferenceClickListener(this);
            if (mIsOverseas) {
                mAdjustTraffic.setTitle(R.string.overseas_menu_traffic_adjust);
            } else {
                mAdjustTraffic.setTitle(R.string.pref_traffic_adjust_title);
                // Called only after mAdjustTraffic exists, because it sets that screen's summary.
                updateAdjustSummary();
            }
            root.addPreference(mAdjustTraffic);

            PreferenceCategory connectSettings = new PreferenceCategory(this);
            connectSettings.setTitle(R.string.pref_connect_settings_title);
            root.addPreference(connectSettings);

            {
                // exceed limit.
                CheckBoxPreference pref = WLUiUtils.createSwitch(this, this);
                // The key is what onPreferenceChange uses to route this switch.
                pref.setKey("exce_limi_disc");
                pref.setTitle(R.string.pref_connect_settings_exceed_limit);
                pref.setSummary(R.string.pref_connect_settings_exceed_limit_hint);
                connectSettings.addPreference(pref);

                // Reads the same keys as saveConfig, with true as the default, so both compare
                // against the same stored value.
                if (TextUtils.isEmpty(mImsi)) {
                    mExceedLimitDisconnect = mGlobalConfig.getBoolean("exce_limi_disc", true);
                } else {
                    StringBuilder sb = new StringBuilder(32);
                    sb.append(mImsi);
                    sb.append('_');
                    sb.append("exce_limi_disc");
                    String exceedLimitOption = mGlobalConfig.Get(sb.toString());
                    if (null != exceedLimitOption) {
                        mExceedLimitDisconnect = mGlobalConfig.getBoolean(sb.toString(), true);
                    } else {
                        mExceedLimitDisconnect = mGlobalConfig.getBoolean(sb.toString(), true);
                    }
                }
                pref.setChecked(mExceedLimitDisconnect);
            }

            {
                // enable background connect.
                CheckBoxPreference pref = WLUiUtils.createSwitch(this, this);
                pref.setKey("bk_connect");
                pref.setTitle(R.string.pref_connect_settings_enable_backgroung);
                pref.setSummary(R.string.pref_connect_settings_enable_backgroung_hint);

                connectSettings.addPreference(pref);

                // The policy's restrict flag is inverted so the switch shows whether background
                // data is allowed.
                mEnableBackConnect = !WLPolicyService.getInstance().getRestrictBackground();
                pref.setChecked(mEnableBackConnect);
            }

            PreferenceCategory statusBarSettings = new PreferenceCategory(this);
            statusBarSettings.setTitle(R.string.pref_network_status_bar);
            root.addPreference(statusBarSettings);
            {
                final CheckBoxPreference pref = WLUiUtils.createSwitch(this, this);
                pref.setKey("status_bar_show_network_assistant");
                pref.setTitle(R.string.pref_connect_settings_notify_in_statusbar);
                statusBarSettings.addPreference(pref);

                // Missing values default to on for this switch and to off for the speed switch
                // below.
                mDisplayNotifyInBar = Settings.System.getInt(getContentResolver(),
                        "status_bar_show_network_assistant", 1);
                pref.setChecked(1 == mDisplayNotifyInBar);
            }
            {
                final CheckBoxPreference pref = WLUiUtils.createSwitch(this, this);
                pref.setKey("monitor_running_app");
                pref.setTitle(R.string.pref_connect_settings_monitor_running_app);
                pref.setSummary(R.string.pref_connect_settings_monitor_running_app_summary);
                statusBarSettings.addPreference(pref);

                // Defaults to off. onPreferenceChange starts or stops NetworkControlService from
                // this flag.
                mMonitorRunningApp = mGlobalConfig.getBoolean("monitor_running_app", false);
                pref.setChecked(mMonitorRunningApp);
            }
            {
                final CheckBoxPreference pref = WLUiUtils.createSwitch(this, this);
                pref.setKey("status_bar_show_network_speed");
                pref.setTitle(R.string.pref_network_speed_settings);
                statusBarSettings.addPreference(pref);

                mBarShowNetworkSpeed = Settings.System.getInt(getContentResolver(),
                        "status_bar_show_network_speed", 0);
                pref.setChecked(1 == mBarShowNetworkSpeed);
            }
            {
                final String STATUS_BAR_NETWORK_SPEED_INTERVAL = "status_bar_network_speed_interval";
                mPrefNetworkSpeedUpdateIntervals = new ListPreference(this);
                mPrefNetworkSpeedUpdateIntervals.setKey(STATUS_BAR_NETWORK_SPEED_INTERVAL);
                // Not persisted by the preference itself, because the value lives in
                // Settings.System and is pushed in with setValue.
                mPrefNetworkSpeedUpdateIntervals.setPersistent(false);
                mPrefNetworkSpeedUpdateIntervals.setTitle(R.string.pref_network_speed_internal_title);
                mPrefNetworkSpeedUpdateIntervals.setDialogTitle(R.string.pref_network_speed_internal_title);
                mPrefNetworkSpeedUpdateIntervals.setEntries(R.array.network_speed_update_internals);
                mPrefNetworkSpeedUpdateIntervals.setEntryValues(R.array.network_speed_update_internal_values);
                mPrefNetworkSpeedUpdateIntervals.setOnPreferenceChangeListener(this);
                statusBarSettings.addPreference(mPrefNetworkSpeedUpdateIntervals);

                mNetworkSpeedUpdateIntervals = Settings.System.getInt(getContentResolver(),
                        STATUS_BAR_NETWORK_SPEED_INTERVAL, 1000 << 2);
                // The value is passed as a string so it can match one of the entry value strings
                // of the list.
                mPrefNetworkSpeedUpdateIntervals.setValue("" + mNetworkSpeedUpdateIntervals);
                updateNetworkSpeedIntervalSummary();
            }

            mVersionPref = preferenceManager.createPreferenceScreen(this);
            mVersionPref.setPersistent(false);
            mVersionPref.setTitle(R.string.about);
            // The summary joins the version label with Client.VERSION_NAME.
            mVersionPref.setSummary(getString(R.string.version_label) + Client.VERSION_NAME);
            root.addPreference(mVersionPref);
        }

        return root;
    }

    /**
     * Integer division gives whole seconds, so 4000 shows as 4 and 1500 shows as 1.
     */
    private void updateNetworkSpeedIntervalSummary() {
        mPrefNetworkSpeedUpdateIntervals.setSummary(getString(
                R.string.pref_netwotk_speed_internal_summary, mNetworkSpeedUpdateIntervals / 1000));
    }

    /**
     * Finds the province, city, carrier and brand for the adjust summary. It reads per-SIM keys
     * first and falls back to the global keys when no province is found. A missing city in a
     * special region is set to the province id. A missing carrier tag is derived from the stored
     * carrier id. Any such repair is saved and starts InitAutoCarrierTask.
     */
    private void updateAdjustSummary() {
        int provId = -1;
        int cityId = -1;
        int carrierId = -1;
        String brandTag = null;
        String carrierTag = null;

        boolean commit = false;
        // An id that is empty or only spaces skips the per-SIM keys.
        if ((mImsi != null) && (mImsi.trim().length() > 0)) {
            StringBuilder sb = new StringBuilder(32);
            sb.append(mImsi);
            sb.append('_');
            sb.append("prov_id");
            provId = mGlobalConfig.getInt(sb.toString(), -1);
            sb.delete(0, sb.length());
            sb.append(mImsi);
            sb.append('_');
            sb.append("city_id");
            cityId = mGlobalConfig.getInt(sb.toString(), -1);
            if (-1 != provId) {
                if (-1 == cityId) {
                    if (WLUtils.isSpecialRegion(provId)) {
                        cityId = provId;
                        // The builder still holds "<id>_city_id" here, so the repaired city goes
                        // to the per-SIM key.
                        mGlobalConfig.Set(sb.toString(), "" + cityId);
                        commit = true;
                    }
                }
            }

            sb.delete(0, sb.length());
            sb.append(mImsi);
            sb.append('_');
            sb.append("carrier_TAG");
            carrierTag = mGlobalConfig.Get(sb.toString());
            if (null == carrierTag && -1 != provId) {
                // Keeps the tag key before the builder is reused for the carrier_id key.
                String key = sb.toString();

                sb.delete(0, sb.length());
                sb.append(mImsi);
                sb.append('_');
                sb.append("carrier_id");
                // carrierId stays -1 unless the tag was missing, so a stored tag decides the
                // carrier.
                carrierId = mGlobalConfig.getInt(sb.toString(), -1);

                if (-1 != carrierId) {
                    carrierTag = WLUtils.getCarrierTag(carrierId);
                    mGlobalConfig.Set(key, carrierTag);
                    commit = true;
                }
            }

            sb.delete(0, sb.length());
            sb.append(mImsi);
            sb.append('_');
            sb.append("brand_id");
            brandTag = mGlobalConfig.Get(sb.toString());
        }

        // Runs when there is no id or no per-SIM province. It replaces the city, the carrier and
        // the brand with the global values.
        if (-1 == provId) {
            provId = mGlobalConfig.getInt("prov_id", -1);
            cityId = mGlobalConfig.getInt("city_id", -1);
            if (-1 != provId) {
                if (-1 == cityId) {
                    if (WLUtils.isSpecialRegion(provId)) {
                        cityId = provId;
                        mGlobalConfig.Set("city_id", "" + cityId);
                        commit = true;
                    }
                }
            }
            carrierTag = mGlobalConfig.Get("carrier_TAG");
            if (null == carrierTag && -1 != provId) {
                carrierId = mGlobalConfig.getInt("carrier_id", -1);
                if (-1 != carrierId) {
                    carrierTag = WLUtils.getCarrierTag(carrierId);
                    commit = true;
                    mGlobalConfig.Set("carrier_TAG", carrierTag);
                }
            }

            brandTag = mGlobalConfig.Get("brand_id");
        }

        if (commit) {
            mGlobalConfig.SaveNow();
            // Runs only when a city or carrier tag was filled in above.
            new InitAutoCarrierTask().execute(getApplicationContext());
        }

        if (mProvinces == null) {
            mProvinces = plugin.getprovincesmap(mChsLang);
        }

        // Cities are loaded again on every call because the province may have changed since the
        // last one.
        if (-1 != provId) {
            mCities = plugin.getcitiesmap(provId);
        }

        if (mCarriers == null) {
            mCarriers = plugin.getcarriesmap(mChsLang);
        }

        // Needs both a province and a city. For example, with no tag but a stored carrier_id of 1,
        // the tag comes from getCarrierTag(1), and carrierId == 1 picks the UNICOM branch.
        if ((-1 != provId) && (-1 != cityId)) {
            // carrier id 0 is CMCC, 1 is UNICOM
            if ("CMCC".equals(carrierTag) || carrierId == 0) {
                if (mCmccBrands == null) {
                    mCmccBrands = plugin.getbrandsmap("CMCC", mChsLang);
                }
                mAdjustTraffic.setSummary(getString(
                        R.string.carrier_cmcc,
                        mProvinces.get(provId),
                        mCities.get(cityId),
                        mCarriers.get("CMCC"),
                        mCmccBrands.get(brandTag)));
            } else if ("UNICOM".equals(carrierTag) || carrierId == 1) {
                if (mUnicomBrands == null) {
                    mUnicomBrands = plugin.getbrandsmap("UNICOM", mChsLang);
                }
                mAdjustTraffic.setSummary(getString(
                        R.string.carrier_cmcc,
                        mProvinces.get(provId),
                        mCities.get(cityId),
                        mCarriers.get("UNICOM"),
                        mUnicomBrands.get(brandTag)));
            } else {
                // Any other carrier gets a summary without a brand, using the TELECOM carrier
                // name.
                mAdjustTraffic.setSummary(getString(
                        R.string.carrier_none_cmcc,
                        mProvinces.get(provId),
                        mCities.get(cityId),
                        mCarriers.get("TELECOM")));
            }
        } else {
            // Without a province or city, a generic hint is shown instead.
            mAdjustTraffic.setSummary(R.string.settings_page_adjust_summary_no_carrier);
        }
    }

    /**
     * With an allowance, shows the allowance, the warning bytes from the same percent math as
     * savePolicy, and the start day. Otherwise it shows only the start day.
     */
    private void updateTrafficSummary() {
        if (mMonthFreeTraffic > 0) {
            mTrafficSettings.setSummary(getString(R.string.settings_page_traffic_summary,
                    WLTextUtils.formatBytes(mMonthFreeTraffic),
                    WLTextUtils.formatBytes(mMonthFreeTraffic * mWarningPercent / 100), mMonthStartDay));
        } else {
            mTrafficSettings.setSummary(getString(
                    R.string.settings_page_traffic_summary_no_settings, mMonthStartDay));
        }
    }

    @Override
    protected void initData() {
        // Reads the allowance for the active subscriber id and the cycle day from the policy
        // service. The percent is looked up only when an allowance exists.
        mMonthFreeTraffic = BasePreferences.getMonthFreeTraffic(mImsi, mGlobalConfig);
        mMonthStartDay = WLPolicyService.getInstance().getCycleDay();
        mWarningPercent = 95;
        if (mMonthFreeTraffic > 0) {
            mWarningPercent = BasePreferences.getWarningPercent(95, mMonthFreeTraffic);
        }
    }

    /**
     * Returning false rejects the change and leaves the checkbox as it was. Only turning
     * background data off does that, because a warning dialog must confirm it first. The
     * over-limit choice is only recorded here and applied in saveConfig. The running-app flag is
     * set in the config here and written out by the SaveNow in savePolicy.
     */
    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        boolean needWarning = false;
        String key = pref.getKey();

        if ("bk_connect".equals(key)) {
            // Only the change from on to off warns. mCurrentPref lets onClick find the switch
            // afterwards.
            if (mEnableBackConnect && !(Boolean) newValue) {
                mCurrentPref = pref;
                needWarning = true;
                WLUiUtils.showCloseBkInternetWarningDlg(this, this);
            } else {
                mEnableBackConnect = (Boolean) newValue;
            }

        } else if ("exce_limi_disc".equals(key)) {
            mExceedLimitDisconnect = (Boolean) newValue;
        } else if ("status_bar_show_network_assistant".equals(key)) {
            int newStatusValue = ((Boolean) newValue ? 1 : 0);
            if (mDisplayNotifyInBar != newStatusValue) {
                mDisplayNotifyInBar = newStatusValue;
                Settings.System.putInt(getContentResolver(),
                        "status_bar_show_network_assistant", mDisplayNotifyInBar);
            }
        } else if ("monitor_running_app".equals(key)) {
            Boolean enable = (Boolean) newValue;
            // The Boolean is unboxed to compare with the field, so a repeated value does not
            // restart the service.
            if (enable != mMonitorRunningApp) {
                mMonitorRunningApp = enable;
                Intent intent = new Intent(this, NetworkControlService.class);
                if (mMonitorRunningApp) {
                    startService(intent);
                } else {
                    stopService(intent);
                }
                mGlobalConfig.Set("monitor_running_app", String.valueOf(mMonitorRunningApp));
            }
        } else if ("status_bar_show_network_speed".equals(key)) {
            int newStatusValue = ((Boolean) newValue ? 1 : 0);
            if (mBarShowNetworkSpeed != newStatusValue) {
                mBarShowNetworkSpeed = newStatusValue;
                Settings.System.putInt(getContentResolver(),
                        "status_bar_show_network_speed", mBarShowNetworkSpeed);
            }
        } else if (mPrefNetworkSpeedUpdateIntervals == pref) {
            // Entry values are strings of milliseconds.
            int newUpdateIntervals = Integer.parseInt((String) newValue);
            if (mNetworkSpeedUpdateIntervals != newUpdateIntervals) {
                mNetworkSpeedUpdateIntervals = newUpdateIntervals;
                Settings.System.putInt(getContentResolver(), "status_bar_network_speed_interval",
                        mNetworkSpeedUpdateIntervals);
                updateNetworkSpeedIntervalSummary();
            }
        }
        return !needWarning;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 256 is the request code used by popTrafficSettings. Other results fall through to the
        // base class.
        if (256 == requestCode) {
            if (RESULT_OK == resultCode) {
                mMonthFreeTraffic = BasePreferences.getMonthFreeTraffic(mImsi, mGlobalConfig);
                mMonthStartDay = WLPolicyService.getInstance().getCycleDay();
                // The previous percent is passed as the default.
                mWarningPercent = BasePreferences.getWarningPercent(mWarningPercent, mMonthFreeTraffic);

                // Only when no allowance existed before the settings page opened.
                if (mNeedPopup) {
                    Toast.makeText(this, R.string.finish_traffic_settings_hint, Toast.LENGTH_LONG).show();
                    if (WLTelephonyUtils.isChinaOperator(this)) {
                        long thisMonthUsedTraffic = null != sTrafficService ? sTrafficService.getMobileUsedBytes() : -1;
                        // -1 means the service is absent or has no reading. The last stored
                        // monthly usage is used instead, or 0.
                        if (-1 == thisMonthUsedTraffic) {
                            thisMonthUsedTraffic = mGlobalConfig.getLong(
                                    "this_month_used_traffic", 0);
                        }
                        // Any button of this dialog leads to popAdjustTraffic through
                        // mNotifySettingsListener.
                        WLUiUtils.popupAdjustTrafficHintDlg(this,
                                mNotifySettingsListener, thisMonthUsedTraffic);
                    }
                }
                // The adjust summary is refreshed by onResume.
                updateTrafficSummary();
            }
        }
    }

    /**
     * Handles the background warning dialog. A positive answer on bk_connect clears the field and
     * unchecks the switch by hand, since onPreferenceChange refused the change. Other buttons
     * leave the switch on.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        String key = mCurrentPref.getKey();
        if ((DialogInterface.BUTTON_POSITIVE == which) && "bk_connect".equals(key)) {
            mEnableBackConnect = false;
            ((CheckBoxPreference) mCurrentPref).setChecked(mEnableBackConnect);
        }
    }

    /**
     * Ignores which button was pressed and opens the adjust page in every case.
     */
    private DialogInterface.OnClickListener mNotifySettingsListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            popAdjustTraffic();
        }
    };

    /**
     * Gets this month's usage in the same way as onPreferenceClick. It hands the cycle's real
     * traffic and the raw usage to AdjustTrafficPage before starting it.
     */
    private void popAdjustTraffic() {
        long thisMonthUsedTraffic = null != sTrafficService ? sTrafficService.getMobileUsedBytes() : -1;
        if (-1 == thisMonthUsedTraffic) {
            thisMonthUsedTraffic = mGlobalConfig.getLong(
                    "this_month_used_traffic", 0);
        }
        AdjustTrafficPage.setThisMonthUsedTraffic(
                WLDateUtils.getThisMonthRealTraffic(this, thisMonthUsedTraffic, mMonthStartDay),
                thisMonthUsedTraffic);
        startActivity(new Intent(this, AdjustTrafficPage.class));
    }

    /**
     * Returns true for every click to mark it handled. For adjust, it stores the cycle's real
     * traffic and the raw usage in the static fields that both the dialog and AdjustTrafficPage
     * use.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (mTrafficSettings == preference) {
            mCurrentPref = mTrafficSettings;
            popTrafficSettings();
        } else if (mAdjustTraffic == preference) {
            mCurrentPref = mAdjustTraffic;

            long thisMonthUsedBytes = -1;
            if (null != sTrafficService) {
                thisMonthUsedBytes = sTrafficService.getMobileUsedBytes();
            }
            if (-1 == thisMonthUsedBytes) {
                thisMonthUsedBytes = mGlobalConfig.getLong("this_month_used_traffic", 0);
            }
            sThisMonthRealTraffic = WLDateUtils.getThisMonthRealTraffic(
                    this, thisMonthUsedBytes, mMonthStartDay);
            sThisMonthUsedTraffic = thisMonthUsedBytes;
            if (mIsOverseas) {
                new ManualAdjustDialog(this, sThisMonthRealTraffic, sThisMonthUsedTraffic, null);
            } else {
                startActivity(new Intent(this, AdjustTrafficPage.class));
            }
        }
        return true;
    }

    /**
     * Remembers whether an allowance was missing, so onActivityResult knows to show the first-time
     * hint. 256 must match the check there.
     */
    private void popTrafficSettings() {
        if (mMonthFreeTraffic > 0) {
            mNeedPopup = false;
        } else {
            mNeedPopup = true;
        }
        startActivityForResult(new Intent(this, TrafficSettingsActivity.class), 256);
    }

}
