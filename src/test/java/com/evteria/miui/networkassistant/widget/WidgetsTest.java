/*
 * Drives the two traffic widget providers under Robolectric the way a device would. Adding or
 * updating a widget makes its provider start WidgetTrafficService, and the tests feed those
 * recorded starts to real service instances. The views are read only after Host.await sees the
 * expected text. Traffic comes from the fake stats set up through Host, and the plan from
 * GlobalConfig and WLPolicyService. tearDown resets Host after every test.
 */
package com.evteria.miui.networkassistant.widget;

import static com.evteria.miui.networkassistant.Host.IMSI;
import static com.evteria.miui.networkassistant.Host.MB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evteria.miui.networkassistant.FakeNetStats;
import com.evteria.miui.networkassistant.Host;
import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.data.GlobalConfig;
import com.evteria.miui.networkassistant.monitor.WLPolicyService;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Robolectric's application records every startService call instead of running it, so
     * runService and the second test must take the starts from its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    /** Runs the services the widgets started, as the device would, until done holds. */
    private void runService(BooleanSupplier done) {
        Intent started;
        // Each recorded start must target WidgetTrafficService; it runs in a new service instance
        // with startId 1, so starts are handled one at a time here.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(WidgetTrafficService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildService(WidgetTrafficService.class, started).create().startCommand(0, 1);
        }
        // The redraw is checked through the caller's condition rather than by reading the views at
        // once.
        Host.await(done);
    }

    /** The periodic update the widget host sends. */
    private void update(int id) {
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, TrafficPackageWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
        // The provider answers this broadcast by recording a new service start, which the
        // runService call that follows picks up.
        Host.await(() -> true);
    }

    private static int color(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void thePackageWidgetShowsThePlanTheFiguresAndColoursByThePlanAndWarning() throws Exception {
        long now = System.currentTimeMillis();
        FakeNetStats stats = Host.device(IMSI, 0).use(10050, false, 1, now - 1000, 300 * MB)
                .use(10050, true, 1, now - 1000, 50 * MB);
        // The plan is 1024 MB with 100 MB stored as used, so before any service run the widget
        // shows only these: Used 100MB and Remaining 924MB (1024 − 100).
        GlobalConfig.getInstance(app).Set("free_traffic", String.valueOf(1024 * MB));
        GlobalConfig.getInstance(app).Set("this_month_used_traffic", String.valueOf(100 * MB));
        WLPolicyService.getInstance().setPolicy(1, 1024 * MB, 800 * MB);
        final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

        final int id = widgets.createWidget(TrafficPackageWidget.class, R.layout.traffic_package_widget_layout);
        View widget = widgets.getViewFor(id);
        assertEquals("[Used 100MB, Remaining 924MB, Total 1.0GB, Mobile data, Wi-Fi, 0.0B, 0.0B, 100MB, 0.0B]",
                Host.texts(widget).toString());

        runService(() -> Host.texts(widgets.getViewFor(id)).contains("Used 300MB"));
        widget = widgets.getViewFor(id);
        List<String> texts = Host.texts(widget);
        // The measured 300 MB of mobile traffic replaces the stored 100 MB rather than adding to
        // it: Remaining 724MB is 1024 − 300. The 50 MB fed with true shows as Wi-Fi.
        assertEquals("[Used 300MB, Remaining 724MB, Total 1.0GB, Mobile data, Wi-Fi, 300MB, 50.0MB, 300MB, 50.0MB]",
                texts.toString());
        BitmapDrawable plate = (BitmapDrawable) ((ImageView) widget.findViewById(R.id.traffic_plate)).getDrawable();
        assertEquals(150, plate.getBitmap().getWidth());
        int normal = app.getResources().getColor(R.color.widget_used_none_exceed_warn);
        // 300 MB is under the 800 MB passed to setPolicy, so the mobile figure keeps the normal
        // colour.
        assertEquals(normal, color(widget, R.id.widget_mobile));

        // Another 600 MB makes 900 MB, past 800 MB but inside 1024 MB, which gives the warning
        // colour.
        stats.use(10050, false, 1, now - 1000, 600 * MB);
        update(id);
        runService(() -> Host.texts(widgets.getViewFor(id)).contains("Used 900MB"));
        assertEquals(app.getResources().getColor(R.color.widget_exceed_warn), color(widgets.getViewFor(id), R.id.widget_mobile));

        // Another 300 MB makes 1200 MB, which is 176 MB past the 1024 MB plan. The text turns to
        // Exceeded and the monthly figure takes the used-all colour.
        stats.use(10050, false, 1, now - 1000, 300 * MB);
        update(id);
        runService(() -> Host.texts(widgets.getViewFor(id)).contains("Exceeded 176MB"));
        widget = widgets.getViewFor(id);
        assertEquals(app.getResources().getColor(R.color.widget_used_all), color(widget, R.id.widget_this_month_mobile_traffic));
        assertTrue(Host.texts(widget).contains("Exceeded 176MB"));
    }

    @Test
    public void bothWidgetsCopeWithNoPlanAndOneServiceRedrawsEach() throws Exception {
        // Only 5 MB of mobile traffic is fed, and no plan is set in GlobalConfig or
        // WLPolicyService.
        Host.device(IMSI, 0).use(10050, false, 1, System.currentTimeMillis() - 1000, 5 * MB);
        final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(TrafficWidget.class, R.layout.traffic_widget_layout);
        int packageId = widgets.createWidget(TrafficPackageWidget.class, R.layout.traffic_package_widget_layout);
        // both providers start the service at once: one service takes both starts
        WidgetTrafficService service = Robolectric.buildService(WidgetTrafficService.class).create().get();
        Intent started;
        // Each start gets its own rising startId on the one instance, and both widgets must be
        // redrawn before the await below succeeds.
        for (int startId = 1; (started = shadowOf(app).getNextStartedService()) != null; startId++) {
            service.onStartCommand(started, 0, startId);
        }
        Host.await(() -> Host.texts(widgets.getViewFor(id)).contains("Used 5.0MB")
                && Host.texts(widgets.getViewFor(packageId)).contains("5.0MB"));
        View widget = widgets.getViewFor(id);
        // With no plan, the plain widget shows just the used figure and hides its total view.
        assertEquals("[Used 5.0MB]", Host.texts(widget).toString());
        assertEquals(View.GONE, widget.findViewById(R.id.traffic_total).getVisibility());
        assertEquals(app.getResources().getColor(R.color.widget_used_none_exceed_warn),
                color(widgets.getViewFor(packageId), R.id.widget_mobile));
    }
}
