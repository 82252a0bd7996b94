/*
 * Reads SIM and network identity from TelephonyManager to classify the current carrier.
 * getOperator yields a numeric code that WLUtils.getCarrierTag turns into a tag, and
 * isChinaOperator checks the IMSI prefix.
 */
package com.evteria.miui.networkassistant.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class WLTelephonyUtils {
	public static String getActiveSubscriberId(final Context context) {
        final TelephonyManager tele = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns null when the telephony service is unavailable.
        return tele == null? null : tele.getSubscriberId();
    }
	
	// returns 1 for China Unicom, 2 for China Telecom, 0 otherwise
	public static int getOperator(Context context) {
		int operatorCode = 0;
		String operator = null;
		TelephonyManager telephonyManager = (TelephonyManager)context
			.getSystemService(Context.TELEPHONY_SERVICE);
		try{
			// Any CDMA phone returns 2 before the operator string is checked.
			if(TelephonyManager.PHONE_TYPE_CDMA==telephonyManager.getPhoneType()){
				return 2;
			}
			// An exception here is swallowed and leaves operator null, giving 0.
			operator = telephonyManager.getNetworkOperator();
		}catch(Exception e){
			
		}
		
		if(null != operator) {
			if("46001".equals(operator)) {
	            operatorCode = 1;
	        } else if("46003".equals(operator)|| "460003".equals(operator)) {
	            operatorCode = 2;
	        }
		}
		return operatorCode;
	}
	
    public static boolean isChinaOperator(Context context) {
        boolean isChinaSim = false;
        TelephonyManager manager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            String imsi = manager.getSubscriberId();
            // A null or empty IMSI counts as not matching.
            if (!TextUtils.isEmpty(imsi) && imsi.startsWith("460")) {
                isChinaSim = true;
            }
        }

        return isChinaSim;
    }
	
	private WLTelephonyUtils() {
        super();
    }
}
