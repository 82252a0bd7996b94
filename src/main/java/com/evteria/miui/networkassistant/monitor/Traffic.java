/*
 * Brings the system's monthly mobile data count into line with a usage figure supplied by the
 * caller. One shared instance is built with the active subscriber's mobile template and the start
 * day of the billing cycle. adjustMonthTraffic then runs a background task. It measures mobile
 * bytes from the cycle start to now, stores the difference from the supplied figure and the
 * adjustment time in secure settings, and announces the change by broadcast. The stats session is
 * opened before the background step and closed after it, so the task's phases must run in that
 * order.
 */
package com.evteria.miui.networkassistant.monitor;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkPolicy;
import android.net.NetworkStats;
import android.net.NetworkTemplate;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.format.Time;
import android.widget.Toast;

import cn.com.wali.zft.plugin;

import com.miui.net.MiuiNetworkPolicyManager;
import com.miui.net.MiuiNetworkSessionStats;
import com.miui.net.NetworkPolicyEditor;
import com.evteria.miui.networkassistant.NetworkAssistantApplication;
import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.dasyn.DAsynAlarmEntry;
import com.evteria.miui.networkassistant.data.GlobalConfig;
import com.evteria.miui.networkassistant.utils.WLDateUtils;
import com.evteria.miui.networkassistant.utils.WLTelephonyUtils;
import com.evteria.miui.networkassistant.utils.WLUtils;

import java.util.Calendar;

public class Traffic
{
    private Context mContext;
    private int mCycleDay;

    private NetworkTemplate mMobileTemplate;
    private static Traffic sInstance;

    /**
     * Returns at once and does the work asynchronously. manual only decides whether a success
     * toast is shown, and adjustStatus may be null.
     */
    public void adjustMonthTraffic(final long usedTraffic, final boolean manual,
            final DAsynAlarmEntry.AdjustStatus adjustStatus)
    {
        new AsyncTask<DAsynAlarmEntry.AdjustStatus, Void, Void>() {
            private MiuiNetworkSessionStats mStatsSession;
            private long startTime;
            private long adjustTime;

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                // Opened here and closed in onPostExecute, so the session stays open for the query
                // in doInBackground.
                mStatsSession = new MiuiNetworkSessionStats();
                mStatsSession.openSession();

                Calendar cal = Calendar.getInstance();
                Time time = new Time("UTC");
                time.set(cal.getTimeInMillis());
                adjustTime = time.toMillis(true);

                // The query covers only bytes counted since the current cycle began on mCycleDay.
                long firstDayofMonth = WLDateUtils.monthStart(mCycleDay);
                time.set(firstDayofMonth);
                startTime = time.toMillis(true);
            }

            @Override
            protected Void doInBackground(DAsynAlarmEntry.AdjustStatus... params)
            {
                DAsynAlarmEntry.AdjustStatus adjustStatus = params[0];
                // -1 marks that no system total was read, either because the query returned null
                // or because it threw RemoteException.
                long offset = -1;
                try
                {
                    NetworkStats mobileStats = mStatsSession.getSummaryForNetwork(mMobileTemplate,
                            startTime, adjustTime);
                    if (mobileStats != null)
                    {
                        long total = mobileStats.getTotalBytes();
                        // Chosen so that the measured total plus offset equals the caller's
                        // figure. For example, 500 MB supplied and 450 MB measured gives +50 MB,
                        // while a smaller supplied figure gives a negative offset.
                        offset = usedTraffic - total;
                    }
                } catch (RemoteException ignore)
                {

                }

                if (-1 == offset)
                {
                    // Without a system total, the locally stored used-traffic value (0 if absent)
                    // is taken as the measured figure.
                    long thisMonthUsedTraffic = GlobalConfig.getInstance(mContext).getLong(
                            "this_month_used_traffic", 0);
                    offset = usedTraffic - thisMonthUsedTraffic;
                }

                Time time = new Time(Time.getCurrentTimezone());
                time.set(adjustTime);
                final long adjustTimeUTC = time.toMillis(true);

                // Without a context nothing is written or notified, although onPostExecute may
                // still find a context from the application.
                if (mContext != null)
                {
                    Settings.Secure.putLong(mContext.getContentResolver(),
                            "data_usage_adjustment", offset);
                    Settings.Secure.putLong(mContext.getContentResolver(),
                            "data_usage_adjusting_time",
                            adjustTimeUTC);

                    if (adjustStatus != null)
                    {
                        adjustStatus.updateAdjustStatus();
                    }

                    plugin.getInstance().updateImsiChanged(false);
                    WLUtils.notifySystemPolicyUpdate(mContext);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                super.onPostExecute(result);
                // Falls back to the application instance so the broadcast and toast can still go
                // out when no context was kept.
                if (mContext == null)
                {
                    mContext = NetworkAssistantApplication.getInstance();
                }
                if (mContext != null)
                {
                    Intent i = new Intent("com.evteria.miui.networkassistant.ADJUST_TRAFFIC");
                    mContext.sendBroadcast(i);
                    if (manual)
                    {
                        Toast.makeText(mContext, R.string.sync_traffic_success, Toast.LENGTH_SHORT)
                                .show();
                    }
                }

                // Closed only after the background query has finished with the session.
                mStatsSession.closeSession();
            }
        }.execute(adjustStatus);
    }

    /**
     * Creates the one shared instance under a class lock. Only the first caller's context is kept,
     * and later contexts are ignored.
     */
    public static Traffic getInstance(Context context)
    {
        if (sInstance == null)
        {
            synchronized (Traffic.class)
            {
                if (sInstance == null)
                {
                    sInstance = new Traffic(context);
                }
            }
        }
        return sInstance;
    }

    private Traffic(Context context)
    {
        mContext = context;
        mMobileTemplate = NetworkTemplate.buildTemplateMobileAll(WLTelephonyUtils
                .getActiveSubscriberId(context));

        // Day 1 is the default cycle start. It is replaced by the start day of the policy's cycle
        // rule for the mobile template, and any failure while reading the policy leaves it at 1.
        mCycleDay = 1;
        try
        {
            MiuiNetworkPolicyManager policyService = new MiuiNetworkPolicyManager(mContext);
            NetworkPolicyEditor policyEditor = new NetworkPolicyEditor(
                    policyService.getPolicyService());
            if (policyEditor != null)
            {
                policyEditor.read();
                NetworkPolicy mobilePolicy = policyEditor.getPolicy(mMobileTemplate);
                if (mobilePolicy != null)
                {
                    mCycleDay = mobilePolicy.cycleRule.start.getDayOfMonth();
                }
            }
        } catch (Exception e)
        {
        }
    }
}
