/*
 * An IntentService that loads, expands and saves one playlist off the main thread and reports each
 * outcome through broadcasts. Requests are handled one at a time by onHandleIntent. A cancel
 * request arrives through onStartCommand on the main thread, sets volatile flags and stops
 * whatever loader or builder is current. The result is kept in a static field so other components
 * can read it with getPlaylist. Each status change is also written to shared preferences, so the
 * static isLoading, isSaving and isExpanding checks work without a service instance.
 */
package com.mitato.Gorgwasof;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mitato.Gorgwasof.Playlist.PlaylistBuilder;
import com.mitato.Gorgwasof.Playlist.PlaylistLoader;
import com.mitato.Gorgwasof.Playlist.PlaylistLoader.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service.
 */
public class Audio131022_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by callers of the static accessors; expand and save both read
	 * it, and it is replaced only after a load or expand succeeds.
	 */
	private static Playlist playlist;
	/**
	 * Last value passed to updateStatus; volatile because onDestroy reads it on the main thread
	 * while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever loader is current, whether from a load or a save, so cancellation in
	 * onStartCommand and onDestroy reaches the running operation.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set only by a cancel request and never cleared, so every later load or expand handled by
	 * this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio131022_PlaylistManager() {
		super("Audio131022_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return playlist;
	}

	static void setPlaylist(final Playlist value) {
		playlist = value;
	}

	/**
	 * Returns UNKNOWN when the key is absent; the stored string is always written by updateStatus
	 * as an enum name, so valueOf can parse it.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mitato.Gorgwasof.Audio131022.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * EXPANDING counts as both loading and saving, because an expand may end with a save.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default age limit is 24*60*60*1000 = 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 1 day

				// A missing or empty filename fails at once without creating a loader.
				if ((filename == null) || ("".equals(filename))) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING; a
					// cancellation found next overrides that status, including an expander left
					// cancelled by an earlier expand.
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// If the service, the loader or the expander was cancelled, set the status to CANCELLED
					if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								// Update playlist after PlaylistLoader returns with playlist object
								final Intent i = new Intent();
								i.setAction(ACTION_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast so receivers that call getPlaylist
								// see the new playlist; the status stays FRESH.
								playlist = loadedPlaylist;
								i.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(i);
							}
						} else {
							// Broadcast that the playlist was not loaded.
							final Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason: for example, with the default limit, a file last
							// changed two days ago gives an age above 86,400,000 ms and the status
							// STALE.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Snapshot so a setPlaylist call made during expansion cannot change which
				// playlist is expanded.
				final Playlist oldPlaylist = playlist;
				if (oldPlaylist != null) {
					final String id = oldPlaylist.id;
					// All four ids must name string-array resources; the default of 0 names none,
					// and Resources.getStringArray throws for it.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, because "".equals(null) is false; if the
					// flag is set, savePlaylist then rejects the null name and reports
					// ERROR_SAVING.
					final boolean saveAfter = (!("".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

					final Playlist expandedPlaylist;
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						expandedPlaylist = expandPlaylist(oldPlaylist, getResources(), filesId, titlesId, descriptionsId, trackTypesId);
					}

					// If the expander was cancelled, set the status to CANCELLED
					if ((expander != null) && (expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (expandedPlaylist != null) {
							// Status may move on to SAVING and then SAVED or ERROR_SAVING if
							// saveAfter is set.
							updateStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								// Update playlist after the expander returns with playlist object
								final Intent i = new Intent();
								i.setAction(ACTION_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								playlist = expandedPlaylist;
								i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(i);
							}
							if (saveAfter) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves the shared playlist; a null playlist or a missing filename ends in
				// ERROR_SAVING and an error broadcast.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled by onStartCommand, which is parallel, and not serial like onHandleIntent.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Runs on the main thread as soon as the intent arrives, so it can stop work that
			// onHandleIntent is still running instead of waiting its turn in the queue.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// The loader is stopped by setting its state directly; the load path later
					// sees this through isCancelled.
					loader.state = FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still queued by the superclass; onHandleIntent takes no action for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called by the system to notify a Service that it is no longer used and is being removed.
	 * The service should clean up any resources it holds (threads, registered
	 * receivers, etc) at this point.  Upon return, there will be no more calls
	 * in to this Service object and it is effectively dead.
	 */
	@Override
	public void onDestroy() {
		// Cancel an unfinished load or expansion, unless a save is in progress.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = FileState.CANCELLED;
		}
		// The builder is cancelled whatever the status, unlike the loader above.
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Replaces the shared loader with one wrapping this playlist, so a cancel during the save
	 * targets it. Each path that does not return early falls through to ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		if ((playlistToSave != null) && (filename != null) && (!"".equals(filename))) {
			updateStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					final Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(i);
					// Returning here skips the error report at the end.
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first so a following broadcastError reads the new value; commit writes
	 * synchronously, so readStatus elsewhere sees the change once this returns.
	 */
	private void updateStatus(final PlaylistStatus value) {
		status = value;
		final SharedPreferences prefs = getSharedPreferences("com.mitato.Gorgwasof.Audio131022.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is taken from the field at call time, so callers update the status before
	 * calling this.
	 */
	private void broadcastError(final String filename, final String id) {
		// Broadcast an error carrying the current status.
		final Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if ((filename != null) ) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		sendBroadcast(i);
	}

	/**
	 * Returns a playlist only in the FRESH case; every other outcome returns null and leaves a
	 * status telling why.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist result = null;

		loader = new PlaylistLoader();
		if (loader != null) {
			try {  
				// Time is taken before loading, so age is measured from the start of the request.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					final long age = (now - loader.lastModified);

					// A limit of zero or less turns the age check off. A future lastModified gives
					// a negative age and counts as STALE: now 1,000,000 and lastModified 1,000,500
					// give an age of -500.
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
						result = loader.read(this);
						updateStatus(PlaylistStatus.FRESH);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Builds a new playlist with the old id and title, copies its source, shuffle, repeat and
	 * class settings, then adds tracks from four parallel resource arrays.
	 */
	private Playlist expandPlaylist(final Playlist playlist, final Resources resources, final int filesId, final int titlesId, final int descriptionsId, final int trackTypesId) {
		Playlist result = null;
		if ((playlist != null) && (resources != null)) {
			expander = new PlaylistBuilder(playlist.id, playlist.title);
			if (expander != null) {
				final String[] files = resources.getStringArray(filesId);
				final String[] titles = resources.getStringArray(titlesId);
				final String[] descriptions = resources.getStringArray(descriptionsId);
				final String[] trackTypes = resources.getStringArray(trackTypesId);

				// Copy the playlist's settings to the builder
				expander.source = playlist.source;
				expander.shuffleMode = playlist.shuffleMode;
				expander.repeatMode = playlist.repeatMode;
				expander.className = playlist.className;

				// The four arrays are passed to addTracks in the same order as the resource ids
				// given in the intent.
				result = expander.addTracks(files, titles, descriptions, trackTypes).build();
			}
		}
		return result;
	}

	/*
	 * Broadcast actions
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.mitato.Gorgwasof.Audio131022.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent with EXTRA_STATUS and EXTRA_FILENAME when a load ends without a playlist and without
	 * being cancelled.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mitato.Gorgwasof.Audio131022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mitato.Gorgwasof.Audio131022.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.mitato.Gorgwasof.Audio131022.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.mitato.Gorgwasof.Audio131022.PlaylistManager.broadcast.ERROR";

	/*
	 * Actions
	 */
	public static final String ACTION_LOAD = "com.mitato.Gorgwasof.Audio131022.PlaylistManager.action.LOAD";
	/**
	 * Reads the four resource-id extras, EXTRA_FILENAME and EXTRA_SAVE_AFTER_EXPANDING, and needs
	 * a playlist to be loaded already.
	 */
	public static final String ACTION_EXPAND = "com.mitato.Gorgwasof.Audio131022.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mitato.Gorgwasof.Audio131022.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mitato.Gorgwasof.Audio131022.PlaylistManager.action.CANCEL";

	/*
	 * Extras
	 */
	public final static String EXTRA_STATUS = "com.mitato.Gorgwasof.PlaylistManager.extra.STATUS";
	/**
	 * Attached to expand broadcasts and to expand errors whenever a playlist existed when the
	 * expand started.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mitato.Gorgwasof.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.mitato.Gorgwasof.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mitato.Gorgwasof.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mitato.Gorgwasof.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mitato.Gorgwasof.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mitato.Gorgwasof.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mitato.Gorgwasof.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mitato.Gorgwasof.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
