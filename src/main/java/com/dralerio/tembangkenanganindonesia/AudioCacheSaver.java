/*
 * Runs as a foreground IntentService. Each start posts a notification through startForeground
 * before the request is queued. The worker thread then looks up the map AudioCacheService
 * registered under the request's file name and serialises it into the app's private files.
 * Subclasses pass their own thread name and notification id. The reply helper is shared with
 * AudioCacheLoader and AudioCacheUpdater.
 */
package com.dralerio.tembangkenanganindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the cache index AudioCacheService registered under a file name into the app's files, in
 * the foreground, and answers with a broadcast that echoes the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.dralerio.tembangkenanganindonesia.extra.FILENAME";

    private static final String BROADCAST_SAVED = "com.dralerio.tembangkenanganindonesia.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.dralerio.tembangkenanganindonesia.AudioCacheSaver.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    private final int notificationId;

    public AudioCacheSaver() {
        // Notification id 3001. AudioCacheUpdater passes 3002, so each service holds its own
        // foreground notification.
        this("AudioCacheSaver", 3001);
    }

    AudioCacheSaver(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the base class queues the intent for
        // onHandleIntent on the worker thread.
        startForeground(notificationId, new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCache(filename);
        // Stays ERROR when no map is registered under the name or when writing fails.
        String result = BROADCAST_ERROR;
        if (map != null) {
            try {
                write(this, filename, map);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        reply(this, result, intent);
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier file of the same name rather than appending to it.
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, MODE_PRIVATE));
        try {
            out.writeObject(map);
        } finally {
            out.close();
        }
    }

    /** Answers a request with a local broadcast that echoes its extras. */
    static void reply(Context context, String action, Intent request) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so a listener can match the reply to the
        // request it sent.
        reply.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
    }
}
