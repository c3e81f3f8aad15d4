/*
 * Declares only the listener through which cache state changes arrive, keyed by a string.
 */
package com.dralerio.tembangkenanganindonesia;

/**
 * A source of cache status changes.
 */
public interface CacheStatusSource {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
