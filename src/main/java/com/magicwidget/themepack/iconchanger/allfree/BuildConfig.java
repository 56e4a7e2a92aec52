package com.magicwidget.themepack.iconchanger.allfree;

/**
 * The build's constants, as the Android build would generate them. This build is the
 * "themepack" flavor (the one without the seasonal tree and hat decorations).
 */
public final class BuildConfig {
    public static final String FLAVOR = "themepack";

    private BuildConfig() {
    }
}
