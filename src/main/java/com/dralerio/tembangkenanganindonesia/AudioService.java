/*
 * Runs as a started and bound service. Its one live instance is kept in a static field so that
 * playlist managers on worker threads can hand it lists through the main thread. A PLAY either
 * plays a track of the list already held or, for a list it lacks, fires the request's load
 * PendingIntent and waits until takeUp receives that list. play builds a fresh MediaPlayer per
 * track and prepares it asynchronously; onPrepared starts it, onCompletion advances the list and
 * onError stops with an error. Every state change goes through setState, which copies the state
 * into the playlist, drives the position broadcast and announces the change.
 */
package com.dralerio.tembangkenanganindonesia;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: assets from the playlist's folder, remote
 * files (from the audio cache once downloaded) and live streams. Its state, position, title and
 * errors go out as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.dralerio.tembangkenanganindonesia.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Set in onCreate and cleared in onDestroy. offer reads it on the main thread, so a list that
     * arrives after destruction is dropped.
     */
    private static volatile AudioService instance;

    /**
     * resumePosition is applied only at the next onPrepared, and only while resumePending is set;
     * onPrepared then clears the flag.
     */
    public int resumePosition;
    private volatile boolean resumePending;
    private volatile Playlist playlist;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile AudioItem currentItem;
    private volatile String trackTitle = "";
    private volatile boolean streaming;
    private volatile int duration = -1;
    /**
     * Answered by getRepeatMode only while no playlist is held. An adopted list keeps its own
     * repeat mode.
     */
    private volatile Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private int playerType;
    private MediaPlayer player;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    /**
     * pendingId names the list a PLAY waits for, and null means nothing is waiting. pendingIndex
     * is the track to play once that list arrives.
     */
    private String pendingId;
    private int pendingIndex;
    private BroadcastReceiver notLoadedReceiver;
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until this connection arrives, cacheService is null and play streams remote tracks
            // instead of using cached files.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Reposts itself every 1000 ms while Playing. setState removes it on every change and posts it
     * again only for Playing, so at most one copy is ever queued.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Binding creates the cache service if needed. The connection callback comes later, so the
        // first tracks may play before the cache is known.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        Playlist p = playlist;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause is ignored unless Playing, so a pause during Preparing never reaches an
            // unprepared player.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action) && p != null) {
            moveOn(p, p.previous());
        } else if (ACTION_NEXT.equals(action) && p != null) {
            moveOn(p, p.advance(Playlist.AdvanceReason.MANUAL));
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until it is
        // explicitly started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so any list that offer posts after this point is ignored.
        instance = null;
        clearPending();
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** Called from a playlist manager's worker thread with a freshly loaded list. */
    public static void onPlaylistLoaded(Playlist playlist) {
        offer(playlist);
    }

    /** Called from a playlist manager's worker thread with the list it has just expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        offer(playlist);
    }

    /**
     * Posting moves the work onto the main thread, where the commands and player callbacks also
     * run, so takeUp never runs at the same time as play.
     */
    private static void offer(final Playlist p) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && p != null) {
                    service.takeUp(p);
                }
            }
        });
    }

    /**
     * Plays p when a PLAY waits for it, or adopts it in place of the list with the same id,
     * keeping the current track, unless p lacks the track being played.
     */
    private void takeUp(Playlist p) {
        // Example: a PLAY waits for list "x" at index 3. When "x" arrives with at least four
        // tracks it is adopted and track 3 plays. With fewer tracks it is ignored, and the wait
        // and the Preparing state stay in place.
        if (pendingId != null && isPlaylist(p, pendingId)) {
            if (p.isValidIndex(pendingIndex)) {
                playlist = p;
                play(pendingIndex);
            }
        } else if (p != playlist && p.isSamePlaylist(playlist)) {
            int index = p.indexOf(currentItem);
            // Keeps the old list when the new one lacks the track that is still playing, paused or
            // preparing.
            if (index < 0 && hasTrack()) {
                return;
            }
            if (index >= 0) {
                p.setCurrentIndex(index);
            }
            p.state = state;
            playlist = p;
        }
    }

    private static boolean isPlaylist(Playlist p, String id) {
        // Matches either of the list's two id fields.
        return p != null && (id.equals(p.id) || id.equals(p.playlistId));
    }

    private void onPlay(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        // A negative index is clamped to 0.
        int index = Math.max(0, intent.getIntExtra(EXTRA_TRACK_INDEX, 0));
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        Playlist p = playlist;
        // A named list other than the held one means load it and wait.
        if (id != null && !isPlaylist(p, id)) {
            waitForPlaylist(intent, id, index);
        } else if (p != null) {
            // Starts over when Stopped, or when the index names a different track than the current
            // one. The same track resumes from Paused, and is left alone while Playing or
            // Preparing.
            if (state == PlaybackState.Stopped || !AudioItem.areSameTrack(p.getItem(index), currentItem)) {
                play(index);
            } else if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        }
    }

    /** The download-and-play PLAY for a list the service lacks: have its manager load it. */
    private void waitForPlaylist(Intent intent, String id, int index) {
        // The previous wait and player are dropped first, so only the newest PLAY's list is
        // awaited and nothing keeps sounding meanwhile.
        clearPending();
        releasePlayer();
        pendingId = id;
        pendingIndex = index;
        currentItem = null;
        setTrackTitle(intent.getStringExtra(EXTRA_TITLE));
        setState(PlaybackState.Preparing);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            notLoadedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent i) {
                    fail(getString(R.string.error_no_playlist));
                }
            };
            // The action is built from the prefix the request supplied, so only that manager's
            // not-loaded broadcast turns the wait into an error.
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(notLoadedReceiver, filter);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            fail(getString(R.string.error_no_playlist));
        }
    }

    private void clearPending() {
        pendingId = null;
        if (notLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(notLoadedReceiver);
            notLoadedReceiver = null;
        }
    }

    /**
     * Reads the playlist once; a caller must have set it before. An invalid index stops the
     * service instead of playing.
     */
    private void play(int index) {
        Playlist p = playlist;
        clearPending();
        releasePlayer();
        if (!p.isValidIndex(index)) {
            stop();
            return;
        }
        p.setCurrentIndex(index);
        AudioItem item = p.getItem(index);
        currentItem = item;
        duration = -1;
        // TRACK_CHANGED goes out before the new title and the Preparing state, so listeners can
        // reload the current track first.
        send(new Intent(BROADCAST_TRACK_CHANGED));
        // Falls back to the URL when the title is null or empty.
        setTrackTitle(item.title != null && item.title.length() > 0 ? item.title : item.url);
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = p.folder;
                // Assets are opened inside the list's folder. Example: folder "songs" and url
                // "a.mp3" open "songs/a.mp3", while a null or empty folder opens "a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                streaming = false;
            } else {
                AudioCacheService cache = cacheService;
                // A downloadable track plays from its cached file only when the cache service is
                // bound and reports the URL as cached. streaming is true only for http(s) URLs
                // played from the network.
                boolean cached = cache != null && item.isDownloadable() && cache.isInCache(item.url);
                streaming = item.isRemote() && !cached;
                player.setDataSource(cached ? cache.getCachePath(item.url) : item.url);
            }
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.error_unable_to_start_audio_service));
        }
    }

    /** Plays the list's new current track, or stops when it did not move on; stopped, only the cursor moves. */
    private void moveOn(Playlist p, AudioItem next) {
        if (next == null) {
            stop();
        } else if (state == PlaybackState.Stopped) {
            send(new Intent(BROADCAST_TRACK_CHANGED));
        } else {
            play(p.getCurrentIndex());
        }
    }

    private void stop() {
        clearPending();
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started state only; a client still bound keeps the service alive.
        stopSelf();
    }

    private void fail(String message) {
        // Stops before broadcasting, so receivers of the error already see the Stopped state.
        stop();
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void releasePlayer() {
        // The position ticker is removed before the player goes, so it never reads from a released
        // player.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Playlist p = playlist;
        if (p != null) {
            // Copied into the list as well, so anyone holding the list sees the same state as the
            // service.
            p.state = newState;
        }
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.post(positionUpdater);
        }
        // The broadcast carries the state name and the player type from the last PLAY.
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void setTrackTitle(String title) {
        trackTitle = title != null ? title : "";
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, trackTitle));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        duration = mp.getDuration();
        if (resumePending) {
            // The stored position is applied before start, and only once.
            mp.seekTo(resumePosition);
            resumePending = false;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist p = playlist;
        // With no list, the next track is null and the service stops.
        moveOn(p, p != null ? p.advance(Playlist.AdvanceReason.END_OF_TRACK) : null);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_unable_to_start_audio_service));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Only Playing and Paused imply onPrepared has run. In Preparing or Stopped there may be no
     * player, or one not yet prepared.
     */
    private boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public int getPosition() {
        MediaPlayer mp = player;
        // -1 means no position is known.
        return mp != null && isPrepared() ? mp.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // duration is reset to -1 for each new track and set in onPrepared.
        return isPrepared() ? duration : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    public Playlist.PlayOrder getPlayOrder() {
        Playlist p = playlist;
        return p != null ? p.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist p = playlist;
        return p != null ? p.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        Playlist p = playlist;
        if (p != null) {
            p.repeatMode = mode;
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Preparing counts as having a track, so takeUp will not swap in a list that lacks a track
     * still being prepared.
     */
    public boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Clients put these action strings on intents that start the service with the matching
     * command.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
