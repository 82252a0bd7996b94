/*
 * Process-wide holder for the latest list of blocked running apps. NetworkControlService publishes
 * a new list through setBlockedAppList, which then calls every registered listener on the caller's
 * thread, and list screens read it back through getBlockedAppList. The instance is created on the
 * first getInstance call.
 */
package com.miui.networkassistant.monitor.control;

import com.miui.networkassistant.entity.NetCtlUidInfo;

import java.util.ArrayList;

public class NetworkControlCenter {
    private static NetworkControlCenter sInstance;
    
    public static NetworkControlCenter getInstance() {
        synchronized (NetworkControlCenter.class) {
            if (sInstance == null) {
                sInstance = new NetworkControlCenter();
            }
        }
        return sInstance;
    }

    public interface INetworkControlListener {
        public void onBlockedAppListUpdated();
    }

    private ArrayList<INetworkControlListener> mListeners;
    private ArrayList<NetCtlUidInfo> mBlockedUidDetailList;

    private NetworkControlCenter() {
        mListeners = new ArrayList<INetworkControlListener>();
    }

    public void registerListener(INetworkControlListener listener) {
        // Null and already registered listeners are ignored, so each listener is called once per
        // update.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void deRegisterListener(INetworkControlListener listener) {
        if (listener != null && mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    private void broadcastBlockedAppListUpdated() {
        for (INetworkControlListener listener : mListeners) {
            listener.onBlockedAppListUpdated();
        }
    }

    public synchronized void setBlockedAppList(ArrayList<NetCtlUidInfo> list) {
        // The previous list is emptied before it is replaced, so any code still holding that old
        // reference sees it as empty.
        if (mBlockedUidDetailList != null) {
            mBlockedUidDetailList.clear();
        }
        mBlockedUidDetailList = list;
        broadcastBlockedAppListUpdated();
    }
    
    public synchronized ArrayList<NetCtlUidInfo> getBlockedAppList() {
        return mBlockedUidDetailList;        
    }
}
