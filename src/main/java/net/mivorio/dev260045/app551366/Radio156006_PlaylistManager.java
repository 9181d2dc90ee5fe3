/*
 * Runs playlist work on a background queue: it loads a playlist file, expands the current playlist
 * from string-array resources, and saves it, reporting each outcome by local broadcast. Requests
 * arrive as intents that onHandleIntent handles one at a time. A cancel intent is acted on at once
 * in onStartCommand through the volatile cancelled flag and the loader and expander fields. Every
 * step records its state through setStatus, which writes it to a private preferences file so that
 * static helpers such as readStatus can query it from any context. The loaded or expanded playlist
 * is kept in a static field shared through getCurrentPlaylist and setCurrentPlaylist.
 */
package net.mivorio.dev260045.app551366;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio156006_PlaylistManager extends IntentService {

  /**
   * Action and broadcast names share the prefix returned by getActionPrefix; the extra keys below
   * use a shorter prefix without the Radio156006 part.
   */
  public static final String ACTION_EXPAND = "net.mivorio.dev260045.app551366.Radio156006.PlaylistManager.action.EXPAND";
  public static final String ACTION_LOAD   = "net.mivorio.dev260045.app551366.Radio156006.PlaylistManager.action.LOAD";
  public static final String ACTION_CANCEL = "net.mivorio.dev260045.app551366.Radio156006.PlaylistManager.action.CANCEL";
  public static final String ACTION_SAVE   = "net.mivorio.dev260045.app551366.Radio156006.PlaylistManager.action.SAVE";

  public static final String BROADCAST_PLAYLIST_EXPANDED  = "net.mivorio.dev260045.app551366.Radio156006.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_LOADED    = "net.mivorio.dev260045.app551366.Radio156006.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED= "net.mivorio.dev260045.app551366.Radio156006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED     = "net.mivorio.dev260045.app551366.Radio156006.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR              = "net.mivorio.dev260045.app551366.Radio156006.PlaylistManager.broadcast.ERROR";

  public static final String EXTRA_DESCRIPTIONS_RES_ID     = "net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_FILENAME                = "net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID            = "net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS       = "net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID             = "net.mivorio.dev260045.app551366.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING    = "net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS                  = "net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS";
  public static final String EXTRA_TITLES_RES_ID           = "net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID      = "net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * Preference file and key under which setStatus persists the status name and readStatus reads it
   * back.
   */
  private static final String PLAYLIST_MANAGER_PREFERENCE_FILE_NAME = "net.mivorio.dev260045.app551366.Radio156006.PlaylistManager";
  private static final String STATUS                                = "STATUS";

  /**
   * Volatile because onStartCommand writes these fields on the main thread while onHandleIntent
   * reads them on the worker thread. Cancelled is never set back to false, so while this instance
   * lives, later loads, and expands that have a current playlist, are reported as cancelled.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Static so the playlist outlives a single service instance; onHandleIntent replaces it after a
   * successful load or expand.
   */
  private static Playlist currentPlaylist;

  public Radio156006_PlaylistManager() {
    // The name is given to the IntentService worker thread.
    super("Radio156006_PlaylistManager");
  }

  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Radio156006_PlaylistManager.class);

    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads; an
    // intent without this extra gets the 24-hour default in onHandleIntent instead.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public static String getActionPrefix() {
    return "net.mivorio.dev260045.app551366.Radio156006.PlaylistManager.";
  }
  
  /**
   * Returns null when the load is cancelled, fails or is stale. On cancel the status is left
   * unchanged; a loader error sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    Playlist newPL = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Captured before loading, so the age is measured from the start of the load rather than
        // its end.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled()) return null;
        if (loader.hasError()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          return null;
        }
        final long age = now - loader.timestamp;
        // A maxAgeMillis of 0 or less disables the check. A negative age, from a timestamp in the
        // future, counts as stale. With maxAgeMillis 86,400,000 (24h), a file written 25h ago is
        // stale.
        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
          // Loaded our playlist, but it is too old and needs to be updated.
          setStatus(PlaylistStatus.STALE);
          return null;
        } else {
          // AudioService is told of the new playlist here, before onHandleIntent stores it in
          // currentPlaylist and sends the loaded broadcast.
          newPL = loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(newPL);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return newPL;
  }

  static PlaylistStatus readStatus(final ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences sp = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE_FILE_NAME, MODE_PRIVATE);
    if (sp != null && sp.contains(STATUS)) {
      // setStatus stores enum names, so valueOf turns the string back into the constant; with no
      // stored key the result stays UNKNOWN.
      status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  private void broadcastError(final String filename, final String playlistID) {
    final Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name lets receivers tell causes apart, such as ERROR_SAVING, CANCELLED_LOADING or
    // ERROR_EXPANDING; the filename and playlist ID are added only when known.
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistID != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    localBroadcastManager.sendBroadcast(errorIntent);
  }

  static void setCurrentPlaylist(Playlist newpl) {
    currentPlaylist = newpl;
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null playlist, a null or empty filename, or an IOException from save all end at
    // ERROR_SAVING with an error broadcast; only a completed save returns early with SAVED.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          final Intent savedIntent = new Intent();
          savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra(EXTRA_FILENAME, filename);
          localBroadcastManager.sendBroadcast(savedIntent);
          return;
        } catch (IOException e) {
          // Fall through
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(final PlaylistStatus newStatus) {
    status = newStatus;
    // commit writes synchronously, so the status is stored before any broadcast that follows, and
    // readStatus callers elsewhere see it.
    SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCE_FILE_NAME, MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString(STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(final ContextWrapper cw) {
    // noinspection SimplifiableIfStatement
    if (readStatus(cw) == PlaylistStatus.EXPANDING) return true;
    return false;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper cw) {
    final PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper cw) {
    final PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is saving is not marked cancelled, so a save is left to finish; loads and
    // expansions still pending or running are cancelled.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, the max age used when the intent carries no
        // EXTRA_MAX_AGE_MILLISECS.
        final long MILLISECS_IN_24_HOURS = 24L * 60 * 60 * 1000;
        // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole request,
        // including the filename check.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_24_HOURS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        final Playlist newPL = loadPlaylist(filename, maxAgeMillis);
        // A cancel takes precedence over the result: even a playlist that did load is then not
        // stored in currentPlaylist, and CANCELLED_LOADING is reported.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        } else if (newPL != null) {
          if (newPL != null) {
            final Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = newPL;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPL.id);
            localBroadcastManager.sendBroadcast(loadedIntent);
          }
        } else {
          // Reached for STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist; the status extra
          // tells the receiver which one applied.
          final Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
          notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
          localBroadcastManager.sendBroadcast(notLoadedIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works from the playlist already held in currentPlaylist; with none, it ends at
        // ERROR_EXPANDING with an error broadcast that carries no ID.
        final Playlist oldPL = currentPlaylist;
        Playlist newPL = null;
        String filename = null;
        boolean saveAfterExpanding = false;
        if (oldPL != null) {
          final String id = oldPL.id;
          final int filesResID        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResID       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResID   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename                   = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off; a null one does not, and savePlaylist then rejects
          // it with ERROR_SAVING.
          saveAfterExpanding          = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPL.id);
            return;
          } else if (oldPL != null) {
            final Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(oldPL.id, oldPL.title); 
              if (expander != null) {
                // The four resource IDs come from the intent extras and name string arrays that
                // are handed to expand together.
                final String[] files        = resources.getStringArray(filesResID);
                final String[] titles       = resources.getStringArray(titlesResID);
                final String[] descriptions = resources.getStringArray(descriptionsResID);
                final String[] trackTypes   = resources.getStringArray(trackTypesResID);
                // The old playlist's settings, attributes, options and extras are carried over so
                // the expanded playlist keeps them.
                expander.settings = oldPL.settings;
                expander.attributes = oldPL.attributes;
                expander.options = oldPL.options;
                expander.extras = oldPL.extras;
                newPL = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                
              }
            }
          }
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
            return;
          } else if (newPL != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the old playlist, and only afterwards is currentPlaylist
            // replaced with the expanded one.
            AudioService.onPlaylistExpanded(oldPL);
            if (newPL != null) {
              final Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = newPL;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPL.id);
              localBroadcastManager.sendBroadcast(expandedIntent);
            }
            // Saving runs only after the expanded broadcast, so the status moves from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) savePlaylist(newPL, filename);
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again itself, unless it rejects its arguments, in which case
        // the status goes straight to ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Do nothing here, handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    // Cancel is handled here on the calling thread because the IntentService queue would deliver
    // it only after the running request returns; stopSelf then stops the service, and onDestroy
    // cancels anything still pending or running.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (expander != null) expander.cancel();
      stopSelf();
    }
    // The cancel intent is still queued by super, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
