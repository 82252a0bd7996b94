/*
 * Shows every installed app that holds the INTERNET permission, grouped by uid, as a sortable list
 * of per-uid traffic. A spinner chooses the date range, and a header shows the total for that
 * range. onAttach builds the shared state and starts a background thread that fills mUidInfos. It
 * then asks for firewall rules, either from stored config or from LBEFirewall through the
 * mGetResult broadcast. updateTraffic, called from outside, waits until that thread has finished,
 * pulls per-uid stats from the TrafficService and refreshes the adapter. The main thread, the
 * loader thread and the AsyncTasks all share mUidInfos and lock on it when they touch it together.
 */
package com.evteria.miui.networkassistant.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.data.DateOfTraffic;
import com.evteria.miui.networkassistant.data.GlobalConfig;
import com.evteria.miui.networkassistant.data.IUserDataDefault;
import com.evteria.miui.networkassistant.data.SortType;
import com.evteria.miui.networkassistant.logging.Log;
import com.evteria.miui.networkassistant.monitor.AppUsageItem;
import com.evteria.miui.networkassistant.monitor.Firewall;
import com.evteria.miui.networkassistant.monitor.FirewallConfig;
import com.evteria.miui.networkassistant.monitor.LBEFirewall;
import com.evteria.miui.networkassistant.monitor.MobileComparator;
import com.evteria.miui.networkassistant.monitor.NameComparator;
import com.evteria.miui.networkassistant.monitor.NewAppNetRule;
import com.evteria.miui.networkassistant.monitor.TrafficComparator;
import com.evteria.miui.networkassistant.monitor.TrafficService;
import com.evteria.miui.networkassistant.monitor.UidDetailProvider;
import com.evteria.miui.networkassistant.monitor.UidInfo;
import com.evteria.miui.networkassistant.monitor.UidInfoAdapter;
import com.evteria.miui.networkassistant.monitor.WLPolicyService;
import com.evteria.miui.networkassistant.ui.component.QScrollView;
import com.evteria.miui.networkassistant.utils.WLDateUtils;
import com.evteria.miui.networkassistant.utils.WLTextUtils;
import com.evteria.miui.networkassistant.utils.WLUiUtils;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import miui.util.UiUtils;

/**
 * The fragment is its own listener for the sort dialog, the spinner anchor click, list item clicks
 * and spinner popup dismissal. It also gets package removal callbacks, because onItemClick
 * registers it with AppDetailActivity.
 */
public class TrafficSortedFragment extends Fragment implements DialogInterface.OnClickListener, View.OnClickListener, AdapterView.OnItemClickListener, PopupWindow.OnDismissListener, OnPackageChangeListener
{
	/**
	 * Set in onAttach and used by the loader thread and the AsyncTasks, so it must be set before
	 * fillAppList runs.
	 */
	private Activity mActivity;
        private ListView mList;
        private UidInfoAdapter mUidInfoAdapter;
        private UidDetailProvider mUidDetailProvider;
        private NameComparator mNameComparator;
        private MobileComparator mMobileComparator;
        private TrafficComparator mTrafficComparator;
        private GlobalConfig mGlobalConfig;
        private FirewallConfig mFireConfig;
        private boolean mDisplaySystemApp;
        private boolean mDisplayWifi;
        private SortType mSortedType;
        /**
         * Maps a uid to its UidInfo. It is created in onAttach before the loader thread starts,
         * and each access that can overlap another thread locks on this map.
         */
        private SparseArray<UidInfo> mUidInfos;
        /**
         * Range selector passed to the comparators and the adapter: 2 for THIS_MONTH_TRAFFIC, 1
         * for TODAY_TRAFFIC, 0 for any other range. It starts at 1.
         */
        private int mType;
        private TrafficService mTrafficService;
        private boolean mHasSetTrafficService;
        private float mDensity;
        /**
         * True from the updateTraffic task's onPreExecute until its onPostExecute finishes the
         * refresh, so overlapping calls start no second task.
         */
        private boolean mIsUpdate;
        private QScrollView mScrollView;
        /**
         * Cycle day from WLPolicyService, handed to WLDateUtils when the month total at index 2 is
         * computed.
         */
        private int mMonthStart;
        /**
         * Reused for every header string, so it is cleared before each build.
         */
        private StringBuilder mBuff = new StringBuilder(128);
        private DateOfTraffic mDateOfTrafficType;
        private String[] mDateOfTraffic;
        /**
         * Last value seen for the secure setting "data_usage_adjusting_time", with -1 when the
         * setting is absent. A change makes refresh recompute the header totals.
         */
        private long mAdjustTime;
        /**
         * Both arrays are indexed by the DateOfTraffic ordinal, which is also the spinner
         * position. Mobile holds mobile-only bytes and total holds mobile plus wifi.
         */
        private long mMobileUsedBytes[] = new long[3];
        private long mTotalUsedBytes[] = new long[3];
        /**
         * Set by the loader when rules came from stored config. onPause clears it and pushes those
         * rules out once.
         */
        private boolean mApplyLBEFireWall;

        private TextView mSpinnerHead;
        private ImageView mSpinnerArrow;
        private LinearLayout mSpinnerAnchorView;
        private View mSpinnerDivider;
        /**
         * A new popup is built on each anchor click, so this holds only the latest one, which the
         * item listener dismisses.
         */
        private ListPopupWindow mSpinnerPopupWindow;
        /**
         * Set true by the loader thread once the app list is filled. The updateTraffic task polls
         * it. Nothing resets it, so updates after the first one do not wait.
         */
        private AtomicBoolean mFinishApp = new AtomicBoolean(false);
        
	@Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // Registered here with getActivity() and unregistered in onDestroy. The broadcast
            // makes the fragment ask LBEFirewall for all rules again.
            IntentFilter intentfilter = new IntentFilter();
            intentfilter.addAction("LBE_APP_RULES_UPDATED");
            getActivity().registerReceiver(mLBERuleUpdateReceiver, intentfilter);
        }
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
        {
            super.onActivityCreated(savedInstanceState);

            // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
            // fragment.
            setHasOptionsMenu(true);
        }

        /**
         * Builds the header as the label of the chosen range followed by its bytes in parentheses.
         * For example, with wifi hidden and position 1, the text is mDateOfTraffic[1] + "(" +
         * formatBytes(mMobileUsedBytes[1]) + ")".
         */
        private void updateSpinHeader()
        {
            int position = mDateOfTrafficType.ordinal();
            mBuff.delete(0, mBuff.length());
            mBuff.append(mDateOfTraffic[position]);
            long bytes = mDisplayWifi ? mTotalUsedBytes[position] : mMobileUsedBytes[position];
            // A negative byte count shows the label alone. The arrays start at zero, so before the
            // first update the header shows the formatted zero.
            if (bytes >= 0)
            {
                mBuff.append('(');
                mBuff.append(WLTextUtils.formatBytes(bytes));
                mBuff.append(')');
            }
            mSpinnerHead.setText(mBuff.toString());
        }

        /**
         * Fills mMobileUsedBytes from the service, then fills mTotalUsedBytes by adding wifi bytes
         * to the mobile bytes. It does nothing while no TrafficService is set.
         */
        private void updateUsedTraffic()
        {
            if (mTrafficService != null)
            {
                AppUsageItem[] appUsageItems = mTrafficService.mobileUsedBytes();
                if (appUsageItems != null)
                {
                    // Assumes the service returns at least three items, one per range index.
                    for (int i = 0;i < 3;i++)
                    {
                        mMobileUsedBytes[i] = appUsageItems[i].getTotal();
                        
                        // Only the month figure, at index 2, is passed through
                        // getThisMonthRealTraffic with the cycle day. Indices 0 and 1 stay as the
                        // service reported them.
                        if(2 == i)
                        {
                            mMobileUsedBytes[i] = WLDateUtils.getThisMonthRealTraffic(mActivity, mMobileUsedBytes[i], mMonthStart);
                        }
                    }
                }
                else
                {
                    // With no mobile data, indices 0 and 1 keep whatever they held before, and the
                    // month figure is derived from a base of 0.
                    mMobileUsedBytes[2] = WLDateUtils.getThisMonthRealTraffic(mActivity, 0, mMonthStart);
                }

                // Clamps the month figure to zero or more, so a negative adjustment shows as 0.
                mMobileUsedBytes[2] = mMobileUsedBytes[2] > 0 ? mMobileUsedBytes[2] : 0;
                // retry up to three times while a summed total comes out negative
                boolean overflow = false;
                for (int j = 0;!overflow && j <= 2 && mTrafficService != null;j++)
                {
                    appUsageItems = mTrafficService.wifiUsedBytes();
                    // Here "overflow" set to true means this pass is accepted. A negative sum sets
                    // it back to false and breaks, which forces another pass. After the third pass
                    // (j = 2) the values stay as computed.
                    overflow = true;
                    if (appUsageItems != null)
                    {
                        for (int i = 0;i < 3;i++)
                        {
                            // Total is wifi plus mobile per range. For example, wifi 300 plus
                            // mobile 500 gives 800. Index 2 adds wifi to the already adjusted and
                            // clamped mobile month figure.
                            mTotalUsedBytes[i] = appUsageItems[i].getTotal() + mMobileUsedBytes[i];
                            if (mTotalUsedBytes[i] < 0)
                            {
                                overflow = false;
                                break;
                            }
                        }
                    }
                    else
                    {
                        // With no wifi data, totals equal the mobile figures. The flag stays true,
                        // so the loop ends after this pass.
                        for (int i = 0;i < 3;i++)
                        {
                            mTotalUsedBytes[i] = mMobileUsedBytes[i];
                        }
                    }
                }
            }
        }
        
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
        {
            // Every handled item returns true. Anything else goes to the superclass.
            switch (item.getItemId()) 
            {
                case R.id.menu_refresh:
                {
                    // The service refreshes its own data. The list changes when updateTraffic runs
                    // again.
                    if (mTrafficService != null)
                    {
                        mTrafficService.refresh();
                    }
                    return true;
                }
                case R.id.menu_sort:
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setCancelable(true);
                    builder.setTitle(R.string.sort_dialog_title);
                    // The dialog pre-checks the current sort by ordinal, and this fragment's
                    // onClick(DialogInterface, int) receives the choice.
                    builder.setSingleChoiceItems(R.array.traffic_sort_type, mSortedType.ordinal(), this);
                    builder.show();
                    return true;
                }
                case R.id.menu_display_system_app:
                {
                    mDisplaySystemApp = true;
                    // Only the adapter filters system apps. The flag is kept so onDestroy can
                    // persist it and onPrepareOptionsMenu can toggle the menu items.
                    mUidInfoAdapter.setDisplaySysApp(mDisplaySystemApp);
                    return true;
                }
                case R.id.menu_hide_system_app:
                {
                    mDisplaySystemApp = false;
                    mUidInfoAdapter.setDisplaySysApp(mDisplaySystemApp);
                    return true;
                }
                case R.id.menu_display_wifi:
                {
                    mDisplayWifi = true;
                    // The adapter is given the shared map, so the lock keeps the loader thread and
                    // the AsyncTasks from changing it during the call.
                    synchronized (mUidInfos)
                    {
                        mUidInfoAdapter.setDisplayWifi(mDisplayWifi, mUidInfos);
                    }
                    // The header switches between the mobile and total arrays, so it is rebuilt
                    // right after the flag changes.
                    updateSpinHeader();
                    
                    return true;
                }
                case R.id.menu_hide_wifi:
                {
                    mDisplayWifi = false;
                    synchronized (mUidInfos)
                    {
                        mUidInfoAdapter.setDisplayWifi(mDisplayWifi, mUidInfos);
                    }
                    updateSpinHeader();
                    
                    return true;
                }
                case R.id.menu_batch_connect_control:
                {
                    // AppFireRuleActivity takes its inputs through static setters, so they must
                    // all be set before the activity starts.
                    AppFireRuleActivity.setType(mType);
                    AppFireRuleActivity.setNonSysUidInfos(mUidInfoAdapter.getControlList());
                    AppFireRuleActivity.setAllUids(mUidInfoAdapter.getAllUidList());
                    Intent intent = new Intent(mActivity, AppFireRuleActivity.class);
                    mActivity.startActivity(intent);
                    return true;
                }
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * Runs only after onAttach has set mActivity. The work runs on a new thread, because
         * listing packages and checking permissions can be slow.
         */
        private void fillAppList()
        {
            if(mActivity != null)
            {
                new Thread()
                {
                    @Override
                    public void run()
                    {
                        super.run();
                        
                        PackageManager pm = mActivity.getPackageManager();
                        // The flags value of 0 asks for basic ApplicationInfo only.
                        List<ApplicationInfo> installedAppList = pm.getInstalledApplications(0);
                        if (installedAppList != null)
                        {
                            int[] allUids = new int[installedAppList.size()];
                            int index = 0;

                            for (ApplicationInfo app : installedAppList)
                            {
                                // checkPermission returns PackageManager.PERMISSION_GRANTED, which
                                // is 0, when the permission is granted. Apps without INTERNET are
                                // skipped.
                                int perm = pm.checkPermission("android.permission.INTERNET", app.packageName);
                                if (perm != 0)
                                {
                                    continue;
                                }
                                int uid = app.uid;
                                UidInfo uidInfo;
                                // The main thread reads and changes the map under the same lock.
                                synchronized (mUidInfos)
                                {
                                    uidInfo = mUidInfos.get(uid);
                                    // Packages that share a uid end up in one UidInfo. The first
                                    // one seen creates the entry and its detail, and later ones
                                    // only add their application. Uid 1000 has its detail fetched
                                    // again each time it is seen.
                                    if (uidInfo == null)
                                    {
                                        uidInfo = new UidInfo(uid);
                                        uidInfo.mUidDetail = mUidDetailProvider.getUidDetail(uid, true, app);
                                        mUidInfos.put(uid, uidInfo);
                                    }
                                    else if (uid == 1000)
                                    {
                                        uidInfo.mUidDetail = mUidDetailProvider.getUidDetail(uid, true, app);
                                    }
                                }
                                
                                // Runs outside the lock, so this call relies on the UidInfo object
                                // rather than on the map.
                                uidInfo.addApplication(app);
                                // Only uids that passed the permission check are written, so
                                // entries past index keep the value 0.
                                allUids[index++] = uid;
                            }

                            // A non-empty "MobileForbiddenUids" value means rules come from local
                            // config. Otherwise rules are requested from LBEFirewall and arrive
                            // asynchronously in mGetResult.
                            String forbiddenUids = FirewallConfig.getInstance(mActivity.getApplicationContext()).Get("MobileForbiddenUids");
                            if (!TextUtils.isEmpty(forbiddenUids))
                            {
                                Firewall.loadRules(mActivity, mUidInfos);
                                mApplyLBEFireWall = true;
                            }
                            else
                            {
                                LBEFirewall.getUidRule(mActivity, allUids, mGetResult);
                            }
                            
                            // Set after the rule request is sent, so the LBEFirewall reply may
                            // land after updateTraffic has already refreshed the list.
                            mFinishApp.set(true);
                            if(handler != null)
                            {
                                // Message 256 makes the main-thread handler refresh the adapter
                                // from the map. onDestroy nulls the handler, so after destroy
                                // nothing is sent.
                                handler.sendEmptyMessage(256);
                            }
                            
                            if(installedAppList != null)
                            {
                                installedAppList.clear();
                            }
                        }
                        
                    }
                }.start();
            }
        }

	@Override
        public void onPause()
        {
            super.onPause();
            // The flag is cleared before the save, so repeated pauses push the config-loaded rules
            // only once.
            if (mApplyLBEFireWall)
            {
                mApplyLBEFireWall = false;
                applyOrSaveRules();
            }
        }

        /**
         * Saves all rules in mUidInfos to LBEFirewall off the main thread. mSetResult gets the
         * result, and a marker is then written into FirewallConfig.
         */
        private void applyOrSaveRules()
        {
            new AsyncTask<Void, Void, Void>()
            {
                private FirewallConfig mFirewallConfig;
                
                @Override
                protected void onPreExecute()
                {
                    super.onPreExecute();
                    // onPreExecute runs on the thread that called execute, before doInBackground,
                    // so the config is ready for the background step.
                    mFirewallConfig = FirewallConfig.getInstance(mActivity.getApplicationContext());
                }
                
                @Override
                protected Void doInBackground(Void... params)
                {
                    // The global firewall switch comes from the config fetched in onPreExecute.
                    // The two new-app defaults come from mFireConfig. All three default to true.
                    boolean fireWall = mFirewallConfig.getBoolean("fire_wall", true);
                    boolean newAppMobileEnable = mFireConfig.getBoolean("new_app_mo", true);
                    boolean newAppWifiEnable = mFireConfig.getBoolean("new_app_wifi", true);
                    // The lock keeps the loader and the refresh task from changing the map while
                    // the rules are being saved.
                    synchronized (mUidInfos)
                    {
                        LBEFirewall.saveRules(mActivity.getApplicationContext(), mUidInfos, fireWall, newAppMobileEnable, newAppWifiEnable, mSetResult);
                    }
                    return null;
                }
                
                @Override
                protected void onPostExecute(Void result)
                {
                    super.onPostExecute(result);
                    // Runs on the main thread after the save call returns, then writes the config
                    // at once with SaveNow.
                    mFirewallConfig.Set("LBE_FIREWALL", "LBE_FIREWALL");
                    mFirewallConfig.SaveNow();
                }
             }.execute();
        }

	@Override
        public void onAttach(Activity activity)
	{
	    super.onAttach(activity);
            // The order matters: the map and mUidDetailProvider must exist before fillAppList
            // starts the thread that uses them.
            mActivity = activity;
            // 256 is only the starting capacity. The SparseArray grows as uids are added.
            mUidInfos = new SparseArray<UidInfo>(256);
	    mGlobalConfig = GlobalConfig.getInstance(mActivity.getApplicationContext());
	    mFireConfig = FirewallConfig.getInstance(mActivity.getApplicationContext());
            mUidDetailProvider = UidDetailProvider.getInstance(activity.getApplicationContext());
            mType = 1;
            mNameComparator = new NameComparator();
            // The two traffic comparators start with mType and are switched later through update()
            // when the range changes.
            mMobileComparator = new MobileComparator(mType);
            mTrafficComparator = new TrafficComparator(mType);
            // Restores the saved sort by ordinal, falling back to the ordinal of
            // IUserDataDefault.SORT_TYPE when nothing is stored.
            mSortedType = SortType.fromInt(mGlobalConfig.getInt("sort_type", IUserDataDefault.SORT_TYPE.ordinal()));
            mDisplaySystemApp = mGlobalConfig.getBoolean("display_sys_app", true);
            mDateOfTrafficType = IUserDataDefault.DATE_OF_TRAFFIC;
            mDisplayWifi = mGlobalConfig.getBoolean("display_wifi", false);
            Comparator<UidInfo> comp;
            switch (mSortedType)
            {
            // Any sort type not listed falls through to the mobile comparator.
            default:
            case SORTED_BY_MOBILE:
            	comp = mMobileComparator;
            	break;
            case SORTED_BY_NAME:
            	comp = mNameComparator;
            	break;
            case SORTED_BY_TRAFFIC:
            	comp = mTrafficComparator;
            	break;
            }
            mUidInfoAdapter = new UidInfoAdapter(mActivity, comp, mType, mDisplayWifi, mDisplaySystemApp);
            mUidInfoAdapter.setFireWall(mFireConfig.getBoolean("fire_wall", true));
            
            // Passes whatever service setTrafficService stored earlier, which may be null. A later
            // setTrafficService call passes a new one on.
            mUidInfoAdapter.setTrafficService(mTrafficService);

            fillAppList();
            
            mDensity = mActivity.getResources().getDisplayMetrics().density;
	    mMonthStart = WLPolicyService.getInstance().getCycleDay();

            // -1 is the fallback when the secure setting is absent. refresh compares later reads
            // against this value.
            mAdjustTime = Settings.Secure.getLong(mActivity.getContentResolver(), "data_usage_adjusting_time", -1l);
        }

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
            // Builds the layout in code: a spinner-like header row above a RelativeLayout. That
            // layout stacks a shadow divider, a loading view and the list.
            final LinearLayout root = new LinearLayout(mActivity);
            root.setOrientation(LinearLayout.VERTICAL);
            
            // Must be loaded before updateSpinHeader below, which indexes this array.
            mDateOfTraffic = mActivity.getResources().getStringArray(R.array.date_of_traffic);
            mSpinnerAnchorView = new LinearLayout(mActivity);
            mSpinnerAnchorView.setOnClickListener(this);
            mSpinnerAnchorView.setOrientation(LinearLayout.HORIZONTAL);
            // Sizes are given in dp and converted with the screen density. For example, at density
            // 2.0, 11 dp becomes 22 px.
            mSpinnerAnchorView.setPadding((int)(11 * mDensity), 0, (int)(11 * mDensity), 0);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            root.addView(mSpinnerAnchorView, llp);

            mSpinnerHead = new TextView(mActivity);
            // Lets the text show the pressed state of the anchor row.
            mSpinnerHead.setDuplicateParentStateEnabled(true);
            mSpinnerHead.setTextSize(16);
            mSpinnerHead.setTextColor(UiUtils.getColor(mActivity, android.R.attr.textColorPrimary));
            updateSpinHeader();

            llp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            llp.topMargin = llp.bottomMargin = (int)(12 * mDensity);
            llp.leftMargin = (int)(3 * mDensity);
            llp.gravity = Gravity.CENTER_VERTICAL;
            mSpinnerAnchorView.addView(mSpinnerHead, llp);

            mSpinnerArrow = new ImageView(mActivity);
            mSpinnerArrow.setBackgroundResource(R.drawable.spin_normal);
            llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            llp.leftMargin = (int)(4 * mDensity);
            llp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            mSpinnerAnchorView.addView(mSpinnerArrow, llp);
            
            RelativeLayout layout = new RelativeLayout(mActivity);
            llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            root.addView(layout, llp);

            // Shadow strip 13.5 dp tall at the top of the content area. It is added first, so the
            // views added after it draw over it.
            mSpinnerDivider = WLUiUtils.createShadowView(mActivity);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(13.5f * mDensity));
            layout.addView(mSpinnerDivider, rlp);

            // Holds the "loading" text. updateTraffic hides it once stats have been loaded into
            // the list.
            mScrollView = new QScrollView(mActivity);
            mScrollView.setFillViewport(true);
            rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layout.addView(mScrollView, rlp);

            TextView loadingView = WLUiUtils.createView(mActivity);
            loadingView.setText(R.string.loading_app);
            loadingView.setTextSize(18);
            loadingView.setGravity(Gravity.CENTER);
            llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            llp.gravity = Gravity.CENTER;
            mScrollView.addView(loadingView, llp);

            mList = new ListView(mActivity);
            // Uses the standard list id, so code looking for android.R.id.list finds this view.
            mList.setId(android.R.id.list);
            mList.setCacheColorHint(0);
            mList.setOnItemClickListener(this);
            mList.setBackground(null);
            rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // The 2 dp top margin offsets the list slightly below the top edge of the stacked
            // area.
            rlp.topMargin = (int)(2 * mDensity);
            layout.addView(mList, rlp);
            
            // The adapter was built in onAttach. If the loader has already posted its refresh, the
            // list shows rows right away.
            mList.setAdapter(mUidInfoAdapter);
            
            return root;
	}

        @Override
	public void onResume() 
        {
            super.onResume();
            
            // Re-reads the billing cycle day, because it may have changed while the fragment was
            // hidden. refresh runs in either case.
            int monthStart = WLPolicyService.getInstance().getCycleDay();
            if (mMonthStart!= monthStart)
            {
                mMonthStart= monthStart;
                refresh();
            }
            else
            {
                refresh();
            }
        }


        /**
         * Reapplies the firewall switch to the adapter and redraws it. The header totals are
         * recomputed only when the adjusting-time setting has changed.
         */
        private void refresh()
        {
            if (mUidInfoAdapter != null)
            {
                mUidInfoAdapter.setFireWall(mFireConfig.getBoolean("fire_wall", true));
                mUidInfoAdapter.notifyDataSetChanged();
            }

            long adjustTime = Settings.Secure.getLong(mActivity.getContentResolver(), "data_usage_adjusting_time", -1l);
            if (mAdjustTime != adjustTime)
            {
                mAdjustTime = adjustTime;
                updateTitle();
            }
        }
        
	@Override
	public void onDestroy() 
        {
            // Releases the adapter and stops receiving broadcasts. Display settings are written
            // back only if they differ from the stored values.
            super.onDestroy();
            
            if (mUidInfoAdapter != null)
            {
                mUidInfoAdapter.release();
                mUidInfoAdapter = null;
            }
            
            mTrafficService = null;
            getActivity().unregisterReceiver(mLBERuleUpdateReceiver);

            boolean changed = false;
            // For example, if the stored value is true and the user hid system apps, the string
            // "false" is saved and changed becomes true.
            boolean displaySystemApp = mGlobalConfig.getBoolean("display_sys_app", true);
            if (this.mDisplaySystemApp != displaySystemApp)
            {
                changed = true;
                mGlobalConfig.Set("display_sys_app", "" + this.mDisplaySystemApp);
            }
            
            boolean displayWifi = mGlobalConfig.getBoolean("display_wifi", false);
            if (mDisplayWifi != displayWifi)
            {
                changed = true;
                mGlobalConfig.Set("display_wifi", "" + this.mDisplayWifi);
            }
            int sortType = mGlobalConfig.getInt("sort_type", IUserDataDefault.SORT_TYPE.ordinal());
            if(sortType != mSortedType.ordinal())
            {
                changed = true;
                mGlobalConfig.Set("sort_type", "" + this.mSortedType.ordinal());
            }
            
            if (changed)
            {
            	// A single SaveNow covers all three settings, and it runs only when at least one
            	// of them changed.
            	mGlobalConfig.SaveNow();
            }
            
            mGlobalConfig = null;
            // Nulling the handler stops the loader thread from posting message 256 after the
            // fragment is destroyed.
            handler = null;
        }
	
	@Override
	public void onClick( DialogInterface dialog, int which ) 
        {
            // List choices come in as indexes 0 and up, while dialog button ids are negative, so
            // only real choices pass. The index is read as a SortType ordinal.
            if( which >= 0 )
            {
            	SortType sortedType = SortType.fromInt(which);
            	dialog.dismiss();
            	// The dialog closes on any choice, but the adapter is re-sorted only when the sort
            	// type actually changes.
            	if( sortedType != mSortedType )
            	{
                    mSortedType = sortedType;
                    if( SortType.SORTED_BY_MOBILE == mSortedType )
                    {
                        mUidInfoAdapter.sort(mMobileComparator);
                    }
                    else if( SortType.SORTED_BY_TRAFFIC == mSortedType )
                    {
                        mUidInfoAdapter.sort(mTrafficComparator);
                    }
                    else
                    {
                        mUidInfoAdapter.sort(mNameComparator);
                    }
            	}
            }
	}
	
	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) 
        {
            super.onCreateOptionsMenu( menu, inflater );
            
            // Batch control is the only item that may show as an action. The others go to the
            // overflow menu.
            MenuItem item = menu.add(0, R.id.menu_batch_connect_control, 0, R.string.batch_connect_control);
            item.setIcon(R.drawable.batch_control);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            
            menu.add( 0, R.id.menu_refresh, 0, R.string.menu_refresh );
            menu.add( 0, R.id.menu_sort, 0, R.string.menu_sort );
            
            // Both the hide and show items are added for wifi and for system apps.
            // onPrepareOptionsMenu shows only the one that flips the current state.
            menu.add( 0, R.id.menu_hide_wifi, 0, R.string.menu_hide_wifi );
            menu.add( 0, R.id.menu_display_wifi, 0, R.string.menu_display_wifi );
            menu.add( 0, R.id.menu_hide_system_app, 0, R.string.menu_hide_system_app );
            menu.add( 0, R.id.menu_display_system_app, 0, R.string.menu_display_system_app);
	}
	
	@Override
	public void onPrepareOptionsMenu( Menu menu ) 
        {
            super.onPrepareOptionsMenu(menu);

            MenuItem item = menu.findItem( R.id.menu_display_wifi );
            if( item != null )
            {
                item.setVisible(!mDisplayWifi);
            }
            
            item = menu.findItem( R.id.menu_hide_wifi );
            if( item != null )
            {
                item.setVisible(mDisplayWifi);
            }
            
            item = menu.findItem( R.id.menu_display_system_app );
            if( item != null )
            {
                item.setVisible(!mDisplaySystemApp);
            }
            
            item = menu.findItem( R.id.menu_hide_system_app );
            if( item != null )
            {
                item.setVisible(mDisplaySystemApp);
            }
	}

	@Override
	public void onItemClick( AdapterView<?> parent, View view, int position, long id ) 
        {
            // Looks up the clicked uid's packages. An empty result means the app is gone, so its
            // row is removed. Otherwise AppDetailActivity opens for that uid.
            String[] pkgArray = null;
            UidInfo uidInfo = null;
            try 
            {
                uidInfo = (UidInfo) mUidInfoAdapter.getItem(position);
                pkgArray = getActivity().getPackageManager().getPackagesForUid(uidInfo.mUid);
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
                
            // No packages for the uid: the user is told the app was deleted, the uid is dropped
            // from the map, and the adapter is rebuilt from the map.
            if( pkgArray == null || pkgArray.length <= 0 )
            {
                Toast.makeText(mActivity, getString(R.string.app_has_deleted, uidInfo.mUidDetail.label), Toast.LENGTH_SHORT).show();
                mUidInfos.delete(uidInfo.mUid);
                if (mUidInfoAdapter != null)
                {
                    mUidInfoAdapter.refresh(mUidInfos);
                }
                return;
            }

            if(uidInfo != null)
            {

                // AppDetailActivity takes its inputs through static setters, so all of them are
                // set before it starts. Registering this fragment lets packageRemove be called
                // from there.
                AppDetailActivity.setOnPackageChangeListener(this);
                AppDetailActivity.setUidInfo(uidInfo, mDisplayWifi, mType);
                AppDetailActivity.setTrafficService(mTrafficService);
                Intent intent = new Intent(mActivity, AppDetailActivity.class);
                mActivity.startActivity(intent);
            }
	}

        /**
         * A null service is ignored, so an earlier one stays in place. If the adapter already
         * exists it gets the service and redraws.
         */
        public void setTrafficService(TrafficService trafficService)
        {
            if (trafficService != null)
            {
                mTrafficService = trafficService;
                if (mUidInfoAdapter != null)
                {
                    mUidInfoAdapter.setTrafficService(mTrafficService);
                    mUidInfoAdapter.notifyDataSetChanged();

                }
            }
        }

        /**
         * Recomputes the used-byte arrays, then redraws the header from them. The order matters,
         * because the header reads those arrays.
         */
        private void updateTitle()
        {
            updateUsedTraffic();
            updateSpinHeader();
        }
        
        /**
         * Called from outside when new traffic data is available. It updates the header now, then
         * runs a task that waits for the app list, loads per-uid stats and refreshes the list.
         */
        public void updateTraffic()
        {
            if (!mHasSetTrafficService)
            {
                mHasSetTrafficService = true;
            }
            
            // Skipped while an earlier update task has not finished its refresh.
            if (!mIsUpdate)
            {
                updateTitle();
                mMonthStart = WLPolicyService.getInstance().getCycleDay();
                new AsyncTask<Void, Void, Void>()
                {

                    @Override
                    protected Void doInBackground(Void... params)
                    {
                        // wait until the app list has been filled
                        try
                        {
                            // Polls every 50 ms until the loader thread sets mFinishApp, or until
                            // the task is cancelled. An interrupt also ends the wait.
                            while (!mFinishApp.get() && !isCancelled())
                            {
                                TimeUnit.MILLISECONDS.sleep(50);
                            }
                        }
                        catch (InterruptedException e)
                        {
                        }
                        return null;
                    }

                    @Override
                    protected void onPreExecute()
                    {
                        // Runs on the calling thread before execute returns, so a second call
                        // right after this one already sees mIsUpdate as true.
                        mIsUpdate = true;
                    }

                    @Override
                    protected void onPostExecute(Void result)
                    {
                        // Skips the whole refresh when the service, adapter or map has been
                        // cleared, for example after onDestroy.
                        if (mTrafficService != null && mUidInfoAdapter != null && mUidInfos != null)
                        {
                            int size = mUidInfos.size();
                            for (int i = 0;i < size;i++)
                            {
                                // keyAt(i) together with get(key) visits every entry in key order,
                                // from index 0 to size - 1.
                                int key = mUidInfos.keyAt(i);
                                UidInfo uidInfo = mUidInfos.get(key);
                                if (mTrafficService != null)
                                {
                                    synchronized (mUidInfos)
                                    {
                                        // Fills each UidInfo's stats from the service under the
                                        // map lock, so the loader and the rule receiver cannot
                                        // change entries during the call.
                                        mTrafficService.getUidStat(uidInfo);
                                    }
                                }
                                else
                                {
                                    break;
                                }
                            }
                            
                            // Hides the loading view after the first successful load, so the list
                            // underneath can be seen.
                            if(mScrollView.getVisibility() == View.VISIBLE)
                            {
                                mScrollView.setVisibility(View.GONE);
                            }

                            if (mUidInfoAdapter != null)
                            {
                                mUidInfoAdapter.refresh(mUidInfos);
                            }
                            mIsUpdate = false;

                            // If the batch control screen is open, it gets the updated control
                            // list.
                            if (AppFireRuleActivity.isShow())
                            {
                                AppFireRuleActivity.setNonSysUidInfos(mUidInfoAdapter.getControlList());
                            }

                            super.onPostExecute(result);
                        }
                        else
                        {
                            return;
                        }
                    }

                }.execute();
            }
        }

        /**
         * Runs on the thread that created the fragment. Message 256 from the loader thread
         * refreshes the adapter from the map under the lock. Other message codes are ignored.
         */
        private Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                case 256:
                {
                    if (mUidInfoAdapter != null && mUidInfos != null)
                    {
                        synchronized (mUidInfos)
                        {
                            mUidInfoAdapter.refresh(mUidInfos);
                        }
                    }
                    break;
                }
                default:
                    break;
                }
            }
        };

        /**
         * When rules change elsewhere, it requests the rules for all uids again. The null list
         * asks for all of them, and the reply goes to mGetResult.
         */
        private BroadcastReceiver mLBERuleUpdateReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent)
            {
                LBEFirewall.getUidRule(mActivity, null, mGetResult);
            }
            
        };
        
        /**
         * Receives the rule reply as result extras: parallel arrays of uids, mobile rules and wifi
         * rules, where a non-zero value means the network is enabled.
         */
        private BroadcastReceiver mGetResult = new BroadcastReceiver(){

            @Override
            public void onReceive(Context context, Intent intent)
            {
                Bundle bundle = this.getResultExtras(true);
                if (bundle == null)
                {
                    Log.e("traffic_sorted", "can't get LBE Rule");
                }
                else
                {
                    // The three arrays are read by the same index, so they are expected to have
                    // the same length as uids.
                    int[] uids = bundle.getIntArray("extra_uid_list");
                    int[] mobileRules = bundle.getIntArray("extra_mobilerule_list");
                    int[] wifiRules = bundle.getIntArray("extra_wifirule_list");
                    if (uids != null && mobileRules != null && wifiRules != null)
                    {
                        synchronized (mUidInfos)
                        {
                            int count = uids.length;
                            for (int i = 0;i < count;i++)
                            {
                                int uid = uids[i];
                                // The entry for uid -1 holds the default rule for new apps and is
                                // cached in NewAppNetRule. A lookup for -1 in the map then usually
                                // finds nothing.
                                if (-1 == uid)
                                {
                                    NewAppNetRule.getInstance().cacheRule(mobileRules[i] != 0, wifiRules[i] != 0);
                                }
                                // Uids that are not in the map, such as apps without INTERNET, are
                                // skipped.
                                UidInfo uidInfo = mUidInfos.get(uid);
                                if (uidInfo != null)
                                {
                                    uidInfo.mEnableMobile = mobileRules[i] != 0;
                                    uidInfo.mEnableWifi = wifiRules[i] != 0;
                                }
                            }
                        }
                    }
                }
            }
            
        };
        
        /**
         * Receives the result of LBEFirewall.saveRules and only logs it.
         */
        private BroadcastReceiver mSetResult = new BroadcastReceiver()
        {

            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (mSetResult != null)
                {
                    Log.d("traffic_sorted", "apply rule success");
                }
            }

        };
        
        /**
         * Opens the date-range popup under the header row. The arrow switches to its dropdown
         * image until onDismiss restores it.
         */
        @Override
        public void onClick(View v)
        {
            if(mSpinnerAnchorView == v || mSpinnerHead == v)
            {
                mSpinnerArrow.setBackgroundResource(R.drawable.spin_dropdown);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                        mActivity, android.R.layout.simple_spinner_dropdown_item, mDateOfTraffic);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mSpinnerPopupWindow = new ListPopupWindow(mActivity);
                mSpinnerPopupWindow.setOnItemClickListener(mSpinItemClickListener);
                mSpinnerPopupWindow.setModal(true);
                mSpinnerPopupWindow.setAdapter(adapter);
                mSpinnerPopupWindow.setOnDismissListener(this);

                mSpinnerPopupWindow.setAnchorView(mSpinnerAnchorView);
                mSpinnerPopupWindow.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
                mSpinnerPopupWindow.show();
                // ListPopupWindow only has a list view after show, so the choice mode and the
                // selection are set after show is called.
                mSpinnerPopupWindow.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                mSpinnerPopupWindow.setSelection(mDateOfTrafficType.ordinal());
            }
        }
        
        /**
         * Handles a range choice from the popup. For example, choosing the position of
         * THIS_MONTH_TRAFFIC sets mType to 2, updates both comparators and makes the adapter use
         * range 2.
         */
        private AdapterView.OnItemClickListener mSpinItemClickListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id)
            {
                // Picking the range that is already active changes nothing and only closes the
                // popup.
                if (position != mDateOfTrafficType.ordinal())
                {
                    mDateOfTrafficType = DateOfTraffic.fromInt(position);
                    updateSpinHeader();
                    if (mDateOfTrafficType == DateOfTraffic.THIS_MONTH_TRAFFIC)
                    {
                        mType = 2;
                    }
                    else if (mDateOfTrafficType == DateOfTraffic.TODAY_TRAFFIC)
                    {
                        mType = 1;
                    }
                    else
                    {
                        mType = 0;
                    }
                    mMobileComparator.update(mType);
                    mTrafficComparator.update(mType);
                    mUidInfoAdapter.setType(mType);
                }
                // The popup closes on every click, which fires onDismiss and restores the arrow.
                mSpinnerPopupWindow.dismiss();
            }
        };

        /**
         * Called whenever the popup closes, including on outside taps. It puts the arrow image and
         * the header text color back.
         */
        @Override
        public void onDismiss()
        {
            mSpinnerArrow.setBackgroundResource(R.drawable.spin_normal);
            mSpinnerHead.setTextColor(UiUtils.getColor(mActivity, android.R.attr.textColorPrimary));
        }

        /**
         * Callback from AppDetailActivity when an app is removed. The uid is dropped from the map
         * and from the detail cache, then the list is rebuilt.
         */
        @Override
        public void packageRemove(int uid)
        {
            if (mUidInfos != null)
            {
                mUidInfos.delete(uid);
            }
            UidDetailProvider.getInstance(getActivity()).remove(uid);

            if (mUidInfoAdapter != null)
            {
                mUidInfoAdapter.refresh(mUidInfos);
            }
        }
}
