/*
 * Gives a bound client in the same process the service object itself, typed by T, through
 * getService.
 */
package com.ralrera.mohmad;

import android.os.Binder;

/**
 * Binder returned by a service's onBind, handing the service itself to a client in the same
 * process.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
