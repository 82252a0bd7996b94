/*
 * Reacts to two system broadcasts: boot completion, and a SIM state change whose "ss" extra is
 * "LOADED". On boot it re-arms the auto-sync alarm through AutoAsyncManager for China operators,
 * and it starts NetworkControlService when monitor_running_app is on. On SIM load it runs
 * imsiChange three seconds later through MainHandler. On API 16 and above, if the device is not
 * yet provisioned, it starts DeviceProvisionvedService instead, which calls imsiChange once
 * provisioning is reported. imsiChange compares the active IMSI with the one cached in
 * GlobalConfig, resets state and reconfigures WLPolicyService on a change, and may post a
 * notification asking for traffic or carrier settings, logging its progress to a file under the
 * app's files directory.
 */
package com.evteria.miui.networkassistant.asyn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import cn.com.wali.zft.plugin;

import com.miui.networkassistant.monitor.control.NetworkControlService;
import com.evteria.miui.networkassistant.MainHandler;
import com.evteria.miui.networkassistant.data.GlobalConfig;
import com.evteria.miui.networkassistant.logging.FileAppender;
import com.evteria.miui.networkassistant.logging.Log;
import com.evteria.miui.networkassistant.monitor.WLJellyBeanPolicyService;
import com.evteria.miui.networkassistant.monitor.WLPolicyService;
import com.evteria.miui.networkassistant.ui.WLNotificationManager;
import com.evteria.miui.networkassistant.utils.WLTelephonyUtils;
import com.evteria.miui.networkassistant.utils.WLUtils;

public class BootReceiver extends BroadcastReceiver
{
    /**
     * Recomputed on every broadcast and read only by the boot branch.
     */
    private boolean mIsOverseas;
    @Override
    public void onReceive(final Context context, Intent intent)
    {
        // A null intent carries no action, so nothing is done.
        if(intent == null)
        {
            return;
        }

        mIsOverseas = !WLTelephonyUtils.isChinaOperator(context);
        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action))
        {
            if(!mIsOverseas)
            {
                // Passes the application context because AutoAsyncManager keeps it beyond this
                // onReceive call.
                AutoAsyncManager auto_asyn = new AutoAsyncManager(context.getApplicationContext());
                auto_asyn.update_auto_asyn();
            }
            GlobalConfig go = GlobalConfig.getInstance(context);
            // An unset setting counts as off, so the monitor service starts only after it has been
            // explicitly enabled.
            boolean monitor_running_app = go.getBoolean("monitor_running_app", false);

            if (monitor_running_app)
            {
                Intent service_intent = new Intent(context, NetworkControlService.class);
                context.startService(service_intent);
            }
        }
        else if("android.intent.action.SIM_STATE_CHANGED".equals(action))
        {
            // Any other SIM state, or a missing extra, is ignored.
            if ("LOADED".equals(intent.getStringExtra("ss")))
            {
                //SIM卡LOADED后重新检查IMSI
                FileAppender file = new FileAppender(context.getFilesDir() + "/log");
                Log.e("SIM Chanded");
                // Below API 16 the provisioning check is skipped and imsiChange is always
                // scheduled directly.
                if(Build.VERSION.SDK_INT >= 16)
                {
                    file.debug("bootreceiver", "SDK>=16");
                    if(!WLUtils.deviceIsProvisioned(context))
                    {
                        file.debug("bootreceiver", "start service to observer deviceIsProvisioned");
                        file.close();
                        // The service watches the settings and calls imsiChange itself once the
                        // device reports provisioned.
                        context.startService(new Intent(context.getApplicationContext(),DeviceProvisionvedService.class));
                    }
                    else
                    {
                        file.debug("bootreceiver", "deviceIsProvisioned");
                        file.close();
                        Runnable r = new Runnable()
                        {
                            public void run() {
                                imsiChange(context.getApplicationContext());
                            }
                        };
                        // imsiChange runs 3000 ms later on MainHandler, after onReceive has
                        // already returned.
                        MainHandler.getInstance().postDelayed(r,3000);
                    }
                }
                else
                {
                    file.debug("bootreceiver", "SDK<16");
                    file.close();
                    Runnable r = new Runnable()
                    {
                        public void run() {
                            imsiChange(context.getApplicationContext());
                        }
                    };
                    MainHandler.getInstance().postDelayed(r,3000);
                }
            }
        }
    }

    /**
     * Also called by DeviceProvisionvedService. With an empty IMSI it only logs and closes the
     * file; no setting, cache or notification is touched.
     */
    public static void imsiChange(final Context context)
    {
        FileAppender file = new FileAppender(context.getFilesDir() + "/log");
        String imsi = WLTelephonyUtils.getActiveSubscriberId(context);
        Log.e("imsi="+imsi);
        file.debug("imsiChange", "imsi="+imsi);
        boolean isOverseas =  !WLTelephonyUtils.isChinaOperator(context);
        file.debug("imsiChange", "isOverseas="+isOverseas);
        if(!TextUtils.isEmpty(imsi))
        {
            // The policy service may be reconfigured here before the cache checks below,
            // independent of whether the IMSI changed.
            if (WLPolicyService.getInstance().needRefresh())
            {
                WLPolicyService.getInstance().configMobile(context);
            }

            file.debug("imsiChange", "imsi is not empty");
            GlobalConfig go = GlobalConfig.getInstance(context);

            // carrierSettings becomes true when "<imsi>_prov_id" is non-empty, and
            // freeTrafficSettings when "<imsi>_free_traffic" is non-empty.
            boolean carrierSettings = false;
            boolean freeTrafficSettings = false;
            String cacheImsi = go.Get("cache_imsi");
            file.debug("imsiChange", "cacheImsi=" + cacheImsi);
            StringBuilder sb = new StringBuilder(128);
            sb.append(imsi).append('_').append("prov_id");
            String code = go.Get(sb.toString());
            if(!TextUtils.isEmpty(code))
            {
                carrierSettings = true;
            }
            file.debug("imsiChange", "carrierSettings="+carrierSettings);
            sb.delete(0,sb.length());
            sb.append(imsi).append('_').append("free_traffic");
            code = go.Get(sb.toString());
            if(!TextUtils.isEmpty(code))
            {
                freeTrafficSettings = true;
            }
            file.debug("imsiChange", "freeTrafficSettings="+freeTrafficSettings);

            // Stays true unless the limit is taken from the system policy below; when false, the
            // changed-IMSI path skips configMobile.
            boolean fetchLimitFromUpdateThread = true;

            if (!freeTrafficSettings)
            {
                WLJellyBeanPolicyService jellyBeanPolicyService = new WLJellyBeanPolicyService(context.getApplicationContext());
                long limitBytes = jellyBeanPolicyService.getLimitBytes();
                // A positive limit is stored as its decimal string, so 1073741824 bytes becomes
                // "1073741824" under "<imsi>_free_traffic", with "false" under
                // "<imsi>_exce_limi_disc". A limit of zero or below leaves traffic settings
                // missing.
                if (limitBytes > 0)
                {
                    fetchLimitFromUpdateThread = false; //不继续更新流量limit
                    freeTrafficSettings = true; //如果sharedPreference里没有流量配置字段，使用jellyBeanPolicyService的限额
                    file.debug("imsiChange", "limitBytes="+limitBytes);
                    sb.delete(0, sb.length());
                    sb.append(imsi).append('_').append("free_traffic");
                    go.Set(sb.toString(), limitBytes + "");
                    sb.delete(0,sb.length());
                    sb.append(imsi).append('_').append("exce_limi_disc");
                    go.Set(sb.toString(), "false");
                    go.SaveNow();
                }
            }

            // Three paths follow: cached IMSI equals the current one, differs from it, or none is
            // cached.
            if(!TextUtils.isEmpty(cacheImsi))
            {

                file.debug("imsiChange", "cacheImsi is not empty");
                // For the same IMSI the method always returns here. The carrier prompt appears
                // only when carrier settings are missing, traffic settings exist, the operator is
                // domestic, and this IMSI has not been prompted before (cache_carrier_imsi
                // differs).
                if(cacheImsi.equals(imsi))
                {
                    file.debug("imsiChange", "imsi==cacheImsi");
                    if(!carrierSettings && freeTrafficSettings && !isOverseas)
                    {
                        String cacheCarrierImsi = go.Get("cache_carrier_imsi");
                        file.debug("imsiChange", "cacheCarrierImsi="+cacheCarrierImsi);
                        if(!imsi.equals(cacheCarrierImsi))
                        {
                            file.debug("imsiChange", "pop notify carrier");
                            popCarrierSettings(context,go,imsi);
                        }
                    }
                    file.close();
                    return;
                }
                else
                {
                    file.debug("imsiChange", "cacheImsi <> imsi");
                    //切换IMSI时会刷新流量校准状态
                    go.Set("traffic_correction_need_set_config",String.valueOf(true));
                    go.Set("yellow_page_traffic_bought_available_UPDATE_TIME",String.valueOf(0L));
                    go.SaveNow();

                    if (fetchLimitFromUpdateThread)
                    {
                        //流量限额在这个时候去设置
                        file.debug("imsiChange", "config mobile");
                        WLPolicyService.getInstance().configMobile(context);
                    }

                    // The new IMSI is cached only after the reset flags and the policy
                    // configuration, then the plugin is told that the IMSI changed.
                    go.Set("cache_imsi", imsi);
                    go.SaveNow();
                    plugin.getInstance().updateImsiChanged(true);
                }

                // With both settings present on a domestic operator there is nothing to prompt
                // for, so the method ends without a notification.
                if(carrierSettings && freeTrafficSettings && !isOverseas)
                {
                    file.debug("imsiChange", "auto sync sms");
                    file.close();
                    return;
                }
            }
            else
            {
                file.debug("imsiChange", "cacheImsi is null");
                //流量限额在这个时候去设置
                WLPolicyService.getInstance().configMobile(context);
                go.Set("cache_imsi", imsi);
                go.SaveNow();
                plugin.getInstance().updateImsiChanged(true);
            }
            // Reached after an IMSI change or a first IMSI. Missing traffic settings take priority
            // over missing carrier settings; carrier prompts are skipped abroad, and if neither
            // applies only a log line is written.
            if(!freeTrafficSettings)
            {
                file.debug("imsiChange", "pop notify traffic");
                // The notification is shown on a separate thread, after imsiChange may already
                // have returned.
                new Thread()
                {
                    public void run()
                    {
                        WLNotificationManager.showTrafficSettingsNotify(context,false);
                    }
                }.start();
            }
            else if(!carrierSettings && !isOverseas)
            {
                file.debug("imsiChange", "pop notify carrier");
                popCarrierSettings(context,go,imsi);
            }
            else
            {
                file.debug("imsiChange", "error?");
            }
        }
        file.close();
    }

    /**
     * Records the IMSI as cache_carrier_imsi before showing the carrier notification, which is
     * what stops the same-IMSI path from prompting again. Both steps run on a new thread, so the
     * record is written asynchronously.
     */
    private static void popCarrierSettings(final Context context, final GlobalConfig go,final String imsi)
    {
        new Thread()
        {
            public void run()
            {
                go.Set("cache_carrier_imsi",imsi);
                go.SaveNow();
                WLNotificationManager.showTrafficSettingsNotify(context,true);
            }
        }.start();
    }
}
