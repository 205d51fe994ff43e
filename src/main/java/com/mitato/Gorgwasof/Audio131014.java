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
import android.text.format.DateUtils;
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

import java.io.File;
import java.io.IOException;

public class Audio131014 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;
    private static AndromoActivity.ActivityHelper parentResolver = new AndromoActivity.ActivityHelper();
    int localeId = -1;
    private int toolbarColor;
    // Used to identify our Context Menu groups
    private final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private final int CONTEXT_MENU_GROUP_SHARE = 4;

    private final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private final int itemCachePlay = 11;
    private final int itemCacheQueue = 12;
    private final int itemCacheRemoveFromQueue = 13;
    private final int itemPlay = 14;
    private final int itemPlayTransition = 15;
    private final int itemPause = 16;
    private final int itemStop = 17;
    private final int itemResetCompletion = 18;
    private final int itemCacheDelete = 19;

    // Saved player state key
    private final String prefPlayerState = "playerState";
    private final String stateShowingTrackInfo = "ShowingTrackInfo";
    private final String stateLastBad7Html = "LastBad7Html";
    // Initial position in the list
    private final String prefListIndex = "listIndex";
    // Used to save the current playlist state
    private final String prefCurrentTrack = "currentTrack";
    private final String stateGetItemInfo = "GettingTrackInfo";
    private final String actionExpand = "com.mitato.Gorgwasof.Audio131014.PlaylistManager.action.EXPAND";
    private final String actionLoad = "com.mitato.Gorgwasof.Audio131014.PlaylistManager.action.LOAD";
    private final String actionSave = "com.mitato.Gorgwasof.Audio131014.PlaylistManager.action.SAVE";
    private final String broadcastPlaylistLoaded = "com.mitato.Gorgwasof.Audio131014.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final String broadcastPlaylistNotLoaded = "com.mitato.Gorgwasof.Audio131014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final String broadcastPlaylistSaved = "com.mitato.Gorgwasof.Audio131014.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final String broadcastPlaylistExpanded = "com.mitato.Gorgwasof.Audio131014.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final String broadcastError = "com.mitato.Gorgwasof.Audio131014.PlaylistManager.broadcast.ERROR";
    private final String stateStartProgressWhenReady = "StartProgressWhenActionReady";
    private final String stateNeedRefreshAction = "NeedRefreshAction";
    private final String statePlaylistIsExpandable = "PlaylistIsExpandable";
    private final String defaultRepeatMode = Playlist.RepeatMode.OFF.name();
    private final String defaultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL.name();
    private final String scrollViewY = "TrackInfoScrollY";
    private final String stateTrackInfoTitle = "TrackInfoTitle";
    private final String stateTrackInfoAlbum = "TrackInfoAlbum";
    private final String stateTrackInfoArtist = "TrackInfoArtist";
    private final String stateTrackInfoYear = "TrackInfoYear";
    private final String stateTrackInfoShoutcast = "TrackInfoShoutcast";
    private final String stateTrackInfoDescription = "TrackInfoDescription";
    private final String stateStatusText = "StatusText";
    protected final String extraPlayerTypeAudio = "com.mitato.Gorgwasof.extra.PLAYER_TYPE";
    protected final String extraTrackIndex = "com.mitato.Gorgwasof.extra.TRACK_INDEX";
    // Used to request permission to save audio files (for a ringtone) to external storage
    // We use a unique number to cross-check our own requests with those we get in onRequestPermissionsResult()
    private final int WRITE_RINGTONE_PERMISSION_REQUEST = 1;
    // Used to request permission to save audio files (for a notification sound) to external storage
    private final int WRITE_NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    // Used to request permission to save audio files (for an alarm sound) to external storage
    private final int WRITE_ALARM_SOUND_PERMISSION_REQUEST = 3;
    // Used to request permission to modify system settings
    private final int WRITE_SETTINGS_REQUEST = 50;
    // Keys of the saved default playlist modes
    private final String prefPlaylistMode = "PLAYLIST_MODE";
    private final String prefRepeatMode = "REPEAT_MODE";
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // The bound AudioService
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;
    // Whether the playlist can be expanded from the track resources
    private boolean playlistIsExpandable;
    private boolean shouldAutoPlay;
    private boolean retainingInstance;
    // Used to access the "Refresh" item in the Action Bar
    private MenuItem refreshMenuItem;
    // Used to remember if we need to start the Refresh progress once the menu is ready
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    // Flag to remember if we're presently showing Track Info
    boolean showingTrackInfo;
    // The Playlist object for this specific Activity
    private Playlist playlist;
    private AudioCacheStore pendingTask;
    // The SeekBar that shows playback progress through the current track
    private SeekBar seekBar;
    // The TextView for the current track's elapsed time
    private TextView timeCurrentView;
    // The TextView for the current track's total time
    private TextView timeTotalView;
    private TextView trackTitleView;
    // The Player buttons
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Saved track title
    private String statusText;
    // Used to hold the pending request and track index while permissions are requested
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    // Used to display Toasts
    private Toast toast = null;
    // Used to override other themed colors
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private boolean serviceBound = false;
    private boolean bindRequested = false;
    // Context menu options
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    // Activity action bar
    private boolean shareOptionVisible = true;
    // Current visibility state of the blinking time display
    private boolean blinkVisible = false;

    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheServiceBound;
    private int screenRotation = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Service was started with this playlist, so set it as our playlist
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The view may not have been created at this point, so we
                        // can't call the adapter directly. Get it from the view, if there is one
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (shouldAutoPlay) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
                        playTrack(0);
                    shouldAutoPlay = false;
                }
            }

            // Update the indicators to reflect our current state
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Load the saved cache metadata
            cacheService.queueCacheFile("Audio131014_cache.dat");

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingTask = null;
        }

    };
    /*
     * We use a timer to control blinking of the current time in the player when it's paused
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeCurrent("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    static void showTrackInfo(Audio131014 audio, AudioItem item, ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }
    static void resetTrackInfoScroll(Audio131014 audio) { audio.trackInfoScrollY = 0; }
    static void clearTrackInfoTask(Audio131014 audio) { audio.trackInfoTask = null; }
    static void clearTrackInfoItem(Audio131014 audio) { audio.trackInfoItem = null; }

    private String describeTrack(AudioItem track) {
        String info = "";

        // Use the title with any album, artist and year; fall back to the URI
        if (track != null && track.title != null && track.title.length() > 0) {
            info = track.title;
            String album = track.album;
            String artist = track.artist;
            String year = track.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                info += " (";
                if (hasAlbum) {
                    info += album;
                    if (hasArtist) {
                        info += ", " + artist;
                    }
                    if (hasYear) {
                        info += ", " + year;
                    }
                } else if (hasArtist) {
                    info += artist;
                    if (hasYear) {
                        info += ", " + year;
                    }
                } else if (hasYear) {
                    info += year;
                }
                info += ")";
            }
            if (track.hasShareableUri()) {
                if (info.length() > 0) {
                    info += " ";
                }
                info += track.uri;
            }
        } else if (track != null && track.uri != null && track.uri.length() > 0) {
            info = track.uri;
        }
        if (info.length() > 0) {
            info = getString(R.string.listening_to, info);
        }
        return info;
    }

    private void requestStoragePermissionAndSet(final int requestCode, final int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Check permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain the need for permission in a dialog
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio131014.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {
                // No explanation needed, so request the permission. The result
                // of the request is handled in the callback onRequestPermissionsResult()
                // for the Activity.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        } else {
            // Permission has already been granted
            switch (requestCode) {
                case WRITE_RINGTONE_PERMISSION_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case WRITE_NOTIFICATION_SOUND_PERMISSION_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case WRITE_ALARM_SOUND_PERMISSION_REQUEST:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void loadPlaylist(long maxDelayMillisecs) {
        Intent intent = new Intent(actionLoad, null, this, Audio131014_PlaylistManager.class);
        intent.putExtra("com.mitato.Gorgwasof.PlaylistManager" + ".extra.FILENAME", "Audio131014_playlist.json");
        intent.putExtra("com.mitato.Gorgwasof.PlaylistManager" + ".extra.MAX_AGE_MILLISECS", maxDelayMillisecs);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {

        // Clear old values
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // Build and show the dialog on the main thread
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String separator = System.getProperty("line.separator");
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = (shoutcastInfo.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                            + separator + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                }
            });
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reseed Playlist
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && ((playlist == null ? true : !servicePlaylist.isSameInstance(playlist)))) {
                    // Reseed Servicelist
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save default
        SharedPreferences prefs = getSharedPreferences("com.mitato.Gorgwasof.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefPlaylistMode, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save default
        SharedPreferences prefs = getSharedPreferences("com.mitato.Gorgwasof.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefRepeatMode, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean showingPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasNewHtml(String curUri) {
        return curUri != null && !curUri.equals(lastBadHtml);
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Select the track the service is playing in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Explain the need for permission in a dialog
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Pop up the app's permissions in Settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mitato.Gorgwasof"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Clear pending data on cancel
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });

    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        // This is not a detail Activity
        return false;
    }

    private void applyThemeColors(int themeColor) {

        if (themeColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
            }
        } else {
            activeColor = themeColor;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.obtainTheme(this, themeId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

    }

    private void setRingtone(int index, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                // Retrieve the selected audio file
                AudioItem sound = null;
                if (playlist.isValidIndex(index)) {
                    sound = playlist.getItem(index);
                }
                if (sound != null) {
                    // Make sure it's not a stream
                    if (sound.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        // A ringtone can only be set on a device with telephony
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Set the sound in a service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mitato.Gorgwasof.SetRingtoneService.AUDIO_ITEM", sound);
                        intent.putExtra("com.mitato.Gorgwasof.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mitato.Gorgwasof.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /*
     * Plays a specific track by index
     */
    private void playTrack(int index) {

        // Set the selected file in the list
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Retrieve the file we want to play
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(extraTrackIndex, index);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                // Bind to the service
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private String getSetTypeLabel(int ringtoneType) {
        String typeLabel;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeLabel;
    }

    /*
     * Expands the playlist from the track resources
     */
    private void expandPlaylist() {

        // Expand the playlist on the background thread, using Audio131014_PlaylistManager
        Intent intent = new Intent(actionExpand, null, getApplicationContext(), Audio131014_PlaylistManager.class);


        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio131014/playlist_590642_605300_131014";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Playlist playlist = builder.build();
        Audio131014_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILES_RES_ID", R.array.Audio131014_track_files);
        intent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio131014_track_titles);
        intent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio131014_track_descriptions);
        intent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio131014_track_types);
        intent.putExtra("com.mitato.Gorgwasof.PlaylistManager" + ".extra.FILENAME", "Audio131014_playlist.json");
        intent.putExtra("com.mitato.Gorgwasof.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();

    }

    private void setTrackTitle(String text) {

        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setupList() {
        if (recyclerView != null) {
            // Create the list adapter, or update data if it already exists
            if (recyclerView.getAdapter() == null) {
                // Create the adapter
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio131014));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }

            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(prefListIndex, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (shouldAutoPlay && playlist != null && audioService != null) {
                boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingCurrentPlaylist) {
                    playTrack(0);
                }
                shouldAutoPlay = false;
            }

        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mitato.Gorgwasof.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(prefRepeatMode, defaultRepeatMode));
        }
        if (repeatMode == null) {

            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;

    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mitato.Gorgwasof.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(prefPlaylistMode, defaultShuffleMode));
        }
        if (shuffleMode == null) {

            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // Save the position of the track list
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            // Save the player state
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(prefListIndex, position);
                    if (playlist != null) {
                        editor.putString(prefPlayerState, playlist.playbackState.name());
                        editor.putInt(prefCurrentTrack, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }

    }

    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Marshmallow we didn't need to check permission
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /*
     * Displays the "Refresh" menu item as an animated circle
     */
    private void showRefreshProgress() {

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /*
     * Stops animating the "Refresh" menu item
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Update the seekbar and set up the change listener
            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }

                    // Kick off the progress update loop
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only react to changes made by the user
                        if (fromUser && audioService != null) {
                            // Seek to playback location chosen by the user
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // Update the current time display to match the new location
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /*
     * Saves a playlist using Audio131014_PlaylistManager on a background thread
     */
    private void savePlaylist() {

        Intent intent = new Intent(actionSave, null, this, Audio131014_PlaylistManager.class);
        intent.putExtra("com.mitato.Gorgwasof.PlaylistManager" + ".extra.FILENAME", "Audio131014_playlist.json");
        Audio131014_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Continue with the storage permission check
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Clear pending data
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
     * Handles main audio controls
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra(extraTrackIndex, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(extraPlayerTypeAudio, 0);
                    startService(intent);
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Create an intent and send it to the service, which will pause playback
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Create an intent and send it to the service, which will stop playback
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Move the selection, but don't play anything
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Move the selection, but don't play anything
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /*
     * Respond to selection of a context menu item
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean matched = true;
        final int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(WRITE_RINGTONE_PERMISSION_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(WRITE_RINGTONE_PERMISSION_REQUEST, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(WRITE_NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(WRITE_NOTIFICATION_SOUND_PERMISSION_REQUEST, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(WRITE_ALARM_SOUND_PERMISSION_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(WRITE_ALARM_SOUND_PERMISSION_REQUEST, position);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(position);
                            if (track != null) {
                                String trackInfo = describeTrack(track);
                                if (trackInfo.length() == 0) {
                                    // If no title, share the app title instead
                                    trackInfo = getString(R.string.listening_to, ResourceNames.getAppName(this, localeId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            // Direct the user to the sharing app
                            startActivity(shareIntent);
                        }

                    }
                    break;

                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    // Retrieve the track information and display it
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case itemCachePlay:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Don't cache streaming audio
                            if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                                // Do nothing
                            } else if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mitato.Gorgwasof.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mitato.Gorgwasof.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mitato.Gorgwasof.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case itemCacheQueue:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Don't cache streaming audio
                            if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                                // Do nothing
                            } else if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mitato.Gorgwasof.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mitato.Gorgwasof.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mitato.Gorgwasof.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case itemCacheRemoveFromQueue:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case itemPlay:
                    // Play the track
                    playTrack(position);
                    break;

                case itemPlayTransition:
                    playTrack(position);
                    break;

                case itemPause:
                    // Pause playback if this item is playing
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case itemStop:
                    // Stop playback if this item is playing
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case itemResetCompletion:
                    // Reset the track's saved position
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // Reset the current playback location
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case itemCacheDelete:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mitato.Gorgwasof.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mitato.Gorgwasof.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    matched = false;
                    break;

            }
        } else {
            matched = false;
        }
        return matched || super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio131014_activity_title);
        // Inflate the player controls
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View layout = controls.inflate();
            // If we can't inflate the player, don't show it
            if (layout == null) {
                controls.setVisibility(View.GONE);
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

        ImageButton buttonView = (ImageButton) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        buttonView = (ImageButton) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        buttonView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        // Set up the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (localeId == -1) {
            localeId = ResourceNames.getDefaultId(this);
        }

        // Whether the Track Information dialog has to be restored
        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(stateShowingTrackInfo);
            lastBadHtml = savedInstanceState.getString(stateLastBad7Html);
            trackInfoItem = savedInstanceState.getParcelable(stateGetItemInfo);
            restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(stateTrackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(stateTrackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(stateTrackInfoArtist);
            trackInfoYear = savedInstanceState.getString(stateTrackInfoYear);
            trackInfoShoutcast = savedInstanceState.getString(stateTrackInfoShoutcast);
            trackInfoDescription = savedInstanceState.getString(stateTrackInfoDescription);
            trackInfoScrollY = savedInstanceState.getInt(scrollViewY, 0);
            statusText = savedInstanceState.getString(stateStatusText);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(stateStartProgressWhenReady);
            needRefreshAction = savedInstanceState.getBoolean(stateNeedRefreshAction);
            playlistIsExpandable = savedInstanceState.getBoolean(statePlaylistIsExpandable);
        } else {
            restoringTrackInfo = false;
        }

        shouldAutoPlay = savedInstanceState == null;

        if (!Audio131014_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio131014_track_types, R.array.Audio131014_track_files);

            // If we can expand the playlist, load it on a background thread
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Only use Max Age if we're not restoring the Track Information dialog, which requires the playlist
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Build the Playlist directly from the track resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio131014/playlist_590642_605300_131014";
                builder = builder.fromResources(this, R.array.Audio131014_track_files, R.array.Audio131014_track_titles, R.array.Audio131014_track_descriptions, R.array.Audio131014_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                // Set the adapter and scrollbar position
                setupList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio131014_track_types, R.array.Audio131014_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // If a Refresh operation is pending, show the "In-Progress" indicator
            if (Audio131014_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adContainer);

        WindowManager wManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wManager.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        applyThemeColors(-1);

    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch (id) {
            case 2:
                // Track Information dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                // Progress dialog while the track information is retrieved
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel the running task
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;

        }
        return dialog;

    }

    /*
     * Inflate the Activity's options based on whether we support a Refresh option
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Configure the Share button
        if (shareOptionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {

                // Always show it in the Action Bar
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Not sharing, so remove the option
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Save the item's reference for later (used to set its progress)
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Check if a deferred call to animate refresh progress has been scheduled
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Destroy instance variables
        audioService = null;

        // Stop the blinking of the elapsed time
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

    }

    /*
     * Respond to selection of an Action Bar menu item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean match = true;

        switch (item.getItemId()) {

            case R.id.share:

                // Share what is playing, or the selected track
                String trackInfo = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackInfo = describeTrack(playlist.getCurrentItem());
                }
                if (trackInfo.length() == 0) {
                    // If no title, share the app title instead
                    trackInfo = getString(R.string.listening_to, ResourceNames.getAppName(this, localeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(shareIntent);

                break;

            case R.id.stop:
                if (audioService != null) {
                    // Create an intent and send it to the service, which will stop playback
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);

                }
                break;

            case R.id.refresh:
                // Save the position for restoration, because after the load it will automatically reset
                savePlaylistPosition();
                // Expand the playlist on a background thread
                expandPlaylist();
                break;

            case R.id.shuffle_mode_on:
                // Shuffle list, but don't toast since we're changing the state
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                match = false;
                break;

            case R.id.shuffle_mode_off:
                // Stop shuffling, but don't toast since we're changing the state
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                match = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Turn repeat off, but don't toast since we're changing the state
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    match = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    // Repeat current track, but don't toast since we're changing the state
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    match = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // Repeat list, but don't toast since we're changing the state
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    match = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;

            default:
                match = false;
                break;

        }
        return match || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the position of the track list
        savePlaylistPosition();

        retainingInstance = false;

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fill in the Track Information dialog
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                View layout;
                TextView textView;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                layout = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                layout = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                layout = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                layout = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                layout = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (layout != null) {
                        layout.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

            }

        } else if (id == 3) {
            AudioItem item = trackInfoItem;
            if (item != null) {

                if (item.type.isLiveStream()) {
                    // Retrieve the stream metadata on the background thread
                    if (hasNewHtml(item.uri)) {
                        trackInfoItem = item;
                        Audio131014ShoutcastListener callback = new Audio131014ShoutcastListener(this, item);
                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    Audio131014TrackDetailsCallback callback = new Audio131014TrackDetailsCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        // Retrieve track information on the background thread
                        try {
                            String itemUri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // If the item is in a folder, prepend it
                            String path = folder != null && !"".equals(folder) ? folder + "/" + itemUri : itemUri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio131014TrackInfoWithoutTags(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio131014TrackInfoFailed(this));
            }
        }

    }

    /*
     * Update the checked states of menu options
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;

                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case WRITE_RINGTONE_PERMISSION_REQUEST:
                // If the request was cancelled, the results array will be empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The permission is granted, so retry the operation
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case WRITE_NOTIFICATION_SOUND_PERMISSION_REQUEST:
                // If the request was cancelled, the results array will be empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The permission is granted, so retry the operation
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case WRITE_ALARM_SOUND_PERMISSION_REQUEST:
                // If the request was cancelled, the results array will be empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The permission is granted, so retry the operation
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        // We've finished processing the request
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If the playlist is expandable, expand or reload it
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio131014_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save state
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(stateGetItemInfo, trackInfoItem);
        }
        outState.putString(stateLastBad7Html, lastBadHtml);

        outState.putBoolean(stateShowingTrackInfo, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View innerView = trackInfoView.findViewById(R.id.scrollview);
            if (innerView != null) {
                trackInfoScrollY = innerView.getScrollY();
                outState.putInt(scrollViewY, trackInfoScrollY);
            }
        }
        outState.putString(stateTrackInfoTitle, trackInfoTitle);
        outState.putString(stateTrackInfoAlbum, trackInfoAlbum);
        outState.putString(stateTrackInfoArtist, trackInfoArtist);
        outState.putString(stateTrackInfoYear, trackInfoYear);
        outState.putString(stateTrackInfoShoutcast, trackInfoShoutcast);
        outState.putString(stateTrackInfoDescription, trackInfoDescription);

        outState.putBoolean(stateStartProgressWhenReady, startProgressWhenReady);
        outState.putBoolean(stateNeedRefreshAction, needRefreshAction);
        outState.putBoolean(statePlaylistIsExpandable, playlistIsExpandable);

        outState.putString(stateStatusText, statusText);

    }

    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mitato.Gorgwasof.audio.action.START", null, this, AudioService.class);
            intent.putExtra(extraPlayerTypeAudio, 0);
            int flags = Context.BIND_AUTO_CREATE;
            bindService(intent, playerConnection, flags);
        }

        // Register for player service broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mitato.Gorgwasof.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mitato.Gorgwasof.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mitato.Gorgwasof.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mitato.Gorgwasof.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mitato.Gorgwasof.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register for ringtone service broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mitato.Gorgwasof.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mitato.Gorgwasof.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register for playlist manager broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(broadcastPlaylistLoaded);
            intentFilter.addAction(broadcastPlaylistNotLoaded);
            intentFilter.addAction(broadcastPlaylistSaved);
            intentFilter.addAction(broadcastPlaylistExpanded);
            intentFilter.addAction(broadcastError);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /*
     * Save the current playlist so we can come back to it
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Only save an expandable playlist
        if (playlistIsExpandable) {
            if (!Audio131014_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Stop listening for broadcasts while the activity is stopped
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear title and seek bar to avoid a stale state when activity returns
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();

    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int paletteButtonColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout controlBlock = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBlock != null) {
                controlBlock.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(paletteButtonColor);

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mitato.Gorgwasof.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mitato.Gorgwasof.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (broadcastPlaylistLoaded.equals(action)) {
                // If the service has no playlist or is playing this one, hand it the loaded playlist as well
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist importedPlaylist = Audio131014_PlaylistManager.getCurrentPlaylist();
                if (importedPlaylist != null) {
                    playlist = importedPlaylist;
                    // Apply the saved defaults
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Set the adapter and scrollbar position
                    setupList();

                    // Update the shuffle and repeat mode indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the seek bar and display
                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if (broadcastPlaylistNotLoaded.equals(action)) {
                // Expand the playlist if it couldn't be loaded
                expandPlaylist();
            } else if (broadcastPlaylistExpanded.equals(action)) {
                // If the service has no playlist or is playing this one, hand it the expanded playlist as well
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio131014_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    // Apply the saved defaults
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Set the adapter and scrollbar position
                    setupList();

                    // Update the shuffle and repeat mode indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }

                // Stop the Refresh progress
                hideRefreshProgress();
            } else if (broadcastPlaylistSaved.equals(action)) {
            } else if (broadcastError.equals(action)) {
                String statusName = intent.getStringExtra("com.mitato.Gorgwasof.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Stop the Refresh progress
                            hideRefreshProgress();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            AudioService.PlaybackState playerState;
            if (!isPlayingCurrentPlaylist()) {
                // If the player is playing another playlist, ignore its messages
            } else if ("com.mitato.Gorgwasof.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mitato.Gorgwasof.extra.STATE");
                playerState = AudioService.PlaybackState.valueOf(stateName);
                switch (playerState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        // Clear the progress
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");

                        // Show the correct buttons for the playing state
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // Clear the track title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();
                        // Show the correct buttons for the playing state
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Show the correct buttons for the playing state
                        updatePlayPauseButtons(false);
                        // Start blinking the time display
                        startBlinking();
                        break;

                    default:
                        break;

                }

                // Repaint the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mitato.Gorgwasof.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the player
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mitato.Gorgwasof.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }

            } else if ("com.mitato.Gorgwasof.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String info = intent.getStringExtra("com.mitato.Gorgwasof.extra.NOW_PLAYING_TEXT");
                if (info != null && info.length() != 0) {
                    // If we're stopped, don't overwrite a static message
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            info = "";
                        }
                    }
                } else {
                    info = getString(R.string.no_track);
                }
                setTrackTitle(info);

            } else if ("com.mitato.Gorgwasof.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mitato.Gorgwasof.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mitato.Gorgwasof.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio131014 audio;

        @Override
        protected final Boolean doInBackground(Void... params) {

            boolean changed = false;
            if (audio.playlist != null && audio.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (audio.audioService != null) {
                    boolean isPlayingCurrentPlaylist = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isPlayingCurrentPlaylist) {
                        currentItem = audio.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int len = audio.playlist.size();
                    for (int ix = 0; ix < len && !isCancelled(); ix++) {
                        AudioItem clipItem = audio.playlist.getItem(ix);
                        if (clipItem != null) {
                            String uri = clipItem.uri;
                            boolean isCurrentItem = clipItem.matches(currentItem);
                            // Sync the cache flags and the download queue for this item
                            if (audio.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = audio.cacheService.getItem(uri);
                                if (cacheItem.cached && !(cachingEnabled && (audio.cacheService != null && uri != null && uri.length() > 0) && new File(audio.cacheService.getFilePath(uri)).exists())) {
                                    audio.cacheService.setFlag(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    // We can only cache music files, not streams
                                    if (!clipItem.isDownloadable() || clipItem.type.isLiveStream()) {
                                        // Do nothing
                                    } else {
                                        audio.cacheService.startDownload(clipItem.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // If the clip is no longer playing, stop it
                                    if (!isPlayingCurrentPlaylist || !isCurrentItem) {
                                        audio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // If the player is playing this clip, ensure that the cache indicators are correct
                            if (isPlayingCurrentPlaylist && isCurrentItem) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audio.audioService.isPaused()) {
                                    audio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int len = audio.playlist.size();
                    for (int ix = 0; ix < len && !isCancelled(); ix++) {
                        AudioItem clipItem = audio.playlist.getItem(ix);
                        if (clipItem != null) {
                            String uri = clipItem.uri;
                            if (audio.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = audio.cacheService.getItem(uri);
                                if (cacheItem.cached && !(cachingEnabled && (audio.cacheService != null && uri != null && uri.length() > 0) && new File(audio.cacheService.getFilePath(uri)).exists())) {
                                    audio.cacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService service = audio.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
