/*
 * Hooks an SMS filter calls: message delivery, failure reporting, retry checks and the auto-adjust
 * flag.
 */
package com.evteria.miui.networkassistant.dasyn;

public interface SmsFilterCallback {
    boolean SmsReceived(String smsbody, String threadAddress);
    void adjustFail();

    boolean reAdjustAfterFail();

    void reAdjust();
    
    boolean autoAdjust();
}
