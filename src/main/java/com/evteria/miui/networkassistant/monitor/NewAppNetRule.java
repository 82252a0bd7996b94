/*
 * Holds, for one shared instance created by init, the network rule given to newly installed apps,
 * which is the uid -1 entry. getInstance returns null until init runs. setRule sends only the -1
 * entry through LBEFirewall. The requested values wait in the temporary fields until mSetResult
 * copies them into the cached ones, and mModifying blocks new requests until then. mGetResult
 * reads the -1 entry from a reply, updates the cache and tells the observer. mSyncObject guards
 * every rule field.
 */
package com.evteria.miui.networkassistant.monitor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evteria.miui.networkassistant.logging.Log;

/**
 * 封装对新安装的应用程序的规则设置
 * 
 * */
public class NewAppNetRule {
	public interface NewAppRuleObserver {
		void ruleChange(boolean mobileEnable, boolean wifiEnable);
	}

	/**
	 * Both networks count as allowed until a rule is set or read.
	 */
	private boolean mNewAppMobile = true;
	private boolean mNewAppWifi = true;
	private boolean mTmpNewAppMobile;
	private boolean mTmpNewAppWifi;
	private boolean mModifying;
	private Object mSyncObject = new Object();
	private NewAppRuleObserver mNewAppRuleObserver;
	private static NewAppNetRule sInstance;

	public void cacheRule(boolean newAppMobile, boolean newAppWifi) {
		synchronized (mSyncObject) {
			mNewAppMobile = newAppMobile;
			mNewAppWifi = newAppWifi;
		}
	}

	public boolean newAppMobileEnable() {
		synchronized (mSyncObject) {
			return mNewAppMobile;
		}
	}

	public boolean newAppWifiEnable() {
		synchronized (mSyncObject) {
			return mNewAppWifi;
		}
	}

	private NewAppNetRule() {
	}

	public static void init() {
		sInstance = new NewAppNetRule();
	}

	public static NewAppNetRule getInstance() {
		return sInstance;
	}

	public void setRule(Activity activity, boolean mobileEnable,
			boolean wifiEnable) {
		if (mNewAppMobile == mobileEnable && mNewAppWifi == wifiEnable) {
			return;
		}
		// While a request is pending, later calls are dropped rather than queued.
		if (mModifying) {
			return;
		}
		synchronized (mSyncObject) {
			mModifying = true;
			mTmpNewAppMobile = mobileEnable;
			mTmpNewAppWifi = wifiEnable;
		}
		LBEFirewall.setUidRule(activity.getApplicationContext(),
				new int[] { -1 }, new int[] { mobileEnable ? 0x2 : 0x0 },
				new int[] { wifiEnable ? 0x2 : 0x0 }, mSetResult);
	}

	private BroadcastReceiver mSetResult = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			synchronized (mSyncObject) {
				// Runs as the wrapped receiver after the ordered broadcast ends and commits the
				// pending values without inspecting any result code.
				mNewAppMobile = mTmpNewAppMobile;
				mNewAppWifi = mTmpNewAppWifi;
				mModifying = false;
			}
			Log.d("NewAppNetRule", "NewAppNetRule :apply rule success:mNewAppMobile="
					+ mNewAppMobile + ";mNewAppWifi=" + mNewAppWifi);
		}
	};

	private BroadcastReceiver mGetResult = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Bundle results = getResultExtras(true);
			if (results == null) {
				Log.e(NewAppNetRule.this.getClass().getSimpleName(), "can't get LBE Rule");
				return;
			}
			int[] uids = results.getIntArray("extra_uid_list");
			int[] rules = results.getIntArray("extra_mobilerule_list");
			int[] wifiRules = results.getIntArray("extra_wifirule_list");
			// If any array is missing, the cached rules stay unchanged.
			if (uids == null || rules == null || wifiRules == null) {
				return;
			}
			boolean mobileEnable = true;
			boolean wifiEnable = true;
			for (int i = 0, count = uids.length; i < count; i++) {
				// Only the first -1 entry is used; break stops the scan.
				if ((-1) == uids[i]) {
					synchronized (mSyncObject) {
						if (i < rules.length) {
							// Any nonzero rule counts as allowed, so 2 enables the network and 0
							// disables it. The index check leaves the cached value unchanged when
							// an array is shorter.
							mobileEnable = rules[i] != 0;
							mNewAppMobile = mobileEnable;
						}
						if (i < wifiRules.length) {
							wifiEnable = wifiRules[i] != 0;
							mNewAppWifi = wifiEnable;
						}
					}
					// The observer is called outside the lock, with the values just cached.
					if (mNewAppRuleObserver != null) {
						mNewAppRuleObserver.ruleChange(mobileEnable, wifiEnable);
					}
					break;
				}
			}
		}
	};
}
