/*
 * Reads the three custom adjustment values for one SIM from CustomAdjustConfig: sender port,
 * command and receiver port. Each key is the IMSI plus a suffix, so IMSI abc gives
 * abc_adjust_sender. An empty IMSI gives three empty strings; otherwise CustomAdjustConfig.init
 * must have run first. isValid holds only if all three values are non-empty.
 */
package com.evteria.miui.networkassistant.data;

import android.text.TextUtils;

public class CustomAdjustSettings {
    
    private final String mSenderPort;
    private final String mSenderCommand;
    private final String mReceiverPort;
    
    public CustomAdjustSettings(String imsi) {
        if (!TextUtils.isEmpty(imsi)) {
            CustomAdjustConfig customAdjustConfig = CustomAdjustConfig.getInstance();
            StringBuilder sb = new StringBuilder(64);
            sb.append(imsi).append('_').append("adjust_sender");
            mSenderPort = customAdjustConfig.Get(sb.toString());
            sb.delete(0, sb.length());
            sb.append(imsi).append('_').append("adjust_command");
            mSenderCommand = customAdjustConfig.Get(sb.toString());
            sb.delete(0, sb.length());
            sb.append(imsi).append('_').append("adjust_receiver");
            mReceiverPort = customAdjustConfig.Get(sb.toString());
            
        } else {
            mSenderPort = "";
            mSenderCommand = "";
            mReceiverPort = "";
        }
    }
    
    public String senderPort() {
        return mSenderPort;
    }
    
    public String senderCommand() {
        return mSenderCommand;
    }
    
    public String receiverPort() {
        return mReceiverPort;
    }
    
    public boolean isValid() {
        return (!TextUtils.isEmpty(mSenderPort) && !TextUtils.isEmpty(mSenderCommand) && !TextUtils
                .isEmpty(mReceiverPort));
    }

}
