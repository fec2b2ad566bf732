package com.activity.renrendaigou;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
