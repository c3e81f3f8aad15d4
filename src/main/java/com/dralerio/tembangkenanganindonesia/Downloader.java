/*
 * Streams an HTTP response body into a target file in chunks of the listener's buffer size,
 * calling back with the running byte count after each chunk. The listener first gets the declared
 * length. It can stop the transfer by returning true from onProgress. In that case, or on any
 * exception while copying, the partial file is deleted before the connection is closed.
 */
package com.dralerio.tembangkenanganindonesia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file, reporting progress after each buffer-sized chunk. The file is
 * removed again unless the download completes.
 */
public final class Downloader {

    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        int getBufferSize();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long transferredBytes);
    }

    private Downloader() {
    }

    public static void download(String url, File target, String acceptHeader, Collection<String> badMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getContentType sends the request, so the Accept header must be set before it. Only
            // the lower-cased media type before any ';' is compared: "Text/HTML; charset=UTF-8" is
            // checked as "text/html".
            String contentType = connection.getContentType();
            if (contentType != null && badMimeTypes != null
                    && badMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("The server sent " + contentType + " instead of the requested file");
            }
            // An unknown length (-1) is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            byte[] buffer = new byte[listener.getBufferSize()];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            boolean completed = false;
            try {
                long transferred = 0;
                int count;
                while ((count = fill(in, buffer)) > 0) {
                    out.write(buffer, 0, count);
                    transferred += count;
                    if (listener.onProgress(transferred)) {
                        // Leaves completed false, so the finally block deletes the partial file.
                        return;
                    }
                }
                completed = true;
            } finally {
                out.close();
                in.close();
                if (!completed) {
                    target.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads until the buffer is full or the stream ends, so every chunk except the last has
     * exactly the buffer length. A return of 0 means end of stream.
     */
    private static int fill(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        int count;
        while (total < buffer.length && (count = in.read(buffer, total, buffer.length - total)) >= 0) {
            total += count;
        }
        return total;
    }
}
