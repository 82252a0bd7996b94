/*
 * Shows the list of apps that the network control center reports as blocked, and keeps that list
 * current. onCreate inflates the layout and binds a BlockedAppListAdapter to the center's list.
 * While the activity is in the foreground it is registered as a listener. Each list-update
 * callback, and each new intent delivered to the existing instance, fetches the list again and
 * hands it to the same adapter instead of building a new one.
 */
package com.miui.networkassistant.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.miui.networkassistant.base.activity.BaseActivity;
import com.miui.networkassistant.entity.NetCtlUidInfo;
import com.miui.networkassistant.monitor.control.BlockedAppListAdapter;
import com.miui.networkassistant.monitor.control.NetworkControlCenter;
import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.monitor.FirewallConfig;

import java.util.ArrayList;

public class RunningAppsActivity extends BaseActivity implements
        NetworkControlCenter.INetworkControlListener {
    private ArrayList<NetCtlUidInfo> mBlockedAppList;
    private ListView mBlockedAppListView;
    private BlockedAppListAdapter mAdapter;
    
    @Override
    protected boolean noOptionsMenu() {
        return false;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A missing "fire_wall" entry defaults to true, so the screen only closes when the setting
        // is explicitly false.
        boolean fireWallEnabled = FirewallConfig.getInstance(getApplicationContext()).getBoolean(
                "fire_wall", true);
        // finish() only schedules the close and does not return, so loadView and loadData below
        // still run and the adapter exists even on this path.
        if (!fireWallEnabled) {
            //防火墙开关关闭
            finish(); // 防火墙关闭后，手动启动的时候无论如何，直接退出
        }
        
        loadView();
        loadData();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Registering here and removing in onPause limits the update callback to the time the
        // activity is in the foreground.
        NetworkControlCenter.getInstance().registerListener(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        NetworkControlCenter.getInstance().deRegisterListener(this);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        // An intent reaching an existing instance finds the view and adapter already built, so
        // only the data is reloaded.
        refreshData();
    }

    @Override
    public void onBlockedAppListUpdated() {
        refreshData();
    }
    
    private void loadView() {
        setContentView(R.layout.activity_layout_runningapps);
        mBlockedAppListView = (ListView)findViewById(R.id.listview_blockedapp);
    }
    
    private void loadData() {
        mBlockedAppList = NetworkControlCenter.getInstance().getBlockedAppList();
        mAdapter = new BlockedAppListAdapter(mContext, mBlockedAppList);
        mBlockedAppListView.setAdapter(mAdapter);
    }
    
    /**
     * Depends on mAdapter created in loadData, so it must run after onCreate; its two callers,
     * onNewIntent and the listener callback, both do.
     */
    private void refreshData() {
        mBlockedAppList = NetworkControlCenter.getInstance().getBlockedAppList();
        mAdapter.setData(mBlockedAppList);
    }
}
