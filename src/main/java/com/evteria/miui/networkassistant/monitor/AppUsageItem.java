/*
 * Running totals of one app's traffic, built up by repeated add calls; both counters start at
 * zero.
 */
package com.evteria.miui.networkassistant.monitor;

/**
 * Received and sent bytes of one app over one period.
 */
public class AppUsageItem {
	private long mRxBytes;
	private long mTxBytes;

	public void addRxBytes(long bytes) {
		mRxBytes += bytes;
	}

	public void addTxBytes(long bytes) {
		mTxBytes += bytes;
	}

	public long getRxBytes() {
		return mRxBytes;
	}

	public long getTxBytes() {
		return mTxBytes;
	}

	/**
	 * Sum of both directions: 300 received plus 200 sent gives 500.
	 */
	public long getTotal() {
		return mRxBytes + mTxBytes;
	}
}
