/*
 * Builds the network assistant's own analytics events on top of AnalyticsUtil.track. One event
 * reports a traffic-correction result together with its province, city, operator, brand and
 * correcting engine. Two fixed-name events record that the data-purchase entry was shown and that
 * it was clicked.
 */
package com.miui.networkassistant.utils;

import android.content.Context;

import com.miui.networkassistant.traffic.ITrafficCorrection;

import java.util.HashMap;
import java.util.Map;

public class NetAssAnalyticsUtil extends AnalyticsUtil {

    public static void trackTrafficCorrectionResult(Context context,ITrafficCorrection.TrafficConfig trafficConfig,ITrafficCorrection.TrafficUsedStatus trafficUsedStatus, String adjustEngine) {
        Map<String, String> eventInfo = new HashMap<>();
        // Return code 0 maps to "0" and any other code to "1". failure_reason always carries the
        // raw code, so it is "0" on success.
        eventInfo.put("is_success",trafficUsedStatus.getReturnCode() == 0 ? "0":"1");
        eventInfo.put("failure_reason", String.valueOf(trafficUsedStatus.getReturnCode()));
        eventInfo.put("province",trafficConfig.getProvinceId());
        eventInfo.put("city",trafficConfig.getCityId());
        eventInfo.put("operator",trafficConfig.getOperatorId());
        eventInfo.put("brand",trafficConfig.getBrandId());
        eventInfo.put("adjust_engine", adjustEngine);
        track(context, "data_usage_correction", eventInfo);
    }

    public static void trackDataUsagePurchaseShow(Context context) {
        track(context, "data_usage_purchase_show");
    }

    public static void trackDataUsagePurchaseClicked(Context context) {
        track(context, "data_usage_purchase_clicked");
    }
}
