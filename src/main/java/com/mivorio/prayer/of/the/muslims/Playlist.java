/*
 * Holds a list of audio tracks and the index of the current one, and moves that index forward or
 * back, either in list order or in a shuffled order kept as a separate index array. Tracks come in
 * through PlaylistBuilder, which screens fill from resource arrays and which another thread can
 * cancel; build() copies its fields and header into a new playlist. PlaylistLoader writes a
 * playlist's modes, current index, header and tracks to a private JSON file and reads them back,
 * and its state can be set to CANCELLED while it works. Header fields are copied and saved by
 * reflection, using the names in HEADER.
 */
package com.mivorio.prayer.of.the.muslims;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks, with the current track and the shuffle and repeat modes. Screens
 * build it from their string arrays; the playlist managers also load it from and save it to a
 * JSON file in the app's files folder.
 */
public class Playlist {

    enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * The only type there is, and the default in both Playlist and PlaylistBuilder.
     */
    enum PlaylistType { AUTOMATIC }

    enum AdvanceReason { MANUAL }

    /**
     * The header fields each playlist manager carries over from the unexpanded playlist. Playlist
     * and PlaylistBuilder both declare them, and they are copied and saved by these names.
     */
    private static final String[] HEADER = {
        "author", "artwork", "album", "genre", "directory", "mimeType", "fileExtension", "createdAt",
        "description", "artworkUrl", "artist", "permalink", "creator", "info", "annotation", "image",
        "loadMillis", "audioWaveMetadata", "extendMillis", "expiryMillis", "category", "imageUrl"
    };

    /**
     * Compared by isSameAs() and isEqualTo(); it may be null.
     */
    String id;
    String name;
    PlaylistType type = PlaylistType.AUTOMATIC;
    /**
     * Saved and loaded by PlaylistLoader, but build() does not set it.
     */
    String folder;
    String ownerClassName;
    PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * Header fields: their names must match HEADER, since copyHeader and PlaylistLoader reach them
     * by name; the long ones are read back with getLong and all others as strings.
     */
    String author, artwork, album, genre;
    String directory, mimeType, fileExtension;
    long createdAt;
    String description, artworkUrl, artist, permalink;
    String creator, info, annotation, image;
    long loadMillis;
    String audioWaveMetadata;
    long extendMillis, expiryMillis;
    String category, imageUrl;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * setCurrentIndex() does not check the range, which is why getCurrentItem() checks before
     * reading the list.
     */
    private int currentIndex = -1;
    /** The play order while shuffling: track indexes, the current track first after shuffle(). */
    private int[] order;

    /**
     * A playlist is expandable when it holds a remote file or a stream: such a playlist is built
     * by the playlist manager and refreshed from there, while one of assets only is built at once.
     */
    static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesArrayRes);
        String[] files = res.getStringArray(trackFilesArrayRes);
        // The type at the same index as each file is checked; one stream among ten assets is
        // enough to make the playlist expandable.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** Called before two playlists are compared; there is nothing to set up. */
    static void initialize() {
    }

    /** Same playlist: the same id. */
    boolean isSameAs(Playlist other) {
        // TextUtils.equals treats two nulls as equal, so two playlists with null ids count as the
        // same.
        return (other != null) && TextUtils.equals(id, other.id);
    }

    /** Same playlist with the same tracks in the same places. */
    boolean isEqualTo(Object other) {
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
            return false;
        }
        List<AudioItem> others = ((Playlist) other).items;
        if (others.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Compared track by track with AudioItem.matches, so the same tracks in another order
            // are not equal.
            if (!items.get(i).matches(others.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Both play their tracks in the same order. */
    boolean hasSameOrder(Playlist other) {
        // Compares play orders, not tracks: two unshuffled playlists of three tracks both give {0,
        // 1, 2} and so count as the same order.
        return (other != null) && Arrays.equals(playOrder(), other.playOrder());
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int index) {
        return items.get(index);
    }

    boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    boolean isCurrentIndex(int index) {
        // -1 is never current, even when no track is current.
        return (index != -1) && (index == currentIndex);
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /** -1 when no track is current. */
    int getCurrentIndex() {
        return currentIndex;
    }

    /** Null when no track is current. */
    AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    /** The track's uri, which is also its key in the audio cache. */
    String getUri(int index) {
        return items.get(index).uri;
    }

    /**
     * Moves to the next track in the play order; with no current track, to the first one. At the
     * end only ALL_TRACKS goes round to the start. Repeating ONE_TRACK is the player's, when the
     * track ends: a manual move always leaves the track.
     */
    void advance(AdvanceReason reason) {
        // May shuffle first, so calling advance() on a SHUFFLE playlist can create its order.
        int[] order = movingOrder();
        if (order.length == 0) {
            return;
        }
        // A current index of -1 gives position -1, which is below the last position, so the first
        // entry is taken. With order {2, 0, 1}, current 0 is at position 1 and moves to 1; current
        // 1 is last and stays, unless ALL_TRACKS sends it to 2.
        int position = positionOf(currentIndex, order);
        if (position < order.length - 1) {
            currentIndex = order[position + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
        }
    }

    /** Moves to the previous track in the play order, as advance() does the other way. */
    void previous() {
        int[] order = movingOrder();
        if (order.length == 0) {
            return;
        }
        // Position -1 (no current track) goes to the first entry; at the first entry the index
        // stays put unless ALL_TRACKS wraps it to the last one.
        int position = positionOf(currentIndex, order);
        if (position == -1) {
            currentIndex = order[0];
        } else if (position > 0) {
            currentIndex = order[position - 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[order.length - 1];
        }
    }

    /** Makes a new play order for SHUFFLE; the current track leads it, so play goes on from there. */
    void shuffle() {
        Random random = new Random();
        // Fisher–Yates over the indexes 0 to size-1: each step swaps position i with a random
        // position from 0 to i.
        order = sequence(items.size());
        for (int i = order.length - 1; i > 0; i--) {
            swap(order, i, random.nextInt(i + 1));
        }
        // With four tracks, current 2 and a draw of {3, 1, 2, 0}, the 2 at position 2 is swapped
        // to the front, giving {2, 1, 3, 0}; with no current track the draw stays as it is.
        if (isValidIndex(currentIndex)) {
            swap(order, 0, positionOf(currentIndex, order));
        }
    }

    /** -1 when not found. */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // When several tracks match, the first one wins.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /** -1 when not found. */
    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    private boolean isShuffled() {
        // An order drawn before tracks were added or removed has the wrong length and is ignored,
        // so list order applies until movingOrder() shuffles again.
        return (playlistMode == PlaylistMode.SHUFFLE) && (order != null) && (order.length == items.size());
    }

    private int[] playOrder() {
        // Returns the stored array itself when shuffled, and a new 0-to-n-1 array otherwise.
        return isShuffled() ? order : sequence(items.size());
    }

    /** The order to move in; a playlist that has SHUFFLE set but no order yet is shuffled first. */
    private int[] movingOrder() {
        if ((playlistMode == PlaylistMode.SHUFFLE) && !isShuffled()) {
            shuffle();
        }
        return playOrder();
    }

    private static int[] sequence(int count) {
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            indexes[i] = i;
        }
        return indexes;
    }

    /**
     * Gives -1 for an index not in the order, as for a current index of -1.
     */
    private static int positionOf(int index, int[] order) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private static void swap(int[] a, int i, int j) {
        int t = a[i];
        a[i] = a[j];
        a[j] = t;
    }

    /** Copies the header fields by name; both classes declare them. */
    private static void copyHeader(Object from, Object to) {
        try {
            for (String field : HEADER) {
                // getDeclaredField sees only the runtime class's own fields, so every name in
                // HEADER must be declared in both Playlist and PlaylistBuilder; a name missing
                // from either becomes an IllegalStateException.
                to.getClass().getDeclaredField(field).set(to, from.getClass().getDeclaredField(field).get(from));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds a playlist: the screens set the id, type, modes and owner and add the tracks of their
     * four arrays; the managers start from the unexpanded playlist's id, name and header.
     */
    static class PlaylistBuilder {
        String id;
        PlaylistType type = PlaylistType.AUTOMATIC;
        PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;

        String author, artwork, album, genre;
        String directory, mimeType, fileExtension;
        long createdAt;
        String description, artworkUrl, artist, permalink;
        String creator, info, annotation, image;
        long loadMillis;
        String audioWaveMetadata;
        long extendMillis, expiryMillis;
        String category, imageUrl;

        private String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile so that a cancel() from another thread is seen by the loop in addTracks.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        /**
         * The context is not stored, and id and name stay null until the caller sets them.
         */
        PlaylistBuilder(Context context) {
        }

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four string arrays: files, titles, descriptions and track types. */
        PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            // The other three arrays are indexed by position in the files array, so each needs at
            // least as many entries.
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** Stops early when cancelled, from another thread, while it runs. */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Once cancelled the builder stays cancelled, and later calls add nothing.
            if (isCancelled()) {
                return this;
            }
            // Each call goes back to RUNNING, so a second addTracks appends to the tracks already
            // added.
            state = PlaylistLoader.State.RUNNING;
            // Checked before each track: a cancel part-way keeps the tracks added so far, and
            // build() still takes them.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(trackTypes[i])));
            }
            if (!isCancelled()) {
                state = PlaylistLoader.State.FINISHED;
            }
            return this;
        }

        Playlist build() {
            // currentIndex stays -1 and there is no shuffle order yet; folder and state keep the
            // Playlist defaults.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.type = type;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            copyHeader(this, playlist);
            // The playlist gets its own list holding the same AudioItem objects, so tracks the
            // builder adds later do not reach it.
            playlist.items.addAll(items);
            return playlist;
        }

        void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files folder. The
     * managers cancel it from the main thread by setting state to CANCELLED.
     */
    static class PlaylistLoader {
        enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile so that a cancel set from the main thread is seen by read(), which checks it
         * between tracks.
         */
        volatile State state = State.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        long timestamp;

        /**
         * Set by the saving constructor or by a read() that completes; a failed load leaves it as
         * it was.
         */
        private Playlist playlist;

        /** For loading. */
        PlaylistLoader() {
        }

        /** For saving this playlist. */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean hasFailed() {
            return state == State.FAILED;
        }

        /** Throws FileNotFoundException when there is no such file. */
        void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                // The whole file is buffered before decoding, so a UTF-8 character split across
                // two reads still decodes whole.
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        text.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // Malformed JSON or a missing required key ends in FAILED and an IOException; a
                // cancel during reading stays CANCELLED.
                read(new JSONObject(text.toString("UTF-8")));
            } catch (IOException | JSONException e) {
                state = State.FAILED;
                // JSONException is wrapped, so callers only have to handle IOException.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
            finish();
        }

        /** The playlist that load() read. */
        Playlist getPlaylist(Context context) {
            // Null until a load completes when the loader was made for loading; the context is not
            // read.
            return playlist;
        }

        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // Taken before writing, so the file records when the save began.
            timestamp = System.currentTimeMillis();
            try {
                // Needs a loader made with a playlist, since write() reads that playlist's fields.
                byte[] text = write().toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text);
                } finally {
                    out.close();
                }
            } catch (IOException | JSONException e) {
                state = State.FAILED;
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
            finish();
        }

        /** A cancel that came while running stays. */
        private void finish() {
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
        }

        private JSONObject write() throws JSONException {
            JSONObject json = new JSONObject();
            // Besides tracks, these are the keys read() requires: timestamp, type, playlistMode,
            // repeatMode and currentIndex.
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("type", playlist.type.name());
            json.put("folder", playlist.folder);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("playlistMode", playlist.playlistMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // The shuffle order is not saved; a loaded SHUFFLE playlist draws a new one on its
            // first move.
            json.put("currentIndex", playlist.currentIndex);
            try {
                for (String field : HEADER) {
                    // org.json drops a key whose value is null, so a null string field is not
                    // written, and read() leaves that field null.
                    json.put(field, Playlist.class.getDeclaredField(field).get(playlist));
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("trackType", item.trackType.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private void read(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            timestamp = json.getLong("timestamp");
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.type = PlaylistType.valueOf(json.getString("type"));
            p.folder = json.optString("folder", null);
            p.ownerClassName = json.optString("ownerClassName", null);
            p.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.currentIndex = json.getInt("currentIndex");
            try {
                for (String field : HEADER) {
                    Field f = Playlist.class.getDeclaredField(field);
                    // Absent keys keep the Playlist defaults, null for strings and 0 for longs;
                    // createdAt, for example, is read with getLong and artist with getString.
                    if (json.has(field)) {
                        f.set(p, (f.getType() == long.class) ? (Object) json.getLong(field) : json.getString(field));
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            JSONArray tracks = json.getJSONArray("tracks");
            // A cancel stops between tracks, and the playlist is still kept with the tracks read
            // so far.
            for (int i = 0; (i < tracks.length()) && !isCancelled(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // uri, title and trackType are required in each track; description, artist, album
                // and year may be missing and then become null.
                AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                        track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("trackType")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                p.items.add(item);
            }
            // Assigned only after everything has been parsed, so an exception leaves the previous
            // playlist in place.
            playlist = p;
        }
    }
}
