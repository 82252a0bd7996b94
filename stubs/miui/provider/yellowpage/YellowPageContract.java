// Stand-in for the vendor yellow-page provider's contract: the content URIs its tables live at. The
// provider itself is a host program and is not rebuilt; where it is absent, queries give no rows.
package miui.provider.yellowpage;

import android.net.Uri;

public class YellowPageContract {
    public static final String AUTHORITY = "miui.yellowpage";

    public static class YellowPage {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/yellowpage");
    }

    public static class Cache {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/cache");
    }
}
