/*
 * Hosts two traffic tabs in a MIUI action bar view pager, starts and binds the traffic service,
 * and forwards traffic broadcasts to the matching tab fragment. Fragments receive the service
 * reference twice: once at tab creation, when mTrafficService is still null because the connection
 * callback arrives after onCreate returns, and again in onServiceConnected, which then asks the
 * service to refresh. The receiver and the binding are set up in onCreate and torn down in
 * onDestroy, which also stops the service.
 */
package com.evteria.miui.networkassistant;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.evteria.miui.networkassistant.monitor.TrafficService;
import com.evteria.miui.networkassistant.ui.TrafficSortedFragment;
import com.evteria.miui.networkassistant.ui.TrafficUsedFragment;

import miui.v5.app.MiuiActionBar;

public class NetworkAssistantActivity extends Activity {
	private TrafficUsedFragment mTraffUsedFragment;
	private TrafficSortedFragment mTraffSortedFragment;
	private TrafficService mTrafficService;
	
	/**
	 * Picks the fragment by action: the adjust action runs an adjusted refresh on the used tab,
	 * the monthly mobile update refreshes the used tab plainly, and every other action reaching
	 * here goes to the sorted tab. The null checks cover broadcasts that arrive before a tab
	 * fragment exists.
	 */
	private BroadcastReceiver mTrafficChangedReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.evteria.miui.networkassistant.ADJUST_TRAFFIC".equals(action)) {
				if (mTraffUsedFragment != null) {
					mTraffUsedFragment.adjustUpdateTraffic();
				}
			} else if ("android.intent.action.WALI_UPDATE_THIS_MONTH_MOBILE_TRAFFIC".equals(action)) {
				if (mTraffUsedFragment != null) {
					mTraffUsedFragment.updateTraffic();
				}
			} else {
				if (mTraffSortedFragment != null){
					mTraffSortedFragment.updateTraffic();
				}
			}
		}
	};
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createViewsAndFragments(savedInstanceState);

        doBindService();
        
        // These actions must line up with the receiver's branches; an action added here without
        // its own branch falls through to the sorted-tab refresh.
        IntentFilter intentFilter= new IntentFilter();
        intentFilter.addAction("android.intent.action.WALI_UPDATE_THIS_MONTH_MOBILE_TRAFFIC");
        intentFilter.addAction("android.intent.action.WALI_UPDATE_TRAFFIC");
        intentFilter.addAction("com.evteria.miui.networkassistant.ADJUST_TRAFFIC");
        registerReceiver(mTrafficChangedReceiver, intentFilter);
    }
    
    protected void onDestroy() {
    	unregisterReceiver(mTrafficChangedReceiver);
    	doUnbindService();
    	super.onDestroy();
    }
    
    private void createViewsAndFragments(Bundle savedInstanceState) {
		MiuiActionBar actionBar = getMiuiActionBar();
		actionBar.setFragmentViewPagerMode(this, getFragmentManager());
		
		actionBar.addFragmentTab("traffic_used", actionBar.newTab().setText(R.string.used_flux),
				TrafficUsedFragment.class, null, false);
		actionBar.addFragmentTab("traffic_sorted", actionBar.newTab().setText(R.string.sorted_flux),
				TrafficSortedFragment.class, null, true);
		
		// Indexes 0 and 1 follow the order in which the tabs were added above; a fragment that is
		// null here is fetched again in onServiceConnected.
		mTraffUsedFragment = (TrafficUsedFragment)actionBar.getFragmentAt(0);
		if (mTraffUsedFragment != null) {
			mTraffUsedFragment.setTrafficService(mTrafficService);
		}
		mTraffSortedFragment = (TrafficSortedFragment)actionBar.getFragmentAt(1);
		if (mTraffSortedFragment != null) {
			mTraffSortedFragment.setTrafficService(mTrafficService);
		}
    }
    
    /**
     * Created lazily so createViewsAndFragments and the connection callback share a single wrapper
     * around the action bar.
     */
    private MiuiActionBar mMiuiActionBar;

    private MiuiActionBar getMiuiActionBar() {
        if (mMiuiActionBar == null) {
            mMiuiActionBar = new MiuiActionBar(getActionBar());
        }
        return mMiuiActionBar;
    }

    private boolean mIsBound = false;
    
    /**
     * startService keeps the service alive apart from the binding, and with flags 0 the bind call
     * does not create the service by itself. mIsBound records whether bindService succeeded, so
     * doUnbindService only unbinds after a successful bind.
     */
    private void doBindService() {
    	Intent intent = new Intent(this, TrafficService.class);
    	startService(intent);
    	mIsBound = bindService(intent, mConnection, 0);
    }
    
    private void doUnbindService() {
    	if (mIsBound) {
    		unbindService(mConnection);
    		mIsBound = false;
    		stopService(new Intent(this, TrafficService.class));
    	}
    }
    
    private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast works only when the binder comes from TrafficService in this same process.
			mTrafficService = ((TrafficService.TrafficBinder)service).getService();
			// Retries the lookup for a tab that was not yet available when createViewsAndFragments
			// ran.
			if (mTraffUsedFragment == null) {
				mTraffUsedFragment = (TrafficUsedFragment)getMiuiActionBar().getFragmentAt(0);
			}
			if (mTraffUsedFragment != null) {
				mTraffUsedFragment.setTrafficService(mTrafficService);
			}
			
			if (mTraffSortedFragment == null) {
				mTraffSortedFragment = (TrafficSortedFragment)getMiuiActionBar().getFragmentAt(1);
			}
			if (mTraffSortedFragment != null) {
				mTraffSortedFragment.setTrafficService(mTrafficService);
			}
			
			// The refresh waits until the service is known, so the fragments wired above already
			// hold the service reference when it runs.
			if (mTrafficService != null) {
				mTrafficService.refresh();
			}
		}

		public void onServiceDisconnected(ComponentName className) {

		}
	};
}
