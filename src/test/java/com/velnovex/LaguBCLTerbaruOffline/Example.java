package com.velnovex.LaguBCLTerbaruOffline;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The start: Robolectric stands in for Android and this class for the app's other components.
 * It starts the audio cache with a cache file (-Dcache), downloads an audio uri (-Duri) into it,
 * has the playlist service expand a playlist (-Dplaylist) with the app's tracks, save and load
 * it, and prints every broadcast that comes back. Run: mvn test -Dtest=Example -Duri=...
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Host host = new Host();

        // Started with ACTION_START before binding, so the cache file is selected on a service
        // that is already running.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class,
                new Intent(AudioCacheService.ACTION_START)).create().startCommand(0, 1).get();
        ((ServiceBinder<AudioCacheService>) cache.onBind(new Intent())).getService()
                .selectCache(System.getProperty("cache", "audio_cache"), false);
        Intent download = new Intent(AudioCacheService.ACTION_DOWNLOAD);
        // Without -Duri the extra holds the property's default.
        download.putExtra(AudioCacheService.EXTRA_FROM_URI, System.getProperty("uri", ""));
        // Called directly with start id 2, which follows the id 1 used by the start command above.
        cache.onStartCommand(download, 0, 2);
        // Lets the cache's queued services and AsyncTasks finish before the playlist is touched.
        host.runStartedServices();

        // the playlist that the app's other parts would hand the playlist service
        String playlist = System.getProperty("playlist", "playlist");
        // Expanding needs a loaded playlist, and without one the service broadcasts
        // ERROR_EXPANDING.
        Audioplayer_1595142138_9561846432_PlaylistManager.setLoadedPlaylist(
                new Playlist("1", "Offline", "Saved songs", playlist, "list", new ArrayList<>()));
        Intent expand = new Intent(Audioplayer_1595142138_9561846432_PlaylistManager.ACTION_EXPAND);
        expand.setClass(context, Audioplayer_1595142138_9561846432_PlaylistManager.class);
        expand.putExtra(Audioplayer_1595142138_9561846432_PlaylistManager.EXTRA_PLAYLIST_FILES_RES_ID, R.array.playlist_files);
        expand.putExtra(Audioplayer_1595142138_9561846432_PlaylistManager.EXTRA_PLAYLIST_TITLES_RES_ID, R.array.playlist_titles);
        expand.putExtra(Audioplayer_1595142138_9561846432_PlaylistManager.EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        expand.putExtra(Audioplayer_1595142138_9561846432_PlaylistManager.EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        // The expanded playlist is saved under the same name that the load intent below reads.
        expand.putExtra(Audioplayer_1595142138_9561846432_PlaylistManager.EXTRA_FILE_NAME, playlist);
        expand.putExtra(Audioplayer_1595142138_9561846432_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        // Both starts only queue their intents. They run in order in runStartedServices, so the
        // load sees the file the expand saved.
        context.startService(expand);
        context.startService(Audioplayer_1595142138_9561846432_PlaylistManager.createLoadIntent(context, playlist));
        host.runStartedServices();

        for (Intent intent : host.broadcasts) {
            System.out.println(intent.getAction() + " " + intent.getExtras());
        }
    }
}
