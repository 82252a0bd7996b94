/*
 * Boots the app in Robolectric, opens the main activity and prints the visible text of every
 * action bar tab, one tab at a time.
 */
package com.evteria.miui.networkassistant;

import android.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as its host would: the application from the manifest, then the launcher
 * activity; prints what each tab shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        // Must come first, so the activity finds the firewall app and can bind TrafficService.
        Host.install();
        NetworkAssistantActivity activity = Robolectric.buildActivity(NetworkAssistantActivity.class)
                .setup().get();
        // Runs work the activity posted while starting, so the first tab shows loaded content.
        ShadowLooper.idleMainLooper();
        ActionBar bar = activity.getActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            bar.selectTab(bar.getTabAt(i));
            // Lets the selected tab's content build before its texts are read.
            ShadowLooper.idleMainLooper();
            System.out.println("== Tab: " + bar.getTabAt(i).getText());
            for (String text : Host.texts(activity.getWindow().getDecorView())) {
                System.out.println(text);
            }
        }
    }
}
