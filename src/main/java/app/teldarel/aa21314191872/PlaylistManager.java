/*
 * Runs playlist loading, expanding and saving on the single worker thread of an IntentService, one
 * queued intent at a time, and reports each outcome as a local broadcast whose action starts with
 * getActionPrefix(). Every step records a PlaylistStatus both in the status field and in
 * SharedPreferences, so the static isLoading, isExpanding and isBusy queries can read it from any
 * context without a service instance. A loaded or expanded playlist becomes the static
 * currentPlaylist, which EXPAND uses as its base and SAVE writes out. CANCEL is acted on in
 * onStartCommand on the main thread: it flags the instance, cancels the live loader and expander,
 * and stops the service.
 */
package app.teldarel.aa21314191872;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService
{
  /**
   * Every action and broadcast name is this prefix plus a suffix, so senders and receivers must
   * build names the same way.
   */
  public static String getActionPrefix() {
    return "app.teldarel.aa21314191872.Audioplayer_1587782183_67966add82.PlaylistManager.";
  }
  /**
   * The max age of 0 turns off the staleness test in loadPlaylist, so a playlist loaded through
   * this intent is accepted however old its timestamp is.
   */
  static Intent createLoadIntent(  Context context,  String filename)
	{
	  Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, PlaylistManager.class);
	  intent.putExtra("app.teldarel.aa21314191872.PlaylistManager.extra.FILENAME", filename);
	  intent.putExtra("app.teldarel.aa21314191872.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); 
	  return intent;  
  }    
  static void setCurrentPlaylist(final Playlist playlist)
	{  
    currentPlaylist = playlist;
	}
  static Playlist getCurrentPlaylist()
	{
    return currentPlaylist;
	}
  private LocalBroadcastManager broadcastManager;
  /**
   * Written only in onStartCommand on a CANCEL intent and read on the worker thread, hence
   * volatile; nothing here clears it once set.
   */
  private volatile boolean cancelled;
  private volatile Playlist.Expander expander;
  private volatile Playlist.Loader loader;
  private static Playlist currentPlaylist;	// Last loaded or expanded playlist, shared across service instances
  /**
   * Mirrors the persisted status and is also read by onDestroy and broadcastError, which may run
   * on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * These checks read the persisted status, so they report the last status written, even after the
   * service has been destroyed.
   */
  static boolean isExpanding(  final ContextWrapper context)
	{
	  return (readStatus(context) == PlaylistStatus.EXPANDING);
	}  
  static boolean isLoading(  final ContextWrapper context)
	{
	  final PlaylistStatus status = readStatus(context);
	  return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}  
 
  static boolean isBusy(  final ContextWrapper context)
	{
	  final PlaylistStatus status = readStatus(context);
	  
	  return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}  
	
  public PlaylistManager() {
    super("PlaylistManager");
  }

@Override
protected void onHandleIntent(final Intent intent)
{ 
  if (intent != null)
  {
    final String action = intent.getAction();
    
    if ((getActionPrefix() + "action.LOAD").equals(action))
    {
      setStatus(PlaylistStatus.LOADING); 
      
      final String filename = intent.getStringExtra("app.teldarel.aa21314191872.PlaylistManager.extra.FILENAME");
      // When the extra is absent the limit is 24 * 3600 * 1000 = 86,400,000 ms, one day.
      final long maxAgeMillis = intent.getLongExtra("app.teldarel.aa21314191872.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);
          
      if (filename == null || "".equals(filename))
      {
          setStatus(PlaylistStatus.ERROR_LOADING); 
          broadcastError(filename, null);
          return;
      }
      final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      
      // Any of three signals ends the load as cancelled: the flag set by onStartCommand, a
      // cancelled loader, or a cancelled expander kept in the field from an earlier intent of this
      // instance.
      if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))  // The intent has been cancelled and should not continue...   
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      } 
      if (playlist == null)
      {
        // The STATUS extra tells receivers why nothing was loaded: STALE, NOT_FOUND or
        // ERROR_LOADING, which a loader that ended FAILED reports too.
        final Intent notification = new Intent();
	    	notification.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	    	notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra("app.teldarel.aa21314191872.PlaylistManager.extra.STATUS", status.name());
				notification.putExtra("app.teldarel.aa21314191872.PlaylistManager.extra.FILENAME", filename);
	    	broadcastManager.sendBroadcast(notification);
        return;
      }
      final Intent notification = new Intent();
	    notification.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	    notification.addCategory(Intent.CATEGORY_DEFAULT);
	    // The static playlist is set before sending, so a receiver that calls getCurrentPlaylist
	    // on this broadcast gets the new playlist.
	    currentPlaylist = playlist;
	    notification.putExtra("app.teldarel.aa21314191872.PlaylistManager.extra.FILENAME", filename);
	    notification.putExtra("app.teldarel.aa21314191872.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	    broadcastManager.sendBroadcast(notification);
    }
    else if ((getActionPrefix() + "action.EXPAND").equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = null;
            
      final Playlist currentPlaylist = getCurrentPlaylist();
      
      if (currentPlaylist != null)
      {
        // Missing resource ids default to 0 and are passed unchanged to getStringArray.
        final int filesResId = intent.getIntExtra("app.teldarel.aa21314191872.PlaylistManager.extra.FILES_RES_ID", 0);
        final int titlesResId = intent .getIntExtra("app.teldarel.aa21314191872.PlaylistManager.extra.TITLES_RES_ID", 0);
        final int descriptionsResId = intent.getIntExtra("app.teldarel.aa21314191872.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);        
        final int trackTypesResId = intent.getIntExtra("app.teldarel.aa21314191872.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        final String filename = intent.getStringExtra("app.teldarel.aa21314191872.PlaylistManager.extra.FILENAME");
        // The flag counts only when the filename is not the empty string; a null filename still
        // passes this test and savePlaylist then reports ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(filename)
            && intent.getBooleanExtra("app.teldarel.aa21314191872.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
  
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          return;
        }
        else if (currentPlaylist != null)
        {
          final Resources res = this.getResources();
          if (res != null)
          {
            // Kept in a field so that onStartCommand and onDestroy can cancel it while expand is
            // running on this thread.
            expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.title);
            if (expander != null)
            {
              final String[] files = res.getStringArray(filesResId);
              final String[] titles = res.getStringArray(titlesResId);
              final String[] descriptions = res.getStringArray(descriptionsResId);
              final String[] trackTypes = res.getStringArray(trackTypesResId);
                
              expander.basePath = currentPlaylist.basePath;
              expander.author = currentPlaylist.author;
              expander.description = currentPlaylist.description;
              expander.artwork = currentPlaylist.artwork;
                
              playlist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          } 
        }
      
        // Checked after expand returns, because a cancel from the main thread can arrive while
        // expand is running.
        if (expander != null && expander.isCancelled())  // The intent has been cancelled and should not continue...   
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.id);
          return;         
        }
        if (playlist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          
          // AudioService receives the expanded playlist. It becomes current only in the next
          // block.
          AudioService.onPlaylistExpanded(playlist);
  
          if (playlist != null)
          {
            final Intent notification = new Intent();
		        notification.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            notification.addCategory(Intent.CATEGORY_DEFAULT);
		        // Set before the broadcast for the same reason as in the LOAD branch, so receivers
		        // see the expanded playlist as current.
		        setCurrentPlaylist(playlist);
            notification.putExtra("app.teldarel.aa21314191872.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		        broadcastManager.sendBroadcast(notification);
          }
          if (saveAfterExpanding) 
          {
            savePlaylist(playlist, filename); 
          }
        } 
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, currentPlaylist.id);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    }
    else if ((getActionPrefix() + "action.SAVE").equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever playlist is current; if none has been loaded or expanded, savePlaylist
      // reports ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra("app.teldarel.aa21314191872.PlaylistManager.extra.FILENAME"));
    }
    else if ((getActionPrefix() + "action.CANCEL").equals(action))
    {
      // Cancelling is handled in onStartCommand
    }
  }
 }


	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
  {
    Playlist result = null;
    // Stored in the field so that a CANCEL or onDestroy on the main thread can mark it cancelled
    // during load.
    this.loader = new Playlist.Loader();
    if (loader != null)
    {
            
      try
      {  
        // Taken before loading, so the age is measured from when the load started.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled load returns null with the status still LOADING; onHandleIntent then sees
        // the cancelled loader and sets CANCELLED_LOADING.
        if (loader.isCancelled())  // The loader has been cancelled   
        {
        }
        else if (loader.state == Playlist.Loader.LoadState.FAILED)
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        else
        {      
          final long playlistAgeMillis = now - loader.timestampMillis;
        
          // A timestamp in the future counts as stale too. Example: max age 86,400,000 and a
          // timestamp 90,000,000 ms before now gives an age above the limit, so STALE and a null
          // result.
          if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis))  // The stored playlist is too old
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            result = new Playlist(this.loader, this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
          }
        }
      }	
      catch(final FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }	      
      catch(final IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }	      
    }
    return result;
  }
	
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  private void savePlaylist(final Playlist playlist, final String filename)
  {
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING); 
    // The loader wraps the playlist for writing and replaces the field, and the SAVING status set
    // just above stops onDestroy from cancelling it.
    loader = new Playlist.Loader(playlist);
    if (loader != null) 
    {
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }	      
      catch(final IOException e)
      {
        e.printStackTrace();
      }
    }
    else
    {
      return;
    }
    // Reached only when save threw an IOException; success returns early after its broadcast.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  
  /**
   * The field is updated before the preferences so that a broadcastError sent right after carries
   * this status; commit writes synchronously, so readStatus sees the value once this returns.
   */
  private void setStatus(final PlaylistStatus status)
  {
    this.status = status; 
    saveStatus("STATUS", status);
  }  
  
  
 static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    final SharedPreferences preferences = contextWrapper.getSharedPreferences("app.teldarel.aa21314191872.Audioplayer_1587782183_67966add82.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      if (preferences.contains("STATUS"))
      {
        // saveStatus stores the enum name(), which valueOf maps back to the same constant.
        result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }

 
  /**
   * The STATUS extra comes from the field, so callers set the status before calling this; filename
   * and playlist id are added only when non-null.
   */
  private void broadcastError(final String filename, final String playlistId)
  {
    final Intent notification = new Intent();
	  notification.setAction(getActionPrefix() + "broadcast.ERROR");
	  notification.addCategory(Intent.CATEGORY_DEFAULT);
	  notification.putExtra("app.teldarel.aa21314191872.PlaylistManager.extra.STATUS", status.name());
	  if (filename != null)
	  {
	    notification.putExtra("app.teldarel.aa21314191872.PlaylistManager.extra.FILENAME", filename);
	  }
	  if (playlistId != null)
	  {
	    notification.putExtra("app.teldarel.aa21314191872.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	  }
	  broadcastManager.sendBroadcast(notification);
  }

  
  private void broadcastSaved(final String filename)
  {
    final Intent notification = new Intent();
	  notification.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
	  notification.addCategory(Intent.CATEGORY_DEFAULT);


	  notification.putExtra("app.teldarel.aa21314191872.PlaylistManager.extra.FILENAME", filename);
 
	  broadcastManager.sendBroadcast(notification);
  }
  
  private void saveStatus(final String preferenceKey, final PlaylistStatus value)
	{
	  final SharedPreferences preferences = getSharedPreferences("app.teldarel.aa21314191872.Audioplayer_1587782183_67966add82.PlaylistManager", MODE_PRIVATE);
	  if (preferences != null)
	  {    
	    final SharedPreferences.Editor editor = preferences.edit();
	    if (editor != null)
	    {      
	      editor.putString(preferenceKey, value.name());
        editor.commit();
      }
	  }    
	}  
	

  @Override
  public void onDestroy()
  {
    // Cancelling here sets the loader state directly instead of calling a method, unlike the
    // expander below.
    if (status != PlaylistStatus.SAVING)  // Keep the loader running while saving
    {
      if (loader != null)
      {
        if (loader.state == Playlist.Loader.LoadState.PENDING || loader.state == Playlist.Loader.LoadState.RUNNING)
        {
		      loader.state = Playlist.Loader.LoadState.CANCELLED;
        }
      }
    }
	  if (expander != null)
	  {
		  if (expander.state == Playlist.Expander.ExpandState.PENDING || expander.state == Playlist.Expander.ExpandState.RUNNING)
		  {
			  expander.cancel();
		  } 
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so a CANCEL takes effect while an
    // earlier intent is still being handled on the worker thread.
    if (intent != null)
    {
	    final String action = intent.getAction();
	  	if ((getActionPrefix() + "action.CANCEL").equals(action))
	  	{
	      cancelled = true;    
		    if (loader != null)
		    {
			    loader.state = Playlist.Loader.LoadState.CANCELLED;
		    }
		    if (expander != null)
		    {
			    expander.cancel();
		    }
		    stopSelf();
      }
    }
    
    // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
