/*
 * Handles only the SET_DOWNLOADED action, on the worker thread inherited from AudioCacheSaver. It
 * takes the registered map for the file name if there is one, otherwise reads it from the app's
 * files, otherwise starts a fresh one of the default size. It then records the path, the
 * completion flag and the DOWNLOADED state for the key, and writes the whole map back. The
 * notification id passed up is distinct from AudioCacheSaver's.
 */
package com.dralerio.tembangkenanganindonesia;

import android.content.Intent;

import com.dralerio.tembangkenanganindonesia.CacheItem.CacheState;

import java.io.FileNotFoundException;

/**
 * Marks a track downloaded in a cache index that is not AudioCacheService's current one, saves
 * that index, in the foreground as AudioCacheSaver does, and answers with a broadcast that echoes the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    private static final String ACTION_SET_DOWNLOADED = "com.dralerio.tembangkenanganindonesia.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dralerio.tembangkenanganindonesia.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.dralerio.tembangkenanganindonesia.extra.KEY";
    private static final String EXTRA_PATH = "com.dralerio.tembangkenanganindonesia.extra.PATH";

    private static final String BROADCAST_SAVED = "com.dralerio.tembangkenanganindonesia.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.dralerio.tembangkenanganindonesia.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", 3002);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a reply broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = BROADCAST_SAVED;
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing index file is not an error. A fresh map with no delete listener
                    // takes its place, so evicted files are still deleted but nobody is told.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setDownloaded(key, true);
            // Besides the state, setStatus notifies the map's statusListener, which only a
            // registered map can have, since listeners are not serialised.
            map.setStatus(key, CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (Exception e) {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }
        reply(this, result, intent);
    }
}
