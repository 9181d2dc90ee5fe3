/*
 * Binder that carries a weak reference to its service for in-process clients.
 */
package net.mivorio.dev260045.app551366;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The callers read the reference under several names;
 * all of them hold the same reference.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef, serviceReference, service, reference, ref;

    public ServiceBinder(T service) {
        // One WeakReference under five names; get() returns null once the service has been
        // collected, so callers must check it.
        serviceRef = serviceReference = this.service = reference = ref = new WeakReference<>(service);
    }
}
