/*
 * Wraps a local service for bound clients, so a client holding the binder reaches the service
 * without keeping the object reachable.
 */
package com.dralerio.tembangkenanganindonesia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients of a local service; service.get() is the service, or null once
 * it is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        // Only a weak reference is stored; the binder itself never keeps the service alive.
        this.service = new WeakReference<>(service);
    }
}
