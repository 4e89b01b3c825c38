package com.dalvorix.scribble;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
