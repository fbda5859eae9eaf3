/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a stored playlist, rejects it as
 * stale when it is older than the allowed age, and on success publishes it through the static
 * loaded playlist. Expand and save then work on that shared playlist, so a load or a
 * setLoadedPlaylist call must come first. Each step records a PlaylistStatus both in memory and in
 * shared preferences, where readStatus and the is helpers let other components poll progress.
 * Cancel requests are caught in onStartCommand on the main thread, ahead of the queue, and reach
 * the running store or expander through volatile fields.
 */
package com.velnovex.LaguBCLTerbaruOffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1595142138_9561846432_PlaylistManager extends IntentService {
    public static String getActionPrefix() { return "com.velnovex.LaguBCLTerbaruOffline.Audioplayer_1595142138_9561846432.PlaylistManager."; }
    public static final String EXTRA_FILE_NAME = "com.velnovex.LaguBCLTerbaruOffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.velnovex.LaguBCLTerbaruOffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velnovex.LaguBCLTerbaruOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.velnovex.LaguBCLTerbaruOffline.PlaylistManager.extra.STATUS";

    /**
     * These actions go out through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String EXTRA_PLAYLIST_ID = "com.velnovex.LaguBCLTerbaruOffline.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_PLAYLIST_FILES_RES_ID = "com.velnovex.LaguBCLTerbaruOffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_PLAYLIST_TITLES_RES_ID = "com.velnovex.LaguBCLTerbaruOffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = "com.velnovex.LaguBCLTerbaruOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = "com.velnovex.LaguBCLTerbaruOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String PREFS_FILENAME = "com.velnovex.LaguBCLTerbaruOffline.Audioplayer_1595142138_9561846432.PlaylistManager";
    public static final String PREFS_STATUS = "STATUS";

    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it is shared by every instance and by callers of the static accessors. It is set
     * after a successful load or expand, and expand and save read it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because the worker thread creates these while onStartCommand and onDestroy on the
     * main thread cancel them.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Holds the last value written to preferences. The error and not-loaded broadcasts send its
     * name in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared here, so it stays set for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    /**
     * Passes a max age of 0, which loadPlaylist treats as no limit, so a playlist loaded this way
     * is never reported stale. The one-day default applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595142138_9561846432_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    public Audioplayer_1595142138_9561846432_PlaylistManager() {
        super("Audioplayer_1595142138_9561846432_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can interrupt work
        // already running on the worker thread instead of waiting behind it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;

            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running; only a pending or running load is marked cancelled
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistStore != null) && ((playlistStore.state == Playlist.PlaylistStore.StoreState.PENDING) || (playlistStore.state == Playlist.PlaylistStore.StoreState.RUNNING))) {
                playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }

        if ((playlistExpander != null) && ((playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) || (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // Defaults to one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing or empty name fails at once, without creating a store.
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);

                } else {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a playlist that loaded anyway
                    // is still reported as cancelled and is not published.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);

                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, fileName);
                    } else {
                        // Reached for STALE, NOT_FOUND and failed loads, and the receiver gets the
                        // reason from EXTRA_STATUS.
                        broadcastPlaylistNotLoaded(fileName);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the shared static playlist, so a load must have succeeded, or
                // setLoadedPlaylist must have been called, before this.
                final Playlist playlist = loadedPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {
                    final String playlistId = playlist.id;
                    // Each array id defaults to 0 when the extra is missing. Callers must supply
                    // all four, since all four are looked up below.
                    final int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);

                    final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                    // An empty name turns saving off. A null name still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING for it.
                    final boolean saveAfterExpanding = !"".equals(fileName)
                        ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);

                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the arrays are read so that a cancel
                            // arriving on the main thread can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.tracks);
                            if (playlistExpander != null) {
                                final String[] fileNameStrings = resources.getStringArray(filesResId);
                                final String[] titleStrings = resources.getStringArray(titlesResId);
                                final String[] descriptionStrings = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesStrings = resources.getStringArray(trackTypesResId);

                                final Playlist.PlaylistExpander expander = playlistExpander;
                                expander.mediaStyle = playlist.mediaStyle;
                                expander.newPlaylistTitle = playlist.title;
                                expander.newPlaylistDescription = playlist.description;
                                expander.newPlaylistFileName = playlist.fileName;
                                expandedPlaylist = expander
                                    .withNewTracks(fileNameStrings, titleStrings, descriptionStrings, trackTypesStrings)
                                    .expand();
                            }
                        }
                    }

                    // Checked first so that an expander cancelled mid-run reports
                    // CANCELLED_EXPANDING even if it returned a playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // The expanded playlist replaces the shared one inside
                        // broadcastPlaylistExpanded, so receivers and the save below both see it.
                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            // Saving after the broadcast means listeners see EXPANDED before
                            // SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else if (!cancelled) {   // a cancel is reported above
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently shared. If there is none, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = loadedPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);

                savePlaylist(playlist, fileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Every status change is persisted so other components can read it through readStatus without
     * binding to this service.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREFS_STATUS, newStatus);
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns a playlist only when the store loaded it, was not cancelled and the playlist is
     * fresh. Otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or leaves
     * the status at LOADING when the store was cancelled without failing.
     */
    private Playlist loadPlaylist(String name, long maxAgeMillisecs) {
        playlistStore = new Playlist.PlaylistStore();
        Playlist playlist = null;

        if (playlistStore != null) {
            try {
                // Time is taken before loading, so the computed age leaves out the time spent
                // reading.
                final long currTime = System.currentTimeMillis();
                playlistStore.load(this, name);
                final boolean playlistLoaded = !playlistStore.isCancelled()
                    && (playlistStore.state != Playlist.PlaylistStore.StoreState.FAILED);

                if (playlistLoaded) {
                    final long playlistAgeMillisecs = (currTime - playlistStore.timestamp);
                    // A max age of 0 or less skips the check. With one day (86,400,000 ms) and a
                    // playlist stored 90,000,000 ms ago, the age exceeds the limit and the result
                    // is STALE. A timestamp in the future gives a negative age and also counts as
                    // stale.
                    if ((maxAgeMillisecs > 0l) && ((playlistAgeMillisecs < 0l) || (playlistAgeMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(playlistStore, this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told only about a fresh playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.state == Playlist.PlaylistStore.StoreState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every path that does not return after a successful save ends in ERROR_SAVING: a null
     * playlist, a null or empty name, or a write that throws IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore == null) {
                return;
            }

            try {
                playlistStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is set before sending so that a receiver calling
            // getLoadedPlaylist gets this one.
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_FILE_NAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILE_NAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit blocks until the value is written, which is acceptable here because setStatus is only
     * reached from onHandleIntent on the worker thread.
     */
    private void saveStatus(String name, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
            // The stored value is an enum name written by saveStatus, and valueOf maps it back.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, since an expand can end with
        // a save.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

}
