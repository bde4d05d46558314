package com.E.L.I.lab.dev3939.andapps060;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands the bound service itself to the client. The reference is weak so that a
 * client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so callers must check it.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
