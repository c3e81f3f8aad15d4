/*
 * Derives the server's statistics page from a stream URL, downloads it on the AsyncTask worker
 * with fixed timeouts, and parses it with ShoutcastStats.parse. Every failure, from a malformed
 * URL to an unreadable page, leaves the empty instance as the result. The listener runs on the
 * worker thread unless the task was cancelled.
 */
package com.dralerio.tembangkenanganindonesia;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches the Shoutcast v1 statistics page (/7.html) of a live stream's server. */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    public interface Listener {
        /** The stream's statistics, or ShoutcastStats.empty() when they could not be read. */
        void onStatsLoaded(ShoutcastStats stats);
    }

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... streamUrls) {
        ShoutcastStats stats = ShoutcastStats.empty();
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrls[0]);
            // Keeps protocol, host and port and swaps the path, so a stream on port 8000 with path
            // "/;stream" is asked for "/7.html" on port 8000. A URL without a port gives getPort()
            // -1, which keeps the protocol's default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // Connecting and each read wait at most 15 seconds, so a silent server cannot hold the
            // worker indefinitely.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Shoutcast v1 sends the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // The page is decoded as UTF-8 whatever charset the server declares.
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            for (int n; (n = reader.read(buffer)) != -1; ) {
                page.append(buffer, 0, n);
            }
            reader.close();
            // parse returns the empty instance for a page of the wrong shape, so a reply that is
            // not a statistics page also ends as empty().
            stats = ShoutcastStats.parse(page.toString());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            // disconnect runs on success and failure alike, releasing the connection.
            if (connection != null) connection.disconnect();
        }
        // The check comes after the fetch, so a task cancelled while waiting on the network
        // reports nothing.
        if (!isCancelled()) {
            listener.onStatsLoaded(stats);
        }
        return null;
    }
}
