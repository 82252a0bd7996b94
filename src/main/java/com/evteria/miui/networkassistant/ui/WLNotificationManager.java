/*
 * Posts four kinds of status-bar notices, each under its own fixed notification id, and each
 * method first cancels any earlier notice with that id, so at most one notice of each kind is
 * shown. Three methods build with the legacy Notification constructor and setLatestEventInfo,
 * while showUnavailableService uses Notification.Builder. Tapping a notice opens
 * SyncTrafficFailDialog or NotifyTrafficSettings, with extras carrying an error code, a message or
 * a carrier flag. Every notice auto-cancels on tap and blinks a green LED; showNotify vibrates,
 * and the other three play the default sound instead.
 */
package com.evteria.miui.networkassistant.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.utils.WLTelephonyUtils;

public class WLNotificationManager {
    
    public static void showNotify(Context context) {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A null notification service means nothing is posted and, in showNotify, no vibration
        // happens either.
        if (nm != null) {
            // The same id is passed to notify at the end, so this removes the previous
            // sync-failure notice before the new one is posted.
            nm.cancel(3294567);
            CharSequence title = context.getString(R.string.sync_fail_notify_title);
            CharSequence detail = context.getString(R.string.sync_fail_notify_detail);
            // The third argument is the ticker text, e.g. "title : detail" from the two strings
            // above.
            Notification notif = new Notification(R.drawable.notify_icon,
                title+" : "+detail, System.currentTimeMillis());
            // This intent carries no extras, unlike the error and unavailable-service notices that
            // open the same dialog.
            Intent intent = new Intent(context, SyncTrafficFailDialog.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // PendingIntent identity ignores extras, so each notice uses its notification id as the
            // request code; FLAG_UPDATE_CURRENT then replaces only this notice's own extras.
            PendingIntent tabPendingIntent = PendingIntent.getActivity(context, 3294567, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notif.setLatestEventInfo(context, title, detail, tabPendingIntent);
            // FLAG_AUTO_CANCEL removes the notice once the user taps it.
            notif.flags |= Notification.FLAG_AUTO_CANCEL;
            // 0xff00ff00 is opaque green in ARGB; with on 300 ms and off 1000 ms the LED blinks
            // once every 1.3 s, but only because FLAG_SHOW_LIGHTS is added below.
            notif.ledARGB = 0xff00ff00; 
            notif.ledOnMS = 300; 
            notif.ledOffMS = 1000; 
            notif.flags |= Notification.FLAG_SHOW_LIGHTS;
            Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // The pattern starts with an off time: wait 100 ms, vibrate 10 ms, wait 100 ms,
                // vibrate 500 ms; -1 plays it once with no repeat.
                vibrator.vibrate(new long[] {100, 10, 100, 500}, -1);
            }
            nm.notify(3294567, notif);
        }
    }
    
    public static void showErrorNotify(Context context, int errCode) {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(3294569);
            CharSequence title = context.getString(R.string.sync_fail_notify_title);
            CharSequence detail;
            // Only -3 selects the specific text; any other code, including 0 or positive values,
            // falls back to the generic sync-failure detail.
            if (-3 == errCode) {
              detail  = context.getString(R.string.sync_traffic_no_cmd_title);
            } else {
               detail = context.getString(R.string.sync_fail_notify_detail);
            }
            Notification notif = new Notification(R.drawable.notify_icon,
                title+" : "+detail, System.currentTimeMillis());
            Intent intent = new Intent(context, SyncTrafficFailDialog.class);
            // The raw errCode travels to the dialog unchanged, whatever text was chosen above.
            intent.putExtra("com.evteria.miui.networkassistant.error_code", errCode);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // With FLAG_UPDATE_CURRENT, a later call replaces the errCode extra in a notice that
            // is still showing.
            PendingIntent tabPendingIntent = PendingIntent.getActivity(context, 3294569, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notif.setLatestEventInfo(context, title, detail, tabPendingIntent);
            // DEFAULT_SOUND plays the system notification sound; this method does not touch the
            // vibrator.
            notif.defaults |= Notification.DEFAULT_SOUND;
            notif.flags |= Notification.FLAG_AUTO_CANCEL;
            notif.ledARGB = 0xff00ff00; 
            notif.ledOnMS = 300; 
            notif.ledOffMS = 1000; 
            notif.flags |= Notification.FLAG_SHOW_LIGHTS;
            nm.notify(3294569, notif);
        }
    }
    
    public static void showTrafficSettingsNotify(Context context, final boolean isCarrier) {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(3294568);
            // Computed before the text choice, but it matters only when isCarrier is false.
            boolean overseas = !WLTelephonyUtils.isChinaOperator(context);
            CharSequence title = context.getString(R.string.app_name);
            // isCarrier wins outright; otherwise a non-China operator gets the overseas hint, and
            // a China operator gets the traffic-settings title.
            CharSequence detail = isCarrier ? context.getString(R.string.notify_carrier_settings_title)
                    : (overseas ? context.getString(R.string.overseas_unknown_traffic_hint) : context
                            .getString(R.string.notify_traffic_settings_title));
            Notification notif = new Notification(R.drawable.notify_icon,
                title+" : "+detail, System.currentTimeMillis());
            Intent intent = new Intent(context, NotifyTrafficSettings.class);
            intent.putExtra("com.evteria.miui.networkassistant.ui.carrier", isCarrier);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // Request code 0 and FLAG_UPDATE_CURRENT: a repeated call writes the newest isCarrier
            // value into the existing PendingIntent.
            PendingIntent tabPendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notif.setLatestEventInfo(context, title, detail, tabPendingIntent);
            notif.defaults |= Notification.DEFAULT_SOUND;
            notif.flags |= Notification.FLAG_AUTO_CANCEL;
            notif.ledARGB = 0xff00ff00; 
            notif.ledOnMS = 300; 
            notif.ledOffMS = 1000; 
            notif.flags |= Notification.FLAG_SHOW_LIGHTS;
            nm.notify(3294568, notif);
        }
    }
    
    /**
     * msgBody is used three times: as content text, inside the ticker and as the err_content
     * extra, next to a fixed error code of 1.
     */
    public static void showUnavailableService(Context context, String msgBody) {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(3294570);
            CharSequence appName = context.getString(R.string.app_name);
            Notification.Builder builder = new Notification.Builder(context);
            builder.setSmallIcon(R.drawable.notify_icon);
            builder.setContentTitle(appName);
            builder.setContentText(msgBody);
            builder.setTicker(appName+" : "+msgBody);
            Intent intent = new Intent(context, SyncTrafficFailDialog.class);
            intent.putExtra("com.evteria.miui.networkassistant.error_code", 1);
            intent.putExtra("com.evteria.miui.networkassistant.err_content", msgBody);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            builder.setContentIntent(PendingIntent.getActivity(context, 3294570, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
            // The sound, LED and auto-cancel fields below are set on the built object before
            // notify, so they are part of what is posted.
            Notification notif = builder.build();
            notif.defaults |= Notification.DEFAULT_SOUND;
            notif.flags |= Notification.FLAG_AUTO_CANCEL;
            notif.ledARGB = 0xff00ff00; 
            notif.ledOnMS = 300; 
            notif.ledOffMS = 1000; 
            notif.flags |= Notification.FLAG_SHOW_LIGHTS;
            nm.notify(3294570, notif);
        }
    }
}
