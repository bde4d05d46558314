package com.E.L.I.lab.dev3939.andapps060;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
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
 * The tracks of one audio section with the play position and modes. The id names the source (the
 * owner activity's class name), the name and the folder hold the section's asset path.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceReason { MANUAL }

    public enum PlaylistOrigin { AUTOMATIC }

    // The metadata fields the PlaylistManagers copy from a playlist to its expander, in the order
    // of metadataValues()
    private static final String[] METADATA_KEYS = {"format", "category", "description", "options",
            "genre", "artwork", "language", "creator", "info", "annotation", "image", "title",
            "author", "baseUrl", "fileName", "items", "key", "source", "tag", "sourceType",
            "imageName", "coverArt", "comment", "extras", "year", "albumArtUri", "artist", "album"};

    public String id;
    public String name;
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String format, category, description, options, genre, artwork, language, creator,
            info, annotation, image, title, author, baseUrl, fileName, items, key, source, tag,
            sourceType, imageName, coverArt, comment, extras, year, albumArtUri, artist, album;

    private final List<AudioItem> tracks = new ArrayList<>();
    // Play order used in SHUFFLE mode: positions into tracks
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; addTrack sets it to 0 when the first track arrives.
     */
    private int currentIndex = -1;

    /**
     * Must list the fields in the order of METADATA_KEYS and setMetadata, because save and
     * readPlaylist pair values with keys by index.
     */
    private String[] metadataValues() {
        return new String[]{format, category, description, options, genre, artwork, language,
                creator, info, annotation, image, title, author, baseUrl, fileName, items, key,
                source, tag, sourceType, imageName, coverArt, comment, extras, year, albumArtUri,
                artist, album};
    }

    /**
     * v needs at least 28 entries in the order of METADATA_KEYS; a shorter array throws.
     */
    private void setMetadata(String[] v) {
        format = v[0]; category = v[1]; description = v[2]; options = v[3]; genre = v[4];
        artwork = v[5]; language = v[6]; creator = v[7]; info = v[8]; annotation = v[9];
        image = v[10]; title = v[11]; author = v[12]; baseUrl = v[13]; fileName = v[14];
        items = v[15]; key = v[16]; source = v[17]; tag = v[18]; sourceType = v[19];
        imageName = v[20]; coverArt = v[21]; comment = v[22]; extras = v[23]; year = v[24];
        albumArtUri = v[25]; artist = v[26]; album = v[27];
    }

    private void addTrack(AudioItem item) {
        // order holds each list position once; appending the new position keeps a shuffled order
        // valid, with new tracks at its end.
        order.add(tracks.size());
        tracks.add(item);
        // Only the first track becomes current; later additions leave the current track alone.
        if (currentIndex == -1) {
            currentIndex = 0;
        }
    }

    public int size() {
        return tracks.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null instead of throwing.
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    /**
     * The URI of a track, the key of its cache entry.
     */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // The index is not checked; an out-of-range value is stored, and getCurrentItem then
        // returns null.
        currentIndex = index;
    }

    public boolean isCurrent(int index) {
        return index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            // The first match wins when a track appears twice.
            if (tracks.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            // TextUtils.equals lets a null uri match a track whose uri is null.
            if (TextUtils.equals(tracks.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Draws a new play order for SHUFFLE mode; the list order stays as it is.
     */
    public void shuffle() {
        // Only order changes, so currentIndex still names the same track.
        Collections.shuffle(order);
    }

    /**
     * Moves to the next track in play order. After the last track it wraps around when all tracks
     * repeat, otherwise no track is current any more.
     */
    public void next(AdvanceReason reason) {
        // With no current track the position is -1 in both modes, so next starts at the first
        // track in play order.
        int position = playPosition();
        if (position + 1 < order.size()) {
            currentIndex = trackAt(position + 1);
        } else {
            // Only ALL_TRACKS wraps; with OFF or ONE_TRACK, passing the end clears the current
            // track.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS && !order.isEmpty() ? trackAt(0) : -1;
        }
    }

    /**
     * Moves to the previous track in play order. Before the first track it wraps around when all
     * tracks repeat, otherwise it stays on the first.
     */
    public void previous() {
        int position = playPosition();
        if (position > 0) {
            currentIndex = trackAt(position - 1);
        } else if (!order.isEmpty()) {
            // Also reached with no current track (position -1). With 5 tracks and ALL_TRACKS,
            // previous on the first goes to the fifth; otherwise it stays on the first.
            currentIndex = trackAt(repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0);
        }
    }

    private int playPosition() {
        // In SHUFFLE mode the current track's place is looked up in order; in SEQUENTIAL mode the
        // list index is the place.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
    }

    private int trackAt(int position) {
        // The inverse of playPosition: maps a place in play order back to a list index.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * True when both playlists come from the same source.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Only the ids are compared, so playlists with different tracks can still count as the
        // same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * True only for this very playlist.
     */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * True when the other playlist holds the same tracks in the same play order.
     */
    public boolean hasSameOrder(Playlist other) {
        // Different sizes or shuffle modes never compare equal, even when the tracks are
        // identical.
        if (other == null || other.size() != size() || other.shuffleMode != shuffleMode) {
            return false;
        }
        for (int i = 0; i < order.size(); i++) {
            int track = trackAt(i);
            // Compares play order, not list order: in SHUFFLE mode each side goes through its own
            // order.
            if (!tracks.get(track).isSameItem(other.tracks.get(other.trackAt(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Playlist keeps no static state, so there is nothing to bring in line before a merge.
     */
    public static void checkConsistency() {
    }

    /**
     * True when a section's tracks include a remote playlist, which only PlaylistExpander can turn
     * into tracks.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Stops at the shorter array, so extra types or files are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from a section's track arrays. Remote playlists among the tracks are
     * fetched and replaced by their entries, so addTracks with such a track must run off the main
     * thread.
     */
    public static class PlaylistExpander {
        public String path;
        public PlaylistOrigin origin;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String format, category, description, options, genre, artwork, language, creator,
                info, annotation, image, title, author, baseUrl, fileName, items, key, source, tag,
                sourceType, imageName, coverArt, comment, extras, year, albumArtUri, artist, album;

        private String id;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean built;
        private boolean failed;

        public PlaylistExpander(Context context) {
        }

        /**
         * For a playlist that exists: keeps its id, and its name as the path.
         */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            // The existing name becomes path, which build copies into both name and folder.
            this.path = name;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // running brackets the loop so another thread can see an expansion in progress.
            running = true;
            // titles, descriptions and trackTypes must be at least as long as files. A cancel
            // stops before the next track and keeps the tracks already added.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
                if (type == AudioItem.TrackType.PLAYLIST) {
                    try {
                        // A playlist track is replaced by its entries at its place in the order;
                        // titles[i] is not used for it.
                        addEntries(files[i], descriptions[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed fetch does not stop the loop, but build() will return null.
                        failed = true;
                    }
                } else {
                    tracks.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                }
            }
            running = false;
            return this;
        }

        /**
         * Adds the entries of an M3U playlist. An entry announced with a length of -1 is a live
         * stream, any other a remote file.
         */
        private void addEntries(String playlistUrl, String description) throws IOException {
            URL url = new URL(playlistUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                // getResponseCode sends the request; any code but 200 becomes an IOException,
                // which makes the build fail.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + playlistUrl);
                }
                // Read as UTF-8 whatever the server declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The duration sits between "#EXTINF:" (8 characters) and the first comma,
                        // so "#EXTINF:-1,Radio" gives the length "-1" and the title "Radio".
                        String length = comma > 0 ? line.substring(8, comma) : line.substring(8);
                        live = length.trim().startsWith("-1");
                        // Without a comma there is no title, and the entry line itself is used
                        // instead.
                        title = comma > 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative entries resolve against the playlist URL: "a.mp3" listed in
                        // ".../x/list.m3u" becomes ".../x/a.mp3".
                        String entry = new URL(url, line).toString();
                        tracks.add(new AudioItem(title != null ? title : line, description, entry,
                                live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE));
                        // The title and the live flag apply to the next entry only, then reset.
                        title = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * The playlist of the tracks added so far, or null when a remote playlist could not be read.
         */
        public Playlist build() {
            // Set even when returning null, so isPending turns false either way.
            built = true;
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            // A new playlist takes the owner activity's class name as its id.
            playlist.id = id != null ? id : ownerClassName;
            playlist.name = path;
            playlist.folder = path;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.setMetadata(new String[]{format, category, description, options, genre,
                    artwork, language, creator, info, annotation, image, title, author, baseUrl,
                    fileName, items, key, source, tag, sourceType, imageName, coverArt, comment,
                    extras, year, albumArtUri, artist, album});
            // addTrack builds the play order in list order and makes the first track current.
            for (AudioItem track : tracks) {
                playlist.addTrack(track);
            }
            return playlist;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * True while tracks are being added.
         */
        public boolean isRunning() {
            return running;
        }

        /**
         * True until the playlist is built or the expander cancelled.
         */
        public boolean isPending() {
            return !built && !cancelled;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files folder, and reads it back with the time
     * it was saved.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, LOADING, SAVING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its saved time. A file that is not a saved playlist leaves the loader
         * failed.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled beforehand returns without opening the file.
            if (!begin(LoaderState.LOADING)) {
                return;
            }
            // A missing file throws FileNotFoundException, an IOException, to the caller.
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // A cancel stops the reading; end() below then leaves the state CANCELLED whatever
                // the parse gives.
                while ((count = in.read(buffer)) != -1 && state != LoaderState.CANCELLED) {
                    bytes.write(buffer, 0, count);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp counts as not a saved playlist.
                timestamp = json.getLong("timestamp");
                end(LoaderState.FINISHED);
            } catch (JSONException e) {
                e.printStackTrace();
                end(LoaderState.FAILED);
            } finally {
                in.close();
            }
        }

        /**
         * The playlist of the file that load read.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            // json is set only when the file text parsed as a JSON object.
            if (json == null) {
                throw new IOException("No playlist loaded");
            }
            try {
                Playlist result = new Playlist();
                // save writes null fields with putOpt, so they are absent; the null fallback
                // restores them as null rather than empty.
                result.id = json.optString("id", null);
                result.name = json.optString("name", null);
                result.folder = json.optString("folder", null);
                // The modes are stored by enum name; an unknown name throws
                // IllegalArgumentException and is reported as not a saved playlist.
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
                String[] values = new String[METADATA_KEYS.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = json.optString(METADATA_KEYS[i], null);
                }
                result.setMetadata(values);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("title", null),
                            track.optString("description", null), track.optString("uri", null),
                            AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    result.addTrack(item);
                }
                // Set after the tracks, because addTrack sets it to 0 on the first track. The
                // shuffle order is not saved and comes back as list order.
                result.currentIndex = json.getInt("currentIndex");
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a saved playlist", e);
            }
        }

        /**
         * Writes the playlist with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            if (!begin(LoaderState.SAVING)) {
                return;
            }
            String text;
            try {
                JSONObject out = new JSONObject();
                // The save time becomes timestamp on the next load.
                out.put("timestamp", System.currentTimeMillis());
                out.putOpt("id", playlist.id);
                out.putOpt("name", playlist.name);
                out.putOpt("folder", playlist.folder);
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("playerState", playlist.playerState.name());
                out.put("currentIndex", playlist.currentIndex);
                String[] values = playlist.metadataValues();
                for (int i = 0; i < values.length; i++) {
                    // putOpt leaves out null values, so null metadata gets no key in the file.
                    out.putOpt(METADATA_KEYS[i], values[i]);
                }
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject track = new JSONObject();
                    track.putOpt("title", item.title);
                    track.putOpt("description", item.description);
                    track.putOpt("uri", item.uri);
                    track.put("type", item.type.name());
                    track.putOpt("artist", item.artist);
                    track.putOpt("album", item.album);
                    track.putOpt("year", item.year);
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                // The text is built in full before the file is opened, so a JSON error leaves an
                // existing file untouched.
                text = out.toString();
            } catch (JSONException e) {
                end(LoaderState.FAILED);
                throw new IOException("Playlist not saved", e);
            }
            // MODE_PRIVATE replaces any earlier file with that name.
            OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                stream.write(text.getBytes("UTF-8"));
                end(LoaderState.FINISHED);
            } finally {
                stream.close();
            }
        }

        // A loader cancelled before it starts does nothing; a cancel while it runs is kept
        private synchronized boolean begin(LoaderState running) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = running;
            return true;
        }

        private synchronized void end(LoaderState result) {
            if (state != LoaderState.CANCELLED) {
                state = result;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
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
