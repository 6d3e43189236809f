/*
 * Holds one screen's tracks and steps through them in a play order that is either the list order
 * or a random permutation of it. A Playlist is made only by PlaylistBuilder.build, from resource
 * arrays with playlist-file entries expanded over the network, or by PlaylistFile.getPlaylist,
 * from JSON written earlier by PlaylistFile.save. Both copy the modes and then call shuffle, so
 * the order matches the item count. currentIndex points into items or is -1, and advance and
 * previous move it by finding its place in order. PlaylistBuilder and PlaylistFile each keep a
 * volatile state, so another thread can cancel or poll them while they work.
 */
package com.pelvitix.mcbruninhooffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the current track and the shuffle and repeat modes. The id is the
 * owning activity's class name and the folder holds its asset files. Tracks keep the order of the
 * resource arrays; shuffle changes only the order in which advance and previous visit them.
 */
public class Playlist {

    /**
     * SHUFFLE makes shuffle() randomize the play order and SEQUENTIAL keeps the list order. A mode
     * change takes effect only at the next shuffle() call.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Read only by advance: ONE_TRACK replays a finished track, OFF stops after the last one in
     * play order, and ALL_TRACKS wraps to the first.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * With AUTOMATIC, build() replaces each M3U entry with the tracks it lists. A builder whose
     * expandMode is still null keeps the M3U entry as a single track.
     */
    public enum ExpandMode { AUTOMATIC }

    /**
     * A MANUAL advance always moves and wraps at the end, while TRACK_COMPLETED follows
     * repeatMode.
     */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    public String id;
    public String folder;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Tracks in list order. The indexes into this list are what currentIndex and order hold, and
     * the list is never replaced after construction.
     */
    private final List<AudioItem> items;
    /**
     * A permutation of 0..size-1 made by shuffle(). For example, three items give [0,1,2] in
     * SEQUENTIAL or perhaps [2,0,1] in SHUFFLE. advance and previous find positions in it, so it
     * must be filled before they run.
     */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means no current track, and setCurrentIndex maps any out-of-range value to -1.
     */
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** True when a track type of the arrays names a playlist file, which the manager expands. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // The loop stops at the shorter array, so a type with no matching file is not looked at.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.M3U) {
                return true;
            }
        }
        return false;
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int size() {
        return items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, so isCurrentIndex(-1) is false even while nothing is
        // current.
        return index != -1 && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped, and a null argument matches nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same screen's playlist, though perhaps another copy of it. */
    public boolean isSamePlaylist(Playlist other) {
        // Copies from the builder and from a file carry the same id, so this compares screens, not
        // objects. A null id on this side never matches.
        return other != null && id != null && id.equals(other.id);
    }

    /** Only the very same object shares this play order. */
    public boolean hasSameOrder(Playlist other) {
        return this == other;
    }

    /** Sets the play order for the shuffle mode: random in SHUFFLE, the list's own otherwise. */
    public void shuffle() {
        // The order is rebuilt from scratch on each call, and currentIndex is left as it is.
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            Collections.shuffle(order);
        }
    }

    /** Moves to the track before the current one in play order, wrapping to the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Finds where the current track sits in order. With currentIndex -1, indexOf gives -1 and
        // position -2, so the last entry of order is chosen.
        int position = order.indexOf(currentIndex) - 1;
        currentIndex = order.get(position < 0 ? order.size() - 1 : position);
        return true;
    }

    /**
     * Moves to the next track in play order. A finished track is played again under ONE_TRACK, and
     * the end of the list is the end of play under OFF; a manual advance always wraps.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK a completed track stays current, and true tells the caller to play it
        // again. With no current track it falls through to normal stepping.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // With currentIndex -1, indexOf gives -1 and position 0 starts at the first entry of
        // order. For example, order [2,0,1] with current 0 gives position 2, so the next track is
        // 1.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // Only a completed track under OFF ends play at the list end, and currentIndex is left
            // on the last track.
            if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Builds a Playlist from the four parallel track arrays. With ExpandMode.AUTOMATIC each M3U
     * entry is replaced in build() by the tracks its lines name, which reads the network, so a
     * manager builds on its worker thread and may cancel from another.
     */
    public static class PlaylistBuilder {
        /**
         * Build states. state is volatile so that a cancel() from another thread is seen by the
         * loops in build and expand.
         */
        private static final int PENDING = 0, RUNNING = 1, FINISHED = 2, CANCELLED = 3;

        public String id;
        public String folder;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];
        private volatile int state = PENDING;

        /**
         * Leaves id and folder null; the context is not used.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * The four arrays are parallel: entry i of each describes one track. build walks
         * files.length entries, so the other arrays need at least that many.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The playlist, or null when an M3U file could not be read or the build was cancelled. */
        public Playlist build() {
            // A builder cancelled before it starts never opens a connection.
            if (state == CANCELLED) {
                return null;
            }
            state = RUNNING;
            List<AudioItem> items = new ArrayList<AudioItem>();
            try {
                // Cancellation is checked before each entry, and expand checks it between lines,
                // so a cancel takes effect at the next entry or line.
                for (int i = 0; i < files.length && state != CANCELLED; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                    if (type == AudioItem.TrackType.M3U && expandMode == ExpandMode.AUTOMATIC) {
                        expand(files[i], descriptions[i], items);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                // A failed expansion drops the whole playlist rather than skipping that entry.
                state = FINISHED;
                return null;
            }
            // A cancel during the loop can leave a partial item list, which is discarded here.
            if (state == CANCELLED) {
                return null;
            }
            state = FINISHED;
            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.folder = folder;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.playerState = playerState;
            // Fills the play order that advance and previous search.
            playlist.shuffle();
            return playlist;
        }

        /** Adds a track for each line of an M3U file; #EXTINF gives the next track's title. */
        private void expand(String url, String description, List<AudioItem> items) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any 4xx or 5xx status aborts the whole build through the IOException.
                if (connection.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                for (String line; (line = reader.readLine()) != null && state != CANCELLED; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is the text after the first comma, so "#EXTINF:215,Intro"
                        // gives "Intro". With no comma, indexOf is -1 and the whole line is kept.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A relative line resolves against the M3U's own URL, so "b.mp3" in a file
                        // at .../list/a.m3u becomes .../list/b.mp3. Absolute URLs pass through
                        // unchanged.
                        String uri = new URL(new URL(url), line).toString();
                        // Without a preceding #EXTINF, the line itself serves as the title.
                        items.add(new AudioItem(uri, title != null ? title : line, description, AudioItem.TrackType.FILE));
                        // A title applies only to the next track line.
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        public void cancel() {
            state = CANCELLED;
        }

        public boolean isCancelled() {
            return state == CANCELLED;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }
    }

    /**
     * A playlist saved as JSON in the app's private files, with the time it was saved. Loading
     * takes two steps, load then getPlaylist, so a manager can check the age in between.
     */
    public static class PlaylistFile {

        /**
         * load goes from LOADING to LOADED or FAILED, and save goes from SAVING to SAVED or
         * FAILED. Once CANCELLED, setState leaves the state unchanged.
         */
        public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * Milliseconds since the epoch from the savedAt key, set by load. save writes savedAt to
         * the file but does not update this field.
         */
        public long timestamp;

        private Playlist playlist;
        /**
         * Parsed by load and read by getPlaylist, which therefore needs a load that reached
         * LOADED.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing one throws FileNotFoundException, a damaged one sets FAILED. */
        public void load(Context context, String name) throws IOException {
            setState(LoaderState.LOADING);
            // When the file is absent, openFileInput throws before any parsing, and the state
            // stays LOADING.
            InputStream in = context.openFileInput(name);
            try {
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                // Lines are joined without newlines. save writes the JSON as one line, so nothing
                // is lost.
                for (String line; (line = reader.readLine()) != null; ) {
                    text.append(line);
                }
                json = new JSONObject(text.toString());
                // A file without savedAt is treated as damaged, like unparsable text.
                timestamp = json.getLong("savedAt");
                setState(LoaderState.LOADED);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
            } finally {
                in.close();
            }
        }

        public Playlist getPlaylist(Context context) throws IOException {
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                            track.getString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
                    // optString with a null fallback keeps absent tags null. This matches save,
                    // where putOpt leaves null tags out.
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = json.getString("id");
                loaded.folder = json.optString("folder", null);
                loaded.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
                // The play order is not saved, so shuffle makes a new one; in SHUFFLE mode it will
                // differ from before. Only the current track carries over.
                loaded.shuffle();
                // Set after the order exists; an index beyond the loaded tracks becomes -1.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Unreadable playlist: " + e.getMessage());
            }
        }

        public void save(Context context, String name) throws IOException {
            setState(LoaderState.SAVING);
            try {
                JSONArray tracks = new JSONArray();
                // The saved tracks are the expanded ones, so a loaded playlist needs no network.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .putOpt("album", item.album).putOpt("artist", item.artist).putOpt("year", item.year));
                }
                JSONObject saved = new JSONObject().put("savedAt", System.currentTimeMillis())
                        .put("id", playlist.id).putOpt("folder", playlist.folder)
                        .put("expandMode", playlist.expandMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("playerState", playlist.playerState.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(saved.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // An IOException from opening or writing skips this, leaving the state SAVING.
                setState(LoaderState.SAVED);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e.getMessage());
            }
        }

        /** A CANCELLED set from another thread stays. */
        private synchronized void setState(LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }
    }
}
