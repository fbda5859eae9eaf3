package com.velnovex.LaguBCLTerbaruOffline;

/**
 * What the audio cache offers its clients. A StatusListener hears of every status change of an
 * item.
 */
public interface CacheApi {
    interface StatusListener {
        /**
         * Called from AudioCacheMap.setStatus while that map's lock is held.
         */
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}
