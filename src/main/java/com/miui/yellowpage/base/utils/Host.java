/*
 * Builds yellow page request URLs by appending fixed paths to a base URL that HostManager supplies
 * once, at class load. The static resource URL picks its host by whether the build is an alpha
 * build.
 */
package com.miui.yellowpage.base.utils;

import miui.os.Build;
import miui.provider.yellowpage.request.HostManager;

public class Host {
    private static final String YELLOW_PAGE_BASE_URL = HostManager.getYellowPageBaseUrl();
    private static final String SPBOOK_BASE_URL = HostManager.getSpbookBaseUrl();
    public static final String URL_WEB_PAGE_RESOURCES_BUILD = (Build.IS_ALPHA_BUILD ? "http://t.static.example/yn/" : "http://static.example/yn/") + "build.hash";

    public static String getNavigationDataUrl() {
        // With base B this gives B/hotcat/update. Cache hashes this string for its key, so
        // changing the path also changes the cache key.
        return YELLOW_PAGE_BASE_URL + "/hotcat/update";
    }

    public static String getNavigationBannerDataUrl() {
        return YELLOW_PAGE_BASE_URL + "/hot/modules";
    }

    public static String getFlowOfPackagesUrl() {
        return YELLOW_PAGE_BASE_URL + "/multimodule/queryfeesuite";
    }
}
