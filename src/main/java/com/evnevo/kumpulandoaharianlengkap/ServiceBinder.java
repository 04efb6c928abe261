package com.evnevo.kumpulandoaharianlengkap;

import android.os.Binder;

/**
 * The binder a local service returns from onBind. A bound client gets the service itself from it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    /**
     * Works only within one process: getService returns the object itself.
     */
    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
