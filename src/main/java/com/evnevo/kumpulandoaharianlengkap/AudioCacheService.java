/*
 * Runs an Android service that owns the active audio cache map, currentCache, which is also
 * registered by name in a static registry, and coordinates the helper services FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Requests arrive either as start-command
 * actions or through the AudioCacheApi methods. For each one the service starts a helper, then
 * reacts to that helper's local broadcasts in four inner receivers: it updates item flags and
 * statuses in currentCache and republishes the outcome as AudioCache broadcasts. Shared fields
 * keep this in order: loadingFile and savingFile drop a repeated load or save that is already
 * running, the two timestamps decide whether a save is due, and activeDownloads with
 * pendingDownloads keep the foreground notification up while downloads run. Android calls
 * onCreate, which registers the receivers, before the first command; onDestroy unregisters them,
 * saves pending changes and detaches the cache.
 */
package com.evnevo.kumpulandoaharianlengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each AudioCacheApi method here delegates to currentCache and returns an empty or false default
 * when it is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file whose load is in flight, or "" when none. loadFile skips a second
     * request for the same name, and loader replies are matched against it.
     */
    private String loadingFile;
    /**
     * Name of the cache file whose save is in flight, or "" when none. startSave refuses the same
     * name while it is set, and saver replies are matched against it.
     */
    private String savingFile;
    /**
     * hasChanged compares these two stamps. Status changes, merges and loads set lastChangeTime,
     * and a SAVED reply sets lastCacheTime; for example, a change at 1000 after a save at 900
     * means a save is due.
     */
    private long lastChangeTime, lastCacheTime;
    /**
     * Count of downloads holding the foreground notification. It goes up once per showForeground
     * call and down once per final DOWNLOADED, CANCELLED or ERROR for a pending item.
     * At zero the cache is saved and the foreground notification is removed.
     */
    private int activeDownloads;

    /**
     * Taken in onCreate; used to post progress updates under the same id as the foreground
     * notification, so they replace its content.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so progress updates edit one notification instead of creating new
     * ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each receiver field stays null until onCreate registers it. The null checks there prevent a
     * second registration, and onDestroy unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Cache maps per file and the pending URLs to download.
    private static Map<String,AudioCacheMap> audioCacheMaps;
    /**
     * Created on the first addPending and set back to null when it becomes empty, so isPending has
     * to test for null before calling contains.
     */
    private Set<String> pendingDownloads;

    /**
     * Assigned in onCreate; every broadcast this service sends or receives goes through this
     * in-process manager.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Given to every map this service creates or adopts. It turns the result of a deletion carried
     * out by the map into a DELETED broadcast on success, or an ERROR broadcast with a message
     * that includes the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String path,boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri,path);
            } else {
                broadcastErrorMessage(fromUri,getString(R.string.unable_to_delete_file,path));
            }
        }
    };

    /**
     * This initial map is built before onCreate runs, so statusListener is not attached yet;
     * onCreate attaches it, and replaces the map if it is null or the shared EMPTY_MAP.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Optional extra callback; statusListener forwards each status change to it when it is not
     * null.
     */
    private StatusListener listener;

    /**
     * Registry key of the active cache, and the AUDIO_CACHE_FILENAME tag given to every download,
     * so that replies can be matched to it; "" means no file has been selected.
     */
    String currentFile = "";
    /**
     * A file to load once the running save ends. Each saver reply starts it, and loadFile or a
     * LOADED reply for that name clear it.
     */
    private String queuedFile = "";

    /**
     * Every call raises the counter by one. It must be paired with a URL that ends up in
     * pendingDownloads, because only releasePending lowers the count, and only for a pending URL.
     */
    private void showForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Writes boolean "notfound_<filename>" = true into the private "AudioCacheService"
     * preferences. Null or empty names are ignored, and apply() stores the value asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Starts a save of currentCache under currentFile only when a change is newer than the last
     * save; startSave also drops it if currentFile is empty or already being saved.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSave(currentFile, currentCache);
        }
    }

    /**
     * Reply to a download request whose file is already on disk. No download starts, so the
     * download counter is left unchanged.
     */
    private void broadcastAlreadyInCache(final String fromUri,final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evnevo.kumpulandoaharianlengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The channel id "audio_cache" matches the channel onCreate creates on API 26 and above. The
     * notification is ongoing, alerts only once and hides its time, so repeated progress updates
     * stay quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Because this is a set, adding a URL twice keeps one entry. Callers pair the first add with
     * showForeground, so each URL is counted once.
     */
    private void addPending(final String fromUrl) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUrl);
    }

    /**
     * Ends a counted download: the URL leaves the pending set and the counter drops. Clamped at
     * zero so an extra terminal broadcast cannot drive the count negative; at zero the cache is
     * saved and the foreground notification removed. A URL that is not pending changes nothing.
     */
    private void releasePending(final String fromUrl) {
        if (isPending(fromUrl)) {
            pendingDownloads.remove(fromUrl);
            // Dropping the empty set lets isPending's null test cover both a set never created and
            // one that has been emptied.
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            --activeDownloads;
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                // Passing true also removes the notification, so the last progress bar does not
                // linger.
                stopForeground(true);
            }
        }
    }

    /**
     * Android creates services through this public no-argument constructor; all setup happens in
     * onCreate.
     */
    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that holds this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On API 26 and above a notification needs an existing channel. This one is low
        // importance, hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Makes sure the service starts with a map of its own rather than null or the shared
        // EMPTY_MAP sentinel.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY_MAP)) {
            currentCache = new AudioCacheMap(defaultCacheSize(),deleteListener);
        }

        // Attached here because field initializers run in textual order: statusListener is
        // declared after currentCache, so it was still null when the initial map was built.
        currentCache.statusListener = statusListener;

        // Receives all five FileDownloader events. An intent matches only if the filter holds
        // every category the intent carries, so CATEGORY_DEFAULT is listed as well.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnevo.kumpulandoaharianlengkap.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evnevo.kumpulandoaharianlengkap.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evnevo.kumpulandoaharianlengkap.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.evnevo.kumpulandoaharianlengkap.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evnevo.kumpulandoaharianlengkap.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            localBroadcastManager.registerReceiver(downloaderReceiver,filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnevo.kumpulandoaharianlengkap.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evnevo.kumpulandoaharianlengkap.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evnevo.kumpulandoaharianlengkap.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            localBroadcastManager.registerReceiver(saverReceiver,filter);
            // Registration starts with no save in flight, so no stale name can block startSave.
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evnevo.kumpulandoaharianlengkap.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evnevo.kumpulandoaharianlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.evnevo.kumpulandoaharianlengkap.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evnevo.kumpulandoaharianlengkap.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            localBroadcastManager.registerReceiver(loaderReceiver,filter);
            // Likewise, no load counts as in flight, so loadFile will start the next requested
            // load.
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            // Replies from AudioCacheUpdater for downloads that finished while tagged with a cache
            // file other than the current one.
            IntentFilter filter = new IntentFilter("com.evnevo.kumpulandoaharianlengkap.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.evnevo.kumpulandoaharianlengkap.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.evnevo.kumpulandoaharianlengkap.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            localBroadcastManager.registerReceiver(updaterReceiver,filter);
        }
    }

    @Override
    public int onStartCommand(final Intent intent,final int flags,final int startId) {
        // Exactly one branch handles each known action; an unknown action falls through to the
        // return with no effect.
        final String action = intent.getAction();
        if (action.equals("com.evnevo.kumpulandoaharianlengkap.AudioCache.action.START")) {
            String file = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.FILENAME");
            // A missing or empty name leaves the active cache as it is.
            if ((file != null) && (file.length() > 0)) {
                switchCache(file, false);
            }
        }
        else if (action.equals("com.evnevo.kumpulandoaharianlengkap.AudioCache.action.SAVE_CACHE")) {
            // Without a FILENAME extra the current file is saved. For example, an empty extra with
            // currentFile "a" saves "a".
            String file = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.FILENAME");
            if (((file == null) || (file.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                file = currentFile;
            }

            // With ONLY_IF_CHANGED false the save always runs. With it true and lastChangeTime 500
            // not above lastCacheTime 700, the save is skipped.
            if ((!intent.getBooleanExtra("com.evnevo.kumpulandoaharianlengkap.extra.ONLY_IF_CHANGED",false)) ||
                    hasChanged())
            {
                saveCache(file);
            }
        }
        else if (action.equals("com.evnevo.kumpulandoaharianlengkap.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.FILENAME");
            // Same fallback as saving; if both names are empty, loadFile ignores the request.
            if (((file == null) || (file.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                file = currentFile;
            }

            loadFile(file);
        }
        else if (action.equals("com.evnevo.kumpulandoaharianlengkap.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.evnevo.kumpulandoaharianlengkap.AudioCache.action.DOWNLOAD")) {
            // The AUTOPLAY_INTENT extra may be absent, in which case download receives null and
            // attaches no intent.
            final String url = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.evnevo.kumpulandoaharianlengkap.extra.OVERWRITE",false);
            final boolean autoPlay = intent.getBooleanExtra("com.evnevo.kumpulandoaharianlengkap.extra.AUTOPLAY",false);
            final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.evnevo.kumpulandoaharianlengkap.extra.AUTOPLAY_INTENT");
            download(url,overwrite,autoPlay,autoPlayIntent);
        }
        else if (action.equals("com.evnevo.kumpulandoaharianlengkap.AudioCache.action.DELETE")) {
            // The item is found by its source URI in the active cache only.
            deleteCachedFile(intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.FROM_URI"));
        }

        // START_NOT_STICKY: if Android kills the process, it does not recreate the service just to
        // redeliver a null intent.
        return Service.START_NOT_STICKY;
    }

    // Cache map registry.

    public static void putCacheMap(final String file, final AudioCacheMap map) {
        // ConcurrentHashMap accepts no null keys or values, so a null map removes the entry
        // instead, and a null or empty name is ignored. The registry is created lazily and is
        // static, so it is shared across service instances.
        if ((file != null) && (file.length() > 0)) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (map != null) {
                audioCacheMaps.put(file, map);
            } else {
                audioCacheMaps.remove(file);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unregistered name, or when nothing has been
     * registered yet.
     */
    public static AudioCacheMap getCacheMap(final String file) {
        AudioCacheMap map = null;
        if ((file != null) && (file.length() > 0) && (audioCacheMaps != null)) {
            map = audioCacheMaps.get(file);
        }
        return map;
    }

    /**
     * Handles FileDownloader events that belong to the active cache: the broadcast's
     * AUDIO_CACHE_FILENAME equals currentFile, or currentCache already holds the URL. PROGRESS is
     * ignored for other downloads. A DOWNLOADED event tagged with another cache file is also
     * passed to AudioCacheUpdater, even if the URL is held here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String broadcastFile = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.AUDIO_CACHE_FILENAME");
            // A missing tag counts as not current, so such events depend only on whether
            // currentCache holds the URL.
            final boolean isCurrent = (broadcastFile != null) && broadcastFile.equals(currentFile);
            if ("com.evnevo.kumpulandoaharianlengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Anything else is ignored here; another cache file's download is tracked by
                    // AudioCacheUpdater.
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.TO_PATH");
                        // Update status
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // An item downloading for the active map is tracked here even if
                        // download() was not called on this instance. It is counted when first
                        // tracked, so its end balances the counter.
                        if (!isPending(fromUri)) {
                            showForeground(getNotificationBuilder().build());
                        }
                        addPending(fromUri);
                        // Republished as AudioCache DOWNLOADING, with the same URI and path, for
                        // local listeners.
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.evnevo.kumpulandoaharianlengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.TO_PATH");
                        // The item is flagged as cached before its status becomes DOWNLOADED, so a
                        // listener reacting to the status change already sees the flag.
                        currentCache.setItemFlag(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // A download for another cache file is announced, and autoplayed, by the
                        // reply of AudioCacheUpdater below, so only a current one is here.
                        final boolean autoPlay = intent.getBooleanExtra("com.evnevo.kumpulandoaharianlengkap.extra.AUTOPLAY", false);
                        if (autoPlay && isCurrent) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.evnevo.kumpulandoaharianlengkap.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    // send throws CanceledException if the PendingIntent was
                                    // cancelled; the exception is swallowed so that the broadcast
                                    // and release below still run.
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        if (isCurrent) {
                            broadcastDownloaded(fromUri, toPath);
                        }
                        // The counter may only drop when this download was counted.
                        releasePending(fromUri);
                    }

                    // This also runs when currentCache holds the URL under another tag. The item
                    // is then marked in both caches, and the updater's later SAVED reply finds the
                    // URL already released, so the counter drops only once.
                    if (!isCurrent) {
                        final String toPath = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.TO_PATH");
                        // Let AudioCacheUpdater mark the item as downloaded in the audio cache named by the broadcast.
                        if ((broadcastFile != null) && (broadcastFile.length() > 0) &&
                                (fromUri != null) && (fromUri.length() > 0) &&
                                (toPath != null) && (toPath.length() > 0)) {
                            final Intent audioUpdateIntent = new Intent("com.evnevo.kumpulandoaharianlengkap.AudioCacheUpdater.action.SET_DOWNLOADED",null,
                                    getApplicationContext(),AudioCacheUpdater.class);
                            // Every downloader extra, the autoplay ones included, travels with the
                            // request; the three keys set after it then name the target cache, the
                            // item key and the file path.
                            audioUpdateIntent.putExtras(intent.getExtras());
                            audioUpdateIntent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.AUDIO_CACHE_FILENAME",broadcastFile);
                            audioUpdateIntent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.KEY",fromUri);
                            audioUpdateIntent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.PATH",toPath);

                            // Started as a foreground service so it may be started from the
                            // background on API 26 and above.
                            ContextCompat.startForegroundService(AudioCacheService.this, audioUpdateIntent);
                        }
                    }
                }
            }

            if ("com.evnevo.kumpulandoaharianlengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Only update current audio cache progress.
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        final long progress = intent.getLongExtra("com.evnevo.kumpulandoaharianlengkap.extra.PROGRESS_BYTES", 0L);
                        final long total = intent.getLongExtra("com.evnevo.kumpulandoaharianlengkap.extra.TOTAL_BYTES", 0L);
                        final String toPath = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.TO_PATH");

                        String toFile = "";

                        // Keeps only the file name for the notification text: "/a/b/song.mp3"
                        // gives "song.mp3", "a\b.mp3" gives "b.mp3" because no '/' is found, and a
                        // path with no separator is shown whole.
                        if (toPath != null) {
                            toFile = toPath;
                            int index = toFile.lastIndexOf('/');
                            if (index < 0) {
                                index = toFile.lastIndexOf('\\');
                            }

                            if (index >= 0) {
                                toFile = toPath.substring(index + 1);
                            }
                        }

                        // The byte counts from the long extras are cast to int for the progress
                        // bar; missing extras default to 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(toFile)
                                .setProgress((int) total, (int)progress, false)
                                .build();

                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification's content instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.evnevo.kumpulandoaharianlengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        // The status is set before the release, so if this was the last download,
                        // the save that release starts already includes the CANCELLED status.
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        releasePending(fromUri);
                    }
                }
            }

            if ("com.evnevo.kumpulandoaharianlengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        final String message = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.ERROR_MESSAGE");
                        // The downloader's message goes out in the FILE extra of AudioCache ERROR.
                        // Without a message, broadcastError sends FILE as "".
                        if ((message != null) && (message.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.evnevo.kumpulandoaharianlengkap.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Errors end a download like success and cancellation, so the counter
                        // drops and the notification can go away.
                        releasePending(fromUri);
                    }
                }
            }
        }
    }

    /**
     * Acts only on replies whose FILENAME equals savingFile, so replies from other saves are
     * ignored. All three outcomes clear savingFile and then start any queued load, so a load
     * waiting behind a save always follows it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evnevo.kumpulandoaharianlengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String file = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.FILENAME");
                if ((file != null) && file.equals(savingFile)) {
                    // Stamped when the reply arrives; any change stamped earlier now counts as
                    // saved, and hasChanged stays false until the next change.
                    lastCacheTime = System.currentTimeMillis();
                    broadcastSaved(file);
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        // loadFile clears queuedFile itself when the names match, so clearing it
                        // again here only repeats that.
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if ("com.evnevo.kumpulandoaharianlengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.FILENAME");
                if ((file != null) && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            if ("com.evnevo.kumpulandoaharianlengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.FILENAME");
                if ((file != null) && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if ((queuedFile != null) && (queuedFile.length() > 0)) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED has two modes. With MERGE_AND_DELETE, the named cache file is absorbed into the
     * active cache and then removed. Without it, only a load of currentFile is acted on, and the
     * loaded map becomes active.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evnevo.kumpulandoaharianlengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.FILENAME");
                if ((file != null) && (file.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.evnevo.kumpulandoaharianlengkap.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A merge request for the current file itself gets null here, so nothing
                        // is merged, and so does a name that has no registered map.
                        final AudioCacheMap cache = (!file.equals(currentFile)) ? getCacheMap(file) : null;
                        if (cache != null) {
                            // The adopted map reports deletions and status changes through this
                            // service like any other active map.
                            cache.deleteListener = deleteListener;
                            cache.statusListener = statusListener;
                            if ((cache != currentCache) && (currentCache != null)) {
                                // Merge from the active cache.
                                cache.transferFrom(currentCache);
                            }
                            currentCache = cache;
                            // The merged map now stands under currentFile's key, replacing the old
                            // active map in the registry; its own name is dropped from the
                            // registry further down.
                            putCacheMap(currentFile,currentCache);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where the stored copy of the merged cache is kept.
                            File newCacheFile = getFileStreamPath(file);

                            final String fileName = newCacheFile.getAbsolutePath();
                            if (newCacheFile.exists()) {
                                // Delete the stored file of the merged cache.
                                FileDeleteTask fileDelete = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onFileDeleted(boolean deleted) {
                                    }
                                });
                                fileDelete.execute(fileName);
                            }
                            // Records the absorbed name under "notfound_" in preferences, as
                            // FILE_NOT_FOUND does in merge mode.
                            markNotFound(AudioCacheService.this,file);
                            // Remove the merged cache's registry entry.
                            if ((file.length() > 0) && (audioCacheMaps != null)) {
                                audioCacheMaps.remove(file);
                            }
                            // Stamping a change makes the next saveIfChanged write the merged
                            // content under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else if (file.equals(currentFile)) {
                        // fromLoader is true, so the map registered under this name absorbs the
                        // interim active map's items when the two differ.
                        switchCache(file,true);
                        if (file.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFile = "";
                    }
                }
            }
            if ("com.evnevo.kumpulandoaharianlengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.FILENAME");
                // A cancel for a file other than the one loading is ignored and leaves loadingFile
                // untouched.
                if ((file != null) && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }
            if ("com.evnevo.kumpulandoaharianlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String file = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.evnevo.kumpulandoaharianlengkap.extra.MERGE_AND_DELETE",false);
                // In merge mode a missing file only gets marked and no error is broadcast;
                // otherwise only the current load reports an error.
                if (mergeAndDelete) {
                    // Mark this filename as not found.
                    markNotFound(AudioCacheService.this,file);
                } else {
                    if ((file != null) && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            if ("com.evnevo.kumpulandoaharianlengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.evnevo.kumpulandoaharianlengkap.extra.MERGE_AND_DELETE",false);
                // Errors of a merge load are dropped without any broadcast; only the current load
                // reports one.
                if (!mergeAndDelete) {
                    if ((file != null) && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies for downloads finished under another cache file. SAVED runs autoplay when
     * requested and broadcasts DOWNLOADED. All three outcomes release the KEY, which does nothing
     * if that URL was never pending or was already released.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evnevo.kumpulandoaharianlengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // Broadcast that the file has been downloaded.
                    final String path = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.PATH");
                    final boolean autoPlay = intent.getBooleanExtra("com.evnevo.kumpulandoaharianlengkap.extra.AUTOPLAY",false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.evnevo.kumpulandoaharianlengkap.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The KEY and PATH extras the downloader receiver set on the update request
                    // come back as the URI and path of the AUDIO_CACHE DOWNLOADED broadcast.
                    broadcastDownloaded(key,path);
                    releasePending(key);
                }
            }

            if ("com.evnevo.kumpulandoaharianlengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    releasePending(key);
                }
            }

            if ("com.evnevo.kumpulandoaharianlengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.evnevo.kumpulandoaharianlengkap.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    releasePending(key);
                }
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before currentCache is cleared, so none of them runs
        // against the detached cache.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here lets the saveIfChanged below start a save of currentFile
            // even if one was still in flight.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Listeners are detached because the map stays reachable through the static registry after
        // this service is gone.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // With currentCache null, the AudioCacheApi delegates return their defaults instead of
        // touching a map.
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Saves regardless of change stamps and also registers currentCache under the given name; an
     * empty name or a save of the same name already running drops the request.
     */
    void saveCache(final String file) {
        startSave(file,currentCache);
    }

    /**
     * This and the next two delegates do nothing when no cache is active.
     */
    @Override
    public void updateItem(String sourceFile, int cacheType) {
        if (currentCache != null) currentCache.updateItem(sourceFile,cacheType);
    }

    @Override
    public void updateItemStatus(String sourceFile, int cacheType, CacheItem.CacheStatus status) {
        if (currentCache != null) currentCache.updateItemStatus(sourceFile,cacheType,status);
    }

    @Override
    public void setStatus(String sourceFile, CacheItem.CacheStatus status) {
        if (currentCache != null) currentCache.setStatus(sourceFile,status);
    }

    /**
     * Returns true when the URL is already pending, when it is cached and its file exists (sending
     * ALREADY_IN_CACHE), or when a download was started. Returns false for a null or empty URL, a
     * missing cache, or no connectivity. overwrite only skips the cache check.
     */
    @Override
    public boolean download(String sourceFile, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(sourceFile)) {
            // This file is already pending download, so return true.
            return true;
        }

        // Check whether cached or downloading.
        if ((currentCache != null) &&
            (sourceFile != null) && (sourceFile.length() > 0)) {

            if (!overwrite && currentCache.isCached(sourceFile)) {
                String cachedFile = currentCache.getItemPath(sourceFile);

                // An item marked as cached whose file has gone from disk falls through and is
                // downloaded again.
                if (new File(cachedFile).exists()) {
                    currentCache.setStatus(sourceFile, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(sourceFile, cachedFile);
                    return true;
                }
            }

            if (ConnectivityCheck.isAvailable()) {
                // Show progess notification. It is posted only for a download that is started,
                // whose terminal broadcast lowers the counter again.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Counted here and added to the pending set below in the same call, so the later
                // DOWNLOADING event finds the URL pending and does not count it a second time.
                showForeground(notification);

                // Queued until the downloader reports that it is downloading.
                currentCache.setStatus(sourceFile,CacheItem.CacheStatus.QUEUED);

                // Creates the cache directory and any missing parents before the target path is
                // handed out.
                final File dirFile = new File(currentCache.getDirectory());
                dirFile.mkdirs();
                final String toPath = currentCache.generatePath(sourceFile);

                // The generated path is stored on the item first, and then read back into the
                // intent, so the item and the request name the same file.
                currentCache.setItemPath(sourceFile, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.FROM_URI", sourceFile);
                intent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.TO_PATH", currentCache.getItemPath(sourceFile));
                intent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.AUTOPLAY", autoPlay);
                // Tags the download with the cache active now. If currentFile changes before it
                // ends, the reply no longer counts as current and goes the AudioCacheUpdater
                // route.
                intent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.TIMESTAMP",System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.AUTOPLAY_INTENT",autoPlayIntent);
                }
                intent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.OVERWRITE",false);
                // Don't want to download HTML.
                ArrayList<String> mimeTypes = new ArrayList<String>();
                // Responses of type text/html are listed as unacceptable to the downloader.
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.evnevo.kumpulandoaharianlengkap.extra.UNACCEPTABLE_MIME_TYPES",mimeTypes);

                // Started as a plain service, while this service already holds the foreground
                // notification for it.
                startService(intent);

                addPending(sourceFile);

                return true;
            }
        }
        return false;
    }

    /**
     * "" when no cache is active.
     */
    public String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    @Override
    public boolean requestDownload(String sourceFile) {
        // A request with no overwrite, no autoplay and no autoplay intent.
        return download(sourceFile,false,false,null);
    }

    @Override
    public boolean deleteCachedFile(final String file) {
        boolean deleted = false;

        if (currentCache != null) {
            if ((file != null) && (file.length() > 0)) {
                if (currentCache.isCached(file)) {
                    final String path = currentCache.getItemPath(file);
                    if ((path != null) && (path.length() > 0)) {
                        File fileCheck = new File(path);
                        if (fileCheck.exists()) {
                            FileDeleteTask fileDelete = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onFileDeleted(boolean deleted) {
                                    if (deleted) {
                                        currentCache.setItemFlag(file,false);
                                        currentCache.setStatus(file, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(file,path);
                                    } else {
                                        broadcastErrorMessage(file,getString(R.string.unable_to_delete_file,path));
                                    }
                                }
                            });

                            fileDelete.execute(path);
                        } else {
                            // The flag is cleared because there is nothing left on disk to delete.
                            currentCache.setItemFlag(file, false);
                            currentCache.setStatus(file, CacheItem.CacheStatus.READY);
                        }
                    }
                    deleted = true;
                }
            }
        }

        return deleted;
    }

    @Override
    public CacheItem getItem(String sourceFile) {
        if (currentCache != null) {
            return currentCache.getItem(sourceFile);
        }
        // With no active cache an empty item is returned rather than null.
        return CacheItem.empty();
    }

    @Override
    public boolean hasItem(String sourceFile) {
        if (currentCache != null) {
            return currentCache.hasItem(sourceFile);
        }
        return false;
    }

    @Override
    public boolean isItemCached(String sourceFile) {
        if (currentCache != null) {
            return currentCache.isCached(sourceFile);
        }
        return false;
    }

    @Override
    public String getItemPath(String sourceFile) {
        if (currentCache != null) {
            return currentCache.getItemPath(sourceFile);
        }
        return "";
    }

    @Override
    public String getItemFileName(String sourceFile) {
        if (currentCache != null) {
            return currentCache.getItemFileName(sourceFile);
        }
        return "";
    }

    @Override
    public void setItemFlag(String sourceFile, boolean flag) {
        if (currentCache != null) {
            currentCache.setItemFlag(sourceFile,flag);
        }
    }

    /**
     * If the name has no registered map, an empty one becomes active and is registered at once,
     * and a load is requested; for example, START "a" leaves loadingFile "a" and currentFile "a".
     * Otherwise the registered map is adopted. When a loader reply brings in a different map, the
     * interim map's items are first transferred into it.
     */
    void switchCache(final String file,boolean fromLoader) {
        AudioCacheMap cacheMap = getCacheMap(file);

        if (cacheMap == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(),deleteListener);
            currentCache.statusListener = statusListener;
            putCacheMap(file, currentCache);
            loadFile(file);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;

            if (fromLoader && (currentCache != null) && (cacheMap != currentCache)) {
                // Merge from the active cache.
                cacheMap.transferFrom(currentCache);
            }

            currentCache = cacheMap;
        }
        // Set last, so the name only changes once the matching map is active.
        currentFile = file;
    }

    /**
     * Skips a load of the name already loading. The loader is started as a plain service, and a
     * matching queued load is cleared because it is now running.
     */
    void loadFile(final String file) {
        if ((file != null) && (file.length() > 0)) {
            if (!file.equals(loadingFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.FILENAME", file);
                loadingFile = file;
                startService(loadIntent);
                if (file.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * The intent carries only the name, and the map is registered under that name just before the
     * saver starts. A null or empty name, a null map, or a save of the same name in flight drops
     * the request.
     */
    private void startSave(final String file,AudioCacheMap cache) {
        if ((file != null) && (file.length() > 0) && (cache != null) && !file.equals(savingFile)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(file, cache);
            saveIntent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.FILENAME", file);
            savingFile = file;
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Every status change in an attached map stamps lastChangeTime, which makes the next
     * saveIfChanged save, and broadcasts STATUS_CHANGE with the status enum's name before calling
     * the optional listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(final String file,CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.evnevo.kumpulandoaharianlengkap.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.STATUS",status.name());
            intent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.FILE",file);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(file,status);
            }
        }
    };

    // Convenience methods for broadcasting error, cancel, etc.
    void broadcastLoaded(String file) {
        // These senders all go through the local manager with CATEGORY_DEFAULT, so only receivers
        // in this process whose filters include that category get them.
        Intent intent = new Intent();
        intent.setAction("com.evnevo.kumpulandoaharianlengkap.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.FILENAME",file);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("com.evnevo.kumpulandoaharianlengkap.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.FILENAME",file);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.evnevo.kumpulandoaharianlengkap.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.FILENAME",file);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(final String fromUri,final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evnevo.kumpulandoaharianlengkap.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.FROM_URI",fromUri);
        intent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.TO_PATH",toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(final String fromUri,final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evnevo.kumpulandoaharianlengkap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.FROM_URI",fromUri);
        intent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.TO_PATH",toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(final String fromUri,final String path) {
        Intent intent = new Intent();
        intent.setAction("com.evnevo.kumpulandoaharianlengkap.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.FROM_URI",fromUri);
        intent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.TO_PATH",path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares its action with broadcastErrorMessage but carries no ERROR_MESSAGE and an empty FILE
     * extra.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.evnevo.kumpulandoaharianlengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.FILE","");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the item's URI and a readable message, unlike broadcastError.
     */
    void broadcastErrorMessage(String file,String message) {
        Intent intent = new Intent();
        intent.setAction("com.evnevo.kumpulandoaharianlengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.ERROR_MESSAGE",message);
        intent.putExtra("com.evnevo.kumpulandoaharianlengkap.extra.FILE",file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Strictly greater: equal stamps count as saved, and a new instance, with both stamps at 0,
     * reports no change until something happens.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastCacheTime;
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    boolean isPending(final String fromUri) {
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }
}
