/*
 * Runs on a background thread. It points a MediaMetadataRetriever at the asset's byte range inside
 * the package, then hands the retriever to the base class's report along with whether the source
 * could be set. A failed setDataSource is logged rather than thrown, so the listener is always
 * told.
 */
package com.dralerio.tembangkenanganindonesia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset through its file descriptor, which it closes. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final Listener listener;

    public AssetTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is read; the task expects exactly one.
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        boolean hasSource = false;
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            hasSource = true;
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            // The descriptor is closed in every case, so a failed setDataSource does not leave it
            // open.
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        report(listener, retriever, hasSource);
        return null;
    }
}
