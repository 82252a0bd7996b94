/*
 * Stacks a status image above a small label, and both change with the firewall state passed to
 * setFireWallStatus. ENABLE and DISABLE each set a fixed colour and image. PARTIAL sets its own
 * colour but picks the partial image that matches the previous state, so the outcome depends on
 * call order. The previous state is kept in mCurrFireWallStatus, which starts at ENABLE to match
 * the image and colour init applies.
 */
package com.evteria.miui.networkassistant.ui.component;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.utils.DrawableCache;

public class QImageTextView extends LinearLayout {
    
    public enum FireWallStatus {
        ENABLE,
        DISABLE,
        PARTIAL,
    }
    
    private ImageView mStatusView;
    private TextView mMobileTypeView;
    /**
     * Read by setFireWallStatus before it is overwritten, so it always holds the state set by the
     * previous call.
     */
    private FireWallStatus mCurrFireWallStatus = FireWallStatus.ENABLE;

    public QImageTextView(Context context) {
        super(context);
        
        init(context);
    }
    
    /**
     * Takes a string resource id, not a literal.
     */
    public void setMobileTypeText(int text) {
        mMobileTypeView.setText(text);
    }
    
    public void setFireWallStatus(FireWallStatus status) {
        switch (status) {
        case ENABLE:
            mMobileTypeView.setTextColor(getResources().getColor(R.color.firewall_enable_color));
            mStatusView.setBackground(DrawableCache.getInstance().loadByResId(getContext(), R.drawable.internet_enable));
            break;
        case DISABLE:
            mMobileTypeView.setTextColor(getResources().getColor(R.color.firewall_disable_color));
            mStatusView.setBackground(DrawableCache.getInstance().loadByResId(getContext(), R.drawable.internet_disable));
            break;
        // The colour always changes, but the image depends on the prior state. ENABLE then PARTIAL
        // shows internet_enable_partial, and DISABLE then PARTIAL shows internet_disable_partial.
        // PARTIAL then PARTIAL falls to the default branch and keeps the current image.
        case PARTIAL:
            mMobileTypeView.setTextColor(getResources().getColor(R.color.firewall_partial_color));
            switch (mCurrFireWallStatus) {
            case ENABLE:
                mStatusView.setBackground(DrawableCache.getInstance().loadByResId(getContext(), R.drawable.internet_enable_partial));
                break;
            case DISABLE:
                mStatusView.setBackground(DrawableCache.getInstance().loadByResId(getContext(), R.drawable.internet_disable_partial));
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
        // Stored after the switch so the PARTIAL branch sees the prior state, not the new one.
        mCurrFireWallStatus = status;
    }
    
    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        
        mStatusView = new ImageView(context);
        mStatusView.setBackground(DrawableCache.getInstance().loadByResId(context, R.drawable.internet_enable));
        LayoutParams llp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        addView(mStatusView, llp);
        
        mMobileTypeView = new TextView(context);
        // The float overload is in sp, so the label is 8sp.
        mMobileTypeView.setTextSize(8f);
        mMobileTypeView.setTextColor(getResources().getColor(R.color.firewall_enable_color));
        llp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        addView(mMobileTypeView, llp);
    }
}
