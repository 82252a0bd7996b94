/*
 * Sends network rule requests to another app as ordered broadcasts. setUidRule packs parallel
 * arrays of uids, mobile rules and Wi-Fi rules into the initial result extras. The list-based
 * saveRules sends only the listed uids. The SparseArray-based saveRules sends every app plus a
 * trailing uid -1 entry holding the rule for newly installed apps. Replies for set requests go
 * through LBEProxyBroadcastReceiver, which calls the caller's receiver and then broadcasts
 * LBE_APP_RULES_UPDATED.
 */
package com.evteria.miui.networkassistant.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * LBE 优化的封装 <br>
 *  com.lbe.security.firewall2.setuidconfig
 *  com.lbe.security.firewall2.getuidconfig
 * */
public final class LBEFirewall {
	/**
	 * 设置规则
	 * 
	 * @param context
	 * @param uids
	 *            uids,-1表示新安装的应用
	 * @param mobileRule
	 *            mobileRule，2为允许，0为禁止
	 * @param wifiRule
	 *            wifiRule，2为允许，0为禁止
	 * @param result
	 *            result
	 */
	public static void setUidRule(Context context, int uids[],
			int mobileRule[], int wifiRule[], BroadcastReceiver result) {
		Bundle bundle = new Bundle();
		bundle.putIntArray("extra_uid_list", uids);
		bundle.putIntArray("extra_mobilerule_list", mobileRule);
		bundle.putIntArray("extra_wifirule_list", wifiRule);
		Intent intent = new Intent("com.lbe.security.firewall2.setuidconfig");
		// The bundle is passed as initial extras, so receivers read it with getResultExtras rather
		// than from the intent. The proxy is the final receiver and runs after all the others.
		context.sendOrderedBroadcast(intent, null,
				new LBEProxyBroadcastReceiver(result), null, 0, null, bundle);
	}

	/**
	 * 获取规则
	 * 
	 * @param context
	 * @param result
	 */
	public static void getUidRule(Context context, int uids[],
			BroadcastReceiver result) {
		Intent intent = new Intent("com.lbe.security.firewall2.getuidconfig");
		// No extras are sent; the result receiver reads the reply arrays from the result extras,
		// as NewAppNetRule's mGetResult does.
		context.sendOrderedBroadcast(intent, null, result, null, 0, null, null);
	}

	/**
	 * 保存规则
	 * 
	 * @param ctx
	 *            context
	 * @param uidInfos
	 *            all uids
	 * @param denyApps
	 *            需要更新规则的uid
	 * @param denyMobile
	 *            为false时全部允许
	 * @param callback
	 *            callback
	 */
	public static void saveRules(Context ctx, List<UidInfo> uidInfos,
			ArrayList<Integer> denyApps, boolean denyMobile,
			BroadcastReceiver callback) {
		if (denyApps == null) {
			// A null or empty list sends no broadcast, so the callback never runs.
			return;
		}
		int len = denyApps.size();
		if (len == 0) {
			return;
		}
		// Sized by the listed apps, which bound the matches; only the j filled slots are sent.
		int[] uids = new int[uidInfos.size()];
		// The arrays get one slot per UidInfo and only the first j filled slots are sent; with 5
		// UidInfo entries and 2 of their uids listed, j ends at 2 and two-element arrays are sent.
		int[] rules = new int[uidInfos.size()];
		int[] wifiRules = new int[uidInfos.size()];
		int j = 0;
		UidInfo uidInfo;
		int uid;
		for (Iterator<UidInfo> iter = uidInfos.iterator(); iter.hasNext();) {
			uidInfo = iter.next();
			uid = uidInfo.mUid;
			// contains boxes the int uid and compares with equals. A listed uid that has no
			// UidInfo is never sent.
			if (denyApps.contains(uid)) {
				uids[j] = uid;
				// When denyMobile is true, each app's stored flags are sent; allowed maps to 2 and
				// blocked to 0.
				if (denyMobile) {
					rules[j] = uidInfo.mEnableMobile ? 0x2 : 0x0;
					wifiRules[j] = uidInfo.mEnableWifi ? 0x2 : 0x0;
				} else {
					rules[j] = 0x2;
					wifiRules[j] = 0x2;
				}
				j++;
			}
		}
		setUidRule(ctx, Arrays.copyOf(uids, j), Arrays.copyOf(rules, j), Arrays.copyOf(wifiRules, j), callback);
	}

	public static void saveRules(Context ctx, SparseArray<UidInfo> uidInfos,
			boolean denyMobile, boolean enableMobile, boolean enableWifi,
			BroadcastReceiver callback) {
		int count = uidInfos.size();
		// One extra slot holds the uid -1 entry; with 3 apps the arrays have length 4 and index 3
		// is -1.
		int[] uids = new int[count + 1];
		int[] rules = new int[count + 1];
		int[] wifiRules = new int[count + 1];
		UidInfo uidInfo;
		for (int i = 0; i < count; i++) {
			uidInfo = uidInfos.valueAt(i);
			int uid = uidInfo.mUid;
			uids[i] = uid;
			if (denyMobile) {
				rules[i] = uidInfo.mEnableMobile ? 0x2 : 0x0;
				wifiRules[i] = uidInfo.mEnableWifi ? 0x2 : 0x0;
			} else {
				rules[i] = 0x2;
				wifiRules[i] = 0x2;
			}
		}
		uids[count] = -1;
		// The new-app rule comes from enableMobile and enableWifi even when denyMobile is false.
		rules[count] = enableMobile ? 0x2 : 0x0;
		wifiRules[count] = enableWifi ? 0x2 : 0x0;
		setUidRule(ctx, uids, rules, wifiRules, callback);
	}

	/**
	 * Wraps a caller's receiver, which may be null, so the update broadcast goes out after every
	 * set request.
	 */
	private static class LBEProxyBroadcastReceiver extends BroadcastReceiver {
		BroadcastReceiver mReceiver;

		public LBEProxyBroadcastReceiver(BroadcastReceiver receiver) {
			mReceiver = receiver;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mReceiver != null) {
				mReceiver.onReceive(context, intent);
			}

			// Sent after the wrapped receiver has returned, so listeners see the caller's handling
			// already done.
			Intent broadcast = new Intent("LBE_APP_RULES_UPDATED");
			context.sendBroadcast(broadcast);
		}

	}
}
