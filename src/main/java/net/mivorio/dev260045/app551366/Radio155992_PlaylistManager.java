/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, handling queued
 * intents one at a time and reporting each outcome through LocalBroadcastManager broadcasts. Every
 * status change goes through setStatus, which keeps it in a field and also persists it in shared
 * preferences, so static helpers such as isLoadingOrExpanding can read it from other components
 * through readStatus. The static currentPlaylist is the shared hand-off: a successful LOAD sets
 * it, EXPAND reads it as the source and replaces it with the result, and SAVE writes it out. A
 * CANCEL intent is caught in onStartCommand on the main thread, where it sets the cancelled flag
 * and cancels the active loader or expander; the worker checks these after its step returns.
 */
package net.mivorio.dev260045.app551366;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio155992_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives the service instance between intents; other classes reach it through
   * setCurrentPlaylist and getCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
   * hence volatile.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy cancel the expander and loader from the main
   * thread while the worker is using them.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the last status set; broadcasts read their STATUS extra from here, so each
   * caller sets the status before broadcasting.
   */
  private volatile PlaylistStatus status;
  
  public Radio155992_PlaylistManager()
  {
    super("Radio155992_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }
  
  /**
   * The max age extra of 0 turns off the staleness check in loadPlaylist, unlike the one-day
   * default that onHandleIntent uses when the extra is absent.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155992.PlaylistManager.action.LOAD", null, context, Radio155992_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  public static String getActionPrefix()
  {
    return "net.mivorio.dev260045.app551366.Radio155992.PlaylistManager.";
  }
  
  /**
   * Returns null when the playlist is stale, the file is missing or unreadable, or the loader ends
   * busy or with an error. An error sets ERROR_LOADING; otherwise the status stays LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    // A new loader is stored in the field for each load, so a CANCEL or onDestroy marks this
    // particular load as cancelled.
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader createdLoader = this.loader;
    Playlist playlist = null;
    if (createdLoader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is taken before loading, so the age is measured from when the load started.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasError()))
        {
          // Example: now 1,000,000 and timestamp 900,000 give age 100,000, which is fresh under
          // the 86,400,000 default; a timestamp of 1,100,000 gives age -100,000 and STALE.
          long age = now - this.loader.timestamp;
          // A positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears about the playlist before onHandleIntent sends the PLAYLIST_LOADED
          // broadcast.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        if (this.loader.hasError()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  /**
   * Reads the persisted status, so any context can ask, even after the service instance is gone; a
   * missing key gives UNKNOWN. A stored string that is not a constant name makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("net.mivorio.dev260045.app551366.Radio155992.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return defaultStatus;
  }
  
  /**
   * A null playlist or a null or empty file name skips straight to ERROR_SAVING with an error
   * broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED with the file name, and an
   * IOException falls through to the error path.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The loader field now wraps the playlist being saved; onDestroy leaves it alone while the
      // status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app551366.Radio155992.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        // Returning here keeps a successful save away from the error status and broadcast below.
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * Updates the field first, then persists with commit, which writes synchronously, so readStatus
   * sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("net.mivorio.dev260045.app551366.Radio155992.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The filename and playlist id extras are added only when non-null; the status comes from the
   * field, not from a parameter.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("net.mivorio.dev260045.app551366.Radio155992.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    Radio155992_PlaylistManager.currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * These helpers go through readStatus, so they reflect the persisted value rather than a live
   * instance.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Set before any intent is handled, because onCreate runs before onStartCommand queues work
    // for onHandleIntent.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A running or pending loader is marked cancelled, except during a save, so a write in
    // progress is not interrupted.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("net.mivorio.dev260045.app551366.Radio155992.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is persisted before the file name is checked, so isLoadingOrExpanding reports true
      // for the whole request.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME");
      // When the extra is absent the max age defaults to 86,400,000 ms, which is one day.
      long maxAgeMillis = intent.getLongExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
      // Cancellation through the flag, the loader or the expander wins over the result: even a
      // loaded playlist ends as CANCELLED_LOADING with an error broadcast.
      if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
      {
        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("net.mivorio.dev260045.app551366.Radio155992.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // currentPlaylist is replaced before the broadcast goes out, so receivers that call
            // getCurrentPlaylist get the new playlist.
            currentPlaylist = playlist;
            loadedIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
            this.broadcastManager.sendBroadcast(loadedIntent);
          }
          return;
        }
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("net.mivorio.dev260045.app551366.Radio155992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        // STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
        notLoadedIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(fileName, null);
    }
    else if ("net.mivorio.dev260045.app551366.Radio155992.PlaylistManager.action.EXPAND".equals(action))
    {
      // EXPAND works on whatever LOAD or an earlier EXPAND left in currentPlaylist; with none it
      // reports ERROR_EXPANDING.
      setStatus(PlaylistStatus.EXPANDING);
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = sourcePlaylist.playlistId;
      boolean saveAfterExpanding = false;
      // All four extras must name string-array resources; the 0 default is not a valid resource
      // id.
      int filesResId = intent.getIntExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME");
      // Saving needs the SAVE_AFTER_EXPANDING flag and a name other than the empty string; a null
      // name passes this test, and savePlaylist then reports ERROR_SAVING.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      Playlist expanded;
      // A CANCEL that arrived before expansion starts ends the request here, with the source
      // playlist id in the error broadcast.
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, sourcePlaylist.playlistId);
        return;
      }
      else if (sourcePlaylist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.expander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.title);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // The expander copies the URL, title, description and type bases from the source, and
            // build returns a new Playlist from the four expanded arrays.
            Playlist.PlaylistExpander playlistExpander = this.expander;
            playlistExpander.baseUrl = sourcePlaylist.baseUrl;
            playlistExpander.titleBase = sourcePlaylist.titleBase;
            playlistExpander.descriptionBase = sourcePlaylist.descriptionBase;
            playlistExpander.typeBase = sourcePlaylist.typeBase;
            expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
          }
          else
          {
            expanded = null;
          }
        }
        else
        {
          expanded = null;
        }
      }
      else
      {
        expanded = null;
      }
      // A cancel that lands during expand discards even a non-null result.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expanded != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService gets the source playlist while currentPlaylist still holds it; the expanded
        // one replaces it just below.
        AudioService.onPlaylistExpanded(sourcePlaylist);
        if (expanded != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("net.mivorio.dev260045.app551366.Radio155992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          // Replaced before the broadcast, as in LOAD, so receivers see the expanded playlist.
          currentPlaylist = expanded;
          expandedIntent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
          this.broadcastManager.sendBroadcast(expandedIntent);
        }
        if (saveAfterExpanding) {
          // Saving happens after the PLAYLIST_EXPANDED broadcast, so receivers get that broadcast
          // before any save outcome.
          savePlaylist(expanded, fileName);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    }
    else if ("net.mivorio.dev260045.app551366.Radio155992.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // savePlaylist sets SAVING again and handles a null currentPlaylist through its error path.
      savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME"));
    }
    else if ("net.mivorio.dev260045.app551366.Radio155992.PlaylistManager.action.CANCEL".equals(action))
    {
      // Cancellation is handled in onStartCommand
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is handled here, on the main thread, because onHandleIntent would only see it after
    // the current intent finishes. The cancelled flag and the cancelled loader or expander are
    // checked by the worker when its step returns.
    if ((intent != null) && ("net.mivorio.dev260045.app551366.Radio155992.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
