/*
 * Drives the main NetworkAssistantActivity and the screens it opens under Robolectric. The areas
 * covered are the usage dial and status, plan and adjustment handling, the warning pointer drag,
 * the buy-data button backed by a local HTTP server, the app ranking, and the app detail. device()
 * must run first, since it sets app and stats, which FakeNetStats fills with usage through chained
 * use() calls. launch() then installs the host and builds the activity, keeping the controller for
 * later lifecycle calls. plateStatus reads the dial's private status text by reflection, rows
 * renders each ranking row's texts, and windows lists the floating views the activity added to the
 * window manager. Asynchronous results are polled with Host.await, and tearDown runs Host.reset
 * after each test.
 */
package com.evteria.miui.networkassistant.ui;

import static com.evteria.miui.networkassistant.Host.IMSI;
import static com.evteria.miui.networkassistant.Host.MB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evteria.miui.networkassistant.FakeNetStats;
import com.evteria.miui.networkassistant.Host;
import com.evteria.miui.networkassistant.NetworkAssistantActivity;
import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.data.GlobalConfig;
import com.evteria.miui.networkassistant.monitor.TrafficService;
import com.evteria.miui.networkassistant.monitor.WLPolicyService;
import com.evteria.miui.networkassistant.ui.component.PlateView;
import com.evteria.miui.networkassistant.ui.settings.AdjustTrafficPage;
import com.evteria.miui.networkassistant.ui.settings.SettingPreferences;
import com.evteria.miui.networkassistant.ui.settings.TrafficSettingsActivity;
import com.evteria.miui.networkassistant.ui.component.QChartView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * app and stats stay null until device() runs, so every test calls device first.
     */
    private Application app;
    private FakeNetStats stats;

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    private void device(String imsi, long plan) {
        app = RuntimeEnvironment.getApplication();
        stats = Host.device(imsi, plan);
    }

    /**
     * Kept so that a test can later pause, stop and destroy the very activity that launch built.
     */
    private ActivityController<NetworkAssistantActivity> controller;

    private NetworkAssistantActivity launch() {
        Host.install();
        controller = Robolectric.buildActivity(NetworkAssistantActivity.class).setup();
        return controller.get();
    }

    private static String plateStatus(View root) throws Exception {
        // mStatusDraw is private, so reflection reads the word the dial in view 516 draws.
        Field field = PlateView.class.getDeclaredField("mStatusDraw");
        field.setAccessible(true);
        return (String) field.get(root.findViewById(516));
    }

    @Test
    public void startShowsBothTabsStartsTheServiceAndRoutesItsBroadcasts() throws Exception {
        // A 1024 MB plan (1 GB) with 300 MB of mobile use one minute ago.
        device(IMSI, 1024 * MB);
        stats.use(10001, false, 1, System.currentTimeMillis() - 60000, 300 * MB);
        final NetworkAssistantActivity activity = launch();
        ActionBar bar = activity.getActionBar();
        assertEquals(2, bar.getTabCount());
        assertEquals("Data usage", bar.getTabAt(0).getText());
        assertEquals("App ranking", bar.getTabAt(1).getText());
        // The first service the app starts is TrafficService.
        assertEquals(TrafficService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        final View status = activity.findViewById(520);
        // Status view 520 fills asynchronously; 300 MB shows as "300.00".
        Host.await(() -> Host.texts(status).contains("300.00"));

        // An adjustment of -100 MB, dated one second ago, followed by the adjust broadcast: 300 -
        // 100 gives the expected "200.00".
        Settings.Secure.putLong(app.getContentResolver(), "data_usage_adjustment", -100 * MB);
        Settings.Secure.putLong(app.getContentResolver(), "data_usage_adjusting_time", System.currentTimeMillis() - 1000);
        app.sendBroadcast(new Intent("com.evteria.miui.networkassistant.ADJUST_TRAFFIC"));
        Host.await(() -> Host.texts(status).contains("200.00"));
    }

    @Test
    public void aFailedStatsReadIsReadAgainOnTheNextNetworkChange() throws Exception {
        device(IMSI, 1024 * MB);
        // failNextSummary makes the first stats read fail.
        stats.use(10001, false, 1, System.currentTimeMillis() - 60000, 300 * MB).failNextSummary();
        final NetworkAssistantActivity activity = launch();
        final View status = activity.findViewById(520);
        // Every poll sends another connectivity broadcast, and the value appears only once a later
        // read succeeds.
        Host.await(() -> {
            app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
            return Host.texts(status).contains("300.00");
        });
    }

    @Test
    public void usedTabShowsUsedAndRemainingOfThePlan() throws Exception {
        device(IMSI, 1024 * MB);
        stats.use(10001, false, 1, System.currentTimeMillis() - 60000, 300 * MB);
        final NetworkAssistantActivity activity = launch();
        final View status = activity.findViewById(520);
        Host.await(() -> Host.texts(status).contains("300.00"));
        List<String> texts = Host.texts(status);
        // The texts come in order: amount used, unit, and the 1024 MB plan shown as 1.00 GB.
        assertEquals("[300.00, MB used, 1.00, GB total]", texts.toString());
        // 300 MB of a 1024 MB plan leaves some remaining, so the dial shows "Remaining".
        assertEquals("Remaining", plateStatus(activity.getWindow().getDecorView()));
    }

    @Test
    public void anAdjustmentInsideTheCycleCountsAndPastThePlanTheDialShowsExceeded() throws Exception {
        device(IMSI, 1024 * MB);
        stats.use(10001, false, 1, System.currentTimeMillis() - 60000, 900 * MB);
        // A +200 MB adjustment dated one second ago, set before launch, so it falls inside the
        // current cycle.
        Settings.Secure.putLong(app.getContentResolver(), "data_usage_adjustment", 200 * MB);
        Settings.Secure.putLong(app.getContentResolver(), "data_usage_adjusting_time",
                System.currentTimeMillis() - 1000);
        final NetworkAssistantActivity activity = launch();
        final View status = activity.findViewById(520);
        // 900 + 200 = 1100 MB, and 1100 / 1024 = 1.074, shown as "1.07" GB. That is above the 1.00
        // GB plan, so the dial shows "Exceeded".
        Host.await(() -> Host.texts(status).contains("1.07"));
        assertEquals("[1.07, GB used, 1.00, GB total]", Host.texts(status).toString());
        assertEquals("Exceeded", plateStatus(activity.getWindow().getDecorView()));
    }

    @Test
    public void withoutAPlanTheUsedTabAsksForOne() throws Exception {
        device(IMSI, 0);
        NetworkAssistantActivity activity = launch();
        Host.await(() -> true);
        // With a plan of 0, the status view is hidden, a prompt is shown instead, and the dial
        // shows "Used".
        assertEquals(View.GONE, activity.findViewById(520).getVisibility());
        List<String> texts = Host.texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Set your monthly data plan to track usage"));
        assertEquals("Used", plateStatus(activity.getWindow().getDecorView()));
    }

    static List<String> rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView builds each row afresh, and all of its texts are joined into one string per
            // row.
            rows.add(Host.texts(list.getAdapter().getView(i, null, list)).toString());
        }
        return rows;
    }

    @Test
    public void draggingTheWarningPointerShowsTheValueAndSetsThePolicysWarning() throws Exception {
        device(IMSI, 1024 * MB);
        // The warning is preset to 80 % of the plan, which is where the pointer starts.
        WLPolicyService.getInstance().setWarningBytes(1024 * MB * 80 / 100);
        NetworkAssistantActivity activity = launch();
        Host.await(() -> true);
        PlateView plate = (PlateView) activity.findViewById(516);
        int[] at = new int[2];
        // a first touch on the dial, then the page scrolls: later touches map to where it is now
        plate.getLocationOnScreen(at);
        // A tap and release at the dial's corner, before the page scrolls.
        plate.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0));
        plate.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + 1, at[1] + 1, 0));
        android.widget.ScrollView page = Host.find(activity.getWindow().getDecorView(), android.widget.ScrollView.class);
        // After a 60 px scroll, the location is read again, so cx and cy are the dial's centre in
        // current screen coordinates.
        page.scrollTo(0, 60);
        assertEquals(60, page.getScrollY());
        plate.getLocationOnScreen(at);
        float cx = plate.getWidth() / 2f + at[0];
        float cy = plate.getHeight() / 2f + at[1];
        // the pointer at 80 %, then the ring at 65 %, 130 px from the centre, then straight below
        // the centre (50 %), where the 60 % floor holds
        double down = Math.toRadians(90 + 0.8 * 360);
        // A fraction f becomes an angle of 90 + f·360 degrees: 80 % gives 378° and 65 % gives
        // 324°. The touch point is the centre minus 130 times that angle's cosine and sine.
        double move = Math.toRadians(90 + 0.65 * 360);
        plate.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                (float) (cx - 130 * Math.cos(down)), (float) (cy - 130 * Math.sin(down)), 0));
        List<View> windows = windows(activity);
        // The newest window is the value bubble: 80 % of 1024 MB is 819.2, shown as 819MB.
        assertEquals("[Warn at 819MB]", Host.texts(windows.get(windows.size() - 1)).toString());
        plate.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
                (float) (cx - 130 * Math.cos(move)), (float) (cy - 130 * Math.sin(move)), 0));
        // 65 % of 1024 MB is 665.6, and the label shows 665MB, without the fraction.
        assertEquals("[Warn at 665MB]", Host.texts(windows.get(windows.size() - 1)).toString());
        plate.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, cx, cy + 130, 0));
        // Straight below the centre is 50 %, held at the 60 % floor: 614.4 shows as 614MB.
        assertEquals("[Warn at 614MB]", Host.texts(windows.get(windows.size() - 1)).toString());
        plate.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, cx, cy + 130, 0));
        // Lifting the finger removes the bubble's window.
        assertEquals(windows.size() - 1, windows(activity).size());
        long warning = WLPolicyService.getInstance().getWarningBytes();
        // The stored warning ends within 60 % to 61 % of the plan.
        assertTrue(String.valueOf(warning), warning >= 1024 * MB * 60 / 100 && warning <= 1024 * MB * 61 / 100);
    }

    @Test
    public void functionButtonAndMenuOpenWhatTheSimAndPlanCallFor() throws Exception {
        device(IMSI, 0);
        NetworkAssistantActivity activity = launch();
        // Without a plan, button 518 starts TrafficSettingsActivity for a result, with request
        // code 256.
        activity.findViewById(518).performClick();
        ShadowActivity.IntentForResult plan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TrafficSettingsActivity.class.getName(), plan.intent.getComponent().getClassName());
        assertEquals(256, plan.requestCode);

        // The plan is stored under IMSI + "_free_traffic" as 1 GB, and a newly built activity
        // reads it.
        GlobalConfig.getInstance(app).Set(IMSI + "_free_traffic", String.valueOf(1024 * MB));
        activity = Robolectric.buildActivity(NetworkAssistantActivity.class).setup().get();
        activity.findViewById(518).performClick();
        // With a plan, button 518 opens AdjustTrafficPage instead.
        assertEquals(AdjustTrafficPage.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Menu items 265, 262 and 263 open, in turn, plan settings (for a result), the adjust
        // page, and SettingPreferences.
        shadowOf(activity).clickMenuItem(265);
        assertEquals(TrafficSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(activity).clickMenuItem(262);
        assertEquals(AdjustTrafficPage.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(263);
        assertEquals(SettingPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void outsideChinaTheFunctionButtonAsksForTheUsedAmount() throws Exception {
        // A different IMSI than Host.IMSI, with a plan: button 518 opens a dialog asking for the
        // amount used.
        device("310260000000001", 1024 * MB);
        NetworkAssistantActivity activity = launch();
        activity.findViewById(518).performClick();
        assertEquals("Enter data used this month",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void buyDataShowsWhenTheYellowPageServiceOffersPackagesAndOpensThePurchasePage() throws Exception {
        final List<String> queries = new ArrayList<String>();
        // A local server on fixed port 18765 answers the query path with one package group, and
        // queries records each request's query string so the test can count calls.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 18765), 0);
        server.createContext("/multimodule/queryfeesuite", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            byte[] body = ("{\"title\":\"Data packs\",\"desc\":\"Top up\",\"suiteGroupInfo\":[{\"subSuiteName\":"
                    + "\"Monthly\",\"subSuiteData\":[{\"bizPhone\":\"10086\",\"code\":\"KTLL\",\"title\":\"1 GB\","
                    + "\"subTitle\":\"30 days\",\"tips\":\"\"}]}]}").getBytes("UTF-8");
            // The body length is known up front, so it is sent as the fixed content length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            device(IMSI, 1024 * MB);
            NetworkAssistantActivity activity = launch();
            // The button stays hidden until the answer has been stored as the
            // yellow_page_traffic_bought_available flag.
            assertEquals(View.GONE, activity.findViewById(521).getVisibility());
            Host.await(() -> GlobalConfig.getInstance(app).getBoolean("yellow_page_traffic_bought_available", false));
            assertEquals(1, queries.size());

            // A second activity shows the button from the stored flag without another request, so
            // queries still has one entry.
            activity = Robolectric.buildActivity(NetworkAssistantActivity.class).setup().get();
            assertEquals(View.VISIBLE, activity.findViewById(521).getVisibility());
            assertEquals(1, queries.size());
            activity.findViewById(521).performClick();
            Intent purchase = shadowOf(app).getNextStartedActivity();
            assertEquals("com.miui.yellowpage.operator_flow_of_packages", purchase.getAction());
            assertEquals(app.getPackageName(), purchase.getStringExtra("source"));
            // The purchase intent names the app as its source and carries the operator code
            // expected for Host.IMSI.
            assertEquals("46000", purchase.getStringExtra("sim_op_code"));
        } finally {
            // Stopping the server in finally frees the fixed port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void rankingTabListsAppsByPeriodAndSortsAndKeepsTheViewOptions() throws Exception {
        device(IMSI, 1024 * MB);
        Host.installApp("com.example.browser", "Browser", 10050);
        Host.installApp("com.example.maps", "Maps", 10060);
        // Only the hour and minute are zeroed, so one hour before this lands in the previous day's
        // last hour.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        long now = System.currentTimeMillis();
        long yesterday = midnight.getTimeInMillis() - 3600000L;
        // The second argument of use() is false for mobile and true for Wi-Fi. Browser has 50 MB
        // mobile and 10 MB Wi-Fi, and Maps has 5 MB mobile and 200 MB Wi-Fi today plus 7 MB mobile
        // yesterday.
        stats.use(10050, false, 1, now - 1000, 50 * MB).use(10050, true, 1, now - 1000, 10 * MB)
                .use(10060, false, 1, now - 1000, 5 * MB).use(10060, true, 1, now - 1000, 200 * MB)
                .use(10060, false, 1, yesterday, 7 * MB);
        final NetworkAssistantActivity activity = launch();
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
        Host.await(() -> rows(activity).size() == 2 && rows(activity).get(0).contains("Browser"));
        View root = activity.getWindow().getDecorView();
        // The header sums today's mobile use, 50 + 5 = 55 MB, and the rows are ordered by mobile
        // use.
        assertEquals("Today(55.0MB)", Host.texts(root).get(0));
        assertEquals("[[Browser, Mobile data, 50.0MB], [Maps, Mobile data, 5.0MB]]", rows(activity).toString());

        // yesterday, picked in the period popup
        ((ViewGroup) activity.findViewById(android.R.id.list).getParent().getParent()).getChildAt(0)
                .performClick();
        // The period popup offers three entries, and item 0 is yesterday.
        ListView periods = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(3, periods.getAdapter().getCount());
        periods.performItemClick(null, 0, 0);
        assertEquals("Yesterday(7.0MB)", Host.texts(root).get(0));
        // Only Maps used data yesterday, 7 MB, so Browser's row reads "None".
        assertEquals("[[Maps, Mobile data, 7.0MB], [Browser, Mobile data, None]]", rows(activity).toString());

        // today again; Wi-Fi shown and sorted by total (mobile and Wi-Fi)
        ((ViewGroup) activity.findViewById(android.R.id.list).getParent().getParent()).getChildAt(0)
                .performClick();
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 1);
        // Popup item 1 selected today again. Wi-Fi is then shown, and sort choice 2 orders by
        // mobile plus Wi-Fi.
        shadowOf(activity).clickMenuItem(R.id.menu_display_wifi);
        shadowOf(activity).clickMenuItem(R.id.menu_sort);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        // Maps totals 205 MB and Browser 60 MB, so Maps comes first, and the header is 55 + 210 =
        // 265 MB. As the strings show, values under 100 MB keep one decimal and larger ones do
        // not.
        assertEquals("Today(265MB)", Host.texts(root).get(0));
        assertEquals("[[Maps, Mobile data, 5.0MB, Wi-Fi, 200MB], [Browser, Mobile data, 50.0MB, Wi-Fi, 10.0MB]]",
                rows(activity).toString());

        // hiding system apps and the options above outlive the screen
        shadowOf(activity).clickMenuItem(R.id.menu_hide_system_app);
        // The view options must survive the activity's destruction; they are read back from
        // GlobalConfig.
        controller.pause().stop().destroy();
        GlobalConfig config = GlobalConfig.getInstance(app);
        assertTrue(config.getBoolean("display_wifi", false));
        assertFalse(config.getBoolean("display_sys_app", true));
        // sort_type keeps the position chosen in the sort dialog.
        assertEquals(2, config.getInt("sort_type", -1));
    }

    @Test
    public void tappingARowOpensTheAppDetailWithChartBubbleTrafficSplitAndMenu() throws Exception {
        device(IMSI, 1024 * MB);
        Host.installApp("com.example.browser", "Browser", 10050);
        long now = System.currentTimeMillis();
        // The third argument splits use as the detail later reports it: 50 MB with 1 in the
        // foreground and 3 MB with 0 in the background, 53 MB in all.
        stats.use(10050, false, 1, now - 1000, 50 * MB).use(10050, false, 0, now - 1000, 3 * MB);
        final NetworkAssistantActivity main = launch();
        main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
        Host.await(() -> rows(main).size() == 1 && rows(main).get(0).contains("53.0MB"));
        ListView list = (ListView) main.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), started.getComponent().getClassName());

        final AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, started).setup().get();
        final View root = detail.getWindow().getDecorView();
        // The detail fills asynchronously; its header reads today's mobile total, 53 MB.
        Host.await(() -> Host.texts(root).contains("Today (mobile)(53.0MB)"));
        List<String> texts = Host.texts(root);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Browser", "Version 2.1",
                "Foreground 50.0MB, background 3.0MB")));

        // the bar of the current hour, touched: the bubble tells its hour and bytes
        QChartView chart = Host.find(root, QChartView.class);
        // With the chart 240 px wide, x = (hour + 0.5) * 10 aims at the middle of the current
        // hour's 10 px slot; at hour 14 that is 145.
        chart.layout(0, 0, 240, 150);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        float x = (hour + 0.5f) * 10;
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        List<View> windows = windows(detail);
        View bubble = windows.get(windows.size() - 1);
        // hour + 1 is not wrapped, so at hour 23 the expected range reads "23:00 ~ 24:00".
        assertEquals(String.format("[%02d:00 ~ %02d:00\n53.0MB]", hour, hour + 1), Host.texts(bubble).toString());
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
        // Lifting the finger removes the bubble window.
        assertFalse(windows(detail).contains(bubble));

        // force stop asks first; app info opens the system's page for the package
        shadowOf(detail).clickMenuItem(R.id.menu_stop);
        // Force stop only shows a confirmation dialog; nothing is stopped here.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("If you force stop an app, it may misbehave.", shadowOf(confirm).getMessage().toString());
        shadowOf(detail).clickMenuItem(R.id.menu_details);
        // App info opens with a package: URI for the app.
        Intent info = shadowOf(detail).getNextStartedActivity();
        assertEquals("package:com.example.browser", info.getDataString());

        // the app removed between a tap and its screen: the screen still opens
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        started = shadowOf(main).getNextStartedActivity();
        // The package is removed after the intent is sent but before the detail is built, and the
        // detail must still open without finishing.
        shadowOf(app.getPackageManager()).removePackage("com.example.browser");
        assertFalse(Robolectric.buildActivity(AppDetailActivity.class, started).setup().get().isFinishing());
    }

    /** The views the activity has added as windows of their own (floating bubbles). */
    public static List<View> windows(Activity activity) {
        // The shadow of the window manager lists the views added to it, which is where floating
        // bubbles live.
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

}
