/*
 * Runs an audio player screen: it shows a playlist in a RecyclerView, wires the play, pause,
 * previous, next, shuffle and repeat controls, and sends playback commands to a bound
 * AudioService, mostly as Intents built from the service's action strings. When the track
 * resources need expanding, Audio131008_PlaylistManager loads, expands and saves the playlist in
 * the background. Its results come back as broadcasts to PlaylistManagerReceiver, which adopts the
 * new playlist and syncs it into the service. Shuffle and repeat modes are kept in shared
 * preferences and reapplied to newly built, loaded and expanded playlists. onStart binds the
 * service and registers three broadcast receivers, and onStop saves, unbinds and unregisters them,
 * so broadcast-driven UI updates arrive only between those two calls. Ringtone, notification and
 * alarm actions pass through a write-settings check and then a storage-permission check, with the
 * pending request held in two fields until it completes or is refused.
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

public class Audio131008 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean firstRun = true;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" and restored in onCreate
     * so the title line survives recreation. The Stopped and now-playing handlers compare it with
     * R.string.no_track to decide whether to blank the title.
     */
    private String statusText;

    // Interface to the audio service.
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected and false on disconnect or in onStop.
     * serviceStarting covers the gap between bindService and the connection callback. It stops
     * onStart from binding twice and lets onStop unbind a binding that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * A null receiver means it is not registered. onStart creates and registers it, and onStop
     * unregisters it and sets it back to null, so each registration is paired with exactly one
     * unregistration.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Interface to the cache service.
    private AudioCacheService cacheService;
    /**
     * cacheService is set by cacheConnection and read by the context-menu download actions and
     * CacheStateTask. While it is null, those actions fall back to starting AudioCacheService with
     * an Intent instead of calling it directly.
     */
    private boolean cacheBound;
    private CacheStateTask cacheTask;
    private AudioCacheStore cacheUpdater;

    // Receives broadcasts from the ringtone service.
    private SetRingtoneReceiver ringtoneReceiver;

    // Interface to the playlist manager service.
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The activity's own playlist. It is replaced when the playlist manager broadcasts a loaded or
     * expanded list. onServiceConnected may also swap in the service's instance when the two
     * compare as the same playlist, so both sides share one object.
     */
    private Playlist playlist;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;

    // Ringtone types we can access
    private boolean ringtoneEnabled = true;
    /**
     * Together with ringtoneEnabled and shareEnabled, these flags decide which entries
     * onCreateItemContextMenu adds and whether onContextItemSelected acts on them. All start true.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    // Track info
    private View infoView;
    /**
     * Contents of the track-info dialog (id 2). They are filled by setTrackInfo or by the
     * DetailsCallback in onPrepareDialog, saved in onSaveInstanceState and restored in onCreate,
     * so the dialog can be redrawn after recreation without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the please-wait dialog (id 3) is shown. It is saved
     * across recreation so the fetch restarts when the dialog is re-prepared. A non-null value
     * also makes onCreate load the saved playlist with a zero age limit.
     */
    AudioItem pendingTrack;
    /**
     * Running fetch task. The please-wait dialog's cancel listener and onDestroy use it to cancel
     * the fetch, and it is cleared whenever a result is shown.
     */
    TrackInfoTask trackInfoTaskRef;
    /**
     * True from the moment the info dialog is shown until its OK button or a cancel. onCreate and
     * onPrepareDialog use it to decide whether the saved info should be redrawn.
     */
    boolean showingTrackInfo;
    /**
     * Stream URL whose status page last failed with error code -1 or -3. It is written from the
     * MetadataTask error callback and read when dialog 3 is prepared. While a live stream's uri
     * equals it, empty info is shown instead of fetching again. It is saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Static, so it is shared by every instance; it is used only by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper appChecker = new AndromoActivity.ActivityHelper();

    // Pending permission request and list position
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode holds 1, 2 or 3, matching the ringtone, notification and alarm
     * context-menu groups, and pendingTrackIndex holds the playlist row. -1 in either means no
     * request is pending. Both are reset on every denial, cancel or completion of the permission
     * chain.
     */
    private int pendingTrackIndex = -1;

    /**
     * True when Playlist.isExpandable reports that the track resources need resolving. It enables
     * the reload in onRestart and the save in onStop, and it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh create. Track 0 is then started once, by whichever of
     * refreshPlaylistView or onServiceConnected first sees both a playlist and the service, and
     * that caller clears the flag.
     */
    private boolean needsInitialLoad;
    private boolean retainingInstance;
    /**
     * Records that a progress spinner was requested before the options menu existed.
     * onCreateOptionsMenu shows the spinner once refreshItem has been found.
     */
    private boolean startProgressOnReady;
    /**
     * The refresh menu item that hosts the spinner. It is null when no menu has been created yet
     * or when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept. It is set whenever the
     * playlist is expandable.
     */
    private boolean needRefresh;

    private boolean shareMenuEnabled = true;

    // Whether the elapsed time is shown on the next blink.
    private boolean blinkOn = false;

    /**
     * Created while the activity is being constructed, so runnables posted to it run on the main
     * thread; the track-info callbacks use it for dialog work.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation read from the default display in onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Overwritten in onStart from PodcastPreferences before each binding.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Called when the activity is created.  Sets up the controls and the
    // playlist.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate must run first because it sets the content view that every later
        // findViewById depends on.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio131008_activity_title);

        // Set up the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub exists only on the first inflation. With NO_ID as the inflated id, the inflated
        // root keeps whatever id the music_controls layout gives it. If inflation yields no view,
        // the stub is hidden so no empty space is left.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            // Inflate the view stub.
            View controls = stub.inflate();
            if (controls == null)
                stub.setVisibility(View.GONE);
        }

        // Set up play/pause button click listeners
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Set up previous/next button click listeners
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // playlistView is used without a null check here and in several later methods, so
        // audio_main must contain R.id.recycler.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // -1 is the sentinel for an app name resource that has not been resolved; ResourceNames
        // supplies a default once.
        if (appNameResId == -1) appNameResId = ResourceNames.getDefaultId(this);

        // Is track info being shown or fetched?
        boolean forceNewPlaylist = false;

        // When restoring, forceNewPlaylist becomes true if an info fetch was pending or the info
        // dialog was open. The saved playlist is then requested with a maximum age of 0 instead of
        // one day.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            forceNewPlaylist = pendingTrack != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh create (no saved state) asks for the automatic first-track start.
        needsInitialLoad = savedInstanceState == null;

        // Load playlist
        if (!Audio131008_PlaylistManager.isLoading(this))
        {
            // Does the playlist contain tracks that need expanding?
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio131008_track_types,
                    R.array.Audio131008_track_files);

            // Expandable playlists are not built here. The saved copy is requested first, and a
            // PLAYLIST_NOT_LOADED reply falls through to expandPlaylist.
            if (playlistExpandable)
            {
                // We have at least one remote file, meaning we need to expand
                // the playlist if asked.
                needRefresh = true;

                // Try to load a previous saved playlist that may already be
                // partially or fully resolved.
                startPlaylistLoad(!showingTrackInfo && !forceNewPlaylist
                    ? DateUtils.DAY_IN_MILLIS : 0L);

            }
            else
            {
                // Create a new static playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id string is used in expandPlaylist, so static and expanded builds
                // carry one identity.
                builder.id = "Audio131008/playlist_590642_605300_131008";
                Playlist.PlaylistBuilder itemsBuilder = builder.fromResources(this,
                    R.array.Audio131008_track_files,
                    R.array.Audio131008_track_titles,
                    R.array.Audio131008_track_descriptions,
                    R.array.Audio131008_track_types);
                itemsBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes come from preferences rather than the resources, so the user's last
                // choice applies to every rebuilt playlist.
                itemsBuilder.shuffleMode = loadShuffleMode();
                itemsBuilder.repeatMode = loadRepeatMode();
                itemsBuilder.className = getClass().getName();
                playlist = itemsBuilder.build();

                // Refresh playlist view
                refreshPlaylistView();

            }

        }
        else
        {
            // With saved state present, the restored playlistExpandable and needRefresh values are
            // kept. Only a fresh create recomputes them.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio131008_track_types, R.array.Audio131008_track_files);

            // If the playlist service is expanding the current playlist, display
            // the progress spinner.
            if (Audio131008_PlaylistManager.isExpanding(this))
                showProgressSpinner();

        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        if (d != null) displayRotation = d.getRotation();

        // -1 tells applyThemeColors to derive the control colour from the toolbar theme, until
        // onToolbarSwatchReady supplies a real one.
        applyThemeColors(-1);

    }

    // Called before the menu is displayed.  Checks the current shuffle and
    // repeat modes.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {

        // Handle shuffle setting
        MenuItem subItem;
        SubMenu subMenu;
        // The shuffle submenu is checked from the saved preference, not from the playlist. Any
        // mode other than SEQUENTIAL checks the "on" item.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {

            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int shuffleId;
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    shuffleId = R.id.shuffle_mode_off;
                else
                    shuffleId = R.id.shuffle_mode_on;

                subItem = subMenu.findItem(shuffleId);
                if (subItem != null) subItem.setChecked(true);

            }

        }

        // Handle repeat mode setting
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {

            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int repeatId;
                // Unknown repeat values fall back to the "off" item, so exactly one radio item is
                // checked.
                switch (loadRepeatMode())
                {

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }

                subItem = subMenu.findItem(repeatId);
                if (subItem != null) subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state each time the screen leaves the foreground,
        // so refreshPlaylistView can scroll back to the same row later.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Reload or re-expand the playlist depending on what the playlist
        // manager last did.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio131008_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the platform keeps a non-configuration instance across a configuration change;
        // onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // If track info lookup is in progress, save the item.
        if (pendingTrack != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);

        // If an error page description is displayed, remember the HTML so we
        // don't load it again.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // If track info is being displayed, save the contents so they don't
        // need to be refetched.
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing. Otherwise the
        // last stored trackInfoScrollY is not written under this key.
        if (showingTrackInfo)
        {
            if (infoView != null)
            {
                View v = infoView.findViewById(R.id.scrollview);
                if (v != null)
                {
                    trackInfoScrollY = v.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // The info strings are saved unconditionally, so the dialog can be rebuilt even if it was
        // open when the activity was destroyed.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    // Display a toast message.
    private void showToast(String text)
    {

        // One Toast instance is reused, so a rapid series of messages replaces the text instead of
        // queuing several toasts. Null or empty text shows nothing.
        if (text != null && text.length() > 0)
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();

            }

        }

    }

    // Display a prompt with the given click and cancel handlers.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons get the same click listener, so callers switch on the `which` argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers the back button.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    // Ask the playlist manager to load the saved playlist, unless it is older
    // than the given age.
    private void startPlaylistLoad(long maxAgeMillis)
    {
        // Asynchronous. The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, which PlaylistManagerReceiver handles. The age limit decides whether an older
        // saved file is accepted.
        Intent intent = new Intent("com.mitato.Gorgwasof.Audio131008.PlaylistManager.action.LOAD", null,
            this, Audio131008_PlaylistManager.class);
        intent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILENAME", "Audio131008_playlist.json");
        intent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist()
    {
        // Save playlist
        Intent intent = new Intent("com.mitato.Gorgwasof.Audio131008.PlaylistManager.action.SAVE", null,
            Audio131008.this, Audio131008_PlaylistManager.class);
        intent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILENAME", "Audio131008_playlist.json");
        // The playlist travels through a static setter, not the Intent. It must be set before
        // startService so the manager sees this playlist when it handles SAVE.
        Audio131008_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Expand playlist
        Intent intent = new Intent("com.mitato.Gorgwasof.Audio131008.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio131008_PlaylistManager.class);

        // Builds a playlist that carries only the id, source, modes and class name. The manager
        // fills it from the four resource arrays named in the extras and saves it afterwards. The
        // result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both hide the
        // spinner this method shows.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio131008/playlist_590642_605300_131008";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();

        Audio131008_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio131008_track_files);
        intent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio131008_track_titles);
        intent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio131008_track_descriptions);
        intent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio131008_track_types);
        intent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.FILENAME", "Audio131008_playlist.json");
        intent.putExtra("com.mitato.Gorgwasof.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the progress spinner
        showProgressSpinner();
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
    {

        // Save the current mode
        if (playlist != null)
        {

            // The activity playlist is shuffled whenever shuffle is switched on, so each toggle to
            // SHUFFLE produces a fresh order.
            playlist.shuffleMode = mode;

            // If shuffle is turned on, shuffle the playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();

        }

        // Get the service's playlist
        Playlist currentPlaylist = audioService != null ?
            audioService.getPlaylist() : null;

        // Save current or new
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;
            // The service's playlist is shuffled only when it is a different object. If the
            // service shares the activity's instance, it was already shuffled above, and shuffling
            // again would reorder it twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                if (playlist == null || !currentPlaylist.isSameInstance(playlist))
                    currentPlaylist.shuffle();

        }

        // Set it in the indicator
        updateShuffleIndicator(mode);

        // Save this mode as the user preference
        SharedPreferences sp = getSharedPreferences(
            "com.mitato.Gorgwasof.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor e = sp.edit();
            if (e != null)
            {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }

        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);

    }

    // Update the appearance of the shuffle indicator
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {

        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button == null)
            return;

        // SHUFFLE only changes the tint to the active colour and keeps whatever drawable is set.
        // The other modes reset the drawable and apply the inactive tint.
        switch (mode)
        {

            case SHUFFLE:
                button
                    .setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                button.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                button
                    .setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                button.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                button
                    .setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

        }
    }

    // Get the saved shuffle mode from shared preferences.
    private Playlist.ShuffleMode loadShuffleMode()
    {

        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getSharedPreferences(
            "com.mitato.Gorgwasof.AudioActivity", Context.MODE_PRIVATE);
        // The stored string is turned into a constant with valueOf, which throws
        // IllegalArgumentException for a name that is not a ShuffleMode constant. Because a
        // default is supplied, the null fallback below is reached only when no preferences object
        // is returned.
        if (sp != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        // Try loading it from the playlist
        if (shuffleMode == null)
        {

            // If we already have a playlist, start with its mode.
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;

            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();

            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        }

        return shuffleMode;

    }

    // Set and save the new repeat mode.
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {

        // Save current or new
        if (audioService != null)
            audioService.setRepeatMode(mode);

        // Save the current mode
        if (playlist != null)
            playlist.repeatMode = mode;

        // Set it in the indicator
        updateRepeatIndicator(mode);

        // Save this mode as the user preference
        SharedPreferences sp = getSharedPreferences(
            "com.mitato.Gorgwasof.AudioActivity", Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor e = sp.edit();
            if (e != null)
            {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }

        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);

    }

    // Get the saved repeat mode from shared preferences.
    private Playlist.RepeatMode loadRepeatMode()
    {

        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getSharedPreferences(
            "com.mitato.Gorgwasof.AudioActivity", Context.MODE_PRIVATE);
        // As with the shuffle mode, a stored name that is not a RepeatMode constant makes valueOf
        // throw. OFF is the default when nothing has been saved.
        if (sp != null)
            repeatMode = Playlist.RepeatMode.valueOf(sp.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        // Try loading it from the playlist
        if (repeatMode == null)
        {

            // If we already have a playlist, start with its mode.
            if (playlist != null)
                repeatMode = playlist.repeatMode;

            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();

            else
                repeatMode = Playlist.RepeatMode.OFF;

        }

        return repeatMode;

    }

    // Update the appearance of the repeat mode indicator.
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {

        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator == null)
            return;

        // ONE_TRACK uses its own drawable. ALL_TRACKS shares the plain repeat drawable with OFF
        // and differs from it only by the active tint.
        switch (mode)
        {

            case OFF:
                indicator.setImageDrawable(getResources()
                    .getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(
                    inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator
                    .setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources()
                    .getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getAttrColor(this,
                    R.attr.colorPrimary));
                indicator
                    .setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources()
                    .getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(
                    inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

        }

    }

    // Update the repeat and shuffle indicators.
    private void refreshIndicators()
    {
        // The indicators are drawn from the saved preferences rather than the playlist, so they
        // match the menus and the click handlers.
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

   private void setTrackTitle(String trackTitle)
    {

       // statusText is recorded even when the title view is missing, so the text is still saved
       // with the instance state and shown later.
       statusText = trackTitle;

       if (trackTitleView == null) trackTitleView =
            (TextView) findViewById(R.id.track_title);

       if (trackTitleView != null)
            trackTitleView.setText(trackTitle);

    }

    // Set the current time (seek position).
    private void setCurrentTime(String currentTime)
    {

       // The time views are cached after the first lookup, and onStop clears only trackTitleView
       // and seekBar.
       if (currentTimeView == null) currentTimeView =
            (TextView) findViewById(R.id.time_current);
       if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    // Set the total time (length of track).
    private void setTotalTime(String totalTime)
    {

       if (totalTimeView == null) totalTimeView =
            (TextView) findViewById(R.id.time_total);
       if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    // Refresh the media controls
    private void updatePlayPauseButtons(boolean playing)
    {

        // The pause button shows only while playing and while the service's playlist matches this
        // one; in every other case the play button shows. Exactly one of the two is visible
        // whenever both exist.
        boolean currentTrack = playing && isPlayingCurrentPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {

            // Show or hide the play button
            if (currentTrack) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);

        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (currentTrack) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);

        }

    }

    // Reset the seek bar and the current time
    private void resetSeekBar()
    {

       // The seek bar and time label go back to the start, for example when the service reports
       // Stopped.
       if (seekBar == null) seekBar =
            (SeekBar) findViewById(R.id.seekbar);

       if (seekBar != null)
            seekBar.setProgress(0);

       setCurrentTime("0:00");

    }

    // Start the progress spinner in the action bar.
    private void showProgressSpinner()
    {

        // See if the refresh menu item is available
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem,
                R.layout.actionbar_indeterminate_progress);
            startProgressOnReady = false;
        }

        else startProgressOnReady = true;

    }

    // Stop the progress spinner in the action bar.
    private void hideProgressSpinner()
    {

        // Clears the deferred request too, so a menu created afterwards does not show a spinner
        // that is no longer wanted.
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);

        startProgressOnReady = false;

    }

    // Update the seek bar and the times from the audio service.
    private void updateSeekBar()
    {

       // The seek bar is always looked up again because onStop sets the cached field to null.
       seekBar = (SeekBar) findViewById(R.id.seekbar);
       if (seekBar == null) return;

       // See if the audio service is playing the current playlist.
       if (audioService == null || !isPlayingCurrentPlaylist())
       {
            seekBar.setEnabled(false);
            return;
       }

       seekBar.setEnabled(true);

       // If the media player has been initialized, update the seek bar.
       if (audioService.isPrepared())
       {

            // The maximum is the track length as the service reports it, so progress values line
            // up with seekTo positions.
            seekBar.setMax(audioService.getDuration());

            // After playTrack has nulled trackTitleView, this fetches the new track's title from
            // the service.
            if (trackTitleView == null)
                setTrackTitle(audioService.getTrackTitle());


            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition != -1)
            {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.format(seekPosition));

            }

            else
            {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int duration = audioService.getDuration();
            if (duration != -1) setTotalTime(TimeFormatter.format(duration));
            else setTotalTime("0:00");

            // While playing, progressUpdater is posted once a second; it reschedules itself until
            // playback stops.
            if (audioService.isPlaying())
               seekBar.postDelayed(progressUpdater, 1000);

       } else
            seekBar.setProgress(0);

        // The listener is replaced on every call. Only changes made by the user seek the service,
        // while programmatic setProgress calls from the updaters are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser)
                {
                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }

        });

        // audioService cannot be null here, because the early return above has already handled
        // that case.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    // Save the list position and the playlist state.
    private void savePlaylistState()
    {

        // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible,
        // for example with an empty list, and that is stored as row 0.
        if (layoutManager == null) return;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;
        // getPreferences uses a file private to this activity, separate from the shared
        // preferences that hold the shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {

            SharedPreferences.Editor e = prefs.edit();

            if (e != null)
            {
                e.putInt("listIndex", listIndex);

                if (playlist != null)
                {
                    e.putString("playerState", playlist.playbackState.name());
                    e.putInt("currentTrack", playlist.getCurrentIndex());
                }

                e.commit();

            }

        }

    }

    // Show the playlist in the list view.
    private void refreshPlaylistView()
    {

        // Initialize the playlist view and display it.
        if (playlistView == null) return;

        // The adapter is created once. Later refreshes only hand it the new playlist, so the
        // RecyclerView keeps its adapter.
        if (playlistView.getAdapter() == null)
            playlistView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio131008));
        else
        {

            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);

        }

        // Scroll to the position the user last saw.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {

            // Scrolls to the row saved by savePlaylistState, or to row 0 if none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);

        }

        // If this is the initial load of this playlist, start the first track playing.
        if (needsInitialLoad && playlist != null && audioService != null)
        {

            // Initial auto-start: track 0 plays when the service is stopped, or when it is paused
            // on some other playlist. For example, a service paused on this same playlist is left
            // paused. The flag is cleared only once the service is present; until then
            // onServiceConnected handles it.
            boolean isSavedPlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() ||
                (audioService.isPaused() && !isSavedPlaylist))
                playTrack(0);

            needsInitialLoad = false;

        }

    }

    // Start playing the track at the given list position.
    private void playTrack(int position)
    {

        // The current index is set first, so the adapter highlight and the playlist handed to the
        // service both point at the chosen row.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // The row is checked through the adapter. If it has no item there, or the service is not
        // connected, nothing is sent to the service, although the index above has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null)
        {

            // The playlist is handed over by reference with startIndex 0 and auto-play off. The
            // row to play travels in the TRACK_INDEX extra of the play action Intent.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            intent.putExtra("com.mitato.Gorgwasof.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the cached title view makes the next updateSeekBar fetch the new track's
            // title.
            trackTitleView = null;

            // Bind to the service if we are not connected yet.
            if (!serviceBound)
            {
                // Binding with the same Intent lets onServiceConnected finish setting up the UI;
                // when already bound, the seek bar is refreshed at once.
                serviceStarting = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();

        }

    }

    // Provide context menu options when the user long-presses a list row.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {

        // Make sure the position is valid and show the context menu.
        if (playlist != null && playlist.isValidIndex(position))
        {

            // Show the menu depending on the parameters
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);

                menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
            }

            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry is offered only on devices that hasTelephony reports as phones.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, 0,
                    R.string.audio_context_menu_share);

        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Set up the Metadata dialog
        if (id == 2)
        {

            // Nothing is filled in unless the info is meant to be visible and onCreateDialog has
            // inflated infoView.
            if (!showingTrackInfo || infoView == null) return;

            // Set up the title
            TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
                // An empty or missing title shows R.string.track_has_no_title. Each of the other
                // sections below, with its heading, line and text, is shown only when its string
                // is non-empty.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    titleText.setText(trackInfoTitle);
                else
                    titleText.setText(getString(R.string.track_has_no_title));

            }

            // Set up the artist line
            View artistHeading = infoView.findViewById(R.id.artist_heading);
            View artistLine = infoView.findViewById(R.id.artist_line);
            TextView artistText =
                (TextView) infoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {

                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }

            }

            else
            {

                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }

            // Set up the album line
            View albumHeading = infoView.findViewById(R.id.album_heading);
            View albumLine = infoView.findViewById(R.id.album_line);
            TextView albumText =
                (TextView) infoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {

                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }

            }

            else
            {

                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);

            }

            // Set up the year line
            View yearHeading = infoView.findViewById(R.id.year_heading);
            View yearLine = infoView.findViewById(R.id.year_line);
            TextView yearText =
                (TextView) infoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {

                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }

            }

            else
            {

                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);

            }

            // Set up the shoutcast line
            View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText =
                (TextView) infoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {

                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }

            }

            else
            {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            // Set up the description line
            View descriptionHeading = infoView.findViewById(R.id.description_heading);
            View descriptionLine = infoView.findViewById(R.id.description_line);
            TextView descriptionText =
                (TextView) infoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {

                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null)
                {

                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Restore the scroll position
                    final ScrollView scrollView =
                        (ScrollView) infoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                        scrollView.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }

                    });

                }

            } else
            {

                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }

        }

        // Set up the Please Wait progress dialog
        else if (id == 3)
        {

            // Preparing dialog 3 is what starts the fetch. Showing it from the context menu, or
            // the platform restoring it after recreation, therefore starts fetching info for
            // pendingTrack.
            if (pendingTrack != null)
            {

                final AudioItem item = pendingTrack;

                // Live streams fetch status info for the stream; other items read track details
                // from an asset file or a remote file.
                if (item.type.isLiveStream())
                {

                    // If the same page already failed, just show what we have.
                    if (!isNewErrorHtml(item.uri)) showTrackInfo(item, ShoutcastInfo.empty());
                    else
                    {

                        // Fetch the stream's Shoutcast info.
                        pendingTrack = item;
                        MetadataTask.TrackListener listener =
                            new MetadataTask.TrackListener()
                        {

                            @Override
                            public void onLoaded(ShoutcastInfo shoutcastInfo)
                            {
                                showTrackInfo(item, shoutcastInfo);
                            }

                            @Override
                            public void onError(String streamUrl, int code)
                            {
                                // Remember a page that is unreadable or no status page.
                                if (code == -1 || code == -3)
                                    lastBadHtml = streamUrl;
                            }

                        };

                        MetadataTask shoutcastInfoTask =
                            new MetadataTask(listener);

                        trackInfoTaskRef = shoutcastInfoTask;
                        shoutcastInfoTask.execute(item.uri);

                    }

                }

                else
                {

                    pendingTrack = item;

                    DetailsCallback listener =
                        new DetailsCallback()
                    {
                        @Override
                        public void onDetails(final TrackDetails details)
                        {
                            // A null details object yields empty strings. Below, an empty title
                            // falls back to the item's own title, so the dialog always has a
                            // heading.
                            final String title = details != null ? details.title : "", album = details != null ? details.album : "", artist = details != null ? details.artist : "", year = details != null ? details.year : "";
                            trackInfoTaskRef = null;
                            pendingTrack = null;
                            // The UI work is posted to the handler so the dialog calls run on the
                            // main thread. removeDialog(3) comes first, so the please-wait dialog
                            // is not restored later on top of the info dialog.
                            if (handler != null)
                                handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);

                                    trackInfoTitle = title != null && title.length() > 0 ?
                                        title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;

                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }

                            });

                        }

                    };

                    // Asset items open a file descriptor inside the app's assets. When
                    // playlist.folder is non-empty it is prefixed, so folder "music" and uri
                    // "a.mp3" open "music/a.mp3".
                    if (item.isAsset())
                    {

                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTaskRef = assetInfoTask;

                        // Try to open the asset file and fetch the metadata.
                        try
                        {

                            String assetPath = item.uri;
                            String playlistPath = playlist.folder;

                            if (playlistPath != null && !"".equals(playlistPath))
                                assetPath = playlistPath + "/" + assetPath;

                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetInfoTask.execute(afd);

                        } catch (IOException e)
                        {

                            // A file that cannot be opened still ends the wait. The info dialog
                            // then shows just the item's title and description.
                            e.printStackTrace();
                            trackInfoTaskRef = null;
                            pendingTrack = null;

                            if (handler != null)
                                handler.post(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }

                            });

                        }

                    } else
                    {

                        // Remote non-stream items are read from their uri by StreamInfoTask, which
                        // reports through the same DetailsCallback.
                        StreamInfoTask streamInfoTask =
                            new StreamInfoTask(listener);
                        trackInfoTaskRef = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }

                }

            }

            else
            {
                // No pending item means a dialog was restored after its fetch had finished, so it
                // is dismissed on the next loop pass.
                if (handler != null)
                    handler.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }

                });

            }

        }

    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {

        // The pending state is cleared at once, so a cancel arriving before the posted runnable
        // runs finds no task to stop.
        trackInfoTaskRef = null;
        pendingTrack = null;

        if (handler != null)
            handler.post(new Runnable()
        {

            @Override
            public void run()
            {

                // Force the dialog to accept new values.
                removeDialog(3);

                setTrackInfo(item, shoutcastInfo);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);

            }

        });

    }

    private boolean isNewErrorHtml(String streamUrl)
    {
        // True only for a non-null URL that differs from the last failed one; a null uri therefore
        // never triggers a fetch.
        return streamUrl != null && !streamUrl.equals(lastBadHtml);
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
    {

        // The empty info is compared by reference with ShoutcastInfo.empty(), so only that shared
        // instance counts as "no info".
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
        {

            String newline = System.getProperty("line.separator");

            // With a song title the dialog heading becomes two lines apart; "Radio X" with song
            // "Song" gives "Radio X", a blank line, then "Song".
            if (shoutcastInfo.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newline + newline +
                    shoutcastInfo.getSongTitle();
            else
                trackInfoTitle = item.title;

            // The status block lists online or offline (online when streamStatus is non-zero),
            // then current and unique listeners, peak, maximum and bitrate, one item per line.
            trackInfoShoutcast =
                (shoutcastInfo.streamStatus != 0 ? getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)) + newline +
                    getString(R.string.metadata_current_listeners,
                        shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline +
                        getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline +
                        getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline +
                        getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);


        }

        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Stream info has no artist, album or year, so those sections are always hidden for
        // streams and the stored values are cleared.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;

    }

    @Override
    protected Dialog onCreateDialog(int id)
    {

        Dialog dialog = null;

        // Handle the Metadata dialog
        if (id == 2)
        {

            // A new content view is inflated each time dialog 2 is created. onPrepareDialog then
            // fills this same infoView.
            LayoutInflater li = LayoutInflater.from(this);
            infoView = li.inflate(R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                .setView(infoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {

                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // Both the OK button and a cancel clear showingTrackInfo, so the dialog is not
                    // rebuilt after the next recreation.
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }

            }).create();


        }

        // Handle the Please Wait progress dialog
        else if (id == 3)
        {

            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // A cancel stops the fetch only while a task reference exists. Once a result
                    // has arrived, the reference is null and the result's own removeDialog takes
                    // over.
                    if (trackInfoTaskRef != null)
                    {
                        trackInfoTaskRef.cancel(true);
                        trackInfoTaskRef = null;
                        pendingTrack = null;
                        removeDialog(3);
                    }

                }

            });

        }

        else
            dialog = super.onCreateDialog(id);

        return dialog;
    }

    @Override
    public void onClick(View view)
    {

        if (view == null) return;

        int viewId = view.getId();

        // Play
        if (viewId == R.id.play)
        {
            // Play gives the service this playlist and starts the playlist's current row, or row 0
            // when there is no playlist. The player type extra is fixed at 0.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                playIntent.putExtra("com.mitato.Gorgwasof.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mitato.Gorgwasof.extra.PLAYER_TYPE", 0);

                startService(playIntent);
            }

        }

        // Pause
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass()));
        }

        // Stop
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(),
                    null, Audio131008.this, audioService.getClass()));
        }

        // Previous
        else if (viewId == R.id.prev)
        {

            // When the service plays this playlist, previous is forwarded as the service's rewind
            // action. Otherwise only the local selection moves back and the list is redrawn,
            // without starting playback.
            if (isPlayingCurrentPlaylist())
                startService(new Intent(audioService.getRewindAction(),
                    null, Audio131008.this, audioService.getClass()));

            // If using a local playlist, the user jumps to the previous track.
            else
            {

                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }

                else
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();

            }

        }

        else if (viewId == R.id.next)
        {

            // Same rule as previous: skip goes to the service only for this playlist; otherwise
            // the playlist advances locally with reason MANUAL.
            if (isPlayingCurrentPlaylist())
                startService(new Intent(audioService.getSkipAction(),
                    null, Audio131008.this, audioService.getClass()));

            // If using a local playlist, the user skips to the next track.
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }

        // Toggle the shuffle mode
        else if (viewId == R.id.indicator_shuffle)
        {

            // The toggle reads the saved mode, so any mode other than SEQUENTIAL switches back to
            // SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));

        }

        // Cycle through the repeat modes
        else if (viewId == R.id.indicator_repeat)
        {

            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            Playlist.RepeatMode repeatMode = loadRepeatMode();

            switch (repeatMode)
            {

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
            }

        }

    }

    // Called when the user selects a context menu item of a list row.
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {

        // The item id carries the row position set in onCreateItemContextMenu. -1 marks an item
        // that does not come from a row menu and is passed to the superclass.
        int rowPosition = item.getItemId();

        // Perform an action for a valid context menu cell position.
        if (rowPosition == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        switch (groupId)
        {

            // Track info
            case 6:
            {
                if (playlist != null)
                {

                    AudioItem audioItem = playlist.getItem(rowPosition);
                    if (audioItem != null)
                    {
                        pendingTrack = audioItem;
                        showDialog(3);
                    }

                }

            }
            break;

            // Ringtone
            case 1:
            {
                // If system settings can already be written, the storage check follows directly.
                // Otherwise the write-settings prompt comes first, and its result returns through
                // onActivityResult with request code 50 before reaching ensureStoragePermission.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        ensureStoragePermission(1, rowPosition);
                    else
                        ensureWriteSettingsPermission(1, rowPosition);
                }

            }
            break;

            // Notification sound
            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        ensureStoragePermission(2, rowPosition);
                    else
                        ensureWriteSettingsPermission(2, rowPosition);
                }

            }
            break;

            // Alarm sound
            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        ensureStoragePermission(3, rowPosition);
                    else
                        ensureWriteSettingsPermission(3, rowPosition);
                }

            }
            break;

            // Share
            case 4:
            {
                if (shareEnabled)
                {

                    Intent intent = null;

                    if (playlist != null)
                    {

                        AudioItem audioItem = playlist.getItem(rowPosition);
                        if (audioItem != null)
                        {

                            // An item with neither title nor uri gives an empty listening text,
                            // and the share then falls back to "listening to" plus the app name.
                            String message = getListeningText(audioItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to,
                                    ResourceNames.getAppName(this, appNameResId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);

                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();

                    if (intent != null) startActivity(intent);

                }

            }
            break;

            // Play
            case 14:
            {
                playTrack(rowPosition);
            }
            break;

            // Play now
            case 15:
            {
                playTrack(rowPosition);
            }
            break;

            // Pause
            case 16:
            {
                // Pause acts only when this playlist is the service's playlist and the clicked row
                // is its current track; otherwise the selection is ignored.
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(rowPosition))
                        {

                            // If the currently playing track was clicked, pause
                            // the audio playback service.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Send "PAUSE" to the audio playback service
                            Intent intent = new Intent(audioService.getPauseAction(),
                                null, Audio131008.this, audioService.getClass());
                            startService(intent);

                        }
                    }
                }
            }
            break;

            // Stop
            case 17:
            {

                if (audioService != null && playlist != null)
                    if (playlist.isSameAs(audioService.getPlaylist()))
                    {

                        // If the currently playing track was clicked, stop the
                        // audio playback service.
                        if (playlist.isCurrentIndex(rowPosition))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(
                                audioService.getStopAction(), null,
                                Audio131008.this, audioService.getClass());
                            startService(intent);
                        }

                    }

            }
            break;

            // Reset the playback position
            case 18:
            {

                if (audioService != null && playlist != null)
                {
                    // For the current row of the active playlist, the service seeks to 0 and the
                    // cached progress is cleared. Other rows only get their cached progress
                    // cleared, which needs a bound cache service. The list is redrawn only when
                    // one of these happened.
                    boolean isCurrentMedia = playlist.isSameAs(audioService.getPlaylist());
                    boolean resetRow = isCurrentMedia && playlist.isCurrentIndex(rowPosition);

                    boolean updated = false;
                    if (resetRow)
                    {

                        // If the currently playing track was clicked, reset
                        // the audio playback service.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getItemUri(rowPosition), 0);

                        updated = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getItemUri(rowPosition), 0);
                        updated = true;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }

                }

            }
            break;

            // Cancel the download
            case 13:
            {
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(rowPosition);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

            // Download
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(rowPosition);
                    // Only downloadable, non-live items are cached. A bound cache service is
                    // called directly; otherwise a DOWNLOAD Intent starts the service with
                    // AUTOPLAY false.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {

                        // Cache the file.
                        if (cacheService != null)
                            cacheService.startDownload(audioItem.uri, false, false);

                        else
                        {

                            Intent intent = new Intent(
                                "com.mitato.Gorgwasof.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);

                            intent.putExtra(
                                "com.mitato.Gorgwasof.extra.FROM_URI", audioItem.uri);

                            intent.putExtra(
                                "com.mitato.Gorgwasof.extra.AUTOPLAY", false);

                            startService(intent);

                        }

                    }
                }

            }
            break;

            // Download and play
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(rowPosition);
                    // Same path as plain download, except that playback is requested when the file
                    // is ready (the third argument and the AUTOPLAY extra are true).
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {

                        // Cache the file and start playback when ready.
                        if (cacheService != null)
                            cacheService.startDownload(audioItem.uri, false, true);

                        else
                        {

                            Intent intent = new Intent(
                                "com.mitato.Gorgwasof.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);

                            intent.putExtra(
                                "com.mitato.Gorgwasof.extra.FROM_URI", audioItem.uri);

                            intent.putExtra(
                                "com.mitato.Gorgwasof.extra.AUTOPLAY", true);

                            startService(intent);

                        }

                    }
                }

            }
            break;

            // Delete the cached file
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(rowPosition);
                    if (audioItem != null)
                    {

                        // Delete the cached file.
                        if (cacheService != null)
                            cacheService.deleteCachedFile(audioItem.uri);

                        else
                        {

                            Intent intent = new Intent(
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

            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // Start a service that sets the selected track as ringtone, notification
    // or alarm sound.
    private void startSetRingtone(int trackIndex, int ringtoneType)
    {

        // If there is no external storage, we won't be able to access the ringtones folder.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(Audio131008.this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(Audio131008.this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Invalid rows, including the -1 reset value, are caught here before any item is read.
        AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
            playlist.getItem(trackIndex) : null;
        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // We can't set a live stream.
        if (audioItem.type.isLiveStream())
        {
            Toast.makeText(Audio131008.this,
                getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }

        // If this isn't a telephone, we can't set a ringtone.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(Audio131008.this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();

            return;
        }

        // Start a service to set the ringtone
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        // The service receives the item, the playlist folder for locating asset files and the
        // RingtoneManager type; nothing is sent back to this method.
        ringtoneIntent.putExtra("com.mitato.Gorgwasof.SetRingtoneService.AUDIO_ITEM", audioItem);
        ringtoneIntent.putExtra("com.mitato.Gorgwasof.SetRingtoneService.AUDIO_FOLDER",
            playlist.folder);
        ringtoneIntent.putExtra("com.mitato.Gorgwasof.SetRingtoneService.RINGTONE_TYPE",
            ringtoneType);
        startService(ringtoneIntent);

    }

    // Get the human-readable name of a ringtone type.
    private String getRingtoneTypeName(int ringtoneType)
    {

        String ringtoneName;
        // Only the three RingtoneManager types are accepted. Any other value throws, so callers
        // must pass one of them.
        switch (ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException(
                    "Invalid type: " + ringtoneType);
        }

        return ringtoneName;
    }

    private void ensureWriteSettingsPermission(final int requestCode, final int listPosition)
    {

        // Save the request parameters
        pendingRequestCode = requestCode;
        pendingTrackIndex = listPosition;

        // Display the prompt
        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positiveListener =
            new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {

                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Display a settings screen to allow the user to grant
                        // the permission.  onActivityResult() will pick up when
                        // the user returns.

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this app's package with request code
                        // 50, which onActivityResult recognises.
                        intent.setData(Uri.parse("package:com.mitato.Gorgwasof"));
                        startActivityForResult(intent, 50);

                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        // Deny; reset the request fields.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                    break;

                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                    break;

                }

            }

        };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener()
        {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Cancel from the back button; reset the request fields.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }

        };

        showConfirmDialog(prompt, positiveListener, cancelListener);

    }

    private void ensureStoragePermission(int requestCode, int listPosition)
    {

        // Save the request parameters
        pendingRequestCode = requestCode;
        pendingTrackIndex = listPosition;

        // Check for permission
        int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {

            // Permission not yet granted; see if we should display our own
            // "why we need it" message.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {

                // User has denied the permission before; explain why the
                // permission is necessary, then display the system permission
                // dialog.
                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveListener =
                    new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // They said yes, so display the system permission
                                // prompt.

                                ActivityCompat.requestPermissions(Audio131008.this,
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode);

                            }
                            break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                // Deny; reset the request fields.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;

                        }

                    }

                };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel from the back button; reset the request fields.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                };

                showConfirmDialog(prompt, positiveListener, cancelListener);

            }

            else
                // Simply ask for the permission
                ActivityCompat.requestPermissions(Audio131008.this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);

        }

        else
        {
            // Permission has already been granted by the user.  Proceed; reset the
            // request fields.
            switch (requestCode)
            {

                // Request codes map to types here: 1 to a ringtone, 2 to a notification sound and
                // 3 to an alarm sound.
                case 1:
                    startSetRingtone(listPosition,
                        RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(listPosition,
                        RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(listPosition,
                        RingtoneManager.TYPE_ALARM);
                    break;

            }

            // The pending fields are reset after the synchronous path, since no later callback
            // needs them.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

    }

    // Reply from system permission grantor after request.
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {

        // Codes 1 to 3 continue with the stored row, and only when the first result is granted.
        // Other codes go to the superclass. The pending fields are reset afterwards in every case.
        switch (requestCode)
        {

            case 1:
            {

                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)

                    // The user granted permission; continue where we left off.
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

            }
            break;

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)

                    // The user granted permission; continue where we left off.
                    startSetRingtone(pendingTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);

            }
            break;

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)

                    // The user granted permission; continue where we left off.
                    startSetRingtone(pendingTrackIndex,
                        RingtoneManager.TYPE_ALARM);

            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;

        }

        // Reset the request fields.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;

    }

    // Receive callback from the system settings activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is not consulted. canWriteSettings alone decides whether the stored
        // request moves on to the storage check.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both fields must still be set. A prompt that was refused or cancelled has reset
                // them to -1, so nothing continues.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    ensureStoragePermission(pendingRequestCode,
                        pendingTrackIndex);
            } else
            {
                // The user denied the request.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Track currently playing position
    private Runnable progressUpdater = new Runnable()
    {

        // Runs on the main thread through the seek bar's post queue and reposts itself every
        // second while the service plays. When playback stops, it stops posting.
        @Override
        public void run()
        {

            if (audioService != null)
            {

                if (seekBar != null)
                {

                    // A position of -1 shows "0:00" as the elapsed time.
                    int position = audioService.getCurrentPosition();

                    // Is there a valid position?
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }

                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }

            }

        }

    };

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is re-read on every start, so a preference changed elsewhere takes
        // effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed. The result arrives in
        // playerConnection, and serviceStarting prevents a second bind before then.
        if (!serviceBound && !serviceStarting)
        {

            serviceStarting = true;
            Intent startIntent = new Intent("com.mitato.Gorgwasof.audio.action.START", null, this,
                AudioService.class);
            startIntent.putExtra("com.mitato.Gorgwasof.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // The service receiver listens for five actions: state, now-playing text, position, track
        // change and error.
        if (audioServiceReceiver == null)
        {

            // Register the broadcast receiver
            IntentFilter filter = new IntentFilter("com.mitato.Gorgwasof.broadcast.STATE_CHANGED");
            filter.addAction("com.mitato.Gorgwasof.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mitato.Gorgwasof.broadcast.POSITION_CHANGED");
            filter.addAction("com.mitato.Gorgwasof.broadcast.TRACK_CHANGED");
            filter.addAction("com.mitato.Gorgwasof.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {

            // Register the ringtone service's broadcast receiver
            IntentFilter filter = new IntentFilter(
                "com.mitato.Gorgwasof.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mitato.Gorgwasof.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);

        }

        // The playlist receiver covers the manager's loaded, not-loaded, saved, expanded and error
        // broadcasts for this screen.
        if (playlistReceiver == null)
        {

            // Register the playlist manager service's broadcast receiver
            IntentFilter filter = new IntentFilter(
                "com.mitato.Gorgwasof.Audio131008.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.mitato.Gorgwasof.Audio131008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.mitato.Gorgwasof.Audio131008.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.mitato.Gorgwasof.Audio131008.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mitato.Gorgwasof.Audio131008.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);

        }

        // audioService is cleared only in onDestroy, so after a restart this may still use the
        // previous connection's service object until the new one connects.
        updateSeekBar();

    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // If this playlist is designated for updating, save the expanded playlist.
        if (playlistExpandable &&
            !Audio131008_PlaylistManager.isSaving(this))
            savePlaylist();

        // Stop the task.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from the service
        if (serviceBound || serviceStarting)
        {
            // A binding that has not connected yet is unbound too, which is why serviceStarting
            // counts here.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Unregister the receiver
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the ringtone receiver
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the playlist receiver
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views cached in these fields are dropped so they are looked up again after a
        // restart. Hiding the spinner also clears any deferred spinner request.
        trackTitleView = null;
        seekBar = null;
        hideProgressSpinner();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancel the Track info task
        if (trackInfoTaskRef != null)
        {
           trackInfoTaskRef.cancel(true);
           trackInfoTaskRef = null;
        }

        pendingTrack = null;
        audioService = null;

        // Stop the blinking of the elapsed time
        if (blinker != null)
            blinker.stop();

    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);

    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return appChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor)
    {

        // A background of -1 means no swatch colour, and the player bar keeps its current
        // background. The control colour is passed on, where -1 again means "derive from the
        // theme".
        if (backgroundColor != -1)
        {

            toolbarColor = backgroundColor;
            LinearLayout playerLayout =
                (LinearLayout) findViewById(R.id.music_controls);

            if (playerLayout != null)
                playerLayout.setBackgroundColor(toolbarColor);

        }

        applyThemeColors(controlColor);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        int itemId = item.getItemId();

        // Items that set handled to false are also passed to the superclass. The shuffle items do
        // so even after applying the mode.
        boolean handled = true;

        if (itemId == R.id.stop)
        {

            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null,
                    Audio131008.this, audioService.getClass()));

        }

        else if (itemId == R.id.refresh)
        {

            // The list position is saved before expanding, so the refreshed list can scroll back
            // to the same row.
            savePlaylistState();
            expandPlaylist();
        }

        else if (itemId == R.id.shuffle_mode_on)
        {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        }

        else if (itemId == R.id.shuffle_mode_off)
        {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        }

        else if (itemId == R.id.repeat_mode_off)
        {

            // The repeat items do nothing without a playlist and fall through to the superclass.
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                handled = false;

        }

        else if (itemId == R.id.repeat_mode_single)
        {

            if (playlist != null)
                setRepeatMode(
                    Playlist.RepeatMode.ONE_TRACK,
                    null);
            else
                handled = false;

        }

        else if (itemId == R.id.repeat_mode_all)
        {

            if (playlist != null)
                setRepeatMode(
                    Playlist.RepeatMode.ALL_TRACKS, null);
            else
                handled = false;

        }

        else if (itemId == R.id.goto_current_track)
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        else if (itemId == R.id.share)
        {

            // The share text prefers the service's prepared track: "listening to" plus its title,
            // unless the title is the no-track text, followed by the uri when it is shareable.
            // Otherwise it uses the list's current item, and finally the app name.
            String message = "";

            // Display the currently playing track.
            if (audioService != null &&
                audioService.isPrepared())
            {

                String audioTitle = audioService.getTrackTitle();

                if (audioTitle != null && audioTitle.length() > 0 &&
                    !audioTitle.equals(getString(R.string.no_track)))
                    message = getString(R.string.listening_to, audioTitle);

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri())
                {

                    // There is a web page
                    if (message.length() > 0) message = message + " ";
                    message = message + audioItem.uri;
                }

            }

            // Display the current track in the list.
            else if (playlist != null)
            {

                int index = playlist.getCurrentIndex();
                if (index != -1)
                {

                    AudioItem audioItem =
                        playlist.getCurrentItem();

                    message = getListeningText(audioItem);

                }

            }

            if (message.length() == 0)
                message = getString(R.string.listening_to,
                    ResourceNames.getAppName(this, appNameResId));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);

        }

        else
            handled = false;

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {

        MenuInflater menuInflater = getMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is always shown in the action bar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled)
        {

            MenuItem item =
                menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        }

        else
            menu.removeItem(R.id.share);

        // Keeping the refresh item lets the spinner attach to it. A spinner requested before the
        // menu existed is shown now.
        if (needRefresh)
        {

            refreshItem = menu.findItem(R.id.refresh);

            // Show the refresh spinner in the action bar.
            if (startProgressOnReady)
                showProgressSpinner();
        }

        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onItemClick(int position)
    {

        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0)
            playTrack(position);
    }

    private String getListeningText(AudioItem audioItem)
    {
        // For a titled item the text is the title plus any artist, album and year in brackets,
        // then the shareable uri. For example, title "Song", artist "A" and year "1999" give "Song
        // (A, 1999)". The result is wrapped in R.string.listening_to, and it stays empty when
        // there is nothing to say.
        String listeningText = "";

        if (audioItem != null)
        {

            if (audioItem.title != null &&
                audioItem.title.length() > 0)
            {

                listeningText = audioItem.title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {

                    listeningText += " (";
                    if (hasArtist)
                    {

                        listeningText += artist;
                        if (hasAlbum)
                            listeningText += ", " + album;
                        if (hasYear)
                            listeningText += ", " + year;

                    }

                    else if (hasAlbum)
                    {

                        listeningText += album;
                        if (hasYear)
                            listeningText += ", " + year;

                    }

                    else if (hasYear)
                        listeningText += year;

                    listeningText += ")";
                }

                // Add the audio item URI
                if (audioItem.hasShareableUri())
                {

                    String uri = audioItem.uri;
                    if (listeningText.length() > 0)
                        listeningText += " ";
                    listeningText += uri;
                }
            }

            else
            {
                // An untitled item falls back to its raw uri. This fallback does not check
                // hasShareableUri.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    listeningText = audioItem.uri;
            }

        }

        if (listeningText.length() > 0)
            listeningText = getString(R.string.listening_to, listeningText);

        return listeningText;
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            String intentAction = intent.getAction();

            // isSavedPlaylist is decided before the field is replaced. It compares the service's
            // playlist with the old activity playlist, and a service with no playlist counts as a
            // match.
            if ("com.mitato.Gorgwasof.Audio131008.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                // Playlist was loaded by the service; load it and update the
                // view.
                boolean isSavedPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));

                // Don't change the user's selected shuffle or repeat mode
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // The modes are read from preferences before the swap, so the user's settings
                // override whatever modes the saved file carried.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist =
                    Audio131008_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {

                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing runs before the view refresh, so the list shows the service's
                    // current row. It also relies on the playlist field already pointing at the
                    // loaded list.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    refreshIndicators();

                    // Save the loaded playlist
                    savePlaylist();

                    if (isSavedPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null &&
                        isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused)
                        startBlinking();
                }

            }

            else if ("com.mitato.Gorgwasof.Audio131008.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
                // No saved playlist was available to be loaded; expand!
                expandPlaylist();

            else if ("com.mitato.Gorgwasof.Audio131008.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                // Playlist was resolved by the service; load it and update
                // the view.
                boolean isSavedPlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));

                // Don't change the user's selected shuffle or repeat mode
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist loadedPlaylist =
                    Audio131008_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {

                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The expanded list is synced like a loaded one but not saved here, because
                    // the expand request already asked the manager to save after expanding.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    refreshIndicators();

                    if (isSavedPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideProgressSpinner();
            }

            else if ("com.mitato.Gorgwasof.Audio131008.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
            {
                // do nothing
            }

            else if ("com.mitato.Gorgwasof.Audio131008.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {

                String statusName = intent.getStringExtra("com.mitato.Gorgwasof.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {

                    // The status name comes from the manager. valueOf throws for a name that is
                    // not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {

                        // Error expanding playlist
                        case ERROR_EXPANDING:
                            // A failed expansion still stops the spinner; other error statuses are
                            // ignored.
                            hideProgressSpinner();
                            break;

                        default:
                            break;
                    }

                }

            }

        }

    }

    /**
     * A background task that brings cache flags in line with files on disk and with the service's
     * playback, reporting through a Boolean whether anything changed.
     */
    final class CacheStateTask extends AsyncTask
    {

        Audio131008 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {

            // changed tracks whether any cache entry was updated. onPostExecute redraws the list
            // only in that case.
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null)
            {

                final boolean cachingEnabled = CacheSettings.isCachingEnabled();
                final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                // If the service is not active, clear the flag of cached
                // items whose files are missing.
                if (activity.audioService == null)
                {

                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {

                        final AudioItem audioItem =
                            activity.playlist.getItem(i);

                        if (audioItem != null)
                        {

                            String cachedUri = audioItem.uri;

                            if (activity.cacheService.hasItem(cachedUri) &&
                                activity.cacheService.getItem(cachedUri).cached &&
                                !(cachingEnabled && activity.isCachedFile(cachedUri)))
                            {
                                activity.cacheService.setFlag(
                                    cachedUri,
                                    false);
                                changed = true;

                            }

                        }

                    }

                }

                // If the service is active, clear playing/streaming flags for
                // everything except the playing/streaming URI.
                else
                {

                    final boolean isPlaylistActive =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is active, AudioItem.empty() is used as the comparison
                    // target in place of a current item.
                    final AudioItem audioItem = isPlaylistActive ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {

                        final AudioItem item =
                            activity.playlist.getItem(i);

                        if (item != null)
                        {

                            // Is this the cached media?
                            String cachedUri = item.uri;
                            final boolean isCachedMediaItem = item.matches(audioItem);

                            if (activity.cacheService.hasItem(cachedUri))
                            {

                                CacheItem cacheItem =
                                    activity.cacheService.getItem(cachedUri);

                                if (cacheItem.cached &&
                                    !(cachingEnabled && activity.isCachedFile(cachedUri)))
                                {
                                    activity.cacheService.setFlag(
                                        cachedUri, false);
                                    changed = true;

                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued entries start downloading when auto-download is on and
                                // the item is downloadable and not a live stream.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
                                {

                                    if (item.isDownloadable())
                                    {
                                        if (!item.type.isLiveStream())
                                            activity.cacheService.startDownload(
                                                item.uri, false, false);
                                    }

                                }

                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isPlaylistActive || !isCachedMediaItem))
                                {
                                    activity.cacheService.setStatus(
                                        cachedUri,
                                        CacheItem.CacheState.STOPPED);
                                    changed = true;

                                }

                            }

                            // The service's current item is then marked STREAMING or PLAYING while
                            // it plays, or PAUSED while paused.
                            if (isPlaylistActive && isCachedMediaItem)
                            {

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(cachedUri,
                                            CacheItem.CacheState.STREAMING);
                                        changed = true;

                                    }

                                    else
                                    {
                                        activity.cacheService.setStatus(cachedUri,
                                            CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }

                                }

                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(cachedUri,
                                        CacheItem.CacheState.PAUSED);

                                    changed = true;

                                }

                            }

                        }

                    }

                }

            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {

            // The list is redrawn only if the task was not cancelled and at least one entry
            // changed.
            Boolean changed = (Boolean) result;

            // Update the playlist UI
            if (!isCancelled() && changed)
            {
                if (activity.playlistView != null)
                {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }

            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Receive messages from the AudioService to update the UI
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            // Retrieve the playback state and take appropriate action
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's playlist, so
            // another playlist's events never touch these controls.
            boolean isCurrentTrack = isPlayingCurrentPlaylist();
            if (!isCurrentTrack)
                return;

            if ("com.mitato.Gorgwasof.broadcast.STATE_CHANGED".equals(action))
            {

                String state = intent.getStringExtra(
                    "com.mitato.Gorgwasof.extra.STATE");

                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state))
                {

                    // The media is being prepared.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");

                    }
                    break;

                    // Playback stopped.
                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, the title is cleared unless it already shows the no-track text.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                    }
                    break;

                    // The media is actively playing.
                    case Playing:
                    {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;

                    // The media is paused.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                    }
                    break;

                    default:
                        break;

                }

                // The list is redrawn after every state change, so the row indicators follow
                // playback.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            }

            else if ("com.mitato.Gorgwasof.broadcast.POSITION_CHANGED".equals(action))
            {

                // Broadcast receivers may be called asynchronously; make sure
                // the UI components still exist.
                if (seekBar != null)
                {

                    // Update seek bar and time
                    int seekPosition = intent.getIntExtra(
                        "com.mitato.Gorgwasof.extra.SEEK_POSITION", 0);
                    // The position extra defaults to 0 when it is absent.
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));

                }

            }

            else if ("com.mitato.Gorgwasof.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {

                // A new song or artist and album title is available.  Update
                // the display.

                String metadata = intent.getStringExtra(
                    "com.mitato.Gorgwasof.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no-track message. While the service is stopped and the
                // title shows something other than that message, new text is replaced by an empty
                // string, so stale metadata is not shown.
                if (metadata == null || metadata.length() == 0)
                    metadata = getString(R.string.no_track);
                else
                {
                    if (audioService != null &&
                        audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                        metadata = "";
                }

                setTrackTitle(metadata);

            }

            else if ("com.mitato.Gorgwasof.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.mitato.Gorgwasof.broadcast.ERROR".equals(action))
            {

                // Display the status.
                String errorMessage =
                    intent.getStringExtra("com.mitato.Gorgwasof.extra.ERROR_MESSAGE");
                // Error text replaces the title line; a missing message leaves the title as it is.
                if (errorMessage != null)setTrackTitle(errorMessage);

            }

        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

            String intentAction = intent.getAction();
            if ("com.mitato.Gorgwasof.SetRingtoneService.RINGTONE_SET".equals(intentAction))
            {
                // The ringtone was set.
            }

            else if ("com.mitato.Gorgwasof.SetRingtoneService.ERROR".equals(intentAction))
            {
                // The ringtone could not be set.
            }

        }

    }

    // Receive callback from the service on successful connection.
    private ServiceConnection playerConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // The service object is taken from the ServiceBinder's serviceRef. Only from this
            // point do serviceBound and the service-dependent UI work.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;

            // Update the user interface.
            updateSeekBar();

            // A service that is already paused makes the elapsed time blink at once.
            if (audioService.getPlaybackState() ==
                AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {

                Playlist servicePlaylist = audioService.getPlaylist();

                // Make sure this activity is using the "current" playlist.
                if (servicePlaylist == null ||
                    servicePlaylist.size() == 0)
                {
                    // Give the service this activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                else
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {

                        // Sync with the service
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =
                            (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(
                            playlist);

                    }

                }

                // Play the first track on the initial run, unless the service is already playing.
                if (needsInitialLoad)
                {
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrack(0);
                    needsInitialLoad = false;
                }

            }

            refreshIndicators();

        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps the old reference until the next
            // connection.
            serviceBound = false;

        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            // The cache service is given this screen's cache file name as soon as it connects.
            cacheService.queueCacheFile("Audio131008_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheUpdater = null;
        }

    };

    private boolean canWriteSettings()
    {
        // Before Android M apps need no runtime grant to write system settings, so the check
        // returns true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) : true;
    }

    // Is this device a phone?
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no
        // telephony.
        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Does the cached file of the given URI exist?
    private boolean isCachedFile(String uri)
    {
        // True only when the cache service is bound, the uri is non-empty and the file at the
        // service's path exists.
        return cacheService != null && uri != null && uri.length() > 0 &&
            new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Each tick flips the elapsed-time view. Because blinkOn starts false, the first tick hides it
     * and the next one shows it again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // This implementation blinks the "time elapsed" of the media
            if (currentTimeView != null)
            {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }

        }
    });

    private boolean isPlayingCurrentPlaylist()
    {
        // Central test used by the controls, the seek bar and the receivers: a service exists and
        // its playlist matches this activity's.
        return (audioService != null &&
            playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void applyThemeColors(int controlColor)
    {

        // The active colour comes from the given control colour, or from the toolbar theme's text
        // colour when -1 is passed.
        if (controlColor == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
            if (themeId != 0)
                activeColor = ThemeUtils.getTextColor(
                        ThemeUtils.obtainTheme(this, themeId));
        }

        else
            activeColor = controlColor;

        // Get the swatch that corresponds to the toolbar light/dark attribute.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this,
            R.attr.toolbar_theme);
        if (themeId != 0)
            inactiveColor = ThemeUtils.getDimmedColor(
                    ThemeUtils.obtainTheme(this, themeId), activeColor);

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(
                activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(
                activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(activeColor);

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(activeColor);

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start with the inactive tint; refreshIndicators later applies the
        // active tint for modes that are on.
        ImageView shuffleView =
            (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(
                inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setTextColor(activeColor);

    }

    // Stop blinking and show the elapsed time
    private void stopBlinking()
    {
        // The view is made visible again because a blink may have left it hidden. Nothing happens
        // if the view was never cached.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Start blinking the elapsed time
    private void startBlinking()
    {
        // The blink timer starts; each of its ticks toggles the elapsed-time view.
        if (blinker != null)
            blinker.start();
    }

    // Hand a newly loaded playlist to the audio service, keeping the track
    // that is currently playing.
    private void syncPlaylistWithService(Playlist newPlaylist)
    {

        // Does nothing without a service or a new list. It returns early, leaving the service
        // untouched, when the service plays a different playlist.
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {

            Playlist.verifyState();
            // This compares the service's list with the activity field, which both callers have
            // already set to newPlaylist.
            boolean playlistChanged = !servicePlaylist.isEqualTo(this.playlist);
            if (playlistChanged)
            {

                // Leave the service alone if it plays another playlist.
                boolean updatePlaylist = servicePlaylist.isSameAs(newPlaylist);
                if (!updatePlaylist)
                    return;

                // Get the current playing item from the old playlist
                int index = servicePlaylist.getCurrentIndex();

                // If the old item is not at the same position, look it up in
                // the new playlist.
                if (index == -1 ||
                        !AudioItem.same(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                {

                    AudioItem audioItem =
                        audioService.getCurrentItem();

                    if (audioItem != null)
                    {
                        index = newPlaylist.indexOf(audioItem);
                        if (index == -1)
                            index = newPlaylist.indexOfUri(audioItem.uri);
                    }
                    else
                        index = -1;

                }

                // Use the corresponding "index" position from the playlist.
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);

            }

            // Update the playlist's state.
            newPlaylist.playbackState = audioService.getPlaybackState();

        }

        // Update the service's playlist.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;

    }

    /**
     * Recomputed by applyThemeColors; this initial value applies only until onCreate runs it.
     */
    private int activeColor = 0xdfffffff;

    /**
     * Views cached on first lookup. onStop drops trackTitleView and seekBar so they are looked up
     * again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Set from the toolbar swatch and used as the player bar's background.
     */
    private int toolbarColor;
    /**
     * -1 until onCreate resolves a default through ResourceNames; the share text uses it for the
     * app name.
     */
    int appNameResId = -1;
    private int inactiveColor = 0xdfffffff;

}
