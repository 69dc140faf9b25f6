/*
 * Start intents drive playback through onStartCommand, while bound screens read state through the
 * getters. A PLAY for a playlist it does not hold fires the intent's load PendingIntent and waits
 * until the static onPlaylistLoaded hook, posted onto the main thread, delivers a playlist with
 * the pending id. Each track gets a fresh MediaPlayer prepared asynchronously; onPrepared starts
 * it, onCompletion advances or stops, and onError retries before failing. Every state change is
 * copied into the playlist's playerState and broadcast, so the playlist and the screens follow the
 * player.
 */
package net.mivorio.dev540217.app656642;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of the playlist that a screen hands it: an asset, the cached copy of a file
 * (through AudioCacheService), or a URL streamed. It follows the playlist's shuffle and repeat
 * modes, moves on at the end of a track, and tells the screens what it does through local
 * broadcasts. Screens bind to it for its state, and start it with the actions below.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped also follows a failure.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    /**
     * Prefix of every action, extra and broadcast name; the screens must use the same strings.
     */
    private static final String P = "net.mivorio.dev540217.app656642.";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    private static final String ACTION_PAUSE_IF_PLAYING = P + "audio.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = P + "audio.action.PLAY_IF_PAUSED";
    /** A player error is retried this many times before the track is given up. */
    private static final int MAX_RETRIES = 3;

    /** The running instance, which the playlist managers' hooks reach from their threads. */
    private static volatile AudioService instance;

    /** Retries of the current track since the last play that a user asked for. */
    public int retryCount;
    /**
     * Bound to the main looper so the static hooks, called from other threads, change fields only
     * on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until the binding from onCreate connects; play streams every non-asset track until
     * then.
     */
    private AudioCacheService cacheService;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    /**
     * True only when the data source is a URL the cache does not hold.
     */
    private boolean streaming;
    /**
     * Set by PAUSE_IF_PLAYING and cleared by PAUSE, so PLAY_IF_PAUSED resumes only an automatic
     * pause.
     */
    private boolean autoResume;
    private int playerType;
    private String nowPlayingText = "";
    /** A play that waits for its playlist to be loaded: the playlist id and the track. */
    private String pendingPlaylistId;
    /**
     * Kept apart from the playlist, since the playlist does not exist here yet when the play is
     * asked for.
     */
    private int pendingIndex;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /** A playlist manager read a playlist: a play that waits for it starts now. */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Read once into a local so the posted task uses the same instance even if onDestroy
        // clears the field.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the playlist that the last PLAY waits for starts; a late load after
                    // STOP, or one for another id, is ignored, since stop and each new PLAY
                    // replace pendingPlaylistId.
                    if (playlist.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.playlist = playlist;
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    /**
     * A playlist manager expanded a playlist, whose tracks now change: a stopped service takes the
     * expanded playlist in place of its old copy.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service != null && expanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A playing or paused service keeps its old copy, so the current index still
                    // refers to the track it plays.
                    if (service.state == State.Stopped && expanded.isSameAs(service.playlist)) {
                        service.playlist = expanded;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE starts the cache service if needed; the connection arrives later,
        // asynchronously.
        bindService(new Intent(P + "AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        release();
        unbindService(cacheConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or unknown action falls through every branch, leaving playback as it was.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(P + "extra.PLAYER_TYPE", 0);
            int index = intent.getIntExtra(P + "extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(P + "extra.PLAYLIST_ID");
            // Example: holding playlist A, a PLAY naming B loads B; a PLAY naming A or none, while
            // paused and with index -1 or the current one, resumes; otherwise a valid index plays,
            // or else the current track, or track 0 when the current index is -1.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadAndPlay(intent, playlistId, index);
            } else if (state == State.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
                resume();
            } else if (playlist != null) {
                play(playlist.isValidIndex(index) ? index : Math.max(playlist.getCurrentIndex(), 0));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A user pause cancels any pending automatic resume.
            autoResume = false;
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                if (ACTION_NEXT.equals(action)) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                } else {
                    playlist.previous();
                }
                // Plays whatever index the playlist moved to; an index with no item stops
                // playback.
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
            if (state == State.Playing) {
                pause();
                autoResume = true;
                // The PAUSED broadcast names the item, which a later PLAY_IF_PAUSED must repeat to
                // resume.
                broadcastManager.sendBroadcast(broadcast("PAUSED")
                        .putExtra(P + "extra.AUDIO_ITEM", currentItem));
            }
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            AudioItem item = intent.getParcelableExtra(P + "extra.AUDIO_ITEM");
            // Resumes only when the same track is still current and the pause came from
            // PAUSE_IF_PLAYING.
            if (state == State.Paused && autoResume && AudioItem.areSame(item, currentItem)) {
                resume();
            }
        }
        return START_NOT_STICKY;
    }

    /** A play for a playlist this service does not hold: its manager loads it first. */
    private void loadAndPlay(Intent intent, String playlistId, int index) {
        // Stored before send(), so a load that finishes at once still finds its pending id.
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        String title = intent.getStringExtra(P + "extra.TITLE");
        if (title != null) {
            setNowPlayingText(title);
        }
        PendingIntent load = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
        if (load != null) {
            try {
                load.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent will never deliver, so nothing waits for it.
                pendingPlaylistId = null;
            }
        }
    }

    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        // An index with no item ends playback instead of failing.
        if (item == null) {
            stop();
            return;
        }
        // Each track gets a new player; the old one is released first so two never play at once.
        release();
        playlist.setCurrentIndex(index);
        currentItem = item;
        streaming = false;
        setNowPlayingText(item.title);
        // TRACK_CHANGED goes out before preparation, so screens move the mark even if the track
        // then fails.
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED")
                .putExtra(P + "extra.TRACK_INDEX", index));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist folder: folder music and uri a.mp3 open
                // music/a.mp3; an empty folder opens a.mp3.
                String path = playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri;
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else if (cacheService != null && cacheService.isItemCached(item.uri)) {
                // Reached only while bound and with the item cached; with no binding, cached files
                // go to the streaming branch.
                player.setDataSource(cacheService.getCachedPath(item.uri));
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            setState(State.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            // openFd and setDataSource errors land here; such a track is not retried.
            fail(getString(R.string.unable_to_play_track, item.title));
        }
    }

    private void resume() {
        // Both resume and pause ignore a call in any other state, so repeated calls do nothing.
        if (player != null && state == State.Paused) {
            player.start();
            setState(State.Playing);
        }
    }

    private void pause() {
        if (player != null && state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        // Clearing the pending id keeps a load that finishes later from starting playback.
        pendingPlaylistId = null;
        release();
        setState(State.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(String message) {
        release();
        setState(State.Stopped);
        broadcastManager.sendBroadcast(broadcast("ERROR")
                .putExtra(P + "extra.ERROR_MESSAGE", message));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Advances only in AUTOMATIC mode and when next reports a track to move to; otherwise
        // playback stops.
        if (playlist != null && playlist.playbackMode == Playlist.PlaybackMode.AUTOMATIC
                && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Each retry replays the current index with a new player; after MAX_RETRIES, three, the
        // track fails.
        if (retryCount < MAX_RETRIES && playlist != null) {
            retryCount++;
            play(playlist.getCurrentIndex());
        } else {
            fail(getString(R.string.unable_to_play_track, currentItem.title));
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /** A local broadcast to the screens, which listen with CATEGORY_DEFAULT. */
    private static Intent broadcast(String name) {
        return new Intent(P + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void setState(State state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        broadcastManager.sendBroadcast(broadcast("STATE_CHANGED")
                .putExtra(P + "extra.STATE", state.name())
                .putExtra(P + "extra.PLAYER_TYPE", playerType));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(P + "extra.NOW_PLAYING_TEXT", text));
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the playlist without touching the player, so a track already playing carries
        // on.
        this.playlist = playlist;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Stored on the playlist, so the mode goes with it; with no playlist the call does
            // nothing.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Whether PLAY_IF_PAUSED may resume what PAUSE_IF_PLAYING paused. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return streaming && state != State.Stopped;
    }

    public boolean hasTrack() {
        return state != State.Stopped && currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The position in the track in milliseconds, or -1 while there is none. */
    public int getCurrentPosition() {
        // Only Playing and Paused have a prepared player; in Preparing or Stopped the player may
        // be unprepared or null.
        return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
    }

    /** The length of the track in milliseconds, or -1 while it is not known. */
    public int getDuration() {
        return state == State.Playing || state == State.Paused ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        // With no track the text falls back to the no_track string, whatever was last set.
        return hasTrack() ? nowPlayingText : getString(R.string.no_track);
    }

    public void seekTo(int millis) {
        if (state == State.Playing || state == State.Paused) {
            // The broadcast carries the requested time, not a position read back from the player.
            player.seekTo(millis);
            broadcastManager.sendBroadcast(broadcast("POSITION_CHANGED")
                    .putExtra(P + "extra.SEEK_POSITION", millis));
        }
    }
}
