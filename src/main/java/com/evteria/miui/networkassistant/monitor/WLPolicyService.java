/*
 * Singleton wrapper over the system network policy for the active mobile subscriber. init builds
 * the manager and editor and reads the stored policies; configMobile then builds the mobile
 * template and fetches or creates its policy, setting cycle day 1 when no free-traffic setting is
 * stored for that subscriber. Each policy getter and setter first calls checkImsi, which re-runs
 * configMobile while the template has no subscriber id. Each policy setter writes through the
 * editor, then notifyChanged tells the system, reloads the cached policy and calls the observers.
 * getInstance returns null until init runs.
 */
package com.evteria.miui.networkassistant.monitor;

import android.content.Context;
import android.net.NetworkPolicy;
import android.net.NetworkTemplate;
import android.text.TextUtils;

import com.miui.net.MiuiNetworkPolicyManager;
import com.miui.net.NetworkPolicyEditor;
import com.evteria.miui.networkassistant.data.GlobalConfig;
import com.evteria.miui.networkassistant.logging.Log;
import com.evteria.miui.networkassistant.utils.WLTelephonyUtils;
import com.evteria.miui.networkassistant.utils.WLUtils;

import java.util.ArrayList;

public class WLPolicyService {


    public static interface PolicyObserver {
        void policyUpdate();
    }

    private NetworkPolicy mMobilePolicy;
    private NetworkTemplate mMobileTemplate;
    private MiuiNetworkPolicyManager mPolicyService;
    private NetworkPolicyEditor mPolicyEditor;
    private Context mContext;
    private ArrayList<PolicyObserver> mPolicyObserver;
    private boolean mImsiUnreadable;
    
    private static WLPolicyService sInstance = null;
    
    /**
     * Replaces any earlier instance; observers registered on it are not carried over.
     */
    public static void init (final Context context) {
        sInstance = new WLPolicyService(context);
    }
    
    public static WLPolicyService getInstance() {
        return sInstance;
    }
    
    public void addObserver(PolicyObserver ob) {
        mPolicyObserver.add(ob);
    }
    
    public void removeObserver(PolicyObserver ob) {
        mPolicyObserver.remove(ob);
    }
    
    public NetworkTemplate MobileNetworkTemplate() {
        checkImsi();
        return mMobileTemplate;
    }

    public long getLimitBytes() {
        checkImsi();
        // Returns -1 when no policy is cached.
        return (mMobilePolicy != null) ? mMobilePolicy.limitBytes : -1L;
    }

    public long getWarningBytes() {
        checkImsi();
        if (mMobilePolicy != null)
            return mMobilePolicy.warningBytes;
        Log.e("error to get warning bytes");
        return -1;
    }

    public int getCycleDay() {
        checkImsi();
        // Falls back to day 1 when there is no policy or its cycle is not monthly; a monthly cycle
        // starting on the 15th returns 15.
        return (mMobilePolicy != null && mMobilePolicy.cycleRule.isMonthly()) ? mMobilePolicy.cycleRule.start.getDayOfMonth() : 1;
    }

    public void setWarningBytes(long warning) {
        checkImsi();
        mPolicyEditor.setPolicyWarningBytes(mMobileTemplate, warning);
        notifyChanged();
    }

    public void setCycleDay(int cycleDay) {
        checkImsi();
        mPolicyEditor.setPolicyCycleDay(mMobileTemplate, cycleDay);
        notifyChanged();
    }
    
    public void setPolicy(int cycleDay, long limitBytes, long warningBytes) {
        checkImsi();
        mPolicyEditor.setPolicy(mMobileTemplate, cycleDay, limitBytes, warningBytes);
        notifyChanged();
    }

    /**
     * Set restrict background data usage for all mobile networks.
     */
    public void setRestrictBackground(boolean restrictBackground) {
        mPolicyService.setRestrictBackground(restrictBackground);
        notifyChanged();
    }
    
    public boolean getRestrictBackground() {
        return mPolicyService.getRestrictBackground();
    }

    /**
     * Unlike the other setters, this one notifies neither the system nor the observers.
     */
    public void setAppRestrictBackground(int uid, boolean restrictBackground) {
        mPolicyService.setAppRestrictBackground(uid, restrictBackground);
    }
    
    public boolean getAppRestrictBackground(int uid) {
        final int policy = mPolicyService.getAppRestrictBackground(uid);
        // bit 0 marks the app as restricted from background data
        return (policy & 1) != 0;
    }
    
    /**
     * True while the last configMobile found no subscriber id.
     */
    public boolean needRefresh() {
        return mImsiUnreadable;
    }

    public void configMobile(Context context) {
        
        final String imsi = WLTelephonyUtils.getActiveSubscriberId(context);
        
        // The template is built even for an empty id, so checkImsi can see the missing subscriber
        // id and try again later.
        mMobileTemplate = NetworkTemplate.buildTemplateMobileAll(imsi);

        //set
        if (!TextUtils.isEmpty(imsi)) {
            
            mImsiUnreadable = false;
            //free traffic config key
            final GlobalConfig go = GlobalConfig.getInstance(context.getApplicationContext());
            // The key is the subscriber id, an underscore and free_traffic, for example
            // <id>_free_traffic.
            final StringBuilder freeTrafficBuilder = new StringBuilder(128);
            freeTrafficBuilder.append(imsi);
            freeTrafficBuilder.append('_');
            freeTrafficBuilder.append("free_traffic");
            
            //only when no free traffic setting is stored for this imsi
            if ( go.Get(freeTrafficBuilder.toString()) == null ) {
                
                //default cycle day is 1
                mPolicyEditor.setPolicyCycleDay(mMobileTemplate, 1);
                
                //must notify
                WLUtils.notifySystemPolicyUpdate(context);
            }
            
        } else {
            mImsiUnreadable = true;
        }

        // getOrCreatePolicy leaves a policy in place even when none was stored for this template.
        mMobilePolicy = mPolicyEditor.getOrCreatePolicy(mMobileTemplate);
    }
    
    private void checkImsi() {
        // Retries only while the template lacks a subscriber id; once an id has been found, this
        // check never rebuilds the template.
        if (mMobileTemplate != null && TextUtils.isEmpty(mMobileTemplate.getSubscriberId())) {
            configMobile(mContext);
        }
    }
    
    private WLPolicyService(Context context) {
        mContext = context;
        mPolicyService = new MiuiNetworkPolicyManager(context);
        mPolicyEditor = new NetworkPolicyEditor(mPolicyService.getPolicyService());
        mPolicyEditor.read();
        
        this.mPolicyObserver = new ArrayList<PolicyObserver>(2);
        configMobile(context);
    }
    
    private void notifyChanged() {
        
        WLUtils.notifySystemPolicyUpdate(mContext);
        // The cached policy is reloaded before the observers run, so their getter calls return the
        // edited values.
        mMobilePolicy = mPolicyEditor.getPolicy(mMobileTemplate);
        
        for (PolicyObserver ob : mPolicyObserver) {
            // Null observers are skipped rather than called.
            if (ob != null) {
                ob.policyUpdate();
            }
        }
        
    }
}
