/*
 * Loads, expands and saves a playlist as an IntentService, handling queued intents one at a time
 * on a worker thread and reporting each outcome as a local broadcast. The intent's action picks
 * the branch in onHandleIntent: LOAD reads a file through loadPlaylist, EXPAND builds a larger
 * playlist from string-array resources on top of the loaded one, and SAVE writes the loaded
 * playlist through savePlaylist. The current playlist lives in a static field, and each step's
 * status is kept both in a field and in shared preferences, so static helpers can read it without
 * the service. CANCEL flips volatile state that the worker checks after each slow stage.
 */
package com.E.L.I.lab.dev3939.andapps060;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio151930_PlaylistManager extends IntentService
{
	/**
	 * In-memory copy of the last status passed to setStatus; volatile because onStartCommand and
	 * onDestroy read it on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND branches after
	 * their slow steps.
	 */
	private volatile boolean cancelled;	
	/**
	 * Loader for the current load or save, replaced at the start of each; held in a field so the
	 * main thread can mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;
	/**
	 * Builder for the current expand, held in a field so onStartCommand and onDestroy can cancel
	 * it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static so the playlist outlives one service instance: an IntentService stops once its queue
	 * is empty, and a later EXPAND or SAVE intent reads this field from a new instance.
	 */
	private static Playlist loadedPlaylist;	

	public Audio151930_PlaylistManager()
	{
		super("Audio151930_PlaylistManager");					
	}		
	
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, which only runs when maxAge
	 * > 0.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
	    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps060.Audio151930.PlaylistManager.action.LOAD", null, context, Audio151930_PlaylistManager.class);
	    intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", filename);	
	    intent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	    return intent;
	}

	/**
	 * Returns null when the header read is cancelled or fails, when the file is stale, or on an
	 * I/O error; status is set to match in every case except cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;							
		playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo != null)
		{
			try
			{
			    // The clock is read before the load, so the age is measured from when the request
			    // started rather than after a slow read.
			    long now = System.currentTimeMillis();
			    playlistIo.load(this, filename);
				if (playlistIo.isCancelled() || playlistIo.hasFailed())
				{
					if (!playlistIo.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;	
				}
				// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age is
				// 90000000 > maxAge, so STALE; a timestamp in the future gives a negative age and
				// is also STALE.
				long age = now - playlistIo.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// The full playlist is read only after the cancel, failure and age checks pass;
				// AudioService is told before the caller sends PLAYLIST_LOADED.
				playlist = playlistIo.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);              
                AudioService.onPlaylistLoaded(playlist);				
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// before the general one to keep NOT_FOUND apart from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);              
			}
			catch (IOException e)
			{			
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);              
			}
		}
		return playlist;
		
	}
	
	/**
	 * Common prefix of the action and broadcast strings used here, e.g. prefix + "action.LOAD" or
	 * prefix + "broadcast.ERROR".
	 */
	static public String getActionPrefix()
	{
		return "com.E.L.I.lab.dev3939.andapps060.Audio151930.PlaylistManager.";
	}

    /**
     * Reads the status persisted by setStatus, so callers need only a context, not the running
     * service; UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.E.L.I.lab.dev3939.andapps060.Audio151930.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS"))
        {
            String statusStr = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }
	
	/**
	 * Lets other code place a playlist for later EXPAND and SAVE intents, which read this field
	 * rather than taking a playlist from the intent.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * On success broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null or empty
	 * filename, or an IOException falls through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
	    if (playlist != null && filename != null && !"".equals(filename))
	    {
	        // SAVING is set here as well as by the SAVE branch, so an expand followed by a save
	        // also keeps cancel in onStartCommand and onDestroy away from the loader.
	        setStatus(PlaylistStatus.SAVING);
	                 	        
    	    playlistIo = new Playlist.PlaylistLoader(playlist);
    		if (playlistIo == null)
    			return;
    		try
    		{						
    			playlistIo.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			Intent localIntent = new Intent();
    			localIntent.setAction("com.E.L.I.lab.dev3939.andapps060.Audio151930.PlaylistManager.broadcast.PLAYLIST_SAVED");
    			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			localIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", filename);                				                    				
                broadcaster.sendBroadcast(localIntent);
                return;
    		}							
    		catch (IOException e)
    		{
    			e.printStackTrace();
    		}
	    }
	    
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);		
	}
	
    /**
     * Persists the name with commit(), which writes synchronously, so a getStatus call made after
     * this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status)
	{
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.E.L.I.lab.dev3939.andapps060.Audio151930.PlaylistManager", MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor edit = settings.edit();
            if (edit != null)
            {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }       
	}

    /**
     * Carries the current status name, so callers set the failure status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent localIntent = new Intent();
        localIntent.setAction("com.E.L.I.lab.dev3939.andapps060.Audio151930.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            localIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            localIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(localIntent);
    } 
    	
    static Playlist getLoadedPlaylist()
    {    	    	    
        return loadedPlaylist;
    }
    
    /**
     * These helpers reflect the last persisted step, not whether the service is still running.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate()
	{
		super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{		
		// Cancel a running load, but let a save in progress finish.
		if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isLoading() || playlistIo.isSaving()))		
			playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;			
		if (expander != null && (expander.isRunning() || expander.isPending()))			
			expander.cancel();		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{		
		if (intent != null)
		{	    	    			
			final String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps060.Audio151930.PlaylistManager.action.LOAD".equals(action))
			{							
			    // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
			    setStatus(PlaylistStatus.LOADING);
			    				
				final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME");
				// An intent without this extra gets 86400000 ms, that is 24 hours.
				final long maxAge = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);				
				
				if (filename == null || "".equals(filename))
				{				
				    setStatus(PlaylistStatus.ERROR_LOADING);
				    broadcastError(filename, null);				    
				    return;
				}		        								
				
				Playlist playlist = loadPlaylist(filename, maxAge);												
							
				// Any of the three cancel signals takes priority over whatever loadPlaylist
				// returned, and overwrites the status it set.
				if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || expander != null && expander.isCancelled())				
				{				    
				    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);                                        
                    return;				    
				}
				
				if (playlist != null)
				{											
                    if (playlist != null)
                    {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.E.L.I.lab.dev3939.andapps060.Audio151930.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so a receiver
                        // calling getLoadedPlaylist sees the new one.
                        loadedPlaylist = playlist;
                        localIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", filename);
						localIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.PLAYLIST_ID", playlist.id);                        
                        broadcaster.sendBroadcast(localIntent);
                    }
					return;
				}
								
				// Reached when loadPlaylist returned null without a cancel; the STATUS extra
				// carries what it set, such as NOT_FOUND or STALE.
				Intent localIntent = new Intent();
				localIntent.setAction("com.E.L.I.lab.dev3939.andapps060.Audio151930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.STATUS", status.name());
				localIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME", filename);				                    				
				broadcaster.sendBroadcast(localIntent);
			}
			else if ("com.E.L.I.lab.dev3939.andapps060.Audio151930.PlaylistManager.action.EXPAND".equals(action))
			{			
			    // EXPANDING is stored before any check so isExpanding and the combined helpers
			    // report it during the build.
			    setStatus(PlaylistStatus.EXPANDING);
			    			    				
				final Playlist playlist = loadedPlaylist;			
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// Each ID names a string-array resource; the four arrays go side by side into
				// addTracks.
				final int stringsId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TITLES_RES_ID", 0);							
				final int descriptionsId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME");
                // Saving is considered only when the filename is not the empty string; a null
                // filename still reads the flag, and savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(filename) ? intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
                Playlist expanded = null;
				
				if (cancelled)				
				{
				    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
				}
				else if (playlist != null)
				{				
					Resources res = getResources();
					if (res != null)
					{
						// Assigned to the field before the build so onStartCommand can cancel it
						// while addTracks and build run.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null)
						{
							String[] files = res.getStringArray(stringsId);
							String[] titles = res.getStringArray(titlesId);						
							String[] descriptions = res.getStringArray(descriptionsId);
							String[] trackTypes = res.getStringArray(trackTypesId);	
			                // Header fields are copied from the loaded playlist so the expanded
			                // one keeps them; only the tracks come from resources.
			                expander.info = playlist.info;
			                expander.comment = playlist.comment;
			                expander.source = playlist.source;			                
			                expander.extras = playlist.extras;	
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}												
				
				// Checked after the build so a cancel that arrives during it wins over a non-null
				// result.
				if (expander != null && expander.isCancelled())
				{
				    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);                    
                    return;
				}
				
				if (expanded != null)
				{
				    setStatus(PlaylistStatus.EXPANDED);
				    // This call gets the expanded playlist; loadedPlaylist is replaced by the
				    // expanded one just after.
				    AudioService.onPlaylistExpanded(expanded);
					if (expanded != null)
					{
						Intent localIntent = new Intent();
						localIntent.setAction("com.E.L.I.lab.dev3939.andapps060.Audio151930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = expanded;
						localIntent.putExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.PLAYLIST_ID", expanded.id);						
						broadcaster.sendBroadcast(localIntent);
					}										
					// Saving runs after PLAYLIST_EXPANDED is sent, so receivers get that broadcast
					// before PLAYLIST_SAVED or a save ERROR.
					if (save)					
						savePlaylist(expanded, filename);					
					return;
				}
				// Reached when no expanded playlist was built, for example when getResources
				// returned null.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}	
            else if ("com.E.L.I.lab.dev3939.andapps060.Audio151930.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever loadedPlaylist holds at this moment; a null one ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                				
                final Playlist playlist = loadedPlaylist;                               
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps060.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }      
			else if ("com.E.L.I.lab.dev3939.andapps060.Audio151930.PlaylistManager.action.CANCEL".equals(action))
			{									
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)	
	{		
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL acts at
		// once even while the worker is busy with an earlier intent.
		if (intent != null && "com.E.L.I.lab.dev3939.andapps060.Audio151930.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{							
			cancelled = true;
			
			if (playlistIo != null && status != PlaylistStatus.SAVING)
				playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;			
			if (expander != null)
				expander.cancel();		
			stopSelf();
		}
		
		// The CANCEL intent is still queued, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}	
}
