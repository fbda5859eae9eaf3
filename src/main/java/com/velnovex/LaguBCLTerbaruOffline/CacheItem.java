package com.velnovex.LaguBCLTerbaruOffline;

/**
 * One uri's entry in an AudioCacheMap: the name of its file in the cache directory, its size in
 * MB, its status and whether its file is cached.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Defaults to "", not null, so getPath and write work for a new item.
     */
    public String fileName = "";
    /**
     * fitSize never deletes an item whose size is 0.
     */
    public int sizeMB;
    public CacheStatus status = CacheStatus.READY;
    public boolean cached;

    public static CacheItem empty() {
        // Returns a new item on each call, so no caller can change another caller's copy.
        return new CacheItem();
    }
}
