/*
 * Robolectric tests for correcting data usage by carrier SMS from AdjustTrafficPage: carrier
 * selection, a correction run that sends a query and parses the reply, template updates, a custom
 * query SMS and the daily auto-correction alarm. Outgoing messages are read from ShadowSmsManager
 * by sent(). Replies are injected by reply() as an ordered SMS_RECEIVED broadcast built from a
 * hand-made PDU, so the app's receiver decodes them as it would a radio message. carrierSet writes
 * the carrier keys straight into GlobalConfig, so most tests skip CarrierSettingsActivity. The
 * page rows are read and tapped through PlanAndSettingsTest's helpers, and Host.reset clears
 * shared state after each test.
 */
package com.evteria.miui.networkassistant.ui.settings;

import static com.evteria.miui.networkassistant.Host.IMSI;
import static com.evteria.miui.networkassistant.Host.MB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.evteria.miui.networkassistant.Host;
import com.evteria.miui.networkassistant.data.CustomAdjustConfig;
import com.evteria.miui.networkassistant.data.GlobalConfig;
import com.evteria.miui.networkassistant.ui.SyncTrafficFailDialog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmsCorrectionTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // Clears shared Host state so one test's settings and device do not leak into the next.
        Host.reset();
    }

    /** The carrier's reply, delivered as the radio does: an ordered SMS_RECEIVED with a PDU. */
    static void reply(Application app, String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0); // no service centre
        pdu.write(0x04); // SMS-DELIVER
        // The address length counts digits, not bytes: "10086" writes 5.
        pdu.write(from.length());
        pdu.write(0x81);
        // A number with an odd count of digits is padded with F so that every pair fills a byte.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is stored second digit in the high nibble: "10086F" becomes 0x01, 0x80,
            // 0xF6.
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        pdu.write(0); // protocol
        pdu.write(0x08); // UCS-2
        byte[] time = { 0x62, 0x21, 0x61, 0x01, 0x00, 0x00, 0x23 };
        pdu.write(time, 0, time.length);
        // The UCS-2 body is written as UTF-16BE. The length byte counts bytes and
        // ByteArrayOutputStream keeps only the low 8 bits, so a text must stay within 127
        // characters; the replies used here are far shorter.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
        intent.putExtra("format", "3gpp");
        // the radio holds BROADCAST_SMS, which the app's SMS receiver asks of its sender
        shadowOf(app).grantPermissions("android.permission.BROADCAST_SMS");
        // Sent as an ordered broadcast with no receiver permission, matching how SMS_RECEIVED is
        // delivered.
        app.sendOrderedBroadcast(intent, null);
    }

    private List<String> sent() {
        List<String> sent = new ArrayList<String>();
        // Each pass reads the last sent text as "number:text" and clears it. Messages already read
        // are never returned again, so a later call sees only what was sent since.
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams params;
        while ((params = sms.getLastSentTextMessageParams()) != null) {
            sent.add(params.getDestinationAddress() + ":" + params.getText());
            sms.clearLastSentTextMessageParams();
        }
        return sent;
    }

    /** Carrier settings as CarrierSettingsActivity keeps them: Guangdong, Shenzhen, CMCC, M-Zone. */
    private void carrierSet() {
        // The four keys carry the IMSI prefix and are the same ones the first test below reads
        // back after CarrierSettingsActivity saves.
        GlobalConfig config = GlobalConfig.getInstance(app);
        config.Set(IMSI + "_prov_id", "11");
        config.Set(IMSI + "_city_id", "1102");
        config.Set(IMSI + "_carrier_TAG", "CMCC");
        config.Set(IMSI + "_brand_id", "MZONE");
        config.SaveNow();
    }

    private static List<String> titles(ListView list) {
        // Collects the title of every row of a preference list, so the whole order of the page can
        // be checked in one assertion.
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(PlanAndSettingsTest.item(list, i).getTitle()));
        }
        return titles;
    }

    @Test
    public void carrierSettingsFromTheAdjustPageAreKeptAndStartACorrection() throws Exception {
        Host.device(IMSI, 1024 * MB);
        Host.install();
        AdjustTrafficPage page = Robolectric.buildActivity(AdjustTrafficPage.class).setup().get();
        ListView list = page.getListView();
        // Row indexes used in these tests follow this order: 2 runs a correction, 4 picks the
        // carrier, 5 switches auto correction, 6 is the custom SMS and 8 updates templates.
        assertEquals("[Correct usage, Enter used data manually, Correct via carrier SMS, Related settings, "
                + "Location and carrier, Auto correction, Custom correction SMS, Updates, Update SMS templates]",
                titles(list).toString());
        assertEquals("Location not set", PlanAndSettingsTest.item(list, 4).getSummary().toString());

        PlanAndSettingsTest.tap(list, 4);
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        // The carrier screen is started for a result with request code 257.
        assertEquals(257, request.requestCode);
        CarrierSettingsActivity carrier = Robolectric.buildActivity(CarrierSettingsActivity.class, request.intent)
                .setup().get();
        List<Spinner> spinners = Host.findAll(carrier.getWindow().getDecorView(), Spinner.class);
        assertEquals("[北京, 广东, 江苏, 上海, 天津, 重庆]", items(spinners.get(0)));
        // Choosing the second province refills the city spinner, so the test waits for the new
        // city list before picking the second city.
        spinners.get(0).setSelection(1);
        Host.await(() -> items(spinners.get(1)).equals("[广州, 深圳]"));
        spinners.get(1).setSelection(1);
        assertEquals("[中国移动, 中国联通, 中国电信]", items(spinners.get(2)));
        assertEquals("[全球通, 动感地带, 神州行]", items(spinners.get(3)));
        spinners.get(3).setSelection(1);
        Host.await(() -> true);
        carrier.getActionBar().getCustomView().findViewById(android.R.id.button2).performClick();
        Intent data = shadowOf(carrier).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(carrier).getResultCode());
        GlobalConfig config = GlobalConfig.getInstance(app);
        // The ids are stored so they read back as the ints 11 and 1102, together with the carrier
        // and brand tags.
        assertEquals(11, config.getInt(IMSI + "_prov_id", -1));
        assertEquals(1102, config.getInt(IMSI + "_city_id", -1));
        assertEquals("CMCC", config.Get(IMSI + "_carrier_TAG"));
        assertEquals("MZONE", config.Get(IMSI + "_brand_id"));

        // Once the page gets the result, row 4 shows the chosen place and carrier, and a
        // correction query is sent to 10086.
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, data);
        assertEquals("广东 深圳 · 中国移动 动感地带", PlanAndSettingsTest.item(list, 4).getSummary().toString());
        Host.await(() -> sent().contains("10086:CXLL"));
    }

    @Test
    public void aCorrectionRunReadsTheReplyFailsOnAnUnreadableOneAndTimesOutWithoutOne() throws Exception {
        Host.device(IMSI, 1024 * MB);
        Host.install();
        carrierSet();
        // last corrected a year less three days ago: in the previous year on most dates
        Calendar corrected = Calendar.getInstance();
        // One year back, then three days forward, puts the last correction almost a year ago,
        // which the summary reports as over a month.
        corrected.add(Calendar.YEAR, -1);
        corrected.add(Calendar.DAY_OF_YEAR, 3);
        Settings.Secure.putLong(app.getContentResolver(), "data_usage_adjusting_time", corrected.getTimeInMillis());
        AdjustTrafficPage page = Robolectric.buildActivity(AdjustTrafficPage.class).setup().get();
        ListView list = page.getListView();
        assertEquals("Last corrected over a month ago", PlanAndSettingsTest.item(list, 2).getSummary().toString());
        // Waits until a template update timestamp exists before the first correction run starts.
        Host.await(() -> GlobalConfig.getInstance(app).getLong("sms_tmp_updt", -1) != -1);

        PlanAndSettingsTest.tap(list, 2);
        assertEquals("Correcting, please wait", ShadowToast.getTextOfLatestToast());
        Host.await(() -> sent().contains("10086:CXLL"));
        // The reply gives 300 MB used and 724 MB left, which add up to the 1024 MB plan. With no
        // measured use on this device, the stored adjustment equals the 300 MB used.
        reply(app, "10086", "尊敬的客户，您本月已使用流量300MB，剩余724MB。");
        Host.await(() -> "Data usage corrected".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(300 * MB, Settings.Secure.getLong(app.getContentResolver(), "data_usage_adjustment", 0));
        Host.await(() -> PlanAndSettingsTest.item(list, 2).getSummary().toString().startsWith("Last corrected today"));

        // a reply without figures fails and corrects nothing
        PlanAndSettingsTest.tap(list, 2);
        Host.await(() -> sent().contains("10086:CXLL"));
        reply(app, "10086", "尊敬的客户，系统繁忙，请稍后再试。");
        Host.await(() -> ShadowToast.shownToastCount() > 0
                && "The carrier's reply could not be read".equals(ShadowToast.getTextOfLatestToast())
                || "Correction failed, please try again later".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowToast.showedToast("The carrier's reply could not be read"));
        // The failed run leaves the earlier 300 MB adjustment unchanged.
        assertEquals(300 * MB, Settings.Secure.getLong(app.getContentResolver(), "data_usage_adjustment", 0));

        // the carrier cannot answer now: its notice keeps its own message through later notices
        PlanAndSettingsTest.tap(list, 2);
        Host.await(() -> sent().contains("10086:CXLL"));
        reply(app, "10086", "系统正在出账，请稍后查询。");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // A reply saying the carrier cannot answer now raises notification 3294570.
        Host.await(() -> shadowOf(notifications).getNotification(3294570) != null);

        // no reply: the wait times out, and the notification's dialog retries
        Host.await(() -> page.isFinishing() || GlobalConfig.getInstance(app).Get("traffic_correction_prefer_engine") != null);
        // Ten idle minutes let any pending wait from the previous run end before a new run starts.
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        PlanAndSettingsTest.tap(list, 2);
        Host.await(() -> sent().contains("10086:CXLL"));
        // With no reply, three minutes of idle time end the wait and raise notification 3294567.
        // Its content intent opens SyncTrafficFailDialog, whose positive button sends the query
        // again and finishes the dialog.
        ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);
        Notification timeout = shadowOf(notifications).getNotification(3294567);
        assertNotNull(timeout);
        Intent open = shadowOf(timeout.contentIntent).getSavedIntent();
        SyncTrafficFailDialog dialog = Robolectric.buildActivity(SyncTrafficFailDialog.class, open).setup().get();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> sent().contains("10086:CXLL"));
        assertTrue(dialog.isFinishing());
        Intent unavailable = shadowOf(shadowOf(notifications).getNotification(3294570).contentIntent).getSavedIntent();
        // The earlier notification still carries error code 1 and the carrier's own text, even
        // after the timeout notice.
        assertEquals(1, unavailable.getIntExtra("com.evteria.miui.networkassistant.error_code", 0));
        assertEquals("系统正在出账，请稍后查询。", unavailable.getStringExtra("com.evteria.miui.networkassistant.err_content"));
    }

    @Test
    public void templateUpdateTellsItsResultAndThatThereIsNoNetwork() throws Exception {
        Host.device(IMSI, 0);
        Host.install();
        carrierSet();
        // The template flag is set before the page opens; tapping row 8 then shows "Updated" and
        // puts a date into the row summary.
        GlobalConfig.getInstance(app).Set("sms_tmp_updt", "1");
        AdjustTrafficPage page = Robolectric.buildActivity(AdjustTrafficPage.class).setup().get();
        ListView list = page.getListView();
        PlanAndSettingsTest.tap(list, 8);
        Host.await(() -> "Updated".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(PlanAndSettingsTest.item(list, 8).getSummary().toString().startsWith("Last updated: 2"));

        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        // With no active network, the same row only reports "No network".
        connectivity.setActiveNetworkInfo(null);
        PlanAndSettingsTest.tap(list, 8);
        Host.await(() -> "No network".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void customCorrectionSmsIsKeptShownAndUsedByTheNextRun() throws Exception {
        Host.device(IMSI, 0);
        Host.install();
        carrierSet();
        AdjustTrafficPage page = Robolectric.buildActivity(AdjustTrafficPage.class).setup().get();
        ListView list = page.getListView();
        PlanAndSettingsTest.tap(list, 6);
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        // The custom SMS screen is started for a result with request code 260.
        assertEquals(260, request.requestCode);
        CustomAdjustSettingsActivity custom = Robolectric.buildActivity(CustomAdjustSettingsActivity.class,
                request.intent).setup().get();
        android.view.View root = custom.getWindow().getDecorView();
        List<String> texts = Host.texts(root);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Query number", "Query text", "Reply number")));
        android.view.View done = custom.getActionBar().getCustomView().findViewById(android.R.id.button2);
        List<EditText> fields = Host.findAll(root, EditText.class);
        fields.get(0).setText("10010");
        done.performClick();
        // Saving with only the query number fails on the empty query text, yet the reply number
        // field has already been filled from the query number.
        assertEquals("Query text cannot be empty", ShadowToast.getTextOfLatestToast());
        assertEquals("10010", fields.get(2).getText().toString());
        fields.get(1).setText("CXLL101");
        done.performClick();
        // Both values go to CustomAdjustConfig under IMSI-prefixed keys.
        assertEquals("10010", CustomAdjustConfig.getInstance().Get(IMSI + "_adjust_sender"));
        assertEquals("CXLL101", CustomAdjustConfig.getInstance().Get(IMSI + "_adjust_command"));

        shadowOf(page).receiveResult(request.intent, shadowOf(custom).getResultCode(), shadowOf(custom).getResultIntent());
        // The summary reads query number / query text / reply number, and the next correction run
        // sends the custom text to the custom number in place of the default query.
        assertEquals("10010 / CXLL101 / 10010", PlanAndSettingsTest.item(list, 6).getSummary().toString());
        PlanAndSettingsTest.tap(list, 2);
        Host.await(() -> sent().contains("10010:CXLL101"));
    }

    @Test
    public void autoCorrectionSetsTheDailyAlarmWhoseBroadcastRunsOncePerDay() throws Exception {
        Host.device(IMSI, 0);
        Host.install();
        carrierSet();
        org.robolectric.android.controller.ActivityController<AdjustTrafficPage> controller =
                Robolectric.buildActivity(AdjustTrafficPage.class).setup();
        PlanAndSettingsTest.tap(controller.get().getListView(), 5);
        controller.pause();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Switching auto correction on schedules a repeating alarm with a one-day interval; its
        // saved intent is broadcast by hand below.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        Intent fire = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("action_auto_asyn_alarm", fire.getAction());

        app.sendBroadcast(fire);
        Host.await(() -> sent().contains("10086:CXLL"));
        reply(app, "10086", "您本月已用流量120MB");
        // A reply of 120 MB used is stored as a 120 MB adjustment, and the date of this run is
        // recorded.
        Host.await(() -> Settings.Secure.getLong(app.getContentResolver(), "data_usage_adjustment", 0) == 120 * MB);
        assertTrue(GlobalConfig.getInstance(app).getInt("last_asyn_date", -1) > 0);

        app.sendBroadcast(fire);
        Host.await(() -> true);
        Thread.sleep(500); // the run's own thread decides
        Host.await(() -> true);
        // sent() was already drained by the first run's wait, so an empty list means the second
        // broadcast on the same day sent nothing.
        assertTrue(sent().isEmpty());
    }

    private static String items(Spinner spinner) {
        // Lists a spinner's adapter items in List.toString form, such as "[a, b]", so the items
        // can be compared as a single string.
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            items.add(String.valueOf(spinner.getAdapter().getItem(i)));
        }
        return items.toString();
    }

}
