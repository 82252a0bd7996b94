/*
 * Checks WLDateUtils' monthly cycle arithmetic against the live clock. monthStart(day) must give
 * the midnight that opened the cycle beginning on that day of the month. isInThisMonth(time, day)
 * must accept only times from that start up to now.
 */
package com.evteria.miui.networkassistant.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class WLDateUtilsTest {
    @Test
    public void cycleStartingOnTheFirstBeginsAtMidnightOfThisMonth() {
        Calendar now = Calendar.getInstance();
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(WLDateUtils.monthStart(1));
        assertEquals(now.get(Calendar.YEAR), start.get(Calendar.YEAR));
        assertEquals(now.get(Calendar.MONTH), start.get(Calendar.MONTH));
        // Day 1 has always come by today, so the cycle opened in the current month and year.
        assertEquals(1, start.get(Calendar.DAY_OF_MONTH));
        assertEquals(0, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, start.get(Calendar.MILLISECOND));
    }

    @Test
    public void startPastTheMonthsLengthIsClampedAndLiesInThePast() {
        long now = System.currentTimeMillis();
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(WLDateUtils.monthStart(31));
        // The check uses start's own month, so it holds either way: on the 15th of a 30-day month
        // the 30th is still ahead, so the start is the 31st of the month before.
        assertEquals(start.getActualMaximum(Calendar.DAY_OF_MONTH), start.get(Calendar.DAY_OF_MONTH));
        assertTrue(start.getTimeInMillis() <= now);
        // A cycle lasts at most 31 days, so its start lies less than 32 × 86,400,000 ms back.
        assertTrue(now - start.getTimeInMillis() < 32L * 86400000L);
    }

    @Test
    public void onlyPastTimesInsideTheCycleCount() {
        long now = System.currentTimeMillis();
        assertFalse(WLDateUtils.isInThisMonth(-1L, 1));
        assertFalse(WLDateUtils.isInThisMonth(now + 3600000L, 1));
        // One second before the start is out and the start itself is in, so the lower bound is
        // inclusive; -1 and an hour ahead are also rejected.
        assertFalse(WLDateUtils.isInThisMonth(WLDateUtils.monthStart(1) - 1000L, 1));
        assertTrue(WLDateUtils.isInThisMonth(WLDateUtils.monthStart(1), 1));
    }
}
