/*
 * Lets a bound client reach the service object itself by calling serviceRef.get(), which it must
 * check for null on every call.
 */
package com.miritix.arielsheney;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client its service. The reference is weak so a client holding the
 * binder does not keep a destroyed service alive; get() may then return null.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        this.serviceRef = new WeakReference<S>(service);
    }
}
