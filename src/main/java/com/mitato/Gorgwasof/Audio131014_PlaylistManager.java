package com.mitato.Gorgwasof;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on the service's own background thread. The
 * current status is stored in shared preferences and the results of each operation
 * are broadcast.
 * <p>
 * The following broadcastable events are sent.
 * <ul>
 * <li><strong>PLAYLIST_LOADED</strong>: Current state is <strong>FRESH</strong>.</li>
 * <li><strong>PLAYLIST_NOT_LOADED</strong>: No playlist was loaded; the status is
 * sent as extra.</li>
 * <li><strong>PLAYLIST_EXPANDED</strong>: Current state is <strong>EXPANDED</strong>.</li>
 * <li><strong>PLAYLIST_SAVED</strong>: Current state is <strong>SAVED</strong>.</li>
 * <li><strong>ERROR</strong>: An operation failed or was cancelled.</li>
 * </ul>
 * 
 * @see Playlist
 */
public class Audio131014_PlaylistManager extends IntentService {
   /**
    * The preferences file for this class.
    */
   static final String PREFS_FILE = "com.mitato.Gorgwasof.Audio131014.PlaylistManager";
   /**
    * Key under which the status name is stored in PREFS_FILE.
    */
   static final String PREFS_STATUS = "STATUS";
   /**
    * Action to instruct this service to cancel a save, or load or expand operation.
    */
   static final String ACTION_CANCEL = "com.mitato.Gorgwasof.Audio131014.PlaylistManager.action.CANCEL";
   /**
    * Prefix of the broadcast actions of this service.
    */
   static final String BROADCAST_PREFIX = "com.mitato.Gorgwasof.Audio131014.PlaylistManager.broadcast";

   /**
    * Broadcastable event to signify a playlist has been loaded (state
    * <strong>FRESH</strong>).
    */
   static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
   /**
    * Broadcastable event to signify a playlist has been expanded and
    * re-built from content of a string array (state transition &rarr;
    * <strong>EXPANDED</strong>).
    */
   static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
   /**
    * Broadcastable event to signify a playlist has been saved to disk
    * (state transition &rarr; <strong>SAVED</strong>).
    */
   static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
   /**
    * Broadcastable event to signify a playlist was not loaded; the status is sent as
    * extra.
    */
   static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
   /**
    * Broadcastable event to signify a playlist failed to save (state transition &rarr;
    * <strong>ERROR_SAVING</strong>), expand (state transition &rarr;
    * <strong>ERROR_EXPANDING</strong>), or load (state transition &rarr;
    * <strong>ERROR_LOADING</strong>) and also for a state transition to
    * <strong>CANCELLED_LOADING</strong> or
    * <strong>CANCELLED_EXPANDING</strong>.
    */
   static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";

   /**
    * The action for the service to initiate loading the existing playlist file.
    */
   static final String ACTION_LOAD = "com.mitato.Gorgwasof.Audio131014.PlaylistManager.action.LOAD";
   /**
    * The action for the service to expand the existing playlist using content from a
    * string array.
    */
   static final String ACTION_EXPAND = "com.mitato.Gorgwasof.Audio131014.PlaylistManager.action.EXPAND";
   /**
    * The action for the service to save the existing playlist.
    */
   static final String ACTION_SAVE = "com.mitato.Gorgwasof.Audio131014.PlaylistManager.action.SAVE";

   /** Status extra for loading or expanding a playlist. */
   static final String EXTRA_STATUS = "com.mitato.Gorgwasof.PlaylistManager.extra.STATUS";
   /**
    * Playlist ID extra on the EXPANDED broadcast and on ERROR broadcasts that identify a playlist.
    */
   static final String EXTRA_PLAYLIST_ID = "com.mitato.Gorgwasof.PlaylistManager.extra.PLAYLIST_ID";
   /** Filename extra for the LOAD, SAVE and EXPAND actions. */
   static final String EXTRA_FILENAME = "com.mitato.Gorgwasof.PlaylistManager.extra.FILENAME";
   /** Save after expanding action flag extra for the EXPAND action. */
   static final String EXTRA_SAVE_AFTER_EXPANDING =
         "com.mitato.Gorgwasof.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   /** Max age in msecs extra for the LOAD action. */
   static final String EXTRA_MAX_AGE_MILLISECS =
         "com.mitato.Gorgwasof.PlaylistManager.extra.MAX_AGE_MILLISECS";
   /** Playlist files string array resource ID extra for the EXPAND action. */
   static final String EXTRA_FILES_RES_ID =
         "com.mitato.Gorgwasof.PlaylistManager.extra.FILES_RES_ID";
   /** Playlist titles string array resource ID extra for the EXPAND action. */
   static final String EXTRA_TITLES_RES_ID =
         "com.mitato.Gorgwasof.PlaylistManager.extra.TITLES_RES_ID";
   /** Playlist descriptions string array resource ID extra for the EXPAND action. */
   static final String EXTRA_DESCRIPTIONS_RES_ID =
         "com.mitato.Gorgwasof.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   /** Playlist track types string array resource ID extra for the EXPAND action. */
   static final String EXTRA_TRACK_TYPES_RES_ID =
         "com.mitato.Gorgwasof.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   /**
    * The current playlist for this service, kept in a static field.
    */
   private static Playlist currentPlaylist;

   /** Gets reference to the current playlist manager playlist. */
   static Playlist getCurrentPlaylist() {
      // Static, so the playlist outlives each service instance and is shared with other components
      // in the same process.
      return Audio131014_PlaylistManager.currentPlaylist;
   }

   /** Sets reference to the current playlist manager playlist. */
   static void setCurrentPlaylist(Playlist playlist) {
      Audio131014_PlaylistManager.currentPlaylist = playlist;
   }

   /** Gets current status of the playlist. */
   static PlaylistStatus getStatus(ContextWrapper context) {
      // When no status has been stored yet, this reports UNKNOWN.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains(PREFS_STATUS)) {
         // The stored string must be a PlaylistStatus constant name. setStatus only ever writes
         // status.name().
         status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   /** Tests whether the current playlist is being expanded. */
   static boolean isExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.EXPANDING);
   }

   /**
    * Tests whether the current playlist is being loaded or expanded.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   /**
    * Tests whether the current playlist is being saved or expanded.
    */
   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   /**
    * Mirror of the stored status for this instance. broadcastError reads it for EXTRA_STATUS, so
    * setStatus must be called before broadcastError for the broadcast to carry the new state.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * The PlaylistLoader to load or save the current playlist. Volatile as it may be
    * cancelled from the application's main thread while the service's own thread
    * uses it.
    */
   private volatile Playlist.PlaylistLoader loader;
   /**
    * The PlaylistBuilder to expand the current playlist. Volatile as it may be
    * cancelled from the application's main thread while the service's own thread
    * uses it.
    */
   private volatile Playlist.PlaylistBuilder expander;
   /**
    * Set once a cancel action has been received.
    */
   private volatile boolean cancelled;

   /**
    * Public constructor to instantiate this IntentService implementation.
    */
   public Audio131014_PlaylistManager() {
      // The name is given to the worker thread that runs onHandleIntent.
      super("Audio131014_PlaylistManager");
   }

   /**
    * Loads a playlist from the given file. Returns the loaded playlist or null if it
    * could not be loaded, is older than the given maximum age or loading was
    * cancelled.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      Playlist playlist = null;
      // Held in a field so onStartCommand and onDestroy can cancel it from the main thread.
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            final long loadStartTimeMillis = System.currentTimeMillis();
            // Load playlist from file.
            loader.load(this, filename);
            // A cancelled load that has not failed sets no status here. Status stays LOADING until
            // onHandleIntent sees the cancel and records CANCELLED_LOADING.
            if (!loader.isCancelled() && !loader.hasFailed()) {
               // Age is measured from when loading began. For example, a start time of 1,000,000
               // and lastModified of 400,000 give an age of 600,000 ms, well within the default of
               // one day (86,400,000 ms).
               final long playlistAgeMillisecs = loadStartTimeMillis - loader.lastModified;
               // A max age of zero or less disables the age check. A negative age, where the file
               // is newer than the start time, counts as STALE.
               if (maxAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0
                     && playlistAgeMillisecs <= maxAgeMillisecs)) {
                  // New or refreshed playlist loaded.
                  playlist = loader.read(this);
                  this.setStatus(PlaylistStatus.FRESH);
               } else {
                  // Playlist is too old.
                  this.setStatus(PlaylistStatus.STALE);
               }
            } else if (loader.hasFailed()) {
               // Playlist could not be read.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException fnfe) {
            // File not found.
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ioe) {
            // Dump the stack trace.
            ioe.printStackTrace();
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // map to NOT_FOUND.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Saves the specified playlist to the given file.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      boolean saved = false;
      // A null playlist or a null or empty filename goes straight to ERROR_SAVING without touching
      // the loader.
      if (playlist != null && filename != null && !"".equals(filename)) {
         // Set status to SAVING.
         this.setStatus(PlaylistStatus.SAVING);

         // This replaces the loader field. onDestroy skips cancelling the loader while status is
         // SAVING, so a save started here is left to finish.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null) {
            try {
               loader.save(this, filename);
               // New or refreshed playlist saved.
               this.setStatus(PlaylistStatus.SAVED);
               // Broadcast success saving the playlist (extra = filename).
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra(EXTRA_FILENAME, filename);
               this.sendBroadcast(broadcastIntent);
               saved = true;
            } catch (IOException ioe) {
               // Dump the stack trace.
               ioe.printStackTrace();
            }
         }
      }
      // Any path that did not reach the success broadcast, including an IOException, ends in
      // ERROR_SAVING.
      if (!saved) {
         // Could not save, change state to ERROR_SAVING.
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         // Broadcast failure and error code.
         this.broadcastError(filename, null);
      }
   }

   /**
    * Sets the status variable and also stores the status in SharedPreferences.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      // Store state of playlist to SharedPreferences.
      SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            // Put the state.
            editor.putString(PREFS_STATUS, status.name());
            // commit writes synchronously, so getStatus on another thread sees the new value once
            // setStatus returns. Blocking is acceptable on the worker thread.
            editor.commit();
         }
      }
   }

   /**
    * Error broadcast method to notify clients of the playlist being in the
    * CANCELLED_LOADING, CANCELLED_EXPANDING, ERROR_SAVING, ERROR_EXPANDING or
    * ERROR_LOADING states.
    * 
    * @param filename
    * File name or null.
    * @param playlistId
    * Playlist ID or null if playlist not identified.
    */
   private void broadcastError(String filename, String playlistId) {
      // Extra = status, and filename and playlist ID if given.
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      this.sendBroadcast(broadcastIntent);
   }

   /**
    * Lifecycle callback method invoked when this service is created.
    */
   @Override
   public void onCreate() {
      super.onCreate();
   }

   /**
    * Lifecycle callback method invoked when this service is destroyed.
    */
   @Override
   public void onDestroy() {
      // A save in progress is not interrupted by destruction, so the file write can complete.
      // Loads and expansions are cancelled.
      if (this.status != PlaylistStatus.SAVING) {
         // Cancel the loader unless the playlist is being saved.
         if (loader != null && (loader.isPending() || loader.isRunning())) {
            // The loader is cancelled by setting its state directly. onStartCommand does the same.
            loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
         }
      }
      if (expander != null && (expander.isPending() || expander.isRunning())) {
         expander.cancel();
      }
      super.onDestroy();
   }

   /**
    * Callback method invoked to handle load, expand and save service intents. Runs on
    * this service's own worker thread so beware of multi-threading pitfalls.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            // Set status to LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs =
                  intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // An empty or missing filename fails at once, before any loader is created.
            if (filename == null || "".equals(filename)) {
               // Error loading current playlist file, no playlist name provided.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               // Broadcast failure and error code.
               broadcastError(filename, null);
            } else {
               // Load playlist from file.
               Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
               // Don't return the playlist if loading or expanding was cancelled.

               if (!this.cancelled &&
                     (loader == null || !loader.isCancelled()) &&
                     (expander == null || !expander.isCancelled())) {
                  // Reached only when neither the cancel flag nor the loader or builder reports
                  // cancellation. Otherwise even a loaded playlist is discarded.
                  if (playlist != null) {
                     // Playlist was loaded.
                     // Broadcast success (extra = filename).
                     if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only by a load that was not cancelled
                        // and returned a playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.sendBroadcast(broadcastIntent);
                     }
                  } else {
                     // Playlist not loaded.
                     // Broadcast failure and status.
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                     // ERROR_LOADING.
                     broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     this.sendBroadcast(broadcastIntent);
                  }
               } else {
                  // Loading operation cancelled.
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  // Broadcast failure and error code (extra = filename).
                  broadcastError(filename, null);
               }
            }
         } else if (ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Local copy, so a concurrent setCurrentPlaylist cannot swap the playlist partway
            // through expansion.
            Playlist playlist = currentPlaylist;
            // Must exist before expansion takes place.
            if (playlist != null) {
               Playlist expandedPlaylist = null;
               String playlistId = playlist.id;
               // Each of the four IDs must name a string array resource. The default of 0 names
               // none.
               int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes this test. If the flag is set, savePlaylist then reports
               // ERROR_SAVING.
               boolean savingAfterExpanding = !"".equals(filename) &&
                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               // A cancel received before building starts ends the request here without touching
               // the builder.
               if (cancelled) {
                  // Expanding operation cancelled.
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  // Broadcast failure and error code.
                  broadcastError(null, playlist.id);
                  return;
               } else {
                  Resources res = this.getResources();
                  if (res != null) {
                     // Held in a field so a cancel from the main thread can stop the build.
                     expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                     if (expander != null) {
                        // Load playlist files, titles, descriptions and track types from
                        // string arrays.
                        String[] files = res.getStringArray(filesId);
                        String[] titles = res.getStringArray(titlesId);
                        String[] descriptions = res.getStringArray(descriptionsId);
                        String[] trackTypes = res.getStringArray(trackTypesId);
                        // Copy the playlist's times and track types to the builder.
                        expander.source = playlist.source;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.repeatMode = playlist.repeatMode;
                        expander.className = playlist.className;
                        expandedPlaylist = expander
                              .addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               // Cancellation is checked first, so a cancelled build is never reported as an error
               // or a success, even if build returned a playlist.
               if (expander != null && expander.isCancelled()) {
                  // Change state to CANCELLED_EXPANDING.
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  // Broadcast failure and error code (extra = playlist ID).
                  broadcastError(null, playlistId);
               } else if (expandedPlaylist == null) {
                  // Change state to ERROR_EXPANDING.
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  // Broadcast failure and error code (extra = playlist ID).
                  broadcastError(null, playlistId);
               } else { // (expandedPlaylist != null)
                  // Playlist was expanded and rebuilt.
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // Broadcast success (extra = playlist ID).
                  if (expandedPlaylist != null) {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Replaced before the broadcast, so receivers calling getCurrentPlaylist see
                     // the expanded playlist.
                     currentPlaylist = expandedPlaylist;
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                     this.sendBroadcast(broadcastIntent);
                  }
                  if (savingAfterExpanding) {
                     // Runs after the EXPANDED broadcast. Status then moves on to SAVING, then
                     // SAVED or ERROR_SAVING.
                     this.savePlaylist(expandedPlaylist, filename);
                  }
               }
            } else {
               // No current playlist to expand.
               // Change state to ERROR_EXPANDING.
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               // Broadcast failure and error code.
               broadcastError(null, null);
            }
         } else if (ACTION_SAVE.equals(action)) {
            // Set status to SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            // With no current playlist, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
         }
      }
   }

   /**
    * Lifecycle callback method invoked when this service is started.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
      // the loader or builder while the worker thread is still busy with an earlier intent.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
         // Flag remaining tasks as cancelled.
         this.cancelled = true;
         if (loader != null) {
            // Cancel loading process.
            loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
         }
         if (expander != null) {
            // Cancel playlist building process.
            expander.cancel();
         }
         // Stopping triggers onDestroy, which cancels any running builder again and any loader
         // that is not saving.
         this.stopSelf();
      }
      // The superclass queues the intent for onHandleIntent, including CANCEL, which is ignored
      // there.
      return super.onStartCommand(intent, flags, startId);
   }
}
