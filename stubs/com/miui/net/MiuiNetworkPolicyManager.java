// Stand-in for the vendor framework's com.miui.net.MiuiNetworkPolicyManager. The host's policy
// service keeps nothing, so this keeps the network policies, the uid policies and the background
// restriction itself, for the whole process, as the platform's policy service does.
package com.miui.net;

import android.content.Context;
import android.net.NetworkPolicy;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

public class MiuiNetworkPolicyManager {
    /** Bit 0 of a uid policy: the app may not use background data. */
    private static final int POLICY_REJECT_METERED_BACKGROUND = 1;

    static final List<NetworkPolicy> sPolicies = new ArrayList<NetworkPolicy>();
    private static final SparseIntArray sUidPolicies = new SparseIntArray();
    private static boolean sRestrictBackground;

    final Context mContext;

    public MiuiNetworkPolicyManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public MiuiNetworkPolicyManager getPolicyService() {
        return this;
    }

    public void setRestrictBackground(boolean restrictBackground) {
        synchronized (sPolicies) {
            sRestrictBackground = restrictBackground;
        }
    }

    public boolean getRestrictBackground() {
        synchronized (sPolicies) {
            return sRestrictBackground;
        }
    }

    public void setAppRestrictBackground(int uid, boolean restrictBackground) {
        synchronized (sPolicies) {
            sUidPolicies.put(uid, restrictBackground ? POLICY_REJECT_METERED_BACKGROUND : 0);
        }
    }

    public int getAppRestrictBackground(int uid) {
        synchronized (sPolicies) {
            return sUidPolicies.get(uid, 0);
        }
    }
}
