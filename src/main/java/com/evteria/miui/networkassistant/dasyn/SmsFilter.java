/*
 * Base for SMS filters, holding a context and the SmsFilterCallback that subclasses report
 * messages to.
 */
package com.evteria.miui.networkassistant.dasyn;

import android.content.Context;

public abstract class SmsFilter {
    protected SmsFilterCallback callback;
    protected Context mContext;
    
    public SmsFilter(Context ctx, SmsFilterCallback callback){
        this.mContext = ctx;
        this.callback = callback;
    }
}
