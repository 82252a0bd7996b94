/*
 * Orders apps by mobile traffic, sent plus received, largest first. The totals come from the byte
 * arrays at index type, which update can change so one comparator can be reused.
 */
package com.evteria.miui.networkassistant.monitor;

import java.util.Comparator;

public class MobileComparator implements Comparator<UidInfo> {
	protected int type;

	public MobileComparator(int type) {
		this.type = type;
	}

	public void update(int type) {
		if (this.type != type) {
			this.type = type;
		}
	}

	public int compare(UidInfo lhs, UidInfo rhs) {
		long mlhs = 0, mrhs = 0;
		mlhs += lhs.mMobileTxBytes[type];
		mlhs += lhs.mMobileRxBytes[type];
		mrhs += rhs.mMobileTxBytes[type];
		mrhs += rhs.mMobileRxBytes[type];
		// With lhs at 300 bytes and rhs at 500, ret is 200 and the result is 1, so lhs sorts after
		// rhs.
		long ret = mrhs - mlhs;
		return ret > 0 ? 1 : ret == 0 ? 0 : -1;
	}

}
