/*
 * Static helpers that read values from a context's theme through obtainStyledAttributes, each with
 * a fallback when the theme lacks the attribute. getThemedContext makes a context whose theme
 * those helpers then read.
 */
package com.miritix.arielsheney;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads resources and colors from a context's theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id that the theme attribute points to, or 0 when the theme lacks it. */
    public static int getAttrResourceId(Context context, int attr) {
        // A one-entry array, so the attribute is always at index 0; recycle in finally returns the
        // TypedArray even when reading throws.
        final TypedArray ta = context.obtainStyledAttributes(new int[] { attr });
        try {
            return ta.getResourceId(0, 0);
        }
        finally {
            ta.recycle();
        }
    }

    /** The context with the theme applied on top of its own, or the context itself for 0. */
    public static Context getThemedContext(Context context, int themeRes) {
        if (themeRes == 0) {
            return context;
        }
        // The wrapper's theme layers themeRes over the base context's theme, so attributes that
        // themeRes doesn't set still resolve from the base.
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text color (its default state); black when the theme lacks it. */
    public static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text color (its default state), or fallback when the theme lacks it. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return resolveColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /** The color the theme attribute holds, or -1 (no color) when the theme lacks it. */
    public static int getAttrColor(Context context, int attr) {
        return resolveColor(context, attr, -1);
    }

    // Accepts a plain color or a color state list, whose default color is used.
    private static int resolveColor(Context context, int attr, int fallback) {
        final TypedArray ta = context.obtainStyledAttributes(new int[] { attr });
        try {
            if (!ta.hasValue(0)) {
                return fallback;
            }
            // getColorStateList handles both a plain color, wrapped as a one-color list, and a
            // color state list resource.
            final ColorStateList colors = ta.getColorStateList(0);
            return colors == null ? fallback : colors.getDefaultColor();
        }
        catch (Resources.NotFoundException | UnsupportedOperationException e) {
            return fallback;
        }
        finally {
            ta.recycle();
        }
    }
}
