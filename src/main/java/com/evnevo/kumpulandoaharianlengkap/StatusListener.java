package com.evnevo.kumpulandoaharianlengkap;

/**
 * Told of each status change of a cached URL.
 */
public interface StatusListener {
    /**
     * file is the cached URL. Called after the map's lock is released.
     */
    void onStatusChanged(String file, CacheItem.CacheStatus status);
}
