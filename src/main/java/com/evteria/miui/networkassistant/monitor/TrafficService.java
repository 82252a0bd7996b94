/*
 * Keeps per-app and total traffic figures for mobile and Wi-Fi in memory, using a
 * MiuiNetworkSessionStats session opened in onCreate and closed in onDestroy. A refresh runs on a
 * background thread: it queries the session for three periods (yesterday, today, and the billing
 * cycle so far), builds new SparseArray snapshots keyed by uid, swaps them in under the service
 * lock and broadcasts an update. Refreshes start on connectivity changes, on policy updates, from
 * bound clients, and every three minutes from the handler, and mRefreshing stops two from
 * overlapping. A separate AsyncTask builds per-uid daily and hourly detail on request. Clients
 * bind through TrafficBinder and read the snapshots with the getters.
 */
package com.evteria.miui.networkassistant.monitor;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkStats;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.SparseArray;

import cn.com.wali.zft.plugin;

import com.miui.net.MiuiNetworkSessionStats;
import com.miui.networkassistant.traffic.TrafficControlManager;
import com.evteria.miui.networkassistant.data.GlobalConfig;
import com.evteria.miui.networkassistant.data.TrafficStatics;
import com.evteria.miui.networkassistant.utils.WLDateUtils;
import com.evteria.miui.networkassistant.utils.WLTelephonyUtils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Also registers itself as a WLPolicyService observer in onCreate, so any policy change triggers a
 * refresh.
 */
public class TrafficService extends Service implements
		WLPolicyService.PolicyObserver {
	/**
	 * Set by refresh before it starts the worker thread and cleared by the thread on every exit
	 * path, so repeated triggers while a query is running are ignored.
	 */
	private AtomicBoolean mRefreshing = new AtomicBoolean(false);

	private static final int REFRESH_TRAFFIC_MESSAGE = 1;

	private final IBinder mBinder = new TrafficBinder();

	/**
	 * Three slots each, indexed like the period arrays (0 yesterday, 1 today, 2 cycle). They hold
	 * the largest per-app totals seen by getUidStat; the second array only counts apps that are
	 * not system apps.
	 */
	private TrafficStatics[] mTrafficStatics, mNonSysTrafficStatics;

	/**
	 * Total mobile bytes for the current billing cycle, read from the network-wide summary, not
	 * summed from uids. It is written by the worker thread and read under the service lock.
	 */
	private long mThisMonthMobileTraffic;
	/**
	 * Volatile because the refresh thread and the detail task check it for null before each query,
	 * while onDestroy sets it to null on the main thread.
	 */
	private volatile MiuiNetworkSessionStats mStatsSession;
	/**
	 * Each map is keyed by uid and holds three AppUsageItems, one per period. Key -1 holds the
	 * total for all uids. The refresh thread fills fresh maps and swaps them in, so readers never
	 * see a half-built map.
	 */
	private SparseArray<AppUsageItem[]> mMobileBackgroundStats;
	private SparseArray<AppUsageItem[]> mMobileForegroundStats;
	private SparseArray<AppUsageItem[]> mWifiForegroundStats;
	private SparseArray<AppUsageItem[]> mWifiBackgroundStats;
	private SparseArray<AppUsageItem[]> mMobileStats;
	private SparseArray<AppUsageItem[]> mWifiStats;
	/**
	 * Detail maps built by NetworkStatsForUidTask for the uid last passed to getUidDetail. They
	 * are null until the first task completes.
	 */
	private SparseArray<AppUsageItem[]> mToday;
	private SparseArray<AppUsageItem[]> mYesterday;
	private SparseArray<AppUsageItem[]> mThisMonth;

	/**
	 * Matches every Wi-Fi network, so Wi-Fi traffic is not split by SSID.
	 */
	private NetworkTemplate mWifiTemplate;

	/**
	 * Created in onCreate on the service's main thread, so refresh messages and their refresh
	 * calls run on that looper.
	 */
	private TrafficHandler mHandler;


	@Override
	public IBinder onBind(Intent intent) {

		return mBinder;
	}

	@Override
	public void onCreate() {
		TrafficControlManager.getTrafficCorrectionInstance(this.getApplicationContext());
		mHandler = new TrafficHandler();
		// The maps are created empty so getters and getUidStat return null entries instead of
		// failing before the first refresh finishes.
		mMobileStats = new SparseArray<AppUsageItem[]>();
		mWifiStats = new SparseArray<AppUsageItem[]>();
		mMobileForegroundStats = new SparseArray<AppUsageItem[]>();
		mMobileBackgroundStats = new SparseArray<AppUsageItem[]>();
		mWifiForegroundStats = new SparseArray<AppUsageItem[]>();
		mWifiBackgroundStats = new SparseArray<AppUsageItem[]>();
		mWifiTemplate = NetworkTemplate.buildTemplateWifiWildcard();
		GlobalConfig gc = GlobalConfig.getInstance(this.getApplicationContext());

		// The active IMSI is read before the policy setup so the cached-IMSI check further down
		// compares against the SIM that is in use now.
		String currImsi = WLTelephonyUtils.getActiveSubscriberId(this);
        try {
            WLPolicyService policyService = WLPolicyService.getInstance();
            // Only reconfigures the mobile policy when the policy service reports it needs a
            // refresh. Any failure is logged and startup continues.
            if (null != policyService && policyService.needRefresh()) {
                    policyService.configMobile(this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Connectivity changes drive refreshes and cancellations through
        // mNetworkConnectionReceiver; onDestroy unregisters it.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetworkConnectionReceiver, filter);
		
		try {
			// Failure to open the session is only logged. Later queries then go through whatever
			// the field holds, and the null checks in the workers stop early only if it is null.
			mStatsSession = new MiuiNetworkSessionStats();
			if (mStatsSession != null) {
				mStatsSession.openSession();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        // One TrafficStatics per period. They are allocated once, so the maxima in them keep
        // growing across refreshes for the life of the service.
        mTrafficStatics = new TrafficStatics[]{new TrafficStatics(), new TrafficStatics(), new TrafficStatics()};
        mNonSysTrafficStatics = new TrafficStatics[]{new TrafficStatics(), new TrafficStatics(), new TrafficStatics()};

		try {
			// An empty current IMSI skips the whole check. If no IMSI is cached, or the cached one
			// differs, the current one is saved at once and the plugin is told the IMSI changed.
			// The same IMSI leaves everything as it is.
			if (!TextUtils.isEmpty(currImsi)) {
				String oldImsi = gc.Get("cache_imsi");
				if (!TextUtils.isEmpty(oldImsi)) {
					if (!oldImsi.equals(currImsi)) {
						gc.Set("cache_imsi", currImsi);
						gc.SaveNow();
						plugin.getInstance().updateImsiChanged(true);
					} else if (plugin.getInstance().imsiChanged()) {
					}
				} else {
					gc.Set("cache_imsi", currImsi);
					gc.SaveNow();
					plugin.getInstance().updateImsiChanged(true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The null check guards the observer registration only; onDestroy calls removeObserver
		// without one.
		if (WLPolicyService.getInstance() != null) {
			WLPolicyService.getInstance().addObserver(this);
		}

	}

	public void onDestroy() {
		// Unregistering first stops connectivity broadcasts from queuing new refreshes while the
		// service shuts down.
		unregisterReceiver(mNetworkConnectionReceiver);
		// A pending refresh would run on the destroyed service.
		mHandler.removeMessages(REFRESH_TRAFFIC_MESSAGE);
		if (mStatsSession != null) {
			mStatsSession.closeSession();
			mStatsSession = null;
		}
		WLPolicyService.getInstance().removeObserver(this);
		super.onDestroy();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY; // run until explicitly stopped.
	}

	/**
	 * The get and set are two separate steps, which is enough when every caller is on the main
	 * thread (handler, receiver, policy callback). The next periodic refresh is scheduled here at
	 * three minutes (180000 ms) and again when the thread finishes, so the interval counts from
	 * whichever happens last.
	 */
	public void refresh() {
		if (!mRefreshing.get()) {
			mRefreshing.set(true);
			networkStatsForAllUidTask();
			if (mHandler != null) {
				mHandler.removeMessages(REFRESH_TRAFFIC_MESSAGE);
				mHandler.sendEmptyMessageDelayed(REFRESH_TRAFFIC_MESSAGE, 3 * 60 * 1000);
			}
		}
	}

	/**
	 * Returns 0 until the first refresh has read the cycle summary.
	 */
	public long getMobileUsedBytes() {
		synchronized (this) {
			return mThisMonthMobileTraffic;
		}
	}

	/**
	 * Returns the all-uid totals (key -1) as three items: yesterday, today, cycle. It is null
	 * before the first refresh, and the Wi-Fi version stays null if no Wi-Fi rows were returned.
	 */
	public AppUsageItem[] mobileUsedBytes() {
		synchronized (this) {
			return mMobileStats.get(-1);
		}
	}

	public AppUsageItem[] wifiUsedBytes() {
		synchronized (this) {
			return mWifiStats.get(-1);
		}
	}

	/**
	 * Only periods 0 to 2 are valid; anything else returns null rather than throwing.
	 */
	public TrafficStatics getMaxTraffic(int period) {
		if (period < 0 || period >= 3) return null;
		return mTrafficStatics[period];
	}

	public TrafficStatics getNonSysMaxTraffic(int period) {
	    if (period < 0 || period >= 3) return null;
	    return mNonSysTrafficStatics[period];
	}

	/**
	 * Copies this uid's rx/tx per period from the latest snapshots into uidInfo, whose arrays must
	 * hold at least three entries. It also raises the shared maxima as a side effect. A uid
	 * missing from a map leaves the matching uidInfo fields unchanged, but its total of 0 is still
	 * compared against the maxima.
	 */
	public void getUidStat(UidInfo uidInfo) {
		if(uidInfo != null) {
            int uid = uidInfo.mUid;
            AppUsageItem[] mobileStat, wifiStat;
            synchronized (this) {
                mobileStat = mMobileStats.get(uid);
            }
            synchronized (this) {
                wifiStat = mWifiStats.get(uid);
            }
            boolean isSysApp = uidInfo.mIsSystemApp;
            // For each period the mobile and Wi-Fi totals are compared to the running maxima. For
            // example, if today's mobile maxMobile is 3 MB and this app used 5 MB, slot 1 becomes
            // 5 MB. The non-system array only changes when uidInfo.mIsSystemApp is false.
            for (int i = 0; i < 3; i++) {
                long total = 0;
                if (mobileStat != null) {
                    AppUsageItem item = mobileStat[i];
                    if (item != null) {
                        uidInfo.mMobileRxBytes[i] = item.getRxBytes();
                        uidInfo.mMobileTxBytes[i] = item.getTxBytes();
                        total += item.getTotal();
                    }
                }
                if (mTrafficStatics[i].maxMobile < total) {
                    mTrafficStatics[i].maxMobile = total;
                }
                if (!isSysApp && mNonSysTrafficStatics[i].maxMobile < total) {
                    mNonSysTrafficStatics[i].maxMobile = total;
                }
                total = 0;
                if (wifiStat != null) {
                    AppUsageItem item = wifiStat[i];
                    if (item != null) {
                        uidInfo.mRxBytes[i] = item.getRxBytes();
                        uidInfo.mTxBytes[i] = item.getTxBytes();
                        total += item.getTotal();
                    }
                }
                if (mTrafficStatics[i].maxWifi < total) {
                    mTrafficStatics[i].maxWifi = total;
                }
                if (!isSysApp && mNonSysTrafficStatics[i].maxWifi < total) {
                    mNonSysTrafficStatics[i].maxWifi = total;
                }
            }
            // The foreground and background maps are filled by buildNetworkHistory, which always
            // stores three non-null items per uid, so the loops below can read appStats[i] without
            // a null check.
            AppUsageItem[] appStats;
            synchronized (this) {
                appStats = mMobileForegroundStats.get(uid);
            }
            if (appStats != null) {
                long[] mobileFgTrafficBytes = uidInfo.mMobileForegroundBytes;
                for (int i = 0; i < 3; i++) {
                    mobileFgTrafficBytes[i] = appStats[i].getTotal();
                }
            }
            synchronized (this) {
                appStats = mMobileBackgroundStats.get(uid);
            }
            if (appStats != null) {
                long[] mobileBgTrafficBytes = uidInfo.mMobileBackgroundBytes;
                for (int i = 0; i < 3; i++) {
                    mobileBgTrafficBytes[i] = appStats[i].getTotal();
                }
            }
            synchronized (this) {
                appStats = mWifiForegroundStats.get(uid);
            }
            if (appStats != null) {
                long[] wifiFgTrafficBytes = uidInfo.mWifiForegroundBytes;
                for (int i = 0; i < 3; i++) {
                    wifiFgTrafficBytes[i] = appStats[i].getTotal();
                }
            }
            synchronized (this) {
                appStats = mWifiBackgroundStats.get(uid);
            }
            if (appStats != null) {
                long[] wifiBgTrafficBytes = uidInfo.mWifiBackgroundBytes;
                for (int i = 0; i < 3; i++) {
                    wifiBgTrafficBytes[i] = appStats[i].getTotal();
                }
            }
        }
	}

	/**
	 * Each slot starts empty so later add calls accumulate from zero; callers index it with the
	 * period index 0 to 2.
	 */
	private AppUsageItem[] buildAppUsageItems() {
	    AppUsageItem[] items = new AppUsageItem[3];
        for (int i = 0; i < 3; i++) items[i] = new AppUsageItem();
        return items;
	}

	/**
	 * Adds each row of a per-uid summary into that uid's slot idx, creates the uid entry on first
	 * sight, and records the uid in allUids for the history pass. The summed tx/rx also goes into
	 * the -1 total, except for the mobile cycle period.
	 */
	private void buildNetworkStats(boolean mobile, SparseArray<AppUsageItem[]> stats, NetworkStats summary, int idx,
	                               NetworkStats.Entry recycledEntry, HashSet<Integer> allUids) {
	    if (summary == null || summary.size() == 0) return;
	    long sent = 0, recv = 0;
	    int size = summary.size();
		for (int i = 0; i < size; i++) {
		    // The recycled entry may be reused by getValues, so its fields are copied into the
		    // items straight away, before the next row is read.
		    NetworkStats.Entry item = summary.getValues(i, recycledEntry);
		    if (item != null) {
		        int uid = item.uid;
		        // A uid may appear on several rows of one summary, for example with different tags
		        // or sets, and all its rows are added into the same item.
		        AppUsageItem[] apps = stats.get(uid);
		        if (apps == null) {
		            apps = buildAppUsageItems();
		            stats.put(uid, apps);
		        }
		        AppUsageItem app = apps[idx];
		        app.addTxBytes(item.txBytes);
		        app.addRxBytes(item.rxBytes);
		        sent += item.txBytes;
                recv += item.rxBytes;
                allUids.add(uid);
		    }
		}

		// the monthly mobile total is taken from the network summary instead
		if (!mobile || idx != 2) {
		    AppUsageItem[] apps = stats.get(-1);
            if (apps == null) {
                apps = buildAppUsageItems();
                stats.put(-1, apps);
            }
            AppUsageItem app = apps[idx];
            if (app != null) {
                app.addTxBytes(sent);
                app.addRxBytes(recv);
            }
		}
	}

	/**
	 * Sums every row of a network-wide summary and adds it to the -1 total at slot idx. The
	 * refresh uses it only for the mobile cycle period.
	 */
	private void buildNetworkSummaryStats(SparseArray<AppUsageItem[]> stats, NetworkStats summary, int idx,
	                                      NetworkStats.Entry recycledEntry) {
	    // The -1 entry is created before the empty check, so mobileUsedBytes returns three zeroed
	    // items rather than null once a refresh has run with no mobile data.
	    AppUsageItem[] apps = stats.get(-1);
        if (apps == null) {
            apps = buildAppUsageItems();
            stats.put(-1, apps);
        }

	    if (summary == null || summary.size() == 0) return;
        long sent = 0, recv = 0;
        int size = summary.size();
        for (int i = 0; i < size; i++) {
            NetworkStats.Entry item = summary.getValues(i, recycledEntry);
            if (item != null) {
                sent += item.txBytes;
                recv += item.rxBytes;
            }
        }
        AppUsageItem app = apps[idx];
        if (app != null) {
            app.addTxBytes(sent);
            app.addRxBytes(recv);
        }
	}

	/**
	 * Creates the uid's three items even when history is null, so every uid in allUids ends up
	 * with an entry in each foreground and background map.
	 */
	private void buildNetworkHistory(SparseArray<AppUsageItem[]> stats, Integer uid, NetworkStatsHistory history,
	                                 long start, long end, int idx, NetworkStatsHistory.Entry recycledEntry) {
	    AppUsageItem[] apps = stats.get(uid.intValue());
        if (apps == null) {
            apps = buildAppUsageItems();
            stats.put(uid, apps);
        }

        if (history != null) {
            // getValues sums the history buckets that overlap start to end. The rx and tx it
            // returns are added to slot idx of this uid.
            NetworkStatsHistory.Entry item = history.getValues(start, end, recycledEntry);
            AppUsageItem app = apps[idx];
            if (app != null) {
                app.addRxBytes(item.rxBytes);
                app.addTxBytes(item.txBytes);
            }
        }
	}
	
	/**
	 * Runs the whole query and rebuild on a plain thread. Every map is local until the final swap.
	 * Each exit path clears mRefreshing: the early returns, the generic catch, and the normal end.
	 */
	private void networkStatsForAllUidTask() {
		new Thread() {
			public void run() {
				super.run();
				
				// Period boundaries: today is local midnight and yesterday is 24 hours before it.
				// Each boundary is passed through a UTC Time and read back with toMillis(true)
				// before use.
				Calendar cal = Calendar.getInstance();
				
				int year, month, date;
				year = cal.get(Calendar.YEAR);
				month = cal.get(Calendar.MONTH);
				date = cal.get(Calendar.DATE);
				Time time = new Time("UTC");
				long now  = cal.getTimeInMillis();
				time.set(now);
				now = time.toMillis(true);
				
				// Calendar.set resets the fields down to seconds only, so the millisecond of the
				// current time carries over into today and yesterday.
				cal.set(year, month, date, 0, 0, 0);
				long today = cal.getTimeInMillis();
				long yesterday = today - DateUtils.DAY_IN_MILLIS;
				
				

				time.set(today);
				today = time.toMillis(true);
				time.set(yesterday);
				yesterday = time.toMillis(true);
				
				int cycleDay = WLPolicyService.getInstance().getCycleDay();
				
				// The cycle start comes from the policy's cycle day, so period 2 covers the
				// billing cycle, not the calendar month.
				long firstDayofMonth = WLDateUtils.monthStart(cycleDay);
				time.set(firstDayofMonth);
				firstDayofMonth = time.toMillis(true);

				
				// Index i pairs start[i] with end[i]: 0 is yesterday to today, 1 is today to now,
				// 2 is cycle start to now. Every map slot and every TrafficStatics slot uses the
				// same indices.
				long[] start = {yesterday, today, firstDayofMonth};
				long[] end = {today, now, now};

                // The capacity of 256 is only a sizing hint; the maps grow as needed.
                HashSet<Integer> allUids = new HashSet<Integer>(256);
                SparseArray<AppUsageItem[]> mobileStats = new SparseArray<AppUsageItem[]>(256);
                SparseArray<AppUsageItem[]> wifiStats = new SparseArray<AppUsageItem[]>(256);

                SparseArray<AppUsageItem[]> mobileFgStats = new SparseArray<AppUsageItem[]>(256);
                SparseArray<AppUsageItem[]> mobileBgStats = new SparseArray<AppUsageItem[]>(256);
                SparseArray<AppUsageItem[]> wifiFgStats = new SparseArray<AppUsageItem[]>(256);
                SparseArray<AppUsageItem[]> wifiBgStats = new SparseArray<AppUsageItem[]>(256);

                // The mobile template comes from the policy service, so a SIM or policy change
                // alters which traffic counts as mobile on the next refresh.
                NetworkTemplate mobileTemplate = WLPolicyService.getInstance().MobileNetworkTemplate();
				try {
					
				    NetworkStats.Entry recycledEntry = new NetworkStats.Entry();
				    // Checked before each query because onDestroy closes the session and nulls the
				    // field while this thread may still be running. Each early return clears the
				    // refreshing flag, so later refreshes still run.
				    if (mStatsSession == null) { mRefreshing.set(false); return; }
				    // The cycle total is published and broadcast before the slower per-uid work,
				    // so listeners of the monthly figure are updated even if a later query fails.
				    NetworkStats summaryByAllUid = mStatsSession.getSummaryForNetwork(mobileTemplate, start[2], end[2]);
					synchronized (TrafficService.this) {
						mThisMonthMobileTraffic = summaryByAllUid.getTotalBytes();
					}
					
					Intent intent = new Intent("android.intent.action.WALI_UPDATE_THIS_MONTH_MOBILE_TRAFFIC");
					sendBroadcast(intent);

					// This fills the -1 mobile total for period 2 from the network summary.
					// buildNetworkStats skips that same slot for mobile, so it is not added twice.
					buildNetworkSummaryStats(mobileStats, summaryByAllUid, 2, recycledEntry);

					NetworkStats wifiNetworks = mStatsSession.getSummaryForNetwork(mWifiTemplate, start[2], end[2]);

					// Per period, one per-uid summary is queried for each network. The result from
					// the Wi-Fi network query above is replaced on the first pass.
					for (int i = 0; i < 3; i++) {
					    if (mStatsSession == null) { mRefreshing.set(false); return; }
						summaryByAllUid = mStatsSession.getSummaryForAllUid(mobileTemplate, start[i], end[i], false);

						wifiNetworks = mStatsSession.getSummaryForAllUid(mWifiTemplate, start[i], end[i], false);


                        buildNetworkStats(true, mobileStats, summaryByAllUid, i, recycledEntry, allUids);
                        buildNetworkStats(false, wifiStats, wifiNetworks, i, recycledEntry, allUids);
					}

					NetworkStatsHistory.Entry recycledHistoryEntry = null;

					// The history pass only visits uids that appeared in some per-uid summary, so
					// apps with no traffic in any period get no foreground or background entry.
					for (Integer uid : allUids) {
                        if (mStatsSession == null) { mRefreshing.set(false); return; }
                        // Each pair of queries differs only in the third argument, 1 versus 0;
                        // those results go to the Fg and Bg maps. The whole history for the uid is
                        // fetched once and then cut into the three periods below.
                        NetworkStatsHistory fgHistory = mStatsSession.getHistoryForUid(mobileTemplate,
                                uid, 1, 0, 10);
                        NetworkStatsHistory bgHistory = mStatsSession.getHistoryForUid(mobileTemplate,
                                uid, 0, 0, 10);

                        NetworkStatsHistory wifiFgHistory = mStatsSession.getHistoryForUid(mWifiTemplate,
                                uid, 1, 0, 10);
                        NetworkStatsHistory wifiBgHistory = mStatsSession.getHistoryForUid(mWifiTemplate,
                                uid, 0, 0, 10);

                        // The entry passed in is null, so getValues allocates a new entry on each
                        // call.
                        for (int i = 0; i < 3; i++) {
                            buildNetworkHistory(mobileFgStats, uid, fgHistory, start[i], end[i], i, recycledHistoryEntry);
                            buildNetworkHistory(wifiFgStats, uid, wifiFgHistory, start[i], end[i], i, recycledHistoryEntry);
                            buildNetworkHistory(mobileBgStats, uid, bgHistory, start[i], end[i], i, recycledHistoryEntry);
                            buildNetworkHistory(wifiBgStats, uid, wifiBgHistory, start[i], end[i], i, recycledHistoryEntry);
                        }
                    }
				} catch (RemoteException e) {
				
				} catch (Exception e) {
					mRefreshing.set(false);
					return;
				}

				// The swap happens under the same lock the getters use, so a reader sees either
				// all the old maps or all the new ones. A RemoteException skips the rest of the
				// queries but still reaches this swap with whatever was collected.
				synchronized (TrafficService.this) {
                    mMobileStats = mobileStats;
                    mWifiStats = wifiStats;
                    mMobileForegroundStats = mobileFgStats;
                    mMobileBackgroundStats = mobileBgStats;
                    mWifiForegroundStats = wifiFgStats;
                    mWifiBackgroundStats = wifiBgStats;
                }

				// Tells listeners the per-app snapshots were replaced; they read them back through
				// the bound service.
				Intent intent = new Intent("android.intent.action.WALI_UPDATE_TRAFFIC");
				sendBroadcast(intent);

				// Rescheduling from the worker thread posts to the handler's main looper, which
				// pushes the next periodic refresh to three minutes after this one finishes.
				if (mHandler != null) {
                    mHandler.removeMessages(REFRESH_TRAFFIC_MESSAGE);
                    mHandler.sendEmptyMessageDelayed(REFRESH_TRAFFIC_MESSAGE, 3 * 60 * 1000);
                }
				mRefreshing.set(false);
			}
		}.start();

	}

	/**
	 * Returns true when uid matches the last requested uid, in which case no new query starts and
	 * the detail getters refer to that uid's data, or will once its task finishes. Otherwise it
	 * records the uid, starts a detail task and returns false; a WALI_UPDATE_DETAIL_TRAFFIC
	 * broadcast follows when it is done.
	 */
	public boolean getUidDetail(int uid) {
		if (uid != mCurrUid) {
			mCurrUid = uid;
			synchronized (this) {
				new NetworkStatsForUidTask().execute(uid);
			}
			return false;
		}
		return true;
	}

	/**
	 * The three detail getters return whatever the last finished detail task stored; they are null
	 * before any task has completed.
	 */
	public SparseArray<AppUsageItem[]> yesterdayTrafficDetail() {
		return mYesterday;
	}

	public SparseArray<AppUsageItem[]> todayTrafficDetail() {
		return mToday;
	}

	public SparseArray<AppUsageItem[]> thisMonthTrafficDetail() {
		return mThisMonth;
	}

	/**
	 * Keys of stats are bucket indices for a day or an hour; each entry holds two items.
	 */
	private void networkHistory(SparseArray<AppUsageItem[]> stats, Integer bucket, NetworkStatsHistory history, long start, long end, int idx, NetworkStatsHistory.Entry recycledEntry) {
		AppUsageItem[] appstats = stats.get(bucket.intValue());
		if (appstats == null) {
			// index 0 holds mobile traffic, index 1 wifi traffic
			appstats = new AppUsageItem[2];
			for (int i = 0; i < 2; i++) {
				appstats[i] = new AppUsageItem();
			}
			stats.put(bucket, appstats);
		}

		// With a null history the bucket stays at zero but is still present, so the bucket count
		// always matches the loop count.
		if (history != null) {
			NetworkStatsHistory.Entry entry = history.getValues(start, end, recycledEntry);
			AppUsageItem item = appstats[idx];
			if (item != null) {
				item.addRxBytes(entry.rxBytes);
				item.addTxBytes(entry.txBytes);
			}
		}
	}


	@Override
	public void policyUpdate() {
		refresh();
	}


	/**
	 * Builds per-bucket detail for one uid: one bucket per day of the cycle, and one per hour for
	 * yesterday and for today up to now. Index 0 holds mobile and index 1 holds Wi-Fi.
	 */
	class NetworkStatsForUidTask extends AsyncTask<Integer, Void, Void> {

		SparseArray<AppUsageItem[]> yesterdayDetail;
		SparseArray<AppUsageItem[]> todayDetail;
		SparseArray<AppUsageItem[]> thisMonthDetail;

		@Override
		protected Void doInBackground(Integer... params) {
			Calendar cal = Calendar.getInstance();

			int year, month, date;
			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH);
			date = cal.get(Calendar.DATE);

			Time time = new Time("UTC");
			long now  = cal.getTimeInMillis();
			time.set(now);
			now = time.toMillis(true);

			cal.set(year, month, date, 0, 0, 0);
			long today = cal.getTimeInMillis();
			long yesterday = today - DateUtils.DAY_IN_MILLIS;
			
			time.set(today);
			today = time.toMillis(true);
			time.set(yesterday);
			yesterday = time.toMillis(true);
			
			int cycleDay = WLPolicyService.getInstance().getCycleDay();
			
			long firstDayofMonth = WLDateUtils.monthStart(cycleDay);
			time.set(firstDayofMonth);
			firstDayofMonth = time.toMillis(true);
			
			todayDetail = new SparseArray<AppUsageItem[]>(24);
			yesterdayDetail = new SparseArray<AppUsageItem[]>(24);
			thisMonthDetail = new SparseArray<AppUsageItem[]>(31);

			NetworkStatsHistory mobileNetworkSummaryUidStats = null;
			NetworkStatsHistory wifiNetworkSummaryUidStats = null;

			Integer uid = params[0];
			try {
			    // With no session the task ends early. The detail fields then stay null and
			    // onPostExecute stores null into the shared detail maps.
			    if (mStatsSession == null) return null;
			    mobileNetworkSummaryUidStats = mStatsSession.getHistoryForUid(WLPolicyService.getInstance().MobileNetworkTemplate(), uid, -1, 0, 10);
			    wifiNetworkSummaryUidStats = mStatsSession.getHistoryForUid(mWifiTemplate, uid, -1, 0, 10);
			} catch (RemoteException e) {

			}
			
			NetworkStatsHistory.Entry recycledHistoryEntry = null;


			// Cycle buckets are days that start at the cycle start. If the cycle began three and a
			// half days ago this gives four buckets, 0 to 3, and the last one runs past now.
			long monthStart = firstDayofMonth;
			int idx = 0;
			while (monthStart < now) {
				// Ends are inclusive, one millisecond before the next start, so adjacent buckets
				// do not share a boundary.
				long monthEnd = monthStart + DateUtils.DAY_IN_MILLIS - 1;
				networkHistory(thisMonthDetail, idx, mobileNetworkSummaryUidStats, monthStart, monthEnd, 0, recycledHistoryEntry);
				networkHistory(thisMonthDetail, idx, wifiNetworkSummaryUidStats, monthStart, monthEnd, 1, recycledHistoryEntry);
				monthStart = monthEnd + 1;
				idx++;
			}

			// Yesterday always has exactly 24 hourly buckets. For example, the first covers
			// yesterday to yesterday plus 3599999 ms, and the next starts at yesterday plus
			// 3600000.
			long dayStart = yesterday;
			long dayEnd = yesterday;
			for (int i = 0; i < 24; i++) {
				dayEnd += DateUtils.HOUR_IN_MILLIS - 1;
				networkHistory(yesterdayDetail, i, mobileNetworkSummaryUidStats, dayStart, dayEnd, 0, recycledHistoryEntry);
				networkHistory(yesterdayDetail, i, wifiNetworkSummaryUidStats, dayStart, dayEnd, 1, recycledHistoryEntry);
				dayEnd += 1;
				dayStart = dayEnd;
			}

			dayStart = today;
			dayEnd = today;
			idx = 0;
			// Today has one bucket per started hour. At 09:30 this gives buckets 0 to 9, and the
			// last one covers 09:00 to 09:59:59.999.
			while (dayStart < now) {
				dayEnd += (DateUtils.HOUR_IN_MILLIS - 1);
				networkHistory(todayDetail, idx, mobileNetworkSummaryUidStats, dayStart, dayEnd, 0, recycledHistoryEntry);
				networkHistory(todayDetail, idx, wifiNetworkSummaryUidStats, dayStart, dayEnd, 1, recycledHistoryEntry);
				dayEnd += 1;
				dayStart = dayEnd;
				idx++;
			}

			return null;
		}

		/**
		 * Runs on the main thread, so the three detail fields are replaced together before the
		 * broadcast tells listeners to read them.
		 */
		protected void onPostExecute(Void result) {
			mToday = todayDetail;
			mYesterday = yesterdayDetail;
			mThisMonth = thisMonthDetail;

			Intent intent = new Intent("android.intent.action.WALI_UPDATE_DETAIL_TRAFFIC");
			sendBroadcast(intent);

			super.onPostExecute(result);
		}
	}

	/**
	 * Returned from onBind so clients in the same process call the service's methods directly.
	 */
	public class TrafficBinder extends Binder {
		public TrafficService getService() {
			return TrafficService.this;
		}
	}

	/**
	 * Only the refresh message is handled; removing it cancels the next periodic refresh.
	 */
	private final class TrafficHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case REFRESH_TRAFFIC_MESSAGE:
					refresh();
					break;
			}
		}
	}


	
	/**
	 * Reacts to connectivity broadcasts.
	 */
	private BroadcastReceiver mNetworkConnectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// When there is no connectivity at all, the pending periodic refresh is cancelled
				// and nothing is queried. Any other change refreshes now, and that refresh
				// reschedules the three-minute cycle.
				if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
					mHandler.removeMessages(REFRESH_TRAFFIC_MESSAGE);
				} else {
					refresh();
				}
			}
		}
	};

	/**
	 * The last uid passed to getUidDetail; -1 means none yet. It is only changed there, so asking
	 * for the same uid again never reruns the query.
	 */
	private int mCurrUid = -1;
}
