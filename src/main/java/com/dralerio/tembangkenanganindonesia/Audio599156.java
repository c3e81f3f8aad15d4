/*
 * Runs a playlist screen that lists tracks in a RecyclerView and drives a bound AudioService, with
 * AudioCacheService tracking downloaded copies. onCreate builds the list from the track resource
 * arrays or, when the list is expandable, asks Audio599156_PlaylistManager to load the saved JSON,
 * expanding it if loading fails. PlaylistManagerReceiver installs the result as currentPlaylist
 * and reconciles it with the service's list. onStart binds both services and registers three local
 * receivers, and onStop undoes each step. Most playback UI updates apply only while isQueueActive
 * finds the service playing this screen's list. Ringtone actions cross dialogs and permission
 * callbacks, so the action and row wait in pendingRequestCode and pendingRequestItem.
 */
package com.dralerio.tembangkenanganindonesia;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener; refreshAdapter passes this instance to the AudioListAdapter constructor
 * for those roles.
 */
public class Audio599156
extends AndromoActivity
implements View.OnClickListener,
AudioListAdapter.ItemClickListener,
AudioListAdapter.ItemContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set when the binding connects and cleared only in onDestroy. It is null until the first
     * connection, so callers check it first, either directly or through isQueueActive.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with localBroadcastManager: onStart creates and registers
     * it only when it is null, and onStop unregisters and nulls it. The other two receiver fields
     * follow the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set by cacheServiceConnection. Row actions fall back to sending intents to AudioCacheService
     * while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started afresh on each cache service connection and cancelled in onStop; it reads this
     * activity's fields from a background thread through its activity field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog(2), then reused by onPrepareDialog to fill the info sections and
     * by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. It is captured only while the dialog shows,
     * reapplied by onPrepareDialog, and reset to 0 by each new lookup.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. A null or empty value hides its heading, separator and
     * text in onPrepareDialog, and all of them survive recreation through the instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running. It is saved as "GettingTrackInfo". After recreation a
     * non-null value makes onCreate treat the info as pending, and onPrepareDialog(3) runs the
     * lookup for whatever item this holds.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup task. Cancelling the progress dialog and onDestroy both cancel it through
     * this field, and the result listeners clear it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with an item's URL by hasTrackInfoChanged before a stream stats lookup; a match
     * skips the lookup. It is saved under the "LastBad7Html" key. Being volatile, it gives readers
     * on any thread the latest write.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding by the
     * playlist manager. It enables the refresh in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the list and the service exist. refreshAdapter and
     * onServiceConnected consume it and reset it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item. It is null before the menu is built or when refreshNeeded is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * A show of the refresh action requested before the menu existed; onCreateOptionsMenu applies
     * it, and showRefreshAction clears it once the view really expands.
     */
    private boolean refreshActionVisible;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It follows playlistExpandable when the
     * manager is busy on a fresh start and is restored from "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be showing. OK and cancel clear it, and
     * onPrepareDialog(2) fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the RecyclerView. It may be a different object from the service's list;
     * isQueueActive uses isSamePlaylist to decide whether the playback controls and broadcasts
     * apply to it.
     */
    private Playlist currentPlaylist;
    private CacheStatusSource cacheStatusSource;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * App-name string resource id from SourceNames.getAppNameResId. -1 means not resolved yet;
     * onCreate fills it only while it is still -1.
     */
    int appNameRes = -1;
    /**
     * Ringtone action waiting for a permission or settings step (code 1 ringtone, 2 notification,
     * 3 alarm) and the row it applies to. A value of -1 in either field means nothing is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestItem = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackSource playMode = PlaybackSource.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the text of the toast on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * serviceBound turns true on connection, and serviceBindPending turns true when bindService is
     * called. onStart binds only when both are false, and onStop unbinds when either is true, so
     * each start binds once.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Switches for the row context menu. onCreateRowContextMenu adds an entry, and
     * onContextItemSelected acts on it, only while its switch is on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The state the blinker applies on its next tick, flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the activity; lookup callbacks use it to change dialogs there.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Row to start playing, read from the launching intent's "AutoPlayTrack" extra; -1 means none.
     * It takes precedence over autoPlayPending and is cleared once handled.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection callbacks for AudioService. On connect they reconcile the service's list with
     * currentPlaylist and run any requested auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the null checks that follow allow for
            // it yielding null.
            Audio599156.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
            Audio599156.this.serviceBound = true;
            Audio599156.this.refreshPlaybackUi();
            // A paused session of this list starts the time blink, matching how
            // AudioServiceReceiver handles a Paused broadcast.
            if (Audio599156.this.audioService != null && Audio599156.this.isQueueActive()
                    && Audio599156.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio599156.this.startTimeBlink();
            }
            // Reconciliation needs both sides. If the service already holds this list, the screen
            // adopts the service's instance so rows show its index and state. If the service's
            // list is null or empty, the service receives the screen's list. A different non-empty
            // list in the service is left alone.
            if (Audio599156.this.currentPlaylist != null && Audio599156.this.audioService != null) {
                Playlist playlist = Audio599156.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio599156.this.currentPlaylist.isSamePlaylist(playlist)) {
                        Audio599156.this.currentPlaylist = playlist;
                        Audio599156.this.audioService.resumePosition = 0;
                        Audio599156.this.audioService.setResumePending(false);
                        AudioListAdapter adapter = (AudioListAdapter) Audio599156.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio599156.this.audioService.setPlaylist(Audio599156.this.currentPlaylist);
                    Audio599156.this.audioService.resumePosition = 0;
                    Audio599156.this.audioService.setResumePending(false);
                }
                // An explicit row wins over autoPlayPending, and both are cleared afterwards so
                // the auto-play runs once. Example: launched with AutoPlayTrack=4, playTrack(4)
                // runs here and autoPlayTrack drops back to -1. Unlike refreshAdapter, this path
                // does not check whether the service is preparing or paused.
                if (Audio599156.this.autoPlayTrack >= 0) {
                    Audio599156.this.playTrack(Audio599156.this.autoPlayTrack);
                    Audio599156.this.autoPlayTrack = -1;
                    Audio599156.this.autoPlayPending = false;
                } else if (Audio599156.this.autoPlayPending) {
                    Audio599156.this.playTrack(0);
                    Audio599156.this.autoPlayPending = false;
                }
            }
            // Indicators are recolored after any list change, since updateModeIndicators reads the
            // effective modes.
            Audio599156.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio599156.this.serviceBound = false;
        }
    };
    /**
     * Connection callbacks for AudioCacheService. Each connection points the service at this
     * screen's cache file and starts a new CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio599156.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            Audio599156.this.cacheServiceBound = true;
            // Both file calls run before the sync task starts, so the task reads entries only
            // after the service has selected "Audio599156_cache.dat".
            Audio599156.this.cacheService.mergeAndDelete("audio_cache.dat");
            Audio599156.this.cacheService.selectFile("Audio599156_cache.dat");
            Audio599156.this.cacheSyncTask = new CacheSyncTask();
            // activity must be set before execute, because doInBackground and onPostExecute read
            // everything through it.
            Audio599156.this.cacheSyncTask.activity = Audio599156.this;
            Audio599156.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio599156.this.cacheServiceBound = false;
            // The status source belongs to the lost cache service connection and is dropped with
            // it.
            Audio599156.this.cacheStatusSource = null;
        }
    };
    /**
     * Toggles the current-time view between visible and invisible on each tick.
     * showCurrentTimeView stops it and leaves the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio599156.this.currentTimeView != null) {
                // blinkVisible is the state for this tick and is flipped afterwards. It starts
                // false, so the first tick of a fresh blinker hides the view.
                if (Audio599156.this.blinkVisible) {
                    Audio599156.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio599156.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio599156.this.blinkVisible = !Audio599156.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. It reposts itself only while isPlaying is
     * true, so a pause or stop ends the loop until refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio599156.this.audioService != null && Audio599156.this.seekBar != null) {
                int position = Audio599156.this.audioService.getPosition();
                // -1 means the service has no position. The bar still receives -1, which
                // ProgressBar clamps to its minimum, and the time label shows 0:00.
                if (position != -1) {
                    Audio599156.this.seekBar.setProgress(position);
                    Audio599156.this.setCurrentTimeText(TimeFormat.format(position));
                } else {
                    Audio599156.this.seekBar.setProgress(position);
                    Audio599156.this.setCurrentTimeText("0:00");
                }
                if (Audio599156.this.audioService.isPlaying()) {
                    Audio599156.this.seekBar.postDelayed(Audio599156.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title with any of artist, album and year in
     * parentheses, plus the URL for remote items. Example: title "Song", artist "A", no album,
     * year "1990" gives "Song (A, 1990)". With no title the URL alone is used, and a null item
     * gives an empty value. The result is always passed through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The first field present opens the parentheses and later ones follow a comma, so
                // album "B" and year "1990" without an artist give "Song (B, 1990)". With none
                // present, no parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else {
                        text = text + year;
                    }
                    title = text + ")";
                }
                // title is non-empty here, so a remote item becomes the title, a space and its
                // URL.
                nowPlaying = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.url : title;
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.url;
                }
            }
        }
        return this.getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Starts or continues a ringtone action that needs external storage. requestCode is the action
     * code (1 ringtone, 2 notification, 3 alarm) and position the list row. Both are stored first,
     * because the dialog callbacks and onRequestPermissionsResult read them back. Every path ends
     * by resetting them to -1.
     */
    private void requestStoragePermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestItem = position;
        // A result other than PERMISSION_GRANTED means storage access still has to be
        // requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears when the system reports it should, typically after an
            // earlier denial. Its OK button then issues the same request that the direct path
            // below makes.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // The negative button and any other
                        // value clear the pending request. Positive breaks out to the permission
                        // request, using the stored code as the request code.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: 
                            default: {
                                Audio599156.this.pendingRequestCode = -1;
                                Audio599156.this.pendingRequestItem = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: 
                        }
                        ActivityCompat.requestPermissions(Audio599156.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio599156.this.pendingRequestCode);
                    }

                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio599156.this.pendingRequestCode = -1;
                        Audio599156.this.pendingRequestItem = -1;
                    }
                });
                return;
            }
            // Without a rationale the request goes out at once, with the action code as the
            // request code, so onRequestPermissionsResult can map it back to a ringtone type. The
            // pending fields stay set for that callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission is already granted, so the action runs now. Action code 3 maps to ringtone
        // type 4, the alarm value getRingtoneTypeName accepts, while 1 and 2 pass through
        // unchanged.
        switch (requestCode) {
            default: {
                break;
            }
            case 1: {
                this.setRingtoneFromItem(position, 1);
                break;
            }
            case 2: {
                this.setRingtoneFromItem(position, 2);
                break;
            }
            case 3: {
                this.setRingtoneFromItem(position, 4);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestItem = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON list no older than maxAgeMillis. The
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void refreshPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dralerio.tembangkenanganindonesia.Audio599156.PlaylistManager.action.LOAD", null, this, Audio599156_PlaylistManager.class);
        intent.putExtra("com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.FILENAME", "Audio599156_playlist.json");
        intent.putExtra("com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the info fields for a live stream. Stats are used only when non-null and not the
     * ShoutcastStats.empty() instance, compared by reference. A non-empty stats description is
     * appended to the title after a blank line. Artist, album and year are cleared so the dialog
     * hides those sections.
     */
    private void setTrackInfoFromStats(AudioItem audioItem, ShoutcastStats shoutcastStats) {
        String shoutcastText;
        if (shoutcastStats != null && shoutcastStats != ShoutcastStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = shoutcastStats.getDescription().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + shoutcastStats.getDescription() : audioItem.title;
            // Lines in order: online status, current and unique listeners, peak, maximum and
            // bitrate. A nonzero online field counts as online.
            shoutcastText = new StringBuilder()
                    .append(this.getString(shoutcastStats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, shoutcastStats.currentListeners, shoutcastStats.uniqueListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, shoutcastStats.peakListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, shoutcastStats.maxListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, shoutcastStats.bitrate)).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Switches from the progress dialog to the info dialog. infoTask and pendingInfoItem are
     * cleared at once so a later cancel or save does not act on the finished lookup; the dialog
     * swap itself is posted to uiHandler.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastStats shoutcastStats) {
        this.infoTask = null;
        this.pendingInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio599156.this.removeDialog(3);
                    Audio599156.this.setTrackInfoFromStats(audioItem, shoutcastStats);
                    Audio599156.this.trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog(2), because onPrepareDialog fills
                    // the view only while it is true. The scroll offset is reset so the new text
                    // starts at the top.
                    Audio599156.this.showingTrackInfo = true;
                    Audio599156.this.showDialog(2);
                    Audio599156.this.hasTrackInfoChanged(audioItem.url);
                }
            });
        }
    }

    /**
     * Only SHUFFLE gets the active color and keeps the current drawable. SEQUENTIAL and any other
     * value reset the shuffle icon and use the inactive color. A missing view makes this a no-op.
     */
    private void updateShuffleIndicator(Playlist.PlayOrder playOrder) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (playOrder) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveIconColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.activeIconColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a play order to both the screen's list and the service's list, updates the indicator
     * and saves the order under "PLAYLIST_MODE". Menu paths pass a null message, so only the
     * toolbar button shows a toast.
     */
    private void setShuffleMode(Playlist.PlayOrder playOrder, String message) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }
        Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.playOrder = playOrder;
            // The screen's list is shuffled first. The service's list is shuffled only when there
            // is no screen list or hasSameOrder reports a different order, so a list whose order
            // already matches is shuffled only once.
            if (playOrder == Playlist.PlayOrder.SHUFFLE && (this.currentPlaylist != null ? !playlist.hasSameOrder(this.currentPlaylist) : true)) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(playOrder);
        SharedPreferences sharedPreferences = this.getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                // commit writes synchronously, so a getEffectiveShuffleMode call right after this
                // sees the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Maps repeat modes to icons. OFF shows the plain repeat icon in the inactive color, ONE_TRACK
     * the repeat-one icon, and ALL_TRACKS the plain icon, both in the active color. The final
     * setColorFilter decides the tint in all three named cases.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveIconColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeIconColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtil.getAttrColor(this, R.attr.colorPrimary));
                    color = this.activeIconColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the screen's list, skipping whichever is absent.
     * It then redraws the indicator and saves the mode under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by button value. Back
     * or touch-outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * playing is forced false unless the service plays this screen's list, so playback started
     * from another screen shows Play here. Exactly one of the two buttons is visible, and each is
     * looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && this.isQueueActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or with a null or empty name. Otherwise true only if the file
     * at the service's cache path for that name exists on disk.
     */
    private boolean cachedFileExists(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachePath(path)).exists();
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. A null URL gives false, which sends
     * onPrepareDialog straight to empty stats.
     */
    private boolean hasTrackInfoChanged(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Used while WRITE_SETTINGS is not yet allowed. OK opens the system page for this package with
     * request code 50 and keeps the pending values for onActivityResult; Cancel, back or any other
     * button clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestItem = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio599156.this.pendingRequestCode = -1;
                        Audio599156.this.pendingRequestItem = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dralerio.tembangkenanganindonesia"));
                        Audio599156.this.startActivityForResult(intent, 50);
                        return;
                    }
                }
                Audio599156.this.pendingRequestCode = -1;
                Audio599156.this.pendingRequestItem = -1;
            }

        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio599156.this.pendingRequestCode = -1;
                Audio599156.this.pendingRequestItem = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track if it is the same list.
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service's list is equivalent to the screen's current list, no index
                // search is needed and only the playback state is copied.
                if (!servicePlaylist.isEquivalent(this.currentPlaylist)) {
                    // A service playing an unrelated list keeps it, and the new list is not handed
                    // over.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service list's index is kept when it still points at the service's
                    // current item; otherwise the item is searched in the new list, first by item
                    // and then by URL. Example: the service plays a track at index 3 of the old
                    // list and the new list holds it at 5, so the new list's index becomes 5. An
                    // index of -1 or out of range leaves the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = playlist.indexOf(audioItem);
                            if (index == -1) {
                                index = playlist.indexOfUrl(audioItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's state so its rows keep showing playing or
                // paused.
                playlist.state = this.audioService.getState();
            }
            // Also reached when the service has no list yet, so a first load is handed to the
            // service.
            this.audioService.setPlaylist(playlist);
            this.audioService.resumePosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * iconColor == -1 derives the active icon color from the toolbar theme's contrast color. If the theme
     * attribute does not resolve, the previous active color stays. The inactive color is a blend
     * of theme and active color, or equals the active color without a theme.
     */
    private void applyToolbarColors(int iconColor) {
        int toolbarTheme;
        if (iconColor == -1) {
            toolbarTheme = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtil.getActiveColor(ThemeUtil.getPrimaryTextColor(this, toolbarTheme));
                this.activeIconColor = iconColor;
            }
        } else {
            this.activeIconColor = iconColor;
        }
        // The inactive color starts equal to the active one and is blended only when a toolbar
        // theme resolves.
        this.inactiveIconColor = this.activeIconColor;
        toolbarTheme = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveIconColor = ThemeUtil.getInactiveColor(ThemeUtil.getPrimaryTextColor(this, toolbarTheme), this.activeIconColor);
        }
        // Play, pause, prev, next, the title and both times take the active color; shuffle and
        // repeat start inactive until updateModeIndicators repaints them.
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeIconColor);
        }
        TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeIconColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeIconColor);
        }
    }

    /**
     * position is the list row and ringtoneType is 1, 2 or 4. Checks run in order: storage
     * mounted, playlist present, item found, not a live stream, and for type 1 a phone present.
     * The actual work is done by SetRingtoneService.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (Audio599156.isExternalStorageMounted()) {
            if (this.currentPlaylist != null) {
                AudioItem audioItem = null;
                // An out-of-range row leaves audioItem null, which reports
                // could_not_get_selected_item instead of throwing.
                if (this.currentPlaylist.isValidIndex(position)) {
                    audioItem = this.currentPlaylist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item, the list's folder and the ringtone type.
                        // Its outcome is broadcast as RINGTONE_SET or ERROR, which
                        // SetRingtoneReceiver is registered for.
                        intent.putExtra("com.dralerio.tembangkenanganindonesia.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dralerio.tembangkenanganindonesia.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                        intent.putExtra("com.dralerio.tembangkenanganindonesia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and caches it in totalTimeView; nothing happens if the layout lacks
     * it.
     */
    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * The current index is set on this screen's list before it is handed to the service, so the
     * service starts at the chosen track. Nothing is sent unless the adapter has that track and
     * the service is bound.
     */
    private void playTrack(int position) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.currentPlaylist);
            this.audioService.resumePosition = 0;
            this.audioService.setResumePending(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dralerio.tembangkenanganindonesia.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi take the title from the
            // service, because it rewrites the title whenever trackTitleView is null.
            this.trackTitleView = null;
            // Not bound yet, so this binds with the same play intent and returns;
            // onServiceConnected then refreshes the UI.
            if (!this.serviceBound) {
                this.serviceBindPending = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the ringtone type values 1, 2 and 4 and throws IllegalArgumentException
     * otherwise, so callers must map action code 3 to 4 first.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
            }
        }
        return this.getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, because onSaveInstanceState stores it
     * and several checks compare it with no_track.
     */
    private void setTrackTitleText(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Starts a full expansion. A playlist carrying the name, modes and activity class is set as
     * the manager's current playlist before the EXPAND intent, which passes the resource array ids
     * and asks for the result to be saved to the JSON file. The refresh action shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dralerio.tembangkenanganindonesia.Audio599156.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio599156_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio599156/playlist_1";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.playOrder = this.getEffectiveShuffleMode();
        playlistExpander.repeatMode = this.getEffectiveRepeatMode();
        playlistExpander.activityClassName = this.getClass().getName();
        Audio599156_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio599156_track_files);
        intent.putExtra("com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio599156_track_titles);
        intent.putExtra("com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio599156_track_descriptions);
        intent.putExtra("com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio599156_track_types);
        intent.putExtra("com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.FILENAME", "Audio599156_playlist.json");
        intent.putExtra("com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }

    /**
     * Puts currentPlaylist into the adapter, creating the adapter on first use, then restores the
     * saved scroll row. A pending auto-play runs only when the service is preparing, or is paused
     * while holding a different list; otherwise the request is dropped. Example: autoPlayTrack 2
     * with the service stopped is cleared without playing. With no list or no service, both
     * requests wait for onServiceConnected.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.currentPlaylist, R.layout.audio_list_row_audio599156));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.currentPlaylist);
            }
        }
        this.restoreListPosition();
        if (this.currentPlaylist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Preferences file for the repeat and shuffle modes, opened by a fixed name.
     * restoreListPosition and saveListPosition use getPreferences, which is tied to this activity.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.dralerio.tembangkenanganindonesia.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved mode wins. The fallbacks to the screen's list, then the service, then OFF apply
     * only when no preferences object is returned, because loadSavedRepeatMode defaults a missing
     * key to OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadSavedRepeatMode();
        if (repeatMode == null) {
            repeatMode = this.currentPlaylist != null ? this.currentPlaylist.repeatMode : (this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return repeatMode;
    }

    private Playlist.PlayOrder getEffectiveShuffleMode() {
        Playlist.PlayOrder playOrder = this.loadSavedShuffleMode();
        if (playOrder == null) {
            playOrder = this.currentPlaylist != null ? this.currentPlaylist.playOrder : (this.audioService != null ? this.audioService.getPlayOrder() : Playlist.PlayOrder.SEQUENTIAL);
        }
        return playOrder;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = this.getPlayerPreferences();
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.PlayOrder loadSavedShuffleMode() {
        Playlist.PlayOrder playOrder = null;
        SharedPreferences sharedPreferences = this.getPlayerPreferences();
        if (sharedPreferences != null) {
            playOrder = Playlist.PlayOrder.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
        }
        return playOrder;
    }

    /**
     * Scrolls to the row saved under "listIndex", or to row 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int index = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the list's state
     * and current index. Called from onPause and before a manual refresh.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.currentPlaylist != null) {
                        editor.putString("playerState", this.currentPlaylist.state.name());
                        editor.putInt("currentTrack", this.currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * The test for whether playback controls and service broadcasts concern this screen: the
     * service exists, the screen has a list, and isSamePlaylist matches it with the service's
     * list.
     */
    private boolean isQueueActive() {
        return this.audioService != null && this.currentPlaylist != null && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API level M there is no runtime grant to check, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTimeBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view if the menu item exists. Otherwise it records the request in
     * refreshActionVisible so that onCreateOptionsMenu makes the call again.
     */
    private void showRefreshAction() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.refreshActionVisible = pending;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshActionVisible = false;
    }

    /**
     * Redraws the controls from the service. When this screen's list is not the service's, the bar
     * is disabled and zeroed, both times read 0:00 and the title shows no_track. Otherwise the
     * bar's range becomes the track duration, the position and times come from the service, the
     * poller starts if playing, and a seek listener is attached. The seek bar is looked up on each
     * call, since onStop clears it.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isQueueActive()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitleText(this.getString(R.string.no_track));
                this.showCurrentTimeView();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is written only when none is shown yet or it reads no_track, so a
                    // title set by a NOW_PLAYING_TEXT broadcast is not replaced by the plain track
                    // title.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitleText(this.audioService.getTrackTitle());
                    }
                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. The service seeks only while this list is still
                        // active, but the time label follows the thumb either way.
                        if (fromUser && Audio599156.this.audioService != null) {
                            if (Audio599156.this.isQueueActive()) {
                                Audio599156.this.audioService.seekTo(progress);
                            }
                            Audio599156.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * The manager reads the list from its static current playlist, so that is set before the SAVE
     * intent starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dralerio.tembangkenanganindonesia.Audio599156.PlaylistManager.action.SAVE", null, this, Audio599156_PlaylistManager.class);
        intent.putExtra("com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.FILENAME", "Audio599156_playlist.json");
        Audio599156_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        this.startService(intent);
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getEffectiveShuffleMode());
        this.updateRepeatIndicator(this.getEffectiveRepeatMode());
    }

    /**
     * Stops the blinker and leaves the time visible. It does nothing until setCurrentTimeText has
     * looked up currentTimeView.
     */
    private void showCurrentTimeView() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio599156.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the row; onContextItemSelected
     * decodes both. The track info entry needs an item at that row, and the ringtone entry also
     * needs a phone.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(position)) {
            AudioItem audioItem = this.currentPlaylist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio599156_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio599156.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns from the write-settings page (code 50). If writing is now allowed and both pending
     * values are set, the stored action continues to the storage permission step; if writing is
     * still not allowed, the pending values are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestItem != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingRequestItem);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the screen's list to the service and starts at its
     * current index, or 0 with no list. Prev and next go to the service while this list is active;
     * otherwise they move the screen's own cursor and repaint the rows. Shuffle toggles the order,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.currentPlaylist);
                    this.audioService.resumePosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.dralerio.tembangkenanganindonesia.extra.TRACK_INDEX", this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.dralerio.tembangkenanganindonesia.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio599156.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isQueueActive()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.currentPlaylist != null) {
                    this.currentPlaylist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isQueueActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.currentPlaylist != null) {
                    this.currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getEffectiveShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getEffectiveRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
                }
            }
        }
    }

    /**
     * Decodes a row action from the menu item: the group id picks the action and the item id is
     * the row. Groups 1 to 3 first need write-settings access and then storage permission. Group 6
     * shows progress dialog 3, whose prepare step runs the track info lookup.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.currentPlaylist != null) {
                AudioItem audioItem = this.currentPlaylist.getItem(id);
                if (audioItem != null) {
                    this.pendingInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            case 1: {
                if (!this.ringtoneEnabled) break;
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(1, id);
                    break;
                }
                this.requestWriteSettingsPermission(1, id);
                break;
            }
            case 2: {
                if (!this.notificationEnabled) break;
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(2, id);
                    break;
                }
                this.requestWriteSettingsPermission(2, id);
                break;
            }
            case 3: {
                if (!this.alarmEnabled) break;
                if (this.canWriteSettings()) {
                    this.requestStoragePermission(3, id);
                    break;
                }
                this.requestWriteSettingsPermission(3, id);
                break;
            }
            case 4: {
                if (!this.shareEnabled) break;
                Intent intent = null;
                if (this.currentPlaylist != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(id);
                    if (audioItem != null) {
                        String nowPlaying = this.buildNowPlayingText(audioItem);
                        String sharingString = nowPlaying.length() == 0
                                ? this.getString(R.string.listening_to, SourceNames.getSourceName(this, this.appNameRes)) : nowPlaying;
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", sharingString);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                }
                break;
            }
            case 11: {
                if (this.currentPlaylist == null) break;
                AudioItem audioItem = this.currentPlaylist.getItem(id);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                // Each PendingIntent gets its own request code from RequestCodes.next, because
                // PendingIntents that differ only in their extras would otherwise match each other
                // and share one set of extras.
                int requestCode = RequestCodes.next();
                Playlist playlist = this.currentPlaylist;
                String trackTitle = audioItem.title;
                // Download-and-play: the play intent, wrapped in a PendingIntent, is handed to the
                // cache service as the autoplay intent. The nested load intent names the playlist
                // file to reload.
                Intent playIntent = new Intent("com.dralerio.tembangkenanganindonesia.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.dralerio.tembangkenanganindonesia.extra.TRACK_INDEX", id);
                playIntent.putExtra("com.dralerio.tembangkenanganindonesia.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    playIntent.putExtra("com.dralerio.tembangkenanganindonesia.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("com.dralerio.tembangkenanganindonesia.extra.PLAYLIST_MANAGER_PREFIX", Audio599156_PlaylistManager.getPrefix());
                if (trackTitle != null && !trackTitle.isEmpty()) {
                    playIntent.putExtra("com.dralerio.tembangkenanganindonesia.extra.TITLE", trackTitle);
                }
                Intent loadIntent = Audio599156_PlaylistManager.createLoadIntent(this, "Audio599156_playlist.json");
                playIntent.putExtra("com.dralerio.tembangkenanganindonesia.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                if (this.cacheService != null) {
                    this.cacheService.download(audioItem.url, false, true, pendingIntent);
                } else {
                    Intent downloadIntent = new Intent("com.dralerio.tembangkenanganindonesia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.dralerio.tembangkenanganindonesia.extra.FROM_URI", audioItem.url);
                    downloadIntent.putExtra("com.dralerio.tembangkenanganindonesia.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.dralerio.tembangkenanganindonesia.extra.AUTOPLAY_INTENT", pendingIntent);
                    this.startService(downloadIntent);
                }
                Audio599156.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 12: {
                if (this.currentPlaylist == null) break;
                AudioItem audioItem = this.currentPlaylist.getItem(id);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;
                if (this.cacheService == null) {
                    Intent intent = new Intent("com.dralerio.tembangkenanganindonesia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dralerio.tembangkenanganindonesia.extra.FROM_URI", audioItem.url);
                    intent.putExtra("com.dralerio.tembangkenanganindonesia.extra.AUTOPLAY", false);
                    this.startService(intent);
                    break;
                }
                this.cacheService.startDownload(audioItem.url);
                break;
            }
            case 13: {
                if (this.currentPlaylist != null && this.cacheService != null) {
                    AudioItem audioItem = this.currentPlaylist.getItem(id);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            case 14: 
            case 15: {
                this.playTrack(id);
                Audio599156.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop apply only when the row is the current track of the list the
                // service is playing.
                if (this.audioService != null && this.currentPlaylist != null
                        && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(id)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setResumePending(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.currentPlaylist != null
                        && this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(id)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setResumePending(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 18: {
                if (this.audioService == null || this.currentPlaylist == null) break;
                boolean refreshList = false;
                // Restarting the current track seeks the service to 0 and zeroes its cached
                // progress. For any other row only the cached progress is zeroed, which needs the
                // cache service. Rows are repainted only when something changed.
                if (this.currentPlaylist.isSamePlaylist(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(id)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setResumePending(false);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                        this.cacheService.setProgress(this.currentPlaylist.getUri(id), 0);
                    }
                    refreshList = true;
                } else if (this.cacheService != null) {
                    this.cacheService.setProgress(this.currentPlaylist.getUri(id), 0);
                    refreshList = true;
                }
                if (refreshList) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: {
                if (this.currentPlaylist == null) break;
                AudioItem audioItem = this.currentPlaylist.getItem(id);
                if (audioItem == null) break;
                // Without a bound cache service, the delete goes out as a DELETE intent for the
                // item's URL.
                if (this.cacheService == null) {
                    Intent intent = new Intent("com.dralerio.tembangkenanganindonesia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.dralerio.tembangkenanganindonesia.extra.FROM_URI", audioItem.url);
                    this.startService(intent);
                    break;
                }
                this.cacheService.deleteCachedFile(audioItem.url);
                break;
            }
        }
        return true;
    }

    /**
     * Setup order: views and listeners, then saved instance state, then the launching intent's
     * auto-play row, then the choice of playlist source. A busy manager's current list is shown as
     * is; an expandable list is loaded from its saved copy; any other list is built here from the
     * resource arrays. Toolbar colors come last, taken from the theme.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio599156_activity_title);
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            // onToolbarSwatchReady looks them up by R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden so it takes no space.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = SourceNames.getAppNameResId(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            // trackInfoPending is true when the info dialog was showing or a lookup was running. A
            // playlist reload in that case accepts only a saved list of age 0, instead of up to
            // one day (86400000 ms).
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            this.refreshActionVisible = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // AutoPlayTrack defaults to -1, meaning no row was requested.
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // A load or expansion that is already running is not restarted. On a fresh start the
        // expandable flag is computed here; after recreation the saved flags stand.
        if (Audio599156_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio599156_track_types, R.array.Audio599156_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio599156_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
            // The list the manager holds is shown until the running job's broadcast replaces it.
            this.currentPlaylist = Audio599156_PlaylistManager.getCurrentPlaylist();
            this.refreshAdapter();
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio599156_track_types, R.array.Audio599156_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                this.refreshPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays with the effective modes, so it shows at once without the manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio599156/playlist_1";
                playlistExpander = playlistExpander.withResources(this, R.array.Audio599156_track_files, R.array.Audio599156_track_titles, R.array.Audio599156_track_descriptions, R.array.Audio599156_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.playOrder = this.getEffectiveShuffleMode();
                playlistExpander.repeatMode = this.getEffectiveRepeatMode();
                playlistExpander.activityClassName = this.getClass().getName();
                this.currentPlaylist = playlistExpander.build();
                this.refreshAdapter();
            }
        }
        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 derives the icon colors from the toolbar theme until onToolbarSwatchReady supplies
        // its own.
        this.applyToolbarColors(-1);
    }

    /**
     * Builds managed dialogs: 2 is the track info alert around trackInfoView, and 3 is an
     * indeterminate progress dialog. Other ids go to super. Case 3 leaves the switch and reaches
     * the progress dialog code.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio599156.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio599156.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: 
        }
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the running lookup and removes dialog 3, so the
        // next showDialog(3) builds a fresh one.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                if (Audio599156.this.infoTask != null) {
                    Audio599156.this.infoTask.cancel(true);
                    Audio599156.this.infoTask = null;
                    Audio599156.this.pendingInfoItem = null;
                    Audio599156.this.removeDialog(3);
                }
            }

        });
        return progressDialog;
    }

    /**
     * Share is forced into the toolbar (SHOW_AS_ACTION_ALWAYS). The refresh item is kept only
     * when refreshNeeded is set, and a show requested earlier is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshActionVisible) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup so its listener does not run against a destroyed screen, then drops the
     * service reference.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Toolbar menu. Share builds its text from the service's track title, adding the URL for a
     * remote item, or else from the screen's current item, and falls back to the app source name.
     * The shuffle items are handled and still return super's result. shuffle_mode_off leaves the
     * switch and reaches the last two lines.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.refresh: {
                // Saving first lets restoreListPosition return to this row when PLAYLIST_EXPANDED
                // refreshes the adapter.
                this.saveListPosition();
                this.expandPlaylist();
                Audio599156.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getTrackTitle();
                    // The service title counts only when it is non-empty and is not the no_track
                    // text.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.url;
                    }
                } else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.currentPlaylist.getCurrentItem());
                }
                String sharingString = text.length() == 0
                        ? this.getString(R.string.listening_to, SourceNames.getSourceName(this, this.appNameRes)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", sharingString);
                this.startActivity(intent);
                return true;
            }
            case R.id.repeat_mode_single: {
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.repeat_mode_all: {
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.repeat_mode_off: {
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.shuffle_mode_off: 
        }
        this.setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll row on every pause so refreshAdapter can restore it later.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Prepares managed dialogs. For 2 it fills the title and the artist, album, year, stream and
     * description sections, hiding each whose text is null or empty, then restores the scroll. For
     * 3 it starts the lookup for pendingInfoItem: stream stats for live streams, an asset task for
     * bundled files, and a URL task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (!this.showingTrackInfo || this.trackInfoView == null) return;
            TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
                return;
            }
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView == null) return;
            textView.setText(this.trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView == null) return;
            // The scroll is posted so it runs after the new text has been laid out; it is reached
            // only when a description is shown.
            scrollView.post(new Runnable(){

                @Override
                public final void run() {
                    scrollView.scrollTo(0, Audio599156.this.trackInfoScrollY);
                }
            });
            return;
        }
        if (id != 3) {
            return;
        }
        final AudioItem audioItem = this.pendingInfoItem;
        // With no item, the removal of dialog 3 is posted to the handler instead of being done
        // inside this prepare callback.
        if (audioItem == null) {
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Audio599156.this.removeDialog(3);
                    }
                });
            }
            return;
        }
        if (audioItem.type.isLiveStream()) {
            // A stats fetch runs only when the URL differs from lastBadHtml; otherwise the info
            // shows at once with empty stats.
            if (this.hasTrackInfoChanged(audioItem.url)) {
                this.pendingInfoItem = audioItem;
                ShoutcastInfoTask statsTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener(){

                    @Override
                    public void onStatsLoaded(ShoutcastStats stats) {
                        Audio599156.this.showTrackInfo(audioItem, stats);
                    }
                });
                this.infoTask = statsTask;
                statsTask.execute(new String[]{audioItem.url});
                return;
            }
            this.showTrackInfo(audioItem, ShoutcastStats.empty());
            return;
        }
        this.pendingInfoItem = audioItem;
        TrackInfoTask.Listener listener = new TrackInfoTask.Listener(){

            @Override
            public void onTrackInfoReady(String title, String album, String artist, String year) {
                Audio599156.this.infoTask = null;
                Audio599156.this.pendingInfoItem = null;
                // The looked-up title wins when non-empty; otherwise the item's own title is used.
                Audio599156.this.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                Audio599156.this.trackInfoArtist = artist;
                Audio599156.this.trackInfoAlbum = album;
                Audio599156.this.trackInfoYear = year;
                Audio599156.this.trackInfoShoutcast = "";
                Audio599156.this.trackInfoDescription = audioItem.description;
                Audio599156.this.trackInfoScrollY = 0;
                if (Audio599156.this.uiHandler != null) {
                    Audio599156.this.uiHandler.post(new Runnable(){

                        @Override
                        public final void run() {
                            Audio599156.this.removeDialog(3);
                            Audio599156.this.showingTrackInfo = true;
                            Audio599156.this.showDialog(2);
                        }
                    });
                }
            }
        };
        if (audioItem.isAsset()) {
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
            this.infoTask = assetTask;
            try {
                String url = audioItem.url;
                String folderPath = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
                // Assets live under the list's folder when one is set: folder "music" and URL
                // "a.mp3" open "music/a.mp3". With no folder, the URL is the asset path.
                String path = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + url : url;
                assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                return;
            }
            catch (IOException ioException) {
                // An unreadable asset clears the lookup state, then removes the progress dialog
                // and shows an error toast on the handler.
                ioException.printStackTrace();
                this.infoTask = null;
                this.pendingInfoItem = null;
                if (this.uiHandler != null) {
                    this.uiHandler.post(new Runnable(){

                        @Override
                        public final void run() {
                            Audio599156.this.removeDialog(3);
                            Toast.makeText(Audio599156.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }
        }
        RemoteTrackInfoTask urlTask = new RemoteTrackInfoTask(listener);
        this.infoTask = urlTask;
        urlTask.execute(new String[]{audioItem.url});
    }

    /**
     * Each time the menu opens, checks the submenu items that match the effective shuffle and
     * repeat modes. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.PlayOrder playOrder;
        SubMenu subMenu;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null && (subMenu = menuItem.getSubMenu()) != null && (menuItem = subMenu.findItem((playOrder = this.getEffectiveShuffleMode()) == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on)) != null) {
            menuItem.setChecked(true);
        }
        if ((menuItem = menu.findItem(R.id.repeat_mode)) != null && (subMenu = menuItem.getSubMenu()) != null) {
            Playlist.RepeatMode repeatMode = this.getEffectiveRepeatMode();
            int id = R.id.repeat_mode_off;
            switch (repeatMode) {
                default: {
                    break;
                }
                case ONE_TRACK: {
                    id = R.id.repeat_mode_single;
                    break;
                }
                case ALL_TRACKS: {
                    id = R.id.repeat_mode_all;
                    break;
                }
            }
            if ((menuItem = subMenu.findItem(id)) != null) {
                menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the action codes 1 to 3, and code 3 maps to ringtone type 4. Other codes
     * go to super. The pending values are reset in every case, including a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingRequestItem, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingRequestItem, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneFromItem(this.pendingRequestItem, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestItem = -1;
    }

    /**
     * Returning to the screen re-syncs an expandable list by the manager's saved status: EXPANDED
     * runs a new expansion, SAVED reloads the JSON if it is under a day old, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio599156_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.refreshPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is read from the live dialog
     * only while it shows; otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshActionVisible);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds with BIND_AUTO_CREATE, so the service is created if it is not running.
     * Receivers are registered only when null; onStop nulls them, so each start registers them
     * once.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playMode = PodcastPreferences.getPlaybackSource(this);
        if (!this.serviceBound && !this.serviceBindPending) {
            this.serviceBindPending = true;
            Intent intent = new Intent("com.dralerio.tembangkenanganindonesia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dralerio.tembangkenanganindonesia.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard, and onStop unbinds both together.
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dralerio.tembangkenanganindonesia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dralerio.tembangkenanganindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dralerio.tembangkenanganindonesia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dralerio.tembangkenanganindonesia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dralerio.tembangkenanganindonesia.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dralerio.tembangkenanganindonesia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dralerio.tembangkenanganindonesia.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dralerio.tembangkenanganindonesia.Audio599156.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dralerio.tembangkenanganindonesia.Audio599156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dralerio.tembangkenanganindonesia.Audio599156.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dralerio.tembangkenanganindonesia.Audio599156.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dralerio.tembangkenanganindonesia.Audio599156.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Reverses onStart. It saves an expandable list unless the manager is already saving or
     * expanding, cancels the sync task, unbinds both services, unregisters the receivers, and
     * drops the cached seek bar and title views so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio599156_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBindPending) {
            this.unbindService(this.audioServiceConnection);
            this.unbindService(this.cacheServiceConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
        // onServiceConnected starts the blink again if playback is still paused.
        this.showCurrentTimeView();
    }

    /**
     * backgroundColor == -1 means no swatch color, so the controls' background stays unchanged.
     * iconColor goes to applyToolbarColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dralerio.tembangkenanganindonesia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dralerio.tembangkenanganindonesia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED install the manager's current playlist
     * with the effective repeat and shuffle modes, sync the service, and refresh the adapter and
     * indicators; LOADED also saves the list and redraws the controls. NOT_LOADED starts an
     * expansion, and an ERROR carrying ERROR_EXPANDING hides the refresh action. PLAYLIST_SAVED
     * needs no action.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dralerio.tembangkenanganindonesia.Audio599156.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it asks whether the service had
                // no list or held the old version of this list. Only in that case is the new list
                // pushed to the service below.
                boolean updateServicePlaylist = Audio599156.this.audioService != null && (Audio599156.this.audioService.getPlaylist() == null || Audio599156.this.audioService.getPlaylist().isSamePlaylist(Audio599156.this.currentPlaylist));
                // The modes are read before the swap, so the saved preferences override whatever
                // modes the loaded list carries.
                Playlist.RepeatMode repeatMode = Audio599156.this.getEffectiveRepeatMode();
                Playlist.PlayOrder playOrder = Audio599156.this.getEffectiveShuffleMode();
                Playlist playlist = Audio599156_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio599156.this.currentPlaylist = playlist;
                    Audio599156.this.currentPlaylist.repeatMode = repeatMode;
                    Audio599156.this.currentPlaylist.playOrder = playOrder;
                    Audio599156.this.syncServicePlaylist(Audio599156.this.currentPlaylist);
                    Audio599156.this.refreshAdapter();
                    Audio599156.this.updateModeIndicators();
                    Audio599156.this.savePlaylist();
                    if (updateServicePlaylist) {
                        Audio599156.this.audioService.setPlaylist(Audio599156.this.currentPlaylist);
                        Audio599156.this.audioService.resumePosition = 0;
                    }
                    Audio599156.this.refreshPlaybackUi();
                    if (Audio599156.this.audioService != null && Audio599156.this.isQueueActive()
                            && Audio599156.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio599156.this.startTimeBlink();
                    }
                }
            } else if ("com.dralerio.tembangkenanganindonesia.Audio599156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio599156.this.expandPlaylist();
            } else if ("com.dralerio.tembangkenanganindonesia.Audio599156.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateServicePlaylist = Audio599156.this.audioService != null && (Audio599156.this.audioService.getPlaylist() == null || Audio599156.this.audioService.getPlaylist().isSamePlaylist(Audio599156.this.currentPlaylist));
                Playlist.RepeatMode repeatMode = Audio599156.this.getEffectiveRepeatMode();
                Playlist.PlayOrder playOrder = Audio599156.this.getEffectiveShuffleMode();
                Playlist playlist = Audio599156_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio599156.this.currentPlaylist = playlist;
                    Audio599156.this.currentPlaylist.repeatMode = repeatMode;
                    Audio599156.this.currentPlaylist.playOrder = playOrder;
                    Audio599156.this.syncServicePlaylist(Audio599156.this.currentPlaylist);
                    Audio599156.this.refreshAdapter();
                    Audio599156.this.updateModeIndicators();
                    if (updateServicePlaylist) {
                        Audio599156.this.audioService.setPlaylist(Audio599156.this.currentPlaylist);
                        Audio599156.this.audioService.resumePosition = 0;
                    }
                }
                Audio599156.this.hideRefreshAction();
            } else if (!"com.dralerio.tembangkenanganindonesia.Audio599156.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dralerio.tembangkenanganindonesia.Audio599156.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            Audio599156.this.hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, ignoring all of them while the service
     * plays a list other than this screen's.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio599156.this.isQueueActive()) {
                return;
            }
            if ("com.dralerio.tembangkenanganindonesia.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dralerio.tembangkenanganindonesia.extra.STATE");
                intent.getIntExtra("com.dralerio.tembangkenanganindonesia.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button with the time reset.
                    // Stopped resets progress and blanks the title unless it already reads
                    // no_track. Playing redraws everything, and Paused shows play and blinks the
                    // time.
                    case Preparing: {
                        if (Audio599156.this.audioService != null) {
                            Audio599156.this.setTrackTitleText(Audio599156.this.audioService.getTrackTitle());
                        }
                        Audio599156.this.updatePlayPauseButtons(true);
                        Audio599156.this.showCurrentTimeView();
                        if (Audio599156.this.seekBar != null) {
                            Audio599156.this.seekBar.setProgress(0);
                        }
                        Audio599156.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio599156.this.resetProgress();
                        Audio599156.this.updatePlayPauseButtons(false);
                        Audio599156.this.showCurrentTimeView();
                        if (Audio599156.this.statusText != null && !Audio599156.this.statusText.equals(Audio599156.this.getString(R.string.no_track))) {
                            Audio599156.this.setTrackTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio599156.this.refreshPlaybackUi();
                        Audio599156.this.updatePlayPauseButtons(true);
                        Audio599156.this.showCurrentTimeView();
                        break;
                    }
                    case Paused: {
                        Audio599156.this.updatePlayPauseButtons(false);
                        Audio599156.this.startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are repainted after any state change so they show the new playing row.
                RecyclerView.Adapter adapter = Audio599156.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dralerio.tembangkenanganindonesia.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio599156.this.seekBar != null) {
                    int position = intent.getIntExtra("com.dralerio.tembangkenanganindonesia.extra.SEEK_POSITION", 0);
                    Audio599156.this.seekBar.setProgress(position);
                    Audio599156.this.setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            if ("com.dralerio.tembangkenanganindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dralerio.tembangkenanganindonesia.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // While the service is stopped, a non-empty text is blanked unless the title
                    // already reads no_track. An empty or missing text shows no_track.
                    if (Audio599156.this.audioService != null && Audio599156.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio599156.this.statusText != null
                            && !Audio599156.this.statusText.equals(Audio599156.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio599156.this.getString(R.string.no_track);
                }
                Audio599156.this.setTrackTitleText(text);
                return;
            }
            // TRACK_CHANGED needs nothing here. An ERROR broadcast puts its message in the title
            // when one is given.
            if (!"com.dralerio.tembangkenanganindonesia.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dralerio.tembangkenanganindonesia.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dralerio.tembangkenanganindonesia.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio599156.this.setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * A background pass that reconciles cache entries with the disk and with playback. A completed
     * entry whose file is gone is marked incomplete; a DOWNLOADED entry becomes completed if its
     * file exists and NONE if not. With the service bound, it also starts QUEUED downloads when
     * allowed, marks PLAYING or STREAMING rows STOPPED when they are not playing, and gives the
     * current row STREAMING, PLAYING or PAUSED. It returns whether anything changed.
     */
    final class CacheSyncTask
    extends AsyncTask {
        Audio599156 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = this.activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                boolean storageAvailable = ConnectivityUtils.isStorageAvailable();
                boolean downloadAllowed = ConnectivityUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean playlistActive = this.activity.currentPlaylist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so no row counts as current.
                    AudioItem currentItem = playlistActive ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.currentPlaylist.size();
                    // isCancelled is checked for each row, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.currentPlaylist.getItem(i);
                        if (audioItem == null) continue;
                        String url = audioItem.url;
                        boolean isCurrent = audioItem.isSameTrack(currentItem);
                        if (this.activity.cacheService.hasCacheEntry(url)) {
                            CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                            if (cacheItem.completed) {
                                if (!(storageAvailable && this.activity.cachedFileExists(cacheItem.filename))) {
                                    this.activity.cacheService.setCompleted(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && this.activity.cachedFileExists(cacheItem.filename)) {
                                    this.activity.cacheService.setCompleted(url, true);
                                } else {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // cacheItem was read before the updates above, so this is the state
                            // from before any change made to this row.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    this.activity.cacheService.startDownload(audioItem.url);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistActive || !isCurrent)) {
                                this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Only the row the service is on gets a playback status, and only while
                        // the service is playing or paused.
                        if (!playlistActive || !isCurrent) continue;
                        CacheItem.CacheState cacheState;
                        if (this.activity.audioService.isPlaying()) {
                            cacheState = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                        } else {
                            if (!this.activity.audioService.isPaused()) continue;
                            cacheState = CacheItem.CacheState.PAUSED;
                        }
                        this.activity.cacheService.setStatus(url, cacheState);
                        changed = true;
                    }
                } else {
                    int size = this.activity.currentPlaylist.size();
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.currentPlaylist.getItem(i);
                        if (audioItem == null) continue;
                        String url = audioItem.url;
                        if (!this.activity.cacheService.hasCacheEntry(url)) continue;
                        CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                        if (cacheItem.completed) {
                            if (storageAvailable && this.activity.cachedFileExists(cacheItem.filename)) continue;
                            this.activity.cacheService.setCompleted(url, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (storageAvailable && this.activity.cachedFileExists(cacheItem.filename)) {
                                this.activity.cacheService.setCompleted(url, true);
                            } else {
                                this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else if (this.activity.currentPlaylist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Repaints the rows only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
