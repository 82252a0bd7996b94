/*
 * Backs a list of apps whose rows show each app's icon, label, mobile and Wi-Fi traffic at the
 * index given as type, plus one toggle view for mobile and one for Wi-Fi. The constructor sorts
 * the supplied list in place. newView builds a row and stores a holder in its tag, and bindView
 * fills that holder for a position and re-attaches the click listeners. When the firewall flag is
 * set, a click flips the matching enable flag on the UidInfo, asks the owner activity to refresh,
 * and records the uid in a change list that callers read through getChangedList. Otherwise the
 * toggles only display state.
 */
package com.evteria.miui.networkassistant.ui;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.UiMargin;
import com.evteria.miui.networkassistant.monitor.UidInfo;
import com.evteria.miui.networkassistant.ui.component.QFireRuleView;
import com.evteria.miui.networkassistant.utils.WLTextUtils;
import com.evteria.miui.networkassistant.utils.WLUiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppFireRuleAdapter extends BaseAdapter
{

    /**
     * Serves as the Context for every view and string, and gets updateMobileWifi after each
     * toggle.
     */
    private AppFireRuleActivity mOwnerActivity;

    /**
     * May be null, which makes getCount return 0; the constructor and sort() reorder the caller's
     * list itself rather than a copy, so the caller sees the new order.
     */
    private List<UidInfo> mUidLists;

    private Comparator<UidInfo> mComparator;

    private String mNoneText;

    /**
     * Both icon dimensions come from iconWidth(), so the icon is always square.
     */
    private final int ICON_HEIGHT_PX;

    private final int ICON_WIDTH_PX;

    private float mDensity;

    /**
     * Index into every UidInfo byte-count array read in bindView, so it must be in range for those
     * arrays.
     */
    private int mType;

    /**
     * Read at bind time to pick switch or partial display, and at click time to decide whether a
     * click does anything; rows already bound keep their old display until they are rebound.
     */
    private boolean mFireWall;

    /**
     * Uids whose toggles changed, each held at most once; getChangedList hands out this same list,
     * not a copy.
     */
    private ArrayList<Integer> mChangedList;
   

    public AppFireRuleAdapter(AppFireRuleActivity ownerActivity, List<UidInfo> uidList, Comparator<UidInfo> comparator,
            int type, float density)
    {
        mType = type;
        mUidLists = uidList;
        mComparator = comparator;
        if (null != mUidLists)
        {
            Collections.sort(mUidLists, mComparator);
        }
        mOwnerActivity = ownerActivity;
        mDensity = density;
        mNoneText = mOwnerActivity.getString(R.string.traffic_none);
        ICON_HEIGHT_PX = UiMargin.getInstance().iconWidth();
        ICON_WIDTH_PX = ICON_HEIGHT_PX;

        mChangedList = new ArrayList<Integer>(8);
    }

    public void setFireWall(boolean fireWall)
    {
        mFireWall = fireWall;
    }

    @Override
    public int getCount()
    {
        return (mUidLists == null) ? 0 : mUidLists.size();
    }

    @Override
    public Object getItem(int position)
    {
        return (mUidLists == null) ? null : mUidLists.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return (mUidLists == null) ? -1 : mUidLists.get(position).mUid;
    }

    public void sort(Comparator<UidInfo> comparator)
    {
        // The comparator is compared by reference, so passing the same instance again neither
        // re-sorts nor notifies, even if entries changed since.
        if (comparator != mComparator)
        {
            mComparator = comparator;
            if (null != mUidLists)
            {
                Collections.sort(mUidLists, mComparator);
            }
            notifyDataSetChanged();
        }
    }

    public Comparator<UidInfo> getComparator()
    {
        return mComparator;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v;
        // A recycled view must come from newView, since bindView casts its tag to
        // AppFireRuleHolder.
        if (convertView == null)
        {
            v = newView();
        } else
        {
            v = convertView;
        }
        bindView(v, position);
        return v;
    }

    private void bindView(View view, int position)
    {
        AppFireRuleHolder holder = (AppFireRuleHolder) view.getTag();
        UidInfo u = mUidLists.get(position);
        // A null entry skips all binding, so a recycled row keeps the text and toggles it last
        // showed.
        if (null != u)
        {
            holder.appName.setText(u.getLabel());
            holder.appIcon.setBackground(u.getIcon(mOwnerActivity));
            long totalBytes = 0;
            // Mobile total is rx plus tx at mType: 1024 + 0 gives formatBytes(1024) in the mobile
            // format string, while 0 + 0 puts the none text in its place.
            totalBytes += u.mMobileRxBytes[mType];
            totalBytes += u.mMobileTxBytes[mType];

            TextView trafficView = holder.mobileTraffic;
            if (0 == totalBytes)
            {
                trafficView.setText(mOwnerActivity.getString(R.string.mobile_traffic, mNoneText));
            } else
            {
                trafficView.setText(mOwnerActivity.getString(R.string.mobile_traffic,
                        WLTextUtils.formatBytes(totalBytes)));
            }
           
            final QFireRuleView mobileFireView = holder.mobileFireView;
            // The tag is reset to this row's entry on every bind and the listener reads the entry
            // back from the tag, so a recycled view toggles the app it currently shows.
            mobileFireView.setTag(u);
            mobileFireView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Checked at click time, so in read-only mode the attached listener does
                    // nothing.
                    if (mFireWall)
                    {
                        UidInfo u = (UidInfo) v.getTag();
                        // Flips the flag on the shared UidInfo first so the switch, the owner's
                        // refresh and the change list all see the new value.
                        u.mEnableMobile = !u.mEnableMobile;
                        mobileFireView.setSwitch(u.mEnableMobile);
                        mOwnerActivity.updateMobileWifi();
                        mobileFireView.invalidate();

                        // Each uid is recorded once; toggling twice leaves it listed although the
                        // flag is back where it started.
                        if (!mChangedList.contains(u.mUid))
                        {
                            mChangedList.add(u.mUid);
                        }
                    }
                }
            });
            // Firewall mode shows an on/off switch; otherwise setPartial shows the same flag.
            if (mFireWall)
            {
                mobileFireView.setSwitch(u.mEnableMobile);
            } else
            {
                mobileFireView.setPartial(u.mEnableMobile);
            }
            
            
            trafficView = holder.wifiTraffic;
            totalBytes = 0;
            // Wi-Fi total uses mRxBytes and mTxBytes at the same index, with the same zero rule as
            // the mobile total.
            totalBytes += u.mRxBytes[mType];
            totalBytes += u.mTxBytes[mType];

            if (0 == totalBytes)
            {
                trafficView.setText(mOwnerActivity.getString(R.string.wifi_traffic, mNoneText));
            } else
            {
                trafficView.setText(mOwnerActivity.getString(R.string.wifi_traffic,
                        WLTextUtils.formatBytes(totalBytes)));
            }
  
            final QFireRuleView wifiFireView = holder.wifiFireView;
            wifiFireView.setTag(u);
            wifiFireView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mFireWall)
                    {
                        UidInfo u = (UidInfo) v.getTag();
                        u.mEnableWifi = !u.mEnableWifi;
                        wifiFireView.setSwitch(u.mEnableWifi);
                        mOwnerActivity.updateMobileWifi();
                        wifiFireView.invalidate();
                        if (!mChangedList.contains(u.mUid))
                        {
                            mChangedList.add(u.mUid);
                        }
                    }
                }
            });
            if (mFireWall)
            {
                wifiFireView.setSwitch(u.mEnableWifi);
            } else
            {
                wifiFireView.setPartial(u.mEnableWifi);
            }   
        }
    }

    public final ArrayList<Integer> getChangedList()
    {
        return mChangedList;
    }

    /**
     * Applies the same once-per-uid rule to changes made outside the row toggles.
     */
    public final void addChangeUid(UidInfo u)
    {
        if (!mChangedList.contains(u.mUid))
        {
            mChangedList.add(u.mUid);
        }
    }

    /**
     * Builds the row in code: icon, a text column holding the label over a panel with the two
     * traffic texts, then the mobile and Wi-Fi toggles at the row's end.
     */
    private View newView()
    {
        AppFireRuleHolder holder = new AppFireRuleHolder();
        LinearLayout root = new LinearLayout(mOwnerActivity);
        root.setOrientation(LinearLayout.HORIZONTAL);

        ImageView imageView = new ImageView(mOwnerActivity);
        LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(ICON_WIDTH_PX, ICON_HEIGHT_PX);
        llp2.gravity = Gravity.CENTER_VERTICAL;
        // Margins are dp times density, truncated to int: at density 1.5 this gives 12 px on the
        // left and 3 px above and below.
        llp2.leftMargin = (int) (8 * mDensity);
        llp2.topMargin = (int) (2 * mDensity);
        llp2.bottomMargin = (int) (2 * mDensity);
        root.addView(imageView, llp2);
        holder.appIcon = imageView;

        LinearLayout right = new LinearLayout(mOwnerActivity);
        right.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 makes the text column take whatever width the icon and both
        // toggles leave.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        llp.gravity = Gravity.CENTER_VERTICAL;
        llp.leftMargin = (int) (6 * mDensity);
        llp.topMargin = llp.bottomMargin = (int) (4 * mDensity);

        root.addView(right, llp);

        TextView tv = WLUiUtils.createListTitleView(mOwnerActivity);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END_SMALL);
        // Keeps the text from taking its pressed or focused drawable state from the parent row.
        tv.setDuplicateParentStateEnabled(false);
        LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        right.addView(tv, llp1);
        holder.appName = tv;

        LinearLayout panel = new LinearLayout(mOwnerActivity);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams llp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp3.rightMargin = (int) (4 * mDensity);
        llp3.topMargin = llp3.bottomMargin = (int) (2 * mDensity);
        right.addView(panel, llp3);

        tv = WLUiUtils.createListSubtitleView(mOwnerActivity);
        tv.setSingleLine(true);
        tv.setDuplicateParentStateEnabled(false);
        // Both traffic texts have zero width and weight 1, so they split the panel evenly.
        LinearLayout.LayoutParams llp4 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        panel.addView(tv, llp4);
        holder.mobileTraffic = tv;

        tv = WLUiUtils.createListSubtitleView(mOwnerActivity);
        tv.setSingleLine(true);
        tv.setDuplicateParentStateEnabled(false);
        LinearLayout.LayoutParams llp5 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        panel.addView(tv, llp5);
        holder.wifiTraffic = tv;

        QFireRuleView mobileFireView = new QFireRuleView(mOwnerActivity);
        LinearLayout.LayoutParams llp6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        llp6.gravity = Gravity.CENTER;
        holder.mobileFireView = mobileFireView;
        root.addView(mobileFireView, llp6);
        
        QFireRuleView wifiFireView = new QFireRuleView(mOwnerActivity);
        LinearLayout.LayoutParams llp7 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        llp7.gravity = Gravity.CENTER;
        holder.wifiFireView = wifiFireView;
        root.addView(wifiFireView, llp7);

        // The holder in the tag lets bindView reach the child views of a recycled row directly.
        root.setTag(holder);
        return root;
    }

    final static class AppFireRuleHolder
    {
        public TextView appName;
        public ImageView appIcon;
        public TextView mobileTraffic;
        public TextView wifiTraffic;
        public QFireRuleView mobileFireView;
        public QFireRuleView wifiFireView;
    }

}
