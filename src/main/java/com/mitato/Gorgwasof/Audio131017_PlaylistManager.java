/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a broadcast carrying filename, status or playlist id extras.
 * The current playlist lives in a static field shared by the whole process, so EXPAND and SAVE
 * work on whatever the last successful LOAD or EXPAND stored there. Every status change is also
 * written to private SharedPreferences, where readStatus and the is... helpers read it. CANCEL is
 * caught in onStartCommand on the main thread, so it can flag the running loader and expander
 * while the worker is still busy.
 */
package com.mitato.Gorgwasof;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads playlists.  
 * Saves playlists.  
 * Also expands some playlists into a format used by the app. 
 * All of this is done on a separate thread off the UI thread so the user interface does not block and jitter. 
 */
public class Audio131017_PlaylistManager extends IntentService {

	/**
	 * Replaced on a successful LOAD and on a successful EXPAND, and read by EXPAND and SAVE, so
	 * the order of those intents decides which playlist each one sees.
	 */
	private static Playlist loadedPlaylist = null;	

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent uses them on the worker thread; cancelled is set only by CANCEL and is not
	 * cleared anywhere in this class.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	private volatile Playlist.PlaylistLoader loader; 
	private volatile Playlist.PlaylistBuilder expander; 
	private volatile boolean cancelled; 

	/**
	 * Returns a playlist only when the file loads and passes the age check, otherwise null with
	 * status NOT_FOUND, STALE or ERROR_LOADING; a cancelled load returns null and leaves the
	 * status unchanged. The loader is kept in a field so CANCEL can mark it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load starts, so the age is measured from when the request
				// began.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					// Example with the default 86,400,000 ms: a file modified 2 hours earlier has
					// age 7,200,000 and is read; one modified 30 hours earlier has age 108,000,000
					// and becomes STALE. A timestamp in the future gives a negative age, which is
					// STALE whenever a positive limit is set.
					long age = now - loader.lastModified;

					// If maxAgeMillisecs is zero, we will load a playlist of any age. 
					// If it is not zero, we will not load the playlist if it is older than the specified age.
					if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
						// The contents are read only after the age check passes, so a stale file
						// is never parsed.
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Validates its inputs, saves through a loader that wraps the playlist, then broadcasts
	 * PLAYLIST_SAVED or ERROR. Replacing the loader field means a later CANCEL marks this saving
	 * loader, while onDestroy leaves it alone during SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction("com.mitato.Gorgwasof.Audio131017.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field is set before anything else because broadcastError reads it. commit() writes
	 * synchronously, so readStatus in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences("com.mitato.Gorgwasof.Audio131017.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}		
	}

	/**
	 * Always carries the current status, so callers set the status first; the filename and id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mitato.Gorgwasof.Audio131017.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.mitato.Gorgwasof.Audio131017.PlaylistManager", Context.MODE_PRIVATE);				
		if (settings != null && settings.contains("STATUS"))
			playlistStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);		
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);		
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	public Audio131017_PlaylistManager() {
		super("Audio131017_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The loader is not cancelled during SAVING, so a save that is already writing can finish; the
	 * expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {

		if (status != PlaylistStatus.SAVING) {
			if (loader == null) {
				// Do nothing.
			}
			else {		
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
			}
		}
		
		if (expander == null) {
			// Do nothing.
		}
		else {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {

			final String action = intent.getAction();
			
			if ("com.mitato.Gorgwasof.Audio131017.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILENAME");
				// The default is 24 hours (24·60·60·1000 = 86,400,000 ms); passing zero or a
				// negative value turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra("com.mitato.Gorgwasof.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {

					Playlist customPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked before the result, so a CANCEL that arrives during
					// the load reports CANCELLED_LOADING even if a playlist was read. The expander
					// check also catches a cancel left over from an earlier EXPAND.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (customPlaylist != null) {
						if (customPlaylist != null) {
							Intent actionIntent = new Intent();
							actionIntent.setAction("com.mitato.Gorgwasof.Audio131017.PlaylistManager.broadcast.PLAYLIST_LOADED");
							actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers can fetch it through
							// getLoadedPlaylist.
							loadedPlaylist = customPlaylist;
							actionIntent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(actionIntent);
						}
					}
					else {
						Intent actionIntent = new Intent();
						actionIntent.setAction("com.mitato.Gorgwasof.Audio131017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist set: NOT_FOUND, STALE or
						// ERROR_LOADING.
						actionIntent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.STATUS", status.name());
						actionIntent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(actionIntent);
					}
				}
			}
			else if ("com.mitato.Gorgwasof.Audio131017.PlaylistManager.action.EXPAND".equals(action)) {
				
				// Needs a playlist stored by an earlier LOAD; it expands that playlist using four
				// string-array resources whose ids come in the intent.
				setStatus(PlaylistStatus.EXPANDING);
				
				final String playlistId;
				final Playlist compressedPlaylist = loadedPlaylist; 
				if (compressedPlaylist != null) { 
					playlistId = compressedPlaylist.id;
					final int filesResId = intent.getIntExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mitato.Gorgwasof.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mitato.Gorgwasof.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mitato.Gorgwasof.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check, so saving is attempted and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mitato.Gorgwasof.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;
					
					// A CANCEL already received ends the intent before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compressedPlaylist.id);
						return;
					}
					else if (compressedPlaylist != null) {

						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(compressedPlaylist.id, compressedPlaylist.title);
							if (expander != null) {

								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Source, shuffle, repeat and class name are copied so the
								// expanded playlist keeps the playback settings of the compressed
								// one.
								Playlist.PlaylistBuilder playlistBuilder = expander;
								playlistBuilder.source = compressedPlaylist.source;
								playlistBuilder.shuffleMode = compressedPlaylist.shuffleMode;
								playlistBuilder.repeatMode = compressedPlaylist.repeatMode;
								playlistBuilder.className = compressedPlaylist.className;

								expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after build because CANCEL can reach the expander while addTracks is
					// running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							Intent actionIntent = new Intent();
							actionIntent.setAction("com.mitato.Gorgwasof.Audio131017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the compressed one, so a later SAVE
							// writes the expanded form.
							loadedPlaylist = expandedPlaylist;
							actionIntent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(actionIntent);
						}
						
						// Runs in the same intent, after the expanded broadcast has been sent.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No playlist was loaded, so the error broadcast carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mitato.Gorgwasof.Audio131017.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever the static field holds; savePlaylist sets SAVING again, or
				// ERROR_SAVING if nothing is loaded.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = loadedPlaylist;
				String filename = intent.getStringExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
			}
			else if ("com.mitato.Gorgwasof.Audio131017.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL act while the worker
	 * is busy. The intent is still passed to super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {

			final String action = intent.getAction();
			
			if ("com.mitato.Gorgwasof.Audio131017.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also runs onDestroy, which repeats the cancel checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
