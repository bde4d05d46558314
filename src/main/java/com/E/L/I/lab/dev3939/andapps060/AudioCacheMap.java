package com.E.L.I.lab.dev3939.andapps060;

import android.content.Context;
import android.net.Uri;

import com.E.L.I.lab.dev3939.andapps060.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache index: track URI to CacheItem. It is shared between the cache service and the
 * loader, saver and updater threads, so every access holds the map's lock; listeners are called
 * after the lock is released.
 */
public class AudioCacheMap {

    /**
     * Called once for each file that merge removes from this map. The result is the value
     * File.delete returned, so false means the file is still on disk.
     */
    public interface FileDeleteCallback {
        void onFileDeleted(String key, String path, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * This is the first int of a saved file, and read rejects any other value. A change to the
     * record layout in write and read needs a new number.
     */
    private static final int VERSION = 1;

    FileDeleteCallback deleteCallback;
    StatusListener statusListener;

    /**
     * LinkedHashMap keeps insertion order, so a saved file lists keys in the order they were first
     * added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(FileDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * This never returns null: a null or unknown key gives CacheItem.empty().
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The caller must hold this map's lock. A key not seen before gets a new item added to the
     * map.
     */
    private CacheItem obtainItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Tells the status listener only when the state really changes.
     */
    public void setStatus(String key, CacheState state) {
        if (key == null || state == null) {
            return;
        }
        boolean changed;
        synchronized (this) {
            CacheItem item = obtainItem(key);
            changed = item.state != state;
            item.state = state;
        }
        // The listener field is read once into a local, so another thread clearing it between the
        // test and the call cannot cause a null call.
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheState getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheState.NONE;
    }

    public synchronized void setCached(String key, boolean cached) {
        if (key != null) {
            obtainItem(key).cached = cached;
        }
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.cached;
    }

    /**
     * The saved play position of a track; keys not in the cache have none to change.
     */
    public synchronized void setProgress(String key, int progress) {
        CacheItem item = key != null ? items.get(key) : null;
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * Folds the other map into this one; for a key in both, the other map's item wins unless only
     * this one has a cached file. When both have cached files in different places, this map's file
     * is deleted and the delete callback told.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<String[]> deleted = new ArrayList<>();
        Map<String, CacheItem> theirs;
        // The other map is copied under its own lock, and that lock is released before this map's
        // lock is taken. The two locks are never held together, so two maps merging into each
        // other at once cannot deadlock.
        synchronized (other) {
            theirs = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem their = entry.getValue();
                if (mine != null && mine.cached) {
                    if (!their.cached) {
                        continue;
                    }
                    // The item put below has not been stored yet, so getPath still resolves this
                    // map's own file name and records the file that is being dropped.
                    if (!mine.fileName.equals(their.fileName)) {
                        deleted.add(new String[]{entry.getKey(), getPath(entry.getKey())});
                    }
                }
                items.put(entry.getKey(), their);
            }
        }
        // Deletes and callbacks run after the lock is released, so a callback may call back into
        // this map.
        for (String[] keyAndPath : deleted) {
            boolean result = new File(keyAndPath[1]).delete();
            FileDeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onFileDeleted(keyAndPath[0], keyAndPath[1], result);
            }
        }
    }

    /**
     * The full path of a key's file; a name that is not a key is taken as a file name in the cache
     * directory (the activities pass CacheItem.fileName). Empty when there is no file name.
     */
    public synchronized String getPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A key with no item is used as the file name, e.g. "a.mp3" gives <files
        // dir>/audio_cache/a.mp3.
        String name = item != null ? item.fileName : key;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getPath();
    }

    public synchronized void setPath(String key, String path) {
        if (key != null && path != null) {
            // Only the last name component is kept, e.g. ".../audio_cache/a.mp3" is stored as
            // "a.mp3". getPath rebuilds the full path from the cache directory.
            obtainItem(key).fileName = new File(path).getName();
        }
    }

    /**
     * A path in the cache directory made from the key: its hash keeps names of equal last segments
     * apart, and the last segment keeps the file's extension.
     */
    public String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null) {
            name = "";
        }
        // For example, ".../song%20one.mp3" has the decoded last segment "song one.mp3", which
        // becomes "<hex of key.hashCode()>_song_one.mp3". A URI with no path gives just "<hex>_".
        name = Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getPath();
    }

    public String getDirectory() {
        Context context = NetworkState.getApplicationContext();
        // This only builds the path; nothing here creates the directory.
        return new File(context.getFilesDir(), "audio_cache").getPath();
    }

    /**
     * Reads a cache file from the app's private files; a missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            return read(in);
        } finally {
            in.close();
        }
    }

    /**
     * Writes a temporary file and renames it over the cache file, so a failed save leaves the old
     * file whole. The saver and the updater run on their own threads, so saves take turns.
     */
    void save(Context context, String fileName) throws IOException {
        // The lock is the class, not the instance. Two different maps saved under the same file
        // name would otherwise write the same temporary file at once.
        synchronized (AudioCacheMap.class) {
            File file = context.getFileStreamPath(fileName);
            File tempFile = context.getFileStreamPath(fileName + ".tmp");
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
            try {
                write(out);
            } finally {
                out.close();
            }
            // On failure the temporary file is removed and the previous cache file stays as it
            // was.
            if (!tempFile.renameTo(file)) {
                tempFile.delete();
                throw new IOException("Unable to replace " + file);
            }
        }
    }

    /**
     * The lock is held for the whole walk, so the count written matches the records that follow.
     * The field order here must match read.
     */
    private synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeInt(item.progress);
        }
    }

    private static AudioCacheMap read(DataInputStream in) throws IOException {
        // Fields are read in exactly the order write puts them.
        if (in.readInt() != VERSION) {
            throw new IOException("Unknown cache file version");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.fileName = in.readUTF();
            try {
                // An unknown state name makes the whole file unreadable, not just that record.
                item.state = CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.cached = in.readBoolean();
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}
