/*
 * Runs soundboard playback on top of AudioService, supplying its own action strings, kind and
 * variant values, and a binder. Commands arrive as intents in onStartCommand, which matches the
 * action string and hands off to base-class methods such as restart, togglePause, skip and
 * playUrl. When the player is prepared, onPrepared marks the state Playing, updates the
 * notification and starts playback. The track, event and session hooks are left empty.
 */
package com.mitato.Gorgwasof;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Audio service used for soundboard playback.
 */
public class SoundboardService extends AudioService {

    @Override
    protected final void onTrackChanged(final String trackId) {
    }

    @Override
    protected final void onTrackEvent(String name, long value) {
    }

    @Override
    final int getKind() {
        return 1;
    }

    @Override
    public final String getPlayAction() {
        // onStartCommand compares literal copies of these strings, so changing one here also needs
        // the matching branch there.
        return "com.mitato.Gorgwasof.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mitato.Gorgwasof.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mitato.Gorgwasof.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mitato.Gorgwasof.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mitato.Gorgwasof.soundboard.action.REWIND";
    }

    @Override
    final int getVariant() {
        return 2;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        // With a title of "Bell", this yields "Bell (" followed by the playing string and ")".
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or any action not listed below, dispatches nothing; the service still
        // returns START_NOT_STICKY.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mitato.Gorgwasof.soundboard.action.PLAY".equals(action)) {
                // Play
                restart(intent);
            }
            else if ("com.mitato.Gorgwasof.soundboard.action.PAUSE".equals(action)) {
                // Pause/Resume
                togglePause(true);
            }
            else if ("com.mitato.Gorgwasof.soundboard.action.SKIP".equals(action)) {
                // Skip
                skip();
            }
            else if ("com.mitato.Gorgwasof.soundboard.action.STOP".equals(action)) {
                // Stop
                stopPlayback();
            }
            else if ("com.mitato.Gorgwasof.soundboard.action.REWIND".equals(action)) {
                // Rewind
                rewind();
            }
            else if ("com.mitato.Gorgwasof.soundboard.action.URL".equals(action)) {
                // Play from URL
                playUrl(intent);
            }
            else if ("com.mitato.Gorgwasof.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                // Pause if playing
                pauseIfPlaying();
            }
            else if ("com.mitato.Gorgwasof.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                // Play if paused
                playIfPaused(intent);
            }
        }

        // Do not restart the service if it is killed
        return START_NOT_STICKY;
    }

    @Override
    final void syncPlaybackState() {
        // Focus is requested only when it is not already held and a local player exists; if the
        // request fails, focus keeps its previous value and a later call tries again.
        if (focus != AudioService.Focus.Focused && localPlayer != null && localPlayer.requestFocus(AudioManager.STREAM_MUSIC)) {
            focus = AudioService.Focus.Focused;
        }
    }

    @Override
    protected final void onSessionStart() {
    }

    @Override
    protected final void onSessionResume() {
    }

    @Override
    protected final void onSessionPause() {
    }

    @Override
    protected final void onSessionStop() {
    }

    /**
     * Seeks the remote player back to the start if it is already playing, then plays.
     */
    @Override
    final void restart(Intent intent) {
        // All three conditions must hold; otherwise, for example when paused or with no remote
        // player, no seek happens and the base restart runs directly.
        if (state == PlaybackState.Playing && remotePlayer != null && remotePlayer.supports(PlayerFeatures.Feature.SEEK_TO)) {
            remotePlayer.seekTo(0);
        }
        super.restart(intent);
    }
}
