package com.pelmero.myapp;

/**
 * The audio cache's type, implemented by AudioCacheService. A cache map reports each item status
 * change through its StatusListener.
 */
public interface AudioCacheApi {

    /**
     * Called only when a status actually changes, while the map's lock is held.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
