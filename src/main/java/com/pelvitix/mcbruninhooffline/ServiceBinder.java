package com.pelvitix.mcbruninhooffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by AudioService and AudioCacheService. Clients read the service through the weak
 * reference, so a bound client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
