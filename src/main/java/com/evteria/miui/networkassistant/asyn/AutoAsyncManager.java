/*
 * Schedules or cancels a daily wakeup alarm that broadcasts "action_auto_asyn_alarm" to
 * GlobalReceiver. update_auto_asyn reads four carrier values from GlobalConfig, keyed by the
 * active IMSI or by plain keys when no IMSI is available, and does nothing unless all four are
 * set. The auto_adjust flag then chooses between cancelling the alarm and arming it at a random
 * minute in hour 9 or 10, which getCalendar turns into the next future time of that kind. Cancel
 * and schedule both build their PendingIntent through create_alarm_pending, so a cancel matches an
 * alarm set earlier.
 */
package com.evteria.miui.networkassistant.asyn;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evteria.miui.networkassistant.data.GlobalConfig;
import com.evteria.miui.networkassistant.logging.Log;
import com.evteria.miui.networkassistant.utils.WLTelephonyUtils;

import java.util.Calendar;
import java.util.Random;

public class AutoAsyncManager
{

    /**
     * Trigger time at the given hour and minute; moved interval_day + 1 days ahead
     * when that time of day has already come.
     */
    private static Calendar getCalendar(final int hour_of_day, final int min, final int interval_day)
    {
        // Both start at the current time; cal is shifted and overwritten, now is only compared.
        Calendar cal = Calendar.getInstance();
        Calendar now = Calendar.getInstance();

        // With hour_of_day 9, min 30 and interval_day 0, a call at 09:45 or 10:05 gives 09:30
        // tomorrow, and a call at 08:00 gives 09:30 today.
        if (now.get(Calendar.HOUR_OF_DAY) > hour_of_day
                || now.get(Calendar.HOUR_OF_DAY) == hour_of_day && now.get(Calendar.MINUTE) >= min)
        {
            // Only here does interval_day matter: with interval_day 0 the date moves one day
            // ahead, with 2 it moves three days.
            cal.add(Calendar.DAY_OF_MONTH, interval_day + 1);
        }

        // Setting the fields after the day shift keeps the chosen date and replaces only the time
        // of day.
        cal.set(Calendar.HOUR_OF_DAY, hour_of_day);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal;
    }
    
    /**
     * Used for config lookups, the alarm service and the PendingIntent.
     */
    private Context ctx;
    public AutoAsyncManager(Context context)
    {
        ctx = context;
    }
    
    
    /**
     * The intent always carries the same action and target class, and request code 0 is fixed, so
     * getBroadcast yields a PendingIntent that matches the one an earlier call registered and
     * AlarmManager.cancel can find it.
     */
    private PendingIntent create_alarm_pending()
    {
        Intent intent = new Intent();
        intent.setAction("action_auto_asyn_alarm");
        intent.setClass(ctx.getApplicationContext(), GlobalReceiver.class);
        return PendingIntent.getBroadcast(ctx, 0, intent, 0);
    }
    
    public void update_auto_asyn()
    {
        GlobalConfig pref = GlobalConfig.getInstance(ctx);
        
        String city_id = null;
        String prov_id = null;
        String carrier_TAG = null;
        String brand_id = null;
        
        // The IMSI prefixes each key, so a subscriber id X reads "X_city_id", "X_prov_id",
        // "X_carrier_TAG" and "X_brand_id".
        String imsi = WLTelephonyUtils.getActiveSubscriberId(ctx);
        if(!TextUtils.isEmpty(imsi))
        {
            StringBuilder sb = new StringBuilder(32);
            
            sb.append(imsi).append('_').append("city_id");
            city_id = pref.Get(sb.toString());
            // Clearing the builder keeps the next key from starting with the previous one.
            sb.delete(0, sb.length());
            
            sb.append(imsi).append('_').append("prov_id");
            prov_id = pref.Get(sb.toString());
            sb.delete(0, sb.length());
            
            sb.append(imsi).append('_').append("carrier_TAG");
            carrier_TAG = pref.Get(sb.toString());
            sb.delete(0, sb.length());
            
            sb.append(imsi).append('_').append("brand_id");
            brand_id = pref.Get(sb.toString());
            
        }else // 如果没有取得到IMSI，就尝试使用兼容模式取值
        {
            city_id = pref.Get("city_id");
            prov_id = pref.Get("prov_id");
            carrier_TAG = pref.Get("carrier_TAG");
            brand_id = pref.Get("brand_id");
        }
        
        // If any value is null, the method returns without touching the alarm, so an alarm set
        // earlier stays armed.
        if (city_id == null || prov_id == null || carrier_TAG == null || brand_id == null)
        {
            return;
        }
        
        // An unset flag counts as off.
        boolean auto_adjust = pref.getBoolean("auto_adjust", false);
        if (!auto_adjust)
        {
            // cancel
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            am.cancel(this.create_alarm_pending());
            return;
        }

        int interval_day = 0; // day

        Random random = new Random(System.currentTimeMillis());

        // Math.abs(...) % 2 gives 0 or 1, so the hour is 9 or 10; the minute comes from % 60.
        int hour_of_day = (Math.abs(random.nextInt()) % 2) + 9;
        int min = Math.abs(random.nextInt()) % 60;

        // Interval 0 gives today at that time if it is still ahead, otherwise tomorrow.
        Calendar trigger = AutoAsyncManager.getCalendar(hour_of_day, min, interval_day);

        PendingIntent receiver = this.create_alarm_pending();

        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        // Drops any alarm registered with this PendingIntent before the new schedule is set.
        am.cancel(receiver);

        am.set(AlarmManager.RTC_WAKEUP, trigger.getTimeInMillis(), receiver);
        // Fires every 24 hours from the random trigger time.
        am.setRepeating(AlarmManager.RTC_WAKEUP, trigger.getTimeInMillis(), AlarmManager.INTERVAL_DAY, receiver);

        Log.i("AutoAsyncManager", "LRL auto sync setted");
    }
    
}
