/*
 * Opens a MediaMetadataRetriever on the single URL or path given to execute, then hands it to the
 * inherited report, which reads the tags, releases the retriever and calls the listener. A source
 * that cannot be opened is still reported, with every tag null.
 */
package com.dralerio.tembangkenanganindonesia;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.util.HashMap;

/** Reads the tags of a track at an http(s) URL or a file path. */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    private final Listener listener;

    public RemoteTrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        boolean hasSource = false;
        try {
            // URLUtil.isNetworkUrl accepts only http and https, and the map overload takes request
            // headers, none here. Anything else, such as "/sdcard/a.mp3", is opened as a local
            // path.
            if (URLUtil.isNetworkUrl(urls[0])) {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(urls[0]);
            }
            hasSource = true;
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        report(listener, retriever, hasSource);
        return null;
    }
}
