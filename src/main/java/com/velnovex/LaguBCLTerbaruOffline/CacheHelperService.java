package com.velnovex.LaguBCLTerbaruOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * AudioCacheService's helper services: each handles one request at a time, answers with local
 * broadcasts, and knows when it was stopped before its work ended.
 */
abstract class CacheHelperService extends IntentService {
    /**
     * Set on the main thread in onDestroy and read by the worker thread in onHandleIntent, hence
     * volatile.
     */
    protected volatile boolean stopped;

    CacheHelperService(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        // A request that is already running is not interrupted; it goes on until it next checks
        // stopped.
        stopped = true;
        super.onDestroy();
    }

    /** For the services started with startForegroundService, as Android requires of them. */
    protected void startForeground(int id) {
        // The "audio_cache" channel must exist before this runs.
        startForeground(id, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    /** Sends a local broadcast of action in the default category, with the extras of request. */
    protected void broadcast(String action, Intent request) {
        // All of the request's extras are copied, so a receiver can match the answer to its
        // request by them.
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
