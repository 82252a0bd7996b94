/*
 * Maps a numeric engine id to a traffic correction engine: 0 gives the Wali engine, 1 the Tencent
 * engine and 2 the Miui engine that combines both, which is what the one-argument overload asks
 * for.
 */
package com.miui.networkassistant.traffic;

import android.content.Context;

import com.miui.networkassistant.traffic.impl.MiuiTrafficCorrection;
import com.miui.networkassistant.traffic.impl.TencentTrafficCorrection;
import com.miui.networkassistant.traffic.impl.WaliTrafficCorrection;

public class TrafficControlManager {

    public static ITrafficCorrection getTrafficCorrectionInstance(Context context) {
        // 默认是小米的引擎
        return getTrafficCorrectionInstance(2, context);
    }

    public static ITrafficCorrection getTrafficCorrectionInstance(int engineId, Context context) {

        // Any id other than 0, 1 or 2 matches no case, so the caller gets null back.
        ITrafficCorrection correctionTools = null;
        switch (engineId) {
            case 0:
                correctionTools = WaliTrafficCorrection.getInstance(context);
                break;

            case 1:
                correctionTools = TencentTrafficCorrection.getInstance(context);
                break;

            case 2:
                correctionTools = MiuiTrafficCorrection.getInstance(context);
                break;
        }

        return correctionTools;
    }
}
