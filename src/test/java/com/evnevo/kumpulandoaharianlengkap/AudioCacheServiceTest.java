/*
 * Robolectric tests that drive AudioCacheService through intents against an HTTP server on the
 * loopback address. They check the files on disk, the cache's answers and the local broadcasts in
 * ServiceHost.heard. setUp points java.io.tmpdir at a per-test folder and serves two MP3 bodies,
 * an HTML page, and 404 for anything else; tearDown reverses it. Helpers build AudioCache action
 * intents with string extras and search the heard broadcasts by action and extra. Each test calls
 * ServiceHost.runUntilIdle before asserting on the results.
 */
package com.evnevo.kumpulandoaharianlengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.evnevo.kumpulandoaharianlengkap.";
    private static final byte[] AUDIO_A = "first audio".getBytes(StandardCharsets.UTF_8);
    /**
     * 200000 zero bytes, more than one 65536-byte buffer, so this download takes several reads and
     * progress broadcasts.
     */
    private static final byte[] AUDIO_B = new byte[200000];

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private String tmpdir;
    private HttpServer server;
    private String a, b, base;

    @Before
    public void setUp() throws IOException {
        // The cache folder lies under java.io.tmpdir, as on Android.
        tmpdir = System.getProperty("java.io.tmpdir");
        // AudioCacheMap.getDirectory reads this property on every call, so cached files land in
        // the temporary folder. tearDown restores the old value.
        System.setProperty("java.io.tmpdir", temp.getRoot().getPath());
        // Port 0 lets the system choose a free port, which is read back to build base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only three paths have bodies. Anything else, such as missing.mp3, gets a 404 with no
            // body (length -1).
            byte[] body = path.equals("/a.mp3") ? AUDIO_A : path.equals("/b.mp3") ? AUDIO_B
                    : path.equals("/page") ? "<html></html>".getBytes(StandardCharsets.UTF_8) : null;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The page's type carries a parameter after ';'; FileDownloader compares only the
                // part before it.
                exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        a = base + "a.mp3";
        b = base + "b.mp3";
        ServiceHost.listen();
    }

    @After
    public void tearDown() {
        ServiceHost.stop();
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /**
     * Extras come as name/value pairs, each name prefixed with the extra namespace. An odd count
     * makes extras[i + 1] throw.
     */
    private static Intent intent(String action, String... extras) {
        Intent intent = ServiceHost.intent(AudioCacheService.class, P + "AudioCache.action." + action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(P + "extra." + extras[i], extras[i + 1]);
        }
        return intent;
    }

    private static AudioCacheService send(String action, String... extras) throws Exception {
        return ServiceHost.send(intent(action, extras));
    }

    /** Whether a broadcast of the AudioCache action was heard with the extra's value. */
    private static boolean heard(String action, String extra, String value) {
        // Searches every broadcast heard since the last clear, so an older matching broadcast
        // counts too.
        for (Intent intent : ServiceHost.heard) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)
                    && value.equals(intent.getStringExtra(P + "extra." + extra))) {
                return true;
            }
        }
        return false;
    }

    private static int count(String action) {
        int count = 0;
        for (Intent intent : ServiceHost.heard) {
            count += intent.getAction().equals(P + "AudioCache.broadcast." + action) ? 1 : 0;
        }
        return count;
    }

    /** Starts the cache file, downloads a into it and clears what was heard. */
    private AudioCacheService startWithA(String file) throws Exception {
        // START comes first, so the download belongs to this file's cache. Clearing heard leaves
        // only broadcasts from what the test does next.
        AudioCacheService service = send("START", "FILENAME", file);
        send("DOWNLOAD", "FROM_URI", a);
        ServiceHost.runUntilIdle();
        ServiceHost.heard.clear();
        return service;
    }

    @Test
    public void startAndDownloadTwoUrlsCachesThemSavesTheCacheAndAutoplays() throws Exception {
        send("START", "FILENAME", "job1.cache");
        send("DOWNLOAD", "FROM_URI", a);
        // Both downloads are queued before anything runs, so one save has to record both items.
        // The test reloads the file to check this, not just the SAVED broadcast.
        Intent autoplay = intent("DOWNLOAD", "FROM_URI", b);
        autoplay.putExtra(P + "extra.AUTOPLAY", true);
        autoplay.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(ServiceHost.app(), 0,
                new Intent("play"), PendingIntent.FLAG_IMMUTABLE));
        AudioCacheService service = ServiceHost.send(autoplay);
        ServiceHost.runUntilIdle();

        assertTrue(heard("DOWNLOADING", "FROM_URI", a) && heard("DOWNLOADED", "FROM_URI", a));
        assertTrue(heard("DOWNLOADING", "FROM_URI", b) && heard("DOWNLOADED", "FROM_URI", b));
        assertArrayEquals(AUDIO_A, Files.readAllBytes(new File(service.getItemPath(a)).toPath()));
        assertArrayEquals(AUDIO_B, Files.readAllBytes(new File(service.getItemPath(b)).toPath()));
        assertTrue(heard("SAVED", "FILENAME", "job1.cache"));
        AudioCacheMap saved = AudioCacheLoader.load(ServiceHost.app(), "job1.cache");
        assertTrue(saved.isCached(a) && saved.isCached(b));
        assertEquals(service.getItemPath(b), saved.getItemPath(b));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The PendingIntent's "play" broadcast is expected as the first broadcast the shadow
        // application recorded.
        assertEquals("play", shadowOf(ServiceHost.app()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void downloadOfACachedUrlReusesItsFileUnlessOverwriteIsAsked() throws Exception {
        AudioCacheService service = startWithA("job2.cache");
        String path = service.getItemPath(a);

        // A second DOWNLOAD of a cached URL reports ALREADY_IN_CACHE with the existing path, and
        // the status stays READY.
        send("DOWNLOAD", "FROM_URI", a);
        ServiceHost.runUntilIdle();
        assertTrue(heard("ALREADY_IN_CACHE", "TO_PATH", path));
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(a).status);

        // The reused file holds no download open, so the next download still ends in a save.
        Intent overwrite = intent("DOWNLOAD", "FROM_URI", a);
        overwrite.putExtra(P + "extra.OVERWRITE", true);
        ServiceHost.send(overwrite);
        ServiceHost.runUntilIdle();
        // With OVERWRITE, the item gets a newly generated path instead of the old one.
        assertNotEquals(path, service.getItemPath(a));
        assertTrue(heard("DOWNLOADED", "TO_PATH", service.getItemPath(a)));
        assertTrue(heard("SAVED", "FILENAME", "job2.cache"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAndMissingPagesEndInErrorWithNoFileKept() throws Exception {
        AudioCacheService service = send("START", "FILENAME", "job3.cache");
        ServiceHost.runUntilIdle();
        ServiceHost.heard.clear();
        // The text/html page and the 404 each give exactly one ERROR. Each item's status becomes
        // ERROR, and no file remains at its generated path.
        send("DOWNLOAD", "FROM_URI", base + "page");
        send("DOWNLOAD", "FROM_URI", base + "missing.mp3");
        ServiceHost.runUntilIdle();

        assertEquals(2, count("ERROR"));
        assertEquals(0, count("DOWNLOADED"));
        for (String url : new String[] {base + "page", base + "missing.mp3"}) {
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(url).status);
            assertFalse(new File(service.getItemPath(url)).exists());
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception {
        send("START", "FILENAME", "job4a.cache");
        ServiceHost.runUntilIdle();
        // The path is read as soon as DOWNLOAD is handled, before the download runs. After the
        // switch to job4b, the finished download is recorded in job4a's saved file and not in the
        // active cache.
        AudioCacheService service = send("DOWNLOAD", "FROM_URI", a);
        String path = service.getItemPath(a);
        send("START", "FILENAME", "job4b.cache");
        ServiceHost.runUntilIdle();

        assertTrue(heard("DOWNLOADED", "TO_PATH", path));
        AudioCacheMap first = AudioCacheLoader.load(ServiceHost.app(), "job4a.cache");
        assertTrue(first.isCached(a));
        assertEquals(path, first.getItemPath(a));
        assertFalse(service.hasItem(a));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService service = startWithA("job5.cache");
        String path = service.getItemPath(a);

        // DELETE removes the file on disk, clears the cached flag and broadcasts DELETED with the
        // old path.
        send("DELETE", "FROM_URI", a);
        ServiceHost.runUntilIdle();
        assertTrue(heard("DELETED", "TO_PATH", path));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(a));
    }

    @Test
    public void savedCacheLoadsBackAndStartLoadsAnUnregisteredFile() throws Exception {
        AudioCacheService service = startWithA("job6.cache");
        String path = service.getItemPath(a);

        // SAVE_CACHE then LOAD_CACHE round-trips the active cache through its file.
        send("SAVE_CACHE");
        ServiceHost.runUntilIdle();
        assertTrue(heard("SAVED", "FILENAME", "job6.cache"));
        send("LOAD_CACHE", "FILENAME", "job6.cache");
        ServiceHost.runUntilIdle();
        assertTrue(heard("LOADED", "FILENAME", "job6.cache"));
        assertTrue(service.isItemCached(a));

        // The copy under a new name has no registered map, so START loads it from disk. The item
        // is missing right after START and appears with the same path once the load runs.
        Files.copy(ServiceHost.app().getFileStreamPath("job6.cache").toPath(),
                ServiceHost.app().getFileStreamPath("job6b.cache").toPath());
        send("START", "FILENAME", "job6b.cache");
        assertFalse(service.hasItem(a));
        ServiceHost.runUntilIdle();
        assertTrue(heard("LOADED", "FILENAME", "job6b.cache"));
        assertTrue(service.isItemCached(a));
        assertEquals(path, service.getItemPath(a));

        assertEquals(0, count("ERROR"));
        // A missing cache file adds exactly one ERROR broadcast.
        send("LOAD_CACHE", "FILENAME", "missing.cache");
        ServiceHost.runUntilIdle();
        assertEquals(1, count("ERROR"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientAnswersFromTheCache() throws Exception {
        AudioCacheService service = send("START", "FILENAME", "job7.cache");
        ServiceHost.runUntilIdle();
        // onBind returns a ServiceBinder; getService gives the service through the AudioCacheApi
        // interface.
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(intent("BIND"))).getService();

        assertTrue(api.requestDownload(a));
        ServiceHost.runUntilIdle();
        assertTrue(api.isItemCached(a) && api.hasItem(a) && api.getItem(a).cached);
        assertEquals("a.mp3", api.getItemFileName(a));
        assertArrayEquals(AUDIO_A, Files.readAllBytes(new File(api.getItemPath(a)).toPath()));
        assertFalse(api.hasItem(b));
        // A URL the cache doesn't hold gives an empty path, not null.
        assertEquals("", api.getItemPath(b));

        ServiceHost.heard.clear();
        // Setting a status on a URL the cache doesn't hold creates its item and broadcasts
        // STATUS_CHANGE with FILE and STATUS extras.
        api.setStatus(b, CacheItem.CacheStatus.QUEUED);
        ServiceHost.runUntilIdle();
        assertTrue(heard("STATUS_CHANGE", "FILE", b) && heard("STATUS_CHANGE", "STATUS", "QUEUED"));
    }

    @Test
    public void mapPastItsSizeDropsTheLeastRecentlyUsedFile() throws Exception {
        AudioCacheService service = startWithA("job8.cache");
        String path = service.getItemPath(a);

        // After a, adding defaultCacheSize new URLs makes the map one larger than its size. That
        // evicts a, the least recently used item, deletes its file, and broadcasts DELETED with
        // its URL and path.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.updateItem(base + i + ".mp3", 0);
        }
        ServiceHost.runUntilIdle();
        assertTrue(heard("DELETED", "FROM_URI", a) && heard("DELETED", "TO_PATH", path));
        assertFalse(new File(path).exists());
        assertFalse(service.hasItem(a));
    }
}
