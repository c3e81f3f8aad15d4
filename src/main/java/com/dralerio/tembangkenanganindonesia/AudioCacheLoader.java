/*
 * Runs on the IntentService worker thread, one request at a time. It takes the file name from the
 * request, deserialises the AudioCacheMap stored under that name in the app's private files, and
 * registers it with AudioCacheService. The outcome picks one of three broadcast actions, which go
 * out through AudioCacheSaver.reply so the listener gets its own extras back.
 */
package com.dralerio.tembangkenanganindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads a cache index from the app's files, registers it with AudioCacheService and answers with
 * a broadcast that echoes the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.dralerio.tembangkenanganindonesia.extra.FILENAME";

    private static final String BROADCAST_LOADED = "com.dralerio.tembangkenanganindonesia.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.dralerio.tembangkenanganindonesia.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.dralerio.tembangkenanganindonesia.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Starts as success. A missing file, or any other failure such as bad data or a wrong
        // class, overwrites it. FileNotFoundException has to be caught before Exception, since it
        // is one too.
        String result = BROADCAST_LOADED;
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (Exception e) {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }
        AudioCacheSaver.reply(this, result, intent);
    }

    /**
     * Also used by AudioCacheUpdater. The stream is closed even when readObject or the cast
     * throws. A file holding some other class makes the cast throw ClassCastException, which
     * callers catch as a general Exception.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename));
        try {
            return (AudioCacheMap) in.readObject();
        } finally {
            in.close();
        }
    }
}
