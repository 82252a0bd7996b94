// Stand-in for the vendor yellow-page store: writes a yellow page into the yellow-page provider's
// table (yid, content), which HttpRequest reads back.
package miui.provider.yellowpage.utils;

import android.content.ContentValues;
import android.content.Context;

import miui.provider.yellowpage.YellowPageContract;
import miui.provider.yellowpage.model.YellowPage;

public class YellowPageHandler {
    public static void insertYellowPage(Context context, YellowPage page) {
        ContentValues values = new ContentValues();
        values.put("yid", page.getId());
        values.put("content", page.getContent());
        context.getContentResolver().insert(YellowPageContract.YellowPage.CONTENT_URI, values);
    }
}
