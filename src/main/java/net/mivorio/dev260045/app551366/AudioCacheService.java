/*
 * Keeps an in-memory map of audio cache entries keyed by uri, hands file downloads to a separate
 * downloader service, and has the map saved to and loaded from named cache files by saver and
 * loader services, following each of them through local broadcasts. A download request raises
 * activeDownloads and puts the service in the foreground; the end broadcasts of the downloader or
 * updater for a tracked uri update the entry, lower the count and, once it reaches zero, save a
 * changed map and drop the notification. The current map is tied to currentFileName, and a static
 * registry shared by all instances links file names to maps so that switching, saving and
 * merge-loading can find them. savingFileName and loadingFileName hold the save or load in flight
 * and filter the results that come back, while lastChangeTime and lastSaveTime decide whether a
 * save is due. onCreate sets up the broadcast manager, the notification channel and the receivers
 * that every later step depends on.
 */
package net.mivorio.dev260045.app551366;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service for the DOWNLOAD, SAVE_CACHE, LOAD_CACHE and DELETE actions and
 * as a bound service whose clients call its public methods directly; both paths share the same
 * fields, so state set through one is seen by the other.
 */
public class AudioCacheService extends Service implements ArtworkLoader {

	/**
	 * Constants
	 */
	private static final String NOTIFICATION_CHANNEL_AUDIO_CACHE = "audio_cache";

	/**
	 * Class Members
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Members
	 */
	private String currentFileName = "";
	/**
	 * Name of the cache file whose save is in flight, or empty when none is. While it is set,
	 * startSaver refuses a second save of the same name, and the saver receiver drops results for
	 * any other name. It stays null until onCreate sets it.
	 */
	private String savingFileName;
	/**
	 * Name of the cache file being loaded outside merge mode. startLoader skips a request for this
	 * name, and CANCELLED, FILE_NOT_FOUND, ERROR and the current-file LOADED result clear it.
	 */
	private String loadingFileName;
	/**
	 * A cache file to load once the running save finishes. The saver receiver starts it on SAVED,
	 * CANCELLED or ERROR, and startLoader or a LOADED result for the same name empties it so that
	 * it does not load twice.
	 */
	private String pendingFileName = "";
	/**
	 * Uris whose download this service is tracking. The set goes back to null whenever it becomes
	 * empty, so each read checks for null first. Membership decides whether an end broadcast
	 * lowers activeDownloads.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Time of the latest status change or completed load; a save is due while this is later than
	 * lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Time the saver last reported SAVED for a save this service started. CANCELLED or ERROR leave
	 * it unchanged, so the map stays marked as changed.
	 */
	private long lastSaveTime;

	/**
	 * Service Members
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Package-visible and set in onCreate. The receivers, every broadcast helper and the listeners
	 * send through it, so none of them can work before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	/**
	 * Counts enqueue calls that reached startForeground. Each terminal downloader or updater
	 * broadcast for a pending uri decrements it, and the value is clamped at 0. On reaching 0 the
	 * cache is saved if changed and the download notification is removed. An enqueue call that
	 * queued nothing takes its count back at once.
	 */
	private int activeDownloads;
	/**
	 * Built once and reused, so the title, icon and flags carry over and each build only changes
	 * the text and progress. Those two values also stay on the builder, which is why
	 * enqueueDownload clears the text before building.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a fresh ServiceBinder built around this instance; clients then reach the
		// public methods of the service itself.
		return new ServiceBinder<>(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Runs ahead of any code here that asks CacheSettings.isEnabled.
		CacheSettings.init(this);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Channels exist only from Android 8.0 (API 26), where a notification needs a created
		// channel to be shown. This channel is quiet: low importance, no lights, vibration or
		// badge, and hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
				NOTIFICATION_CHANNEL_AUDIO_CACHE,
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW
			);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// The field initializer already made a map, so a new one is created here only when the
		// field is null or holds the shared EMPTY map; this keeps the listener below from ever
		// being attached to EMPTY.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(deleteListener);
		}
		cache.cacheListener = cacheListener;
		// Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
		// process reach them. Each one is unregistered and set to null in onDestroy.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app551366.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("net.mivorio.dev260045.app551366.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("net.mivorio.dev260045.app551366.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("net.mivorio.dev260045.app551366.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("net.mivorio.dev260045.app551366.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app551366.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("net.mivorio.dev260045.app551366.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("net.mivorio.dev260045.app551366.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Set to empty rather than left null, so it reads as no save in flight, the same
				// value the receivers set after each result.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app551366.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app551366.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("net.mivorio.dev260045.app551366.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("net.mivorio.dev260045.app551366.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app551366.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("net.mivorio.dev260045.app551366.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("net.mivorio.dev260045.app551366.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no result is delivered after the cache is cleared
		// below.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// This final save runs after savingFileName was emptied above, so the same-name guard in
		// startSaver cannot block it. startSaver also puts the map in the static registry, where
		// it stays after the field is cleared; its SAVED result is no longer received.
		saveIfChanged();
		if (cache != null) {
			// The map stays reachable through the registry, so its listeners are cut here to keep
			// it from calling back into this destroyed service.
			cache.cacheListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action string. START and SET_ITEM need nothing beyond the service
		// being started, and an unknown action is ignored.
		final String action = intent.getAction();
		if (action.equals("net.mivorio.dev260045.app551366.AudioCache.action.START")) {
			// do nothing
		} else if (action.equals("net.mivorio.dev260045.app551366.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to currentFileName. When both are
			// empty, startSaver receives a null or empty name and does nothing.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				fileName = currentFileName;
			// With ONLY_IF_CHANGED set, the save happens only if a status change came after the
			// last successful save; without it the map is saved every time.
			boolean changedOnly = intent.getBooleanExtra("net.mivorio.dev260045.app551366.extra.ONLY_IF_CHANGED", false);
			if (!changedOnly || isChangedSinceSave())
				saveFile(fileName);
		} else if (action.equals("net.mivorio.dev260045.app551366.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				fileName = currentFileName;
			// The same fallback applies here, and startLoader ignores the request when this name
			// is already loading.
			startLoader(fileName);
		} else if (action.equals("net.mivorio.dev260045.app551366.AudioCache.action.SET_ITEM")) {
			// nop
		} else if (action.equals("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("net.mivorio.dev260045.app551366.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT");
			// OVERWRITE and AUTOPLAY default to false when absent, and the pending intent may be
			// null.
			enqueueDownload(uri, overwrite, autoPlay, autoPlayIntent);
		} else if (action.equals("net.mivorio.dev260045.app551366.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.FROM_URI");
			deleteCached(uri);
		}
		// START_NOT_STICKY means the system does not restart this service on its own after killing
		// it.
		return Service.START_NOT_STICKY;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, rather than onBind, when a client binds
		// again.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/*------------------------------------------* FileDownloader *------------------------------------------*/

	public final boolean enqueueDownload(final String uri, boolean overwrite, final boolean autoPlay, final PendingIntent autoPlayIntent) {
		// A uri already tracked as pending returns true at once without counting or notifying, so
		// repeated requests for one uri cost nothing. Every other call raises activeDownloads and
		// enters the foreground before any check, so each exit that queues nothing hands the count
		// back through releaseUnqueuedDownload. There are three outcomes: an existing file that is
		// not to be overwritten (READY, ALREADY_IN_CACHE, true), caching enabled (queued, true,
		// count kept until an end broadcast), or neither (false).
		if (isPendingDownload(uri))
			return true;
		// The builder is shared with the progress updates, so its text is cleared here to drop the
		// name of the previous file.
		final Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();
		activeDownloads++;
		// The progress updates later post under the same notification id, so they replace this
		// notification in place instead of adding another.
		startForeground(R.id.audio_download_notification, notification);
		if (cache != null && uri != null && uri.length() > 0) {
			// The shortcut needs both the downloaded flag and a file at the stored path. If the
			// flag is set but the file is gone, the request falls through and downloads again.
			if (!overwrite && cache.isDownloaded(uri)) {
				final String toPath = cache.getPath(uri);
				final File file = new File(toPath);
				if (file.exists()) {
					cache.setStatus(uri, CacheItem.CacheState.READY);
					Intent intent = new Intent();
					intent.setAction("net.mivorio.dev260045.app551366.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", uri);
					intent.putExtra("net.mivorio.dev260045.app551366.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(intent);
					releaseUnqueuedDownload();
					return true;
				}
			}
            // When caching is disabled, the request drops to releaseUnqueuedDownload below and
            // returns false, as a null cache or an empty uri does.
            if (CacheSettings.isEnabled()) {
                cache.setStatus(uri, CacheItem.CacheState.QUEUED);
                // The cache directory is created if needed before the target path is made and
                // stored on the entry.
                File dir = new File(cache.getDirectory());
                dir.mkdirs();
                final String localPath = cache.createPath(uri);
                cache.setPath(uri, localPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", uri);
                intent.putExtra("net.mivorio.dev260045.app551366.extra.TO_PATH", cache.getPath(uri));
                intent.putExtra("net.mivorio.dev260045.app551366.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", autoPlay);
                // The current cache file name travels with the request and comes back in the
                // downloader's broadcasts. There the receiver compares it with currentFileName to
                // decide between updating this map and starting AudioCacheUpdater.
                intent.putExtra("net.mivorio.dev260045.app551366.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("net.mivorio.dev260045.app551366.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                    intent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT", autoPlayIntent);
                // The downloader is always sent false; the overwrite argument only decides whether
                // the existing-file shortcut above is skipped.
                intent.putExtra("net.mivorio.dev260045.app551366.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // text/html is the one type passed to the downloader as unacceptable.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("net.mivorio.dev260045.app551366.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // The uri is tracked as pending only once the downloader has been started, so the
                // count taken above is now released by that uri's end broadcast instead of here.
                addPendingDownload(uri);
                return true;
            }
		}
		releaseUnqueuedDownload();
		return false;
	}

	/**
	 * Undo the count and foreground state of an enqueue call that queued nothing
	 */
	private void releaseUnqueuedDownload() {
		// Lowers the count and, at zero, saves a changed map and leaves the foreground, removing
		// the notification. For example, with one download running the count is 1; a request for a
		// file already cached raises it to 2 and this brings it back to 1, so the foreground
		// notification stays. The clamp keeps extra decrements from driving the count below 0.
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Receiver of the file downloader broadcasts.
	 * It updates the cache entries and the download notification
	 * while downloads are in progress.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		/**
		 * currentFile is true when the broadcast names the current cache file; otherwise a
		 * broadcast is acted on only if its uri has an entry in the current map. Only one of the
		 * action branches below can match a given intent.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String fileName = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.AUDIO_CACHE_FILENAME");
			final boolean currentFile = fileName != null && fileName.equals(currentFileName);
			if ("net.mivorio.dev260045.app551366.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.FROM_URI");
                // DOWNLOADING also adds the uri to the pending set, so its end broadcast lowers
                // the count even if the set no longer held it; the count itself is not raised
                // here.
                if (fromUri != null && fromUri.length() > 0 && (currentFile || cache.contains(fromUri))) {
                    final String toPath = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("net.mivorio.dev260045.app551366.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("net.mivorio.dev260045.app551366.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
			}
			if ("net.mivorio.dev260045.app551366.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (currentFile || cache.contains(fromUri)) {
						final String toPath = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.TO_PATH");
						cache.setDownloaded(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", false);
						if (autoPlay) {
							final PendingIntent autoPlayIntent = intent.getParcelableExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT");
							if (autoPlayIntent != null) {
								try {
									// A cancelled pending intent throws CanceledException, which
									// is ignored so that the rest of the bookkeeping still runs.
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// nop
								}
							}
						}
						// This must be read before the uri is removed from the set below;
						// afterwards isPendingDownload would return false and the count would
						// never drop.
						boolean wasPending = currentFile || isPendingDownload(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toPath);
						if (wasPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// For a download made under another cache file, AudioCacheUpdater is started
					// with that file name, KEY and PATH, and its result arrives at
					// AudioCacheUpdaterReceiver. All of the downloader's extras are copied, so
					// AUTOPLAY and its pending intent travel on. This also runs when the uri was
					// in the current map and was already updated above.
					if (!currentFile) {
						String filePath = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.TO_PATH");
						if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
							filePath != null && !filePath.isEmpty()) {
							Intent updateIntent = new Intent("net.mivorio.dev260045.app551366.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUDIO_CACHE_FILENAME", fileName);
							updateIntent.putExtra("net.mivorio.dev260045.app551366.extra.KEY", fromUri);
							updateIntent.putExtra("net.mivorio.dev260045.app551366.extra.PATH", filePath);
							// ContextCompat uses startForegroundService on Android 8.0 and later,
							// where the started service then has to call startForeground shortly
							// after.
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			if ("net.mivorio.dev260045.app551366.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (currentFile || cache.contains(fromUri))) {
					// Both counts default to 0 when absent.
					final long progressBytes = intent.getLongExtra("net.mivorio.dev260045.app551366.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("net.mivorio.dev260045.app551366.extra.TOTAL_BYTES", 0);
					String fileString = "";
					final String path = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.TO_PATH");
					// Only the last path segment is shown: "/music/a/song.mp3" becomes "song.mp3",
					// "C:\a\b.mp3" (which has no '/') becomes "b.mp3", and a name without either
					// separator is shown whole. A missing path leaves the text empty.
					if (path != null) {
						fileString = path;
						int pos = fileString.lastIndexOf('/');
						if (pos < 0)
							pos = fileString.lastIndexOf('\\');
						if (pos >= 0)
							fileString = fileString.substring(pos + 1);
					}
					// Byte counts are cast to int for the progress bar, so values above
					// Integer.MAX_VALUE do not keep their size.
					Notification notification = getNotificationBuilder()
						.setContentText(fileString)
						.setProgress((int) totalBytes, (int) progressBytes, false)
						.build();
					// Posting under the foreground notification's id updates that notification
					// instead of adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("net.mivorio.dev260045.app551366.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (currentFile || cache.contains(fromUri))) {
					// The status changes for any matching entry, but the count drops only for a
					// tracked uri or for a download made under the current file.
					cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
					if (currentFile || isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						// At zero the map is saved if changed, and stopForeground(true) also
						// removes the download notification.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("net.mivorio.dev260045.app551366.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (currentFile || cache.contains(fromUri))) {
					// A non-empty message goes out in the FILE extra of the ERROR broadcast;
					// otherwise FILE is an empty string.
					cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
					String message = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0)
						broadcastError(message);
					else
						broadcastError();
					if (currentFile || isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Issue a download request without overwriting an existing file
	 * @param uri the uri to download into the cache
	 * @return true if download request was accepted, otherwise false
	 */
	public final boolean download(String uri) {
		// Requests the download without overwrite or autoplay and returns the result of
		// enqueueDownload.
		return enqueueDownload(uri, false, false, null);
	}

	/**
	 * Cancels download of the specified file if it is queued or downloading
	 * @param fromUri the uri whose download to cancel
	 */
	public final void cancelDownload(String fromUri) {
		// Only a QUEUED or DOWNLOADING entry gets a cancel request. The status itself changes
		// later, when the downloader's CANCELLED broadcast arrives.
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState state = cache.getStatus(fromUri);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent(
					"net.mivorio.dev260045.app551366.FileDownloader.action.CANCEL",
					null,
					getApplicationContext(),
					FileDownloader.class);
				intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", fromUri);
				intent.putExtra("net.mivorio.dev260045.app551366.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("net.mivorio.dev260045.app551366.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Delete the locally downloaded file.
	 * @param fromUri the file to delete
	 * @return true if the item was downloaded to the cache, otherwise false
	 */
	public final boolean deleteCached(final String fromUri) {
		// Returns false with no cache, an empty uri, caching disabled or an entry not marked
		// downloaded. An existing file is deleted in the background and true is returned before
		// that finishes, with the outcome reported by DELETED or ERROR. A missing file resets the
		// entry at once, and an empty stored path returns true and changes nothing.
		if (cache != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isEnabled()) {
            if (cache.isDownloaded(fromUri)) {
                final String localPath = cache.getPath(fromUri);
                if (localPath != null && localPath.length() > 0) {
                    final File audioFile = new File(localPath);
                    if (audioFile.exists()) {
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onFinished(boolean deleted) {
                                // On success the entry goes back to READY and not downloaded; on
                                // failure it is left as it was and an ERROR naming the path is
                                // sent.
                                if (deleted) {
                                    cache.setDownloaded(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, localPath);
                                } else {
                                    broadcastErrorMessage(fromUri,
                                        getString(
                                            R.string.unable_to_delete_file,
                                            localPath
                                        )
                                    );
                                }
                            }
                        }).execute(localPath);
                        return true;
                    } else {
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
		return false;
	}

	/**
	 * Returns cache entry for the requested uri
	 * @param uri may or may not be cached
	 * @return audio cache item if cache is active, otherwise an empty item
	 */
	public final CacheItem getCacheItem(String uri) {
		// After onDestroy the field is null, so an empty item comes back.
		if (cache != null)
			return cache.getItem(uri);
		return CacheItem.empty();
	}

	/**
	 * Determine if the current cache has an entry for the uri
	 */
	public final boolean isInCache(String uri) {
		if (cache != null)
			return cache.contains(uri);
		return false;
	}

	/**
	 * Determine if the uri is marked as downloaded in the current cache
	 */
	public final boolean isDownloaded(String uri) {
		if (cache != null)
			return cache.isDownloaded(uri);
		return false;
	}

	/**
	 * Returns the local path of the uri, or an empty string without a cache
	 */
	public final String getLocalPath(String uri) {
		// After onDestroy this returns an empty string, not null.
		if (cache != null)
			return cache.getPath(uri);
		return "";
	}

	/**
	 * Broadcast that file was downloaded
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {
		// Sent both for downloads this service tracked itself and for results from
		// AudioCacheUpdater.
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app551366.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", fromUri);
		intent.putExtra("net.mivorio.dev260045.app551366.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast that file was deleted
	 */
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app551366.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", fromUri);
		intent.putExtra("net.mivorio.dev260045.app551366.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast that cache file was loaded
	 */
	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app551366.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app551366.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast that file was cancelled
	 */
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app551366.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app551366.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast that there was an error
	 */
	final void broadcastError(String fileName) {
		// Puts the given text in the FILE extra; the no-argument form below sends an empty string.
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app551366.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app551366.extra.FILE", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		broadcastError("");
	}

	/**
	 * Broadcast that there was an error
	 */
	final void broadcastErrorMessage(String fileName, String errorMessage) {
		// Shares the ERROR action with broadcastError, so listeners tell the two apart only by
		// whether ERROR_MESSAGE is present.
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app551366.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("net.mivorio.dev260045.app551366.extra.FILE", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/*------------------------------------------* Audio Cache Methods *------------------------------------------*/
	/**
	 * Internal delete listener
	 */
	private AudioCacheMap.DefaultDeleteListener deleteListener = new AudioCacheMap.DefaultDeleteListener() {
		// Given to every map this class creates and moved onto maps taken from the registry, so a
		// map's deletions are reported here as DELETED, or as ERROR with the failed path.
		@Override
		public void onDeleted(String fromUri, String toPath, boolean success) {
			if (success) {
				broadcastDeleted(fromUri, toPath);
			} else {
				String message = getString(R.string.unable_to_delete_file, toPath);
				broadcastErrorMessage(fromUri, message);
			}
		}
	};

	/**
	 * The currently active cache; declared after the delete listener it is created with
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteListener);

	/**
	 * Register a cache in memory under its file name
	 * @param fileName the file name that uniquely identifies the cache
	 * @param cache the cache itself, or null to unregister it
	 */
	public static void registerCache(String fileName, AudioCacheMap cache) {
		// The registry is static, so it outlives any one service instance. A null map removes the
		// name, and an empty name is ignored. ConcurrentHashMap rejects null keys and values,
		// which these checks keep out.
		if (fileName != null && fileName.length() > 0) {
			if (caches == null)
				caches = new ConcurrentHashMap<>();
			if (caches != null) {
				if (cache != null) {
					caches.put(fileName, cache);
				} else {
					caches.remove(fileName);
				}
			}
		}
	}

	/**
	 * Grabs cache from registered caches
	 * @param fileName the cache to retrieve
	 * @return cache if exists, otherwise null
	 */
	public static AudioCacheMap getCache(String fileName) {
		// Returns null for an empty name, a registry not yet created or a name never registered.
		if (fileName != null && fileName.length() > 0) {
			if (caches != null)
				return caches.get(fileName);
		}
		return null;
	}

	/**
	 * Save the current cache if it changed since the last save
	 */
	private void saveIfChanged() {
		// Saves under currentFileName; when no current file is set, startSaver ignores the empty
		// name.
		if (isChangedSinceSave()) {
			startSaver(currentFileName, cache);
		}
	}

	/**
	 * Change the currently active cache
	 * @param fileName cache to enable
	 */
	public final void setCurrentFile(String fileName) {
		// The same name does nothing. With no current name yet, the switch merges, so items
		// gathered before any file was chosen carry into the chosen one. Otherwise the current map
		// is registered and saved under its old name, and the switch is made without merge. For
		// example, with current "a" and a call with "b", "a" is saved and then "b" becomes
		// current, using its registered map or a new one that is loaded from "b".
		if (fileName.length() > 0) {
			if (cache != null) {
				if (fileName.equals(currentFileName))
					return;
				if (currentFileName == null || currentFileName.length() <= 0) {
					switchCurrent(fileName, true);
					return;
				} else {
					AudioCacheService.registerCache(currentFileName, cache);
					// The outgoing map is saved whether or not it changed.
					saveFile(currentFileName);
				}
			}
			switchCurrent(fileName, false);
		}
	}

	/**
	 * Mark a cache file as not found so it is not loaded again for merging
	 * @param context context to use
	 * @param fileName file to mark
	 */
	private static void markNotFound(Context context, String fileName) {
		// The flag is kept in private shared preferences named after this class, under "notfound_"
		// followed by the file name; apply writes it in the background.
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(
				AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE
			);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Asynchronously load the requested cache file to merge it into the current one
	 * and delete it, unless it was marked as not found or is the current file.
	 * @param fileName cache to load
	 */
	public final void loadIfNotMissing(String fileName) {
		// Skips a name flagged by markNotFound and the current file. Otherwise the loader runs in
		// merge-and-delete mode, whose LOADED result folds the current map into the loaded one.
		// loadingFileName is not touched, so this load neither blocks nor is blocked by
		// startLoader.
		if (fileName.length() > 0) {
			boolean alreadyMarked = false;
			if (fileName != null && fileName.length() > 0) {
				SharedPreferences prefs = getSharedPreferences(
					AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE
				);
				if (prefs != null) {
					alreadyMarked = prefs.getBoolean("notfound_" + fileName, false);
				}
			}
			if (!alreadyMarked && !fileName.equals(currentFileName)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("net.mivorio.dev260045.app551366.extra.FILENAME", fileName);
				loadIntent.putExtra("net.mivorio.dev260045.app551366.extra.MERGE_AND_DELETE", true);
				startService(loadIntent);
			}
		}
	}

	/**
	 * Set a flag for an individual item in the cache
	 * @param uri file to mark
	 * @param flag state to set
	 */
	public final void setFlag(String uri, boolean flag) {
		if (cache != null)
			cache.setDownloaded(uri, flag);
	}

	/**
	 * Set a status for an individual item in the cache
	 * @param uri file to mark
	 * @param state state to set
	 */
	public final void setStatus(String uri, CacheItem.CacheState state) {
		if (cache != null)
			cache.setStatus(uri, state);
	}

	/**
	 * Forward a size value for the given key to the current cache
	 * @param uri the key the value applies to
	 * @param maxSize the value to set
	 */
	public final void setCacheSize(String uri, int maxSize) {
		// Passes the value straight to the current map; nothing happens without one.
		if (cache != null)
			cache.setCacheSize(uri, maxSize);
	}

	/**
	 * Start loading the requested cache file in the background
	 * @param fileName the ID/filename of the cache to load
	 */
	final void startLoader(String fileName) {
		// A name already loading is skipped. loadingFileName is set before the loader starts, so a
		// repeat request in the meantime is dropped, and a pendingFileName equal to this name is
		// cleared because it is now being loaded.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("net.mivorio.dev260045.app551366.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(loadIntent);
			if (fileName.equals(pendingFileName))
				pendingFileName = "";
		}
	}

	/**
	 * Change the current cache. If the cache is not registered yet,
	 * a new one is registered and the file is loaded.
	 * @param fileName the new cache file
	 * @param merge true to merge the previous cache into the new current one
	 */
	private void switchCurrent(String fileName, boolean merge) {
		// If fileName has no registered map, a new one is created, registered at once and
		// filled by the loader. The LOADED handler later calls back in here with merge set. If a
		// map is registered, the listeners move to it, and with merge the previous map is folded
		// in. A map is never merged into itself. With merge, a new map starts with the previous
		// map's items.
		AudioCacheMap newCache = getCache(fileName);
		if (newCache == null) {
			AudioCacheMap previous = cache;
			cache = new AudioCacheMap(deleteListener);
			cache.cacheListener = cacheListener;
			if (merge && previous != null)
				cache.merge(previous);
			registerCache(fileName, cache);
			startLoader(fileName);
		} else {
			newCache.deleteListener = deleteListener;
			newCache.cacheListener = cacheListener;
			if (merge && cache != null && newCache != cache)
				newCache.merge(cache);
			cache = newCache;
		}
		// currentFileName changes only after the map is in place. The LOADED handler matches
		// results against it, which is what lets the load started above be taken up.
		currentFileName = fileName;
	}

	/**
	 * Internal listener for cache status changes; broadcasts them
	 * and forwards them to the status listener
	 */
	private ArtworkLoader.CacheListener cacheListener = new ArtworkLoader.CacheListener() {
		@Override
		public void onStatusChanged(String uri, CacheItem.CacheState state) {
			// Every status change stamps lastChangeTime, which makes isChangedSinceSave true until
			// the next SAVED. It then broadcasts STATUS_CHANGE with the state's enum name and
			// passes the change on to statusListener if one is set.
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("net.mivorio.dev260045.app551366.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("net.mivorio.dev260045.app551366.extra.STATUS", state.name());
			intent.putExtra("net.mivorio.dev260045.app551366.extra.FILE", uri);
			broadcastManager.sendBroadcast(intent);
			if (statusListener != null)
				statusListener.onStatusChanged(uri, state);
		}
	};

	/**
	 * Optional listener that cache status changes are forwarded to
	 */
	private CacheListener statusListener;

	/**
	 * Receiver of cache save results
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Results count only for the name in savingFileName, so results of other saves are
			// ignored. Each outcome empties savingFileName and starts a load that waited for the
			// save.
			final String action = intent.getAction();
			if ("net.mivorio.dev260045.app551366.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// lastSaveTime is stamped when this broadcast arrives, so a change stamped
					// while the save ran counts as saved. For example, a change at 1000 followed
					// by SAVED at 1500 leaves the map unchanged, and a change at 1600 makes it
					// changed again.
					lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("net.mivorio.dev260045.app551366.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("net.mivorio.dev260045.app551366.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(savedIntent);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("net.mivorio.dev260045.app551366.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("net.mivorio.dev260045.app551366.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Register the cache under the file name and start saving it
	 */
	private void startSaver(String fileName, AudioCacheMap map) {
		// A second request for the name already saving is dropped, not queued. The map goes into
		// the static registry under that name before AudioCacheSaver starts, and only the name
		// travels in the intent.
		if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			registerCache(fileName, map);
			saveIntent.putExtra("net.mivorio.dev260045.app551366.extra.FILENAME", fileName);
			savingFileName = fileName;
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}

	/**
	 * Save the current cache under the given file name
	 */
	private void saveFile(String fileName) {
		startSaver(fileName, cache);
	}

	/**
	 * Determine if cache has been changed since last save
	 * @return true if it has since last save, otherwise false
	 */
	private boolean isChangedSinceSave() {
		// Both times start at 0, so a new instance reports no change until the first status change
		// or load.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Determine if item download is pending
	 * @param uri the item to look for in pending download cache
	 * @return true if item is pending download, otherwise false
	 */
	final boolean isPendingDownload(String uri) {
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}

	/**
	 * Add item to pending download cache
	 * @param uri item to add to pending downloads
	 */
	private void addPendingDownload(String uri) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(uri);
	}

	/**
	 * Get the notification builder, creating it on first use.
	 *
	 * @return notification builder
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		// Built with the application context on the audio cache channel. It is ongoing, so it
		// cannot be swiped away, and alerts only once, so progress updates stay silent.
		if (notificationBuilder == null) {
			notificationBuilder =
				new NotificationCompat.Builder(
					getApplicationContext(),
					NOTIFICATION_CHANNEL_AUDIO_CACHE
				)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Receiver of full cache entries loaded from disk and ready to use
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED has two modes. In merge-and-delete mode for a file other than the current
			// one, the map registered under its name becomes current after the old current map is
			// merged into it, and it is registered under currentFileName; the file is then
			// deleted, flagged not found and dropped from the registry. Without a registered map
			// nothing happens and no LOADED is sent. In normal mode only the current file is
			// handled.
			final String action = intent.getAction();
            if ("net.mivorio.dev260045.app551366.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev260045.app551366.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean completed = false;
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap loadCache = AudioCacheService.getCache(fileName);
                            if (loadCache != null) {
                                if (loadCache != null) {
                                    loadCache.deleteListener = AudioCacheService.this.deleteListener;
                                    loadCache.cacheListener = AudioCacheService.this.cacheListener;
                                    if (loadCache != cache && cache != null) {
                                        loadCache.merge(cache);
                                    }
                                    cache = loadCache;
									// The merged map takes over the current name, so later saves
									// of currentFileName write the combined entries.
									registerCache(currentFileName, cache);
                                }
                                // The cache file lives in the app's private files directory under
                                // its own name; the result of the deletion is not used.
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onFinished(boolean deleted) {
                                            // the result of removing the merged cache file is not used
                                        }
                                    }).execute(path);
                                }
                                // Flagged so that loadIfNotMissing does not ask for this file
                                // again now that it is deleted.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && caches != null) {
                                    caches.remove(fileName);
                                }
                                completed = true;
                            }
                        }
                        if (completed) {
                            // Stamping a change makes the next saveIfChanged write the merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // switchCurrent with merge takes the map now registered under this name,
                        // attaches the listeners and merges the previous map into it unless they
                        // are the same object. A LOADED result for a name that is no longer
                        // current is ignored and leaves loadingFileName set.
                        switchCurrent(fileName, true);
                        if (fileName.equals(pendingFileName))
                            pendingFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
			} else if ("net.mivorio.dev260045.app551366.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.FILENAME");
                // Only the load this service is waiting for is reported.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
			}  else if ("net.mivorio.dev260045.app551366.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String fileName = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev260045.app551366.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only flagged, so it is not requested again, and
                // no broadcast is sent.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                	broadcastError();
					loadingFileName = "";
                }
			} else if ("net.mivorio.dev260045.app551366.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev260045.app551366.extra.MERGE_AND_DELETE", false);
				// Merge-mode errors are silent, and loadingFileName is left alone because merge
				// loads never set it.
				if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Receives the results of AudioCacheUpdater, which this service starts for downloads made
	 * under another cache file. SAVED fires autoplay and broadcasts DOWNLOADED. For a tracked uri,
	 * SAVED, CANCELLED and ERROR also remove it from the pending set and lower the count, as the
	 * downloader's end broadcasts do.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("net.mivorio.dev260045.app551366.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.KEY");
				if (key != null && key.length() > 0) {
					String filePath = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.PATH");
					boolean autoPlay = intent.getBooleanExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", false);
					if (autoPlay) {
						PendingIntent autoPlayIntent = intent.getParcelableExtra(
							"net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT"
						);
						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// nop
							}
						}
					}
					// DOWNLOADED is broadcast in both branches; only a tracked uri also changes
					// the count.
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(key, filePath);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, filePath);
					}
				}
			} else if ("net.mivorio.dev260045.app551366.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.KEY");
                if (key != null && key.length() > 0) {
                    // CANCELLED and ERROR send no broadcast of their own; they only release a
                    // tracked uri.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
			} else if ("net.mivorio.dev260045.app551366.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
			}
		}
	}

	/*------------------------------------------* Other names the activities call *------------------------------------------*/

	public final boolean isLoaded(String uri) { return isInCache(uri); }
	/**
	 * These aliases forward unchanged to the methods above, so a change there reaches all of them.
	 */
	public final boolean contains(String uri) { return isInCache(uri); }
	public final boolean hasItem(String uri) { return isInCache(uri); }
	public final boolean hasCacheItem(String uri) { return isInCache(uri); }
	public final boolean isCached(String uri) { return isInCache(uri); }
	public final boolean hasEntry(String uri) { return isInCache(uri); }
	public final CacheItem getItem(String uri) { return getCacheItem(uri); }
	public final CacheItem getEntry(String uri) { return getCacheItem(uri); }
	/**
	 * All three set the downloaded flag through setFlag, whatever the alias name says.
	 */
	public final void setCached(String uri, boolean flag) { setFlag(uri, flag); }
	public final void setDownloaded(String uri, boolean flag) { setFlag(uri, flag); }
	public final void setInPublicDirectory(String uri, boolean flag) { setFlag(uri, flag); }
	public final void setState(String uri, CacheItem.CacheState state) { setStatus(uri, state); }
	public final boolean queueDownload(String uri) { return download(uri); }
	public final boolean addToQueue(String uri) { return download(uri); }
	public final boolean startDownload(String uri) { return download(uri); }
	public final boolean startDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) { return enqueueDownload(uri, overwrite, autoPlay, autoPlayIntent); }
	public final boolean delete(String uri) { return deleteCached(uri); }
	/**
	 * Every alias in this group passes its int to setCacheSize, whatever the name says.
	 */
	public final void setPosition(String uri, int maxSize) { setCacheSize(uri, maxSize); }
	public final void setProgress(String uri, int maxSize) { setCacheSize(uri, maxSize); }
	public final void setPlaybackPosition(String uri, int maxSize) { setCacheSize(uri, maxSize); }
	public final void addToCache(String uri, int maxSize) { setCacheSize(uri, maxSize); }
	public final void removeFile(String uri, int maxSize) { setCacheSize(uri, maxSize); }
	public final void uncache(String uri, int maxSize) { setCacheSize(uri, maxSize); }
	public final void clearCacheStatus(String uri, int maxSize) { setCacheSize(uri, maxSize); }
	public final void reset(String uri, int maxSize) { setCacheSize(uri, maxSize); }
	public final void updateEntry(String uri, int maxSize) { setCacheSize(uri, maxSize); }
	public final void removeEntry(String uri, int maxSize) { setCacheSize(uri, maxSize); }
	public final String getFilePath(String uri) { return getLocalPath(uri); }
	public final String getCachePath(String uri) { return getLocalPath(uri); }
	public final String getCacheFilePath(String uri) { return getLocalPath(uri); }
	public final String getCachedFilePath(String uri) { return getLocalPath(uri); }
	/**
	 * These two switch the current file through setCurrentFile.
	 */
	public final void setSharedCacheFile(String fileName) { setCurrentFile(fileName); }
	public final void setCacheFileName(String fileName) { setCurrentFile(fileName); }
	/**
	 * These two go to loadIfNotMissing instead, a merge-and-delete load that leaves
	 * currentFileName as it is.
	 */
	public final void setCacheFile(String fileName) { loadIfNotMissing(fileName); }
	public final void setPlaylistCacheFileName(String fileName) { loadIfNotMissing(fileName); }
}
