package com.teltelix.kiwi;

public final class BuildConfig {
    static public final boolean DEBUG = true;
}
