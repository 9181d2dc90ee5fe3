/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService through start intents
 * that carry player type 3. onStart binds to the player and registers three local broadcast
 * receivers, and onStop undoes each of these. Service broadcasts update the play and pause
 * buttons, seek bar, time text and title. Playlist-manager broadcasts swap in a playlist that the
 * manager leaves in a static holder and hand it to the service through syncServicePlaylist.
 * Shuffle and repeat choices live in shared preferences, ringtone actions pass through permission
 * prompts, and track details are fetched by async tasks and shown in dialogs 2 and 3.
 */
package net.mivorio.dev260045.app551366;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as both the item-click and context-menu
 * listener of the PlaylistAdapter, so row taps and long-press menus all come back into this
 * activity.
 */
public class Radio155817 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * One checker is shared by every instance; isParentReachable asks it whether the "material"
     * parent can be reached from here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // receive broadcast updates (android only)
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action decides which branch runs; any action not listed below falls through
            // without effect.
            String action = intent.getAction();
            int timeNow;
            // Every broadcast is dropped unless the service holds this screen's playlist (compared
            // with isSameAs), so a player started from another playlist never moves these
            // controls.
            boolean isCurrentPlayer = isPlayingThisPlaylist();
            if ( ! isCurrentPlayer ) {
                return;
            }
            if ("net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState and NullPointerException when the extra is missing, so the sender
                // must always include a valid state.
                AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(state);
                switch (s) {
                    case Playing:
                        // syncPlaybackUi refreshes title and time and restarts the progress
                        // ticker; the blinker is then stopped and the time made visible, because a
                        // pause may have left it hidden mid-blink.
                        syncPlaybackUi();
            			updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
            			updatePlayPauseButtons(false);
                        if (blinker != null) {
                            // While paused the blinker toggles the time view's visibility, which
                            // is how the paused state shows on screen.
                            blinker.start();
                        }
                        break;
                    case Stopped:
                    	// onStop clears seekBar, so it is looked up again here before being reset
                    	// to zero.
                    	if (seekBar == null) {
                    		seekBar = (SeekBar) findViewById(R.id.seekbar);
                    	}
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

            			updatePlayPauseButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
            			// The title is blanked only when some text is set and it is not the "no
            			// track" string, so that placeholder stays visible after a stop.
            			if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
           					setTrackTitle("");
            			}
                        break;
                    case Preparing:
                        if (audioService != null) {
           					// While preparing, the title already shows the coming track and the
           					// pause button appears (true is passed), even though no audio has
           					// started yet.
           					setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // update the "is playing" tag in the playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Redrawing every row moves the marker that shows which item is playing.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED".equals(action)) {
         		if (seekBar != null) {
	                // The position goes both to the seek bar (when one is held) and, formatted by
	                // TimeFormat, to the time text; a missing extra counts as 0 and shows as the
	                // format of 0.
	                timeNow = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(timeNow);
                    String nowString = TimeFormat.format(timeNow);
	                setTimeText(nowString);
         		} else {
	                timeNow = intent.getIntExtra("net.mivorio.dev260045.app551366.extra.SEEK_POSITION", 0);
                    String nowString = TimeFormat.format(timeNow);
                    setTimeText(nowString);
         		}
            } else if ("net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.NOW_PLAYING_TEXT");
				// Null or empty text becomes the "no track" string; otherwise, while the service
				// is stopped and the label holds some other text, the new text is replaced by ""
				// so a stopped player keeps a blank title.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (Radio155817.this.audioService != null && Radio155817.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
            } else if (!"net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app551366.broadcast.ERROR".equals(action)) {
				// The two tests together match only ERROR, so TRACK_CHANGED is registered but
				// reaches no branch; an error message replaces the title and a missing one leaves
				// it unchanged.
				String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app551366.extra.ERROR_MESSAGE");
	            if (errorMessage != null) {
	           		setTrackTitle(errorMessage);
	            }
            }
        }
    }   
    
    // receive broadcast updates (android only)
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }   

    // receive broadcast updates (android only)
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app551366.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }   

    // receive broadcast updates (android only)
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives the outcome of LOAD, EXPAND and SAVE requests sent to
         * Radio155817_PlaylistManager and installs the playlist the manager leaves in its static
         * holder.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app551366.Radio155817.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced, since afterwards the check would compare
				// against the new object; it is also true when the service has no playlist at all.
				boolean isCurrentPlayer = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
                // The stored repeat name defaults to OFF; valueOf throws if the preference holds a
                // name that is not a RepeatMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist loadedPlaylist = Radio155817_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The saved file may carry other modes, so the user's current repeat and
                    // shuffle choices are put over it before anyone sees the playlist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track over before refreshList draws the rows,
                    // so the playing row is already marked on first draw.
                    syncServicePlaylist(playlist);

					// update UI components that depend on playlist (use same player as before).
	                refreshList();
					// Re-saving right away publishes the playlist again through the static holder
					// and writes it with the overriding modes.
					savePlaylist();
	                if (isCurrentPlayer) {
						// Repeats the handoff for the case where syncServicePlaylist returned
						// early without giving the service the new playlist.
						Radio155817.this.audioService.setPlaylist(playlist);
						Radio155817.this.audioService.playerType = 3;
	                }
	 				syncPlaybackUi();
	                // A fresh UI after a reload does not blink by itself, so a paused player
	                // restarts the blinker here.
	                if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
	                    if (blinker != null) {
	                        blinker.start();
	                    }
	                }
				}
            } else if ("net.mivorio.dev260045.app551366.Radio155817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // load default playlist
                loadDefaultPlaylist();
            } else if ("net.mivorio.dev260045.app551366.Radio155817.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded branch except that nothing is saved here, since
				// loadDefaultPlaylist asks the manager to save after expanding.
				boolean isCurrentPlayer = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
                // playlist was expanded, get the new data from the manager and refresh
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlayOrder();
                Playlist expandedPlaylist = Radio155817_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

					// update UI components that depend on playlist (use same player as before).
	                refreshList();
	                if (isCurrentPlayer) {
						Radio155817.this.audioService.setPlaylist(playlist);
						Radio155817.this.audioService.playerType = 3;
	                }
				}
                // The spinner comes down even when no expanded playlist was found, so a failed
                // expansion never leaves it turning.
                hideRefreshProgress();
            } else if ("net.mivorio.dev260045.app551366.Radio155817.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do after saving
            } else if ("net.mivorio.dev260045.app551366.Radio155817.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws if the status extra is not a PlaylistStatus name; a missing
					// extra skips the switch.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						// Only expansion shows the refresh spinner, so only its failure needs to
						// hide it.
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
            }
        }
    }   

    // moves the current track state of the service's playlist over to the new playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service, keeping the service's current track and player state,
        // unless the service is bound to an unrelated playlist.
        if (this.audioService == null || newPlaylist == null) {
            return;
        }
        Playlist currentPlaylist = this.audioService.getPlaylist();
        if (currentPlaylist != null) {
            Playlist.prepare();
            // When the service's playlist equals the one on screen, no index needs moving;
            // otherwise it must at least be the same playlist as newPlaylist (isSameAs) or nothing
            // is handed over.
            if ( ! currentPlaylist.isEqualTo(this.playlist)) {
                if ( ! currentPlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                int currentTrack = currentPlaylist.getCurrentIndex(); // index
                // The stored index is checked against the item the service really plays; if they
                // differ, the item is found in newPlaylist by identity and then by URL. Example:
                // service on item X at 4, X now at 6 in newPlaylist, so index 6 is set; if X is
                // absent by both tests, -1 leaves the index untouched.
                if (currentTrack == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentTrack), this.audioService.getCurrentItem())) {
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentTrack = newPlaylist.indexOf(currentItem);
                        if (currentTrack == -1) {
                            currentTrack = newPlaylist.indexOfUrl(currentItem.url);
                        }
                    } else {
                        currentTrack = -1;
                    }
                }
                if (newPlaylist.isValidIndex(currentTrack)) {
                    newPlaylist.setCurrentIndex(currentTrack);
                }
            }
            // Copying the state lets savePlaybackState persist what the service is really doing.
            newPlaylist.playerState = this.audioService.getPlaybackState();
        }
        // Reached also when the service held no playlist, so a bound service with nothing loaded
        // always receives newPlaylist.
        this.audioService.setPlaylist(newPlaylist);
        this.audioService.playerType = 3;
    }

	/**
	 * True while the track-info dialog (id 2) is open; saved across recreation so onCreate can
	 * tell a restore is in progress.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of that dialog, read in onSaveInstanceState and reapplied after layout in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose details are being fetched; non-null while progress dialog 3 waits, and cleared
	 * when a result arrives or the fetch is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task, cancelled from dialog 3's cancel listener and from onDestroy.
	 */
	TrackInfoTask infoTask;
    /**
     * Content view built by onCreateDialog(2); its child views are filled in onPrepareDialog(2).
     */
    View trackInfoView;
    /**
     * The strings shown in the info dialog; a null or empty value hides that row's heading, line
     * and text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
	volatile String lastBadHtml;

	/**
	 * Last text put into the title view, kept even when the view is missing so instance state can
	 * restore it and comparisons with "no track" work.
	 */
	private String statusText;

	/**
	 * True when source is non-null and differs from lastBadHtml. Example: lastBadHtml null and url
	 * "a" gives true, so a live item's stream data is queried; equal strings make the dialog show
	 * empty metadata.
	 */
	private boolean isNewBadHtml(String source) {
		return source != null && !source.equals(lastBadHtml);
    }

    /**
     * Seek bar and time view are found lazily; onStop drops the seek bar and title view so later
     * code looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeView;
	
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * True when the playlist comes from the manager service instead of being built in place from
	 * resource arrays.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    
    private ArtworkLoader statusTask;
    /**
     * Background cache reconcile, cancelled with interruption in onStop.
     */
    private CacheSyncTask cacheTask;
    private boolean cacheConnected;
    /**
     * Set only by onToolbarSwatchReady for a swatch other than white, and used as the background
     * of the media controls.
     */
    private int toolbarColor;
    /**
     * -1 until onCreate resolves it through AppInfo; used for the fallback share text.
     */
    int appNameResId = -1;

	@Override
	protected void onStart() {
		super.onStart();
        // connect to the player service
		this.streamMode = PodcastPreferences.getPlayerType( this );
		// playerConnecting is set before bindService so a second onStart cannot bind twice before
		// the connection arrives; onStop resets both flags.
		if ( ! playerConnected && ! playerConnecting ) {
			playerConnecting = true;
			// BIND_AUTO_CREATE creates AudioService if it is not already running; the extra tags
			// the request with player type 3.
			Intent bindIntent = new Intent( "net.mivorio.dev260045.app551366.audio.action.START", null, this, AudioService.class );
            bindIntent.putExtra( "net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3 );
			bindService( bindIntent, playerConnection, Context.BIND_AUTO_CREATE );
		}
        // Receivers are registered only while their field is null, and onStop nulls them after
        // unregistering, so each is registered at most once per start.
        if ( this.audioReceiver == null ) {
            // register for broadcasts from the service
            IntentFilter intentFilter = new IntentFilter( "net.mivorio.dev260045.app551366.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "net.mivorio.dev260045.app551366.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "net.mivorio.dev260045.app551366.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "net.mivorio.dev260045.app551366.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "net.mivorio.dev260045.app551366.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            this.audioReceiver = new AudioServiceReceiver();
            if ( this.audioReceiver != null ) {
                // LocalBroadcastManager delivers only broadcasts sent inside this process.
                this.broadcastManager.registerReceiver( this.audioReceiver, intentFilter );
            }
        }
        if ( this.ringtoneReceiver == null ) {
            // register for broadcasts from the ringtone service
            final IntentFilter intentFilter = new IntentFilter( "net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction( "net.mivorio.dev260045.app551366.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if ( this.ringtoneReceiver != null ) {
                this.broadcastManager.registerReceiver( this.ringtoneReceiver, intentFilter );
            }
        }
        if ( this.playlistReceiver == null ) {
            // register for broadcasts of playlist loaded, etc.
            final IntentFilter intentFilter = new IntentFilter( "net.mivorio.dev260045.app551366.Radio155817.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction( "net.mivorio.dev260045.app551366.Radio155817.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( "net.mivorio.dev260045.app551366.Radio155817.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "net.mivorio.dev260045.app551366.Radio155817.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( "net.mivorio.dev260045.app551366.Radio155817.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            this.playlistReceiver = new PlaylistManagerReceiver();
            if ( this.playlistReceiver != null ) {
                this.broadcastManager.registerReceiver( this.playlistReceiver, intentFilter );
            }
        }
		// Does nothing until the service is bound; the connection callback calls it again once
		// audioService is set.
		syncPlaybackUi();
	}

	@Override
	protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on the way out unless the manager is already writing
        // one.
        if (playlistExpandable && ! Radio155817_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
		// unbind from player service (but don't stop)
		if (playerConnected) {
			unbindService(playerConnection);
			playerConnected = false;
			playerConnecting = false;
		}
		
		if ( this.audioReceiver != null ) {
			// unregister broadcast receiver.
			this.broadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}

		if ( this.ringtoneReceiver != null ) {
			// unregister broadcast receiver.
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if ( this.playlistReceiver != null ) {
			// unregister broadcast receiver.
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Leaves the time visible and removes any pending progress tick, so nothing blinks or
		// updates while the screen is stopped.
		if (blinker != null && timeView != null) {
			blinker.stop();
			timeView.setVisibility(View.VISIBLE);
			timeView.removeCallbacks(progressTicker);
		}

		// Clearing the cached title view makes the next syncPlaybackUi write the service's
		// now-playing text, since it sets the title only when this view is null.
		this.trackTitleView = null;
		this.seekBar = null;
        hideRefreshProgress();
	}

	/**
	 * Matches the audio cache's records to this playlist off the UI thread and returns a Boolean
	 * telling onPostExecute whether the list must be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask<Object,Integer,Object> {
		/**
		 * Must be set before execute; doInBackground dereferences it without a null check.
		 */
		Radio155817 context;
			
		@Override
		protected Object doInBackground(Object[] params) {
			int n;
			Playlist p = this.context.playlist;
			AudioItem item;
			boolean changed = false;
			String url;
			CacheItem cacheItem;
			CacheItem.CacheState cacheState;

			// With no cache service or playlist the task returns false and changes nothing.
			if (p != null && this.context.audioCacheService != null) {
				boolean keepOffline = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if ( this.context.audioService != null ) {
	                // When the service holds another playlist, currentItem is the empty item, so
	                // no row counts as current.
	                boolean isCurrentPlaylist = this.context.playlist.isSameAs(this.context.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? this.context.audioService.getCurrentItem() : AudioItem.empty();
					n = this.context.playlist.size();
					for (int i = 0; i < n; ++i) {
						if (isCancelled()) {
							break;
						}
						
						item = this.context.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						
						url = item.url;
						boolean isCurrent = item.matches(currentItem);
						if (this.context.audioCacheService.hasItem(url)) {
							cacheItem = this.context.audioCacheService.getItem(url);
							// A kept item loses its flag when offline keeping is off or its file
							// is gone from the cache folder.
							if (cacheItem.kept) {
								if (!(keepOffline && this.context.isCachedFilePresent(cacheItem.fileName))) {
									this.context.audioCacheService.setFlag(url, false);
									changed = true;
								}
							} else {
								// A downloaded, unkept item becomes kept when offline keeping is
								// on and its file exists; otherwise its status drops to NONE.
								// Example: keepOffline false gives NONE and changed true.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepOffline && this.context.isCachedFilePresent(cacheItem.fileName)) {
										this.context.audioCacheService.setFlag(url, true);
									} else {
										this.context.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}

							cacheState = cacheItem.state;
							// With auto-download on, queued items start downloading if they are
							// downloadable and not live streams.
							if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								// download queued items that can be downloaded
								if (item.isDownloadable()) {
									if ( ! item.type.isLive()) {
										this.context.audioCacheService.download(item.url);
									}
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								// if the cache item is marked as playing but no longer is, then change the state
								if ( ! isCurrentPlaylist || ! isCurrent ) {
									this.context.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current item's status follows the service: STREAMING or PLAYING
						// while playing, PAUSED while paused; any other state leaves it as it is.
						if (isCurrentPlaylist && isCurrent) {
							if ( this.context.audioService.isPlaying() ) {
								if (this.context.audioService.isStreaming()) {
									this.context.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								} else {
									this.context.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if ( this.context.audioService.isPaused() ) {
								this.context.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound player only the kept and downloaded states are reconciled;
					// no playing states are touched.
					n = this.context.playlist.size();
					for (int i = 0; i < n; ++i) {
						if (isCancelled()) {
							break;
						}
						
						item = this.context.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						
						url = item.url;
						if (this.context.audioCacheService.hasItem(url)) {
							cacheItem = this.context.audioCacheService.getItem(url);
							if (cacheItem.kept) {
								if (!(keepOffline && this.context.isCachedFilePresent(cacheItem.fileName))) {
									this.context.audioCacheService.setFlag(url, false);
									changed = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepOffline && this.context.isCachedFilePresent(cacheItem.fileName)) {
										this.context.audioCacheService.setFlag(url, true);
									} else {
										this.context.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (this.context.playlist != null) {
				AudioCacheService audioCacheService = this.context.audioCacheService;
			}
			
			return new Boolean(changed);
		}
		
		@Override
	    protected void onPostExecute(Object result) {
	    	Boolean changed = (Boolean) result;
	    	
	    	// A cancelled task or an unchanged cache leaves the list as it is.
	    	if (!isCancelled() && changed) {
                if (this.context.recyclerView == null) {
                    return;
                }
                RecyclerView.Adapter adapter = this.context.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
	    	}
	    }

		@Override
		protected void onCancelled() {
			// nothing to do.
		}
	}

	/**
	 * False for a null or empty name or without a cache service; otherwise checks that the file
	 * exists at the path the cache service gives for it.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.audioCacheService.getLocalPath(fileName)).exists();
	}

    /**
     * The manager reads the playlist from its static holder, so setLoadedPlaylist must run before
     * the SAVE intent is sent; the file name matches the one loadPlaylistFile reads.
     */
    private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155817.PlaylistManager.action.SAVE", null, this, Radio155817_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155817_playlist.json");
		Radio155817_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers receivers through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle( R.string.Radio155817_activity_title );
        
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if ( stub != null ) {
            // The controls layout replaces the stub; -1 is View.NO_ID, so the inflated root keeps
            // the id from its own layout.
            stub.setLayoutResource( R.layout.radio_controls );
            stub.setInflatedId(-1);   
            View inflated = stub.inflate();
            if ( inflated == null ) {
                stub.setVisibility(View.GONE);
            }
        }
        // The three transport buttons route to onClick; a missing button is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
			playButton.setOnClickListener(this);
		}
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

        // get a handle to the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when only item contents change.
        recyclerView.setHasFixedSize(true);
        
        // define layout manager for the recycler view
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean restoreInProgress = false;
        if ( savedInstanceState != null ) {
            this.showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            // Keys here must match those written in onSaveInstanceState, including the spelling
            // "LastBad7Html".
            this.lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
            // Restoring counts as in progress when the info dialog was open or a lookup was
            // pending; that choice affects the playlist max age below.
            restoreInProgress = this.showingTrackInfo || this.pendingItem != null;
			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			this.statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
           		setTrackTitle(statusText);
			}

            // Spinner, refresh item and expandability flags come back so the options menu is
            // rebuilt as it was.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        // Auto-play is taken only on a fresh launch, so recreating the screen after rotation does
        // not start the track again; -1 means none was requested.
        if (intent != null && savedInstanceState == null) {
        	this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
		this.autoPlayPending = false;

		// If the manager is already loading, this screen waits for its PLAYLIST_LOADED broadcast
		// instead of starting another request.
		if (!Radio155817_PlaylistManager.isLoading(this)) {
			// check whether the playlist is expandable
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio155817_track_types, R.array.Radio155817_track_files);
			if (this.playlistExpandable) {
                this.refreshNeeded = true;
				// Max age is 0 during a restore and otherwise 1000*60*60*24 = 86,400,000 ms, one
				// day.
				Radio155817.this.loadPlaylistFile(showingTrackInfo || restoreInProgress ? 0 : (1000 * 60 * 60 * 24));
			} else {
				// A fixed playlist is built here from the resource arrays, with automatic source,
				// the current play order, repeat OFF and this class's name as its id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio155817.this);
				expander.path = "Radio155817/radio_playlist_551366_260045_155817";
				expander = expander.fromResources(Radio155817.this, R.array.Radio155817_track_files,
                        R.array.Radio155817_track_titles, R.array.Radio155817_track_descriptions,
                        R.array.Radio155817_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlayOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				Radio155817.this.playlist = expander.build();
				
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
	            // On a fresh launch the flags are recomputed; after recreation the restored values
	            // stand.
	            refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio155817_track_types, R.array.Radio155817_track_files);
			}
            // An expansion already under way gets its spinner back, and hideRefreshProgress
            // removes it on PLAYLIST_EXPANDED or ERROR_EXPANDING.
            if (Radio155817_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Let the AdManager handle the Ad LinearLayout Container and data management
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}

        // White is the value applyToolbarTheme reads as "take the text color from the toolbar
        // theme".
        applyToolbarTheme(Color.WHITE);
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled with interruption so its result cannot reach a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A white swatch is treated as no color: the controls keep their background, while the
        // text color is still applied.
        if (color != Color.WHITE) {
            this.toolbarColor = color;
            LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * ARGB with 0xdf alpha, a slightly translucent white used until a theme or swatch color is
     * applied.
     */
    private int textColor = 0xdfffffff;
    private int iconTint = 0xdfffffff;

    /**
     * With white passed, the color comes from the toolbar_theme attribute; if that attribute is
     * unset, the field keeps its earlier value. Play, pause and stop icons are tinted with SRC_IN
     * and the title and time text take the same color.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == Color.WHITE) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        this.iconTint = this.textColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context toolbarColor = ThemeUtils.createThemedContext(this, themeId);
            this.iconTint = ThemeUtils.getTintColor(toolbarColor, this.textColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(this.textColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here stores scroll position, player state and current index each time the screen
        // leaves the foreground.
        savePlaybackState();
        this.configChanging = false;
    }

    @SuppressWarnings("deprecation")
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called when the activity is being recreated for a configuration change.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	protected void onRestart() {
		super.onRestart();
        
		// Only an expandable playlist is refreshed on return: after an EXPANDED status the
		// playlist is expanded again, and after SAVED the file is loaded with a one-day max age.
		if (this.playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Radio155817_PlaylistManager.getStatus(this);
	
			if (status == PlaylistStatus.EXPANDED) {
				loadDefaultPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Places the ad into the same container used in onCreate.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
    protected void onResume() {
        super.onResume();
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the
		// last stored value is written.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackTitle);
		outState.putString("TrackInfoAlbum", this.trackAlbum);
		outState.putString("TrackInfoArtist", this.trackArtist);
		outState.putString("TrackInfoYear", this.trackYear);
		outState.putString("TrackInfoShoutcast", this.trackShoutcast);
		outState.putString("TrackInfoDescription", this.trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}
	 
	@Override
	protected void setContentView() {
		super.setContentView(R.layout.audio_main);
	}

    /**
     * Exactly one of play and pause is visible. Example: true passed while the service plays
     * another playlist becomes false, so play shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
        if (this.playButton != null) {
			if (isPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
        }
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
        if (this.pauseButton != null) {
			if (isPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
        }
    }

    /**
     * Lazily finds the time view; with no such view the text is dropped.
     */
    private void setTimeText(String text) {
        if (this.timeView == null) {
            this.timeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeView != null) {
            this.timeView.setText(text);
        }
    }

    /**
     * Stores the text in statusText before touching the view, so saved state and later comparisons
     * see it even with no view.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private Toast toast = null;

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing; null
     * or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Applies the order to the screen's playlist and the service's playlist and stores it under
     * "PLAYLIST_MODE", which getPlayOrder reads first; commit writes synchronously.
     */
    private void setPlayOrder(Playlist.ShuffleMode playOrder, String message) {
    	if (this.playlist != null) {
        	this.playlist.shuffleMode = playOrder;
    	}
		Playlist aPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (aPlaylist != null) {
			aPlaylist.shuffleMode = playOrder;
		}
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString( "PLAYLIST_MODE", playOrder.name());
        		editor.commit();
        	}
        }
    	if (message != null && message.length() > 0) {
    		showToast(message);
    	}
    }

    /**
     * The service gets the mode through setRepeatMode; "REPEAT_MODE" is what the playlist receiver
     * reapplies after each load or expansion.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString( "REPEAT_MODE", repeatMode.name());
        		editor.commit();
        	}
        }
    	if (message != null && message.length() > 0) {
    		showToast(message);
    	}
    }

    /**
     * Flipped on each blink tick so the time view alternates between visible and invisible.
     */
    private boolean blinkOn = false;

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
    	int nameId;
    	
    	switch (ringtoneType) {
    	case RingtoneManager.TYPE_RINGTONE:
    		nameId = R.string.ringtone;
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		nameId = R.string.notification_sound;
    		break;
    	case RingtoneManager.TYPE_ALARM:
    		nameId = R.string.alarm_sound;
    		break;
    	default:
    		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    	
    	return getString(nameId);
    }
    
    /**
     * Needs mounted external storage ("mounted" is the value of Environment.MEDIA_MOUNTED) and a
     * valid non-live item. A plain ringtone also needs a phone radio, while notification and alarm
     * sounds do not. The work is sent to SetRingtoneService with the item, the playlist folder and
     * the type.
     */
    private void setRingtone(int index, int ringtoneType) {
		boolean isStorageMounted = false;

		if ("mounted".equals(Environment.getExternalStorageState())) {
			isStorageMounted = true;
		}

		if ( ! isStorageMounted	) {
			String ringtoneTypeName = getRingtoneTypeName( ringtoneType );
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
			return;
		}
		
    	if (this.playlist != null) {
    		AudioItem audioItem = null;
    		if (this.playlist.isValidIndex(index)) {
        		audioItem = this.playlist.getItem(index);
    		}
            if (audioItem != null) {
        		if (audioItem.type.isLive()) {
        			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
        			Toast.makeText(Radio155817.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
        			return;
        		}

        		boolean hasPhone = hasPhoneService();
        		
        		if (hasPhone || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
	                Intent intent = new Intent(Radio155817.this, SetRingtoneService.class);
	                intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_ITEM", audioItem);
	                intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
	                intent.putExtra("net.mivorio.dev260045.app551366.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	                startService(intent);
        		} else {
        			Toast.makeText(Radio155817.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        		}
            } else {
                Toast.makeText(Radio155817.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
    	} else {
    		Toast.makeText(Radio155817.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Codes 1 to 3 are used both for the storage permission request and as the stored requestCode;
     * 50 marks the return from the system write-settings screen.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binderService) {
			// The binder is expected to be a ServiceBinder; its reference yields the service
			// instance that all later calls use.
			Radio155817.this.audioService = (AudioService) ((ServiceBinder) binderService).reference.get();
            Radio155817.this.playerConnected = true;
            syncPlaybackUi();
            	
			// A player found paused on this playlist starts the blinker, since no Paused broadcast
			// will arrive for a pause that came earlier.
			if (Radio155817.this.audioService != null && isPlayingThisPlaylist() && Radio155817.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// compare playlist states and change to match the service.
			if (Radio155817.this.playlist != null && Radio155817.this.audioService != null) {
				Playlist currentPlaylist = Radio155817.this.audioService.getPlaylist();
				// An empty service receives this screen's playlist; a service holding the same
				// playlist keeps its instance, which this screen and the adapter adopt so index
				// and state agree. Any other playlist in the service is left alone.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					Radio155817.this.audioService.setPlaylist(Radio155817.this.playlist);
					Radio155817.this.audioService.playerType = 3;
					Radio155817.this.audioService.setResumeEnabled(false);
				} else if (Radio155817.this.playlist.isSameAs(currentPlaylist)) {
					Radio155817.this.playlist = currentPlaylist;
					Radio155817.this.audioService.playerType = 3;
					Radio155817.this.audioService.setResumeEnabled(false);
					PlaylistAdapter adapter = (PlaylistAdapter)Radio155817.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}

				// start the track requested by the launching intent
				if (Radio155817.this.autoPlayTrack >= 0) {
					playTrack(Radio155817.this.autoPlayTrack);
					Radio155817.this.autoPlayTrack = -1;
					Radio155817.this.autoPlayPending = false;
				} else if (Radio155817.this.autoPlayPending) {
					playTrack(0);
					Radio155817.this.autoPlayPending = false;
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is reset; audioService keeps its reference.
			playerConnected = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binderService) {
			Radio155817.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binderService).reference.get();
            Radio155817.this.cacheConnected = true;
			Radio155817.this.audioCacheService.setCurrentFile("audio_cache.dat");
			Radio155817.this.audioCacheService.loadIfNotMissing("Radio155817_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			Radio155817.this.cacheConnected = false;
		    Radio155817.this.statusTask = null;
        }
	};
	
	/**
	 * Created with no looper argument, so it posts to the thread that builds the activity, the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

    // blinks the time display while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeView != null) {
				timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
		    	blinkOn = !blinkOn;
			}
		}
	});

    // updates the seek bar and time display every second while playing
    private Runnable progressTicker = new Runnable() {
    	@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
				        setTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
				        setTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000); // every second
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
				        setTimeText(TimeFormat.format(position));
					} else {
				        setTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						timeView.postDelayed(this, 1000); // every second
					}
				}
			}
		}
    };

    /**
     * Without the menu item the flag stays true, and onCreateOptionsMenu installs the spinner once
     * the menu exists; after installing it the flag goes back to false.
     */
    private void showRefreshProgress() {
		this.progressActive = true;
    	if (this.refreshItem != null) {
    		this.refreshItem.setActionView(new android.widget.ProgressBar(this));
			this.progressActive = false;
    	}
    }
    
    /**
     * Clears both the visible spinner and any request still waiting for the menu.
     */
    private void hideRefreshProgress() {
    	if (this.refreshItem != null) {
    		this.refreshItem.setActionView(null);
    	}
		this.progressActive = false;
    }
    
    @Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		// After the write-settings screen returns, a granted permission continues to the storage
		// permission with the stored code and row; a refusal forgets the request.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					if (this.requestCode != -1 && this.requestIndex != -1) {
			            requestRingtonePermission(this.requestCode, this.requestIndex);
					}
				} else {
					this.requestCode = -1;
					this.requestIndex = -1;
				}
				break;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before Android M no special permission is needed, so it always returns true there.
	 */
	private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
	}

	/**
	 * Remembers the code and row, then asks the user; OK opens the system write-settings screen
	 * for this package, while Cancel or dismissing forgets the request.
	 */
	private void requestWriteSettings(final int requestCode, final int index) {
		this.requestCode = requestCode;
		this.requestIndex = index;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app551366"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
						Radio155817.this.requestCode = -1;
						Radio155817.this.requestIndex = -1;
						break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
        	@Override
        	public final void onCancel(final DialogInterface dialog) {
				Radio155817.this.requestCode = -1;
				Radio155817.this.requestIndex = -1;
        	}
        });
	}
	
	/**
	 * The same listener handles both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(final String message,
	                                     final DialogInterface.OnClickListener okListener,
	                                     final DialogInterface.OnCancelListener cancelListener) {
	    new android.support.v7.app.AlertDialog.Builder(this)
	            .setMessage(message)
	            .setPositiveButton(android.R.string.ok, okListener)
	            .setNegativeButton(android.R.string.cancel, okListener)
	            .setOnCancelListener(cancelListener)
	            .create()
	            .show();
	}
	
    /**
     * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as having
     * one.
     */
    private boolean hasPhoneService() {
		boolean hasPhone = true;

		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			int phoneService = telephony.getPhoneType();
			if (phoneService == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhone = false;
			}
		}
	
		return hasPhone;
    }
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Empty result arrays mean the prompt was cancelled; only a grant for the first permission
        // runs setRingtone, with the row stored in requestIndex.
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.requestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.requestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.requestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
		// The stored request is cleared for every code, granted or not.
		this.requestCode = -1;
		this.requestIndex = -1;
    }
    
    /**
     * -1 in both fields means no ringtone request is waiting.
     */
    private int requestCode = -1;
    private int requestIndex = -1;
    
    /**
     * Without the storage permission this shows a rationale or requests it directly and returns,
     * and the answer comes back through onRequestPermissionsResult. With the permission already
     * held, the ringtone action runs at once and the request is cleared.
     */
    private void requestRingtonePermission(final int requestCode, final int index) {
        this.requestCode = requestCode;
        this.requestIndex = index;
        if (ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    			showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
    				@Override
    	            public final void onClick(DialogInterface dialog, int which) {
    	                switch (which) {
    	                    case DialogInterface.BUTTON_POSITIVE:
    	                        ActivityCompat.requestPermissions(Radio155817.this,
    	                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
    	                                Radio155817.this.requestCode);
    	                        break;

    	                    case DialogInterface.BUTTON_NEGATIVE:
    	                    default:
        	                	Radio155817.this.requestCode = -1;
        	                	Radio155817.this.requestIndex = -1;
    	                        break;
    	                }
    	            }
    	        },
    	        new DialogInterface.OnCancelListener() {
    	        	@Override
    	        	public final void onCancel(final DialogInterface dialog) {
    	            	Radio155817.this.requestCode = -1;
    	            	Radio155817.this.requestIndex = -1;
    	        	}
    	        });

                return;
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

                return;
            }
        }

        switch (requestCode) {
        	case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
        		setRingtone(index, RingtoneManager.TYPE_RINGTONE);
        		break;
        	
        	case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
        		setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
        		break;
        		
        	case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
        		setRingtone(index, RingtoneManager.TYPE_ALARM);
        		break;
        }
    	this.requestCode = -1;
    	this.requestIndex = -1;
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // A visible share item is always shown as an action with its own icon; otherwise it is
        // removed from the menu.
        if (this.shareVisible) {
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null) {
        	    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        	    if (shareItem != null) {
        	    	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
            	}
        	}
        } else {
            menu.removeItem(R.id.share);
        }
        
        // refreshItem is kept so the spinner can be put on the refresh action later; a spinner
        // requested before the menu existed is shown now.
        if (this.refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            
            if (this.progressActive) {
            	showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Set only while the refresh action is in the menu; null means a spinner request waits in
     * progressActive.
     */
    private MenuItem refreshItem;
	private boolean progressActive;
    private boolean refreshNeeded;

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
 
    /**
     * Event Handling for Individual menu item selected Identify single menu item
     * by it's id
     * */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
    	switch (item.getItemId())
        {
        case R.id.goto_current_track:
        	// Always shows the "no current track" message.
        	Toast.makeText(Radio155817.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
        	break;
        
        case R.id.refresh:
        	// Scroll and player state are saved before the playlist is expanded again from
        	// resources.
        	savePlaybackState();
            loadDefaultPlaylist();
			handled = true;
  
			getRadioEventName();
			Radio155817.this.getActivityTitleForAnalytics();
			break;
        	
        // The shuffle items leave handled false, so the base class also receives them.
        case R.id.shuffle_mode_on:
        	setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
        	break;
        	
        case R.id.shuffle_mode_off:
        	setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
        	break;
        	
        case R.id.repeat_mode_single:
        	// Repeat items take effect only when a playlist exists; otherwise they go to the base
        	// class.
        	if (this.playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        		handled = true;
        	}
        	break;
        	
        case R.id.repeat_mode_all:
        	if (this.playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        		handled = true;
        	}
        	break;
        	
        case R.id.repeat_mode_off:
        	if (this.playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.OFF, null);
        		handled = true;
        	}
        	break;
        	
        case R.id.share:
        	String nowPlaying = "";
        	// With an active service the text is "listening to" plus the now-playing title, with
        	// the item URL appended when it has a link; otherwise the playlist's current item is
        	// described; an empty result falls back to the app name.
        	if (this.audioService != null && this.audioService.isActive()) {
        		String title = this.audioService.getNowPlayingText();
        		if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
        			nowPlaying = getString(R.string.listening_to, title);
        		}
        		AudioItem audioItem = this.audioService.getCurrentItem();
        		if (audioItem != null && audioItem.hasLink()) {
        			if (nowPlaying.length() > 0) {
        				nowPlaying += " ";
        			}
        			nowPlaying += audioItem.url;
        		}
        	} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
        		AudioItem audioItem = this.playlist.getCurrentItem(); 
        		nowPlaying = buildNowPlayingText(audioItem);
        	}
        	if (nowPlaying.length() == 0) {
        		nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(Radio155817.this, this.appNameResId));
        	}
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
            handled = true;
        	break;
        
        case R.id.stop:
            if (Radio155817.this.audioService != null) {
                // Stop is sent as a start intent with the service's own stop action.
                Intent action = new Intent(Radio155817.this.audioService.getStopAction(), null, Radio155817.this, Radio155817.this.audioService.getClass());
                startService(action);
            }
            handled = true;
        	break;
        }

		// Unhandled items go to the base class, and its answer is returned.
		if (!handled) {
	    	if(super.onOptionsItemSelected(item)){
		    	return true;
		    } else {
		    	return false;
		    }
		} else {
			return true;
		}
    }

	private int rotation = -1;

    /**
     * These flags decide which entries the row context menu offers; sharing is on while the
     * ringtone, notification and alarm entries are off.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    private Playlist playlist;
    private AudioService audioService;
    private PlayerType streamMode = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    private boolean playerConnected = false;

    private boolean playerConnecting = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected LinearLayoutManager layoutManager;
    private AudioCacheService audioCacheService;

    /**
     * Track index requested by the launch intent; -1 means none.
     */
    private int autoPlayTrack = -1;

    private LocalBroadcastManager broadcastManager;
    
    /**
     * Example: title "Song", album "A", year "1999" and no artist give "Song (A, 1999)", then " "
     * plus the URL when the item has a link. An empty title uses the URL alone, and the result is
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
		String title = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
		        String trackAlbum = audioItem.album;
		        String trackArtist = audioItem.artist;
		        String trackYear = audioItem.year;
		        boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
		        boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
		        boolean hasYear = trackYear != null && trackYear.length() > 0;
		
		        if ( hasAlbum || hasArtist || hasYear ) {
		        	String details = trackTitle + " (";
		            if (hasAlbum) {
		            	details += trackAlbum;
		            	if (hasArtist) {
		            		details += ", " + trackArtist;
		            	}
		            	if (hasYear) {
		            		details += ", " + trackYear;
		            	}
		            } else if (hasArtist) {
		            	details += trackArtist;
		            	if (hasYear) {
		            		details += ", " + trackYear;
		            	}
		            } else if (hasYear) {
		            	details += trackYear;
		            }
		            trackTitle = details + ")";
		        }
		     
		        if ( audioItem.hasLink() ) {
		        	title = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.url;
		        } else {
		        	title = trackTitle;
		        }
			} else {
				String url = audioItem.url;
	        	if ( url != null && url.length() > 0 ) {
	        		title = audioItem.url;
	        	}
			}
		}
		
        return getString(R.string.listening_to, title);
    }
    
    /**
     * A named file shared by name, unlike getPreferences(MODE_PRIVATE), which this class uses for
     * list index and player state.
     */
    private SharedPreferences getPrefs() {
    	return getSharedPreferences("net.mivorio.dev260045.app551366.AudioActivity", Context.MODE_PRIVATE);
    }

	/**
	 * The stored preference wins, then the screen's playlist, then the service, then SEQUENTIAL;
	 * valueOf throws if the stored name is not a ShuffleMode.
	 */
	private Playlist.ShuffleMode getPlayOrder() {
		String storedOrder = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode playOrder = storedOrder != null ? Playlist.ShuffleMode.valueOf(storedOrder) : null;
		if (playOrder == null) {
			if (this.playlist != null) {
				playOrder = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				playOrder = this.audioService.getShuffleMode();
			} else {
		        playOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playOrder;
	}

	private void savePlaybackState() {
        if ( this.layoutManager == null) {
            return;
        }
        // -1 means no row is fully visible, for example an empty list, and is stored as 0.
        int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if ( position == -1 ) {
            position = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt( "listIndex", position);
                if ( this.playlist != null) {
                    editor.putString( "playerState", this.playlist.playerState.name());
                    // index, not id.
                    editor.putInt( "currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
	
	/**
	 * True only when both exist and the service holds the same playlist by isSameAs; it says
	 * nothing about whether audio is playing.
	 */
	private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Puts a base playlist into the manager's static holder, then asks the manager to expand it
     * from the resource arrays and save the result to the playlist file. The spinner shows until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void loadDefaultPlaylist() {
    	Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155817.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio155817_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio155817/radio_playlist_551366_260045_155817";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio155817_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILES_RES_ID", R.array.Radio155817_track_files);
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio155817_track_titles);
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio155817_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio155817_track_types);
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155817_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        showRefreshProgress();
    }

    /**
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts the
     * default expansion.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
		Intent intent = new Intent("net.mivorio.dev260045.app551366.Radio155817.PlaylistManager.action.LOAD", null, Radio155817.this, Radio155817_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.FILENAME", "Radio155817_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app551366.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        Radio155817.this.startService(intent);
	}
    
    /**
     * Creates the adapter the first time and swaps the playlist afterwards, then scrolls back to
     * the saved listIndex.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, 
                this.playlist, R.layout.audio_list_row_radio155817));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if ( prefs != null ) {
            int listIndex = prefs.getInt( "listIndex", 0);
            if ( this.layoutManager != null ) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // A requested track plays when the service is stopped, or paused on another playlist, and
        // the request is cleared either way. Example: autoPlayTrack 2 and service stopped play
        // track 2 and set -1. With nothing to auto-play it returns without touching the pending
        // flag.
        if (this.playlist != null && this.audioService != null) {
        	boolean matches;
			if (this.autoPlayTrack >= 0) {
				matches = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped()) {
					playTrack(this.autoPlayTrack);
				} else if ( this.audioService.isPaused() ) {
					if ( ! matches ) {
						playTrack(this.autoPlayTrack);
					}
				}
				this.autoPlayTrack = -1;
			} else if (this.autoPlayPending) {
				matches = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped()) {
					playTrack(0);
				} else if ( this.audioService.isPaused() ) {
					if ( ! matches ) {
						playTrack(0);
					}
				}
			} else {
				return;
			}
			this.autoPlayPending = false;
		}
    }

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// The view is kept so onPrepareDialog and onSaveInstanceState can reach its child
				// views.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		 		return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
		 			.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		 	        @Override
                    public final void onClick( DialogInterface dialog, int which) {
						// Closing or cancelling the info dialog clears the flag, so a later
						// recreation does not reopen it.
						Radio155817.this.showingTrackInfo = false;
		 	        }
		 		})
		 		.setOnCancelListener(new DialogInterface.OnCancelListener() {
		 			@Override
                    public final void onCancel( DialogInterface dialog) {
		 				Radio155817.this.showingTrackInfo = false;
		 			}
		 		})
		 		.create();
	        case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the lookup, and removeDialog discards the dialog so the next
                // showDialog(3) builds a new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
					public final void onCancel(DialogInterface di) {
                        if (Radio155817.this.infoTask != null) {
                        	Radio155817.this.infoTask.cancel(true);
                        	Radio155817.this.infoTask = null;
							Radio155817.this.pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
	        }
		}
		return super.onCreateDialog(id);
	}

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case 2: {
				// Nothing is filled unless the dialog is meant to be open and its view exists.
				if (!this.showingTrackInfo || this.trackInfoView == null) {
					return;
				}
			 	TextView titleText = ((TextView)this.trackInfoView.findViewById(R.id.title_text));
			 	if (titleText != null) {
			 		titleText.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : getString(R.string.track_has_no_title));
			 	}
			 	
			 	View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			 	View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			 	TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
	            // Each section shows its heading, line and text only for a non-empty value and
	            // hides all three otherwise; artist, album, year, stream and description follow
	            // the same pattern.
	            if (this.trackArtist != null && this.trackArtist.length() > 0) {
				 	if (artistHeading != null) {
				 		artistHeading.setVisibility(View.VISIBLE);
				 	}
				 	if (artistLine != null) {
				 		artistLine.setVisibility(View.VISIBLE);
				 	}
				 	if (artistText != null) {
				 		artistText.setText(this.trackArtist);
				 		artistText.setVisibility(View.VISIBLE);
				 	}
	            } else {
				 	if (artistHeading != null) {
				 		artistHeading.setVisibility(View.GONE);
				 	}
				 	if (artistLine != null) {
				 		artistLine.setVisibility(View.GONE);
				 	}
				 	if (artistText != null) {
				 		artistText.setVisibility(View.GONE);
				 	}
	            }

			 	View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			 	View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			 	TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
	            if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
				 	if (albumHeading != null) {
				 		albumHeading.setVisibility(View.VISIBLE);
				 	}
				 	if (albumLine != null) {
				 		albumLine.setVisibility(View.VISIBLE);
				 	}
				 	if (albumText != null) {
				 		albumText.setText(this.trackAlbum);
				 		albumText.setVisibility(View.VISIBLE);
				 	}
	            } else {
				 	if (albumHeading != null) {
				 		albumHeading.setVisibility(View.GONE);
				 	}
				 	if (albumLine != null) {
				 		albumLine.setVisibility(View.GONE);
				 	}
				 	if (albumText != null) {
				 		albumText.setVisibility(View.GONE);
				 	}
	            }

			 	View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			 	View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			 	TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
	            if (this.trackYear != null && this.trackYear.length() > 0) {
				 	if (yearHeading != null) {
				 		yearHeading.setVisibility(View.VISIBLE);
				 	}
				 	if (yearLine != null) {
				 		yearLine.setVisibility(View.VISIBLE);
				 	}
				 	if (yearText != null) {
				 		yearText.setText(this.trackYear);
				 		yearText.setVisibility(View.VISIBLE);
				 	}
	            } else {
				 	if (yearHeading != null) {
				 		yearHeading.setVisibility(View.GONE);
				 	}
				 	if (yearLine != null) {
				 		yearLine.setVisibility(View.GONE);
				 	}
				 	if (yearText != null) {
				 		yearText.setVisibility(View.GONE);
				 	}
	            }

			 	View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			 	View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			 	TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
	            if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
				 	if (shoutcastHeading != null) {
				 		shoutcastHeading.setVisibility(View.VISIBLE);
				 	}
				 	if (shoutcastLine != null) {
				 		shoutcastLine.setVisibility(View.VISIBLE);
				 	}
				 	if (shoutcastText != null) {
				 		shoutcastText.setText(this.trackShoutcast);
				 		shoutcastText.setVisibility(View.VISIBLE);
				 	}
	            } else {
				 	if (shoutcastHeading != null) {
				 		shoutcastHeading.setVisibility(View.GONE);
				 	}
				 	if (shoutcastLine != null) {
				 		shoutcastLine.setVisibility(View.GONE);
				 	}
				 	if (shoutcastText != null) {
				 		shoutcastText.setVisibility(View.GONE);
				 	}
	            }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			 	View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			 	TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
	            if (this.trackDescription != null && this.trackDescription.length() > 0) {
				 	if (descriptionHeading != null) {
				 		descriptionHeading.setVisibility(View.VISIBLE);
				 	}
				 	if (descriptionLine != null) {
				 		descriptionLine.setVisibility(View.VISIBLE);
				 	}
                    if ( descriptionText != null ) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved scroll is applied after the text has been laid
							// out; scrolling earlier would have no content to move.
							scrollView.post(new Runnable() {
								@Override
				                public final void run() {
							        scrollView.scrollTo(0, Radio155817.this.trackInfoScrollY);
				                }
					        });
						}
						return;
					}
	            } else {
				 	if (descriptionHeading != null) {
				 		descriptionHeading.setVisibility(View.GONE);
				 	}
				 	if (descriptionLine != null) {
				 		descriptionLine.setVisibility(View.GONE);
				 	}
				 	if (descriptionText != null) {
				 		descriptionText.setVisibility(View.GONE);
				 	}
	            }
				break;
			}
			case 3: {
				// A local final copy lets the callbacks below use the item after the field is
				// cleared.
				final AudioItem pendingItem = this.pendingItem;
				if (pendingItem == null) {
					// With nothing to look up, removal is posted so it runs after this prepare
					// call has returned.
					if (this.handler != null) {
						this.handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
							}
						});
					}
					return;
				}
				// A live item is queried by StreamInfoTask only when isNewBadHtml allows;
				// otherwise the dialog opens at once with empty metadata.
				if (pendingItem.type.isLive()) {
					if (isNewBadHtml(pendingItem.url)) {
			        	this.pendingItem = pendingItem;

					    StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTask.Listener() {
					        @Override
					        public void onTrackInfo(TrackMetadata metadata) {
					            postTrackInfo(pendingItem, metadata);
					        }
					    });
					    this.infoTask = streamTask;
					    streamTask.execute(new String[]{pendingItem.url});
					    return;
					}
			        postTrackInfo( pendingItem, TrackMetadata.empty() );
			        return;
				}
	        	this.pendingItem = pendingItem;
	        	// Results may arrive off the UI thread, so the fields are cleared at once and the
	        	// dialog work is posted to the handler. An empty title falls back to the item's
	        	// own title, and the stream section is always cleared.
	        	TrackInfoListener infoListener = new TrackInfoListener() {
	        		@Override
	        		public void onTrackInfo(final TrackInfo info) { final String title = info.title, album = info.album, artist = info.artist, year = info.year;
	        			Radio155817.this.infoTask = null;
	        			Radio155817.this.pendingItem = null;
	        			if (handler != null) {
	        				handler.post(new Runnable() {
	        					@Override
	        					public final void run() {
	        						removeDialog(3);
	        						Radio155817.this.trackTitle = title != null && title.length() > 0 ? title : pendingItem.title;
	        						Radio155817.this.trackAlbum = album;
	        						Radio155817.this.trackArtist = artist;
	        						Radio155817.this.trackYear = year;
	        						Radio155817.this.trackShoutcast = "";
	        						Radio155817.this.trackDescription = pendingItem.description;
	        						Radio155817.this.trackInfoScrollY = 0;
	        						Radio155817.this.showingTrackInfo = true;
	        						showDialog(2);
	        					}
	        				});
	        			}
	        		}
	        	};
	        	// An asset is read from the playlist folder when one is set, as folder/url; if
	        	// openFd fails, the info dialog opens with only the item's title and description.
	        	if (pendingItem.isAsset()) {
	        		AssetInfoTask assetTask = new AssetInfoTask(infoListener);
	        		this.infoTask = assetTask;
	        		try {
	        			String url = pendingItem.url;
	        			String folder = this.playlist != null ? this.playlist.folder : null;
	        			String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
	        			assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
	        			return;
	        		} catch (IOException e) {
	        			e.printStackTrace();
	        			this.infoTask = null;
	        			this.pendingItem = null;
	        			if (this.handler != null) {
	        				this.handler.post(new Runnable() {
	        					@Override
	        					public final void run() {
	        						removeDialog(3);
	        						fillTrackInfo(pendingItem, null);
	        						Radio155817.this.trackInfoScrollY = 0;
	        						Radio155817.this.showingTrackInfo = true;
	        						showDialog(2);
	        					}
	        				});
	        			}
	        			return;
	        		}
	        	}
	        	// Any other item has its metadata fetched from its URL.
	        	MetadataFetchTask remoteTask = new MetadataFetchTask(infoListener);
	        	this.infoTask = remoteTask;
	        	remoteTask.execute(new String[]{pendingItem.url});
	        	return;
			}
		}
    }

	/** Ends the track info lookup; the helpers call it before filling the dialog. */
	void clearTrackInfoState() {
		this.infoTask = null;
		this.pendingItem = null;
	}

	/** New dialog content starts at the top. */
	void refreshTrackInfoViews() {
		this.trackInfoScrollY = 0;
	}

	/** onPrepareDialog fills the dialog when it is shown; nothing to do before. */
	void prepareTrackInfoDialog() {
	}

	/**
	 * May be called from a task thread: the task and pending item are cleared at once, and the
	 * dialog swap runs on the UI thread through the handler.
	 */
	void postTrackInfo(final AudioItem sourceItem, final TrackMetadata info) {
		this.infoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(sourceItem, info);
					Radio155817.this.trackInfoScrollY = 0;
					Radio155817.this.showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(sourceItem.url);
				}
			});
		}
	}
    
	/**
	 * Real metadata (not the shared empty instance, compared by reference) makes the title "item
	 * title, blank line, song title" and builds the stream section from the online status,
	 * listener counts and bitrate. Artist, album and year are always cleared.
	 */
	private void fillTrackInfo(AudioItem sourceItem, TrackMetadata info) {
        String shoutcast;
		if (info != null && info != TrackMetadata.empty()) {
			String line = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				this.trackTitle = sourceItem.title + line + line + info.getSongTitle();
			} else {
				this.trackTitle = sourceItem.title;
			}
			shoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ line
				+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
				+ line
				+ getString(R.string.metadata_peak_listeners, info.peakListeners)
				+ line
				+ getString(R.string.metadata_max_listeners, info.maxListeners)
				+ line
				+ getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			this.trackTitle = sourceItem.title;
			shoutcast = "";
		}
    		
		this.trackShoutcast = shoutcast;
        this.trackArtist = "";
		this.trackAlbum = "";
		this.trackYear = "";
		this.trackDescription = sourceItem.description;
    }

	@Override
	public final void onItemClick(int index) {
		// A negative index, such as RecyclerView's -1 for no position, is ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getRadioEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Each entry's item id is the row index and its group picks the action: 6 info, 1 ringtone
		// (phones only), 2 notification, 3 alarm and 4 share.
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem audioItem = this.playlist.getItem(index);
        	if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
				menu.add(1 + 5, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}
        	if (this.ringtoneAllowed) {
				boolean hasPhone = hasPhoneService();
			
				if (hasPhone) {
        			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
        	}
        	if (this.notificationAllowed) {
    			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        	}
        	if (this.alarmAllowed) {
        		menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        	}
        	if (this.shareAllowed) {
        		menu.add(4, index, 0, R.string.audio_context_menu_share);
        	}
		}
	}

	// context menu was clicked
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// Entries without a row index go to the base class.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
        switch (item.getGroupId())
        {
        // Ringtone, notification and alarm entries first pass through the write-settings check,
        // then the storage permission, before setRingtone runs.
        case 1:
        	if (this.ringtoneAllowed) {
        		if ( canWriteSettings() ) {
					requestRingtonePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
    			} else {
    				requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
				}
        	}
        	return true;
        case 2:
        	if (this.notificationAllowed) {
        		if ( canWriteSettings() ) {
					requestRingtonePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
				} else {
 					requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
				}
        	}
        	return true;
        case 3:
        	if (this.alarmAllowed) {
        		if ( canWriteSettings() ) {
					requestRingtonePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
				} else {
					requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
				}
        	}
        	return true;
        case 4:
        	if (this.shareAllowed) {
        		Intent shareIntent = null;
    			if (this.playlist != null) {
	    			AudioItem audioItem = this.playlist.getItem(index);
	        		if (audioItem != null) {
		        		String nowPlaying = buildNowPlayingText(audioItem);
		            	if (nowPlaying.length() == 0) {
		            		nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(Radio155817.this, this.appNameResId));
		            	}
		                shareIntent = new Intent(Intent.ACTION_SEND);
		                shareIntent.setType("text/plain");
		                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
	        		} else {
	                    Toast.makeText(Radio155817.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        		}
	    		} else {
                    Toast.makeText(Radio155817.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
    		}
    		return true;
        // Storing the item and opening dialog 3 starts the lookup, since onPrepareDialog for
        // dialog 3 launches the task.
        case 1 + 5:
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    this.pendingItem = audioItem;
                    showDialog(3);
                }
            }
        	return true;

        case 11: {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                    // Each PendingIntent gets its own code from RequestCodes.next, so the play
                    // intent and the nested reload intent do not overwrite each other.
                    int startRequestCode = RequestCodes.next();
                    Playlist streamPlaylist = this.playlist;
                    String itemTitle = audioItem.title;
                    // The play request carries the row, player type, playlist id, manager prefix
                    // and title, plus a PendingIntent that reloads the playlist file; after the
                    // download the cache service fires it through playIntent.
                    Intent intent = new Intent("net.mivorio.dev260045.app551366.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", index);
                    intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
                    if (streamPlaylist != null) {
                        intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_ID", streamPlaylist.id);
                    }
                    intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_MANAGER_PREFIX", Radio155817_PlaylistManager.getPrefix());
                    if (itemTitle != null && !itemTitle.isEmpty()) {
                        intent.putExtra("net.mivorio.dev260045.app551366.extra.TITLE", itemTitle);
                    }
                    Intent playlistReloadIntent = Radio155817_PlaylistManager.createLoadIntent(this, "Radio155817_playlist.json");
                    intent.putExtra("net.mivorio.dev260045.app551366.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), playlistReloadIntent, 0));
                    PendingIntent playIntent = PendingIntent.getService(this, startRequestCode, intent, 0);
                    if (playIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    if (this.audioCacheService != null) {
                        this.audioCacheService.enqueueDownload(audioItem.url, false, true, playIntent);
                    } else {
                        Intent cacheIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.url);
                        cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY_INTENT", playIntent);
                        startService(cacheIntent);
                    }
                    // Breaking out, rather than returning, leads to the analytics calls after the
                    // switch.
                    break;
                }
            }
            return true;
        }
        case 12: {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                    // With the cache service bound it is called directly; otherwise the same
                    // request goes to it as a start intent.
                    if (this.audioCacheService != null) {
                        this.audioCacheService.download(audioItem.url);
                        return true;
                    }
                    Intent cacheIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.url);
                    cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                    return true;
                }
            }
            return true;
        }
        case 19: {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.deleteCached(audioItem.url);
                        return true;
                    }
                    Intent cacheIntent = new Intent("net.mivorio.dev260045.app551366.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("net.mivorio.dev260045.app551366.extra.FROM_URI", audioItem.url);
                    startService(cacheIntent);
                    return true;
                }
            }
            return true;
        }
        case 13: {
            // Cancelling needs a bound cache service; without one the entry does nothing.
            if (this.playlist != null && this.audioCacheService != null) {
                AudioItem audioItem = this.playlist.getItem(index);
                if (audioItem != null) {
                    this.audioCacheService.cancelDownload(audioItem.url);
                    return true;
                }
            }
            return true;
        }
        case 14:
        case 15:
            playTrack(index);
            break;
        case 16:
            // Pause and stop act only on the row the service is playing from this playlist; for
            // any other row the entry does nothing.
            if ((this.audioService != null) && (this.playlist != null) &&
            		this.playlist.isSameAs(this.audioService.getPlaylist()) &&
            		this.playlist.isCurrent(index)) {
				this.audioService.playerType = 3;
				this.audioService.setResumeEnabled(false);
				Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				startService(intent);
				return true;
            }
            return true;
        case 17:
            if ((this.audioService != null) && (this.playlist != null) &&
            		this.playlist.isSameAs(this.audioService.getPlaylist()) &&
            		this.playlist.isCurrent(index)) {
				this.audioService.playerType = 3;
				this.audioService.setResumeEnabled(false);
				Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				startService(intent);
				return true;
            }
            return true;
        case 18:
            if ((this.audioService != null) && (this.playlist != null)) {
                boolean changed = false;
            	boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                // The row the service is playing is stopped and its cache size set to 0; any other
                // row only has its cache size zeroed, which needs a bound cache service.
                if (matches && this.playlist.isCurrent(index)) {
    				this.audioService.playerType = 3;
    				this.audioService.setResumeEnabled(false);
					this.audioService.stopPlayback();
		            if (this.audioCacheService != null) {
		            	this.audioCacheService.setCacheSize(this.playlist.getUri(index), 0);
		            }
                    changed = true;
                } else if (this.audioCacheService != null) {
                	// remove from cache if cached
	            	this.audioCacheService.setCacheSize(this.playlist.getUri(index), 0);
                    changed = true;
                }
                if (changed) {
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
            }
            return true;

         default:
            return super.onContextItemSelected(item);
        }
        // Reached only from cases that break: download-and-play (11) and plain play (14, 15).
        getRadioEventName();
		this.getActivityTitleForAnalytics();
        return true;
	}

	/**
	 * The index is set even when nothing can be played. Playback needs an adapter item at the
	 * index and a bound service; the service then receives the playlist and a PLAY intent for the
	 * row.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem requestedItem = adapter != null ? adapter.getItem(index) : null;
		if (requestedItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setResumeEnabled(false);
			Intent action = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			action.putExtra("net.mivorio.dev260045.app551366.extra.TRACK_INDEX", index);
			startService(action);

			// Clearing the cached title view makes syncPlaybackUi write the new track's title.
			this.trackTitleView = null;
			if (!this.playerConnected) {
				this.playerConnecting = true;
				bindService(action, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
		}
	}
	
    @Override
    public void onClick(View view) {
    	if (view == null) {
    		return;
    	}
		int viewId = view.getId();
		// Play hands the screen's playlist to the service and starts its current index, or 0 when
		// there is no playlist.
		if (viewId == R.id.play) {
            if (Radio155817.this.audioService != null) {
                Radio155817.this.audioService.setPlaylist(Radio155817.this.playlist);
				Radio155817.this.audioService.playerType = 3;

                Intent action = new Intent(Radio155817.this.audioService.getPlayAction(), null, Radio155817.this, Radio155817.this.audioService.getClass());
                action.putExtra( "net.mivorio.dev260045.app551366.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                action.putExtra( "net.mivorio.dev260045.app551366.extra.PLAYER_TYPE", 3);
                startService(action);
                
    			getRadioEventName();
    			Radio155817.this.getActivityTitleForAnalytics();
            }
		} else if (viewId == R.id.pause) {
            if (Radio155817.this.audioService != null) {
                Intent action = new Intent(Radio155817.this.audioService.getPauseAction(), null, Radio155817.this, Radio155817.this.audioService.getClass());
                startService(action);
            }
		} else if (viewId == R.id.stop) {
            if (Radio155817.this.audioService != null) {
                Intent action = new Intent(Radio155817.this.audioService.getStopAction(), null, Radio155817.this, Radio155817.this.audioService.getClass());
                startService(action);
            }
		} else if (viewId ==  R.id.prev) {
            // While the service plays this playlist, prev and next go to it; otherwise only the
            // local index moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
    			Intent action = new Intent(Radio155817.this.audioService.getPreviousAction(), null, Radio155817.this, Radio155817.this.audioService.getClass());
                startService(action);
            } else if (this.playlist != null) {
            	this.playlist.previous();
				RecyclerView.Adapter adapter = Radio155817.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
	    	} else {
                Toast.makeText(Radio155817.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
		} else if (viewId ==  R.id.next) {
            if (isPlayingThisPlaylist()) {
    			Intent action = new Intent(Radio155817.this.audioService.getNextAction(), null, Radio155817.this, Radio155817.this.audioService.getClass());
                startService(action);
            } else if (this.playlist != null) {
             	this.playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = Radio155817.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
	    	} else {
                Toast.makeText(Radio155817.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
		}
		// shuffle mode
		else if (viewId == R.id.indicator_shuffle) {
			// The toggle reads the stored order, so it flips what the user chose last even when
			// the screen's playlist says otherwise.
			if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		// repeat mode
		else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a message at each
			// step; a missing playlist or mode counts as OFF.
			Playlist.RepeatMode mode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
				case OFF:
	            	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
	            	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Radio155817_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getRadioEventName() {
        // Lower-casing "Radio" gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is answered by the shared static checker for the "material" parent.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Does nothing unless the service holds this playlist. When active it sets the title only if
     * the view is not cached, shows the position ("0:00" for -1) and restarts the ticker, removing
     * it first so only one tick chain runs; otherwise the time shows "0:00". The buttons always
     * follow the service's playing state.
     */
    private void syncPlaybackUi() {
        if (this.audioService == null || !isPlayingThisPlaylist()) {
            return;
        }
        if (this.audioService.isActive()) {
            if (this.trackTitleView == null) {
                setTrackTitle(this.audioService.getNowPlayingText());
            }
            int position = this.audioService.getPosition();
            String nowString = position != -1 ? TimeFormat.format(position): "0:00";
            setTimeText(nowString);
            if (this.audioService.isPlaying() && this.timeView != null) {
                this.timeView.removeCallbacks(this.progressTicker);
                this.timeView.postDelayed(this.progressTicker, 1000L);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(this.audioService.isPlaying());
    }
}
