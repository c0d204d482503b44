/*
 * Stores cache entries keyed by source URI and persists them as a count followed by fixed records,
 * which save writes and load reads back. setStatus, markDownloaded and setLocalPath create entries
 * on demand through item(), which expects its caller to hold the lock. merge copies another map's
 * entries in, and setStatus reports each real change to statusListener outside the lock.
 */
package com.mivorio.prayer.of.the.muslims;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache index: a CacheItem for each source URI. The cache service, its loader, saver
 * and updater and the screens' sync tasks use it from different threads, so every access holds
 * the map's lock.
 */
public class AudioCacheMap {

    /**
     * Told about a cached file that the map deleted by itself.
     */
    interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    /**
     * A shared map with no delete listener; while it holds nothing, getStatus gives NONE and
     * getItem gives CacheItem.empty() for any key.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheManager.StatusListener statusListener;
    DeleteListener deleteListener;

    /**
     * Guarded by this map's lock; load fills a new map's entries before any other thread can see
     * it.
     */
    private final Map<String, CacheItem> mItems = new HashMap<>();

    AudioCacheMap(DeleteListener listener) {
        deleteListener = listener;
    }

    // one record per entry: source URI, state name, downloaded flag, local path ("" for none), progress
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                item.localPath = in.readUTF();
                item.progress = in.readInt();
                map.mItems.put(key, item);
            }
        }
        return map;
    }

    synchronized void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // The lock is held for the whole write, so the count always matches the records that
            // follow; records come in HashMap order, which load does not depend on.
            out.writeInt(mItems.size());
            for (Map.Entry<String, CacheItem> entry : mItems.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.cached);
                out.writeUTF(item.localPath != null ? item.localPath : "");
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * This map absorbs the other one: its entries replace these. When both had the file cached at
     * different paths, the file of the replaced entry is no longer known and is deleted.
     */
    void merge(AudioCacheMap other) {
        if(other == null || other == this) {
            return;
        }

        Map<String, CacheItem> items;
        // The other map's lock is released before this one is taken, so two maps merging into each
        // other never hold both locks at once.
        synchronized (other) {
            items = new HashMap<>(other.mItems);
        }

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final String key = entry.getKey();
            CacheItem item = entry.getValue();
            CacheItem replaced;
            synchronized (this) {
                // Each entry is put under a separate hold of the lock, so readers may see the map
                // partly merged between entries.
                replaced = mItems.put(key, item);
            }

            // If the old entry was cached at /a.mp3 and the new one at /b.mp3, /a.mp3 is deleted;
            // the same path, an empty or null old path, or either entry not cached deletes
            // nothing.
            if(replaced != null && replaced.cached && item.cached && replaced.localPath != null
                    && replaced.localPath.length() > 0 && !replaced.localPath.equals(item.localPath)) {
                final String path = replaced.localPath;
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean deleted) {
                        // deleteListener is read when the result arrives, not when the merge ran.
                        if(deleteListener != null) {
                            deleteListener.onDeleteResult(key, path, deleted);
                        }
                    }
                }).execute(path);
            }
        }
    }

    // an entry is created when missing
    private CacheItem item(String key) {
        // Callers must already hold the lock; every caller is synchronized on this map.
        CacheItem item = mItems.get(key);
        if(item == null) {
            item = new CacheItem();
            mItems.put(key, item);
        }
        return item;
    }

    // the playback position; only for known entries
    synchronized void updateProgress(String key, int progress) {
        CacheItem item = mItems.get(key);
        if(item != null) {
            item.progress = progress;
        }
    }

    /**
     * Creates the entry when missing. The status listener hears of every change, which is how the
     * cache service knows that the map needs saving.
     */
    void setStatus(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            // changed compares with the old state, which for a new entry is whatever state
            // CacheItem starts in; setting the same state twice reports it only once.
            changed = item.state != state;
            item.state = state;
        }

        // Read once, so the null check and the call see the same listener, and the call is made
        // after the lock is released, so the listener runs without this map's lock.
        AudioCacheManager.StatusListener listener = statusListener;
        if(changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = mItems.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    synchronized boolean hasItem(String key) {
        return mItems.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = mItems.get(key);
        // The stored entry itself is returned, so its fields can be changed outside the map's
        // lock.
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean isCached(String key) {
        CacheItem item = mItems.get(key);
        return item != null && item.cached;
    }

    synchronized void markDownloaded(String key, boolean downloaded) {
        item(key).cached = downloaded;
    }

    /**
     * The stored path of an entry, "" when it has none. The screens pass an entry's localPath
     * instead of a URI: a name that is not a key comes back as it is.
     */
    synchronized String getLocalPath(String key) {
        CacheItem item = mItems.get(key);
        if(item != null) {
            // With key "k" stored with path "/sd/a.mp3", "k" gives "/sd/a.mp3"; "/sd/a.mp3"
            // itself, not being a key, comes back unchanged; null gives "".
            return item.localPath != null ? item.localPath : "";
        }
        return key != null ? key : "";
    }

    synchronized void setLocalPath(String key, String path) {
        item(key).localPath = path;
    }

    // the app's folder on the external storage, which it may write without a permission
    String getCacheDir() {
        // Not synchronized, since it reads no map state.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.prayer.of.the.muslims/cache/audio").getPath();
    }

    // the file name of the URI, in the cache folder
    String getDownloadPath(String key) {
        // Only the last path segment is kept, so two URIs ending in the same file name share one
        // path, and the key must have a path segment.
        return new File(getCacheDir(), Uri.parse(key).getLastPathSegment()).getPath();
    }
}
