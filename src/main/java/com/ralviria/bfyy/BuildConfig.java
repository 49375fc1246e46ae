package com.ralviria.bfyy;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
