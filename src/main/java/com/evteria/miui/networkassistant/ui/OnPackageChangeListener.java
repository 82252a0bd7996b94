/*
 * Single-method callback that passes implementers a uid through packageRemove.
 */
package com.evteria.miui.networkassistant.ui;

public interface OnPackageChangeListener
{
    public void packageRemove(int uid);
}
