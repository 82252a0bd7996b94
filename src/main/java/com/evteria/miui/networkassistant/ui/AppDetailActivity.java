/*
 * Shows the network traffic of one app uid and lets the user force-stop it or open its system
 * settings page. The caller must first pass in a TrafficService, a UidInfo and a start period
 * through the static setters. If no UidInfo was set, onCreate finishes the activity at once. A
 * detail-update broadcast posts message 1024 to the handler, which reloads hourly and per-day
 * arrays from the service and draws the selected period on the chart and spinner head. Dragging on
 * the chart shows a floating window with one bucket's value. The menu actions use the first
 * package of the uid, and PackageMonitor forwards package removals to a static listener.
 */
package com.evteria.miui.networkassistant.ui;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.UiMargin;
import com.evteria.miui.networkassistant.monitor.AppUsageItem;
import com.evteria.miui.networkassistant.monitor.TrafficService;
import com.evteria.miui.networkassistant.monitor.UidInfo;
import com.evteria.miui.networkassistant.monitor.WLPolicyService;
import com.evteria.miui.networkassistant.ui.component.QChartView;
import com.evteria.miui.networkassistant.ui.component.QScrollView;
import com.evteria.miui.networkassistant.ui.component.TrafficDragView;
import com.evteria.miui.networkassistant.utils.DrawableCache;
import com.evteria.miui.networkassistant.utils.WLDateUtils;
import com.evteria.miui.networkassistant.utils.WLReflectUtils;
import com.evteria.miui.networkassistant.utils.WLTextUtils;
import com.evteria.miui.networkassistant.utils.WLUiUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;

public class AppDetailActivity extends BaseActivity implements View.OnClickListener, PopupWindow.OnDismissListener, QChartView.ChartDragListener {
    /**
     * Set through setTrafficService before launch. The update methods read detail data from it
     * directly, so a 1024 message assumes it is set.
     */
    private static TrafficService sTrafficService;
    /**
     * The uid whose traffic is shown. onCreate finishes the activity when it is null, so
     * setUidInfo must run before the activity starts.
     */
    private static UidInfo sUidInfo;
    /**
     * When true, the spinner labels come from date_of_app_all instead of date_of_app.
     */
    private static boolean sDisplayWifi;
    /**
     * The starting spinner position, copied into mType in onCreate.
     */
    private static int sType;
    /**
     * Receives the uid from package-removed broadcasts through PackageMonitor. It is static, so it
     * is shared by every instance and outlives this one.
     */
    private static OnPackageChangeListener mOnPackageChangeListener;

    private Handler handler;
    private AppDetailFragment mDetailFragment;
    /**
     * The selected period, 0 to 5. Positions 0 and 3 are yesterday, 1 and 4 today, 2 and 5 this
     * month. Positions 0 to 2 chart the arrays filled from item[0], and 3 to 5 those filled from
     * item[1]. It also indexes mDateOfTraffic, so the label array needs six entries.
     */
    private int mType;
    /**
     * All packages that share the uid, or null. Element 0 is the package used for the reload, the
     * admin check, the restart query and the settings screen.
     */
    private String[] mPackages;

    private LinearLayout mSpinnerAnchorView;
    private TextView mSpinnerHead;
    private ImageView mSpinnerArrow;
    private ListPopupWindow mSpinnerPopupWindow;
    private String[] mDateOfTraffic;
    private Drawable mSpinnerAnchorBg;
    private QChartView mQChartView;
    private QScrollView mScrollView;

    private int ICON_WIDTH_PX;
    private int ICON_HEIGHT_PX;

    private MenuItem mForceStopMenuItem;
    private MenuItem mAppDetailMenuItem;
    private boolean mDetailEnable;
    private boolean mStopEnable;

    private DevicePolicyManager mDpm;
    private PackageManager mPackageManager;
    private PackageMonitor mPackageMonitor;

    private int mScreenWidth;
    private long mTodayStart;
    private long mThisMonthStart;
    private TrafficDragView mTrafficDragView;
    private WindowManager mWindowManager;
    /**
     * Popup width allowances for hourly and monthly charts. onCreate replaces them with dimension
     * resources, and the drag methods use them to keep the popup on screen.
     */
    private int X_MARGIN_HOUR = 140;
    private int X_MARGIN_MONTH = 72;
    private WindowManager.LayoutParams mLayoutParams;

    /**
     * Sums over the 24 or 31 buckets, refreshed by the update methods and shown by
     * updateSpinnerHead.
     */
    private long mTodayTotalTraffic;
    private long mYesterdayTotalTraffic;
    private long mThisMonthTotalTraffic;
    private long mTodayWLANTraffic;
    private long mYesterdayWLANTraffic;
    private long mThisMonthWLANTraffic;
    /**
     * Per-bucket byte counts read by the chart and getTraffic. Today's arrays are created in
     * onCreate. Yesterday and month arrays are created only on their first update, so they stay
     * null until a 1024 message has been handled.
     */
    private long[] mTodayTraffic;
    private long[] mYesterdayTraffic;
    private long[] mThisMonthTraffic;

    private long[] mTodayMobileTraffic;
    private long[] mYesterdayMobileTraffic;
    private long[] mThisMonthMobileTraffic;

    private int[] mLocations = new int[2];

    /**
     * Turns each WALI_UPDATE_DETAIL_TRAFFIC broadcast into message 1024, so the reload runs in
     * handleMessage. It does nothing while the handler is still null.
     */
    private BroadcastReceiver mTrafficDetailChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (handler != null) {
                handler.sendEmptyMessage(1024);
            }
        }
    };

    /**
     * Result receiver for the ordered restart query sent by checkForceStop. The broadcast starts
     * as RESULT_CANCELED, so force stop is enabled only if some receiver changed the result code.
     */
    private final BroadcastReceiver mCheckKillProcessesReceiver
            = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateForceStopButton(getResultCode() != RESULT_CANCELED);
        }
    };

    public static void setTrafficService(final TrafficService trafficService) {
        sTrafficService = trafficService;
    }

    public static void setOnPackageChangeListener(OnPackageChangeListener l) {
        mOnPackageChangeListener = l;
    }

    /**
     * displayAll picks the spinner label array, and type is the first spinner position.
     */
    public static void setUidInfo(final UidInfo uidInfo, final boolean displayAll, final int type) {
        sUidInfo = uidInfo;
        sDisplayWifi = displayAll;
        sType = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any receiver is registered. onDestroy relies on this when it checks
        // sUidInfo and mPackageMonitor.
        if (null == sUidInfo) {
            finish();
            return;
        }

        X_MARGIN_HOUR = getResources().getDimensionPixelSize(R.dimen.app_detail_x_margin_hour);
        X_MARGIN_MONTH = getResources().getDimensionPixelSize(R.dimen.app_detail_x_margin_month);

        final IntentFilter ifl = new IntentFilter();
        ifl.addAction("android.intent.action.WALI_UPDATE_DETAIL_TRAFFIC");
        registerReceiver(mTrafficDetailChangedReceiver, ifl);
        // May be null when the uid has no packages. checkForceStop then disables force stop.
        mPackages = getPackageManager().getPackagesForUid(sUidInfo.mUid);

        mDpm = (DevicePolicyManager) getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        mPackageManager = getPackageManager();

        //Initialize size of icon.
        ICON_WIDTH_PX = ICON_HEIGHT_PX = UiMargin.getInstance().iconWidth();

        // createView needs sUidInfo and the icon size. It creates mSpinnerHead and
        // mDetailFragment, which the following steps use.
        createView();
        if (sDisplayWifi) {
            mDateOfTraffic = getResources().getStringArray(R.array.date_of_app_all);
        } else {
            mDateOfTraffic = getResources().getStringArray(R.array.date_of_app);
        }
        mType = sType;
        // mType must be within the label array's range, or this line throws.
        mSpinnerHead.setText(mDateOfTraffic[mType]);

        // Today's arrays are created here because handleMessage updates them in every branch
        // without allocating them.
        mTodayMobileTraffic = new long[24];
        mTodayTraffic = new long[24];
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int date = cal.get(Calendar.DATE);
        // Zeroing hour, minute and second gives the start of today, the base for the drag popup's
        // hourly labels.
        cal.set(year, month, date, 0, 0, 0);
        mTodayStart = cal.getTimeInMillis();
        // Start of the current cycle from the policy's cycle day. It is the base for daily labels
        // and the monthly chart span.
        mThisMonthStart = WLDateUtils.monthStart(WLPolicyService.getInstance().getCycleDay());

        // Message 1024 reloads all three periods. The selected period is loaded first and drawn at
        // once. The other two are then refreshed, so a later spinner change shows current data
        // without another load. For example, with mType 4, today is loaded and charted, then
        // yesterday and this month are reloaded.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1024:
                        switch (mType) {
                            case 0:
                            case 3:
                                updateYesterdayTraffic();
                                showYesterdayTraffic();
                                updateTodayTraffic();
                                updateThisMonthTraffic();
                                break;
                            case 1:
                            case 4:
                                updateTodayTraffic();
                                showTodayTraffic();
                                updateYesterdayTraffic();
                                updateThisMonthTraffic();
                                break;
                            case 2:
                            case 5:
                                updateThisMonthTraffic();
                                showThisMonthTraffic();
                                updateTodayTraffic();
                                updateYesterdayTraffic();
                                break;
                            default:
                                break;
                        }
                        break;
                }
            }
        };
        // Fills the fragment's breakdown for the starting period.
        if (mDetailFragment != null) {
            mDetailFragment.updateBackForeGroundBytes(mType);
        }
        // A load is queued here only when getUidDetail returns true. Otherwise the first load
        // waits for the update broadcast.
        if (sTrafficService != null && sTrafficService.getUidDetail(sUidInfo.mUid)) {
            handler.sendEmptyMessage(1024);
        }

        // Listen for package removals and notify the listener.
        mPackageMonitor = new PackageMonitor();

        // Package broadcasts carry package: data URIs, so the filter needs that scheme to match
        // them. PackageMonitor acts only on ACTION_PACKAGE_REMOVED.
        final IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_UID_REMOVED);
        packageFilter.addDataScheme("package");
        registerReceiver(mPackageMonitor, packageFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Uid 0 has no force stop or detail actions. The first application entry is reloaded so
        // that checkForceStop tests fresh flags after returning from another screen.
        // A uid without packages has no entry to reload.
        if (null != sUidInfo && 0 != sUidInfo.mUid) {
            if (null != mPackages) {
                try {
                    // Replaces entry 0 so that its flags, such as FLAG_STOPPED, are current. If
                    // the package no longer exists, the old entry stays and checkForceStop uses
                    // it.
                    ApplicationInfo ai = mPackageManager.getApplicationInfo(mPackages[0], 0);
                    sUidInfo.mApplications.remove(0);
                    sUidInfo.mApplications.add(0, ai);
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
            checkForceStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The detail receiver was registered only when sUidInfo was set, which matches the early
        // return in onCreate. Errors while unregistering are printed, not thrown.
        if (null != sUidInfo) {
            try {
                if (null != mTrafficDetailChangedReceiver)
                    unregisterReceiver(mTrafficDetailChangedReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The arrays are dropped after destroy, so pending handler messages are removed first.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        mTrafficDetailChangedReceiver = null;
        mTodayMobileTraffic = null;
        mTodayTraffic = null;
        mYesterdayMobileTraffic = null;
        mYesterdayTraffic = null;
        mThisMonthMobileTraffic = null;
        mThisMonthTraffic = null;

        // mPackageMonitor is null when onCreate returned early, so nothing is unregistered in that
        // case.
        if (mPackageMonitor != null) {
            unregisterReceiver(mPackageMonitor);
            mPackageMonitor = null;
        }
    }

    /**
     * Builds the view tree in code. A scroll view holds a vertical column with the title row
     * (icon, label, version), a divider, the spinner anchor, a divider, the 150dp chart and a
     * 280dp frame with id 512. The fragment is then placed in that frame. dp values are scaled by
     * the inherited mDensity.
     */
    private void createView() {
        mScrollView = new QScrollView(this);
        // Descendants cannot take focus, so a focused child cannot make the scroll view jump.
        mScrollView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mScrollView.addView(content, lllp);

        // 标题
        LinearLayout title = new LinearLayout(this);
        title.setOrientation(LinearLayout.HORIZONTAL);
        lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        content.addView(title, lllp);

        ImageView imageView = new ImageView(this);
        imageView.setImageDrawable(sUidInfo.getIcon(this));
        lllp = new LinearLayout.LayoutParams(ICON_WIDTH_PX, ICON_HEIGHT_PX);
        lllp.leftMargin = (int) (12 * mDensity);
        lllp.topMargin = (int) (2 * mDensity);
        lllp.bottomMargin = (int) (2 * mDensity);
        lllp.gravity = Gravity.CENTER_VERTICAL;
        title.addView(imageView, lllp);

        LinearLayout detail = new LinearLayout(this);
        detail.setOrientation(LinearLayout.VERTICAL);
        lllp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        lllp.leftMargin = (int) (6 * mDensity);
        lllp.rightMargin = (int) (12 * mDensity);
        lllp.gravity = Gravity.CENTER_VERTICAL;
        title.addView(detail, lllp);

        TextView label = WLUiUtils.createTitleView(this);
        label.setText(sUidInfo.getLabel());
        lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lllp.gravity = Gravity.CENTER_VERTICAL;
        detail.addView(label, lllp);

        TextView version = WLUiUtils.createView(this);
        version.setText(getVersionName());
        lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lllp.gravity = Gravity.CENTER_VERTICAL;
        detail.addView(version, lllp);

        View div = new View(this);
        div.setBackgroundResource(android.R.drawable.divider_horizontal_bright);
        lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        lllp.rightMargin = (int) (12 * mDensity);
        lllp.leftMargin = (int) (12 * mDensity);
        content.addView(div, lllp);

        mSpinnerAnchorView = new LinearLayout(this);
        mSpinnerAnchorView.setOnClickListener(this);
        mSpinnerAnchorView.setOrientation(LinearLayout.HORIZONTAL);
        mSpinnerAnchorBg = DrawableCache.getInstance().loadByResId(
                getApplicationContext(), R.drawable.spin_head_bg);
        // The anchor's height follows the spinner background's intrinsic height, so it keeps the
        // same size when onClick sets that background.
        lllp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, mSpinnerAnchorBg.getIntrinsicHeight());
        lllp.rightMargin = lllp.leftMargin = (int) (12 * mDensity);
        content.addView(mSpinnerAnchorView, lllp);

        mSpinnerHead = new TextView(this);
        mSpinnerHead.setTextSize(12);
        mSpinnerHead.setTextColor(getResources().getColor(R.color.spinner_head_normal));
        lllp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        lllp.topMargin = lllp.bottomMargin = (int) (8 * mDensity);
        lllp.leftMargin = (int) (6 * mDensity);
        lllp.gravity = Gravity.CENTER_VERTICAL;
        mSpinnerAnchorView.addView(mSpinnerHead, lllp);

        mSpinnerArrow = new ImageView(this);
        mSpinnerArrow.setBackgroundResource(R.drawable.spin_normal);
        lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lllp.rightMargin = (int) (10 * mDensity);
        lllp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        mSpinnerAnchorView.addView(mSpinnerArrow, lllp);

        div = new View(this);
        div.setBackgroundResource(android.R.drawable.divider_horizontal_bright);
        lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        lllp.rightMargin = (int) (12 * mDensity);
        lllp.leftMargin = (int) (12 * mDensity);
        lllp.bottomMargin = (int) (12 * mDensity);
        content.addView(div, lllp);

        mQChartView = new QChartView(this);
        mQChartView.setChartDragListener(this);
        lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (150 * mDensity));
        lllp.leftMargin = (int) (10 * mDensity);
        lllp.rightMargin = (int) (14 * mDensity);
        content.addView(mQChartView, lllp);

        FrameLayout frame = new FrameLayout(this);
        lllp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Id 512 must match the container id in transaction.add below.
        frame.setId(512);
        lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (280 * mDensity));
        content.addView(frame, lllp);

        // Uid 0 disables both menu actions. Other uids start enabled until checkForceStop decides.
        if (sUidInfo.mUid == 0) {
            mStopEnable = false;
            mDetailEnable = false;
        } else {
            mStopEnable = true;
            mDetailEnable = true;
        }
        lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        addContentView(mScrollView, lllp);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The fragment gets the uid through a static that is set before it is created.
        AppDetailFragment.setAppInfo(sUidInfo);
        mDetailFragment = new AppDetailFragment();
        transaction.add(512, mDetailFragment);
        // The transaction is executed at once so that mDetailFragment is attached before onCreate
        // calls updateBackForeGroundBytes on it.
        transaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    /**
     * Uid 0 has no version, uid 1000 takes its version from UidInfo, and any other uid reads the
     * versionName of its first application's package. A missing or blank name becomes
     * unknown_version. Otherwise the name is formatted into app_detail_version.
     */
    private String getVersionName() {
        String version = null;
        switch (sUidInfo.mUid) {
            case 0:
                version = null;
                break;
            case 1000:
                version = sUidInfo.getVersion();
                break;
            default:
                try {
                    PackageManager pm = getPackageManager();
                    PackageInfo info = pm.getPackageInfo(sUidInfo.mApplications.get(0).packageName, PackageManager.GET_UNINSTALLED_PACKAGES
                            | PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_SIGNATURES);
                    version = info.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
        }

        if (version == null || version.trim().length() == 0) {
            version = getString(R.string.unknown_version);
        } else {
            version = getString(R.string.app_detail_version, version);
        }
        return version;
    }

    @Override
    public void onClick(View v) {
        // Builds a new list popup on each click, highlights the anchor while it is open, and
        // preselects mType. onDismiss restores the normal look.
        if (this.mSpinnerAnchorView == v) {
            mSpinnerAnchorView.setBackground(mSpinnerAnchorBg);
            mSpinnerArrow.setBackgroundResource(R.drawable.spin_dropdown);
            mSpinnerHead.setTextColor(getResources().getColor(R.color.spinner_head_focus));

            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    this, android.R.layout.simple_spinner_dropdown_item, mDateOfTraffic);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinnerPopupWindow = new ListPopupWindow(this);
            mSpinnerPopupWindow.setOnItemClickListener(mSpinItemClickListener);
            mSpinnerPopupWindow.setModal(true);
            mSpinnerPopupWindow.setAdapter(adapter);
            mSpinnerPopupWindow.setOnDismissListener(this);
            mSpinnerPopupWindow.setAnchorView(mSpinnerAnchorView);
            mSpinnerPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            mSpinnerPopupWindow.show();
            // Choice mode and selection are set after show because the popup's list view exists
            // only once it is showing.
            mSpinnerPopupWindow.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mSpinnerPopupWindow.setSelection(mType);
        }
    }

    @Override
    public void onDismiss() {
        mSpinnerArrow.setBackgroundResource(R.drawable.spin_normal);
        mSpinnerAnchorView.setBackground(null);
        mSpinnerHead.setTextColor(getResources().getColor(R.color.spinner_head_normal));
    }

    /**
     * Picking the current period only closes the popup. Otherwise mType changes, the chart and
     * head show that period from the arrays already loaded, and the fragment is updated. The
     * do-while(false) lets break jump straight to dismiss.
     */
    private AdapterView.OnItemClickListener mSpinItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            do {
                if (position == mType) {
                    break;
                }

                mType = position;
                updateSpinnerHead(position);
                switch (mType) {
                    case 0:
                    case 3:
                        showYesterdayTraffic();
                        break;
                    case 1:
                    case 4:
                        showTodayTraffic();
                        break;
                    case 2:
                    case 5:
                        showThisMonthTraffic();
                        break;
                    default:
                        break;
                }
                if (mDetailFragment != null) {
                    mDetailFragment.updateBackForeGroundBytes(mType);
                }
            } while (false);
            mSpinnerPopupWindow.dismiss();
        }
    };

    /**
     * Joins the label at position with the formatted total for that period. For example, position
     * 4 appends mTodayWLANTraffic. Other positions append zero bytes but still index the label
     * array.
     */
    private void updateSpinnerHead(int position) {
        long value = 0;
        switch (position) {
            case 0:
                value = mYesterdayTotalTraffic;
                break;
            case 1:
                value = mTodayTotalTraffic;
                break;
            case 2:
                value = mThisMonthTotalTraffic;
                break;
            case 3:
                value = mYesterdayWLANTraffic;
                break;
            case 4:
                value = mTodayWLANTraffic;
                break;
            case 5:
                value = mThisMonthWLANTraffic;
                break;
            default:
                break;
        }
        mSpinnerHead.setText(mDateOfTraffic[position]
                + getResources().getString(R.string.app_traffic_detail,
                WLTextUtils.formatBytes(value)));
    }

    /**
     * Opens the installed-app details screen of the settings app. Uid 1000 maps to package
     * android, and any other uid to its first package. Any exception, including a null mPackages,
     * is shown as a toast.
     */
    private void viewAppDetail() {
        try {
            final String pkg;
            switch (sUidInfo.mUid) {
                case 1000:
                    pkg = "android";
                    break;
                default:
                    pkg = mPackages[0];
                    break;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("package", pkg, null));
            intent.setClassName("com.android.settings",
                    "com.android.settings.applications.InstalledAppDetails");
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "View app other detail error", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches the window manager the drag popup is added to, on first use.
     */
    private void initDrag() {
        if (null == mWindowManager) {
            mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        }
        if (null == mLocations) {
            mQChartView.getLocationOnScreen(mLocations);
        }
    }

    /**
     * Adds the floating label for a bucket. CX is clamped so a popup MARGIN wide stays on screen,
     * then shifted left by half of MARGIN. For example, with MARGIN 140, a screen width of 1080
     * and x 1050: 1050 + 70 > 1080, so CX becomes 1010 and the window x is 940.
     */
    private void initDragView(final float x, final float y, final int position) {
        int MARGIN;
        float CX = x;
        if (mType != 2 && mType != 5) {
            MARGIN = X_MARGIN_HOUR;
        } else {
            MARGIN = X_MARGIN_MONTH;
        }
        if (CX + MARGIN / 2 > mScreenWidth) {
            CX = mScreenWidth - MARGIN / 2;
        } else if ((CX - MARGIN / 2) < 0) {
            CX = MARGIN / 2;
        }
        // A translucent sub-panel placed by absolute top-left position, 40dp above the touch, and
        // allowed past the screen limits.
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                (int) (CX - MARGIN / 2), (int) (y - 40 * mDensity),
                WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        mLayoutParams = wmParams;

        mTrafficDragView = new TrafficDragView(this);
        String interval;
        if (mType != 2 && mType != 5) {
            // Hourly periods, yesterday included, label the bucket from today's start. Monthly
            // periods label it from the cycle start.
            interval = WLDateUtils.timeInterval(mTodayStart, position);
        } else {
            interval = WLDateUtils.dayInterval(mThisMonthStart, position);
        }
        mTrafficDragView.setText(interval + WLTextUtils.formatBytes(
                getTraffic(position)));
        mWindowManager.addView(mTrafficDragView, wmParams);
    }

    /**
     * Picks the array of the period in mType and returns that bucket's bytes. A position outside
     * the array, such as 24 on an hourly chart, returns 0.
     */
    private long getTraffic(final int position) {
        long[] traffics = null;
        switch (mType) {
            case 0:
                traffics = mYesterdayMobileTraffic;
                break;
            case 1:
                traffics = mTodayMobileTraffic;
                break;
            case 2:
                traffics = mThisMonthMobileTraffic;
                break;
            case 3:
                traffics = mYesterdayTraffic;
                break;
            case 4:
                traffics = mTodayTraffic;
                break;
            case 5:
                traffics = mThisMonthTraffic;
                break;
            default:
                break;
        }
        int total = traffics.length;
        long traffic = 0;
        if (position < total && position >= 0) {
            traffic = traffics[position];
        }
        return traffic;
    }

    /**
     * Same clamping and label text as initDragView, but it moves the existing window instead of
     * adding a new one.
     */
    private void updateDragView(final float x, final float y, final int position) {
        String date;
        int MARGIN;
        float CX = x;
        if (mType != 2 && mType != 5) {
            date = WLDateUtils.timeInterval(mTodayStart, position);
            MARGIN = X_MARGIN_HOUR;
        } else {
            date = WLDateUtils.dayInterval(mThisMonthStart, position);
            MARGIN = X_MARGIN_MONTH;
        }
        mTrafficDragView.setText(
                date + WLTextUtils.formatBytes(getTraffic(position)));
        if (CX + MARGIN / 2 > mScreenWidth) {
            CX = mScreenWidth - MARGIN / 2;
        } else if ((CX - MARGIN / 2) < 0) {
            CX = MARGIN / 2;
        }
        mLayoutParams.x = (int) (CX - MARGIN / 2);
        mLayoutParams.y = (int) (y - 40 * mDensity);
        mWindowManager.updateViewLayout(mTrafficDragView, mLayoutParams);
    }

    /**
     * Start and move share one path. The first event adds the popup, and later ones move and
     * relabel it.
     */
    @Override
    public void onDragStart(final float x, final float y, final int position) {
        initDrag();
        if (null == mTrafficDragView) {
            initDragView(x, y, position);
        } else {
            updateDragView(x, y, position);
        }
    }

    @Override
    public void onDragMove(final float x, final float y, final int position) {
        initDrag();
        if (null == mTrafficDragView) {
            initDragView(x, y, position);
        } else {
            updateDragView(x, y, position);
        }
    }

    /**
     * Removes the popup and clears the reference, so the next drag creates a new one.
     */
    @Override
    public void onDragEnd() {
        if (null != mTrafficDragView) {
            mWindowManager.removeView(mTrafficDragView);
            mTrafficDragView = null;
        }
    }

    /**
     * Stores the state for onPrepareOptionsMenu and also updates the item if the menu already
     * exists.
     */
    private void updateForceStopButton(boolean enabled) {
        mStopEnable = enabled;
        if (null != mForceStopMenuItem) {
            mForceStopMenuItem.setEnabled(mStopEnable);
        }
    }

    /**
     * Decides force stop in this order. Null packages, uid 1000 or uid 1001 clear mStopEnable
     * without touching the menu item. A first package with an active device admin disables it. An
     * entry without FLAG_STOPPED enables it. Otherwise an ordered restart query lets other
     * receivers decide through mCheckKillProcessesReceiver.
     */
    private void checkForceStop() {
        if (mPackages == null || sUidInfo.mUid == 1000
                || sUidInfo.mUid == 1001) {
            mStopEnable = false;
            return;
        }
        if (packageHasActiveAdmins(mDpm, mPackages[0])) {
            updateForceStopButton(false);
            return;
        }

        ApplicationInfo info = sUidInfo.mApplications.get(0);
        if ((info.flags & ApplicationInfo.FLAG_STOPPED) == 0) {
            updateForceStopButton(true);
            return;
        }

        Intent intent = new Intent("android.intent.action.QUERY_PACKAGE_RESTART",
                Uri.fromParts("package", mPackages[0], null));
        intent.putExtra("android.intent.extra.PACKAGES", mPackages);
        intent.putExtra(Intent.EXTRA_UID, sUidInfo.mUid);
        // From API 17 on, the user handle extra is added, derived from the uid by WLReflectUtils.
        if (Build.VERSION.SDK_INT >= 17) {
            intent.putExtra("android.intent.extra.user_handle",
                    WLReflectUtils.getUserId(sUidInfo.mUid));
        }
        sendOrderedBroadcast(intent, null, mCheckKillProcessesReceiver, null,
                RESULT_CANCELED, null, null);
    }

    /**
     * Force-stops every package of the uid, reloads entry 0 so FLAG_STOPPED is current, then runs
     * checkForceStop again to set the menu item.
     */
    private void killProcesses() {
        if (null == mPackages) {
            return;
        }

        final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (String pkg : mPackages) {
            forceStopPackage(am, pkg);
        }
        try {
            ApplicationInfo ai = mPackageManager.getApplicationInfo(
                    mPackages[0], 0);
            sUidInfo.mApplications.remove(0);
            sUidInfo.mApplications.add(0, ai);
        } catch (PackageManager.NameNotFoundException e) {
        }
        checkForceStop();
    }

    /**
     * Rebuilds 24 hourly buckets from the service. item[0] feeds mTodayMobileTraffic and
     * mTodayTotalTraffic, and item[1] feeds mTodayTraffic and mTodayWLANTraffic. Hours with no
     * entry are set to zero, which clears values from an earlier load.
     */
    private void updateTodayTraffic() {
        SparseArray<AppUsageItem[]> todayDetail = sTrafficService.todayTrafficDetail();
        mTodayTotalTraffic = 0;
        mTodayWLANTraffic = 0;
        for (int i = 0; i < 24; i++) {
            AppUsageItem[] item = todayDetail.get(i);
            if (item != null) {
                mTodayMobileTraffic[i] = item[0].getTotal();
                mTodayTraffic[i] = item[1].getTotal();
            } else {
                mTodayMobileTraffic[i] = 0;
                mTodayTraffic[i] = 0;
            }
            mTodayWLANTraffic += mTodayTraffic[i];
            mTodayTotalTraffic += mTodayMobileTraffic[i];
        }
    }

    /**
     * Same hourly rebuild for yesterday. The arrays are created on the first call only and reused
     * after that.
     */
    private void updateYesterdayTraffic() {
        SparseArray<AppUsageItem[]> yesterdayDetail = sTrafficService.yesterdayTrafficDetail();
        if (null == mYesterdayMobileTraffic) {
            mYesterdayMobileTraffic = new long[24];
            mYesterdayTraffic = new long[24];
        }
        mYesterdayTotalTraffic = 0;
        mYesterdayWLANTraffic = 0;
        for (int i = 0; i < 24; i++) {
            AppUsageItem[] item = yesterdayDetail.get(i);
            if (item != null) {
                mYesterdayMobileTraffic[i] = item[0].getTotal();
                mYesterdayTraffic[i] = item[1].getTotal();
            } else {
                mYesterdayMobileTraffic[i] = 0;
                mYesterdayTraffic[i] = 0;
            }
            mYesterdayWLANTraffic += mYesterdayTraffic[i];
            mYesterdayTotalTraffic += mYesterdayMobileTraffic[i];
        }
    }

    /**
     * Same rebuild over 31 buckets with keys 0 to 30. Keys the service does not return stay zero.
     */
    private void updateThisMonthTraffic() {
        SparseArray<AppUsageItem[]> thisMonthDetail = sTrafficService.thisMonthTrafficDetail();
        if (null == mThisMonthTraffic) {
            mThisMonthTraffic = new long[31];
            mThisMonthMobileTraffic = new long[31];
        }
        mThisMonthTotalTraffic = 0;
        mThisMonthWLANTraffic = 0;
        for (int i = 0; i < 31; i++) {
            AppUsageItem[] item = thisMonthDetail.get(i);
            if (item != null) {
                mThisMonthMobileTraffic[i] = item[0].getTotal();
                mThisMonthTraffic[i] = item[1].getTotal();
            } else {
                mThisMonthMobileTraffic[i] = 0;
                mThisMonthTraffic[i] = 0;
            }
            mThisMonthWLANTraffic += mThisMonthTraffic[i];
            mThisMonthTotalTraffic += mThisMonthMobileTraffic[i];
        }
    }

    /**
     * mType 4 charts the item[1] array, and any other value the item[0] array. The second setData
     * argument is 0 for the hourly charts and 1 for the monthly chart.
     */
    private void showTodayTraffic() {
        if (4 == mType) {
            mQChartView.setData(mTodayTraffic, 0);
        } else {
            mQChartView.setData(mTodayMobileTraffic, 0);
        }
        updateSpinnerHead(mType);
    }

    private void showYesterdayTraffic() {
        if (3 == mType) {
            mQChartView.setData(mYesterdayTraffic, 0);
        } else {
            mQChartView.setData(mYesterdayMobileTraffic, 0);
        }
        updateSpinnerHead(mType);
    }

    /**
     * The monthly chart also gets its time span, from the cycle start to the current time.
     */
    private void showThisMonthTraffic() {
        if (5 == mType) {
            mQChartView.setData(mThisMonthTraffic, 1);
        } else {
            mQChartView.setData(mThisMonthMobileTraffic, 1);
        }
        final long end = System.currentTimeMillis();
        mQChartView.setDurations(mThisMonthStart, end);
        updateSpinnerHead(mType);
    }

    /**
     * Calls ActivityManager.forceStopPackage by reflection. If the method is missing or throws,
     * nothing happens, and the recheck in killProcesses shows the result.
     */
    private static void forceStopPackage(ActivityManager activityManager, String pkgname) {
        try {
            Method method = activityManager.getClass().getMethod("forceStopPackage", String.class);
            method.invoke(activityManager, pkgname);
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    /**
     * Calls packageHasActiveAdmins by reflection. Any reflection failure returns false, so the
     * package counts as having no active admin.
     */
    private static boolean packageHasActiveAdmins(DevicePolicyManager manager, String pkgname) {
        Method method = null;
        boolean hasActiveAdmins = false;
        try {
            method = manager.getClass().getMethod("packageHasActiveAdmins", String.class);
            hasActiveAdmins = (Boolean) method.invoke(manager, pkgname);
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        return hasActiveAdmins;
    }

    @Override
    protected boolean noOptionsMenu() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_details:
                viewAppDetail();
                return true;
            case R.id.menu_stop:
                // Force stop runs only after the user confirms the dialog.
                new AlertDialog.Builder(this)
                        .setTitle(getText(R.string.force_stop_dlg_title))
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setMessage(getText(R.string.force_stop_dlg_text))
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        killProcesses();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create().show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items are added in code and start in the enabled states chosen so far.
        mForceStopMenuItem = menu.add(
                0, R.id.menu_stop, 0, R.string.stop_app_button).setIcon(R.drawable.force_stop);
        mForceStopMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        mAppDetailMenuItem = menu.add(
                0, R.id.menu_details, 0, R.string.detail_app_button).setIcon(R.drawable.app_detail);
        mAppDetailMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        mForceStopMenuItem.setEnabled(mStopEnable);
        mAppDetailMenuItem.setEnabled(mDetailEnable);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mForceStopMenuItem.setEnabled(mStopEnable);
        mAppDetailMenuItem.setEnabled(mDetailEnable);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Forwards the removed package's uid to the static listener. EXTRA_UID becomes 0 when absent,
     * and ACTION_UID_REMOVED, though it is in the filter, is not acted on.
     */
    private final class PackageMonitor extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
                final int uid = intent.getIntExtra(Intent.EXTRA_UID, 0);
                if (null != mOnPackageChangeListener) {
                    mOnPackageChangeListener.packageRemove(uid);
                }
            }
        }
    }
}
