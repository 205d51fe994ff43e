/*
 * Shows a playlist of audio tracks in a list and controls playback through a bound AudioService,
 * mirroring the service's state in a bar of transport buttons, a seek bar and time labels. The
 * playlist is either built at once from four resource arrays or, when Playlist.isExpandable says
 * so, loaded or expanded by Audio131017_PlaylistManager, whose result arrives as a broadcast and
 * replaces the shared `playlist` field. onStart binds the service and registers three receivers,
 * and onStop saves, unbinds and unregisters them, so each visible period starts with a fresh
 * binding. Broadcasts from the service drive the seek bar, title, play/pause buttons and a
 * blinking time label. Row context menus start permission and settings flows for ringtone,
 * notification or alarm sounds, plus sharing, track info dialogs and cache actions, while shuffle
 * and repeat modes live in SharedPreferences and are pushed to both the local and the service's
 * playlist.
 */
package com.mitato.Gorgwasof;

import android.Manifest;
import android.app.Dialog;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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

import com.mitato.Gorgwasof.CacheItem.CacheState;
import com.mitato.Gorgwasof.Playlist.AdvanceReason;
import com.mitato.Gorgwasof.Playlist.PlaylistSource;
import com.mitato.Gorgwasof.Playlist.RepeatMode;
import com.mitato.Gorgwasof.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that acts as its own click listener for the transport buttons and as the row-click and
 * row-context-menu listener for the PlaylistAdapter it creates in refreshList.
 */
public class Audio131017 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; kept apart from
	 * getPreferences(), which stores the list scroll index and playback position for this
	 * activity.
	 */
	private static final String PREFERENCES_NAME = "com.mitato.Gorgwasof.AudioActivity";
	/**
	 * File name sent with every load, save and expand request to the playlist manager, so all
	 * three work on the same stored playlist.
	 */
	private static final String PLAYLIST_NAME = "Audio131017_playlist.json";
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a pending sound request.
	 */
	private static final int REQUEST_CHANGE_WRITE_SETTINGS = 50;
	/**
	 * These three values serve as context-menu group ids and also as permission request codes in
	 * requestSetSound, so onRequestPermissionsResult can switch on them; they must stay distinct
	 * from the MENUGROUP values below.
	 */
	private static final int CONTEXTMENUTYPE_RINGTONE = 1;
	private static final int CONTEXTMENUTYPE_NOTIFICATION = 2;
	private static final int CONTEXTMENUTYPE_ALARM = 3;
	/**
	 * Context-menu group ids; onContextItemSelected switches on the group id while the item id
	 * carries the row position.
	 */
	private static final int MENUGROUP_SHARE = 4;
	private static final int MENUGROUP_TRACK_INFO = 6;
	private static final int MENUGROUP_CACHEQUEUE = 11;
	private static final int MENUGROUP_CACHESTART = 12;
	private static final int MENUGROUP_CACHECANCEL = 13;
	private static final int MENUGROUP_PLAY = 14;
	private static final int MENUGROUP_RESUME = 15;
	private static final int MENUGROUP_PAUSE = 16;
	private static final int MENUGROUP_STOP = 17;
	private static final int MENUGROUP_RESTART = 18; // play from the beginning
	private static final int MENUGROUP_DELETE_CACHED_FILE = 19;
	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String SAVED_INSTANCE_TITLE = "TrackInfoTitle";
	private static final String SAVED_INSTANCE_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_INSTANCE_ARTIST = "TrackInfoArtist";
	private static final String SAVED_INSTANCE_YEAR = "TrackInfoYear";
	private static final String SAVED_INSTANCE_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_INSTANCE_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_INSTANCE_TASK = "GettingTrackInfo";
	private static final String SAVED_INSTANCE_LASTBAD7HTML = "LastBad7Html";
	private static final String SAVED_INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_INSTANCE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String SAVED_INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_INSTANCE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVED_INSTANCE_STATUS_TEXT = "StatusText";

	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog, set by showTrackInfo or the resetTrackInfoScroll helper,
	 * read in onPrepareDialog and carried across recreation through the saved-instance keys.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; non-null means a fetch is pending, and it is saved as
	 * a Parcelable so onCreate knows a fetch was in progress.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri in isNewHtml; declared volatile so a read here sees the
	 * latest write from any thread.
	 */
	volatile String lastHtml;
	/**
	 * True when Playlist.isExpandable reports that the resource arrays must go through the
	 * playlist manager; it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only after a fresh creation; the first time both a playlist and the service are
	 * available, refreshList or onServiceConnected may auto-play track 0 and then clear it.
	 */
	private boolean initialLoad;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheStore cacheStore;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate resolves the default app name resource used in share texts.
	 */
	int defaultTitleRes = -1;
	/**
	 * Pending sound request while a permission dialog or settings screen is open; -1 in both means
	 * nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBinding is set before bindService and serviceBound in onServiceConnected; onStart
	 * binds only when both are false, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;
	/**
	 * Flipped on each blink tick, so the current time label alternates between shown and hidden.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it from callbacks run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Screen rotation read in onCreate from the default display; stays -1 if no display is
	 * returned.
	 */
	private int displayRotation = -1;

	// toggles the visibility of the current time while playback is not running
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Shows the label when the flag is set and hides it otherwise, then flips the
				// flag; starting from false, the first tick hides the label and the second shows
				// it again.
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	// updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		// Each run reposts itself after 1000 ms only while the service reports isPlaying, so the
		// chain ends on pause or stop and updatePlaybackUi starts a new one.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getCurrentPosition();
					// A position of -1 means the service has no position yet, so the label falls
					// back to 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio131017.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Static entry points that let code outside this class act on this activity's track-info state
	 * without reaching into its private members.
	 */
	static void showTrackInfo(final Audio131017 activity, final AudioItem item, final ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}
	static void clearTrackInfoTask(final Audio131017 activity) { activity.trackInfoTask = null; }
	static void clearTrackInfoItem(final Audio131017 activity) { activity.gettingTrackInfoItem = null; }
	static void resetTrackInfoScroll(final Audio131017 activity) { activity.trackInfoScrollY = 0; }

	/**
	 * Inflates the music controls, wires the buttons, restores saved dialog and status state, then
	 * either asks the playlist manager for the playlist or builds it directly from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio131017_activity_title);

		// set up music controls
		final ViewStub vsMusicControls = (ViewStub) findViewById(R.id.music_controls);
		if (vsMusicControls != null) {
			vsMusicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout rather than taking the
			// stub's.
			vsMusicControls.setInflatedId(ViewStub.NO_ID);
			final View v = vsMusicControls.inflate();
			if (v == null) {
				vsMusicControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleRes == -1) {
			defaultTitleRes = ResourceNames.getDefaultId(this);
		}

		// Becomes true when a track info fetch was pending at save time; the load below then asks
		// for a playlist with a maximum age of 0.
		boolean isLoadingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO);
			lastHtml = savedInstanceState.getString(SAVED_INSTANCE_LASTBAD7HTML);
			gettingTrackInfoItem = savedInstanceState.getParcelable(SAVED_INSTANCE_TASK);
			if (gettingTrackInfoItem != null) {
				isLoadingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(SAVED_INSTANCE_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_INSTANCE_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_INSTANCE_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_INSTANCE_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_INSTANCE_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_INSTANCE_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVED_INSTANCE_STATUS_TEXT);
			// Restores the last shown status line at once, before the service connects and sends
			// newer text.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(SAVED_INSTANCE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_INSTANCE_PLAYLIST_EXPANDABLE);
		}
		// A fresh creation is the only case that may auto-play the first track.
		initialLoad = (savedInstanceState == null);

		// When the manager is already loading or expanding, no new request is sent because its
		// broadcast will deliver the playlist; on a fresh creation the expandable flag and refresh
		// action are still worked out.
		final boolean playlistIsLoadingOrExpanding = Audio131017_PlaylistManager.isLoadingOrExpanding(this);
		if (playlistIsLoadingOrExpanding) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio131017_track_types,
						R.array.Audio131017_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only an expansion shows the spinner; a plain load runs without it.
			if (Audio131017_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio131017_track_types,
					R.array.Audio131017_track_files);
			if (playlistExpandable) {
				// The usual maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, or one day; 0 is
				// sent instead when the track info dialog was showing or loading.
				final long maxAge;
				if (showingTrackInfo || isLoadingTrackInfo) {
					maxAge = 0;
				} else {
					maxAge = 24 /* hours */ * 60 /* minutes */ * 60 /* seconds */ * 1000; // 1 day
				}
				loadPlaylist(maxAge);
				needRefreshAction = true;
			} else {
				// Non-expandable case: the playlist is built synchronously from the resource
				// arrays using the stored shuffle and repeat modes, and refreshList creates the
				// adapter straight away.
				final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				// expandPlaylist uses the same id string, so both ways of building the playlist
				// carry one identity.
				playlistBuilder.id = "Audio131017/playlist_590642_605300_131017";
				final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
						R.array.Audio131017_track_files, R.array.Audio131017_track_titles,
						R.array.Audio131017_track_descriptions, R.array.Audio131017_track_types);
				resourceBuilder.source = PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}

		// route the hardware volume keys to the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 tells applyThemeColors to take the text color from the toolbar theme rather than from
		// a palette swatch.
		applyThemeColors(-1);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Cancels a pending info fetch with interruption and stops blinking, so no callback or
		// tick touches this activity's views after it is destroyed.
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Persists the scroll position and playback state while the activity can still do so,
		// before it may be killed.
		savePosition();

		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		// Returning from the stopped state re-checks the manager's status: EXPANDED starts a new
		// expansion, SAVED reloads with a one-day maximum age, and any other status leaves the
		// playlist as it is.
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();
			final PlaylistStatus playlistStatus = Audio131017_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 /* hours */ * 60 /* minutes */ * 60 /* seconds */ * 1000); // 1 day
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (gettingTrackInfoItem != null) {
			savedInstanceState.putParcelable(SAVED_INSTANCE_TASK, gettingTrackInfoItem);
		}
		savedInstanceState.putString(SAVED_INSTANCE_LASTBAD7HTML, lastHtml);
		savedInstanceState.putBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(SAVED_INSTANCE_TITLE, trackInfoTitle);
		savedInstanceState.putString(SAVED_INSTANCE_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(SAVED_INSTANCE_ARTIST, trackInfoArtist);
		savedInstanceState.putString(SAVED_INSTANCE_YEAR, trackInfoYear);
		savedInstanceState.putString(SAVED_INSTANCE_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(SAVED_INSTANCE_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(SAVED_INSTANCE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(SAVED_INSTANCE_PLAYLIST_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(SAVED_INSTANCE_STATUS_TEXT, statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		// Binds and registers only what is not already bound or registered, matching onStop, which
		// releases each one and nulls the receiver fields.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding blocks a second bind while the first connection is still pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent audioServiceIntent = new Intent("com.mitato.Gorgwasof.audio.action.START", null, this,
					AudioService.class);
			audioServiceIntent.putExtra("com.mitato.Gorgwasof.extra.PLAYER_TYPE", 0);
			bindService(audioServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mitato.Gorgwasof.broadcast.STATE_CHANGED");
			filter.addAction("com.mitato.Gorgwasof.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mitato.Gorgwasof.broadcast.POSITION_CHANGED");
			filter.addAction("com.mitato.Gorgwasof.broadcast.TRACK_CHANGED");
			filter.addAction("com.mitato.Gorgwasof.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mitato.Gorgwasof.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mitato.Gorgwasof.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.mitato.Gorgwasof.Audio131017.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mitato.Gorgwasof.Audio131017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mitato.Gorgwasof.Audio131017.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mitato.Gorgwasof.Audio131017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mitato.Gorgwasof.Audio131017.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Before the service connects, audioService is null, so this call only disables the seek
		// bar.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves only an expandable playlist, and not while the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Audio131017_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// cancel the cache sync
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds whenever a bind was requested, even if the connection never completed, then
		// clears both flags so onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next update looks them up again; stopProgress also
		// clears any deferred spinner request.
		trackTitleView = null;
		seekBar = null;
		stopProgress();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// hide share and/or refresh items if they're not allowed
		if (shareInActionBar) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					final Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(audioServiceIntent);
				}
				handled = true;
				break;

			case R.id.refresh:
				savePosition();
				expandPlaylist();
				handled = true;
				break;

			case R.id.share:
				// Share text comes first from the service's title plus a shareable uri, then from
				// the local current item, and finally from the app name. Example: title Song with
				// a shareable uri gives listening_to(Song), then a space, then the uri.
				String shareText = "";
				if (audioService != null && audioService.isPrepared()) {
					final String nowPlayingText = audioService.getTrackTitle();
					if (nowPlayingText != null && nowPlayingText.length() > 0
							&& !nowPlayingText.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlayingText);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildListeningText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							ResourceNames.getAppName(this, defaultTitleRes));
				}
				final Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);

				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(final int dialogId) {
		final Dialog dialog;

		switch (dialogId) {
			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
				dialog = gettingTrackInfoDialog;
				gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
				gettingTrackInfoDialog.setIndeterminate(true);
				// Cancelling the progress dialog interrupts the fetch and clears the pending item,
				// so its callback has nothing left to show.
				gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			case DIALOG_TRACK_INFO:
				final LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
				// its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).
						setCancelable(true).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// Clearing the flag stops onPrepareDialog from filling the view
								// and onSaveInstanceState from saving its scroll.
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).
						create();
				break;

			default:
				dialog = super.onCreateDialog(dialogId);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		if (dialogId == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				final View albumLineView = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				final View yearLineView = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the newly visible text has been laid
							// out; scrolling at once would have no height to work with.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				// For a live stream whose uri equals lastHtml, or is null, isNewHtml is false and
				// empty info is shown at once without a network fetch.
				if (item.type.isLiveStream()) {
					if (!isNewHtml(item.uri)) {
						showTrackInfo(item, ShoutcastInfo.empty());
					} else {
						gettingTrackInfoItem = item;
						final Audio131017ShoutcastListener callback = new Audio131017ShoutcastListener(this, item);
						final MetadataTask task = new MetadataTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				} else {
					gettingTrackInfoItem = item;
					final Audio131017TrackDetailsCallback callback = new Audio131017TrackDetailsCallback(this, item);
					// Bundled assets are opened by file descriptor, with the playlist folder as
					// prefix; other items are read from their uri by StreamInfoTask.
					if (item.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String filename = item.uri;
							final String folder = playlist != null ? playlist.folder : null;
							// Example: folder audio and uri a.mp3 give audio/a.mp3; a null or
							// empty folder uses the uri unchanged.
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							final AssetFileDescriptor fd = getAssets().openFd(filename);
							task.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio131017TrackInfoWithoutTags(this, item));
							}
						}
					} else {
						final StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// A prepare call with no pending item, such as a restored dialog after the item
				// was cleared, posts the failure handler.
				if (handler != null) {
					handler.post(new Audio131017TrackInfoFailed(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			final SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				final ShuffleMode shuffleMode = getShuffleMode();
				final int shuffleMenuItemId = (shuffleMode == ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				final MenuItem item = shuffleMenu.findItem(shuffleMenuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			final SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				final RepeatMode repeatMode = getRepeatMode();
				// OFF is also the starting value, in case the mode matches no case.
				int repeatMenuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						repeatMenuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatMenuItemId = R.id.repeat_mode_all;
						break;
				}
				final MenuItem item = repeatMenu.findItem(repeatMenuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchRgb, final int textColorRgb) {
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;

			final LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (llMusicControls != null) {
				llMusicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColorRgb);
	}

	/**
	 * Active color comes from the swatch text color, or with -1 from the toolbar theme when that
	 * attribute resolves; the inactive color is that color dimmed by the theme. Transport controls
	 * get the active color, and shuffle and repeat start inactive until their indicators are
	 * updated.
	 */
	private void applyThemeColors(final int textColor) {
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
			}
		} else {
			this.activeColor = textColor;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
		}

		ImageView buttonView = (ImageView) findViewById(R.id.play);
		if (buttonView != null) {
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.pause);
		if (buttonView != null) {
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		buttonView = (ImageView) findViewById(R.id.prev);
		if (buttonView != null) {
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.next);
		if (buttonView != null) {
			buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (buttonView != null) {
			buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.indicator_repeat);
		if (buttonView != null) {
			buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Creates the adapter the first time and afterwards swaps in the new playlist, then restores
	 * the scroll index that savePosition stored.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio131017));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// The same auto-play check is made in onServiceConnected, so whichever comes last, the
			// playlist or the service, plays track 0 once, but only when the service is stopped or
			// paused on a different playlist.
			if (initialLoad && playlist != null && audioService != null) {
				final boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistMatches)) {
					playTrack(0);
				}
				initialLoad = false;
			}
		}
	}

	/**
	 * Clears the fetch state at once, then posts the dialog work to the UI thread; showDialog then
	 * lets onPrepareDialog copy these fields into the views.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Both null and the shared empty instance mean no stream metadata, so only the
					// item title is shown.
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String joiner = System.getProperty("line.separator");

						// With song data the title becomes item title, two line separators, then
						// the song; for example Radio and Tune give Radio, a blank line, Tune.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title;
							trackInfoTitle += joiner;
							trackInfoTitle += joiner;
							trackInfoTitle += info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Builds one line each for online status, current and unique listeners,
						// peak listeners, max listeners and bitrate, joined by the platform line
						// separator.
						trackInfoShoutcast = (info.streamStatus != 0)
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);
						trackInfoShoutcast += joiner;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners);
						trackInfoShoutcast += joiner;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
								info.peakListeners);
						trackInfoShoutcast += joiner;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners,
								info.maxListeners);
						trackInfoShoutcast += joiner;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Uses the title or, without one, the uri; with a title, a parenthesised list of the present
	 * artist, album and year follows, then the uri if shareable. Example: title Song, artist A, no
	 * album, year 1999 gives Song (A, 1999). An empty result stays empty instead of being wrapped
	 * in listening_to.
	 */
	private String buildListeningText(final AudioItem item) {
		String listeningTo = "";
		if (item != null) {
			listeningTo = item.title;
			if (listeningTo == null || listeningTo.length() <= 0) {
				listeningTo = item.uri;
				if (listeningTo == null || listeningTo.length() <= 0) {
					listeningTo = "";
				} else {
					listeningTo = item.uri;
				}
			} else {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;

				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					listeningTo += " (";
					if (hasArtist) {
						listeningTo += artist;
						if (hasAlbum) {
							listeningTo += ", " + album;
						}
						if (hasYear) {
							listeningTo += ", " + year;
						}
					} else if (hasAlbum) {
						listeningTo += album;
						if (hasYear) {
							listeningTo += ", " + year;
						}
					} else if (hasYear) {
						listeningTo += year;
					}
					listeningTo += ")";
				}
				if (item.hasShareableUri()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += item.uri;
				}
			}
		}
		return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : listeningTo;
	}

	/**
	 * Stores the request, then needs WRITE_EXTERNAL_STORAGE: without it, a rationale dialog or a
	 * direct request follows, using the sound type as request code so onRequestPermissionsResult
	 * can finish the job; with it, the sound is set at once and the request cleared.
	 */
	private void requestSetSound(final int type, final int position) {
		pendingType = type;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// Every button other than positive, including the default case,
								// drops the pending request.
								switch (which) {
									default:
									case DialogInterface.BUTTON_NEGATIVE:
										// cancel, so set values to initial state
										pendingType = -1;
										pendingPosition = -1;
										break;

									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio131017.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
										break;
								}
							}
						};
				final DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								pendingType = -1;
								pendingPosition = -1;
							}
						};
				showPermissionDialog(getString(R.string.file_save_permission_request),
						clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
				case CONTEXTMENUTYPE_RINGTONE:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case CONTEXTMENUTYPE_NOTIFICATION:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case CONTEXTMENUTYPE_ALARM:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			// clear the pending values
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves both buttons and tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
				.show();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
									final Intent data) {
		// Returning from the write-settings screen checks the permission again; if granted and a
		// request is pending, requestSetSound replays it, which may still ask for storage access,
		// and otherwise the request is dropped.
		switch (requestCode) {
			case REQUEST_CHANGE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingPosition != -1) {
						requestSetSound(pendingType, pendingPosition);
					}
				} else {
					pendingType = -1;
					pendingPosition = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSettings() {
		boolean canWrite;
		// Only API 23 and later need the special write-settings grant; older versions count as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	@SuppressWarnings("deprecation")
	private void setAsSound(final int position, final int type) {
		final String status = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(status)) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
					Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			final AudioItem item = playlist.isValidIndex(position)
					? playlist.getItem(position) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getTypeName(type)),
							Toast.LENGTH_LONG).show();
				} else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mitato.Gorgwasof.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mitato.Gorgwasof.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mitato.Gorgwasof.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callers pass only the three RingtoneManager constants; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(final int type) {
		final String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	private boolean hasPhone() {
		final TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony service counts as having a phone; only PHONE_TYPE_NONE returns
		// false.
		return (telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	public void onClick(final View sender) {
		if (sender != null) {
			final int id = sender.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					final Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					audioServiceIntent.putExtra("com.mitato.Gorgwasof.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					audioServiceIntent.putExtra("com.mitato.Gorgwasof.extra.PLAYER_TYPE", 0);
					startService(audioServiceIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(audioServiceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(audioServiceIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					// isPlaylistPlaying has already checked that audioService is non-null.
					final Intent audioServiceIntent = new Intent(audioService.getRewindAction(), null,
							this, audioService.getClass());
					startService(audioServiceIntent);
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					final Intent audioServiceIntent = new Intent(audioService.getSkipAction(), null, this,
							audioService.getClass());
					startService(audioServiceIntent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				final ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				final RepeatMode currentRepeatMode = getRepeatMode();
				// Each press moves repeat one step through OFF, ONE_TRACK, ALL_TRACKS and back to
				// OFF, with a toast each time.
				switch (currentRepeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public void onItemClick(final int position) {
		// Negative positions, such as a row no longer bound to the adapter, are ignored.
		if (position >= 0) {
			playTrack(position);
		}
	}

	/**
	 * True when the service holds a playlist that isSameAs this one; it says nothing about whether
	 * audio is actually playing.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()));
	}

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENUGROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhone()) {
				menu.add(CONTEXTMENUTYPE_RINGTONE, position,
						0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXTMENUTYPE_NOTIFICATION, position,
						0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXTMENUTYPE_ALARM, position,
						0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(MENUGROUP_SHARE, position,
						0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		boolean handled;

		final int position = menuItem.getItemId();
		// An item id of -1 carries no row position, so the menu item is passed to the superclass.
		if (position != -1) {
			switch (menuItem.getGroupId()) {
				case CONTEXTMENUTYPE_RINGTONE:
					if (ringtoneEnabled) {
						final boolean hasSetting = canWriteSettings();
						if (hasSetting) {
							requestSetSound(CONTEXTMENUTYPE_RINGTONE, position);
						} else {
							requestWriteSettings(CONTEXTMENUTYPE_RINGTONE, position);
						}
					}
					break;

				case CONTEXTMENUTYPE_NOTIFICATION:
					if (notificationEnabled) {
						final boolean hasSetting = canWriteSettings();
						if (hasSetting) {
							requestSetSound(CONTEXTMENUTYPE_NOTIFICATION, position);
						} else {
							requestWriteSettings(CONTEXTMENUTYPE_NOTIFICATION, position);
						}
					}
					break;

				case CONTEXTMENUTYPE_ALARM:
					if (alarmEnabled) {
						final boolean hasSetting = canWriteSettings();
						if (hasSetting) {
							requestSetSound(CONTEXTMENUTYPE_ALARM, position);
						} else {
							requestWriteSettings(CONTEXTMENUTYPE_ALARM, position);
						}
					}
					break;

				case MENUGROUP_SHARE:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							final AudioItem item = playlist.getItem(position);
							if (item != null) {
								String shareText = buildListeningText(item);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to,
											ResourceNames.getAppName(this, defaultTitleRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;

				case MENUGROUP_TRACK_INFO:
					if (playlist != null) {
						final AudioItem item = playlist.getItem(position);
						if (item != null) {
							gettingTrackInfoItem = item;
							// Only the pending item is set here; onPrepareDialog for the progress
							// dialog starts the fetch.
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case MENUGROUP_CACHEQUEUE:
					if (playlist != null) {
						final AudioItem item = playlist.getItem(position);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (cacheService != null) {
								// With the cache service bound, it is called directly; without it,
								// an intent starts the service, with AUTOPLAY true for queueing
								// and false for starting.
								cacheService.startDownload(item.uri, false, true);
							} else {
								final Intent audioCacheServiceIntent =
										new Intent("com.mitato.Gorgwasof.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
								audioCacheServiceIntent.putExtra("com.mitato.Gorgwasof.extra.FROM_URI",
										item.uri);
								audioCacheServiceIntent.putExtra("com.mitato.Gorgwasof.extra.AUTOPLAY", true);
								startService(audioCacheServiceIntent);
							}
						}
					}
					break;

				case MENUGROUP_CACHESTART:
					if (playlist != null) {
						final AudioItem item = playlist.getItem(position);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(item.uri, false, false);
							} else {
								final Intent audioCacheServiceIntent =
										new Intent("com.mitato.Gorgwasof.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
								audioCacheServiceIntent.putExtra("com.mitato.Gorgwasof.extra.FROM_URI",
										item.uri);
								audioCacheServiceIntent.putExtra("com.mitato.Gorgwasof.extra.AUTOPLAY", false);
								startService(audioCacheServiceIntent);
							}
						}
					}
					break;

				case MENUGROUP_CACHECANCEL:
					if (playlist != null && cacheService != null) {
						final AudioItem item = playlist.getItem(position);
						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
					break;

				case MENUGROUP_PLAY:
					playTrack(position);
					break;

				case MENUGROUP_RESUME:
					playTrack(position);
					break;

				case MENUGROUP_PAUSE:
					if (audioService != null && playlist != null) {
						boolean matches = (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position));
						if (matches) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							final Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(audioServiceIntent);
						}
					}
					break;

				case MENUGROUP_STOP:
					if (audioService != null && playlist != null) {
						boolean matches = (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position));
						if (matches) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							final Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(audioServiceIntent);
						}
					}
					break;

				case MENUGROUP_RESTART:
					if (audioService != null && playlist != null) {
						boolean changed;
						boolean matches = (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position));
						if (matches) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemUri(position), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(position), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case MENUGROUP_DELETE_CACHED_FILE:
					if (playlist != null) {
						final AudioItem item = playlist.getItem(position);
						if (item != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(item.uri);
							} else {
								final Intent audioCacheServiceIntent =
										new Intent("com.mitato.Gorgwasof.AudioCache.action.DELETE",
												null, getApplicationContext(), AudioCacheService.class);
								audioCacheServiceIntent.putExtra("com.mitato.Gorgwasof.extra.FROM_URI",
										item.uri);
								startService(audioCacheServiceIntent);
							}
						}
					}
					break;

				default:
					// Unknown groups return at once, so handled is never set for them.
					return super.onContextItemSelected(menuItem);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(menuItem);
		}

		return handled;
	}

	/**
	 * True when the uri is non-null and differs from lastHtml; a null uri gives false.
	 */
	private boolean isNewHtml(String uri) {
		boolean isNew = (uri != null && !uri.equals(lastHtml));
		return isNew;
	}

	/**
	 * Stores the request, then offers the system write-settings page for this package; the answer
	 * arrives in onActivityResult under REQUEST_CHANGE_WRITE_SETTINGS.
	 */
	private void requestWriteSettings(final int type, final int position) {
		pendingType = type;
		pendingPosition = position;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						// cancel, so set values to initial state
						pendingType = -1;
						pendingPosition = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						Intent intent;
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mitato.Gorgwasof"));
						startActivityForResult(intent, REQUEST_CHANGE_WRITE_SETTINGS);
						break;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				};
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				clickListener, cancelListener);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   final String[] permissions,
										   final int[] grantResults) {
		switch (requestCode) {
			case CONTEXTMENUTYPE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case CONTEXTMENUTYPE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case CONTEXTMENUTYPE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// clear the pending values
		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * Sets the local current index, then, if the adapter has an item there and the service is
	 * known, hands over the playlist and sends a play intent with TRACK_INDEX. Otherwise only the
	 * index changes.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);

				final Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				audioServiceIntent.putExtra("com.mitato.Gorgwasof.extra.TRACK_INDEX", position);
				startService(audioServiceIntent);

				// Dropping the cached view makes updatePlaybackUi take the title from the service.
				trackTitleView = null;

				// When not bound, the play intent is reused to bind again, and onServiceConnected
				// refreshes the UI; when bound, the UI is refreshed now.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(audioServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	private void setTrackTitle(String s) {
		// Kept in statusText so it survives recreation and so the Stopped handling can tell
		// whether the title was already cleared.
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	private void setCurrentTimeText(final String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	private void setTotalTimeText(final String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * Asks the manager to read the stored playlist if it is no older than the given age; the
	 * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent playlistLoadIntent = new Intent(
				"com.mitato.Gorgwasof.Audio131017.PlaylistManager.action.LOAD", null, this,
				Audio131017_PlaylistManager.class);
		playlistLoadIntent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		playlistLoadIntent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistLoadIntent);
	}

	/**
	 * The intent carries only the file name, so the playlist itself is handed over through the
	 * manager's static loaded-playlist slot before the service starts.
	 */
	private void savePlaylist() {
		final Intent playlistSaveIntent = new Intent(
				"com.mitato.Gorgwasof.Audio131017.PlaylistManager.action.SAVE", null, this,
				Audio131017_PlaylistManager.class);
		playlistSaveIntent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		Audio131017_PlaylistManager.setLoadedPlaylist(playlist);
		startService(playlistSaveIntent);
	}

	/**
	 * Seeds the manager with an empty playlist that carries the id, modes and class name, and
	 * sends the resource array ids to fill it. It also asks for a save afterwards, and shows the
	 * spinner until an EXPANDED or ERROR broadcast stops it.
	 */
	private void expandPlaylist() {
		final Intent playlistLoadIntent = new Intent(
				"com.mitato.Gorgwasof.Audio131017.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio131017_PlaylistManager.class);
		final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Audio131017/playlist_590642_605300_131017";
		playlistBuilder.source = PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.className = getClass().getName();
		Audio131017_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
		playlistLoadIntent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio131017_track_files);
		playlistLoadIntent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio131017_track_titles);
		playlistLoadIntent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio131017_track_descriptions);
		playlistLoadIntent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio131017_track_types);
		playlistLoadIntent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		playlistLoadIntent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistLoadIntent);
		startProgress();
	}

	private void updatePlayButtons(final boolean isPlaying) {
		// Pause is shown only while the service is playing this playlist; play and pause are never
		// visible together.
		boolean showPause = (isPlaying && isPlaylistPlaying());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks up the seek bar again, enables it only while the service plays this playlist and, once
	 * prepared, sets range, position, title and times, starting the progress updater if playing.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					final int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags act: the seek goes to the service if it still plays this
				// playlist, and the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(final SeekBar bar) {
					}
				});
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	// hands the given playlist to the audio service, keeping the service's current track
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// If the service holds a different playlist with another identity, it is left alone.
		// Otherwise the new list's current index is mapped to the service's current item, first by
		// item and then by uri; for example, an item at index 3 in the old list and 5 in the new
		// one sets 5.
		if (audioService != null && newPlaylist != null) {
			final Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.verifyState();
				if (!audioPlaylist.isEqualTo(playlist)) {
					if (!audioPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = audioPlaylist.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.same(audioPlaylist.getItem(currentIndex),
							audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copies the service's playback state so the new list reports the same state as
				// the one it replaces.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Stored names must match a ShuffleMode constant, since valueOf throws for unknown names; the
	 * fallbacks apply only when no preferences object is returned.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same pattern as getShuffleMode: the stored REPEAT_MODE name defaults to OFF, and the
	 * fallbacks apply only when the preferences object is null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private void savePosition() {
		if (layoutManager != null) {
			// The first fully visible row is stored, with 0 when no row is fully visible;
			// refreshList scrolls back to it.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Reshuffles the local playlist when shuffle is turned on, and the service's playlist too
	 * unless it is the same instance, so one list is never shuffled twice. Then it persists the
	 * mode and shows a toast only for a non-empty message, which the menu items never pass.
	 */
	private void setShuffleMode(final ShuffleMode shuffleMode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (audioPlaylist.shuffleMode == ShuffleMode.SHUFFLE
					&& (playlist == null || !audioPlaylist.isSameInstance(playlist))) {
				audioPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, then updates the indicator and
	 * persists it for getRepeatMode.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
		final ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			// SEQUENTIAL and any unknown mode restore the plain icon with the inactive tint;
			// SHUFFLE only switches to the active tint.
			switch (shuffleMode) {
				default:
				case SEQUENTIAL:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicatorShuffle.setColorFilter(activeColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		final ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			// ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS keeps the plain icon but uses the
			// active tint, which is what tells it apart from OFF.
			switch (repeatMode) {
				default:
				case OFF:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeat.setColorFilter(activeColor,
							PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicatorRepeat.setColorFilter(activeColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Reuses one Toast and changes its text instead of creating a new one for each message.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Shows the spinner as the refresh item's action view if that item exists; otherwise it defers
	 * through startProgressWhenReady until onCreateOptionsMenu runs.
	 */
	private void startProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mitato.Gorgwasof.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mitato.Gorgwasof.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the manager's results: a loaded or expanded playlist replaces the local one, gets
	 * the stored modes, is synced into the service and shown. A missing saved playlist triggers an
	 * expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mitato.Gorgwasof.Audio131017.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced, so it compares the service with the
				// previous playlist; a service with no playlist also counts as a match.
				boolean playlistMatches = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist)));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio131017_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Only the loaded path saves here; the expand request already asked the
					// manager to save afterwards.
					savePlaylist();

					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();

					// A service paused on this playlist starts the blink, matching what
					// onServiceConnected does.
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mitato.Gorgwasof.Audio131017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.mitato.Gorgwasof.Audio131017.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playlistMatches = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist)));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio131017_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopProgress();
			} else if ("com.mitato.Gorgwasof.Audio131017.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mitato.Gorgwasof.Audio131017.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString =
						intent.getStringExtra("com.mitato.Gorgwasof.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra must name a PlaylistStatus constant, since valueOf throws
					// for unknown names.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this playlist, then updates title,
	 * seek bar, time label, buttons and blink timer for state, position, text and error events.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (isPlaylistPlaying()) {
				if ("com.mitato.Gorgwasof.broadcast.STATE_CHANGED".equals(action)) {
					final String stateString = intent.getStringExtra("com.mitato.Gorgwasof.extra.STATE");
					// The extra must hold a PlaybackState name; valueOf throws for a null or
					// unknown value.
					AudioService.PlaybackState state =
							AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayButtons(false);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is cleared on stop unless it already reads no_track, so
							// that placeholder stays visible.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						case Playing:
							updatePlaybackUi();
							updatePlayButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						case Paused:
							updatePlayButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;

						default:
							break;
					}
					// Every state change redraws the list so each row can reflect the new playback
					// state.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mitato.Gorgwasof.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						final int position = intent.getIntExtra("com.mitato.Gorgwasof.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mitato.Gorgwasof.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mitato.Gorgwasof.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track; a real text received after a stop is blanked
					// unless the title already shows no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getPlaybackState()
							== AudioService.PlaybackState.Stopped) {
						// don't show the track title if it was already cleared by a stop
						if (statusText != null && !statusText
								.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.mitato.Gorgwasof.broadcast.TRACK_CHANGED".equals(action)) {
					// no-op
				} else if ("com.mitato.Gorgwasof.broadcast.ERROR".equals(action)) {
					final String message =
							intent.getStringExtra("com.mitato.Gorgwasof.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * On connect, takes the service from the binder's reference and reconciles playlists: an empty
	 * service gets this playlist, while a matching one is adopted so both sides share one instance
	 * and the adapter points to it. Then the first-load auto-play check runs.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			final ServiceBinder serviceBinder = (ServiceBinder) service;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				final Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(audioPlaylist)) {
					playlist = audioPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					final PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}
				if (initialLoad) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
						playTrack(0);
					initialLoad = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * On connect, keeps the cache service and queues this activity's cache file with it; on
	 * disconnect, clears the bound flag and the cache store.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			final ServiceBinder cacheServiceBinder = (ServiceBinder) service;
			cacheService = (AudioCacheService) cacheServiceBinder.serviceRef
					.get();
			cacheServiceBound = true;
			cacheService.queueCacheFile("Audio131017_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheStore = null;
		}
	};

	/**
	 * Background pass that reconciles cache entries with the playlist and returns a Boolean
	 * telling whether anything changed; its activity field must be set before execute is called.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio131017 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean isChanged = false;
			boolean isPlaylistAvailable = (activity.playlist != null);
			if (isPlaylistAvailable && activity.cacheService != null) {
				final boolean cachingEnabled = CacheSettings.isCachingEnabled();
				final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playlistMatches = activity.playlist.isSameAs(
							activity.audioService.getPlaylist());
					AudioItem currentItem;
					// When the service plays another playlist, an empty item stands in as current,
					// so no row matches and every PLAYING or STREAMING entry is set to STOPPED.
					if (playlistMatches) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					AudioItem item;
					final int size = activity.playlist.size();
					// The loop checks isCancelled on each pass, so onStop's cancel ends it early.
					for (int i = 0; i < size
							&& !isCancelled(); i++) {
						item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.cached) {
									boolean stillCached = false;
									// With caching disabled stillCached stays false, so the cached
									// flag is cleared even if the file is still there.
									if (cachingEnabled) {
										if (activity.cacheService != null && uri != null
												&& uri.length() > 0) {
											final File file = new File(activity.cacheService
													.getFilePath(uri));
											stillCached = file.exists();
										}
									}
									if (!stillCached) {
										activity.cacheService.setFlag(uri, false);
										isChanged = true;
									}
								}

								final CacheState state = cacheItem.state;
								// Queued entries start downloading only when auto download is on
								// and the item is downloadable and not a live stream.
								if (autoDownloadEnabled && state == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.startDownload(item.uri, false, false);
									}
								} else if (state == CacheState.PLAYING
										|| state == CacheState.STREAMING) {
									if (!playlistMatches || !isCurrentItem) {
										// the item is no longer playing
										activity.cacheService.setStatus(uri,
												CacheState.STOPPED);
										isChanged = true;
									}
								}
							}
							// The current item's entry follows the service: STREAMING or PLAYING
							// while playing, depending on isStreaming, and PAUSED while paused.
							if (playlistMatches && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri,
												CacheState.STREAMING);
										isChanged = true;
									} else {
										activity.cacheService.setStatus(uri,
												CacheState.PLAYING);
										isChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									// the item's playback was paused
									activity.cacheService.setStatus(uri,
											CacheState.PAUSED);
									isChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service only the cached-file check runs; playback states are left
					// as they are.
					final int size = activity.playlist.size();
					for (int i = 0; i < size
							&& !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								final CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									boolean stillCached = false;
									if (cachingEnabled) {
										if (activity.cacheService != null && uri != null
												&& uri.length() > 0) {
											final File file = new File(activity.cacheService
													.getFilePath(uri));
											stillCached = file.exists();
										}
									}
									if (!stillCached) {
										activity.cacheService.setFlag(uri, false);
										isChanged = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(isChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean isChanged = (Boolean) result;
			// Runs on the UI thread and redraws the list only when the pass changed something and
			// was not cancelled.
			if (!isCancelled() && isChanged.booleanValue()) {
				if (activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
