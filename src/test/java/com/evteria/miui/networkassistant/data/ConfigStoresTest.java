/*
 * Checks that FirewallConfig, CustomAdjustConfig and GlobalConfig write their values to files in
 * the app's files directory and read them back. FirewallConfig is reached through
 * getInstance(context) and loadConfig. CustomAdjustConfig is reached through init followed by
 * getInstance. GlobalConfig is reached through getInstance, and its cached sInstance is cleared by
 * reflection so that a fresh object has to read the file. Each test sets keys, calls SaveNow,
 * reloads and compares, and tearDown runs Host.reset after every test.
 */
package com.evteria.miui.networkassistant.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evteria.miui.networkassistant.monitor.FirewallConfig;

import java.io.File;
import java.lang.reflect.Field;

import com.evteria.miui.networkassistant.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoresTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void firewallConfigReadsBackWhatItSavedAndTheFileIsEncoded() throws Exception {
        FirewallConfig config = FirewallConfig.getInstance(context);
        config.Set("fire_wall", "true");
        config.SaveNow();
        config.Set("fire_wall", "false");
        // The in-memory value is changed to false without saving, so reading true after loadConfig
        // shows that the file's content replaced the unsaved edit.
        config.loadConfig();
        assertTrue(config.getBoolean("fire_wall", false));
        // ISO-8859-1 maps every byte to exactly one char, so any byte sequence decodes and
        // contains() below searches the raw file content.
        String raw = new String(java.nio.file.Files.readAllBytes(
                new File(context.getFilesDir(), "firewall_conf").toPath()), "ISO-8859-1");
        // The key name must not appear as plain text anywhere in the saved file.
        assertFalse(raw.contains("fire_wall"));
    }

    @Test
    public void customAdjustConfigReadsBackAfterInit() {
        CustomAdjustConfig.init(context);
        CustomAdjustConfig.getInstance().Set("460001_adjust_sender", "10086");
        CustomAdjustConfig.getInstance().SaveNow();
        // A second init rereads the file that SaveNow wrote above.
        CustomAdjustConfig.init(context);
        assertEquals("10086", CustomAdjustConfig.getInstance().Get("460001_adjust_sender"));
    }

    @Test
    public void configFilesCutShortInsideTheirHeaderLoadEmpty() throws Exception {
        CustomAdjustConfig.init(context);
        CustomAdjustConfig.getInstance().Set("460001_adjust_sender", "10086");
        CustomAdjustConfig.getInstance().SaveNow();
        FirewallConfig.getInstance(context).Set("fire_wall", "true");
        FirewallConfig.getInstance(context).SaveNow();
        // Both stores are saved first, so each file has real content before it is cut.
        for (String name : new String[] { "adjust_miui_v5_dual_conf0", "firewall_conf" }) {
            try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(new File(context.getFilesDir(), name), "rw")) {
                // Only the first 5 bytes survive; the test name places that cut inside the file's
                // header.
                file.setLength(5);
            }
        }
        CustomAdjustConfig.init(context);
        // After the cut, CustomAdjustConfig reads a missing key as an empty string, while
        // FirewallConfig below gives null, as the two assertions require.
        assertEquals("", CustomAdjustConfig.getInstance().Get("460001_adjust_sender"));
        FirewallConfig.getInstance(context).loadConfig();
        assertNull(FirewallConfig.getInstance(context).Get("fire_wall"));
    }

    @Test
    public void globalConfigContract() throws Exception {
        GlobalConfig config = GlobalConfig.getInstance(context);
        assertNull(config.Get("missing"));
        assertEquals(7, config.getInt("missing", 7));
        config.Set("n", "not a number");
        // A stored value that does not parse as a long falls back to the caller's default.
        assertEquals(-1L, config.getLong("n", -1L));
        config.Set("free_traffic", "1073741824");
        config.Set("exce_limi_disc", "false");
        config.Set("gone", "x");
        // The key is removed before SaveNow, so it is expected to be absent after the reload.
        config.Remove("gone");
        config.SaveNow();

        // Clearing the private static sInstance makes getInstance build a new object from the file
        // instead of returning the one that still holds the in-memory values.
        Field instance = GlobalConfig.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        GlobalConfig reloaded = GlobalConfig.getInstance(context);
        assertEquals(1073741824L, reloaded.getLong("free_traffic", -1L));
        assertFalse(reloaded.getBoolean("exce_limi_disc", true));
        // A key that was never set returns the caller's default, here true.
        assertTrue(reloaded.getBoolean("unset", true));
        assertNull(reloaded.Get("gone"));
    }
}
