/*
 * Drives the per-app network rule screens under Robolectric and checks that every change reaches
 * the firewall app, by reading the rules back through LBEFirewall.getUidRule. The screens covered
 * are the app detail switches, the batch control list, the rule for newly installed apps, and the
 * blocked-app notification with its list. Each test first sets up a device, recorded usage and
 * installed apps through Host, then opens screens the way a user would. openDetail and openBatch
 * go through the main activity's ranking tab, and the helpers switches, tap, apps and toggle read
 * or press that screen's views. Asynchronous results are polled with Host.await, and tearDown runs
 * Host.reset after each test.
 */
package com.evteria.miui.networkassistant.monitor;

import static com.evteria.miui.networkassistant.Host.IMSI;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evteria.miui.networkassistant.Host;
import com.evteria.miui.networkassistant.NetworkAssistantActivity;
import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.ui.AppDetailActivity;
import com.evteria.miui.networkassistant.ui.AppFireRuleActivity;
import com.evteria.miui.networkassistant.ui.component.QFireRuleView;
import com.evteria.miui.networkassistant.ui.component.QImageTextView;
import com.evteria.miui.networkassistant.ui.settings.FireRuleForNewAppSettings;
import com.miui.networkassistant.monitor.control.NetworkControlService;
import com.miui.networkassistant.ui.RunningAppsActivity;

import java.util.ArrayList;
import java.util.List;

import miui.widget.SlidingButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    /** What the firewall app holds for uid: {mobile, wifi}, or null. */
    static int[] firewallRule(Context context, int uid) {
        // A one-element array carries the result out of the anonymous receiver, because the locals
        // it captures must be effectively final.
        final Bundle[] answer = new Bundle[1];
        LBEFirewall.getUidRule(context, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Passing true makes getResultExtras create an empty Bundle when the broadcast
                // carries none, so answer[0] becomes non-null as soon as onReceive runs.
                answer[0] = getResultExtras(true);
            }
        });
        // Polls until the receiver has stored its extras.
        Host.await(() -> answer[0] != null);
        // The extras hold three parallel arrays, where one index gives a uid, its mobile rule and
        // its Wi-Fi rule. A uid missing from the list yields null, which the tests use as "not yet
        // written".
        int[] uids = answer[0].getIntArray("extra_uid_list");
        for (int i = 0; i < uids.length; i++) {
            if (uids[i] == uid) {
                return new int[] { answer[0].getIntArray("extra_mobilerule_list")[i],
                        answer[0].getIntArray("extra_wifirule_list")[i] };
            }
        }
        return null;
    }

    /** Opens the main screen's ranking, then the detail of its first row. */
    private AppDetailActivity openDetail() {
        final NetworkAssistantActivity main = Robolectric.buildActivity(NetworkAssistantActivity.class).setup().get();
        // Tab index 1 is the ranking tab; its list fills asynchronously.
        main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
        // While loading, the list may not exist yet; rows returns 0 then, so the wait does not
        // fail on a null view.
        Host.await(() -> rows(main) > 0);
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // In Robolectric the click only records the started intent, and the next line picks it up
        // to build the detail activity from it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(AppDetailActivity.class, started).setup().get();
    }

    private static int rows(Activity main) {
        ListView list = (ListView) main.findViewById(android.R.id.list);
        return list == null ? 0 : list.getAdapter().getCount();
    }

    /** The detail's switches: mobile, Wi-Fi, background data. */
    private static CheckBoxPreference[] switches(Activity detail) {
        PreferenceFragment fragment = (PreferenceFragment) detail.getFragmentManager().findFragmentById(512);
        PreferenceGroup category = (PreferenceGroup) fragment.getPreferenceScreen().getPreference(0);
        return new CheckBoxPreference[] { (CheckBoxPreference) category.getPreference(0),
                (CheckBoxPreference) category.getPreference(1), (CheckBoxPreference) category.getPreference(2) };
    }

    /** Taps the row at position in the detail's preference list (0 is the category). */
    private static void tap(Activity detail, int position) {
        PreferenceFragment fragment = (PreferenceFragment) detail.getFragmentManager().findFragmentById(512);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // getView builds a fresh row view, and performItemClick with the same position routes the
        // click to the preference at that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void perAppSwitchesSendTheRuleAndShowTheFirewallsAnswerAgain() throws Exception {
        // Records 1024 bytes of use for uid 10050 one second ago, so the ranking has the row that
        // openDetail waits for and opens.
        Host.device(IMSI, 0).use(10050, false, 1, System.currentTimeMillis() - 1000, 1024);
        Host.installApp("com.example.browser", "Browser", 10050);
        Host.install();
        AppDetailActivity detail = openDetail();
        CheckBoxPreference[] switches = switches(detail);
        // The mobile switch starts checked and usable.
        assertTrue(switches[0].isChecked() && switches[0].isEnabled());

        // Position 1 is the first switch, mobile, because position 0 is the category header.
        tap(detail, 1);
        Host.await(() -> firewallRule(app, 10050) != null);
        // As the assertions read, 0 marks a blocked network and 2 an allowed one: mobile is now
        // blocked and Wi-Fi is untouched.
        assertArrayEquals(new int[] { 0, 2 }, firewallRule(app, 10050));

        // background data: asked first, then restricted
        tap(detail, 3);
        // Tapping position 3, background data, only opens the warning; the switch stays checked
        // until the positive button is pressed.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(switches[2].isChecked());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final CheckBoxPreference background = switches[2];
        // The switch clears asynchronously; it is held in a final local so the lambda can read it.
        Host.await(() -> !background.isChecked());
        assertTrue(WLPolicyService.getInstance().getAppRestrictBackground(10050));

        // A freshly opened detail shows what the firewall and the policy service now hold, not the
        // state of the earlier screen.
        detail = openDetail();
        switches = switches(detail);
        assertFalse(switches[0].isChecked());
        assertTrue(switches[1].isChecked());
        assertFalse(switches[2].isChecked());

        // with the firewall off the network switches cannot be used
        FirewallConfig.getInstance(app).Set("fire_wall", "false");
        // fire_wall is only Set in memory, not saved, before the next detail is opened; that
        // detail must disable both network switches.
        switches = switches(openDetail());
        assertFalse(switches[0].isEnabled() || switches[1].isEnabled());
    }

    /** Opens the batch network control from the ranking tab's menu. */
    private ActivityController<AppFireRuleActivity> openBatch() {
        final NetworkAssistantActivity main = Robolectric.buildActivity(NetworkAssistantActivity.class).setup().get();
        main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
        // openBatch waits for exactly two ranking rows, so every caller records usage for two
        // uids.
        Host.await(() -> rows(main) == 2);
        shadowOf(main).clickMenuItem(R.id.menu_batch_connect_control);
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(AppFireRuleActivity.class, started).setup();
    }

    /** The batch list's apps: label and whether mobile and Wi-Fi are allowed. */
    private static String apps(Activity batch) {
        // Host.find locates the batch list anywhere in the window's view tree.
        ListView list = Host.find(batch.getWindow().getDecorView(), ListView.class);
        StringBuilder apps = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            UidInfo info = (UidInfo) list.getAdapter().getItem(i);
            // Each row adds its label, then " M" or " -", then "W " or "- ". A fully allowed row
            // therefore reads "Browser MW ", and trim drops the final space.
            apps.append(info.getLabel()).append(info.mEnableMobile ? " M" : " -").append(info.mEnableWifi ? "W " : "- ");
        }
        return apps.toString().trim();
    }

    /** The row's toggles: 0 mobile, 1 Wi-Fi. */
    private static void toggle(Activity batch, int row, int which) {
        ListView list = Host.find(batch.getWindow().getDecorView(), ListView.class);
        // A fresh row view is built. Its QFireRuleView children are gathered in child order, so
        // index 0 is the mobile toggle and index 1 the Wi-Fi toggle.
        ViewGroup view = (ViewGroup) list.getAdapter().getView(row, null, list);
        List<View> toggles = new ArrayList<View>();
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof QFireRuleView) {
                toggles.add(view.getChildAt(i));
            }
        }
        toggles.get(which).performClick();
    }

    @Test
    public void batchControlSendsTheChangedRulesOnPauseAndShowsThemAgain() throws Exception {
        long now = System.currentTimeMillis();
        // Browser uses 5 MB and Maps 1 KB, both dated one second ago, so the ranking shows both
        // rows.
        Host.device(IMSI, 0).use(10050, false, 1, now - 1000, 5 * 1024 * 1024).use(10060, false, 1, now - 1000, 1024);
        Host.installApp("com.example.maps", "Maps", 10060);
        Host.installApp("com.example.browser", "Browser", 10050);
        Host.install();
        ActivityController<AppFireRuleActivity> controller = openBatch();
        AppFireRuleActivity batch = controller.get();
        shadowOf(batch).clickMenuItem(32);
        // The expected string fixes the list order after menu item 32. The app itself is listed as
        // Network Assistant, with both networks allowed.
        assertEquals("Browser MW Maps MW Network Assistant MW", apps(batch));

        // In that order, row 1 is Maps, and toggling its first QFireRuleView blocks mobile.
        toggle(batch, 1, 0);
        shadowOf(batch).clickMenuItem(35);
        // After menu item 35, the row with a blocked network is expected first.
        assertTrue(apps(batch).startsWith("Maps -W"));
        // the Wi-Fi master button: all are allowed, so all become blocked
        View mobileMaster = Host.find(batch.getWindow().getDecorView(), QImageTextView.class);
        // The Wi-Fi master is reached from the mobile master: two levels up, then child 2 and its
        // first child. This depends on that exact layout shape.
        View wifiMaster = ((ViewGroup) ((ViewGroup) mobileMaster.getParent().getParent()).getChildAt(2)).getChildAt(0);
        wifiMaster.performClick();
        // Maps now has both networks blocked, and Browser keeps mobile but loses Wi-Fi; the
        // message prints the whole list if the check fails.
        assertTrue(apps(batch), apps(batch).startsWith("Maps --") && apps(batch).contains("Browser M-"));
        // The changed rules are sent when the screen pauses, not on each toggle, so the wait comes
        // after pause.
        controller.pause();
        Host.await(() -> firewallRule(app, 10060) != null && firewallRule(app, 10050) != null);
        // Maps {0, 0} is blocked on both networks; Browser {2, 0} has mobile allowed and Wi-Fi
        // blocked.
        assertArrayEquals(new int[] { 0, 0 }, firewallRule(app, 10060));
        assertArrayEquals(new int[] { 2, 0 }, firewallRule(app, 10050));
        controller.stop().destroy();

        // opened again, the rules are what the firewall holds; the switch turns the firewall off
        controller = openBatch();
        batch = controller.get();
        shadowOf(batch).clickMenuItem(32);
        // The rebuilt list comes from the firewall's answer. Network Assistant also shows "M-"
        // because the Wi-Fi master blocked it too.
        assertEquals("Browser M- Maps -- Network Assistant M-", apps(batch));
        ((SlidingButton) batch.getActionBar().getCustomView()).setChecked(false);
        batch.finish();
        // Turning the action bar's SlidingButton off stores fire_wall as false.
        assertFalse(FirewallConfig.getInstance(app).getBoolean("fire_wall", true));
    }

    @Test
    public void theNewAppRuleIsSetFromItsSettingsAndShownAgain() throws Exception {
        long now = System.currentTimeMillis();
        // Two uids get usage so that openBatch's wait for two ranking rows can end.
        Host.device(IMSI, 0).use(10050, false, 1, now - 1000, 1024).use(10060, false, 1, now - 1000, 1024);
        Host.installApp("com.example.maps", "Maps", 10060);
        Host.installApp("com.example.browser", "Browser", 10050);
        Host.install();
        AppFireRuleActivity batch = openBatch().get();
        // Menu item 266 starts the settings for the rule given to new apps.
        shadowOf(batch).clickMenuItem(266);
        Intent started = shadowOf(batch).getNextStartedActivity();
        assertEquals(FireRuleForNewAppSettings.class.getName(), started.getComponent().getClassName());

        ActivityController<FireRuleForNewAppSettings> settings =
                Robolectric.buildActivity(FireRuleForNewAppSettings.class, started).setup();
        ListView list = settings.get().getListView();
        // The first preference, mobile for new apps, starts checked; the click unchecks it, and
        // pause sends the change.
        assertTrue(((CheckBoxPreference) list.getAdapter().getItem(0)).isChecked());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        settings.pause();
        // Uid -1 is where this test reads the new-app rule. The wait also needs NewAppNetRule's
        // own mobile flag to turn false.
        Host.await(() -> firewallRule(app, -1) != null && !NewAppNetRule.getInstance().newAppMobileEnable());
        assertArrayEquals(new int[] { 0, 2 }, firewallRule(app, -1));

        // an app installed next gets the rule from the firewall app
        Host.installApp("com.example.game", "Game", 10080);
        // The package-added broadcast carries the package URI and EXTRA_UID for the new app.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"))
                .putExtra(Intent.EXTRA_UID, 10080));
        // The new app gets a rule in the firewall without any screen being used.
        Host.await(() -> firewallRule(app, 10080) != null);
        AppFireRuleActivity again = openBatch().get();
        shadowOf(again).clickMenuItem(32);
        // Game takes the new-app rule, "-W", and openBatch still has to see exactly two ranking
        // rows.
        assertEquals("Browser MW Game -W Maps MW Network Assistant MW", apps(again));

        // Settings opened again show mobile unchecked and Wi-Fi checked, as stored.
        list = Robolectric.buildActivity(FireRuleForNewAppSettings.class, started).setup().get().getListView();
        assertFalse(((CheckBoxPreference) list.getAdapter().getItem(0)).isChecked());
        assertTrue(((CheckBoxPreference) list.getAdapter().getItem(1)).isChecked());

        // with the firewall off the settings are not offered
        ((SlidingButton) batch.getActionBar().getCustomView()).setChecked(false);
        // With the firewall switched off, menu item 266 only shows a toast.
        shadowOf(batch).clickMenuItem(266);
        assertEquals("Firewall is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMonitorNotifiesOfARunningBlockedAppAndItsListUnblocksIt() throws Exception {
        Host.device(IMSI, 0);
        Host.installApp("com.example.browser", "Browser", 10050);
        Host.install();
        // Blocks mobile (0) and allows Wi-Fi (2) for 10050 directly through LBEFirewall, before
        // any screen is shown.
        LBEFirewall.setUidRule(app, new int[] { 10050 }, new int[] { 0 }, new int[] { 2 }, null);
        Host.await(() -> firewallRule(app, 10050) != null);
        // A fake running process with the app's package and uid, plus a top task in the same
        // package, make the app both running and in the foreground.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                "com.example.browser", 4321, new String[] { "com.example.browser" });
        process.uid = 10050;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(java.util.Arrays.asList(process));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new android.content.ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(java.util.Arrays.asList(task));

        // Creates the service and delivers a start command with flags 0 and start id 1.
        Robolectric.buildService(NetworkControlService.class).create().startCommand(0, 1);
        // The connectivity change makes the service check running apps against their rules.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        final NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // the blocked app in the foreground is alerted at once, with a floating notification
        Host.await(() -> shadowOf(notifications).getNotification(65537) != null
                && shadowOf(notifications).getNotification(65537).priority == Notification.PRIORITY_HIGH);
        // Notification id 65537 is the one that is waited on, posted and high-priority, above.
        Notification notification = shadowOf(notifications).getNotification(65537);
        assertEquals("Browser is blocked from mobile data", shadowOf(notification).getContentTitle().toString());

        // The notification's contentIntent opens the running-apps screen that lists blocked apps.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        final RunningAppsActivity running = Robolectric.buildActivity(RunningAppsActivity.class, open).setup().get();
        final ListView list = (ListView) running.findViewById(R.id.listview_blockedapp);
        // Only Browser is running and blocked, so the list has a single row.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("[Browser]", Host.texts(row).toString());
        // The row's mobile button allows mobile again. The list then empties, the rule becomes {2,
        // 2} and the notification is cancelled.
        row.findViewById(R.id.mobile_button).performClick();
        Host.await(() -> list.getAdapter().getCount() == 0);
        assertArrayEquals(new int[] { 2, 2 }, firewallRule(app, 10050));
        assertEquals(null, shadowOf(notifications).getNotification(65537));

        // a device without a mobile radio has no info for it; the change is taken without a crash
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The awaited condition is true from the start; what this part checks is that a broadcast
        // with no mobile info throws nothing.
        Host.await(() -> true);
    }

    @Test
    public void theBatchScreenRestoredWithoutItsListsStillSorts() throws Exception {
        Host.install();
        // Built without an intent, the screen's lists are never filled, and sorting through menu
        // item 35 must still leave an empty list.
        AppFireRuleActivity batch = Robolectric.buildActivity(AppFireRuleActivity.class).setup().get();
        shadowOf(batch).clickMenuItem(35);
        assertEquals("", apps(batch));
    }

    @Test
    public void blockedFirstOrderIsConsistentBothWays() {
        DisableComparator order = new DisableComparator();
        // Bit 0 of a and b sets mobile and bit 1 sets Wi-Fi, which covers all 16 pairs of allowed
        // and blocked states.
        for (int a = 0; a < 4; a++) {
            for (int b = 0; b < 4; b++) {
                UidInfo left = new UidInfo(10050);
                UidInfo right = new UidInfo(10060);
                left.mEnableMobile = (a & 1) != 0;
                left.mEnableWifi = (a & 2) != 0;
                right.mEnableMobile = (b & 1) != 0;
                right.mEnableWifi = (b & 2) != 0;
                // The sign of compare(left, right) must be the negation of the sign of
                // compare(right, left); the message names the failing pair.
                assertEquals(a + " " + b, -Integer.signum(order.compare(right, left)),
                        Integer.signum(order.compare(left, right)));
            }
        }
    }

    @Test
    public void savingTheRuleOfAnAppNoLongerListedSetsNoOtherUid() throws Exception {
        Host.install();
        UidInfo maps = new UidInfo(10060);
        maps.mEnableMobile = false;
        // The infos hold only Maps, while the uid list names both 10060 and 10050.
        LBEFirewall.saveRules(app, java.util.Arrays.asList(maps),
                new ArrayList<Integer>(java.util.Arrays.asList(10060, 10050)), true, null);
        Host.await(() -> firewallRule(app, 10060) != null);
        // Maps gets its mobile block, and Wi-Fi comes back allowed.
        assertArrayEquals(new int[] { 0, 2 }, firewallRule(app, 10060));
        // No rule appears for uid 0, which neither list names.
        assertEquals(null, firewallRule(app, 0));
    }
}
