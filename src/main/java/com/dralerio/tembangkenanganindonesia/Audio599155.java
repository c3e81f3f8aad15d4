/*
 * Shows one playlist of audio tracks in a RecyclerView under a transport bar (play, pause,
 * previous, next, shuffle, repeat, seek bar), and drives playback through AudioService. onStart
 * binds AudioService and AudioCacheService and registers local receivers for the audio service,
 * the ringtone service and Audio599155_PlaylistManager; onStop saves the playlist, unbinds and
 * unregisters. The playlist is built at once from resource arrays, or, when it is expandable,
 * loaded or expanded by the playlist manager service, whose broadcasts swap the new list into the
 * `playlist` field, the adapter and the audio service. isQueueActive compares `playlist` with the
 * service's playlist and gates most UI updates, while shuffle and repeat modes persist in
 * SharedPreferences. Row context menus open a track-info dialog filled by background tasks, set a
 * track as ringtone, notification or alarm sound after a permission flow, share text, and start,
 * queue, cancel or delete cached downloads.
 */
package com.dralerio.tembangkenanganindonesia;

import android.Manifest;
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
import android.media.RingtoneManager;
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
 * The Android activity for Audio599155.
 */
public class Audio599155 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

    //**********************************************************************************************
    // Constants
    //**********************************************************************************************

    // State
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Despite the name, this key holds the pending AudioItem as a Parcelable, not a flag; onCreate
     * treats its presence as a track-info request that was interrupted by recreation.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Saved and restored as is, so isNewHtml keeps comparing live-stream URLs against the same
     * value after a configuration change.
     */
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Written only while the track-info dialog is showing; when absent, onCreate reads the default
     * of 0 and the dialog opens at the top.
     */
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Carries startProgressWhenReady across recreation, so the refresh spinner that was running
     * starts again once onCreateOptionsMenu finds the refresh item.
     */
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    /**
     * When restored false, onCreateOptionsMenu removes the refresh item and the spinner can never
     * be shown.
     */
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Restored so a recreated activity skips recomputing Playlist.isExpandable while the manager
     * is still loading.
     */
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Restored text is pushed straight into the title view by setTrackTitle during onCreate,
     * before the service reconnects.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";

    // Startup parameters
    private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";

    // Dialog identifiers
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Showing this dialog is what starts the metadata request: onPrepareDialog launches the task
     * for pendingItem, so pendingItem must be set before showDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Permission request codes
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    /**
     * The three permission codes are passed as the requestCode to requestPermissions and later
     * select the RingtoneManager type: 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
     * TYPE_ALARM in both onRequestPermissionsResult and ensureStoragePermissionThenSet.
     */
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

    // Activity request codes
    private static final int ACTIVITY_REQUEST_WRITE_SETTINGS = 50;

    //**********************************************************************************************
    // Class members
    //**********************************************************************************************

    private static boolean initialized = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable is
     * its only use here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // UI
    private View trackInfoView;
    /**
     * Set from the palette swatch in onToolbarSwatchReady and used as the music-controls
     * background; stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text given to setTrackTitle, even when the view was not found; several
     * handlers compare it with the no_track string to tell a placeholder from real track text.
     */
    private String statusText;

    // Cache
    private CacheStatusSource cacheStatusSource;

    // Playlist
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList plays track 0 and clears it; onCreate
     * resets it to false on every creation.
     */
    private boolean autoPlayPending;

    // Track info
    int trackInfoScrollY;
    /**
     * Track-info fields hold what the DIALOG_TRACK_INFO dialog displays; onPrepareDialog hides any
     * heading whose field is null or empty, and all of them are saved in onSaveInstanceState so
     * the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a metadata request is outstanding or about to start; the completion paths and
     * the progress dialog's cancel listener reset it to null.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so onDestroy and the progress dialog's cancel listener can
     * cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it is read on the UI thread by isNewHtml and may be written from other
     * threads; onCreate and onSaveInstanceState carry it across recreation.
     */
    volatile String lastBadHtml;

    // Permission management
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode this remembers which row and which sound type a pending
     * permission flow is for; -1 in both means no flow is in progress, and every end of the flow
     * resets both.
     */
    private int permissionItemIndex = -1;

    // Settings
    private int activeColor = 0xdfffffff;
    /**
     * Both colors are recomputed by applyToolbarTheme at the end of onCreate; secondaryColor
     * always starts as a copy of activeColor and is replaced only when the toolbar theme attribute
     * resolves.
     */
    private int secondaryColor = 0xdfffffff;
    private boolean showShareMenu = true;
    private boolean showRingtoneItems = true;
    private boolean showNotificationItems = true;
    private boolean showAlarmItems = true;
    private boolean showShareItems = true;
    /**
     * Flipped on every blinker tick; the current-time label is shown when it is true and hidden
     * when false.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; track-info callbacks use it to touch dialogs and fields from background task
     * results.
     */
    private final Handler handler = new Handler();

    /**
     * True only for expandable playlists; decides whether the refresh menu item survives
     * onCreateOptionsMenu.
     */
    private boolean needRefreshAction;
    /**
     * Set by startRefreshAnimation when the refresh item does not exist yet, and consumed by
     * onCreateOptionsMenu once it does.
     */
    private boolean startProgressWhenReady;

    //**********************************************************************************************
    // Event handlers
    //**********************************************************************************************

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be assigned before onStart, which registers the three receivers on this manager,
        // and before onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio599155_activity_title);

        // Setup the music controls.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is optional in the layout; when present it is replaced by the music_controls
        // layout, and setting NO_ID lets the inflated root keep the ID from its own layout instead
        // of taking one from the stub.
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View inflated = controlStub.inflate();
            if (inflated == null)
                controlStub.setVisibility(View.GONE);
        }

        // Play button.
        if (playButton == null) {
            // The play and pause buttons are cached in fields because updatePlayPauseButtons
            // toggles their visibility; the other buttons only need their click listener.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev button.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Next button.
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the recycler view and the layout manager.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
        // change, which happens on every broadcast that calls notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // sourceId supplies the name used in share text when no track text can be built; -1 means
        // not yet chosen.
        if (sourceId == -1)
            sourceId = SourceNames.getAppNameResId(this);

        // Restore state.
        boolean trackInfoPending;
        // trackInfoPending becomes true when the dialog was showing or when an item was still
        // waiting for metadata; it only affects the playlist load expiration below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                // Showing the restored status at once keeps the title from flashing the no_track
                // text until the service reconnects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        // Process parameters.
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // A non-negative extra names a track to start; -1 means none, and the value is
            // consumed either on service connection or in refreshList, whichever sees it with a
            // bound service.
            pendingAutoPlayTrack = startIntent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // Get the playlist: either load it in the background or build it from the resources.
        autoPlayPending = false;
        // If the manager is already loading for this activity, a second load is not started; the
        // branch below shows the manager's current list and waits for its broadcast.
        if (!Audio599155_PlaylistManager.isLoading(this)) {
            // Expandable playlists go through the manager service asynchronously; otherwise the
            // list is built synchronously from the four resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio599155_track_types,
                    R.array.Audio599155_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the playlist; a saved copy expires after a day unless track info is involved.
                long expiration = 60 * 60 * 1000 * 24; // 1 day.
                // A max age of 0 replaces the one-day value (60 × 60 × 1000 × 24 = 86,400,000 ms)
                // while a track-info dialog is showing or pending.
                if (showingTrackInfo || trackInfoPending)
                    expiration = 0;
                loadPlaylist(expiration);
            }
            else {
                // The playlist name matches the one used by expandPlaylist, and the current
                // shuffle and repeat settings are applied before build so the list is in the right
                // order from the start.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio599155/playlist_0";

                expander = expander.withResources(this,
                        R.array.Audio599155_track_files,
                        R.array.Audio599155_track_titles,
                        R.array.Audio599155_track_descriptions,
                        R.array.Audio599155_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playOrder = getPlayOrder();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();

                playlist = expander.build();

                // Put the current list into the adapter.
                refreshList();
            }
        } else {
            // Only a fresh start recomputes the flags; after recreation they were restored from
            // the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio599155_track_types,
                        R.array.Audio599155_track_files);
            }

            // The spinner is requested now; if the refresh item does not exist yet,
            // startRefreshAnimation defers it until onCreateOptionsMenu.
            if (Audio599155_PlaylistManager.isExpanding(this))
                startRefreshAnimation();

            // The list the manager holds is shown until the running load's broadcast replaces it.
            playlist = Audio599155_PlaylistManager.getLoadedPlaylist();
            refreshList();
        }

        // Enable the volume control buttons.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is requested at creation and again from onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // Remember the screen rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stored in lastRotation; -1 is kept when no display is available.
            lastRotation = display.getRotation();
        }

        // Passing -1 tells applyToolbarTheme to read the text color from the toolbar theme rather
        // than from a palette swatch.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Repeats the ad request from onCreate when the base activity signals a delayed load.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onStart() {
        // Bindings and receivers are set up here and torn down in onStop, so they exist exactly
        // while the activity is visible.
        super.onStart();

        // Get the podcast streaming preference.
        playbackSource = PodcastPreferences.getPlaybackSource(this);

        // Connect to the audio service.
        if (!serviceConnected && !serviceBinding) {
            // serviceBinding is set before binding so a repeated onStart before onServiceConnected
            // does not bind twice; one flag covers both bindings, and onStop unbinds both
            // together.
            serviceBinding = true;
            // The PLAYER_TYPE extra of 0 is sent on the bind intent, on the play button intent and
            // on the download-then-play intent.
            Intent intent = new Intent("com.dralerio.tembangkenanganindonesia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dralerio.tembangkenanganindonesia.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for state changes from AudioService.
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only when its field is null; onStop
            // unregisters it and nulls the field, so every start registers exactly one of each.
            IntentFilter intentFilter = new IntentFilter("com.dralerio.tembangkenanganindonesia.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dralerio.tembangkenanganindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dralerio.tembangkenanganindonesia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dralerio.tembangkenanganindonesia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dralerio.tembangkenanganindonesia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register for state changes from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dralerio.tembangkenanganindonesia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dralerio.tembangkenanganindonesia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register for state changes from PlaylistManager.
        if (playlistReceiver == null) {
            // These five playlist-manager actions are the ones PlaylistManagerReceiver
            // distinguishes by name.
            IntentFilter intentFilter = new IntentFilter("com.dralerio.tembangkenanganindonesia.Audio599155.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dralerio.tembangkenanganindonesia.Audio599155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dralerio.tembangkenanganindonesia.Audio599155.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dralerio.tembangkenanganindonesia.Audio599155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dralerio.tembangkenanganindonesia.Audio599155.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Before the service connects this draws the idle state (disabled seek bar, 0:00,
        // no_track); onServiceConnected calls it again once audioService is set.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is written on every pause so refreshList can restore it after the
        // playlist is replaced or the activity recreated.
        saveListPosition();
        // Stays true from onRetainCustomNonConfigurationInstance until the next onPause.
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded: an EXPANDED status triggers a new expansion, a
        // SAVED status reloads the saved file with the one-day limit (86,400,000 ms = 24 ×
        // 3,600,000), and any other status leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio599155_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is going through a configuration change rather than being
        // finished.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio599155_activity_title);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving happens before onDestroy clears pendingItem, so a metadata request interrupted by
        // rotation is restarted by the recreated activity.
        super.onSaveInstanceState(outState);

        // Nothing is written when no request is pending, which restores pendingItem as null.
        if (pendingItem != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing; otherwise no
        // offset key is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means the palette gave no swatch; the previous background is then left alone, but the
        // text color is still applied.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy() {
        // If we're still getting track info, cancel the request.
        if (trackInfoTask != null) {
            // Cancelling with interruption lets the task stop mid-read; its callback is also
            // guarded by isFinishing.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        // Stops the blink runnable so it no longer touches the current-time view after
        // destruction.
        if (blinker != null)
            blinker.stop();

        // Release references.
        audioService = null;

        // References are released before the base class finishes destruction.
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist we have now.
        if (playlistExpandable && !Audio599155_PlaylistManager.isSaving(this))
            savePlaylist();

        // Stop the cache service synchronization task.
        if (cacheSyncTask != null) {
            // The sync loops check isCancelled on each item, so cancelling here stops them between
            // items, and onPostExecute is not called for a cancelled task.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect from the audio service.
        if (serviceConnected || serviceBinding) {
            // Both services are unbound together because they were bound together in onStart under
            // the same flags.
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        // Unregister for state changes from AudioService.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister for state changes from SetRingtoneService.
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister for state changes from PlaylistManager.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release our references on widgets.
        trackTitleView = null;
        // Nulling these makes setTrackTitle and updateSeekBar look the widgets up again after the
        // next start.
        seekBar = null;

        // Also clears startProgressWhenReady, so a deferred spinner request does not survive a
        // stop.
        stopRefreshAnimation();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
        // runs on every showDialog and fills in the current data.
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and cancellation clear the flag so the dialog
                                // is not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate because the metadata tasks report only completion, not progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog also abandons the request: the task is
                        // interrupted, pendingItem cleared and the dialog removed so the next
                        // request creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The track-info branch fills the dialog from the trackInfo fields; the progress branch
        // starts the metadata request for pendingItem.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            // Setup any contents of the dialog that depend on local fields.
            View heading;

            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A null or empty title shows the track_has_no_title string instead.
                titleText.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0)?
                        getString(R.string.track_has_no_title) : trackInfoTitle);
            }

            // Each metadata section (artist, album, year, shoutcast, description) has a heading, a
            // divider line and a text view; all three are shown together when the field has text
            // and hidden together when it is null or empty, so no empty heading is left behind.
            View artistLine = null;
            heading = trackInfoView.findViewById(R.id.artist_heading);
            artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            View albumLine = null;
            heading = trackInfoView.findViewById(R.id.album_heading);
            albumLine = trackInfoView.findViewById(R.id.album_line);
            text = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            View yearLine = null;
            heading = trackInfoView.findViewById(R.id.year_heading);
            yearLine = trackInfoView.findViewById(R.id.year_line);
            text = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            View shoutcastLine = null;
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }

            View descriptionLine = null;
            heading = trackInfoView.findViewById(R.id.description_heading);
            descriptionLine = trackInfoView.findViewById(R.id.description_line);
            text = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    // Scroll to the saved position.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (text != null) text.setVisibility(View.GONE);
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams take the shoutcast path; assets read metadata from an asset descriptor;
            // every other item reads it remotely by URL, and each path ends by showing the info
            // dialog or removing the progress dialog.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A fetch starts only for a non-null URL that differs from lastBadHtml;
                    // otherwise the dialog shows at once with empty stats.
                    if (isNewHtml(item.url)) {
                        pendingItem = item;
                        ShoutcastInfoTask.Listener callback = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onStatsLoaded(ShoutcastStats shoutcastStats) {
                                // Make sure the activity still exists.
                                if (isFinishing())
                                    return;

                                // showTrackInfo clears the task fields and moves the dialog work
                                // onto the handler.
                                showTrackInfo(item, shoutcastStats);
                            }
                        };
                        ShoutcastInfoTask urlTask = new ShoutcastInfoTask(callback);
                        // Stored so onDestroy or cancelling the progress dialog can stop the
                        // request.
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.url});
                        return;
                    }
                    // With empty stats setTrackInfo uses the item's title and description only,
                    // leaving the shoutcast section hidden.
                    showTrackInfo(item, ShoutcastStats.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoReady(final String title, final String album, final String artist, final String year) {
                        // Cleared before the finishing check, so a result arriving after the
                        // activity started finishing still drops its references.
                        trackInfoTask = null;
                        pendingItem = null;
                        // Make sure the activity still exists.
                        if (isFinishing() || handler == null)
                            return;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                setTrackInfo(item, null);
                                // When every value is null the fields keep what setTrackInfo set;
                                // otherwise a non-empty title replaces the item's title while
                                // album, artist and year are taken as given, so a null album hides
                                // its section. For example title "", album "X" and artist null
                                // keep the item title, show album "X" and hide the artist.
                                if (title != null || album != null || artist != null || year != null) {
                                    if (title != null && title.length() > 0)
                                        trackInfoTitle = title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                }
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                };

                // Asset paths are relative to the playlist folder: with folder "music" and url
                // "a.mp3" the file opened is "music/a.mp3"; a null or empty folder leaves the url
                // unchanged.
                if (item.isAsset()) {
                    // Asset-based multimedia.
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String path = item.url;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            path = audioFolder + "/" + path;
                        }
                        // openFd throws an IOException when the asset cannot be opened as a file
                        // descriptor, which sends control to the catch below.
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                        return;
                    } catch (IOException e) {
                        // On failure the dialog still opens with the title and description from
                        // the playlist, without the metadata fields.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Show what is known without the metadata.
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                // File-based multimedia.
                RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(callback);
                // Stored before execute so it can be cancelled while the remote read runs.
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.url});
                return;
            }

            // There is no pending item.
            if (handler != null) {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on the next handler turn rather than left spinning.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share and refresh items are kept or removed here from the settings flags;
        // onPrepareOptionsMenu later marks the checked shuffle and repeat entries.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is cached for start and stopRefreshAnimation; a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and menu to finish its own menu setup.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = false;
        switch (item.getItemId()) {
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                selected = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat changes require a playlist; the shuffle cases below call setPlayOrder
                // even with no playlist and leave selected false.
                if (playlist != null) {
                    selected = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    selected = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    selected = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
                break;

            case R.id.share:
                selected = true;
                String sharingString = "";
                // When the service holds a track, its transport title is used unless it is empty
                // or the no_track placeholder, and a remote track's URL is appended after a space;
                // otherwise the playlist's current item is formatted by buildNowPlayingText.
                if (audioService != null && audioService.hasTrack()) {
                    // Use the title in the transport.
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        sharingString = getString(R.string.listening_to, title);
                    }
                    // If the track has a URL, add that to the end of the message.
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (sharingString.length() > 0)
                            sharingString += " ";
                        sharingString += track.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharingString = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With no usable track text the message falls back to listening to the source name
                // chosen in onCreate.
                if (sharingString.length() == 0) {
                    sharingString = getString(R.string.listening_to, SourceNames.getSourceName(this, sourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharingString);
                startActivity(intent);
                break;

            case R.id.stop:
                selected = true;
                if (audioService != null) {
                    // The stop action string comes from the service itself and the intent targets
                    // the service's own class.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.refresh: {
                // Saving the list position first lets refreshList put the scroll back once the
                // expanded playlist arrives.
                selected = true;
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

        }

        return selected || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each submenu gets the entry matching the current mode checked; an unknown play order
        // checks shuffle on and an unknown repeat mode checks repeat off, through the default
        // labels placed on those cases.
        MenuItem item;
        SubMenu subMenu;

        // Set the correct shuffle mode.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlayOrder playOrder = getPlayOrder();
                int id;
                switch (playOrder) {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;

                    default:
                    case SHUFFLE:
                        id = R.id.shuffle_mode_on;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Set the correct repeat mode.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Row menu items carry the playlist position as their item id and the action as their
        // group id, so the switch below dispatches on the group and acts on that position.
        int id = item.getItemId();
        // id is -1 if there is no selected item.
        if (id == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 6: // Track info
                // The item is stored in pendingItem before showDialog because onPrepareDialog
                // reads it to start the request.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 1: // Ringtone
                if (showRingtoneItems) {
                    // On Android 6 and later changing system sounds needs the WRITE_SETTINGS
                    // grant; without it the user is sent to the settings screen first and
                    // onActivityResult resumes the same flow with the saved code and row.
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(PERMISSION_REQUEST_SET_RINGTONE, id);
                    } else {
                        requestWriteSettingsThenSet(PERMISSION_REQUEST_SET_RINGTONE, id);
                    }
                }
                break;

            case 2: // Notification sound
                if (showNotificationItems) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, id);
                    } else {
                        requestWriteSettingsThenSet(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, id);
                    }
                }
                break;

            case 3: // Alarm sound
                if (showAlarmItems) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(PERMISSION_REQUEST_SET_ALARM_SOUND, id);
                    } else {
                        requestWriteSettingsThenSet(PERMISSION_REQUEST_SET_ALARM_SOUND, id);
                    }
                }
                break;

            case 4: // Share
                // Sharing a row uses that row's text rather than the current track; a missing item
                // or playlist shows an error toast instead of sending.
                if (showShareItems) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String sharingString = buildNowPlayingText(audioItem);
                            if (sharingString.length() == 0) {
                                sharingString = getString(R.string.listening_to, SourceNames.getSourceName(this, sourceId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharingString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 11: { // Download, then play
                if (playlist != null) {
                    // Downloads are offered only for cacheable, non-live items; live streams and
                    // items that report not downloadable are silently ignored.
                    AudioItem audioItem = playlist.getItem(id);
                    // Downloads are offered only for cacheable, non-live items. The same rule
                    // guards queued downloads below.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from
                        // RequestCodes.next(). With flags 0, a second PendingIntent
                        // matching an existing one would be handed back as the same object, so the
                        // play and load intents must not share a code.
                        int requestCode = RequestCodes.next();

                        // The data Uri stays null; the extras identify the track to play.
                        Playlist thisPlaylist = playlist;
                        // The play intent names the track by index, playlist id and manager
                        // prefix, with the title only when it is non-empty.
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.dralerio.tembangkenanganindonesia.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dralerio.tembangkenanganindonesia.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.dralerio.tembangkenanganindonesia.extra.PLAYER_TYPE", 0);
                        if (thisPlaylist != null)
                            playIntent.putExtra("com.dralerio.tembangkenanganindonesia.extra.PLAYLIST_ID", thisPlaylist.playlistId);
                        playIntent.putExtra("com.dralerio.tembangkenanganindonesia.extra.PLAYLIST_MANAGER_PREFIX", Audio599155_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.dralerio.tembangkenanganindonesia.extra.TITLE", trackTitle);
                        // A separate PendingIntent that starts the playlist manager's load of the
                        // same playlist file travels with the play intent, on its own request
                        // code.
                        Intent loadIntent = Audio599155_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("com.dralerio.tembangkenanganindonesia.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // The play intent is sent on download completion either by the bound cache
                        // service or, when not bound, by the service started with the DOWNLOAD
                        // action and the autoplay extras.
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                // Trigger the download, using playPendingIntent as the intent to send
                                // when the download is complete.
                                cacheService.download(audioItem.url, false, true, playPendingIntent);
                            } else {
                                // Without a bound cache service, ask the service through an intent.
                                Intent cacheIntent = new Intent("com.dralerio.tembangkenanganindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dralerio.tembangkenanganindonesia.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.dralerio.tembangkenanganindonesia.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dralerio.tembangkenanganindonesia.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } break;

            case 12: { // Queue download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    // Queuing follows the same downloadable and non-live rule; the intent path
                    // sends AUTOPLAY false and no play intent.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.url);
                        } else {
                            // Without a bound cache service, ask the service through an intent.
                            Intent downloadIntent = new Intent("com.dralerio.tembangkenanganindonesia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dralerio.tembangkenanganindonesia.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.dralerio.tembangkenanganindonesia.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            } break;

            case 13: // Cancel download
                // Cancelling needs the bound cache service; there is no intent path for it.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case 14:
            // Groups 14 and 15 both start the row's track through playTrack.
            case 15: // Play
                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: // Pause the current track
                // Pause and stop act only when the service holds the same playlist and isCurrentIndex
                // accepts the position.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    // Clearing the resume position and pending flag keeps the service from jumping
                    // back to a stored offset when this track is played again.
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17: // Stop the current track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case 18: // Reset the position
                // For the playing track the service seeks to 0 and the cached progress is reset;
                // for any other track only the cached progress is reset, which needs the cache
                // service.
                if (audioService != null && playlist != null) {
                    boolean refreshList = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.resumePosition = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        // Reset the cached position, too.
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                        }
                        refreshList = true;
                    } else if (cacheService != null) {
                        // Not the playing track; reset the cached position anyway.
                        cacheService.setProgress(playlist.getUri(id), 0);
                        refreshList = true;
                    }

                    if (refreshList) {
                        // Tell the list it has changed.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19: // Delete the cached file
                // Deletion goes through the bound cache service when available, otherwise through
                // a DELETE intent to AudioCacheService.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.url);
                        } else {
                            // Without a bound cache service, ask the service through an intent.
                            Intent deleteIntent = new Intent("com.dralerio.tembangkenanganindonesia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dralerio.tembangkenanganindonesia.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every recognised group reports the selection as handled, even when a guard above skipped
        // the action.
        return true;
    }

    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int position) {
        // Only valid positions get a menu; the group ids added here (6, 1, 2, 3, 4) are the ones
        // onContextItemSelected dispatches on, and the item id is the position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; notification, alarm and share need only
            // their flags.
            if (showRingtoneItems && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            } if (showNotificationItems) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            } if (showAlarmItems) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            } if (showShareItems) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    //**********************************************************************************************
    // Members
    //**********************************************************************************************

    // UI
    private Playlist playlist;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int lastRotation = -1;
    /**
     * Index of a track to start once the service is bound; -1 means none.
     */
    private int pendingAutoPlayTrack = -1;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null whenever the refresh action is not in the menu, which is how the spinner methods know
     * to defer or skip.
     */
    private MenuItem refreshItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    int sourceId = -1;
    /**
     * True while the track-info dialog should be visible; saved in the bundle so the dialog
     * survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Starts as STREAM and is replaced from PodcastPreferences in each onStart.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;
    /**
     * One Toast is reused so rapid mode changes replace the text instead of queuing several
     * toasts.
     */
    private Toast toast = null;

    // Audio
    private static final String PLAYLIST_FILE_NAME = "Audio599155_playlist.json";
    /**
     * Null until onServiceConnected and again after onDestroy; every use checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceConnected is true after the connection callback; serviceBinding is true from the bind
     * call; onStop clears both.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * Tracks the cache binding from its connection callbacks.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created on each cache connection and cancelled in onStop.
     */
    private Audio599155.CacheSyncTask cacheSyncTask;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the app's ServiceBinder, whose service field yields the AudioService
            // instance.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceConnected = true;
            updateSeekBar();

            // A paused service on our playlist should not blink the time, so the blinker is
            // stopped on connection.
            if (audioService != null && isQueueActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }

            // If the service already plays the same playlist its copy replaces ours, keeping its
            // current index and state; if the service has no playlist or an empty one, ours is
            // handed to it; a different non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's copy of the playlist.
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setResumePending(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);
                }

                // A requested track wins over a general auto-play; both flags are cleared after
                // playing so a reconnection does not start playback again.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The shuffle and repeat icons are redrawn after the service may have replaced the
            // playlist.
            refreshIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache file is prepared before the sync task starts, so the task's lookups go
            // through a service that has already selected the activity's file.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.selectFile("Audio599155_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference, so it must be
            // set before execute.
            cacheSyncTask.activity = Audio599155.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears the status source on disconnect.
            cacheStatusSource = null;
        }
    };

    //**********************************************************************************************
    // Event handlers
    //**********************************************************************************************

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the settings screen continues the saved flow only when the grant was
        // actually given and both saved values are set; otherwise the flow is abandoned.
        switch (requestCode) {
            case ACTIVITY_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                        ensureStoragePermissionThenSet(permissionRequestCode, permissionItemIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code chooses the sound type, a result is acted on only if the first grant is
        // PERMISSION_GRANTED (an empty array means the request was cancelled), and the saved code
        // and row are cleared afterwards in every case.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_REQUEST_SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    @Override
    public void onClick(View view) {
        // Views are told apart by ID, because one listener serves all the transport buttons.
        if (view == null)
            return;

        int id = view.getId();

        // Play always hands our playlist to the service and starts at its current index, or at 0
        // when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                int trackIndex = playlist != null? playlist.getCurrentIndex() : 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dralerio.tembangkenanganindonesia.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.dralerio.tembangkenanganindonesia.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays our playlist, the service moves to the previous track;
            // otherwise only the local current index moves and the rows are redrawn.
            if (isQueueActive()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                // Adjust the track indicator, but don't start the track.
                if (playlist != null) {
                    playlist.previous();

                    // Tell the list it has changed.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Mirrors the previous button: the service advances when our queue is active,
            // otherwise the local playlist advances with the MANUAL reason.
            if (isQueueActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                // Adjust the track indicator, but don't start the track.
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // Tell the list it has changed.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle and reports the new mode in a toast.
            Playlist.PlayOrder playOrder = getPlayOrder();
            if (playOrder == Playlist.PlayOrder.SEQUENTIAL) {
                setPlayOrder(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // If repeat mode is OFF, change to single.
            // If repeat mode is SINGLE, change to ALL.
            // If repeat mode is ALL, change to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back, with a
                    // toast for each step.
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    //**********************************************************************************************
    // Internals
    //**********************************************************************************************

    private boolean isNewHtml(String html) {
        // A null URL is never new; with lastBadHtml null any non-null URL is new, so the shoutcast
        // fetch runs.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean hasTelephony() {
        // A device with no TelephonyManager is treated as having telephony; only an explicit
        // PHONE_TYPE_NONE counts as none.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is active only when the service holds our playlist; otherwise it shows the
            // idle state with no_track and starts blinking.
            if (audioService != null && isQueueActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Set the max before the progress.
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed from the service only when nothing real is shown yet,
                    // so text set by a now-playing broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }

                    int pos = audioService.getPosition();
                    String timeString;
                    // A position of -1 is shown as 0:00 with the bar at 0.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeString = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    int duration = audioService.getDuration();
                    timeString = duration != -1? TimeFormat.format(duration) : "0:00";
                    setTotalTimeText(timeString);

                    // Keep watching the current position.
                    if (audioService.isPlaying()) {
                        // progressUpdater then re-posts itself every second while the service is
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek; programmatic setProgress calls arrive with fromUser false
                // and are ignored, and the time label follows the drag even when the queue is not
                // active.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {

                            if (isQueueActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                // The idle state blinks the current time, which only happens if the time view was
                // already found.
                startBlinking();

                // Tell the list it needs to invalidate if it is showing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn because their play indicators depend on whether our playlist is
                // the active queue.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Most UI updates and broadcast handling are gated on this check, so a service playing another
     * activity's playlist leaves this screen alone.
     */
    private boolean isQueueActive() {
        // True if the playlist is deemed to be what is in the audio service
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text; later messages only replace the text and show it
            // again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    static private String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set even when nothing can play, so the row highlight moves anyway.
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at the position and the service is
        // bound.
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumePending(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dralerio.tembangkenanganindonesia.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the title view forces updateSeekBar to look it up and take the new track's
            // title.
            trackTitleView = null;
            // If the connection callback has not arrived, the play intent is also bound so
            // onServiceConnected finishes the UI update.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager loads the named file and reports PLAYLIST_LOADED or PLAYLIST_NOT_LOADED;
        // maxAgeMillis limits how old the saved file may be.
        Intent loadIntent = new Intent("com.dralerio.tembangkenanganindonesia.Audio599155.PlaylistManager.action.LOAD", null, this, Audio599155_PlaylistManager.class);
        loadIntent.putExtra("com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        loadIntent.putExtra("com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void applyLoadedPlaylist(Playlist loadedPlaylist) {
        // Hands a newly loaded list to the service, moving the service's current track over when
        // the service holds another copy of the same playlist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // If the service's list is equivalent to ours, the loaded list keeps its own
                // index; if it is not even the same playlist, the method returns and the service
                // keeps its list.
                if (!servicePlaylist.isEquivalent(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the loaded playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // playing; otherwise the playing item is searched in the loaded list, first as
                    // an item and then by URL, and -1 if nothing is playing. For example index 3
                    // with the playing track now at 5 gives 5.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loadedPlaylist.indexOf(current);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's playback state, so the rows show the
                // right indicator.
                loadedPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void refreshIndicators() {
        // Both indicators read the effective modes, which come from the saved preferences first.
        updateShuffleIndicator(getPlayOrder());
        updateRepeatIndicator(getRepeatMode());
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the service's five broadcast actions only while our playlist is the active
            // queue.
            String action = intent.getAction();

            if (!isQueueActive()) {
                // The broadcast concerns a different playlist.
                return;
            }

            if ("com.dralerio.tembangkenanganindonesia.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dralerio.tembangkenanganindonesia.extra.STATE");
                intent.getIntExtra("com.dralerio.tembangkenanganindonesia.extra.PLAYER_TYPE", 0);

                // Update the UI.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the pause button and a blinking 0:00 with the new title;
                    // Stopped resets the bar and clears a real title; Playing re-reads position
                    // and duration; Paused stops the blinking.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getTrackTitle();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
                        // A stopped track blanks the title unless the placeholder is already
                        // shown.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                    default:
                        break;
                }
                // Tell the list it needs to invalidate if it is showing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dralerio.tembangkenanganindonesia.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and the label only if the seek bar is currently
                // known.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dralerio.tembangkenanganindonesia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = TimeFormat.format(position);
                    setCurrentTimeText(timeString);
                }
            } else if ("com.dralerio.tembangkenanganindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dralerio.tembangkenanganindonesia.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; a non-empty text is blanked while
                // the service is stopped and the status shows real text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dralerio.tembangkenanganindonesia.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.dralerio.tembangkenanganindonesia.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dralerio.tembangkenanganindonesia.extra.ERROR_MESSAGE");
                // Error messages replace the title when present.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void ensureStoragePermissionThenSet(int requestCode, int positionIndex) {
        // The code and row are stored first because the dialog and permission callbacks finish the
        // flow later and read them from these fields.
        permissionRequestCode = requestCode;
        permissionItemIndex = positionIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation, then request the permission if the user agrees.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio599155.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setAsRingtone(positionIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setAsRingtone(positionIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setAsRingtone(positionIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6 there is no separate settings grant, so writing is always allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsThenSet(final int requestCode, int positionIndex) {
        // The flow is recorded before the dialog because onActivityResult reads it after the
        // settings screen returns.
        permissionRequestCode = requestCode;
        permissionItemIndex = positionIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system page for managing this package's write-settings grant;
                        // the result comes back through onActivityResult with
                        // ACTIVITY_REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dralerio.tembangkenanganindonesia"));
                        startActivityForResult(intent, ACTIVITY_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        });
    }

    private void setAsRingtone(int positionIndex, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid item, not a live
        // stream, and telephony for the ringtone type only; the first failure shows its toast and
        // nothing is sent.
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem itemTrack = playlist.isValidIndex(positionIndex)? playlist.getItem(positionIndex) : null;
            if (itemTrack == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (itemTrack.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                // SetRingtoneService receives the item, the playlist folder and the
                // RingtoneManager type; its result broadcasts arrive at SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.dralerio.tembangkenanganindonesia.SetRingtoneService.AUDIO_ITEM", itemTrack);
                intent.putExtra("com.dralerio.tembangkenanganindonesia.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.dralerio.tembangkenanganindonesia.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;

                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; dismissal
        // goes to the separate cancel listener.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    /**
     * Reconciles the cache entries of every playlist item with the files on disk and with the
     * service's playback state, off the UI thread, and redraws the rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio599155 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // With no playlist or no cache service there is nothing to reconcile and false is
            // returned.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = ConnectivityUtils.isStorageAvailable();
                boolean downloadAllowed = ConnectivityUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The current item is read only when the service holds our playlist;
                    // isSameItem is always checked together with isSamePlaylist, so the empty item
                    // never changes any entry.
                    AudioItem currentAudioItem = isSamePlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.url;
                        boolean isSameItem = item.isSameTrack(currentAudioItem);

                        if (activity.cacheService.hasCacheEntry(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            // A completed entry whose file is gone is marked incomplete; a
                            // DOWNLOADED entry is marked completed if its file exists and reset to
                            // NONE if not.
                            if (cacheItem.completed) {
                                // A file counts as present only with storage available and a
                                // non-empty filename whose cache path exists.
                                boolean fileExists = storageAvailable && activity.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.filename)).exists();
                                if (!fileExists) {
                                    activity.cacheService.setCompleted(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = storageAvailable && activity.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.filename)).exists();
                                if (fileExists) {
                                    activity.cacheService.setCompleted(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Start queued downloads when the network is available.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.startDownload(item.url);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING entry that is no longer the service's
                                // current track is set to STOPPED.
                                if (!isSamePlaylist || !isSameItem) {
                                    // The item is no longer the current service track.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Update the state of the current track.
                        if (isSamePlaylist && isSameItem) {
                            CacheItem.CacheState newState;
                            // The current track is set to STREAMING or PLAYING while playing, or
                            // PAUSED while paused; any other service state leaves its entry
                            // untouched.
                            if (activity.audioService.isPlaying()) {
                                newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.cacheService.setStatus(url, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without the audio service, only check the cached files.
                    for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.url;
                        if (activity.cacheService.hasCacheEntry(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            if (cacheItem.completed) {
                                boolean fileExists = storageAvailable && activity.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.filename)).exists();
                                if (!fileExists) {
                                    activity.cacheService.setCompleted(uri, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = storageAvailable && activity.cacheService != null && cacheItem.filename != null && cacheItem.filename.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.filename)).exists();
                                    if (fileExists) {
                                        activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when an entry changed and the task was not cancelled.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing our active queue; in every other case play
        // shows, and exactly one of the two is visible whenever both are found.
        boolean showPlay = true;

        if (playing && isQueueActive()) {
            showPlay = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            }  else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces ours, a missing
     * saved file triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dralerio.tembangkenanganindonesia.Audio599155.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only update the service's playlist if it is ours or empty.
                boolean updateServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Keep the current repeat / shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getPlayOrder();

                Playlist loadedPlaylist = Audio599155_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    applyLoadedPlaylist(playlist);

                    // Put the current list into the adapter.
                    refreshList();

                    refreshIndicators();

                    // The freshly loaded list is saved again at once.
                    savePlaylist();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Update the UI.
                    updateSeekBar();

                    if (audioService != null && isQueueActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                }
            } else if ("com.dralerio.tembangkenanganindonesia.Audio599155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no playlist to load; the playlist must be expanded.
                expandPlaylist();
            } else if ("com.dralerio.tembangkenanganindonesia.Audio599155.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only update the service's playlist if it is ours or empty.
                boolean updateServicePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // Keep the current repeat / shuffle modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getPlayOrder();

                // Same steps as for a loaded list except the save, because the expand intent
                // already asked the manager to save after expanding.
                Playlist loadedPlaylist = Audio599155_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    applyLoadedPlaylist(playlist);

                    // Refresh the list display.
                    refreshList();

                    refreshIndicators();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Stop the refresh animation.
                stopRefreshAnimation();
            } else if ("com.dralerio.tembangkenanganindonesia.Audio599155.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.dralerio.tembangkenanganindonesia.Audio599155.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum.valueOf throws on an unknown status name; only ERROR_EXPANDING stops
                    // the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both ringtone service results are received without any visible change.
            if ("com.dralerio.tembangkenanganindonesia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.dralerio.tembangkenanganindonesia.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    private void startBlinking() {
        // Blinking starts only after the current-time view has been found by setCurrentTimeText,
        // and the view is forced visible so it does not stay hidden from an earlier tick.
        if (blinker != null && currentTimeView != null)
        {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The runnable toggles the visibility of the current-time label on each tick.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick shows or hides the current time and flips blinkVisible, which makes it
                // blink.
                currentTimeView.setVisibility(blinkVisible? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void setCurrentTimeText(String timeText) {
        // The view is looked up lazily, so the call works before and after onStop.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text still reaches the saved
        // state.
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Re-posts itself every second while the service is playing, so it stops by itself once
     * playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 is shown as 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Keep updating the progress bar.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    private void setPlayOrder(Playlist.PlayOrder playOrder, String message) {
        // Shuffling our playlist happens when the mode becomes SHUFFLE; switching back to
        // SEQUENTIAL only changes the mode field.
        if (playlist != null) {
            playlist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = playOrder;
            // Re-shuffle the service's playlist unless it has the same tracks as the UI playlist.
            if (playOrder == Playlist.PlayOrder.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playOrder);

        // Save the shuffle state.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.PlayOrder playOrder) {
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            // Shuffle on only re-tints the current icon with the active color; sequential and any
            // other order reset the icon and use the secondary color.
            switch (playOrder) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void savePlaylist() {
        // Start the playlist save service.
        Intent saveIntent = new Intent("com.dralerio.tembangkenanganindonesia.Audio599155.PlaylistManager.action.SAVE", null, this, Audio599155_PlaylistManager.class);
        saveIntent.putExtra("com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio599155_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(saveIntent);
    }

    private void refreshList() {
        // Called after every playlist replacement; it updates or creates the adapter, restores the
        // scroll position and handles pending auto-play.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // First time: put a new adapter into the RecyclerView.
            RecyclerView.Adapter adapter = new AudioListAdapter(this, Audio599155.this, Audio599155.this, playlist, R.layout.audio_list_row_audio599155);
            recyclerView.setAdapter(adapter);
        } else {
            // Get the adapter.
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the position within the list.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // A requested track plays only when the service is preparing, or paused on another
            // playlist; for example a service paused on this same playlist keeps its track, but
            // the request is still cleared.
            if (pendingAutoPlayTrack >= 0) {
                // The activity has been asked to start a specific track.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                // Without a pending auto-play the method returns here, leaving the flag untouched.
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void expandPlaylist() {
        // Start the playlist expander.
        Intent expandIntent = new Intent("com.dralerio.tembangkenanganindonesia.Audio599155.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio599155_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio599155/playlist_0";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playOrder = getPlayOrder();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio599155_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio599155_track_files);
        expandIntent.putExtra("com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio599155_track_titles);
        expandIntent.putExtra("com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio599155_track_descriptions);
        expandIntent.putExtra("com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio599155_track_types);
        expandIntent.putExtra("com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        expandIntent.putExtra("com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        boolean pending;
        // Without a refresh item the request is remembered in startProgressWhenReady and started
        // by onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // Start it once the menu item exists.
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        // Collapsing stops the spinner, and clearing the flag keeps a deferred request from
        // starting later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            // OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in
            // the active color, ALL_TRACKS the repeat icon in the active color.
            switch (repeatMode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtil.getAttrColor(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, our playlist, the indicator and the REPEAT_MODE
        // preference, which getRepeatMode reads first.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save the repeat state.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTrackInfo(AudioItem item, ShoutcastStats shoutcastStats) {
        String description;
        // Stats are used only if they are not the shared empty instance; a live stream's
        // description is appended to its title, e.g. title "Radio" and description "Jazz" give
        // "Radio", a blank line, then "Jazz".
        if (shoutcastStats != null && shoutcastStats != ShoutcastStats.empty()) {
            // Build the stream info text.
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (shoutcastStats.getDescription().length() > 0)? item.title + lineSeparator + lineSeparator + shoutcastStats.getDescription() : item.title;
            // The shoutcast section lists online status, current and unique listeners, peak and
            // max listeners, and bitrate on separate lines.
            description =
                    getString(shoutcastStats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners, shoutcastStats.currentListeners, shoutcastStats.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, shoutcastStats.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, shoutcastStats.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, shoutcastStats.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            description = "";
        }
        trackInfoShoutcast = description;
        // Artist, album and year are reset to empty, so their sections stay hidden unless a
        // metadata result fills them afterwards.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastStats shoutcastStats) {
        // The request fields are cleared at once; the dialog work is posted because the stats
        // callback may not run on the UI thread.
        this.trackInfoTask = null;
        this.pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, shoutcastStats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Called with the stream URL after the dialog has been shown.
                    isNewHtml(item.url);
                }
            });
        }
    }

    private Playlist.PlayOrder getPlayOrder() {
        // Get the shuffle state.
        Playlist.PlayOrder mode = loadSavedPlayOrder();
        if (mode == null) {
            // If the playlist exists, use that.
            // Otherwise, if the service exists, use that.
            // Otherwise, use the default order.
            if (playlist != null) {
                mode = playlist.playOrder;
            } else if (audioService != null) {
                mode = audioService.getPlayOrder();
            } else {
                mode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Get the repeat state.
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            // If the playlist exists, use that.
            // Otherwise, if the service exists, use that.
            // Otherwise, use the default mode.
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key yields OFF; a stored name that is not a RepeatMode makes valueOf
            // throw.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.PlayOrder loadSavedPlayOrder() {
        Playlist.PlayOrder mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key yields SEQUENTIAL; a stored name that is not a PlayOrder makes valueOf
            // throw.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name());
            mode = Playlist.PlayOrder.valueOf(modeName);
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        // A named, private preferences file holding PLAYLIST_MODE and REPEAT_MODE; the list
        // position uses getPreferences instead.
        return getSharedPreferences("com.dralerio.tembangkenanganindonesia.AudioActivity", Context.MODE_PRIVATE);
    }

    private void applyToolbarTheme(int toolbarTextColor) {
        // -1 means no swatch text color, so the color is read from the toolbar theme; if the theme
        // attribute is missing, activeColor keeps its previous value.
        if (toolbarTextColor == -1) {
            // Read the primary color from the toolbar theme.
            int toolbarTheme = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTextColor = ThemeUtil.getActiveColor(ThemeUtil.getPrimaryTextColor(this, toolbarTheme));
                activeColor = toolbarTextColor;
            }
        } else {
            activeColor = toolbarTextColor;
        }

        // By default, set the secondary color to the primary color.
        secondaryColor = activeColor;
        // Then read the real color from the toolbar theme -- if it exists.
        int toolbarTheme = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
        // The secondary color is derived from the theme's text color relative to activeColor, and
        // stays equal to activeColor when there is no toolbar theme.
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtil.getInactiveColor(ThemeUtil.getPrimaryTextColor(this, toolbarTheme), activeColor);
        }

        // Apply the active color.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        // Transport buttons, title and times use the active color; the shuffle and repeat
        // indicators use the secondary color until their update methods re-tint them.
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply the secondary color.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    private void restoreListPosition()
    {
        // Set the list position from preferences.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // With no saved index the list scrolls to position 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition() {
        // Save the list position.
        if (layoutManager != null) {
            // The first fully visible row is saved, and RecyclerView.NO_POSITION (as when no row
            // is fully visible) is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Player state and current track are saved only when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private String buildNowPlayingText(AudioItem audioItem) {
        // Formats the share text as "Title (Artist, Album, Year)" without missing fields, adds a
        // remote item's URL after a space, and wraps it in listening_to.
        String activeTrackString = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // For example title "T", no artist, album "B" and year "1999" give "T (B, 1999)";
                // a title with no artist, album or year gives just "T".
                if (hasArtist || hasAlbum || hasYear) {
                    // "Title (Artist, Album, Year)", leaving out the fields that have no data.
                    String metaData = trackTitle + " (";
                    if (hasArtist) {
                        metaData += artist;
                        if (hasAlbum) {
                            metaData += ", " + album;
                        }
                        if (hasYear) {
                            metaData += ", " + year;
                        }
                    } else if (hasAlbum) {
                        metaData += album;
                        if (hasYear) {
                            metaData += ", " + year;
                        }
                    } else if (hasYear) {
                        metaData += year;
                    }
                    metaData += ")";
                    activeTrackString = metaData;
                } else {
                    activeTrackString = trackTitle;
                }
                if (audioItem.isRemote()) {
                    if (activeTrackString.length() > 0)
                        activeTrackString += " ";
                    activeTrackString += audioItem.url;
                }
            } else if (audioItem.url != null && audioItem.url.length() > 0) {
                activeTrackString = audioItem.url;
            }
        }
        return getString(R.string.listening_to, activeTrackString);
    }

}
