/*
 * Feeds the blocked-apps list: each row shows one NetCtlUidInfo with an icon and two switches for
 * mobile data and Wi-Fi. newView inflates a row and stores its child views in a ViewHolder tag,
 * and bindView fills that row from the list. A switch click flips the matching flag on the entry,
 * writes both rules to the firewall off the main thread, then redraws the switch. setData swaps
 * the whole list and refreshes the view.
 */
package com.miui.networkassistant.monitor.control;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.networkassistant.base.adapter.BaseAdapter;
import com.miui.networkassistant.entity.NetCtlUidInfo;
import com.miui.networkassistant.utils.PackageUtil;
import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.monitor.LBEFirewall;
import com.evteria.miui.networkassistant.ui.component.QFireRuleView;

import java.util.ArrayList;

public class BlockedAppListAdapter extends BaseAdapter {
    ArrayList<NetCtlUidInfo> mBlockedAppList;

    public BlockedAppListAdapter(Context context, ArrayList<NetCtlUidInfo> list) {
        super(context);
        mBlockedAppList = list;
    }
    
    public void setData(ArrayList<NetCtlUidInfo> list) {
        mBlockedAppList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (mBlockedAppList == null ? 0 : mBlockedAppList.size());
    }

    @Override
    public Object getItem(int position) {
        return (mBlockedAppList == null || mBlockedAppList.size() <= position ? null : mBlockedAppList.get(position));
    }

    @Override
    public long getItemId(int position) {
        // The row id is the app uid, or 0 for an out-of-range position.
        return (mBlockedAppList == null || mBlockedAppList.size() <= position ? 0 : mBlockedAppList.get(position).mUid);
    }

    @Override
    public View newView(Context context, ViewGroup parent) {
        View view = null;
        // Without a context no row is built and null is returned; bindView then skips the null
        // view.
        if (mContext != null) {
            view = mInflater.inflate(R.layout.list_item_blockedapp, null);
            ViewHolder holder = new ViewHolder();
            holder.icon = (ImageView)view.findViewById(R.id.imageview_icon);
            holder.appName = (TextView)view.findViewById(R.id.textview_appname);
            holder.desc = (TextView)view.findViewById(R.id.textview_desc);
            holder.mobileButton = (QFireRuleView)view.findViewById(R.id.mobile_button);
            holder.wifiButton = (QFireRuleView)view.findViewById(R.id.wifi_button);
            view.setTag(holder);
        }
        return view;
    }

    @Override
    public void bindView(View view, Context context, int position) {
        if (view != null) {
            Object tag = view.getTag();
            if (tag != null && context != null) {
                ViewHolder holder = (ViewHolder)tag;
                if (mBlockedAppList != null && mBlockedAppList.size() > position) {
                    NetCtlUidInfo info = mBlockedAppList.get(position);
                    // The icon is looked up once per entry and kept on it, so scrolling back
                    // reuses it.
                    if (info.mIcon == null) {
                        info.mIcon = PackageUtil.getIconByPackageName(mContext, info.mPackageName.toString());
                    }
                    holder.icon.setImageDrawable(info.mIcon);
                    holder.appName.setText(info.mLabel);
                    holder.desc.setText(info.mDescription);
                    // The entry rides on the button tag so the click handler acts on whatever
                    // entry the row shows now, even after the row is recycled for another
                    // position.
                    holder.mobileButton.setTag(info);
                    holder.mobileButton.setSwitch(info.mEnableMobile);
                    holder.mobileButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Object object = v.getTag();
                            if (object != null) {
                                NetCtlUidInfo info = (NetCtlUidInfo)object;
                                // The flag is flipped in memory first; saveRules reads both flags,
                                // so the write carries the new mobile setting and the unchanged
                                // Wi-Fi one.
                                info.mEnableMobile = !info.mEnableMobile;
                                saveRules(info);
                                holder.mobileButton.setSwitch(info.mEnableMobile);
                            }
                        }
                    });
                    holder.wifiButton.setTag(info);
                    holder.wifiButton.setSwitch(info.mEnableWifi);
                    holder.wifiButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Object object = v.getTag();
                            if (object != null) {
                                NetCtlUidInfo info = (NetCtlUidInfo)object;
                                info.mEnableWifi = !info.mEnableWifi;
                                saveRules(info);
                                holder.wifiButton.setSwitch(info.mEnableWifi);
                            }
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Sends the entry's mobile and Wi-Fi rules together for its uid, 2 when the network is allowed
     * and 0 when blocked, the same values NetworkControlService reads back. The call runs in an
     * AsyncTask so the main thread is not held up.
     */
    private void saveRules(final NetCtlUidInfo info) {
        new AsyncTask<Void, Void, Void>() {
            
            @Override
            protected Void doInBackground(Void... params) {
                LBEFirewall.setUidRule(mContext, new int[]{info.mUid}, 
                        new int[]{(info.mEnableMobile ? 2 : 0)}, 
                        new int[]{(info.mEnableWifi ? 2 : 0)}, null);
                return null;
            }
        }.execute();
    }

    /**
     * Child views of one row, found once in newView and reused by every bindView.
     */
    private static class ViewHolder {
        ImageView icon;
        TextView appName;
        TextView desc;
        QFireRuleView mobileButton;
        QFireRuleView wifiButton;
    }
}
