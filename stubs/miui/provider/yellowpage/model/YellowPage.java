// Stand-in for the vendor yellow-page model: one yellow page, kept as its id and its JSON text.
package miui.provider.yellowpage.model;

import org.json.JSONException;
import org.json.JSONObject;

public class YellowPage {
    private final String mId;
    private final String mContent;

    private YellowPage(String id, String content) {
        mId = id;
        mContent = content;
    }

    public static YellowPage fromJson(String json) throws JSONException {
        return new YellowPage(new JSONObject(json).getString("sid"), json);
    }

    public String getId() {
        return mId;
    }

    public String getContent() {
        return mContent;
    }
}
