package com.evteria.miui.networkassistant.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.evteria.miui.networkassistant.FakeNetStats;
import com.evteria.miui.networkassistant.Host;
import com.evteria.miui.networkassistant.NetworkAssistantActivity;
import com.evteria.miui.networkassistant.data.GlobalConfig;
import com.evteria.miui.networkassistant.ui.component.PlateView;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    private NetworkAssistantActivity launch() {
        Host.install();
        return Robolectric.buildActivity(NetworkAssistantActivity.class).setup().get();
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
}
