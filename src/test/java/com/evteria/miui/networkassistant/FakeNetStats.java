/*
 * Implements the network-stats binder service as a dynamic proxy: install registers it under
 * "netstats", openSession returns a second proxy on the same handler, and every call on either is
 * dispatched by method name in invoke. Summaries and histories are built on the spot from the uses
 * recorded with use, so uses added after one query show up in the next.
 */
package com.evteria.miui.networkassistant;

import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;
import android.os.IInterface;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowServiceManager;

/**
 * The platform's network-stats service, as the device would have it: answers the session queries
 * from the uses a test records (uid, network, foreground or background set, time, bytes).
 */
public final class FakeNetStats implements InvocationHandler {
    private static final class Use {
        int uid;
        boolean wifi;
        int set;
        long time;
        long bytes;
    }

    /**
     * All recorded uses, read on each query under the object's lock.
     */
    private final List<Use> mUses = new ArrayList<Use>();
    private boolean mFailNext;

    public static FakeNetStats install() {
        FakeNetStats stats = new FakeNetStats();
        ShadowServiceManager.addBinderService("netstats", INetworkStatsService.class,
                (IInterface) stats.proxy(INetworkStatsService.class));
        return stats;
    }

    /** Records bytes (received) used by uid at time, in the foreground (set 1) or not (set 0). */
    public synchronized FakeNetStats use(int uid, boolean wifi, int set, long time, long bytes) {
        Use use = new Use();
        use.uid = uid;
        use.wifi = wifi;
        use.set = set;
        use.time = time;
        use.bytes = bytes;
        mUses.add(use);
        return this;
    }

    /** The next read of a network's summary fails, as the platform's does while its files are busy. */
    public synchronized FakeNetStats failNextSummary() {
        mFailNext = true;
        return this;
    }

    private Object proxy(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, this);
    }

    private static boolean matches(Use use, NetworkTemplate template) {
        // Wi-Fi uses match only Wi-Fi templates; all other uses match any non-Wi-Fi template, such
        // as a mobile one.
        return use.wifi == (template.getMatchRule() == NetworkTemplate.MATCH_WIFI);
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        // Checked before dispatch so that only one getSummaryForNetwork call throws; the flag is
        // cleared, so the next read succeeds.
        if (mFailNext && method.getName().equals("getSummaryForNetwork")) {
            mFailNext = false;
            throw new IllegalStateException("problem reading network stats");
        }
        switch (method.getName()) {
            case "openSession":
                // Session calls reach this same handler, so they see the same uses.
                return proxy(INetworkStatsSession.class);
            case "getSummaryForNetwork":
            case "getSummaryForAllUid": {
                NetworkTemplate template = (NetworkTemplate) args[0];
                NetworkStats stats = new NetworkStats(0, 8);
                for (Use use : mUses) {
                    // The window is half-open: with start 0 and end 100, a use at 99 counts and
                    // one at 100 does not.
                    if (matches(use, template) && use.time >= (Long) args[1] && use.time < (Long) args[2]) {
                        // Each use becomes its own row with its received bytes, one packet and
                        // nothing sent; two uses by one uid give two rows.
                        stats = stats.insertEntry(null, use.uid, use.set, 0, use.bytes, 1, 0, 0, 0);
                    }
                }
                return stats;
            }
            case "getHistoryForUid": {
                NetworkTemplate template = (NetworkTemplate) args[0];
                // Buckets of 1000 ms; unlike the summaries, the history is not limited by time.
                NetworkStatsHistory history = new NetworkStatsHistory(1000L);
                for (Use use : mUses) {
                    int set = (Integer) args[2];
                    // A set of -1 takes both foreground and background uses.
                    if (matches(use, template) && use.uid == (Integer) args[1] && (set == -1 || set == use.set)) {
                        // Each use is recorded over a 1 ms span at its own time, with received
                        // bytes only.
                        history.recordData(use.time, use.time + 1, use.bytes, 0);
                    }
                }
                return history;
            }
            case "hashCode":
                // Identity-based hashCode and equals let the proxy be compared and kept in hash
                // maps like any other object.
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            default:
                // Every other call returns null.
                return null;
        }
    }
}
