/*
 * Shows each app's mobile and Wi-Fi network rules in a list, under a header with two bulk toggle
 * buttons and an action-bar switch that turns the firewall on or off. App lists arrive through
 * static setters, which may be called before or while the activity is showing. The adapter is
 * static, so setNonSysUidInfos can re-sort and refresh it from outside. Bulk clicks rewrite a flag
 * on every entry and register each entry with the adapter as changed. On each pause, a background
 * task passes the full list and the adapter's changed list to LBEFirewall.saveRules while holding
 * a lock on the full list, and finish persists the switch under "fire_wall".
 */
package com.evteria.miui.networkassistant.ui;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.logging.Log;
import com.evteria.miui.networkassistant.monitor.DisableComparator;
import com.evteria.miui.networkassistant.monitor.FirewallConfig;
import com.evteria.miui.networkassistant.monitor.LBEFirewall;
import com.evteria.miui.networkassistant.monitor.MobileComparator;
import com.evteria.miui.networkassistant.monitor.NameComparator;
import com.evteria.miui.networkassistant.monitor.NewAppNetRule;
import com.evteria.miui.networkassistant.monitor.TrafficComparator;
import com.evteria.miui.networkassistant.monitor.UidInfo;
import com.evteria.miui.networkassistant.ui.component.QImageTextView;
import com.evteria.miui.networkassistant.ui.settings.FireRuleForNewAppSettings;

import java.util.Collections;
import java.util.List;

import miui.util.UiUtils;
import miui.widget.SlidingButton;

public class AppFireRuleActivity extends BaseActivity implements
        View.OnClickListener {
    /**
     * Menu item ids: the four sort ids each pick a comparator, and MENU_NEW_INSTALL_SETTINGS opens
     * the settings for new apps.
     */
    private static final int MENU_SORT_BY_PROGRAM = 32;
    private static final int MENU_SORT_BY_MOBILE = 33;
    private static final int MENU_SORT_BY_ALL = 34;
    private static final int MENU_SORT_BY_DISABLE = 35;
    private static final int MENU_NEW_INSTALL_SETTINGS = 266;
    private static final String TAG = "AppFireRuleActivity";
    private QImageTextView mMobileBtn;
    private QImageTextView mWifiBtn;
    private ListView mListView;
    // button states: 0 = all enabled, 1 = all disabled, 2 = partial
    private int mMobileState;
    /**
     * Same 0/1/2 encoding as mMobileState, for the Wi-Fi button.
     */
    private int mWifiState;

    // firewall
    private boolean mFireWall;
    /**
     * Action-bar switch that mirrors mFireWall; its listener updates the flag, the adapter and
     * both header buttons.
     */
    private SlidingButton mSlidingButton;

    // adapter
    private static AppFireRuleAdapter mAdapter;

    // whether the activity is showing
    private static boolean mShow;

    // comparator
    private NameComparator mNameComparator;
    /**
     * These two comparators are built with sType in onCreate, so a later setType only affects the
     * next activity created.
     */
    private MobileComparator mMobileComparator;
    private TrafficComparator mTrafficComparator;
    private DisableComparator mDisableComparator;

    // application info lists, set from outside this activity
    private static List<UidInfo> sUidLists;
    /**
     * Full uid list, used as the lock for refreshes, sorts and rule saving, and passed whole to
     * LBEFirewall.saveRules; while it is null, saving is skipped and sorts lock the adapter
     * instead.
     */
    private static List<UidInfo> sAllUidList;

    // type of sUidLists
    private static int sType;

    // set the sUidLists
    public static void setNonSysUidInfos(List<UidInfo> uidInfos) {
        // Marks the activity as showing even before onCreate, so isShow reports true as soon as a
        // list arrives.
        mShow = true;
        // With no adapter yet, the list is only stored for onCreate to hand over; otherwise it is
        // sorted with the adapter's current comparator and refreshed under the sAllUidList lock
        // when that list exists.
        if (mAdapter != null) {
            sUidLists = uidInfos;
            if (sUidLists != null) {
                Collections
                        .sort(sUidLists, mAdapter.getComparator());
            }
            if (sAllUidList != null) {
                synchronized(sAllUidList) {
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                mAdapter.notifyDataSetChanged();
            }
        } else {
            sUidLists = uidInfos;
        }
    }

    /**
     * True from the first setNonSysUidInfos call until onDestroy.
     */
    public static boolean isShow() {
        return mShow;
    }

    /**
     * Only stores the list; it is read later for locking and for saving rules.
     */
    public static void setAllUids(List<UidInfo> uidInfos) {
        sAllUidList = uidInfos;
    }

    /**
     * Read only in onCreate, for the traffic comparators and the adapter.
     */
    public static void setType(int type) {
        sType = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The firewall defaults to on when no value was saved.
        mFireWall = FirewallConfig.getInstance(getApplicationContext()).getBoolean(
            "fire_wall",
            true);
        createViews();
        mNameComparator = new NameComparator();
        mMobileComparator = new MobileComparator(sType);
        mTrafficComparator = new TrafficComparator(sType);
        mDisableComparator = new DisableComparator();
        // The adapter starts with the name comparator and whatever sUidLists holds at this point,
        // which is null if no list has been pushed yet.
        mAdapter = new AppFireRuleAdapter(this, sUidLists,
                mNameComparator, sType, mDensity);
        mAdapter.setFireWall(mFireWall);
        mListView.setAdapter(mAdapter);
        // Header states come from the list first; when the firewall is off both are overridden to
        // partial (2) and both buttons are disabled.
        updateMobileWifi();
        if (!mFireWall) {
            mMobileState = 2;
            updateMobileBtnBg();
            mWifiState = 2;
            updateWifiBtnBg();
        }
        mMobileBtn.setEnabled(mFireWall);
        mWifiBtn.setEnabled(mFireWall);
        
        mSlidingButton = new SlidingButton(this);
        mSlidingButton.setChecked(mFireWall);
        mSlidingButton.setOnCheckedChangedListener(mFireWallClickListener);
        // Shows the sliding switch as a custom action-bar view, at the right and vertically
        // centered.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_CUSTOM);
        ActionBar.LayoutParams alp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        alp.rightMargin = getResources().getDimensionPixelSize(R.dimen.app_fire_title_switch_button_right_margin);
        getActionBar().setCustomView(mSlidingButton, alp);
    }
 
    @Override
    protected void onResume() {
        super.onResume();
        // Locks the same list as sorts and the save task, so a refresh does not run while either
        // holds it; skipped when the adapter or the full list is null.
        if (mAdapter != null && sAllUidList != null) {
            synchronized(sAllUidList) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // The new-install item goes in the action bar when there is room; the sort items are added
        // without that flag.
        menu.add(0, MENU_NEW_INSTALL_SETTINGS, 0, R.string.menu_new_install_app_settings).setIcon(
                R.drawable.new_install_app).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, MENU_SORT_BY_PROGRAM, 0, R.string.menu_sort_by_name);
        menu.add(0, MENU_SORT_BY_MOBILE, 0, R.string.menu_sort_by_mobile_traffic);
        menu.add(0, MENU_SORT_BY_ALL, 0, R.string.menu_sort_by_all_traffic);
        menu.add(0, MENU_SORT_BY_DISABLE, 0, R.string.menu_sort_by_disabled);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void finish() {
        // Stores the switch as the string "true" or "false" and saves immediately, so the next
        // onCreate reads the value the user left.
        FirewallConfig fireConfig = FirewallConfig.getInstance(getApplicationContext());
        fireConfig.Set("fire_wall", "" + mFireWall);
        fireConfig.SaveNow();
        super.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Rules are saved on every pause, not only on exit, and the work runs on a background
        // thread.
        applyOrSaveRules();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The sort cases lock on sAllUidList, or on the adapter while that list is not set yet;
        // after sorting they fall through to the superclass handler.
        Object lock = sAllUidList != null ? sAllUidList : mAdapter;
        switch (item.getItemId()) {
        case MENU_SORT_BY_PROGRAM:
            synchronized (lock) {
                mAdapter.sort(mNameComparator);
            }
            break;
        case MENU_SORT_BY_MOBILE:
            synchronized (lock) {
                mAdapter.sort(mMobileComparator);
            }
            break;
        case MENU_SORT_BY_ALL:
            synchronized (lock) {
                mAdapter.sort(mTrafficComparator);
            }
            break;
        case MENU_SORT_BY_DISABLE:
            synchronized (lock) {
                mAdapter.sort(mDisableComparator);
            }
            break;
        // Returns true, so this item never reaches the superclass handler.
        case MENU_NEW_INSTALL_SETTINGS:
            // The settings for new apps open only while the firewall is on; otherwise a toast is
            // shown.
            if(mFireWall) {
                startActivity(new Intent(AppFireRuleActivity.this, FireRuleForNewAppSettings.class));
            } else {
                Toast.makeText(this, R.string.fire_wall_is_closed, Toast.LENGTH_SHORT).show();
            }
            return true;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void applyOrSaveRules() {
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                if (sAllUidList != null && mAdapter != null) {
                    // With the firewall off, NewAppNetRule.setRule is called with both flags true
                    // before the rules are saved.
                    if(!mFireWall) {
                        NewAppNetRule.getInstance().setRule(AppFireRuleActivity.this, true, true);
                    }
                    // Holding the full-list lock keeps setNonSysUidInfos, onResume and the sort
                    // items from refreshing or reordering while the save runs; mSetResult only
                    // logs the result.
                    synchronized (sAllUidList) {
                        LBEFirewall.saveRules(getApplicationContext(), sAllUidList, mAdapter.getChangedList(),
                                mFireWall, mSetResult);
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Builds the whole layout in code: a header row with a title and the two buttons, a one-pixel
     * divider, then the list filling the rest. It assigns mMobileBtn, mWifiBtn and mListView, so
     * it must run before onCreate touches the adapter or the buttons.
     */
    private void createViews() {
        // root = topBar + mListView
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        // topBar = panel + divider
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        root.addView(topBar, llp);

        // panel = title text + mMobileBtn + mWifiBtn
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        topBar.addView(panel, llp1);

        // title text
        TextView tv = new TextView(this);
        tv.setText(R.string.fire_rule_program_list);
        tv.setTextColor(UiUtils.getColor(this, android.R.attr.textColorPrimary));
        tv.setTextSize(18);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 lets the title take whatever width the two buttons leave.
        LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // A 12dp margin, converted to pixels with mDensity.
        llp2.leftMargin = (int) (12 * mDensity);
        llp2.gravity = Gravity.CENTER_VERTICAL;
        panel.addView(tv, llp2);

		// RelativeLayout, used for background
		RelativeLayout mobileLayout = new RelativeLayout(this);
		mobileLayout.setBackgroundResource(R.drawable.network_bg);
		// The mobile box matches the panel height, while the Wi-Fi box below only wraps its
		// content.
		LinearLayout.LayoutParams llp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		llp3.gravity = Gravity.CENTER;
		panel.addView(mobileLayout, llp3);

        // mMobileBtn
		mMobileBtn = new QImageTextView(this);
		mMobileBtn.setMobileTypeText(R.string.mobile_type);
		mMobileBtn.setOnClickListener(this);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        mobileLayout.addView(mMobileBtn, rlp);


        // RelativeLayout, used for background
		RelativeLayout wifiLayout = new RelativeLayout(this);
		wifiLayout.setBackgroundResource(R.drawable.network_bg);
		LinearLayout.LayoutParams llp4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp4.gravity = Gravity.CENTER;
		panel.addView(wifiLayout, llp4);

        // mWifiBtn
		mWifiBtn = new QImageTextView(this);
		mWifiBtn.setMobileTypeText(R.string.wifi_type);
		mWifiBtn.setOnClickListener(this);
        RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp1.addRule(RelativeLayout.CENTER_IN_PARENT);
        wifiLayout.addView(mWifiBtn, rlp1);

        // divider
        View divider = new View(this);
        divider.setBackgroundResource(R.drawable.list_divider);
        // The divider is one pixel high and spans the full width.
        LinearLayout.LayoutParams llp5 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        topBar.addView(divider, llp5);

        // mListView
        mListView = new ListView(this);
        // A transparent cache hint and no background let the window background show through while
        // scrolling.
        mListView.setCacheColorHint(0);
        mListView.setBackground(null);
        mListView.setDivider(getResources().getDrawable(R.drawable.list_divider));
        mListView.setSelector(R.drawable.list_selector_keep_bg);

        LinearLayout.LayoutParams llp6 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        root.addView(mListView, llp6);

        setContentView(root);
    }

    /**
     * Counts the entries with each flag set; null entries add to the total but never to a count.
     * No enabled entries gives 1, all enabled gives 0, anything else gives 2. Example: 4 entries,
     * one of them null, with 3 mobile-enabled gives mobile state 2. Does nothing when sUidLists is
     * null.
     */
    void updateMobileWifi() {
        if (sUidLists != null) {
            int totalCount = sUidLists.size(), enableMobileCount = 0, enableWifiCount = 0;
            for (UidInfo u : sUidLists) {
                if (u != null) {
                    if (u.mEnableMobile) {
                        ++enableMobileCount;
                    }
                    if (u.mEnableWifi) {
                        ++enableWifiCount;
                    }
                }
            }
            if (enableMobileCount == 0) {
                mMobileState = 1;
            } else if (totalCount == enableMobileCount) {
                mMobileState = 0;
            } else {
                mMobileState = 2;
            }
            updateMobileBtnBg();
            if (enableWifiCount == 0) {
                mWifiState = 1;
            } else if (totalCount == enableWifiCount) {
                mWifiState = 0;
            } else {
                mWifiState = 2;
            }
            updateWifiBtnBg();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the shown flag and the pushed list; the static adapter and sAllUidList are not
        // cleared here.
        mShow = false;
        super.onDestroy();
        sUidLists = null;
    }

    @Override
    public void onClick(View v) {
        // Each click advances the state with changeState, repaints the button, and then writes the
        // new state to every entry.
        if (v == mMobileBtn) {
            mMobileState = changeState(mMobileState);
            updateMobileBtnBg();
            updateListMobileState();
        } else if (v == mWifiBtn) {
            mWifiState = changeState(mWifiState);
            updateWifiBtnBg();
            updateListWifiState();
        }
    }

    /**
     * Enables the flag only when the new state is 0, sets it on every entry, and registers each
     * entry with the adapter as changed so the next save includes it.
     */
    private void updateListMobileState() {
        boolean enable = mMobileState == 0;
        if (sUidLists != null) {
            for (UidInfo u : sUidLists) {
                u.mEnableMobile = enable;
                mAdapter.addChangeUid(u);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Same as updateListMobileState, for the Wi-Fi flag.
     */
    private void updateListWifiState() {
        boolean enable = mWifiState == 0;
        if (sUidLists != null) {
            for (UidInfo u : sUidLists) {
                u.mEnableWifi = enable;
                mAdapter.addChangeUid(u);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Marks every entry as changed without touching its flags, so the next save passes all of them
     * in the changed list.
     */
    private void updateChangeList() {
        if (sUidLists != null) {
            for (UidInfo u : sUidLists) {
                mAdapter.addChangeUid(u);
            }
        }
    }

    /**
     * Maps 0, 1 and 2 to ENABLE, DISABLE and PARTIAL; any other value leaves the button as it is.
     */
    private void updateMobileBtnBg() {
        switch (mMobileState) {
        case 0:
        	mMobileBtn.setFireWallStatus(QImageTextView.FireWallStatus.ENABLE);
            break;
        case 1:
        	mMobileBtn.setFireWallStatus(QImageTextView.FireWallStatus.DISABLE);
            break;
        case 2:
        	mMobileBtn.setFireWallStatus(QImageTextView.FireWallStatus.PARTIAL);
            break;
        default:
            break;
        }
    }

    private void updateWifiBtnBg() {
        switch (mWifiState) {
        case 0:
        	mWifiBtn.setFireWallStatus(QImageTextView.FireWallStatus.ENABLE);
            break;
        case 1:
        	mWifiBtn.setFireWallStatus(QImageTextView.FireWallStatus.DISABLE);
            break;
        case 2:
        	mWifiBtn.setFireWallStatus(QImageTextView.FireWallStatus.PARTIAL);
            break;
        default:
            break;
        }
    }

    /**
     * Disabled and partial both go to enabled, and enabled goes to disabled, so a bulk click never
     * produces partial. Example: 2 becomes 0, and a second click turns 0 into 1. Unknown values
     * are returned unchanged.
     */
    private static int changeState(int oldState) {
        int newState = oldState;
        switch (oldState) {
        case 1:
            newState = 0;
            break;
        case 0:
            newState = 1;
            break;
        case 2:
            newState = 0;
            break;
        default:
            break;
        }
        return newState;
    }

    /**
     * Updates the flag and the adapter and marks every entry as changed. It then either forces
     * both buttons to partial and disables them, or recomputes their states from the list and
     * enables them.
     */
    private SlidingButton.OnCheckedChangedListener mFireWallClickListener = new SlidingButton.OnCheckedChangedListener() {
        @Override
        public void onCheckedChanged(boolean newValue) {
            mFireWall = newValue;
            mAdapter.setFireWall(mFireWall);
            updateChangeList();
            mMobileBtn.setEnabled(mFireWall);
            mWifiBtn.setEnabled(mFireWall);
            if (!mFireWall) {
                mMobileState = 2;
                updateMobileBtnBg();
                mWifiState = 2;
                updateWifiBtnBg();
            } else {
                updateMobileWifi();
            }
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Passed to LBEFirewall.saveRules; when it receives a broadcast it only logs a debug line.
     */
    private BroadcastReceiver mSetResult = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "apply rule success");
        }
    };

	@Override
	protected boolean noOptionsMenu() {
		return false;
	}
}
