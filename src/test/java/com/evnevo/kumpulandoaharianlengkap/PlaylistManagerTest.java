/*
 * Drives the playlist manager service through ServiceHost. Each test builds explicit intents for
 * the load, expand, save or cancel actions, runs them until every service is idle, and checks
 * three things: the local broadcasts heard, the manager's static status and busy flags read
 * through an activity context, and the current playlist, which must be the same object as
 * AudioService.playlist. Playlist files are written into the app's files folder as key=value
 * lines. setUp resets the shared current playlist and starts listening before each test, and
 * tearDown destroys whatever services are still running.
 */
package com.evnevo.kumpulandoaharianlengkap;

import static com.evnevo.kumpulandoaharianlengkap.Audioplayer_1582019738_5c98a2cd1b_PlaylistManager.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final Class<Audioplayer_1582019738_5c98a2cd1b_PlaylistManager> MANAGER =
            Audioplayer_1582019738_5c98a2cd1b_PlaylistManager.class;
    private Activity activity;

    @Before
    public void setUp() {
        // The activity only serves as the Context that getStatus, isLoading, isExpanding and
        // isSaving take.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The current playlist is static state, so it is cleared here. Otherwise a playlist loaded
        // by one test would still be current in the next.
        setCurrentPlaylist(null);
        ServiceHost.listen();
    }

    @After
    public void tearDown() {
        ServiceHost.stop();
    }

    /**
     * Writes a playlist with the given timestamp, id "daily", title "Daily prayers" and one track,
     * morning.mp3 titled "Morning". The tests then check these values after loading.
     */
    private static void write(String name, long timestamp) throws Exception {
        Files.write(new File(ServiceHost.app().getFilesDir(), name).toPath(),
                ("timestamp=" + timestamp + "\nid=daily\ntitle=Daily prayers\n"
                        + "track.0.file=morning.mp3\ntrack.0.title=Morning\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A null name is stored as a null extra rather than left out; the load test expects that to
     * end in ERROR_LOADING.
     */
    private static Intent load(String name) {
        Intent intent = ServiceHost.intent(MANAGER, ACTION_LOAD);
        intent.putExtra(PARAM_FILENAME, name);
        return intent;
    }

    /**
     * Asks the manager to add tracks from four string-array resources to the current playlist,
     * then save the result under the given file name.
     */
    private static Intent expand(String name) {
        Intent intent = ServiceHost.intent(MANAGER, ACTION_EXPAND);
        intent.putExtra(PARAM_FILES_RES_ID, R.array.audioplayer_1582019738_5c98a2cd1b_files);
        intent.putExtra(PARAM_TITLES_RES_ID, R.array.audioplayer_1582019738_5c98a2cd1b_titles);
        intent.putExtra(PARAM_DESCRIPTIONS_RES_ID, R.array.audioplayer_1582019738_5c98a2cd1b_descriptions);
        intent.putExtra(PARAM_TRACK_TYPES_RES_ID, R.array.audioplayer_1582019738_5c98a2cd1b_track_types);
        intent.putExtra(PARAM_SAVE_AFTER_EXPANDING, true);
        intent.putExtra(PARAM_FILENAME, name);
        return intent;
    }

    /** Runs the intents and gives the last broadcast heard as "ACTION STATUS", then clears them. */
    private static String run(Intent... intents) throws Exception {
        for (Intent intent : intents) {
            ServiceHost.send(intent);
        }
        ServiceHost.runUntilIdle();
        // If nothing was heard, get(-1) throws, so every call expects at least one broadcast.
        Intent last = ServiceHost.heard.get(ServiceHost.heard.size() - 1);
        ServiceHost.heard.clear();
        // The action is cut after its last dot. For example, "...broadcast.PLAYLIST_NOT_LOADED"
        // with status STALE gives "PLAYLIST_NOT_LOADED STALE", and a broadcast without a status
        // extra gives "PLAYLIST_SAVED null".
        return last.getAction().substring(last.getAction().lastIndexOf('.') + 1) + " " + last.getStringExtra(PARAM_STATUS);
    }

    @Test
    public void loadGivesFreshPlaylistsAndReportsStaleMissingAndUnnamedFiles() throws Exception {
        write("fresh.playlist", System.currentTimeMillis());
        // 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, so this file claims to be two days old. The
        // load below expects it to be reported STALE.
        write("stale.playlist", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);

        // The load is sent and run by hand rather than through run(), because the loaded
        // broadcast's extras are checked, not only its action and status.
        ServiceHost.send(load("fresh.playlist"));
        ServiceHost.runUntilIdle();
        Intent loaded = ServiceHost.heard.get(0);
        assertEquals(BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("daily", loaded.getStringExtra(PARAM_PLAYLIST_ID));
        assertEquals("fresh.playlist", loaded.getStringExtra(PARAM_FILENAME));
        assertEquals(PlaylistStatus.FRESH, getStatus(activity));
        assertFalse(isLoading(activity));
        assertEquals("Daily prayers", getCurrentPlaylist().title);
        assertEquals("Morning", getCurrentPlaylist().tracks.get(0).title);
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        ServiceHost.heard.clear();

        assertEquals("PLAYLIST_NOT_LOADED STALE", run(load("stale.playlist")));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(load("missing.playlist")));
        assertEquals("ERROR ERROR_LOADING", run(load(null)));
        // A failed load leaves its error as the manager's status.
        assertEquals(PlaylistStatus.ERROR_LOADING, getStatus(activity));
    }

    @Test
    public void expandAddsTheArrayTracksAndSavesThem() throws Exception {
        // setUp cleared the current playlist, so there is nothing to expand and the manager
        // reports ERROR_EXPANDING.
        assertEquals("ERROR ERROR_EXPANDING", run(expand("expanded.playlist")));

        write("base.playlist", System.currentTimeMillis());
        run(load("base.playlist"));
        // With saving requested, the last broadcast heard is the save, and its status extra is
        // absent.
        assertEquals("PLAYLIST_SAVED null", run(expand("expanded.playlist")));
        assertEquals(PlaylistStatus.SAVED, getStatus(activity));
        assertFalse(isExpanding(activity) || isSaving(activity));
        Playlist expanded = getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);

        // Clearing the playlist makes the load below read the expanded playlist back from its
        // file, not from memory.
        setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED null", run(load("expanded.playlist")));
        String[] titles = activity.getResources().getStringArray(R.array.audioplayer_1582019738_5c98a2cd1b_titles);
        String[] types = activity.getResources().getStringArray(R.array.audioplayer_1582019738_5c98a2cd1b_track_types);
        // The reloaded playlist has exactly one track per array entry, in array order. Each track
        // has its title and type from the arrays and the same file as the in-memory expanded
        // playlist, while the title from the base file is kept.
        assertEquals(titles.length, getCurrentPlaylist().tracks.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], getCurrentPlaylist().tracks.get(i).title);
            assertEquals(types[i], getCurrentPlaylist().tracks.get(i).trackType);
            assertEquals(expanded.tracks.get(i).file, getCurrentPlaylist().tracks.get(i).file);
        }
        assertEquals("Daily prayers", getCurrentPlaylist().title);
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndRefusesAnEmptyName() throws Exception {
        write("base.playlist", System.currentTimeMillis());
        run(load("base.playlist"));
        Intent save = ServiceHost.intent(MANAGER, ACTION_SAVE);
        save.putExtra(PARAM_FILENAME, "copy.playlist");
        assertEquals("PLAYLIST_SAVED null", run(save));
        assertEquals("PLAYLIST_LOADED null", run(load("copy.playlist")));
        assertEquals("morning.mp3", getCurrentPlaylist().tracks.get(0).file);

        // Reusing the intent replaces the file-name extra, so this save asks for an empty name and
        // must fail with ERROR_SAVING.
        save.putExtra(PARAM_FILENAME, "");
        assertEquals("ERROR ERROR_SAVING", run(save));
        assertEquals(PlaylistStatus.ERROR_SAVING, getStatus(activity));
    }

    @Test
    public void cancelEndsAWaitingLoad() throws Exception {
        write("base.playlist", System.currentTimeMillis());
        // Creating the manager first gives access to its IntentService worker looper, held in the
        // private mServiceLooper field, before any intent is sent.
        Looper worker = ReflectionHelpers.getField(ServiceHost.create(MANAGER), "mServiceLooper");
        // While the worker is paused, both the load and the cancel are delivered before the load
        // is handled.
        shadowOf(worker).pause();
        ServiceHost.send(load("base.playlist"));
        ServiceHost.send(ServiceHost.intent(MANAGER, ACTION_CANCEL));
        shadowOf(worker).unPause();

        // run() with no intents only drives the services to idle and reports the last broadcast.
        // The load must end as CANCELLED_LOADING with no playlist set.
        assertEquals("ERROR CANCELLED_LOADING", run());
        assertNull(getCurrentPlaylist());
    }
}
