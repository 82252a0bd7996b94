/*
 * Checks whether a FlowOfPackages result can be parsed for a given SIM operator value, first from
 * the server reply and then from the locally stored response.
 */
package com.miui.yellowpage.base.utils;

import android.content.Context;
import android.text.TextUtils;

import com.miui.yellowpage.base.exception.NetworkErrorException;
import com.miui.yellowpage.base.exception.ServerErrorException;
import com.miui.yellowpage.base.model.FlowOfPackages;
import com.miui.yellowpage.base.request.HttpRequest;

import java.net.UnknownServiceException;

import org.json.JSONException;

public class YellowPageModule {
    // Asks the server first and falls back to the locally cached response
    public static boolean isFlowOfPackageAvailable(Context context, int simOperator) {
        // Only -1, 0 and 1 are accepted; any other value returns false without a request.
        if (simOperator < -1 || simOperator > 1){
            return false;
        }
        HttpRequest request = new HttpRequest(context, Host.getFlowOfPackagesUrl(), 0);
        request.addParam("simop",String.valueOf(simOperator));
        try {
            String content = request.requestServer();
            FlowOfPackages node = FlowOfPackages.valueOf(content);
            // A reply that parses to null returns false right away, without trying the local copy.
            return node != null;
        } catch (UnknownServiceException e) {
            e.printStackTrace();
        } catch (NetworkErrorException e) {
            e.printStackTrace();
        }catch (ServerErrorException e) {
            e.printStackTrace();
        }catch (JSONException e) {
            e.printStackTrace();
        } 
        // Reached only when the server step threw one of the four caught exceptions; any other
        // exception propagates to the caller.
        try {
            String content = request.requestLocal();
            // Empty or null local content gives false before any parsing.
            if (TextUtils.isEmpty(content))
                return false;
            FlowOfPackages node = FlowOfPackages.valueOf(content);
            return node != null;
        } catch (JSONException e1) {
            e1.printStackTrace();
        } 
        // Reached when parsing the local content throws JSONException.
        return false;
    }
}
