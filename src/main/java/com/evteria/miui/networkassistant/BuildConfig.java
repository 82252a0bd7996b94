package com.evteria.miui.networkassistant;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
