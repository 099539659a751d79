package com.lk.arthur;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
