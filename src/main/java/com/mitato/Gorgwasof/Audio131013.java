/*
 * Runs an audio playlist screen. It builds a Playlist from resource arrays, or gets one through
 * Audio131013_PlaylistManager, and shows it in a RecyclerView. It drives AudioService with intents
 * and also binds to that service to read position, state and the service's own playlist. Manager
 * broadcasts replace the activity's playlist and sync it with the service, and service broadcasts
 * update the seek bar, title and play/pause buttons. onStart binds the service and registers the
 * receivers, and onStop undoes both, so service-driven updates happen only between those two
 * calls. Shuffle and repeat modes are kept in shared preferences and pushed into both the local
 * and the service playlists.
 */
package com.mitato.Gorgwasof;

import android.Manifest;
import android.app.Activity;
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
import android.support.v7.app.AlertDialog;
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

public class Audio131013 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of this activity shares one helper. isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not yet resolved. onCreate fills it from ResourceNames.getDefaultId, and the share
     * actions use it to build fallback text with the app name when a track gives no text.
     */
    int appNameResId = -1;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance bundle and restored in onCreate. Stop handling compares it with the no_track
     * placeholder before blanking the title.
     */
    private String statusText;
    private int swatchColor;
    /**
     * True only when onCreate ran without a saved bundle. Whichever of onServiceConnected and
     * refreshPlaylistView first sees both a playlist and a bound service may auto-start track 0,
     * and then clears the flag so that happens at most once per fresh launch.
     */
    private boolean initialLoad;
    /**
     * Set when the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * Set only while the options menu keeps the refresh entry. showRefreshProgress swaps its
     * action view for a spinner, and hideRefreshProgress clears the action view again.
     */
    private MenuItem refreshMenuItem;

    /**
     * progressPending records a spinner request made before the menu existed, and
     * onCreateOptionsMenu replays it. refreshPending decides whether the refresh entry stays in
     * the menu at all. Both are carried across recreation in the bundle.
     */
    private boolean progressPending;
    private boolean refreshPending;

    private Playlist playlist;

    /**
     * True while the track info dialog (id 2) is meant to be on screen. It is saved and restored
     * so onPrepareDialog refills the dialog after recreation, and the dialog's OK button or cancel
     * sets it back to false.
     */
    boolean showingTrackInfo;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it,
     * onPrepareDialog re-applies it after layout, and it is reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog, one field per section. setTrackInfo fills them and the
     * bundle restores them. A null or empty value hides that section's heading, rule and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read when that dialog is
     * prepared, and parcelled into the bundle, so after recreation the fetch can run again for the
     * same item.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URL compared with a live item's uri. When they are equal, no metadata fetch runs and
     * the dialog opens with empty Shoutcast info. Because the field is volatile, a write on one
     * thread is visible to reads on other threads.
     */
    volatile String lastBadHtml;

    /**
     * -1 in both means nothing is pending. Between them they hold the context-menu choice (1
     * ringtone, 2 notification, 3 alarm) and the row it was made on, across the permission dialogs
     * and the system settings round trip.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB tints for the player controls. Active controls use controlColor; shuffle and repeat use
     * inactiveColor while off. applyToolbarColor replaces both defaults once a theme or toolbar
     * colour is known.
     */
    private int controlColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Set in onServiceConnected and dropped in onDestroy. serviceBound follows the connection
     * callbacks. serviceBindPending covers the gap between bindService and onServiceConnected, so
     * onStart and playTrack do not bind a second time. onStop unbinds when either flag is set.
     */
    private AudioService playerService;
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * Set by cacheConnection. While cacheService is null, the download and delete actions fall
     * back to sending intents to AudioCacheService.
     */
    private AudioCacheStore cacheSession;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Feature switches, all true here. They gate which context and options menu entries are added
     * and whether the matching handlers act.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Visibility to apply on the next blink tick. Each tick flips it, so a paused elapsed time
     * flashes on and off.
     */
    private boolean blinkVisible = false;
    /**
     * Background cache reconciliation. onStop cancels it if one is running.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * True when the track arrays need expansion through the playlist manager rather than a direct
     * build. It decides whether onRestart reloads and whether onStop saves, and it survives
     * recreation in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Created with no arguments while the activity is being built, so it posts to the main
     * thread's looper. Info callbacks that may arrive on worker threads use it to reach the UI.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Each tick flips the elapsed-time label between visible and invisible. The timer is started
     * when playback pauses and stopped on preparing, playing, stopped and in onDestroy, where the
     * label is also forced visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() { public void run()
                                                   {
                                                       if (Audio131013.this.currentTimeView != null)
                                                       {
                                                           if (Audio131013.this.blinkVisible)
                                                           {
                                                               Audio131013.this.currentTimeView.setVisibility(View.VISIBLE);
                                                           }
                                                           else
                                                           {
                                                               Audio131013.this.currentTimeView.setVisibility(View.INVISIBLE);
                                                           }
                                                           Audio131013.this.blinkVisible = !Audio131013.this.blinkVisible;
                                                       }
                                                   }
                                               });
    /**
     * Display rotation recorded in onCreate. It stays -1 if no default display is returned.
     */
    private int rotation = -1;
    /**
     * Connection for AudioService. On connect it reconciles the service's playlist with the
     * activity's and may auto-start playback on a fresh launch.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is the app's ServiceBinder, and the service instance is read from its
            // serviceRef.
            Audio131013.this.playerService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio131013.this.serviceBound = true;

            // Refreshing first lets the seek bar, times and buttons reflect what the service is
            // already doing.
            Audio131013.this.refreshSeekBar();
            // If the service is already paused when the activity attaches, the elapsed time starts
            // blinking at once.
            if ((Audio131013.this.playerService.getPlaybackState() == AudioService.PlaybackState.Paused) && (Audio131013.this.blinkTimer != null)) {
                Audio131013.this.blinkTimer.start();
            }
            if ((Audio131013.this.playlist != null) && (Audio131013.this.playerService != null))
            {
                Playlist servicePlaylist = Audio131013.this.playerService.getPlaylist();
                // Three cases. If the service holds a non-empty playlist matching ours, the
                // activity adopts the service's instance so both share one current index and
                // state. If the service has no playlist, or an empty one, ours is handed over. If
                // it holds a different non-empty playlist, neither side is changed.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (Audio131013.this.playlist.isSameAs(servicePlaylist))
                    {
                        Audio131013.this.playlist = servicePlaylist;
                        Audio131013.this.playerService.startIndex = 0;
                        // Start index 0 and autoplay off are set on each hand-over, matching what
                        // playTrack does.
                        Audio131013.this.playerService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio131013.this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    Audio131013.this.playerService.setPlaylist(Audio131013.this.playlist);
                    Audio131013.this.playerService.startIndex = 0;
                    Audio131013.this.playerService.setAutoPlay(false);
                }
                // On a fresh launch, track 0 starts if the service is stopped, or paused on a
                // different playlist. Example: the service is paused on another screen's list, so
                // this list's first track plays. If the service is playing anything, nothing
                // auto-starts.
                if (Audio131013.this.initialLoad)
                {
                    if (Audio131013.this.playerService.isStopped() || (Audio131013.this.playerService.isPaused()
                            && !Audio131013.this.playlist.isSameAs(Audio131013.this.playerService.getPlaylist())))
                        Audio131013.this.playTrack(0);
                    Audio131013.this.initialLoad = false;
                }
            }
            // The indicators reflect the stored modes, which may differ from those of the playlist
            // just adopted.
            Audio131013.this.updateShuffleIndicator(Audio131013.this.getShuffleMode());
            Audio131013.this.updateRepeatIndicator(Audio131013.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; playerService keeps its reference until onDestroy.
            Audio131013.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. Once connected, it queues this screen's cache data file
     * with the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            Audio131013.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio131013.this.cacheServiceBound = true;

            Audio131013.this.cacheService.queueCacheFile("Audio131013_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            Audio131013.this.cacheServiceBound = false;
            // cacheSession is cleared together with the bound flag.
            Audio131013.this.cacheSession = null;
        }
    };
    /**
     * Moves the seek bar and elapsed time once a second. It posts itself again only while the
     * service reports playing, so pausing or stopping ends the loop after one more tick.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (Audio131013.this.playerService != null)
            {
                if (Audio131013.this.seekBar != null)
                {
                    int positionMs = Audio131013.this.playerService.getCurrentPosition();
                    // A position of -1 from the service means none is known, so the label shows
                    // 0:00.
                    if (positionMs != -1)
                    {
                        Audio131013.this.seekBar.setProgress(positionMs);
                        Audio131013.this.setCurrentTimeText(TimeFormatter.format(positionMs));
                    }
                    else
                    {
                        Audio131013.this.seekBar.setProgress(positionMs);
                        Audio131013.this.setCurrentTimeText("0:00");
                    }
                    if (Audio131013.this.playerService.isPlaying()) {
                        Audio131013.this.seekBar.postDelayed(Audio131013.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Activity type label sent to the analytics layer.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // Called by the track info listeners.
    static void showTrackInfo(Audio131013 audio, AudioItem item, ShoutcastInfo info) {
        // These static helpers let the listener and runnable classes reach the private and
        // package-level info state of a given instance.
        audio.showTrackInfo(item, info);
    }
    static void clearTrackInfoTask(Audio131013 audio) { audio.infoTask = null; }
    static void clearTrackInfoItem(Audio131013 audio) { audio.pendingInfoItem = null; }
    static void resetTrackInfoScroll(Audio131013 audio) { audio.trackInfoScrollY = 0; }

    /**
     * Builds share text as a title, optional details and an optional link. Example: title "Song",
     * artist "A", no album, year "1999" and a shareable uri "u" give "Song (A, 1999) u", which is
     * then wrapped by the listening_to string. With no title, the bare uri is used, without the
     * shareable check. A null item, or one with neither title nor uri, returns "" unformatted, and
     * callers then fall back to the app name.
     */
    private String buildListeningText(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if ((text != null) && (text.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Details go in one bracket and are separated by commas. Missing parts are
                // skipped, so artist plus album gives "(A, B)" and year alone gives "(1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * From API 23 the app needs an explicit grant to change system settings such as ringtones.
     * Earlier versions grant it at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Hands the manager a playlist that has only id, modes and class name set, through its static
     * setter. The intent then supplies the resource arrays to expand into tracks and asks for the
     * result to be saved to the JSON file. The result comes back as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver, and the spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mitato.Gorgwasof.Audio131013.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio131013_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio131013/playlist_590642_605300_131013";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio131013_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILES_RES_ID", R.array.Audio131013_track_files);
        intent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio131013_track_titles);
        intent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio131013_track_descriptions);
        intent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio131013_track_types);
        intent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILENAME", "Audio131013_playlist.json");
        intent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Order of lookup: the stored preference, then the local playlist, then the service, then OFF.
     * Because the preference read has a default of OFF's name, the later fallbacks apply only when
     * no preferences object is returned. valueOf throws if the stored text is not a RepeatMode
     * constant name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences preferences;
        if ((preferences = getSharedPreferences("com.mitato.Gorgwasof.AudioActivity", Context.MODE_PRIVATE)) != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences preferences;
        if ((preferences = getSharedPreferences("com.mitato.Gorgwasof.AudioActivity", Context.MODE_PRIVATE)) != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
     * manager counts as having telephony. The ringtone entry and ringtone setting depend on this.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager;
        if (((telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)) == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        }
        return false;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // Clearing the pending flag stops a later onCreateOptionsMenu from bringing the spinner
        // back.
        progressPending = false;
    }

    private boolean isCachedFile(String uri) {
        // True only when the cache service is bound and the path it maps this uri to exists on
        // disk. An empty or null uri gives false.
        return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getFilePath(uri)).exists();
    }

    private boolean isNewBadHtml(String streamUrl) {
        return (streamUrl != null) && (!streamUrl.equals(lastBadHtml));
    }

    /**
     * True when the bound service's playlist matches the activity's by isSameAs. Seek bar
     * handling, button state and service broadcasts are gated on this, so activity from another
     * playlist does not move this screen's controls.
     */
    private boolean isServicePlayingPlaylist() {
        if (playerService != null && playlist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing a maximum age in milliseconds. The
     * manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist. onCreate passes 0 instead of a day when track info is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mitato.Gorgwasof.Audio131013.PlaylistManager.action.LOAD", null, this, Audio131013_PlaylistManager.class);
        intent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILENAME", "Audio131013_playlist.json");
        intent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void applyToolbarColor(int toolbarControlColor)
    {
        // -1 means no toolbar colour was supplied, so the text colour of the theme's toolbar_theme
        // is used if that attribute is set. Otherwise the previous controlColor stays.
        if (toolbarControlColor == -1)
        {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
            }
        }
        else
        {
            controlColor = toolbarControlColor;
        }
        // The inactive tint starts equal to the control colour and is replaced by the theme's
        // dimmed version when a toolbar theme exists. Shuffle and repeat get the inactive tint
        // here until their indicators are updated.
        inactiveColor = controlColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.obtainTheme(this, toolbarThemeId), controlColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(controlColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(controlColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(controlColor);
        }
    }

    /**
     * Marks the row as current, then asks the service to play it. The item comes from the adapter;
     * if the adapter or the service is missing, only the local index changes. The play intent
     * carries the row as TRACK_INDEX, and the service is bound with the same intent if not yet
     * bound.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if ((item != null) && (playerService != null)) {
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
            playerService.setAutoPlay(false);
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());

            intent.putExtra("com.mitato.Gorgwasof.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes the next refreshSeekBar reload the title from
            // the service.
            trackTitleView = null;

            // serviceBindPending stops onStart from issuing a second bind before
            // onServiceConnected runs. When already bound, the controls are refreshed at once
            // instead.
            if (!serviceBound)
            {
                serviceBindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshSeekBar();
            }
        }
    }

    /**
     * The playlist goes to the manager through its static setter before the save intent is sent,
     * so the manager writes the current object to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mitato.Gorgwasof.Audio131013.PlaylistManager.action.SAVE",
                null, this, Audio131013_PlaylistManager.class);
        intent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILENAME",
                "Audio131013_playlist.json");

        Audio131013_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the scroll row, playback state and current index in this activity's own preferences,
     * which are separate from the shared preferences that hold the modes. refreshPlaylistView
     * reads listIndex back to restore the scroll.
     */
    private void savePlaylistState()
    {
        LinearLayoutManager manager;

        if ((manager = layoutManager) != null) {
            // First fully visible row is saved as the list position
            int listIndex;

            // NO_POSITION comes back when no row is fully visible, for example with an empty list,
            // and 0 is stored in its place.
            if ((listIndex = manager.findFirstCompletelyVisibleItemPosition()) == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences;

            if ((preferences = getPreferences(Context.MODE_PRIVATE)) != null) {
                SharedPreferences.Editor editor;

                if ((editor = preferences.edit()) != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause or the
                    // refresh action goes on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The first call creates the adapter, with this activity as its click and context-menu
     * listener. Later calls swap in the current playlist. The saved list position is then
     * restored, and on a fresh launch playback may auto-start as in onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio131013));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView
                        .getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences;
            if ((preferences = getPreferences(Context.MODE_PRIVATE)) != null) {
                int savedIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedIndex);
                }
            }

            boolean notPlayingPlaylist = true;

            if (initialLoad && (playlist != null) && (playerService != null)) {
                notPlayingPlaylist = !playlist.isSameAs(playerService.getPlaylist());
                // Same rule as in onServiceConnected: start track 0 only if the service is
                // stopped, or paused on another playlist.
                if (playerService.isStopped() || (playerService.isPaused() && notPlayingPlaylist)) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * The seek bar is looked up again on each call, since onStop drops the cached view. It is
     * enabled only while the service plays this playlist. Once the service is prepared, max is the
     * duration in ms and the labels show position and duration. The once-a-second updater is
     * posted only while playing.
     */
    private void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((playerService != null) && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (playerService.isPrepared()) {
                    seekBar.setMax(playerService.getDuration());

                    // The title is reloaded only after playTrack or onStop cleared the cached
                    // title view.
                    if (trackTitleView == null) {
                        setTrackTitle(playerService.getTrackTitle());
                    }

                    int positionMs = playerService.getCurrentPosition();
                    if (positionMs != -1) {
                        seekBar.setProgress(positionMs);
                        setCurrentTimeText(TimeFormatter.format(positionMs));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int durationMs = playerService.getDuration();

                    // -1 from the service means the duration is unknown, and the label falls back
                    // to 0:00.
                    if (durationMs != -1) {
                        setTotalTimeText(TimeFormatter.format(durationMs));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (playerService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only drags by the user seek. Progress set by code, such as from the
                        // updater or broadcasts, also fires this callback and must not seek the
                        // player. If the service plays another playlist, only the label moves.
                        if (fromUser && (playerService != null)) {
                            if (isServicePlayingPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Second permission step for setting a sound, run once system settings may be written. It
     * records the request first, because answers arrive later in onRequestPermissionsResult with
     * the same code. If storage access is already granted, the sound is set at once and the
     * pending values are cleared.
     */
    private void requestSetAsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale's OK button requests the permission with the stored code. Any
                // other button, or a cancel, drops the pending request.
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio131013.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio131013.this.pendingRequestCode = -1;
                                        Audio131013.this.pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                        Audio131013.this.pendingRequestCode = -1;
                                        Audio131013.this.pendingTrackIndex = -1;
                                        break;
                                    default:
                                        Audio131013.this.pendingRequestCode = -1;
                                        Audio131013.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes match the context menu groups: 1 ringtone, 2 notification, 3 alarm.
            // Any other code does nothing here.
            switch (requestCode) {
                case 1:
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(trackIndex,
                            RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First permission step on API 23 and later. OK opens the system screen that lets this package
     * modify settings, with request code 50. onActivityResult then resumes with the stored code
     * and row, or drops them if the grant was not given.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mitato.Gorgwasof"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The view lookup is cached, so later calls skip findViewById. A missing view makes the call
     * do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Needs external storage in the mounted state. Live streams are refused, and a ringtone is
     * refused on devices without telephony. Otherwise the item, the playlist folder and the
     * ringtone type go to SetRingtoneService, whose outcome is broadcast to SetRingtoneReceiver.
     * Each refusal shows a long toast that names the sound type.
     */
    private void setItemAsSound(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mitato.Gorgwasof.SetRingtoneService.AUDIO_ITEM", audioItem);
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
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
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
     * Updates the local playlist, the service's playlist, the indicator and the stored preference,
     * then shows the optional toast. Turning shuffle on reshuffles immediately. Switching to
     * sequential only changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (playerService != null) {
            servicePlaylist = playerService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // When the service holds the very same object as the activity, it was shuffled just
            // above. Shuffling it again would reorder it a second time.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.mitato.Gorgwasof.AudioActivity", Activity.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to the local playlist's field, then
     * the indicator and the REPEAT_MODE preference are updated. A null or empty message shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.mitato.Gorgwasof.AudioActivity", Activity.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same cached lookup as setCurrentTimeText, for the total-time label.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored before the view check, so the text survives in the bundle even when
        // the title view cannot be found.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        // Dismissing with back goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * If the menu is not built yet, the request is remembered in progressPending, and
     * onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else
            progressPending = true;
    }

    /**
     * One toast is created and reused, so a new message replaces the text of the one on screen
     * instead of queueing behind it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Fills the info dialog fields. Only the exact instance returned by ShoutcastInfo.empty()
     * counts as no metadata, since the check compares references. With metadata, the title becomes
     * the item title, a blank line and the song title, and the stream statistics make up the
     * Shoutcast section. Artist, album and year are blanked in every case, so those sections stay
     * hidden.
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastInfo info)
    {
        if ((info != null) && (info != ShoutcastInfo.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = (audioItem.title + lineSeparator + lineSeparator + info.getSongTitle());
            } else {
                trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(info.streamStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        }
        else
        {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Can be reached from fetch listeners off the main thread, so the dialog work is posted to
     * uiHandler. The task and pending item are cleared straight away, which also stops a saved
     * bundle from restarting the fetch.
     */
    private void showTrackInfo(final AudioItem audioItem,
                               final ShoutcastInfo info)
    {
        infoTask = null;
        pendingInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so showDialog(3)
                    // builds a fresh one next time. showDialog(2) runs onPrepareDialog, which
                    // copies the new fields into the views.
                    Audio131013.this.removeDialog(3);
                    Audio131013.this.setTrackInfo(audioItem, info);
                    Audio131013.this.trackInfoScrollY = 0;
                    Audio131013.this.showingTrackInfo = true;
                    Audio131013.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Carries the service's current track and playback state over to a newly loaded playlist, then
     * gives that playlist to the service. Callers have already set playlist to the loaded one
     * before calling. If the service holds a playlist that neither equals ours nor matches the
     * loaded one, the method returns without touching the service.
     */
    private void syncPlaylist(Playlist loadedPlaylist)
    {
        if ((playerService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = this.playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is used when its item is still the one playing.
                    // Otherwise the playing item is looked up in the loaded list by equality, then
                    // by uri. Example: the service playlist says index 2 but the current item is
                    // found at 4 in the loaded list, so 4 becomes current. -1, or any index the
                    // loaded list rejects, leaves its current index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || (!AudioItem.same(servicePlaylist.getItem(index), playerService.getCurrentItem())))
                    {
                        AudioItem current = playerService.getCurrentItem();
                        if (current != null) {
                            index = loadedPlaylist.indexOf(current);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playbackState = playerService.getPlaybackState();
            }
            playerService.setPlaylist(loadedPlaylist);
            playerService.startIndex = 0;
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only while the service is playing this playlist; otherwise play shows.
        // Exactly one of the two buttons is visible once both are found.
        boolean playingThisPlaylist = (isPlaying) && (isServicePlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }


        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * In shuffle, the existing icon keeps the active control tint. Sequential and any other mode
     * reset the standard icon and dim it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS get the active tint,
     * while OFF and unknown modes get the dimmed tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Each menu entry's group id encodes the action and its item id encodes the row, and
     * onContextItemSelected decodes both. The track-info entry is added only for a non-null item,
     * and the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared navigation helper, with the "material" argument, whether the parent
		// screen can be reached.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the return from the write-settings screen. If the grant is now present
	 * and a request is pending, it moves on to the storage permission step; otherwise the pending
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    if (requestCode == 50)
	    {
	      if (canWriteSettings())
	      {
	        if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1))
	          requestSetAsPermission(this.pendingRequestCode, this.pendingTrackIndex);
	      }
	      else
	      {
	        this.pendingRequestCode = -1;
	        this.pendingTrackIndex = -1;
	      }
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
	    super.onBackPressed();
	}

	/**
	 * Handles the player controls. Play hands the playlist to the service and plays the current
	 * index, or 0 with no playlist. Prev and next go through the service when it plays this
	 * playlist; otherwise they only move the local cursor and redraw the list. Shuffle toggles,
	 * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, each with a toast.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (this.playerService != null)
				{
					this.playerService.setPlaylist(playlist);
					this.playerService.startIndex = 0;
					Intent intent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());

					int trackIndex = 0;
					if (this.playlist != null) {
						trackIndex = this.playlist.getCurrentIndex();
					}
					intent.putExtra("com.mitato.Gorgwasof.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mitato.Gorgwasof.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (this.playerService != null)
				{
					Intent intent = new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass());
					this.startService(intent);
				}

			} else if (viewId == R.id.stop) {
				if (this.playerService != null)
				{
					Intent intent = new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass());
					this.startService(intent);
				}

			} else if (viewId == R.id.prev) {
				// Without service playback of this list, moving the cursor and calling
				// notifyDataSetChanged lets the row highlight follow the new current track.
				if (isServicePlayingPlaylist())
				{
					Intent intent = new Intent(this.playerService.getRewindAction(), null, this, this.playerService.getClass());
					this.startService(intent);

				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isServicePlayingPlaylist())
				{
					Intent intent = new Intent(playerService.getSkipAction(), null, this, playerService.getClass());
					startService(intent);

				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (viewId == R.id.indicator_repeat)
			{
				switch (getRepeatMode())
				{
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

	/**
	 * The item id is the row and the group id is the action. An id of -1 goes to the base class.
	 * Groups 1 to 3 first check the write-settings grant and then storage access before setting a
	 * sound. 4 shares, 6 fetches info, 11 to 13 download or cancel, 14 and 15 play, 16 and 17
	 * pause or stop the current row, 18 resets it to the start, and 19 deletes its cached file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
	    int position = item.getItemId();
	    boolean result;
	    if (position != -1)
	    {
	        switch (item.getGroupId())
	        {
	            case 1:
	                if (this.ringtoneMenuEnabled)
	                {
	                    if (canWriteSettings())
	                    {
	                        requestSetAsPermission(1, position);
	                    }
	                    else
	                    {
	                        requestWriteSettingsPermission(1, position);
	                    }
	                }
	                break;
	            case 2:
	                if (this.notificationMenuEnabled)
	                {
	                    if (canWriteSettings())
	                    {
	                        requestSetAsPermission(2, position);
	                    }
	                    else
	                    {
	                        requestWriteSettingsPermission(2, position);
	                    }
	                }
	                break;
	            case 3:
	                if (this.alarmMenuEnabled)
	                {
	                    if (canWriteSettings())
	                    {
	                        requestSetAsPermission(3, position);
	                    }
	                    else
	                    {
	                        requestWriteSettingsPermission(3, position);
	                    }
	                }
	                break;
	            case 4:
	                if (this.shareContextEnabled)
	                {
	                    Intent intent;
	                    if (this.playlist != null)
	                    {
	                        // Share text is built as for the options menu share. If it comes out
	                        // empty, the app name fills the listening_to string.
	                        AudioItem audioItem = this.playlist.getItem(position);
	                        String shareText;
	                        if (audioItem != null)
	                        {
	                            shareText = buildListeningText(audioItem);
	                            if (shareText.length() == 0) {
	                                shareText = getString(R.string.listening_to, ResourceNames.getAppName(this, this.appNameResId));
	                            }
	                            intent = new Intent("android.intent.action.SEND");
	                            intent.setType("text/plain");
	                            intent.putExtra("android.intent.extra.TEXT", shareText);
	                        }
	                        else
	                        {
	                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                            intent = null;
	                        }
	                    }
	                    else
	                    {
	                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                        intent = null;
	                    }
	                    if (intent != null) {
	                        startActivity(intent);
	                    }
	                }
	                break;
	            case 6:
	                if (this.playlist != null)
	                {
	                    AudioItem audioItem = this.playlist.getItem(position);
	                    if (audioItem != null)
	                    {
	                        this.pendingInfoItem = audioItem;
	                        showDialog(3);
	                    }
	                }
	                break;
	            case 11:
	                if (this.playlist != null)
	                {
	                    AudioItem audioItem = this.playlist.getItem(position);
	                    // Groups 11 and 12 differ only in the autoplay argument. Both skip items
	                    // that are not downloadable and live streams, and both use an intent when
	                    // the cache service is not bound.
	                    if ((audioItem != null) && (audioItem.isDownloadable() && !audioItem.type.isLiveStream()))
	                    {
	                        if (this.cacheService != null)
	                        {
	                            this.cacheService.startDownload(audioItem.uri, false, true);
	                        }
	                        else
	                        {
	                            Intent intent = new Intent("com.mitato.Gorgwasof.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                            intent.putExtra("com.mitato.Gorgwasof.extra.FROM_URI", audioItem.uri);
	                            intent.putExtra("com.mitato.Gorgwasof.extra.AUTOPLAY", true);
	                            startService(intent);
	                        }
	                    }
	                }
	                break;
	            case 12:
	                if (this.playlist != null)
	                {
	                    AudioItem audioItem = this.playlist.getItem(position);
	                    if ((audioItem != null) && (audioItem.isDownloadable() && !audioItem.type.isLiveStream()))
	                    {
	                        if (this.cacheService != null)
	                        {
	                            this.cacheService.startDownload(audioItem.uri, false, false);
	                        }
	                        else
	                        {
	                            Intent intent = new Intent("com.mitato.Gorgwasof.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                            intent.putExtra("com.mitato.Gorgwasof.extra.FROM_URI", audioItem.uri);
	                            intent.putExtra("com.mitato.Gorgwasof.extra.AUTOPLAY", false);
	                            startService(intent);
	                        }
	                    }
	                }
	                break;
	            case 13:
	                if ((this.playlist != null) && (this.cacheService != null))
	                {
	                    AudioItem audioItem = this.playlist.getItem(position);
	                    if (audioItem != null) {
	                        this.cacheService.cancelDownload(audioItem.uri);
	                    }
	                }
	                break;
	            case 14:
	                playTrack(position);
	                break;
	            case 15:
	                playTrack(position);
	                break;
	            case 16:
	                // Pause and stop act only when the service is on this playlist and the row is
	                // its current track.
	                if ((this.playerService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.playerService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
	                {
	                    this.playerService.startIndex = 0;
	                    this.playerService.setAutoPlay(false);
	                    startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
	                }
	                break;
	            case 17:
	                if ((this.playerService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.playerService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
	                {
	                    this.playerService.startIndex = 0;
	                    this.playerService.setAutoPlay(false);
	                    startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
	                }
	                break;
	            case 18:
	                if ((this.playerService != null) && (this.playlist != null))
	                {
	                    boolean changed;
	                    // On the current row, playback seeks to 0 and the cached progress is
	                    // reset. On another row only the cached progress is reset, which needs the
	                    // cache service. The list is redrawn only if something changed.
	                    if ((this.playlist.isSameAs(this.playerService.getPlaylist())) && (this.playlist.isCurrentIndex(position)))
	                    {
	                        this.playerService.startIndex = 0;
	                        this.playerService.setAutoPlay(false);
	                        this.playerService.seekTo(0);
	                        if (this.cacheService != null) {
	                            this.cacheService.setProgress(this.playlist.getItemUri(position), 0);
	                        }
	                        changed = true;
	                    }
	                    else if (this.cacheService != null) {
	                        this.cacheService.setProgress(this.playlist.getItemUri(position), 0);
	                        changed = true;
	                    }
	                    else {
	                        changed = false;
	                    }
	                    if (changed)
	                    {
	                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
	                        if (adapter != null) {
	                            adapter.notifyDataSetChanged();
	                        }
	                    }
	                }
	                break;
	            case 19:
	                if (this.playlist != null)
	                {
	                    AudioItem audioItem = this.playlist.getItem(position);
	                    if (audioItem != null)
	                    {
	                        if (this.cacheService != null)
	                        {
	                            this.cacheService.deleteCachedFile(audioItem.uri);
	                        }
	                        else
	                        {
	                            Intent intent = new Intent("com.mitato.Gorgwasof.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	                            intent.putExtra("com.mitato.Gorgwasof.extra.FROM_URI", audioItem.uri);
	                            startService(intent);
	                        }
	                    }
	                }
	                break;
	            default:
	                return super.onContextItemSelected(item);
	        }
	        // Every recognised group reports the item as handled, even when its checks let nothing
	        // happen.
	        result = true;
	    }
	    else
	    {
	        result = super.onContextItemSelected(item);
	    }
	    return result;
	}

	/**
	 * Builds the screen and chooses where the playlist comes from. A playlist that needs no
	 * expansion is built from the resource arrays straight away. An expandable one is loaded
	 * through the manager, and if the manager is already busy, the activity waits for its
	 * broadcast. Service binding and receiver registration happen later, in onStart.
	 */
	@Override
	public void onCreate(Bundle bundle)
    {
		super.onCreate(bundle);

		setToolbarTitle(R.string.Audio131013_activity_title);
		ViewStub toolbarStub = (ViewStub) findViewById(R.id.music_controls);

		if (toolbarStub != null) {
			toolbarStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated view keeps the id declared in the music_controls layout,
			// and later lookups of music_controls rely on that.
			toolbarStub.setInflatedId(View.NO_ID);

			if (toolbarStub.inflate() == null) {
				toolbarStub.setVisibility(View.GONE);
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);


        if (appNameResId == -1)
			appNameResId = ResourceNames.getDefaultId(this);

		boolean trackInfoRequested = false;

		// Restores the info dialog state, the title and the pending menu flags saved in
		// onSaveInstanceState. The keys must match the ones written there.
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingInfoItem = bundle.getParcelable("GettingTrackInfo");
			// An info fetch in progress or a visible info dialog means the user is looking at a
			// track, so the playlist load below asks for a fresh file.
			trackInfoRequested = (pendingInfoItem != null) || showingTrackInfo;
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = bundle.getBoolean("StartProgressWhenActionReady");
			refreshPending = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");

		}

		// Only a launch without saved state may auto-start playback.
		initialLoad = (bundle == null);

		if (!Audio131013_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio131013_track_types, R.array.Audio131013_track_files);
			if (!playlistExpandable) {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio131013/playlist_590642_605300_131013";
				builder = builder.fromResources(
						this,
						R.array.Audio131013_track_files,
						R.array.Audio131013_track_titles,
						R.array.Audio131013_track_descriptions,
						R.array.Audio131013_track_types
				);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			} else {
				// By default a saved file may be one day old. When track info is being restored, 0
				// is passed instead. refreshPending keeps the refresh entry in the menu.
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				refreshPending = true;

				if ((showingTrackInfo) || (trackInfoRequested)) {
					maxAgeMillis = 0L;
				}
				loadPlaylist(maxAgeMillis);
			}
		} else {
			// A load is already running, so this activity waits for its broadcast. On a fresh
			// launch it still decides whether the playlist is expandable, so the refresh entry
			// matches.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio131013_track_types, R.array.Audio131013_track_files);
				refreshPending = playlistExpandable;
			}
			if (Audio131013_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}

		}

		// Lets the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display;
		if ((display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()) != null) {
			rotation = display.getRotation();
		}
		// -1 means no swatch colour yet, so the theme's toolbar colours are used until
		// onToolbarSwatchReady provides one.
		applyToolbarColor(-1);
	}

	/**
	 * Managed dialogs are built once per id and reused until removeDialog, while onPrepareDialog
	 * runs before each show. Id 2 is the info dialog, whose inflated view is kept in trackInfoView
	 * for onPrepareDialog. Id 3 is the indeterminate progress dialog shown during a fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		ProgressDialog progressDialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface di) {
								showingTrackInfo = false;
							}
						}).create();
				break;

			case 3:
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so the next request builds a new one. With no task running, the cancel
						// changes nothing.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							Audio131013.this.removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

    /**
     * The share entry is always shown as an action with an icon, or removed when sharing is off.
     * The refresh entry stays only for expandable playlists, and a spinner requested earlier is
     * applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshPending) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any info fetch and stops the blink timer, so neither runs for a finished activity.
     * The service reference is dropped; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        playerService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Share prefers the service's current title, skipping the no_track placeholder, plus the
     * item's shareable uri. Without a prepared service it uses the local current item, and it
     * falls back to the app name. Refresh saves the scroll position before expanding. Repeat
     * entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                if ((playerService != null) && (playerService.isPrepared())) {
                    String trackTitle = playerService.getTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = playerService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasShareableUri())) {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildListeningText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) shareText = getString(R.string.listening_to, ResourceNames.getAppName(this, appNameResId));

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (playerService != null)
                {
                    Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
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
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll row and playback state are saved whenever the screen leaves the foreground.
        savePlaylistState();

        configChanging = false;
    }

    /**
     * Fills or starts the two managed dialogs. For id 2, each of the title, artist, album, year,
     * Shoutcast and description sections shows only when its text is non-empty, and a missing
     * title falls back to a placeholder string. For id 3, it starts the fetch that ends in
     * showTrackInfo or in one of the fallback runnables.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null)
                            && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null)
                        && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog is laid out, since
                            // a ScrollView cannot scroll before it has a height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio131013.this.trackInfoScrollY);
                                }
                            });
                        }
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
            }
        }
        else if (id == 3)
        {
            AudioItem audioItem = pendingInfoItem;
            if (audioItem != null)
            {

                // For a live stream, metadata is fetched from its uri unless that uri equals
                // lastBadHtml, in which case the dialog opens with empty Shoutcast info.
                if (audioItem.type.isLiveStream())
                {
                    if (isNewBadHtml(audioItem.uri))
                    {
                        pendingInfoItem = audioItem;
                        Audio131013ShoutcastListener shoutcastListener = new Audio131013ShoutcastListener(this, audioItem);
                        MetadataTask metadataTask = new MetadataTask(shoutcastListener);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[] { audioItem.uri });
                    }
                    else
                    {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }

                }
                else
                {
                    pendingInfoItem = audioItem;
                    Audio131013TrackDetailsCallback detailsCallback = new Audio131013TrackDetailsCallback(this, audioItem);
                    // Asset items are read through a file descriptor from the app's assets, and
                    // other items through a StreamInfoTask on their uri.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(detailsCallback);
                        infoTask = assetInfoTask;
                        try {
                            String fileName = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String assetFileName = fileName;
                            // Example: folder "music" and file "a.mp3" give "music/a.mp3". A null
                            // or empty folder keeps the bare file name.
                            if (folder != null) {
                                if (!"".equals(folder)) {
                                    assetFileName = folder + "/" + fileName;
                                }
                            }

                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFileName) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Audio131013TrackInfoWithoutTags(this, audioItem));
                            }
                        }
                    }
                    else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(detailsCallback);
                        infoTask = streamInfoTask;
                        streamInfoTask
                                .execute(new String[] { audioItem.uri });
                    }
                }
            }
            else if (uiHandler != null)
            {
                uiHandler.post(new Audio131013TrackInfoFailed(this));
            }

        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown. An unknown repeat mode ticks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                }
                else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }

                MenuItem item;
                if ((item = shuffleSubMenu.findItem(shuffleItemId)
                ) != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = 0;
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                }

                MenuItem item;
                if ((item = repeatSubMenu.findItem(repeatItemId)) != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first grant result is checked. If it was denied, nothing happens. The pending
     * values are cleared afterwards in every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from the background re-checks the manager's status for expandable playlists.
     * EXPANDED runs the expansion again, SAVED reloads the file with a one-day age limit, and
     * other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio131013_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Each key written here is read back in onCreate. The info dialog's scroll position is
	 * captured only while that dialog is showing, and a pending info item is stored only when one
	 * exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingInfoItem != null)
		{
			bundle.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressPending);
		bundle.putBoolean("NeedRefreshAction", refreshPending);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

    /**
     * Binds the service with a START intent unless a bind is live or pending, then registers the
     * three receivers. Each receiver is registered only when its field is null, and onStop
     * unregisters it and clears the field, so every registration has exactly one matching
     * unregister.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!serviceBindPending)) {
            serviceBindPending = true;
            Intent intent = new Intent("com.mitato.Gorgwasof.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mitato.Gorgwasof.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter broadcastIntentFilter;
        if (audioServiceReceiver == null) {
            broadcastIntentFilter = new IntentFilter(
                    "com.mitato.Gorgwasof.broadcast.STATE_CHANGED");
            broadcastIntentFilter
                    .addAction("com.mitato.Gorgwasof.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastIntentFilter
                    .addAction("com.mitato.Gorgwasof.broadcast.POSITION_CHANGED");
            broadcastIntentFilter
                    .addAction("com.mitato.Gorgwasof.broadcast.TRACK_CHANGED");
            broadcastIntentFilter
                    .addAction("com.mitato.Gorgwasof.broadcast.ERROR");
            broadcastIntentFilter
                    .addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, broadcastIntentFilter);
        }
        if (setRingtoneReceiver == null) {
            broadcastIntentFilter = new IntentFilter(
                    "com.mitato.Gorgwasof.SetRingtoneService.RINGTONE_SET");
            broadcastIntentFilter
                    .addAction("com.mitato.Gorgwasof.SetRingtoneService.ERROR");
            broadcastIntentFilter
                    .addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, broadcastIntentFilter);
        }
        if (playlistManagerReceiver == null) {
            broadcastIntentFilter = new IntentFilter(
                    "com.mitato.Gorgwasof.Audio131013.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntentFilter
                    .addAction("com.mitato.Gorgwasof.Audio131013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntentFilter
                    .addAction("com.mitato.Gorgwasof.Audio131013.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntentFilter
                    .addAction("com.mitato.Gorgwasof.Audio131013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntentFilter
                    .addAction("com.mitato.Gorgwasof.Audio131013.PlaylistManager.broadcast.ERROR");
            broadcastIntentFilter
                    .addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, broadcastIntentFilter);
        }
        // A bind on the service may still be pending here. In that case the seek bar is just
        // disabled, and onServiceConnected refreshes it again.
        refreshSeekBar();
    }

    /**
     * For expandable playlists, the list is saved unless the manager is already saving. The player
     * is unbound whether it is bound or the bind is still pending, and all three receivers are
     * unregistered. The cached title and seek bar views are dropped so they are looked up again,
     * and the spinner is cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ((playlistExpandable)
                && (!Audio131013_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound || serviceBindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A background colour of -1 means none is available, and the control strip keeps its colour.
     * The control tints are updated in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int toolbarControlColor) {
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(toolbarControlColor);
    }

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		// The main audio layout supplies the recycler, the control stub and the ad container that
		// onCreate looks up.
		setContentView(R.layout.audio_main);
	}

    public class AudioCacheServiceReceiver extends
            BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the player controls from AudioService broadcasts. Every broadcast is ignored unless
     * the service is playing this playlist. The STATE extra must name a PlaybackState constant,
     * because valueOf throws otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio131013.this.isServicePlayingPlaylist()) {
                if ("com.mitato.Gorgwasof.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mitato.Gorgwasof.extra.STATE");

                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Preparing shows the new title, the pause button and a steady 0:00 with
                        // the blink stopped.
                        case Preparing:
                            if (Audio131013.this.playerService != null) {
                                Audio131013.this.setTrackTitle(Audio131013.this.playerService.getTrackTitle());
                            }
                            Audio131013.this.updatePlayPauseButtons(true);
                            if ((Audio131013.this.blinkTimer != null) && (Audio131013.this.currentTimeView != null)) {
                                Audio131013.this.blinkTimer.stop();
                                Audio131013.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio131013.this.seekBar != null) {
                                Audio131013.this.seekBar.setProgress(0);
                            }
                            Audio131013.this.setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the seek bar and time and shows play. The title is
                        // blanked unless it is already the no_track placeholder.
                        case Stopped:
                            if (Audio131013.this.seekBar == null) {
                                Audio131013.this.seekBar = (SeekBar) Audio131013.this.findViewById(R.id.seekbar);
                            }
                            if (Audio131013.this.seekBar != null) {
                                Audio131013.this.seekBar.setProgress(0);
                            }
                            Audio131013.this.setCurrentTimeText("0:00");
                            Audio131013.this.updatePlayPauseButtons(false);
                            if ((Audio131013.this.blinkTimer != null) && (Audio131013.this.currentTimeView != null)) {
                                Audio131013.this.blinkTimer.stop();
                                Audio131013.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((Audio131013.this.statusText != null) && (!Audio131013.this.statusText.equals(Audio131013.this.getString(R.string.no_track)))) {
                                Audio131013.this.setTrackTitle("");
                            }
                            break;
                        // Playing reloads the seek bar state, which starts the progress updater,
                        // and stops the blink.
                        case Playing:
                            Audio131013.this.refreshSeekBar();
                            Audio131013.this.updatePlayPauseButtons(true);
                            if ((Audio131013.this.blinkTimer != null)
                                    && (Audio131013.this.currentTimeView != null)) {
                                Audio131013.this.blinkTimer.stop();
                                Audio131013.this.currentTimeView
                                        .setVisibility(View.VISIBLE);
                            }

                            break;

                        // Paused shows play and starts blinking the elapsed time.
                        case Paused:
                            Audio131013.this.updatePlayPauseButtons(false);
                            if (Audio131013.this.blinkTimer != null) {
                                Audio131013.this.blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after any state change, so row indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = Audio131013.this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if ("com.mitato.Gorgwasof.broadcast.POSITION_CHANGED".equals(action)) {
                        if (Audio131013.this.seekBar != null) {
                            // The position comes in milliseconds and defaults to 0 if the extra is
                            // missing.
                            int positionMs = intent.getIntExtra("com.mitato.Gorgwasof.extra.SEEK_POSITION", 0);
                            Audio131013.this.seekBar.setProgress(positionMs);
                            Audio131013.this.setCurrentTimeText(TimeFormatter.format(positionMs));
                        }
                    } else if ("com.mitato.Gorgwasof.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlayingText = intent.getStringExtra("com.mitato.Gorgwasof.extra.NOW_PLAYING_TEXT");
                        // Empty text becomes the no_track placeholder. While the service is
                        // stopped, a non-placeholder title is blanked rather than replaced by the
                        // new text.
                        if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                            if (Audio131013.this.playerService != null) {
                                if (Audio131013.this.playerService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                    if ((Audio131013.this.statusText != null) && (!Audio131013.this.statusText.equals(Audio131013.this.getString(R.string.no_track)))) {
                                        nowPlayingText = "";
                                    }
                                }
                            }
                        } else {
                            nowPlayingText = Audio131013.this.getString(R.string.no_track);
                        }
                        Audio131013.this.setTrackTitle(nowPlayingText);
                    } else if ("com.mitato.Gorgwasof.broadcast.TRACK_CHANGED".equals(action)) {
                    } else if ("com.mitato.Gorgwasof.broadcast.ERROR".equals(action)) {
                        // Playback errors appear as the track title; a broadcast without a message
                        // is ignored.
                        String errorMessage = intent.getStringExtra("com.mitato.Gorgwasof.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Audio131013.this.setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings each row's cache entry in line with the files on disk and with
     * the player, returning whether anything changed. The activity field must be set before
     * execute, because doInBackground reads it straight away. onPostExecute redraws the list only
     * when something changed.
     */
    final class CacheStatusTask extends AsyncTask
    {
        Audio131013 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;

            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                boolean autoCacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.playerService != null) {
                    boolean playerServicePlayingPlaylist = activity.playlist
                            .isSameAs(activity.playerService.getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() is compared with
                    // the rows in place of a current item.
                    AudioItem currentlyPlayedItem = playerServicePlayingPlaylist ? activity.playerService
                            .getCurrentItem() : AudioItem.empty();

                    changed = false;
                    int itemCount = activity.playlist.size();
                    for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String audioUri = item.uri;
                        boolean isCurrentItem = item.matches(currentlyPlayedItem);
                        if (activity.cacheService.hasItem(audioUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(audioUri);
                            // A row marked cached loses the flag when caching is off or its file
                            // is no longer on disk.
                            if ((cacheItem.cached)
                                    && (!autoCacheEnabled || !activity.isCachedFile(audioUri))) {
                                activity.cacheService.setFlag(audioUri,
                                        false);
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued rows start downloading, unless they
                            // are live streams or not downloadable.
                            if ((autoDownloadEnabled)
                                    && (state == CacheItem.CacheState.QUEUED)) {
                                if ((item.isDownloadable())
                                        && (!item.type.isLiveStream())) {
                                    activity.cacheService
                                            .startDownload(item.uri, false, false);
                                }

                            } else if (((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) &&
                                    ((!playerServicePlayingPlaylist) || (!isCurrentItem))) {
                                activity.cacheService.setStatus(audioUri,
                                        CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Only the current row of this playlist gets a live status: STREAMING or
                        // PLAYING while playing, and PAUSED while paused.
                        if ((!playerServicePlayingPlaylist) || (!isCurrentItem))
                            continue;
                        if (activity.playerService.isPlaying()) {
                            if (activity.playerService.isStreaming()) {
                                activity.cacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                changed = true;
                            }
                            else {
                                activity.cacheService.setStatus(audioUri,
                                        CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                        }
                        else if (activity.playerService.isPaused()) {
                            activity.cacheService.setStatus(audioUri,
                                    CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // With no bound player, only the cached flags are checked against the disk.
                    changed = false;
                    int itemCount = activity.playlist.size();
                    for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String audioUri = item.uri;

                        if (activity.cacheService.hasItem(audioUri)
                                && activity.cacheService.getItem(audioUri).cached
                                && (!autoCacheEnabled || !activity.isCachedFile(audioUri))) {
                            activity.cacheService.setFlag(audioUri, false);
                            changed = true;
                        }
                    }
                }
            }
            else
            {
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedResult = (Boolean) result;
            if ((!isCancelled()) && (changedResult.booleanValue()) && (activity.playlistView != null)) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Reacts to manager results. A loaded or expanded playlist replaces the activity's, takes on
     * the stored modes, is synced with the service and redrawn. NOT_LOADED falls back to
     * expansion, and ERROR hides the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceNowPlayingPlaylist;
            if ("com.mitato.Gorgwasof.Audio131013.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist is replaced: the service adopts the new one only if
                // it has none, or has the one this activity was showing.
                if ((Audio131013.this.playerService != null)
                        && ((Audio131013.this.playerService.getPlaylist() == null) || (Audio131013.this.playerService.getPlaylist().isSameAs(Audio131013.this.playlist)))
                ) {
                    serviceNowPlayingPlaylist = true;
                }
                else serviceNowPlayingPlaylist = false;
                Playlist.RepeatMode repeatMode = Audio131013.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio131013.this.getShuffleMode();
                Playlist loadedPlaylist;
                if ((loadedPlaylist = Audio131013_PlaylistManager.getCurrentPlaylist()) != null) {
                    Audio131013.this.playlist = loadedPlaylist;
                    Audio131013.this.playlist.repeatMode = repeatMode;
                    Audio131013.this.playlist.shuffleMode = shuffleMode;
                    Audio131013.this.syncPlaylist(Audio131013.this.playlist);
                    Audio131013.this.refreshPlaylistView();
                    Audio131013.this.updateShuffleIndicator(Audio131013.this.getShuffleMode());
                    Audio131013.this.updateRepeatIndicator(Audio131013.this.getRepeatMode());
                    // After the load, the playlist is written back through the manager, the seek
                    // bar is refreshed, and the blink resumes if the service is paused on this
                    // list.
                    Audio131013.this.savePlaylist();
                    if (serviceNowPlayingPlaylist) {
                        Audio131013.this.playerService.setPlaylist(Audio131013.this.playlist);
                        Audio131013.this.playerService.startIndex = 0;
                    }
                    Audio131013.this.refreshSeekBar();
                    if ((Audio131013.this.playerService != null) &&
                            (Audio131013.this.isServicePlayingPlaylist()) &&
                            (Audio131013.this.playerService.getPlaybackState() == AudioService.PlaybackState.Paused) &&
                            (Audio131013.this.blinkTimer != null)
                    ) {
                        Audio131013.this.blinkTimer.start();
                    }
                }

            } else if ("com.mitato.Gorgwasof.Audio131013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio131013.this.expandPlaylist();
            } else if ("com.mitato.Gorgwasof.Audio131013.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over check as for a loaded playlist, made before the replacement.
                if ((Audio131013.this.playerService != null) && ((Audio131013.this.playerService.getPlaylist() == null) || (Audio131013.this.playerService.getPlaylist().isSameAs(Audio131013.this.playlist)))) {
                    serviceNowPlayingPlaylist = true;
                }
                else serviceNowPlayingPlaylist = false;
                Playlist.ShuffleMode shuffleMode = Audio131013.this.getShuffleMode();
                Playlist.RepeatMode repeatMode = Audio131013.this.getRepeatMode();

                Playlist loadedPlaylist;

                if ((loadedPlaylist = Audio131013_PlaylistManager.getCurrentPlaylist()) != null) {
                    Audio131013.this.playlist = loadedPlaylist;
                    Audio131013.this.playlist.repeatMode = repeatMode;
                    Audio131013.this.playlist.shuffleMode = shuffleMode;
                    Audio131013.this.syncPlaylist(Audio131013.this.playlist);
                    Audio131013.this.refreshPlaylistView();
                    Audio131013.this.updateShuffleIndicator(Audio131013.this.getShuffleMode());
                    Audio131013.this.updateRepeatIndicator(Audio131013.this.getRepeatMode());
                    if (serviceNowPlayingPlaylist) {
                        Audio131013.this.playerService.setPlaylist(Audio131013.this.playlist);
                        Audio131013.this.playerService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                Audio131013.this.hideRefreshProgress();
            } else if ("com.mitato.Gorgwasof.Audio131013.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mitato.Gorgwasof.Audio131013.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mitato.Gorgwasof.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant, because valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio131013.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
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
}
