package com.evnevo.kumpulandoaharianlengkap;

/**
 * One cached URL: where its file is, whether the file is fully downloaded, its status and the
 * cache type the app gave it.
 */
public class CacheItem {
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * An empty path means no file. Status is never saved, so items read from a cache file start
     * READY.
     */
    public String path = "";
    public boolean cached;
    public CacheStatus status = CacheStatus.READY;
    public int cacheType;

    /**
     * The item given for a URL that no cache holds.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
