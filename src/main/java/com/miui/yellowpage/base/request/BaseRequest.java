/*
 * Holds the context for subclasses and a request code fixed at construction; T names the result
 * type a subclass works with.
 */
package com.miui.yellowpage.base.request;

import android.content.Context;

public abstract class BaseRequest<T> {

    protected Context mContext;

    private int mRequestCode;

    public BaseRequest(Context context,int request){
        mContext = context;
        mRequestCode = request;
    }

}
