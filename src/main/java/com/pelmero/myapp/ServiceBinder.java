package com.pelmero.myapp;

import android.os.Binder;

/**
 * Binder returned by a service's onBind. A client in the same process takes the service from it
 * with getService and calls it directly.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * The same instance every call, so a same-process client shares the service's state.
     */
    public T getService() {
        return service;
    }
}
