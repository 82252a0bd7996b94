/*
 * Orders apps by which networks they may use, most restricted first: neither, Wi-Fi only, mobile
 * only, then both. Apps with the same pair of flags compare as 0.
 */
package com.evteria.miui.networkassistant.monitor;

import java.util.Comparator;

public class DisableComparator implements Comparator<UidInfo> {

	public int compare(UidInfo lhs, UidInfo rhs) {
		if (!rhs.mEnableMobile) {
			if (lhs.mEnableMobile || !rhs.mEnableWifi) {
				return lhs.mEnableMobile || lhs.mEnableWifi ? 1 : 0;
			}
			if (!lhs.mEnableWifi) {
				return -1;
			}
		} else {
			if (!lhs.mEnableMobile) {
				return -1;
			}
			if (!rhs.mEnableWifi) {
				return lhs.mEnableWifi ? 1 : 0;
			}
			if (!lhs.mEnableWifi) {
				return -1;
			}
		}
		return 0;
	}

}
