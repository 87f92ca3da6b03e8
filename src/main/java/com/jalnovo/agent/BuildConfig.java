package com.jalnovo.agent;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
