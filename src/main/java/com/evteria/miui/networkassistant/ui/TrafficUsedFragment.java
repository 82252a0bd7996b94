/*
 * Shows this month's mobile data use as a dial with a usage summary, lets the user drag on the
 * dial to set a warning level, and opens the allowance, adjustment and settings screens. onAttach
 * loads the cached used bytes, billing-cycle start day and screen metrics; setTrafficService
 * supplies the service and reads the monthly allowance; the no-argument updateTraffic pulls fresh
 * usage from that service, stores it and redraws. onResume re-reads operator, allowance and the
 * adjustment timestamp and redraws when they change. Paths that read usage from mTrafficService
 * (the overseas function button and the allowance-setup result) expect setTrafficService to have
 * run first.
 */
package com.evteria.miui.networkassistant.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.networkassistant.utils.CooperationUtil;
import com.miui.networkassistant.utils.NetAssAnalyticsUtil;
import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.dasyn.CarrierSettings;
import com.evteria.miui.networkassistant.data.GlobalConfig;
import com.evteria.miui.networkassistant.monitor.TrafficService;
import com.evteria.miui.networkassistant.monitor.WLPolicyService;
import com.evteria.miui.networkassistant.ui.component.PlateDragListener;
import com.evteria.miui.networkassistant.ui.component.PlateView;
import com.evteria.miui.networkassistant.ui.component.QScrollView;
import com.evteria.miui.networkassistant.ui.component.QTrafficToast;
import com.evteria.miui.networkassistant.ui.component.TrafficDragView;
import com.evteria.miui.networkassistant.ui.settings.AdjustTrafficPage;
import com.evteria.miui.networkassistant.ui.settings.BasePreferences;
import com.evteria.miui.networkassistant.ui.settings.ManualAdjustDialog;
import com.evteria.miui.networkassistant.ui.settings.SettingPreferences;
import com.evteria.miui.networkassistant.ui.settings.TrafficSettingsActivity;
import com.evteria.miui.networkassistant.utils.WLDateUtils;
import com.evteria.miui.networkassistant.utils.WLTelephonyUtils;
import com.evteria.miui.networkassistant.utils.WLTextUtils;
import com.evteria.miui.networkassistant.utils.WLUiUtils;
import com.evteria.miui.networkassistant.utils.WLUtils;

public class TrafficUsedFragment extends Fragment implements View.OnClickListener, PlateDragListener {
    private Context mContext;
    private float mDensity;
    /**
     * Set in onCreate when the active operator is not a Chinese one; it picks the overseas strings
     * and hides the allowance and adjust menu items.
     */
    private boolean mIsOverseas;//海外
    private boolean mTelecom; // 是否是电信
    private boolean mUnknown; // 是否未设置包月流量

    private int mScreenWidth;// 页面宽
    /**
     * Null until setTrafficService hands in a non-null service, and cleared again in onDestroy.
     */
    private TrafficService mTrafficService;
    private long mThisMonthUsedTraffic; //当前流量使用情况
    private long mMonthFreeTraffic; //流量总额
    private int mMonthStart; //流量月开始时间
    private int mWarningPercent;//提醒百分比
    private long mAdjustTime;//上次校准时间
    private GlobalConfig mGlobalConfig; // 保存部分信息
    private String mImsi;//当前卡

    private PlateView mPlateView; //流量图
    /**
     * Floating bubble window shown while dragging on the dial; non-null only between onDragStart
     * and onDragEnd.
     */
    private TrafficDragView mDragView;
    private int mToastWidthMargin;//弹出框宽
    private int mToastHeightMargin;
    private Button mTrafficBoughtButton;
    private TextView mUnknownTraffic;//未设置流量时的提示
    private QTrafficToast mTrafficStatusView;//数据使用情况
    private Button mFuncsButton;
    /**
     * True when the allowance screen was opened with no allowance set, so a first-time setup also
     * gets a toast and an adjust hint when it returns.
     */
    private boolean mNeedPopup;
    private WindowManager mWindowManager;
    /**
     * Reused by onDragMove to move the bubble without creating a new window.
     */
    private WindowManager.LayoutParams mLayoutParams;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before onAttach has run, so it asks getActivity rather than mContext.
        mIsOverseas = !WLTelephonyUtils.isChinaOperator(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        // The passed activity is used first; getActivity is only a fallback.
        if (mContext == null) {
            mContext = getActivity();
        }
        if (mContext != null) {
            mGlobalConfig = GlobalConfig.getInstance(mContext.getApplicationContext());
            mImsi = WLTelephonyUtils.getActiveSubscriberId(mContext);
            checkOperator();
            // With no subscriber id, the billing cycle is treated as starting on day 1 rather than
            // asking the policy service.
            if (TextUtils.isEmpty(mImsi)) {
                mMonthStart = 1;
            } else {
                mMonthStart = WLPolicyService.getInstance().getCycleDay();
            }
            // Default warning level in percent; setTrafficService and updateTraffic may replace it
            // from stored preferences.
            mWarningPercent = 95;
            mThisMonthUsedTraffic = mGlobalConfig.getLong("this_month_used_traffic", 0);//用了多少
            // Kept so onResume can tell whether an adjustment was recorded while the page was
            // hidden; -1 when the setting is absent.
            mAdjustTime = Settings.Secure.getLong(mContext.getContentResolver(), "data_usage_adjusting_time", -1);//校准时间
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            if (dm != null) {
                mDensity = dm.density;
                mScreenWidth = dm.widthPixels;
            } else {
                mDensity = 1.5F;
                mScreenWidth = 480;
            }
            // With density 2 this is 100 * 2 * 0.5 = 100 px, and the height offset below is 140
            // px.
            mToastWidthMargin = (int) (100 * mDensity * 0.5F);//拖动气泡宽度的一半
            mToastHeightMargin = (int) (70 * mDensity);//拖动气泡相对手指的高度偏移
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The whole layout is built in code: a scroll view holding a vertical panel with the dial,
        // the hint or usage summary, and the function button.
        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);

        QScrollView scrollView = new QScrollView(mContext);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        root.addView(scrollView,llp);

        LinearLayout panel = new LinearLayout(mContext);
        panel.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        scrollView.addView(panel,llp1);

        ImageView plateTop = new ImageView(mContext);
        plateTop.setBackgroundResource(R.drawable.plate_bg_top);

        LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp2.gravity = Gravity.CENTER_HORIZONTAL;
        panel.addView(plateTop,llp2);


        // The dial and the buy button share one FrameLayout so the button sits over the bottom
        // edge of the dial.
        FrameLayout frameLayout = new FrameLayout(mContext);//表盘与流量购买按钮
        LinearLayout.LayoutParams llp3 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        llp3.gravity = Gravity.CENTER_HORIZONTAL;
        panel.addView(frameLayout,llp3);


        mPlateView = new PlateView(mContext);//流量表盘
        mPlateView.setId(TrafficUsedFragment.PLATE_VIEW_ID);
        mPlateView.setPlateDragListener(this);

        FrameLayout.LayoutParams flp3 = new FrameLayout.LayoutParams(//流量显示图
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        frameLayout.addView(mPlateView, flp3);

        mTrafficBoughtButton = new Button(mContext);
        mTrafficBoughtButton.setId(TrafficUsedFragment.TRAFFIC_BOUGHT_BUTTON_ID);
        mTrafficBoughtButton.setOnClickListener(this);
        mTrafficBoughtButton.setBackgroundResource(R.drawable.traffic_bought);
        mTrafficBoughtButton.setText(R.string.traffic_bought);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(//流量购买按钮
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        flp.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.main_page_traffic_bought_bottom_margin));
        mTrafficBoughtButton.setTextColor(getResources().getColor(R.color.traffic_bought_color));
        flp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        frameLayout.addView(mTrafficBoughtButton, flp);

        ImageView plateBottom = new ImageView(mContext);
        plateBottom.setBackgroundResource(R.drawable.plate_bg_bottom);
        LinearLayout.LayoutParams llp4 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp4.gravity = Gravity.CENTER_HORIZONTAL;
        panel.addView(plateBottom, llp4);

        FrameLayout frameLayout1 = new FrameLayout(mContext);
        LinearLayout.LayoutParams llp5 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        // The negative top margin pulls the hint and summary up over the bottom plate image.
        llp5.topMargin = -getResources().getDimensionPixelSize(R.dimen.main_page_plate_bottom_top);
        llp5.bottomMargin = (int) (12 * mDensity);
        panel.addView(frameLayout1,llp5);

        mUnknownTraffic = WLUiUtils.createView(mContext);//未设置流量时的提示
        mUnknownTraffic.setTextSize(16);
        if (mIsOverseas) {
            mUnknownTraffic.setText(R.string.overseas_unknown_traffic_hint);
        } else {
            mUnknownTraffic.setText(R.string.unknown_traffic_hint);
        }
        mUnknownTraffic.setGravity(Gravity.CENTER);
        mUnknownTraffic.setId(TrafficUsedFragment.UNKNOWN_TRAFFIC_ID);
        FrameLayout.LayoutParams flp1 = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        flp1.leftMargin = flp1.rightMargin = (int) (6 * mDensity);
        flp1.gravity = Gravity.CENTER_HORIZONTAL;
        // The hint and the usage summary occupy the same centred slot; updateTrafficStatusView
        // keeps exactly one of them visible.
        frameLayout1.addView(mUnknownTraffic, flp1);

        mTrafficStatusView = new QTrafficToast(mContext);
        mTrafficStatusView.setVisibility(View.GONE);
        mTrafficStatusView.setId(TrafficUsedFragment.TRAFFIC_STATUS_VIEW_ID);
        FrameLayout.LayoutParams flp2 = new FrameLayout.LayoutParams(//显示流量使用情况
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        flp2.gravity = Gravity.CENTER_HORIZONTAL;
        frameLayout1.addView(mTrafficStatusView, flp2);

        mFuncsButton = WLUiUtils.createButton(mContext, this);
        mFuncsButton.setId(TrafficUsedFragment.FUNCS_BUTTON_ID);
        if (mIsOverseas) {
            mFuncsButton.setText(R.string.overseas_menu_traffic_settings);
        } else {
            mFuncsButton.setText(R.string.menu_traffic_settings);
        }
        LinearLayout.LayoutParams llp6 = new LinearLayout.LayoutParams(getResources()
                .getDimensionPixelSize(R.dimen.main_page_button_width),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        llp6.leftMargin = llp6.rightMargin = (int) (8 * mDensity);
        llp6.gravity = Gravity.CENTER_HORIZONTAL;
        panel.addView(mFuncsButton,llp6);

        // Views get fixed ids from the constants at the end of the class.
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Passing true skips the dial refresh on this first fill.
        updateTrafficStatusView(true);
        updateTrafficBoughtStatus();
    }

    /**
     * Decides whether the current carrier counts as telecom: a carrier tag wins, otherwise the
     * carrier id, falling back to the telephony operator when there is neither tag nor id. It
     * returns true on every path, so callers always treat the operator as changed.
     */
    private boolean checkOperator() {
        boolean telecom = false;
        boolean updated = true;

        CarrierSettings carrierSettings = new CarrierSettings(mContext.getApplicationContext(), mGlobalConfig);
        String tag = carrierSettings.getCarrierTag();
        int operator = carrierSettings.getCarrierId();
        // Only when both the tag is missing and the id is -1 is the telephony operator consulted.
        if (tag == null && -1 == operator) {
            operator = WLTelephonyUtils.getOperator(mContext);
        }
        if (null != tag) {
            telecom = tag.equals("TELECOM");
        } else {
            // With no tag, operator id 2 is the one case treated as telecom.
            if (2 == operator) {
                telecom = true;
            }
        }

        if (telecom != mTelecom) {
            mTelecom = telecom;
            updated = true;
        }
        return updated;
    }

    private int getWarningPercent() {
        return BasePreferences.getWarningPercent(mWarningPercent, mMonthFreeTraffic);
    }

    /**
     * Re-reads the monthly allowance and the warning percentage derived from it, and redraws the
     * dial only when one of them or the operator changed.
     */
    private void updateTraffic(boolean operatorIsChanged) {
        boolean trafficIsChanged = false;
        long freeTraffic = BasePreferences.getMonthFreeTraffic(mImsi, mGlobalConfig);
        if (mMonthFreeTraffic != freeTraffic) {
            mMonthFreeTraffic = freeTraffic;
            trafficIsChanged = true;
        } else if (0 == mMonthFreeTraffic) {
            mMonthFreeTraffic = freeTraffic;
        }
        // The warning level is recomputed from the current percentage and the freshly read
        // allowance.
        int warningPercent = getWarningPercent();
        if (warningPercent != mWarningPercent) {
            mWarningPercent = warningPercent;
            trafficIsChanged = true;
        }
        if (operatorIsChanged || trafficIsChanged) {
            updateTrafficStatusView(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mGlobalConfig is null only if onAttach had no context, in which case nothing is
        // refreshed.
        if (mGlobalConfig != null) {
            boolean operatorIsChanged = checkOperator();
            updateTraffic(operatorIsChanged);
            long adjustTime = Settings.Secure.getLong(mContext.getContentResolver(), "data_usage_adjusting_time", -1);
            // The stored adjusting time moves whenever an adjustment is recorded, including the
            // reset in updateTrafficStatusView, so a change here means the displayed usage is
            // stale.
            if (mAdjustTime != adjustTime || operatorIsChanged) {
                adjustUpdateTraffic();
            }
            
        }
    }

    @Override
    public void onDestroy() {
        // Persists the last known used bytes as a string so the next onAttach can show them before
        // the service reports.
        mGlobalConfig.Set("this_month_used_traffic", mThisMonthUsedTraffic + "");
        mGlobalConfig.SaveNow();
        super.onDestroy();
        // Dropped after the superclass call so the service is not held past the fragment's life.
        mTrafficService = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item ids here must match the cases in onOptionsItemSelected; overseas users only get the
        // general settings item.
        if (!mIsOverseas) {
            menu.add(0, 265, 0, R.string.menu_traffic_settings);
            menu.add(0, 262, 0, R.string.menu_traffic_adjust);
        }
        menu.add(0, 263, 0, R.string.menu_settings);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // 256 is the request code popTrafficSettings uses for the allowance screen.
            if (256 == requestCode) {  //设置包月
                // The cycle day may have changed on the allowance screen, so it is re-read before
                // redrawing.
                mMonthStart = WLPolicyService.getInstance().getCycleDay();
                updateTraffic(false);
                if (mNeedPopup) {
                    Toast.makeText(mContext, R.string.finish_traffic_settings_hint, Toast.LENGTH_LONG).show();
                    if (WLTelephonyUtils.isChinaOperator(mContext)) {
                        long usedTraffic = mTrafficService.getMobileUsedBytes();
                        // -1 from the service means no reading, so the cached value from the
                        // config is shown instead.
                        if (-1 == usedTraffic) {
                            usedTraffic = mGlobalConfig.getLong("this_month_used_traffic",
                                    0);
                        }
                        // Accepting this dialog opens the adjustment page through
                        // mNotifySettingsListener.
                        WLUiUtils.popupAdjustTrafficHintDlg(mContext, mNotifySettingsListener,
                                usedTraffic);
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 265: //包月流量
                popTrafficSettings();
                break;
            case 262:
                popAdjustTraffic();
                break;
            case 263:
                // The settings screen gets the service through a static setter, so it must be set
                // before the activity starts.
                SettingPreferences.setTrafficService(mTrafficService);
                startActivity(new Intent(mContext, SettingPreferences.class));
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v == mFuncsButton) {
            // With no allowance set the button opens the allowance screen; otherwise it opens an
            // adjustment flow.
            if (mUnknown) {
                popTrafficSettings();
            } else {
                if (mIsOverseas) {
                    long usedTraffic = mTrafficService.getMobileUsedBytes();
                    if (-1 == usedTraffic) {
                        usedTraffic = mGlobalConfig.getLong("this_month_used_traffic", 0);
                    }
                    // The dialog gets both the cycle-adjusted figure and the raw used bytes; its
                    // listener redraws through adjustUpdateTraffic.
                    long realValue = WLDateUtils.getThisMonthRealTraffic(mContext, usedTraffic, mMonthStart);
                    ManualAdjustDialog dialog = new ManualAdjustDialog(mContext, realValue, usedTraffic, mManualAdjustListener);
                } else {
                    popAdjustTraffic();
                }
            }
        } else if (v == mTrafficBoughtButton) {
            // The application context is passed so the navigation does not hold the activity.
            CooperationUtil.navigationToYellowPageTrafficBoughtPage(mContext.getApplicationContext());
            NetAssAnalyticsUtil.trackDataUsagePurchaseClicked(getActivity());
        }
    }

    @Override
    public void onDragStart(int screenX, int screenY, float percent) {
        mWarningPercent = (int) (100 * percent);
        if (mWindowManager == null) {
            mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        }
        // Lifts the bubble above the finger by mToastHeightMargin so it is not hidden under it.
        screenY = screenY - mToastHeightMargin;
        mDragView = new TrafficDragView(mContext);
        mDragView.setText(mContext.getString(R.string.current_warning_value,
                WLTextUtils.formatBytes((long) (mMonthFreeTraffic * percent))));
        // Centres the bubble on the finger but keeps it on screen. With width 1080 and margin 100:
        // a touch at 1000 gives 1100 > 1080, so x = 980; at 500, x = 400; at 60, x = -40, clamped
        // to 0.
        if (mToastWidthMargin + screenX > mScreenWidth) {
            screenX = mScreenWidth - mToastWidthMargin;
        } else {
            screenX = screenX - mToastWidthMargin;
            if (screenX < 0) {
                screenX = 0;
            }
        }
        mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, screenX, screenY,
                WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        // Left/top gravity makes x and y absolute offsets from the screen's top-left corner.
        mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        mWindowManager.addView(mDragView, mLayoutParams);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ending the drag here removes the bubble window before the page goes away. It also writes
        // the current warning level to the policy service on every pause, even without a drag.
        onDragEnd();
    }

    @Override
    public void onDragMove(int screenX, int screenY, float percent) {
        mWarningPercent = (int) (100 * percent);
        if (mDragView == null) {
            onDragStart(screenX, screenY, percent);
        } else {
            mDragView.setText(mContext.getString(R.string.current_warning_value,
                    WLTextUtils.formatBytes((long) (mMonthFreeTraffic * percent))));
            if (mToastWidthMargin + screenX > mScreenWidth) {
                screenX = mScreenWidth - mToastWidthMargin;
            } else {
                screenX = screenX - mToastWidthMargin;
                if (screenX < 0) {
                    screenX = 0;
                }
            }
            mLayoutParams.x = screenX;
            // The height offset is applied here when the params are updated, as onDragStart does
            // when it creates them.
            mLayoutParams.y = screenY - mToastHeightMargin;
            mWindowManager.updateViewLayout(mDragView, mLayoutParams);
        }
    }

    @Override
    public void onDragEnd() {
        if (mDragView != null) {
            mWindowManager.removeView(mDragView);
            mDragView = null;
        }
        // Multiplying before dividing keeps whole-percent precision: an allowance of 2147483648
        // bytes at 87% gives 186831077376 / 100 = 1868310773 bytes.
        long value = mMonthFreeTraffic * mWarningPercent / 100;
        WLPolicyService.getInstance().setWarningBytes(value);
        // The system is notified after the policy service is updated so it picks up the new
        // warning bytes.
        WLUtils.notifySystemPolicyUpdate(mContext);
    }

    private long getThisMonthRealTraffic() {
        // Combines the stored used bytes with the cycle start day through WLDateUtils; the result
        // can be negative, which updateTrafficStatusView handles.
        return WLDateUtils.getThisMonthRealTraffic(mContext, mThisMonthUsedTraffic, mMonthStart);
    }
    
    private void popAdjustTraffic() {
        // The adjustment page gets its figures through a static setter, which must run before the
        // activity starts.
        AdjustTrafficPage.setThisMonthUsedTraffic(getThisMonthRealTraffic(),
                mThisMonthUsedTraffic);
        startActivity(new Intent(mContext, AdjustTrafficPage.class));
    }

    private void popTrafficSettings() {
        // Remembers whether this is a first-time setup so onActivityResult knows to show the
        // follow-up toast and hint.
        if (mMonthFreeTraffic > 0) {
            mNeedPopup = false;
        } else {
            mNeedPopup = true;
        }
        startActivityForResult(new Intent(getActivity(),
                TrafficSettingsActivity.class), 256);
    }

    private void updateTrafficStatusView(boolean init) {
        // Redraws the dial, hint, summary and function button from the current allowance, usage
        // and operator; init skips the final dial refresh.
        QTrafficToast.TrafficUsedStatus status;
        int pointDouble = 1;
        long thisMonthUsedTraffic = getThisMonthRealTraffic();
        if (0 == mMonthFreeTraffic) {
            mUnknown = true;
            // Non-telecom operators use 2 for the value passed as pointDouble, telecom uses 1; the
            // same rule applies in both branches.
            if (!mTelecom) {
                pointDouble = 2;
            }
            mTrafficStatusView.setVisibility(View.GONE);
            mUnknownTraffic.setVisibility(View.VISIBLE);
            if (mIsOverseas) {
                mFuncsButton.setText(R.string.overseas_menu_traffic_settings);
            } else {
                mFuncsButton.setText(R.string.menu_traffic_settings);
            }
            // With no allowance the dial gets a zero total and no warning mark, but still shows
            // the used bytes.
            mPlateView.setTraffic(0, thisMonthUsedTraffic, pointDouble);
            mPlateView.setWarningPercent(0.0);
        } else {
            mUnknown = false;
            if (!mTelecom) {
                pointDouble = 2;
            }
            mTrafficStatusView.setVisibility(View.VISIBLE);
            mUnknownTraffic.setVisibility(View.GONE);
            if (mIsOverseas) {
                mFuncsButton.setText(R.string.overseas_menu_traffic_adjust);
            } else {
                mFuncsButton.setText(R.string.menu_traffic_adjust);
            }
            // This holds only when used traffic is negative, e.g. allowance 1000 and used -50
            // gives 1050 > 1000. The stored adjustment is then reset to 0, the adjusting time is
            // stamped, and the usage is recomputed.
            if (mMonthFreeTraffic - thisMonthUsedTraffic > mMonthFreeTraffic) {
                Settings.Secure.putLong(mContext.getContentResolver(), "data_usage_adjustment", 0);
                Settings.Secure.putLong(mContext.getContentResolver(), "data_usage_adjusting_time", System.currentTimeMillis());
                thisMonthUsedTraffic = getThisMonthRealTraffic();
            }
            mPlateView.setTraffic(mMonthFreeTraffic, thisMonthUsedTraffic, pointDouble);
            mPlateView.setWarningPercent(mWarningPercent * 1.0 / 100);
            // The dial already received the raw value; only the summary gets a negative figure
            // clamped to 0, shown as NORMAL.
            if (thisMonthUsedTraffic <= 0) {
                status = QTrafficToast.TrafficUsedStatus.NORMAL;
                if (thisMonthUsedTraffic < 0)
                    thisMonthUsedTraffic = 0;
            } else if (thisMonthUsedTraffic >= mMonthFreeTraffic) {
                status = QTrafficToast.TrafficUsedStatus.EXCEED;
            } else {
                status = QTrafficToast.TrafficUsedStatus.USED;
            }
            mTrafficStatusView.setTrafficUsedStatus(status);
            mTrafficStatusView.setTrafficUsed(thisMonthUsedTraffic, pointDouble);
            mTrafficStatusView.setFreeTraffic(mMonthFreeTraffic, pointDouble);
        }
        if (!init) {
            mPlateView.refresh();
        }
    }

    /**
     * The buy button shows only for domestic users when the bought-traffic page is available; each
     * time it is shown, a display event is tracked.
     */
    private void updateTrafficBoughtStatus() {
        boolean isShow = false;
        if (!mIsOverseas) {
            isShow = (CooperationUtil.isYellowPageTrafficBoughtAvailable(mContext.getApplicationContext()));
        }
        if (isShow) {
            mTrafficBoughtButton.setVisibility(View.VISIBLE);
            NetAssAnalyticsUtil.trackDataUsagePurchaseShow(getActivity());
        } else {
            mTrafficBoughtButton.setVisibility(View.GONE);
        }
    }

    //流量手动校准
    private ManualAdjustDialog.ManualAdjustListener mManualAdjustListener = new ManualAdjustDialog.ManualAdjustListener() {
        // Called when manual adjustment finishes, so the dial and summary are redrawn with the new
        // figure.
        @Override
        public void updateManualAdjust() {
            adjustUpdateTraffic();
        }
    };


    //弹出流量校准页
    private DialogInterface.OnClickListener mNotifySettingsListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            popAdjustTraffic();
        }
    };
    
    
    /**
     * A null service is ignored. This can run before onAttach, so the context, config and
     * subscriber id are each filled in only if still missing, and nothing is read while there is
     * no context.
     */
    public void setTrafficService(TrafficService trafficService) {
        if (trafficService != null) {
            mTrafficService = trafficService;
            if (mContext == null) {
                mContext = getActivity();
            }
            if (mContext != null) {
                if (mGlobalConfig == null) {
                    mGlobalConfig = GlobalConfig.getInstance(mContext.getApplicationContext());
                }
                if (mImsi == null) {
                    mImsi = WLTelephonyUtils.getActiveSubscriberId(mContext);
                }

                mMonthFreeTraffic = BasePreferences.getMonthFreeTraffic(mImsi, mGlobalConfig);
                // Without an allowance the warning percentage is left as it is, since the
                // preference lookup takes the allowance as input.
                if (mMonthFreeTraffic > 0) {
                    mWarningPercent = BasePreferences.getWarningPercent(
                            95, mMonthFreeTraffic);
                }
            }
        }
    }
    
    /**
     * Returns quietly when the service or config is missing. Otherwise it re-reads the cycle day
     * and, if the service has a reading (not -1), keeps it, saves it only when it differs from the
     * stored value, and redraws.
     */
    public void updateTraffic() {
        if (mTrafficService != null) {
            if (mGlobalConfig == null) {
                return;
            }
            mMonthStart = WLPolicyService.getInstance().getCycleDay();
            long usedMobileBytes = mTrafficService.getMobileUsedBytes();

            if (-1 != usedMobileBytes) {
                mThisMonthUsedTraffic = usedMobileBytes;
                long thisMonthUsedTraffic = mGlobalConfig.getLong(
                        "this_month_used_traffic", 0);
                if (thisMonthUsedTraffic != mThisMonthUsedTraffic) {
                    mGlobalConfig.Set("this_month_used_traffic", mThisMonthUsedTraffic
                            + "");
                    mGlobalConfig.SaveNow();
                }
                updateTrafficStatusView(false);
            }
        }
    }
    
    /**
     * Redraws with the current figures, without refreshing the allowance or usage first.
     */
    public void adjustUpdateTraffic() {
        updateTrafficStatusView(false);
    }
    
    /**
     * Fixed view ids given to the dial, buy button, hint, summary and function button in
     * onCreateView.
     */
    private static final int PLATE_VIEW_ID = 516;
    private static final int TRAFFIC_BOUGHT_BUTTON_ID = 521;
    private static final int UNKNOWN_TRAFFIC_ID = 519;
    private static final int TRAFFIC_STATUS_VIEW_ID = 520;
    private static final int FUNCS_BUTTON_ID = 518;

}
