package com.ixtevo.alquran30juzcomplete.alquran30juzlengkap.murottalmerdusheikhmisharyalafasyjuz130;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached audio items by key (the audio's URI), at most size of them: past that the item used
 * longest ago is dropped and its file deleted. Setting anything on an unknown key adds the item.
 * The saver and loader services use it from their own threads, so every access is synchronized.
 */
public class AudioCacheMap {
    /**
     * Size 0: any item set on it is evicted straight away by removeEldestEntry, and its file is
     * deleted if flagged.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    interface DeleteCallback {
        void onDeleted(String key, String path, boolean deleted);
    }

    StatusListener statusListener;
    DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items;

    AudioCacheMap(final int size, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // Access order (third argument true): get and put move a key to the newest end, so the
        // eldest entry is the one used longest ago.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put. With size 3, adding a fourth key evicts the least recently
                // used one.
                if (size() <= size) {
                    return false;
                }
                drop(eldest.getValue());
                return true;
            }
        };
    }

    private void drop(CacheItem item) {
        // Only flagged items with a path have a file. Other items just leave the map.
        if (item.flag && item.path.length() > 0) {
            File file = new File(item.path);
            // A file that is already gone counts as deleted.
            boolean deleted = !file.exists() || file.delete();
            if (deleteCallback != null) {
                deleteCallback.onDeleted(item.key, item.path, deleted);
            }
        }
    }

    /**
     * Adding here can evict another item and delete that item's file.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean hasItem(String key) {
        // containsKey does not count as a use; get, as in isCached, moves the item to the newest
        // end.
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flag;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Never null. The fresh item for an unknown key is not stored in the map.
        return item != null ? item : CacheItem.empty();
    }

    synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    /** The file name of the item's path. */
    synchronized String getItemName(String key) {
        return new File(getItemPath(key)).getName();
    }

    synchronized void setStatus(String key, CacheItem.DownloadStatus status) {
        item(key).status = status;
        // Called while this map's lock is held.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    synchronized void setStatusWithProgress(String key, int progress, CacheItem.DownloadStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    synchronized void setItemFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
    }

    /** A path in getDirectory() for the URI: its file name behind the URI's hash, so names don't clash. */
    String createPath(String uri) {
        // URIs ending in the same file name differ by the hex hash prefix; a hash of 255 gives a
        // name starting "ff-".
        String name = Integer.toHexString(uri.hashCode()) + "-" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /** Adds the other map's items; where both hold a key, the other's item wins. */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // Copied under the other map's lock and added under this one. The two locks are never held
        // together, so two maps merging into each other can't deadlock.
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // putAll goes through put, so a merge past size evicts the oldest items and deletes
            // their files.
            items.putAll(otherItems);
        }
    }

    /** Writes the items to the app's private file of that name. */
    synchronized void save(Context context, String fileName) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                // Values run from least to most recently used, and load adds them in that order,
                // so the eviction order survives a save and load.
                array.put(new JSONObject().put("key", item.key).put("path", item.path).put("flag", item.flag)
                        .put("status", item.status.name()).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /** Reads a map written by save; FileNotFoundException when there is no such file. */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // A missing file has length 0, and openFileInput then throws FileNotFoundException.
        byte[] data = new byte[(int) context.getFileStreamPath(fileName).length()];
        try (DataInputStream in = new DataInputStream(context.openFileInput(fileName))) {
            in.readFully(data);
        }
        // A file holding more items than getCacheSize() keeps only the newest. Flagged items
        // dropped this way lose their files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        try {
            JSONArray array = new JSONArray(new String(data, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = map.item(object.getString("key"));
                item.path = object.getString("path");
                item.flag = object.getBoolean("flag");
                item.status = CacheItem.DownloadStatus.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
