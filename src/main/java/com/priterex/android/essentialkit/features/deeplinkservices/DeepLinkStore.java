/*
 * Persists a single launch deep link in private SharedPreferences so it outlives the activity that
 * received it. Saving overwrites any earlier link, getting returns null when none is stored, and
 * deleting clears it. Writes use apply, so they reach disk later but are visible to reads at once.
 */
package com.priterex.android.essentialkit.features.deeplinkservices;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the one deep link that launched the app until a listener takes it.
 */
public class DeepLinkStore {
    private static final String PREFERENCES = "deep_link_store";
    private static final String LAUNCH_DEEP_LINK = "launch_deep_link";

    public static void saveLaunchDeepLink(Context context, String link) {
        getPreferences(context).edit().putString(LAUNCH_DEEP_LINK, link).apply();
    }

    public static String getLaunchDeepLink(Context context) {
        return getPreferences(context).getString(LAUNCH_DEEP_LINK, null);
    }

    public static void deleteLaunchDeepLink(Context context) {
        getPreferences(context).edit().remove(LAUNCH_DEEP_LINK).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
