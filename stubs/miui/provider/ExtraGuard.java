// Stand-in for the vendor's guard provider, a host program that is not rebuilt here. It offers no
// catalogues and no SMS instructions, so MiuiTrafficCorrection falls back to the plugin engine.
package miui.provider;

import android.content.Context;

import java.util.Map;

public class ExtraGuard {
    public static Map<Integer, String> getAllProvinces(Context context) {
        return null;
    }

    public static Map<Integer, String> getCities(Context context, int provinceId) {
        return null;
    }

    public static Map<String, String> getOperators(Context context) {
        return null;
    }

    public static Map<String, String> getBrands(Context context, String operatorId) {
        return null;
    }

    public static boolean updateSMSTemplate(Context context, String provinceId, String cityId,
            String operatorId, String brandId) {
        return false;
    }

    public static boolean saveTrafficCorrectionConfig(Context context, String provinceId, String cityId,
            String operatorId, String brandId) {
        return false;
    }

    public static Map<String, String> getSMSInstructons(Context context) {
        return null;
    }

    public static Long[] getTrafficCorrectionResult(Context context, String sender, String sms) {
        return null;
    }
}
