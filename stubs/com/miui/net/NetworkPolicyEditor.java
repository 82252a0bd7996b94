// Stand-in for the vendor framework's com.miui.net.NetworkPolicyEditor: reads and changes the
// policies that MiuiNetworkPolicyManager keeps. Like the platform, there is always a policy for
// the active mobile network (cycle starting today, warning at 2 GB, no limit).
package com.miui.net;

import android.content.Context;
import android.net.NetworkPolicy;
import android.net.NetworkTemplate;
import android.telephony.TelephonyManager;

import java.time.ZoneId;
import java.util.Calendar;

/**
 * Reads and edits policies in MiuiNetworkPolicyManager's process-wide list, locked on that list;
 * read() and every setter go through getOrCreatePolicy, which adds a policy for an unknown
 * template (cycle day today, 2 GB warning, no limit), so setters never meet a missing policy.
 */
public class NetworkPolicyEditor {
    private static final long DEFAULT_WARNING_BYTES = 2L * 1024 * 1024 * 1024;

    private final MiuiNetworkPolicyManager mPolicyService;

    public NetworkPolicyEditor(MiuiNetworkPolicyManager policyService) {
        mPolicyService = policyService;
    }

    public void read() {
        TelephonyManager tm = (TelephonyManager) mPolicyService.mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        String subscriberId = tm == null ? null : tm.getSubscriberId();
        if (subscriberId != null) {
            getOrCreatePolicy(NetworkTemplate.buildTemplateMobileAll(subscriberId));
        }
    }

    public NetworkPolicy getPolicy(NetworkTemplate template) {
        synchronized (MiuiNetworkPolicyManager.sPolicies) {
            for (NetworkPolicy policy : MiuiNetworkPolicyManager.sPolicies) {
                if (policy.template.equals(template)) {
                    return policy;
                }
            }
            return null;
        }
    }

    public NetworkPolicy getOrCreatePolicy(NetworkTemplate template) {
        synchronized (MiuiNetworkPolicyManager.sPolicies) {
            NetworkPolicy policy = getPolicy(template);
            if (policy == null) {
                int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                policy = new NetworkPolicy(template, NetworkPolicy.buildRule(today, ZoneId.systemDefault()),
                        DEFAULT_WARNING_BYTES, NetworkPolicy.LIMIT_DISABLED, NetworkPolicy.SNOOZE_NEVER,
                        NetworkPolicy.SNOOZE_NEVER, true, true);
                MiuiNetworkPolicyManager.sPolicies.add(policy);
            }
            return policy;
        }
    }

    public void setPolicyWarningBytes(NetworkTemplate template, long warningBytes) {
        getOrCreatePolicy(template).warningBytes = warningBytes;
    }

    public void setPolicyCycleDay(NetworkTemplate template, int cycleDay) {
        getOrCreatePolicy(template).cycleRule = NetworkPolicy.buildRule(cycleDay, ZoneId.systemDefault());
    }

    public void setPolicy(NetworkTemplate template, int cycleDay, long limitBytes, long warningBytes) {
        NetworkPolicy policy = getOrCreatePolicy(template);
        policy.cycleRule = NetworkPolicy.buildRule(cycleDay, ZoneId.systemDefault());
        policy.limitBytes = limitBytes;
        policy.warningBytes = warningBytes;
    }
}
