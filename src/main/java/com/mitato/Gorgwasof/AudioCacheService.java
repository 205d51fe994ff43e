/*
 * Keeps an in-memory audio cache map keyed by URL and hands long work to other services: a
 * downloader fetches files, a saver writes the map to a file, and a loader reads it back. It
 * relays their broadcasts as its own. State changes go to the current map, whose status listener
 * broadcasts STATUS_CHANGE and then forwards the change to one optional outside listener.
 * Switching to a different cache file first saves the loaded one; the requested name waits in
 * pendingFileName until the saver reports saved, cancelled or error. Receivers are registered in
 * onCreate and unregistered in onDestroy, which also saves the loaded cache and drops the map, so
 * getters then return empty defaults.
 */
package com.mitato.Gorgwasof;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each AudioCacheStore method delegates to the current cache and falls back to an empty default
 * when cache is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheStore
{
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * loadedFileName names the file the current map came from and is set only when the loader
	 * reports LOADED. pendingFileName holds a file waiting for a save to finish. Both start empty,
	 * so the first queueCacheFile loads directly.
	 */
	private String loadedFileName = "", pendingFileName = "";
	/**
	 * savingFileName and loadingFileName identify the job in flight. Saver and loader replies are
	 * matched against them, so replies about any other name are ignored.
	 */
	private boolean saving, loading;
	private String savingFileName, loadingFileName;
	/**
	 * The whole map is replaced when a load completes, so anything holding the old map sees no
	 * later changes.
	 */
	private AudioCacheStore cache = new AudioCacheMap();
	private final Handler handler = new Handler();

	/**
	 * This is a single outside listener. Both map listeners call it after sending the
	 * STATUS_CHANGE broadcast.
	 */
	private CacheStatusListener statusListener;

	/**
	 * From API 33 a runtime receiver must state whether it is exported; RECEIVER_NOT_EXPORTED
	 * limits it to broadcasts from this app. Older releases take the two-argument form.
	 */
	private void registerLocalReceiver(final BroadcastReceiver receiver, final IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}

	/**
	 * Skips a null or empty name, a null map, and a name already being saved. The map travels as a
	 * parcelable extra cast to AudioCacheMap, so cache must be that class. A save to another name
	 * replaces savingFileName, after which replies about the first name no longer match.
	 */
	private void saveCache(final String fileName)
	{
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			saverIntent.putExtra("com.mitato.Gorgwasof.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			saverIntent.putExtra("com.mitato.Gorgwasof.extra.FILENAME", fileName);
			saving = true; savingFileName = fileName;
			startService(saverIntent);
		}
	}

	@Override
	public final CacheItem getItem(final String url)
	{
		// With no map, returns CacheItem.empty() rather than null.
		return (cache != null) ? cache.getItem(url) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory()
	{
		return (cache != null) ? cache.getCacheDirectory() : "";
	}

	@Override
	public final void setStatusListener(final CacheStatusListener listener)
	{
		statusListener = listener;
	}

	@Override
	public final void setProgress(final String url, final int progress) {
		if (cache != null)
			cache.setProgress(url, progress);
	}

	@Override
	public final void setProgressWithStatus(final String url, final int progress, final CacheItem.CacheState status) {
		if (cache != null)
			cache.setProgressWithStatus(url, progress, status);
	}

	@Override
	public final void setStatus(final String url, final CacheItem.CacheState status) {
		if (cache != null)
			cache.setStatus(url, status);
	}

	@Override
	public final void setFilePath(final String url, final String filePath) {
		if (cache != null)
			cache.setFilePath(url, filePath);
	}

	@Override
	public final void setFlag(final String url, final boolean cached) {
		if (cache != null)
			cache.setFlag(url, cached);
	}

	/**
	 * Returns true when a download was started or the file was already cached. Returns false for a
	 * null map, a null or empty url, or unwritable storage. Example: the url is flagged cached,
	 * its file exists and overwrite is false, so the status becomes READY, ALREADY_IN_CACHE is
	 * broadcast and the result is true.
	 */
	public final boolean startDownload(final String url, final boolean overwrite, final boolean autoplay)
	{
		boolean downloading = true;
		if (cache != null) {
			if (url != null && url.length() > 0) {
				// Downloads when overwrite is requested, when the item is not flagged cached, or
				// when it is flagged but its file is gone from disk.
				if (overwrite || !cache.isCached(url) || !new File(cache.getFilePath(url)).exists()) {
					if (CacheSettings.isStorageWritable()) {
						// QUEUED is set before the downloader starts, so cancelDownload can
						// already cancel the item before the downloader reports DOWNLOADING.
						cache.setStatus(url, CacheItem.CacheState.QUEUED);
						File cacheDirectory = new File(cache.getCacheDirectory());
						cacheDirectory.mkdirs();

						// A fresh path is created and stored on every download. TO_PATH then reads
						// it back from the map.
						String cachePath = cache.createFilePath(url);
						cache.setFilePath(url, cachePath);

						Intent downloaderIntent = new Intent(this, FileDownloader.class);
						downloaderIntent.putExtra("com.mitato.Gorgwasof.extra.FROM_URI", url);
						downloaderIntent.putExtra("com.mitato.Gorgwasof.extra.TO_PATH", cache.getFilePath(url));
						downloaderIntent.putExtra("com.mitato.Gorgwasof.extra.ACCEPT_HEADER", "audio/*");
						downloaderIntent.putExtra("com.mitato.Gorgwasof.extra.AUTOPLAY", autoplay);
						// The overwrite argument only decides whether to download here; the
						// downloader always receives false.
						downloaderIntent.putExtra("com.mitato.Gorgwasof.extra.OVERWRITE", false);
						ArrayList<String> excludedContentTypes = new ArrayList<>();
						excludedContentTypes.add("text/html");
						downloaderIntent.putStringArrayListExtra("com.mitato.Gorgwasof.extra.UNACCEPTABLE_MIME_TYPES", excludedContentTypes);

						startService(downloaderIntent);
					} else
						downloading = false;
				} else {
					// No download happens here. AUTOPLAY rides on the broadcast so a receiver can
					// play the existing TO_PATH file at once.
					cache.setStatus(url, CacheItem.CacheState.READY);
					Intent cachedFileIntent = new Intent();
					cachedFileIntent.setAction("com.mitato.Gorgwasof.AudioCache.broadcast.ALREADY_IN_CACHE");
					cachedFileIntent.addCategory(Intent.CATEGORY_DEFAULT);
					cachedFileIntent.putExtra("com.mitato.Gorgwasof.extra.FROM_URI", url);
					cachedFileIntent.putExtra("com.mitato.Gorgwasof.extra.TO_PATH", cache.getFilePath(url));
					cachedFileIntent.putExtra("com.mitato.Gorgwasof.extra.AUTOPLAY", autoplay);
					sendBroadcast(cachedFileIntent);
				}
			} else
				downloading = false;
		} else
			downloading = false;

		return downloading;
	}

	/**
	 * This generic error carries an empty FILE and no message. It is sent on saver or loader
	 * errors, and on downloader errors that carry no message.
	 */
	final void broadcastError()
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mitato.Gorgwasof.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mitato.Gorgwasof.extra.FILE", "");
		sendBroadcast(errorIntent);
	}
	final void broadcastStatusChange(final String url, final CacheItem.CacheState status)
	{
		Intent i = new Intent();
		i.setAction("com.mitato.Gorgwasof.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as the enum constant's name, not its ordinal.
		i.putExtra("com.mitato.Gorgwasof.extra.STATUS", status.name());
		i.putExtra("com.mitato.Gorgwasof.extra.FILE", url);
		sendBroadcast(i);
	}

	@Override
	public final boolean hasItem(final String url)
	{
		return (cache != null) ? cache.hasItem(url) : false;
	}
	@Override
	public final boolean isCached(final String url)
	{
		return (cache != null) ? cache.isCached(url) : false;
	}
	@Override
	public final CacheItem.CacheState getStatus(final String url)
	{
		return (cache != null) ? cache.getStatus(url) : CacheItem.CacheState.NONE;
	}
	@Override
	public final String getFilePath(final String url)
	{
		return (cache != null) ? cache.getFilePath(url) : "";
	}
	@Override
	public final String getUrl(final String filePath)
	{
		return (cache != null) ? cache.getUrl(filePath) : "";
	}
	@Override
	public final String createFilePath(final String url)
	{
		return (cache != null) ? cache.createFilePath(url) : "";
	}

	/**
	 * Uses the same guards as saveCache but does not wait for a running save; queueCacheFile
	 * sequences the two. Starting the pending file here also clears it.
	 */
	final void loadCache(final String fileName)
	{
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.mitato.Gorgwasof.extra.FILENAME", fileName);
			loading = true;
			loadingFileName = fileName;
			startService(loaderIntent);
			if (fileName.equals(pendingFileName))
				pendingFileName = "";
		}
	}

	/**
	 * Loads at once when no cache file is loaded yet. For the already loaded name it only clears
	 * any pending request. Example: "a.dat" is loaded and "b.dat" is queued, so pending becomes
	 * "b.dat" and "a.dat" is saved; when the saver replies for "a.dat", loadCache("b.dat") runs.
	 */
	public final void queueCacheFile(final String fileName)
	{
		if (fileName.length() > 0) {
			if (loadedFileName == null || loadedFileName.length() == 0) {
				loadCache(fileName);
			} else if (!fileName.equals(loadedFileName)) {
				// save the current cache first; the pending file is loaded once saving ends
				pendingFileName = fileName;
				saveCache(loadedFileName);
			} else {
				pendingFileName = "";
			}
		}
	}

	/**
	 * Only a QUEUED or DOWNLOADING item gets a cancel request. Its status changes later, when the
	 * downloader broadcasts CANCELLED.
	 */
	public final void cancelDownload(final String url)
	{
		if (cache != null && url != null && url.length() > 0) {
			CacheItem.CacheState status = cache.getStatus(url);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.mitato.Gorgwasof.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.mitato.Gorgwasof.extra.FROM_URI", url);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Returns true whenever the item is flagged cached, before the asynchronous delete finishes
	 * and even when its path is empty and nothing is done. The delete's outcome arrives as a
	 * DELETED or ERROR broadcast.
	 */
	public final boolean deleteCachedFile(final String url)
	{
		if (cache != null && url != null && url.length() > 0 && CacheSettings.isStorageWritable()) {
			if (cache.isCached(url)) {
				String filePath = cache.getFilePath(url);
				if (filePath != null && filePath.length() > 0) {
					File file = new File(filePath);
					if (file.exists()) {
						// The callback runs after the delete task ends and updates the map and
						// broadcasts based on its success flag.
						new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
							@Override
							public void onDeleted(boolean success)
							{
								if (success) {
									// With the flag cleared and the status READY, the next
									// startDownload for this url downloads again.
									cache.setFlag(url, false);
									cache.setStatus(url, CacheItem.CacheState.READY);
									Intent deletedIntent = new Intent();
									deletedIntent.setAction("com.mitato.Gorgwasof.AudioCache.broadcast.DELETED");
									deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
									deletedIntent.putExtra("com.mitato.Gorgwasof.extra.FROM_URI", url);
									deletedIntent.putExtra("com.mitato.Gorgwasof.extra.TO_PATH", filePath);
									sendBroadcast(deletedIntent);
								} else {
									// The error message includes the path that could not be
									// deleted, and FILE carries the url.
									String errorMessage = getString(R.string.unable_to_delete_file, filePath);
									Intent errorIntent = new Intent();
									errorIntent.setAction("com.mitato.Gorgwasof.AudioCache.broadcast.ERROR");
									errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
									errorIntent.putExtra("com.mitato.Gorgwasof.extra.ERROR_MESSAGE", errorMessage);
									errorIntent.putExtra("com.mitato.Gorgwasof.extra.FILE", url);
									sendBroadcast(errorIntent);
								}
							}
						}).execute(filePath);
					} else {
						// The file is already gone, so the item is marked uncached at once with no
						// DELETED broadcast.
						cache.setFlag(url, false);
						cache.setStatus(url, CacheItem.CacheState.READY); // the file is already gone
					}
				}
				return true;
			} else
				return false;
		}
		return false;
	}

	/**
	 * The saver and loader receivers both use this, passing the file name whose job was cancelled.
	 */
	final void broadcastCancelled(final String fileName)
	{
		Intent i = new Intent();
		i.setAction("com.mitato.Gorgwasof.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mitato.Gorgwasof.extra.FILENAME", fileName);
		sendBroadcast(i);
	}

	@Override
	public IBinder onBind(final Intent intent)
	{
		// Bound clients get this service as an AudioCacheStore, so their calls go through the
		// delegating, null-guarded methods.
		return new ServiceBinder<AudioCacheStore>(this);
	}

	@Override
	public void onCreate()
	{
		// A null map or the shared EMPTY instance is replaced with a fresh map before the listener
		// is attached.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();

		// A listener must be attached to every map that becomes cache; the loader receiver repeats
		// this for each loaded map.
		cache.setStatusListener(new CacheStatusListener() {
			@Override
			public final void onStatusChanged(final String url, final CacheItem.CacheState status)
			{
				broadcastStatusChange(url, status);
				if (statusListener != null)
					statusListener.onStatusChanged(url, status);
			}
		});

		// The null checks keep each receiver from being registered twice.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mitato.Gorgwasof.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mitato.Gorgwasof.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mitato.Gorgwasof.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mitato.Gorgwasof.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerLocalReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mitato.Gorgwasof.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mitato.Gorgwasof.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mitato.Gorgwasof.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerLocalReceiver(saverReceiver, filter);
				// The save state is reset only when the receiver is newly registered.
				saving = false;
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mitato.Gorgwasof.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mitato.Gorgwasof.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mitato.Gorgwasof.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerLocalReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so replies from the saver started below are not
		// received by this instance.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}

		// savingFileName was just cleared, so the name guard cannot block this final save. Nothing
		// is saved if no file was ever loaded.
		saveCache(loadedFileName);
		if (cache != null) {
			cache.setStatusListener(null);
		}
		cache = null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// START and unrecognised actions do nothing beyond starting the service. SET_ITEM is
		// accepted and ignored.
		final String action = intent.getAction();
		if (!action.equals("com.mitato.Gorgwasof.AudioCache.action.START")) {
			if (action.equals("com.mitato.Gorgwasof.AudioCache.action.SAVE_CACHE")) {
				final String fileName = intent.getStringExtra("com.mitato.Gorgwasof.extra.FILENAME");
				// A missing or empty FILENAME falls back to "com.mitato.Gorgwasof_cache.dat", both
				// here and for LOAD_CACHE.
				saveCache(fileName == null || fileName.length() == 0 ? "com.mitato.Gorgwasof_cache.dat" : fileName);
			} else if (action.equals("com.mitato.Gorgwasof.AudioCache.action.LOAD_CACHE")) {
				final String fileName = intent.getStringExtra("com.mitato.Gorgwasof.extra.FILENAME");
				loadCache(fileName == null || fileName.length() == 0 ? "com.mitato.Gorgwasof_cache.dat" : fileName);
			} else if (action.equals("com.mitato.Gorgwasof.AudioCache.action.SET_ITEM")) {
				// no action
			} else if (action.equals("com.mitato.Gorgwasof.AudioCache.action.DOWNLOAD")) {
				startDownload(intent.getStringExtra("com.mitato.Gorgwasof.extra.FROM_URI"),
							intent.getBooleanExtra("com.mitato.Gorgwasof.extra.OVERWRITE", false),
							intent.getBooleanExtra("com.mitato.Gorgwasof.extra.AUTOPLAY", false));
			} else if (action.equals("com.mitato.Gorgwasof.AudioCache.action.DELETE")) {
				deleteCachedFile(intent.getStringExtra("com.mitato.Gorgwasof.extra.FROM_URI"));
			}
		}
		// START_NOT_STICKY keeps the system from recreating the service after it is killed, until
		// it is started again.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(final Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	/**
	 * Turns downloader broadcasts into map status changes and AudioCache broadcasts. A url absent
	 * from the current map, for example after another cache file was loaded, changes nothing.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("com.mitato.Gorgwasof.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.mitato.Gorgwasof.extra.FROM_URI");

				if (url != null && url.length() > 0 && cache.hasItem(url)) {
					String filePath = intent.getStringExtra("com.mitato.Gorgwasof.extra.TO_PATH");
					cache.setStatus(url, CacheItem.CacheState.DOWNLOADING);

					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.mitato.Gorgwasof.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.mitato.Gorgwasof.extra.FROM_URI", url);
					downloadingIntent.putExtra("com.mitato.Gorgwasof.extra.TO_PATH", filePath);
					sendBroadcast(downloadingIntent);
				}
			}

			if ("com.mitato.Gorgwasof.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = intent.getStringExtra("com.mitato.Gorgwasof.extra.FROM_URI");

				if (url != null && url.length() > 0 && cache.hasItem(url)) {
					String filePath = intent.getStringExtra("com.mitato.Gorgwasof.extra.TO_PATH");
					// The cached flag is set before the status, so a listener reacting to
					// DOWNLOADED already sees the item as cached.
					cache.setFlag(url, true);
					cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.mitato.Gorgwasof.extra.AUTOPLAY", false);

					Intent downloadedIntent = new Intent();
					downloadedIntent.setAction("com.mitato.Gorgwasof.AudioCache.broadcast.DOWNLOADED");
					downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadedIntent.putExtra("com.mitato.Gorgwasof.extra.FROM_URI", url);
					downloadedIntent.putExtra("com.mitato.Gorgwasof.extra.TO_PATH", filePath);
					downloadedIntent.putExtra("com.mitato.Gorgwasof.extra.AUTOPLAY", autoplay);
					sendBroadcast(downloadedIntent);
				}
			} else if ("com.mitato.Gorgwasof.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.mitato.Gorgwasof.extra.FROM_URI");

				if (url != null && url.length() > 0 && cache.hasItem(url))
					cache.setStatus(url, CacheItem.CacheState.CANCELLED);
			} else if ("com.mitato.Gorgwasof.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mitato.Gorgwasof.extra.FROM_URI");

				if (url != null && url.length() > 0 && cache.hasItem(url)) {
					cache.setStatus(url, CacheItem.CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.mitato.Gorgwasof.extra.ERROR_MESSAGE");
					// A downloader message is forwarded with the url. Without one, only the
					// generic error is sent.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent ei = new Intent();
						ei.setAction("com.mitato.Gorgwasof.AudioCache.broadcast.ERROR");
						ei.addCategory(Intent.CATEGORY_DEFAULT);
						ei.putExtra("com.mitato.Gorgwasof.extra.ERROR_MESSAGE", errorMessage);
						ei.putExtra("com.mitato.Gorgwasof.extra.FILE", url);
						sendBroadcast(ei);
					} else
						broadcastError();
				}
			}
		}
	}

	/**
	 * Every outcome for the current save ends it, and then starts loading any pending file. So a
	 * cancelled or failed save still switches to the requested cache.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();

			if ("com.mitato.Gorgwasof.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mitato.Gorgwasof.extra.FILENAME");

				if (filename != null && filename.equals(savingFileName)) {
					Intent si = new Intent();
					si.setAction("com.mitato.Gorgwasof.AudioCache.broadcast.SAVED");
					si.addCategory(Intent.CATEGORY_DEFAULT);
					si.putExtra("com.mitato.Gorgwasof.extra.FILENAME", filename);
					sendBroadcast(si);
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.mitato.Gorgwasof.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mitato.Gorgwasof.extra.FILENAME");

				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.mitato.Gorgwasof.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mitato.Gorgwasof.extra.FILENAME");

				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					saving = false;
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * LOADED replaces the whole map. Cancelled or failed loads leave loadedFileName and the
	 * current map unchanged.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();

			if ("com.mitato.Gorgwasof.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mitato.Gorgwasof.extra.FILENAME");

				if (filename != null && filename.equals(loadingFileName)) {
					// Recording the name means a later queueCacheFile for a different file saves
					// the map back to this one.
					loadedFileName = filename;
					// The loaded map arrives as a parcelable extra, and its items replace
					// everything the previous map held.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.mitato.Gorgwasof.extra.AUDIO_CACHE");
					if (filename.equals(pendingFileName)) {
						pendingFileName = "";
					}

					// Without this listener, status changes on the loaded map would send no
					// broadcasts and not reach statusListener.
					cache.setStatusListener(new CacheStatusListener() {
						@Override
						public final void onStatusChanged(final String url, final CacheItem.CacheState status)
						{
							broadcastStatusChange(url, status);
							if (statusListener != null)
								statusListener.onStatusChanged(url, status);
						}
					});

					Intent broadcastLoaded = new Intent();
					broadcastLoaded.setAction("com.mitato.Gorgwasof.AudioCache.broadcast.LOADED");
					broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastLoaded.putExtra("com.mitato.Gorgwasof.extra.FILENAME", filename);
					sendBroadcast(broadcastLoaded);
					// The loading state is cleared only after LOADED is broadcast.
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.mitato.Gorgwasof.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mitato.Gorgwasof.extra.FILENAME");

				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFileName = "";
				}
			} else if ("com.mitato.Gorgwasof.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mitato.Gorgwasof.extra.FILENAME");

				if (filename != null && filename.equals(loadingFileName)) {
					// The load failed, so the generic error is sent with no file name, and the
					// loading state is cleared.
					broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}
}
