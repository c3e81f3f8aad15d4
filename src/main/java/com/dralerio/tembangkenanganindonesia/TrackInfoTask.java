/*
 * Base AsyncTask for track info lookups. A subclass opens a MediaMetadataRetriever in
 * doInBackground for its own parameter type and passes it to report, which reads four tags,
 * releases the retriever and delivers the tags. Nothing is published as progress or as a result;
 * the listener call is the only output.
 */
package com.dralerio.tembangkenanganindonesia;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up what the track info dialog shows, on a worker thread. Listeners are called on that
 * thread, and not at all once the task is cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {

    public interface Listener {
        /** Tags of the track; each is null when absent or when the lookup failed. */
        void onTrackInfoReady(String title, String album, String artist, String year);
    }

    /** Reads the tags of the retriever's source (none if it has no source), releases it and reports them. */
    void report(Listener listener, MediaMetadataRetriever retriever, boolean hasSource) {
        String title = null, album = null, artist = null, year = null;
        // Without a source the retriever is not queried, and all four tags stay null.
        if (hasSource) {
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        }
        // The retriever is released on every path, even without a source. A failing release is
        // only logged, so the listener is still called.
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Tags are read and the retriever released before this check, so a cancelled task still
        // frees the retriever.
        if (!isCancelled()) {
            listener.onTrackInfoReady(title, album, artist, year);
        }
    }
}
