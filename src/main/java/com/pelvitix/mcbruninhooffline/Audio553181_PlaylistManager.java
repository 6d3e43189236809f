/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so the static helpers can query progress from
 * any Context. The loaded or expanded playlist lives in a static field that outlives each service
 * instance and is read by the expand and save actions. Cancel intents are caught in onStartCommand
 * on the main thread, which sets a flag and cancels the active file loader or builder;
 * onHandleIntent checks these flags after its work returns. Expanding reads the static playlist,
 * so a load or setCurrentPlaylist must come first.
 */
package com.pelvitix.mcbruninhooffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio553181_PlaylistManager extends IntentService {

   // intent parameters
   static public final String EXTRA_FILENAME =
      "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILENAME";
   /**
    * The four resource-id extras name string arrays that expand reads; each defaults to 0 when
    * absent.
    */
   static public final String EXTRA_FILES_RES_ID = 
      "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.FILES_RES_ID";
   static public final String EXTRA_TITLES_RES_ID =
      "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TITLES_RES_ID";
   static public final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   static public final String EXTRA_TRACK_TYPES_RES_ID = 
      "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   /**
    * Load reads this with a default of 24*60*60*1000 = 86,400,000 ms; a value of zero or less
    * turns off the age check.
    */
   static public final String EXTRA_MAX_AGE_MILLISECS =
      "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
   /**
    * Honoured only when the filename extra is not the empty string.
    */
   static public final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   static public final String EXTRA_PLAYLIST_ID = 
      "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.PLAYLIST_ID";
   /**
    * Carries status.name() in the not-loaded and error broadcasts, so receivers learn why the
    * request failed.
    */
   static public final String EXTRA_STATUS = "com.pelvitix.mcbruninhooffline.PlaylistManager.extra.STATUS";
   
   /**
    * Action and broadcast strings all start with getActionPrefix(); the EXTRA_ keys use a
    * different prefix.
    */
   static public final String ACTION_LOAD =
      "com.pelvitix.mcbruninhooffline.Audio553181.PlaylistManager.action.LOAD";
   static public final String ACTION_EXPAND =
      "com.pelvitix.mcbruninhooffline.Audio553181.PlaylistManager.action.EXPAND";
   static public final String ACTION_SAVE =
      "com.pelvitix.mcbruninhooffline.Audio553181.PlaylistManager.action.SAVE";
   static public final String ACTION_CANCEL = 
      "com.pelvitix.mcbruninhooffline.Audio553181.PlaylistManager.action.CANCEL";
   
   /**
    * Sent only through LocalBroadcastManager, so they stay inside this app's process.
    */
   static private final String BROADCAST_PLAYLIST_LOADED = 
      "com.pelvitix.mcbruninhooffline.Audio553181.PlaylistManager.broadcast.PLAYLIST_LOADED";
   static private final String BROADCAST_PLAYLIST_NOT_LOADED = 
      "com.pelvitix.mcbruninhooffline.Audio553181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   static private final String BROADCAST_PLAYLIST_EXPANDED =  
      "com.pelvitix.mcbruninhooffline.Audio553181.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   static private final String BROADCAST_PLAYLIST_SAVED =  
         "com.pelvitix.mcbruninhooffline.Audio553181.PlaylistManager.broadcast.PLAYLIST_SAVED";
   static private final String BROADCAST_ERROR =  
         "com.pelvitix.mcbruninhooffline.Audio553181.PlaylistManager.broadcast.ERROR";

   // preferences
   static private final String PREFS_NAME = "com.pelvitix.mcbruninhooffline.Audio553181.PlaylistManager";
   /**
    * The only key written; it holds the enum constant's name.
    */
   static private final String PREFS_KEY_STATUS = "STATUS"; 

   private LocalBroadcastManager broadcastManager;
   /**
    * Static so the playlist survives after the service stops between intents; set by
    * setCurrentPlaylist and by the loaded and expanded broadcasts.
    */
   private static Playlist currentPlaylist = null;
   /**
    * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
    * read them on the main thread.
    */
   private volatile Playlist.PlaylistBuilder playlistExpander;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set by a cancel intent and never cleared in this class, so it stays set for the rest of this
    * service instance.
    */
   private volatile boolean cancelled;
   private volatile Playlist.PlaylistFile playlistFile;


   public Audio553181_PlaylistManager()
   {
      super("Audio553181_PlaylistManager");
   }


   // status
   
   static PlaylistStatus readStatus(Context contextWrapper)
   {
      // Falls back to UNKNOWN when nothing has been stored yet; the stored string always comes
      // from PlaylistStatus.name(), so valueOf can parse it.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 
                                                                    Context.MODE_PRIVATE);
      if (null != prefs  &&  prefs.contains(PREFS_KEY_STATUS))
         status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      return status;
   }
   

   /**
    * Gives the shared start of every ACTION_ and BROADCAST_ string, for example for matching
    * actions by prefix.
    */
   public static String getActionPrefix()
   {
      return "com.pelvitix.mcbruninhooffline.Audio553181.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * The three status checks below read preferences rather than the instance field, so they work
    * with no service instance running.
    */
   static boolean isExpanding(Context contextWrapper)
   {
      return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
   }

   static boolean isLoadingOrExpanding(Context contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);
      return ((status == PlaylistStatus.LOADING)  ||  (status == PlaylistStatus.EXPANDING));
   }

   static boolean isSavingOrExpanding(Context contextWrapper)
   {
      PlaylistStatus status = readStatus(contextWrapper);
      return ((status == PlaylistStatus.SAVING)  ||  (status == PlaylistStatus.EXPANDING));
   }

   /**
    * Passes a max age of 0, so the file is accepted whatever its age; without the extra, load
    * would fall back to the one-day limit.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent result = new Intent(Audio553181_PlaylistManager.ACTION_LOAD,
                                 (Uri)null, 
                                 context,
                                 Audio553181_PlaylistManager.class);
      result.putExtra(EXTRA_FILENAME, filename);
      result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return result;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy()
   {
      // A running load is marked cancelled unless the status is SAVING, so a save that is under
      // way can still finish its write.
      if (  (this.status != PlaylistStatus.SAVING)
          && (null != playlistFile)  
          && (playlistFile.isLoading()  ||  playlistFile.isSaving()) )
         playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      
      // Only a builder that has not finished yet is cancelled.
      if ((null != playlistExpander)  &&  (playlistExpander.isPending()  ||  playlistExpander.isRunning()))
         playlistExpander.cancel();
      
      super.onDestroy();
   }
   
   @Override
   protected void onHandleIntent(Intent intent)
   {
      // IntentService calls this on its single worker thread, so intents are handled in the order
      // they were queued.
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                                                             24 * 60 * 60 * 1000);
            // A missing or empty filename never reaches loadPlaylist; it is reported as
            // ERROR_LOADING.
            if (filename != null  &&  !"".equals(filename))
            {
               final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
               // Catches a cancel that arrived while loadPlaylist was running; playlistExpander
               // may still hold a builder from an earlier expand in the same instance.
               if (!cancelled  &&  
                    ((null == playlistFile)   ||  !playlistFile.isCancelled())  &&
                    ((null == playlistExpander)  ||  !playlistExpander.isCancelled()))
               {
                  // A null playlist means loadPlaylist has already set NOT_FOUND, STALE or
                  // ERROR_LOADING, and that status goes out in the broadcast.
                  if (null != playlist)
                     broadcastPlaylistLoaded(filename, playlist);
                  else
                     broadcastPlaylistNotLoaded(filename);
               }
               else
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // Works on one snapshot of the static field, so a setCurrentPlaylist call during
            // expansion does not change the playlist used here.
            final Playlist playlist = currentPlaylist;
            if (null != playlist)
            {
               final String playlistId = playlist.id;
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // With no filename extra at all, the null check passes and the flag is read;
               // savePlaylist then rejects the null name with ERROR_SAVING.
               final boolean saveAfterExpanding = (!"".equals(filename)) ? 
                                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : 
                                  false;
               Playlist expandedPlaylist =  null;
               // A cancel that arrived before this point skips building entirely.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               }
               else if (null != playlist)
               {
               
                  Resources resources = getResources();
                  if (null != resources)
                  {
                     // The builder is kept in a field so that onStartCommand and onDestroy can
                     // cancel it while addTracks or build is running; it copies the source
                     // playlist's modes and player state first.
                     playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
                     if (null != playlistExpander)
                     {
                        playlistExpander.expandMode = playlist.expandMode;
                        playlistExpander.repeatMode = playlist.repeatMode;
                        playlistExpander.shuffleMode = playlist.shuffleMode;
                        playlistExpander.playerState = playlist.playerState;
                        expandedPlaylist = playlistExpander.addTracks(resources.getStringArray(filesResId),
                                                                      resources.getStringArray(titlesResId),
                                                                      resources.getStringArray(descriptionsResId),
                                                                      resources.getStringArray(trackTypesResId))
                                             .build();
                     }
                  }
               }
               // Cancellation is checked before the result, so a builder cancelled mid-build
               // reports CANCELLED_EXPANDING even when build returned a playlist.
               if ((null != playlistExpander)  &&  playlistExpander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId); 
               }
               else if (null != expandedPlaylist)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is passed the playlist from before expansion; the broadcast call
                  // below then replaces currentPlaylist with expandedPlaylist.
                  AudioService.onPlaylistExpanded(playlist);
                  broadcastPlaylistExpanded(expandedPlaylist);
                  if (saveAfterExpanding)
                  {
                     // Saving overwrites the EXPANDED status with SAVED or ERROR_SAVING.
                     savePlaylist(expandedPlaylist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId); 
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            // If no playlist is held yet, savePlaylist reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // cancelling is handled in onStartCommand
         }
      }
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Runs on the main thread for each startService call, before the intent is queued, so a
      // cancel takes effect while onHandleIntent is still busy; the cancel intent itself is still
      // queued and does nothing there.
      if (null != intent  &&  ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;
         if (null != playlistFile)
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
         if (null != playlistExpander)
            playlistExpander.cancel();
         // Stopping leads to onDestroy, which repeats the cancellation for any loader or builder
         // that is still active.
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }
   
   
   //----------------------------------------------------------------------------------------------
   
   
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
   {
      Playlist playlist = null;
      // Stored in the field so that a cancel can mark it CANCELLED while load is reading.
      playlistFile = new Playlist.PlaylistFile();
      if (playlistFile != null)
      {
         try
         {
            // Taken before reading, so the time spent loading does not count toward the file's
            // age.
            final long loadStartTimestampMillisecs = System.currentTimeMillis();
            // read playlist file
            playlistFile.load(this, filename);
            // if reading the playlist file went through and it is not yet expired, create the playlist
            if (playlistFile.isCancelled()  ||  playlistFile.isFailed())
            {
               // nothing was read, so no playlist is returned
               if (!playlistFile.isCancelled())
                  setStatus(PlaylistStatus.ERROR_LOADING);
            }
            else
            {
               // Example: with a limit of 86,400,000 ms and a file written 90,000,000 ms before
               // the load started, the age exceeds the limit, so the status is STALE and no
               // playlist is returned; a timestamp in the future gives a negative age, which is
               // also STALE.
               final long ageMillisecs = loadStartTimestampMillisecs - playlistFile.timestamp;
               if ((maxAgeMillisecs <= 0)  ||  ((ageMillisecs >= 0  &&  ageMillisecs <= maxAgeMillisecs)))
               {
                  // AudioService hears of the playlist before onHandleIntent sends the loaded
                  // broadcast.
                  playlist = playlistFile.getPlaylist(this);
                  // set status to fresh
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               }
               else
               {
                  // set status to stale
                  setStatus(PlaylistStatus.STALE);
               }
            }
         }
         catch (FileNotFoundException exc)
         {
            // set status to not found
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException exc)
         {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // give NOT_FOUND; every other read failure ends here.
            exc.printStackTrace();
            // set status to error
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }


   private void savePlaylist(Playlist playlist, final String filename)
   {
      // Every path except a successful save falls through to ERROR_SAVING: a null playlist, a null
      // or empty filename, or an IOException.
      if (null != playlist  &&  null != filename  &&  !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         // Kept in the field; while the status is SAVING, onDestroy leaves this writer alone.
         playlistFile = new Playlist.PlaylistFile(playlist);
         if (null == playlistFile)
            return;
         try
         {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            // Returning here skips the error broadcast below.
            return;
         }
         catch (IOException exc)
         {
            exc.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   } // end method savePlaylist


   private void broadcastPlaylistNotLoaded(String filename)
   {
      final Intent result = new Intent();
      result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      result.addCategory(Intent.CATEGORY_DEFAULT);
      // Lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
      result.putExtra(EXTRA_STATUS, status.name());
      result.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(result);
   }


   private void broadcastError(String filename, String playlistId)
   {
      final Intent result = new Intent();
      result.setAction(BROADCAST_ERROR);
      result.addCategory(Intent.CATEGORY_DEFAULT);
      result.putExtra(EXTRA_STATUS, status.name());
      // Callers pass null for whichever identifier they lack, and that extra is then left out of
      // the intent.
      if (null != filename)
         result.putExtra(EXTRA_FILENAME, filename);
      if (null != playlistId)
         result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(result);
   }


   private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
   {
      if (null != expandedPlaylist)
      {
         final Intent result = new Intent();
         result.setAction(BROADCAST_PLAYLIST_EXPANDED);
         result.addCategory(Intent.CATEGORY_DEFAULT);
         // The playlist travels through the static field rather than the intent; only its id is
         // broadcast.
         currentPlaylist = expandedPlaylist;
         result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
         broadcastManager.sendBroadcast(result);
      }
   }


   private void broadcastPlaylistLoaded(String filename, Playlist playlist)
   {
      if (null != playlist)
      {
         final Intent result = new Intent();
         result.setAction(BROADCAST_PLAYLIST_LOADED);
         result.addCategory(Intent.CATEGORY_DEFAULT);
         // Set before the broadcast is sent, so the playlist is already in place when the id goes
         // out.
         currentPlaylist = playlist;
         result.putExtra(EXTRA_FILENAME, filename);
         result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
         broadcastManager.sendBroadcast(result);
      }
   }


   private void broadcastPlaylistSaved(String filename)
   {
      final Intent result = new Intent();
      result.setAction(BROADCAST_PLAYLIST_SAVED);
      result.addCategory(Intent.CATEGORY_DEFAULT);
      result.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(result);
   }


   private void setStatus(PlaylistStatus newStatus)
   {
      // The field feeds the broadcasts' EXTRA_STATUS, while the preference feeds readStatus.
      status = newStatus;
      putStatus(PREFS_KEY_STATUS, newStatus);
   }


   private void putStatus(String key, PlaylistStatus status)
   {
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (null != prefs)
      {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if (null != prefsEditor)
         {
            prefsEditor.putString(key, status.name());
            // commit writes synchronously, which is acceptable because setStatus runs on the
            // worker thread except for the onStartCommand path, which does not call it.
            prefsEditor.commit();
         }
      }
   } // end method putStatus


} // end class Audio553181_PlaylistManager
