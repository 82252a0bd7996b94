/*
 * Vertical bubble: white centred text on a bubble background stacked above an arrow image, both
 * centred horizontally. setText and getText only forward to the inner TextView, and getText
 * returns its current text as a String.
 */
package com.evteria.miui.networkassistant.ui.component;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evteria.miui.networkassistant.R;

public class TrafficDragView extends LinearLayout {

	private TextView mTextView;
	
	public TrafficDragView(Context context) {
		super(context);
		init(context);
	}
	
    public void setText(CharSequence text) {
        mTextView.setText(text);
    }

    public String getText() {
        return mTextView.getText().toString();
    }

	/**
	 * The text view is added first so it sits above the arrow; swapping the addView calls would
	 * put the arrow on top.
	 */
	private void init(Context context){
		setOrientation(LinearLayout.VERTICAL);
		LayoutParams llp;
		mTextView = new TextView(context);
		mTextView.setGravity(Gravity.CENTER);
		mTextView.setTextColor(Color.WHITE);
		mTextView.setTextSize(14);
		mTextView.setBackgroundResource(R.drawable.traffic_drag_text);
		llp  = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER_HORIZONTAL;
		addView(mTextView, llp);
		
		ImageView imageView = new ImageView(context);
		imageView.setBackgroundResource(R.drawable.traffic_drag_arrow);
		llp  = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER_HORIZONTAL;
		addView(imageView, llp);
		
	}
	
	
}
