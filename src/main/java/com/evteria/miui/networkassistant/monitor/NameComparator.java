/*
 * Sorts apps by label using the Collator for the default locale at construction, so the order
 * follows that locale rather than raw char codes.
 */
package com.evteria.miui.networkassistant.monitor;

import java.text.Collator;
import java.util.Comparator;

/**
 * 名字比较器，通过名字比较大小
 * 
 * */
public class NameComparator implements Comparator<UidInfo> {

	private final Collator mCollator = Collator.getInstance();

	public int compare(UidInfo lhs, UidInfo rhs) {
		return mCollator.compare(lhs.getLabel(), rhs.getLabel());
	}
}
