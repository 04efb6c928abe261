package com.evnevo.kumpulandoaharianlengkap;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cached URLs and their items, at most maxSize of them. Past that the least recently used item is
 * dropped and its file deleted. The service works on it on the main thread and the saver reads it
 * on a worker thread, so every access holds the map's lock.
 */
public class AudioCacheMap {
    /**
     * Told of each file deleted for an evicted item. deleted is false only when the file still
     * exists afterwards.
     */
    public interface DeleteListener {
        void onDeleted(String fromUri, String path, boolean deleted);
    }

    /**
     * The shared empty map, holding nothing.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Called after the lock is released, on the thread that set the status.
     */
    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    /**
     * With maxSize 0, as EMPTY_MAP has, every item added is evicted at once, so the map stays
     * empty.
     */
    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order, so the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // put calls this after inserting, so size is already one over. With maxSize 3, the
                // fourth URL evicts the least recently used. get counts as use; containsKey does
                // not.
                if (size() <= maxSize) {
                    return false;
                }
                // Runs inside put, so the file is deleted and the listener called while the map's
                // lock is held.
                drop(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void drop(String url, String path) {
        // An item with no path has no file: nothing is deleted and the listener is not told.
        if ((path != null) && (path.length() > 0)) {
            File file = new File(path);
            // A file that is already gone counts as deleted.
            boolean deleted = file.delete() || !file.exists();
            // Read once, so a listener cleared on another thread is not called after the null
            // check.
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(url, path, deleted);
            }
        }
    }

    /**
     * Callers hold the lock. Adding a URL can evict the eldest item and delete its file.
     */
    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    /**
     * The folder of the cached files. The map is made before there is a Context, so it is found
     * without one: Android sets java.io.tmpdir to the app's cache folder.
     */
    public String getDirectory() {
        // The folder is not created here.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A path in the cache folder named after the URL's file, that neither a file there nor an item
     * here has yet.
     */
    public synchronized String generatePath(String url) {
        // For ".../song.mp3" this gives "song.mp3", then "song-1.mp3", "song-2.mp3" while those
        // are taken. The segment comes back decoded, so an escaped slash is turned into '_'.
        String name = Uri.parse(url).getLastPathSegment();
        if ((name == null) || (name.length() == 0)) {
            name = "audio";
        }
        name = name.replace('/', '_');
        int dot = name.lastIndexOf('.');
        // A dot at index 0 is not an extension: ".mp3" is numbered ".mp3-1".
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Paths held by items count as taken even when no file has been written there yet.
        for (int i = 1; file.exists() || hasPath(file.getPath()); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getPath();
    }

    /**
     * A scan over all items. Callers hold the lock, and iterating values does not change the
     * access order.
     */
    private boolean hasPath(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The status is set under the lock and reported after it is released.
     */
    public void setStatus(String url, CacheItem.CacheStatus status) {
        synchronized (this) {
            obtain(url).status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public synchronized void setItemPath(String url, String path) {
        obtain(url).path = path;
    }

    public synchronized void setItemFlag(String url, boolean cached) {
        obtain(url).cached = cached;
    }

    public synchronized void updateItem(String url, int cacheType) {
        obtain(url).cacheType = cacheType;
    }

    /**
     * Two separate lock holds, so another thread can see the new type before the new status.
     */
    public void updateItemStatus(String url, int cacheType, CacheItem.CacheStatus status) {
        updateItem(url, cacheType);
        setStatus(url, status);
    }

    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return (item != null) && item.cached;
    }

    /**
     * Returns the held item itself, whose fields are not guarded by the lock. A URL the map does
     * not hold gets a fresh empty item, which is not added.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized String getItemPath(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item.path : "";
    }

    public synchronized String getItemFileName(String url) {
        CacheItem item = items.get(url);
        // An item with an empty path gives an empty name.
        return (item != null) ? new File(item.path).getName() : "";
    }

    /**
     * Puts the other map's items into this one, replacing items under the same URL.
     */
    public void transferFrom(AudioCacheMap other) {
        // Copies under the other map's lock, then puts under this one, so both locks are never
        // held at once. Both maps then share the same CacheItem objects. Transferred items become
        // the most recent here and can evict this map's eldest items, deleting their files.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /**
     * Writes one line an item, eldest first: URL, path, cached flag and cache type, tab-separated.
     */
    public synchronized void write(Writer writer) throws IOException {
        // Status is not written, so items read back start READY. URLs and paths must not contain
        // tabs or newlines.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.path + "\t" + item.cached + "\t" + item.cacheType + "\n");
        }
    }

    /**
     * Reads what write wrote into a new map of the given size.
     */
    public static AudioCacheMap read(BufferedReader reader, int maxSize) throws IOException {
        // No delete listener, yet eviction still deletes files: with more lines than maxSize, the
        // files of the first lines are deleted.
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        String line;
        while ((line = reader.readLine()) != null) {
            // A limit of -1 keeps trailing empty fields, so "u\t\tfalse\t0" gives four fields with
            // an empty path. A line with fewer than four fields throws, and the throw is reported
            // as an IOException.
            String[] fields = line.split("\t", -1);
            if (line.length() == 0) {
                continue;
            }
            try {
                // parseBoolean reads anything other than "true" (in any case) as false. A
                // non-numeric type throws.
                map.updateItem(fields[0], Integer.parseInt(fields[3]));
                map.setItemPath(fields[0], fields[1]);
                map.setItemFlag(fields[0], Boolean.parseBoolean(fields[2]));
            } catch (RuntimeException e) {
                throw new IOException("Bad audio cache line: " + line, e);
            }
        }
        return map;
    }
}
