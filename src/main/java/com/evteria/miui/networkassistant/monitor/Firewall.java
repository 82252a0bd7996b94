/*
 * Copies old per-network allow and deny lists from FirewallConfig onto matching UidInfo entries,
 * then deletes those keys and saves. Each list is a '|'-separated string of package names that
 * UidCache resolves to uids. Uids with no entry in uidInfos are ignored. Because the keys are
 * removed and saved at the end, a second call finds empty defaults and changes nothing.
 */
package com.evteria.miui.networkassistant.monitor;

import android.content.Context;
import android.util.SparseArray;

import java.util.StringTokenizer;

/**
 * 封装与防火墙相关功能的方法
 * 
 * */
final public class Firewall {
	/**
	 * 加载防火墙规则，具体策略为：<br>
	 * 1.从FirewallConfig里面取出得到UID<br>
	 * 2.更新SparseArray<UidInfo> uidInfos中对应uid的信息，以使之与FirewallConfig
	 * 一致 <br>
	 * 3.删除FirewallConfig中的规则信息
	 */
	public static void loadRules(Context con, SparseArray<UidInfo> uidInfos) {
		FirewallConfig config = FirewallConfig.getInstance(con
				.getApplicationContext());
		// A missing key yields "", which parseUidsString turns into an empty array, so that list
		// changes no flags.
		String wifiAllowed = config.Get("WifiAllowedUids", "");
		String mobileAllowed = config.Get("MobileAllowedUids", "");
		String wifiDenied = config.Get("WifiForbiddenUids", "");
		String mobileDenied = config.Get("MobileForbiddenUids", "");
		int[] uidList = parseUidsString(wifiAllowed, con);
		int uid;
		UidInfo uidInfo;
		for (int i = 0, count = uidList.length; i < count; i++) {
			uid = uidList[i];
			uidInfo = uidInfos.get(uid);
			if (uidInfo != null) {
				uidInfo.mEnableWifi = true;
			}
		}
		// Deny lists run after allow lists, so a uid found in both ends up disabled on that
		// network.
		uidList = parseUidsString(wifiDenied, con);
		for (int i = 0, count = uidList.length; i < count; i++) {
			uid = uidList[i];
			uidInfo = uidInfos.get(uid);
			if (uidInfo != null) {
				uidInfo.mEnableWifi = false;
			}
		}
		uidList = parseUidsString(mobileAllowed, con);
		for (int i = 0, count = uidList.length; i < count; i++) {
			uid = uidList[i];
			uidInfo = uidInfos.get(uid);
			if (uidInfo != null) {
				uidInfo.mEnableMobile = true;
			}
		}
		uidList = parseUidsString(mobileDenied, con);
		for (int i = 0, count = uidList.length; i < count; i++) {
			uid = uidList[i];
			uidInfo = uidInfos.get(uid);
			if (uidInfo != null) {
				uidInfo.mEnableMobile = false;
			}
		}

		// 防火墙 迁移 结束后
		config.Remove("WifiAllowedUids");
		config.Remove("MobileAllowedUids");
		config.Remove("WifiForbiddenUids");
		config.Remove("MobileForbiddenUids");
		// Remove only changes the in-memory map; SaveNow writes it to disk.
		config.SaveNow();
	}



	/***
	 * 把“|”分割的包名转化为uids
	 * 
	 * @param s 以“|”分割的包名
	 * @return uid数组，查找失败的为-1
	 */
	private static int[] parseUidsString(String s, Context ctx) {
		int[] ret = new int[0];
		if (s != null && s.length() > 0) {
			// StringTokenizer skips empty tokens, so "a||b" gives two tokens and countTokens sizes
			// the array exactly.
			StringTokenizer st = new StringTokenizer(s, "|");
			ret = new int[st.countTokens()];
			String name;
			UidCache uidCache = UidCache.getInstance(ctx
					.getApplicationContext());
			for (int i = 0; i < ret.length; i++) {
				name = st.nextToken();
				if (name != null && !name.equals("")) {
					try {
						ret[i] = uidCache.getUid(name);
					} catch (Exception e) {
						// -1 marks a failed lookup; loadRules then finds no entry unless uidInfos
						// holds key -1.
						ret[i] = -1;
					}
				}
			}
		}
		return ret;
	}
}
