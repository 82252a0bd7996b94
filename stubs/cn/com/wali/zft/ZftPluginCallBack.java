// Stand-in for the SMS-query plugin's callback interface (the plugin cannot be had here).
package cn.com.wali.zft;

public interface ZftPluginCallBack {
    /** The query session was ended before its reply came. */
    void Sync_End();

    /** No reply came within the plugin's wait. */
    void Sync_Timeout();
}
