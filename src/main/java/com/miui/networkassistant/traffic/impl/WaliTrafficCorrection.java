/*
 * Adapts an external plugin to the traffic correction interface. The province, city, operator and
 * brand lists come straight from the plugin. startCorrection launches a DAsynAlarmEntry with this
 * object as its status callback. The finished flag is set false on start, then refreshed from the
 * plugin in updateAdjustStatus and updateDataFail, which notify listeners. saveConfig ends the
 * plugin's current run instead of storing a config, and getConfig always returns null.
 */
package com.miui.networkassistant.traffic.impl;

import android.content.Context;

import cn.com.wali.zft.plugin;

import com.miui.networkassistant.traffic.ITrafficCorrection;
import com.evteria.miui.networkassistant.dasyn.DAsynAlarmEntry;
import com.evteria.miui.networkassistant.logging.Log;

import java.util.ArrayList;
import java.util.Map;

public class WaliTrafficCorrection implements ITrafficCorrection, DAsynAlarmEntry.AdjustStatus {
    private static WaliTrafficCorrection sInstance;
    private ArrayList<TrafficCorrectionListener> mListeners = new ArrayList<TrafficCorrectionListener>();
    private Context mContext;
    /**
     * Passed to the plugin's list lookups; nothing shown ever changes it from true.
     */
    private boolean mChsLang = true;
    private boolean mIsFinished = true;

    private WaliTrafficCorrection(Context context) {
        mContext = context;
    }

    public static WaliTrafficCorrection getInstance(Context context) {
        synchronized (WaliTrafficCorrection.class) {
            if (sInstance == null) {
                sInstance = new WaliTrafficCorrection(context);
            }
        }
        return sInstance;
    }

    @Override
    public Map<Integer, String> getAllProvinces() {
        return plugin.getprovincesmap(mChsLang);
    }

    @Override
    public Map<Integer, String> getCities(int provinceId) {
        return plugin.getcitiesmap(provinceId);
    }

    @Override
    public Map<String, String> getOperators() {
        return plugin.getcarriesmap(mChsLang);
    }

    @Override
    public Map<String, String> getBrands(String operatorId) {
        return plugin.getbrandsmap(operatorId, mChsLang);
    }

    @Override
    public boolean saveConfig(TrafficConfig config) {
        // Ends the plugin's current run and marks the correction finished without notifying
        // listeners.
        plugin.getInstance().endAsyn_1_1();
        mIsFinished = true;
        return true;
    }

    @Override
    public TrafficConfig getConfig() {
        return null;
    }

    @Override
    public boolean updateSMSTemplate(String provinceId, String cityId, String operatorId, String brandId) {
        int ret = plugin.getInstance().update(provinceId, cityId, operatorId, brandId);
        // The plugin return codes 1 and -5 both count as success; any other code returns false.
        return ret == 1 || ret == -5;
    }

    @Override
    public synchronized boolean startCorrection(final boolean isBackground) {
        boolean startSuccessful = false;
        if (isFinished()) {
            startSuccessful = true;
            mIsFinished = false;
            Log.i("WaliTrafficCorrection", String.format("LRL startCorrection, isBackground:%s", isBackground));
            new DAsynAlarmEntry(mContext, true, false, WaliTrafficCorrection.this).start();
        }

        return startSuccessful;

    }

    @Override
    public synchronized boolean isFinished() {
        return mIsFinished;
    }

    private synchronized void updateFinished() {
        // Finished exactly when the plugin's isAsynFinished returns 0.
        mIsFinished = plugin.getInstance().isAsynFinished() == 0;
    }

    @Override
    public void registerListener(TrafficCorrectionListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void deRegisterListener(TrafficCorrectionListener listener) {
        if (listener != null && mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    private void broadcastTrafficCorrected(TrafficUsedStatus status) {
        for (TrafficCorrectionListener listener : mListeners) {
            listener.onTrafficCorrected(status);
        }
    }

    @Override
    public void updateAdjustStatus() {
        updateFinished();
        Log.i("WaliTrafficCorrection", "LRL updateAdjustStatus, finished:" + isFinished());
        if (isFinished()) {
            broadcastTrafficCorrected(new TrafficUsedStatus(0));
        }
    }

    @Override
    public void updateSmsTemplateTime() {
    }

    @Override
    public void updateDataFail(int value) {
        Log.i("WaliTrafficCorrection", "LRL updateDataFail, finished:" + isFinished());
        broadcastTrafficCorrected(new TrafficUsedStatus(value));
        updateFinished();
    }

}
