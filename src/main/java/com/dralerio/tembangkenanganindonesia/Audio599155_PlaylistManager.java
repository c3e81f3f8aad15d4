/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and reports each
 * outcome as a local broadcast. Every step also records a PlaylistStatus in private shared
 * preferences, so other components can ask through the static helpers whether loading, expanding
 * or saving is under way. The current playlist lives in a static field that is shared with
 * callers: a load or expand replaces it, and a save writes it out, so an expand or save needs a
 * playlist to have been loaded or set first. Cancel requests arrive on the main thread through
 * onStartCommand and reach the worker only through the volatile fields.
 */
package com.dralerio.tembangkenanganindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.dralerio.tembangkenanganindonesia.PlaylistStatus.*;

public class Audio599155_PlaylistManager extends IntentService {

    /**
     * The action strings are matched only in onHandleIntent and onStartCommand; an intent with any
     * other action is ignored.
     */
    private static final String ACTION_LOAD = "com.dralerio.tembangkenanganindonesia.Audio599155.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = "com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_EXPAND = "com.dralerio.tembangkenanganindonesia.Audio599155.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = "com.dralerio.tembangkenanganindonesia.Audio599155.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "com.dralerio.tembangkenanganindonesia.Audio599155.PlaylistManager.action.CANCEL";

    private static final String PREFERENCES_NAME = "com.dralerio.tembangkenanganindonesia.Audio599155.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Public broadcast actions that receivers register for with LocalBroadcastManager; every
     * broadcast sent here also carries CATEGORY_DEFAULT.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.dralerio.tembangkenanganindonesia.Audio599155.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.dralerio.tembangkenanganindonesia.Audio599155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.dralerio.tembangkenanganindonesia.Audio599155.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.dralerio.tembangkenanganindonesia.Audio599155.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR = "com.dralerio.tembangkenanganindonesia.Audio599155.PlaylistManager.broadcast.ERROR";

    /**
     * The status extra holds the enum constant's name(), so receivers can turn it back with
     * PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = "com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so it outlives each service instance and is the playlist that later expand and save
     * requests work on.
     */
    private static Playlist loadedPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are written from the main thread in onStartCommand and read on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Reused for both loading and saving, so it always refers to the most recent store operation.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private volatile PlaylistStatus status = UNKNOWN;

    /**
     * Keeps the in-memory field and the stored preference in step; readStatus only sees the
     * preference.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        saveStatus(PREF_STATUS, status);
    }

    /**
     * A max age of 0 turns the staleness check in loadPlaylist off, so any saved playlist is
     * accepted; without the extra, onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio599155_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or throws. If the
     * store reports a cancel without throwing, the status set by the caller stays as it is.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before loading, so a slow load does not add to the computed
                // age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                if( !playlistLoader.isCancelled() && !playlistLoader.isFailed() )
                {
                    long age = now-playlistLoader.timestamp;
                    // Example with a max age of 86,400,000 ms: a file stamped 90,000,000 ms before
                    // now has an age above the limit and is marked STALE; a timestamp in the
                    // future gives a negative age and is also STALE unless the max age is 0 or
                    // less.
                    if( (maxAgeMilliSecs <= 0L) || (age >= 0L && age <= maxAgeMilliSecs) )
                    {
                        playlist = playlistLoader.toPlaylist(this);

                        setStatus(FRESH);

                        AudioService.onPlaylistLoaded(playlist); // pass loaded playlist to service
                    }
                    else
                    {
                        setStatus(STALE); // loaded playlist is too old
                    }
                }
                else if (playlistLoader.isFailed())
                {
                    setStatus(ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            if (sharedPreferences.contains(PREF_STATUS))
            {
                String value = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(value);
            }
        }
        return status;
    }

    public static String getPrefix()
    {
        return PREFERENCES_NAME + ".";
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename falls through to the error path below.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // SAVING is set before the store is created, so onDestroy sees it and leaves a running
            // save alone.
            setStatus(SAVING);

            playlistLoader = new Playlist.PlaylistStore(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    setStatus(SAVED);
                    broadcastSaved(filename);
                    // Returning here skips the shared error path, which handles both bad input and
                    // an IOException.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        setStatus(ERROR_SAVING);
        // The filename may be null, in which case broadcastError leaves the extra out.
        broadcastError(filename, null);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the current status field, so callers set the failure status before calling this; the
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString(key, playlistStatus.name());
                // commit() writes synchronously, so a readStatus from another component right
                // after this sees the new value.
                editor.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING is counted as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    public Audio599155_PlaylistManager()
    {
        super("Audio599155_PlaylistManager"); // name is for debugging purposes only
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast goes through this manager, and onHandleIntent only runs after onCreate
        // has set it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel unfinished loading unless a save is running
        if( status != SAVING && playlistLoader != null && (playlistLoader.isStarted() || playlistLoader.isRunning()) )
        {
            playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        // Cancel unfinished expansion
        if( playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning()) )
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Each request runs to completion on the single worker thread before the next queued
        // intent starts.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before any checks, so isLoading reports true from this point
                // on.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when the intent has no max-age
                // extra.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L); // default: 1 day
                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs); // Handle loading

                    // The cancel check runs after the load returns, so a cancel that arrives
                    // during the load overrides the result, even a FRESH status that loadPlaylist
                    // has already stored.
                    if( cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled()) )
                    {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent i = new Intent();
                            i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before broadcasting, so a receiver that
                            // calls getLoadedPlaylist gets this playlist.
                            loadedPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else
                    {
                        Intent i = new Intent();
                        i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
                else
                {
                    // The error broadcast then carries no filename extra when the name was null.
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                Playlist playlist = null;
                setStatus(EXPANDING);
                // Expansion works only on the playlist already held in the static field; without
                // one it goes straight to ERROR_EXPANDING.
                Playlist oldPlaylist = loadedPlaylist;
                String playlistId = null;

                if (oldPlaylist != null)
                {
                    playlistId = oldPlaylist.id;
                    // A missing resource-ID extra gives 0, which is passed to getStringArray
                    // unchanged.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Saving after expansion is honoured only when a non-empty filename is
                    // supplied.
                    if( filename != null && !"".equals(filename) )
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Checked once before building; a cancel that arrives later is caught by the
                    // expander check below.
                    if( cancelled )
                    {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if(oldPlaylist != null)
                    {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The new playlist keeps the old id, title, description, image URL,
                            // category and source, and takes its tracks from the four parallel
                            // resource arrays.
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (playlistExpander != null)
                            {
                                String[] pathnames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.imageUrl = oldPlaylist.imageUrl;
                                playlistExpander.category = oldPlaylist.category;
                                playlistExpander.source = oldPlaylist.source;
                                playlist = playlistExpander.addTracks(pathnames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // onStartCommand or onDestroy may cancel the expander on the main thread while
                    // addTracks and build run here.
                    if( (playlistExpander != null) && (playlistExpander.isCancelled()) ) // can be cancelled by other thread
                    {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);

                        return;
                    }

                    if (playlist != null) {
                        setStatus(EXPANDED);

                        // AudioService is told before the static field is replaced and the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist); // notify service about the expansion

                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        // When this save runs, the stored status ends as SAVED or ERROR_SAVING
                        // rather than EXPANDED.
                        if(saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename); // playlist is already expanded
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        // playlistId is the old playlist's id, so receivers can tell which
                        // expansion failed.
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            } else if (ACTION_SAVE.equals(action))
            {
                setStatus(SAVING);
                // Saves whatever playlist the last load, expansion or setLoadedPlaylist left in
                // the static field; a null one ends in ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename); // Handle saving
                return;
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, so a cancel takes effect while the
     * worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // The flag is only read between steps in onHandleIntent, so the store and expander
                // are also cancelled directly.
                cancelled = true; // mark this service for cancellation

                if(playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED; // cancel loading
                }
                if(playlistExpander != null)
                {
                    playlistExpander.cancel(); // cancel expanding
                }

                // Stopping the service runs onDestroy, which repeats its own cancel checks.
                stopSelf(); // cancel service
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores its action.
        return super.onStartCommand(intent, flags, startId);
    }
}
