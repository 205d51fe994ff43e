/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * writes each step's PlaylistStatus to private shared preferences and reports results by
 * broadcast. LOAD reads a named file, rejects it when older than a maximum age, and puts the
 * result in a static current playlist. EXPAND rebuilds that current playlist from four
 * string-array resources and can then save it, while SAVE writes the current playlist to a file,
 * so both need a playlist set earlier by LOAD, EXPAND or setCurrentPlaylist. CANCEL is handled in
 * onStartCommand on the main thread, which sets a volatile flag and marks the active loader or
 * builder cancelled so the worker notices. Other components follow progress through readStatus and
 * the isLoading, isSaving and isExpanding helpers.
 */
package com.mitato.Gorgwasof;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlists in a background thread.
 */
public class Audio131013_PlaylistManager extends IntentService {

	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audio131013_PlaylistManager() {
		super("Audio131013_PlaylistManager");
	}

	/**
	 * Used both as the shared preferences file name for the status and as the prefix of every
	 * action string below.
	 */
	static final String PREFS = "com.mitato.Gorgwasof.Audio131013.PlaylistManager";

	/**
	 * Result broadcasts, each sent with CATEGORY_DEFAULT; receivers must register for these exact
	 * action strings.
	 */
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = PREFS
			+ ".broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PREFS
			+ ".broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PREFS
			+ ".broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = PREFS
			+ ".broadcast.PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_PLAYLIST_ERROR = PREFS
			+ ".broadcast.ERROR";

	/**
	 * Request actions; onHandleIntent acts on LOAD, EXPAND and SAVE, while CANCEL takes effect
	 * only in onStartCommand.
	 */
	private static final String ACTION_LOAD = PREFS + ".action.LOAD";
	private static final String ACTION_EXPAND = PREFS + ".action.EXPAND";
	private static final String ACTION_SAVE = PREFS + ".action.SAVE";
	private static final String ACTION_CANCEL = PREFS + ".action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mitato.Gorgwasof.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mitato.Gorgwasof.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mitato.Gorgwasof.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mitato.Gorgwasof.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mitato.Gorgwasof.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mitato.Gorgwasof.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mitato.Gorgwasof.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Read as a long by LOAD; when absent it defaults to one day, and a value of zero or less
	 * turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mitato.Gorgwasof.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mitato.Gorgwasof.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String STATUS_KEY = "STATUS";

	/**
	 * Volatile because the worker thread creates these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * In-memory copy of the last status written by setStatus; broadcastError sends it and
	 * onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent on the main thread and checked by the LOAD and EXPAND branches on the
	 * worker thread.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist a LOAD or EXPAND produces outlives the service instance and is what
	 * later EXPAND and SAVE requests work on.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio131013_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private static Playlist currentPlaylist;

	/**
	 * Loads the named playlist file. Returns null if the file is missing,
	 * stale, cancelled or could not be read.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
		// Age check example: with maxAgeMillis of one day (86,400,000 ms) and a file modified
		// 90,000,000 ms ago, age exceeds the limit, status becomes STALE and null is returned
		// without reading; a lastModified in the future gives a negative age and is also stale.
		long now = 0L;
		long lastModified = 0L;
		long age = 0L;
		Playlist playlist = null;

		// Replacing the field lets onStartCommand cancel this particular load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {

				now = System.currentTimeMillis();

				loader.load(this, playlistFilename);
				
				// A cancelled load sets no status here and returns null; the caller detects the
				// cancellation through loader.isCancelled().
				if (!loader.isCancelled() && !loader.hasFailed()) {
				// First check the age
					lastModified = loader.lastModified;
					age = now-lastModified;
					if ((maxAgeMillis > 0L)&&((age<0)||(age>maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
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
	 * Returns UNKNOWN when nothing was ever stored; a stored string that is not an enum name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = cw.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,	PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * A null playlist, null filename or empty filename skips writing and goes straight to
	 * ERROR_SAVING; on success the early return keeps the error path below from running.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if ((playlist != null) && (playlistFilename != null) && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// onDestroy leaves this loader alone while status is SAVING, so a save is not
			// interrupted.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			
			try {
				loader.save(this, playlistFilename);

				setStatus(PlaylistStatus.SAVED);

				Intent notifyIntent = new Intent();
				notifyIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notifyIntent.putExtra(EXTRA_FILENAME, playlistFilename);
				sendBroadcast(notifyIntent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached for invalid arguments or after an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * commit writes synchronously, so readStatus called right after from any component in the
	 * process sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Receivers tell which step failed from the status name; filename and id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String id) {
		Intent bintent = new Intent();
		bintent.setAction(ACTION_BROADCAST_PLAYLIST_ERROR);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bintent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {			
			bintent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		sendBroadcast(bintent);
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand can end
	 * in a save.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.LOADING) 
				||(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.SAVING) 
				||(status == PlaylistStatus.EXPANDING));
	}

	
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /**
     * A loader is cancelled by setting its state directly, a builder through cancel(); either way
     * only work that is running or pending is affected.
     */
    @Override
    public void onDestroy() {
    	// If the loader is waiting or running, cancel it
    	if ((status != PlaylistStatus.SAVING) &&
    		(loader != null)&&
    		((loader.isRunning()||loader.isPending()))) {
    		loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
    	}
    	
    	if ((expander != null)&&((expander.isRunning()||(expander.isPending())))) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

	/**
	 * Called on the worker thread for each queued intent in turn; the statuses set here are what
	 * the static helpers report.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		String action = null;
		String filename = null;
		Playlist playlist = null;
		Intent bintent = null;
		Resources res = null;
		int filesResId = 0;
		int titlesResId = 0;
		int descriptionsResId = 0;
		int trackTypesResId = 0;
		String filenames[] = null;
		String[] titles = null;
		String[] descriptions = null;
		String[] trackTypes = null;
		long maxAgeMillis = 0L;
		String id = null;
		boolean save = false;
		
		if (intent != null) {

			action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Set before validation so isLoading reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, id);
					return;
				}

				playlist = loadPlaylist(filename, maxAgeMillis);

				// Any of the three cancellation signals overrides whatever status loadPlaylist set
				// and reports CANCELLED_LOADING.
				if (cancelled 
					||((loader!=null)&&loader.isCancelled())
					||((expander!=null)&&expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,id);
					return;
				}

				if (playlist != null) {
					// Notify listeners that the playlist has been loaded
					if (playlist != null) {
						bintent = new Intent();
						bintent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before the broadcast so receivers calling getCurrentPlaylist get
						// the new playlist.
						setCurrentPlaylist(playlist);
						
						bintent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(bintent);
					}
				} else {
					
					// Playlist was missing, stale or unreadable; notify listeners
					bintent = new Intent();
					bintent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing was loaded, for example STALE or
					// NOT_FOUND.
					bintent.putExtra(EXTRA_STATUS, status.name());
					bintent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(bintent);
				}

			// Now expand the playlist entries
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				playlist = getCurrentPlaylist();

				if (playlist != null) {

					// Captured before rebuilding so error broadcasts can name the playlist.
					id = playlist.id;
					
					// The four resource ids must point to string arrays; they are read as parallel
					// arrays of file names, titles, descriptions and track types.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename with the flag set still gives true; savePlaylist then
					// rejects the null name and reports ERROR_SAVING.
					save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						
						return;
						
					} else if (playlist != null) {

						res = getResources();
						if (res != null) {

							// Rebuild the playlist using the resource arrays
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander!=null) {
								filenames = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
	
								expander.source = playlist.source;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expander.className = playlist.className;
								
								playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					// A cancelled builder gives CANCELLED_EXPANDING even if build returned a
					// playlist.
					if ((expander != null)&&(expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							// Notify listeners that the playlist has been expanded
							bintent = new Intent();
							bintent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
	
							setCurrentPlaylist(playlist);
							
							bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(bintent);
						}
	
						// Runs after the EXPANDED broadcast, moving status on to SAVING and then
						// SAVED or ERROR_SAVING.
						if (save) savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
					
				} else {
					// No current playlist exists, so no id can be reported.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {

				// Saves whatever playlist is current; when it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				filename = intent.getStringExtra(EXTRA_FILENAME);

				playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {

				// Handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread when the intent arrives, so CANCEL reaches a job the worker is still
	 * running; the intent is still passed to super and queued, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
