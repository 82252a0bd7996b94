/*
 * Wraps the Tencent and Wali correction engines behind one interface and runs one correction at a
 * time. Province, city, operator and brand lookups ask Tencent first and fall back to Wali on
 * null, while config and SMS template updates go to both engines. startCorrection takes a partial
 * wake lock and a timeout timer, then starts the current engine. Results come back through
 * onTrafficCorrected, which on a first failure retries once with the other engine, then notifies
 * registered listeners and ends the run. The engine that succeeds is saved in GlobalConfig by
 * simple class name, and the constructor picks it first next time.
 */
package com.miui.networkassistant.traffic.impl;

import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;

import com.miui.networkassistant.traffic.ITrafficCorrection;
import com.miui.networkassistant.traffic.TrafficControlManager;
import com.miui.networkassistant.utils.NetAssAnalyticsUtil;
import com.evteria.miui.networkassistant.data.GlobalConfig;
import com.evteria.miui.networkassistant.logging.Log;
import com.evteria.miui.networkassistant.utils.WLTelephonyUtils;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 流量校正代理类,有两个流量校正引擎：wali 和 tencent。
 * 我们会记忆第一次校正成功的引擎, 后续直接采用记忆的引擎。
 * 流量校正时，会先尝试用记忆的引擎，如果失败就自动尝试另一个。
 *
 */

public class MiuiTrafficCorrection implements ITrafficCorrection, ITrafficCorrection.TrafficCorrectionListener {

    private static final String TAG = "MiuiTrafficCorrection";

    /**
     * The constructor registers this object as a listener on both engines, so their results arrive
     * in onTrafficCorrected.
     */
    private ITrafficCorrection mWaliCorrection, mTencentCorrection;

    private static MiuiTrafficCorrection sInstance;
    private PowerManager.WakeLock mWakeLock;
    private Timer mTimer;
    private List<TrafficCorrectionListener> mListeners;
    /**
     * Engine used by the next startCorrection; it changes through the saved preference, a null
     * Tencent lookup, or a retry after a first failure.
     */
    private ITrafficCorrection mCurrentCorrection;
    /**
     * True whenever no run is in progress; it is read and written only through the synchronized
     * isFinished and setFinished.
     */
    private boolean mIsFinished;
    private boolean mSecondly;  //  是否是第2次校正
    /**
     * Kept from startCorrection so that the retry runs in the same mode and background runs skip
     * analytics.
     */
    private boolean mIsBackground;
    private Context mContext;
    private PowerManager mPowerManager;

    /**
     * The first Context passed is kept for the singleton's whole life; contexts passed on later
     * calls are ignored.
     */
    public static MiuiTrafficCorrection getInstance(Context context) {
        synchronized (MiuiTrafficCorrection.class) {
            if (sInstance == null) {
                sInstance = new MiuiTrafficCorrection(context);
            }
        }
        return sInstance;
    }


    private MiuiTrafficCorrection(Context context) {
        mListeners = new CopyOnWriteArrayList<TrafficCorrectionListener>();
        mContext = context;
        mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mTencentCorrection = TrafficControlManager.getTrafficCorrectionInstance(1, mContext);
        mTencentCorrection.registerListener(this);
        mWaliCorrection = TrafficControlManager.getTrafficCorrectionInstance(0, mContext);
        mWaliCorrection.registerListener(this);
        // Tencent is the default when no engine tag was saved or the tag matches neither class
        // name.
        mCurrentCorrection = mTencentCorrection;
        mSecondly = false;

        // 优先使用上次校正成功时保存的引擎
        String engineTag = GlobalConfig.getInstance(mContext).Get("traffic_correction_prefer_engine");
        // The tag is compared with the simple class names, which is the same form that
        // onTrafficCorrected writes on success.
        if (!TextUtils.isEmpty(engineTag)) {

            if (TencentTrafficCorrection.class.getSimpleName().equals(engineTag)) {
                mCurrentCorrection = mTencentCorrection;
            } else if (WaliTrafficCorrection.class.getSimpleName().equals(engineTag)) {
                mCurrentCorrection = mWaliCorrection;
            }
        }

        Log.i(TAG, String.format("LRL miui traffic correction selected engine:%s", mCurrentCorrection.getClass().getSimpleName()));
        // Starts idle so that the first startCorrection is accepted.
        mIsFinished = true;
    }


    @Override
    public Map<Integer, String> getAllProvinces() {
        // A null from Tencent also makes Wali the current engine for later runs; an empty map is
        // not null and keeps Tencent.
        Map<Integer, String> result = mTencentCorrection.getAllProvinces();
        if (result == null) {
            result = mWaliCorrection.getAllProvinces();
            mCurrentCorrection = mWaliCorrection;
        }
        return result;
    }

    @Override
    public Map<Integer, String> getCities(int provinceId) {
        Map<Integer, String> result = mTencentCorrection.getCities(provinceId);
        if (result == null) {
            result = mWaliCorrection.getCities(provinceId);
            mCurrentCorrection = mWaliCorrection;
        }
        return result;
    }

    @Override
    public Map<String, String> getOperators() {
        Map<String, String> result = mTencentCorrection.getOperators();
        if (result == null) {
            result = mWaliCorrection.getOperators();
            mCurrentCorrection = mWaliCorrection;
        }
        return result;
    }

    @Override
    public Map<String, String> getBrands(String operatorId) {
        Map<String, String> result = mTencentCorrection.getBrands(operatorId);
        if (result == null) {
            result = mWaliCorrection.getBrands(operatorId);
            mCurrentCorrection = mWaliCorrection;
        }
        return result;
    }

    @Override
    public boolean saveConfig(TrafficConfig config) {
        // Ending a run here only resets this wrapper's flag, wake lock and timer, so any result
        // that arrives later is ignored.
        if (!isFinished()) {
            stopCurrentCorrection();
        }
        boolean result = mTencentCorrection.saveConfig(config);
        // The non-short-circuit |= makes both engines receive the config; the result is true if
        // either one saved it.
        result |= mWaliCorrection.saveConfig(config);
        return result;
    }

    @Override
    public TrafficConfig getConfig() {
        // Falls back from Tencent to Wali to the per-SIM values kept in GlobalConfig.
        TrafficConfig config = mTencentCorrection.getConfig();
        if (config == null) {
            config = mWaliCorrection.getConfig();
        }
        // 兼容性处理，如果引擎没有保存用户辅助信息，我们从miui保存的兼容辅助信息中获取配置
        if (config == null) {
            GlobalConfig globalPref = GlobalConfig.getInstance(mContext);
            String localImsi = WLTelephonyUtils.getActiveSubscriberId(mContext);
            // With subscriber id X, the keys become X_prov_id, X_city_id, X_carrier_TAG and
            // X_brand_id; a null id gives the prefix "null".
            String prefixFormat = String.format("%s_%s", localImsi, "%s");
            int provinceId = globalPref.getInt(String.format(prefixFormat, "prov_id"), -1);
            int cityId = globalPref.getInt(String.format(prefixFormat, "city_id"), -1);
            String operatorId = globalPref.Get(String.format(prefixFormat, "carrier_TAG"));
            String brandId = globalPref.Get(String.format(prefixFormat, "brand_id"));
            // The ids default to -1 and must be positive, and both strings must exist, or the
            // config stays null.
            if(provinceId > 0 && cityId > 0 && operatorId != null && brandId != null){
                config = new TrafficConfig(String.valueOf(provinceId), String.valueOf(cityId), operatorId, brandId);
            }
        }
        return config;
    }

    @Override
    public boolean updateSMSTemplate(String provId, String cityId,
                                     String operator, String brand) {
        boolean result = mTencentCorrection.updateSMSTemplate(provId, cityId, operator, brand);
        // Both engines are always updated, as in saveConfig.
        result |= mWaliCorrection.updateSMSTemplate(provId, cityId, operator, brand);
        return result;
    }

    @Override
    public boolean startCorrection(boolean isBackground) {
        // This log shows the previous run's background flag, because mIsBackground is assigned
        // only below.
        Log.i(TAG, String.format("startCorrection, isFinished:%s, isBackground:%s", mIsFinished, mIsBackground));
        // An overlapping request is refused without changing any state.
        if (!isFinished()) {
            return false;
        }
        mIsBackground = isBackground;
        // The run is marked busy before the engine starts, so a result the engine reports before
        // returning still passes the isFinished check.
        setFinished(false);
        acquireWakeup();
        boolean started = mCurrentCorrection.startCorrection(isBackground);
        // An engine that refuses to start ends the run at once.
        if (!started) {
            stopCurrentCorrection();
        }
        return started;
    }

    @Override
    public synchronized boolean isFinished() {
        return mIsFinished;
    }

    /**
     * Clearing mSecondly on finish lets the next run retry with the other engine again.
     */
    private synchronized void setFinished(boolean finished) {
        mIsFinished = finished;
        if (mIsFinished) {
            mSecondly = false;
        }
    }

    /**
     * Also called from the timer thread when the timeout fires, hence the synchronization.
     */
    private synchronized void stopCurrentCorrection() {
        setFinished(true);
        releaseWakeup();
    }

    @Override
    public void registerListener(TrafficCorrectionListener listener) {
        if (listener == null) {
            return;
        }
        // Registering the same listener twice keeps only one entry.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void deRegisterListener(TrafficCorrectionListener listener) {
        if (listener == null) {
            return;
        }
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    /**
     * The list is copied on write, so listeners may register or deregister from any thread while
     * a result is delivered.
     */
    private void broadcastTrafficCorrected(TrafficUsedStatus status) {
        // Listeners are called one after another on whichever thread delivered the engine's
        // result.
        for (TrafficCorrectionListener listener : mListeners) {
            listener.onTrafficCorrected(status);
        }
    }

    @Override
    public void onTrafficCorrected(TrafficUsedStatus status) {

        // Results that arrive after a timeout or saveConfig has ended the run are dropped.
        if (!isFinished()) {
            // The engine that gave this result, before any switch below.
            ITrafficCorrection engine = mCurrentCorrection;
            // 如果是第一次校正，且返回码既不是0（校正成功）也不是3，则立即尝试第2个校正引擎
            if (!mSecondly && status.getReturnCode() != 0 && status.getReturnCode() != 3) {
                if (mCurrentCorrection == mWaliCorrection) {
                    mCurrentCorrection = mTencentCorrection;
                } else {
                    mCurrentCorrection = mWaliCorrection;
                }
                Log.i(TAG, String.format("LRL traffic correction firstly failed, try secondly with:%s", mCurrentCorrection.getClass().getSimpleName()));

                // The switch happens at most once per run; listeners see the first failure only
                // when the other engine refuses to start, and otherwise the second result.
                mSecondly = true;

                // If the other engine refuses to start, listeners receive the first failure and
                // the run ends.
                if (!mCurrentCorrection.startCorrection(mIsBackground)) {
                    broadcastTrafficCorrected(status);
                    stopCurrentCorrection();
                }
            } else {
                // 当前引擎校正完成，停止计时器，释放唤醒锁。
                broadcastTrafficCorrected(status);
                stopCurrentCorrection();
            }
            // 保存当前的校正引擎下次直接使用
            if (status.getReturnCode() == 0) {
                GlobalConfig globalPref = GlobalConfig.getInstance(mContext);
                globalPref.Set("traffic_correction_prefer_engine", mCurrentCorrection.getClass().getSimpleName());
                globalPref.SaveNow();
                Log.i(TAG, String.format("LRL traffic correction succeed, save engine:%s", mCurrentCorrection.getClass().getSimpleName()));
            }

            // In a foreground run that retries, both the first failure and the second result are
            // recorded, each credited to the engine that produced it.
            if (!mIsBackground) {
                saveResultToAnalytics(status, engine);
            }
        }
    }


    /**
     * 记录流量校正结果用于统计
     *
     * @param result 流量校正结果
     * @param engine the engine that gave the result
     */
    private void saveResultToAnalytics(TrafficUsedStatus result, ITrafficCorrection engine) {
        // getConfig may fall back to the per-SIM values; without any config, nothing is tracked.
        TrafficConfig config = getConfig();
        if (config != null) {
            NetAssAnalyticsUtil.trackTrafficCorrectionResult(mContext, config, result,
                    engine == mTencentCorrection ? "tencent" : "wali");
        }
    }

    /**
     * releaseWakeup sets the lock to null, so each run normally creates a fresh lock.
     */
    private void acquireWakeup() {
        if (mWakeLock == null) {
            mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        }
        Log.i(TAG, "LRL acquireWakeup");
        mWakeLock.acquire();
        // Only one timeout is pending at a time; an older timer is cancelled before a new one is
        // scheduled.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        // The timeout is 9 × 60 × 1000 + 1000 = 541000 ms, 9 minutes 1 second. After that the run
        // is ended and later engine results are dropped.
        mTimer.schedule(new WakeupTimeOutTask(this), 9 * 60 * 1000 + 1 * 1000);
    }

    /**
     * Being a static class, the task refers to the wrapper only through the field it is given.
     */
    private static class WakeupTimeOutTask extends TimerTask {
        MiuiTrafficCorrection mTrafficCorrection;

        public WakeupTimeOutTask(MiuiTrafficCorrection trafficCorrection) {
            mTrafficCorrection = trafficCorrection;
        }

        @Override
        public void run() {
            if (mTrafficCorrection != null) {
                mTrafficCorrection.stopCurrentCorrection();
            }
        }
    }

    private void releaseWakeup() {
        Log.i(TAG, "LRL releaseWakeup");
        // The lock is released only while held, so a second release after a timeout does nothing.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
        // Cancelling the timer stops a normal end from being followed by a stray timeout.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }


}
