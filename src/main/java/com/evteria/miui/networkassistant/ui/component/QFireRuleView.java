/*
 * Shows a firewall-rule state as one centred, focusable ImageView on a network_bg background.
 * setSwitch chooses the full enabled or disabled image, and setPartial chooses the partial
 * variants. Each call replaces the previous background, so the view shows only the last call's
 * state. Images are fetched by resource id through the shared DrawableCache. Both constructors run
 * the same init; the AttributeSet one allows inflation from XML.
 */
package com.evteria.miui.networkassistant.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.utils.DrawableCache;

public class QFireRuleView extends RelativeLayout {
    
    /**
     * init sets no image here, so it stays blank until setSwitch or setPartial is called.
     */
    private ImageView mFireSwitchView;

    public QFireRuleView(Context context) {
        super(context);
        
        init(context);
    }
    
    public QFireRuleView(Context context, AttributeSet attr) {
        super(context, attr);
        
        init(context);
    }
    
    public void setSwitch(boolean enable) {
        if (enable) {
            mFireSwitchView.setBackground(DrawableCache.getInstance().loadByResId(getContext(), R.drawable.internet_enable));
        } else {
            mFireSwitchView.setBackground(DrawableCache.getInstance().loadByResId(getContext(), R.drawable.internet_disable));
        }
    }
    
    /**
     * False selects the disabled-partial image, not the plain disabled one.
     */
    public void setPartial(boolean partial) {
        if (partial) {
            mFireSwitchView.setBackground(DrawableCache.getInstance().loadByResId(getContext(), R.drawable.internet_enable_partial));
        } else {
            mFireSwitchView.setBackground(DrawableCache.getInstance().loadByResId(getContext(), R.drawable.internet_disable_partial));
        }
    }
    
    private void init(Context context) {
        setBackgroundResource(R.drawable.network_bg);
        
        mFireSwitchView = new ImageView(context);
        mFireSwitchView.setFocusable(true);
        LayoutParams rlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(CENTER_IN_PARENT);
        addView(mFireSwitchView, rlp);
        
    }
}
