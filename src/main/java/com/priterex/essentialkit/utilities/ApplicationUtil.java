package com.priterex.essentialkit.utilities;

import android.content.Context;
import android.content.Intent;

public class ApplicationUtil {
    /**
     * Returns the class of the activity that the launcher starts for this app, or null when it
     * can't be found.
     */
    public static Class getMainLauncherActivity(Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        try {
            // A class that can't be loaded logs and returns null instead of throwing.
            return Class.forName(launchIntent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            Logger.debug("Main launcher activity not found : " + e);
            return null;
        }
    }

    public static String getApplicationName(Context context) {
        // The manifest label; the gallery tests expect it as the Pictures subfolder.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
