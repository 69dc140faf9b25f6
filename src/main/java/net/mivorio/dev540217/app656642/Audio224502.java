/*
 * Shows a playlist in a RecyclerView with play, pause, previous, next, seek, shuffle and repeat
 * controls, driving playback through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or loaded and
 * expanded by the playlist manager service, whose result returns as a local broadcast and is then
 * passed on to the player. onStart binds both services and registers three local receivers, and
 * onStop undoes all of it, so audioService stays null until the connection callback runs. Shuffle
 * and repeat modes persist in shared preferences, and track context menus lead to info, sound,
 * share and cache actions.
 */
package net.mivorio.dev540217.app656642;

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

/**
 * The activity is its own click listener for every transport button and mode indicator, and the
 * adapter's track-click and context-menu listener, so all list and control input arrives in
 * onClick, onTrackClick, onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio224502 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
    private static boolean sShowAds = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether this activity
     * has the "material" theme.
     */
    private static MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();
    /**
     * Background color taken from the toolbar swatch in onToolbarSwatchReady and painted onto the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is absent and saved
     * across recreation. Several places compare it with the no_track string to decide whether the
     * title may be replaced or blanked.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy. It is null until the
     * connection callback has run, which is why most readers test it first, directly or through
     * isPlayingThisPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True while the cache service is bound. onStart sets it from bindService's return value, the
     * connection callback sets it too, and a disconnect or onStop clears it, so unbindService runs
     * at most once per bind.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Background pass that reconciles cache entries with the player state; onStop cancels it and
     * drops the reference.
     */
    private Audio224502.CacheSyncTask cacheSyncTask;
    /**
     * Root view of the info dialog, inflated when dialog 2 is created. onPrepareDialog fills its
     * children and onSaveInstanceState reads its scroll view, so both depend on it being set.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. onSaveInstanceState captures it while the dialog shows,
     * onPrepareDialog reapplies it after layout, and each freshly shown result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These info fields hold the text for dialog 2. fillStreamTrackInfo and the metadata callbacks
     * fill them, the instance state saves and restores them, and a null or empty value hides its
     * section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; non-null means a lookup is pending or running. It is
     * saved as a parcelable, and onCreate counts its presence as restoring track info.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when a result is shown or the asset cannot be opened.
     */
    TrackInfoTask loadTask;
    /**
     * A URL that isNewUrl treats as not new; a live stream whose uri equals it skips the stream
     * lookup. volatile makes a write from another thread visible to the main thread here.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need the playlist manager to expand them. It chooses between
     * loading and building directly in onCreate, and gates saving in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once the list and service are both ready; onServiceConnected or
     * refreshList consume it and reset it to false.
     */
    private boolean autoPlayPending;
    private boolean retained;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded as a spinner; null when the menu has not
     * been built or the item was removed because needRefresh is false.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before refreshItem exists, so onCreateOptionsMenu can start
     * it once the item is found; it is also saved across recreation.
     */
    private boolean progressStart;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it for expandable playlists, and
     * it is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is up. Its OK button and cancel clear it, and it is saved so a recreated
     * activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected can replace it with the service's own instance
     * and PlaylistManagerReceiver with the manager's result, so a reference taken earlier can go
     * stale.
     */
    private Playlist playlist;
    private AudioCacheApi audioCache;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView trackTitle;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * App name string id, -1 until onCreate looks it up; the share actions use it for their
     * fallback text.
     */
    int appNameResId = -1;
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from the player preferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing after it.
     */
    private Toast toast = null;
    /**
     * Starting tint colors for the controls; applyTheme replaces them once the toolbar theme or
     * swatch color is known.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding marks a bind call in flight and serviceBound a live connection. onStart binds
     * only when both are false, which prevents a second bind while the first is pending, and
     * onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each of these flags gates one context-menu entry in onCreateTrackContextMenu and the
     * matching action in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays, pinned to the action bar, or is
     * removed.
     */
    private boolean shareMenuVisible = false;
    /**
     * Visibility the next blinker tick applies: true shows the time label, false hides it.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent. It is played
     * once the service and playlist are ready and then reset to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for the playback service. On connect the activity first refreshes its
     * controls, then reconciles its playlist with the service's, then runs any pending auto-play,
     * and finally redraws the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through binder.serviceRef.get(), and the result may be
            // null. Every later use in this method checks audioService first.
            ServiceBinder binder = (ServiceBinder) service;
            Audio224502.this.audioService = (AudioService) binder.serviceRef.get();
            // serviceBound must be true before playTrack runs below, since playTrack binds again
            // whenever serviceBound is false.
            Audio224502.this.serviceBound = true;
            Audio224502.this.updateSeekBarAndTrack();
            // A paused service on this list makes the current time blink, the same cue the Paused
            // state broadcast gives.
            if (Audio224502.this.audioService != null && Audio224502.this.isPlayingThisPlaylist()
                    && Audio224502.this.audioService.getState() == AudioService.State.Paused) {
                Audio224502.this.startBlinking();
            }

            // When the service already holds a non-empty list that is this one, the activity
            // adopts the service's instance, so both sides share one current position. When the
            // service holds an empty list or none, it gets this list. When it holds a different
            // non-empty list, that list is left alone.
            if (Audio224502.this.playlist != null && Audio224502.this.audioService != null) {
                Playlist pl = Audio224502.this.audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
                    if (Audio224502.this.playlist.isSameAs(pl)) {
                        // the service already plays this list, adopt its instance
                        Audio224502.this.playlist = pl;
                        // The retry count is cleared and auto-resume turned off whenever the
                        // activity takes over the service's playlist, as before most commands sent
                        // from this activity.
                        Audio224502.this.audioService.retryCount = 0;
                        Audio224502.this.audioService.setAutoResume(false);
                        // The adapter gets the same instance, so the rows and the service see one
                        // current index.
                        AudioListAdapter adapter = (AudioListAdapter) Audio224502.this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                } else {
                    Audio224502.this.audioService.setPlaylist(Audio224502.this.playlist);
                    Audio224502.this.audioService.retryCount = 0;
                    Audio224502.this.audioService.setAutoResume(false);
                }

                // autoPlayTrack wins over autoPlayPending, and both are consumed here. Example: a
                // launch extra AutoPlayTrack=3 plays track 3 and the field returns to -1, so a
                // later reconnect plays nothing. With no playlist yet this block is skipped and
                // refreshList handles the request instead.
                if (Audio224502.this.autoPlayTrack >= 0) {
                    Audio224502.this.playTrack(Audio224502.this.autoPlayTrack);
                    Audio224502.this.autoPlayTrack = -1;
                    Audio224502.this.autoPlayPending = false;
                } else if (Audio224502.this.autoPlayPending) {
                    Audio224502.this.playTrack(0);
                    Audio224502.this.autoPlayPending = false;
                }
            }

            // Runs even without a playlist, since the mode getters can fall back to the service.
            Audio224502.this.updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here; audioService keeps its reference until onDestroy.
            Audio224502.this.serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service that handles downloads, cached file paths and stored
     * progress.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio224502.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
            Audio224502.this.cacheBound = true;
            // On each connect the service is switched to the shared "audio_cache.dat" file, and
            // then mergeAndDelete receives this activity's own cache file name.
            Audio224502.this.audioCacheService.switchCacheFile("audio_cache.dat");
            Audio224502.this.audioCacheService.mergeAndDelete("Audio224502_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio224502.this.cacheBound = false;
            Audio224502.this.audioCache = null;
        }
    };

    // toggles the current time label while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each blinker tick flips the time label between visible and invisible; nothing
            // happens until setCurrentTime has looked the label up.
            if (Audio224502.this.timeCurrent != null) {
                if (Audio224502.this.blinkOn) {
                    Audio224502.this.timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    Audio224502.this.timeCurrent.setVisibility(View.INVISIBLE);
                }

                Audio224502.this.blinkOn = !Audio224502.this.blinkOn;
            }
        }
    });

    /**
     * Ticks the seek bar and current time once a second. It reposts itself only while the service
     * reports playing, so a pause or stop ends the loop, and updateSeekBarAndTrack starts it
     * again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (Audio224502.this.audioService != null && Audio224502.this.seekBar != null) {
                int pos = Audio224502.this.audioService.getCurrentPosition();
                // A position of -1 means unknown: the bar receives -1, which ProgressBar clamps to
                // its minimum, and the label shows 0:00.
                if (pos != -1) {
                    Audio224502.this.seekBar.setProgress(pos);
                    Audio224502.this.setCurrentTime(TimeFormat.format(pos));
                } else {
                    Audio224502.this.seekBar.setProgress(pos);
                    Audio224502.this.setCurrentTime("0:00");
                }

                if (Audio224502.this.audioService.isPlaying()) {
                    Audio224502.this.seekBar.postDelayed(Audio224502.this.progressRunnable, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A stored value that is not a ShuffleMode name makes valueOf throw. The playlist, then the
     * service, then SEQUENTIAL are consulted only when no preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.prefs();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            // Example: a stored "SHUFFLE" gives SHUFFLE, and with nothing stored the default name
            // SEQUENTIAL comes back, so mode is null only when prefs() returned null.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Same lookup as getShuffleMode on the "REPEAT_MODE" key with OFF as default. A stored string
     * that is not a RepeatMode name makes valueOf throw, and the playlist, service and OFF
     * fallbacks apply only when no preferences are available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.prefs();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's list, updates the icon,
     * persists the name under "PLAYLIST_MODE" and shows the message if one is given. Only SHUFFLE
     * reorders anything; SEQUENTIAL just sets the field on each list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist pl = null;
        if (this.audioService != null) {
            pl = this.audioService.getPlaylist();
        }

        if (pl != null) {
            pl.shuffleMode = shuffleMode;
            // The service's list is shuffled only when there is no activity list or hasSameOrder
            // reports an order different from the activity's freshly shuffled one.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !pl.hasSameOrder(this.playlist))) {
                pl.shuffle();
            }
        }

        this.setShuffleIcon(shuffleMode);
        // commit writes synchronously, so the new mode is stored before getShuffleMode reads it
        // again.
        SharedPreferences prefs = this.prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu items pass null here, so only the indicator button produces a toast.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Null or empty text shows nothing. The Toast is made once with empty text and afterwards only
     * has its text swapped.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * Tints the shuffle indicator. SEQUENTIAL gets the shuffle drawable and the inactive color;
     * SHUFFLE keeps whatever drawable is set and gets the active color; any other mode gets the
     * drawable and inactive color and returns early because its filter is already applied. Nothing
     * happens when the indicator is missing from the layout.
     */
    private void setShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Tints the repeat indicator. OFF shows the repeat drawable inactive, ONE_TRACK the repeat-one
     * drawable active, ALL_TRACKS the repeat drawable active; the default branch sets the drawable
     * and the inactive color and returns.
     */
    private void setRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service through its setter and to the activity's list directly,
     * then refreshes the icon, commits the name under "REPEAT_MODE" and shows any message. Unlike
     * setShuffleMode it does not reach into the service's playlist object.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.setRepeatIcon(repeatMode);
        SharedPreferences prefs = this.prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Reads both effective modes, preferences first, and redraws the two indicators; it runs after
     * the service connects and after a new playlist arrives.
     */
    private void updateModeIcons() {
        this.setShuffleIcon(this.getShuffleMode());
        this.setRepeatIcon(this.getRepeatMode());
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge in the
     * MAX_AGE_MILLISECS extra. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast; PlaylistManagerReceiver adopts the list on the first and starts an expansion on
     * the second.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev540217.app656642.Audio224502.PlaylistManager.action.LOAD", null, this, Audio224502_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.FILENAME", "Audio224502_playlist.json");
        intent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev540217.app656642.Audio224502.PlaylistManager.action.SAVE", null, this, Audio224502_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.FILENAME", "Audio224502_playlist.json");
        // The playlist travels through the manager's static setter, set before startService,
        // because the intent carries only the file name.
        Audio224502_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Starts an expansion of the resource playlist. A base playlist with the path, automatic
     * playback, current modes and this class name as id goes into the manager first; the intent
     * then names the four resource arrays and the file, and asks for a save after expanding. The
     * spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev540217.app656642.Audio224502.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio224502_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio224502/playlist_656642_540217_224502";
        expander.playbackMode = Playlist.PlaybackMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        Audio224502_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.FILES_RES_ID", R.array.Audio224502_track_files);
        intent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio224502_track_titles);
        intent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio224502_track_descriptions);
        intent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio224502_track_types);
        intent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.FILENAME", "Audio224502_playlist.json");
        intent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    private boolean hasPhone() {
        TelephonyManager telMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports none.
        // The result hides the ringtone menu entry and blocks setting a ringtone.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the current playlist: creates the adapter on the first call and swaps its playlist
     * afterwards, restores the saved scroll index, and then runs a pending auto-play when both
     * playlist and service exist.
     */
    private void refreshList() {
        if (this.recycler == null) {
            return;
        }

        if (this.recycler.getAdapter() == null) {
            this.recycler.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio224502));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // The list position lives in the activity's own preferences from getPreferences, a
        // different file from prefs(); savePosition writes it.
        SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            boolean playing;
            if (this.autoPlayTrack >= 0) {
                playing = this.playlist.matches(this.audioService.getPlaylist());
                // && binds tighter than ||, so the track plays when the service is stopped, or
                // paused on a list that does not match this one. Example: paused on this list with
                // autoPlayTrack=2, nothing starts, yet the request is still cleared.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playing) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // Without either request the method ends here, leaving autoPlayPending as it was.
                if (!this.autoPlayPending) {
                    return;
                }

                playing = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playing) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row under "listIndex", or 0 when no row is fully visible and
     * -1 comes back, plus the playlist's player state and current index. Nothing is written before
     * the layout manager exists.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences prefs() {
        return this.getSharedPreferences("net.mivorio.dev540217.app656642.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True only when both objects exist and the service's playlist isSameAs this one; most UI
     * updates and every AudioServiceReceiver action are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Expands the refresh item's action view as a spinner; when the menu is not built yet,
     * progressStart records the request for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            pending = true;
        }

        this.progressStart = pending;
    }

    /**
     * Collapses the spinner if the item exists and clears any recorded request either way.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressStart = false;
    }

    private void resetProgress() {
        // The seek bar is looked up again because onStop clears the field.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Stops the blinker and leaves the time visible; nothing happens, blinker included, until
     * timeCurrent has been looked up.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeCurrent != null) {
            this.blinker.stop();
            this.timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    // hands the freshly loaded playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service has no list yet, the
        // new one is simply handed over with the retry count reset.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list is a different list that still matches the new one, the
                // new list takes over the playing position. A service list that does not match
                // ends the method, so the service keeps its own list.
                if (!servicePlaylist.isSameAs(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service list's own index is trusted only if its item is the service's
                    // current item; otherwise the current item is searched in the new list by
                    // item, then by uri. Example: index 4 points to another item while the playing
                    // one sits at 6 in the new list, so 6 is used; -1 leaves the new list's index
                    // unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list carries the service's player state, which savePosition later
                // stores.
                newPlaylist.playerState = this.audioService.getState();
            }

            // Reached whenever a service and a new list exist and no early return happened.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the service's
     * cached path for it; CacheSyncTask calls this from its background thread.
     */
    private boolean isFileCached(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getCachedPath(path)).exists();
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id carries the track position and the group id picks the action, both as set by
     * onCreateTrackContextMenu. Every known group returns true even when its conditions fail and
     * nothing happens; only id -1 and unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        AudioItem track;
        Intent viewIntent;
        switch (group) {
            // Groups 1, 2 and 3 set a ringtone, notification or alarm sound. Where the system
            // write-settings grant is missing, the request is parked and the grant is asked for
            // first.
            case 1:
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, position);
                    } else {
                        this.requestWriteSettingsPermission(1, position);
                    }

                    return true;
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, position);
                    } else {
                        this.requestWriteSettingsPermission(2, position);
                    }

                    return true;
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, position);
                    } else {
                        this.requestWriteSettingsPermission(3, position);
                    }

                    return true;
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    // Shares the track's text, or a line built from the app name when that text is
                    // empty; a missing item or playlist shows an error toast instead.
                    viewIntent = null;
                    if (this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(position);
                        if (item1 != null) {
                            String nowPlayingText = this.buildNowPlayingText(item1);
                            String description = nowPlayingText.length() == 0
                                    ? this.getString(R.string.listening_to, AppInfo.getName(this, appNameResId))
                                    : nowPlayingText;
                            viewIntent = new Intent(Intent.ACTION_SEND);
                            viewIntent.setType("text/plain");
                            viewIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (viewIntent != null) {
                        this.startActivity(viewIntent);
                        return true;
                    }
                }
                break;
            case 6:
                // Track info: the track is parked in gettingTrackInfo and progress dialog 3 is
                // shown, whose onPrepareDialog starts the actual lookup.
                if (this.playlist != null) {
                    track = this.playlist.getItem(position);
                    if (track != null) {
                        track.type.isLiveStream();
                        this.gettingTrackInfo = track;
                        this.showDialog(3);
                    }
                }
                break;
            case 11:
                // Download and then play, only for cacheable tracks that are not live streams. A
                // play command for AudioService with the index, player type, playlist id, manager
                // prefix and title is wrapped in a PendingIntent and handed to the cache service
                // as the auto-play intent.
                if (this.playlist != null) {
                    track = this.playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent distinct; with flag 0 an
                        // earlier PendingIntent for an equal intent and code would come back
                        // carrying its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist pl = this.playlist;
                        String title = track.title;
                        Intent dintent = new Intent("net.mivorio.dev540217.app656642.audio.action.PLAY", null, this, AudioService.class);
                        dintent.putExtra("net.mivorio.dev540217.app656642.extra.TRACK_INDEX", position);
                        dintent.putExtra("net.mivorio.dev540217.app656642.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            dintent.putExtra("net.mivorio.dev540217.app656642.extra.PLAYLIST_ID", pl.id);
                        }

                        dintent.putExtra("net.mivorio.dev540217.app656642.extra.PLAYLIST_MANAGER_PREFIX", Audio224502_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            dintent.putExtra("net.mivorio.dev540217.app656642.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio224502_PlaylistManager.createLoadIntent(this, "Audio224502_playlist.json");
                        // The play command also carries a PendingIntent built from the manager's
                        // load intent for the saved playlist file.
                        dintent.putExtra("net.mivorio.dev540217.app656642.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlay = PendingIntent.getService(this, requestCode, dintent, 0);
                        // A null PendingIntent ends the action with a toast and nothing is
                        // downloaded.
                        if (autoPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service takes the download call directly; otherwise the
                        // DOWNLOAD action starts the service with the uri, the auto-play flag and
                        // the play intent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(track.uri, false, true, autoPlay);
                        } else {
                            viewIntent = new Intent("net.mivorio.dev540217.app656642.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            viewIntent.putExtra("net.mivorio.dev540217.app656642.extra.FROM_URI", track.uri);
                            viewIntent.putExtra("net.mivorio.dev540217.app656642.extra.AUTOPLAY", true);
                            viewIntent.putExtra("net.mivorio.dev540217.app656642.extra.AUTOPLAY_INTENT", autoPlay);
                            this.startService(viewIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    track = this.playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Download only, with the same checks as group 11 and no play intent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(track.uri);
                            return true;
                        }

                        viewIntent = new Intent("net.mivorio.dev540217.app656642.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        viewIntent.putExtra("net.mivorio.dev540217.app656642.extra.FROM_URI", track.uri);
                        viewIntent.putExtra("net.mivorio.dev540217.app656642.extra.AUTOPLAY", false);
                        this.startService(viewIntent);
                        return true;
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    track = this.playlist.getItem(position);
                    if (track != null) {
                        this.audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop apply only when the service plays a list matching this one and the
            // position is valid; the command then acts on whatever the service is playing, not on
            // the chosen row.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isValidIndex(position)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    viewIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(viewIntent);
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isValidIndex(position)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    viewIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(viewIntent);
                    return true;
                }
                break;
            // Restart from the beginning: with this list playing, the player seeks to 0 and the
            // stored progress for the uri is zeroed; otherwise only the stored progress is zeroed,
            // which needs the cache service. Rows are redrawn when anything changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isValidIndex(position)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        }

                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file through a bound cache service, or starts the service with
            // the DELETE action.
            case 19:
                if (this.playlist != null) {
                    track = this.playlist.getItem(position);
                    if (track != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(track.uri);
                            return true;
                        }

                        viewIntent = new Intent("net.mivorio.dev540217.app656642.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        viewIntent.putExtra("net.mivorio.dev540217.app656642.extra.FROM_URI", track.uri);
                        this.startService(viewIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the share line from an item: the title with a parenthesised list of the non-empty
     * album, artist and year, plus the uri for external links; with no title, the uri alone. The
     * result always goes through the listening_to format, even when the inner text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", empty album, artist "Band", year "1999" gives "Song
                // (Band, 1999)"; with none of the three the title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }

                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }

                    title = details + ")";
                }

                // External links get the title, a space and then the uri.
                if (item.isExternalLink()) {
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    nowPlayingText = title;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = this.getString(R.string.Audio224502_activity_title);
        return title;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets up the controls and list, restores saved dialog and menu state, then obtains the
     * playlist: a busy manager is left to finish, an expandable playlist is loaded from its file,
     * and any other is built from the resource arrays on the spot.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio224502_activity_title);
        // The music controls are inflated from a stub; View.NO_ID keeps the id that the layout
        // gives the inflated root.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields since updatePlayControls toggles their visibility; the
        // other buttons only need listeners.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler is required: later code calls getAdapter on it without a null check.
        this.recycler = (RecyclerView) this.findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        // The value -1 marks an app name id not looked up yet.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // The "LastBad7Html" key must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup interrupted by recreation counts as restoring info, which makes the
            // playlist load below use a max age of 0.
            if (this.gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressStart = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Only the auto-play index is taken from the launch intent.
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // If the manager is already loading or expanding, no new request goes out; its broadcast
        // delivers the playlist to PlaylistManagerReceiver.
        if (!Audio224502_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio224502_track_types, R.array.Audio224502_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // Example: a plain start passes 86400000 as the max age; with the info dialog
                // showing or being restored it passes 0.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays.
                // The service cannot be connected yet, since onStart binds it later, so
                // refreshList skips auto-play here and onServiceConnected handles it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio224502/playlist_656642_540217_224502";
                Playlist.PlaylistExpander resources = expander.fromResources(this, R.array.Audio224502_track_files,
                        R.array.Audio224502_track_titles, R.array.Audio224502_track_descriptions,
                        R.array.Audio224502_track_types);
                resources.playbackMode = Playlist.PlaybackMode.AUTOMATIC;
                resources.shuffleMode = this.getShuffleMode();
                resources.repeatMode = this.getRepeatMode();
                resources.id = this.getClass().getName();
                this.playlist = resources.build();
                this.refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is recomputed, as no saved
            // state carries it. An expansion still running in the manager shows the spinner again.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio224502_track_types, R.array.Audio224502_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if (Audio224502_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ConsentChecker.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 tells applyTheme to take its colors from the toolbar theme.
        this.applyTheme(-1);
    }

    /**
     * Creates the managed dialogs: 2 is the info dialog, 3 the progress dialog of a running
     * lookup. onPrepareDialog fills or starts them every time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState read
                // it rather than the dialog.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag stops onSaveInstanceState from recording the scroll
                        // offset and onPrepareDialog from filling the view.
                        Audio224502.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio224502.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog prog = new ProgressDialog(this);
                prog.setMessage(this.getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the task and removes dialog 3, so
                        // the next lookup creates and prepares it afresh. Without a task nothing
                        // is cleared.
                        if (Audio224502.this.loadTask != null) {
                            Audio224502.this.loadTask.cancel(true);
                            Audio224502.this.loadTask = null;
                            Audio224502.this.gettingTrackInfo = null;
                            Audio224502.this.removeDialog(3);
                        }
                    }
                });
                return prog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items by their flags;
     * a spinner requested earlier starts once refreshItem is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is not enabled, the share item is removed.
        if (this.shareMenuVisible) {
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

        if (this.needRefresh) {
            // refreshItem must be set before startRefreshAnimation, or the call would only record
            // the request again.
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressStart) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Repeats the ad load of onCreate into the same layout after the superclass step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ConsentChecker.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }

        this.gettingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu items. The shuffle items return false after changing the mode, so the
     * superclass handler also runs for them; the repeat items count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Playlist.ShuffleMode mode;
        boolean processed;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist.
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.repeat_mode_all:
                processed = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                processed = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                processed = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            // Share prefers the service's now-playing text unless it is the no_track text, adding
            // the uri for external links; without a service track it uses the playlist's current
            // item; with neither it falls back to the app name.
            case R.id.share:
                String nowPlayingText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = this.audioService.getCurrentItem();
                    if (item1 != null && item1.isExternalLink()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }

                        nowPlayingText = nowPlayingText + item1.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                String shareText = nowPlayingText.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getName(this, appNameResId))
                        : nowPlayingText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(shareIntent);
                processed = true;
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(mode, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(mode, null);
                processed = false;
                break;
            case R.id.stop:
                // Stop is sent only when the service is bound, but the item counts as handled
                // either way.
                if (this.audioService != null) {
                    Intent rintent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(rintent);
                }

                processed = true;
                break;
            default:
                processed = false;
        }

        return !processed ? super.onOptionsItemSelected(item) : true;
    }

    /**
     * Fills dialog 2 from the info fields, or starts the lookup for dialog 3. Each field section,
     * heading, line and text, is shown when its value is non-empty and set to GONE otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Runs only while showingTrackInfo is set; the fields themselves survive recreation.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = this.trackInfoTitle;
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (title == null || title.length() <= 0) {
                        title = this.getString(R.string.track_has_no_title);
                    }

                    titleText.setText(title);
                }

                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View valueView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                valueView = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                valueView = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                valueView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                valueView = this.trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                // The description is handled last because an empty one returns early.
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }

                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }

                    return;
                }

                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (valueView != null) {
                    valueView.setVisibility(View.VISIBLE);
                }

                if (description != null) {
                    description.setText(this.trackInfoDescription);
                    description.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout; before layout the content has
                    // no height to scroll into. trackInfoScrollY is 0 for a new result and the
                    // saved offset after recreation.
                    final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, Audio224502.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Starts the lookup for dialog 3 on the track parked in gettingTrackInfo; each path
            // either hands a task the track or posts a runnable.
            AudioItem track = this.gettingTrackInfo;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // Live streams get a stream-info lookup unless their uri equals lastBadHtml,
                    // in which case the dialog switches to the info view at once with
                    // PickResult.empty().
                    if (this.isNewUrl(track.uri)) {
                        this.gettingTrackInfo = track;
                        final Audio224502FolderListener callback = new Audio224502FolderListener(this, track);
                        ShoutcastInfoTask loader = new ShoutcastInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(PickResult result) {
                                callback.onPickResult(result);
                            }
                        });
                        this.loadTask = loader;
                        loader.execute(new String[]{track.uri});
                        return;
                    }

                    this.showTrackInfo(track, PickResult.empty());
                    return;
                }

                this.gettingTrackInfo = track;
                final Audio224502MetadataListener metadataCallback = new Audio224502MetadataListener(this, track);
                // The tasks' result carries the tags that the metadata listener reads.
                TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onResult(PickResult result) {
                        metadataCallback.onMetadataLoaded(result);
                    }
                };
                // Assets are opened under the playlist folder. Example: folder "music" and uri
                // "a.mp3" give "music/a.mp3"; a null or empty folder uses the uri as is.
                if (track.isAsset()) {
                    AssetTrackInfoTask metadataLoader = new AssetTrackInfoTask(metadataListener);
                    this.loadTask = metadataLoader;
                    try {
                        String filename = track.uri;
                        String folder = this.playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        metadataLoader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.loadTask = null;
                        this.gettingTrackInfo = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio224502ApplyInfoRunnable(this, track));
                        }

                        return;
                    }
                }

                // Any other track is read from its uri by RemoteTrackInfoTask.
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(metadataListener);
                this.loadTask = task;
                task.execute(new String[]{track.uri});
                return;
            }

            // With no parked track, Audio224502InfoErrorRunnable is posted.
            if (this.handler != null) {
                this.handler.post(new Audio224502InfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the effective modes each time the menu opens; any
     * repeat mode other than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, the pending lookup, menu flags and the title text; each key
     * written here must match the one read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is stored only while the dialog shows; otherwise the key is absent and
        // onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroll = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                this.trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressStart);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback and cache services and registers the three local receivers, each step
     * guarded so a repeated onStart does not bind or register twice; onStop undoes every step. The
     * player UI is refreshed at the end and shows the no-track state until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent dintent = new Intent("net.mivorio.dev540217.app656642.audio.action.START", null, this, AudioService.class);
            dintent.putExtra("net.mivorio.dev540217.app656642.extra.PLAYER_TYPE", 0);
            // The bind intent carries PLAYER_TYPE 0, the same value the play commands in onClick
            // and the download-and-play action send.
            this.bindService(dintent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound) {
            // bindService's result is stored directly, so a failed bind leaves cacheBound false
            // and onStop skips the unbind.
            this.cacheBound = this.bindService(new Intent("net.mivorio.dev540217.app656642.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // The receivers go through LocalBroadcastManager, so only broadcasts sent inside this
        // process reach them.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev540217.app656642.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev540217.app656642.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev540217.app656642.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev540217.app656642.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev540217.app656642.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev540217.app656642.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev540217.app656642.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("net.mivorio.dev540217.app656642.Audio224502.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev540217.app656642.Audio224502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev540217.app656642.Audio224502.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev540217.app656642.Audio224502.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev540217.app656642.Audio224502.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updateSeekBarAndTrack();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position every time the screen leaves the foreground.
        this.savePosition();
        this.retained = false;
    }

    /**
     * Saves an expandable playlist when the manager's isSaved reports false, cancels the cache
     * pass, unbinds both services, unregisters the receivers, and forgets view references so the
     * next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio224502_PlaylistManager.isSaved(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding also when only serviceBinding is set matches a bind made in onStart before the
        // connection arrived.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // trackTitle and seekBar are nulled so setTrackTitle and updateSeekBarAndTrack look the
        // views up afresh.
        this.trackTitle = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * From API 23 on, changing system sounds needs the user's write-settings grant, checked with
     * Settings.System.canWrite; older versions need none.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * pendingRequestCode receives the sound type (1 ringtone, 2 notification, 3 alarm) and
     * pendingTrackIndex receives the track position. Every later reader relies on this split, including
     * onActivityResult, onRequestPermissionsResult and setSoundWithPermission. Both fields hold -1
     * when nothing is pending.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any other value, like a cancel, discards the pending sound action.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio224502.this.pendingRequestCode = -1;
                        Audio224502.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings screen for this package;
                        // onActivityResult picks up request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev540217.app656642"));
                        Audio224502.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio224502.this.pendingRequestCode = -1;
                        Audio224502.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio224502.this.pendingRequestCode = -1;
                Audio224502.this.pendingTrackIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // The grant is read again with canWriteSettings instead of from resultCode; on success
            // the parked action resumes, otherwise it is dropped.
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second permission step: beyond writing settings, WRITE_EXTERNAL_STORAGE is needed. When it
     * is granted the sound is set at once; otherwise the rationale dialog or the system prompt
     * runs and onRequestPermissionsResult finishes the action.
     */
    private void setSoundWithPermission(int type, int position) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio224502.this.pendingRequestCode = -1;
                                Audio224502.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds the sound type here, so it serves
                                // as the permission request code.
                                ActivityCompat.requestPermissions(Audio224502.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio224502.this.pendingRequestCode);
                                break;
                            default:
                                Audio224502.this.pendingRequestCode = -1;
                                Audio224502.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio224502.this.pendingRequestCode = -1;
                        Audio224502.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // The permission request code is the sound type itself, so onRequestPermissionsResult
            // can switch on 1, 2 or 3 and read the position back from pendingTrackIndex.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        switch (type) {
            case 1:
                this.setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Clearing both fields marks that no sound action is pending.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener handles a cancel such as the back key.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request codes 1, 2 and 3 come from setSoundWithPermission. The position comes from
     * pendingTrackIndex, not from this callback. The pending pair is cleared for every request code,
     * including ones passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, which happens when the request is interrupted, counts as
                // a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Checks, in this order: external storage mounted, a playlist, a valid index, a track that is
     * not a live stream, and a phone when the sound is a ringtone; each failure shows a toast.
     * Then SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setAsSound(int index, int soundType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.typeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (this.playlist.isValidIndex(index)) {
            item = this.playlist.getItem(index);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.typeName(soundType)), Toast.LENGTH_LONG).show();
        } else if (!this.hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            Intent service = new Intent(this, SetRingtoneService.class);
            service.putExtra("net.mivorio.dev540217.app656642.SetRingtoneService.AUDIO_ITEM", item);
            service.putExtra("net.mivorio.dev540217.app656642.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            service.putExtra("net.mivorio.dev540217.app656642.SetRingtoneService.RINGTONE_TYPE", soundType);
            this.startService(service);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts; any other type throws
     * IllegalArgumentException.
     */
    private String typeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return this.getString(resId);
    }

    /**
     * Group ids here match the cases in onContextItemSelected and the item id is the track index.
     * The info entry needs a non-null item, the ringtone entry also needs a phone, and an invalid
     * index leaves the menu empty.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String type = "Audio";
        return type;
    }

    /**
     * True only when parentChecker finds the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.hasTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * For expandable playlists, follows the manager's last status: EXPANDED starts a new
     * expansion, SAVED loads the saved file with max age 86400000, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            ConsentChecker.update();
            PlaylistStatus status = Audio224502_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Handles the transport buttons and the two mode indicators; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            // Play hands this playlist to the service and sends play for its current index, or 0
            // without a playlist; nothing happens before the service is bound.
            case R.id.play:
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent sintent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    sintent.putExtra("net.mivorio.dev540217.app656642.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    sintent.putExtra("net.mivorio.dev540217.app656642.extra.PLAYER_TYPE", 0);
                    this.startService(sintent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case R.id.prev:
                // With this list playing, the service moves to the previous track; otherwise only
                // the list's own index moves and the rows are redrawn, with no playback started.
                // Next works the same way with a MANUAL advance reason.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: a tap while
                // ONE_TRACK selects ALL_TRACKS and toasts repeating_all_songs.
                switch (this.getRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    // fills the track info fields from stream metadata, if any
    private void fillStreamTrackInfo(AudioItem item, PickResult result) {
        String shoutcastText;
        // The comparison uses !=, so only the very object PickResult.empty() returns counts as no
        // result.
        if (result != null && result != PickResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio" and stream title "Song" give "Radio", two line
            // separators, then "Song"; with no stream title only "Radio".
            this.trackInfoTitle = result.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getStreamTitle()
                    : item.title;
            // Status reads online for any non-zero status; the listener, peak, max and bitrate
            // lines follow, each after the system line separator.
            shoutcastText = new StringBuilder()
                    .append(this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, result.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        // Artist, album and year are blanked so onPrepareDialog hides them; the description comes
        // from the item.
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Shows a lookup result. The lookup fields clear at once; the dialog swap is posted to the
     * handler, removing progress dialog 3 before showing dialog 2 scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final PickResult result) {
        this.loadTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio224502.this.removeDialog(3);
                    Audio224502.this.fillStreamTrackInfo(item, result);
                    Audio224502.this.trackInfoScrollY = 0;
                    Audio224502.this.showingTrackInfo = true;
                    Audio224502.this.showDialog(2);
                    Audio224502.this.isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Ends the track-info lookup and clears the previous track's fields, before a callback fills
     * in the new ones.
     */
    static void resetTrackInfo(Audio224502 activity) {
        activity.loadTask = null;
        activity.gettingTrackInfo = null;
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    static void prepareTrackInfoDialog(Audio224502 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Nothing to do here: onPrepareDialog fills the info dialog's views from the fields each time
     * the dialog is shown.
     */
    static void refreshTrackInfo(Audio224502 activity) {
    }

    /**
     * Synchronises the seek bar, times, title and buttons with the service. When the service plays
     * this list the bar is enabled and set from its duration and position; otherwise every control
     * resets to the no-track state and blinking stops.
     */
    private void updateSeekBarAndTrack() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service text replaces the title only when the view was not looked up
                    // yet, no text was set, or it still reads no_track, so a title set by a
                    // broadcast is kept.
                    if (this.trackTitle == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int pos = this.audioService.getCurrentPosition();
                    String text;
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        text = TimeFormat.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }

                    this.setCurrentTime(text);
                    int dur = this.audioService.getDuration();
                    this.setTotalTime(dur != -1 ? TimeFormat.format(dur) : "0:00");
                    // The once-a-second progress loop starts only while playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this list is playing; the time
                        // label follows the thumb either way.
                        if (fromUser && Audio224502.this.audioService != null) {
                            if (Audio224502.this.isPlayingThisPlaylist()) {
                                Audio224502.this.audioService.seekTo(progress);
                            }

                            Audio224502.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayControls(this.audioService.isPlaying());
                return;
            }

            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayControls(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            RecyclerView.Adapter adapter = this.recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayControls(boolean playing) {
        // The pause button shows only when playing and the service's list is this one; play and
        // pause are never visible together.
        playing = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts a track. The list's index moves first, even without a service; playback also needs an
     * adapter item at that position and a bound service, which then receives this playlist and a
     * play intent with the index.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) this.recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev540217.app656642.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing trackTitle lets updateSeekBarAndTrack take the new track's title from the
            // service.
            this.trackTitle = null;
            // When not bound yet, the same intent is used to bind, and the connection callback
            // refreshes the UI.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.updateSeekBarAndTrack();
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is absent, so it can be saved and shown later.
        this.statusText = text;
        if (this.trackTitle == null) {
            this.trackTitle = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitle != null) {
            this.trackTitle.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (this.timeCurrent == null) {
            this.timeCurrent = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeCurrent != null) {
            this.timeCurrent.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (this.timeTotal == null) {
            this.timeTotal = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.timeTotal != null) {
            this.timeTotal.setText(text);
        }
    }

    /**
     * Null is never new; any other url is new unless it equals lastBadHtml. Example: with
     * lastBadHtml null, every non-null url is new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Tints the controls. -1 takes the text color of the toolbar theme, any other value becomes
     * the active color; the inactive color is derived from it when the theme exists and equals it
     * otherwise. Transport icons and time labels get the active color, the mode indicators the
     * inactive one.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // If the toolbar theme attribute resolves to 0, activeColor keeps its previous value.
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;
        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarThemeRes), this.activeColor);
        }

        ImageView image = (ImageView) this.findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) this.findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) this.findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }

        text = (TextView) this.findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }

        image = (ImageView) this.findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) this.findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators are retinted for their modes the next time setShuffleIcon and
        // setRepeatIcon run.
        image = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) this.findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
        // -1 leaves the controls' background as is; titleColor goes to applyTheme, where -1 again
        // means the theme's own color.
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyTheme(titleColor);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev540217.app656642.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev540217.app656642.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist with the stored modes and sync it to the service, NOT_LOADED falls back to an
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev540217.app656642.Audio224502.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: false without a service or when the
                // service holds a list not matching the old one, true when it holds none or a
                // matching one. Only then is the service handed the new list a second time.
                boolean playlistLoaded = true;
                if (Audio224502.this.audioService == null
                        || Audio224502.this.audioService.getPlaylist() != null
                        && !Audio224502.this.audioService.getPlaylist().matches(Audio224502.this.playlist)) {
                    playlistLoaded = false;
                }

                // The modes are read before the swap, so a list loaded from file still follows the
                // stored settings.
                Playlist.RepeatMode repeatMode = Audio224502.this.getRepeatMode();
                Playlist.ShuffleMode playlistMode = Audio224502.this.getShuffleMode();
                Playlist pl = Audio224502_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    Audio224502.this.playlist = pl;
                    Audio224502.this.playlist.repeatMode = repeatMode;
                    Audio224502.this.playlist.shuffleMode = playlistMode;
                    Audio224502.this.syncServicePlaylist(Audio224502.this.playlist);
                    Audio224502.this.refreshList();
                    Audio224502.this.updateModeIcons();
                    // The adopted list is saved back through the manager, including the modes just
                    // applied.
                    Audio224502.this.savePlaylist();
                    if (playlistLoaded) {
                        Audio224502.this.audioService.setPlaylist(Audio224502.this.playlist);
                        Audio224502.this.audioService.retryCount = 0;
                    }

                    // The UI is refreshed from the service once the new list is in place, blinking
                    // if the service is paused on it.
                    Audio224502.this.updateSeekBarAndTrack();
                    if (Audio224502.this.audioService != null && Audio224502.this.isPlayingThisPlaylist()
                            && Audio224502.this.audioService.getState() == AudioService.State.Paused) {
                        Audio224502.this.startBlinking();
                    }
                }
                return;
            }

            if ("net.mivorio.dev540217.app656642.Audio224502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the resource playlist is expanded instead.
                Audio224502.this.expandPlaylist();
                return;
            }

            if ("net.mivorio.dev540217.app656642.Audio224502.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as LOADED without the save step; the spinner stops even when the
                // manager has no playlist.
                boolean playlistLoaded = true;
                if (Audio224502.this.audioService == null
                        || Audio224502.this.audioService.getPlaylist() != null
                        && !Audio224502.this.audioService.getPlaylist().matches(Audio224502.this.playlist)) {
                    playlistLoaded = false;
                }

                Playlist.RepeatMode repeatMode = Audio224502.this.getRepeatMode();
                Playlist.ShuffleMode playlistMode = Audio224502.this.getShuffleMode();
                Playlist pl = Audio224502_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    Audio224502.this.playlist = pl;
                    Audio224502.this.playlist.repeatMode = repeatMode;
                    Audio224502.this.playlist.shuffleMode = playlistMode;
                    Audio224502.this.syncServicePlaylist(Audio224502.this.playlist);
                    Audio224502.this.refreshList();
                    Audio224502.this.updateModeIcons();
                    if (playlistLoaded) {
                        Audio224502.this.audioService.setPlaylist(Audio224502.this.playlist);
                        Audio224502.this.audioService.retryCount = 0;
                    }
                }

                Audio224502.this.stopRefreshAnimation();
                return;
            }

            // Only ERROR reaches this body, and its status extra must name a PlaylistStatus or
            // valueOf throws. Only ERROR_EXPANDING has an effect, stopping the spinner.
            if (!"net.mivorio.dev540217.app656642.Audio224502.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev540217.app656642.Audio224502.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio224502.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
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
     * Mirrors player broadcasts into the UI; every broadcast is ignored while the service plays
     * some other list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio224502.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev540217.app656642.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.STATE");
                intent.getIntExtra("net.mivorio.dev540217.app656642.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a State name; valueOf throws for any other string or a
                // missing extra.
                switch (AudioService.State.valueOf(stateStr)) {
                    // Preparing: the new title shows and the pause button appears at once, before
                    // playback starts, and the position resets.
                    case Preparing:
                        if (Audio224502.this.audioService != null) {
                            Audio224502.this.setTrackTitle(Audio224502.this.audioService.getNowPlayingText());
                        }

                        Audio224502.this.updatePlayControls(true);
                        Audio224502.this.stopBlinking();
                        if (Audio224502.this.seekBar != null) {
                            Audio224502.this.seekBar.setProgress(0);
                        }

                        Audio224502.this.setCurrentTime("0:00");
                        break;
                    // Stopped: progress, buttons and blinking reset, and the title is blanked
                    // unless it already reads no_track.
                    case Stopped:
                        Audio224502.this.resetProgress();
                        Audio224502.this.updatePlayControls(false);
                        Audio224502.this.stopBlinking();
                        if (Audio224502.this.statusText != null
                                && !Audio224502.this.statusText.equals(Audio224502.this.getString(R.string.no_track))) {
                            Audio224502.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio224502.this.updateSeekBarAndTrack();
                        Audio224502.this.updatePlayControls(true);
                        Audio224502.this.stopBlinking();
                        break;
                    // Paused: the play button returns and the time starts blinking.
                    case Paused:
                        Audio224502.this.updatePlayControls(false);
                        Audio224502.this.startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = Audio224502.this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Position updates move the bar and label, using 0 when the extra is missing.
            if ("net.mivorio.dev540217.app656642.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio224502.this.seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev540217.app656642.extra.SEEK_POSITION", 0);
                    Audio224502.this.seekBar.setProgress(position);
                    Audio224502.this.setCurrentTime(TimeFormat.format(position));
                }
                return;
            }

            if ("net.mivorio.dev540217.app656642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Non-empty text is blanked while the
                // service is stopped and the title is not no_track, so a stopped player shows no
                // leftover title.
                if (text != null && text.length() != 0) {
                    if (Audio224502.this.audioService != null
                            && Audio224502.this.audioService.getState() == AudioService.State.Stopped
                            && Audio224502.this.statusText != null
                            && !Audio224502.this.statusText.equals(Audio224502.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio224502.this.getString(R.string.no_track);
                }

                Audio224502.this.setTrackTitle(text);
                return;
            }

            if (!"net.mivorio.dev540217.app656642.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev540217.app656642.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.ERROR_MESSAGE");
                if (text != null) {
                    Audio224502.this.setTrackTitle(text);
                }
            }
        }
    }

    // brings the cache entries of the playlist in line with the player and the stored files
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * The activity whose playlist and services are read; it must be set before execute, and
         * the background thread reads its fields without locking.
         */
        Audio224502 activity;

        /**
         * For each track with a cache entry, the local flag and status are reconciled with the
         * cache setting and the file on disk. With a service, entries of tracks not playing lose
         * PLAYING or STREAMING, queued entries are downloaded when downloads are allowed, and the
         * playing track gets PLAYING, STREAMING or PAUSED. Returns whether anything was written.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            Playlist pl = this.activity.playlist;
            boolean changed = false;
            if (pl != null && this.activity.audioCacheService != null) {
                boolean allowCache = ConnectivityChecker.canUseCache();
                boolean allowQueue = ConnectivityChecker.canDownload();
                if (this.activity.audioService != null) {
                    // playingItem falls back to AudioItem.empty() when the service plays another
                    // list.
                    boolean playingList = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem playingItem = playingList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every step, so a cancel from onStop ends it
                    // early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean same = track.isSameAs(playingItem);
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem item = this.activity.audioCacheService.getItem(url);
                                // A flagged entry keeps its flag only while the cache is usable
                                // and its file is on disk. A downloaded, unflagged entry gets
                                // flagged under the same condition. Otherwise its status falls
                                // back to NONE.
                                if (item.local) {
                                    if (!(allowCache && this.activity.isFileCached(item.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (item.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (allowCache && this.activity.isFileCached(item.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemStatus.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheItemStatus status = item.status;
                                // If downloads can run, queued entries are downloaded again.
                                // Live streams and non-cacheable tracks are never downloaded.
                                if (allowQueue && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
                                        && (!playingList || !same)) {
                                    // Example: an entry left at PLAYING for a track the service no
                                    // longer plays becomes STOPPED.
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The track the service is on: playing sets STREAMING or PLAYING
                            // according to isStreaming, paused sets PAUSED, and any other state
                            // leaves the entry and the changed flag alone.
                            if (playingList && same) {
                                AudioCacheService service;
                                CacheItem.CacheItemStatus newStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        service = this.activity.audioCacheService;
                                        newStatus = CacheItem.CacheItemStatus.STREAMING;
                                    } else {
                                        service = this.activity.audioCacheService;
                                        newStatus = CacheItem.CacheItemStatus.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = this.activity.audioCacheService;
                                    newStatus = CacheItem.CacheItemStatus.PAUSED;
                                }

                                service.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service, only the cache and file-presence reconciliation of
                    // flagged and downloaded entries is done.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem item = this.activity.audioCacheService.getItem(url);
                                if (item.local) {
                                    if (allowCache && this.activity.isFileCached(item.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (item.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }

                                    if (allowCache && this.activity.isFileCached(item.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemStatus.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            // Boxed for onPostExecute; it stays false when there is no playlist, no cache service,
            // or nothing was written.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; rows are redrawn only when the pass changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recycler != null) {
                RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
