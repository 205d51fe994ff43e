/*
 * Runs playlist jobs on the IntentService worker thread: loading a saved playlist if it is new
 * enough, expanding the current one with tracks from string-array resources, and saving it, with
 * each outcome reported by broadcast. Every status change goes through setStatus, which also
 * writes it to SharedPreferences, so the static readStatus, isLoading, isSaving and isExpanding
 * helpers can query progress from any ContextWrapper without a service instance. The playlist
 * produced by a load or expand is kept in the static currentPlaylist, so EXPAND and SAVE act on
 * whatever an earlier LOAD, EXPAND or setPlaylist left there. CANCEL is handled in onStartCommand
 * on the main thread, which cancels the loader or builder that a running job is using.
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

public class Audio131008_PlaylistManager extends IntentService {

    private static final String PREFS_NAME = "com.mitato.Gorgwasof.Audio131008.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    private static final String LOAD_ACTION = "com.mitato.Gorgwasof.Audio131008.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "com.mitato.Gorgwasof.Audio131008.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.mitato.Gorgwasof.Audio131008.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.mitato.Gorgwasof.Audio131008.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_SAVED_ACTION = "com.mitato.Gorgwasof.Audio131008.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_ACTION = "com.mitato.Gorgwasof.Audio131008.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_LOADED_ACTION = "com.mitato.Gorgwasof.Audio131008.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.mitato.Gorgwasof.Audio131008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.mitato.Gorgwasof.Audio131008.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String FILENAME_EXTRA = "com.mitato.Gorgwasof.PlaylistManager.extra.FILENAME";
    private static final String STATUS_EXTRA = "com.mitato.Gorgwasof.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = "com.mitato.Gorgwasof.PlaylistManager.extra.PLAYLIST_ID";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.mitato.Gorgwasof.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = "com.mitato.Gorgwasof.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.mitato.Gorgwasof.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mitato.Gorgwasof.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mitato.Gorgwasof.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mitato.Gorgwasof.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written on the worker thread by loadPlaylist and savePlaylist and read on the main thread by
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by a CANCEL intent, so once set every later LOAD or EXPAND handled by
     * this instance reports cancellation.
     */
    private volatile boolean cancelled;
    private static Playlist currentPlaylist;



    public Audio131008_PlaylistManager() {
        super("Audio131008_PlaylistManager");

    }

    /**
     * Returns the most recently loaded or expanded play list.
     *
     * @return the most recently loaded or expanded play list
     */
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Creates a new loader, loads the file and reads the playlist only if the file's age is within
     * max_allowed_age; otherwise it returns null and the status tells why: STALE, NOT_FOUND or
     * ERROR_LOADING. When the loader is cancelled no status is set here, and onHandleIntent finds
     * the cancellation through fileStore.isCancelled(). The time is taken before loading, so load
     * time does not count toward the age. Example: limit 86,400,000 and a file modified
     * 172,800,000 ms earlier gives STALE and null; a modification time in the future gives a
     * negative age, which is rejected unless the limit is non-positive.
     */
    private Playlist loadPlaylist(String filename, long max_allowed_age) {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                long now = System.currentTimeMillis();
                fileStore.load(this, filename);
                if (!fileStore.isCancelled()) {
                    if (!fileStore.hasFailed()) {
                        long filetime;
                        filetime = fileStore.lastModified;
                        long age = now - filetime;
                        // a non-positive maximum age accepts a file of any age
                        if (max_allowed_age <= 0 || 0 <= age && age <= max_allowed_age) {
                            playlist = fileStore.read(this);
                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else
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

    static PlaylistStatus readStatus(ContextWrapper cw) {
        // post: read status from shared preferences
        //
        // returns the status read, or UNKNOWN if none is stored

        String status;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                status = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                // The stored string comes from setStatus via name(), so valueOf maps it back; a
                // string that is not a PlaylistStatus name makes valueOf throw
                // IllegalArgumentException.
                return PlaylistStatus.valueOf(status);
            } else
                return PlaylistStatus.UNKNOWN;
        } else
            return PlaylistStatus.UNKNOWN;
    }

    /**
     * Sets the PlayList property
     */
    static void setPlaylist(Playlist playList) {
        currentPlaylist = playList;
    }

    /**
     * A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
     * broadcast, as does an IOException from save. On success it broadcasts PLAYLIST_SAVED with
     * the filename and returns early so the error path is skipped.
     */
    private void savePlaylist(Playlist playList, String filename) {
        if (playList != null) {
            if (filename != null) {
                if (!"".equals(filename)) {

                    // SAVING is set before the loader is created, so onDestroy, which checks for
                    // SAVING, leaves the save running instead of marking it cancelled.
                    setStatus(PlaylistStatus.SAVING);

                    // Replaces any loader from an earlier load with one that wraps the playlist to
                    // be written.
                    fileStore = new Playlist.PlaylistLoader(playList);
                    if (fileStore != null) {
                        try {
                            fileStore.save(this, filename);

                            setStatus(PlaylistStatus.SAVED);

                            Intent intent = new Intent();
                            intent.setAction(PLAYLIST_SAVED_ACTION);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra(FILENAME_EXTRA, filename);
                            sendBroadcast(intent);
                            return;

                        } catch (IOException e) {
                            e.printStackTrace();
                        } //try: catch(IOException)
                    } else {
                        return;
                    }
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // post: updates the status property to newStatus and writes it to SharedPrefs

        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                // commit() writes synchronously, so a readStatus call made right after this
                // returns sees the new status.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlist_id) {
        // pre: status holds the last error
        // post: broadcasts the same error

        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
            intent.putExtra(FILENAME_EXTRA, filename);
        if (playlist_id != null)
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist_id);
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper cw) {
        // post: returns if expanding

        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper cw) {
        // post: returns if loading or expanding

        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper cw) {
        // post: returns if saving or expanding

        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Unless a save is in progress, a pending or running loader is cancelled by setting its state
     * directly; a pending or running builder is cancelled in any case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null) {
                if (fileStore.isPending() || fileStore.isRunning())
                    fileStore.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can reach a job that
     * onHandleIntent is running on the worker thread. The intent is still passed to super, so it
     * is queued as well and later reaches onHandleIntent, where CANCEL does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
        } else {
            String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {

                cancelled = true;

                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, which leads to onDestroy and its own cancellation of the
                // loader and builder.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * IntentService calls this on its worker thread for one intent at a time, in the order they
     * arrive.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
        } else {
            final String action = intent.getAction();

            if (action == null) {
            } else {

                if (LOAD_ACTION.equals(action)) {

                    // Set first so isLoading reports true while the file is read.
                    setStatus(PlaylistStatus.LOADING);

                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // The default is 24 * 60 * 60000 = 86,400,000 ms, one day; a value of 0 or
                    // less disables the age check in loadPlaylist.
                    long max_allowed_age = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24 * 60 * 60000);
                    // A null filename sends the error broadcast without a filename extra, while an
                    // empty one sends it with an empty filename.
                    if (filename == null) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    } else if ("".equals(filename)) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                    } else {
                        Playlist playlist = loadPlaylist(filename, max_allowed_age);

                        // Checked after loading, so a cancellation from the flag, the loader or a
                        // builder left from an earlier EXPAND overrides whatever status
                        // loadPlaylist set.
                        if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else {

                            // Here the status still holds loadPlaylist's outcome (STALE, NOT_FOUND
                            // or ERROR_LOADING), and the broadcast carries it so receivers can
                            // tell why nothing was loaded.
                            if (playlist == null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                                broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                                sendBroadcast(broadcastIntent);
                            } else {
                                if (playlist != null) {

                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    // currentPlaylist is replaced only when a load succeeds; the
                                    // status stays FRESH.
                                    currentPlaylist = playlist;
                                    broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                                    sendBroadcast(broadcastIntent);
                                } //if (playlist != null)
                            }
                        }
                    }
                } else if (EXPAND_ACTION.equals(action)) {

                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist playlist = null;
                    String id;
                    // The source is read once into a local, so the id and fields used below all
                    // come from the same playlist even if setPlaylist runs on another thread.
                    Playlist playlistSrc = currentPlaylist;
                    boolean save = false;

                    if (playlistSrc == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    } else {
                        id = playlistSrc.id;
                        int filesResource = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                        int titlesResource = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                        int descriptionsResource = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                        int typesResource = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                        String filename = intent.getStringExtra(FILENAME_EXTRA);
                        // When the filename extra is missing it is null, "".equals(null) is false,
                        // and the flag is still read; savePlaylist then reports ERROR_SAVING for
                        // the null filename.
                        if (!"".equals(filename))
                            save = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                        //
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistSrc.id);
                            return;
                        } else {
                            if (playlistSrc != null) {
                                Resources res = getResources();
                                if (res != null) {

                                    // The new playlist keeps the source's id, title, source,
                                    // shuffle mode, repeat mode and className, and gets its tracks
                                    // from the four resource arrays named by the intent.
                                    expander = new Playlist.PlaylistBuilder(playlistSrc.id, playlistSrc.title);
                                    if (expander != null) {
                                        final String[] files = res.getStringArray(filesResource);
                                        final String[] titles = res.getStringArray(titlesResource);
                                        final String[] descriptions = res.getStringArray(descriptionsResource);
                                        final String[] formats = res.getStringArray(typesResource);
                                        expander.source = playlistSrc.source;
                                        expander.shuffleMode = playlistSrc.shuffleMode;
                                        expander.repeatMode = playlistSrc.repeatMode;
                                        expander.className = playlistSrc.className;
                                        playlist = expander.addTracks(files, titles, descriptions, formats).build();
                                    }
                                }
                            }
                        }

                        // The builder may have been cancelled from the main thread while it was
                        // building, so a cancellation takes priority over the result.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, id);
                        } else {
                            if (playlist == null) {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, id);
                            } else {
                                // EXPANDED is set and currentPlaylist replaced before any save, so
                                // a save below starts from the expanded playlist and then moves
                                // the status to SAVED or ERROR_SAVING.
                                setStatus(PlaylistStatus.EXPANDED);
                                if (playlist != null) {

                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    currentPlaylist = playlist;
                                    broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                                    sendBroadcast(broadcastIntent);
                                } //if (playList != null)

                                if (save)
                                    savePlaylist(playlist, intent.getStringExtra(FILENAME_EXTRA));
                            } //if (playList == null)
                        }
                    }
                } else if (SAVE_ACTION.equals(action)) {
                    // Saves whatever currentPlaylist holds now; if it is null, savePlaylist ends
                    // in ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
                } else if (CANCEL_ACTION.equals(action)) {
                    // cancelling is handled in onStartCommand
                }
            }
        }
    }
}
