/*
 * Reads the mobile network policy for the active subscriber once, during construction, and exposes
 * only its byte limit. The constructor loads the stored policies, then configMobile fetches the
 * policy for the all-mobile template and drops both the editor and the manager, so configMobile
 * cannot run a second time.
 */
package com.evteria.miui.networkassistant.monitor;

import android.content.Context;
import android.net.NetworkPolicy;
import android.net.NetworkTemplate;

import com.miui.net.MiuiNetworkPolicyManager;
import com.miui.net.NetworkPolicyEditor;
import com.evteria.miui.networkassistant.utils.WLTelephonyUtils;

public class WLJellyBeanPolicyService {
    
    private MiuiNetworkPolicyManager mPolicyService;

    private NetworkPolicyEditor mPolicyEditor;

    private NetworkPolicy mMobilePolicy ;

    public long getLimitBytes() {
        // Returns 0 when no policy exists for the subscriber.
        return (mMobilePolicy != null) ? mMobilePolicy.limitBytes : 0L;
    }
    
    private void configMobile(Context context) {
        final NetworkTemplate mobile = NetworkTemplate
                .buildTemplateMobileAll(WLTelephonyUtils.getActiveSubscriberId(context.getApplicationContext()));
        mMobilePolicy = mPolicyEditor.getPolicy(mobile);
        mPolicyEditor = null;
        mPolicyService = null;
    }

    public WLJellyBeanPolicyService(Context context) {
        mPolicyService = new MiuiNetworkPolicyManager(context);
        mPolicyEditor = new NetworkPolicyEditor(mPolicyService.getPolicyService());
        mPolicyEditor.read();

        configMobile(context);
    }
}
