/*
 * Calls platform methods by reflection and substitutes a fixed value when the lookup or call
 * fails, printing the stack trace. Callers get 0 for the user ID, -1 for the ERI icon index and
 * mode, and the given default for a system property.
 */
package com.evteria.miui.networkassistant.utils;

import android.telephony.ServiceState;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WLReflectUtils {
	public static final int getUserId(int uid) {
		int userId = 0;
    	try {
    		 Class<?> clazz = Class.forName("android.os.UserHandle");
    		 Method getUserId = clazz.getMethod("getUserId", int.class);
    		 getUserId.setAccessible(true);
    		 // UserHandle.getUserId is static, hence the null receiver.
    		 userId = (Integer) getUserId.invoke(null, uid);
    	} catch(ClassNotFoundException e) {
    		e.printStackTrace();
    	} catch(NoSuchMethodException e) {
    		e.printStackTrace();
    	} catch(IllegalArgumentException e) {
    		e.printStackTrace();
    	} catch(IllegalAccessException e) {
    		e.printStackTrace();
    	} catch(InvocationTargetException e) {
    		e.printStackTrace();
    	}
    	return userId;
	}

	public static int getCdmaEriIconIndex(ServiceState serviceState) {
		int index = -1;
		try {
			// The method is looked up on the runtime class of the passed object, so inherited
			// public methods are found too.
			Method method = serviceState.getClass().getMethod("getCdmaEriIconIndex");
			index = (Integer) method.invoke(serviceState);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return index;
	}

	public static int getCdmaEriIconMode(ServiceState serviceState) {
		int mode = -1;
		try {
			Method method = serviceState.getClass().getMethod("getCdmaEriIconMode");
			mode = (Integer) method.invoke(serviceState);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mode;
	}

    public static boolean getPropertiesBoolean(String key, boolean defaultValue) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("getBoolean", String.class, boolean.class);
            // The platform parses the property; any failure, including a missing class, falls back
            // to defaultValue below.
            return (Boolean) method.invoke(null, key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }
	
	private WLReflectUtils() {
		super();
	}
}
