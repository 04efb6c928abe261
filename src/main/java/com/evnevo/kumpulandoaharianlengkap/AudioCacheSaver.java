/*
 * Saves an in-memory audio cache map to the app's private files on the IntentService worker
 * thread, running in the foreground while it writes. onHandleIntent looks up the map registered
 * with AudioCacheService under the FILENAME extra and writes it through save with
 * AudioCacheMap.write. It then leaves the foreground and broadcasts SAVED, CANCELLED or ERROR with
 * the file name. showForeground and save are static and are also called by AudioCacheUpdater.
 */
package com.evnevo.kumpulandoaharianlengkap;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, in the
 * format that AudioCacheLoader reads back.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must go to the foreground on API 26 and later.
     * The channel is the one AudioCacheService makes.
     */
    static void showForeground(Service service) {
        // Below API 26 no notification is posted, and the later stopForeground has nothing to
        // remove.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_cache_save_notification,
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .build());
        }
    }

    /**
     * MODE_PRIVATE replaces earlier content instead of appending. map.write holds the map's lock
     * for the whole write, so the main thread can't change the map halfway through.
     */
    static void save(Context context, String file, AudioCacheMap map) throws IOException {
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(
                context.openFileOutput(file, Context.MODE_PRIVATE), StandardCharsets.UTF_8))) {
            map.write(writer);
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
        // Comes before any check, so even a cancelled or failing run has entered the foreground as
        // startForegroundService requires.
        showForeground(this);
        final AudioCacheMap map = AudioCacheService.getCacheMap(file);
        String result = "SAVED";
        if (destroyed) {
            result = "CANCELLED";
        } else if (map == null) {
            result = "ERROR";
        } else {
            try {
                save(this, file, map);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // Runs on every path, success or error; true also removes the notification.
        stopForeground(true);

        Intent reply = new Intent("com.evnevo.kumpulandoaharianlengkap.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.FILENAME", file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
