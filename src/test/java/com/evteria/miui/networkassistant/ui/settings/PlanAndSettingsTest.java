/*
 * Robolectric tests that drive the data-plan screens: the settings preference list, the plan
 * editor (TrafficSettingsActivity), the manual adjustment dialog and page, and the first-run
 * prompt (NotifyTrafficSettings). Each test seeds a device through Host.device and Host.install,
 * then builds activities with Robolectric and taps rows or buttons. Robolectric does not launch
 * the next activity itself, so each test takes the started or for-result intent and builds that
 * activity by hand, and hands results back with receiveResult. Assertions read what ended up in
 * GlobalConfig, WLPolicyService and Settings.System or Settings.Secure. The static tap and item
 * helpers are also used by SmsCorrectionTest.
 */
package com.evteria.miui.networkassistant.ui.settings;

import static com.evteria.miui.networkassistant.Host.IMSI;
import static com.evteria.miui.networkassistant.Host.MB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.ListView;

import com.evteria.miui.networkassistant.Host;
import com.evteria.miui.networkassistant.NetworkAssistantActivity;
import com.evteria.miui.networkassistant.data.GlobalConfig;
import com.evteria.miui.networkassistant.monitor.WLPolicyService;
import com.evteria.miui.networkassistant.ui.MainScreenTest;
import com.evteria.miui.networkassistant.ui.NotifyTrafficSettings;
import com.miui.networkassistant.monitor.control.NetworkControlService;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlanAndSettingsTest {

    /**
     * JUnit makes a new instance for each test, so this field is read again for every test's
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // Runs after every test so that the shared Host state does not carry over into the next
        // test.
        Host.reset();
    }

    /** Taps the row at position of a preference screen's list. */
    static void tap(ListView list, int position) {
        // performItemClick needs a row view, so one is built from the adapter for that position,
        // and the position is passed again as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The condition is already true here, so whatever Host.await does beyond checking it is
        // the only reason for this call.
        Host.await(() -> true);
    }

    static Preference item(ListView list, int position) {
        // The rows of a preference screen's adapter are Preference objects; a position past the
        // list or on a non-preference row would fail this cast.
        return (Preference) list.getAdapter().getItem(position);
    }

    @Test
    public void settingsScreenShowsThePlanAndKeepsEachSwitchWhereItBelongs() throws Exception {
        Host.device(IMSI, 1024 * MB);
        Host.install();
        // Cycle day 5 and a warning of 80 % of 1024 MB, which is 819.2 MB in bytes; the row 0
        // summary rounds it down to 819MB.
        WLPolicyService.getInstance().setPolicy(5, -1L, 1024 * MB * 80 / 100);
        ActivityController<SettingPreferences> controller = Robolectric.buildActivity(SettingPreferences.class).setup();
        SettingPreferences settings = controller.get();
        ListView list = settings.getListView();
        // The summaries are checked at fixed positions, so adding or reordering rows on this
        // screen moves every index used below.
        assertEquals("1.0GB, warn at 819MB, cycle starts day 5", item(list, 0).getSummary().toString());
        assertEquals("Carrier not set", item(list, 1).getSummary().toString());
        assertEquals("Every 4 s", item(list, 9).getSummary().toString());
        assertEquals("Version: 1.0", item(list, 10).getSummary().toString());

        tap(list, 0);
        // Row 0 starts the plan editor for a result with request code 256.
        assertEquals(256, shadowOf(settings).getNextStartedActivityForResult().requestCode);
        tap(list, 1);
        assertEquals(AdjustTrafficPage.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        tap(list, 3); // disconnect at limit: off
        tap(list, 4); // background data: asks first
        // After the confirm button, row 4 reads unchecked, and at the end the policy reports
        // background data restricted, so an unchecked row means restricted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> !((CheckBoxPreference) item(list, 4)).isChecked());
        tap(list, 6); // status-bar icon: off
        tap(list, 7); // monitor running apps: on
        // Turning the monitoring row on starts NetworkControlService right away.
        assertEquals(NetworkControlService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        tap(list, 8); // network speed: on
        tap(list, 9); // its interval: 2 s
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Host.await(() -> "Every 2 s".equals(item(list, 9).getSummary().toString()));
        // Values are asserted only after pause, so anything the screen commits in onPause is
        // covered too.
        controller.pause();

        GlobalConfig config = GlobalConfig.getInstance(app);
        // Each read passes a default that is opposite to the expected value, so a key that was
        // never written fails the check and cannot pass by accident.
        assertFalse(config.getBoolean(IMSI + "_exce_limi_disc", true));
        // With disconnect-at-limit turned off, the policy limit stays at -1.
        assertEquals(-1L, WLPolicyService.getInstance().getLimitBytes());
        assertTrue(WLPolicyService.getInstance().getRestrictBackground());
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), "status_bar_show_network_assistant", 1));
        assertTrue(config.getBoolean("monitor_running_app", false));
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "status_bar_show_network_speed", 0));
        assertEquals(2000, Settings.System.getInt(app.getContentResolver(), "status_bar_network_speed_interval", 0));
    }

    @Test
    public void planSettingsSaveTheAllowanceWarningAndCycleDayAndTheUsedTabShowsThem() throws Exception {
        Host.device(IMSI, 0);
        Host.install();
        final NetworkAssistantActivity main = Robolectric.buildActivity(NetworkAssistantActivity.class).setup().get();
        // With a plan of 0 bytes, a click on view 518 starts the plan editor for a result instead
        // of showing a dialog.
        main.findViewById(518).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();

        // Built from the request's own intent, so the editor sees exactly what the main screen
        // sent.
        TrafficSettingsActivity plan = Robolectric.buildActivity(TrafficSettingsActivity.class, request.intent)
                .setup().get();
        View done = plan.getActionBar().getCustomView().findViewById(android.R.id.button2);
        // Done stays disabled while the allowance field is empty, and turns on as soon as text is
        // entered.
        assertFalse(done.isEnabled());
        EditText allowance = Host.find(plan.getWindow().getDecorView(), EditText.class);
        allowance.setText("1024");
        assertTrue(done.isEnabled());
        // The default warning is 95 %: 1024 × 95 / 100 = 972.8, which the label shows rounded down
        // to 972 MB.
        assertTrue(Host.texts(plan.getWindow().getDecorView()).contains("95% (972 MB)"));

        // the warning bar dragged to about its middle, 80 %
        SeekBar bar = Host.find(plan.getWindow().getDecorView(), SeekBar.class);
        int[] at = new int[2];
        bar.getLocationOnScreen(at);
        // x is the middle of the track between the paddings and y is half the bar's height, both
        // in screen coordinates, so the touch lands at the bar's midpoint.
        float x = at[0] + bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        float y = at[1] + bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
        // The bar's progress starts at 60 %, so the midpoint progress of about 20 means 80 %. The
        // 78–82 range absorbs how a pixel position rounds to a progress step.
        int percent = bar.getProgress() + 60;
        assertTrue(String.valueOf(percent), percent >= 78 && percent <= 82);
        // For 80 this gives 1024 × 80 / 100 = 819, so the text is "80% (819 MB)".
        String value = percent + "% (" + 1024 * percent / 100 + " MB)";
        List<View> windows = MainScreenTest.windows(plan);
        // While dragging, the newest window shows only the current value.
        assertEquals("[" + value + "]", Host.texts(windows.get(windows.size() - 1)).toString());
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
        // After ACTION_UP the chosen value stays shown on the page itself.
        assertTrue(Host.texts(plan.getWindow().getDecorView()).contains(value));
        Host.find(plan.getWindow().getDecorView(), NumberPicker.class).setValue(5);
        // Saving writes the allowance in three places: GlobalConfig under the IMSI key,
        // Settings.Secure and the policy service, together with the warning bytes and the cycle
        // day.
        done.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(plan).getResultCode());
        assertEquals(1024 * MB, GlobalConfig.getInstance(app).getLong(IMSI + "_free_traffic", -1));
        assertEquals(1024 * MB, Settings.Secure.getLong(app.getContentResolver(), "data_usage_limit_bytes", -1));
        assertEquals(1024 * MB, WLPolicyService.getInstance().getLimitBytes());
        assertEquals(1024 * MB * percent / 100, WLPolicyService.getInstance().getWarningBytes());
        assertEquals(5, WLPolicyService.getInstance().getCycleDay());

        // The result has to be handed back by hand; only then does view 520 show the total in GB
        // and the "Plan saved" toast appear.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        Host.await(() -> Host.texts(main.findViewById(520)).contains("GB total"));
        assertEquals("Plan saved", ShadowToast.getTextOfLatestToast());

        // cancel keeps what was saved
        plan = Robolectric.buildActivity(TrafficSettingsActivity.class).setup().get();
        // The editor is opened without an intent this time. The allowance is changed to 2048, but
        // button1 only closes the screen, so the saved 1024 MB is kept.
        Host.find(plan.getWindow().getDecorView(), EditText.class).setText("2048");
        plan.getActionBar().getCustomView().findViewById(android.R.id.button1).performClick();
        assertTrue(plan.isFinishing());
        assertEquals(1024 * MB, GlobalConfig.getInstance(app).getLong(IMSI + "_free_traffic", -1));
    }

    @Test
    public void manualAdjustmentStoresTheDifferenceAndRefusesAMalformedAmount() throws Exception {
        // The device reports 300 MB of measured use against a 1024 MB plan.
        Host.device("310260000000001", 1024 * MB).use(10050, false, 1, System.currentTimeMillis() - 1000, 300 * MB);
        Host.install();
        final NetworkAssistantActivity main = Robolectric.buildActivity(NetworkAssistantActivity.class).setup().get();
        final View status = main.findViewById(520);
        Host.await(() -> Host.texts(status).contains("300.00"));
        // Here the same click shows a dialog with an amount field, not the plan editor.
        main.findViewById(518).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Button save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        EditText amount = Host.find(dialog.getWindow().getDecorView(), EditText.class);
        assertFalse(save.isEnabled());
        // "1.2." and an empty field both keep Save disabled. "512.555" is cut back to two decimals
        // by the field itself, so the text reads "512.55".
        amount.setText("1.2.");
        assertFalse(save.isEnabled());
        amount.setText("");
        assertFalse(save.isEnabled());
        amount.setText("512.555");
        assertEquals("512.55", amount.getText().toString());
        amount.setText("512");
        assertTrue(save.isEnabled());
        save.performClick();
        Host.await(() -> Host.texts(status).contains("512.00"));
        // Only the difference is stored: 512 MB entered minus 300 MB measured gives 212 MB. The
        // adjusting time must fall within the last minute.
        assertEquals(212 * MB, Settings.Secure.getLong(app.getContentResolver(), "data_usage_adjustment", 0));
        assertTrue(System.currentTimeMillis()
                - Settings.Secure.getLong(app.getContentResolver(), "data_usage_adjusting_time", 0) < 60000);
    }

    @Test
    public void manualAdjustmentThroughSettingsStoresTheDifferenceFromTheMeasuredUsage() throws Exception {
        // 450 MB measured against a 2048 MB plan; entering 768 below should store 768 − 450 = 318
        // MB.
        Host.device(IMSI, 2048 * MB).use(10050, false, 1, System.currentTimeMillis() - 1000, 450 * MB);
        Host.install();
        ActivityController<NetworkAssistantActivity> controller =
                Robolectric.buildActivity(NetworkAssistantActivity.class).setup();
        NetworkAssistantActivity main = controller.get();
        final View status = main.findViewById(520);
        Host.await(() -> Host.texts(status).contains("450.00"));
        // Menu item 263 starts SettingPreferences. Its intent is taken from the main activity, and
        // row 1 there starts AdjustTrafficPage.
        shadowOf(main).clickMenuItem(263);
        // Stopping and later restarting the main activity mimics leaving the Used tab and coming
        // back. The status is expected to refresh to 768.00 MB used and 2048 MB shown as 2.00 GB.
        controller.pause().stop();
        SettingPreferences settings = Robolectric.buildActivity(SettingPreferences.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        tap(settings.getListView(), 1);
        AdjustTrafficPage page = Robolectric.buildActivity(AdjustTrafficPage.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        tap(page.getListView(), 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Host.find(dialog.getWindow().getDecorView(), EditText.class).setText("768");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> !dialog.isShowing());
        controller.restart().resume(); // back to the Used tab
        Host.await(() -> Host.texts(status).contains("768.00"));
        assertEquals("[768.00, MB used, 2.00, GB total]", Host.texts(status).toString());
        assertEquals(318 * MB, Settings.Secure.getLong(app.getContentResolver(), "data_usage_adjustment", 0));
    }

    @Test
    public void setUpDialogOpensPlanSettingsOrTheAdjustPageAndEndsWhenDismissed() throws Exception {
        Host.device(IMSI, 0);
        Host.install();
        NotifyTrafficSettings notify = Robolectric.buildActivity(NotifyTrafficSettings.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Set your monthly data plan to track usage", shadowOf(dialog).getMessage().toString());
        // Confirming starts the plan editor for a result. A RESULT_OK then starts
        // AdjustTrafficPage and finishes the prompt.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> true);
        ShadowActivity.IntentForResult plan = shadowOf(notify).getNextStartedActivityForResult();
        assertEquals(TrafficSettingsActivity.class.getName(), plan.intent.getComponent().getClassName());
        shadowOf(notify).receiveResult(plan.intent, Activity.RESULT_OK, null);
        assertEquals(AdjustTrafficPage.class.getName(),
                shadowOf(notify).getNextStartedActivity().getComponent().getClassName());
        assertTrue(notify.isFinishing());

        // With the carrier extra, the negative button opens a second dialog instead of closing.
        // Only cancelling that dialog finishes the activity.
        Intent carrier = new Intent(app, NotifyTrafficSettings.class).putExtra("com.evteria.miui.networkassistant.ui.carrier", true);
        notify = Robolectric.buildActivity(NotifyTrafficSettings.class, carrier).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.await(() -> true);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You can set this later in the data plan settings", shadowOf(dialog).getMessage().toString());
        assertFalse(notify.isFinishing());
        dialog.cancel();
        Host.await(() -> true);
        assertTrue(notify.isFinishing());

        // outside China a saved plan ends the flow
        Host.device("310260000000001", 0);
        notify = Robolectric.buildActivity(NotifyTrafficSettings.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> true);
        plan = shadowOf(notify).getNextStartedActivityForResult();
        shadowOf(notify).receiveResult(plan.intent, Activity.RESULT_OK, null);
        assertTrue(notify.isFinishing());
    }

    @Test
    public void aFirstPlanSavedFromSettingsOpenedAloneOffersACorrection() throws Exception {
        Host.device(IMSI, 0);
        Host.install();
        SettingPreferences settings = Robolectric.buildActivity(SettingPreferences.class).setup().get();
        // Opened on its own with a plan of 0, row 0 starts the editor for a result. The same
        // intent is also the next started activity.
        tap(settings.getListView(), 0);
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(request.intent, shadowOf(settings).getNextStartedActivity());
        TrafficSettingsActivity plan = Robolectric.buildActivity(TrafficSettingsActivity.class, request.intent)
                .setup().get();
        Host.find(plan.getWindow().getDecorView(), EditText.class).setText("1024");
        plan.getActionBar().getCustomView().findViewById(android.R.id.button2).performClick();
        // The editor's real result code is passed back. Because this is the first plan, settings
        // then offers a "Plan set" dialog whose confirm button starts AdjustTrafficPage.
        shadowOf(settings).receiveResult(request.intent, shadowOf(plan).getResultCode(), null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Plan set", shadowOf(offer).getTitle().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> shadowOf(settings).peekNextStartedActivity() != null);
        assertEquals(AdjustTrafficPage.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
