// Stand-in for the firewall app that monitor/LBEFirewall talks to, another program of the device.
// It keeps the per-uid rules it is sent (2 allow, 0 block; uid -1 stands for newly installed apps)
// for the process and answers getuidconfig with all of them, in the ordered broadcast's result
// extras. When a package is added (not replaced) it gives the new app the rule held for uid -1.
// A device has it installed; here the start and the tests register it with install().
package com.lbe.security.firewall2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.SparseArray;

public class FirewallReceiver extends BroadcastReceiver {
    static final String SET = "com.lbe.security.firewall2.setuidconfig";
    static final String GET = "com.lbe.security.firewall2.getuidconfig";

    /** uid to {mobile rule, wifi rule}. */
    private static final SparseArray<int[]> sRules = new SparseArray<int[]>();

    public static void install(Context context) {
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(GET);
        FirewallReceiver receiver = new FirewallReceiver();
        context.getApplicationContext().registerReceiver(receiver, filter);
        IntentFilter added = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        added.addDataScheme("package");
        context.getApplicationContext().registerReceiver(receiver, added);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            synchronized (sRules) {
                int[] newApps = sRules.get(-1);
                if (newApps != null && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    sRules.put(intent.getIntExtra(Intent.EXTRA_UID, -1), newApps.clone());
                }
            }
            return;
        }
        Bundle extras = getResultExtras(true);
        synchronized (sRules) {
            if (SET.equals(intent.getAction())) {
                int[] uids = extras.getIntArray("extra_uid_list");
                int[] mobile = extras.getIntArray("extra_mobilerule_list");
                int[] wifi = extras.getIntArray("extra_wifirule_list");
                for (int i = 0; uids != null && i < uids.length; i++) {
                    sRules.put(uids[i], new int[] { mobile[i], wifi[i] });
                }
            } else if (GET.equals(intent.getAction())) {
                int count = sRules.size();
                int[] uids = new int[count];
                int[] mobile = new int[count];
                int[] wifi = new int[count];
                for (int i = 0; i < count; i++) {
                    uids[i] = sRules.keyAt(i);
                    mobile[i] = sRules.valueAt(i)[0];
                    wifi[i] = sRules.valueAt(i)[1];
                }
                extras.putIntArray("extra_uid_list", uids);
                extras.putIntArray("extra_mobilerule_list", mobile);
                extras.putIntArray("extra_wifirule_list", wifi);
                setResultExtras(extras);
            }
        }
    }
}
