// Stand-in for the vendor yellow-page JSON request: a plain HTTP request with its parameters in the
// query string. The request is made by whichever of getStatus or requestData comes first.
// Status: 0 ok, 1 network error, 4 server error.
package miui.provider.yellowpage.request;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends one HTTP request, with the parameters appended to the query string in insertion order, on
 * the first getStatus or requestData call; later calls return the stored result, so parameters
 * added afterwards are never sent.
 */
public class JSONRequest {
    public static final int STATUS_OK = 0;
    public static final int STATUS_NETWORK_ERROR = 1;
    public static final int STATUS_SERVER_ERROR = 4;

    private final String mUrl;
    private final Map<String, String> mParams = new LinkedHashMap<String, String>();
    private String mHttpMethod = "GET";
    private boolean mDone;
    private int mStatus;
    private String mData;

    public JSONRequest(Context context, String url) {
        mUrl = url;
    }

    public void setHttpMethod(String method) {
        mHttpMethod = method;
    }

    /** Signing in to the vendor's account service is not rebuilt; requests go out unsigned. */
    public void setRequireLogin(boolean requireLogin) {
    }

    public void addParam(String name, String value) {
        mParams.put(name, value);
    }

    public int getStatus() {
        request();
        return mStatus;
    }

    public String requestData() {
        request();
        return mData;
    }

    private synchronized void request() {
        if (mDone) {
            return;
        }
        mDone = true;
        Uri.Builder uri = Uri.parse(mUrl).buildUpon();
        for (Map.Entry<String, String> param : mParams.entrySet()) {
            uri.appendQueryParameter(param.getKey(), param.getValue());
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            connection.setRequestMethod(mHttpMethod);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // A non-200 reply or an IOException leaves requestData null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                mStatus = STATUS_SERVER_ERROR;
                return;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            in.close();
            mData = out.toString("UTF-8");
            mStatus = STATUS_OK;
        } catch (IOException e) {
            mStatus = STATUS_NETWORK_ERROR;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
