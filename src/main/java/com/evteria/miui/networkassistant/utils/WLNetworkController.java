/*
 * Tracks the phone's latest signal strength and service state through a telephony listener and
 * answers whether the device is roaming. init builds the single instance and registers the
 * listener; getInstance returns null until init runs. isRoaming takes the CDMA path only once a
 * non-GSM signal strength has been reported, and then reads the reflected ERI icon values from the
 * stored service state; otherwise it asks TelephonyManager.
 */
package com.evteria.miui.networkassistant.utils;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public class WLNetworkController {
	private static WLNetworkController sNetworkController;
    private TelephonyManager mPhone;
	/**
	 * Stays out of service until a service-state callback arrives while the combined-signal
	 * property reads true, which is also its value when unreadable.
	 */
	private int mDataServiceState = ServiceState.STATE_OUT_OF_SERVICE;
	private SignalStrength mSignalStrength;
	private ServiceState mServiceState;
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        	mSignalStrength = signalStrength;
        }

        @Override
        public void onServiceStateChanged(ServiceState state) {
            mServiceState = state;
            if (WLReflectUtils.getPropertiesBoolean("ro.config.combined_signal", true)) {
                mDataServiceState = mServiceState.getState();
            }
        }
    };

    private WLNetworkController(Context context) {
		mPhone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);		
        mPhone.listen(mPhoneStateListener,
                PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                | PhoneStateListener.LISTEN_SERVICE_STATE);
	}
    
    public static void init(Context context) {
    	sNetworkController = new WLNetworkController(context);
    }
    
    public static WLNetworkController getInstance() {
    	return sNetworkController;
    }
    
    public boolean isRoaming() {
    	boolean isRoaming;
		if (isCdma()) {
			isRoaming = isCdmaEri();
		} else {
			isRoaming = mPhone.isNetworkRoaming();
		}
		return isRoaming;
    }
    
    private boolean isCdmaEri() {
        if (mServiceState != null && (hasService() || mDataServiceState == ServiceState.STATE_IN_SERVICE)) {
            // Reflection failure yields -1 for both values, so the index passes the check but the
            // mode test fails and the result is false.
            int iconIndex = WLReflectUtils.getCdmaEriIconIndex(mServiceState);
            // icon index 1 means the roaming indicator is off
            if (iconIndex != 1) {
                int iconMode = WLReflectUtils.getCdmaEriIconMode(mServiceState);
                // icon mode 0 is normal, 1 is flashing
                return iconMode == 0 || iconMode == 1;
            }
        }
		return false;
    }
    
    private boolean isCdma() {
        return (mSignalStrength != null) && !mSignalStrength.isGsm();
    }
    
    private boolean hasService() {
    	boolean hasService;
        if (mServiceState != null) {
            // Any state other than out of service or powered off, such as emergency only, counts
            // as having service.
            switch (mServiceState.getState()) {
                case ServiceState.STATE_OUT_OF_SERVICE:
                case ServiceState.STATE_POWER_OFF: {
                	hasService = false;
                	break;
                }
                default: {
                	hasService = true;
                	break;
                }
            }
        } else {
        	hasService = false;
        }
        return hasService;
    }
}
