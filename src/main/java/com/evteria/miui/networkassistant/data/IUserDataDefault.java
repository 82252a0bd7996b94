/*
 * Default values: SORTED_BY_MOBILE ordering and the TODAY_TRAFFIC period.
 */
package com.evteria.miui.networkassistant.data;

public interface IUserDataDefault {
    
    public static final SortType SORT_TYPE = SortType.SORTED_BY_MOBILE;
    public static final DateOfTraffic DATE_OF_TRAFFIC = DateOfTraffic.TODAY_TRAFFIC;
}
