/*
 * Wraps a service object in a Binder so that a client bound in the same process can call it
 * directly.
 */
package com.zenvifen.songs.PrincessShahrzad;

import android.os.Binder;

/**
 * Hands the service itself to the clients that bind to it in this process.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
