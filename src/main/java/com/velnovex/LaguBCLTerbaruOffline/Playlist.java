package com.velnovex.LaguBCLTerbaruOffline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A playlist and its tracks. PlaylistStore saves it to and loads it from an app-private file;
 * PlaylistExpander makes a new playlist with the tracks that it lacks added.
 */
public class Playlist {
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String title;
    public final String description;
    public final String fileName;
    public final String mediaStyle;
    public final List<Track> tracks;

    Playlist(String id, String title, String description, String fileName, String mediaStyle, List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.fileName = fileName;
        this.mediaStyle = mediaStyle;
        // The list is kept as given, not copied.
        this.tracks = tracks;
    }

    /** The playlist that the store loaded. */
    Playlist(PlaylistStore store, Context context) {
        // The store must already hold a playlist, from load or from its constructor. The new
        // playlist shares that playlist's track list.
        this(store.playlist.id, store.playlist.title, store.playlist.description, store.playlist.fileName,
             store.playlist.mediaStyle, store.playlist.tracks);
    }

    /**
     * Writes a playlist with the time of saving to an app-private file, and reads it back. Setting
     * state to CANCELLED stops a load.
     */
    public static class PlaylistStore {
        public enum StoreState { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /**
         * volatile, so a cancel set from another thread is seen by load's checks.
         */
        public volatile StoreState state = StoreState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public void save(Context context, String name) throws IOException {
            state = StoreState.RUNNING;
            // The time of saving is taken here and written first; load restores it as timestamp.
            timestamp = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE)))) {
                out.writeLong(timestamp);
                // Five header fields in this order; load reads them back into indexes 0 to 4 in
                // the same order.
                for (String field : new String[] { playlist.id, playlist.title, playlist.description, playlist.fileName, playlist.mediaStyle }) {
                    out.writeUTF(field);
                }
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    out.writeUTF(track.file);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.type);
                }
            } catch (IOException e) {
                // Marked FAILED before rethrowing, so the state never stays RUNNING after a failed
                // write.
                state = StoreState.FAILED;
                throw e;
            }
            state = StoreState.FINISHED;
        }

        /** A missing file throws FileNotFoundException; unreadable content ends FAILED and throws. */
        public void load(Context context, String name) throws IOException {
            // A store cancelled before loading reads nothing and keeps its playlist, timestamp and
            // CANCELLED state.
            if (isCancelled()) {
                return;
            }
            state = StoreState.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
                long savedTime = in.readLong();
                String[] fields = new String[5];
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = in.readUTF();
                }
                List<Track> tracks = new ArrayList<>();
                // A count of 0 or less gives no tracks.
                for (int i = in.readInt(); i > 0; i--) {
                    // Checked before each track. A cancel returns with the state still CANCELLED,
                    // and playlist and timestamp unchanged.
                    if (isCancelled()) {
                        return;
                    }
                    tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // Set only after a full read, so a failed or cancelled load keeps the earlier
                // values.
                timestamp = savedTime;
                playlist = new Playlist(fields[0], fields[1], fields[2], fields[3], fields[4], tracks);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
            state = StoreState.FINISHED;
        }
    }

    /**
     * Makes the playlist with the given id and tracks into a new one that also holds the tracks of
     * four arrays (files, titles, descriptions, types) that it lacks, under the new title,
     * description, file name and media style.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, CANCELLED, FINISHED }

        /**
         * volatile, so a cancel from another thread is seen by expand.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String mediaStyle;
        public String newPlaylistTitle;
        public String newPlaylistDescription;
        public String newPlaylistFileName;

        private final String id;
        private final List<Track> tracks;
        /**
         * Starts empty; null marks arrays of unequal length.
         */
        private List<Track> newTracks = new ArrayList<>();

        public PlaylistExpander(String id, List<Track> tracks) {
            this.id = id;
            this.tracks = tracks;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /** Arrays that differ in length give no new tracks, and expand() then returns null. */
        public PlaylistExpander withNewTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Lengths of 3, 3, 2 and 3, for example, give null and no new tracks.
            if (titles.length != files.length || descriptions.length != files.length || types.length != files.length) {
                newTracks = null;
                return this;
            }
            // Seeded with the existing files, so tracks already in the playlist are skipped. A
            // file repeated within the arrays is added only once, with its first title,
            // description and type.
            Set<String> knownFiles = new HashSet<>();
            for (Track track : tracks) {
                knownFiles.add(track.file);
            }
            for (int i = 0; i < files.length; i++) {
                if (knownFiles.add(files[i])) {
                    newTracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
                }
            }
            return this;
        }

        /** The expanded playlist, or null when this was cancelled or the arrays did not match. */
        public Playlist expand() {
            if (isCancelled() || newTracks == null) {
                return null;
            }
            // A new list, so the original tracks are not changed. For example, 3 old and 2 new
            // tracks give 5, the old ones first.
            List<Track> expandedTracks = new ArrayList<>(tracks);
            expandedTracks.addAll(newTracks);
            state = ExpanderState.FINISHED;
            // The id is kept. The title, description, file name and media style come from the
            // public fields, which are null unless they were set.
            return new Playlist(id, newPlaylistTitle, newPlaylistDescription, newPlaylistFileName, mediaStyle, expandedTracks);
        }
    }
}
