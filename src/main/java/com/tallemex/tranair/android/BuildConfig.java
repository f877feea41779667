package com.tallemex.tranair.android;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
