/*
 * Runs download requests one at a time on the IntentService worker thread, saving each source URI
 * to a file and reporting downloading, progress, downloaded, cancelled and error states as local
 * broadcasts that carry the request's own extras. onHandleIntent reads the request extras and
 * calls downloadFile, which resolves the target file, holds a Wi-Fi lock and hands the transfer to
 * Downloader with a BroadcastProgress listener. Cancel intents are acted on in onStartCommand on
 * the main thread, which sets the volatile cancelled flag and the listener's flag. The worker sees
 * these through onProgress's return value and after downloadFile returns, while currentUri and
 * lastTimestamp, set by the worker, decide whether a cancel applies.
 */
package com.dralerio.tembangkenanganindonesia;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Cancel request action: onStartCommand acts on it at once, and onHandleIntent skips it when
     * it is later dequeued.
     */
    private static final String ACTION_CANCEL = "com.dralerio.tembangkenanganindonesia.FileDownloader.action.CANCEL";

    /**
     * Request time used to ignore cancel requests older than the download in progress; 0 means
     * unset and turns the check off.
     */
    private static final String EXTRA_TIMESTAMP = "com.dralerio.tembangkenanganindonesia.extra.TIMESTAMP";
    private static final String EXTRA_FROM_URI = "com.dralerio.tembangkenanganindonesia.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.dralerio.tembangkenanganindonesia.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.dralerio.tembangkenanganindonesia.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dralerio.tembangkenanganindonesia.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.dralerio.tembangkenanganindonesia.extra.OVERWRITE";

    private static final String BROADCAST_DOWNLOADING = "com.dralerio.tembangkenanganindonesia.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.dralerio.tembangkenanganindonesia.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_PROGRESS = "com.dralerio.tembangkenanganindonesia.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_CANCELLED = "com.dralerio.tembangkenanganindonesia.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.dralerio.tembangkenanganindonesia.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_PROGRESS_BYTES = "com.dralerio.tembangkenanganindonesia.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.dralerio.tembangkenanganindonesia.extra.TOTAL_BYTES";

    private static final String EXTRA_ERROR_MESSAGE = "com.dralerio.tembangkenanganindonesia.extra.ERROR_MESSAGE";
    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast below can use
     * it.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the saved file, or null if either argument is null or the transfer throws
     * IOException after an error broadcast. When toPath is a directory the name comes from the
     * URI, so a URI ending in /a.mp3 with toPath /music gives /music/a.mp3. With overwrite false
     * an existing file is returned at once, with no broadcast and no download.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent originalIntent) {

        File result = null;

        if (fromUri != null && toPath != null) {
            File f = new File(toPath);
            if (f.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                // IllegalArgumentException is not an IOException, so it escapes the catch below
                // and leaves onHandleIntent.
                if (fileName == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                f = new File(f, fileName);
            }

            if (!overwrite && f.exists()) {
                return f;
            }

            // The lock keeps Wi-Fi up for the length of the transfer.
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting, the single release in the finally block frees
                    // the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String actualToPath = f.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Copying the request's extras lets receivers match each broadcast to the request
                // that caused it.
                if (originalIntent != null) {
                    broadcastIntent.putExtras(originalIntent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, actualToPath);
                broadcastManager.sendBroadcast(broadcastIntent);

                // Kept in a field so onStartCommand and onDestroy can flag this listener as
                // cancelled from the main thread.
                progressListener = new BroadcastProgress(fromUri, new Intent(originalIntent));
                Downloader.download(fromUri, f, acceptHeader, unacceptableMimeTypes, progressListener);
                result = f;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), originalIntent);
            } finally {
                // Released in finally so the lock is dropped after success, IOException or any
                // other exception; isHeld limits the release to a lock that was acquired.
                if (wifiLock != null) {
                    if (wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Sends the cancelled broadcast with the request's extras and the source URI.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the error broadcast with the request's extras, the source URI and the message, which
     * may be null.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the running transfer so its next onProgress reports cancellation and the worker
        // reports a cancelled result.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Cancellation is handled in onStartCommand; the queued cancel intent does nothing here.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Published for onStartCommand, which compares it with the URI of a cancel request.
        FileDownloader.this.currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which disables the staleness check for cancels.
        lastTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Existing files are replaced unless the request asks otherwise.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // The error broadcast still carries the request's extras, even when the URI is null.
        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel takes precedence over a returned file; a null file without a cancel means the
        // error was already broadcast inside downloadFile.
        if (cancelled) {
            broadcastCancelled(currentUri, intent);
        } else if (file != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, currentUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Volatile because cancelled is written on the main thread and read by the worker, while
     * currentUri and lastTimestamp are written by the worker and read on the main thread.
     */
    private volatile boolean cancelled;
    private volatile String currentUri;
    private volatile long lastTimestamp;
    BroadcastProgress progressListener;

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with a download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Only a cancel older than the current request is rejected: cancel 100 against
                // current 200 is stale, while 0 on either side is always valid.
                final boolean validTimestamps = !(timestamp != 0 && lastTimestamp != 0 && timestamp < lastTimestamp);

                // a null fromUri cancels any download; otherwise only cancel the download if fromUri matches the current item being downloaded
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && validTimestamps)) {
                    // Flags both the service and the listener, so the worker stops reporting
                    // progress and reports cancellation.
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(currentUri, intent);
                    // Stops the service; onDestroy then sets the same flags again.
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, is still queued for onHandleIntent, which skips cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges Downloader callbacks to progress broadcasts and reports a cancel back to the
     * downloader through onProgress's return value.
     */
    final class BroadcastProgress implements Downloader.ProgressListener {

        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        /**
         * Set from the main thread by onStartCommand or onDestroy and read on the worker thread in
         * onProgress.
         */
        boolean cancelled;

        BroadcastProgress(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, with a floor of 2 MiB: 100,000,000 bytes gives 5,000,000,
            // while 10,000,000 bytes (500,000) or an unknown total of 0 gives 2,097,152.
            int fivePercent = (int) (totalBytes * 0.05d);
            return Math.max(fivePercent, 2 * 1024 * 1024); // at least 2MB
        }

        @Override
        public final boolean onProgress(long transferredBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, transferredBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    /**
     * Progress broadcast carrying the request's extras plus the bytes done and the total, which
     * stays 0 if setTotalBytes was never called.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
