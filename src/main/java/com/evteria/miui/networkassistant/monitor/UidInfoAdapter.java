/*
 * Feeds a ListView with per-uid traffic rows, each built in code as an app icon beside a name
 * line, a mobile line and an optional Wi-Fi line. refresh takes a SparseArray of UidInfo and
 * refills four lists: every uid and every non-system uid for the firewall lists, plus the subsets
 * with traffic for display. setData then points mActiveUids at the all or non-system display list,
 * sorts it with the current comparator, reloads the maximum traffic from the TrafficService and
 * notifies the view. bindView scales each bar against the maximum that matches the system-app
 * filter. refresh and sort need the lists, so neither may be called after release.
 */
package com.evteria.miui.networkassistant.monitor;

import android.content.Context;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.UiMargin;
import com.evteria.miui.networkassistant.data.TrafficStatics;
import com.evteria.miui.networkassistant.utils.WLTextUtils;
import com.evteria.miui.networkassistant.utils.WLUiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class UidInfoAdapter extends BaseAdapter {

    //icon
    private final int ICON_HEIGHT_PX;
    /**
     * Always equal to the height, so icons are laid out square.
     */
    private final int ICON_WIDTH_PX;
    /**
     * Read once from UiMargin and passed as the last argument to WLUiUtils.trafficImgWidth each
     * time a bar is sized.
     */
    private final int TRAFFIC_MARK_MIN_WIDTH;

    /**
     * Tracks whether mNonSystemFireRuleUids has been name-sorted since the last refresh, so
     * getControlList sorts it at most once per refresh.
     */
    private boolean mSorted = false;

    /**
     * Views of one row, filled by newView and stored as the row's tag, so bindView can reach them
     * on recycled rows without searching the view tree.
     */
    public final class UidInfoHolder {
        public ImageView appIcon;
        public TextView appName;
        public ImageView wifiTrafficImg;
        public TextView wifiTrafficValue;
        public ImageView mobileTrafficImg;
        public TextView mobileTrafficValue;
        public ImageView enableMobileImg;
        public ImageView enableWifiImg;
        public LinearLayout wifiPanel;
        public TextView bgMobileEnable;
    }

    private Context mContext;
    /**
     * Points at mAllUids or mNonSystemUids itself, not at a copy, so sorting it reorders that
     * list; it is null until setData first runs, a case getCount, getItem and getItemId handle.
     */
    private List<UidInfo> mActiveUids;
    /**
     * Uids whose counters in slot 0 or 2 show traffic, checking Wi-Fi and mobile counters or only
     * mobile ones depending on mDisplayWifi; rebuilt by refresh.
     */
    private List<UidInfo> mAllUids;
    private List<UidInfo> mNonSystemUids;
    /**
     * Every uid passed to refresh, whether or not it has traffic, in the array's order.
     */
    private List<UidInfo> mFireRuleUids;
    private List<UidInfo> mNonSystemFireRuleUids;
    private Comparator<UidInfo> mComparator;
    private TrafficService mTrafficService;
    /**
     * Index into the per-uid byte arrays used for bar sizes and values, and the key for the
     * TrafficService maximum lookups.
     */
    private int mType;

    /**
     * These maxima, over all uids and over non-system uids, are reloaded by updateMaxTraffic and
     * keep their old values when the service returns null.
     */
    private long mMaxWifiTraffic;
    private long mMaxMobileTraffic;
    private long mNonSysMaxWifiTraffic;
    private long mNonSysMaxMobileTraffic;

    private boolean mDisplaySysApp;
    private boolean mDisplayWifi;
    /**
     * Converts dp paddings and margins to pixels; for example 11dp at density 2.0 gives 22px.
     */
    private final float mDensity;

    /**
     * Read only in bindView, and the setter does not notify, so a change shows on the next bind.
     */
    private boolean mFireWall;

    public void setFireWall(boolean fire){
        mFireWall = fire;
    }

    /**
     * The adapter starts with mActiveUids null and no traffic service, so it reports zero rows
     * until refresh runs.
     */
    public UidInfoAdapter(Context context, Comparator<UidInfo> comparator, int type, boolean displayWifi, boolean displaySysApp) {
        mContext = context;
        mComparator = comparator;
        mType = type;
        mDisplayWifi = displayWifi;
        mDisplaySysApp = displaySysApp;

        mFireRuleUids = new ArrayList<>(256);
        mNonSystemFireRuleUids = new ArrayList<>(256);
        mAllUids = new ArrayList<>(256);
        mNonSystemUids = new ArrayList<>(256);
        mDensity = context.getResources().getDisplayMetrics().density;

        ICON_HEIGHT_PX = UiMargin.getInstance().iconWidth();
        ICON_WIDTH_PX = ICON_HEIGHT_PX;

        TRAFFIC_MARK_MIN_WIDTH = UiMargin.getInstance().trafficMarkMinWidth();
    }

    /**
     * Drops the service, comparator and all lists; mContext stays set.
     */
    public void release() {
        mTrafficService = null;
        mAllUids = null;
        mNonSystemUids = null;
        mActiveUids = null;
        mComparator = null;
        mFireRuleUids = null;
        mNonSystemFireRuleUids = null;
    }

    /**
     * Maxima are reloaded at once, but rows are not rebound until the next notifyDataSetChanged.
     */
    public void setTrafficService(TrafficService service) {
        mTrafficService = service;
        updateMaxTraffic();
    }

    public void setType(int type) {
        if (type != mType) {

            // Any comparator other than NameComparator is cast to MobileComparator and told the
            // new type, so the comparator must be one of those two classes; setData then re-sorts
            // and reloads the maxima, both of which depend on mType.
            mType = type;

            //update Comparator
            if (!(mComparator instanceof NameComparator)) {
                ((MobileComparator) mComparator).update(mType);
            }

            //ListView will resort...
            setData();

        }
    }

    /**
     * Only re-points mActiveUids through setData; the lists are not rebuilt, because both were
     * filled by the last refresh.
     */
    public void setDisplaySysApp(boolean displaySys) {
        if (mDisplaySysApp != displaySys) {

            mDisplaySysApp = displaySys;
            setData();

        }
    }

    /**
     * The Wi-Fi setting changes which counters the traffic filter checks, so the lists must be
     * rebuilt from infos rather than just re-pointed.
     */
    public void setDisplayWifi(boolean displayWifi, SparseArray<UidInfo> infos) {
        if (mDisplayWifi != displayWifi) {

            mDisplayWifi = displayWifi;
            refresh(infos);

        }

    }

    /**
     * Compares by identity: passing the object already in use does nothing, even if that object
     * was updated since. mActiveUids must already be set by refresh.
     */
    public void sort(Comparator<UidInfo> comparator) {
        if (comparator != mComparator) {
            mComparator = comparator;
            Collections.sort(mActiveUids, mComparator);
            notifyDataSetChanged();
        }
    }

    /**
     * The steps run in this order: pick the list, sort it, reload the maxima, then notify, so the
     * rebound rows see the new order and scale.
     */
    private void setData() {

        if (mDisplaySysApp)
            mActiveUids = mAllUids;
        else
            mActiveUids = mNonSystemUids;

        Collections.sort(mActiveUids, mComparator);

        updateMaxTraffic();

        notifyDataSetChanged();
    }

    /**
     * Without a service nothing changes; each of the two lookups updates its pair of maxima only
     * when it returns a value.
     */
    private void updateMaxTraffic() {
        if (mTrafficService != null) {

            TrafficStatics max = mTrafficService.getMaxTraffic(mType);
            if (max != null) {
                mMaxWifiTraffic = max.maxWifi;
                mMaxMobileTraffic = max.maxMobile;
            }

            TrafficStatics nonSysMax = mTrafficService.getNonSysMaxTraffic(mType);
            if (nonSysMax != null) {
                mNonSysMaxWifiTraffic = nonSysMax.maxWifi;
                mNonSysMaxMobileTraffic = nonSysMax.maxMobile;
            }
        }
    }

    @Override
    public int getCount() {
        return mActiveUids == null ? 0 : mActiveUids.size();
    }

    @Override
    public Object getItem(int position) {
        return mActiveUids == null ? null : mActiveUids.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mActiveUids == null ? -1 : mActiveUids.get(position).mUid;
    }

    /**
     * Returns the live internal list, not a copy, sorted by name on the first call after each
     * refresh; later calls return it as it stands.
     */
    public List<UidInfo> getControlList() {
        if( mNonSystemFireRuleUids != null && !mSorted ){
            mSorted = true;
            Collections.sort(mNonSystemFireRuleUids, new NameComparator());
        }
        return mNonSystemFireRuleUids;
    }
    
    /**
     * Returns the live list of every uid from the last refresh, unsorted.
     */
    public List<UidInfo> getAllUidList() {
        return mFireRuleUids;
    }

    /**
     * Each uid always goes into the firewall lists, but into the display lists only if a checked
     * counter in slot 0 or 2 is above zero. For example, a uid whose only traffic is
     * mRxBytes[2]=500 is listed while Wi-Fi is shown and skipped while it is hidden, because then
     * only the mobile counters are checked.
     */
    public void refresh(SparseArray<UidInfo> infos) {

        mAllUids.clear();
        mNonSystemUids.clear();

        mFireRuleUids.clear();
        mNonSystemFireRuleUids.clear();
        // The refilled list is in uid order, so getControlList sorts it again.
        mSorted = false;

        final int N = infos.size();
        for (int i = 0; i < N; ++i) {
            UidInfo info = infos.valueAt(i);
            mFireRuleUids.add(info);
            // System apps go only into the all-uid lists, never into the non-system ones.
            final boolean isSys = info.mIsSystemApp;
            if( !isSys ){
                mNonSystemFireRuleUids.add(info);
            }

            if (mDisplayWifi) { // 显示WIFI

                //wifi or mobile traffic in slot 2 or slot 0
                if (info.mRxBytes[2] > 0L
                        || info.mTxBytes[2] > 0L
                        || info.mMobileRxBytes[2] > 0L
                        || info.mMobileTxBytes[2] > 0L
                        || info.mRxBytes[0] > 0L
                        || info.mTxBytes[0] > 0L
                        || info.mMobileRxBytes[0] > 0L
                        || info.mMobileTxBytes[0] > 0L
                        ) {

                    mAllUids.add(info);

                    if (!isSys)
                        mNonSystemUids.add(info);

                }

            } else {

                if (info.mMobileRxBytes[2] > 0L
                        || info.mMobileTxBytes[2] > 0L
                        || info.mMobileRxBytes[0] > 0L
                        || info.mMobileTxBytes[0] > 0L) {

                    mAllUids.add(info);

                    if (!isSys)
                        mNonSystemUids.add(info);
                }

            }

        }

        // setData sorts the refilled display list, reloads the maxima and notifies the ListView.
        setData();
    }

    /**
     * Every row this adapter hands out comes from newView, so a recycled convertView always
     * carries a UidInfoHolder tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        if (convertView == null) {

            view = newView();

        } else {

            view = convertView;
        }

        bindView(view, position);
        return view;
    }

    /**
     * Each visibility is set in both branches because a recycled row still holds the state of the
     * uid it showed before.
     */
    private void bindView(View view, int position) {

        UidInfoHolder holder = (UidInfoHolder) view.getTag();
        UidInfo info = mActiveUids.get(position);

        if (info != null) {

            //name, icon
            holder.appName.setText(info.getLabel());
            holder.appIcon.setImageDrawable(info.getIcon(mContext));

            //mobile bg
            boolean restrict = WLPolicyService.getInstance().getAppRestrictBackground(info.mUid);
            // The notice is shown when the policy service reports background data restricted for
            // this uid; WLPolicyService.init must have run, or getInstance returns null.
            if( restrict ){
                holder.bgMobileEnable.setVisibility(View.VISIBLE);
            }else{
                holder.bgMobileEnable.setVisibility(View.GONE);
            }

            //mobile
            long mobile = 0;
            // Adds received and sent mobile bytes in the selected slot; for example Rx 3000 plus
            // Tx 1000 gives 4000, which drives both the bar width and the formatted text.
            mobile += info.mMobileRxBytes[mType];
            mobile += info.mMobileTxBytes[mType];

            ImageView bar = holder.mobileTrafficImg;
            TextView traffic = holder.mobileTrafficValue;
            // With zero traffic, the bar is hidden and the traffic_none text shows instead of a
            // zero byte count.
            if (0L == mobile) {

                bar.setVisibility(View.GONE);
                traffic.setText(R.string.traffic_none);

            } else {

                // Scales against the maximum of the list on screen, so in the non-system view the
                // largest non-system app sets the scale even if a system app used more.
                long max = mDisplaySysApp ? mMaxMobileTraffic : mNonSysMaxMobileTraffic;
                bar.setVisibility(View.VISIBLE);
                bar.setMinimumWidth(WLUiUtils.trafficImgWidth(mobile, max, mDensity, TRAFFIC_MARK_MIN_WIDTH));
                traffic.setText(WLTextUtils.formatBytes(mobile));

            }

            //(no)mobile
            if( mFireWall ){
                // The off icon appears only in firewall mode, and only for uids whose mobile
                // access is disabled.
                holder.enableMobileImg.setVisibility(info.mEnableMobile?View.GONE:View.VISIBLE);
            }else{
                holder.enableMobileImg.setVisibility(View.GONE);
            }

            // Hiding wifiPanel removes the whole Wi-Fi line, label included.
            if (mDisplayWifi){

                //wifi
                holder.wifiPanel.setVisibility(View.VISIBLE);
                bar = holder.wifiTrafficImg;
                traffic = holder.wifiTrafficValue;
                long wifi = 0;
                wifi += info.mRxBytes[mType];
                wifi += info.mTxBytes[mType];

                if (0L == wifi) {

                    bar.setVisibility(View.GONE);
                    traffic.setText(R.string.traffic_none);

                } else {

                    // Uses the same scaling rule as the mobile bar, against the Wi-Fi maximum of
                    // the list on screen.
                    long max = mDisplaySysApp ? mMaxWifiTraffic : mNonSysMaxWifiTraffic;

                    bar.setVisibility(View.VISIBLE);
                    bar.setMinimumWidth(WLUiUtils.trafficImgWidth(wifi, max, mDensity, TRAFFIC_MARK_MIN_WIDTH));
                    traffic.setText(WLTextUtils.formatBytes(wifi));

                }

                //(no)Wifi
                if( mFireWall ){
                    // As on the mobile line, the off icon appears only in firewall mode, for uids
                    // whose Wi-Fi access is disabled.
                    holder.enableWifiImg.setVisibility(info.mEnableWifi?View.GONE:View.VISIBLE);
                }else{
                    holder.enableWifiImg.setVisibility(View.GONE);
                }

            }else{
                holder.wifiPanel.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Builds one row in code: the icon, then a weighted column with a name line (name plus the
     * background-data notice), a mobile line and a Wi-Fi line, each holding a label, a bar, a
     * value and an off icon.
     */
    private View newView() {

        UidInfoHolder holder = new UidInfoHolder();

        LinearLayout view = new LinearLayout(mContext);
        view.setOrientation(LinearLayout.HORIZONTAL);

        //background
        view.setBackgroundResource(R.drawable.list_item_bg);

        //layout params
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT
                        , AbsListView.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);

        //padding
        view.setPadding((int) (11*mDensity)
                , (int) (6*mDensity)
                , (int) (11*mDensity)
                , (int) (6*mDensity));

        //icon
        ImageView icon = new ImageView(mContext);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
                ICON_WIDTH_PX
                , ICON_HEIGHT_PX);
        iconLp.gravity = Gravity.CENTER_VERTICAL;

        view.addView(icon, iconLp);
        holder.appIcon = icon;

        //right column
        LinearLayout rightColumn = new LinearLayout(mContext);
        rightColumn.setOrientation(LinearLayout.VERTICAL);


        // A width of 0 with weight 1 makes the column take all the width left after the icon and
        // its margin.
        LinearLayout.LayoutParams rightColumnLp = new LinearLayout.LayoutParams(
                0
                , LinearLayout.LayoutParams.WRAP_CONTENT
                , 1f);

        rightColumnLp.gravity = Gravity.CENTER_VERTICAL;
        rightColumnLp.leftMargin = (int) ( mDensity*6 );
        rightColumnLp.topMargin = rightColumnLp.bottomMargin = (int) (4 * mDensity);
        view.addView(rightColumn, rightColumnLp);

        //0 line
        LinearLayout nameLine = new LinearLayout(mContext);
        nameLine.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams nameLineLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rightColumn.addView(nameLine, nameLineLp);

        //app name
        TextView appName = new TextView(mContext);
        appName.setTextAppearance(mContext, 101515299);
        LinearLayout.LayoutParams appNameLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        nameLine.addView(appName, appNameLp);
        holder.appName = appName;

        //two, back mobile
        TextView bgNotice = createSpecialColorView(mContext);
        bgNotice.setText(R.string.disable_background_mobile_connect);
        // With weight 1 the notice fills what the name leaves of the line, and being single-line
        // it stays on that line.
        LinearLayout.LayoutParams bgNoticeLp = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,1f);
        bgNoticeLp.leftMargin = (int) (2*mDensity);
        nameLine.addView(bgNotice,bgNoticeLp);
        holder.bgMobileEnable = bgNotice;

        //first line
        LinearLayout mobileLine = new LinearLayout(mContext);
        mobileLine.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams mobileLineLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);


        rightColumn.addView(mobileLine, mobileLineLp);

        //one
        TextView mobileLabel = createView(mContext);
        mobileLabel.setText(R.string.mobile_type);
        LinearLayout.LayoutParams mobileLabelLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mobileLabelLp.gravity = Gravity.CENTER_VERTICAL;
        mobileLine.addView(mobileLabel, mobileLabelLp);

        //two
        ImageView mobileBar = new ImageView(mContext);
        // With WRAP_CONTENT width and no image set, the bar's size comes from its background and
        // from the minimum width bindView sets.
        mobileBar.setAdjustViewBounds(true);
        mobileBar.setBackgroundResource(R.drawable.traffic_mobile);
        LinearLayout.LayoutParams mobileBarLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mobileBarLp.gravity = Gravity.CENTER_VERTICAL;
        mobileBarLp.leftMargin = (int) (4 * mDensity);

        mobileLine.addView(mobileBar, mobileBarLp);
        holder.mobileTrafficImg = mobileBar;

        //three
        TextView mobileValue = createView(mContext);
        LinearLayout.LayoutParams mobileValueLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mobileValueLp.gravity = Gravity.CENTER_VERTICAL;
        mobileValueLp.leftMargin = (int) (4 * mDensity);

        mobileLine.addView(mobileValue, mobileValueLp);
        holder.mobileTrafficValue = mobileValue;

        //no
        ImageView mobileOff = new ImageView(mContext);
        mobileOff.setBackgroundResource(R.drawable.net_off);
        LinearLayout.LayoutParams mobileOffLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mobileOffLp.gravity = Gravity.CENTER_VERTICAL;
        mobileOffLp.leftMargin = (int) (4 * mDensity);

        mobileLine.addView(mobileOff, mobileOffLp);
        holder.enableMobileImg = mobileOff;

        //second panel
        LinearLayout wifiLine = new LinearLayout(mContext);
        wifiLine.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams wifiLineLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        rightColumn.addView(wifiLine, wifiLineLp);
        // The whole line is held, not just the bar, so bindView can hide the full Wi-Fi line.
        holder.wifiPanel = wifiLine;

        //one
        TextView wifiLabel = createView(mContext);
        wifiLabel.setText(R.string.wifi_type);
        LinearLayout.LayoutParams wifiLabelLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        wifiLabelLp.gravity = Gravity.CENTER_VERTICAL;
        wifiLine.addView(wifiLabel, wifiLabelLp);

        //two
        ImageView wifiBar = new ImageView(mContext);
        wifiBar.setAdjustViewBounds(true);
        wifiBar.setBackgroundResource(R.drawable.traffic_wifi);
        LinearLayout.LayoutParams wifiBarLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        wifiBarLp.gravity = Gravity.CENTER_VERTICAL;
        wifiBarLp.leftMargin = (int) (4 * mDensity);

        wifiLine.addView(wifiBar, wifiBarLp);
        holder.wifiTrafficImg = wifiBar;

        //three
        TextView wifiValue = createView(mContext);
        LinearLayout.LayoutParams wifiValueLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        wifiValueLp.gravity = Gravity.CENTER_VERTICAL;
        wifiValueLp.leftMargin = (int) (4 * mDensity);

        wifiLine.addView(wifiValue, wifiValueLp);
        holder.wifiTrafficValue = wifiValue;

        //no
        ImageView wifiOff = new ImageView(mContext);
        wifiOff.setBackgroundResource(R.drawable.net_off);
        LinearLayout.LayoutParams wifiOffLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        wifiOffLp.gravity = Gravity.CENTER_VERTICAL;
        wifiOffLp.leftMargin = (int) (4 * mDensity);

        wifiLine.addView(wifiOff, wifiOffLp);
        holder.enableWifiImg = wifiOff;

        //set tag
        view.setTag(holder);

        return view;
    }

    /**
     * Builds the orange, single-line, 12sp text used for the background-data notice.
     */
    private static TextView createSpecialColorView(Context context) {
        
        TextView textView = new TextView(context);
        textView.setTextColor(context.getResources().getColor(R.color.text_color_orange));
        textView.setSingleLine(true);
        textView.setTextSize(12.0f);
        return textView;
        
    }
    
    /**
     * The text size is set after the text appearance, so the 12sp value replaces any size that
     * appearance sets.
     */
    private static TextView createView(Context context) {

        TextView textView = new TextView(context);
        textView.setTextAppearance(context, 101515300);
        textView.setTextSize(12.0f);
        return textView;
    }

}
