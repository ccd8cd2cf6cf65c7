/*
 * Gives every screen the same start-up order: the subclass's setContentView hook inflates the
 * layout, the view R.id.toolbar becomes the action bar when isToolbarEnabled allows it, and the up
 * arrow is turned on when isParentReachable says yes. After the subclass's onCreate has run,
 * onPostCreate passes the theme's colorPrimary to onToolbarSwatchReady and queues onDelayedAdLoad
 * on the decor view. The upShown flag, set in onCreate and read in onOptionsItemSelected, ties the
 * up arrow to closing the screen. ParentChecker is a helper that can answer isParentReachable from
 * getParentClassNamesArray.
 */
package com.miritix.arielsheney;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It lets the screen inflate its layout through the setContentView()
 * hook, installs the layout's toolbar as the action bar, offers up navigation when a parent screen
 * exists, and hands the theme's toolbar color and a delayed ad load to the screen once its own
 * onCreate has run.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    // True once the action bar shows the up arrow, so android.R.id.home closes the screen.
    private boolean upShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be inflated before findViewById runs, or the toolbar lookup returns
        // null and no toolbar is installed as the action bar.
        this.setContentView();
        final Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        // When the toolbar is missing or disabled, getSupportActionBar below returns the action
        // bar the theme supplies, which may be null.
        if (toolbar != null && this.isToolbarEnabled()) {
            this.setSupportActionBar(toolbar);
        }
        final ActionBar actionBar = this.getSupportActionBar();
        // Both conditions are needed: without an action bar there is no arrow to show, and upShown
        // then stays false so a home item goes on to the framework.
        if (actionBar != null && this.isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            this.upShown = true;
        }
    }

    /**
     * Runs after the screen's own onCreate, so the views it inflated there are in place when the
     * toolbar color reaches onToolbarSwatchReady. The text color is not known here (-1).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        // Posting moves the ad load to a later pass of the main thread's queue instead of running
        // it inside onPostCreate.
        this.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The screen may be finished between posting and running, and then no ads are
                // loaded into it.
                if (!AndromoActivity.this.isFinishing()) {
                    AndromoActivity.this.onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Sets the action bar title, or the activity title when there is no action bar.
     */
    protected void setToolbarTitle(int res) {
        // Once onCreate has installed the toolbar as the action bar, this title shows on the
        // toolbar.
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(res);
        }
        else {
            this.setTitle(res);
        }
    }

    /**
     * Called once after the screen's onCreate with the toolbar colors; -1 means unknown.
     */
    protected void onToolbarSwatchReady(int background, int text) {
    }

    /**
     * Closes the screen when the up arrow is pressed; other items go to the framework.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Checking upShown keeps a home item from closing a screen whose arrow onCreate never
        // enabled; finish returns to whatever screen lies below in the back stack, which need not
        // be the declared parent.
        if (item.getItemId() == android.R.id.home && this.upShown) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes the screen's options menu after it inflated its own items. The last argument is
     * not used. Returns true so the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return true;
    }

    /**
     * Posted to the decor view once the screen is created. Subclasses load their ads here.
     */
    public void onDelayedAdLoad() {
    }

    /** Inflates the screen's layout; called by onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    /** True when the screen has a parent to go up to; the up arrow is shown then. */
    protected abstract boolean isParentReachable();

    /** True for a detail screen. This base does not read it. */
    protected abstract boolean isDetailActivity();

    /** True when the layout's toolbar becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** True when the screen colors the window itself. This base does not read it. */
    protected abstract boolean getHandleCustomWindowColor();

    /** The screen's title for analytics. This base does not read it. */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen's type for analytics. This base does not read it. */
    protected abstract String getActivityTypeForAnalytics();

    /** Class names of the screens that can be this screen's parent. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Tells whether a screen has a parent to navigate up to.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * True when one of the activity's parent class names is a class that can be loaded and
         * is not the activity's own class. The style names the look the screen asks for; there
         * is only one here, so it does not change the answer.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            if (activity == null) {
                return false;
            }
            final String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            // A screen that lists its own class as a parent is skipped, so it never counts as
            // reachable from itself.
            final String own = activity.getClass().getName();
            for (final String name : names) {
                // Null and empty names are skipped instead of being passed to Class.forName.
                if (name == null || name.length() == 0 || name.equals(own)) {
                    continue;
                }
                try {
                    // Passing false loads the class without running its static initializers, since
                    // only its existence matters; the activity's class loader finds the app's own
                    // classes, and the first name that loads ends the search.
                    Class.forName(name, false, activity.getClassLoader());
                    return true;
                }
                catch (ClassNotFoundException e) {
                    // Not part of this app: look at the next name.
                }
            }
            // Reached for an empty array, or when every name was skipped or failed to load.
            return false;
        }
    }
}
