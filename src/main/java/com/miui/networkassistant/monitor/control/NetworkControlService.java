/*
 * Background service that watches which apps are running and which one is in front, asks the
 * firewall for their network rules, and raises a notification when running apps are blocked on the
 * current network. All polling runs as numbered messages on mHandler: 1 queries rules when the
 * running set changes and repeats every 3 s, 2 forces a query, 3 checks the foreground app every
 * second, and 4 alerts about that app. Connectivity, screen and rule-update broadcasts start or
 * stop this polling, and the firewall reply rebuilds the blocked lists, publishes them to
 * NetworkControlCenter and refreshes the notification.
 */
package com.miui.networkassistant.monitor.control;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.miui.networkassistant.entity.NetCtlUidInfo;
import com.miui.networkassistant.ui.RunningAppsActivity;
import com.miui.networkassistant.utils.PackageUtil;
import com.evteria.miui.networkassistant.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NetworkControlService extends Service {
  /**
   * Inited holds until the first connectivity broadcast; only the two connected states produce
   * notifications or alerts.
   */
  private enum NetworkState {
    Inited, Diconnected, WifiConnected, MobileConnected,
  }

  private ActivityManager mActivityManager;
  private NotificationManager mNotificationManager;

  /**
   * Every app uid seen running, kept across polls so labels are loaded once; each access locks the
   * map itself.
   */
  private Map<Integer, NetCtlUidInfo> mRunningUidMap;
  private NetworkState mCurrentNetworkState;
  /**
   * XOR of the uids found running at the last poll, used to tell whether the running set changed.
   */
  private int mCurrentRunningAppFlag;
  private List<NetCtlUidInfo> mMobileBlockedUids;
  private List<NetCtlUidInfo> mWifiBlockedUids;
  private boolean mMonitoring = false;
  private PackageManager mPackageManager;
  private Handler mHandler = new Handler() {
    public void handleMessage(Message msg) {
      Log.i("NetworkControlService", String.format("lrl mHandler get message:%d, mMonitoring:%s", msg.what, mMonitoring));
      // While paused, a message is dropped along with any queued copies, which ends the
      // self-repeating polls until resumeMonitor restarts them.
      if (!mMonitoring) {
        mHandler.removeMessages(msg.what);
      } else {
        switch (msg.what) {
        case 1:
          // Each case clears queued copies of its own message first, so duplicate posts collapse
          // into one run.
          mHandler.removeMessages(1);
          queryRulesOfRunningUids(false);
          break;

        case 2:
          mHandler.removeMessages(2);
          queryRulesOfRunningUids(true);
          break;
        case 3:
          mHandler.removeMessages(3);
          checkTopActivity();
          break;
        case 4:
          mHandler.removeMessages(4);
          alertTopActivity();
          break;
        }
      }
    };
  };

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    mRunningUidMap = new HashMap<Integer, NetCtlUidInfo>();
    mMobileBlockedUids = new ArrayList<NetCtlUidInfo>();
    mWifiBlockedUids = new ArrayList<NetCtlUidInfo>();
    mCurrentNetworkState = NetworkState.Inited;
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    intentFilter.addAction("LBE_APP_RULES_UPDATED"); //$NON-NLS-1$
    intentFilter.addAction(Intent.ACTION_SCREEN_ON);
    intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
    registerReceiver(mReceiver, intentFilter);
    mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
    mPackageManager = getPackageManager();
    mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    resumeMonitor();
    return super.onStartCommand(intent, START_STICKY, startId);
  }

  @Override
  public void onDestroy() {
    pauseMonitor();
    unregisterReceiver(mReceiver);
    mRunningUidMap.clear();
    mMobileBlockedUids.clear();
    mWifiBlockedUids.clear();
    super.onDestroy();
  }

  private void resumeMonitor() {
    Log.i("NetworkControlService", "lrl resumeMonitor");
    mMonitoring = true;
    updateAllApp();
    // Starts the foreground-app polling, which then repeats itself every second.
    if (!mHandler.hasMessages(3)) {
      mHandler.sendEmptyMessage(3);
    }
  }

  private void pauseMonitor() {
    Log.i("NetworkControlService", "lrl pauseMonitor");
    mMonitoring = false;
    // Only rule queries are removed here; a queued foreground check or alert still reaches the
    // handler and is dropped there because mMonitoring is false.
    if (mHandler.hasMessages(1)) {
      mHandler.removeMessages(1);
    }
    if (mHandler.hasMessages(2)) {
      mHandler.removeMessages(2);
    }
    checkAndShowNotification();
  }

  private void updateAllApp() {
    // A pending plain query is left in place, so repeated calls within 100 ms produce one query.
    if (!mHandler.hasMessages(1)) {
      mHandler.sendEmptyMessageDelayed(1, 100);
    }
  }

  /**
   * Any pending plain or forced query is replaced by one forced query 100 ms out, which asks the
   * firewall even if the running set is unchanged.
   */
  private void updateAllAppForceRule() {
    if (mHandler.hasMessages(1)) {
      mHandler.removeMessages(1);
    }
    if (mHandler.hasMessages(2)) {
      mHandler.removeMessages(2);
    }
    mHandler.sendEmptyMessageDelayed(2, 100);
  }

  private String mCurrentApp;

  /**
   * getRunningTasks(1) gives the most recent task; its top activity's package is taken as the
   * foreground app.
   */
  private void checkTopActivity() {
    List<ActivityManager.RunningTaskInfo> list = mActivityManager.getRunningTasks(1);
    if (list != null && !list.isEmpty()) {
      ActivityManager.RunningTaskInfo taskInfo = list.get(0);
      String topApp = taskInfo.topActivity.getPackageName();
      // On a change of foreground app, rules are refreshed and an alert check is scheduled one
      // second later; two alert messages end up queued, but handling one removes the other, so the
      // check runs once.
      if (!TextUtils.equals(topApp, mCurrentApp)) {
        mCurrentApp = topApp;
        updateAllAppForceRule();
        sendAlertTopActivityMessage();
        mHandler.sendEmptyMessageDelayed(4, 1000);
      }
    }
    mHandler.sendEmptyMessageDelayed(3, 1000);
  }

  private void sendAlertTopActivityMessage() {
    if (mHandler.hasMessages(4)) {
      mHandler.removeMessages(4);
    }
    mHandler.sendEmptyMessageDelayed(4, 1000);
  }

  private void alertTopActivity() {
    // The uid comes from the package name; if the map has no entry for it yet, the check retries
    // every second until a rules query adds one or monitoring pauses.
    int uid = PackageUtil.getUidByPackageName(getApplicationContext(), mCurrentApp);
    NetCtlUidInfo info;
    synchronized (mRunningUidMap) {
      info = mRunningUidMap.get(uid);
    }
    if (info == null) {
      sendAlertTopActivityMessage();
      return;
    }
    boolean showAlert = false;
    // Only the network in use matters: a blocked Wi-Fi rule raises no alert while on mobile data,
    // and no alert is shown when disconnected.
    switch (mCurrentNetworkState) {
    case MobileConnected:
      if (!info.mEnableMobile) {
        showAlert = true;
      }
      break;
    case WifiConnected:
      if (!info.mEnableWifi) {
        showAlert = true;
      }
    }
    if (showAlert) {
      checkAndShowNotification(true, info.mLabel.toString());
    }
  }

  private void queryRulesOfRunningUids(boolean forceQuery) {
    // newFlag is a XOR of the running uids; for example uids 10001 and 10002 give 3, and the same
    // process list gives the same value in any order, so an unchanged list skips the firewall
    // query.
    int newFlag = 0;
    synchronized (mRunningUidMap) {
      Iterator<NetCtlUidInfo> iterator = mRunningUidMap.values().iterator();
      while (iterator.hasNext()) {
        NetCtlUidInfo info = iterator.next();
        // All entries are first marked not running; only uids found in this poll are marked again,
        // so the firewall reply ignores apps that have exited.
        info.mIsRunning = false;
      }
      List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();
      for (ActivityManager.RunningAppProcessInfo proc : processes) {
        int uid = proc.uid;
        NetCtlUidInfo info = mRunningUidMap.get(uid);
        // A new uid gets an entry built from the first package of its process, allowed on both
        // networks until the firewall reply says otherwise; processes whose package cannot be
        // resolved are skipped.
        if (info == null) {
          String pkgName = (proc.pkgList != null ? proc.pkgList[0] : null);
          if (pkgName != null) {
            ApplicationInfo appInfo = null;
            try {
              appInfo = mPackageManager.getApplicationInfo(pkgName, 0);
            } catch (Exception e) {
              e.printStackTrace();
            }
            if (appInfo == null) {
              continue;
            }
            info = new NetCtlUidInfo();
            info.mUid = uid;
            info.mLabel = appInfo.loadLabel(mPackageManager);
            info.mPackageName = pkgName;
            info.mDescription = appInfo.loadDescription(mPackageManager);
            info.mEnableMobile = true;
            info.mEnableWifi = true;
            mRunningUidMap.put(info.mUid, info);
          } else {
            continue;
          }
        }
        info.mIsRunning = true;
        newFlag ^= info.mUid;
      }
    }
    if (forceQuery || mCurrentRunningAppFlag != newFlag) {
      mCurrentRunningAppFlag = newFlag;
      // Result extras set by the receivers of this ordered broadcast reach
      // mGetLBERuleBroadcastReceiver, which runs last.
      getApplicationContext().sendOrderedBroadcast(new Intent("com.lbe.security.firewall2.getuidconfig"), null, mGetLBERuleBroadcastReceiver,
          null, 0, null, null);
    }
    // The next plain poll is always queued, so a forced query also restarts the three-second
    // cycle.
    mHandler.sendEmptyMessageDelayed(1, 3000);
  }

  /**
   * True while a heads-up alert is showing; summary updates are skipped until it clears.
   */
  private boolean mIsFloating = false;

  private void showNotification(boolean show, String title, String text, boolean showFloat) {
    if (show) {
      if (mIsFloating) {
        return;
      }
      PendingIntent activity = PendingIntent.getActivity(this, 0, new Intent(this, RunningAppsActivity.class), 0);
      Notification notification = new Notification.Builder(this).setDefaults(32).setWhen(0).setAutoCancel(false)
          .setOngoing(true).setSmallIcon(R.drawable.notify_net_blocked_icon).setContentIntent(activity).setAutoCancel(false)
          .setContentTitle(title).setContentText(text).build();
      // An alert for the foreground app gets high priority and vibration; after 3.5 s the flag
      // clears and the summary notification is rebuilt under the same id, replacing the alert.
      if (showFloat) {
        notification.priority = Notification.PRIORITY_HIGH;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        mIsFloating = true;
        mHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            mIsFloating = false;
            checkAndShowNotification();
          }
        }, 3500);
      }
      mNotificationManager.notify(65537, notification);
    } else {
      mNotificationManager.cancel(65537);
    }
  }

  private void checkAndShowNotification() {
    checkAndShowNotification(false, null);
  }

  /**
   * Chooses the text from the current network's blocked list: a named app for a foreground alert
   * or a single blocked app, a count plus comma-joined labels for several, and no notification
   * when none are blocked or no network is connected. For example two apps A and B blocked on
   * Wi-Fi give the multiple-app title with 2 and the text "A,B".
   */
  private void checkAndShowNotification(boolean isTopActivity, String appName) {
    String notifyTitle = "";
    String notifyText = "";
    String networkType = "";
    boolean isShowNotify = true;
    List<NetCtlUidInfo> blockedUids = null;
    switch (mCurrentNetworkState) {
    case MobileConnected:
      blockedUids = mMobileBlockedUids;
      networkType = getResources().getString(R.string.network_control_service_notification_title_nettype_mobile);
      break;
    case WifiConnected:
      blockedUids = mWifiBlockedUids;
      networkType = getResources().getString(R.string.network_control_service_notification_title_nettype_wifi);
      break;
    default:
      isShowNotify = false;
      break;
    }
    if (isShowNotify) {
      if (isTopActivity) {
        notifyTitle = String.format(getResources().getString(R.string.network_control_service_notification_title_single), appName, networkType);
        notifyText = getResources().getString(R.string.network_control_service_notification_text);
      } else if (blockedUids.size() == 1) {
        Iterator<NetCtlUidInfo> iterator = blockedUids.iterator();
        notifyTitle = String.format(getResources().getString(R.string.network_control_service_notification_title_single), iterator.next().mLabel,
            networkType);
        notifyText = getResources().getString(R.string.network_control_service_notification_text);
      } else if (blockedUids.size() > 1) {
        notifyTitle = String.format(getResources().getString(R.string.network_control_service_notification_title_mutiple), blockedUids.size(),
            networkType);
        Iterator<NetCtlUidInfo> iterator = blockedUids.iterator();
        notifyText = iterator.next().mLabel.toString();
        while (iterator.hasNext()) {
          notifyText = notifyText + "," + iterator.next().mLabel;
        }
      } else {
        isShowNotify = false;
      }
    }
    showNotification(isShowNotify, notifyTitle, notifyText, isTopActivity);
  }

  private BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals("LBE_APP_RULES_UPDATED")) {
        // A rules change restarts monitoring and forces a query, since the cached allow flags may
        // no longer match.
        resumeMonitor();
        updateAllAppForceRule();
      } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
        // Screen on resumes in the Inited state too, as only a known disconnected state keeps
        // monitoring off.
        if (mCurrentNetworkState != NetworkState.Diconnected) {
          resumeMonitor();
        }
      } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
        pauseMonitor();
      } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkState networkState;
        // Wi-Fi is checked first, so it wins when both networks are connected. A device without
        // one of the radios has no info for it.
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED) {
          networkState = NetworkState.WifiConnected;
        } else if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) {
          networkState = NetworkState.MobileConnected;
        } else {
          networkState = NetworkState.Diconnected;
        }
        // Only real state changes act: disconnect pauses, and a new connection resumes with a
        // forced query because alerts and the notification depend on the network type.
        if (networkState != mCurrentNetworkState) {
          mCurrentNetworkState = networkState;
          if (networkState == NetworkState.Diconnected) {
            pauseMonitor();
          } else {
            resumeMonitor();
            updateAllAppForceRule();
          }
        }
      }
    }
  };

  private BroadcastReceiver mGetLBERuleBroadcastReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      Bundle result = getResultExtras(true);
      if (result != null) {
        // The three arrays are parallel, indexed together by i, and are used only when all are
        // present.
        int[] uidList = result.getIntArray("extra_uid_list");
        int[] mobileRuleList = result.getIntArray("extra_mobilerule_list");
        int[] wifiRuleList = result.getIntArray("extra_wifirule_list");
        if (uidList != null && mobileRuleList != null && wifiRuleList != null) {
          mMobileBlockedUids.clear();
          mWifiBlockedUids.clear();
          boolean isFireWallSetted = false;
          synchronized (mRunningUidMap) {
            for (int i = 0; i < uidList.length; ++i) {
              int uid = uidList[i];
              // If no rule in the reply is 0 on either network, monitoring pauses below until a
              // rules update, screen on or network change resumes it.
              isFireWallSetted |= mobileRuleList[i] == 0;
              isFireWallSetted |= wifiRuleList[i] == 0;
              NetCtlUidInfo info = mRunningUidMap.get(uid);
              // Only uids marked running in the last poll take new flags and can enter the blocked
              // lists; a rule value of 2 means allowed.
              if (info != null && info.mIsRunning) {
                info.mEnableMobile = mobileRuleList[i] == 2;
                info.mEnableWifi = wifiRuleList[i] == 2;
                if (!info.mEnableMobile) {
                  mMobileBlockedUids.add(info);
                }
                if (!info.mEnableWifi) {
                  mWifiBlockedUids.add(info);
                }
              }
            }
            // The set merges the two lists, so an entry blocked on both networks appears once in
            // the published list.
            Set<NetCtlUidInfo> blockedAppSet = new HashSet<NetCtlUidInfo>();
            blockedAppSet.addAll(mMobileBlockedUids);
            blockedAppSet.addAll(mWifiBlockedUids);
            NetworkControlCenter.getInstance().setBlockedAppList(new ArrayList<NetCtlUidInfo>(blockedAppSet));
            checkAndShowNotification();
            if (!isFireWallSetted) {
              pauseMonitor();
            }
          }
        }
      }
    };
  };
}
