// Stand-in for the vendor yellow-page SIM helpers, read from the framework TelephonyManager. This
// host has one SIM slot, so the slot index is not used.
package miui.provider.yellowpage.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class Sim {
    public static String getSimOpCode(Context context, int slot) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? "" : tm.getSimOperator();
    }

    /** The framework does not know a SIM's area code. */
    public static String getSimAreaCode(Context context, int slot) {
        return null;
    }
}
