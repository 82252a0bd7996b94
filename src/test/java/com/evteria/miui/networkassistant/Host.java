package com.evteria.miui.networkassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.evteria.miui.networkassistant.monitor.TrafficService;
import com.lbe.security.firewall2.FirewallReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What a device does for the app and Robolectric leaves out: the firewall app is installed, and
 * binding TrafficService reaches a created service.
 */
public final class Host {
    private Host() {
    }

    public static Application install() {
        Application app = RuntimeEnvironment.getApplication();
        FirewallReceiver.install(app);
        Intent intent = new Intent(app, TrafficService.class);
        TrafficService service = Robolectric.buildService(TrafficService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TrafficService.class), service.onBind(intent));
        return app;
    }
}
