/*
 * A binder that holds its service weakly; clients read serviceRef.get(), which is null once the
 * service has been collected.
 */
package com.mivorio.prayer.of.the.muslims;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service; the weak reference keeps the binder from holding the service.
 */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
