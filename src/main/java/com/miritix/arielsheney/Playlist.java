/*
 * Holds one list's rows, copied at construction, plus a play order (a permutation of row indices)
 * and the current row. next and previous walk that order, which is either sequential or the stored
 * shuffled order, made lazily when needed. AudioService drives the advances and writes
 * playbackState back into the list. Builder makes a list from resource arrays; PlaylistExpander
 * replaces .pls entries by fetching them over HTTP on a worker thread, and the main thread may
 * cancel it; PlaylistLoader writes a list to a private JSON file with its save time and reads it
 * back.
 */
package com.miritix.arielsheney;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen with the current index, the play order and the shuffle and repeat
 * modes. The rows keep the list's own order; shuffling changes only the play order.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** MANUAL is a press of next; TRACK_ENDED is the end of the playing track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Shared by every list; resetRandom replaces it for all of them.
     */
    private static Random random = new Random();

    public String id;
    public String name;
    public String author;
    public String imageUrl;
    public String description;
    public String link;
    /** Asset subfolder; null or empty is the asset root. */
    public String folder;
    public String ownerName;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Written by AudioService.setState whenever the service holds this list.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * A copy of the caller's list, so later changes to that list do not reach this one.
     */
    private final List<AudioItem> items;
    /**
     * Always as long as items; it stays the identity order until shuffle rewrites it.
     */
    private int[] order;
    // False until shuffle() has made the play order; a list loaded or expanded with SHUFFLE set
    // afterwards gets its order at the first advance.
    private boolean orderShuffled;
    /**
     * Always -1 (no current row) or a valid row.
     */
    private int currentIndex = -1;

    public Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = new ArrayList<>(items);
        this.order = new int[this.items.size()];
        for (int i = 0; i < this.order.length; i++) {
            this.order[i] = i;
        }
    }

    /** True when an entry of the arrays is a playlist that the manager must expand. */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        // A single PLAYLIST-typed entry is enough for true.
        for (String type : context.getResources().getStringArray(trackTypesRes)) {
            if (AudioItem.TrackType.fromName(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Starts a fresh random sequence for the shuffles that follow. */
    public static void resetRandom() {
        random = new Random();
    }

    public int size() {
        return this.items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index becomes -1, not the nearest row.
        this.currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == this.currentIndex;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        // Finds the first row equal to item, or -1.
        return this.items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < this.items.size(); i++) {
            // Exact string match; the first matching row wins.
            if (this.items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Both lists carry the same playlist id. */
    public boolean hasSameId(Playlist other) {
        // A null id matches nothing, not even another null id.
        return other != null && this.id != null && this.id.equals(other.id);
    }

    /** The same list: the same instance; another one with the same id is a different list. */
    public boolean isSamePlaylist(Playlist other) {
        return other == this;
    }

    public boolean isSameOrder(Playlist other) {
        // Compares the stored order arrays, even when the shuffle mode is SEQUENTIAL.
        return other != null && Arrays.equals(this.order, other.order);
    }

    /** A new random play order; the current track, if any, plays first. */
    public void shuffle() {
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < this.items.size(); i++) {
            shuffled.add(i);
        }
        // The shared random decides the order.
        Collections.shuffle(shuffled, random);
        // For example, four rows with current row 2 and shuffled [3, 2, 0, 1] become [2, 3, 0, 1].
        if (this.currentIndex >= 0) {
            // Integer.valueOf makes remove drop the value rather than the element at that
            // position.
            shuffled.remove(Integer.valueOf(this.currentIndex));
            shuffled.add(0, this.currentIndex);
        }
        for (int i = 0; i < this.order.length; i++) {
            this.order[i] = shuffled.get(i);
        }
        this.orderShuffled = true;
    }

    private int[] playOrder() {
        if (this.shuffleMode == ShuffleMode.SHUFFLE) {
            // The stored order is made on first need and kept afterwards.
            if (!this.orderShuffled) {
                shuffle();
            }
            return this.order;
        }
        // Built fresh on every call, so a stored shuffled order survives a switch to SEQUENTIAL
        // and back.
        int[] sequential = new int[this.items.size()];
        for (int i = 0; i < sequential.length; i++) {
            sequential[i] = i;
        }
        return sequential;
    }

    /**
     * -1 when there is no current row, which makes the next position 0.
     */
    private int orderPosition(int[] playOrder) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == this.currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. A track that ended repeats under ONE_TRACK; past the
     * last track the list wraps under ALL_TRACKS and otherwise stops. Returns false when there is
     * no next track, the index then being unchanged.
     */
    public boolean next(AdvanceReason reason) {
        if (this.items.isEmpty()) {
            return false;
        }
        // Returns true without moving, so the caller replays the same row; a manual next still
        // moves on.
        if (reason == AdvanceReason.TRACK_ENDED && this.repeatMode == RepeatMode.ONE_TRACK && this.currentIndex >= 0) {
            return true;
        }
        int[] playOrder = playOrder();
        // For example, with order [2, 0, 1] and current row 0, position 1 becomes 2 and the new
        // row is 1.
        int position = orderPosition(playOrder) + 1;
        if (position >= playOrder.length) {
            if (this.repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        // On failure this line is never reached, so the index stays as it was.
        this.currentIndex = playOrder[position];
        return true;
    }

    /** Moves to the previous track in play order; at the first it wraps only under ALL_TRACKS. */
    public boolean previous() {
        if (this.items.isEmpty()) {
            return false;
        }
        int[] playOrder = playOrder();
        // With no current row the position is -2, and the list wraps to the last entry whatever
        // the repeat mode.
        int position = orderPosition(playOrder) - 1;
        if (position < 0) {
            // For example, order [2, 0, 1] at row 2 without ALL_TRACKS fails; with ALL_TRACKS it
            // moves to row 1.
            if (this.repeatMode != RepeatMode.ALL_TRACKS && this.currentIndex >= 0) {
                return false;
            }
            position = playOrder.length - 1;
        }
        this.currentIndex = playOrder[position];
        return true;
    }

    static List<AudioItem> readTracks(Context context, int files, int titles, int descriptions, int types) {
        Resources res = context.getResources();
        return readTracks(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions), res.getStringArray(types));
    }

    static List<AudioItem> readTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> tracks = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            // Arrays shorter than files give empty titles and descriptions and a null type name.
            tracks.add(new AudioItem(files[i], AudioItem.TrackType.fromName(i < types.length ? types[i] : null),
                    i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : ""));
        }
        return tracks;
    }

    /** Builds a screen's list straight from its track arrays, or empty for the manager to expand. */
    public static class Builder {
        /**
         * Becomes both the built list's id and its name.
         */
        public String playlistKey;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerName;
        private final List<AudioItem> tracks = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder withTracks(Context context, int files, int titles, int descriptions, int types) {
            this.tracks.addAll(readTracks(context, files, titles, descriptions, types));
            return this;
        }

        public Playlist build() {
            // The constructor copies the rows, so later withTracks calls do not change the built
            // list.
            Playlist playlist = new Playlist(this.playlistKey, this.tracks);
            playlist.name = this.playlistKey;
            playlist.loadMode = this.loadMode;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.ownerName = this.ownerName;
            if (this.shuffleMode == ShuffleMode.SHUFFLE) {
                // Runs with no current row, so no row is held first in the order.
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Expands the track arrays on the manager's worker thread: each playlist entry is fetched over
     * HTTP and replaced by the tracks of its .pls file; other entries pass through. cancel() may
     * come from the main thread at any time.
     */
    public static class PlaylistExpander {
        /**
         * PENDING, then RUNNING, then DONE or FAILED; PENDING or RUNNING may instead become
         * CANCELLED.
         */
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public String author;
        public String imageUrl;
        public String description;
        public String link;
        private final String id;
        private final String name;
        /**
         * Filled only by the thread that runs expand.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile because expand reads it without the lock while cancel writes it from the main
         * thread.
         */
        private volatile State state = State.PENDING;
        /**
         * The fetch in flight, kept so cancel can disconnect it.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The check and the move to RUNNING are atomic, so a second expand, or one after
            // cancel, returns at once.
            synchronized (this) {
                if (this.state != State.PENDING) {
                    return this;
                }
                this.state = State.RUNNING;
            }
            try {
                for (AudioItem entry : readTracks(files, titles, descriptions, trackTypes)) {
                    // Cancellation is checked between entries; a fetch in progress is ended by
                    // cancel's disconnect.
                    if (this.state == State.CANCELLED) {
                        return this;
                    }
                    if (entry.type == AudioItem.TrackType.PLAYLIST) {
                        // Every track of a .pls file takes the description of the entry it
                        // replaces.
                        this.tracks.addAll(parsePls(fetch(entry.uri), entry.description));
                    }
                    else {
                        this.tracks.add(entry);
                    }
                }
                // finish changes only RUNNING, so a cancel during the last fetch wins and build
                // then returns null.
                finish(State.DONE);
            }
            catch (IOException e) {
                // A read broken by cancel's disconnect lands here too, but finish keeps CANCELLED.
                finish(State.FAILED);
            }
            return this;
        }

        private synchronized void finish(State end) {
            if (this.state == State.RUNNING) {
                this.state = end;
            }
        }

        private String fetch(String url) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Published before the cancel check: a cancel either sees this connection and
            // disconnects it, or the check sees CANCELLED.
            this.connection = conn;
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            try {
                if (this.state == State.CANCELLED) {
                    throw new IOException("cancelled");
                }
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                try (InputStream in = conn.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // The whole answer is held in memory and decoded as UTF-8.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    return new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
            }
            finally {
                conn.disconnect();
                this.connection = null;
            }
        }

        /** FileN/TitleN/LengthN entries; a length of -1 marks a live stream. */
        static List<AudioItem> parsePls(String text, String description) throws IOException {
            BufferedReader reader = new BufferedReader(new StringReader(text));
            String line = reader.readLine();
            // The first line must be [playlist], ignoring case and surrounding spaces.
            if (line == null || !line.trim().equalsIgnoreCase("[playlist]")) {
                throw new IOException("not a PLS playlist");
            }
            List<String[]> entries = new ArrayList<>();
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                // A line without '=' gets an empty key and is skipped.
                String key = eq < 0 ? "" : line.substring(0, eq).trim().toLowerCase();
                // For example, "file12" gives field "file" and number 12; a key without trailing
                // digits equals its field and is skipped.
                String field = key.replaceAll("[0-9]+$", "");
                if (field.equals(key) || !(field.equals("file") || field.equals("title") || field.equals("length"))) {
                    continue;
                }
                int number = Integer.parseInt(key.substring(field.length()));
                // Grows the list so entry N sits at N - 1; entries never filled keep a null file
                // and are left out below.
                while (entries.size() < number) {
                    entries.add(new String[3]);
                }
                // A repeated key overwrites the earlier value.
                entries.get(number - 1)[field.equals("file") ? 0 : field.equals("title") ? 1 : 2] = line.substring(eq + 1).trim();
            }
            List<AudioItem> tracks = new ArrayList<>();
            for (String[] entry : entries) {
                if (entry[0] != null) {
                    // Any other length, including none, gives a REMOTE track.
                    AudioItem.TrackType type = "-1".equals(entry[2]) ? AudioItem.TrackType.LIVE : AudioItem.TrackType.REMOTE;
                    tracks.add(new AudioItem(entry[0], type, entry[1], description));
                }
            }
            return tracks;
        }

        /** The expanded list, or null when expansion failed or was cancelled. */
        public Playlist build() {
            // Only a finished expansion builds; FAILED, CANCELLED, PENDING and RUNNING give null.
            if (this.state != State.DONE) {
                return null;
            }
            Playlist playlist = new Playlist(this.id, this.tracks);
            playlist.name = this.name;
            playlist.author = this.author;
            playlist.imageUrl = this.imageUrl;
            playlist.description = this.description;
            playlist.link = this.link;
            return playlist;
        }

        public boolean isPending() {
            return this.state == State.PENDING;
        }

        public boolean isRunning() {
            return this.state == State.RUNNING;
        }

        public boolean isCancelled() {
            return this.state == State.CANCELLED;
        }

        public void cancel() {
            synchronized (this) {
                if (this.state == State.PENDING || this.state == State.RUNNING) {
                    this.state = State.CANCELLED;
                }
            }
            HttpURLConnection conn = this.connection;
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Saves a list with its save time to a private file, and loads it back. */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so a state set on one thread is read as it is on another.
         */
        public volatile LoadState state = LoadState.IDLE;
        /** Wall-clock save time in ms of the loaded list. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject loaded;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when the file is missing. */
        public void load(Context context, String fileName) throws IOException {
            // Set directly, so it replaces even CANCELLED; only the final setState keeps a cancel
            // made during the load.
            this.state = LoadState.LOADING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    text.append(line).append('\n');
                }
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                // A missing timestamp or tracks array throws JSONException, which becomes FAILED
                // and an IOException.
                this.timestamp = json.getLong("timestamp");
                json.getJSONArray("tracks");
                // Kept only after both required fields are checked.
                this.loaded = json;
            }
            catch (JSONException e) {
                this.state = LoadState.FAILED;
                throw new IOException("bad playlist file " + fileName, e);
            }
            setState(LoadState.LOADED);
        }

        private synchronized void setState(LoadState next) {
            // CANCELLED is kept here, while the direct assignments in load and save replace it.
            if (this.state != LoadState.CANCELLED) {
                this.state = next;
            }
        }

        public Playlist toPlaylist(Context context) {
            // Needs a successful load first; missing track fields read as "", missing list fields
            // as null.
            JSONObject json = this.loaded;
            JSONArray tracks = json.optJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(track.optString("uri"), AudioItem.TrackType.fromName(track.optString("type")),
                        track.optString("title"), track.optString("description"));
                item.artist = track.optString("artist");
                item.album = track.optString("album");
                item.year = track.optString("year");
                items.add(item);
            }
            // The rows are copied in order, with no current row and a sequential play order.
            Playlist playlist = new Playlist(json.optString("id", null), items);
            playlist.name = json.optString("name", null);
            playlist.author = json.optString("author", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.description = json.optString("description", null);
            playlist.link = json.optString("link", null);
            playlist.folder = json.optString("folder", null);
            playlist.ownerName = json.optString("ownerName", null);
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            this.state = LoadState.SAVING;
            // Needs the constructor that takes a list.
            Playlist list = this.playlist;
            try {
                JSONObject json = new JSONObject();
                // Replaced on every save; load reads it back into timestamp.
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", list.id);
                json.put("name", list.name);
                json.put("author", list.author);
                json.put("imageUrl", list.imageUrl);
                json.put("description", list.description);
                json.put("link", list.link);
                json.put("folder", list.folder);
                json.put("ownerName", list.ownerName);
                JSONArray tracks = new JSONArray();
                // A null field is dropped from the JSON by put, so it loads back as null for the
                // list and "" for a track.
                for (AudioItem item : list.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("type", item.type.name()).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name.
                try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            catch (JSONException | IOException e) {
                this.state = LoadState.FAILED;
                // Both kinds leave as IOException; a JSONException is wrapped as its cause.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            setState(LoadState.SAVED);
        }

        public boolean isCancelled() {
            return this.state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return this.state == LoadState.FAILED;
        }

        public boolean isLoading() {
            return this.state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return this.state == LoadState.SAVING;
        }
    }
}
