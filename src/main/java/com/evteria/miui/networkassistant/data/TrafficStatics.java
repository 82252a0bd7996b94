package com.evteria.miui.networkassistant.data;

/**
 * Statics of traffic data records.
 */
public class TrafficStatics {
	/**
	 * Plain holder whose public fields are read and written directly.
	 */
	public long maxMobile;
	public long maxWifi;
}
