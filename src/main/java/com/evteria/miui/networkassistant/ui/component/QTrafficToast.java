/*
 * Horizontal row that shows a used amount and a free amount side by side. Each amount is a large
 * single-line number followed by a small label, and a separator image sits between the two pairs.
 * setTrafficUsed and setFreeTraffic each run the byte count through WLTextUtils.formatBytesArray.
 * Element 0 becomes the large number and element 1 is filled into a string resource for the label.
 * setTrafficUsedStatus recolours only the used number.
 */
package com.evteria.miui.networkassistant.ui.component;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.UiMargin;
import com.evteria.miui.networkassistant.utils.WLTextUtils;

import miui.util.UiUtils;

public class QTrafficToast extends LinearLayout {

	 /**
	  * Selects the colour of the used number in setTrafficUsedStatus.
	  */
	 public enum TrafficUsedStatus{
	        NORMAL, USED, EXCEED
	    }
	    private TextView mUsedTextView;
	    private TextView mTrafficTextView;
	    private TextView mLeftTextView;
	    private TextView mRightTextView;
	    private Context mContext;

	    public QTrafficToast(Context context) {
	        super(context);
	        init(context,UiMargin.getInstance().density());
	    }

	    /**
	     * NORMAL restores the theme's secondary text colour; USED and EXCEED take fixed colour
	     * resources. The colour stays until the next call.
	     */
	    public void setTrafficUsedStatus(TrafficUsedStatus status){
	        switch (status){
	            case NORMAL:
	            	mUsedTextView.setTextColor(UiUtils.getColor(getContext(), android.R.attr.textColorSecondary));
	            	break;
	            case USED:
	                mUsedTextView.setTextColor(getResources().getColor(R.color.traffic_used_color));
	                break;
	            case EXCEED:
	                mUsedTextView.setTextColor(getResources().getColor(R.color.firewall_disable_color));
	                break;
	            default:
	                break;
	        }
	    }

	    /**
	     * numberOfPoint is passed straight to the formatter; both views change together, so number
	     * and label always come from the same formatted result.
	     */
	    public void setTrafficUsed(long usedTraffic, int numberOfPoint){
	        String[] status = WLTextUtils.formatBytesArray(usedTraffic,numberOfPoint);
	        mUsedTextView.setText(status[0]);
	        mLeftTextView.setText(mContext.getString(R.string.traffic_used_status, status[1]));
	    }

	    /**
	     * Same split as setTrafficUsed, but writes to the right-hand pair and uses the
	     * total-traffic label string.
	     */
	    public void setFreeTraffic(long traffic, int numberOfPoint){
	        String[] status = WLTextUtils.formatBytesArray(traffic,numberOfPoint);
	        mTrafficTextView.setText(status[0]);
	        mRightTextView.setText(mContext.getString(R.string.traffic_total, status[1]));
	    }

	    /**
	     * Children are added left to right in call order, so changing the order moves them on
	     * screen. Margins are density-independent pixels times density, e.g. 20 at density 3 gives
	     * 60 px.
	     */
	    private void init(Context context, float density) {
	    	mContext = context;
	    	setOrientation(LinearLayout.HORIZONTAL);
	        LayoutParams llp;
	        mUsedTextView = createPrimaryText(context);
	        llp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        llp.gravity = Gravity.CENTER_VERTICAL;
	        addView(mUsedTextView, llp);

	        mLeftTextView = createSecondaryText(context);
	        mLeftTextView.setGravity(Gravity.CENTER_VERTICAL);
	        llp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        // Small gap after the used number and a wider gap before the separator.
	        llp.leftMargin = (int) (4 * density);
	        llp.rightMargin = (int) (20 * density);
	        llp.gravity = Gravity.CENTER_VERTICAL;
	        addView(mLeftTextView, llp);

	        ImageView separator = new ImageView(context);
	        separator.setBackgroundResource(R.drawable.textview_panel_separator);
	        llp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        llp.gravity = Gravity.CENTER_VERTICAL;
	        llp.rightMargin = (int) (20 * density);
	        addView(separator, llp);

	        mTrafficTextView = createPrimaryText(context);
	        llp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        llp.gravity = Gravity.CENTER_VERTICAL;
	        addView(mTrafficTextView, llp);

	        mRightTextView = createSecondaryText(context);
	        mRightTextView.setGravity(Gravity.CENTER_VERTICAL);
	        llp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        llp.leftMargin = (int) (4 * density);
	        llp.gravity = Gravity.CENTER_VERTICAL;
	        addView(mRightTextView, llp);
	    }

	    /**
	     * Small label style; TextView.setTextSize(int) takes scaled pixels.
	     */
	    private static TextView createSecondaryText(Context context) {
	    	TextView tv = new TextView(context);
	    	tv.setTextSize(8);
	        tv.setGravity(Gravity.CENTER_HORIZONTAL);
	    	tv.setTextColor(UiUtils.getColor(context, android.R.attr.textColorSecondary));
	        return tv;
	    }
	    
	    /**
	     * Large number style, kept on one line so long values do not wrap.
	     */
	    private static TextView createPrimaryText(Context context) {
	    	TextView tv = new TextView(context);
	    	tv.setTextSize(24);
	        tv.setSingleLine(true);
	        tv.setGravity(Gravity.CENTER_HORIZONTAL);
	    	tv.setTextColor(UiUtils.getColor(context, android.R.attr.textColorPrimary));
	        return tv;
	    }
	    
	    
}
