/*
 * Sends named analytics events through XiaomiAnalytics, opening a session before each single event
 * and closing it after, so callers never manage sessions themselves. One overload sends the name
 * alone and the other adds a map of string details.
 */
package com.miui.networkassistant.utils;

import android.content.Context;

import java.util.Map;

import miui.analytics.XiaomiAnalytics;

public class AnalyticsUtil {
    public static void track(Context context, String eventName) {
        XiaomiAnalytics instance = XiaomiAnalytics.getInstance();
        instance.startSession(context);
        instance.trackEvent(eventName);
        instance.endSession();
    }

    public static void track(Context context, String eventName, Map<String, String> eventInfo) {
        XiaomiAnalytics instance = XiaomiAnalytics.getInstance();
        instance.startSession(context);
        instance.trackEvent(eventName, eventInfo);
        instance.endSession();
    }
}
