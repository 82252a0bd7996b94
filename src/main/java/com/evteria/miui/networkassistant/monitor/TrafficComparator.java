/*
 * Orders uid traffic records from most to least bytes for one type slot, summing all four transmit
 * and receive counters on each side.
 */
package com.evteria.miui.networkassistant.monitor;

public class TrafficComparator extends MobileComparator
{

    public TrafficComparator(int type)
    {
        super(type);
    }

    @Override
    public int compare(UidInfo lhs, UidInfo rhs)
    {
        long lbytes = 0;
        lbytes += lhs.mTxBytes[type];
        lbytes += lhs.mRxBytes[type];
        lbytes += lhs.mMobileTxBytes[type];
        lbytes += lhs.mMobileRxBytes[type];
        
        long rbytes = 0;
        rbytes += rhs.mTxBytes[type];
        rbytes += rhs.mRxBytes[type];
        rbytes += rhs.mMobileTxBytes[type];
        rbytes += rhs.mMobileRxBytes[type];
        
        // Returns only the sign rather than narrowing the long difference to int. For example, lhs
        // 100 and rhs 300 give 1, which places rhs first.
        long diff = rbytes - lbytes;
        return diff > 0 ? 1 : (diff == 0 ? 0 : -1);
    }

}
