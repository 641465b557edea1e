package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

import android.os.Binder;

/**
 * Hands a bound client the service it is bound to.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Every client gets the same service object. This works only within the same process.
     */
    public T getService() {
        return service;
    }
}
