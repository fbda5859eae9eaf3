/*
 * Runs as an Android service that owns the currently selected audio cache map and keeps it in step
 * with downloads, saves and loads done by other services. Requests arrive as start-command intents
 * or as direct calls through the bound instance. The service starts a downloader, saver, loader or
 * updater service and then reacts to their local broadcasts in four inner receivers, which update
 * item status and re-broadcast the results. A download counter drives the foreground notification,
 * and reaching zero triggers a save when change and save timestamps show unsaved work. Cache maps
 * are kept by file name in a static map that the other services can look up.
 */
package com.velnovex.LaguBCLTerbaruOffline;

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

public class AudioCacheService extends Service implements CacheApi {
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true tells Android to call onRebind, rather than onBind, when a client binds
        // again after all clients have unbound.
        return true;
    }

    /**
     * Handles downloader events. An event is applied only when it was tagged with the current
     * cache file name, or when the current cache already holds the URI. Other events are ignored,
     * except that a finished download for another cache file is passed on to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Null or missing extra gives false. A download requested while another cache file was
            // selected therefore no longer counts as the current cache's own download.
            boolean currentCacheFile = fileName != null && fileName.equals(currentFileName);

            if ("com.velnovex.LaguBCLTerbaruOffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (currentCacheFile || currentCache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH); // may be null

                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // The URI is marked pending here as well, so a download this service did not
                    // start still closes the counter later when DOWNLOADED, CANCELLED or ERROR
                    // arrives for it.
                    addPendingDownload(fromUri);

                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.velnovex.LaguBCLTerbaruOffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCacheFile || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // Computed before the pending entry is removed a few lines below; after
                        // removal isPendingDownload would return false, and the counter would
                        // never be decremented.
                        boolean counts = currentCacheFile || isPendingDownload(fromUri);

                        currentCache.setCached(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        // The autoplay PendingIntent fires only after the item is flagged as
                        // cached, so whatever it starts finds the file already recorded. An intent
                        // that was cancelled meanwhile is ignored.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // just ignore
                                }
                            }
                        }

                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        // Decrements only for downloads tied to this service, keeping
                        // activeDownloads paired with its increments. Example: current file "a",
                        // event tagged "a", URI not pending → counts is true and finishDownload
                        // runs once.
                        if (counts) {
                            finishDownload();
                        }
                    }

                    // This branch does not depend on the one above. Example: the event is tagged
                    // "b" while "a" is current and the current cache also holds the URI: the
                    // current cache is marked downloaded, and the updater is still told to record
                    // the file in "b".
                    if (currentCacheFile == false) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        notifyUpdater(fileName, fromUri, toPath, intent);
                    }
                }
            }

            if ("com.velnovex.LaguBCLTerbaruOffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (currentCacheFile || currentCache.hasItem(fromUri))) {
                    // Byte counts default to 0 when absent. They are narrowed to int because
                    // NotificationCompat's setProgress takes int maximum and current values.
                    long progress = intent.getLongExtra("com.velnovex.LaguBCLTerbaruOffline.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.velnovex.LaguBCLTerbaruOffline.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Only the last path segment is shown, e.g. "/data/x/song.mp3" becomes
                    // "song.mp3"; a missing path shows an empty text.
                    String name = (toPath != null ? fileNameOf(toPath) : "");
                    Notification notification = getNotificationBuilder().setContentText(name).setProgress((int) total, (int) progress, false).build();

                    // Uses the same id that startForeground used, so the progress replaces the
                    // ongoing foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.velnovex.LaguBCLTerbaruOffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (currentCacheFile || currentCache.hasItem(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                    // The same counted rule as for DOWNLOADED: a cancelled download closes the
                    // counter only when it belongs to the current cache file or was pending.
                    if (currentCacheFile || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            }

            if ("com.velnovex.LaguBCLTerbaruOffline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (currentCacheFile || currentCache.hasItem(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // A non-empty message from the downloader is forwarded in the FILE extra of
                    // the service's error broadcast. Otherwise a generic error goes out whose FILE
                    // extra is empty.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.velnovex.LaguBCLTerbaruOffline.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();    // general error message (just to be safe)
                    }

                    if (currentCacheFile || isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Reacts only to the file whose save this service started. Each of the three outcomes clears
     * savingFileName, so a later save of the same name is accepted again, and then starts any load
     * that was queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velnovex.LaguBCLTerbaruOffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Stamping the save time makes hasUnsavedChanges false until the next status
                    // change or load moves lastChangeTime past it.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        // Still needed after loadCache. If the queued name equals loadingFileName,
                        // loadCache returns without touching queuedFileName, and only this line
                        // clears it.
                        queuedFileName = "";
                    }
                }
            }

            if ("com.velnovex.LaguBCLTerbaruOffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.velnovex.LaguBCLTerbaruOffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader events. Merge-and-delete loads fold another cache file into the current one.
     * Normal loads replace the current selection but only if their name is still loadingFileName.
     * Errors for merge loads are not reported to listeners.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velnovex.LaguBCLTerbaruOffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // Runs whatever loadingFileName holds, since a merge does not change the
                        // selection. lastChangeTime is stamped only on success, so a merge that
                        // found no registered map leaves the saved state as it was.
                        boolean success = mergeCache(fileName);

                        if (success) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A normal load is applied only if the file is still the one loading. A
                        // load that arrives after the user switched to another cache is dropped.
                        if (fileName.equals(loadingFileName)) {
                            // At this point loadingFileName equals fileName. If no map is
                            // registered under the name, selectCache installs an empty one, and
                            // its inner loadCache call returns at once because the name is already
                            // loading.
                            selectCache(fileName, true);

                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }

                            // the loaded cache is now set as current
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            }

            if ("com.velnovex.LaguBCLTerbaruOffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            if ("com.velnovex.LaguBCLTerbaruOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergingAndDeleting = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                // A merge source that is missing is recorded in preferences and nothing is
                // broadcast. A normal load that is missing ends the load with a generic error, but
                // only for the name still loading.
                if (mergingAndDeleting) {
                    // leave merging cache alone, just mark it as not found
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }

            if ("com.velnovex.LaguBCLTerbaruOffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergingAndDeleting = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                // leave merging cache alone
                if (mergingAndDeleting == false) {
                    // A stale error for a file that is no longer loading is dropped, so it cannot
                    // clear a newer load's name.
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles updater replies, keyed by URI in the KEY extra. A SAVED reply is always broadcast as
     * DOWNLOADED. Only URIs this service still holds as pending close a counted download, whatever
     * the outcome.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.velnovex.LaguBCLTerbaruOffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("com.velnovex.LaguBCLTerbaruOffline.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String toPath = intent.getStringExtra("com.velnovex.LaguBCLTerbaruOffline.extra.PATH");

                    // send message
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // just ignore
                            }
                        }
                    }

                    // notify listeners
                    if (isPendingDownload(uri)) {
                        removePendingDownload(uri);
                        broadcastDownloaded(uri, toPath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(uri, toPath);
                    }
                }
            }

            if ("com.velnovex.LaguBCLTerbaruOffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.velnovex.LaguBCLTerbaruOffline.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPendingDownload(uri)) {
                        removePendingDownload(uri);
                        finishDownload();
                    }
                }
            }

            if ("com.velnovex.LaguBCLTerbaruOffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.velnovex.LaguBCLTerbaruOffline.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPendingDownload(uri)) {
                        removePendingDownload(uri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Local broadcast actions sent by this service. Listeners match them through
     * LocalBroadcastManager.
     */
    final public static String BROADCAST_CANCELLED = "com.velnovex.LaguBCLTerbaruOffline.AudioCache.broadcast.CANCELLED";
    final public static String BROADCAST_ERROR = "com.velnovex.LaguBCLTerbaruOffline.AudioCache.broadcast.ERROR";
    final public static String BROADCAST_LOADED = "com.velnovex.LaguBCLTerbaruOffline.AudioCache.broadcast.LOADED";
    final public static String BROADCAST_SAVED = "com.velnovex.LaguBCLTerbaruOffline.AudioCache.broadcast.SAVED";
    final public static String BROADCAST_DOWNLOADED = "com.velnovex.LaguBCLTerbaruOffline.AudioCache.broadcast.DOWNLOADED";
    final public static String BROADCAST_ALREADY_IN_CACHE = "com.velnovex.LaguBCLTerbaruOffline.AudioCache.broadcast.ALREADY_IN_CACHE";
    final public static String BROADCAST_DOWNLOADING = "com.velnovex.LaguBCLTerbaruOffline.AudioCache.broadcast.DOWNLOADING";
    final public static String BROADCAST_DELETED = "com.velnovex.LaguBCLTerbaruOffline.AudioCache.broadcast.DELETED";
    final public static String BROADCAST_STATUS_CHANGE = "com.velnovex.LaguBCLTerbaruOffline.AudioCache.broadcast.STATUS_CHANGE";
    // Note: DOWNLOADED is broadcast when the downloaded file becomes available EVEN IF AudioCacheService did not request it

    final public static String ACTION_START = "com.velnovex.LaguBCLTerbaruOffline.AudioCache.action.START";
    final public static String ACTION_SAVE_CACHE = "com.velnovex.LaguBCLTerbaruOffline.AudioCache.action.SAVE_CACHE";
    final public static String ACTION_LOAD_CACHE = "com.velnovex.LaguBCLTerbaruOffline.AudioCache.action.LOAD_CACHE";
    final public static String ACTION_SET_ITEM = "com.velnovex.LaguBCLTerbaruOffline.AudioCache.action.SET_ITEM";
    final public static String ACTION_DOWNLOAD = "com.velnovex.LaguBCLTerbaruOffline.AudioCache.action.DOWNLOAD";
    final public static String ACTION_DELETE = "com.velnovex.LaguBCLTerbaruOffline.AudioCache.action.DELETE";

    final public static String EXTRA_ERROR_MESSAGE = "com.velnovex.LaguBCLTerbaruOffline.extra.ERROR_MESSAGE";

    /**
     * Tags each download request with the cache file that was current when it was requested.
     * Receivers compare it with currentFileName to decide which cache the result belongs to.
     */
    final private static String EXTRA_AUDIO_CACHE_FILENAME = "com.velnovex.LaguBCLTerbaruOffline.extra.AUDIO_CACHE_FILENAME";
    final public static String EXTRA_TIMESTAMP = "com.velnovex.LaguBCLTerbaruOffline.extra.TIMESTAMP";
    final public static String EXTRA_AUTOPLAY = "com.velnovex.LaguBCLTerbaruOffline.extra.AUTOPLAY";
    final public static String EXTRA_AUTOPLAY_INTENT = "com.velnovex.LaguBCLTerbaruOffline.extra.AUTOPLAY_INTENT";
    final public static String EXTRA_OVERWRITE = "com.velnovex.LaguBCLTerbaruOffline.extra.OVERWRITE";

    final public static String EXTRA_FILENAME = "com.velnovex.LaguBCLTerbaruOffline.extra.FILENAME";
    final public static String EXTRA_FROM_URI = "com.velnovex.LaguBCLTerbaruOffline.extra.FROM_URI";
    final public static String EXTRA_TO_PATH = "com.velnovex.LaguBCLTerbaruOffline.extra.TO_PATH";
    final public static String EXTRA_STATUS = "com.velnovex.LaguBCLTerbaruOffline.extra.STATUS";

    final public static String EXTRA_ONLY_IF_CHANGED = "com.velnovex.LaguBCLTerbaruOffline.extra.ONLY_IF_CHANGED";
    /**
     * Set on loader broadcasts to select the merge path in AudioCacheLoaderReceiver instead of the
     * normal selection path.
     */
    final protected static String EXTRA_MERGE_AND_DELETE = "com.velnovex.LaguBCLTerbaruOffline.extra.MERGE_AND_DELETE";

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Static, so it outlives any one service instance. It is created lazily in registerCache as a
     * ConcurrentHashMap and is null until the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private CacheApi.StatusListener statusListener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Empty means no cache file is selected. Saves and loads with an empty name are ignored, so an
     * empty name also stops saveIfChanged from writing anything.
     */
    String currentFileName = "";
    /**
     * Name handed to the saver and not yet answered. It is empty when idle and is set in onCreate,
     * so it is null before that. startSaving refuses a second save of the same name.
     */
    private String savingFileName;
    private String loadingFileName;   // cache filename, if any, currently being loaded
    /**
     * Load waiting for a save to finish. The saver receiver starts it once the save reports SAVED,
     * CANCELLED or ERROR.
     */
    private String queuedFileName = "";

    /**
     * Millisecond timestamps. The cache counts as unsaved exactly when lastChangeTime is later
     * than lastSavedTime.
     */
    private long lastChangeTime;
    private long lastSavedTime;

    /**
     * Stores "notfound_" plus the file name as true in the service's private preferences, using
     * apply, which writes in the background. It is static so the loader receiver can pass the
     * outer service as context. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Attached to every cache map this service adopts. It turns each delete result into either a
     * DELETED broadcast or an error broadcast carrying a localized message that names the path.
     */
    final private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Attached to each adopted map. Every status change stamps lastChangeTime, which makes the
     * cache unsaved, broadcasts STATUS_CHANGE with the URI, and then forwards to the optional
     * external listener.
     */
    final private CacheApi.StatusListener cacheStatusListener = new CacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastUriStatusChanged(status, uri, null);

            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Built with only the delete callback; onCreate adds the status listener. onDestroy sets the
     * field to null, which is why the public accessors check for null.
     */
    AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    LocalBroadcastManager localBroadcastManager;

    /**
     * URIs whose download this service still waits on. It is null rather than empty when nothing
     * is pending, and is created again on the next add.
     */
    private Set<String> pendingDownloads;
    /**
     * Foreground holds not yet released: raised by startForegroundNotification, lowered by
     * finishDownload and clamped so it never stays below zero.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Example: two downloads give 2, the first finish gives 1 and the notification stays, and the
     * second gives 0, which saves if needed and leaves the foreground. stopForeground(true) also
     * removes the notification.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;

            // the cache is saved only once no download is active any more
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Each call must be matched by one finishDownload, or the service stays in the foreground.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Dropping the set once it is empty keeps the invariant that pendingDownloads is either null
     * or non-empty.
     */
    private void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Prepares the broadcast manager, the notification channel and a writable cache map, then
     * registers the four receivers. The null checks keep any receiver from being registered twice.
     * The saving and loading names are set to empty here so the receivers' equals checks never see
     * null.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android 8 and later, notifications need a channel. Its id must match the one used in
        // getNotificationBuilder, or the download notification is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new
                    NotificationChannel("audio_cache",
                                        getString(R.string.audio_manager_notification_channel),
                                        NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the shared EMPTY placeholder with a map of its own before a listener is
        // attached, so changes never land on the placeholder.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        currentCache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnovex.LaguBCLTerbaruOffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.velnovex.LaguBCLTerbaruOffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.velnovex.LaguBCLTerbaruOffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.velnovex.LaguBCLTerbaruOffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.velnovex.LaguBCLTerbaruOffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnovex.LaguBCLTerbaruOffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.velnovex.LaguBCLTerbaruOffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.velnovex.LaguBCLTerbaruOffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnovex.LaguBCLTerbaruOffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.velnovex.LaguBCLTerbaruOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.velnovex.LaguBCLTerbaruOffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.velnovex.LaguBCLTerbaruOffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velnovex.LaguBCLTerbaruOffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.velnovex.LaguBCLTerbaruOffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.velnovex.LaguBCLTerbaruOffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this instance, which clients use to call
        // the public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM only make sure the service is running.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * intents arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // nothing to do
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty file name falls back to the current one. Example: current "a", no
            // FILENAME, ONLY_IF_CHANGED true and no change since the last save, so nothing is
            // written.
            if ((cacheFileName == null || cacheFileName.length() == 0)
                && (currentFileName != null && currentFileName.length() > 0)) {
                cacheFileName = currentFileName;
            }

            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (onlyIfChanged == false || hasUnsavedChanges()) {
                saveCache(cacheFileName);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String cacheFileName = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as for saving. With both names empty, loadCache ignores the request.
            if ((cacheFileName == null || cacheFileName.length() == 0)
                    && (currentFileName != null && currentFileName.length() > 0)) {
                cacheFileName = currentFileName;
            }

            loadCache(cacheFileName);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            requestDownload(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(uri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first so that no callback runs on a half torn-down service. The
     * save then registers the map in the static table and hands it to the saver. Listeners are
     * detached last so the map no longer calls back into this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged(); // does not save if nothing changed

        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    /**
     * Adopts the map registered under fileName as the current map after folding the current items
     * into it, and re-registers it under currentFileName. The source file is then deleted in the
     * background, flagged as not found and dropped from the table. It returns false when the name
     * is empty, matches the current file, or has no registered map.
     */
    private boolean mergeCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
            AudioCacheMap otherCache = findCache(fileName);

            if (otherCache != null) {
                if (otherCache != null) {
                    otherCache.deleteCallback = deleteListener;
                    otherCache.statusListener = cacheStatusListener;

                    if (otherCache != currentCache && currentCache != null) {
                        otherCache.merge(currentCache);
                    }

                    currentCache = otherCache;

                    registerCache(currentFileName, currentCache);
                }

                // the loaded cache has been merged into the current one
                // so delete its file, and forget about it

                File file = getFileStreamPath(fileName);
                String path = file.getAbsolutePath();

                if (file.exists()) {
                    FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                        }
                    };

                    FileDeleteTask task = new FileDeleteTask(callback);
                    task.execute(path);
                }

                // Flags the source in preferences the same way a missing merge source is flagged,
                // and is applied whether or not the file still existed.
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(fileName);
                }

                // the items' files are not deleted: they now belong to the current cache

                return true;
            }
        }

        return false;
    }

    /**
     * Acts only when the network check passes and the item is flagged as cached. It returns true
     * at that point, before the background delete completes. If the file is already gone, the item
     * is reset to READY at once and no DELETED broadcast is sent.
     */
    public final boolean deleteItem(final String uri) {
        if (currentCache != null && uri != null && uri.length() > 0) {
            if (NetworkChecker.isAvailable() && currentCache.isCached(uri)) {
                final String path = currentCache.getPath(uri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    // Runs when the background delete completes. Only a successful
                                    // delete clears the flag and resets the status. A failure
                                    // leaves the item cached and sends an error with the path.
                                    currentCache.setCached(uri, false);      // the file is no longer there, making a note of that
                                    currentCache.setStatus(uri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        };

                        FileDeleteTask task = new FileDeleteTask(callback);
                        task.execute(path);
                    } else {
                        currentCache.setCached(uri, false);      // the file is no longer there, making a note of that
                        currentCache.setStatus(uri, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Also false for a null URI and when no download is pending.
     */
    final boolean isPendingDownload(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * Uses the last '/', and uses '\\' only when there is no '/'. Examples: "dir\\x.mp3" gives
     * "x.mp3", "a/b\\c.mp3" gives "b\\c.mp3", "song" stays "song", and null gives "".
     */
    final private String fileNameOf(String s) {
        if (s == null) { return ""; }

        int pos = s.lastIndexOf('/');
        if (pos < 0) {
            pos = s.lastIndexOf('\\');
        }

        return ((pos >= 0) ? s.substring(pos + 1) : s);
    }

    /**
     * A null map removes the entry for that name. An empty or null name is ignored. A later
     * registration under the same name replaces the earlier map.
     */
    final public static void registerCache(String fileName, AudioCacheMap cache) {
        // AudioCacheMaps are shared with the saver and loader services
        // through this list, addressed by their file name

        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for an unknown name, or before anything has been registered.
     */
    final public static AudioCacheMap findCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(fileName);
            }
        }
        return null;
    }

    /**
     * Strictly later: a change stamped in the same millisecond as the save counts as already
     * saved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSavedTime);
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            saveCache(currentFileName);
        }
    }

    final void saveCache(String fileName) {
        startSaving(fileName, currentCache);
    }

    /**
     * The map is registered under the name before AudioCacheSaver starts, so the saver can look it
     * up by the FILENAME extra. ContextCompat uses startForegroundService on Android 8 and later
     * and startService below that.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0
                && cache != null
                && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            registerCache(fileName, cache);

            intent.putExtra(EXTRA_FILENAME, fileName);

            this.savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A repeat request for the name already loading is ignored. loadingFileName is set before the
     * start, so the loader's reply matches it.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra(EXTRA_FILENAME, fileName);

                loadingFileName = fileName;
                startService(intent);   // it may already be running

                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Without a registered map, an empty one is installed and registered, and a load is requested
     * for it. With one, its listeners are taken over and, if switchAllowed, the current items are
     * merged into it before it becomes current. Both paths change currentFileName.
     */
    final void selectCache(String fileName, boolean switchAllowed) {
        AudioCacheMap cache = findCache(fileName);

        if (cache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = cacheStatusListener;

            registerCache(fileName, currentCache);

            loadCache(fileName);
        } else {
            cache.deleteCallback = deleteListener;
            cache.statusListener = cacheStatusListener;

            if (switchAllowed && currentCache != null && cache != currentCache) {
                cache.merge(currentCache);
            }

            currentCache = cache;
        }

        currentFileName = fileName;
    }

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * These setters do nothing after onDestroy has set the current cache to null.
     */
    public final void setItemSize(String uri, int sizeMB) {
        if (currentCache != null) {
            currentCache.setSize(uri, sizeMB);
        }
    }

    public final void setItemStatus(String uri, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(uri, status);
        }
    }

    public final void setItemFlag(String uri, boolean flag) {
        if (currentCache != null) {
            currentCache.setCached(uri, flag);
        }
    }

    public final void setItemSizeAndStatus(String uri, int sizeMB, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setSizeAndStatus(uri, sizeMB, status);
        }
    }

    /**
     * Same as requestDownload with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadItem(String uri) {
        return requestDownload(uri, false, false, null);
    }

    /**
     * Raises the download counter before any check, so every exit must lower it. The
     * already-cached and failure paths call finishDownload here, and a started download is closed
     * later by a receiver. Example: URI cached and file present, so the counter goes 0, 1, 0,
     * READY is set and ALREADY_IN_CACHE is broadcast.
     */
    public final boolean requestDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A second request for a URI still pending returns before touching the counter, so it adds
        // no second foreground hold.
        if (isPendingDownload(uri)) {
            // the download is already running
            return true;
        }

        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        if (currentCache != null) {
            if (uri != null && uri.length() > 0) {
                // With overwrite set, this check is skipped and the file is fetched again under a
                // new file name.
                if (overwrite == false && currentCache.isCached(uri)) {
                    String path = currentCache.getPath(uri);

                    if (new File(path).exists()) {
                        currentCache.setStatus(uri, CacheItem.CacheStatus.READY);

                        broadcastAlreadyInCache(uri, path);
                        finishDownload();

                        return true;
                    }
                }

                if (NetworkChecker.isAvailable()) {
                    currentCache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                    // mkdirs returns false when the directory already exists, and that result is
                    // not checked.
                    new File(currentCache.getDirectory()).mkdirs();   // may be necessary

                    String fileName = currentCache.createFileName(uri);  // find a unique file name

                    currentCache.setFileName(uri, fileName);

                    Intent i = new Intent(this, FileDownloader.class);
                    i.putExtra(EXTRA_FROM_URI, uri);
                    i.putExtra(EXTRA_TO_PATH, currentCache.getPath(uri));
                    i.putExtra("com.velnovex.LaguBCLTerbaruOffline.extra.ACCEPT_HEADER", "audio/*");
                    i.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // Carries the cache file name that was current at request time. If the user
                    // switches cache before the download ends, the result is routed to the updater
                    // for that older file.
                    i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                    i.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        i.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }
                    i.putExtra(EXTRA_OVERWRITE, false);

                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    // Passed to FileDownloader as a list of response MIME types to reject, next to
                    // an audio accept header.
                    unacceptableMimeTypes.add("text/html");
                    i.putStringArrayListExtra("com.velnovex.LaguBCLTerbaruOffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    startService(i);

                    // Marked pending only after the downloader service has started. The receivers
                    // then close the counted download for this URI.
                    addPendingDownload(uri);

                    return true;
                }
            }
        }

        finishDownload();

        // Reached for a null or empty URI, with no current cache, or when the network check fails;
        // the counter has already been lowered above.
        return false;   // invalid parameters, or unable to download
    }

    /**
     * These getters return false, an empty item or "" after onDestroy has set the current cache to
     * null.
     */
    public final boolean hasItem(String uri) {
        if (currentCache != null) {
            return currentCache.hasItem(uri);
        }
        return false;
    }
    public final boolean isItemCached(String uri) {
        if (currentCache != null) {
            return currentCache.isCached(uri);
        }
        return false;
    }
    public final CacheItem getItem(String uri) {
        if (currentCache != null) {
            return currentCache.getItem(uri);
        }
        return CacheItem.empty();
    }
    public final String getItemPath(String uri) {
        if (currentCache != null) {
            return currentCache.getPath(uri);
        }
        return "";
    }
    public final String getItemFileName(String uri) {
        if (currentCache != null) {
            return currentCache.getFileName(uri);
        }
        return "";
    }
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Every broadcast here carries CATEGORY_DEFAULT. Under IntentFilter category matching, a
     * listener's filter must include that category too, as the filters in onCreate do.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is empty, so listeners cannot tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velnovex.LaguBCLTerbaruOffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Here FILE holds the URI and the message goes in EXTRA_ERROR_MESSAGE. The downloader error
     * forward in FileDownloaderReceiver instead puts the message itself in FILE.
     */
    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra("com.velnovex.LaguBCLTerbaruOffline.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, so listeners can rebuild it with valueOf. The URI
     * travels in the FILE extra.
     */
    final void broadcastUriStatusChanged(CacheItem.CacheStatus status, String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra("com.velnovex.LaguBCLTerbaruOffline.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The set is created on first use. Adding a URI that is already present changes nothing.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Built once and reused. Every setter call changes the shared builder, so the text and
     * progress last set carry into the next build unless a caller sets them again. The channel id
     * matches the one created in onCreate.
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
     * Requires non-empty cache file name, URI and path. All extras of the downloader event are
     * copied first, so autoplay data passes through. The cache name, KEY and PATH are then set
     * over them, and AudioCacheUpdaterReceiver matches the reply by KEY.
     */
    private void notifyUpdater(String cacheFileName, String uri, String path, Intent source) {
        if (cacheFileName != null && !cacheFileName.isEmpty()
            && uri != null && !uri.isEmpty()
            && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.velnovex.LaguBCLTerbaruOffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

            if (source != null) {
                intent.putExtras(source.getExtras());
            }

            intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, cacheFileName);
            intent.putExtra("com.velnovex.LaguBCLTerbaruOffline.extra.KEY", uri);
            intent.putExtra("com.velnovex.LaguBCLTerbaruOffline.extra.PATH", path);

            ContextCompat.startForegroundService(this, intent);
        }
    }
}
