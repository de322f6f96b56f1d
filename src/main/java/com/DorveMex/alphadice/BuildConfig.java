package com.DorveMex.alphadice;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
