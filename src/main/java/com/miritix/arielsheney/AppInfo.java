/*
 * Looks up the app's label resource id from the application info and turns a string resource id
 * into text, with an empty string for any id that cannot be resolved.
 */
package com.miritix.arielsheney;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's own label.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource id of the app's label, or 0 when the label is not a resource. */
    public static int getDefaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string with this id; empty for 0 or -1, or when there is no such string. */
    public static String getText(Context context, int id) {
        // Checking these ids before the lookup means getText(getDefaultId(...)) gives empty text
        // for a label that is not a resource.
        if (id == 0 || id == -1) {
            return "";
        }
        try {
            return context.getString(id);
        }
        catch (Resources.NotFoundException e) {
            return "";
        }
    }
}
