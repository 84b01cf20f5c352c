/*
 * Process-wide values reached through static fields rather than instances. The final ones are
 * fixed strings, thresholds, links and equalizer band labels. The non-final ones start at zero,
 * false, empty or null until other code assigns them. For example,
 * Conversions.getRandomExclamation returns an empty string while EXCLAMATIONS is still null.
 */
package com.velsatra.bard.util;

import android.content.ContentResolver;

import com.velsatra.bard.database.Database;

public class Config {
    public static final String SPACE = " ";
    public static final String DOT = ".";
    public static final String PERCENT = "%";
    public static final String EMPTY = "";
    public static final int DOUBLE_TAP_PLAY_TRESHOLD = 500;
    public static final int DOUBLE_TAP_EXIT_TRESHOLD = 1000;
    public static final int MIN_DP_TABLET_TRESHOLD = 800;
    public static final int PLAYLIST_DATA_FRAGMENT_FORCE_LOADED_ID = -3;
    public static final String FACEBOOK_APP_PAGE = "https://www.facebook.com/examplepage/";
    public static final String GOOGLE_PLAY_MOBILE_URL = "market://details?id=com.velsatra.bard";
    public static final String HZ_60 = "60 Hz";
    public static final String HZ_230 = "230 Hz";
    public static final String HZ_910 = "910 Hz";
    public static final String HZ_3600 = "3.6K Hz";
    public static final String HZ_14000 = "14K Hz";

    /**
     * All display metrics start at 0, so any division by them before they are assigned gives
     * Infinity or NaN.
     */
    public static float PX_WIDTH = 0;
    public static float PX_HEIGHT = 0;
    public static float DP_WIDTH = 0;
    public static float DP_HEIGHT = 0;
    public static float DENSITY = 0;
    public static float SCALEDDENSITY = 0;
    public static boolean TABLET = false;
    public static String APP_NAME = "";
    public static String APP_VERSION_CODE = "";
    public static String APP_VERSION_NAME = "";
    public static String APP_COMPLETE_ID = "";
    public static String APP_VARIABLES_LIBRARY_NAME = "";
    /**
     * Stays null until assigned; readers such as getRandomExclamation must check for null first.
     */
    public static String[] EXCLAMATIONS;
    public static ContentResolver contentResolver;
    public static Database database;
    public static String DATABASE_NAME = "";
    public static int DATABASE_VERSION = 0;
    public static boolean startedFromLauncher = false;
    public static boolean startedFromService = false;
    /**
     * Not final, so the default of 25 can be changed at runtime.
     */
    public static int SEARCH_HISTORY_MAX_SENTENCES = 25;
    public static int SPAN_COUNT_ALBUM_CAROUSEL = 2;
    public static String MIDDLE_DOT = "";
}
