/*
 * Shows and edits the network rules for the app held in a static UidInfo: mobile and Wi‑Fi access
 * switches plus a background-data switch. createPreferenceHierarchy builds the three switches
 * once. loadData re-reads the firewall setting and the background restriction and re-syncs the
 * switches when the activity is created and on every resume. Switch changes arrive in
 * onPreferenceChange. It writes the mobile and Wi‑Fi flags into the shared UidInfo and pushes them
 * to LBEFirewall through saveRules on a background task, while the background switch goes straight
 * to WLPolicyService. setAppInfo must be called before the fragment is shown, because switch state
 * is left at its defaults while the info is null.
 */
package com.evteria.miui.networkassistant.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkPolicyManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.logging.Log;
import com.evteria.miui.networkassistant.monitor.FirewallConfig;
import com.evteria.miui.networkassistant.monitor.LBEFirewall;
import com.evteria.miui.networkassistant.monitor.UidInfo;
import com.evteria.miui.networkassistant.monitor.WLPolicyService;
import com.evteria.miui.networkassistant.utils.WLTextUtils;
import com.evteria.miui.networkassistant.utils.WLUiUtils;

import java.util.ArrayList;

public class AppDetailFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    private static final String TAG = AppDetailFragment.class.getCanonicalName();

    /**
     * Static, so one app's info is shared by every instance of this fragment and outlives it. The
     * UI thread reads and writes it, and saveRules reads it on a background task while holding its
     * lock.
     */
    private static UidInfo sUidInfo;

    /**
     * Set UidInfo of this preference fragment.
     * @param info Uid info
     */
    public static void setAppInfo(UidInfo info) {
        sUidInfo = info;
    }

    private CheckBoxPreference mMobilePanel;
    private CheckBoxPreference mWifiPanel;
    private CheckBoxPreference mBkConnectPanel;
    /**
     * Cached value of the "fire_wall" config flag, which defaults to true. When it is false, the
     * mobile and Wi‑Fi switches are disabled and shown as allowed.
     */
    private boolean mFireWallEnable;

    /**
     * Class names of apps that always get full network access. loadData checks only the first
     * application entry's className with contains, so an entry must match that name exactly.
     */
    private static final ArrayList<String> sProtectedApps = new ArrayList<String>(1);

    /**
     * True when the policy service restricts this uid's background data, and the background switch
     * shows its inverse. Only loadData and the protected-app path set it.
     */
    private boolean mAppRestrictBg;

    static {
        sProtectedApps.add("com.xiaomi.xmsf.XmsfApp");
    }

    /**
     * Passed to LBEFirewall.setUidRule as the result receiver. It only logs the returned intent
     * and never touches the UI.
     */
    private BroadcastReceiver mSetResult = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "apply rule success:" + intent.toString());
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hierarchy is built once per creation, and later refreshes reuse the same switch
        // objects through loadData.
        setPreferenceScreen(createPreferenceHierarchy());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reading on resume picks up firewall or policy changes made while the fragment was
        // hidden.
        loadData();
    }

    private PreferenceScreen createPreferenceHierarchy() {
        // Root
        Context context = getActivity();
        PreferenceManager pm = getPreferenceManager();
        PreferenceScreen root = pm.createPreferenceScreen(context);

        PreferenceCategory prefCat = new PreferenceCategory(context);
        prefCat.setTitle(R.string.app_detail_internet_control_category);
        root.addPreference(prefCat);

        final Context appContext = context.getApplicationContext();
        final FirewallConfig fwConfig = FirewallConfig.getInstance(appContext);
        // Read here so the first build matches the config; loadData reads it again later.
        mFireWallEnable = fwConfig.getBoolean("fire_wall", true);

        // Mobile network panel
        mMobilePanel = WLUiUtils.createSwitch(context, this);
        mMobilePanel.setTitle(R.string.mobile_type);
        prefCat.addPreference(mMobilePanel);
        if (sUidInfo != null) {
            // Uid 0 is always shown as allowed and cannot be toggled.
            if (sUidInfo.mUid == 0) {
                mMobilePanel.setEnabled(false);
                mMobilePanel.setChecked(true);
            } else {
                // With the firewall off, the switch is disabled and shown checked whatever the
                // stored flag says.
                mMobilePanel.setEnabled(mFireWallEnable);
                if(mFireWallEnable){
                    mMobilePanel.setChecked(sUidInfo.mEnableMobile);
                }else{
                    mMobilePanel.setChecked(true);
                }
           }
        }
        // Wifi network panel
        mWifiPanel = WLUiUtils.createSwitch(context, this);
        mWifiPanel.setTitle(R.string.wifi_type);
        prefCat.addPreference(mWifiPanel);
        if (sUidInfo != null) {
            if (sUidInfo.mUid == 0) {
                mWifiPanel.setEnabled(false);
                mWifiPanel.setChecked(true);
            } else {
                mWifiPanel.setEnabled(mFireWallEnable);
                if(mFireWallEnable){
                    mWifiPanel.setChecked(sUidInfo.mEnableWifi);
                }else{
                    mWifiPanel.setChecked(true);
                }
            }
        }

        // Explain applications connect Internet when background
        mBkConnectPanel = WLUiUtils.createSwitch(context, this);
        mBkConnectPanel.setTitle(R.string.app_detail_internet_background);
        prefCat.addPreference(mBkConnectPanel);
        if (sUidInfo != null) {
            if (sUidInfo.mUid == 0) {
                mBkConnectPanel.setEnabled(false);
                mBkConnectPanel.setChecked(true);
            } else {
                // The background switch is enabled only for uids that the platform policy manager
                // accepts for per-uid policy.
                mBkConnectPanel.setEnabled(NetworkPolicyManager
                        .isUidValidForPolicy(context, sUidInfo.mUid));
                // On the first build mAppRestrictBg still holds its default false, so the switch
                // starts checked until loadData reads the real restriction.
                mBkConnectPanel.setChecked(!mAppRestrictBg);
            }
        }

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Together with onResume, this means loadData runs twice on first display. The repeat only
        // re-applies the same state, because the protected-app writes fire only while a flag is
        // still off.
        loadData();
    }

    /**
     * Repeats the switch setup from createPreferenceHierarchy with fresh values, then enforces the
     * protected-app list. It needs the three switches to exist, so it must run after onCreate.
     */
    private void loadData() {
        if (sUidInfo != null) {
            mFireWallEnable = FirewallConfig.getInstance(getActivity().getApplicationContext())
                    .getBoolean("fire_wall", true);
            mAppRestrictBg = WLPolicyService
                    .getInstance().getAppRestrictBackground(sUidInfo.mUid);
            if (sUidInfo.mUid == 0) {
                mWifiPanel.setEnabled(false);
                mWifiPanel.setChecked(true);
            } else {
                mWifiPanel.setEnabled(mFireWallEnable);
                if(mFireWallEnable){
                    mWifiPanel.setChecked(sUidInfo.mEnableWifi);
                }else{
                    mWifiPanel.setChecked(true);
                }
            }
            if (sUidInfo.mUid == 0) {
                mMobilePanel.setEnabled(false);
                mMobilePanel.setChecked(true);
            } else {
                mMobilePanel.setEnabled(mFireWallEnable);
                if(mFireWallEnable){
                    mMobilePanel.setChecked(sUidInfo.mEnableMobile);
                }else{
                    mMobilePanel.setChecked(true);
                }
            }

            if (sUidInfo.mUid == 0) {
                mBkConnectPanel.setEnabled(false);
                mBkConnectPanel.setChecked(true);
            } else {
                mBkConnectPanel.setEnabled(NetworkPolicyManager
                        .isUidValidForPolicy(getActivity(), sUidInfo.mUid));
                mBkConnectPanel.setChecked(!mAppRestrictBg);
            }

            //some apps need to force to be permitted to access the internet under all conditions
            if (sUidInfo.mApplications != null && sUidInfo.mApplications.size() > 0
                    && sProtectedApps.contains(sUidInfo.mApplications.get(0).className)) {
                // Protected apps get all three switches locked, and any access that is off is
                // turned back on both in the UI and in storage. Example: with mobile off, Wi‑Fi on
                // and background restricted, this makes one saveRules call and one
                // setAppRestrictBackground(uid, false). If mobile and Wi‑Fi were both off,
                // saveRules runs twice, and each task sends the state current when it runs.
                mMobilePanel.setEnabled(false);
                mWifiPanel.setEnabled(false);
                mBkConnectPanel.setEnabled(false);
                if (!sUidInfo.mEnableMobile) {
                    mMobilePanel.setChecked(true);
                    sUidInfo.mEnableMobile = true;
                    saveRules();
                }
                if (!sUidInfo.mEnableWifi) {
                    mWifiPanel.setChecked(true);
                    sUidInfo.mEnableWifi = true;
                    saveRules();
                }
                if (mAppRestrictBg) {
                    mBkConnectPanel.setChecked(true);
                    mAppRestrictBg = false;
                    WLPolicyService.getInstance()
                            .setAppRestrictBackground(sUidInfo.mUid, false);
                }
            }
        }
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, Object newValue) {
        // The three switches are CheckBoxPreferences, whose new value is a Boolean.
        final boolean enable = (Boolean) newValue;
        if (preference == mMobilePanel) {
            // The flag is written first because saveRules reads it later on the background thread.
            sUidInfo.mEnableMobile = enable;
            saveRules();
        } else if (preference == mWifiPanel) {
            sUidInfo.mEnableWifi = enable;
            saveRules();
        } else if (preference == mBkConnectPanel) {
            if (enable) {
                // Turning background data on lifts the restriction at once by passing false.
                WLPolicyService.getInstance()
                        .setAppRestrictBackground(sUidInfo.mUid, !enable);
            } else {
                // The change is applied only after the user confirms the warning
                WLUiUtils.showCloseBkInternetWarningDlg(getActivity(),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button applies the change. Any other button
                                // leaves the switch checked and the restriction as it was.
                                if (DialogInterface.BUTTON_POSITIVE == which) {
                                    mBkConnectPanel.setChecked(false);
                                    // After setChecked(false), isChecked() is false, so this
                                    // passes true and restricts background data.
                                    WLPolicyService.getInstance()
                                    .setAppRestrictBackground(sUidInfo.mUid,
                                            !mBkConnectPanel.isChecked());
                                }
                            }

                        });
                // Returning false rejects the change, so the switch stays checked while the dialog
                // is open. The listener above unchecks it itself on confirm.
                return false;
            }
        }
        // Returning true lets the switch keep its new state.
        return true;
    }


    /**
     * update the UI to indicate the traffic used when
     * the app is running in the foreground and background.
     */
    public void updateBackForeGroundBytes(int type) {
        // A type outside 0 to 5 leaves both values at zero, so the summary shows zero traffic.
        long bg = 0;
        long fg = 0;
        // Types 0 to 2 read index 0 to 2 of the mobile arrays, and types 3 to 5 read the same
        // indexes of the Wi‑Fi arrays. For example, type 4 reads the Wi‑Fi arrays at index 1.
        switch (type) {
        case 0:
            bg = sUidInfo.mMobileBackgroundBytes[0];
            fg = sUidInfo.mMobileForegroundBytes[0];
            break;
        case 1:
            bg = sUidInfo.mMobileBackgroundBytes[1];
            fg = sUidInfo.mMobileForegroundBytes[1];
            break;
        case 2:
            bg = sUidInfo.mMobileBackgroundBytes[2];
            fg = sUidInfo.mMobileForegroundBytes[2];
            break;
        case 3:
            bg = sUidInfo.mWifiBackgroundBytes[0];
            fg = sUidInfo.mWifiForegroundBytes[0];
            break;
        case 4:
            bg = sUidInfo.mWifiBackgroundBytes[1];
            fg = sUidInfo.mWifiForegroundBytes[1];
            break;
        case 5:
            bg = sUidInfo.mWifiBackgroundBytes[2];
            fg = sUidInfo.mWifiForegroundBytes[2];
            break;
        }

        // Foreground bytes are passed before background bytes to the format string.
        mBkConnectPanel.setSummary(getString(R.string.app_detail_internet_background_traffic,
                WLTextUtils.formatBytes(fg), WLTextUtils.formatBytes(bg)));
    }

    private void saveRules() {

        // The firewall call runs off the UI thread, so the UI is not blocked while the rule is
        // applied.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                int uid;
                int mobile;
                int wifi;
                // Rule values: 2 allows access, 0 denies it
                synchronized (sUidInfo) {
                    // The uid and both flags are copied together while the UidInfo lock is held,
                    // so the values sent come from one read of the shared object.
                    uid = sUidInfo.mUid;
                    mobile = sUidInfo.mEnableMobile ? 2 : 0;
                    wifi = sUidInfo.mEnableWifi ? 2 : 0;
                }
                // Single-element arrays apply the rule to this one uid, and mSetResult receives
                // the result.
                LBEFirewall.setUidRule(getActivity(), new int[] {
                        uid
                }, new int[] {
                        mobile
                }, new int[] {
                        wifi
                }, mSetResult);

                return null;
            }

        }.execute();

    }
}
