package com.evteria.miui.networkassistant.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evteria.miui.networkassistant.FakeNetStats;
import com.evteria.miui.networkassistant.Host;
import com.evteria.miui.networkassistant.NetworkAssistantActivity;
import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.data.GlobalConfig;
import com.evteria.miui.networkassistant.ui.component.PlateView;

import java.lang.reflect.Field;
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
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    static final String IMSI = "460001234567890";
    static final long MB = 1024L * 1024;

    private Application app;
    private FakeNetStats stats;

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    /** A SIM with subscriber id imsi, a plan of plan bytes (none when 0), and the stats service. */
    private void device(String imsi, long plan) {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId(imsi);
        stats = FakeNetStats.install();
        if (plan > 0) {
            GlobalConfig.getInstance(app).Set(imsi + "_free_traffic", String.valueOf(plan));
        }
    }

    private ActivityController<NetworkAssistantActivity> controller;

    private NetworkAssistantActivity launch() {
        Host.install();
        controller = Robolectric.buildActivity(NetworkAssistantActivity.class).setup();
        return controller.get();
    }

    private static String plateStatus(View root) throws Exception {
        Field field = PlateView.class.getDeclaredField("mStatusDraw");
        field.setAccessible(true);
        return (String) field.get(root.findViewById(516));
    }

    @Test
    public void usedTabShowsUsedAndRemainingOfThePlan() throws Exception {
        device(IMSI, 1024 * MB);
        stats.use(10001, false, 1, System.currentTimeMillis() - 60000, 300 * MB);
        final NetworkAssistantActivity activity = launch();
        final View status = activity.findViewById(520);
        Host.await(() -> Host.texts(status).contains("300.00"));
        List<String> texts = Host.texts(status);
        assertEquals("[300.00, MB used, 1.00, GB total]", texts.toString());
        assertEquals("Remaining", plateStatus(activity.getWindow().getDecorView()));
    }

    @Test
    public void anAdjustmentInsideTheCycleCountsAndPastThePlanTheDialShowsExceeded() throws Exception {
        device(IMSI, 1024 * MB);
        stats.use(10001, false, 1, System.currentTimeMillis() - 60000, 900 * MB);
        Settings.Secure.putLong(app.getContentResolver(), "data_usage_adjustment", 200 * MB);
        Settings.Secure.putLong(app.getContentResolver(), "data_usage_adjusting_time",
                System.currentTimeMillis() - 1000);
        final NetworkAssistantActivity activity = launch();
        final View status = activity.findViewById(520);
        Host.await(() -> Host.texts(status).contains("1.07"));
        assertEquals("[1.07, GB used, 1.00, GB total]", Host.texts(status).toString());
        assertEquals("Exceeded", plateStatus(activity.getWindow().getDecorView()));
    }

    @Test
    public void withoutAPlanTheUsedTabAsksForOne() throws Exception {
        device(IMSI, 0);
        NetworkAssistantActivity activity = launch();
        Host.await(() -> true);
        assertEquals(View.GONE, activity.findViewById(520).getVisibility());
        List<String> texts = Host.texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Set your monthly data plan to track usage"));
        assertEquals("Used", plateStatus(activity.getWindow().getDecorView()));
    }

    /** Installs an app with the INTERNET permission under uid, as the device's package manager has it. */
    static void installApp(Application app, String packageName, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "2.1";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        info.requestedPermissions = new String[] { "android.permission.INTERNET" };
        info.requestedPermissionsFlags = new int[] { PackageInfo.REQUESTED_PERMISSION_GRANTED };
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static List<String> rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(Host.texts(list.getAdapter().getView(i, null, list)).toString());
        }
        return rows;
    }

    @Test
    public void rankingTabListsAppsByPeriodAndSortsAndKeepsTheViewOptions() throws Exception {
        device(IMSI, 1024 * MB);
        installApp(app, "com.example.browser", "Browser", 10050);
        installApp(app, "com.example.maps", "Maps", 10060);
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        long now = System.currentTimeMillis();
        long yesterday = midnight.getTimeInMillis() - 3600000L;
        stats.use(10050, false, 1, now - 1000, 50 * MB).use(10050, true, 1, now - 1000, 10 * MB)
                .use(10060, false, 1, now - 1000, 5 * MB).use(10060, true, 1, now - 1000, 200 * MB)
                .use(10060, false, 1, yesterday, 7 * MB);
        final NetworkAssistantActivity activity = launch();
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
        Host.await(() -> rows(activity).size() == 2 && rows(activity).get(0).contains("Browser"));
        View root = activity.getWindow().getDecorView();
        assertEquals("Today(55.0MB)", Host.texts(root).get(0));
        assertEquals("[[Browser, Mobile data, 50.0MB], [Maps, Mobile data, 5.0MB]]", rows(activity).toString());

        // yesterday, picked in the period popup
        ((ViewGroup) activity.findViewById(android.R.id.list).getParent().getParent()).getChildAt(0)
                .performClick();
        ListView periods = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(3, periods.getAdapter().getCount());
        periods.performItemClick(null, 0, 0);
        assertEquals("Yesterday(7.0MB)", Host.texts(root).get(0));
        assertEquals("[[Maps, Mobile data, 7.0MB], [Browser, Mobile data, None]]", rows(activity).toString());

        // today again; Wi-Fi shown and sorted by total (mobile and Wi-Fi)
        ((ViewGroup) activity.findViewById(android.R.id.list).getParent().getParent()).getChildAt(0)
                .performClick();
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 1);
        shadowOf(activity).clickMenuItem(R.id.menu_display_wifi);
        shadowOf(activity).clickMenuItem(R.id.menu_sort);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        assertEquals("Today(265MB)", Host.texts(root).get(0));
        assertEquals("[[Maps, Mobile data, 5.0MB, Wi-Fi, 200MB], [Browser, Mobile data, 50.0MB, Wi-Fi, 10.0MB]]",
                rows(activity).toString());

        // hiding system apps and the options above outlive the screen
        shadowOf(activity).clickMenuItem(R.id.menu_hide_system_app);
        controller.pause().stop().destroy();
        GlobalConfig config = GlobalConfig.getInstance(app);
        assertTrue(config.getBoolean("display_wifi", false));
        assertFalse(config.getBoolean("display_sys_app", true));
        assertEquals(2, config.getInt("sort_type", -1));
    }
}
