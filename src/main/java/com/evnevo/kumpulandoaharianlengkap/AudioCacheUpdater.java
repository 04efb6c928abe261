package com.evnevo.kumpulandoaharianlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles SET_DOWNLOADED, for a download that finished for a cache file which is no longer the
 * active one: marks KEY cached at PATH in that file's map and saves the file.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This extra is AUDIO_CACHE_FILENAME, not the FILENAME that the loader and saver read.
        final String file = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.KEY");
        AudioCacheSaver.showForeground(this);
        String result = "SAVED";
        if (destroyed) {
            result = "CANCELLED";
        } else {
            try {
                // The registered map, else the one in its file, else a new one.
                AudioCacheMap map = AudioCacheService.getCacheMap(file);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.load(this, file);
                    } catch (FileNotFoundException e) {
                        // Only a missing file starts an empty map. Any other read error ends in
                        // ERROR, and nothing is saved.
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                // Adds the item when it is absent, which can evict the eldest item and delete its
                // file.
                map.setItemPath(key, intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.PATH"));
                map.setItemFlag(key, true);
                AudioCacheSaver.save(this, file, map);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        stopForeground(true);

        Intent reply = new Intent("com.evnevo.kumpulandoaharianlengkap.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries every extra of the request back.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
