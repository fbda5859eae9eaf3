/*
 * Drives the playlist service through the queue of started services that Host empties. Each test
 * starts intents with Context.startService, and Host.runStartedServices creates, handles and
 * destroys each service in turn. The test then checks the broadcast actions Host kept, their
 * status extras, the playlist in the static loaded-playlist slot, and the status stored in shared
 * preferences. The loaded playlist is static state, so tests set or clear it between steps.
 * Clearing it makes a load read from the saved file instead of memory.
 */
package com.velnovex.LaguBCLTerbaruOffline;

import static com.velnovex.LaguBCLTerbaruOffline.Audioplayer_1595142138_9561846432_PlaylistManager.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The playlist service: intents in, local broadcasts and the stored status out. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void setUp() throws Exception {
        // A new Host per test also replaces the LocalBroadcastManager singleton, so broadcasts
        // from earlier tests are not kept.
        host = new Host();
        // Without this, a playlist left by an earlier test would already be present, for example
        // for the expand that must find none.
        setLoadedPlaylist(null);
    }

    private Intent intent(String action, String fileName) {
        // An explicit intent for the service class, so startService queues it for Host to run.
        Intent intent = new Intent(action, null, context, Audioplayer_1595142138_9561846432_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        return intent;
    }

    private Intent expandIntent(String fileName) {
        Intent expand = intent(ACTION_EXPAND, fileName);
        expand.putExtra(EXTRA_PLAYLIST_FILES_RES_ID, R.array.playlist_files);
        expand.putExtra(EXTRA_PLAYLIST_TITLES_RES_ID, R.array.playlist_titles);
        expand.putExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        expand.putExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        expand.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        return expand;
    }

    /**
     * Each track takes the file name as its first two arguments, an empty third and the type
     * "audio". The id is always p1, which the fresh-load test reads back.
     */
    private static Playlist playlistOf(String... files) {
        List<Playlist.Track> tracks = new ArrayList<>();
        for (String file : files) {
            tracks.add(new Playlist.Track(file, file, "", "audio"));
        }
        return new Playlist("p1", "Title", "Description", "list", "style", tracks);
    }

    /**
     * Saves a one-track playlist (a.mp3) under the given name and runs the service, which leaves a
     * SAVED broadcast in host.broadcasts.
     */
    private void save(String fileName) throws Exception {
        setLoadedPlaylist(playlistOf("a.mp3"));
        context.startService(intent(ACTION_SAVE, fileName));
        host.runStartedServices();
    }

    @Test
    public void savedPlaylistLoadsFresh() throws Exception {
        save("fresh");
        // Cleared so the load must read the saved file, and getLoadedPlaylist then returns what
        // was read.
        setLoadedPlaylist(null);
        context.startService(createLoadIntent(context, "fresh"));
        host.runStartedServices();

        assertEquals(asList(BROADCAST_PLAYLIST_SAVED, BROADCAST_PLAYLIST_LOADED), host.events());
        assertEquals("p1", host.last(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, readStatus(RuntimeEnvironment.getApplication()));
        assertEquals("a.mp3", getLoadedPlaylist().tracks.get(0).file);
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        save("old");
        // Lets the saved file grow older than the 1 ms maximum age given below, so that load is
        // reported as STALE.
        Thread.sleep(5);
        Intent stale = intent(ACTION_LOAD, "old");
        stale.putExtra(EXTRA_MAX_AGE_MILLISECS, 1L);
        context.startService(stale);
        context.startService(createLoadIntent(context, "none"));
        // An empty name is reported as an error broadcast with ERROR_LOADING, not as NOT_FOUND.
        context.startService(createLoadIntent(context, ""));
        // Drops the broadcasts from save(), so indices 0 to 2 match the three queued intents in
        // order.
        host.broadcasts.clear();
        host.runStartedServices();

        assertEquals(asList(BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_ERROR), host.events());
        assertEquals("STALE", host.broadcasts.get(0).getStringExtra(EXTRA_STATUS));
        assertEquals("NOT_FOUND", host.broadcasts.get(1).getStringExtra(EXTRA_STATUS));
        assertEquals("ERROR_LOADING", host.broadcasts.get(2).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandAddsTheAppsTracksItLacksAndSaves() throws Exception {
        // The playlist already holds track_01.mp3, so only track_02 and track_03 are expected to
        // be added from the resource arrays, in that order.
        setLoadedPlaylist(playlistOf("track_01.mp3"));
        context.startService(expandIntent("expanded"));
        host.runStartedServices();
        assertEquals(asList(BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED), host.events());

        setLoadedPlaylist(null);
        context.startService(createLoadIntent(context, "expanded"));
        host.runStartedServices();
        List<String> files = new ArrayList<>();
        for (Playlist.Track track : getLoadedPlaylist().tracks) {
            files.add(track.file);
        }
        assertEquals(asList("track_01.mp3", "track_02.mp3", "track_03.mp3"), files);
        // The title comes from playlist_titles, not from the file name as in playlistOf.
        assertEquals("Track 2", getLoadedPlaylist().tracks.get(1).title);
    }

    @Test
    public void expandWithoutAPlaylistAndSaveWithoutANameAreErrors() throws Exception {
        context.startService(expandIntent("expanded"));
        host.runStartedServices();
        assertEquals("ERROR_EXPANDING", host.last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));

        setLoadedPlaylist(playlistOf("a.mp3"));
        // This intent has no EXTRA_FILE_NAME at all, so the save has no name to write to.
        context.startService(new Intent(ACTION_SAVE, null, context, Audioplayer_1595142138_9561846432_PlaylistManager.class));
        host.runStartedServices();
        assertEquals("ERROR_SAVING", host.last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void cancelEndsTheQueuedLoad() throws Exception {
        save("cancelled");
        Intent load = createLoadIntent(context, "cancelled");
        // Built directly instead of through Host, so the cancel reaches this instance before its
        // load is handled.
        Audioplayer_1595142138_9561846432_PlaylistManager service =
                Robolectric.buildService(Audioplayer_1595142138_9561846432_PlaylistManager.class, load).create().get();
        // The cancel goes in through onStartCommand before the load is handled by hand on the next
        // line.
        service.onStartCommand(intent(ACTION_CANCEL, null), 0, 1);

        service.onHandleIntent(load);
        // Lets broadcasts posted to the main thread or run through AsyncTasks arrive before the
        // assertion.
        Host.idle();
        assertEquals("CANCELLED_LOADING", host.last(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void loadingAndSavingFollowTheStoredStatus() {
        for (PlaylistStatus status : PlaylistStatus.values()) {
            // commit writes synchronously, so each check below reads this status. For example,
            // EXPANDING makes all three true, while LOADING makes only isLoading true.
            context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE).edit().putString(PREFS_STATUS, status.name()).commit();
            assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING, isLoading(RuntimeEnvironment.getApplication()));
            assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING, isSaving(RuntimeEnvironment.getApplication()));
            assertEquals(status == PlaylistStatus.EXPANDING, isExpanding(RuntimeEnvironment.getApplication()));
        }
    }
}
