// Stand-in for the vendor yellow-page utilities: the user's own area code, which only the vendor's
// location service knows; here there is none.
package miui.provider.yellowpage;

import android.content.Context;

public class YellowPageUtils {
    public static String getUserAreaCode(Context context) {
        return "";
    }
}
