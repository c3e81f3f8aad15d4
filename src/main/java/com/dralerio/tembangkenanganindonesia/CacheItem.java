/*
 * Holds the serializable cache record for one track. empty() yields the defaults: not completed,
 * no filename and state NONE.
 */
package com.dralerio.tembangkenanganindonesia;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: whether the track is fully downloaded, the path of its file and
 * its download or playback state.
 */
public class CacheItem implements Serializable {

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * Pinned so that serialized entries still deserialize after recompiling.
     */
    private static final long serialVersionUID = 1L;

    public boolean completed;
    public String filename;
    public CacheState state = CacheState.NONE;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
