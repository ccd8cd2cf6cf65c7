/*
 * Sends Activity's four managed-dialog calls past ShadowActivity's versions straight to the
 * framework code, so onCreateDialog, onPrepareDialog and the dialogs' saved state run as on a
 * device.
 */
package com.miritix.arielsheney;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Lets Android's own managed dialogs run under Robolectric, whose ShadowActivity keeps them aside:
 * an activity then saves its dialogs and restores them after a recreate, as on a device.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // Returns the framework's answer, which is false when onCreateDialog gives no dialog for
        // the id.
        return reflector(DirectActivity.class, this.realActivity).showDialog(id, args);
    }

    @Implementation
    protected void showDialog(int id) {
        reflector(DirectActivity.class, this.realActivity).showDialog(id);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(DirectActivity.class, this.realActivity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(DirectActivity.class, this.realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface DirectActivity {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void showDialog(int id);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
