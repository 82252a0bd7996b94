/*
 * Reports whether the yellow page traffic-purchase entry is available and opens that purchase
 * page. Availability is a boolean cached in GlobalConfig with its own update timestamp. When the
 * timestamp is more than a day old, a background task asks YellowPageModule again and stores both
 * values. Because that refresh is asynchronous, the call that starts it still returns the
 * previously cached value, which is false before any fetch has succeeded. Opening the purchase
 * page also starts a refresh.
 */
package com.miui.networkassistant.utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.text.TextUtils;
import android.util.Log;

import com.miui.yellowpage.base.utils.YellowPageModule;
import com.evteria.miui.networkassistant.data.GlobalConfig;
import com.evteria.miui.networkassistant.utils.WLTelephonyUtils;

public class CooperationUtil {

    public static boolean isYellowPageTrafficBoughtAvailable(Context context) {
        GlobalConfig config = GlobalConfig.getInstance(context);
        // A missing timestamp reads as 0, so the first call always triggers a refresh: the
        // difference is the whole current epoch time, far above 86,400,000 ms.
        long lastUpdateTime = config.getLong("yellow_page_traffic_bought_available_UPDATE_TIME", 0);
        long currentTime = System.currentTimeMillis();
        // refresh the cached status at most once a day
        if((currentTime - lastUpdateTime) > DateUtils.DAY_IN_MILLIS){
            updateYellowPageTrafficBoughtStatus(context);
        }

        // Read right away, without waiting for a refresh started above to finish.
        boolean isAvailable = config.getBoolean("yellow_page_traffic_bought_available", false);
        Log.i("CooperationUtil",String.format("isYellowPageTrafficBoughtAvailable:%b",isAvailable));
        return isAvailable;
    }

    private static void updateYellowPageTrafficBoughtStatus(final Context context) {
        //开始异步线程请求状态
        Log.i("CooperationUtil","update YellowPageTrafficBoughtStatus");
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    boolean result = YellowPageModule.isFlowOfPackageAvailable(context,-1);
                    GlobalConfig config = GlobalConfig.getInstance(context);
                    // Both values are stored as strings, and only after the module call returns.
                    // If that call throws, nothing is written and the stale timestamp makes the
                    // next check try again.
                    config.Set("yellow_page_traffic_bought_available_UPDATE_TIME",String.valueOf(System.currentTimeMillis()));
                    config.Set("yellow_page_traffic_bought_available",String.valueOf(result));
                    Log.i("CooperationUtil",String.format("YellowPageTrafficBoughtStatus updated, result:%b",result));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    public static void navigationToYellowPageTrafficBoughtPage(Context context) {
        try {

            Intent intent = new Intent("com.miui.yellowpage.operator_flow_of_packages");
            // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, for example
            // an application context; without it startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("source", context.getPackageName());
            String simCode = getOpCode(context);
            intent.putExtra("sim_op_code", simCode);
            context.startActivity(intent);

            updateYellowPageTrafficBoughtStatus(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String getOpCode(Context context) {
        String subscriberId = WLTelephonyUtils.getActiveSubscriberId(context);
        // Returns the first five characters of the subscriber ID. It returns "" when the ID is
        // null, empty, or five characters or shorter, so an ID of exactly "12345" also gives "".
        return !TextUtils.isEmpty(subscriberId) && subscriberId.length() > 5?subscriberId.substring(0,5):"";
    }
}
