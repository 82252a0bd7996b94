/*
 * Robolectric tests of what the app does at boot and when a SIM becomes ready. They cover the
 * daily correction alarm and the monitor service at boot, the first-run settings prompt for a new
 * SIM, and the wait for device provisioning. Each test sets up the SIM through Host.device, sends
 * the broadcast the system would send, drives the looper with Host.await, and checks alarms,
 * started services, notifications and GlobalConfig. Static state is cleared after each test so
 * singletons start fresh.
 */
package com.evteria.miui.networkassistant.asyn;

import static com.evteria.miui.networkassistant.Host.IMSI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import com.evteria.miui.networkassistant.Host;
import com.evteria.miui.networkassistant.data.GlobalConfig;
import com.evteria.miui.networkassistant.monitor.WLPolicyService;
import com.evteria.miui.networkassistant.ui.NotifyTrafficSettings;
import com.miui.networkassistant.monitor.control.NetworkControlService;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BootAndSimTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // Without this, singletons such as GlobalConfig's instance would carry values from one
        // test into the next.
        Host.reset();
    }

    /**
     * Looks up the settings prompt by its fixed notification id; null when it is not showing.
     */
    private Notification settingsNotification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3294568);
    }

    @Test
    public void bootSetsTheDailyCorrectionAlarmAndStartsTheMonitor() throws Exception {
        Host.device(IMSI, 0);
        GlobalConfig config = GlobalConfig.getInstance(app);
        // A full carrier selection plus the automatic-adjust and running-app monitor switches, all
        // set in memory before the boot broadcast.
        config.Set(IMSI + "_prov_id", "11");
        config.Set(IMSI + "_city_id", "1102");
        config.Set(IMSI + "_carrier_TAG", "CMCC");
        config.Set(IMSI + "_brand_id", "MZONE");
        config.Set("auto_adjust", "true");
        config.Set("monitor_running_app", "true");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The condition is already true, so this runs the looper for one 50 ms step to handle the
        // broadcast.
        Host.await(() -> true);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The alarm's pending intent carries the action that GlobalReceiver listens for.
        assertEquals("action_auto_asyn_alarm",
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getAction());
        assertEquals(NetworkControlService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aNewSimIsKeptAndAskedForItsPlanThenItsCarrier() throws Exception {
        Host.device(IMSI, 0);
        // Marks the device as provisioned, so the SIM check does not wait for setup.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        Intent loaded = new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED");
        app.sendBroadcast(loaded);
        // Two seconds of looper time pass and the SIM is still not cached, so the check happens
        // later than that.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(GlobalConfig.getInstance(app).Get("cache_imsi"));
        Host.await(() -> settingsNotification() != null);
        assertEquals(IMSI, GlobalConfig.getInstance(app).Get("cache_imsi"));
        // Cycle day 1 is expected for a new SIM.
        assertEquals(1, WLPolicyService.getInstance().getCycleDay());
        Intent open = shadowOf(settingsNotification().contentIntent).getSavedIntent();
        assertEquals(NotifyTrafficSettings.class.getName(), open.getComponent().getClassName());
        // The extra is false: a SIM without a plan is asked for its plan first, not its carrier.
        assertEquals(false, open.getBooleanExtra("com.evteria.miui.networkassistant.ui.carrier", true));
        // The app's log file in its files directory must show that the prompt was raised.
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "log").toPath()), "UTF-8");
        assertTrue(log, log.contains("[DEBUG]-[imsiChange] pop notify traffic"));

        // with a plan set, the same SIM is asked for its carrier once
        app.getSystemService(NotificationManager.class).cancelAll();
        GlobalConfig.getInstance(app).Set(IMSI + "_free_traffic", "1073741824");
        app.sendBroadcast(loaded);
        Host.await(() -> settingsNotification() != null);
        assertEquals(true, shadowOf(settingsNotification().contentIntent).getSavedIntent()
                .getBooleanExtra("com.evteria.miui.networkassistant.ui.carrier", false));
        // The carrier prompt is remembered per SIM under cache_carrier_imsi.
        assertEquals(IMSI, GlobalConfig.getInstance(app).Get("cache_carrier_imsi"));
    }

    @Test
    public void beforeProvisioningTheCheckWaitsForIt() throws Exception {
        Host.device(IMSI, 0);
        // DEVICE_PROVISIONED is not set here, so the app defers the check.
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED"));
        Host.await(() -> true);
        Intent started = shadowOf(app).getNextStartedService();
        // The deferral goes through a started DeviceProvisionvedService.
        assertEquals(DeviceProvisionvedService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the test creates the service and
        // delivers the start command.
        Robolectric.buildService(DeviceProvisionvedService.class, started).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // Ten seconds of looper time pass with no prompt while the device is unprovisioned.
        assertNull(settingsNotification());
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        // Setting the flag alone lets the waiting service carry on, and the prompt then appears.
        Host.await(() -> settingsNotification() != null);
        assertNotNull(GlobalConfig.getInstance(app).Get("cache_imsi"));
    }
}
