package com.ixsatec.sliparrow;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ixsatec.sliparrow.debug";
    public static final String VERSION_NAME = "1.5.0-test";
    public static final int VERSION_CODE = 11;
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final String PLAY_LICENSE_KEY = "";
    public static final String SUBSCRIPTION_ID = "driftline_plus";
    public static final String BASE_PLAN = "monthly";
    public static final String REWARD_UNIT = "ca-app-pub-3940256099942544/5224354917";
    public static final String INTERSTITIAL_UNIT = "ca-app-pub-3940256099942544/1033173712";
}
