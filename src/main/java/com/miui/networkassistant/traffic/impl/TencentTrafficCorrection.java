/*
 * Runs one SMS-based traffic correction and reports how it ended to registered listeners.
 * startCorrection registers an SMS filter. For a foreground start it also arms a nine-minute
 * timeout and takes a partial wake lock. A background task then saves any pending config through
 * ExtraGuard and sends each instruction SMS, counting the sends in sInterceptedSmsCount. The
 * static SmsReceiver matches replies against sInterceptedNumber, parses them through ExtraGuard,
 * adjusts the month traffic and calls onTrafficCorrected; the timeout reaches the same callback.
 * onTrafficCorrected always tears down the filter, timer and wake lock before it notifies
 * listeners.
 */
package com.miui.networkassistant.traffic.impl;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import com.miui.networkassistant.traffic.ITrafficCorrection;
import com.evteria.miui.networkassistant.monitor.Traffic;
import com.evteria.miui.networkassistant.ui.WLNotificationManager;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import miui.provider.ExtraGuard;

public class TencentTrafficCorrection implements ITrafficCorrection, ITrafficCorrection.TrafficCorrectionListener {
    private static final String TAG = "TecentTrafficCorrection";

    private static TencentTrafficCorrection sInstance;
    /**
     * Set by saveConfig, then consumed and cleared by the next start's background task, so each
     * config is saved to ExtraGuard at most once.
     */
    private ITrafficCorrection.TrafficConfig mPendingConfig;
    /**
     * Starts true and turns false only for a foreground start; stopCurrentCorrection sets it back
     * to true. A background start leaves it true, so another start is accepted while the first is
     * still running.
     */
    private boolean mIsFinished = true;
    private Context mContext;

    private SmsFilter mSmsFilter;

    private List<TrafficCorrectionListener> mListeners = new CopyOnWriteArrayList<TrafficCorrectionListener>();

    private PowerManager.WakeLock mWakeLock;
    private PowerManager mPowerManager;

    private PendingIntent mSmsPendingIntent;

    /**
     * Count of instruction replies still expected. It rises once per sendSms call and falls once
     * per received SMS. It is reset to zero by unregist and before each batch of instructions. It
     * is static because the static receiver reads it.
     */
    private static int sInterceptedSmsCount;

    /**
     * Destination of the most recently sent instruction; with several instructions only the last
     * number is kept, and a received SMS is handled only if its sender equals it exactly.
     */
    private static String sInterceptedNumber;

    // a failed send result ends the correction
    BroadcastReceiver mSmsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only these three error codes end the correction, with status 1; success and any
            // other code leave it waiting for a reply.
            switch (getResultCode()) {
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    onTrafficCorrected(new TrafficUsedStatus(1));
                    break;
                default:
                    break;
            }
        }
    };

    private static class SmsReceiver extends BroadcastReceiver {
        private TrafficCorrectionListener mListener;
        private Context mContext;

        public SmsReceiver(TrafficCorrectionListener listener, Context context) {
            mListener = listener;
            mContext = context;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "LRL SmsReceiver onReceive");

            // Decremented before the sender is checked, so any incoming SMS, even one from another
            // number, uses up one of the expected replies.
            sInterceptedSmsCount--;
            try {
                // If the pdus extra is missing, getMessagesFromIntent returns null; msg[0] then
                // throws, and the outer catch reports status 4. An empty array fails the same way.
                SmsMessage msg[] = getMessagesFromIntent(intent);

                String sendersNumber = msg[0].getDisplayOriginatingAddress();

                // make sure it's the send number
                if (TextUtils.equals(sInterceptedNumber, sendersNumber)) {
                    String smsContent;
                    // A long reply arrives as several PDUs, so their bodies are joined in order to
                    // rebuild the full text before it is checked.
                    if (msg.length == 1) {

                        smsContent = msg[0].getDisplayMessageBody();
                    } else {
                        StringBuilder bodyText = new StringBuilder();
                        for (int i = 0; i < msg.length; i++) {
                            bodyText.append(msg[i].getDisplayMessageBody());
                        }
                        smsContent = bodyText.toString();
                    }

                    // skip verification-code messages; require a unit letter and a digit
                    if (!TextUtils.isEmpty(smsContent) && !TextUtils.isEmpty(sendersNumber)
                            && !Pattern.matches("[\\s\\S]*(验证码|校验码|识别码|充值密码|F码)[\\s\\S]*", smsContent)
                            && Pattern.matches("[\\s\\S]*(k|K|m|M|g|G)[\\s\\S]*", smsContent)
                            && Pattern.matches("[\\s\\S]*\\d[\\s\\S]*", smsContent)) {
                        // Aborting the ordered broadcast keeps lower-priority receivers from
                        // getting the reply; the filter's Integer.MAX_VALUE priority lets this
                        // receiver see it first.
                        abortBroadcast();

                        // parsing numeric
                        final String returnedSms = smsContent;
                        final String senderNum = sendersNumber;
                        Log.i(TAG, "LRL SmsReceiver onReceive :" + smsContent);
                        // ExtraGuard parsing and the one-second sleep run on a background thread,
                        // so onReceive itself returns quickly.
                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... params) {
                                // The code reads result[0] as used and result[1] as remaining,
                                // both in KB, and treats -1 as a value that is absent. A null
                                // result ends the correction with status 4.
                                Long[] result = ExtraGuard.getTrafficCorrectionResult(mContext, senderNum,
                                        returnedSms);
                                if (result == null) {
                                    mListener.onTrafficCorrected(new TrafficUsedStatus(4));
                                } else {
                                    try {
                                        long usedTraffic = result[0].longValue(); // KB
                                        long remainedTraffic = result[1].longValue(); // KB

                                        long totalTraffic = 0;
                                        try {
                                            // The data usage limit in bytes serves as the plan
                                            // total. If the setting is missing, the total stays 0:
                                            // a derived used value then goes negative and fails,
                                            // and a derived remainder is clamped to 0.
                                            totalTraffic = Settings.Secure.getLong(mContext.getContentResolver(),
                                                    "data_usage_limit_bytes");
                                        } catch (Settings.SettingNotFoundException e) {
                                            e.printStackTrace();
                                        }

                                        boolean failed = false;
                                        // Example with a 1048576-byte limit. Used -1 and remaining
                                        // 512 KB give a remainder of 524288 bytes and a used value
                                        // of 524288. Used 2048 KB gives 2097152 bytes and a
                                        // remainder of -1048576, which is clamped to 0. If both
                                        // values are -1, the correction fails.
                                        if (usedTraffic == -1 && remainedTraffic == -1) {
                                            failed = true;
                                        } else if (usedTraffic == -1) {
                                            remainedTraffic = remainedTraffic * 1024; // unit :Byte
                                            usedTraffic = totalTraffic - remainedTraffic;
                                            if (usedTraffic < 0) {
                                                failed = true;
                                            }
                                        } else if (remainedTraffic == -1) {
                                            usedTraffic = usedTraffic * 1024; // unit :Byte
                                            remainedTraffic = totalTraffic - usedTraffic;
                                            if (remainedTraffic < 0) {
                                                remainedTraffic = 0;
                                            }
                                        } else {
                                            usedTraffic = usedTraffic * 1024; // unit :Byte
                                            remainedTraffic = remainedTraffic * 1024; // unit :Byte
                                        }

                                        if (failed) {
                                            mListener.onTrafficCorrected(new TrafficUsedStatus(4));
                                        } else {
                                            // Only the used byte count is written to the monthly
                                            // traffic record; the remainder goes to listeners
                                            // alone.
                                            Traffic.getInstance(mContext).adjustMonthTraffic(usedTraffic, false,
                                                    null);
                                            //make sure to adjust traffic first.
                                            Thread.sleep(1000); 
                                            mListener.onTrafficCorrected(new TrafficUsedStatus(usedTraffic,
                                                    remainedTraffic));
                                        }

                                    } catch (Exception e) {
                                        Log.e(TAG, "LRL SMS onReceive: " + e.getMessage());
                                        mListener.onTrafficCorrected(new TrafficUsedStatus(4));
                                    }
                                }
                                return null;
                            }
                        }.execute();
                    } else {
                        // A reply from the right number that fails the content checks is dropped
                        // while other replies are still expected. Once the count is zero or below,
                        // status 2 ends the correction.
                        if (sInterceptedSmsCount > 0) {
                            abortBroadcast();
                            Log.i(TAG, String.format(
                                    "LRL onTrafficCorrected failed, however still wait for SMS number :%d",
                                    sInterceptedSmsCount));
                        } else {
                            mListener.onTrafficCorrected(new TrafficUsedStatus(2));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                mListener.onTrafficCorrected(new TrafficUsedStatus(4));
            }
        }

        /**
         * Builds one SmsMessage per PDU in the pdus extra. On a failure it logs and returns null,
         * or a partly filled array if a later PDU failed.
         */
        private SmsMessage[] getMessagesFromIntent(Intent intent) {
            SmsMessage retMsgs[] = null;
            Bundle bundle = intent.getExtras();
            try {
                Object pdus[] = (Object[]) bundle.get("pdus");
                retMsgs = new SmsMessage[pdus.length];
                for (int n = 0; n < pdus.length; n++) {
                    byte[] byteData = (byte[]) pdus[n];
                    retMsgs[n] = SmsMessage.createFromPdu(byteData);
                }
            } catch (Exception e) {
                Log.e(TAG, "LRL SMS_getMessagesFromIntent" + e.getMessage());
            }
            return retMsgs;
        }
    }

    /**
     * Holds the single SmsReceiver registration. regist replaces any earlier receiver, and
     * unregist also resets the expected-reply count.
     */
    private static class SmsFilter {
        protected Context mContext;
        private SmsReceiver mReceiver;
        private TrafficCorrectionListener mListener;

        public SmsFilter(Context ctx, TrafficCorrectionListener listener) {
            mContext = ctx;
            mListener = listener;
        }

        public void regist() {
            // A receiver left from an earlier start is removed first, so only one is registered.
            unregist();
            mReceiver = new SmsReceiver(mListener, mContext);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
            intentFilter.setPriority(Integer.MAX_VALUE);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registration and unregistration both go through the application context, so they act
            // on the same context. Only senders holding BROADCAST_SMS can deliver to this
            // receiver.
            mContext.getApplicationContext().registerReceiver(mReceiver, intentFilter,
                    "android.permission.BROADCAST_SMS", null);
        }

        public void unregist() {
            try {
                if (mReceiver != null) {
                    mContext.getApplicationContext().unregisterReceiver(mReceiver);
                    mReceiver = null;
                }
                // Reset even when no receiver was registered, so stopping always clears the
                // expected-reply count.
                sInterceptedSmsCount = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Runs on the Timer thread when no result has arrived in time: it shows a notification, then
     * ends the correction with status 3.
     */
    private static class TimeOutTask extends TimerTask {
        private Context mContext;
        private TrafficCorrectionListener mListener;

        public TimeOutTask(Context ctx, TrafficCorrectionListener listener) {
            mContext = ctx;
            mListener = listener;
        }

        @Override
        public void run() {
            WLNotificationManager.showNotify(mContext);
            mListener.onTrafficCorrected(new TrafficUsedStatus(3));
        }
    }

    private Timer mTimer;

    private TencentTrafficCorrection(Context context) {
        mContext = context;
        mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        ensureProviderAvailable();
    }

    /**
     * Lazily creates one shared instance; later calls ignore their context argument and return the
     * first instance.
     */
    public static TencentTrafficCorrection getInstance(Context context) {
        synchronized (TencentTrafficCorrection.class) {
            if (sInstance == null) {
                sInstance = new TencentTrafficCorrection(context);
            }
        }
        return sInstance;
    }
    
    /**
     * If the secure setting names one particular provider package, this switches it to the other
     * package; any other value, or no value, is left unchanged.
     */
    private void ensureProviderAvailable(){
        String choosed = Settings.Secure.getString(mContext.getContentResolver(), "safe_guard_choosed");
        if(!TextUtils.isEmpty(choosed) && choosed.equals("com.tencent.tmsprovider")){
            Settings.Secure.putString(mContext.getContentResolver(), "safe_guard_choosed", "com.miui.guardprovider");
        }
    }

    @SuppressLint("UseSparseArrays")
    @Override
    public Map<Integer, String> getAllProvinces() {
        return ExtraGuard.getAllProvinces(mContext);
    }

    @SuppressLint("UseSparseArrays")
    @Override
    public Map<Integer, String> getCities(int provinceId) {
        return ExtraGuard.getCities(mContext, provinceId);
    }

    @Override
    public Map<String, String> getOperators() {
        return ExtraGuard.getOperators(mContext);
    }

    @Override
    public Map<String, String> getBrands(String operatorId) {
        return ExtraGuard.getBrands(mContext, operatorId);
    }

    @Override
    public boolean saveConfig(TrafficConfig config) {
        // Saving while a correction runs stops it first, without notifying listeners, so the new
        // config is used at the next start.
        if (!isFinished()) {
            stopCurrentCorrection();
        }
        mPendingConfig = config;

        return true;
    }

    @Override
    public TrafficConfig getConfig() {
        return mPendingConfig;
    }

    @Override
    public boolean updateSMSTemplate(String provinceId, String cityId, String operatorId, String brandId) {
        return ExtraGuard.updateSMSTemplate(mContext, provinceId, cityId, operatorId, brandId);
    }

    /**
     * Records the destination first so the receiver can match replies. A long text is split into
     * parts and each part is sent separately, but the expected-reply count grows by one per call,
     * not per part.
     */
    private void sendSms(String sendNumber, String sendContent) {
        Log.i(TAG, String.format("LRL sendSms: address:%s, message:%s", sendNumber, sendContent));
        sInterceptedNumber = sendNumber;
        SmsManager smsManager = SmsManager.getDefault();
        List<String> contents = smsManager.divideMessage(sendContent);
        for (String text : contents) {
            smsManager.sendTextMessage(sendNumber, null, text, mSmsPendingIntent, null);
        }
        sInterceptedSmsCount++;
    }

    @Override
    public boolean startCorrection(final boolean isBackground) {
        Log.i(TAG, "LRL startCorrection isBackground:" + isBackground);
        boolean startSuccessful = false;
        // A start is refused, returning false, while a foreground correction is still unfinished.
        if (isFinished()) {
            startSuccessful = true;

            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    synchronized (TencentTrafficCorrection.class) {
                        if (mPendingConfig != null) {
                            // save config firstly
                            boolean result = ExtraGuard.saveTrafficCorrectionConfig(mContext,
                                    mPendingConfig.getProvinceId(), mPendingConfig.getCityId(),
                                    mPendingConfig.getOperatorId(), mPendingConfig.getBrandId());
                            // Cleared after saving, so a later start without a new saveConfig does
                            // not save the same config again.
                            mPendingConfig = null;
                            Log.i(TAG, "LRL saveConfig: result:" + result);
                        }
                    }

                    // send sms
                    Map<String, String> msgs = ExtraGuard.getSMSInstructons(mContext);
                    if (msgs != null) {
                        // Reset before sending, so the count reflects only this batch of
                        // instructions.
                        sInterceptedSmsCount = 0;
                        for (Map.Entry<String, String> entry : msgs.entrySet()) {
                            String sendNumber = entry.getKey();
                            if (!TextUtils.isEmpty(sendNumber)) {
                                // Everything from the first '#' onward is cut from the key, so
                                // 12345#2 sends to 12345. A '#' at position 0 is left in place.
                                int index = sendNumber.indexOf("#");
                                if (index > 0) {
                                    sendNumber = sendNumber.substring(0, index);
                                }
                            }
                            String sendContent = entry.getValue();
                            sendSms(sendNumber, sendContent);
                        }
                    } else { // no instructions available
                        // With no instructions, status 5 ends the correction at once, which also
                        // unregisters the filter that was just registered.
                        onTrafficCorrected(new TrafficUsedStatus(5));
                    }
                    return null;
                }
            };

            if (mSmsFilter == null) {
                mSmsFilter = new SmsFilter(mContext, this);
            }
            mSmsFilter.regist();

            // Only a foreground start marks the correction unfinished, arms the 540000 ms timeout
            // and holds a partial wake lock. A background start has no timeout and ends only
            // through onTrafficCorrected.
            if (!isBackground) {
                setFinished(false);
                // Any earlier timer is cancelled, so only one timeout can fire.
                if (mTimer != null) {
                    mTimer.cancel();
                }
                mTimer = new Timer();
                mTimer.schedule(new TimeOutTask(mContext, this), 9 * 60 * 1000);
                acquireWakeup();
            }
            // Started only after the filter and timer are set, so a stop it makes comes after them.
            task.execute();
        }
        return startSuccessful;
    }

    @Override
    public synchronized boolean isFinished() {
        return mIsFinished;
    }

    private synchronized void setFinished(boolean isFinished) {
        mIsFinished = isFinished;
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
        // The listener list is copy-on-write, so a listener can deregister during this loop
        // without disturbing it.
        for (TrafficCorrectionListener listener : mListeners) {
            listener.onTrafficCorrected(status);
        }
    }

    @Override
    public void onTrafficCorrected(TrafficUsedStatus status) {
        Log.i(TAG, "LRL onTrafficCorrected :" + status);
        stopCurrentCorrection();
        broadcastTrafficCorrected(status);
    }

    /**
     * Calling it again is harmless: the filter's unregist checks for a receiver, the timer is
     * nulled, and the wake lock is released only if it is held.
     */
    private synchronized void stopCurrentCorrection() {
        if (mSmsFilter != null) {
            mSmsFilter.unregist();
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        releaseWakeup();
        setFinished(true);
    }

    private void acquireWakeup() {
        // The lock is created anew after each release, because releaseWakeup nulls it. A default
        // wake lock is reference-counted, so each acquire pairs with one release.
        if (mWakeLock == null) {
            mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        }
        Log.i(TAG, "LRL acquireWakeup");
        mWakeLock.acquire();
    }

    private void releaseWakeup() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
            Log.i(TAG, "LRL releaseWakeup");
        }

    }

}
