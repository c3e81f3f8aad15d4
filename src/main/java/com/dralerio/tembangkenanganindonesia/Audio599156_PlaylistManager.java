package com.dralerio.tembangkenanganindonesia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a playlist in a background thread, and broadcasts the loaded playlist,
 * or an error. The current playlist can be accessed statically by consumers
 * (i.e. a pointer to the current Playlist object).
 * 
 * This class is responsible for saving a playlist to file
 * <p>
 * Because it uses IntentService, this class runs on a background worker
 * thread, so it is good for long-running operations such as reading from
 * (saving to) a file.
 */
public class Audio599156_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent runs on the IntentService worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and is shared by every caller of
	 * getCurrentPlaylist in the process.
	 */
	private static Playlist currentPlaylist;

    /** The broadcast manager for the class, initialized in {@link #onCreate()} */	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// Constants
	public static final String ACTION_LOAD 
	  = "com.dralerio.tembangkenanganindonesia.Audio599156.PlaylistManager.action.LOAD";
	
	/**
	 * Value is in milliseconds. Zero or less turns off the age check, and if the extra is missing
	 * the load uses 86400000 (one day).
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String ACTION_EXPAND
	  = "com.dralerio.tembangkenanganindonesia.Audio599156.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE
	  = "com.dralerio.tembangkenanganindonesia.Audio599156.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL
	  = "com.dralerio.tembangkenanganindonesia.Audio599156.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_SAVED
	  = "com.dralerio.tembangkenanganindonesia.Audio599156.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR
	  = "com.dralerio.tembangkenanganindonesia.Audio599156.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_PLAYLIST_LOADED
	  = "com.dralerio.tembangkenanganindonesia.Audio599156.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED
	  = "com.dralerio.tembangkenanganindonesia.Audio599156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED
	  = "com.dralerio.tembangkenanganindonesia.Audio599156.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME = "com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dralerio.tembangkenanganindonesia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.dralerio.tembangkenanganindonesia.Audio599156.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";


	/**
	 * The name passed to IntentService is used for its worker thread.
	 */
	public Audio599156_PlaylistManager() {
		super("Audio599156_PlaylistManager");
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can mark it cancelled while load() is
		// still running.
		playlistLoader = new Playlist.PlaylistStore();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the playlist's age is measured from when
				// the load started.
				final long currentTimeMillis = System.currentTimeMillis();
				// Load from file
				playlistLoader.load(this, filename);
				/*
				 * Only make the playlist if loading was neither cancelled
				 * nor failed
				 */
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// Make sure playlist is fresh enough to use
					final long deltaTimeMillis = currentTimeMillis - playlistLoader.timestamp;
					// A negative delta means the stored timestamp is in the future, and that also
					// counts as stale. Example: maxAge 86400000 and delta 90000000 gives STALE.
					if ((maxAgeMillis > 0) && ((deltaTimeMillis < 0) || (deltaTimeMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent stores it in
						// currentPlaylist.
						AudioService
						  .onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must stay above IOException, since it is a subclass and
				// would otherwise be caught as ERROR_LOADING.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// When the load is cancelled, this returns null without changing the status, and the
		// caller reports CANCELLED_LOADING.
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context
		  .getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// If the key is absent the result is UNKNOWN. A stored string that is not a PlaylistStatus
		// name makes valueOf throw IllegalArgumentException.
		if ((settings != null) && settings.contains(PREF_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * Matches the prefix of the ACTION_ and PREFS_NAME strings. The EXTRA_ keys use a prefix
	 * without "Audio599156".
	 */
	public static String getPrefix() {
		return "com.dralerio.tembangkenanganindonesia.Audio599156.PlaylistManager.";
	}

	/**
	 * Update the current playlist info.
	 * @param playlist the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio599156_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Produce a Intent to load (in the service that runs this class) the playlist
	 * from the given (internal) file.
	 * @param context				Context in which to load the service
	 * @param file					Filename of the playlist
	 * @return Intent that will cause the service to load the given (internal) filename
	 */
	static Intent createLoadIntent(Context context, String file) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio599156_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, file);
		// Zero turns off the freshness check in loadPlaylist, so a saved playlist of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	private void savePlaylist(Playlist playlist, String file) {
		// Null or empty input still sends an error broadcast. The filename in it may be null.
		if ((playlist == null) || (file == null) || "".equals(file)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistStore(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, file);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(file);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(file, null);
				}
			}
		}
	}
	
	// Setters
	
	private void setStatus(PlaylistStatus status) {
		// The field must be set first, because broadcastError and the failure broadcast read
		// status.name().
		this.status = status;
		// Keep a copy in the shared prefs so other components can read it
		saveStatus(PREF_STATUS, status);
	}
	
	// Broadcasters
	
	private void broadcastPlaylistSaved(String file) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Save a key/value pair in the internal shared prefs
	 * @param key new preference key
	 * @param value new value to save
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// commit() writes synchronously, so readStatus in another component sees the new value as
		// soon as this returns.
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// Commit the edits!
				editor.commit();
			}
		}
	}

	private void broadcastError(String file, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (file != null) {
			intent.putExtra(EXTRA_FILENAME, file);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	// Getters
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Is the PlaylistManager currently expanding a playlist?
	 * @param context Context wrapper to use to access private state info
	 * @return true if a playlist is in the process of expanding, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the shared prefs rather than the instance field, so it works without a running
		// service. It shows the last status written.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Is the PlaylistManager currently loading a playlist from file or
	 * expanding one?
	 * @param context Context wrapper to use to access private state info
	 * @return true if the playlist is in the process of loading or expanding,
	 * 			false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Is the PlaylistManager currently saving a playlist to file or expanding one?
	 * @param context Context wrapper to use to access private state info
	 * @return true if the saving or expanding of the playlist in progress,
	 * 			false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	// Lifecycle Methods
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent, so broadcastManager is set before any broadcast
		// is sent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running save is not cancelled here. Only a load or an expansion in progress is stopped.
	 */
	@Override
	public void onDestroy() {
		/*
		 * Cancel any load or expansion still in progress
		 */
		if ((status != PlaylistStatus.SAVING)
		&& (playlistLoader != null)
		&& (playlistLoader.isStarted() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if ((playlistExpander != null)
		&& (playlistExpander.isStarted() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio599156_PlaylistManager.ACTION_LOAD.equals(action)) {
				// Load playlist from file into memory
				setStatus(PlaylistStatus.LOADING);
				final String file = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((file != null) && !"".equals(file)) {
					final Playlist playlist = loadPlaylist(file, maxAgeMilliSecs);
					// Cancellation wins even when a playlist did load. An expander cancelled
					// earlier also counts.
					if (cancelled
					|| ((playlistLoader != null) && playlistLoader.isCancelled())
					|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					} else if (playlist != null) {
						// Broadcast success
						if (playlist != null) {
							Intent success = new Intent();
							success.setAction(ACTION_PLAYLIST_LOADED);
							success.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the intent goes out, so receivers calling
							// getCurrentPlaylist get this playlist.
							currentPlaylist = playlist;
							success.putExtra(EXTRA_FILENAME, file);
							success.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(success);
						}
					} else {
						// The status extra is STALE, NOT_FOUND or ERROR_LOADING.
						Intent failure = new Intent();
						failure.setAction(ACTION_PLAYLIST_NOT_LOADED);
						failure.addCategory(Intent.CATEGORY_DEFAULT);
						failure.putExtra(EXTRA_STATUS, status.name());
						failure.putExtra(EXTRA_FILENAME, file);
						broadcastManager.sendBroadcast(failure);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				}
			} else if (Audio599156_PlaylistManager.ACTION_EXPAND.equals(action)) {
				// Expand the current playlist with tracks from resource arrays
				setStatus(PlaylistStatus.EXPANDING);
				// The static is read once, so the whole expansion works on one playlist even if
				// another thread replaces it.
				final Playlist current = currentPlaylist;
				if (current != null) {
				final String playlistId = current.id;
				Playlist expanded = null;
				// A missing extra gives 0, which is not a valid resource ID, so getStringArray
				// would throw Resources.NotFoundException.
				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String file = intent.getStringExtra(EXTRA_FILENAME);
				/*
				 * We will only save if requested by caller, and a filename was
				 * specified (i.e. decide if want to save after expanding here)
				 */
				final boolean saveAfterExpanding = (file != null && !"".equals(file)
				  && intent
					.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				// The cancelled flag is only ever set to true here, so after a cancel, later
				// expand requests to this instance are refused.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else if (current != null) {
					final Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
						if (playlistExpander != null) {
							// Get the track files
							final String[] files = resources.getStringArray(filesResourceId);
							// Get the titles for the audio output
							final String[] titles = resources.getStringArray(titlesResourceId);
							// Get the descriptions for the audio output
							final String[] descriptions = resources.getStringArray(descriptionsResourceId);
							// Get the track types for the audio output
							final String[] types = resources.getStringArray(typesResourceId);
							playlistExpander.description = current.description;
							playlistExpander.imageUrl = current.imageUrl;
							playlistExpander.author = current.author;
							playlistExpander.websiteUrl = current.websiteUrl;
							expanded = playlistExpander.addTracks(files, titles, descriptions, types).build();
						}
					}
				}
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Broadcast success
					if (expanded != null) {
						AudioService
						  .onPlaylistExpanded(expanded);
						Intent success = new Intent();
						success.setAction(ACTION_PLAYLIST_EXPANDED);
						success.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						success.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(success);
					}
					// Saving runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expanded, file);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio599156_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Save playlist to file
				setStatus(PlaylistStatus.SAVING);
				// Saves the static playlist. If there is none, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (Audio599156_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Set the cancelled flag if this intent cancels the service, and attempt to
	 * cancel any actions in progress.
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check for cancellation if we have an action
		if ((intent != null)
		&& Audio599156_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a running job at once instead of waiting behind it.
			cancelled = true;
			// Make the playlist loader quit early if it is in the process of loading
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping the service leads to onDestroy, which also cancels the loader and expander.
			stopSelf();
		}
		// super still queues the CANCEL intent, and onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
