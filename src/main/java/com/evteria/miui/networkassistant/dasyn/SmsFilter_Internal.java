/*
 * Intercepts incoming SMS replies during a data-usage adjustment, passes their text to a
 * SmsFilterCallback, and then tears itself down. regist installs a receiver with the highest
 * priority. For each message, onReceive lets it through, swallows it, reports a failure, or hands
 * cleaned text to callback.SmsReceived, and it ends the plugin singleton's async step with
 * endAsyn_1_1. Teardown and retries go through a handler on the main looper: code 100001
 * unregisters the plugin callback and the receiver, and code 100002 asks the callback to adjust
 * again.
 */
package com.evteria.miui.networkassistant.dasyn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import cn.com.wali.zft.ZftPluginCallBack;
import cn.com.wali.zft.plugin;

import com.evteria.miui.networkassistant.logging.Log;
import com.evteria.miui.networkassistant.ui.WLNotificationManager;

public final class SmsFilter_Internal extends SmsFilter {
    private ZftPluginCallBack	pluginCallback;
    private SmsReceiver smsrecv;
    private UnloadHandler handler;
    private DAsynAlarmEntry.AdjustStatus mAdjustStatus;

    public SmsFilter_Internal(final Context context, SmsFilterCallback callback, ZftPluginCallBack pluginCallback,
                              DAsynAlarmEntry.AdjustStatus adjustStatus) {
        super(context, callback);
        // Messages posted here run later on the main looper, after onReceive has returned, so
        // teardown and re-adjust happen outside the broadcast callback.
        handler = new UnloadHandler(context.getMainLooper());
        this.pluginCallback = pluginCallback;
        mAdjustStatus = adjustStatus;
    }    

    public void regist(){
        smsrecv = new SmsReceiver();
        IntentFilter iff = new IntentFilter();
        iff.addAction("android.provider.Telephony.SMS_RECEIVED");
        // Maximum priority puts this receiver first in the ordered SMS broadcast, which is what
        // lets abortBroadcast in onReceive hide a message from receivers after it.
        iff.setPriority(Integer.MAX_VALUE);
        iff.addCategory(Intent.CATEGORY_DEFAULT);
        // Only senders holding BROADCAST_SMS can deliver to this receiver.
        mContext.getApplicationContext().registerReceiver(smsrecv, iff, "android.permission.BROADCAST_SMS", null);
    }

    public void unregist(){
        try {
            if(null != smsrecv){
            	mContext.getApplicationContext().unregisterReceiver(smsrecv);
                smsrecv = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With handler cleared, onReceive skips every later post, so no further teardown or
        // re-adjust is scheduled from it; messages already queued are not removed here.
        handler = null;
    }

    public void reAdjust(){
        callback.reAdjust();
    }

    class SmsReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {

            // Any failure lands in the empty catch and the SMS flows on untouched. This includes a
            // null array from getMessagesFromIntent or an empty pdus array, where msg[0] throws.
            try {
                SmsMessage[] msg	= getMessagesFromIntent(intent);
                String sendersNumber;
                String smsContent;
                // A multipart SMS arrives as several PDUs; their bodies are joined in order and
                // the sender is taken from the first part.
                if (1 == msg.length)
                {
                    sendersNumber	= msg[0].getDisplayOriginatingAddress();
                    smsContent		= msg[0].getDisplayMessageBody();
                }
                else
                {
                    sendersNumber	= msg[0].getDisplayOriginatingAddress();
                    StringBuilder buff	= new StringBuilder();
                    for (int i=0; i<msg.length; i++)
                    {
                        buff.append(msg[i].getDisplayMessageBody());			
                    }
                    smsContent		= buff.toString();
                }
                if(TextUtils.isEmpty(smsContent) || TextUtils.isEmpty(sendersNumber)){
                	return;
                }
                Log.d("number=" + sendersNumber);
                Log.d("content length=" + smsContent.length());

                //check if plugin finish
                if(plugin.getInstance().isAsynFinished()==0){
                    // When the plugin reports isAsynFinished() as 0, the message is neither parsed
                    // nor blocked: the async step is ended and teardown is scheduled two seconds
                    // later.
                    plugin.getInstance().endAsyn_1_1();	
                    if(null != handler){
                        handler.sendEmptyMessageDelayed(100001, 2000);
                    }
                    return;
                }
                // The message passes through untouched when the plugin says this sender need not
                // be blocked, or when the body holds a verification-code, check-code,
                // identification-code, recharge-password or F-code keyword.
                if(plugin.getInstance().smsNeedBlock(sendersNumber)==0 || 
                        smsContent.indexOf("验证码") >= 0 ||
                        smsContent.indexOf("校验码") >= 0 ||
                        smsContent.indexOf("识别码") >= 0 ||
                        smsContent.indexOf("充值密码") >= 0 ||
                        smsContent.indexOf("F码") >= 0){
                    return;
                }
                // From here on the SMS is consumed: aborting the ordered broadcast keeps
                // lower-priority receivers from seeing it.
                abortBroadcast();
                // Billing-in-progress or standard-fee notices count as a failed adjustment. The
                // user is notified only when the callback is not in auto-adjust mode, and teardown
                // waits four seconds instead of two.
                if(isSpecialSms(smsContent)){
                    Log.d( "test" ,"get it service unavailable or standard fee");
                    plugin.getInstance().endAsyn_1_1();
                    callback.adjustFail();
                    if(!callback.autoAdjust()){
                        WLNotificationManager.showUnavailableService(context, smsContent);
                    }
                    if(null != handler){
                        handler.sendEmptyMessageDelayed(100001, 4000);
                    }
                    return;
                }                

                // The callback parses the normalized text. True means the adjustment succeeded, so
                // the async step ends, teardown is scheduled and the adjust status is refreshed.
                if (callback.SmsReceived(preProcessContent(smsContent), sendersNumber)) {
                    plugin.getInstance().endAsyn_1_1();	
                    if(null != handler){
                        handler.sendEmptyMessageDelayed(100001, 2000);
                    }
                    if(mAdjustStatus != null){
                        mAdjustStatus.updateAdjustStatus();
                    }
                } else {
                    // After a parse failure, the outcome is acted on only if the plugin reports 0
                    // at this point; reAdjustAfterFail then picks either an immediate retry via
                    // 100002 or the usual teardown with a status refresh.
                    if (plugin.getInstance().isAsynFinished()==0){
                        plugin.getInstance().endAsyn_1_1();	
                        if(callback.reAdjustAfterFail()){
                            if(null != handler){
                                handler.sendEmptyMessage(100002);
                            }
                        }else{
                            if(null != handler){
                                handler.sendEmptyMessageDelayed(100001, 2000);
                            }
                            if(mAdjustStatus != null){
                                mAdjustStatus.updateAdjustStatus();
                            }
                        }
                    }
                }

            } catch (Exception e) {}
        }

        /**
         * Matches the two carrier notices (billing in progress, GPRS charged at the standard rate)
         * by plain substring search.
         */
        protected boolean isSpecialSms(String smsContent) {
            if( smsContent.contains("系统正在出账") || 
                    smsContent.contains("您当前的GPRS功能是按标准资费计费")){
                return true;
            }
            return false;
        }        
    }


    private class UnloadHandler extends Handler{

        public UnloadHandler(Looper looper) {
            super(looper);

        }

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
            case 100001:
                plugin.getInstance().unregistCallBack(pluginCallback);
                unregist();
                break;
            case 100002:
                reAdjust();
                break;
            default:
                break;
            }
        }

    }

    private static SmsMessage[] getMessagesFromIntent(Intent intent){
        SmsMessage	retMsgs[] 	= null;
        Bundle 		bundle 		= intent.getExtras();
        try{
            // The SMS_RECEIVED extras hold one raw PDU byte array per message part. A missing
            // bundle makes this throw, so the method returns null. A failing createFromPdu leaves
            // a partly filled array.
            Object[] pdus	= (Object[]) bundle.get("pdus");
            retMsgs		= new SmsMessage[pdus.length]; 
            for(int n=0; n < pdus.length; n++) { 
                byte[] byteData = (byte[]) pdus[n]; 
                retMsgs[n] = SmsMessage.createFromPdu(byteData); 
            } 
        } 
        catch(Exception e) {
            Log.e("SMS_getMessagesFromIntent" , "fail", e);
        } 
        return retMsgs; 
    }

    /**
     * Normalizes carrier text before parsing. Full-width commas become ASCII commas, and a
     * quota/used/remaining phrase and a fixed 3G notice are removed. A traffic label with a
     * bracketed size, such as (20MB), is reduced to its unit, MB. processSyntactic runs last. Null
     * or empty input is returned as is.
     */
    public static String preProcessContent(String smsContent){
        if(!TextUtils.isEmpty(smsContent)){
            smsContent = smsContent.replace('，', ',').
                    replaceAll("M值[0-9]*M,已使用[0-9]*M,剩余[0-9]*M", "").
                    replaceAll("流量\\([0-9]*MB\\)", "MB").
                    replaceAll("流量\\([0-9]*KB\\)", "KB").
                    replaceAll("流量\\([0-9]*GB\\)", "GB").
                    replaceAll("您现在正在使用3G数据流量", "");
            smsContent = processSyntactic(smsContent);
        }
        return smsContent;
    }

    /**
     * 对文本进行语法分析，如果文本中出现未知的"流量/"，尝试通过语法分析识别
     * @param text 待处理的文本
     * @return 处理后的结果
     */
        public static String processSyntactic(String text){
		// Finds the first used-amount keyword; text without it, or without a '/' somewhere after
		// it, is returned unchanged.
		int keywordLoc = text.indexOf("已经使用");
		int textLen = text.length();
		if (-1 == keywordLoc) {
			return text;
		}
		int usedWordPos = text.indexOf("/", keywordLoc + 1);
		if (-1 == usedWordPos) {
			return text;
		}
		
		// The segment to rewrite ends at the earliest ',' or ';' after the keyword, or at a '.'
		// that is not a decimal point. Integer.MAX_VALUE marks "not found" so the min comparisons
		// pick a real position.
		int remainNumEnd = text.indexOf(",", keywordLoc + 1);
		if (-1 == remainNumEnd) {
			remainNumEnd = Integer.MAX_VALUE;
		}
		int remainNumEnd2 = text.indexOf(";", keywordLoc + 1);
		if (-1 == remainNumEnd2) {
			remainNumEnd2 = Integer.MAX_VALUE;
		}
		if (remainNumEnd > remainNumEnd2) {
			remainNumEnd = remainNumEnd2;
		}
		int remainNumEnd3 = text.indexOf(".", keywordLoc + 1);
		// Skips dots that are followed by a digit and lie before the current end, so 1.5 is not
		// taken as a sentence end. The loop stops at the first dot that fails this test, and a dot
		// at index textLen-2 or later also stops it.
		while (true) {
			if (-1 == remainNumEnd3 || !(remainNumEnd3 + 1 < textLen - 1) || !Character.isDigit(text.charAt(remainNumEnd3 + 1)) || !(remainNumEnd3 < remainNumEnd)) {
				break;
			}
			remainNumEnd3 = text.indexOf(".", remainNumEnd3 + 1);
		}
		if (-1 == remainNumEnd3) {
			remainNumEnd3 = Integer.MAX_VALUE;
		}
		if (remainNumEnd > remainNumEnd3) {
			remainNumEnd = remainNumEnd3;
		}
		// Example: for 已经使用10MB/剩余20MB,x the keyword is at 0, '/' at 8 and ',' at 15. Chars 0..14
		// become 已经使用10MB已经使用剩余20MB, and ,x is appended unchanged.
		remainNumEnd = Math.min(remainNumEnd, textLen);
		// Rewriting happens only when the '/' lies inside the segment; a separator before the '/'
		// leaves the text as it was.
		if (remainNumEnd > usedWordPos) {
			String subStr = text.substring(keywordLoc, remainNumEnd);
			if (!TextUtils.isEmpty(subStr)) {
				final StringBuilder sb = new StringBuilder(text.length() + 128);
				sb.append(text.substring(0, keywordLoc));
				sb.append(subStr.replaceAll("/", "已经使用"));
				if (remainNumEnd != textLen) {
					sb.append(text.substring(remainNumEnd, textLen));
				}
				return sb.toString();
			}
		}
		return text;
    }

}
