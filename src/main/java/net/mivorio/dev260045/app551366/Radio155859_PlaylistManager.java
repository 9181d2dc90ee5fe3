/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Callers start it with LOAD, EXPAND, SAVE or
 * CANCEL intents. CANCEL is acted on in onStartCommand on the main thread, where it sets flags
 * that the worker checks. A successful load stores the playlist in the static currentPlaylist;
 * expand reads it as input and replaces it with its result, and save writes it to a file. Every
 * stage change goes through setStatus, which also saves the status to shared preferences so the
 * static status queries can read it from any context.
 */
package net.mivorio.dev260045.app551366;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 *
 */
public class Radio155859_PlaylistManager extends IntentService {

  /**
   * These fields are written on the worker thread and read from onStartCommand and onDestroy on
   * the main thread, hence volatile; savePlaylist also replaces loader with a loader that performs
   * the save.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only a CANCEL intent sets this, and nothing in this class clears it, so once set it makes
   * every later LOAD or EXPAND handled by this instance report a cancel.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Holds the last status passed to setStatus; broadcastError and the not-loaded broadcast send
   * its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Shared across instances: LOAD and EXPAND replace it, EXPAND and SAVE read it, and other code
   * reaches it through getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  public Radio155859_PlaylistManager() {
    super("Radio155859_PlaylistManager");
  }

  /**
   * Creates an Intent to load a Playlist asynchronously.
   *
   * @param filename the path to the file that contains the Playlist.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(Actions.LOAD_PLAYLIST, null, context, Radio155859_PlaylistManager.class);
    intent.putExtra(Extras.FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so a load started from this
    // intent accepts a saved file of any age; an intent without this extra gets one day instead.
    intent.putExtra(Extras.MAX_AGE_MILLISECS, 0l);
    return intent;
  }

  public static String getActionPrefix() {
    return Actions.PREFIX;
  }

  private static final class Actions {

    static final String PREFIX =
      "net.mivorio.dev260045.app551366.Radio155859.PlaylistManager.";

    /**
     * Action to load a Playlist asynchronously.
     */
    static final String LOAD_PLAYLIST = PREFIX + "action.LOAD";
    /**
     * Action to expand a Playlist asynchronously.
     */
    static final String EXPAND_PLAYLIST = PREFIX + "action.EXPAND";
    /**
     * Action to save a Playlist asynchronously.
     */
    static final String SAVE_PLAYLIST = PREFIX + "action.SAVE";
    /**
     * Action to cancel loading, expanding or saving a Playlist.
     */
    static final String CANCEL = PREFIX + "action.CANCEL";

    private Actions() {
    }
  }

  private static final class Broadcasts {

    static final String ERROR = Actions.PREFIX + "broadcast.ERROR";
    static final String PLAYLIST_LOADED = Actions.PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED = Actions.PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED = Actions.PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED = Actions.PREFIX + "broadcast.PLAYLIST_SAVED";

    private Broadcasts() {
    }
  }

  private static final class Extras {

    // Extras use a prefix without the "Radio155859." part.
    static final String PREFIX =
      "net.mivorio.dev260045.app551366.PlaylistManager.";

    static final String FILENAME = PREFIX + "extra.FILENAME";
    static final String PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String STATUS = PREFIX + "extra.STATUS";
    static final String MAX_AGE_MILLISECS = PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * The ID of the String array resource containing filenames of audio files to be expanded into a
     * Playlist.
     */
    static final String FILES_RES_ID = PREFIX + "extra.FILES_RES_ID";
    /**
     * The ID of the String array resource containing titles, corresponding to audio files to be
     * expanded into a Playlist.
     */
    static final String TITLES_RES_ID = PREFIX + "extra.TITLES_RES_ID";
    /**
     * The ID of the String array resource containing descriptions, corresponding to audio files to
     * be expanded into a Playlist.
     */
    static final String DESCRIPTIONS_RES_ID = PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /**
     * The ID of the String array resource containing track types, corresponding to audio files to
     * be expanded into a Playlist.
     */
    static final String TRACK_TYPES_RES_ID = PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String SAVE_AFTER_EXPANDING = PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private Extras() {
    }
  }

  /**
   * Returns null when the load is cancelled, failed, stale, missing or unreadable; all but a
   * cancel set a status here.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {

    loader = new Playlist.PlaylistLoader();

    Playlist result = null;
    if (loader != null) {
      try {
        // The time is taken before the load starts, so the age is measured from the start of this
        // request.
        long now = System.currentTimeMillis();

        loader.load(this, filename);
        if (loader.isCancelled()) {
          return result;
        }
        if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          return result;
        }

        // Example: with maxAge one day (86400000 ms) and a timestamp two days before now, age is
        // 172800000 and the result is STALE. A timestamp later than now gives a negative age,
        // which is also STALE. With maxAge 0 neither test runs.
        long age = now - loader.timestamp;
        if (maxAge > 0 && (age < 0 || age > maxAge)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }

        result = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told about the playlist only after the status is FRESH.
        AudioService.onPlaylistLoaded(result);
      }
      catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Reads the status that setStatus saved, so it works from any Context without a running service
   * and returns UNKNOWN if nothing was ever stored. valueOf needs the stored string to be a
   * PlaylistStatus name, which is what setStatus writes.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {

    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences preferences =
      context.getSharedPreferences(PlaylistManagerPreferences.NAME, Context.MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains(PlaylistManagerPreferences.STATUS)) {
        result = PlaylistStatus.valueOf(
          preferences.getString(PlaylistManagerPreferences.STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }

  /**
   * Sends the ERROR broadcast with the current status name; the filename and playlist id are
   * attached only when non-null, so receivers must cope with either one missing.
   */
  private void broadcastError(String filename, String playlistId) {

    Intent intent = new Intent();
    intent.setAction(Broadcasts.ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(Extras.STATUS, status.name());
    if (filename != null) {
      intent.putExtra(Extras.FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(Extras.PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // This must be set before any intent is handled, since every outcome path sends its broadcast
    // through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {

    // While saving, loader holds the save, so it is not marked cancelled here; an expansion still
    // in progress is cancelled regardless.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {
      String action = intent.getAction();

      if (Actions.LOAD_PLAYLIST.equals(action)) {

        // The status becomes LOADING before the filename is checked, so isLoadingOrExpanding
        // reports the request at once.
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(Extras.FILENAME);
        long maxAge = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

          /* Handle playlist action */
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist playlist = loadPlaylist(filename, maxAge);

        // This check comes before the null test so that a cancelled load reports
        // CANCELLED_LOADING; loadPlaylist returns null on cancel without setting a status of its
        // own.
        if (cancelled
            || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }

        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
        if (playlist == null) {
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          notLoadedIntent.putExtra(Extras.STATUS, status.name());
          notLoadedIntent.putExtra(Extras.FILENAME, filename);
          broadcastManager.sendBroadcast(notLoadedIntent);
          return;
        }

        // Send broadcast to indicate that loading has finished
        if (playlist != null) {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction(Broadcasts.PLAYLIST_LOADED);
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The playlist is stored before the broadcast, so receivers that call getCurrentPlaylist
          // see the new one.
          currentPlaylist = playlist;
          loadedIntent.putExtra(Extras.FILENAME, filename);
          loadedIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(loadedIntent);
        }
      }
      else if (Actions.EXPAND_PLAYLIST.equals(action)) {

        setStatus(PlaylistStatus.EXPANDING);

          /* Handle action to expand Playlist */
        Playlist playlist = null;
        // Copied to a local so the rest of the expansion works on one playlist even if
        // setCurrentPlaylist is called meanwhile.
        Playlist currPlaylist = currentPlaylist;
        if (currPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        String playlistId = currPlaylist.id;
        // A missing resource id extra defaults to 0, which names no resource.
        int files_res_id = intent.getIntExtra(Extras.FILES_RES_ID, 0);
        int titles_res_id = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
        int descriptions_res_id =
          intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
        int trackTypes_res_id =
          intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(Extras.FILENAME);
        // A null filename passes this test, so saving may still be requested; savePlaylist then
        // reports ERROR_SAVING.
        boolean saveAfterExpanding =
          (!"".equals(filename))
            && (intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false));

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        else if (currPlaylist != null) {
          String[] filenames;
          String[] titles;
          String[] descriptions;
          String[] trackTypes;

          Resources res = getResources();
          if (res != null) {
            expander = new Playlist.PlaylistExpander(
              currPlaylist.id, currPlaylist.title);
            if (expander != null) {
              filenames = res.getStringArray(files_res_id);
              titles = res.getStringArray(titles_res_id);
              descriptions = res.getStringArray(descriptions_res_id);
              trackTypes = res.getStringArray(trackTypes_res_id);

              // Copies the current playlist's header fields onto the expander so the built
              // playlist keeps them alongside the new tracks.
              expander.creator = currPlaylist.creator;
              expander.info = currPlaylist.info;
              expander.annotation = currPlaylist.annotation;
              expander.image = currPlaylist.image;

              playlist =
                expander.addTracks(filenames, titles, descriptions, trackTypes)
                        .build();
            }
          }
        }

        // The expander can be cancelled from onStartCommand while addTracks runs, so this check
        // comes after the build.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }

        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService gets the playlist as it was before expansion; currentPlaylist is replaced
          // by the result just below.
          AudioService.onPlaylistExpanded(currPlaylist);

          // Send broadcast to indicate that expanding has finished
          if (playlist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(Broadcasts.PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            expandedIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(expandedIntent);
          }

          // The save runs within this same worker call, after the EXPANDED broadcast.
          if (saveAfterExpanding) {
            savePlaylist(playlist, filename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (Actions.SAVE_PLAYLIST.equals(action)) {
        setStatus(PlaylistStatus.SAVING);

          /* Handle action to save Playlist */
        savePlaylist(currentPlaylist, intent.getStringExtra(Extras.FILENAME));
      }
      else if (Actions.CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Writes the playlist through a new PlaylistLoader stored in the loader field, so onDestroy and
   * CANCEL can reach it. Success ends with SAVED and a PLAYLIST_SAVED broadcast. A null playlist,
   * a null or empty filename, or an IOException all end with ERROR_SAVING and an ERROR broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        Intent savedIntent = new Intent();
        savedIntent.setAction(Broadcasts.PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(Extras.FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      if (Actions.CANCEL.equals(intent.getAction())) {
        cancelled = true;

        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf leads to onDestroy, which again cancels any loader or expander still pending or
        // running.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Updates the field and commits the name synchronously to shared preferences, so getStatus in
   * another component sees the change as soon as this returns.
   */
  private void setStatus(PlaylistStatus status) {

    this.status = status;
    SharedPreferences sharedPref =
      getSharedPreferences(PlaylistManagerPreferences.NAME, Context.MODE_PRIVATE);
    if (sharedPref != null) {
      SharedPreferences.Editor preferenceEditor = sharedPref.edit();
      if (preferenceEditor != null) {
        preferenceEditor.putString(PlaylistManagerPreferences.STATUS,
                                   status.name());
        preferenceEditor.commit();
      }
    }
  }

  /**
   * NAME is the preferences file, and STATUS is the only key, written by setStatus and read by
   * getStatus.
   */
  private final class PlaylistManagerPreferences {

    static final String NAME =
      "net.mivorio.dev260045.app551366.Radio155859.PlaylistManager";
    static final String STATUS = "STATUS";

    private PlaylistManagerPreferences() {
    }
  }

  static Playlist getCurrentPlaylist() { return currentPlaylist; }

  static void setCurrentPlaylist(Playlist newPlaylist) {
    currentPlaylist = newPlaylist;
  }

  /**
   * Answers from the saved status, so it reflects the last status any instance set, even after the
   * service has stopped.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING ||
      status == PlaylistStatus.EXPANDING) ? true : false;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.EXPANDING) ? true : false;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING) ? true : false;
  }
}
