/*
 * Runs audio playback as an Android service around one MediaPlayer. It is driven either by action
 * intents through onStartCommand or by a bound client calling its public methods. Each track goes
 * through load, which resets the player, sets an asset or URL source, moves to Preparing and calls
 * prepareAsync. onPrepared then seeks, switches to Playing and starts, and onCompletion advances
 * the playlist and loads the next item. Every state change is broadcast inside the app's package
 * and keeps the service in the foreground while preparing or playing.
 */
package com.mitato.Gorgwasof;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the current item of its playlist, or a URL, through one MediaPlayer.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	public enum Focus { NoFocus, Focused }

	/**
	 * Bundles the MediaPlayer with the audio manager and the focus listener used to request focus
	 * for it; live marks a live stream, which turns off seeking.
	 */
	public static class Player {
		final MediaPlayer mediaPlayer = new MediaPlayer();
		final AudioManager audioManager;
		final AudioManager.OnAudioFocusChangeListener focusListener;
		boolean live;

		Player(AudioManager audioManager, AudioManager.OnAudioFocusChangeListener focusListener) {
			this.audioManager = audioManager;
			this.focusListener = focusListener;
		}

		/**
		 * True only when the system grants focus with AUDIOFOCUS_GAIN for the given stream; any
		 * other result gives false.
		 */
		public boolean requestFocus(int streamType) {
			return audioManager.requestAudioFocus(focusListener, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		/**
		 * SEEK_TO is the only feature that can be supported, and only while the loaded source is
		 * not live.
		 */
		public boolean supports(PlayerFeatures.Feature feature) {
			return feature == PlayerFeatures.Feature.SEEK_TO && !live;
		}

		public void seekTo(int ms) {
			mediaPlayer.seekTo(ms);
		}
	}

	private static final String EXTRA = "com.mitato.Gorgwasof.extra.";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Change it through setPlaybackState so that listeners get the broadcast and the foreground
	 * notification follows.
	 */
	PlaybackState state = PlaybackState.Stopped;
	Focus focus = Focus.NoFocus;
	/**
	 * Created in onCreate; remotePlayer points at it after a successful load and is cleared by
	 * stopPlayback, and seekTo goes through remotePlayer.
	 */
	Player localPlayer;
	Player remotePlayer;
	/**
	 * Position in milliseconds to seek to once the next source is prepared; onPrepared uses it
	 * once and resets it to 0.
	 */
	int startIndex;

	private Playlist playlist;
	private AudioItem currentItem;
	/**
	 * load sets streaming to true for URL sources and false for assets; autoPlay makes setPlaylist
	 * start the new playlist's current item.
	 */
	private boolean streaming, autoPlay;
	/**
	 * Taken from the PLAYER_TYPE extra of bind and start intents, keeping the old value when the
	 * extra is absent, and sent with every state broadcast.
	 */
	private int playerType;
	private String notificationText = "";

	@Override
	public void onCreate() {
		super.onCreate();
		localPlayer = new Player((AudioManager) getSystemService(Context.AUDIO_SERVICE), new AudioManager.OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int change) {
				// Negative changes are focus losses (permanent, transient or ducking). They pause,
				// and since pauseIfPlaying never resumes, a later gain leaves playback paused
				// until a play request.
				if (change < 0) {
					focus = Focus.NoFocus;
					pauseIfPlaying();
				}
			}
		});
		localPlayer.mediaPlayer.setOnPreparedListener(this);
		localPlayer.mediaPlayer.setOnCompletionListener(this);
		localPlayer.mediaPlayer.setOnErrorListener(this);
		// On Android 8.0 and later the playback channel must exist before notification() posts to
		// it; low importance keeps it silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("playback", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			// String.valueOf turns a missing action into the text null, which matches no branch,
			// so such an intent only updates playerType.
			String action = String.valueOf(intent.getAction());
			if (action.equals(getPlayAction()))
				restart(intent);
			else if (action.equals(getPauseAction()))
				togglePause(true);
			else if (action.equals(getStopAction()))
				stopPlayback();
			else if (action.equals(getSkipAction()))
				skip();
			else if (action.equals(getRewindAction()))
				rewind();
			else if (action.equals("com.mitato.Gorgwasof.audio.action.URL"))
				playUrl(intent);
			else if (action.equals("com.mitato.Gorgwasof.audio.action.PAUSE_IF_PLAYING"))
				pauseIfPlaying();
			else if (action.equals("com.mitato.Gorgwasof.audio.action.PLAY_IF_PAUSED"))
				playIfPaused(intent);
		}
		// The system does not recreate the service with a null intent after killing it; playback
		// stays stopped until a new command.
		return START_NOT_STICKY;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A start position of 0 needs no seek; the position broadcast goes out either way, so
		// listeners reset their display.
		if (startIndex > 0)
			mp.seekTo(startIndex);
		sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", startIndex));
		startIndex = 0;
		setPlaybackState(PlaybackState.Playing);
		setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		// startPlayback asks for audio focus first but starts the player whether or not focus was
		// granted.
		startPlayback();
		onSessionStart();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		onTrackEvent("completed", mp.getDuration());
		// URL playback clears currentItem, so a finished URL stops here instead of moving through
		// the playlist.
		if (currentItem == null || playlist == null) {
			stopPlayback();
			return;
		}
		// With ONE_TRACK repeat the index stays and the same track reloads. Past the last track
		// with repeat OFF the index becomes -1, getCurrentItem returns null and play stops.
		playlist.advance(Playlist.AdvanceReason.COMPLETED);
		play(playlist.getCurrentItem());
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("Playback error " + what + " (" + extra + ")");
		// Returning true marks the error handled, so MediaPlayer does not follow it with
		// onCompletion; fail has already broadcast the message and reset the player.
		return true;
	}

	@Override
	public void onDestroy() {
		// Releases the player, gives up focus and removes the notification; the MediaPlayer cannot
		// be used after release.
		localPlayer.mediaPlayer.release();
		localPlayer.audioManager.abandonAudioFocus(localPlayer.focusListener);
		stopForeground(true);
		super.onDestroy();
	}

	/**
	 * Hooks for subclasses; the base class does nothing in them.
	 */
	protected void onTrackChanged(String trackUri) {
	}

	protected void onTrackEvent(String name, long value) {
	}

	protected void onSessionStart() {
	}

	protected void onSessionResume() {
	}

	protected void onSessionPause() {
	}

	protected void onSessionStop() {
	}

	int getKind() {
		return 0;
	}

	int getVariant() {
		return 0;
	}

	void syncPlaybackState() {
		// Asks for music-stream focus only when not already holding it; after a denial focus stays
		// NoFocus and the next start asks again.
		if (focus != Focus.Focused && localPlayer.requestFocus(AudioManager.STREAM_MUSIC))
			focus = Focus.Focused;
	}

	void restart(Intent intent) {
		if (playlist == null)
			return;
		// Without a TRACK_INDEX extra the current index is used. A paused player on the same item
		// resumes from its position instead of reloading.
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
		if (state == PlaybackState.Paused && AudioItem.same(playlist.getItem(index), currentItem)) {
			resume();
			return;
		}
		// setCurrentIndex ignores an out-of-range index, but getItem then returns null and play
		// stops. For example, index 5 in a three-item list leaves the current index as it was and
		// stops playback.
		playlist.setCurrentIndex(index);
		play(playlist.getItem(index));
	}

	public String getPlayAction() {
		return "com.mitato.Gorgwasof.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.mitato.Gorgwasof.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.mitato.Gorgwasof.audio.action.STOP";
	}

	public String getSkipAction() {
		return "com.mitato.Gorgwasof.audio.action.SKIP";
	}

	public String getRewindAction() {
		return "com.mitato.Gorgwasof.audio.action.REWIND";
	}

	void setPlaybackState(PlaybackState newState) {
		state = newState;
		// Each broadcast carries the state name, the player type and the current item, which is
		// null during URL playback.
		sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType).putExtra(EXTRA + "CURRENT_ITEM", currentItem));
		// The service is in the foreground only while preparing or playing; Paused and Stopped
		// remove the notification through stopForeground(true).
		if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing)
			startForeground(NOTIFICATION_ID, notification());
		else
			stopForeground(true);
	}

	void setNotificationText(String text) {
		notificationText = text;
		// Outside the foreground states the text is only stored, and it shows with the next
		// startForeground.
		if (state == PlaybackState.Preparing || state == PlaybackState.Playing)
			getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification());
	}

	void startPlayback() {
		syncPlaybackState();
		localPlayer.mediaPlayer.start();
	}

	void togglePause(boolean allowResume) {
		// Pause requests pass allowResume true and so toggle; focus loss and PAUSE_IF_PLAYING pass
		// false and only pause. In Stopped or Preparing nothing happens.
		if (state == PlaybackState.Playing) {
			localPlayer.mediaPlayer.pause();
			setPlaybackState(PlaybackState.Paused);
			onSessionPause();
		} else if (state == PlaybackState.Paused && allowResume)
			resume();
	}

	void skip() {
		if (playlist == null)
			return;
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		play(playlist.getCurrentItem());
	}

	void rewind() {
		if (playlist == null)
			return;
		playlist.previous();
		play(playlist.getCurrentItem());
	}

	void stopPlayback() {
		// reset returns the MediaPlayer to its idle state so a new source can be set later;
		// clearing remotePlayer makes isStreaming false.
		localPlayer.mediaPlayer.reset();
		remotePlayer = null;
		setPlaybackState(PlaybackState.Stopped);
		onSessionStop();
	}

	void playUrl(Intent intent) {
		// With no item the title falls back to the no_track string and onCompletion stops after
		// this URL; live is false, so seeking stays allowed.
		currentItem = null;
		if (load(null, intent.getDataString(), false))
			sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackTitle()));
	}

	void pauseIfPlaying() {
		togglePause(false);
	}

	void playIfPaused(Intent intent) {
		if (state == PlaybackState.Paused)
			resume();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist p) {
		playlist = p;
		// Runs only with autoPlay set. A playlist set while playing does not interrupt the current
		// track, and a null playlist is stored without starting anything.
		if (autoPlay && state != PlaybackState.Playing && p != null)
			play(p.getCurrentItem());
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getTrackTitle() {
		return currentItem != null ? currentItem.title : getString(R.string.no_track);
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		// True only between a successful load from a URL and the next stop.
		return remotePlayer != null && streaming;
	}

	public int getCurrentPosition() {
		// -1 means nothing is prepared; position and duration are in milliseconds.
		return isPrepared() ? localPlayer.mediaPlayer.getCurrentPosition() : -1;
	}

	public int getDuration() {
		// A live stream also reports -1 as its duration.
		return isPrepared() && !localPlayer.live ? localPlayer.mediaPlayer.getDuration() : -1;
	}

	public void seekTo(int ms) {
		// isPrepared implies that a load succeeded and set remotePlayer; seeking is skipped for
		// live sources.
		if (isPrepared() && remotePlayer.supports(PlayerFeatures.Feature.SEEK_TO)) {
			remotePlayer.seekTo(ms);
			sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", ms));
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	private void resume() {
		// Sets Playing first, which posts the foreground notification, then restarts the paused
		// player from where it stopped.
		setPlaybackState(PlaybackState.Playing);
		startPlayback();
		onSessionResume();
	}

	// Loads the item (null: stop) and announces the new track
	private void play(AudioItem item) {
		currentItem = item;
		if (item == null)
			stopPlayback();
		else if (load(item.isAsset() ? playlist.folder + "/" + item.uri : null, item.uri, item.type.isLiveStream())) {
			// The announcements only follow a successful load; on a failure fail has already
			// stopped playback.
			sendBroadcast(broadcast("TRACK_CHANGED"));
			sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackTitle()));
			onTrackChanged(item.uri);
		}
	}

	// Sets the asset (when not null) or the URL as the data source and prepares it; false after an error
	private boolean load(String asset, String url, boolean live) {
		MediaPlayer mp = localPlayer.mediaPlayer;
		// Reset first because setDataSource is only allowed from the idle state; this also drops
		// any track still preparing.
		mp.reset();
		localPlayer.live = live;
		streaming = asset == null;
		try {
			if (asset != null) {
				AssetFileDescriptor afd = getAssets().openFd(asset);
				try {
					// The descriptor is closed once setDataSource returns, whether or not it
					// threw.
					mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			} else
				mp.setDataSource(url);
		} catch (IOException e) {
			fail("Cannot play " + (asset != null ? asset : url));
			return false;
		}
		// Only a source that was set moves on to Preparing; onPrepared or onError then follows
		// asynchronously.
		remotePlayer = localPlayer;
		setPlaybackState(PlaybackState.Preparing);
		mp.prepareAsync();
		return true;
	}

	private void fail(String message) {
		// Every failure is reported with an ERROR broadcast and then fully stops playback.
		sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
		stopPlayback();
	}

	private Intent broadcast(String name) {
		// setPackage limits delivery to receivers in this app; the name becomes the action suffix,
		// so ERROR gives com.mitato.Gorgwasof.broadcast.ERROR.
		return new Intent("com.mitato.Gorgwasof.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
	}

	private Notification notification() {
		// On Android 8.0 and later the builder uses the channel made in onCreate; the ongoing flag
		// keeps the user from swiping the notification away.
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "playback") : new Notification.Builder(this);
		return builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getString(R.string.app_name))
				.setContentText(notificationText).setOngoing(true).build();
	}
}
