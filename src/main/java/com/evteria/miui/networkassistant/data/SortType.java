/*
 * Sort orders by name, mobile or traffic; fromInt maps ordinal 0, 1 or 2 back to its constant and
 * throws IllegalArgumentException otherwise, so stored ordinals rely on this constant order.
 */
package com.evteria.miui.networkassistant.data;

public enum SortType {
    SORTED_BY_NAME, SORTED_BY_MOBILE, SORTED_BY_TRAFFIC;
    
    public static SortType fromInt(int ordinal) {
        if (SORTED_BY_NAME.ordinal() == ordinal) {
            return SORTED_BY_NAME;
        } else if(SORTED_BY_MOBILE.ordinal() == ordinal) {
            return SORTED_BY_MOBILE;
        } else if(SORTED_BY_TRAFFIC.ordinal() == ordinal) {
            return SORTED_BY_TRAFFIC;
        } else {
            throw new IllegalArgumentException("Invalid value: " + ordinal);
        }
    }
    
}
