/*
 * Pins formatBytes to 1024-based units, with one decimal below a hundred and none from a hundred
 * up (1536 gives 1.5KB), and pins formatBytesNoUnit(1048576) to the bare 1024.
 */
package com.evteria.miui.networkassistant.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WLTextUtilsTest {
    @Test
    public void formatBytesPicksTheLargestUnitAndDropsDecimalsFromHundred() {
        assertEquals("5.0B", WLTextUtils.formatBytes(5));
        assertEquals("1.5KB", WLTextUtils.formatBytes(1536));
        assertEquals("150MB", WLTextUtils.formatBytes(150L * 1048576L));
        assertEquals("1.0GB", WLTextUtils.formatBytes(1073741824L));
        assertEquals("1024", WLTextUtils.formatBytesNoUnit(1048576L));
    }
}
