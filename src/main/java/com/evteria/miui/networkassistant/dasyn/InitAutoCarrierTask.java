/*
 * A background task that pushes the stored carrier configuration to the plugin to refresh its SMS
 * templates. It reads the province, city, carrier tag and brand under subscriber-scoped keys, or
 * under the unscoped keys when there is no active subscriber, and then calls update once. On
 * result 1 it clears the plugin's IMSI-changed flag and saves sms_tmp_updt, the same stamp
 * DAsynAlarmEntry writes. Unlike DAsynAlarmEntry.prepare, it does not check for missing values, so
 * nulls are passed to update as they are.
 */
package com.evteria.miui.networkassistant.dasyn;

import android.content.Context;
import android.os.AsyncTask;

import cn.com.wali.zft.plugin;

import com.evteria.miui.networkassistant.data.GlobalConfig;
import com.evteria.miui.networkassistant.utils.WLTelephonyUtils;

public final class InitAutoCarrierTask extends AsyncTask<Context, Void, Void> {

    @Override
    protected Void doInBackground(Context... params) {
        // Only the first context is used; a null context makes the task do nothing.
        Context context = params[0];
        if (context != null) {
            GlobalConfig go = GlobalConfig.getInstance(context);
            String subscriber = WLTelephonyUtils.getActiveSubscriberId(context);

            String prov_id, city_id, carrier_TAG, brand_id;
            // With a subscriber present, only scoped keys are read; there is no fallback to the
            // unscoped keys when these are missing.
            if (subscriber != null && subscriber.trim().length() > 0) {
                StringBuilder builder = new StringBuilder(32);
                builder.append(subscriber);
                builder.append('_');
                builder.append("prov_id");
                prov_id = go.Get(builder.toString());

                builder.delete(0, builder.length());
                builder.append(subscriber);
                builder.append('_');
                builder.append("city_id");
                city_id = go.Get(builder.toString());

                builder.delete(0, builder.length());
                builder.append(subscriber);
                builder.append('_');
                builder.append("carrier_TAG");
                carrier_TAG = go.Get(builder.toString());

                builder.delete(0, builder.length());
                builder.append(subscriber);
                builder.append('_');
                builder.append("brand_id");
                brand_id = go.Get(builder.toString());
            } else {
                city_id = go.Get("city_id");
                prov_id = go.Get("prov_id");
                carrier_TAG = go.Get("carrier_TAG");
                brand_id = go.Get("brand_id");
            }
            int updateRet = plugin.getInstance().update(prov_id, city_id, carrier_TAG, brand_id);
            // Any other result is ignored, and nothing is saved.
            if (updateRet == 1) {
                plugin.getInstance().updateImsiChanged(false);
                go.Set("sms_tmp_updt",
                        "" + System.currentTimeMillis());
                go.SaveNow();
            }
        }
        return null;
    }
}
