/*
 * Declares a LinearLayout subclass whose only constructor passes a null context to its parent.
 */
package com.evteria.miui.networkassistant.ui.component;

import android.widget.LinearLayout;

public class QSwitch extends LinearLayout {

	@SuppressWarnings("unused")
	protected QSwitch(){
		super(null);
	}
}
