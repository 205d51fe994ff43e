/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job by the intent action. Each step records a PlaylistStatus in the status field
 * and also in private SharedPreferences under STATUS, so the static helpers can report progress
 * from any context. A loaded or expanded playlist is kept in the static currentPlaylist, and the
 * EXPAND and SAVE jobs act on whatever the last LOAD, EXPAND or setPlaylist left there. Outcomes
 * are announced by broadcasts that carry the file name, playlist id or status as extras. A cancel
 * request arrives through onStartCommand on the main thread and reaches the worker through the
 * volatile cancelled flag and the loader and builder states.
 */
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

public class Audio131019_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread to cancel a job
	 * that the worker thread may be running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	
	private volatile PlaylistStatus status;
	
	/**
	 * Static, so the list outlives this service instance, which IntentService stops once its queue
	 * is empty; other components read it through getPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getPlaylist() {return(Audio131019_PlaylistManager.currentPlaylist);}
	
	static boolean isExpanding(ContextWrapper wrapper) {return(Audio131019_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING);}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {final PlaylistStatus status = Audio131019_PlaylistManager.readStatus(wrapper); return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {final PlaylistStatus status = Audio131019_PlaylistManager.readStatus(wrapper); return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored value is turned back into an
	 * enum with valueOf, so it must be a name written by setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = wrapper.getSharedPreferences("com.mitato.Gorgwasof.Audio131019.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null)
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return(status);
	}
	
	/**
	 * Set by a CANCEL intent in onStartCommand and read by the LOAD and EXPAND jobs.
	 */
	private volatile boolean cancelled;
	
	static void setPlaylist(Playlist playlist) {Audio131019_PlaylistManager.currentPlaylist = playlist;}
	
    public Audio131019_PlaylistManager() 
    {
        super("Audio131019_PlaylistManager");
        
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns null whenever no playlist was read, and the status then tells why: STALE, NOT_FOUND,
     * ERROR_LOADING, or still LOADING if the loader was cancelled without failing.
     */
    private Playlist loadPlaylist(String filepath, long maxAgeMillisecs)
    {
    	Playlist playlist = null;
    	
    	this.loader = new Playlist.PlaylistLoader();
    	
    	if (this.loader != null)
		{
			try
			{
				// Taken before load, so the time spent loading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				
				this.loader.load(this, filepath);
				
				if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
				{
					// Example: with the default max age of one day (86,400,000 ms) and a file last
					// modified two days ago, age is 172,800,000, which is larger, so the status is
					// STALE and null is returned. A max age of zero or less skips the check.
					final long age = (now - this.loader.lastModified);

					// A positive max age marks files older than it (or dated in the future) as stale
					if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
						this.setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = this.loader.read(this);
					
						this.setStatus(PlaylistStatus.FRESH);
					}
				}
				else
					if (this.loader.hasFailed())
						this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (final FileNotFoundException e) {this.setStatus(PlaylistStatus.NOT_FOUND);}
			catch (IOException e) {e.printStackTrace(); this.setStatus(PlaylistStatus.ERROR_LOADING);}
		}
    	
    	return(playlist);
    }
        
    /**
     * A null playlist or a null or empty path goes straight to ERROR_SAVING and an error
     * broadcast. A successful save returns early, so the error path runs only on bad input or an
     * IOException. The loader field is replaced with one that wraps the playlist, so onDestroy and
     * onStartCommand see this loader.
     */
    private void savePlaylist(Playlist playlist, String filepath)
    {
		if ((playlist != null) && (filepath != null) && (!"".equals(filepath)))
		{
			this.setStatus(PlaylistStatus.SAVING);
			
			this.loader = new Playlist.PlaylistLoader(playlist);
			
			if (this.loader == null)
				return;
			
			try
			{
				this.loader.save(this, filepath);
			
				this.setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();

				broadcast.setAction("com.mitato.Gorgwasof.Audio131019.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				broadcast.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILENAME", filepath);

				sendBroadcast(broadcast);

				return;
			}
			catch (IOException e) {e.printStackTrace();}
		}
	
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filepath, null);
	}
    
    /**
     * Updates the in-memory field, which broadcastError reads, and persists the name. commit
     * writes synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
	{
    	this.status = status;
		
		final SharedPreferences prefs = this.getSharedPreferences("com.mitato.Gorgwasof.Audio131019.PlaylistManager", Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is the current status, so callers set the status before calling this. The
	 * file name and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filepath, String playlistId)
	{
		final Intent broadcast = new Intent();
			
		broadcast.setAction("com.mitato.Gorgwasof.Audio131019.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.STATUS", this.status.name());
		
		if (filepath != null)
			broadcast.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILENAME", filepath);
			
		if (playlistId != null)
			broadcast.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	
		this.sendBroadcast(broadcast);
	}
    
    @Override
    public void onCreate() 
    {
    	super.onCreate();
    }

    @Override
    public void onDestroy() 
    {
		// The loader is left alone while status is SAVING, so a write already under way is not
		// marked cancelled.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && (this.loader.isPending() || this.loader.isRunning()))
			this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		
		if ((this.builder != null) && (this.builder.isRunning() || this.builder.isPending()))
			this.builder.cancel();
		
		super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if ("com.mitato.Gorgwasof.Audio131019.PlaylistManager.action.LOAD".equals(action))
            {
            	this.setStatus(PlaylistStatus.LOADING);
            	
                final String filepath = intent.getStringExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILENAME");
                // When the intent carries no max age, it defaults to one day.
                final long maxAgeMillisecs = intent.getLongExtra("com.mitato.Gorgwasof.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if ((filepath != null) && (!"".equals(filepath)))
				{
					final Playlist playlist = this.loadPlaylist(filepath, maxAgeMillisecs);
					
					// A cancel that arrived during loading overrides the result: even a playlist
					// that was read is discarded and CANCELLED_LOADING is reported.
					if ((this.cancelled) || ((this.loader != null) && this.loader.isCancelled()) || ((this.builder != null) && this.builder.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						this.broadcastError(filepath, null);
					}
					else
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcast = new Intent();

								broadcast.setAction("com.mitato.Gorgwasof.Audio131019.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored before the broadcast is sent, so receivers calling
								// getPlaylist get the new list. The status stays FRESH as set by
								// loadPlaylist.
								Audio131019_PlaylistManager.currentPlaylist = playlist;
								
								broadcast.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILENAME", filepath);

								this.sendBroadcast(broadcast);
							}
						}
						else
						{
							Intent broadcast = new Intent();
							
							broadcast.setAction("com.mitato.Gorgwasof.Audio131019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND,
							// so receivers can tell why nothing loaded.
							broadcast.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.STATUS", this.status.name());
							broadcast.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILENAME", filepath);

							this.sendBroadcast(broadcast);
						}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filepath, null);
				}
            }
            else
            	if ("com.mitato.Gorgwasof.Audio131019.PlaylistManager.action.EXPAND".equals(action))
            	{
                	// EXPAND rebuilds the current playlist from four string-array resources named
                	// by the intent. It keeps the existing id and title and copies source, shuffle
                	// mode, repeat mode and className.
                	this.setStatus(PlaylistStatus.EXPANDING);
            		
					final Playlist list = Audio131019_PlaylistManager.currentPlaylist;
					Playlist playlist = null;
					
					if (list != null)
					{
						final String id = list.id;
						
						// Each resource id defaults to 0 when absent, so callers must supply all
						// four.
						final int filesId = intent.getIntExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILES_RES_ID", 0);
						final int titlesId = intent.getIntExtra("com.mitato.Gorgwasof.PlaylistManager.extra.TITLES_RES_ID", 0);
						final int descriptionId = intent.getIntExtra("com.mitato.Gorgwasof.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						final int typesId = intent.getIntExtra("com.mitato.Gorgwasof.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						
						final String filepath = intent.getStringExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILENAME");

						// A save after expanding happens only when SAVE_AFTER_EXPANDING is true
						// and the file name is not the empty string.
						final boolean save = ((!"".equals(filepath)) && intent.getBooleanExtra("com.mitato.Gorgwasof.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
						
						// Cancellation is checked before any resources are read, and the job
						// returns without building.
						if (this.cancelled)
						{
							this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							this.broadcastError(null, list.id);
							return;
						}
						else
							if (list != null)
							{
								final Resources resources = this.getResources();
								
								if (resources != null)
								{									
									this.builder = new Playlist.PlaylistBuilder(list.id, list.title);
									
									if (this.builder != null)
									{
										final String[] files = resources.getStringArray(filesId);
										final String[] titles = resources.getStringArray(titlesId);
										final String[] descriptions = resources.getStringArray(descriptionId);
										final String[] types = resources.getStringArray(typesId);
										
										final Playlist.PlaylistBuilder playlistBuilder = this.builder;
										
										playlistBuilder.source = list.source;
										playlistBuilder.shuffleMode = list.shuffleMode;
										playlistBuilder.repeatMode = list.repeatMode;
										playlistBuilder.className = list.className;
										
										playlist = playlistBuilder.addTracks(files, titles, descriptions, types).build();
									}
								}
							}
								
						// A builder cancelled during build wins over any playlist it returned.
						if ((this.builder != null) && this.builder.isCancelled())
						{
							this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							this.broadcastError(null, id);
						}
						else
							if (playlist != null)
							{
								this.setStatus(PlaylistStatus.EXPANDED);

								if (playlist != null)
								{
									Intent broadcast = new Intent();

									broadcast.setAction("com.mitato.Gorgwasof.Audio131019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
									broadcast.addCategory(Intent.CATEGORY_DEFAULT);

									Audio131019_PlaylistManager.currentPlaylist = playlist;
									
									broadcast.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

									this.sendBroadcast(broadcast);
								}
								
								// The save runs after currentPlaylist is replaced and
								// PLAYLIST_EXPANDED is sent, so a failed save produces an ERROR
								// broadcast after the expanded one.
								if (save)
									this.savePlaylist(playlist, filepath);
							}	
							else
							{
								this.setStatus(PlaylistStatus.ERROR_EXPANDING);
								this.broadcastError(null, id);
							}
					}
					else
					{
						// With no current playlist there is nothing to expand, and the error
						// broadcast carries neither file name nor id.
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, null);
					}
                }
            	else
            		if ("com.mitato.Gorgwasof.Audio131019.PlaylistManager.action.SAVE".equals(action))
					{
						this.setStatus(PlaylistStatus.SAVING);
						
						// Saves whatever currentPlaylist holds at this moment. A null playlist
						// ends in ERROR_SAVING inside savePlaylist.
						this.savePlaylist(Audio131019_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILENAME"));
					}
            		else
                		if ("com.mitato.Gorgwasof.Audio131019.PlaylistManager.action.CANCEL".equals(action))
    					{
                			// Nothing is done here, because the cancel was already acted on in
                			// onStartCommand.
                			;
    					}
        }
    }

	/**
	 * onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes effect
	 * while another job is still running on the worker. It sets the flag, marks the loader
	 * CANCELLED, cancels the builder and stops the service. The intent is still passed to super
	 * and reaches the empty CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
			if ("com.mitato.Gorgwasof.Audio131019.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				this.cancelled = true;

				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;

				if (this.builder != null)
					this.builder.cancel();

				this.stopSelf();
			}
		
		return(super.onStartCommand(intent, flags, startId));
	}
}
