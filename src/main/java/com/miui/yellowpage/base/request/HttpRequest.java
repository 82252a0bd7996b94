/*
 * Runs a yellow page JSON request against the server, or reads its earlier result from local
 * storage. Callers add parameters, then call requestServer. It copies them into a JSONRequest,
 * replaces SIM parameters with operator and area codes, and on success stores the body and
 * notifies an optional listener. requestLocal reads stored data back. When mYellowPageId is set,
 * data is saved through Cache.saveYellowPageToCache and read from the yellow page content provider
 * by that id. Otherwise it goes through Cache, keyed by a SHA hash of URL plus parameters.
 */
package com.miui.yellowpage.base.request;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.miui.yellowpage.base.exception.NetworkErrorException;
import com.miui.yellowpage.base.exception.ServerErrorException;
import com.miui.yellowpage.base.utils.Cache;

import java.net.UnknownServiceException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import miui.provider.yellowpage.YellowPageContract;
import miui.provider.yellowpage.YellowPageUtils;
import miui.provider.yellowpage.request.JSONRequest;
import miui.provider.yellowpage.utils.Sim;
import miui.util.CoderUtils;

import org.json.JSONObject;

public class HttpRequest extends BaseRequest<JSONObject> {

    /**
     * Keys are unique, so adding a parameter name again replaces its earlier value.
     */
    protected HashMap<String, String> mParamMap;
    protected String mUrl;
    protected boolean mRequestCache;
    protected boolean mRequestServer;
    protected boolean mRequireLogin;
    protected String mRequestMethod;
    protected boolean mShouldCacheData;

    private HttpRequestStatusListener mListener;
    private String mYellowPageId;

    public HttpRequest(Context context, String url, int request) {
        super(context, request);
        this.mUrl = url;
        // Defaults are a GET without login, with the server response saved to the cache.
        mRequestMethod = "GET";
        mParamMap = new HashMap<String, String>();

        mRequestCache = true;
        mRequestServer = true;
        mShouldCacheData = true;
        mRequireLogin = false;
    }

    public void addParam(String paramName, String value) {
        mParamMap.put(paramName, value);
    }


    public String requestServer() throws NetworkErrorException, ServerErrorException, UnknownServiceException {
        JSONRequest jsonRequest = new JSONRequest(mContext, this.mUrl);
        jsonRequest.setHttpMethod(mRequestMethod);
        jsonRequest.setRequireLogin(mRequireLogin);
        if(mParamMap != null && mParamMap.size() > 0){
            Set<Map.Entry<String,String>> params = mParamMap.entrySet();
            Iterator<Map.Entry<String,String>> iterator = params.iterator();
            while(iterator.hasNext()){
                Map.Entry<String, String> entry = iterator.next();
                // SIM parameters carry a slot index and are replaced by the SIM's operator and area codes
                if("msimop".equals(entry.getKey())
                        ||"msimarea".equals(entry.getKey())
                        ||"simop".equals(entry.getKey())){
                    // For these keys the value must be an integer string naming a SIM slot;
                    // otherwise Integer.valueOf throws NumberFormatException out of requestServer.
                    // The key itself is sent with that slot's operator code, and an extra area
                    // parameter is added: simop adds simarea, msimop adds msimarea, msimarea adds
                    // ssimarea. Example: simop=0 sends simop as slot 0's operator code, plus
                    // simarea as slot 0's area code, or the user's area code when the SIM has
                    // none.
                    jsonRequest.addParam(entry.getKey(), Sim.getSimOpCode(mContext, Integer.valueOf(entry.getValue())));
                    String userAreaCode = Sim.getSimAreaCode(mContext, Integer.valueOf(entry.getValue()));
                    if (TextUtils.isEmpty(userAreaCode)) {
                        userAreaCode = YellowPageUtils.getUserAreaCode(mContext);
                    }
                    if("simop".equals(entry.getKey())){
                        jsonRequest.addParam("simarea", userAreaCode);
                    }else if("msimop".equals(entry.getKey())){
                        jsonRequest.addParam("msimarea", userAreaCode);
                    }else if("msimarea".equals(entry.getKey())){
                        jsonRequest.addParam("ssimarea", userAreaCode);
                    }
                }else{
                    jsonRequest.addParam(entry.getKey(), entry.getValue());
                }
            }
        }

        // Status 0 is success. Status 1 raises NetworkErrorException, 4 raises
        // ServerErrorException, and any other value raises UnknownServiceException, so the
        // listener is called only on success.
        int retVal = jsonRequest.getStatus();

        if (retVal == 0) {
            String returnData = jsonRequest.requestData();
            if(mShouldCacheData) {
                // Stored data is written before the listener call and the return, and is skipped
                // when mShouldCacheData is false.
                if (isYellowPage()) {
                    Cache.saveYellowPageToCache(mContext,returnData);
                } else {
                    saveDataToCache(returnData);
                }
            }
            if(mListener != null){
                mListener.onServerRequestFinish(returnData);
            }
            return returnData;
        } else {
            if (retVal == 1) {
                throw new NetworkErrorException("Network is unavailable");
            } else if (retVal == 4) {
                throw new ServerErrorException(" Server has error occurs");
            } else {
                throw new UnknownServiceException("Unknown error");
            }
        }
    }

    private boolean isYellowPage() {
        return !TextUtils.isEmpty(mYellowPageId);
    }

    public String requestLocal() {
        if(isYellowPage()) {
            return requestLocalYellowPage();
        }else{
            return requestLocalData();
        }
    }

    /**
     * Builds "url" when there are no parameters, or "url?k=v&k=v", and returns its SHA encoding.
     * Pairs come out in HashMap iteration order, not insertion order.
     */
    private String getCacheKey() {
        Set<Map.Entry<String,String>> params = mParamMap.entrySet();
        Iterator<Map.Entry<String,String>> iterator = params.iterator();
        StringBuilder builder = new StringBuilder();
        while(iterator.hasNext()){
            Map.Entry<String,String> entry = iterator.next();
            if(builder.length() > 0){
                builder.append("&");
            }
            builder.append(entry.getKey()).append("=").append(entry.getValue());
        }
        String key = builder.length() == 0?mUrl:String.format("%s?%s", mUrl, builder);
        return CoderUtils.encodeSHA(key);
    }

    private String requestLocalYellowPage() {
        Cursor cursor = mContext.getContentResolver().query(YellowPageContract.YellowPage.CONTENT_URI,
                new String[]{"content"},
                "yid=?", new String[]{mYellowPageId}, null);
        try{
            // Returns the content column of the first row matching the id, or null when there is
            // none. The finally block closes the cursor on every path, including the return.
            if(cursor != null && cursor.moveToFirst()){
                return cursor.getString(0);
            }
            return null;
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private String requestLocalData() {
        return Cache.get(mContext,getCacheKey());
    }

    protected void saveDataToCache(String jsonData) {
        Cache.put(mContext,getCacheKey(),jsonData);
    }

    /**
     * Receives the raw response body after a successful server request.
     */
    public static interface HttpRequestStatusListener{
        public void onServerRequestFinish(String data);
    }
}
