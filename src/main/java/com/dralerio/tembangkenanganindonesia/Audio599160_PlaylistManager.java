/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. The intent's action picks the branch in onHandleIntent:
 * loadPlaylist reads a stored playlist through Playlist.PlaylistStore and checks its age, the
 * expand branch builds a larger playlist from string-array resources with
 * Playlist.PlaylistExpander, and savePlaylist writes a playlist back. The static currentPlaylist
 * is the shared state: a successful load or expand replaces it, and expand and save read from it.
 * Each status change goes through setStatus, which also stores it in private SharedPreferences so
 * static helpers can query progress without a service instance. A cancel intent is caught in
 * onStartCommand on the main thread, which sets a flag and marks the loader or expander that is
 * running.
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

/**
 * As an IntentService, queued intents are handled one after another on a worker thread, while
 * onCreate, onStartCommand and onDestroy run on the main thread. The fields that both sides touch
 * are volatile for this reason.
 */
public class Audio599160_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names all start with PREFIX, which getPrefix exposes to code outside
     * the class; extras use the separate EXTRA_PREFIX.
     */
    private static final String PREFIX = "com.dralerio.tembangkenanganindonesia.Audio599160.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.";
    private static final String STATUS_PREF = "STATUS";
    /**
     * Name of the private preferences file; its STATUS_PREF key holds the enum name of the latest
     * status.
     */
    private static final String SHARED_PREF_PLAYLIST_MANAGER = "com.dralerio.tembangkenanganindonesia.Audio599160.PlaylistManager";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
    private static final String ACTION_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Static, so it outlives any one service instance and stays readable through
     * getCurrentPlaylist after the service stops.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read on the main thread in onDestroy; setStatus keeps the
     * stored copy in step with it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Holds the latest store and expander so that main-thread cancellation can reach an operation
     * that is still running.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Construct a {@code PlaylistManager} that can be started using an intent with the specified name.
     */
    public Audio599160_PlaylistManager() {
        super("Audio599160_PlaylistManager");
    }

    /**
     * Sets max age to 0, which loadPlaylist treats as no age limit, so the one-day default in
     * onHandleIntent does not apply to intents built here.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio599160_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only if the load ends without being cancelled or failing and the file is
     * young enough; otherwise it returns null and the status says why. A cancelled load sets no
     * status here, and onHandleIntent then reports CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // add to the measured age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {

                    // Check age of playlist file and proceed if it's young enough.
                    long ageMillisecs = now - loader.timestamp;
                    // Example: now 10,000, timestamp 4,000, age 6,000. With a max of 86,400,000
                    // the playlist is accepted; with 5,000 it is STALE. A timestamp later than now
                    // gives a negative age, which is STALE unless max is 0 or less.
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // currentPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the stored copy rather than the instance field, so it answers from any context, even
     * while no service instance exists. It gives UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Holds the expand request's extras. saveAfterExpanding is true only if the intent also gives
     * a non-empty filename.
     */
    private static class ExpandPlaylistSpec {
        int filesId;
        int titlesId;
        int descriptionsId;
        int trackTypesId;
        boolean saveAfterExpanding;
    }

    /**
     * A null playlist or an empty filename skips straight to ERROR_SAVING plus an error broadcast.
     * A successful save returns early, so the error tail runs only on bad input or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field so onDestroy can see it; onDestroy leaves the loader alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status name goes into the broadcast, so callers set the failure status before calling
     * this; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, so all broadcast paths on the worker can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we're stopping but we're in the middle of loading or expanding a playlist, cancel it.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isStarted() || loader.isRunning()) {
                    // Marking the store CANCELLED is what loader.isCancelled reports to the load
                    // path in onHandleIntent.
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
        // waits for earlier intents. This lets a cancel reach a load or expand that is in
        // progress. stopSelf then ends the service, which leads to onDestroy.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // Every intent, including a cancel, is still passed on and queued; a queued cancel does
        // nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86,400,000 ms (one day) and applies only when the intent carries
                // no max-age extra.
                long maxAge = 1000 * 60 * 60 * 24;
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newList = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns, using the flag and both
                    // workers, so it takes priority over a playlist that was loaded anyway.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newList != null) {
                        if (newList != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced before sending, so a receiver that calls
                            // getCurrentPlaylist sees the new list.
                            currentPlaylist = newList;

                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, newList.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // The status set by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, goes with the broadcast so receivers can tell the cases
                        // apart.
                        Intent i = new Intent();
                        i.setAction(ACTION_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion builds on whatever currentPlaylist holds. With nothing loaded it
                // fails, and the error broadcast carries neither filename nor id.
                Playlist origList = currentPlaylist;
                if (origList == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = origList.id;
                final Playlist newList;

                ExpandPlaylistSpec spec = new ExpandPlaylistSpec();

                // Start with extras from the intent.
                spec.filesId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
                // Each of the four ids must name a string-array resource, since getStringArray
                // throws Resources.NotFoundException for an unknown id and nothing here catches
                // it.
                spec.titlesId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
                spec.descriptionsId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                spec.trackTypesId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: filename "a.list" with the flag true saves after expanding; a null or
                // empty filename gives false whatever the flag says.
                spec.saveAfterExpanding = filename != null && !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, false);

                // The flag is checked only before building; a cancel during the build reaches the
                // expander through expander.cancel instead.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origList.id);
                    newList = null;
                    return;
                } else if (origList != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(origList.id, origList.title);
                        if (expander != null) {
                            String[] filenames = resources.getStringArray(spec.filesId);
                            String[] titleOverrides = resources.getStringArray(spec.titlesId);
                            String[] descriptionOverrides = resources.getStringArray(spec.descriptionsId);
                            String[] trackTypeOverrides = resources.getStringArray(spec.trackTypesId);
                            Playlist.PlaylistExpander currentExpander = expander;
                            // Metadata is copied from the original, so the expanded list keeps its
                            // description, image, author and category; only the tracks come from
                            // the resources.
                            currentExpander.description = origList.description;
                            currentExpander.imageUrl = origList.imageUrl;
                            currentExpander.author = origList.author;
                            currentExpander.category = origList.category;

                            newList = currentExpander.addTracks(filenames, titleOverrides, descriptionOverrides, trackTypeOverrides).build();
                        } else {
                            newList = null;
                        }
                    } else {
                        newList = null;
                    }
                } else {
                    newList = null;
                }

                // Check for cancellation or failure to create the expanded list.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (newList != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told first, then currentPlaylist is replaced and the
                        // expanded broadcast is sent.
                        AudioService.onPlaylistExpanded(newList);

                        if (newList != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = newList;

                            i.putExtra(EXTRA_PLAYLIST_ID, newList.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers see that
                        // broadcast first and then SAVED or an error.
                        if (spec.saveAfterExpanding) {
                            savePlaylist(newList, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the filename is checked, so isSavingOrExpanding reports
                // true for the whole request.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * commit writes synchronously, so the stored status is in place before setStatus returns and
     * before any broadcast that follows.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The field is updated before it is stored, so broadcastError, which reads the field, sends
     * the same value that readStatus returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_PREF, status);
    }
}
