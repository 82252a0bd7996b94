/*
 * Builds UI pieces for the traffic screens: the width of a usage bar, two confirm dialogs, and
 * preconfigured views, preferences and buttons created in code. Each factory returns a new
 * unattached object for the caller to add to a layout. trafficImgWidth takes its maximum width
 * from the shared UiMargin instance.
 */
package com.evteria.miui.networkassistant.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evteria.miui.networkassistant.R;
import com.evteria.miui.networkassistant.UiMargin;

public class WLUiUtils {
	/**
	 * Scales used/total onto trafficMarkMaxWidth, floored at minWidth, e.g. used 30, total 100,
	 * max 200 gives 60. used >= total gives the full width, which also covers a total of 0.
	 */
	public static int trafficImgWidth(long used,long total, float density, final int minWidth) {
	    final UiMargin margins = UiMargin.getInstance();
		int width;
		if (used >= total) {
			width = margins.trafficMarkMaxWidth();
		} else {
		    // Computing in double keeps the fraction from truncating to 0 and keeps used times the
		    // maximum from overflowing a long.
		    width = (int) (1.0 * used * margins.trafficMarkMaxWidth() / total);
			if (width < minWidth) {
				width = minWidth;
			}
		}
		return width;
	}
	
	public static void popupAdjustTrafficHintDlg(Context context, DialogInterface.OnClickListener onclick_listener, long traffic) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		builder.setTitle(R.string.finish_traffic_settings_title);
		// The message embeds the traffic formatted by formatBytes, e.g. 1536 bytes as 1.5KB.
		builder.setMessage(context.getString(R.string.finish_traffic_settings_message, WLTextUtils.formatBytes(traffic)));
		// Only the adjust button reports to the listener; cancel or dismissing the dialog calls
		// nothing back.
		builder.setPositiveButton(R.string.dialog_button_adjust, onclick_listener);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}
	
	public static void showCloseBkInternetWarningDlg(Context context, DialogInterface.OnClickListener onclick_listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		builder.setTitle(R.string.warning_title);
		builder.setMessage(R.string.disable_background_connect_warning);
		// Same pattern as the adjust dialog: only the close button reaches the listener.
		builder.setPositiveButton(R.string.close_txt, onclick_listener);
		builder.setNegativeButton(R.string.cancel_txt, null);
		builder.show();
	}

	public static View createNumberView(Context context) {
		LinearLayout l = new LinearLayout(context);
		l.setOrientation(LinearLayout.HORIZONTAL);
		TextView tv = createView(context);
		tv.setText("60%");
		// Zero width with weight 1 lets the first label take all spare width, which pushes the
		// second label to the right edge.
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0,
				LayoutParams.WRAP_CONTENT, 1.0f);
		l.addView(tv, llp);
		tv = createView(context);
		tv.setText("100%");
		tv.setGravity(Gravity.RIGHT);
		llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.RIGHT;
		l.addView(tv, llp);
		return l;
	}

	public static TextView createView(Context context) {
		// The third argument is a default style attribute, so the theme's small text appearance
		// applies.
		return new TextView(context, null,
				android.R.attr.textAppearanceSmall);
	}
	
	public static TextView createNormalView(Context context) {
		TextView tv = new TextView(context);
		// The text appearance is applied after the size, so a size defined in that appearance
		// replaces 16.
		tv.setTextSize(16);
		// text appearance style from the system framework resources
		tv.setTextAppearance(context, 101515299);
		return tv;
	}

	public static View createShadowView(Context context) {
		View view = new View(context);
		view.setBackgroundResource(R.drawable.shadow_divider);
		return view;
	}

	public static TextView createTitleView(Context context) {
		return new TextView(context, null,
				android.R.attr.textAppearanceMedium);
	}

	public static TextView createListTitleView(Context context) {
		TextView tv = new TextView(context);
		// Same appearance as createNormalView but without the size of 16 set first.
		tv.setTextAppearance(context, 101515299);
		return tv;
	}
	
	public static TextView createListSubtitleView(Context context) {
		TextView tv = new TextView(context);
		tv.setTextAppearance(context, 101515300);
		return tv;
	}

	public static CheckBoxPreference createSwitch(Context context,
			Preference.OnPreferenceChangeListener listener) {
		CheckBoxPreference switchPref = new CheckBoxPreference(context);
		// Not persistent, so the checked state is not saved to shared preferences; the listener
		// alone handles changes.
		switchPref.setPersistent(false);
		switchPref.setOnPreferenceChangeListener(listener);
		return switchPref;
	}

	public static Button createButton(Context context, View.OnClickListener listener) {
		Button button = new Button(context, null, android.R.attr.buttonStyle);
		button.setGravity(Gravity.CENTER);
		// A null listener leaves the button with no click handler.
		if (listener != null) {
			button.setOnClickListener(listener);
		}
		return button;
	}

	
	private WLUiUtils() {
		super();
	}
}
