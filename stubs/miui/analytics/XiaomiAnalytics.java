// Stand-in for the vendor's analytics service, which is not rebuilt here: events are only logged.
package miui.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class XiaomiAnalytics {
    private static final XiaomiAnalytics sInstance = new XiaomiAnalytics();

    public static XiaomiAnalytics getInstance() {
        return sInstance;
    }

    public void startSession(Context context) {
    }

    public void trackEvent(String event) {
        Log.i("XiaomiAnalytics", event);
    }

    public void trackEvent(String event, Map<String, String> info) {
        Log.i("XiaomiAnalytics", event + " " + info);
    }

    public void endSession() {
    }
}
