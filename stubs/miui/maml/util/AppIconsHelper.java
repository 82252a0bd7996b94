// Stand-in for the vendor theme engine's miui.maml.util.AppIconsHelper: the app's own icon, without
// the vendor's themed icons.
package miui.maml.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class AppIconsHelper {
    public static Drawable getIconDrawable(Context context, ApplicationInfo info, PackageManager pm) {
        return info.loadIcon(pm);
    }
}
