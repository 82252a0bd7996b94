// Stand-in for the vendor framework's com.miui.net.MiuiNetworkSessionStats: hands each call on to a
// session of the platform's network-stats service. Where the platform has no such service, every
// query throws RemoteException, which the callers catch.
package com.miui.net;

import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;
import android.os.RemoteException;
import android.os.ServiceManager;

public class MiuiNetworkSessionStats {
    private INetworkStatsSession mSession;

    /**
     * Without a stats service no session opens, and the queries then throw RemoteException.
     */
    public void openSession() {
        INetworkStatsService service = INetworkStatsService.Stub.asInterface(
                ServiceManager.getService("netstats"));
        try {
            mSession = service == null ? null : service.openSession();
        } catch (RemoteException e) {
            mSession = null;
        }
    }

    public void closeSession() {
        if (mSession != null) {
            try {
                mSession.close();
            } catch (RemoteException e) {
            }
            mSession = null;
        }
    }

    private INetworkStatsSession session() throws RemoteException {
        if (mSession == null) {
            throw new RemoteException("no open network stats session");
        }
        return mSession;
    }

    public NetworkStats getSummaryForNetwork(NetworkTemplate template, long start, long end)
            throws RemoteException {
        return session().getSummaryForNetwork(template, start, end);
    }

    public NetworkStats getSummaryForAllUid(NetworkTemplate template, long start, long end,
            boolean includeTags) throws RemoteException {
        return session().getSummaryForAllUid(template, start, end, includeTags);
    }

    public NetworkStatsHistory getHistoryForUid(NetworkTemplate template, int uid, int set, int tag,
            int fields) throws RemoteException {
        return session().getHistoryForUid(template, uid, set, tag, fields);
    }
}
