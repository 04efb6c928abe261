/*
 * Holds a playlist's metadata and ordered tracks, and two ways of producing one. PlaylistFile
 * loads or saves it as a Java properties file in the app's private storage; PlaylistExpander
 * builds it from parallel arrays. Each has a volatile state that another thread can set to
 * CANCELLED to stop it early. The Playlist(PlaylistFile, Context) constructor copies a loaded
 * playlist out of its file object.
 */
package com.evnevo.kumpulandoaharianlengkap;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist of the audio player: what it is and its tracks.
 */
public class Playlist {
    public String id = "";
    public String title = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    public String genre = "";
    /**
     * Filled in place by loading, expanding and copying. Copies get their own list but share the
     * immutable Track objects.
     */
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Only the nested loader and expander create blank playlists, which they then fill.
     */
    private Playlist() {
    }

    /**
     * Makes a playlist of a loaded file.
     */
    public Playlist(PlaylistFile file, Context context) {
        // The file must already hold a playlist, from a finished load or the
        // PlaylistFile(Playlist) constructor; otherwise the field is null here.
        Playlist other = file.playlist;
        id = other.id;
        title = other.title;
        description = other.description;
        artist = other.artist;
        album = other.album;
        genre = other.genre;
        tracks.addAll(other.tracks);
    }

    /**
     * A playlist in the app's private files, as Java properties: timestamp (ms), id, title,
     * description, artist, album and genre, and for track N, track.N.file, track.N.title,
     * track.N.description and track.N.type.
     */
    public static class PlaylistFile {
        public enum FileState {
            PENDING, RUNNING, INTERRUPTED, CANCELLED, FINISHED
        }

        /**
         * Volatile so that a CANCELLED set by another thread is seen by the track loop in load.
         */
        public volatile FileState state = FileState.PENDING;
        /**
         * When the loaded file was saved, in milliseconds.
         */
        public long timestamp;
        /**
         * Null until a load finishes or the PlaylistFile(Playlist) constructor sets it. save and
         * the Playlist copy constructor both read it.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Stops early, with the playlist unread, when the state is set to CANCELLED or the thread
         * is interrupted.
         */
        public void load(Context context, String name) throws IOException {
            // A file cancelled before loading starts stays CANCELLED. RUNNING is set only after
            // this check, so a cancel that comes later is still caught in the track loop.
            if (isCancelled()) {
                return;
            }
            state = FileState.RUNNING;
            Properties properties = new Properties();
            try (InputStream in = context.openFileInput(name)) {
                // A missing file throws FileNotFoundException from openFileInput, and the state
                // stays RUNNING.
                properties.load(in);
            }
            Playlist loaded = new Playlist();
            try {
                // A missing timestamp reads as 0. A value that isn't a number is rethrown as an
                // IOException naming the file.
                timestamp = Long.parseLong(properties.getProperty("timestamp", "0"));
            } catch (NumberFormatException e) {
                throw new IOException("Bad timestamp in playlist " + name, e);
            }
            loaded.id = properties.getProperty("id", "");
            loaded.title = properties.getProperty("title", "");
            loaded.description = properties.getProperty("description", "");
            loaded.artist = properties.getProperty("artist", "");
            loaded.album = properties.getProperty("album", "");
            loaded.genre = properties.getProperty("genre", "");
            // Tracks are read from index 0 up to the first missing track.N.file key, so a gap ends
            // the list: with only track.0 and track.2 present, one track is loaded.
            for (int i = 0; properties.containsKey("track." + i + ".file"); i++) {
                // These returns skip the assignment below, so a stopped load leaves any earlier
                // playlist in place. isInterrupted leaves the thread's interrupt flag set.
                if (isCancelled()) {
                    return;
                }
                if (Thread.currentThread().isInterrupted()) {
                    state = FileState.INTERRUPTED;
                    return;
                }
                String prefix = "track." + i + ".";
                loaded.tracks.add(new Track(properties.getProperty(prefix + "file"),
                        properties.getProperty(prefix + "title", ""),
                        properties.getProperty(prefix + "description", ""),
                        properties.getProperty(prefix + "type", "")));
            }
            // Assigned only once every track is read, so the field never points at a half-built
            // list from this load.
            playlist = loaded;
            state = FileState.FINISHED;
        }

        public void save(Context context, String name) throws IOException {
            // Unlike load, save ignores CANCELLED and overwrites the state. It needs playlist set.
            state = FileState.RUNNING;
            Properties properties = new Properties();
            // Stores the time of saving, which load reads back into timestamp. Properties rejects
            // null values, so no metadata or track field may be null.
            properties.setProperty("timestamp", Long.toString(System.currentTimeMillis()));
            properties.setProperty("id", playlist.id);
            properties.setProperty("title", playlist.title);
            properties.setProperty("description", playlist.description);
            properties.setProperty("artist", playlist.artist);
            properties.setProperty("album", playlist.album);
            properties.setProperty("genre", playlist.genre);
            for (int i = 0; i < playlist.tracks.size(); i++) {
                Track track = playlist.tracks.get(i);
                String prefix = "track." + i + ".";
                properties.setProperty(prefix + "file", track.file);
                properties.setProperty(prefix + "title", track.title);
                properties.setProperty(prefix + "description", track.description);
                properties.setProperty(prefix + "type", track.trackType);
            }
            // MODE_PRIVATE replaces the file. If store throws, the state stays RUNNING.
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                properties.store(out, "Playlist " + playlist.id);
            }
            state = FileState.FINISHED;
        }
    }

    /**
     * Builds a playlist of the given id and title with tracks from parallel arrays.
     */
    public static class PlaylistExpander {
        public enum ExpandState {
            PENDING, RUNNING, CANCELLED, FINISHED
        }

        public volatile ExpandState state = ExpandState.PENDING;
        public String description = "";
        public String artist = "";
        public String album = "";
        public String genre = "";
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        /**
         * A null array, or one shorter than files, gives "" at that index, so only files decides
         * how many tracks are added.
         */
        private static String item(String[] values, int index) {
            return ((values != null) && (index < values.length)) ? values[index] : "";
        }

        /**
         * Adds one track per file, taking its title, description and type at the same index.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // RUNNING never overwrites CANCELLED. Because cancel is checked before each track,
            // cancelling partway keeps the tracks added so far.
            if (!isCancelled()) {
                state = ExpandState.RUNNING;
            }
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], item(titles, i), item(descriptions, i),
                        item(trackTypes, i)));
            }
            return this;
        }

        /**
         * Copies the metadata set after construction and returns the same instance on every call,
         * even after a cancel. Only the state tells whether the playlist is complete.
         */
        public Playlist build() {
            playlist.description = description;
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            if (!isCancelled()) {
                state = ExpandState.FINISHED;
            }
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
