package com.mivorio.dev872461.app1019666;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's own services. Clients in the same process read the service
 * through {@link #serviceRef}.
 */
public class ServiceBinder<T> extends Binder
{
    /** The bound service; weak, so a held binder does not keep a destroyed service alive. */
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        // get() returns null once the service has been collected, so clients must check it.
        serviceRef = new WeakReference<T>(service);
    }
}
