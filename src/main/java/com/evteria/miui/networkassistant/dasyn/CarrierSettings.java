/*
 * Works out the active SIM's carrier tag from stored configuration. It reads subscriber-scoped
 * keys of the form "<subscriber>_carrier_TAG" first, and falls back to the unscoped keys when no
 * subscriber-scoped province id is found. When a tag is missing but a province id and a numeric
 * carrier id are stored, init derives the tag from the id and writes it back. All such writes are
 * saved once, at the end of init. getCarrierId maps the tag back to a number on demand and caches
 * the result.
 */
package com.evteria.miui.networkassistant.dasyn;

import android.content.Context;
import android.text.TextUtils;

import com.evteria.miui.networkassistant.data.GlobalConfig;
import com.evteria.miui.networkassistant.utils.WLTelephonyUtils;
import com.evteria.miui.networkassistant.utils.WLUtils;

public class CarrierSettings {
    private String mCarrierTag;
    private GlobalConfig mGlobalConfig;
    /**
     * -1 means "not known". init sets it only when it derives the tag from a stored id; otherwise
     * the first getCarrierId call computes it from the tag.
     */
    private int mCarrierId = -1;
    
    public CarrierSettings(Context context) {
        mGlobalConfig = GlobalConfig.getInstance(context);
        init(context);
    }
    
    public CarrierSettings(Context context, GlobalConfig config) {
        mGlobalConfig = config;
        init(context);
    }
    
    public int getCarrierId() {
        // An unknown or unmatched tag maps to -1 again, so the lookup is repeated on every call
        // until it succeeds.
        if (-1 == mCarrierId && mCarrierTag != null) {
            mCarrierId = CarrierSettings.getCarrierId(mCarrierTag);
        }
        return mCarrierId;
    }
    
    public String getCarrierTag() {
        return mCarrierTag;
    }
    
    private void init(Context context) {
        boolean bChanged = false;
        String subscriber = WLTelephonyUtils.getActiveSubscriberId(context);
        String provId = null;
        if (!TextUtils.isEmpty(subscriber)) {
            StringBuilder builder = new StringBuilder(32);
            builder.append(subscriber);
            builder.append('_');
            builder.append("prov_id");
            provId = mGlobalConfig.Get(builder.toString());
            builder.delete(0, builder.length());
            builder.append(subscriber);
            builder.append('_');
            builder.append("carrier_TAG");
            mCarrierTag = mGlobalConfig.Get(builder.toString());
            
            // The tag is derived only when a province id exists, which marks a configured SIM.
            // tagKey keeps the tag key because the builder is reused for the id key.
            if (mCarrierTag == null && provId != null) {
                String tagKey = builder.toString();
                builder.delete(0, builder.length());
                builder.append(subscriber);
                builder.append('_');
                builder.append("carrier_id");
                mCarrierId = mGlobalConfig.getInt(builder.toString(), -1);
                if (-1 != mCarrierId) {
                    mCarrierTag = WLUtils.getCarrierTag(mCarrierId);
                    bChanged = true;
                    mGlobalConfig.Set(tagKey, mCarrierTag);
                }
            }
        }
        
        // This fallback runs when there is no subscriber or no subscriber-scoped prov_id, and it
        // replaces any tag read above.
        if (provId == null) {
            provId = mGlobalConfig.Get("prov_id");
            mCarrierTag = mGlobalConfig.Get("carrier_TAG");
            if (mCarrierTag == null && provId != null) {
                mCarrierId = mGlobalConfig.getInt("carrier_id", -1);
                if (-1 != mCarrierId) {
                    mCarrierTag = WLUtils.getCarrierTag(mCarrierId);
                    bChanged = true;
                    mGlobalConfig.Set("carrier_TAG", mCarrierTag);
                }
            }
        }
        
        // Both paths only mark changes, so at most one save happens per construction.
        if ( bChanged ) {
            mGlobalConfig.SaveNow();
        }
    }
    
    /**
     * Maps a carrier tag to a number by exact match, for example "UNICOM" gives 1, while null or
     * any other string gives -1.
     */
    public static int getCarrierId(String carrierTag) {
        int carrierId = -1;
        if ("CMCC".equals(carrierTag)) {
            carrierId = 0;
        } else if ("UNICOM".equals(carrierTag)) {
            carrierId = 1;
        } else if ("TELECOM".equals(carrierTag)) {
            carrierId = 2;
        }
        return carrierId;
    }
}
