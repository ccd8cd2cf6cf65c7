/*
 * Keeps one created ServiceController per service class, so every lookup, bind and delivered start
 * reaches the same service instance. The constructor clears LocalBroadcastManager's singleton,
 * then creates AudioService and registers its binder so that bindService calls from screens
 * connect to it. Tests call deliverStartedServices after a user action to turn queued startService
 * intents into onStartCommand calls, and settle when worker threads may still start more.
 */
package com.miritix.arielsheney;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app's services under Robolectric: one instance per service class,
 * binds answered with AudioService's binder, and started intents delivered to onStartCommand.
 */
final class AppHost {
    /**
     * Keyed by the exact class asked for; controllers are stored already past onCreate and are
     * never destroyed here.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();

    AppHost() throws Exception {
        // A fresh process has a fresh LocalBroadcastManager: drop the one earlier tests' screens
        // registered with, since the support library's statics outlive Robolectric's reset.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The field is static, so the target is null; getInstance then builds a new manager on its
        // next call.
        instance.set(null, null);
        AudioService audioService = service(AudioService.class);
        shadowOf(this.app).setComponentNameAndServiceForBindService(
                new ComponentName(this.app, AudioService.class), audioService.onBind(new Intent()));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        ServiceController<? extends Service> controller = this.services.get(type);
        if (controller == null) {
            // Created on first request only, so a later call with the same class returns the same
            // instance.
            controller = Robolectric.buildService(type).create();
            this.services.put(type, controller);
        }
        return (S) controller.get();
    }

    /** Hands every intent started so far to its service, until none is left. */
    void deliverStartedServices() throws Exception {
        ShadowApplication shadow = shadowOf(this.app);
        // Drains the shadow's queue of started services; an intent started while one is being
        // handled joins the queue and is taken in the same loop.
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Every intent gets flags 0 and start id 1; the main looper is idled after each so
            // work it posts runs before the next intent.
            service(type).onStartCommand(intent, 0, 1);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Lets the services and their worker threads run until nothing new is started for a while. */
    void settle() throws Exception {
        // Needs ten quiet rounds in a row of about 50 ms each, roughly half a second with nothing
        // new started; any start resets the count to zero.
        for (int quiet = 0; quiet < 10; quiet++) {
            ShadowLooper.idleMainLooper();
            if (shadowOf(this.app).peekNextStartedService() != null) {
                deliverStartedServices();
                quiet = 0;
            }
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }
}
