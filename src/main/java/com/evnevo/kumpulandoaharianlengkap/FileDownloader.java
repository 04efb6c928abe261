/*
 * Downloads one URL to a local file for each queued intent on the IntentService worker thread,
 * reporting each stage by local broadcast. onHandleIntent checks whether the target may be
 * overwritten and opens an HTTP(S) connection with an optional Accept header. It rejects error
 * codes and listed MIME types, then streams the body to TO_PATH. Along the way it broadcasts
 * DOWNLOADING, one PROGRESS per chunk, and finally DOWNLOADED, CANCELLED or ERROR. onDestroy sets
 * a flag that makes a running copy stop and delete its partial file.
 */
package com.evnevo.kumpulandoaharianlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP or HTTPS into TO_PATH, one request at a time. Every broadcast
 * carries the request's extras back, so AudioCacheService can match it to its cache.
 */
public class FileDownloader extends IntentService {
    /**
     * Set on the main thread and polled in the copy loop on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Copies all of the request's extras into the broadcast, so the receiver gets FROM_URI,
     * TO_PATH and anything else the sender put in. The action suffix names the stage.
     */
    private void broadcast(Intent request, String what, String errorMessage) {
        Intent intent = new Intent("com.evnevo.kumpulandoaharianlengkap.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (errorMessage != null) {
            intent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.FROM_URI");
        final File file = new File(intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.TO_PATH"));
        // Unless OVERWRITE is true, an existing file at TO_PATH is left untouched and the request
        // fails before any network access.
        if (!intent.getBooleanExtra("com.evnevo.kumpulandoaharianlengkap.extra.OVERWRITE", false) && file.exists()) {
            broadcast(intent, "ERROR", "File exists: " + file);
            return;
        }

        HttpURLConnection connection = null;
        boolean writing = false;
        try {
            URLConnection urlConnection = new URL(fromUri).openConnection();
            // Other schemes, such as file:, give a different URLConnection subclass. Throwing here
            // sends them to the ERROR broadcast in the catch, where writing is still false, so no
            // file is deleted.
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP or HTTPS address: " + fromUri);
            }
            connection = (HttpURLConnection) urlConnection;
            final String accept = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // getResponseCode performs the request. A code of 400 or more ends as ERROR before the
            // output file is opened.
            final int code = connection.getResponseCode();
            if (code >= 400) {
                broadcast(intent, "ERROR", "HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
                return;
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.evnevo.kumpulandoaharianlengkap.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' is compared, trimmed and lower-cased: "text/html;
            // charset=utf-8" becomes "text/html". The list entries are compared as given, so only
            // lower-case entries can match.
            if ((contentType != null) && (unacceptable != null) &&
                    unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcast(intent, "ERROR", "Unacceptable content type " + contentType + ": " + fromUri);
                return;
            }

            // getContentLengthLong returns -1 when the length is unknown, so TOTAL_BYTES is 0
            // then.
            final long total = Math.max(connection.getContentLengthLong(), 0L);
            broadcast(intent, "DOWNLOADING", null);
            // From here on a failure can leave a partial file, which the catch deletes. Earlier
            // failures never opened the file.
            writing = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                long done = 0;
                int count;
                // Each chunk sends PROGRESS on a copy of the request, so the byte counts never
                // reach the extras of the final broadcast. A 200000-byte body needs at least four
                // reads of up to 65536 bytes, so at least four PROGRESS broadcasts; the last has
                // PROGRESS_BYTES 200000.
                while ((count = in.read(buffer)) >= 0) {
                    // Checked after each read returns, so a cancel can wait on one blocking read
                    // before it takes effect.
                    if (destroyed) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    Intent progress = new Intent(intent);
                    progress.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.TOTAL_BYTES", total);
                    broadcast(progress, "PROGRESS", null);
                }
            }
            // Both streams are closed by this point, so the partial file can be deleted.
            if (destroyed) {
                file.delete();
                broadcast(intent, "CANCELLED", null);
            } else {
                broadcast(intent, "DOWNLOADED", null);
            }
        } catch (IOException e) {
            if (writing) {
                file.delete();
            }
            broadcast(intent, "ERROR", e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
