package com.velnovex.LaguBCLTerbaruOffline;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under EXTRA_FILENAME to that cache file and answers with a
 * SAVED, ERROR or, when it is stopped first, CANCELLED broadcast that carries EXTRA_FILENAME.
 * Started as a foreground service.
 */
public class AudioCacheSaver extends CacheHelperService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Id 2. AudioCacheUpdater uses 3, so the two notifications do not replace each other.
        startForeground(2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.findCache(fileName);
        String result = "CANCELLED";
        // With no map registered under the name, the answer is ERROR, not CANCELLED, even when the
        // service was stopped.
        if (cache == null) {
            result = "ERROR";
        } else if (!stopped) {
            try {
                cache.write(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        broadcast("com.velnovex.LaguBCLTerbaruOffline.AudioCacheSaver.broadcast." + result, intent);
    }
}
