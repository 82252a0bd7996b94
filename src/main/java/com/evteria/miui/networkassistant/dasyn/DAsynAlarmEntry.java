/*
 * A thread that runs one SMS-based traffic query. run skips roaming, calls prepare to load the
 * SIM's carrier configuration and refresh the plugin's templates, registers SmsFilter_Internal and
 * this object as the plugin callback, then starts beginAsyn_1_1. Replies reach SmsReceived, which
 * takes used or remaining traffic from the plugin's parse map, adjusts the monthly traffic and
 * stamps last_asyn_date. Sync_Timeout, reAdjust and syncFail end the query with unregistCallBack
 * followed by endAsyn_1_1. Timeouts and reAdjust retry once when mAutoSync is set and
 * mDailyAutoFail is not, and every outcome is reported through AdjustStatus.
 */
package com.evteria.miui.networkassistant.dasyn;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import cn.com.wali.zft.ZftPluginCallBack;
import cn.com.wali.zft.plugin;

import com.evteria.miui.networkassistant.NetworkAssistantApplication;
import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.data.CustomAdjustSettings;
import com.evteria.miui.networkassistant.data.GlobalConfig;
import com.evteria.miui.networkassistant.logging.Log;
import com.evteria.miui.networkassistant.monitor.Traffic;
import com.evteria.miui.networkassistant.ui.WLNotificationManager;
import com.evteria.miui.networkassistant.utils.WLNetworkController;
import com.evteria.miui.networkassistant.utils.WLTelephonyUtils;
import com.evteria.miui.networkassistant.utils.WLTextUtils;
import com.evteria.miui.networkassistant.utils.WLUtils;

import java.util.Calendar;
import java.util.HashMap;

public class DAsynAlarmEntry extends Thread implements ZftPluginCallBack, SmsFilterCallback {
    
    /**
     * The listener that receives the query's outcome; updateDataFail receives one of the REASON_*
     * codes below.
     */
    public interface AdjustStatus {
        void updateDataFail(int type);
        void updateAdjustStatus();
        void updateSmsTemplateTime();
    }

    /**
     * The query type passed to every beginAsyn_1_1 call in this class.
     */
    private static final int DASYN_TYPE_MONTHLY_AUTO = 1;

    protected final static int REASON_SYNC_TIMEOUT = 3;
    protected final static int REASON_SMS_NOT_MATCH = 4;
    protected final static int REASON_OTHER = 5;
    
    protected Context ctx;
    /**
     * A user-started query skips the once-a-day check in prepare and is the only kind that shows
     * toasts.
     */
    private boolean manual;
    /**
     * Together these two flags allow one retry: a retry happens only when mAutoSync is true and
     * mDailyAutoFail is false. The retry flips both, so a second failure is reported instead of
     * retried.
     */
    private boolean mAutoSync = false;
    private boolean mDailyAutoFail = false;
    /**
     * Makes prepare skip the daily check and always push templates to the plugin; the retry paths
     * set it to true.
     */
    private boolean newConfig;
    private AdjustStatus mAdjustStatus;
    private SmsFilter_Internal smsfilter;
    
    /**
     * Set to false in the only constructor; autoAdjust returns it.
     */
    private final boolean mAutoAdjust;
    private boolean mCustomAdjustConfiged;
    
    /**
     * Custom sender port, command and receiver port, filled by initCustomAdjustConfig and used
     * only when that method marks them valid.
     */
    protected String mSenderPort;
    protected String mSenderCommand;
    protected String mReceiverPort;

    public DAsynAlarmEntry(Context context, boolean manual, boolean newConfig, AdjustStatus adjustStatus) {
        // Keeps the application context, which lives for the whole process, instead of the
        // caller's context.
        this.ctx = context.getApplicationContext();
        this.manual = manual;
        this.newConfig = newConfig;
        this.mAdjustStatus = adjustStatus;
        mAutoAdjust = false;
        init();
    }

    private void init() {
        // Only fetches or creates the Traffic instance; the result is discarded.
        Traffic.getInstance(ctx);
    }

    @Override
    public void run() {
        boolean bStart = true;

        try{
            int asynRet = -1;
            
            // While roaming no query is started and nothing is reported to the listener.
            if (WLNetworkController.getInstance().isRoaming()) {
                Log.e("NetworkAssistant", "roaming, no adjust");
                bStart = false;
            }

            if (bStart) {
                
                // When prepare returns false nothing has been registered yet, so there is nothing
                // to undo here.
                if (!prepare()) {
                    return;
                }

                // The filter and the plugin callback are registered before beginAsyn_1_1, so
                // events that arrive right after the start have a receiver.
                smsfilter = new SmsFilter_Internal(ctx, this, this, mAdjustStatus);
                smsfilter.regist();

                plugin.getInstance().registCallBack(this);
                
                initCustomAdjustConfig();
                
                if (hasCustomAdjustConfig()) {
                    Log.d("custom adjust config");
                    asynRet = plugin.getInstance().beginAsyn_1_1(DASYN_TYPE_MONTHLY_AUTO, mSenderPort, mSenderCommand, mReceiverPort);
                } else {
                    asynRet = plugin.getInstance().beginAsyn_1_1(DASYN_TYPE_MONTHLY_AUTO);
                }
                
                // Here only -3 counts as an immediate failure; any other value leaves the query
                // waiting for callbacks.
                if (-3 == asynRet) {
                    syncFail(asynRet);
                }
            }
        } catch (Exception e) {
            // The run ends here: what it registered is undone and the failure is reported.
            if (null != smsfilter) {
                smsfilter.unregist();
            }
            if (null != mAdjustStatus) {
                mAdjustStatus.updateDataFail(REASON_OTHER);
            }
        }
    }

    /**
     * Loads the stored carrier configuration of the active SIM and refreshes
     * the plugin's SMS templates when needed.
     * 
     * @return true if the query can be started
     */
    @SuppressWarnings("deprecation")
    private boolean prepare() {
        // Every early return below yields false, meaning no query.
        boolean bStart = false;

        GlobalConfig go = GlobalConfig.getInstance(ctx.getApplicationContext());
        // The year and the day of the year are compared, so only a success today blocks a run.
        int dm = today();

        // Automatic queries run at most once a day
        if (!manual && !newConfig 
                && !plugin.getInstance().imsiChanged()) {

            // last_asyn_date is written by SmsReceived after a successful adjustment; -1 means it
            // has never been written.
            int last_asyn_date = go.getInt("last_asyn_date", -1);
            if (last_asyn_date > 0 && dm == last_asyn_date) {
                return bStart;
            }
        }
        
        String subscriber = WLTelephonyUtils.getActiveSubscriberId(ctx);
        String provid = null, cityid = null, carrier = null, brand = null;
        boolean bUpdated = false;
        if (!TextUtils.isEmpty(subscriber)) {
            StringBuilder builder = new StringBuilder(32);
            builder.append(subscriber);
            builder.append('_');
            builder.append("prov_id");
            provid = go.Get(builder.toString());
            builder.delete(0, builder.length());
            builder.append(subscriber);
            builder.append('_');
            builder.append("city_id");
            cityid = go.Get(builder.toString());
            
            // Special regions use the province id as city id
            if (provid != null && cityid == null) {
                // A non-numeric provid throws NumberFormatException; when prepare is called from
                // run, the catch there reports REASON_OTHER.
                if (WLUtils.isSpecialRegion(Integer.parseInt(provid))) {
                    bUpdated = true;
                    cityid = provid;
                    // The builder still holds the city_id key at this point.
                    go.Set(builder.toString(), cityid);
                }
            }
            
            builder.delete(0, builder.length());
            builder.append(subscriber);
            builder.append('_');
            builder.append("carrier_TAG");
            carrier = go.Get(builder.toString());

            if (carrier == null && provid != null) {
                // Keeps the tag key before the builder is reused for the carrier_id key.
                String tagKey = builder.toString();
                builder.delete(0, builder.length());
                builder.append(subscriber);
                builder.append('_');
                builder.append("carrier_id");
                int carrierId = go.getInt(builder.toString(), -1);
                if (-1 != carrierId) {
                    carrier = WLUtils.getCarrierTag(carrierId);
                    bUpdated = true;
                    go.Set(tagKey, carrier);
                }
            }
            
            builder.delete(0, builder.length());
            builder.append(subscriber);
            builder.append('_');
            builder.append("brand_id");
            brand = go.Get(builder.toString());
        }
        // All four values are required. If any is missing, the query is not started and nothing is
        // reported.
        if (cityid == null || provid == null || carrier == null || brand == null) {
            return bStart;
        }

        // Derived values were written, so they are saved. Unless newConfig is set, the plugin's
        // templates are also refreshed with them.
        if (bUpdated) {
            go.SaveNow();

            // With newConfig set, the branch below runs update anyway, so it is skipped here to
            // avoid calling it twice.
            if (!newConfig) {
                int updateRet = plugin.getInstance().update(provid, cityid, carrier, brand);
                if (updateRet != 1) {
                    if (null != mAdjustStatus) {
                        mAdjustStatus.updateDataFail(REASON_OTHER);
                    }
                    return bStart;
                } 
                
                plugin.getInstance().updateImsiChanged(false);
                saveSmsTemplateUpdateTime(go);
            }
        }

        if (newConfig) {
            int updateRet = plugin.getInstance().update(provid, cityid, carrier, brand);
            if (updateRet != 1) {
                if (null != mAdjustStatus) {
                    mAdjustStatus.updateDataFail(REASON_OTHER);
                }
                return bStart;
            } 
            
            plugin.getInstance().updateImsiChanged(false);
            saveSmsTemplateUpdateTime(go);
        } else  {
            // For a non-forced run, a plugin result of 1 stops the query before anything is
            // registered.
            if (1 == plugin.getInstance().isAsynFinished()) {
                return false;
            }
        }

        // A third refresh point: update runs when the plugin does not report 1 for available, or
        // still reports an IMSI change. Earlier updates clear that change flag, so after them only
        // availability can trigger this.
        if (1 != plugin.getInstance().available() || plugin.getInstance().imsiChanged()) {
            int updateRet = plugin.getInstance().update(provid, cityid, carrier, brand);
            if (updateRet != 1) {
                if (null != mAdjustStatus) {
                    mAdjustStatus.updateDataFail(REASON_OTHER);
                }
                return bStart;
            }
            plugin.getInstance().updateImsiChanged(false);
            saveSmsTemplateUpdateTime(go);
        }
        bStart = true;
        return bStart;
    }

    /**
     * Matches the received SMS against the templates and adjusts the monthly traffic.
     * 
     * @return true if the message was handled
     */
    @Override
    public boolean SmsReceived(String smsBody, String smsAddress) {

        // The plugin parses the SMS; a null or empty map means the message did not yield values.
        HashMap<String, String> map = plugin.getInstance().Asyn_1_1(smsBody, smsAddress, null);
        boolean ret = false;

        if (null != map && !map.isEmpty()) {
            GlobalConfig gc = GlobalConfig.getInstance(ctx);
           
            String gprsused = map.get("GTCYL");
            String gprsunit = map.get("GPRS_UNIT");
            // The unit multiplies only the TOTAL_GPRS_* values. For example, TOTAL_GPRS_USED "20"
            // with GPRS_UNIT "1024" gives 20480. An unparsable unit becomes -1, which is not above
            // 1, so the value is used unscaled.
            long unit = 1;
            if (null != gprsunit) {
                unit = parseLong(gprsunit);
            }
            
            // -1 means "no used value"; a parse failure also gives -1 and falls into the
            // remaining-traffic branch.
            long traffic = -1;
            if (null == gprsused) {
                gprsused = map.get("TOTAL_GPRS_USED");
                if (null != gprsused) {
                    traffic = parseLong(gprsused);
                    if (unit > 1) {
                        traffic *= unit;
                    }
                }
            } else {
                traffic = parseLong(gprsused);
            }
            
            // No used value: derive it from the remaining traffic
            if (-1 == traffic) {
                
                long freeTraffic = -1;
                
                gprsused = map.get("GTCSY");
                if (null == gprsused) {
                    gprsused = map.get("TOTAL_GPRS_BALANCE");
                    if (null != gprsused) {
                        freeTraffic = parseLong(gprsused);
                        if (unit > 1) {
                            freeTraffic *= unit;
                        }
                    }
                } else {
                    freeTraffic = parseLong(gprsused);
                }
                
                if (freeTraffic == -1) {
                    if (this.manual && null != this.ctx) {
                        Toast.makeText(this.ctx, R.string.sms_match_fail, Toast.LENGTH_LONG).show();
                    }
                    map.clear();
                    if (null != mAdjustStatus) {
                        mAdjustStatus.updateDataFail(REASON_SMS_NOT_MATCH);
                    }
                    return ret;
                }
                
                long totalTraffic = getMonthFreeTraffic(gc);
                if (-1 == totalTraffic) {
                    if (this.manual && null != this.ctx) {
                        Toast.makeText(this.ctx, R.string.sms_template_match_fail, Toast.LENGTH_LONG).show();
                    }
                    map.clear();
                    if (null != mAdjustStatus) {
                        mAdjustStatus.updateDataFail(REASON_SMS_NOT_MATCH);
                    }
                    return ret;
                }
                
                // For example, a configured free_traffic of 1000 with 300 remaining gives 700
                // used.
                traffic = totalTraffic - freeTraffic;
                // A negative result means the remaining traffic exceeds the configured plan. The
                // message still counts as handled, but no adjustment, date stamp or updateDataFail
                // happens.
                if (traffic < 0) {
                    if (this.manual && null != this.ctx) {
                        Toast.makeText(this.ctx, ctx.getString(R.string.traffic_settings_error, WLTextUtils.formatBytes(totalTraffic), WLTextUtils.formatBytes(freeTraffic)), Toast.LENGTH_LONG).show();
                    }
                    map.clear();
                    return true;
                }
            }
            
            Traffic.getInstance(ctx).adjustMonthTraffic(traffic, manual, mAdjustStatus);
           
            map.clear();
            
            // The stamp makes any later automatic run on the same day stop in prepare.
            int dm = today();

            gc.Set("last_asyn_date", String.valueOf(dm));
            gc.SaveNow();

            ret = true;
        }

        // Once the plugin reports the query finished without a usable reply, failure is reported
        // only when no retry is left; while a retry is still allowed, nothing is reported here.
        if (ret == false && isAsynFinished()) {
            if (!reAdjustAfterFail()) {
                
                if (this.manual) {
                    if (null != this.ctx) {
                        Toast.makeText(this.ctx, R.string.sms_match_fail, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(NetworkAssistantApplication.getInstance(), R.string.sms_match_fail, Toast.LENGTH_LONG).show();
                    }
                }
                if (null != mAdjustStatus) {
                    mAdjustStatus.updateDataFail(REASON_SMS_NOT_MATCH);
                }
            }
        }
        return ret;
    }

    /**
     * True when the plugin returns 0.
     */
    protected boolean isAsynFinished() {
        return plugin.getInstance().isAsynFinished() == 0;
    }

    @Override
    public void Sync_End() {
        // Suppressed while the single retry is running.
        if (null != mAdjustStatus && !mDailyAutoFail) {
            mAdjustStatus.updateAdjustStatus();
        }
    }

    @Override
    public void Sync_Timeout() {
        // The current query is ended before either a retry or the failure report.
        plugin.getInstance().unregistCallBack(this);
        plugin.getInstance().endAsyn_1_1();

        // fail trigger daily retry strategy
        if (mAutoSync && !mDailyAutoFail) {
            // The flags are flipped so a second timeout takes the else branch. newConfig forces
            // prepare to push templates again, and its return value is ignored.
            mDailyAutoFail = true;
            mAutoSync = false;
            newConfig = true;
            
            prepare();
            
            plugin.getInstance().registCallBack(this);
            plugin.getInstance().beginAsyn_1_1(DASYN_TYPE_MONTHLY_AUTO);
        } else {
            if (mDailyAutoFail) {
                // Resets the flag so a retry is possible in a later cycle.
                mDailyAutoFail = false;
            }

            smsfilter.unregist();

            WLNotificationManager.showNotify(ctx);
            
            if (null != mAdjustStatus) {
                mAdjustStatus.updateDataFail(REASON_SYNC_TIMEOUT);
            }
        }
    }

    /**
     * Handles an immediate beginAsyn_1_1 failure. The notification receives the plugin's code, for
     * example -3, while the listener always receives REASON_OTHER.
     */
    private void syncFail(int reason) {

        plugin.getInstance().unregistCallBack(this);
        plugin.getInstance().endAsyn_1_1();

        smsfilter.unregist();

        WLNotificationManager.showErrorNotify(ctx, reason);
        
        if (null != mAdjustStatus) {
            mAdjustStatus.updateDataFail(REASON_OTHER);
        }
    }

    @SuppressWarnings("deprecation")
    private long getMonthFreeTraffic(GlobalConfig go) {
        
        // The subscriber-scoped value is read first, then the global key; -1 means neither is set.
        long freeTraffic = -1;
        String subscriber = WLTelephonyUtils.getActiveSubscriberId(ctx);
        if (subscriber != null && subscriber.trim().length() > 0) {
            StringBuilder builder = new StringBuilder(32);
            builder.append(subscriber);
            builder.append('_');
            builder.append("free_traffic");
            freeTraffic = go.getLong(builder.toString(), -1);
        }
        
        if (-1 == freeTraffic) {
            freeTraffic = go.getLong("free_traffic", -1);
        }
        return freeTraffic;
    }

    /**
     * Today as year * 1000 + day of the year, the stamp stored as "last_asyn_date".
     */
    private static int today() {
        Calendar cale = Calendar.getInstance();
        // DAY_OF_YEAR is at most 366, so year * 1000 + day never lets two days share a stamp; for
        // example, day 45 of year Y gives Y * 1000 + 45.
        return cale.get(Calendar.YEAR) * 1000 + cale.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Any parse failure, including null, non-numeric text or overflow, yields -1, the same value
     * callers use for "absent".
     */
    private static long parseLong(String text) {
        long traffic = -1L;
        try {
            traffic = Long.parseLong(text);
        } catch (Exception e) {
        }
        return traffic;
    }

    @Override
    public void adjustFail() {
        // The same reporting as the unmatched-SMS path in SmsReceived.
        if (this.manual) {
            if (null != this.ctx) {
                Toast.makeText(this.ctx, R.string.sms_match_fail, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(NetworkAssistantApplication.getInstance(), R.string.sms_match_fail, Toast.LENGTH_LONG).show();
            }
        }
        if (null != mAdjustStatus) {
            mAdjustStatus.updateDataFail(REASON_SMS_NOT_MATCH);
        }
    }

    /**
     * True while the single retry is still available.
     */
    @Override
    public boolean reAdjustAfterFail() {
        // fail trigger daily retry strategy
        return mAutoSync && !mDailyAutoFail;
    }

    @Override
    public void reAdjust() {
        // Unlike Sync_Timeout, when no retry is left this ends the query without unregistering the
        // filter or notifying the listener.
        plugin.getInstance().unregistCallBack(this);
        plugin.getInstance().endAsyn_1_1();

        // fail trigger daily retry strategy
        if (mAutoSync && !mDailyAutoFail) {
            mDailyAutoFail = true;
            mAutoSync = false;
            newConfig = true;
            
            prepare();
            
            plugin.getInstance().registCallBack(this);
            plugin.getInstance().beginAsyn_1_1(DASYN_TYPE_MONTHLY_AUTO);
        }
    }

    private void saveSmsTemplateUpdateTime(GlobalConfig go) {
        // Stores the refresh time as epoch milliseconds in string form.
        go.Set("sms_tmp_updt", "" + System.currentTimeMillis());
        go.SaveNow();
        if (null != mAdjustStatus) {
            mAdjustStatus.updateSmsTemplateTime();
        }
    }

    @Override
    public boolean autoAdjust() {
        return mAutoAdjust;
    }
    
    protected void initCustomAdjustConfig() {
        // The flag is reset on each call. With no subscriber, earlier port values stay in place
        // but are not used because the flag stays false.
        mCustomAdjustConfiged = false;
        String subscriber = WLTelephonyUtils.getActiveSubscriberId(ctx);
        if (!TextUtils.isEmpty(subscriber)) {
            CustomAdjustSettings config = new CustomAdjustSettings(subscriber);
            mSenderPort = config.senderPort();
            mSenderCommand = config.senderCommand();
            mReceiverPort = config.receiverPort();
            mCustomAdjustConfiged = config.isValid();
        }
    }
    
    /**
     * Meaningful only after initCustomAdjustConfig has run, as run does before it starts the
     * query.
     */
    public boolean hasCustomAdjustConfig() {
        return mCustomAdjustConfiged;
    }
}
