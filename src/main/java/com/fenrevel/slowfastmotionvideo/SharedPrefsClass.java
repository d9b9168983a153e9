package com.fenrevel.slowfastmotionvideo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in SharedPreferences.
 */
public class SharedPrefsClass {

    public static final String PREFS_NAME = "SlowFastMotionVideo";
    public static final String KEY_PURCHASE = "purchase";
    public static final String KEY_VIDEO_COUNT = "videoCount";

    private final SharedPreferences preferences;

    private SharedPrefsClass(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static SharedPrefsClass getSettings(Context context) {
        return new SharedPrefsClass(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
    }

    /**
     * True once the ad-free purchase is made; ads show while it is false.
     */
    public boolean getPurchaseFlag() {
        return preferences.getBoolean(KEY_PURCHASE, false);
    }

    public void setVideoCount(int count) {
        preferences.edit().putInt(KEY_VIDEO_COUNT, count).apply();
    }
}
