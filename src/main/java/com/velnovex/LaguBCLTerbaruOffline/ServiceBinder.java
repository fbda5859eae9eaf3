package com.velnovex.LaguBCLTerbaruOffline;

import android.os.Binder;

/**
 * The Binder that a service hands out in onBind; a bound client gets the service from it.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Clients get this very instance, which works only when they run in the service's process.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
