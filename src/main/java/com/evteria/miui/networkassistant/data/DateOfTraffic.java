/*
 * Names a traffic period; fromInt turns a stored ordinal 0, 1 or 2 back into yesterday, today or
 * this month and throws IllegalArgumentException on any other value.
 */
package com.evteria.miui.networkassistant.data;

public enum DateOfTraffic {
    YESTERDAY_TRAFFIC, TODAY_TRAFFIC, THIS_MONTH_TRAFFIC;
    
    public static DateOfTraffic fromInt(int ordinal) {
        if (YESTERDAY_TRAFFIC.ordinal() == ordinal) {
            return YESTERDAY_TRAFFIC;
        } else if (TODAY_TRAFFIC.ordinal() == ordinal) {
            return TODAY_TRAFFIC;
        } else if (THIS_MONTH_TRAFFIC.ordinal() == ordinal) {
            return THIS_MONTH_TRAFFIC;
        } else {
            throw new IllegalArgumentException("Invalid value: " + ordinal);
        }
    }
}
