package com.velnovex.LaguBCLTerbaruOffline;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: KEY is cached at PATH
 * with status DOWNLOADED. The map registered under the file name is used if there is one, else
 * the file as read, else a new map; the file is saved and a SAVED broadcast (with KEY, PATH and
 * the autoplay extras), ERROR or, when it is stopped first, CANCELLED answers. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends CacheHelperService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(3);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFileName = intent.getStringExtra("com.velnovex.LaguBCLTerbaruOffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.velnovex.LaguBCLTerbaruOffline.extra.KEY");
        String path = intent.getStringExtra("com.velnovex.LaguBCLTerbaruOffline.extra.PATH");
        String result = "CANCELLED";
        try {
            // A registered map is changed in place, so its other users see the download as well.
            AudioCacheMap cache = AudioCacheService.findCache(cacheFileName);
            if (cache == null) {
                // setCached below can delete older cached files to fit the default size, and with
                // no deleteCallback nobody is told.
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    cache.read(this, cacheFileName);
                } catch (FileNotFoundException e) {
                    // no file yet: the new map starts it
                }
            }

            if (!stopped) {
                // Only the name is kept, and getPath puts it back under getDirectory, so PATH has
                // to lie in that folder.
                cache.setFileName(key, new File(path).getName());
                // Cached is set before the status, so trimming has run when the status is set and
                // the file is written.
                cache.setCached(key, true);
                cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                cache.write(this, cacheFileName);
                result = "SAVED";
            }
        } catch (IOException e) {
            // Covers a failed read other than a missing file, as well as a failed write.
            result = "ERROR";
        }
        broadcast("com.velnovex.LaguBCLTerbaruOffline.AudioCacheUpdater.broadcast." + result, intent);
    }
}
