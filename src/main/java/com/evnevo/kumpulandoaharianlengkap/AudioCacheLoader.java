/*
 * Loads a saved audio cache from the app's private files on the IntentService worker thread and
 * reports the outcome by local broadcast. onHandleIntent reads the file named by the FILENAME
 * extra through load, which parses it with AudioCacheMap.read at the service's default size.
 * Unless the service was destroyed meanwhile, it registers the map with
 * AudioCacheService.putCacheMap, then broadcasts LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
 * AudioCacheUpdater and the tests call the static load directly.
 */
package com.evnevo.kumpulandoaharianlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's private cache file named FILENAME into a new map and registers it under that
 * name with AudioCacheService, which adopts it on LOADED.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the file as UTF-8, and try-with-resources closes the reader whether the read succeeds
     * or throws. A missing file comes out of openFileInput as FileNotFoundException, which
     * onHandleIntent reports apart from other read errors.
     */
    static AudioCacheMap load(Context context, String file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.openFileInput(file), StandardCharsets.UTF_8))) {
            return AudioCacheMap.read(reader, AudioCacheService.defaultCacheSize());
        }
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String file = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.FILENAME");
        String result = "LOADED";
        try {
            final AudioCacheMap map = load(this, file);
            // The check comes after the whole read, so a stop during the read throws the map away
            // instead of registering it.
            if (destroyed) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(file, map);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent reply = new Intent("com.evnevo.kumpulandoaharianlengkap.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.FILENAME", file);
        // Echoed back unchanged, false when absent, so the receiver decides what to do with the
        // loaded map.
        reply.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.evnevo.kumpulandoaharianlengkap.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
