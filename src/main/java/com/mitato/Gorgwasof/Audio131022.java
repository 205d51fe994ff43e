/*
 * Shows a fixed audio playlist, binds to AudioService for playback and keeps the on-screen
 * controls (seek bar, play and pause buttons, shuffle and repeat indicators, track title) in step
 * with the service through broadcasts. The playlist is built straight from string-array resources
 * or, when those resources mark it expandable, comes from Audio131022_PlaylistManager, a service
 * driven by LOAD, EXPAND and SAVE intents that answers through PlaylistManagerReceiver. Shuffle
 * and repeat modes are stored in shared preferences and applied to both the local playlist and the
 * service's playlist. Per-track context menus set ringtones through a write-settings then storage
 * permission chain, share text, open a track-info dialog filled by background tasks, and drive
 * AudioCacheService downloads. onStart binds and registers receivers and onStop undoes both, so
 * code that touches playerService checks it for null first.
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

public class Audio131022 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Background colour received in onToolbarSwatchReady and painted onto the music controls
     * layout.
     */
    private int toolbarColor;
    /**
     * Static, so one helper is shared by every instance of this activity; it is used here only to
     * answer isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved as
     * "StatusText" and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; onServiceDisconnected
     * only clears serviceBound, so this reference can outlive the binding.
     */
    private AudioService playerService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * it from being registered twice.
     */
    private AudioServiceReceiver playerReceiver;
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects; the download and delete context actions fall back to
     * starting AudioCacheService with an intent while this is null.
     */
    private AudioCacheService cacheService;
    /**
     * Registered in onStart and released in onStop, like the other receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop so no reconciliation pass runs after the activity stops.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Root view of the track-info dialog, inflated when dialog 2 is created and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view; captured in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Section texts of the track-info dialog; onPrepareDialog hides the heading, divider and text
     * of any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up; saved as a parcelable so
     * the fetch can be restarted after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Background task that is fetching track details; cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream's uri in isNewHtml; when they are equal the metadata fetch is skipped
     * and empty info is shown. Saved under "LastBad7Html"; volatile makes a write from one thread
     * visible to reads on another.
     */
    volatile String lastErrorHtml;
    /**
     * Whether the resources mark the playlist as expandable; decides whether it is loaded from and
     * saved to the playlist file and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True only when the activity starts without saved state; the first of onServiceConnected and
     * refreshPlaylistView to have both a playlist and a service may start track 0, then clears it.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, or null before the menu is built or when refresh was removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before refreshMenuItem existed so onCreateOptionsMenu can
     * apply it; saved across recreation.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the refresh action stays in the options menu; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is shown; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    private static boolean autoScrollEnabled = true;
    /**
     * One Toast reused for every message, so a new message replaces the text of the visible one
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Tint for active controls; applyThemeColors replaces this starting value during onCreate.
     */
    private int activeColor = -536870913;
    /**
     * Tint for inactive indicators; applyThemeColors derives it from activeColor.
     */
    private int inactiveColor = -536870913;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called so onStart does not bind twice before the connection arrives;
     * onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceStarting = false;
    /**
     * Flags that decide which entries onCreateItemContextMenu and onCreateOptionsMenu offer, and
     * whether onContextItemSelected acts on them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareItemEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Flipped on each blink tick to choose whether the current-time label is shown or hidden.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the main
     * thread where views can be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Resource id of the application name used as fallback share text; -1 until onCreate resolves
     * the default.
     */
    int appNameResId = -1;
    /**
     * Pending ringtone action (1 ringtone, 2 notification, 3 alarm) waiting on a permission
     * answer; -1 when none.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position that the pending permission request applies to; -1 when none.
     */
    private int pendingTrackIndex = -1;

    /**
     * Callbacks for the AudioService binding; on connect they reconcile the service's playlist
     * with this activity's playlist before updating the controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service must return a ServiceBinder from onBind, otherwise this cast throws
            // ClassCastException.
            final ServiceBinder binder = (ServiceBinder) service;
            playerService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Updates the seek bar first so times and buttons match whatever the service is
            // already doing.
            updateSeekBar();

            // If the service was already paused when this activity bound to it, the time label
            // starts blinking at once.
            if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            if (playlist != null && playerService != null) {
                final Playlist currentPlaylist = playerService.getPlaylist();
                // A service with no tracks gets this playlist, with start index 0 and autoplay
                // off, so binding alone does not start playback.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    playerService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(currentPlaylist)) {

                    // When the service already holds an equivalent playlist, its instance is
                    // adopted so the current index and state are shared, and the adapter is
                    // pointed at it.
                    playlist = currentPlaylist;

                    playerService.startIndex = 0;
                    playerService.setAutoPlay(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // Auto-start on a fresh launch: if the service is stopped, or paused on a
                // different playlist, track 0 of this playlist starts; a service paused on this
                // same playlist stays paused.
                if (refreshPending) {
                    if (playerService.isStopped() || (playerService.isPaused() && !playlist.isSameAs(playerService.getPlaylist())))
                        playTrackAtPosition(0);
                    refreshPending = false;
                }
            }

            // The indicators read the persisted modes rather than the service's, so they show what
            // the user last chose.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; playerService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Callbacks for the AudioCacheService binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Gives the cache service the name of this activity's cache data file right after
            // binding.
            cacheService.queueCacheFile("Audio131022_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops the pending load along with the binding.
            pendingLoad = null;
        }
    };
    /**
     * Each tick toggles the current-time label between visible and invisible, so the time flashes
     * while playback is paused; it is started on Paused and stopped on the other states and in
     * onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });
    private Playlist playlist;
    private AudioCacheStore pendingLoad;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Updates the seek bar and current-time label from the service and reposts itself every 1000
     * ms while the service is playing; once isPlaying is false it stops rescheduling.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (playerService != null) {
                final SeekBar seekBar = Audio131022.this.seekBar;
                if (seekBar != null) {
                    final int pos = playerService.getCurrentPosition();
                    // A position of -1 means the service has no position, so the label shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);

                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (playerService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share sentence for an item: title, then artist, album and year in parentheses
     * joined by commas, then the uri if shareable. Example: title "Song", artist "A", no album,
     * year "1999" gives "Song (A, 1999)". Without a title only the uri is used; an empty result is
     * returned as "" so callers can substitute the app-name text.
     */
    private String getListeningText(AudioItem item) {
        String listeningTo = "";

        if (item != null) {
            final String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                listeningTo = itemTitle;

                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;

                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // Only the present parts go inside the parentheses, so no empty parentheses or
                // stray commas appear.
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
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningTo = url;
                }
            }
        }

        // Non-empty text is wrapped by the listening_to format string; empty text is returned as
        // is.
        return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : listeningTo;
    }

    /**
     * Second step of the ringtone chain: records the action and track, then asks for storage write
     * permission (with a rationale dialog when the platform says one is due). If permission is
     * already granted the action runs at once and the pending values are cleared; otherwise
     * onRequestPermissionsResult finishes it.
     */
    private void requestSavePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
               showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode at click time, which holds the
                                        // requestCode stored above unless another request replaced
                                        // it meanwhile.
                                        ActivityCompat.requestPermissions(Audio131022.this, new String[]{Manifest.permission
                                                .WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // A refusal or any other button drops the pending action
                                        // so a later grant cannot run it.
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
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes map to ringtone types: 1 ringtone, 2 notification sound, 3 alarm
            // sound.
            switch (requestCode) {
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum accepted age;
     * the reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylistFromFile(long maxAge) {
        final Intent launchIntent = new Intent(
                "com.mitato.Gorgwasof.Audio131022.PlaylistManager.action.LOAD",
                null, this, Audio131022_PlaylistManager.class);

        launchIntent.putExtra(
                "com.mitato.Gorgwasof.PlaylistManager.extra.FILENAME",
                "Audio131022_playlist.json");
        launchIntent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(launchIntent);
    }

    /**
     * Static entry points that act on a given instance's track-info state.
     */
    static void showTrackInfo(Audio131022 audio, AudioItem item, ShoutcastInfo result) {
        audio.showTrackInfo(item, result);
    }
    static void resetTrackInfoScroll(Audio131022 audio) { audio.trackInfoScrollY = 0; }
    static void clearTrackInfoTask(Audio131022 audio) { audio.trackInfoTask = null; }
    static void clearTrackInfoItem(Audio131022 audio) { audio.pendingTrackItem = null; }

    /**
     * Clears the task state at once, then on the main thread dismisses progress dialog 3, fills
     * the track-info fields from the item and the metadata result, and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // ShoutcastInfo.empty() is compared by identity and means no metadata, so only
                    // the item title is shown and the metadata section is hidden.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // When the stream reports a song title it goes under the item title
                            // after a blank line.
                            trackInfoTitle = item.title + newLine + newLine
                                    + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Non-zero streamStatus picks the online text; the listener, peak, maximum
                        // and bitrate lines follow, separated by the platform line separator.
                        trackInfoShoutcast = (result.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are left empty so onPrepareDialog hides those
                    // sections for this path.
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

    /**
     * Each menu entry's group id encodes the action and its item id encodes the playlist position;
     * onContextItemSelected switches on the group and reads the position back from the item id.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 (track info) is offered only when the position resolves to an item.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isNotPhoneDevice()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareItemEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Tints the shuffle indicator; SHUFFLE only recolours the current drawable, while SEQUENTIAL
     * and any other mode reset the drawable and dim it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_shuffle_black_24dp
                                    )
                    );
                    shuffleIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp
                            ));
                    shuffleIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's playlist, updates the
     * indicator, persists the mode and shows a toast when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList = null;

        if (playerService != null) {
            serviceList = playerService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when it is a different instance; shuffling a
                // shared instance again would reorder it twice.
                if (playlist == null || !serviceList.isSameInstance(playlist))
                    serviceList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // The preferences file and key here are the same ones getShuffleMode reads; commit writes
        // synchronously.
        final SharedPreferences prefs = getSharedPreferences("com.mitato.Gorgwasof.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null text, so only the indicator button shows a toast.
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Tints and swaps the repeat indicator's drawable; ONE_TRACK uses the repeat-one icon,
     * ALL_TRACKS the plain repeat icon in the active colour, OFF the dimmed plain icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp
                                    )
                    );
                    repeatIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_repeat_one_black_24dp
                                    )
                    );
                    repeatIndicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.ic_repeat_black_24dp
                                    )
                    );
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp
                            ));
                    repeatIndicator.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the indicator and
     * persists it under the key getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getSharedPreferences("com.mitato.Gorgwasof.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when the service plays and its playlist is this one, otherwise play;
     * exactly one of the two buttons is visible. The views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        ImageButton button = playButton;
        if (button == null) {
            button = playButton = (ImageButton) findViewById(R.id.play);
        }

        if (button != null) {
            if (showPause)
                button.setVisibility(View.GONE);
            else
                button.setVisibility(View.VISIBLE);
        }

        button = pauseButton;
        if (button == null) {
            button = pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (button != null) {
            if (showPause)
                button.setVisibility(View.VISIBLE);
            else
                button.setVisibility(View.GONE);
        }
    }

    private boolean isNewHtml(String url) {
        // False for a null uri or for the uri that last produced an error, so that uri is not
        // fetched again.
        return url != null && !url.equals(lastErrorHtml);
    }

    // True when the cache service has a non-empty file path for this uri that exists on disk.
    private boolean hasCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * First step of the ringtone chain on systems that gate system settings: records the action,
     * explains why, and opens the system write-settings screen for this package with request code
     * 50; onActivityResult continues the chain.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package uri makes the settings screen open on this
                                // application's own entry.
                                final Intent requestIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                requestIntent.setData(Uri
                                        .parse("package:com.mitato.Gorgwasof"));

                                startActivityForResult(requestIntent, 50);
                                break;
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
    }

    /**
     * Ignores null or empty text; otherwise reuses the single Toast.
     */
    private void showToast(String text) {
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
     * Derives the control tints and applies them. A swatch of -1 means no swatch, so the active
     * colour is the text colour of the toolbar theme if one is set; otherwise the swatch is used.
     * The inactive colour is the active colour dimmed through the toolbar theme, or the active
     * colour itself when there is no theme.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            final int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this,
                        toolbarTheme));
            }
        } else {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;

        final int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.obtainTheme(this,
                    toolbarTheme), activeColor);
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

        // Both mode indicators get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator tint them again for the real modes.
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

    /**
     * Sets a track as ringtone, notification or alarm sound by starting SetRingtoneService with
     * the item, the playlist folder and the type. It first needs mounted external storage, a
     * playlist and a valid position, and refuses live streams; each failure shows a long toast
     * instead.
     */
    private void startSetRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isNotPhoneDevice()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this,
                                SetRingtoneService.class);

                        intent.putExtra(
                                "com.mitato.Gorgwasof.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                                "com.mitato.Gorgwasof.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.mitato.Gorgwasof.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the total-time view up lazily and caches it.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Starts a track: marks it current in the local playlist, hands the playlist to the service
     * and sends the play action with the track index. Nothing is sent when the adapter has no item
     * at that position or there is no service.
     */
    private void playTrackAtPosition(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = ((PlaylistAdapter) adapter).getItem(position);
        }

        if (item != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
            playerService.setAutoPlay(false);

            Intent startIntent = new Intent(playerService.getPlayAction(), null,
                    this, playerService.getClass());
            startIntent.putExtra(
                    "com.mitato.Gorgwasof.extra.TRACK_INDEX",
                    position);

            startService(startIntent);

            // Dropping the cached title view makes the next updateSeekBar fetch the new title from
            // the service, because it only does so when this reference is null.
            trackTitleView = null;

            // If the binding is gone but the reference remains, binds again with the same intent;
            // otherwise the controls are refreshed at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. The
     * playlist metadata (id, modes, class name) is handed over through the manager's static setter
     * before the intent with the array ids is sent, and the refresh progress stays up until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.mitato.Gorgwasof.Audio131022.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio131022_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = "Audio131022/playlist_590642_605300_131022";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();

        Audio131022_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio131022_track_files);
        intent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio131022_track_titles);
        intent.putExtra(
                "com.mitato.Gorgwasof.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio131022_track_descriptions);
        intent.putExtra(
                "com.mitato.Gorgwasof.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio131022_track_types);
        intent.putExtra(
                "com.mitato.Gorgwasof.PlaylistManager.extra.FILENAME",
                "Audio131022_playlist.json");
        intent.putExtra(
                "com.mitato.Gorgwasof.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAtPosition(position);
        }
    }

    /**
     * Stores the text before looking up the view, so the title survives recreation even if the
     * view is not there yet.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Shows the current playlist in the list: creates the adapter on first use, with this activity
     * as click and context-menu listener, or swaps the playlist into the existing one, then
     * scrolls to the row saved by savePlaybackState.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            final RecyclerView.Adapter adapter = recyclerView
                    .getAdapter();
            if (adapter == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio131022));
            } else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                final int position = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            // Same fresh-launch auto-start as in onServiceConnected; whichever runs first with
            // both a playlist and a service performs it and clears refreshPending.
            if (refreshPending && playlist != null && playerService != null) {
                final boolean samePlaylist = playlist.isSameAs(playerService.getPlaylist());

                if (playerService.isStopped()
                        || (playerService.isPaused() && !samePlaylist)) {
                    playTrackAtPosition(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * The persisted mode wins and defaults to OFF when none is stored; valueOf throws
     * IllegalArgumentException if the stored name matches no constant. The fallback chain is used
     * only when there is no preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getSharedPreferences("com.mitato.Gorgwasof.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (playerService != null)
                repeatMode = playerService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getSharedPreferences("com.mitato.Gorgwasof.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL
                            .name()));
        }

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (playerService != null)
                shuffleMode = playerService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row (0 when none is) plus the playlist's playback state and
     * current index into this activity's own preferences file, which is separate from the shared
     * mode file. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            int top = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (top == RecyclerView.NO_POSITION)
                top = 0;

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", top);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a service is present and its playlist matches this activity's playlist.
        return playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime grant for system settings, so writing is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean isNotPhoneDevice() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh item with an indeterminate progress view; if the menu is not built yet
     * the request is deferred through refreshProgressPending.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Clearing the action view restores the refresh icon; the deferred request is dropped as well.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        refreshProgressPending = false;
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service. The bar is looked up
     * again on every call and cached for progressUpdater. It is enabled only when the service
     * plays this playlist, and its maximum is the service's duration, so progress and seeks use
     * the same units as getCurrentPosition and seekTo.
     */
    private void updateSeekBar() {
        final SeekBar seekBar = this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (playerService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (playerService.isPrepared()) {
                    seekBar.setMax(playerService.getDuration());

                    // Fetches the title from the service only when the cached view was dropped, as
                    // playTrackAtPosition and onStop do.
                    if (trackTitleView == null) {
                        setTrackTitle(playerService.getTrackTitle());
                    }

                    int pos = playerService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);

                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = playerService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second position updates only while playing.
                    if (playerService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when this playlist is the one playing;
                        // the time label follows the drag either way.
                        if (fromUser && playerService != null) {
                            if (isPlayingThisPlaylist()) {
                                playerService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(playerService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks it to write
     * the playlist file.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent(
                "com.mitato.Gorgwasof.Audio131022.PlaylistManager.action.SAVE",
                null, this, Audio131022_PlaylistManager.class);

        intent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILENAME", "Audio131022_playlist.json");
        Audio131022_PlaylistManager.setPlaylist(playlist);

        startService(intent);
    }

    // Hands a newly loaded playlist to the player service, carrying over its current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (playerService != null && newPlaylist != null) {
            final Playlist servicePlaylist = playerService.getPlaylist();

            if (servicePlaylist != null) {
                // Playlist.verifyState runs before the comparisons below.
                Playlist.verifyState();

                // Callers assign the new list to playlist before calling, so this compares the
                // service's list with the new one; when they differ but are the same playlist, the
                // track the service is on is located in the new list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service playing an unrelated playlist keeps its own list.
                        return;
                    }

                    int playerTrack = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if it still points at the item being
                    // played; otherwise the item is searched by identity and then by uri. Example:
                    // the service plays item X at index 3, the new list holds X at index 5, so
                    // index 5 becomes current.
                    if (playerTrack == -1
                            || !AudioItem.same(
                            servicePlaylist.getItem(playerTrack),
                            playerService.getCurrentItem())) {
                        final AudioItem currentItem = playerService.getCurrentItem();

                        if (currentItem != null) {
                            playerTrack = newPlaylist.indexOf(currentItem);

                            if (playerTrack == -1) {
                                playerTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playerTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(playerTrack)) {
                        newPlaylist.setCurrentIndex(playerTrack);
                    }
                }

                // The new list takes over the service's playback state, so Paused or Playing
                // carries over.
                newPlaylist.playbackState = playerService.getPlaybackState();
            }

            playerService.setPlaylist(newPlaylist);
            playerService.startIndex = 0;
        }
    }

    @Override
    protected void setContentView() {
        // Sets the layout that onCreate then fills: music controls stub, recycler, ad container.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    /**
     * Request code 50 comes from requestWriteSettingsPermission. The settings screen gives no
     * grant result, so the permission is checked again; when granted, the chain goes on to the
     * storage permission with the saved action and track, and otherwise the pending action is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSavePermission(pendingRequestCode,
                            pendingTrackIndex);
                }
            } else {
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

    /**
     * Handles the control buttons; play, pause and stop are sent to the service as intents with
     * its own action strings.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;

                    final Intent intent = new Intent(playerService.getPlayAction(),
                            null, this, playerService.getClass());
                    // Plays the local playlist's current track, or track 0 when there is no
                    // playlist.
                    intent.putExtra("com.mitato.Gorgwasof.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mitato.Gorgwasof.extra.PLAYER_TYPE", 0);

                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    final Intent intent = new Intent(playerService.getPauseAction(),
                            null, this, playerService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    final Intent intent = new Intent(playerService.getStopAction(),
                            null, this, playerService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While this playlist is playing, previous and next go through the service;
                // otherwise only the local current index moves and the rows are redrawn so the
                // highlighted track changes.
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(playerService.getRewindAction(),
                            null, this, playerService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(playerService.getSkipAction(),
                            null, this, playerService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE starting from the
                // persisted mode.
                final Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode mode = getRepeatMode();

                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Handles the per-track context menu built in onCreateItemContextMenu: the group id picks the
     * action and the item id is the playlist position. Items with id -1 and unknown groups go to
     * the superclass; every handled group returns true even if its guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        final int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // When system settings are already writable the chain goes straight to the
                        // storage permission; otherwise the settings screen comes first.
                        if (canWriteSettings()) {
                            requestSavePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSavePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareItemEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String listeningTo = getListeningText(audioItem);

                                // Falls back to the app-name text when the item yields no title or
                                // uri.
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to,
                                            ResourceNames.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Only stores the item and shows the progress dialog; onPrepareDialog
                            // for dialog 3 starts the actual fetch.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        // Downloads are started only for downloadable items that are not live
                        // streams; group 11 asks for autoplay and group 12 does not.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                final Intent intent = new Intent(
                                        "com.mitato.Gorgwasof.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mitato.Gorgwasof.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.mitato.Gorgwasof.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }

                    break;
                case 12:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, false);
                            } else {
                                final Intent intent = new Intent(
                                        "com.mitato.Gorgwasof.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mitato.Gorgwasof.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.mitato.Gorgwasof.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAtPosition(position);
                    break;
                case 15:
                    playTrackAtPosition(position);
                    break;
                case 16:
                    if (playerService != null && playlist != null) {
                        boolean isCurrentItem = false;

                        // Pause, stop and rewind act only when the chosen row is the current track
                        // of the playlist the service is playing.
                        if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            isCurrentItem = true;
                        }

                        if (isCurrentItem) {
                            playerService.startIndex = 0;
                            playerService.setAutoPlay(false);

                            final Intent intent = new Intent(
                                    playerService.getPauseAction(), null, this, playerService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (playerService != null && playlist != null) {
                        boolean isCurrentItem = false;

                        if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            isCurrentItem = true;
                        }

                        if (isCurrentItem) {
                            playerService.startIndex = 0;
                            playerService.setAutoPlay(false);

                            final Intent intent = new Intent(
                                    playerService.getStopAction(),
                                    null, this, playerService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (playerService != null && playlist != null) {
                        boolean needUpdate = false;
                        boolean isCurrentItem = false;

                        if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            isCurrentItem = true;
                        }

                        if (isCurrentItem) {
                            playerService.startIndex = 0;
                            playerService.setAutoPlay(false);

                            // Rewinding the current track seeks the player to 0 and resets its
                            // stored cache progress; for another track only the stored progress is
                            // reset, when the cache service is bound.
                            playerService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            }

                            needUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                            needUpdate = true;
                        }

                        if (needUpdate) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                final Intent intent = new Intent(
                                        "com.mitato.Gorgwasof.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.mitato.Gorgwasof.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the screen, restores the track-info and refresh state saved by onSaveInstanceState,
     * and obtains the playlist, either by asking the manager to load the saved file or by building
     * it from the track resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio131022_activity_title);

        // Inflates the music controls into the stub; View.NO_ID keeps the stub's own id on the
        // inflated view, which onToolbarSwatchReady looks up as music_controls.
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            final View musicControlsView = musicControlsStub.inflate();

            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;

        if (appNameResId == -1)
            appNameResId = ResourceNames.getDefaultId(this);

        // Keys match those written in onSaveInstanceState; a pending item or a visible info dialog
        // means track info is being restored.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState
                    .getParcelable("GettingTrackInfo");

            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-start is armed only on a fresh launch, not after recreation.
        refreshPending = savedInstanceState == null;

        // When the manager is already loading, for example after a rotation, no second load is
        // started; its broadcast will deliver the playlist.
        if (!Audio131022_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio131022_track_types, R.array.Audio131022_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // The saved file is accepted if it is at most a day old; while track info is shown
                // or being restored the value 0 is passed instead.
                loadPlaylistFromFile(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS
                        : 0L);
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio131022/playlist_590642_605300_131022";
                final Playlist.PlaylistBuilder tracks = builder.fromResources(
                        this, R.array.Audio131022_track_files,
                        R.array.Audio131022_track_titles, R.array.Audio131022_track_descriptions,
                        R.array.Audio131022_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio131022_track_types, R.array.Audio131022_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio131022_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadAd(this, layout);

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch yet, so colours come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs: 2 is the track-info dialog, created once and filled in
     * onPrepareDialog each time it is shown; 3 is the progress dialog shown while details are
     * fetched, whose cancel stops the fetch and removes it so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            case 3:
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDlg;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, keeps share as an always-shown action when enabled, and keeps
     * refresh only when needRefreshAction is set, applying any deferred progress view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareMenu = null;

        if (shareOptionEnabled) {
            shareMenu = menu.findItem(R.id.share);

            if (shareMenu != null) {
                shareMenu
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenu != null) {
                    shareMenu
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareMenu
                            .setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running detail fetch, drops the service reference and stops the blink timer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        playerService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Handles the options menu; handled stays false for unknown ids and for the shuffle items, so
     * those calls also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.share:
                String listeningTo = "";
                // With a prepared service the share text is the service's title, unless it is the
                // no_track placeholder, plus the current item's shareable uri; otherwise the local
                // playlist's current item is used, and the app name is the last fallback.
                if (playerService != null && playerService.isPrepared()) {
                    String trackTitle = playerService.getTrackTitle();

                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to,
                                trackTitle);
                    }

                    final AudioItem currentItem = playerService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }

                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = getListeningText(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            ResourceNames.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);

                startActivity(intent);

                handled = true;
                break;

            case R.id.stop:
                if (playerService != null) {
                    final Intent stopIntent = new Intent(
                            playerService.getStopAction(), null, this, playerService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                handled = true;

                // Saves the scroll position and playback state before the playlist is rebuilt.
                savePlaybackState();
                expandPlaylist();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat choices are applied and reported as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                handled = true;

                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePlaybackState();

        retainedInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields, hiding each section that has no text. Dialog 3
     * starts the detail fetch for pendingTrackItem: a metadata task for live streams, an asset
     * task for bundled files and a stream task for other uris, each reporting to a callback built
     * with this activity and the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);

                if (titleText != null) {
                    if (trackInfoTitle != null
                            && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headerView = trackInfoView
                        .findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);

                titleText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (titleText != null) {
                        titleText.setText(trackInfoArtist);
                        titleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);

                titleText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (titleText != null) {
                        titleText.setText(trackInfoAlbum);
                        titleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);

                titleText = (TextView) trackInfoView
                        .findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (titleText != null) {
                        titleText.setText(trackInfoYear);
                        titleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);

                titleText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (titleText != null) {
                        titleText.setText(trackInfoShoutcast);
                        titleText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView
                        .findViewById(R.id.description_heading);
                lineView = trackInfoView
                        .findViewById(R.id.description_line);

                titleText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);

                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (headerView != null)
                        headerView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (titleText != null) {
                        titleText.setText(trackInfoDescription);
                        titleText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted because the dialog has not been laid out yet,
                            // so an immediate scrollTo would not take effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null)
                        headerView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (titleText != null) {
                        titleText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream uri equal to lastErrorHtml is not fetched again; the dialog opens
                    // at once with empty metadata.
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;

                        final Audio131022ShoutcastListener shoutcastCallback = new Audio131022ShoutcastListener(this, item);
                        final MetadataTask shoutcastTask = new MetadataTask(shoutcastCallback);
                        trackInfoTask = shoutcastTask;

                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    final Audio131022TrackDetailsCallback detailsCallback = new Audio131022TrackDetailsCallback(this, item);

                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(detailsCallback);
                        trackInfoTask = assetTask;

                        try {
                            String trackFile = item.uri;
                            // Asset paths are relative to the playlist folder when it has one; for
                            // folder "audio" and uri "a.mp3" the file opened is "audio/a.mp3".
                            final String trackFolder = playlist != null ? playlist.folder : null;
                            if (trackFolder != null
                                    && !"".equals(trackFolder)) {
                                trackFile = trackFolder + "/" + trackFile;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFile)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Audio131022TrackInfoWithoutTags(this, item));
                            }
                        }
                    } else {
                        final StreamInfoTask urlTask = new StreamInfoTask(detailsCallback);
                        trackInfoTask = urlTask;

                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item a failure runnable is posted to the main thread.
                if (handler != null) {
                    handler.post(new Audio131022TrackInfoFailed(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the persisted modes, so the menu also reflects changes
     * made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMenu = menu
                .findItem(R.id.shuffle_mode);

        if (shuffleMenu != null) {
            final SubMenu subMenu = shuffleMenu.getSubMenu();

            if (subMenu != null) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                final int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem modeMenu = subMenu.findItem(itemId);

                if (modeMenu != null) {
                    modeMenu.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenu = menu
                .findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            final SubMenu subMenu = repeatMenu.getSubMenu();

            if (subMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeMenu = subMenu.findItem(itemId);

                if (modeMenu != null) {
                    modeMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the ringtone chain for request codes 1 to 3 when the first permission was granted;
     * other codes go to the superclass. The pending action is cleared in every case, so a denial
     * leaves nothing behind.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists only, the ad is refreshed and the playlist rebuilt or reloaded
     * depending on the status the manager recorded: EXPANDED expands again and SAVED reloads the
     * file if it is at most a day old.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            final PlaylistStatus status = Audio131022_PlaylistManager
                    .readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; onPause resets it.
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info and refresh state under the keys onCreate reads back; the scroll offset
     * is taken from the live view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                refreshProgressPending);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService unless a binding exists or is in progress, registers the three
     * broadcast receivers, then refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
            // playerConnection.
            Intent startIntent = new Intent(
                    "com.mitato.Gorgwasof.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.mitato.Gorgwasof.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (playerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mitato.Gorgwasof.broadcast.STATE_CHANGED");
            filter.addAction("com.mitato.Gorgwasof.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mitato.Gorgwasof.broadcast.POSITION_CHANGED");
            filter.addAction("com.mitato.Gorgwasof.broadcast.TRACK_CHANGED");
            filter.addAction("com.mitato.Gorgwasof.broadcast.ERROR");
            // The filters add CATEGORY_DEFAULT, so broadcasts must match both the action and that
            // category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null) {
                registerReceiver(playerReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mitato.Gorgwasof.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mitato.Gorgwasof.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mitato.Gorgwasof.Audio131022.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mitato.Gorgwasof.Audio131022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mitato.Gorgwasof.Audio131022.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mitato.Gorgwasof.Audio131022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mitato.Gorgwasof.Audio131022.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves the playlist file unless the manager is already saving, cancels cache reconciliation,
     * unbinds and unregisters everything registered in onStart, and drops cached views so later
     * lookups find fresh ones.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable && !Audio131022_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A background of -1 means none, so the controls keep their background; the swatch colour
     * always goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            final LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Background pass that brings the cache service's per-item flags and states in line with the
     * playlist and the player, returning a Boolean that says whether rows must be redrawn. The
     * activity field must be assigned before execute, because doInBackground dereferences it
     * without a check; the loops stop early once cancelled.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio131022 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needUpdate = false;

            if (activity.playlist == null || activity.cacheService == null) {
                needUpdate = activity.playlist != null && activity.cacheService != null;
            } else {
                final boolean saveCached = CacheSettings.isCachingEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // Without a player, each item whose cache entry is marked cached but whose file is
                // not kept (caching off or file missing) loses its cached flag.
                if (activity.playerService == null) {
                    for (int i = 0, count = activity.playlist.size();
                         i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;

                            if (activity.cacheService.hasItem(uri)
                                    && activity.cacheService.getItem(uri).cached
                                    && !(saveCached && activity.hasCachedFile(uri))) {
                                activity.cacheService.setFlag(uri, false);
                                needUpdate = true;
                            }
                        }
                    }
                } else {
                    final AudioItem currentItem;
                    // When the player plays another playlist the empty item is used, so no row
                    // counts as the current one.
                    final boolean playingPlaylist = activity.playlist.isSameAs(activity.playerService.getPlaylist());

                    if (playingPlaylist) {
                        currentItem = activity.playerService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    for (int i = 0, count = activity.playlist.size(); i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.matches(currentItem);

                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.cached && !(saveCached && activity.hasCachedFile(uri))) {
                                    activity.cacheService.setFlag(uri, false);
                                    needUpdate = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, queued items start downloading if
                                // downloadable and not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }

                            // The current track's cache state follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playingPlaylist && isCurrentItem) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    needUpdate = true;
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(needUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object o) {
            final Boolean needUpdate = (Boolean) o;

            if (!isCancelled() && needUpdate && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (!"com.mitato.Gorgwasof.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mitato.Gorgwasof.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's results: loaded and expanded playlists replace the local
     * one, a load that fails to find a file triggers an expansion, and an expansion error hides
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mitato.Gorgwasof.Audio131022.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean setContents = true;

                // Read as: no service, or a service whose playlist differs from the current local
                // one; either case keeps the service's playlist, and since a null service gives
                // false here, the later playerService use is not reached with null.
                if (Audio131022.this.playerService == null
                        || Audio131022.this.playerService.getPlaylist() != null
                        && !Audio131022.this.playerService.getPlaylist().isSameAs(Audio131022.this.playlist)) {
                    setContents = false;
                }

                // The modes are read before the replacement so the new list carries the persisted
                // shuffle and repeat settings.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio131022_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    Audio131022.this.playlist = newPlaylist;
                    Audio131022.this.playlist.repeatMode = repeatMode;
                    Audio131022.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio131022.this.playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded playlist back to the playlist file.
                    savePlaylistFile();

                    if (setContents) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Restarts blinking when the service turns out to be paused on this playlist.
                    if (playerService != null && isPlayingThisPlaylist()
                            && playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.mitato.Gorgwasof.Audio131022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mitato.Gorgwasof.Audio131022.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean setContents = true;

                if (Audio131022.this.playerService == null
                        || Audio131022.this.playerService.getPlaylist() != null
                        && !Audio131022.this.playerService.getPlaylist().isSameAs(Audio131022.this.playlist)) {
                    setContents = false;
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio131022_PlaylistManager.getPlaylist();

                if (newPlaylist != null) {
                    Audio131022.this.playlist = newPlaylist;
                    Audio131022.this.playlist.repeatMode = repeatMode;
                    Audio131022.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio131022.this.playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (setContents) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.mitato.Gorgwasof.Audio131022.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.mitato.Gorgwasof.Audio131022.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusStr = intent
                        .getStringExtra("com.mitato.Gorgwasof.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // constant; only ERROR_EXPANDING is acted on.
                    final PlaylistStatus status = PlaylistStatus
                            .valueOf(statusStr);

                    switch (status) {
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

    /**
     * Updates the controls from service broadcasts, ignoring every broadcast while the service
     * plays some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final boolean playingThisPlaylist = isPlayingThisPlaylist();

            if (!playingThisPlaylist) {
                return;
            }

            if ("com.mitato.Gorgwasof.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("com.mitato.Gorgwasof.extra.STATE");
                // The state extra must name a PlaybackState constant; valueOf throws on anything
                // else.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // Stopped resets the bar and time, shows play, stops blinking with the label
                    // left visible, and blanks the title unless it already shows the no_track
                    // text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();

                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getTrackTitle());
                        }
                        // Preparing already shows pause, so the button does not flip back to play
                        // while the track loads.
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();

                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing goes through updateSeekBar, which also restarts the
                        // once-a-second position updates.
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();

                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so the current track's state is shown in the
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mitato.Gorgwasof.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is treated as 0.
                    final int position = intent.getIntExtra("com.mitato.Gorgwasof.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mitato.Gorgwasof.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mitato.Gorgwasof.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string; while the service is stopped, new text
                // blanks the title unless it already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (playerService != null
                        && playerService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);

            } else if ("com.mitato.Gorgwasof.broadcast.ERROR".equals(action)) {
                final String error = intent
                        .getStringExtra("com.mitato.Gorgwasof.extra.ERROR_MESSAGE");

                // Error messages replace the track title; a missing message leaves the title
                // unchanged.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
