package com.evmetix.mikudoll;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
