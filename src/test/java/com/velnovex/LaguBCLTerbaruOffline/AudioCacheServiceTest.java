/*
 * Runs AudioCacheService end to end under Robolectric, against a local HTTP server, so downloads
 * really go through FileDownloader. Each test gets a fresh Host and a service started with
 * ACTION_START. The helper services that the service starts run at host.runStartedServices(), and
 * tests call Host.idle() before reading broadcasts that the service sends itself. The tests cover
 * selecting, saving and reloading caches, downloading and refusing downloads, updating a cache
 * file that is no longer current, merging, eviction by size and cancellation.
 */
package com.velnovex.LaguBCLTerbaruOffline;

import static com.velnovex.LaguBCLTerbaruOffline.AudioCacheService.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** The audio cache through AudioCacheService, with Host doing Android's part. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static HttpServer server;

    private final Context context = RuntimeEnvironment.getApplication();
    private Host host;
    private AudioCacheService service;

    /** Serves "audio <path>" as audio/mpeg, pages (.html) as text/html, and 404 for "missing". */
    @BeforeClass
    public static void serve() throws Exception {
        // Port 0 lets the system choose a free port, which uri() reads back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("audio " + path).getBytes();
            // Pages get a content type with a parameter, so the downloader has to strip it before
            // comparing.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Any path containing "missing" gets 404 while the body is still sent, so the download
            // has to fail on the status code alone.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServing() {
        server.stop(0);
    }

    private static String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Calls create, then startCommand with ACTION_START and start id 1, as Android would, and
     * keeps the instance for direct calls.
     */
    private static AudioCacheService startService() {
        return Robolectric.buildService(AudioCacheService.class, new Intent(ACTION_START)).create().startCommand(0, 1).get();
    }

    @Before
    public void start() throws Exception {
        host = new Host();
        service = startService();
    }

    @Test
    public void startCreatesTheChannelAndBindingGivesTheService() {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        assertEquals("Audio downloads", notificationManager.getNotificationChannel("audio_cache").getName().toString());
        assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent())).getService());
    }

    @Test
    public void savedCacheLoadsWhenSelectedAgain() throws Exception {
        service.selectCache("saved", false);
        service.setItemSizeAndStatus("song", 5, CacheItem.CacheStatus.READY);
        Host.idle();
        assertEquals("READY", host.last(BROADCAST_STATUS_CHANGE).getStringExtra(EXTRA_STATUS));
        Intent save = new Intent(ACTION_SAVE_CACHE);   // no name: the current file
        service.onStartCommand(save, 0, 2);
        host.runStartedServices();
        // no file yet when it was selected, then saved
        assertEquals(asList(BROADCAST_ERROR, BROADCAST_SAVED), host.events());

        // With EXTRA_ONLY_IF_CHANGED and no change since the save, no helper service is started,
        // so runStartedServices returns 0.
        save.putExtra(EXTRA_ONLY_IF_CHANGED, true);
        service.onStartCommand(save, 0, 3);
        assertEquals("nothing changed, nothing saved", 0, host.runStartedServices());

        service.onDestroy();
        // Registering null under "saved" leaves no map in memory for it, so the restarted service
        // has to get the item from the file the first service wrote.
        AudioCacheService.registerCache("saved", null);   // as after a restart
        AudioCacheService restarted = startService();
        Intent load = new Intent(ACTION_LOAD_CACHE);   // by name, while no cache is current
        load.putExtra(EXTRA_FILENAME, "saved");
        restarted.onStartCommand(load, 0, 2);
        host.runStartedServices();
        assertEquals(BROADCAST_LOADED, host.broadcasts.get(host.broadcasts.size() - 1).getAction());
        // Size 5 was set before the save, so seeing it here proves the item came back through the
        // file.
        assertEquals(5, restarted.getItem("song").sizeMB);
    }

    @Test
    public void reloadingAMissingFileIsAnError() throws Exception {
        Intent load = new Intent(ACTION_LOAD_CACHE);
        load.putExtra(EXTRA_FILENAME, "missing");
        service.onStartCommand(load, 0, 2);
        host.runStartedServices();
        // No file named "missing" was ever written, so the only event recorded is an error.
        assertEquals(asList(BROADCAST_ERROR), host.events());
    }

    @Test
    public void downloadCachesTheFileThenFindsItThenDeletesIt() throws Exception {
        service.selectCache("downloads", false);
        PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.requestDownload(uri("song.mp3"), false, true, autoplay));
        host.runStartedServices();

        String path = service.getItemPath(uri("song.mp3"));
        // The first ERROR is the select's failed load of a file that does not exist yet; the
        // download and the save of the cache follow.
        assertEquals(asList(BROADCAST_ERROR, BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_SAVED), host.events());
        assertTrue(service.isItemCached(uri("song.mp3")));
        assertEquals("audio /song.mp3", new String(Files.readAllBytes(new File(path).toPath())));
        // The pending intent given to requestDownload was sent: its broadcast is the first one the
        // application recorded.
        assertEquals("autoplay", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

        // A second request for a cached uri starts no download and answers ALREADY_IN_CACHE with
        // the existing path.
        assertTrue(service.downloadItem(uri("song.mp3")));
        Host.idle();
        assertEquals(path, host.last(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));

        Intent delete = new Intent(ACTION_DELETE);
        delete.putExtra(EXTRA_FROM_URI, uri("song.mp3"));
        service.onStartCommand(delete, 0, 2);
        Host.idle();
        assertEquals(path, host.last(BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
        assertFalse(service.isItemCached(uri("song.mp3")));
        assertFalse(new File(path).exists());
    }

    @Test
    public void refusedDownloadsAreErrorsWithAMessageAndLeaveNoFile() throws Exception {
        service.selectCache("refused", false);
        // page.html is refused for its content type and missing.mp3 for its 404; each has to end
        // in ERROR with neither the file nor its .part file left.
        for (String name : new String[] { "page.html", "missing.mp3" }) {
            host.broadcasts.clear();
            assertTrue(service.downloadItem(uri(name)));
            host.runStartedServices();

            String path = service.getItemPath(uri(name));
            assertNotEquals("", host.last(BROADCAST_ERROR).getStringExtra("com.velnovex.LaguBCLTerbaruOffline.extra.FILE"));
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri(name)).status);
            assertFalse(new File(path).exists() || new File(path + ".part").exists());
        }
        assertFalse(service.downloadItem(""));
    }

    @Test
    public void downloadForAFileNoLongerCurrentIsRecordedByTheUpdater() throws Exception {
        service.selectCache("first", false);
        service.downloadItem(uri("later.mp3"));
        // Switching caches before the helper services run leaves this download belonging to
        // "first", which is no longer current.
        service.selectCache("second", false);
        host.runStartedServices();

        assertEquals(uri("later.mp3"), host.last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
        // The item is absent from the current "second" map, yet reading "first" from its file
        // shows it cached and DOWNLOADED: AudioCacheUpdater recorded it there.
        assertFalse(service.hasItem(uri("later.mp3")));
        AudioCacheMap first = new AudioCacheMap(getDefaultCacheSize(), null);
        first.read(context, "first");
        assertTrue(first.isCached(uri("later.mp3")));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, first.getItem(uri("later.mp3")).status);
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIntoTheCurrentOne() throws Exception {
        service.selectCache("other", false);
        service.setItemStatus("from-other", CacheItem.CacheStatus.READY);
        service.saveCache("other");
        service.selectCache("main", false);
        service.setItemStatus("from-main", CacheItem.CacheStatus.READY);
        // The saver for "other" runs only here, after "main" is selected, but it finds its map by
        // name through findCache, so the switch does not affect it.
        host.runStartedServices();

        Intent merge = new Intent(context, AudioCacheLoader.class);
        merge.putExtra(EXTRA_FILENAME, "other");
        merge.putExtra(EXTRA_MERGE_AND_DELETE, true);
        // The loader is started directly rather than through the service; the assertions show the
        // service then folds "other" into "main" and deletes its file.
        context.startService(merge);
        host.runStartedServices();

        assertEquals("other", host.last(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(service.hasItem("from-other") && service.hasItem("from-main"));
        assertFalse(context.getFileStreamPath("other").exists());
    }

    @Test
    public void cachedFilesPastTheCacheSizeAreDeletedOldestFirst() throws Exception {
        service.selectCache("full", false);
        service.downloadItem(uri("old.mp3"));
        service.downloadItem(uri("new.mp3"));
        host.runStartedServices();
        String oldPath = service.getItemPath(uri("old.mp3"));

        // fitSize spares the uri whose size is being set. Once the total reaches 1200, new.mp3
        // stays and old.mp3, first in insertion order, is deleted, which brings the total to 600.
        service.setItemSize(uri("old.mp3"), 600);
        service.setItemSize(uri("new.mp3"), 600);   // 1200 MB, past the 1024 of the cache
        Host.idle();

        assertEquals(uri("old.mp3"), host.last(BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
        assertFalse(new File(oldPath).exists());
        assertFalse(service.isItemCached(uri("old.mp3")));
        assertTrue(service.isItemCached(uri("new.mp3")));
    }

    @Test
    public void aLoaderStoppedBeforeItEndsIsCancelled() throws Exception {
        service.selectCache("stopped", false);
        service.saveCache("stopped");
        host.runStartedServices();

        service.onStartCommand(new Intent(ACTION_LOAD_CACHE), 0, 2);
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // create().destroy() raises the stopped flag through CacheHelperService.onDestroy before
        // any work. The later onHandleIntent still reads the file, but it registers nothing and
        // answers CANCELLED.
        AudioCacheLoader loader = Robolectric.buildService(AudioCacheLoader.class, load).create().destroy().get();
        loader.onHandleIntent(load);   // the work it was doing when it was stopped
        Host.idle();
        assertEquals("stopped", host.last(BROADCAST_CANCELLED).getStringExtra(EXTRA_FILENAME));
    }
}
