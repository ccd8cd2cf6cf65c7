// The ad network's stand-in: it shows no ad.
package com.miritix.arielsheney;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: the ad area stays empty and hidden.
 */
public final class AdLoader {
    /**
     * The constructor is private, so the class is never instantiated and only its static methods
     * are used.
     */
    private AdLoader() {
    }

    /** Shows no ad: the layout (which may be null) is left empty and GONE. */
    public static void loadAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            // Removing the children first empties a layout that held views before, and GONE then
            // frees the space the layout took in its parent.
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    /** Nothing to reset. */
    public static void reset() {
    }
}
