/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView and
 * controls playback by sending intents to a bound AudioService, while a bound AudioCacheService
 * tracks downloads and cached files. onStart binds both services and registers three local
 * broadcast receivers, and onStop unbinds and unregisters them. A playlist comes either straight
 * from resource arrays or, when it is expandable, from a PlaylistManager service that loads,
 * expands and saves a JSON file and reports back by broadcast. Shuffle and repeat modes are kept
 * in shared preferences and copied onto both the activity's playlist and the service's playlist.
 * Row context menus set ringtones through a chain of permission steps, share tracks, manage
 * downloads and the cache, and open a track info dialog that background tasks fill in.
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
import android.support.v4.view.MenuItemCompat;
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
import android.widget.AdapterView;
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
 * The activity is the click listener for the transport buttons and the row-click and
 * row-context-menu listener for AudioListAdapter. Most of its fields are UI caches or flags shared
 * between lifecycle callbacks, service connections and broadcast receivers, and all of these run
 * on the main thread. CacheSyncTask.doInBackground is the exception: it reads these fields from a
 * worker thread.
 */
public class Audio599160
extends AndromoActivity
implements View.OnClickListener,
           AudioListAdapter.ItemClickListener,
           AudioListAdapter.ItemContextMenuListener {
    /**
     * Static, so every instance shares one checker. isParentReachable passes it this activity and
     * the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved. onCreate fills it from SourceNames, and the share fallbacks use
     * it to name the app when no track text is available.
     */
    int appNameRes = -1;
    private static boolean firstRun = true;
    /**
     * Codes 1 to 3 serve two purposes. They are the requestCode given to
     * ActivityCompat.requestPermissions, and the value that requestStoragePermission and
     * onRequestPermissionsResult switch on to pick the RingtoneManager type (ringtone,
     * notification or alarm).
     */
    private static final int RINGTONE_STORAGE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SOUND_STORAGE_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_SOUND_STORAGE_PERMISSION_REQUEST_CODE = 3;
    /**
     * Passed to startActivityForResult for the system write-settings screen. onActivityResult
     * matches on it to resume the pending ringtone request.
     */
    private static final int SETTINGS_WRITE_REQUEST_CODE = 50;
    /**
     * These two fields carry a ringtone request across asynchronous steps: the rationale dialog,
     * the permission prompt and the settings screen. -1 in either field means nothing is pending,
     * and onActivityResult resumes only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestItem = -1;
    /**
     * Overwritten in every onStart from PodcastPreferences, so the initializer only matters before
     * the first onStart.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;

    /**
     * Both are created in onCreate. Many methods call trackList.getAdapter() directly, so none of
     * them may run before onCreate has assigned trackList.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    // Context menu groups.
    private static final int RINGTONE_TYPE_GROUP = 1;
    private static final int NOTIFICATION_SOUND_TYPE_GROUP = 2;
    private static final int ALARM_SOUND_TYPE_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int TRACK_INFO_GROUP = 6;
    /**
     * Groups 11 to 19 are handled in onContextItemSelected, but this class's
     * onCreateRowContextMenu adds only groups 1 to 4 and 6.
     */
    private static final int DOWNLOAD_AND_PLAY_ACTION = 11;
    private static final int DOWNLOAD_TRACK_ACTION = 12;
    private static final int CANCEL_DOWNLOAD_ACTION = 13;
    private static final int START_STREAM_ACTION = 14;
    private static final int PLAY_TRACK_ACTION = 15;
    private static final int PAUSE_TRACK_ACTION = 16;
    private static final int STOP_TRACK_ACTION = 17;
    private static final int RESET_POSITION_ACTION = 18;
    private static final int DELETE_FROM_CACHE_ACTION = 19;

    /**
     * Created lazily on the first showToast call and reused afterwards. Each message replaces the
     * text of this one Toast instead of creating a new one.
     */
    private Toast toast = null;

    // Set at runtime from the toolbar colors.
    private int activeIconColor = -1 & 0xDFFFFFFF;
    private int inactiveIconColor = -1 & 0xDFFFFFFF;

    /**
     * Ids for the managed-dialog calls showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog. GET_TRACK_INFO_DIALOG is the progress dialog shown while a task fetches
     * metadata, and TRACK_INFO_DIALOG is the result.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * Lower-casing "Audio" and appending "_event" gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Assigned in serviceConnection.onServiceConnected and nulled in onDestroy, but not in onStop.
     * Every use is guarded by a null check.
     */
    private AudioService audioService = null;
    private boolean cacheServiceBound = false;
    /**
     * Set when cacheConnection connects. While it is null, the download, delete and cancel actions
     * fall back to sending intents to AudioCacheService, or do nothing.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop. Its work reads
     * activity fields from a background thread.
     */
    private CacheSyncTask cacheSyncTask;
    /** Indicates whether to automatically start playback of the playlist when
     * the playlist is refreshed.
     */
    private boolean autoPlayOnRefresh;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    // Whether the options menu offers a Refresh action.
    private boolean needRefreshAction;
    /**
     * The list shown in the track list. onServiceConnected may replace it with the service's own
     * object, PlaylistManagerReceiver may replace it with the manager's list, and onCreate may
     * build it directly.
     */
    private Playlist playlist;

    // ************* TRACK INFO DIALOG ****************************
    // Persisted
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It survives recreation through the "GettingTrackInfo"
     * parcelable, which lets onPrepareDialog restart the fetch.
     */
    AudioItem pendingInfoItem;

    /**
     * The running metadata task, if any. It is cancelled when the progress dialog is cancelled and
     * in onDestroy, and cleared when results arrive.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewHtml against a live stream's URL to decide whether to fetch stream stats.
     * It is saved under the key "LastBad7Html", which must match in onCreate and
     * onSaveInstanceState.
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    // ************* END TRACK INFO DIALOG ************************

    int autoPlayTrack = -1;
    private CacheStatusSource cacheStatusSource;
    // UI elements that need fast access.
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * serviceBound becomes true once onServiceConnected runs. serviceBinding becomes true as soon
     * as bindService is called. onStart binds only when both are false, and onStop clears both
     * after unbinding, which prevents binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // If a playlist is expandable, it is loaded from a JSON file and saved to the same file.
    private boolean playlistExpandable;

    // The connection to the audio service.
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // This is called by the system when the service is bound.
            audioService = (AudioService)((ServiceBinder)iBinder).service.get();
            serviceBound = true;
            // Populate the user interface.
            refreshPlaybackUi();
            // If the currently playing track is paused, blink the time-track UI.
            if (audioService != null && isQueueActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
            }
            // If the audio service has a playlist, use it. Otherwise, give it ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Only adopt the service's playlist if it is the same playlist.
                    if (Audio599160.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio599160.this.playlist = servicePlaylist;
                        // Setting resumePosition to 0 and clearing the resume flag cancels any
                        // pending resume. The next play request then starts from the beginning
                        // instead of a saved offset.
                        audioService.resumePosition = 0;
                        audioService.setResumePending(false);
                        // Update the track list to be consistent with the current state of the playlist.
                        AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(Audio599160.this.playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumePending(false);
                }
                // If the activity was started to play a specific track, do so now.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnRefresh = false;
                }
                else if (autoPlayOnRefresh) {
                    playTrackAt(0);
                    autoPlayOnRefresh = false;
                }
            }
            // Indicators are redrawn after the connection, because getShuffleMode and
            // getRepeatMode can fall back to the service when no preferences are available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // This is called when the connection with the service has been unexpectedly disconnected.
            serviceBound = false;
        }
    };
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Links the activity to AudioCacheService. Once connected, it picks this player's cache file
     * and then reconciles cache entries with the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // This is called by the system when the service is bound.
            cacheService = (AudioCacheService)((ServiceBinder)iBinder).service.get();
            // Note that we are now bound to the service.
            cacheServiceBound = true;
            // Specify the name of the cache file.
            cacheService.mergeAndDelete("audio_cache.dat");
            // Specify the player's cache data file.
            cacheService.selectFile("Audio599160_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio599160.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // This is called when the connection with the service has been unexpectedly disconnected.
            cacheServiceBound = false;
            // Clear any pending task--it's not going to get to the service now.
            cacheStatusSource = null;
        }
    };
    /**
     * Each tick of the Blinker alternates currentTimeView between visible and invisible, flipping
     * blinkVisible. startTimeBlink runs it while playback is paused, and stopTimeBlink forces the
     * view back to VISIBLE.
     */
    private boolean blinkVisible = false;
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    // Handler for posting user interface updates.
    private final Handler handler = new Handler();

    /**
     * Filled from the default display in onCreate.
     */
    private int lastRotation = -1;

    private int toolbarColor;
    private String statusText;
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;

    /**
     * Reads "PLAYLIST_MODE" from the shared preferences file, with SEQUENTIAL as the default. The
     * result is null only when getPrefs returns null. A stored string that is not a PlayOrder
     * constant name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.PlayOrder getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Same pattern as getSavedShuffleMode, for "REPEAT_MODE", with OFF as the default.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * @return The current shuffle mode, which comes from the saved mode, or
     * else our playlist if we have one, or else the audio service.
     */
    private Playlist.PlayOrder getShuffleMode() {
        // The saved lookup supplies a default, so the playlist and service fallbacks below are
        // reached only when getPrefs returns null.
        Playlist.PlayOrder mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playOrder;
            }
            else if (audioService != null) {
                mode = audioService.getPlayOrder();
            }
            else {
                mode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * @return The current repeat mode, which comes from the saved mode, or
     * else our playlist if we have one, or else the audio service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // As with shuffle, the fallbacks run only when no preferences object is available.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes. saveListPosition and
     * restoreListPosition use getPreferences instead, which is a separate per-activity file.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.dralerio.tembangkenanganindonesia.AudioActivity",
                                         Context.MODE_PRIVATE);
    }

    /**
     * Example: title "Song", empty album, artist "Ana", year "1999" gives "Song (Ana, 1999)". A
     * remote item then gets a space and its url appended. An item with no title uses just its url.
     * The text is always passed through the listening_to format string, so a null item still
     * yields that format with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotYear = year != null && year.length() > 0;

                if (gotAlbum || gotArtist || gotYear) {
                    title += " (";
                    if (gotAlbum) {
                        title += album;
                        if (gotArtist) {
                            title += ", " + artist;
                        }
                        if (gotYear) {
                            title += ", " + year;
                        }
                    } else if (gotArtist) {
                        title += artist;
                        if (gotYear) {
                            title += ", " + year;
                        }
                    } else if (gotYear) {
                        title += year;
                    }

                    title += ")";
                }
                nowPlaying = title;
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * First step of setting a sound. position is the track position from the context
     * menu, and it is passed on as startSetRingtoneService's track index. Both values are kept in
     * fields because the answer arrives later, in a dialog callback or in
     * onRequestPermissionsResult. Every exit path resets them to -1.
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestItem = position;
        // When the permission is already granted, the else branch dispatches right away and clears
        // the pending fields. Otherwise the request finishes later, in onRequestPermissionsResult
        // or in one of the dialog callbacks.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Ask the user to grant the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(
                            DialogInterface dialog,
                            int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(
                                    Audio599160.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestItem = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                    }
                });
            } else {
                // A direct request with no rationale. The pending fields stay set until
                // onRequestPermissionsResult reads and clears them.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Uses pendingRequestItem, which was set from position just above. Any other
            // requestCode dispatches nothing and only clears the fields.
            switch (requestCode) {
                case RINGTONE_STORAGE_PERMISSION_REQUEST_CODE:
                    startSetRingtoneService(pendingRequestItem,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_STORAGE_PERMISSION_REQUEST_CODE:
                    startSetRingtoneService(pendingRequestItem,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_STORAGE_PERMISSION_REQUEST_CODE:
                    startSetRingtoneService(pendingRequestItem,
                            RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestItem = -1;
        }
    }

    /**
     * Saves the code and position, then asks whether to open the system write-settings screen for
     * this package. onActivityResult picks up the answer under SETTINGS_WRITE_REQUEST_CODE.
     * Declining or dismissing clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestItem = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(
                            DialogInterface dialog,
                            int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri
                                        .parse("package:com.dralerio.tembangkenanganindonesia"));
                                startActivityForResult(intent,
                                        Audio599160.SETTINGS_WRITE_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                    }
                });
    }

    /**
     * The system write-settings permission exists only from Android M on. On earlier versions,
     * writing is treated as always allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Returns true unless TelephonyManager reports PHONE_TYPE_NONE. A missing TelephonyManager
     * also counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // If the phone type is TelephonyManager.PHONE_TYPE_NONE, we have no telephony
        // support or are running on an emulator.
        if (tm != null) {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Only the MEDIA_MOUNTED state counts. Read-only and other states return false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service reports for that name. Any missing piece returns false without touching the
     * file system.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_STORAGE_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRequestItem,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_SOUND_STORAGE_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRequestItem,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_SOUND_STORAGE_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRequestItem,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                                                 grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case SETTINGS_WRITE_REQUEST_CODE:
            // If the user has given us system settings permission, go ahead with the original request.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestItem != -1) {
                    requestStoragePermission(pendingRequestCode,
                            pendingRequestItem);
                }
            } else {
                // Clear the pending request because we were not granted permission.
                pendingRequestCode = -1;
                pendingRequestItem = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Polls the service position every 1000 ms. The same value feeds both the bar and the time
     * label, in the units of getDuration, which sets the bar's max. The runnable reschedules
     * itself only while the service reports playing, so pausing or stopping ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Update the progress bar.
            if (audioService != null && progressBar != null) {
                int seconds = audioService.getPosition();
                if (seconds != -1) {
                    progressBar.setProgress(seconds);
                    setCurrentTimeText(TimeFormat.format(seconds));
                } else {
                    progressBar.setProgress(seconds);
                    setCurrentTimeText("0:00");
                }
                // Call ourselves again in a bit to update the progress bar again.
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * The playlist goes to the manager through the static setCurrentPlaylist before the SAVE
     * intent starts, so the service finds it when it handles the request. The file name must match
     * the one used by the LOAD and EXPAND requests.
     */
    private void savePlaylist() {
        Intent service = new Intent(
                "com.dralerio.tembangkenanganindonesia.Audio599160.PlaylistManager.action.SAVE",
                null, this, Audio599160_PlaylistManager.class);
        service.putExtra(
                "com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.FILENAME",
                "Audio599160_playlist.json");
        Audio599160_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    /**
     * A null or empty message is ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Acts only if currentTimeView has been found. That keeps the time text from staying invisible
     * after a blink stops mid-cycle.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the "listIndex" written by saveListPosition, defaulting to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The RecyclerView returns -1 when no row is completely visible, as with an empty or
            // very short list. That case is stored as 0.
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == -1) {
                firstVisibleItemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Store the index of the first visible row so we can restore it the
                    // next time we show the list.
                    editor.putInt("listIndex", firstVisibleItemIndex);
                    // The playlist's state name and current index are stored beside the scroll
                    // index. commit writes synchronously before onPause returns.
                    if (playlist != null) {
                        // Save the current play state.
                        editor.putString("playerState",
                                         playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play always hands our playlist to the service first, even if the service was playing
            // another list. It then asks for the current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra(
                            "com.dralerio.tembangkenanganindonesia.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(
                            "com.dralerio.tembangkenanganindonesia.extra.PLAYER_TYPE",
                            0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // If the service is playing our playlist, use it.
                // Otherwise, use ours.
                boolean samePlaylist = isQueueActive();
                // isQueueActive is true only when audioService is non-null, so the service calls
                // in this branch are safe from null. When the service plays another list, only our
                // own cursor moves and the rows are redrawn. No playback starts.
                if (samePlaylist) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    // Update the track list to be consistent with the current state of the playlist.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // If the service is playing our playlist, use it.
                // Otherwise, use ours.
                boolean samePlaylist = isQueueActive();
                if (samePlaylist) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    // Update the track list to be consistent with the current state of the playlist.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two modes, and repeat cycles OFF, then ONE_TRACK, then
                // ALL_TRACKS, then back to OFF. Each change is saved and confirmed with a toast.
                Playlist.PlayOrder shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlayOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        // Repeat the current song.
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Repeat all songs.
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Turn repeat off.
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Maps the three RingtoneManager types to label strings. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            labelId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            labelId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            labelId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: "
                    + String.valueOf(ringtoneType));
        }
        return getString(labelId);
    }

    /**
     * Checks run in this order: external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream, and a ringtone is only set on a device with telephony.
     * Each failure shows its own toast. Only when all pass does SetRingtoneService receive the
     * item, the playlist folder and the type.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An index that isValidIndex rejects leaves item null, and the user gets the
                // could-not-get-selected-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Invoke the service to set the sound/ring/alarm.
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.dralerio.tembangkenanganindonesia.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.dralerio.tembangkenanganindonesia.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.dralerio.tembangkenanganindonesia.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int position) {
        // Every entry uses the row position as its item id, so onContextItemSelected can find the
        // track. The track info entry is added only for a non-null item. The ringtone entry also
        // requires telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_TYPE_GROUP, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_SOUND_TYPE_GROUP, position,
                        0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_SOUND_TYPE_GROUP, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_GROUP, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        // The item ID is the track position.
        int id = item.getItemId();
        // INVALID_POSITION ids are passed straight to the superclass.
        if (id != AdapterView.INVALID_POSITION) {
            // We're interested in the menu group.
            int groupId = item.getGroupId();
            switch (groupId) {
                case RINGTONE_TYPE_GROUP:
                    // Write-settings permission is checked first. Without it, the settings-screen
                    // detour runs, and onActivityResult later re-enters requestStoragePermission
                    // with the same code and row. Each group reports handled even when its feature
                    // is disabled, so the superclass never sees these groups.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // Make sure we have permission to write to external storage.
                            requestStoragePermission(RINGTONE_STORAGE_PERMISSION_REQUEST_CODE, id);
                        }
                        else {
                            requestWriteSettingsPermission(RINGTONE_STORAGE_PERMISSION_REQUEST_CODE, id);
                        }
                    }
                    handled = true;
                    break;
                case NOTIFICATION_SOUND_TYPE_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            // Make sure we have permission to write to external storage.
                            requestStoragePermission(NOTIFICATION_SOUND_STORAGE_PERMISSION_REQUEST_CODE, id);
                        }
                        else {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND_STORAGE_PERMISSION_REQUEST_CODE, id);
                        }
                    }
                    handled = true;
                    break;
                case ALARM_SOUND_TYPE_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            // Make sure we have permission to write to external storage.
                            requestStoragePermission(ALARM_SOUND_STORAGE_PERMISSION_REQUEST_CODE, id);
                        }
                        else {
                            requestWriteSettingsPermission(ALARM_SOUND_STORAGE_PERMISSION_REQUEST_CODE, id);
                        }
                    }
                    handled = true;
                    break;
                case SHARE_GROUP:
                    if (shareEnabled) {
                        if (playlist != null) {
                            // The row id goes straight to getItem, with no isValidIndex check. A
                            // null result gives the could-not-get-selected-item toast.
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null) {
                                String shareString = buildNowPlayingText(selectedItem);
                                if (shareString.length() == 0) {
                                    shareString = getString(R.string.listening_to,
                                            SourceNames.getSourceName(this, appNameRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareString);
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
                    handled = true;
                    break;
                case TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            // Only records the item and shows the progress dialog. onPrepareDialog
                            // starts the actual fetch for whatever pendingInfoItem holds.
                            pendingInfoItem = selectedItem;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    handled = true;
                    break;
                // Builds a PLAY intent for AudioService that names the track, the playlist id and
                // the manager prefix. Each PendingIntent gets a fresh request code from
                // RequestCodes.next, so different downloads do not share one pending intent. A
                // second PendingIntent wraps a manager load intent for the same JSON file.
                case DOWNLOAD_AND_PLAY_ACTION:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null && selectedItem.isDownloadable()
                                && !selectedItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist list = playlist;
                            String trackTitle = selectedItem.title;

                            intent = new Intent(
                                    "com.dralerio.tembangkenanganindonesia.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra(
                                    "com.dralerio.tembangkenanganindonesia.extra.TRACK_INDEX",
                                    id);
                            intent.putExtra(
                                    "com.dralerio.tembangkenanganindonesia.extra.PLAYER_TYPE",
                                    0);
                            if (list != null) {
                                intent.putExtra(
                                        "com.dralerio.tembangkenanganindonesia.extra.PLAYLIST_ID",
                                        list.id);
                            }
                            intent.putExtra(
                                    "com.dralerio.tembangkenanganindonesia.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio599160_PlaylistManager.getPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra(
                                        "com.dralerio.tembangkenanganindonesia.extra.TITLE",
                                        trackTitle);
                            }
                            Intent loadIntent = Audio599160_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio599160_playlist.json");
                            intent.putExtra(
                                    "com.dralerio.tembangkenanganindonesia.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(),
                                            loadIntent, 0));

                            // Create the pending intent for starting playback after the download.
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, requestCode, intent, 0);
                            // A bound cache service gets the pending intent directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY true carries the pending intent to
                            // AudioCacheService.
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.url,
                                                          false, true, pendingIntent);
                                } else {
                                    intent = new Intent(
                                            "com.dralerio.tembangkenanganindonesia.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.dralerio.tembangkenanganindonesia.extra.FROM_URI",
                                            selectedItem.url);
                                    intent.putExtra(
                                            "com.dralerio.tembangkenanganindonesia.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra(
                                            "com.dralerio.tembangkenanganindonesia.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                case DOWNLOAD_TRACK_ACTION:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null && selectedItem.isDownloadable()
                                && !selectedItem.type.isLiveStream()) {
                            // Unlike download-and-play, this sends no autoplay pending intent.
                            // When unbound, AUTOPLAY is explicitly false.
                            if (cacheService == null) {
                                intent = new Intent(
                                        "com.dralerio.tembangkenanganindonesia.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.dralerio.tembangkenanganindonesia.extra.FROM_URI",
                                        selectedItem.url);
                                intent.putExtra(
                                        "com.dralerio.tembangkenanganindonesia.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            } else {
                                cacheService.startDownload(selectedItem.url);
                            }
                        }
                    }
                    handled = true;
                    break;
                case CANCEL_DOWNLOAD_ACTION:
                    // Cancelling needs the bound service. Without it, this action does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    handled = true;
                    break;
                case START_STREAM_ACTION:
                case PLAY_TRACK_ACTION:
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case PAUSE_TRACK_ACTION:
                    // Pause and stop act only when the row is the service's current track within
                    // the same playlist. For any other row, they silently do nothing.
                    if (audioService != null
                            && (playlist != null && playlist.isSamePlaylist(
                                    audioService.getPlaylist())
                                    && playlist.isCurrentIndex(id))) {
                        audioService.resumePosition = 0;
                        audioService.setResumePending(false);

                        intent = new Intent(
                                audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                case STOP_TRACK_ACTION:
                    if (audioService != null
                            && (playlist != null && playlist.isSamePlaylist(
                                    audioService.getPlaylist())
                                    && playlist.isCurrentIndex(id))) {
                        audioService.resumePosition = 0;
                        audioService.setResumePending(false);

                        intent = new Intent(
                                audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                case RESET_POSITION_ACTION:
                    // On the service's current track, the player seeks to 0 and any cached
                    // progress is reset. On another row, only the cached progress is reset, which
                    // needs the cache service. The rows are redrawn only if something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id)) {
                            audioService.resumePosition = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case DELETE_FROM_CACHE_ACTION:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            // When unbound, the DELETE intent goes to AudioCacheService keyed by
                            // the item url. When bound, the deletion is a direct call.
                            if (cacheService == null) {
                                intent = new Intent(
                                        "com.dralerio.tembangkenanganindonesia.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.dralerio.tembangkenanganindonesia.extra.FROM_URI",
                                        selectedItem.url);
                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(selectedItem.url);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Plays the track (or stream) at the specified position.
     * @param position The position of the track in the track list.
     */
    private void playTrackAt(int position) {
        // Our playlist's index moves first. The item is then looked up through the adapter, so
        // position must index adapter rows. Without an adapter item or a service, only the index
        // changes.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // Look up the track at the specified position in the track list.
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            // The service is given our playlist, and the pending resume is cleared, so the chosen
            // track starts from its beginning.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumePending(false);
            // Send an intent to the audio service to play the track.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                           audioService.getClass());
            playIntent.putExtra(
                    "com.dralerio.tembangkenanganindonesia.extra.TRACK_INDEX",
                    position);
            startService(playIntent);
            // Dropping the cached title view makes setTrackTitle look it up again.
            trackTitleView = null;
            // When not yet bound, the play intent is reused for binding, and onServiceConnected
            // refreshes the UI once it connects.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                // Refresh the user interface.
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, such as the RecyclerView's NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void setShuffleMode(Playlist.PlayOrder mode, String toastText) {
        // Our list is shuffled first. When the service holds a separate list, it is shuffled again
        // only if hasSameOrder reports that its order differs from ours.
        if (playlist != null) {
            playlist.playOrder = mode;
            if (mode == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = mode;
            if (mode == Playlist.PlayOrder.SHUFFLE) {
                boolean shuffleNeeded = true;
                if (this.playlist != null) {
                    shuffleNeeded = !servicePlaylist.hasSameOrder(this.playlist);
                }
                if (shuffleNeeded) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The indicator is redrawn and the mode saved under "PLAYLIST_MODE" even when neither
        // playlist exists, so the choice still applies to playlists built later.
        updateShuffleIndicator(mode);
        // Save the current state so it can be restored when the activity is recreated.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateShuffleIndicator(Playlist.PlayOrder mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE only recolors the button and keeps its current drawable. The other modes
            // reset the drawable and use the inactive color.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service receives the mode through its setter, and our list gets its field set
        // directly. Both happen before the indicator update and the save under "REPEAT_MODE".
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Save the current state so it can be restored when the activity is recreated.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            // ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the plain repeat
            // icon and differ only in color.
            switch (mode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(activeIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtil.getAttrColor(this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(activeIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showConfirmDialog(String text,
            DialogInterface.OnClickListener actionListener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both OK and Cancel, and the which argument tells them apart. The
        // cancel listener covers back-button and outside-touch dismissal.
        new AlertDialog.Builder(this).setMessage(text)
                .setPositiveButton(android.R.string.ok, actionListener)
                .setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    // If there is no current song playing, or if the current playlist
    // is not the one that's playing, don't show the pause button.
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing our playlist. Otherwise play shows, so exactly one of the
        // two buttons is visible.
        boolean showPause = playing && isQueueActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * False when either side is missing. Otherwise the result is isSamePlaylist between our list
     * and the service's.
     */
    private boolean isQueueActive() {
        boolean samePlaylist = false;
        if (audioService != null && playlist != null) {
            samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return samePlaylist;
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void refreshList() {
        if (trackList == null) {
            return;
        }
        // Create and assign the adapter to the list.
        if (trackList.getAdapter() == null) {
            // The first call creates the adapter with this activity for three of its constructor
            // arguments. Later calls only swap in the current playlist.
            trackList.setAdapter(new AudioListAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio599160));
        } else {
            // Refresh the list.
            AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Because && binds tighter than ||, a start happens when the service is stopped, or when
        // it is paused on a different playlist. If it is playing anything, nothing starts. Either
        // way autoPlayTrack is reset, so the request is not retried. With no service yet,
        // autoPlayTrack is kept for onServiceConnected.
        restoreListPosition();
        // If we're supposed to start on a specific track, or to start playback
        // on refresh, start it now if the service is stopped or is paused on another playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnRefresh) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayOnRefresh = false;
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. Nothing is stored here.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // Shows the track info dialog for a stream, with any Shoutcast stats.
    private void showTrackInfo(final AudioItem item,
            final ShoutcastStats stats) {
        // Clear the task because it's done.
        infoTask = null;
        // Cleared before the UI post, so a recreated activity will not start the fetch again.
        pendingInfoItem = null;

        // Post the information to the handler so it can safely update
        // the user interface.
        if (handler != null) {
            // The listener may run off the main thread. Posting moves all dialog and field updates
            // onto the handler's thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    String shoutcastMetadata = "";

                    String description = null;

                    // Example: stats with description "Jazz" give the title, two line separators,
                    // then "Jazz". An empty description gives the title alone. stats.online == 0
                    // selects the offline label.
                    if (stats != null && stats != ShoutcastStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        description = stats.getDescription().length() > 0 ? item.title
                                + lineSeparator + lineSeparator
                                + stats.getDescription() : item.title;
                        String online = getString(
                                stats.online != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline);
                        shoutcastMetadata = online + lineSeparator
                                + getString(
                                        R.string.metadata_current_listeners,
                                        stats.currentListeners, stats.uniqueListeners)
                                + lineSeparator
                                + getString(
                                        R.string.metadata_peak_listeners,
                                        stats.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                        stats.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                        stats.bitrate);
                    } else {
                        description = item.title;
                    }
                    trackInfoTitle = description;
                    trackInfoShoutcast = shoutcastMetadata;
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Always start at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Expands the playlist.
     */
    private void expandPlaylist() {
        // Unlike onCreate's direct build, the expander here gets only the name and the current
        // modes. The track resource arrays travel as extras, with SAVE_AFTER_EXPANDING true. The
        // spinner stops on the PLAYLIST_EXPANDED broadcast or on an ERROR_EXPANDING status.
        Intent intent = new Intent(
                "com.dralerio.tembangkenanganindonesia.Audio599160.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio599160_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Concatenates to "Audio599160/playlist_2", the same name onCreate gives its directly
        // built playlist.
        expander.name = "Audio599160/" + "playlist_2";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio599160_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio599160_track_files);
        intent.putExtra("com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio599160_track_titles);
        intent.putExtra("com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio599160_track_descriptions);
        intent.putExtra("com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio599160_track_types);
        intent.putExtra("com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.FILENAME", "Audio599160_playlist.json");
        intent.putExtra("com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Show the refresh spinner while the playlist expands.
        startRefreshSpinner();
    }

    /**
     * This starts the process to load or expand a playlist.
     * @param maxAge The maximum age, in milliseconds, of a saved playlist file.
     */
    private void startPlaylistLoad(long maxAge) {
        // PlaylistManagerReceiver adopts the list on PLAYLIST_LOADED and calls expandPlaylist on
        // PLAYLIST_NOT_LOADED. Callers pass 86400000 ms (24 hours), or 0 from onCreate while a
        // track info dialog is showing or being fetched.
        Intent intent = new Intent(
                "com.dralerio.tembangkenanganindonesia.Audio599160.PlaylistManager.action.LOAD",
                null, this, Audio599160_PlaylistManager.class);
        intent.putExtra("com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.FILENAME", "Audio599160_playlist.json");
        intent.putExtra("com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives the audio service's broadcasts about its state and content.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Don't process updates for other playlists.
            if (!isQueueActive()) {
                return;
            }
            if ("com.dralerio.tembangkenanganindonesia.broadcast.STATE_CHANGED".equals(action)) {
                // Update the playback state.
                String stateText = intent.getStringExtra("com.dralerio.tembangkenanganindonesia.extra.STATE");
                intent.getIntExtra("com.dralerio.tembangkenanganindonesia.extra.PLAYER_TYPE", 0);
                // valueOf throws when the extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Preparing:
                        // Refresh the UI.
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    // On stop the bar and time reset, and the title goes blank unless it currently
                    // reads the no_track text. For every state, the rows are then redrawn so
                    // per-row play indicators follow along.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null
                                && !statusText
                                        .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Refresh the list.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dralerio.tembangkenanganindonesia.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the position display if it's still there.
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.dralerio.tembangkenanganindonesia.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.dralerio.tembangkenanganindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the title text.
                String nowPlaying = intent
                        .getStringExtra("com.dralerio.tembangkenanganindonesia.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. If the service is stopped and the title is not
                // already no_track, the text is blanked instead, matching the Stopped handling
                // above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.dralerio.tembangkenanganindonesia.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do.
            } else if ("com.dralerio.tembangkenanganindonesia.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.dralerio.tembangkenanganindonesia.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Registered in onStart for RINGTONE_SET and ERROR. Its body only compares the action
            // strings.
            if (!"com.dralerio.tembangkenanganindonesia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dralerio.tembangkenanganindonesia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * This ensures that the activity gets all the messages from
     * PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dralerio.tembangkenanganindonesia.Audio599160.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // Load the playlist.
                boolean updateServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                                .getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder shuffleMode = getShuffleMode();
                Playlist newList = Audio599160_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    // Runs before refreshList, so rows draw with the index and state taken over
                    // from the service.
                    syncAudioPlaylist(playlist);

                    // Refresh the list management code.
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Save the playlist as-is.
                    savePlaylist();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // Update the UI.
                    refreshPlaybackUi();

                    // If the currently playing track is paused, blink the time-track UI.
                    if (audioService != null && isQueueActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.dralerio.tembangkenanganindonesia.Audio599160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file was reported, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.dralerio.tembangkenanganindonesia.Audio599160.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist has been expanded, and we need to load it.
                boolean updateServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                                .getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder shuffleMode = getShuffleMode();
                Playlist newList = Audio599160_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    syncAudioPlaylist(playlist);

                    // Refresh the list management code.
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.dralerio.tembangkenanganindonesia.Audio599160.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here.
            } else if ("com.dralerio.tembangkenanganindonesia.Audio599160.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING gets a
                    // response here: it stops the spinner started by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * The parameter shadows the field, but at both call sites they refer to the same list. A
         * service list from a different playlist makes the method return early, so that list is
         * left as it was. When the service holds no list, the new one is handed over directly.
         */
        private void syncAudioPlaylist(Playlist playlist) {
            if (audioService != null && playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.ensureLoaded();
                    if (!servicePlaylist.isEquivalent(Audio599160.this.playlist)) {
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                            return;
                        }
                        // Determine the current track: keep the service's index if it
                        // still identifies the playing item, else look the item up.
                        int currentIndex = servicePlaylist.getCurrentIndex();
                        if (currentIndex == -1
                                || !AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            AudioItem audioItem = audioService.getCurrentItem();
                            if (audioItem != null) {
                                currentIndex = playlist.indexOf(audioItem);
                                // Does the URI identify an item in the new list?
                                if (currentIndex == -1) {
                                    currentIndex = playlist.indexOfUrl(audioItem.url);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }
                        if (playlist.isValidIndex(currentIndex)) {
                            playlist.setCurrentIndex(currentIndex);
                        }
                    }
                    // Keep the state.
                    playlist.state = audioService.getState();
                }
                // Send the playlist to the audio service.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
            }
        }
    }

    /**
     * Background reconciliation of cache entries against files on disk and against the player.
     * doInBackground returns whether any row's cache state changed. onPostExecute then redraws the
     * list on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio599160 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean rowsChanged = false;

            if (playlist != null && activity.cacheService != null) {
                boolean storageAvailable = ConnectivityUtils.isStorageAvailable();
                boolean downloadAllowed = ConnectivityUtils.isDownloadAllowed();

                // Determine whether there's an active player.
                if (activity.audioService != null) {
                    // Determine whether the player is playing the current playlist.
                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // If it is, get the currently playing item.
                    AudioItem currentTrack = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;

                            // Determine whether it's the current track.
                            boolean isCurrent = item.isSameTrack(currentTrack);

                            if (activity.cacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.completed) {
                                    // If the cached file is gone, it's no longer cached.
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.filename))) {
                                        activity.cacheService.setCompleted(uri, false);
                                        rowsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.filename)) {
                                        activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    rowsChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Start queued downloads when allowed.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistActive || !isCurrent)) {
                                    // It's no longer playing, so mark it stopped.
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    rowsChanged = true;
                                }
                            }

                            if (playlistActive && isCurrent) {
                                // Mirror the player's state for the current track.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                } else {
                                    // A current track that is neither playing nor paused is
                                    // skipped, so rowsChanged is not set for it.
                                    continue;
                                }
                                rowsChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the file checks run. Entries whose file still exists,
                    // and entries that are neither complete nor DOWNLOADED, are skipped without
                    // counting as changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;

                            if (activity.cacheService.hasCacheEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.completed) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.cacheService.setCompleted(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.filename)) {
                                        activity.cacheService.setCompleted(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                rowsChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return rowsChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean rowsChanged = (Boolean) result;
            // rowsChanged is the Boolean from doInBackground. The trackList check keeps this from
            // touching a view that is not there.
            if (!isCancelled() && rowsChanged && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio599160_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Overrides the superclass hook with no action.
     */
    @Override
    protected void onUserLeaveHint() {
        // Don't do anything.
    }

    @Override
    protected void setContentView() {
        // Layout audio_main provides the recycler, the controls stub and the ad container.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // broadcastManager is created here and used by onStart to register the receivers, so
        // onStart relies on onCreate having run.
        super.onCreate(savedInstanceState);

        // This is used to communicate between this activity and the
        // background services.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio599160_activity_title);

        // Inflate the music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id. A null inflate result hides the stub.
            stub.setInflatedId(ViewStub.NO_ID);
            // Must call inflate() or the control won't show.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set listeners for click events.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        this.trackList = (RecyclerView)findViewById(R.id.recycler);

        // The contents of this view are fixed size, so the view can be more efficient if we do this.
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = SourceNames.getAppNameResId(this);
        }

        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        // If the activity is restarting, it may have a track info dialog on
        // the screen. Restore its data so that it can be recreated.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Redrawing the saved status text restores the track title before the service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // If the options menu was active, the refresh menu item
            // may need to show the spinner.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the Intent that started us.
        Intent startedIntent = getIntent();
        if (startedIntent != null) {
            // -1 when the extra is absent. refreshList or onServiceConnected uses it to start that
            // track once.
            autoPlayTrack = startedIntent.getIntExtra("AutoPlayTrack", -1);
            startedIntent.getBooleanExtra("fromNotification", false);
        }

        // Start the playlist expander if necessary.
        autoPlayOnRefresh = false;
        // Three cases follow. If the manager is idle and the list is expandable, a saved file is
        // loaded, with a Refresh action offered. If the manager is idle and the list is not
        // expandable, the playlist is built directly from the resource arrays with the saved
        // modes. If the manager is busy, its current list is shown and the spinner runs while it
        // expands.
        if (!Audio599160_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio599160_track_types,
                    R.array.Audio599160_track_files);
            if (this.playlistExpandable) {
                // Offer a Refresh action.
                this.needRefreshAction = true;
                // A pending or showing track info dialog forces maxAge 0. Otherwise a saved file
                // up to 86400000 ms (24 hours) old is accepted.
                startPlaylistLoad(showingTrackInfo || gettingTrackInfo ?
                        0
                        : 86400000L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio599160/" + "playlist_2";
                expander = expander.withResources(this, R.array.Audio599160_track_files,
                        R.array.Audio599160_track_titles,
                        R.array.Audio599160_track_descriptions,
                        R.array.Audio599160_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playOrder = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Offer a Refresh action if the playlist is expandable.
                needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio599160_track_types,
                        R.array.Audio599160_track_files);
            }
            if (Audio599160_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
            // The list the manager holds is shown until the running job's broadcast replaces it.
            playlist = Audio599160_PlaylistManager.getCurrentPlaylist();
            refreshList();
        }

        // Set the hardware volume keys to control only the volume of the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad.
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation.
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to derive the icon color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * iconColor == -1 means to derive the active color from the toolbar theme. With -1 and no
     * toolbar theme, activeIconColor keeps its previous value. The inactive color equals the
     * active one unless a toolbar theme provides a primary text color.
     */
    private void applyThemeColors(int iconColor) {
        // With no explicit color, derive the active icon color from the
        // custom toolbar theme, if there is one.
        if (iconColor == -1) {
            int toolbarTheme = ThemeUtil.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtil.getActiveColor(ThemeUtil.getPrimaryTextColor(this, toolbarTheme));
                activeIconColor = iconColor;
            }
        } else {
            activeIconColor = iconColor;
        }

        // Set the inactive icon color to the non-active version of whatever is active.
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int primaryTextColor = ThemeUtil.getPrimaryTextColor(this,
                    toolbarTheme);
            inactiveIconColor = ThemeUtil.getInactiveColor(
                    primaryTextColor, activeIconColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        // The mode indicators are reset to the inactive color here. updateShuffleIndicator and
        // updateRepeatIndicator recolor them by mode.
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(inactiveIconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(inactiveIconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(iconColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case TRACK_INFO_DIALOG:
            LayoutInflater inflater = LayoutInflater.from(this);
            // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its child
            // views.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    // Clearing the flag on OK or cancel means a later recreation
                                    // will not rebuild the dialog.
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(
                                DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;

        case GET_TRACK_INFO_DIALOG:
            // Create the ProgressDialog.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog
                    .setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(
                                DialogInterface dialog) {
                            // Cancelling the progress dialog stops the running task and forgets
                            // the item, but only when a task exists.
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingInfoItem = null;
                                removeDialog(GET_TRACK_INFO_DIALOG);
                            }
                        }
                    });
            break;

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Title falls back to track_has_no_title. The artist, album, year, stream-stats and
            // description sections each use GONE, together with their heading and divider line,
            // when their text is null or empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                // Put the desired text on the screen.
                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText
                            .setText(trackInfoTitle != null
                                    && trackInfoTitle.length() > 0 ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                }
                View line = null;

                // Artist, album, and year may or may not be present. Use GONE if
                // they're not present.
                View artistTitle = trackInfoView
                        .findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistTitle != null) {
                        artistTitle.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistTitle != null) {
                        artistTitle.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumTitle = trackInfoView
                        .findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumTitle != null) {
                        albumTitle.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumTitle != null) {
                        albumTitle.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearTitle != null) {
                        yearTitle.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearTitle != null) {
                        yearTitle.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastTitle = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (shoutcastTitle != null) {
                        shoutcastTitle.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastTitle != null) {
                        shoutcastTitle.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionTitle = trackInfoView
                        .findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);

                // Description may be missing. If so, set it to GONE so the empty space disappears.
                textView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionTitle != null) {
                        descriptionTitle.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text. Before layout, scrollTo would have nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionTitle != null) {
                        descriptionTitle.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            // pendingInfoItem still holds the item if we were recreated, so
            // the task can be started again.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                // Live streams get Shoutcast stats, fetched only when the URI differs from
                // lastBadHtml. Otherwise the dialog shows with empty stats.
                if (item.type.isLiveStream()) {
                    // If it's a stream, get Shoutcast info.
                    if (isNewHtml(item.url)) {
                        pendingInfoItem = item;
                        ShoutcastInfoTask.Listener statsListener = new ShoutcastInfoTask.Listener() {
                            @Override
                            public void onStatsLoaded(ShoutcastStats stats) {
                                showTrackInfo(item, stats);
                            }
                        };
                        // Start the Shoutcast info task.
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(statsListener);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, ShoutcastStats.empty());
                    return;
                }
                // Store the item so we can get its info again if we're recreated.
                pendingInfoItem = item;
                // The listener may run on the task's thread. It posts the field updates and dialog
                // swap to the handler, and falls back to the item's own title when the fetched
                // title is empty.
                TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoReady(final String title, final String album,
                            final String artist, final String year) {
                        infoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GET_TRACK_INFO_DIALOG);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    // Always start at the top.
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
                    infoTask = assetTask;
                    try {
                        String assetName = item.url;
                        // Example: folder "music" and url "a.mp3" open "music/a.mp3". A null or
                        // empty folder opens "a.mp3".
                        String folder = playlist.folder;
                        String filename = folder != null && !"".equals(folder)
                                ? folder + "/" + assetName : assetName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GET_TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are not assets have their metadata fetched from the url by
                // RemoteTrackInfoTask.
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoListener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.url});
                return;
            }
            // Reached when pendingInfoItem is null, for example after the fetch already finished.
            // The posted removeDialog closes the empty progress dialog.
            if (handler != null) {
                // There was no item available.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GET_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set up the share action.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem
                            .setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Set up the Refresh action (if we're using it) and start a spinner if
        // we saved the state as if we should have it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // The checked radio items are set from the current modes each time the menu opens,
                // so they follow changes made from the control bar.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        // Check the current repeat mode.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.refresh: {
            // Restart playlist expansion.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        case R.id.goto_current_track: {
            Toast toast = Toast.makeText(this,
                    R.string.no_current_track, Toast.LENGTH_LONG);
            toast.show();
            handled = true;
            break;
        }
        case R.id.share: {
            // Share text prefers the service's title unless it is the no_track text, and appends
            // the url of a remote item. Without a service track, the playlist's current item is
            // formatted instead. If still empty, the text names the app.
            String nowPlaying = "";
            // Prepare sharing information.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += currentItem.url;
                }
            } else if (playlist != null
                    && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                nowPlaying = buildNowPlayingText(currentItem);
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, SourceNames.getSourceName(this, appNameRes));
            }
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(share);
            handled = true;
            break;
        }
        case R.id.stop:
            if (audioService != null) {
                // Send a stop to the audio service.
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        // handled stays false for the shuffle items, so the call also reaches the superclass.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // The repeat items are handled only when a playlist exists. Otherwise they fall
            // through to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persist the objects on the screen even if they're going away soon.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the current scroll position in case we are recreated.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                trackInfoDescription);
        // If the options menu was active, the refresh menu item may need to show the spinner.
        outState.putBoolean("StartProgressWhenActionReady",
                refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText",
                statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list, the manager's status is read again. EXPANDED starts another
        // expansion, and SAVED reloads a file up to 24 hours old.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus state = Audio599160_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause, so the scroll row and player state persist even if the process
        // ends.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDestroy() {
        // Cancelling the info task and dropping the service reference ensure that late callbacks
        // find no task or service.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();
        playbackSource = PodcastPreferences.getPlaybackSource(this);

        // Both services bind under the audio service's flags, and onStop unbinds both under the
        // same check. The PLAYER_TYPE extra is 0 here, as in the play intents.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Bind to the audio service so we get updates on the current
            // playing position, shuffle state, etc.
            Intent intent = new Intent(
                    "com.dralerio.tembangkenanganindonesia.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra(
                    "com.dralerio.tembangkenanganindonesia.extra.PLAYER_TYPE",
                    0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Listen to the audio broadcaster so we get notified when the audio
        // position and status changes.
        IntentFilter audioFilter;
        // Receivers are created and registered only when the field is null. onStop unregisters
        // them and nulls the fields, so each start registers them exactly once.
        if (audioServiceReceiver == null) {
            audioFilter = new IntentFilter(
                    "com.dralerio.tembangkenanganindonesia.broadcast.STATE_CHANGED");
            audioFilter
                    .addAction("com.dralerio.tembangkenanganindonesia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dralerio.tembangkenanganindonesia.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dralerio.tembangkenanganindonesia.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dralerio.tembangkenanganindonesia.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver,
                        audioFilter);
            }
        }
        // Listen for ringtone results.
        if (ringtoneReceiver == null) {
            audioFilter = new IntentFilter(
                    "com.dralerio.tembangkenanganindonesia.SetRingtoneService.RINGTONE_SET");
            audioFilter
                    .addAction("com.dralerio.tembangkenanganindonesia.SetRingtoneService.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, audioFilter);
            }
        }

        // Listen to the service that manages the playlist so we know when it loads and saves.
        if (playlistReceiver == null) {
            audioFilter = new IntentFilter("com.dralerio.tembangkenanganindonesia.Audio599160.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioFilter.addAction("com.dralerio.tembangkenanganindonesia.Audio599160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioFilter.addAction("com.dralerio.tembangkenanganindonesia.Audio599160.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioFilter.addAction("com.dralerio.tembangkenanganindonesia.Audio599160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioFilter.addAction("com.dralerio.tembangkenanganindonesia.Audio599160.PlaylistManager.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, audioFilter);
            }
        }
        // audioService survives onStop, so this can reflect the service before the new connection
        // arrives.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save an expandable playlist unless the manager reports it as saved.
        if (playlistExpandable && (!Audio599160_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        // Cancel any running cache sync task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Don't let any of these persist and cause a leak.
        trackTitleView = null;
        progressBar = null;

        stopRefreshSpinner();
        // onServiceConnected starts the blink again if playback is still paused.
        stopTimeBlink();
    }

    private void setTrackTitle(String title) {
        // statusText keeps the last title even when the view cannot be found. The receivers
        // compare against it, and it is saved in instance state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void startRefreshSpinner() {
        // Without a menu item yet, the flag defers the spinner. onCreateOptionsMenu starts it and
        // resets the flag.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            // Start it once the menu item exists.
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Updates the user interface to represent the current playback state.
     */
    private void refreshPlaybackUi() {
        // Looked up again on each call, after onStop cleared it. Without a seek bar, nothing in
        // this method runs.
        progressBar = (SeekBar) findViewById(R.id.seekbar);

        if (progressBar != null) {
            if (audioService != null && isQueueActive()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Get the total audio time.
                    progressBar.setMax(audioService.getDuration());
                    // The service's title is written only when no title is shown yet, or when it
                    // reads no_track. A title that came from a broadcast is not overwritten.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int seconds = audioService.getPosition();
                    if (seconds != -1) {
                        progressBar.setProgress(seconds);
                        setCurrentTimeText(TimeFormat.format(seconds));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    seconds = audioService.getDuration();
                    if (seconds != -1) {
                        setTotalTimeText(TimeFormat.format(seconds));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the progressRunnable polling loop, which stops itself when playback
                    // ends.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // Handle progress bar slider changes by user.
                progressBar
                        .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar,
                                    int progress, boolean fromUser) {
                                // Only user drags are handled. Seeking happens only while our
                                // playlist is active, but the time label follows the thumb in any
                                // case.
                                if (fromUser) {
                                    if (audioService != null) {
                                        // Only honor requests on the current playlist.
                                        if (isQueueActive()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTimeText(TimeFormat.format(progress));
                                    }
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(
                                    SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(
                                    SeekBar seekBar) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // When the service is not playing our list, the controls are reset to an idle
                // state showing the no_track title. The blink is stopped, and the rows are redrawn
                // to clear play indicators.
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // no track
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
