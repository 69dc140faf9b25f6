/*
 * Runs a music-player screen. It lists tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for offline copies, and keeps the on-screen controls in step
 * with local broadcasts from those services. The playlist is either built at once from resource
 * arrays or, when expandable, loaded or expanded by Audio192111_PlaylistManager, whose LOADED and
 * EXPANDED broadcasts replace the playlist field, pass it to the service and redraw the list. The
 * lifecycle order matters: onCreate builds the views and starts loading, onStart binds both
 * services and registers three receivers, and onStop saves an unsaved expandable playlist, then
 * unbinds and unregisters. Context-menu and options-menu choices become service intents,
 * permission requests for setting system sounds, or track-info dialogs that background tasks fill
 * in, while shuffle and repeat modes are stored in shared preferences and read back whenever the
 * UI needs them.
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
 * The activity is its own click listener for the control buttons and also the adapter's
 * track-click and context-menu listener, so taps on rows come back to onTrackClick and long
 * presses come back to onCreateTrackContextMenu.
 */
public class Audio192111 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
    /**
     * Dialog ids for showDialog and onCreateDialog. GET_TRACK_INFO is the progress spinner shown
     * while a task fetches data, and SHOW_TRACK_INFO is the dialog that shows the result.
     */
    private static final int SHOW_TRACK_INFO = 2;
    private static final int GET_TRACK_INFO = 3;
    /**
     * Permission request codes that also serve as the pending sound type.
     * requestRingtonePermission maps them to RingtoneManager types, and onRequestPermissionsResult
     * switches on the same values.
     */
    private static final int WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Context-menu group ids. The item id of each entry carries the track position, which
     * onContextItemSelected reads back as the index.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_NOW = 11;
    private static final int MENU_GROUP_CACHE_THIS = 12;
    private static final int MENU_GROUP_CACHE_NOW = 13;
    private static final int MENU_GROUP_PLAY_OFFLINE = 14;
    private static final int MENU_GROUP_PLAY_CACHED = 15;
    private static final int MENU_GROUP_CONTINUE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_START_OVER = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;
    private static boolean firstRun = true;
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view. It is saved in
     * onSaveInstanceState and reapplied by onPrepareDialog after a post.
     */
    int scrollY;
    /**
     * Text shown in the track-info dialog. showTrackInfo fills these fields, the saved instance
     * state carries them across recreation, and onPrepareDialog hides the section of any field
     * that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null while GET_TRACK_INFO is in progress and is
     * saved as a Parcelable so that a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Background task fetching info for pendingItem. It is kept so that the progress dialog's
     * cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URL compared against by isNewUrl; a live stream whose URI equals it is shown without
     * querying the stream. It is volatile so that reads see the latest write from any thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager must expand. It decides
     * whether onCreate loads through the manager or builds the playlist directly, and whether
     * onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList and the service connection start track 0 if the service is stopped, or
     * paused on another playlist. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set when the framework asks for a retained non-configuration instance and cleared in
     * onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Records that showRefreshAction ran before the refresh menu item existed, so
     * onCreateOptionsMenu expands the item once it finds it. Saved across recreation as
     * StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes it when this
     * is false.
     */
    private boolean refreshVisible;
    /**
     * True while the track-info dialog is meant to be visible. onPrepareDialog fills the view only
     * when it is set, and dismissing the dialog clears it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. When the service holds an equal playlist, the service's object
     * replaces this one so that the list and the service share a single instance.
     */
    private Playlist playlist;
    private CacheObserver cacheObserver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds -1 until onCreate looks up the app name resource. It is used for the fallback share
     * text.
     */
    int appNameResId = -1;
    /**
     * Sound type code and track index waiting on a permission or settings result, with -1 meaning
     * none. Every path that finishes or abandons the request resets both fields.
     */
    private int pendingPermission = -1;
    private int pendingTrack = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single reused Toast, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for active controls. applyToolbarColors replaces it and derives inactiveColor from it;
     * until then both keep this initial value.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is set when bindService is called, and serviceBound is set when
     * onServiceConnected arrives. onStart skips binding while either flag is set, and onStop
     * unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the ringtone, notification, alarm and share options. All are false
     * here, and both the context-menu builder and its handler check them before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareAsActionEnabled = false;
    /**
     * Next visibility for the blinking time label; the blinker flips it on each run.
     */
    private boolean blinkVisible = false;
    /**
     * Handler on the thread that constructs the activity, which is the main thread. showTrackInfo
     * and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded when onCreate runs.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 for none. It is used
     * once by refreshList or by the service connection, whichever has both the playlist and the
     * service first, and then reset.
     */
    private int autoPlayTrack = -1;

    /* Build the share text for a track */
    private String buildNowPlayingText(AudioItem item) {
        // The text starts empty, so a null item, or an item with neither title nor URI, produces
        // the listening_to string around an empty text.
        String text = "";

        if (item != null) {
            String title = item.title;

            // A non-empty title leads, with details in brackets; without a title only the URI is
            // used.
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                /* Only add album, artist, etc. info if title is non-empty */
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Worked example: title "Song", album "A", no artist, year "1999" becomes "Song
                // (A, 1999)". With only an artist "B" it becomes "Song (B)", and with no details
                // the title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    // Parts are added in the order album, artist, year, joined by ", ". The first
                    // part present has no comma before it, so the brackets never start with a
                    // separator.
                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // External links get a space and the URI appended after the title and details. The
                // length check always passes here because the title is non-empty.
                if (item.isExternalLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                text = title;
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to string resource, even when the text is
        // empty.
        return getString(R.string.listening_to, text);
    }

    /* Ask the user to grant the write settings permission */
    private void requestWriteSettingsPermission(int type, int track) {
        // The request is stored first so that onActivityResult can resume it, through the
        // storage-permission step, after the user returns from the settings screen.
        pendingPermission = type;
        this.pendingTrack = track;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user grants this package the right to
                        // modify system settings. The outcome returns to onActivityResult with
                        // WRITE_SETTINGS_REQUEST.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev540217.app656642"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    // Cancel, and any other button value, drops the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermission = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            // Dismissing the dialog without a button, by back or an outside tap, also drops the
            // pending request.
            @Override public void onCancel(DialogInterface dialog) {
                pendingPermission = -1;
                pendingTrack = -1;
            }
        });
    }

    /* Check if we have the external storage permission and set the ringtone */
    private void requestRingtonePermission(int type, int track) {
        // The request is stored before the check because a runtime permission result arrives later
        // in onRequestPermissionsResult, which reads pendingTrack.
        pendingPermission = type;
        this.pendingTrack = track;

        // Without WRITE_EXTERNAL_STORAGE the method asks for it and returns. The sound is then set
        // from onRequestPermissionsResult if the permission is granted.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, an explanation dialog comes first. Its OK
            // button issues the request with the stored type as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio192111.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermission);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermission = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        pendingPermission = -1;
                        pendingTrack = -1;
                    }
                });

                return;
            } else {
                // Direct request. The type code is the request code, so the result handler knows
                // which sound to set.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
                return;
            }
        }

        // The permission is already held, so the type code is mapped to a RingtoneManager type and
        // the sound is set now. For example, WRITE_EXTERNAL_STORAGE_ALARM (3) becomes TYPE_ALARM.
        switch (type) {
            case WRITE_EXTERNAL_STORAGE_ALARM:
                setRingtoneFromItem(track, RingtoneManager.TYPE_ALARM);
                break;
            case WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                setRingtoneFromItem(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case WRITE_EXTERNAL_STORAGE_RINGTONE:
                setRingtoneFromItem(track, RingtoneManager.TYPE_RINGTONE);
                break;
        }

        // The request finished synchronously, so the pending state is cleared.
        pendingPermission = -1;
        this.pendingTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist and passes ageMax as the
     * maximum age in milliseconds. onCreate passes 0 while restoring track info and one day,
     * 86,400,000 ms, otherwise. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long ageMax) {
        Intent intent = new Intent("net.mivorio.dev540217.app656642.Audio192111.PlaylistManager.action.LOAD", null, Audio192111.this, Audio192111_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.FILENAME", "Audio192111_playlist.json");
        intent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMax);
        startService(intent);
    }

    /* Show permission dialogs */
    private void showPermissionDialog(String msg, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both OK and Cancel and tells them apart by its which argument. The
        // cancel listener covers dismissal without a button.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /* Fill in track info from the stream metadata and show it */
    private void showTrackInfo(final AudioItem item, final PickResult result) {
        // The task references are cleared first because the fetch is over. After this, the
        // progress dialog's cancel listener does nothing and onSaveInstanceState stores no pending
        // item.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            // Posted so that removing the progress dialog and showing the result run as a separate
            // message on the handler's thread, after the current call has returned.
            handler.post(new Runnable() {
                @Override public void run() {
                    // Removes the managed progress dialog so that it is built fresh the next time
                    // it is shown.
                    removeDialog(GET_TRACK_INFO);
                    String shoutcastInfo;

                    // A non-empty stream result adds the stream title and listener statistics.
                    // Otherwise only the item's own title is shown and the stream section stays
                    // empty.
                    if (result != null && result != PickResult.empty()) {
                        // With a stream title, the dialog title becomes the item title, a blank
                        // line, then the stream title, for example "Radio" followed by two line
                        // separators and then the current stream title.
                        String divider = System.getProperty("line.separator");
                        String title;

                        if (result.getStreamTitle().length() > 0) {
                            title = item.title + divider + divider + result.getStreamTitle();
                        } else {
                            title = item.title;
                        }

                        trackInfoTitle = title;
                        // A status of 0 shows as offline and any other value as online. Lines for
                        // current and unique listeners, peak, maximum and bitrate follow,
                        // separated by line breaks.
                        shoutcastInfo = getString(result.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + divider +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + divider +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + divider +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + divider +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are emptied, so onPrepareDialog hides those three
                    // sections for every fetched result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scrolling restarts at the top for each new result.
                    scrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog reads the fields just set when it fills the dialog's view.
                    showDialog(SHOW_TRACK_INFO);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Returns true for a non-null URL that differs from lastBadHtml. onPrepareDialog uses this to
     * decide whether a live stream is queried.
     */
    private boolean isNewUrl(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /* Update controls when the playlist or player changes */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE changes only the tint. SEQUENTIAL and any other mode also reset the drawable and
        // use the inactive tint. A missing view is ignored.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /* Set shuffle mode and update playlist and service with it */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        /* Update playlist in UI */
        if (playlist != null) {
            // The UI playlist is reshuffled immediately whenever SHUFFLE is chosen, including when
            // it was already shuffled.
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        /* Update playlist in service */
        AudioService s = audioService;
        // The service may hold a different playlist object, so it gets the mode too. It is
        // shuffled only when hasSameOrder reports an order different from the UI playlist, or when
        // there is no UI playlist.
        Playlist p = s != null ? s.getPlaylist() : null;

        if (p != null) {
            p.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean orderDiffers = playlist != null ? !p.hasSameOrder(playlist) : true;

                if (orderDiffers) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        /* Save to preferences */
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Saved under PLAYLIST_MODE, which getShuffleMode reads first. commit writes
                // synchronously, so the next read sees the new value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Options-menu callers pass null, so only the toolbar toggle shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon with the active tint. OFF and any other value use the
     * plain icon with the inactive tint, and ALL_TRACKS uses the plain icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to the UI playlist, redraws the indicator, stores the
     * mode under REPEAT_MODE and shows the optional message. Each step is skipped if its target is
     * missing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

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

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing and the service holds this playlist; otherwise play is
        // shown. Playback started from another screen therefore leaves this one showing play.
        boolean pause = playing && isPlayingThisPlaylist();

        // The button is looked up once and then cached in its field.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (pause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (pause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty text is ignored, so callers can pass optional messages unchecked.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /* Apply current theme, including playback color */
    private void applyToolbarColors(int colorSpec) {
        // A colorSpec of -1 means no explicit color, so the toolbar theme's text color becomes the
        // active color. If the theme does not resolve, activeColor keeps its previous value.
        int tint = colorSpec;

        if (tint == -1) {
            int index = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (index != 0) {
                tint = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, index));
                activeColor = tint;
            }
        } else {
            activeColor = tint;
        }

        // The inactive tint starts equal to the active one and is replaced by the theme's inactive
        // variant of the active color when the toolbar theme resolves.
        inactiveColor = activeColor;
        int index = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (index != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, index), activeColor);
        }

        // Play, pause, previous, next, the title and both time labels take the active color. The
        // shuffle and repeat indicators take the inactive one until their update methods tint them
        // again.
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

        TextView timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null) {
            timeView.setTextColor(activeColor);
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

        timeView = (TextView) findViewById(R.id.time_total);

        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
    }

    /* Start the service that sets the track as ringtone, notification or alarm sound */
    private void setRingtoneFromItem(int index, int type) {
        /* The external storage cannot be accessed */
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The checks run in this order: mounted storage, playlist present, valid index, not a
            // live stream, telephony for ringtones. Each failure shows a long toast naming the
            // sound type where relevant, then returns.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        Playlist p = playlist;

        if (p == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = p.isValidIndex(index) ? p.getItem(index) : null;

        if (item != null) {
            // Live streams are refused for every sound type.
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }

            // Only the ringtone type requires a phone radio. Notification and alarm sounds are
            // allowed on devices without one.
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // SetRingtoneService receives the item, the playlist folder and the RingtoneManager
            // type. Its RINGTONE_SET or ERROR broadcast is delivered to SetRingtoneReceiver.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("net.mivorio.dev540217.app656642.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("net.mivorio.dev540217.app656642.SetRingtoneService.AUDIO_FOLDER", p.folder);
            intent.putExtra("net.mivorio.dev540217.app656642.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void playTrack(int index) {
        // The UI playlist's current index moves even if playback cannot start below, so the list
        // selection follows the tap.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is fetched through the adapter; a position it cannot resolve returns before the
        // service is touched.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        // The service receives this playlist before the play intent, so the index refers to it.
        // The retry count and auto-resume are reset for a track the user started.
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoResume(false);

        // The play action and target class come from the service instance itself, and the index
        // travels as the TRACK_INDEX extra.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("net.mivorio.dev540217.app656642.extra.TRACK_INDEX", index);
        startService(intent);

        // Cleared so that updateControls treats the title view as unset and fills in the service's
        // now-playing text.
        titleView = null;

        // If the service is not bound yet, the same intent binds it and onServiceConnected updates
        // the controls. Otherwise they are updated now.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateControls();
        }
    }

    /**
     * Returns the string "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the display name used in toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    private void setTrackTitle(String title) {
        // statusText mirrors the displayed title so that it can be saved, restored and compared
        // with the no_track string by the broadcast handlers.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /* Have the playlist manager expand the playlist */
    private void launchPlaylistExpand() {
        // Builds a playlist from the fixed path and the stored modes, with this class name as its
        // id, and hands it to the manager through setCurrentPlaylist. The manager is then asked to
        // expand it from the resource arrays and save the result as JSON, and it reports back with
        // PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("net.mivorio.dev540217.app656642.Audio192111.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio192111_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio192111/playlist_656642_540217_192111";
        expander.playbackMode = Playlist.PlaybackMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist playlist = expander.build();
        Audio192111_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.FILES_RES_ID", R.array.Audio192111_track_files);
        intent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio192111_track_titles);
        intent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio192111_track_descriptions);
        intent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio192111_track_types);
        intent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.FILENAME", "Audio192111_playlist.json");
        intent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the refresh progress action; PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
        // it again.
        showRefreshAction();
    }

    private void refreshList() {

        /* The recycler view is not inflated yet, so ignore update */
        if (recyclerView == null) {
            // Guards against calls that arrive before onCreate has found the list view.
            return;
        }

        // The adapter is created once with the row layout. Later calls only hand it the new
        // playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio192111));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position that savePlaybackState stored in the activity's own
        // preferences, defaulting to the top row.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Starting playback needs both the playlist and the service. If either is missing,
        // autoPlayTrack stays set for onServiceConnected to use.
        if (playlist == null || audioService == null) {
            return;
        }

        // A requested track starts only if the service is stopped, or is paused on a different
        // playlist; a service paused on this playlist is left alone. For example, AutoPlayTrack 3
        // with a stopped service plays track 3, and the request is cleared either way.
        if (autoPlayTrack >= 0) {
            boolean sync = playlist.isSameAs(audioService.getPlaylist());

            /* Playlist sync */
            if (audioService.isStopped() || (audioService.isPaused() && !sync)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else if (!refreshPending) {
            return;
        } else {
            // A pending refresh starts from track 0 under the same stopped or paused-elsewhere
            // rule, and is then cleared.
            boolean sync = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !sync)) {
                playTrack(0);
            }
        }

        refreshPending = false;
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. The list position and player
     * state go to getPreferences, which is a separate store.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev540217.app656642.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored name is used when preferences exist, defaulting to OFF; valueOf throws on an
        // unknown name. The fallback to the playlist, the service or OFF applies only when no
        // preferences object is returned.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode: the stored PLAYLIST_MODE name defaults to SEQUENTIAL, and
        // the playlist, the service or SEQUENTIAL are used only without preferences.
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when no row is fully visible, so that
            // refreshList can scroll back to it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Player state name and current index are stored as well, but only when a
                    // playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is known and isSameAs reports that its playlist is this screen's
     * playlist. The controls and the broadcast receiver act only in that case.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Receives the service instance through the ServiceBinder's reference. Deferred auto-play and
     * pending refresh requests run here once the service is available.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();

            // A service paused on this playlist starts the time label blinking.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            /* Playlist sync */
            if (playlist != null && audioService != null) {
                // If the service already holds a non-empty playlist equal to ours, its object
                // replaces ours in the field and the adapter, so both share one instance. If it
                // holds none or an empty one, ours is handed to it.
                Playlist p = audioService.getPlaylist();

                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // Deferred auto-play takes precedence over a pending refresh, and both flags are
                // cleared after use.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators follow the stored modes rather than the service's.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            // Switches the cache service to the file audio_cache.dat before passing this screen's
            // own file name to mergeAndDelete.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCacheFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio192111_cache.dat");
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            // The cache observer is dropped together with the binding.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /* Hand a new playlist to the service, keeping the service's current track and state */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist p = audioService.getPlaylist();

            if (p != null) {
                Playlist.prepare();

                // When the service's playlist no longer matches the current UI playlist, the new
                // one replaces it only if isSameAs calls them the same list; otherwise the method
                // returns and the service keeps its own.
                if (!p.matches(playlist)) {
                    if (!p.isSameAs(newPlaylist)) {
                        return;
                    }

                    /* Keep the service's current track selected in the new playlist */
                    int index = p.getCurrentIndex();

                    // The service's current index is kept only if it points at the item the
                    // service is really on. Otherwise that item is looked up in the new playlist
                    // by identity, then by URI. For example, a stale index 2 while the playing
                    // item sits at 5 in the new list gives 5.
                    if (index == -1 || !AudioItem.areSame(p.getItem(index), audioService.getCurrentItem())) {
                        AudioItem newItem = audioService.getCurrentItem();

                        if (newItem != null) {
                            index = newPlaylist.indexOf(newItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(newItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                /* Take over the service's player state */
                newPlaylist.playerState = audioService.getState();
            }

            // Every path that reaches here gives the service the new playlist with the retry count
            // reset; the player state was copied over whenever the service had a playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Before Android 6.0 (API 23) this permission is granted at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * PHONE_TYPE_NONE means no phone radio. A missing TelephonyManager counts as having telephony,
     * so ringtone options stay available.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephony != null) {
            return telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            return true;
        }
    }

    /**
     * Expands the refresh item's action view if the menu already exists. Otherwise
     * refreshAnimating is left true so that onCreateOptionsMenu can expand it later.
     */
    private void showRefreshAction() {
        boolean async = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            async = false;
        }

        refreshAnimating = async;
    }

    /**
     * Collapses the refresh action view and clears the deferred flag so a later menu build does
     * not expand it again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshAnimating = false;
    }

    private void updateControls() {
        /* Restore playback info */
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // The seek bar is looked up on every call because onStop clears the field; without it
        // nothing in this method runs.
        if (seekBar != null) {
            // Live data is shown only when the service holds this playlist. Otherwise the panel is
            // reset to zero times, the play button and the no_track title.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The seek bar's range is the track duration, so its progress uses the same
                    // units as getCurrentPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when none is shown yet, or when it
                    // is the no_track text, so a title set by a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int index = audioService.getCurrentPosition();

                    // A position of -1 means none is known and is shown as 0:00.
                    if (index != -1) {
                        seekBar.setProgress(index);
                        setCurrentTime(TimeFormat.format(index));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    index = audioService.getDuration();

                    if (index != -1) {
                        setTotalTime(TimeFormat.format(index));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks only while this playlist is playing, but the time label
                // follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            AudioService s = audioService;

                            if (s != null) {
                                if (isPlayingThisPlaylist()) {
                                    s.seekTo(progress);
                                }

                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                // Rows are redrawn so that per-track status indicators lose the playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist() {
        // The current playlist is published to the manager before the save request, because the
        // intent carries only the file name.
        Intent intent = new Intent("net.mivorio.dev540217.app656642.Audio192111.PlaylistManager.action.SAVE", null, this, Audio192111_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.FILENAME", "Audio192111_playlist.json");
        Audio192111_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /* Stop blinking and make the current track position visible again */
    private void resetBlink() {
        // Does nothing until the time view has been cached by setCurrentTime.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /* Blinker for a playback position */
    private Blinker blinker =
            new Blinker(new Runnable() {
                // Each run shows or hides the time label according to blinkVisible, then flips the
                // flag for the next run.
                @Override public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /* Updates the seek bar once a second while playing */
    private Runnable progressUpdater =
            new Runnable() {
                // Reschedules itself every second while the service reports playing. It stops once
                // playback stops, or once onStop has cleared seekBar.
                @Override public void run() {
                    AudioService s = audioService;

                    if (s != null) {
                        if (seekBar != null) {
                            int index = s.getCurrentPosition();

                            if (index != -1) {
                                seekBar.setProgress(index);
                                setCurrentTime(TimeFormat.format(index));
                            } else {
                                seekBar.setProgress(index);
                                setCurrentTime("0:00");
                            }

                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000);
                            }
                        }
                    }
                }
            };

    /* Play the track tapped in the list */
    @Override public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        String category = getEventName();
        String label = getActivityTitleForAnalytics();
    }

    @Override public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the track position, so onContextItemSelected knows the track.
        // Only entries for enabled features are added, and track info needs a non-null item.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(MENU_GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(MENU_GROUP_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(MENU_GROUP_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio192111_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isParentReachable() {
        return themeHelper.hasTheme(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen. If the right was granted, the saved request resumes
        // through the storage-permission step; if not, it is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermission != -1 && pendingTrack != -1) {
                    requestRingtonePermission(pendingPermission, pendingTrack);
                }
            } else {
                pendingPermission = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands the service this playlist and starts it from the playlist's current index, or
        // from 0 without a playlist.
        if (id == R.id.play) {
            AudioService s = audioService;

            if (s != null) {
                s.setPlaylist(playlist);
                s.retryCount = 0;

                Intent intent = new Intent(s.getPlayAction(), null, this, s.getClass());
                intent.putExtra("net.mivorio.dev540217.app656642.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev540217.app656642.extra.PLAYER_TYPE", 0);
                startService(intent);

                String category = getEventName();
                String label = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            AudioService s = audioService;

            if (s != null) {
                Intent intent = new Intent(s.getPauseAction(), null, this, s.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            AudioService s = audioService;

            if (s != null) {
                Intent intent = new Intent(s.getStopAction(), null, this, s.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service when it plays this playlist. Otherwise only the
            // UI playlist's selection moves and the list is redrawn, and without a playlist an
            // error toast is shown.
            if (isPlayingThisPlaylist()) {
                AudioService s = audioService;
                Intent intent = new Intent(s.getPreviousAction(), null, this, s.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                AudioService s = audioService;
                Intent intent = new Intent(s.getNextAction(), null, this, s.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toolbar toggle switches between SEQUENTIAL and SHUFFLE according to the stored
            // mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
            // each step.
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

    @Override public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position. An id of -1 means the item was not added with a
        // position, so the superclass handles it.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(index);

                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        pendingItem = infoItem;
                        // The progress dialog's onPrepareDialog starts the fetch for pendingItem.
                        showDialog(GET_TRACK_INFO);
                    }
                }

                break;
            }
            case MENU_GROUP_SET_RINGTONE:
                /* Ringtone is disabled */
                if (!ringtoneEnabled) {
                    // A disabled feature breaks out of the switch and the item is still reported
                    // as handled.
                    break;
                }

                // Without the right to write settings, the user is sent to grant it first. With
                // it, the storage-permission step runs next.
                if (canWriteSettings()) {
                    requestRingtonePermission(WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                } else {
                    requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                }

                return true;
            case MENU_GROUP_SET_NOTIFICATION:
                /* Notification sound is disabled */
                if (!notificationEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    requestRingtonePermission(WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                } else {
                    requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                }

                return true;
            case MENU_GROUP_SET_ALARM:
                /* Alarm sound is disabled */
                if (!alarmEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    requestRingtonePermission(WRITE_EXTERNAL_STORAGE_ALARM, index);
                } else {
                    requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_ALARM, index);
                }

                return true;
            case MENU_GROUP_SHARE: {
                /* Sharing is disabled */
                if (!shareEnabled) {
                    break;
                }

                // Shares plain text built from the chosen track through ACTION_SEND, falling back
                // to the app name. Missing playlists and items get an error toast instead.
                Intent intent = null;
                Playlist p = playlist;

                if (p != null) {
                    AudioItem audioItem = p.getItem(index);

                    if (audioItem != null) {
                        String text = buildNowPlayingText(audioItem);

                        /* Use app name if Now Playing is empty */
                        if (text.length() == 0) {
                            String appName = AppInfo.getName(this, appNameResId);
                            text = getString(R.string.listening_to, appName);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                    return true;
                }

                break;
            }
            case MENU_GROUP_PLAY_NOW: {
                Playlist p = playlist;

                if (p == null) {
                    break;
                }

                AudioItem audioItem = p.getItem(index);

                // Only cacheable, non-live items are downloaded. The download is given a
                // PendingIntent that starts the track, with its playlist id, title and load
                // intent, once it is done.
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    // Fresh request codes keep each PendingIntent distinct from earlier ones for
                    // other tracks, because intents that differ only in extras would otherwise
                    // match and be reused.
                    int requestCode = RequestCodes.next();
                    String title = audioItem.title;
                    Intent playIntent = new Intent("net.mivorio.dev540217.app656642.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("net.mivorio.dev540217.app656642.extra.TRACK_INDEX", index);
                    playIntent.putExtra("net.mivorio.dev540217.app656642.extra.PLAYER_TYPE", 0);

                    if (p != null) {
                        playIntent.putExtra("net.mivorio.dev540217.app656642.extra.PLAYLIST_ID", p.id);
                    }

                    playIntent.putExtra("net.mivorio.dev540217.app656642.extra.PLAYLIST_MANAGER_PREFIX", Audio192111_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("net.mivorio.dev540217.app656642.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio192111_PlaylistManager.createLoadIntent(this, "Audio192111_playlist.json");
                    // The play intent also carries a PendingIntent that loads this screen's saved
                    // playlist file through the manager.
                    playIntent.putExtra("net.mivorio.dev540217.app656642.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                    if (pendingIntent != null) {
                        // With the cache service bound, the download starts directly. Otherwise
                        // the same request goes out as a DOWNLOAD intent with AUTOPLAY set.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev540217.app656642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev540217.app656642.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev540217.app656642.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev540217.app656642.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }

                        String category = getEventName();
                        String label = getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }
            case MENU_GROUP_CACHE_THIS: {
                Playlist p = playlist;

                if (p != null) {
                    AudioItem downloadItem = p.getItem(index);

                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                        // Same download as above without autoplay, again with an intent fallback
                        // when the cache service is not bound.
                        if (cacheService != null) {
                            cacheService.download(downloadItem.uri);
                        } else {
                            Intent downloadIntent =
                                    new Intent("net.mivorio.dev540217.app656642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev540217.app656642.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev540217.app656642.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }

                break;
            }
            case MENU_GROUP_CACHE_NOW: {
                // This path needs the bound cache service and has no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        cacheService.download(audioItem.uri);
                    }
                }

                break;
            }
            // Both offline and cached play start the track the same way as a tap.
            case MENU_GROUP_PLAY_OFFLINE:
            case MENU_GROUP_PLAY_CACHED: {
                playTrack(index);

                String category = getEventName();
                String label = getActivityTitleForAnalytics();

                break;
            }
            case MENU_GROUP_CONTINUE: {
                AudioService s = audioService;

                if (s == null) {
                    break;
                }

                if (playlist != null) {
                    boolean sync = playlist.isSameAs(s.getPlaylist());
                    // Acts only on the track the service is currently on within this playlist, and
                    // sends the service's pause action for it.
                    boolean found = sync && playlist.isCurrentIndex(index);

                    if (found) {
                        s.retryCount = 0;
                        s.setAutoResume(false);

                        Intent pauseIntent = new Intent(s.getPauseAction(), null, this, s.getClass());
                        startService(pauseIntent);
                    }
                }

                break;
            }
            case MENU_GROUP_STOP: {
                AudioService s = audioService;

                if (s == null) {
                    break;
                }

                if (playlist != null) {
                    boolean sync = playlist.isSameAs(s.getPlaylist());
                    boolean found = sync && playlist.isCurrentIndex(index);

                    if (found) {
                        s.retryCount = 0;
                        s.setAutoResume(false);

                        Intent stopIntent = new Intent(s.getStopAction(), null, this, s.getClass());
                        startService(stopIntent);
                    }
                }

                break;
            }
            case MENU_GROUP_START_OVER: {
                AudioService s = audioService;

                if (s == null) {
                    break;
                }

                if (playlist != null) {
                    boolean changed = false;
                    // On the service's current track the service seeks to 0. In either case the
                    // stored progress for the track's URI is reset to 0 when the cache service is
                    // bound, and the list is redrawn if anything changed.
                    boolean sync = playlist.isSameAs(s.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (sync) {
                        s.retryCount = 0;
                        s.setAutoResume(false);
                        s.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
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
            }
            case MENU_GROUP_CACHE_DELETE: {
                Playlist p = playlist;

                if (p != null) {
                    AudioItem deleteItem = p.getItem(index);

                    if (deleteItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(deleteItem.uri);
                        } else {
                            Intent deleteIntent =
                                    new Intent("net.mivorio.dev540217.app656642.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev540217.app656642.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }

                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the services are registered through this manager in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio192111_activity_title);

        // The controls stub is inflated with music_controls. setInflatedId(NO_ID) lets the
        // inflated layout keep its own id, and a failed inflation hides the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View stubContent = controlsStub.inflate();

            if (stubContent == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        /* Bind play button */
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        /* Bind pause button */
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        {
            ImageButton imageButton = (ImageButton) findViewById(R.id.prev);

            if (imageButton != null) {
                imageButton.setOnClickListener(this);
            }
        }

        {
            ImageButton imageButton = (ImageButton) findViewById(R.id.next);

            if (imageButton != null) {
                imageButton.setOnClickListener(this);
            }
        }

        {
            ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

            if (imageButton != null) {
                imageButton.setOnClickListener(this);
            }
        }

        {
            ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

            if (imageButton != null) {
                imageButton.setOnClickListener(this);
            }
        }

        // The list view is required here. setHasFixedSize tells RecyclerView that content changes
        // do not resize the view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(this);
        }

        boolean restoringTrackInfo = false;

        // Restores the track-info dialog state, the title and the refresh flags after recreation.
        // A saved pendingItem means a fetch was in progress and affects the load below.
        if (savedInstanceState != null) {
            /* Track info view, if shown */
            boolean value = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = value;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            /* Progress meter, if shown */
            value = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAnimating = value;

            /* Refresh indicator, if needed */
            value = savedInstanceState.getBoolean("NeedRefreshAction");
            refreshVisible = value;

            /* Playlist expandable */
            value = savedInstanceState.getBoolean("PlaylistIsExpandable");
            playlistExpandable = value;
        }

        /* Intent extras, if any */
        Intent intent = getIntent();

        // AutoPlayTrack selects a track to start once the playlist and the service are both ready.
        if (intent != null) {
            /* Play track specified by the intent, if any */
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            boolean startPlayback = intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // If the manager is idle, the playlist is loaded through it when expandable, or built at
        // once from the resource arrays otherwise. If the manager is busy, its broadcast will
        // deliver the playlist, and only the refresh state is set here.
        if (!Audio192111_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio192111_track_types, R.array.Audio192111_track_files);

            if (playlistExpandable) {
                refreshVisible = true;

                // While track info is being restored the load uses a maximum age of 0; otherwise
                // it uses one day, 24*60*60*1000 = 86,400,000 ms.
                if (showingTrackInfo || restoringTrackInfo) {
                    loadPlaylist(0);
                } else {
                    loadPlaylist(24 * 60 * 60 * 1000);
                }
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio192111/playlist_656642_540217_192111";

                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio192111_track_files,
                        R.array.Audio192111_track_titles, R.array.Audio192111_track_descriptions, R.array.Audio192111_track_types);
                loaded.playbackMode = Playlist.PlaybackMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // Expandability is recomputed only on a fresh start; after recreation the restored
            // flags stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio192111_track_types, R.array.Audio192111_track_files);
                refreshVisible = playlistExpandable;
            }

            if (Audio192111_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /* Load the ad */
        ConsentChecker.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        {
            /* Check for initial orientation */
            Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

            if (disp != null) {
                lastRotation = disp.getRotation();
            }
        }

        // -1 makes applyToolbarColors use the toolbar theme's colors until onToolbarSwatchReady
        // supplies one.
        applyToolbarColors(-1);
    }

    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case GET_TRACK_INFO: {
                // Indeterminate spinner shown while info is fetched. Cancelling it cancels the
                // task, discards the pending item and removes the dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            case SHOW_TRACK_INFO:
                LayoutInflater trackInfoInflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll view.
                trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                        // Both OK and back mark the dialog as no longer shown, so it is not
                        // restored after recreation.
                        showingTrackInfo = false;
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    private MenuItem refreshItem;

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item appears as a toolbar action only when enabled; otherwise it is removed.
        if (shareAsActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshVisible is set. A deferred expansion is
        // replayed now that the item exists.
        if (refreshVisible) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        /* Load the ad */
        ConsentChecker.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override protected void onDestroy() {

        /* Stop metadata task without updating the UI */
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // The service reference is dropped here; the binding itself was released in onStop.
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // This entry only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            // Refresh saves the scroll position first, then expands the playlist again from its
            // sources.
            case R.id.refresh: {
                savePlaybackState();
                launchPlaylistExpand();

                String category = getEventName();
                String label = getActivityTitleForAnalytics();

                return true;
            }
            case R.id.repeat_mode_off:
                // Repeat choices are handled only when a playlist exists; otherwise the superclass
                // gets the item.
                handled = playlist != null;

                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                handled = playlist != null;

                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                handled = playlist != null;

                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle choices apply the mode but report the item as unhandled, so the
                // superclass also receives it.
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                AudioService s = audioService;

                if (s != null) {
                    Intent intent = new Intent(s.getStopAction(), null, this, s.getClass());
                    startService(intent);
                }
                break;
            }
            // The share text prefers the service's now-playing text while it has a track, plus the
            // URI for external links. Otherwise it is built from the playlist's current item, and
            // if it is still empty the app name is used.
            case R.id.share: {
                String text = "";
                AudioService s = audioService;

                if (s != null && s.hasTrack()) {
                    String title = s.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = s.getCurrentItem();

                    if (currentItem != null && currentItem.isExternalLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                } else {
                    Playlist p = playlist;

                    if (p != null && p.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(p.getCurrentItem());
                    }
                }

                /* Use app name if Now Playing text is empty */
                if (text.length() == 0) {
                    String appName = AppInfo.getName(this, appNameResId);
                    text = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                break;
            }
            default:
                handled = false;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    @Override protected void onPause() {
        super.onPause();
        // Stores the list position and player state each time the screen leaves the foreground.
        savePlaybackState();
        configChanging = false;
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == SHOW_TRACK_INFO) {
            // Runs each time the dialog is shown and does nothing unless track info is meant to be
            // visible and the view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView;
            View headingView;
            View lineView;
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (textView != null) {
                // A null or empty title shows the track_has_no_title string.
                String titleSpec = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                textView.setText(titleSpec);
            }

            /* Artist */
            headingView = trackInfoView.findViewById(R.id.artist_heading);
            // Each section (artist, album, year, stream info, description) shows its heading,
            // divider and text when its value is non-empty, and hides all three otherwise.
            lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            /* Album */
            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            /* Year */
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            /* Shoutcast info */
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            /* Track description */
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    /* Restore the saved scroll position */
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    // The saved scroll offset is applied in a posted runnable, so it runs after
                    // the new text has been laid out and the view has room to scroll.
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, scrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == GET_TRACK_INFO) {
            // Starts the fetch that suits the pending item. Each path hands its result to
            // showTrackInfo, either directly or through the task listener.
            final AudioItem pending = pendingItem;

            // With no pending item, for example when it was not saved, the dialog is shown for an
            // empty item with an empty result.
            if (pending == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override public void run() {
                            showTrackInfo(AudioItem.empty(), PickResult.empty());
                        }
                    });
                }

                return;
            }

            // Live streams use ShoutcastInfoTask, unless isNewUrl rejects the URL. In that case
            // the dialog shows the item without stream data.
            if (pending.type.isLiveStream()) {
                if (isNewUrl(pending.uri)) {
                    pendingItem = pending;

                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override public void onResult(PickResult result) {
                            // A null result from the task is treated as an empty one.
                            PickResult localResult =
                                    result != null ? result : PickResult.empty();

                            showTrackInfo(pending, localResult);
                        }
                    };

                    ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                    infoTask = task;
                    task.execute(new String[] { pending.uri });
                } else {
                    showTrackInfo(pending, PickResult.empty());
                }

                return;
            }

            pendingItem = pending;

            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                @Override public void onResult(PickResult result) {
                    PickResult localResult =
                            result != null ? result : PickResult.empty();
                    showTrackInfo(pending, localResult);
                }
            };

            // Bundled assets are read through a file descriptor, with the playlist folder as a
            // prefix. For example, folder "music" and URI "a.mp3" open "music/a.mp3", while an
            // empty folder leaves the path as it is.
            if (pending.isAsset()) {
                AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                infoTask = task;

                try {
                    String assetPath = pending.uri;
                    String folder = playlist.folder;

                    /* Append folder prefix, if any */
                    if (folder != null && !"".equals(folder)) {
                        assetPath = folder + "/" + assetPath;
                    }

                    task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                } catch (IOException e) {
                    e.printStackTrace();
                    infoTask = null;
                    pendingItem = null;

                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override public void run() {
                                showTrackInfo(pending, PickResult.empty());
                            }
                        });
                    }
                }

                return;
            }

            // Any item that is neither a live stream nor an asset is passed to the remote task by
            // its URI.
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
            infoTask = task;
            task.execute(new String[] { pending.uri });
        }
    }

    @Override public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes before the
        // menu is shown.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu sub = shuffleItem.getSubMenu();

            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleItem = sub.findItem(id);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode index = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (index) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                repeatItem = subMenu.findItem(id);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the WRITE_EXTERNAL_STORAGE_* type codes. A grant sets the sound for
        // pendingTrack, and a denial does nothing further.
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_RINGTONE: {
                /* granted */
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                } else { /* denied */
                }
                break;
            }

            case WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                /* granted */
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                } else { /* denied */
                }
                break;
            }

            case WRITE_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrack, RingtoneManager.TYPE_ALARM);
                } else { /* denied */
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending state is cleared for every result, including codes the superclass handles.
        pendingPermission = -1;
        pendingTrack = -1;
    }

    @Override protected void onRestart() {
        super.onRestart();

        /* Reload playlist if necessary */
        if (playlistExpandable) {
            ConsentChecker.update();

            // On return, an expandable playlist is refreshed: an EXPANDED status triggers another
            // expansion, and a SAVED status loads the file if it is at most one day old.
            PlaylistStatus status = Audio192111_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                launchPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // The flag marks that the activity is being recreated for a configuration change; onPause
        // clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is written only when a fetch is in progress, so a restored null means no
        // fetch.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // These keys match the ones onCreate reads back.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll position is read only while the dialog is showing. Otherwise
        // TrackInfoScrollY is absent and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshVisible);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override protected void onStart() {
        super.onStart();

        // The player type is reread from preferences at each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds AudioService with a START intent unless a binding exists or is under way;
        // BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev540217.app656642.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev540217.app656642.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // bindService's return value records whether the cache binding was made, so a failed bind
        // is retried on the next start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("net.mivorio.dev540217.app656642.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null. onStop unregisters and nulls all
        // three, so every start registers fresh ones.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev540217.app656642.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev540217.app656642.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev540217.app656642.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev540217.app656642.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev540217.app656642.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev540217.app656642.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev540217.app656642.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }


        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev540217.app656642.Audio192111.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("net.mivorio.dev540217.app656642.Audio192111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev540217.app656642.Audio192111.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev540217.app656642.Audio192111.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev540217.app656642.Audio192111.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        /* Refresh controls */
        updateControls();
    }

    @Override protected void onStop() {
        super.onStop();

        // An expandable playlist that the manager has not saved is written out before the screen
        // stops.
        if (playlistExpandable && !Audio192111_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }

        /* Cancel synchronizing with cache service */
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even while binding is still pending, then resets both flags.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        /* Clear views */
        titleView = null;
        // Clearing seekBar stops the progress loop at its next tick and makes updateControls look
        // it up again.
        seekBar = null;

        // Collapses the refresh action and clears the deferred-expansion flag.
        hideRefreshAction();
    }

    @Override protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A background color of -1 leaves the controls' background as it is. The text color, which
        // may be -1, goes to applyToolbarColors.
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev540217.app656642.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev540217.app656642.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /* Brings the cache status of the playlist's tracks up to date */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads. It must be set before execute,
         * because doInBackground uses it without a null check.
         */
        Audio192111 activity;

        @Override protected final void onCancelled() {
        }

        @Override protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            // The reconciliation runs only when both a playlist and the cache service are
            // available.
            if (activity.playlist != null && activity.cacheService != null) {
                // Without cache permission every cached file counts as missing below; without
                // download permission queued entries are left waiting.
                boolean allowCache = ConnectivityChecker.canUseCache();
                boolean allowQueue = ConnectivityChecker.canDownload();

                if (activity.audioService != null) {
                    // With the player bound, the current item is the service's item only when the
                    // service plays this playlist; otherwise AudioItem.empty() is used.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    /* For each track in the playlist, update the cache status */
                    int count = activity.playlist.size();

                    // The loop stops early once the task is cancelled, for example from onStop.
                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); ++trackIndex) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);

                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);

                            // A local entry loses its local flag when the file name is empty, the
                            // file is missing, or caching is not allowed.
                            if (item.local) {
                                boolean cachedFileExists = allowCache && activity.cacheService != null &&
                                        item.fileName != null && item.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCachedPath(item.fileName)).exists();

                                /* The cached file is gone, so the track is no longer local */
                                if (!cachedFileExists) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    updated = true;
                                }
                            } else if (item.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                boolean cachedFileExists = allowCache && activity.cacheService != null &&
                                        item.fileName != null && item.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCachedPath(item.fileName)).exists();

                                /* Mark as local if the cached file exists, else reset the status */
                                if (cachedFileExists) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                }

                                updated = true;
                            }

                            CacheItem.CacheItemStatus cacheStatus = item.status;

                            // Queued entries are downloaded when downloads are allowed and the
                            // item is cacheable and not a live stream.
                            if (allowQueue && cacheStatus == CacheItem.CacheItemStatus.QUEUED) {
                                if (audioItem.isCacheable()) {
                                    if (!audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }
                            } else if (cacheStatus == CacheItem.CacheItemStatus.PLAYING ||
                                    cacheStatus == CacheItem.CacheItemStatus.STREAMING) {
                                // A PLAYING or STREAMING mark on any track other than the
                                // service's current one in this playlist becomes STOPPED.
                                if (!samePlaylist || !isCurrentItem) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        /* Update the currently selected item to show playing/paused status */
                        if (samePlaylist) {
                            // The current track is then marked STREAMING, PLAYING or PAUSED from
                            // the service's state. A stopped service leaves its mark unchanged.
                            if (isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PLAYING);
                                    }

                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the local flag and the DOWNLOADED status are
                    // reconciled, and rows needing no change skip setting updated.
                    int count = activity.playlist.size();

                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); ++trackIndex) {
                        AudioItem audioItem = activity.playlist.getItem(trackIndex);

                        if (audioItem == null) {
                            continue;
                        }

                        String uri = audioItem.uri;

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem item = activity.cacheService.getItem(uri);

                            if (item.local) {
                                boolean cachedFileExists = allowCache && activity.cacheService != null &&
                                        item.fileName != null && item.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCachedPath(item.fileName)).exists();

                                if (cachedFileExists) {
                                    continue;
                                }

                                /* The cached file is gone, so the track is no longer local */
                                activity.cacheService.setItemFlag(uri, false);
                            } else if (item.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                boolean cachedFileExists = allowCache && activity.cacheService != null &&
                                        item.fileName != null && item.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCachedPath(item.fileName)).exists();

                                /* Mark as local if the cached file exists, else reset the status */
                                if (cachedFileExists) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheItemStatus.NONE);
                                }
                            } else {
                                continue;
                            }

                            updated = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cs = activity.cacheService;
            }

            // The boxed result tells onPostExecute whether the list must be redrawn.
            return new Boolean(updated);
        }

        @Override protected final void onPostExecute(Object object) {
            Boolean result = (Boolean) object;

            if (isCancelled()) {
                return;
            }

            // The list is redrawn only when some entry changed and the task was not cancelled.
            if (result) {
                /* Update list cache status indicator, if needed */
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            /* Update status of control panel when supported commands are received */
            if ("net.mivorio.dev540217.app656642.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev540217.app656642.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.State constant, because valueOf throws
                // otherwise.
                AudioService.State playerState = AudioService.State.valueOf(state);

                switch (playerState) {
                    case Playing:
                        // Playing refreshes the whole panel, which also restarts the progress
                        // loop, then shows the pause button and stops blinking.
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the time label blinking.
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    case Stopped:
                        // Stopped resets the position and time to zero. A real title is cleared to
                        // empty, while the no_track text is left in place.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Preparing:
                        // Preparing shows the new title and the pause button at position 0.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }

                // The rows are redrawn after every state change so that the per-track indicators
                // follow it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            /* Update seek bar progress while tracking position */
            else if ("net.mivorio.dev540217.app656642.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev540217.app656642.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            }
            /* Update Now Playing text */
            else if ("net.mivorio.dev540217.app656642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A non-empty text is blanked while the service is
                // stopped and a real title is shown, matching the Stopped case above.
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    AudioService s = audioService;

                    if (s != null && s.getState() == AudioService.State.Stopped) {
                        String text = statusText;

                        if (text != null && !text.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("net.mivorio.dev540217.app656642.broadcast.TRACK_CHANGED".equals(action)) {
            }
            /* Show error message, if needed */
            else if ("net.mivorio.dev540217.app656642.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.ERROR_MESSAGE");

                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded playlist replaces the UI playlist with the stored modes applied, is synced
            // with the service, shown and saved again. A paused service on it starts the blinker.
            if ("net.mivorio.dev540217.app656642.Audio192111.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                AudioService s = audioService;
                boolean servicePlaylist = false;

                if (s != null) {
                    Playlist current = s.getPlaylist();
                    // Decided before the playlist field changes: true when the service has no
                    // playlist or one equal to the old UI playlist, in which case it is then given
                    // the new one outright.
                    servicePlaylist = current == null || current.isSameAs(playlist);
                }

                /* Use the stored repeat and shuffle modes */
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio192111_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    /* Sync */
                    if (servicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateControls();

                    /* Blink the position if paused */
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev540217.app656642.Audio192111.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, so the playlist is expanded from its sources
                // instead.
                launchPlaylistExpand();
            } else if ("net.mivorio.dev540217.app656642.Audio192111.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                AudioService s = audioService;
                boolean servicePlaylist = false;

                if (s != null) {
                    Playlist current = s.getPlaylist();
                    servicePlaylist = current == null || current.isSameAs(playlist);
                }

                /* Use the stored repeat and shuffle modes */
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio192111_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    /* Sync */
                    if (servicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The refresh action is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("net.mivorio.dev540217.app656642.Audio192111.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("net.mivorio.dev540217.app656642.Audio192111.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only an expanding error
                // needs UI work, which is hiding the refresh action.
                String value = intent.getStringExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.STATUS");

                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);

                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }

                        case ERROR_LOADING: {
                            break;
                        }
                    }
                }
            }
        }
    }
}
