/*
 * An app entry plus its per-network allow flags and running state.
 */
package com.miui.networkassistant.entity;

public class NetCtlUidInfo extends UidInfo {
    public boolean mEnableWifi;
    public boolean mEnableMobile;
    public boolean mIsRunning;
}
