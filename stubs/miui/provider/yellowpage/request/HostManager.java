// Stand-in for the vendor yellow-page host settings. The service's base URL is a setting, the
// system property "yellowpage.base.url", which runs and tests point at a server on this machine.
package miui.provider.yellowpage.request;

public class HostManager {
    private static final String DEFAULT_BASE_URL = "http://localhost:8080";

    public static String getYellowPageBaseUrl() {
        return System.getProperty("yellowpage.base.url", DEFAULT_BASE_URL);
    }

    public static String getSpbookBaseUrl() {
        return getYellowPageBaseUrl() + "/spbook";
    }
}
