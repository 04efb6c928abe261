package com.evnevo.kumpulandoaharianlengkap;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache. AudioCacheService implements it, and its
 * ServiceBinder hands the service out under this type.
 */
public interface AudioCacheApi {
    void updateItem(String sourceFile, int cacheType);

    void updateItemStatus(String sourceFile, int cacheType, CacheItem.CacheStatus status);

    void setStatus(String sourceFile, CacheItem.CacheStatus status);

    /**
     * In the tests, a request answered from the cache leaves the item READY and queues no
     * download.
     */
    boolean download(String sourceFile, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean requestDownload(String sourceFile);

    boolean deleteCachedFile(String file);

    CacheItem getItem(String sourceFile);

    boolean hasItem(String sourceFile);

    boolean isItemCached(String sourceFile);

    /**
     * In the tests, a URL the cache does not hold gives an empty path here and false from hasItem.
     */
    String getItemPath(String sourceFile);

    String getItemFileName(String sourceFile);

    void setItemFlag(String sourceFile, boolean flag);
}
