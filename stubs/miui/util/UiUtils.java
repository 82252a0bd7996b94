// Stand-in for the vendor framework's miui.util.UiUtils (not available off the vendor ROM):
// resolves a colour attribute of the context's theme.
package miui.util;

import android.content.Context;
import android.content.res.TypedArray;

public class UiUtils {
    public static int getColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        try {
            return array.getColor(0, 0xFF000000);
        } finally {
            array.recycle();
        }
    }
}
