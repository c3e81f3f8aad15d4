/*
 * Tracks one CacheItem per track URI, holding the download state, a completion flag, the file path
 * and a play position. Every read and write locks the map. entry() creates a missing item and
 * trims right away, so the size bound holds after each call. setStatus changes the state under the
 * lock but notifies statusListener outside it. mergeFrom adds another index's entries and trims
 * the same way.
 */
package com.dralerio.tembangkenanganindonesia;

import android.webkit.URLUtil;

import com.dralerio.tembangkenanganindonesia.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one cache index, keyed by track URI. Holds at most maxEntries entries: past that
 * the least recently used entry is dropped and its file deleted. CacheItem.filename holds the full
 * path of the file, and getPath also accepts such a path in place of a URI. Saved and loaded by
 * Java serialization; the listeners are not saved.
 */
public class AudioCacheMap implements Serializable {

    public interface DeleteListener {
        void onDelete(String uri, String path, boolean success);
    }

    /**
     * With maxEntries 0, any entry created on this shared instance is dropped again by trim at
     * once, so it stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final long serialVersionUID = 1L;

    public transient CacheStatusSource.StatusListener statusListener;
    public transient DeleteListener deleteListener;

    private final int maxEntries;
    /**
     * Access order (the third argument, true) starts the iterator at the least recently used key,
     * and trim depends on that. get and put move a key to the end; containsKey, used by hasEntry,
     * does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxEntries, DeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    public void setStatus(String key, CacheState status) {
        synchronized (this) {
            entry(key).state = status;
        }
        // Read once into a local so a concurrent clear cannot null it between the check and the
        // call. It runs outside the lock, so the listener may call back into the map.
        CacheStatusSource.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setDownloaded(String key, boolean completed) {
        entry(key).completed = completed;
    }

    public synchronized CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheState.NONE;
    }

    /**
     * Locks this map and then other. For a shared key, other's item replaces this one's. The
     * combined entries are then trimmed to this map's bound, deleting the files of whatever is
     * evicted.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
        trim();
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            return key;
        }
        // An entry that has no file yet yields "" rather than the key, so callers do not mistake
        // the URI for a path.
        return item.filename != null ? item.filename : "";
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.completed;
    }

    public String getDirectory() {
        return new File(ConnectivityUtils.context().getCacheDir(), "audio").getPath();
    }

    public String createPath(String key) {
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getPath();
    }

    public synchronized void setPath(String key, String path) {
        entry(key).filename = path;
    }

    /**
     * The path of the entry's file relative to getDirectory(), "" without an entry.
     */
    public synchronized String getPartialPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? AudioCacheService.fileName(item.filename) : "";
    }

    public synchronized void setPosition(String key, int position) {
        ((Entry) entry(key)).position = position;
    }

    /**
     * These are two separate lock acquisitions, so another thread can see the new position before
     * the new state.
     */
    public void setPositionAndStatus(String key, int position, CacheState status) {
        setPosition(key, position);
        setStatus(key, status);
    }

    /**
     * Callers hold the lock. The new item goes in as the most recent entry, so trim evicts older
     * entries first and removes it only when maxEntries is 0.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new Entry();
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void trim() {
        // Walks from the eldest entry, and removing through the iterator keeps it valid. Example:
        // with maxEntries 2 holding A then B, adding C makes the size 3, so A is removed and its
        // file deleted.
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        while (items.size() > maxEntries) {
            Map.Entry<String, CacheItem> dropped = eldest.next();
            eldest.remove();
            String path = dropped.getValue().filename;
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // Success also counts a file that was already gone, so the listener hears of
                // failure only when the file is still there.
                boolean success = file.delete() || !file.exists();
                if (deleteListener != null) {
                    deleteListener.onDelete(dropped.getKey(), path, success);
                }
            }
        }
    }

    /**
     * Synchronized so the entries cannot change while they are being serialised.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    private static final class Entry extends CacheItem {
        private static final long serialVersionUID = 1L;

        int position;
    }
}
