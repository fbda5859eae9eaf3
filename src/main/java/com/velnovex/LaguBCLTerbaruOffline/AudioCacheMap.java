package com.velnovex.LaguBCLTerbaruOffline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Uri to CacheItem, oldest first, for the audio files of one cache directory. The cached files
 * together stay within sizeMB: when they grow past it, the files of the oldest cached items are
 * deleted. The map is read from and written to an app-private cache file.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * One instance shared by all its callers; with a limit of 0 MB, fitSize drops every other
     * cached item that has a size.
     */
    final public static AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called from setStatus while this map's lock is held, on the caller's thread.
     */
    public CacheApi.StatusListener statusListener;
    public DeleteCallback deleteCallback;

    private final int sizeMB;
    /**
     * Insertion order is age for fitSize: the first entry is the oldest. Putting a uri that is
     * already here does not move it.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int sizeMB, DeleteCallback deleteCallback) {
        this.sizeMB = sizeMB;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Never null. A uri without an entry gets a new default item that is not added, so
        // changing it changes nothing here.
        return (item != null ? item : CacheItem.empty());
    }

    /** The entry of the uri, added when the map has none yet. */
    private CacheItem itemOf(String uri) {
        // Callers hold the lock. Every setter goes through here, so setting any field of an
        // unknown uri adds it as the newest entry.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    public synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    public synchronized void setFileName(String uri, String fileName) {
        itemOf(uri).fileName = fileName;
    }

    public synchronized void setStatus(String uri, CacheItem.CacheStatus status) {
        itemOf(uri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setCached(String uri, boolean cached) {
        itemOf(uri).cached = cached;
        // Only turning cached on can raise the total; turning it off frees space and needs no
        // check.
        if (cached) {
            fitSize(uri);
        }
    }

    public synchronized void setSize(String uri, int sizeMB) {
        itemOf(uri).sizeMB = sizeMB;
        // A new size can push the total past sizeMB; this item is kept and older cached items are
        // dropped instead.
        fitSize(uri);
    }

    public synchronized void setSizeAndStatus(String uri, int sizeMB, CacheItem.CacheStatus status) {
        // The size is set, and files trimmed, before the listener hears of the status.
        setSize(uri, sizeMB);
        setStatus(uri, status);
    }

    /**
     * While the cached items add up to more than sizeMB, deletes the file of the oldest cached
     * item other than keptUri, marks it not cached and reports it to deleteCallback.
     */
    private void fitSize(String keptUri) {
        // Whole MB. For example, cached items of 600 and 600 give 1200, past a sizeMB of 1024, so
        // the older one that is not keptUri goes.
        int total = 0;
        for (CacheItem item : items.values()) {
            total += (item.cached ? item.sizeMB : 0);
        }

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Checked before each entry, so deleting stops as soon as the total fits.
            if (total <= sizeMB) {
                break;
            }
            // Items of size 0 would free nothing, so they are left alone.
            if (item.cached && item.sizeMB > 0 && !entry.getKey().equals(keptUri)) {
                String path = getPath(entry.getKey());
                File file = new File(path);
                // A file that is already gone counts as deleted. A failed delete keeps the item
                // cached and in the total, and the loop moves on to the next oldest.
                boolean success = !file.exists() || file.delete();
                if (success) {
                    item.cached = false;
                    total -= item.sizeMB;
                }
                // Failures are reported too, with success false; the callback runs while the lock
                // is held.
                if (deleteCallback != null) {
                    deleteCallback.onDeleted(entry.getKey(), path, success);
                }
            }
        }
    }

    /** The folder of the downloaded audio: the app's own folder in the public Music directory. */
    public String getDirectory() {
        // The folder is not created here; whoever writes into it has to make it.
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "LaguBCLTerbaruOffline").getAbsolutePath();
    }

    /** The item's file in the cache directory, or "" when the item has no file name. */
    public synchronized String getPath(String uri) {
        String fileName = getFileName(uri);
        return (fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "");
    }

    /**
     * A file name from the uri's last segment that no other item and no file in the cache
     * directory has yet: "song.mp3", else "song-1.mp3", "song-2.mp3" and so on.
     */
    public synchronized String createFileName(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        // A uri with no last segment, or an empty one, gets the name "audio".
        String name = (segment != null && segment.length() > 0 ? segment : "audio");
        int dot = name.lastIndexOf('.');
        // dot > 0 leaves a leading dot in the base. ".mp3" has no extension, and "a.b.mp3" splits
        // into "a.b" and ".mp3".
        String base = (dot > 0 ? name.substring(0, dot) : name);
        String extension = (dot > 0 ? name.substring(dot) : "");

        // Counts up from 1 until a name is free. With song.mp3 held by another item and song-1.mp3
        // on disk, the result is song-2.mp3. The name is held only once setFileName stores it.
        for (int i = 1; isFileNameTaken(uri, name); i++) {
            name = base + "-" + i + extension;
        }
        return name;
    }

    private boolean isFileNameTaken(String uri, String fileName) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The uri's own entry is skipped; any other entry's name counts even when its file is
            // gone.
            if (!entry.getKey().equals(uri) && fileName.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return new File(getDirectory(), fileName).exists();
    }

    /** Adds the other map's entries that this one lacks. */
    public synchronized void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            // Copied under the other map's lock, so the loop below does not hold that lock.
            otherItems = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
            // Entries already here win. New ones go at the end and count as newer than all
            // existing items. The CacheItem objects are shared with the other map, not copied, and
            // no fitSize runs here.
            if (!items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Adds the entries of the app's private file fileName, in place of those of the same uri. */
    public void read(Context context, String fileName) throws IOException {
        // Read into a local map first, so a broken file adds nothing and the lock is taken only
        // for the final putAll.
        Map<String, CacheItem> read = new LinkedHashMap<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // Layout as write makes it: an int count, then per entry uri, fileName, sizeMB, status
            // name and cached. A count of 0 or less reads no entries.
            for (int i = in.readInt(); i > 0; i--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.sizeMB = in.readInt();
                // A status name that the enum lacks throws IllegalArgumentException, which is
                // turned into an IOException below.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                read.put(uri, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown status in " + fileName, e);
        }
        synchronized (this) {
            // Entries are put directly, so statusListener hears nothing and fitSize does not run.
            items.putAll(read);
        }
    }

    /** Writes the map to the app's private file fileName. */
    public synchronized void write(Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces any earlier file. The field order must stay the same as in read.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeInt(item.sizeMB);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.cached);
            }
        }
    }
}
