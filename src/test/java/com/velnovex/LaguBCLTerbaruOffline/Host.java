package com.velnovex.LaguBCLTerbaruOffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does Android's part for the tests and the example: runs each service that the app started, in
 * turn, as Android would (create, handle the intent, destroy), lets the main thread's work and
 * the app's AsyncTasks run, and keeps every AudioCache and playlist broadcast that comes back.
 */
final class Host {
    final List<Intent> broadcasts = new ArrayList<>();

    Host() throws Exception {
        // LocalBroadcastManager is a process-wide singleton: start each test with a fresh one
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);

        IntentFilter filter = new IntentFilter();
        // The filter holds the default category so that broadcasts carrying it still match.
        // Broadcasts with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Class<?> service : new Class<?>[] { AudioCacheService.class, Audioplayer_1595142138_9561846432_PlaylistManager.class }) {
            // Every public BROADCAST_ constant of both services is listened to, so a new one is
            // kept without touching this list. getFields sees only public fields, and get(null)
            // needs them to be static.
            for (Field field : service.getFields()) {
                if (field.getName().startsWith("BROADCAST_")) {
                    filter.addAction((String) field.get(null));
                }
            }
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs the started services until none is left; returns how many ran. */
    int runStartedServices() throws Exception {
        int count = 0;
        // Idles first so that services started from pending main-thread work or tasks are counted
        // too.
        idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; count++) {
            @SuppressWarnings("unchecked")
            Class<IntentService> type = (Class<IntentService>) Class.forName(intent.getComponent().getClassName());
            IntentService service = Robolectric.buildService(type, intent).create().get();
            // getDeclaredMethod needs the class itself to declare onHandleIntent. A merely
            // inherited one throws NoSuchMethodException.
            Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
            service.onDestroy();
            // Idles after each service so that its broadcasts and tasks end before the next one
            // runs, and services it started join the loop.
            idle();
        }
        return count;
    }

    /** Runs the main thread's pending work, then again once the AsyncTasks started so far have ended. */
    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch tasksDone = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this marker runs only after the
        // tasks queued before it. After 10 seconds the method goes on either way.
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        tasksDone.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The actions of the kept broadcasts, in order, but for the AudioCache status changes. */
    List<String> events() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (!AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction())) {
                actions.add(intent.getAction());
            }
        }
        return actions;
    }

    /** The last kept broadcast with this action, or null. */
    Intent last(String action) {
        Intent last = null;
        for (Intent intent : broadcasts) {
            // Each match overwrites the previous one, so the latest wins.
            last = (action.equals(intent.getAction()) ? intent : last);
        }
        return last;
    }
}
