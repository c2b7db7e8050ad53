package com.pelmero.myapp;

/**
 * What the audio cache offers its users. AudioCacheService implements it, and a cache map reports
 * each item status change through its StatusListener.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
