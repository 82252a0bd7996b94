/*
 * Declares a TableRow subclass whose only constructor passes a null context to its parent.
 */
package com.evteria.miui.networkassistant.widget;

import android.widget.TableRow;

public class TrafficTableRow extends TableRow {
	@SuppressWarnings("unused")
	protected TrafficTableRow() {
		super(null);
	}
}
