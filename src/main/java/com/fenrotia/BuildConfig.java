package com.fenrotia;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
