package com.velnovex.LaguBCLTerbaruOffline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME into the AudioCacheMap registered under that name
 * (registering it when there is none) and answers with a LOADED, FILE_NOT_FOUND, ERROR or, when
 * it is stopped first, CANCELLED broadcast that carries the request's EXTRA_FILENAME and
 * EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheHelperService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "CANCELLED";
        try {
            // The file is read into a separate map first, so a read that fails or is stopped
            // leaves the registered cache as it was.
            AudioCacheMap loaded = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            loaded.read(this, fileName);

            // A stop during the read leaves the result CANCELLED, and the loaded entries go
            // nowhere.
            if (!stopped) {
                AudioCacheMap cache = AudioCacheService.findCache(fileName);
                if (cache == null) {
                    AudioCacheService.registerCache(fileName, loaded);
                } else {
                    // merge keeps the registered map's own entry wherever both maps hold the same
                    // uri.
                    cache.merge(loaded);
                }
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        broadcast("com.velnovex.LaguBCLTerbaruOffline.AudioCacheLoader.broadcast." + result, intent);
    }
}
