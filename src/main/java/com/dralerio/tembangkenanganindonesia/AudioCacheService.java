/*
 * Runs a bound and started Android service that keeps an in-memory AudioCacheMap keyed by source
 * URI and drives separate loader, saver, updater and downloader services through intents, then
 * reacts to their local-broadcast replies in four inner receivers. The shared state is the static
 * cacheRegistry of maps by cache file name, the currentFilename and its map, the loadingFilename
 * and savingFilename markers that allow one load and one save per name at a time, the
 * pendingDownloads set and activeDownloadCount. Each download request that passes the pending
 * check raises the count and puts the service in the foreground, and each completion, cancellation
 * or error lowers it. When it reaches zero the cache is saved if lastChangeTime is newer than
 * lastSaveTime and the foreground notification is removed. onCreate must run before any receiver
 * reply can arrive, since it registers the receivers with the LocalBroadcastManager.
 */
package com.dralerio.tembangkenanganindonesia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dralerio.tembangkenanganindonesia.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService
 *
 * Layanan yang mengelola cache audio: memuat dan menyimpan file cache, mengunduh file audio ke dalam cache,
 * dan menghapus file audio yang di-cache. Status perubahan dikirim melalui broadcast lokal.
 */
public class AudioCacheService extends Service implements CacheStatusSource
{
	/**
	 * Handles AudioCacheLoader replies, which come from two kinds of request: plain loads started
	 * by loadFile and merge loads started by mergeAndDelete, told apart by EXTRA_MERGE_AND_DELETE.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();

			if (BROADCAST_AUDIO_CACHE_LOADER_LOADED.equals (action))
			{
				String cacheFileName = intent.getStringExtra (EXTRA_FILENAME);

				// A reply without a file name cannot be matched to any request, so it is dropped.
				if (cacheFileName != null && cacheFileName.length () > 0)
				{
					boolean mergingAndDeleting = intent.getBooleanExtra (EXTRA_MERGE_AND_DELETE, false);

					if (mergingAndDeleting)
					{
						// A merge adopts the loaded map as the current cache, so it counts as a
						// change and is announced only if completeMerge found a registered map for
						// the name.
						if (completeMerge (cacheFileName))
						{
							touchChangeTime ();
							broadcastLoaded (cacheFileName);
						}
					}
					else if (cacheFileName.equals (currentFilename))
					{
						// A plain load is applied only when it is for the file that is still
						// current; a reply for a file that was switched away from meanwhile
						// changes nothing.
						switchFile (cacheFileName, true);

						// Check if there was a pending load for the same file
						if (cacheFileName.equals (pendingLoadFilename))
							pendingLoadFilename = "";

						touchChangeTime ();
						broadcastLoaded (cacheFileName);

						// loadingFilename is cleared only after switchFile, so a loadFile call
						// made from inside switchFile for this same name is skipped by its guard.
						loadingFilename = "";
					}
				}
			}
			else if (BROADCAST_AUDIO_CACHE_LOADER_CANCELLED.equals (action))
			{
				String cacheFileName = intent.getStringExtra (EXTRA_FILENAME);

				// Only the reply for the load still in flight is reported, so a late reply for an
				// older load does not clear the marker of a newer one.
				if (cacheFileName != null && cacheFileName.equals (loadingFilename))
				{
					broadcastCancelled (cacheFileName);
					loadingFilename = "";
				}
			}
			else if (BROADCAST_AUDIO_CACHE_LOADER_FILE_NOT_FOUND.equals (action))
			{
				String cacheFileName = intent.getStringExtra (EXTRA_FILENAME);
				boolean mergingAndDeleting = intent.getBooleanExtra (EXTRA_MERGE_AND_DELETE, false);

				if (mergingAndDeleting)
				{
					// Recording the miss stops mergeAndDelete from asking the loader for this file
					// again, because it checks isNotFound first.
					markNotFound (AudioCacheService.this, cacheFileName);
				}
				else if (cacheFileName != null && cacheFileName.equals (loadingFilename))
				{
					broadcastError ();
					loadingFilename = "";
				}
			}
			else if (BROADCAST_AUDIO_CACHE_LOADER_ERROR.equals (action))
			{
				String cacheFileName = intent.getStringExtra (EXTRA_FILENAME);
				boolean mergingAndDeleting = intent.getBooleanExtra (EXTRA_MERGE_AND_DELETE, false);

				// Errors from merge loads are silent; only the error for the plain load in flight
				// is reported to clients.
				if (!mergingAndDeleting && cacheFileName != null && cacheFileName.equals (loadingFilename))
				{
					broadcastError ();
					loadingFilename = "";
				}
			}
		}
	}
	/**
	 * Handles AudioCacheSaver replies; each one is acted on only if it names the file recorded in
	 * savingFilename by startSave.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();

			if (BROADCAST_AUDIO_CACHE_SAVER_SAVED.equals (action))
			{
				String cacheFileName = intent.getStringExtra (EXTRA_FILENAME);

				if (cacheFileName != null && cacheFileName.equals (savingFilename))
				{
					// Only a confirmed save moves lastSaveTime, which is what makes
					// hasChangedSinceSave false again until the next status change.
					touchSaveTime ();

					// After the file is saved, forward along the same message
					Intent savedIntent = new Intent ();
					savedIntent.setAction (BROADCAST_AUDIO_CACHE_SAVED);
					savedIntent.addCategory (Intent.CATEGORY_DEFAULT);

					savedIntent.putExtra (EXTRA_FILENAME, cacheFileName);
					localBroadcastManager.sendBroadcast (savedIntent);

					// savingFilename is cleared before the pending load starts, so a later
					// startSave for the same name is no longer dropped as a duplicate.
					savingFilename = "";

					// Check for a pending load operation after a save
					if (pendingLoadFilename != null && pendingLoadFilename.length () > 0)
					{
						// A load recorded in pendingLoadFilename is started only once the save has
						// finished, so the file is not read while it is being written; this is
						// repeated for the cancel and error outcomes below.
						loadFile (pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			else if (BROADCAST_AUDIO_CACHE_SAVER_CANCELLED.equals (action))
			{
				String cacheFileName = intent.getStringExtra (EXTRA_FILENAME);

				if (cacheFileName != null && cacheFileName.equals (savingFilename))
				{
					broadcastCancelled (cacheFileName);
					savingFilename = "";

					// Check for a pending load operation after a save
					if (pendingLoadFilename != null && pendingLoadFilename.length () > 0)
					{
						loadFile (pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
			else if (BROADCAST_AUDIO_CACHE_SAVER_ERROR.equals (action))
			{
				String cacheFileName = intent.getStringExtra (EXTRA_FILENAME);

				if (cacheFileName != null && cacheFileName.equals (savingFilename))
				{
					broadcastError ();
					savingFilename = "";

					// Check for a pending load operation after a save
					if (pendingLoadFilename != null && pendingLoadFilename.length () > 0)
					{
						loadFile (pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			}
		}
	}
	/**
	 * Handles FileDownloader broadcasts; each carries the cache file name that was current when
	 * the download was requested, which decides whether this service's map or another cache file
	 * must record the result.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();

			String audioCacheFileName = intent.getStringExtra (EXTRA_AUDIO_CACHE_FILENAME);
			// True when the download was requested for the cache file that is still current;
			// otherwise events are applied only for URIs the current map already has an entry for.
			boolean isCurrentFile = audioCacheFileName != null && audioCacheFileName.equals (currentFilename);

			if (BROADCAST_FILE_DOWNLOADER_DOWNLOADING.equals (action))
			{
				String fromURI = intent.getStringExtra (EXTRA_FROM_URI);

				if (fromURI != null && fromURI.length () > 0 && (isCurrentFile || cache.hasEntry (fromURI)))
				{
					String toPath = intent.getStringExtra (EXTRA_TO_PATH);

					cache.setStatus (fromURI, CacheState.DOWNLOADING);
					// Marks the URI as pending here as well as in download(); the set ignores
					// duplicates, so a URI is counted once.
					addPendingDownload (fromURI);
					broadcastDownloading (fromURI, toPath);
				}
			}
			if (BROADCAST_FILE_DOWNLOADER_DOWNLOADED.equals (action))
			{
				String fromURI = intent.getStringExtra (EXTRA_FROM_URI);

				if (fromURI != null && fromURI.length () > 0)
				{
					if (isCurrentFile || cache.hasEntry (fromURI))
					{
						String toPath = intent.getStringExtra (EXTRA_TO_PATH);

						// Marks the file as present on disk before the status change, so listeners
						// reacting to DOWNLOADED can already read it as cached.
						cache.setDownloaded (fromURI, true);
						cache.setStatus (fromURI, CacheState.DOWNLOADED);

						// Determine if we need to propagate downloading status
						boolean wasDownloading = isCurrentFile || isPending (fromURI);

						// wasDownloading is read before removePending, because removing the URI
						// first would make isPending false and the active count would not be
						// lowered.
						boolean autoplay = intent.getBooleanExtra (EXTRA_AUTOPLAY, false);

						if (autoplay)
						{
							// The caller's PendingIntent is fired to start playback; a cancelled
							// PendingIntent is ignored and the rest of the completion still runs.
							PendingIntent autoplayIntent = intent.getParcelableExtra (EXTRA_AUTOPLAY_INTENT);

							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send ();
								}
								catch (PendingIntent.CanceledException ce)
								{
									// Do nothing... can't send intent
								}
							}
						}

						removePending (fromURI);
						broadcastDownloaded (fromURI, toPath);

						// Only downloads that this service counted lower activeDownloadCount, so
						// events for unrelated URIs cannot drive the count down.
						if (wasDownloading)
						{
							decrementActiveDownloads ();
						}
					}

					// A download that belongs to another cache file is forwarded to
					// AudioCacheUpdater so that file records it, even when the current map also
					// had an entry and was updated above.
					if (!isCurrentFile)
					{
						String toPath = intent.getStringExtra (EXTRA_TO_PATH);

						sendSetDownloaded (audioCacheFileName, fromURI, toPath, intent);
					}
				}
			}
			else if (BROADCAST_FILE_DOWNLOADER_PROGRESS.equals (action))
			{
				String fromURI = intent.getStringExtra (EXTRA_FROM_URI);

				if (fromURI != null && fromURI.length () > 0 && (isCurrentFile || cache.hasEntry (fromURI)))
				{
					// Missing byte counts default to 0; both values are narrowed to int for the
					// notification's progress bar, with totalBytes as the maximum.
					long progressBytes = intent.getLongExtra (EXTRA_PROGRESS_BYTES, 0);
					long totalBytes = intent.getLongExtra (EXTRA_TOTAL_BYTES, 0);
					String toPath = intent.getStringExtra (EXTRA_TO_PATH);

					// Only the last path segment is shown, e.g. a toPath of
					// "/files/cache/track.mp3" gives "track.mp3".
					String fileName = toPath != null ? fileName (toPath) : "";

					Notification notification = getNotificationBuilder ()
							.setContentText (fileName)
							.setProgress ((int)totalBytes, (int)progressBytes, false)
							.build ();

					// Uses the same id as startForeground, so progress replaces the foreground
					// notification instead of adding a second one.
					notificationManager.notify (R.id.audio_download_notification, notification);
				}
			}
			else if (BROADCAST_FILE_DOWNLOADER_CANCELLED.equals (action))
			{
				String fromURI = intent.getStringExtra (EXTRA_FROM_URI);

				if (fromURI != null && fromURI.length () > 0 && (isCurrentFile || cache.hasEntry (fromURI)))
				{
					// Cancelling sets the CANCELLED status, which through statusCallback marks the
					// cache as changed and broadcasts STATUS_CHANGE, but no CANCELLED broadcast is
					// sent for downloads.
					cache.setStatus (fromURI, CacheState.CANCELLED);

					// Determine if we need to propagate downloading status
					if (isCurrentFile || isPending (fromURI))
					{
						removePending (fromURI);
						decrementActiveDownloads ();
					}
				}
			}
			else if (BROADCAST_FILE_DOWNLOADER_ERROR.equals (action))
			{
				String fromURI = intent.getStringExtra (EXTRA_FROM_URI);

				if (fromURI != null && fromURI.length () > 0 && (isCurrentFile || cache.hasEntry (fromURI)))
				{
					cache.setStatus (fromURI, CacheState.ERROR);

					String errorMessage = intent.getStringExtra (EXTRA_ERROR_MESSAGE);

					// Without a message the generic error with an empty EXTRA_FILE is sent; with
					// one, the message is sent tagged with the URI so clients can attribute it.
					if (errorMessage == null || errorMessage.length () <= 0)
					{
						broadcastError ();
					}
					else
					{
						Intent errorIntent = new Intent ();
						errorIntent.setAction (BROADCAST_AUDIO_CACHE_ERROR);
						errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra (EXTRA_ERROR_MESSAGE, errorMessage);
						errorIntent.putExtra (EXTRA_FILE, fromURI);

						localBroadcastManager.sendBroadcast (errorIntent);
					}

					// Determine if we need to propagate downloading status
					if (isCurrentFile || isPending (fromURI))
					{
						removePending (fromURI);
						decrementActiveDownloads ();
					}
				}
			}
		}
	}
	/**
	 * Handles AudioCacheUpdater replies for downloads that were forwarded by sendSetDownloaded
	 * because they belonged to a cache file other than the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		/* (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();

			if (BROADCAST_AUDIO_CACHE_UPDATER_SAVED.equals (action))
			{
				String fromURI = intent.getStringExtra (EXTRA_KEY);

				if (fromURI != null && fromURI.length () > 0)
				{
					String toPath = intent.getStringExtra (EXTRA_PATH);

					// The autoplay extras arrive here because sendSetDownloaded copied all extras
					// of the downloader's broadcast into the updater request.
					if (intent.getBooleanExtra (EXTRA_AUTOPLAY, false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra (EXTRA_AUTOPLAY_INTENT);

						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send ();
							}
							catch (PendingIntent.CanceledException ce)
							{
								// Do nothing... can't send intent
							}
						}
					}

					// Determine if we need to propagate downloading status
					if (isPending (fromURI))
					{
						// The DOWNLOADED broadcast is sent in both branches; only a pending URI
						// also lowers activeDownloadCount.
						removePending (fromURI);
						broadcastDownloaded (fromURI, toPath);
						decrementActiveDownloads ();
					}
					else
					{
						broadcastDownloaded (fromURI, toPath);
					}
				}
			}
			else if (BROADCAST_AUDIO_CACHE_UPDATER_CANCELLED.equals (action))
			{
				String fromURI = intent.getStringExtra (EXTRA_KEY);

				if (fromURI != null && fromURI.length () > 0)
				{
					// Determine if we need to propagate downloading status
					if (isPending (fromURI))
					{
						removePending (fromURI);
						decrementActiveDownloads ();
					}
				}
			}
			else if (BROADCAST_AUDIO_CACHE_UPDATER_ERROR.equals (action))
			{
				String fromURI = intent.getStringExtra (EXTRA_KEY);

				if (fromURI != null && fromURI.length () > 0)
				{
					// Determine if we need to propagate downloading status
					if (isPending (fromURI))
					{
						removePending (fromURI);
						decrementActiveDownloads ();
					}
				}
			}
		}
	}

	/**
	 * Shared by every instance of the service and by static callers; maps a cache file name to its
	 * in-memory map and is created lazily as a ConcurrentHashMap by registerCache.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	LocalBroadcastManager localBroadcastManager;

	/**
	 * Name of the cache file the current map belongs to; an empty string means no file has been
	 * selected yet, in which case selectFile merges the existing items into the chosen file.
	 */
	private String currentFilename = "";
	private long lastChangeTime;
	private long lastSaveTime;

	/**
	 * Name of the load request in flight, or empty when none; loadFile will not start a second
	 * load for the same name while this is set.
	 */
	private String loadingFilename;
	/**
	 * Name of the save request in flight, or empty when none; startSave drops a request for the
	 * same name while this is set.
	 */
	private String savingFilename;
	/**
	 * A load to run after the current save finishes; the saver receiver starts it and loadFile
	 * clears it when it starts that name.
	 */
	private String pendingLoadFilename = "";

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * URIs this service is tracking as downloads that will lower activeDownloadCount; null stands
	 * for an empty set and is restored by removePending.
	 */
	private Set<String> pendingDownloads;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Counts download requests that raised the foreground state and have not yet finished, been
	 * cancelled or failed; decrementActiveDownloads keeps it from going below zero.
	 */
	private int activeDownloadCount;

	/**
	 * Reports the result of a delete done by the cache map: success becomes a DELETED broadcast,
	 * failure an ERROR broadcast whose message names the path.
	 */
	private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener ()
	{
		@Override
		public void onDelete (String uri, String pathToDelete, boolean success)
		{
			if (success)
			{
				broadcastDeleted (uri, pathToDelete);
			}
			else
			{
				broadcastErrorMessage (uri, getString (R.string.unable_to_delete_file, pathToDelete));
			}
		}
	};

	/**
	 * Built at construction with the default size and delete callback; onCreate adds the status
	 * listener, and switchFile and completeMerge may replace this map with a registered one.
	 */
	private AudioCacheMap cache = new AudioCacheMap (getDefaultCacheSize (), deleteCallback);

	/**
	 * Attached to whichever map is current; every status change marks the cache as changed,
	 * announces the new state by name with the URI, and forwards it to statusListener if one is
	 * set.
	 */
	private CacheStatusSource.StatusListener statusCallback = new CacheStatusSource.StatusListener ()
	{
		@Override
		public void onStatusChanged (String key, CacheState status)
		{
			// Any status change marks the cache as changed so that it gets saved.
			touchChangeTime ();

			Intent changeIntent = new Intent ();
			changeIntent.setAction (BROADCAST_AUDIO_CACHE_STATUS_CHANGE);
			changeIntent.addCategory (Intent.CATEGORY_DEFAULT);
			changeIntent.putExtra (EXTRA_STATUS, status.name ());
			changeIntent.putExtra (EXTRA_FILE, key);

			localBroadcastManager.sendBroadcast (changeIntent);

			if (statusListener != null)
				statusListener.onStatusChanged (key, status);
		}
	};

	/**
	 * Broadcast actions this service sends to its clients through the local broadcast manager.
	 */
	public static final String BROADCAST_AUDIO_CACHE_ALREADY_IN_CACHE = "com.dralerio.tembangkenanganindonesia.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_AUDIO_CACHE_CANCELLED = "com.dralerio.tembangkenanganindonesia.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_AUDIO_CACHE_DELETED = "com.dralerio.tembangkenanganindonesia.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_AUDIO_CACHE_DOWNLOADED = "com.dralerio.tembangkenanganindonesia.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_AUDIO_CACHE_DOWNLOADING = "com.dralerio.tembangkenanganindonesia.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_AUDIO_CACHE_ERROR = "com.dralerio.tembangkenanganindonesia.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_AUDIO_CACHE_LOADED = "com.dralerio.tembangkenanganindonesia.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_AUDIO_CACHE_SAVED = "com.dralerio.tembangkenanganindonesia.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_AUDIO_CACHE_STATUS_CHANGE = "com.dralerio.tembangkenanganindonesia.AudioCache.broadcast.STATUS_CHANGE";

	/**
	 * Actions accepted by onStartCommand.
	 */
	public static final String ACTION_DOWNLOAD = "com.dralerio.tembangkenanganindonesia.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.dralerio.tembangkenanganindonesia.AudioCache.action.DELETE";
	public static final String ACTION_LOAD_CACHE = "com.dralerio.tembangkenanganindonesia.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE = "com.dralerio.tembangkenanganindonesia.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_SET_ITEM = "com.dralerio.tembangkenanganindonesia.AudioCache.action.SET_ITEM";
	public static final String ACTION_START = "com.dralerio.tembangkenanganindonesia.AudioCache.action.START";

	/**
	 * Extras shared by this service's requests and broadcasts.
	 */
	public static final String EXTRA_AUTOPLAY = "com.dralerio.tembangkenanganindonesia.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.dralerio.tembangkenanganindonesia.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_ERROR_MESSAGE = "com.dralerio.tembangkenanganindonesia.extra.ERROR_MESSAGE";
	public static final String EXTRA_FILE = "com.dralerio.tembangkenanganindonesia.extra.FILE";
	public static final String EXTRA_FILENAME = "com.dralerio.tembangkenanganindonesia.extra.FILENAME";
	public static final String EXTRA_FROM_URI = "com.dralerio.tembangkenanganindonesia.extra.FROM_URI";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.dralerio.tembangkenanganindonesia.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_OVERWRITE = "com.dralerio.tembangkenanganindonesia.extra.OVERWRITE";
	public static final String EXTRA_STATUS = "com.dralerio.tembangkenanganindonesia.extra.STATUS";
	public static final String EXTRA_TO_PATH = "com.dralerio.tembangkenanganindonesia.extra.TO_PATH";

	/**
	 * Extras exchanged only with the downloader, loader, saver and updater services.
	 */
	private static final String EXTRA_ACCEPT_HEADER = "com.dralerio.tembangkenanganindonesia.extra.ACCEPT_HEADER";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dralerio.tembangkenanganindonesia.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.dralerio.tembangkenanganindonesia.extra.KEY";
	private static final String EXTRA_MERGE_AND_DELETE = "com.dralerio.tembangkenanganindonesia.extra.MERGE_AND_DELETE";
	private static final String EXTRA_PATH = "com.dralerio.tembangkenanganindonesia.extra.PATH";
	private static final String EXTRA_PROGRESS_BYTES = "com.dralerio.tembangkenanganindonesia.extra.PROGRESS_BYTES";
	private static final String EXTRA_TIMESTAMP = "com.dralerio.tembangkenanganindonesia.extra.TIMESTAMP";
	private static final String EXTRA_TOTAL_BYTES = "com.dralerio.tembangkenanganindonesia.extra.TOTAL_BYTES";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dralerio.tembangkenanganindonesia.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Requests sent to the downloader and updater services.
	 */
	private static final String ACTION_CANCEL_DOWNLOAD = "com.dralerio.tembangkenanganindonesia.FileDownloader.action.CANCEL";
	private static final String ACTION_SET_DOWNLOADED = "com.dralerio.tembangkenanganindonesia.AudioCacheUpdater.action.SET_DOWNLOADED";

	/**
	 * Broadcast actions received from the FileDownloader, AudioCacheSaver, AudioCacheLoader and
	 * AudioCacheUpdater services, each set handled by its own inner receiver.
	 */
	private static final String BROADCAST_FILE_DOWNLOADER_DOWNLOADED = "com.dralerio.tembangkenanganindonesia.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_FILE_DOWNLOADER_DOWNLOADING = "com.dralerio.tembangkenanganindonesia.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_FILE_DOWNLOADER_PROGRESS = "com.dralerio.tembangkenanganindonesia.FileDownloader.broadcast.PROGRESS";
	private static final String BROADCAST_FILE_DOWNLOADER_CANCELLED = "com.dralerio.tembangkenanganindonesia.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_FILE_DOWNLOADER_ERROR = "com.dralerio.tembangkenanganindonesia.FileDownloader.broadcast.ERROR";

	private static final String BROADCAST_AUDIO_CACHE_SAVER_SAVED = "com.dralerio.tembangkenanganindonesia.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_AUDIO_CACHE_SAVER_CANCELLED = "com.dralerio.tembangkenanganindonesia.AudioCacheSaver.broadcast.CANCELLED";
	private static final String BROADCAST_AUDIO_CACHE_SAVER_ERROR = "com.dralerio.tembangkenanganindonesia.AudioCacheSaver.broadcast.ERROR";

	private static final String BROADCAST_AUDIO_CACHE_LOADER_LOADED = "com.dralerio.tembangkenanganindonesia.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_AUDIO_CACHE_LOADER_FILE_NOT_FOUND = "com.dralerio.tembangkenanganindonesia.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String BROADCAST_AUDIO_CACHE_LOADER_CANCELLED = "com.dralerio.tembangkenanganindonesia.AudioCacheLoader.broadcast.CANCELLED";
	private static final String BROADCAST_AUDIO_CACHE_LOADER_ERROR = "com.dralerio.tembangkenanganindonesia.AudioCacheLoader.broadcast.ERROR";

	private static final String BROADCAST_AUDIO_CACHE_UPDATER_SAVED = "com.dralerio.tembangkenanganindonesia.AudioCacheUpdater.broadcast.SAVED";
	private static final String BROADCAST_AUDIO_CACHE_UPDATER_CANCELLED = "com.dralerio.tembangkenanganindonesia.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String BROADCAST_AUDIO_CACHE_UPDATER_ERROR = "com.dralerio.tembangkenanganindonesia.AudioCacheUpdater.broadcast.ERROR";

	/**
	 * Channel used on Android O and later for the download notification.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

	private static final String SHARED_PREFERENCES = "AudioCacheService";
	/**
	 * Prefix of the boolean preference that flags a cache file name as not found, e.g. "notfound_"
	 * plus the file name.
	 */
	private static final String PREF_NOT_FOUND = "notfound_";

	private static final int notificationID = R.id.audio_download_notification;

	private StatusListener statusListener;

	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind (Intent intent)
	{
		// Returns a new ServiceBinder for this service on every bind, so bound clients can call
		// its public methods directly.
		return new ServiceBinder<> (this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate ()
	{
		super.onCreate ();

		// Create a new Local Broadcast Manager instance so that broadcasts may be sent for other components to receive the result
		localBroadcastManager = LocalBroadcastManager.getInstance (this);

		// Set up the notification manager to allow bringing up notifications later, should the service request it
		notificationManager = (NotificationManager)getSystemService (Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O; below that the builder's channel id has
		// no effect. The channel is low importance, hidden on the lock screen and shows no badge,
		// light or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel (NOTIFICATION_CHANNEL_ID,
					getString (R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility (Notification.VISIBILITY_SECRET);
			channel.setShowBadge (false);
			channel.enableLights (false);
			channel.enableVibration (false);

			notificationManager.createNotificationChannel (channel);
		}

		// The field initializer already built a map, so this only replaces one that was nulled or
		// is the shared AudioCacheMap.EMPTY instance.
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap (getDefaultCacheSize (), deleteCallback);
		}

		// Without this listener, status changes in the initial map would neither mark the cache as
		// changed nor reach clients.
		cache.statusListener = statusCallback;

		// Each receiver is registered only if it is null, and onDestroy nulls them again, so the
		// service never registers a receiver twice.
		if (downloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter (BROADCAST_FILE_DOWNLOADER_DOWNLOADED);
			downloaderFilter.addAction (BROADCAST_FILE_DOWNLOADER_DOWNLOADING);
			downloaderFilter.addAction (BROADCAST_FILE_DOWNLOADER_PROGRESS);
			downloaderFilter.addAction (BROADCAST_FILE_DOWNLOADER_CANCELLED);
			downloaderFilter.addAction (BROADCAST_FILE_DOWNLOADER_ERROR);

			downloaderFilter.addCategory (Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver ();

			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver (downloaderReceiver, downloaderFilter);
		}

		if (saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter (BROADCAST_AUDIO_CACHE_SAVER_SAVED);
			saverFilter.addAction (BROADCAST_AUDIO_CACHE_SAVER_CANCELLED);
			saverFilter.addAction (BROADCAST_AUDIO_CACHE_SAVER_ERROR);

			saverFilter.addCategory (Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver ();

			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver (saverReceiver, saverFilter);
				// The in-flight markers start as empty strings once the receivers are registered,
				// so the equality checks in startSave and loadFile work.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter (BROADCAST_AUDIO_CACHE_LOADER_LOADED);
			loaderFilter.addAction (BROADCAST_AUDIO_CACHE_LOADER_FILE_NOT_FOUND);
			loaderFilter.addAction (BROADCAST_AUDIO_CACHE_LOADER_CANCELLED);
			loaderFilter.addAction (BROADCAST_AUDIO_CACHE_LOADER_ERROR);

			loaderFilter.addCategory (Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver ();

			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver (loaderReceiver, loaderFilter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter updaterFilter = new IntentFilter (BROADCAST_AUDIO_CACHE_UPDATER_SAVED);
			updaterFilter.addAction (BROADCAST_AUDIO_CACHE_UPDATER_CANCELLED);
			updaterFilter.addAction (BROADCAST_AUDIO_CACHE_UPDATER_ERROR);

			updaterFilter.addCategory (Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver ();

			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver (updaterReceiver, updaterFilter);
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.content.ComponentCallbacks#onLowMemory()
	 */
	@Override
	public void onLowMemory ()
	{
		super.onLowMemory ();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// intent is used without a null check; START_NOT_STICKY below keeps the system from
		// restarting the service with a null intent.
		String action = intent.getAction ();

		if (action.equals (ACTION_START))
		{
			// Nothing to do
		}
		else if (action.equals (ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra (EXTRA_FILENAME);

			// An empty or missing file name falls back to the current cache file; if both are
			// empty, startSave ignores the request.
			if ((filename == null || filename.length () == 0) && currentFilename != null && currentFilename.length () > 0)
			{
				filename = currentFilename;
			}

			boolean onlyIfChanged = intent.getBooleanExtra (EXTRA_ONLY_IF_CHANGED, false);

			// With EXTRA_ONLY_IF_CHANGED set, the save runs only when a status change happened
			// after the last confirmed save.
			if (!onlyIfChanged || hasChangedSinceSave ())
				saveFile (filename);
		}
		else if (action.equals (ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra (EXTRA_FILENAME);

			// Same fallback as for saving: no name means reload the current cache file.
			if ((filename == null || filename.length () == 0) && currentFilename != null && currentFilename.length () > 0)
				filename = currentFilename;

			loadFile (filename);
		}
		else if (action.equals (ACTION_SET_ITEM))
		{
			// Nothing to do
		}
		else if (action.equals (ACTION_DOWNLOAD))
		{
			String fromURI = intent.getStringExtra (EXTRA_FROM_URI);

			boolean overwrite = intent.getBooleanExtra (EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra (EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra (EXTRA_AUTOPLAY_INTENT);

			download (fromURI, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals (ACTION_DELETE))
		{
			String fromURI = intent.getStringExtra (EXTRA_FROM_URI);

			deleteCachedFile (fromURI);
		}
		else
		{
			// This action was unrecognized, don't handle it
		}

		// START_NOT_STICKY: if the process is killed, the service is not recreated until a new
		// start request arrives.
		return START_NOT_STICKY;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onTaskRemoved(android.content.Intent)
	 */
	@Override
	public void onTaskRemoved (Intent rootIntent)
	{
		super.onTaskRemoved (rootIntent);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onUnbind(android.content.Intent)
	 */
	@Override
	public boolean onUnbind (Intent intent)
	{
		// Allow rebinding of the service
		return true;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy ()
	{
		// Receivers are unregistered first, then any unsaved change is handed to the saver, and
		// only after that is the cache detached and dropped.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (updaterReceiver);
			updaterReceiver = null;
		}

		// Make sure the cache has been saved before destroying
		saveIfChanged ();

		// Detach the callbacks from the cache
		if (cache != null)
		{
			// The map may still be held in the static registry after this service is gone, so its
			// listeners are cleared so it no longer calls into this instance.
			cache.statusListener = null;
			cache.deleteListener = null;
		}

		cache = null;

		super.onDestroy ();
	}

	/**
	 * Creates the set on first use; adding a URI already present leaves the set unchanged.
	 */
	private void addPendingDownload (String fromURI)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<> ();

		pendingDownloads.add (fromURI);
	}

	private void removePending (String fromURI)
	{
		if (pendingDownloads != null)
		{
			pendingDownloads.remove (fromURI);

			// An empty set is replaced by null, which isPending treats as "nothing pending".
			if (pendingDownloads.isEmpty ())
				pendingDownloads = null;
		}
	}

	/**
	 * Sends a cancel request to FileDownloader only for URIs whose status is QUEUED or
	 * DOWNLOADING; the outcome comes back through the downloader receiver's CANCELLED branch.
	 */
	public final void cancelDownload (String fromURI)
	{
		if (cache != null && fromURI != null && fromURI.length () > 0)
		{
			CacheState status = cache.getStatus (fromURI);

			if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING)
			{
				Intent cancelDownload = new Intent (ACTION_CANCEL_DOWNLOAD, null, getApplicationContext (), FileDownloader.class);

				cancelDownload.putExtra (EXTRA_FROM_URI, fromURI);
				cancelDownload.putExtra (EXTRA_TIMESTAMP, System.currentTimeMillis ());

				// Tags the cancel with the current cache file name, as download() does for the
				// original request.
				cancelDownload.putExtra (EXTRA_AUDIO_CACHE_FILENAME, currentFilename);

				startService (cancelDownload);
			}
		}
	}

	/**
	 * Finishes a merge load: adopts the registered map for removeFileName as the current cache,
	 * with the previous current items merged in, then deletes that file and forgets it. Returns
	 * false, changing nothing, when the name is empty, equals the current file, or has no
	 * registered map.
	 */
	private boolean completeMerge (String removeFileName)
	{
		if (removeFileName != null && removeFileName.length () > 0 && !removeFileName.equals (currentFilename))
		{
			AudioCacheMap registeredCache = findCache (removeFileName);

			if (registeredCache != null)
			{
				if (registeredCache != null)
				{
					// Set current callbacks
					registeredCache.deleteListener = deleteCallback;
					registeredCache.statusListener = statusCallback;

					// The previous current map's items are merged into the loaded one, so nothing
					// held in memory is lost when the map is swapped.
					if (registeredCache != cache && cache != null)
						registeredCache.mergeFrom (cache);

					// The adopted map is registered under the current file name, so it will be
					// saved under that name, not the merged one.
					cache = registeredCache;
					registerCache (currentFilename, cache);

				}

				// The merged file is looked up in the app's private files directory; deletion is
				// asynchronous and its result is ignored.
				File mergedCache = getFileStreamPath (removeFileName);

				String cachePath = mergedCache.getAbsolutePath ();

				if (mergedCache.exists ())
				{
					(new FileDeleteTask (new FileDeleteTask.DeleteResultListener ()
					{
						@Override
						public void onResult (boolean success)
						{
							// Do nothing
						}
					})).execute (cachePath);
				}

				// Marking the name as not found and removing it from the registry keeps
				// mergeAndDelete and findCache from returning to a file that has just been
				// deleted.
				markNotFound (AudioCacheService.this, removeFileName);
				if (removeFileName != null && removeFileName.length () > 0 && cacheRegistry != null)
				{
					cacheRegistry.remove (removeFileName);
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * Without a cache (after onDestroy) these accessors return an empty item, an empty path or
	 * false instead of throwing.
	 */
	public final CacheItem getCacheItem (String fromURI)
	{
		if (cache != null)
			return cache.getItem (fromURI);

		return CacheItem.empty ();
	}

	public final String getCachePath (String fromURI)
	{
		if (cache != null)
			return cache.getPath (fromURI);

		return "";
	}

	/**
	 * Size argument given to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize ()
	{
		return 1024;
	}

	private boolean hasChangedSinceSave ()
	{
		// Both times are wall-clock milliseconds; a change made in the same millisecond as the
		// last confirmed save counts as unchanged, e.g. 1000 > 1000 is false.
		return lastChangeTime > lastSaveTime;
	}

	public final boolean hasCacheEntry (String fromURI)
	{
		if (cache != null)
			return cache.hasEntry (fromURI);

		return false;
	}

	public final boolean isInCache (String fromURI)
	{
		if (cache != null)
			return cache.isCached (fromURI);

		return false;
	}

	/**
	 * Safe to call with a null URI or before any download, when the set is null; both give false.
	 */
	final boolean isPending (String fromURI)
	{
		return pendingDownloads != null && fromURI != null && pendingDownloads.contains (fromURI);
	}

	/**
	 * Reads the flag written by markNotFound from the service's private preferences; an empty or
	 * null name is never flagged.
	 */
	private static boolean isNotFound (Context context, String fileName)
	{
		if (fileName != null && fileName.length () > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences (SHARED_PREFERENCES, Context.MODE_PRIVATE);
			if (prefs != null)
			{
				return prefs.getBoolean (PREF_NOT_FOUND + fileName, false);
			}
		}

		return false;
	}

	/**
	 * Starts AudioCacheLoader for the file and records it as the load in flight; a second call for
	 * the same name is ignored until the loader's reply clears loadingFilename.
	 */
	final void loadFile (String newCacheFileName)
	{
		if (newCacheFileName != null && newCacheFileName.length () > 0 && !newCacheFileName.equals (loadingFilename))
		{
			Intent i = new Intent (AudioCacheService.this, AudioCacheLoader.class);
			i.putExtra (EXTRA_FILENAME, newCacheFileName);

			// loadingFilename is set before the service starts, so the loader receiver can match
			// the reply to this request.
			loadingFilename = newCacheFileName;
			startService (i);

			// This is a pending load operation, remove it from the queue
			if (newCacheFileName.equals (pendingLoadFilename))
				pendingLoadFilename = "";
		}
	}

	/**
	 * Asks the loader to read another cache file for merging; the reply goes through the loader
	 * receiver to completeMerge. newCacheFileName must not be null, since its length is read
	 * first.
	 */
	public final void mergeAndDelete (String newCacheFileName)
	{
		// Skipped for an empty name, for a file already recorded as not found, and for the current
		// file, which completeMerge would refuse anyway.
		boolean shouldMerge = newCacheFileName.length () > 0
				&& !isNotFound (AudioCacheService.this, newCacheFileName)
				&& !newCacheFileName.equals (currentFilename);

		if (shouldMerge)
		{
			Intent i = new Intent (AudioCacheService.this, AudioCacheLoader.class);
			i.putExtra (EXTRA_FILENAME, newCacheFileName);
			i.putExtra (EXTRA_MERGE_AND_DELETE, true);

			startService (i);
		}
	}

	/**
	 * Makes another cache file current. newCacheFileName must not be null. An empty name or the
	 * file already current, with a cache present, changes nothing.
	 */
	public final void selectFile (String newCacheFileName)
	{
		if (newCacheFileName.length () > 0)
		{
			if (cache == null || (!newCacheFileName.equals (currentFilename)))
			{
				// With no current file yet, the items gathered so far are merged into the new
				// file's map; otherwise the current file is saved first and the new map is used
				// without merging.
				if (cache == null || currentFilename == null || currentFilename.length () <= 0)
				{
					switchFile (newCacheFileName, true);
				}
				else
				{
					saveCurrent ();
					switchFile (newCacheFileName, false);
				}
			}
		}
	}

	/**
	 * BROADCAST_AUDIO_CACHE_ALREADY_IN_CACHE(fromURI, toPath)
	 *
	 * @param fromURI
	 * @param toPath
	 */
	private void broadcastAlreadyInCache (String fromURI, String toPath)
	{
		Intent informClients = new Intent ();
		informClients.setAction (BROADCAST_AUDIO_CACHE_ALREADY_IN_CACHE);
		informClients.addCategory (Intent.CATEGORY_DEFAULT);

		informClients.putExtra (EXTRA_FROM_URI, fromURI);
		informClients.putExtra (EXTRA_TO_PATH, toPath);

		localBroadcastManager.sendBroadcast (informClients);

	}

	/**
	 * Sends CANCELLED with the file name, used both for cache file loads and saves.
	 */
	final void broadcastCancelled (String file)
	{
		Intent informClients = new Intent ();
		informClients.setAction (BROADCAST_AUDIO_CACHE_CANCELLED);
		informClients.addCategory (Intent.CATEGORY_DEFAULT);

		informClients.putExtra (EXTRA_FILENAME, file);

		localBroadcastManager.sendBroadcast (informClients);

	}

	/**
	 * BROADCAST_AUDIO_CACHE_DELETED(fromURI, toPath)
	 *
	 * @param fromURI
	 * @param pathToDelete
	 */
	final void broadcastDeleted (String fromURI, String pathToDelete)
	{
		Intent informClients = new Intent ();
		informClients.setAction (BROADCAST_AUDIO_CACHE_DELETED);
		informClients.addCategory (Intent.CATEGORY_DEFAULT);

		informClients.putExtra (EXTRA_FROM_URI, fromURI);
		informClients.putExtra (EXTRA_TO_PATH, pathToDelete);

		localBroadcastManager.sendBroadcast (informClients);

	}

	/**
	 * Sends DOWNLOADED with the URI and the path the file was written to.
	 */
	final void broadcastDownloaded (String fromURI, String toPath)
	{
		Intent informClients = new Intent ();
		informClients.setAction (BROADCAST_AUDIO_CACHE_DOWNLOADED);
		informClients.addCategory (Intent.CATEGORY_DEFAULT);

		informClients.putExtra (EXTRA_FROM_URI, fromURI);
		informClients.putExtra (EXTRA_TO_PATH, toPath);

		localBroadcastManager.sendBroadcast (informClients);

	}

	/**
	 * BROADCAST_AUDIO_CACHE_DOWNLOADING(fromURI, toPath)
	 *
	 * @param fromURI
	 * @param toPath
	 */
	final void broadcastDownloading (String fromURI, String toPath)
	{
		Intent informClients = new Intent ();
		informClients.setAction (BROADCAST_AUDIO_CACHE_DOWNLOADING);
		informClients.addCategory (Intent.CATEGORY_DEFAULT);

		informClients.putExtra (EXTRA_FROM_URI, fromURI);
		informClients.putExtra (EXTRA_TO_PATH, toPath);

		localBroadcastManager.sendBroadcast (informClients);

	}

	/**
	 * BROADCAST_AUDIO_CACHE_ERROR()
	 *
	 * Sends a BROADCAST_AUDIO_CACHE_ERROR event with an empty EXTRA_FILE value, so listeners should assume the error applies to the current cache.
	 */
	final void broadcastError ()
	{
		// Broadcast that an error occurred while either saving or loading a file
		Intent errorIntent = new Intent ();
		errorIntent.setAction (BROADCAST_AUDIO_CACHE_ERROR);
		errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra (EXTRA_FILE, "");

		localBroadcastManager.sendBroadcast (errorIntent);
	}

	/**
	 * BROADCAST_AUDIO_CACHE_ERROR(file)
	 *
	 * Sends a BROADCAST_AUDIO_CACHE_ERROR event for the specified file.
	 * <ol>
	 * <li>EXTRA_FILE - File that should receive the error message</li>
	 * <li>EXTRA_ERROR_MESSAGE - Description of the error</li>
	 * </ol>
	 *
	 * @param file
	 * @param errorMessage
	 */
	final void broadcastErrorMessage (String file, String errorMessage)
	{
		Intent errorIntent = new Intent ();
		errorIntent.setAction (BROADCAST_AUDIO_CACHE_ERROR);
		errorIntent.addCategory (Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra (EXTRA_ERROR_MESSAGE, errorMessage);
		errorIntent.putExtra (EXTRA_FILE, file);

		localBroadcastManager.sendBroadcast (errorIntent);
	}

	/**
	 * Sends LOADED with the cache file name after a plain load or a successful merge.
	 */
	final void broadcastLoaded (String file)
	{
		Intent informClients = new Intent ();
		informClients.setAction (BROADCAST_AUDIO_CACHE_LOADED);
		informClients.addCategory (Intent.CATEGORY_DEFAULT);

		informClients.putExtra (EXTRA_FILENAME, file);

		localBroadcastManager.sendBroadcast (informClients);
	}

	/**
	 * Called once for each finished, cancelled or failed download this service counted, and to
	 * undo the increment in download() when no download starts. For example, with two downloads
	 * running the count goes 2, then 1, and only the second completion saves and leaves the
	 * foreground.
	 */
	private void decrementActiveDownloads ()
	{
		--activeDownloadCount;

		// When the last download is complete, leave the foreground state
		if (activeDownloadCount <= 0)
		{
			// Clamped so an extra decrement cannot leave the count negative and hold back a later
			// stopForeground.
			activeDownloadCount = 0;

			// Save the cache once all downloads are completed
			saveIfChanged ();

			// true also removes the download notification.
			stopForeground (true);
		}
	}

	/**
	 * Removes a cached file from disk and resets its entry to not downloaded and READY. Returns
	 * true whenever the checks pass, even if there was no path or the asynchronous delete later
	 * fails; that result is reported by broadcast.
	 */
	public final boolean deleteCachedFile (String fromURI)
	{
		// Deletion is attempted only while ConnectivityUtils reports the device online and the
		// entry is marked as cached.
		if (cache != null && fromURI != null && fromURI.length () > 0 && ConnectivityUtils.isOnline () && cache.isCached (fromURI))
		{
			final String path = cache.getPath (fromURI);

			if (path != null && path.length () > 0)
			{
				File file = new File (path);

				if (file.exists ())
				{
					(new FileDeleteTask (new FileDeleteTask.DeleteResultListener ()
					{
						@Override
						public void onResult (boolean success)
						{
							// The map is updated only after the file is really gone, so a failed
							// delete leaves the entry marked as cached.
							if (success)
							{
								// Once the file is removed from disk, remove the file path from the cache as well
								cache.setDownloaded (fromURI, false);
								cache.setStatus (fromURI, CacheState.READY);

								broadcastDeleted (fromURI, path);
							}
							else
							{
								broadcastErrorMessage (fromURI, getString (R.string.unable_to_delete_file, path));
							}
						}
					})).execute (path);
				}
				else
				{
					// The file is already missing, so only the entry is reset, and no DELETED
					// broadcast is sent.
					cache.setDownloaded (fromURI, false);
					cache.setStatus (fromURI, CacheState.READY);
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Starts downloading fromURI into the cache. Returns true when a download is running or
	 * started, or the file is already cached, and false when the cache or URI is missing or the
	 * device is offline.
	 */
	public final boolean download (String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// A URI already being tracked returns at once without touching the foreground state or the
		// count.
		if (isPending (fromURI))
			return true;

		// Keep the service in the foreground with a download notification
		Notification barDownloadNotification = getNotificationBuilder ()
				.setContentText ("")
				.build ();

		// Every call past the pending check goes foreground and raises activeDownloadCount; the
		// calls that start no download lower it again below.
		startForegroundNotification (barDownloadNotification);

		if (cache != null && fromURI != null && fromURI.length () > 0)
		{
			// If the file already exists, skip the download and report that it is already in the cache
			if (!overwrite && cache.isCached (fromURI))
			{
				String toPath = cache.getPath (fromURI);

				// A cache entry whose file is missing from disk falls through and is downloaded
				// again.
				if ((new File (toPath)).exists ())
				{
					cache.setStatus (fromURI, CacheState.READY);
					broadcastAlreadyInCache (fromURI, toPath);
					decrementActiveDownloads ();

					return true;
				}
			}

			// Offline, or with no cache or URI, control goes to the final decrement, which undoes
			// the increment made by startForegroundNotification.
			if (ConnectivityUtils.isOnline ())
			{
				cache.setStatus (fromURI, CacheState.QUEUED);

				// Make sure the cache directory exists
				(new File (cache.getDirectory ())).mkdirs ();

				// Determine the on-device cache file path
				String toPath = cache.createPath (fromURI);

				// The path is stored in the map before the downloader starts, so the entry already
				// points at the destination while the download runs.
				cache.setPath (fromURI, toPath);

				Intent i = new Intent (this, FileDownloader.class);

				i.putExtra (EXTRA_FROM_URI, fromURI);
				i.putExtra (EXTRA_TO_PATH, cache.getPath (fromURI));

				// Asks the server for audio, and the list below names the response types the
				// downloader should refuse.
				i.putExtra (EXTRA_ACCEPT_HEADER, "audio/*");

				// Specify whether the track should auto-play once the download has completed
				i.putExtra (EXTRA_AUTOPLAY, autoplay);

				// Tags the request with the current cache file name, which the downloader echoes
				// back so the receiver can tell current downloads from those of a file switched
				// away from.
				i.putExtra (EXTRA_AUDIO_CACHE_FILENAME, currentFilename);

				i.putExtra (EXTRA_TIMESTAMP, System.currentTimeMillis ());

				if (autoplayIntent != null)
					i.putExtra (EXTRA_AUTOPLAY_INTENT, autoplayIntent);

				i.putExtra (EXTRA_OVERWRITE, false);

				// Responses with these MIME types are not accepted as audio
				String[] mimeTypes = { "text/html" };

				ArrayList<String> unacceptableMimeTypes = new ArrayList<> ();

				for (String mimeType : mimeTypes)
					unacceptableMimeTypes.add (mimeType);

				i.putStringArrayListExtra (EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

				// The URI is marked pending after the downloader is started; its DOWNLOADING
				// broadcast adds the same URI again, which the set ignores.
				startService (i);

				addPendingDownload (fromURI);

				return true;
			}
		}

		decrementActiveDownloads ();
		return false;
	}

	/**
	 * Plain download with no overwrite and no autoplay.
	 */
	public final boolean startDownload (String fromURI)
	{
		return download (fromURI, false, false, null);
	}

	public final String getCacheDirectory ()
	{
		if (cache != null)
		{
			return cache.getDirectory ();
		}

		return "";
	}

	public final String getPartialPath (String fromURI)
	{
		if (cache != null)
		{
			return cache.getPartialPath (fromURI);
		}

		return "";
	}

	/**
	 * Built once and reused, so content text and progress set by one caller stay on the builder
	 * for the next notification built from it.
	 */
	private NotificationCompat.Builder getNotificationBuilder ()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder (getApplicationContext (), NOTIFICATION_CHANNEL_ID)
					.setContentTitle (getString (R.string.status_downloading))
					.setCategory (NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon (android.R.drawable.stat_sys_download)
					.setTicker ("")
					.setOnlyAlertOnce (true)
					.setOngoing (true)
					.setShowWhen (false);
		}

		return notificationBuilder;
	}

	/**
	 * These setters forward to the current map and do nothing after onDestroy has dropped it.
	 */
	public final void setCompleted (String fromURI, boolean completed)
	{
		if (cache != null)
		{
			cache.setDownloaded (fromURI, completed);
		}
	}

	public final void setProgress (String fromURI, int position)
	{
		if (cache != null)
		{
			cache.setPosition (fromURI, position);
		}
	}

	public final void setProgressWithStatus (String fromURI, int position, CacheState status)
	{
		if (cache != null)
		{
			cache.setPositionAndStatus (fromURI, position, status);
		}
	}

	public final void setStatus (String fromURI, CacheState status)
	{
		if (cache != null)
		{
			cache.setStatus (fromURI, status);
		}
	}

	/**
	 * Makes <code>newCacheFile</code> the current cache file.
	 *
	 * If no cache is registered for the file, a new cache is created, registered and loaded from the file.
	 * Otherwise the registered cache is used, and if <code>merge</code> is set, the items of the previous cache are merged into it.
	 *
	 * @param newCacheFile
	 * @param merge
	 */
	private void switchFile (String newCacheFile, boolean merge)
	{
		// The registry is consulted first, so a map already in memory for this file is reused
		// instead of being read from disk again.
		AudioCacheMap registeredCache = findCache (newCacheFile);

		if (registeredCache == null)
		{
			cache = new AudioCacheMap (getDefaultCacheSize (), deleteCallback);

			// Set status callback to receive notifications
			cache.statusListener = statusCallback;

			registerCache (newCacheFile, cache);

			// A freshly created map is empty until the loader replies; the loader receiver then
			// switches to the file again if it is still current.
			loadFile (newCacheFile);
		}
		else
		{
			// Set current callbacks
			registeredCache.deleteListener = deleteCallback;
			registeredCache.statusListener = statusCallback;

			// Without merge, the previous map is left as it is in the registry, where saveCurrent
			// has already registered it under its own name.
			if (merge)
			{
				// Merge the items of the previous cache
				if (cache != null && registeredCache != cache)
					registeredCache.mergeFrom (cache);
			}

			cache = registeredCache;
		}

		// currentFilename changes last, after the map is in place.
		currentFilename = newCacheFile;
	}

	/**
	 * Asks the AudioCacheUpdater service to mark <code>fromURI</code> as downloaded to <code>toPath</code> in the cache file <code>audioCacheFileName</code>.
	 */
	private void sendSetDownloaded (String audioCacheFileName, String fromURI, String toPath, Intent intent)
	{
		// All three values must be non-empty, otherwise the updater is not asked to do anything.
		if (audioCacheFileName != null && !audioCacheFileName.isEmpty ()
				&& fromURI != null && !fromURI.isEmpty ()
				&& toPath != null && !toPath.isEmpty ())
		{
			Intent updater = new Intent (ACTION_SET_DOWNLOADED, null, getApplicationContext (), AudioCacheUpdater.class);

			// Copy all of the intent extras from the original, so that any flags can be propagated along
			if (intent != null)
				updater.putExtras (intent.getExtras ());

			// These extras are put after the copied ones, so they override any same-named values
			// from the original broadcast.
			updater.putExtra (EXTRA_AUDIO_CACHE_FILENAME, audioCacheFileName);
			updater.putExtra (EXTRA_KEY, fromURI);
			updater.putExtra (EXTRA_PATH, toPath);

			// ContextCompat.startForegroundService uses startForegroundService on Android O and
			// later, where starting a service from the background otherwise fails.
			ContextCompat.startForegroundService (this, updater);
		}
	}

	/**
	 * Each call raises activeDownloadCount by one and must be paired with one
	 * decrementActiveDownloads; the fixed id means repeated calls update a single notification.
	 */
	private void startForegroundNotification (Notification notification)
	{
		activeDownloadCount++;

		startForeground (notificationID, notification);
	}

	/**
	 * Registers the current map under its file name before saving it, so findCache returns it for
	 * that name later.
	 */
	private void saveCurrent ()
	{
		registerCache (currentFilename, cache);
		saveFile (currentFilename);
	}

	/**
	 * Save the current cache only if it has been changed.
	 *
	 */
	private void saveIfChanged ()
	{
		// Saves under the current file name; if that is empty or no cache exists, startSave does
		// nothing.
		if (hasChangedSinceSave ())
		{
			startSave (currentFilename, cache);
		}
	}

	/**
	 * Ignores empty names; passing a null map removes the entry for that name.
	 */
	public static void registerCache (String filename, AudioCacheMap m)
	{
		if (filename != null && filename.length () > 0)
		{
			if (cacheRegistry == null)
				cacheRegistry = new ConcurrentHashMap<> ();

			if (cacheRegistry != null)
			{
				if (m != null)
					cacheRegistry.put (filename, m);
				else
					cacheRegistry.remove (filename);
			}
		}
	}

	/**
	 * Saves the current map under the given name, which may differ from currentFilename.
	 */
	private void saveFile (String newFileName)
	{
		startSave (newFileName, cache);
	}

	/**
	 * Returns null for an empty name, before anything has been registered, or when the name has no
	 * entry.
	 */
	public static AudioCacheMap findCache (String filename)
	{
		if (filename != null && filename.length () > 0 && cacheRegistry != null)
			return cacheRegistry.get (filename);

		return null;
	}

	/**
	 * Sets the flag asynchronously with apply(), so isNotFound may read the old value for a short
	 * time afterwards.
	 */
	private static void markNotFound (Context context, String fileName)
	{
		if (fileName != null && fileName.length () > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences (SHARED_PREFERENCES, Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit ();

				if (edit != null)
				{
					edit.putBoolean (PREF_NOT_FOUND + fileName, true);

					edit.apply ();
				}
			}
		}
	}

	/**
	 * Starts AudioCacheSaver for the map under the given name; an empty name or null map is
	 * ignored.
	 */
	private void startSave (String newCacheFileName, AudioCacheMap m)
	{
		// Ensure that the map and filename are both provided
		if (newCacheFileName != null && newCacheFileName.length () > 0 && m != null)
		{
			// A save for a name already being saved is dropped; a save for a different name
			// replaces savingFilename, so the earlier save's reply no longer matches and is
			// ignored by the saver receiver.
			if (!newCacheFileName.equals (savingFilename))
			{
				// Start the AudioCacheSaver service
				Intent i = new Intent (AudioCacheService.this, AudioCacheSaver.class);

				// The map is registered under the name before the saver starts, so the name and
				// the map it is saved with stay paired in the registry.
				registerCache (newCacheFileName, m);

				i.putExtra (EXTRA_FILENAME, newCacheFileName);
				savingFilename = newCacheFileName;

				// Started as a foreground service so the request is accepted on Android O and
				// later even when the app is in the background.
				ContextCompat.startForegroundService (this, i);
			}
		}
	}

	/**
	 * Called for every status change, successful merge and plain load; compared with lastSaveTime
	 * by hasChangedSinceSave.
	 */
	private void touchChangeTime ()
	{
		lastChangeTime = System.currentTimeMillis ();
	}

	private void touchSaveTime ()
	{
		lastSaveTime = System.currentTimeMillis ();
	}

	/**
	 * Returns the part after the last '/', or after the last '\\' if there is no '/'. For example
	 * "/a/b/song.mp3" gives "song.mp3", "c:\\music\\x.ogg" gives "x.ogg", and "song.mp3" comes
	 * back unchanged.
	 */
	static String fileName (String filePath)
	{
		if (filePath == null)
			return "";

		int slash = filePath.lastIndexOf ('/');

		if (slash < 0)
			slash = filePath.lastIndexOf ('\\');

		if (slash >= 0)
			filePath = filePath.substring (slash + 1);

		return filePath;
	}

}
