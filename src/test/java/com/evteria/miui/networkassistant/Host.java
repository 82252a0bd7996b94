/*
 * Robolectric helpers that stand in for the device. install wires up the firewall app and the
 * TrafficService binding; device sets up a SIM, a plan and the stats service; installApp adds
 * packages; and reset clears static state between tests. The find and texts helpers walk a view
 * tree, and await drives the main looper until a condition holds. Tests call install or device
 * first, then exercise the app, then call reset in teardown.
 */
package com.evteria.miui.networkassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evteria.miui.networkassistant.data.GlobalConfig;
import com.evteria.miui.networkassistant.monitor.TrafficService;
import com.lbe.security.firewall2.FirewallReceiver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.util.SparseArray;
import android.util.SparseIntArray;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.function.BooleanSupplier;

/**
 * What a device does for the app and Robolectric leaves out: the firewall app is installed, and
 * binding TrafficService reaches a created service.
 */
public final class Host {
    /** A China SIM's subscriber id. */
    public static final String IMSI = "460001234567890";
    /**
     * Bytes in one megabyte, for writing plan sizes.
     */
    public static final long MB = 1024L * 1024;

    private Host() {
    }

    /**
     * TrafficService is created directly and its binder is registered for its component, so a
     * bindService call delivers that binder to the app's connection.
     */
    public static Application install() {
        Application app = RuntimeEnvironment.getApplication();
        FirewallReceiver.install(app);
        Intent intent = new Intent(app, TrafficService.class);
        TrafficService service = Robolectric.buildService(TrafficService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TrafficService.class), service.onBind(intent));
        return app;
    }

    /** A SIM with subscriber id imsi, a plan of plan bytes (none when 0), and the stats service. */
    public static FakeNetStats device(String imsi, long plan) {
        Application app = RuntimeEnvironment.getApplication();
        // Set on the shadow TelephonyManager, so the app reads imsi as the subscriber id.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId(imsi);
        if (plan > 0) {
            // Stored in memory only, under imsi + "_free_traffic"; nothing is written to the
            // preferences file.
            GlobalConfig.getInstance(app).Set(imsi + "_free_traffic", String.valueOf(plan));
        }
        // A new stats fake is registered on every call.
        return FakeNetStats.install();
    }

    /** Installs an app with the INTERNET permission under uid, as the device's package manager has it. */
    public static void installApp(String packageName, String label, int uid) {
        // Built by hand with the uid, the label and a granted INTERNET request; the shadow package
        // manager then reports it like any installed app.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "2.1";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        info.requestedPermissions = new String[] { "android.permission.INTERNET" };
        info.requestedPermissionsFlags = new int[] { PackageInfo.REQUESTED_PERMISSION_GRANTED };
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * A device starts each run in a new process; Robolectric keeps one class loader for many
     * tests. Call after each test: clears the app's and the stand-ins' process-wide state (static
     * fields named sXxx), as a new process would have it.
     */
    public static void reset() throws Exception {
        // Resolved against the working directory, so tests must run from the directory that holds
        // target; if it is missing, the walk throws and the error is rethrown as an
        // AssertionError.
        Path classes = Paths.get("target", "classes");
        List<String> names = new ArrayList<String>();
        try (Stream<Path> files = Files.walk(classes)) {
            // Turns paths into class names: com/x/Y$Z.class gives com.x.Y$Z, so nested classes are
            // included.
            files.filter(f -> f.toString().endsWith(".class"))
                    .forEach(f -> names.add(classes.relativize(f).toString()
                            .replace(".class", "").replace('/', '.')));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        for (String name : names) {
            // Generated resource classes are skipped.
            if (name.contains(".R$") || name.endsWith(".R")) {
                continue;
            }
            for (Field field : Class.forName(name, false, Host.class.getClassLoader()).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Only static fields named s followed by an uppercase letter, such as sInstance,
                // are touched.
                if (!Modifier.isStatic(modifiers) || !field.getName().matches("s[A-Z].*")) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(null);
                // Non-final references become null, so singletons like GlobalConfig are rebuilt on
                // next use; non-final booleans become false, and other primitives are left as they
                // are. Final fields cannot be reassigned, so final collections, maps and sparse
                // arrays are emptied in place instead.
                if (!Modifier.isFinal(modifiers)) {
                    if (!field.getType().isPrimitive()) {
                        field.set(null, null);
                    } else if (field.getType() == boolean.class) {
                        field.setBoolean(null, false);
                    }
                } else if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (value instanceof SparseArray) {
                    ((SparseArray<?>) value).clear();
                } else if (value instanceof SparseIntArray) {
                    ((SparseIntArray) value).clear();
                }
            }
        }
    }

    /** The views of type under view, depth first. */
    public static <T extends View> List<T> findAll(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(view, type, found);
        return found;
    }

    /**
     * A matching view is taken and its children are not searched, so a matching group hides any
     * matches nested inside it.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** The first view of type under view, depth first, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Walks the whole tree even though only the first match is used.
        List<T> found = findAll(view, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The texts of the visible text views under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is GONE or INVISIBLE hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses count too; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Runs the main looper, 50 ms of its clock at a time, until condition holds (background work
     * included), for up to 5 s.
     */
    public static void await(BooleanSupplier condition) {
        // 100 rounds of 50 ms make the 5 s limit.
        for (int i = 0; i < 100; i++) {
            // The looper runs before the first check, so await(() -> true) advances the main
            // looper by one 50 ms step and then returns.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The real sleep gives background threads time to post their results before the
                // next round.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
