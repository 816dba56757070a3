package com.beldevik.compupal;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
