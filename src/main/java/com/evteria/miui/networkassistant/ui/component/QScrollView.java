/*
 * A ScrollView created from code with only a context; it adds no behaviour of its own.
 */
package com.evteria.miui.networkassistant.ui.component;

import android.content.Context;
import android.widget.ScrollView;

public class QScrollView extends ScrollView {
	public QScrollView(Context context) {
		super(context);
	}
}
