/*
 * A template for list adapters: subclasses create a row once in newView and fill it in bindView,
 * and getView chooses between the two.
 */
package com.miui.networkassistant.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A list adapter that builds rows with newView and fills them with bindView, reusing a recycled
 * row when one is handed in.
 */
public abstract class BaseAdapter extends android.widget.BaseAdapter {
    protected Context mContext;
    protected LayoutInflater mInflater;

    public BaseAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public abstract View newView(Context context, ViewGroup parent);

    public abstract void bindView(View view, Context context, int position);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row skips newView, but bindView runs on every call, so it must set everything
        // the row shows, or values from the row's earlier position remain.
        View view = convertView == null ? newView(mContext, parent) : convertView;
        bindView(view, mContext, position);
        return view;
    }
}
