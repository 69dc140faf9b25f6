/*
 * Shows a playlist of audio tracks in a RecyclerView with a transport bar, and drives playback
 * through a bound AudioService by starting it with action intents. Loading, expanding and saving
 * the playlist go through Audio224558_PlaylistManager. Its results come back as local broadcasts,
 * and the playlist itself is handed over through the static setLastPlaylist/getLastPlaylist pair.
 * Player changes arrive through AudioServiceReceiver and a one-second progress runnable. A
 * per-track context menu sets sounds after the needed permission round trips, shares, shows track
 * info and drives AudioCacheService. onStart binds services and registers receivers, and onStop
 * undoes both and saves the playlist.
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

public class Audio224558 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
    /**
     * Activity-result code for the system write-settings screen; onActivityResult resumes the
     * pending ringtone action only under this code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These three codes name the ringtone, notification and alarm actions. They are the storage
     * permission request codes, and both checkPermissionAndSetRingtone and
     * onRequestPermissionsResult map them to a RingtoneManager type. They also match context menu
     * groups 1 to 3.
     */
    private static final int PERMISSION_WRITE_SETTINGS_RINGTONE = 1;
    private static final int PERMISSION_WRITE_SETTINGS_NOTIFICATION = 2;
    private static final int PERMISSION_WRITE_SETTINGS_ALARM = 3;
    /**
     * Dialog ids for showDialog. Preparing DIALOG_GETTING_TRACK_INFO starts the info fetch, and
     * its callbacks then open DIALOG_TRACK_INFO with the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" theme applies to
     * this activity.
     */
    private static MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();
    private static boolean defaultEnabled = true;
    @SuppressWarnings("FieldCanBeLocal")
    private int toolbarColor;
    /**
     * -1 means not yet resolved. onCreate replaces it with the app name's string id.
     */
    int appNameResId = -1;
    /**
     * pendingRequestCode and pendingTrackIndex carry the chosen sound action and track across the
     * rationale dialog, the permission prompt and the settings screen. -1 means nothing is
     * pending, and each finishing path puts both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created on first use by showToast and then reused, so a new message replaces the text of the
     * one toast instead of queuing another.
     */
    private Toast toast = null;
    /**
     * Both colors start at the same value until applyToolbarColors resolves them from the theme or
     * the toolbar swatch. The indicators use activeColor for an enabled mode and inactiveColor for
     * an off mode.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state and compared with R.string.no_track to decide whether a real title is
     * showing.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * serviceBound becomes true in onServiceConnected, and serviceBinding marks a bind in flight.
     * onStart binds only when both are false, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag gates both adding the matching context menu entry in onCreateTrackContextMenu and
     * acting on that entry in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Read by onCreateOptionsMenu: true keeps the share item as an always-visible icon, false
     * removes it from the menu.
     */
    private boolean showShareAction = false;


    /**
     * Requests play of track 0 once a playlist and a service are both available; onCreate resets
     * it to false.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. Whichever of
     * refreshPlaylistView or onServiceConnected first sees both a playlist and a service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    // audio
    private AudioService audioService;

    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills its fields, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. It is saved across recreation, reapplied by
     * onPrepareDialog, and reset to 0 whenever freshly fetched info is shown.
     */
    int trackInfoScrollY;
    /**
     * The track* strings are the contents of the info dialog. They are filled by applyTrackInfo or
     * by the non-live fetch callback and saved in instance state, so the dialog can be rebuilt
     * after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched, non-null only while the progress dialog's fetch is
     * pending. It is saved as a Parcelable, so a recreated activity prepares the progress dialog
     * again with the same item.
     */
    AudioItem gettingTrackItem;
    /**
     * Running info task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * A live-stream URI equal to this value makes isNewUrl false, so the info dialog opens without
     * a network fetch. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded through the playlist manager. It selects
     * asynchronous loading in onCreate, the re-check in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    // UI
    private boolean retained;
    /**
     * Must exist in the audio_main layout. onCreate configures it without a null check, and
     * several methods call getAdapter on it directly.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, or null when the menu has not been built or lacks it.
     * updateRefreshSpinner and stopRefreshSpinner act on it only when it is set.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is restored
     * from instance state and set on first load of an expandable playlist.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog is open. It is cleared by OK or cancel, saved across recreation,
     * and makes onCreate load with zero max age.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's instance when
     * isSameAs matches, and playlist manager broadcasts may replace it with the last loaded or
     * expanded playlist.
     */
    private Playlist playlist;
    private AudioCacheApi audioCache;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    // cache support
    private AudioCacheService audioCacheService;

    /**
     * Holds bindService's return value from onStart, so a bind that failed is attempted again at
     * the next onStart.
     */
    private boolean cacheBound;

    /**
     * Builds the lowercased "audio" prefix plus "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Records the pending action first, because the dialog callbacks and
     * onRequestPermissionsResult read it back. Without storage permission it shows a rationale or
     * requests directly, with requestCode as the permission request code. With permission it maps
     * the code to a RingtoneManager type, calls setRingtone at once and clears the pending values.
     * An unrecognised code sets nothing but is still cleared.
     */
    private void checkPermissionAndSetRingtone(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals the requestCode recorded
                                        // above, so the result reaches onRequestPermissionsResult
                                        // under the ringtone, notification or alarm code.
                                        ActivityCompat.requestPermissions(Audio224558.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    // Negative and any other button drop the pending action; the
                                    // cancel listener below does the same when the dialog is
                                    // dismissed by back or an outside tap.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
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
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            int ringtoneType;
            switch (requestCode) {
                case PERMISSION_WRITE_SETTINGS_RINGTONE:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(trackIndex, ringtoneType);
                    break;
                case PERMISSION_WRITE_SETTINGS_NOTIFICATION:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(trackIndex, ringtoneType);
                    break;
                case PERMISSION_WRITE_SETTINGS_ALARM:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(trackIndex, ringtoneType);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The max age bounds how
     * old the saved file may be: 0 when restoring track info, one day otherwise. The outcome
     * returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("net.mivorio.dev540217.app656642.Audio224558.PlaylistManager.action.LOAD", null,
                this, Audio224558_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.FILENAME", "Audio224558_playlist.json");
        intent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * One click listener is registered on both buttons, so each caller's listener tells OK from
     * Cancel through the which argument.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Fills the info fields for a live stream. The metadata counts as real only when it is
     * non-null and not the PickResult.empty() instance, compared by identity. Then a non-empty
     * stream title follows the item title after a blank line, so item "Radio" with stream title
     * "Song" gives "Radio", an empty line, then "Song". The status line reads online for any
     * nonzero status.
     */
    private void applyTrackInfo(AudioItem item, PickResult metadata) {
        String shoutcastInfo = "";
        String newLine = System.getProperty("line.separator");
        if (metadata != null && metadata != PickResult.empty()) {
            trackTitle = metadata.getStreamTitle().length() > 0 ? item.title + newLine + newLine + metadata.getStreamTitle() : item.title;
            shoutcastInfo = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackTitle = item.title;
        }
        trackShoutcast = shoutcastInfo;
        // Artist, album and year are blanked so that values from a track shown earlier do not
        // appear in this dialog.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Can run on a task's callback thread, so the dialog work is posted to uiHandler. pendingTask
     * and gettingTrackItem are cleared first, so the cancel listener and onSaveInstanceState see
     * no fetch running.
     */
    private void showTrackInfo(final AudioItem item, final PickResult metadata) {
        pendingTask = null;
        gettingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never appear together.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only applies the active tint over whatever drawable is set. SEQUENTIAL and any other
     * mode restore the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity playlist and the service playlist. The service copy is
     * reshuffled only when hasSameOrder says it differs from the freshly shuffled activity
     * playlist, or when there is no activity playlist. The mode is then shown, stored under
     * PLAYLIST_MODE and, for a non-empty message, toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        // Actually set the shuffle indicator
        updateShuffleIndicator(shuffleMode);

        // Save the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum constant name because getShuffleMode reads it back with
                // valueOf, which throws on an unknown name.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in the active color, and ALL_TRACKS the plain repeat
     * icon in the active color. OFF and any other value show the plain icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first and then to the activity playlist, updates the
     * indicator, and stores the enum name under REPEAT_MODE for getRepeatMode. Options-menu
     * callers pass a null message, so no toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Actually set the repeat indicator
        updateRepeatIndicator(repeatMode);

        // Save the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows exactly one of the two buttons. Pause appears only when the caller asks for it and
     * this activity's playlist is the one the service is playing; otherwise play appears. Both
     * buttons are found lazily and cached.
     */
    private void updatePlayPauseButtons(boolean enablePause) {
        enablePause = enablePause && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enablePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enablePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URL or for the URL stored in lastBadHtml, true for any other URL.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Asks the cache service for the file's path and checks it on disk. Returns false when the
     * service is not bound or the name is null or empty.
     */
    private boolean hasCachedFile(String filename) {
        if (audioCacheService != null && filename != null && filename.length() > 0) {
            String path = audioCacheService.getCachedPath(filename);
            File file = new File(path);
            return file.exists();
        }
        return false;
    }

    /**
     * Used only when canWriteSettings is false, which can happen only from API 23. After the
     * rationale it opens the system screen for this package's write-settings toggle.
     * onActivityResult under REQUEST_WRITE_SETTINGS then continues with the storage permission
     * step.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev540217.app656642"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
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
                }
        );
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and then
     * re-texted, so rapid calls update one toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio224558.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's place in it. When
     * the service's playlist is not the same playlist as pl, the method returns without replacing
     * it. Otherwise the current index is carried over or rebuilt, and the player state is copied.
     * With no service playlist, pl is attached as it is.
     */
    private void attachPlaylistToService(Playlist pl) {
        if (audioService != null && pl != null) {
            Playlist ps = audioService.getPlaylist();
            if (ps != null) {
                Playlist.prepare();
                // A playlist that already matches needs no index recovery. Only a different
                // instance of the same playlist, as isSameAs decides, has its current index
                // rebuilt below.
                if (!ps.matches(playlist)) {
                    if (!ps.isSameAs(pl)) {
                        return;
                    }
                    int index = ps.getCurrentIndex();
                    // The service's index is kept only while it still points at the service's
                    // current item. Otherwise the item is looked up in pl by identity and then by
                    // URI. For example, if service index 3 no longer holds the current item but pl
                    // has it at 5, pl's index becomes 5.
                    if (index == -1 || !AudioItem.areSame(ps.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = pl.indexOf(currentItem);
                            if (index == -1) {
                                index = pl.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, from no current item or no match, leaves pl's own current
                    // index unchanged.
                    if (pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }
                // Copied in every case where the service has a playlist, so the new list reflects
                // whether the service is playing, paused or stopped.
                pl.playerState = audioService.getState();
            }
            audioService.setPlaylist(pl);
            // The retry count is reset, so retries left over from the old playlist do not carry
            // over.
            audioService.retryCount = 0;
        }
    }

    /**
     * textColor -1 means use the toolbar theme's primary text color. The inactive color comes
     * from the theme's secondary text color, with the active color as fallback.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolBarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolBarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolBarTheme));
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        // The toolbar theme is looked up again here so that an explicit swatch text color also
        // gets a theme-derived inactive color.
        int toolBarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolBarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolBarTheme), activeColor);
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
        // The shuffle and repeat indicators get the off-state tint here; updateShuffleIndicator
        // and updateRepeatIndicator switch them to the active color when a mode is on.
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
     * Refuses in order: no mounted external storage, no playlist, an invalid index, a live stream,
     * or a ringtone on a device without telephony. Each refusal shows a long toast and returns.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the type, and
     * reports back through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item;
            // Make sure we can access the currently selected item
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                return;
            }
            // hasTelephony is true when there is no TelephonyManager, so only devices reporting
            // PHONE_TYPE_NONE are refused.
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(Audio224558.this, SetRingtoneService.class);
            intent.putExtra("net.mivorio.dev540217.app656642.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("net.mivorio.dev540217.app656642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("net.mivorio.dev540217.app656642.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the activity playlist to the index before anything else, so the index stays moved even
     * when the adapter has no item there or the service is missing. With a service, it hands over
     * the playlist, resets retries, turns auto-resume off and starts a play intent with the index.
     * It then binds if needed or refreshes the player bar at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio224558.this, audioService.getClass());
            intent.putExtra("net.mivorio.dev540217.app656642.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look the view up again.
            trackTitleView = null;
            // When the service is not bound, binding with the same intent leads to
            // onServiceConnected, which refreshes the player bar.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager sound
     * types; it only supplies text for error toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the title view cannot be found, so saved state and later
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds a playlist with this activity's path, current modes and class-name id, and stores it
     * with setLastPlaylist before starting the EXPAND request. The request carries the track
     * resource array ids and asks the manager to save afterwards. The outcome arrives as
     * PLAYLIST_EXPANDED or an ERROR broadcast, and either stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev540217.app656642.Audio224558.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio224558_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Audio224558/playlist_656642_540217_224558";
        pe.playbackMode = Playlist.PlaybackMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.id = this.getClass().getName();
        Playlist pl = pe.build();
        Audio224558_PlaylistManager.setLastPlaylist(pl);
        intent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.FILES_RES_ID", R.array.Audio224558_track_files);
        intent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio224558_track_titles);
        intent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio224558_track_descriptions);
        intent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio224558_track_types);
        intent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.FILENAME", "Audio224558_playlist.json");
        intent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshSpinner();
    }

    /**
     * Creates the adapter on first call, otherwise swaps its playlist, then restores the scroll
     * position saved by savePlaylistState. With both a playlist and a service, a pending autoplay
     * starts only when the service is stopped, or paused on a different playlist. Either way
     * autoPlayTrack is reset to -1 and autoPlayPending to false. If autoPlayTrack is 2 and the
     * service is paused on this list, nothing plays and the request is dropped.
     */
    private void refreshPlaylistView() {
        if (playlistView == null)
            return;
        AudioListAdapter adapter = null;
        if (playlistView.getAdapter() == null) {
            adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio224558);
            playlistView.setAdapter(adapter);
        } else {
            adapter = (AudioListAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the current position of the list.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
                if (isStopped || audioService.isPaused() && !playingThisList) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
                if (isStopped || audioService.isPaused() && !playingThisList) {
                    playTrackAt(0);
                }
            } else {
                // With no autoplay request pending the method returns before the flags below are
                // touched.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file. List position and player state use
     * getPreferences(Context.MODE_PRIVATE), which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("net.mivorio.dev540217.app656642.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, with OFF as the default when the key is absent, and valueOf throws on
     * an unrecognised name. The playlist, service and OFF fallbacks are reached only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL; the fallbacks
     * apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    playlistMode = audioService.getShuffleMode();
                } else {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return playlistMode;
    }

    /**
     * Stores the first completely visible row, or 0 when none is fully visible, for
     * refreshPlaylistView to scroll back to. With a playlist it also stores the player state name
     * and current index. Nothing is written before onCreate has created the layout manager.
     */
    private void savePlaylistState() {
        // Save the current position of the list.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns or before a refresh reloads the playlist.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service and the playlist both exist and the service's playlist isSameAs
     * this one; most player UI updates are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 writing system settings needs only the install-time permission, so the answer
     * is true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present, it expands the item's action view and clears the flag.
     * Otherwise it records the request in refreshSpinning, and onCreateOptionsMenu starts the
     * spinner once the item exists.
     */
    private void updateRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view when the item exists and clears the recorded request in either
     * case.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * On connect the player bar is refreshed and the time blinks if this playlist is paused. The
     * two playlists are then reconciled: a service with no or an empty playlist receives the
     * activity's, and a service already on the same playlist lends its instance so both share
     * index and state. Pending autoplay requests then run without the stopped-or-paused check used
     * in refreshPlaylistView. Indicators are redrawn from preferences.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The checks further down allow audioService to be null after this assignment.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();
                if (sp == null || sp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(sp)) {
                    // Use the playlist from the service
                    playlist = sp;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    // The adapter is switched as well, so the rows show the index and state of the
                    // instance the service is using.
                    AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(sp);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is switched to the shared "audio_cache.dat" file, and
     * mergeAndDelete is called with this activity's own cache file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio224558_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and audioCache are cleared here; audioCacheService keeps its last
            // value.
            cacheBound = false;
            audioCache = null;
        }
    };

    /**
     * Publishes the current playlist with setLastPlaylist before starting the SAVE request, so the
     * manager can obtain the instance to write. The PLAYLIST_SAVED reply is received but needs no
     * UI change.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev540217.app656642.Audio224558.PlaylistManager.action.SAVE", null,
                this, Audio224558_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.FILENAME", "Audio224558_playlist.json");
        Audio224558_PlaylistManager.setLastPlaylist(playlist);

        startService(intent);
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id selects the action and the item id carries the position. Nothing is added for
     * an invalid position, and the track info entry appears only when the item exists.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check setRingtone makes before
            // starting the service.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds "title (artist, album, year)", skipping missing parts and the parentheses when all
     * three are empty. External links get the URI appended, and an item without a title falls back
     * to its URI. For example, title "Song", no artist, album "LP" and year "1999" give "Song (LP,
     * 1999)". The text is then wrapped with R.string.listening_to, even when it is empty.
     */
    private String describeItem(AudioItem item) {
        String title = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                // Get the album, artist and year
                String album, artist, year;
                boolean hasAlbum, hasArtist, hasYear;
                artist = item.artist;
                album = item.album;
                year = item.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                title = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isExternalLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }
        title = getString(R.string.listening_to, title);
        return title;
    }

    /**
     * An item id of -1 goes straight to super. Groups 1 to 3 run the sound chain: write-settings
     * access, then storage permission, then setRingtone. Group 4 shares, group 6 fetches info, and
     * groups 11 to 19 drive caching and playback. Unknown groups fall through to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        boolean handled = true;
        int requestCode;
        // The group id selects the action and the item id carries the track position, as set in
        // onCreateTrackContextMenu.
        switch (item.getGroupId()) {
            case 1:     // Set as ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestCode = PERMISSION_WRITE_SETTINGS_RINGTONE;
                        checkPermissionAndSetRingtone(requestCode, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_SETTINGS_RINGTONE, trackIndex);
                    }
                }
                break;

            case 2:     // Set as notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestCode = PERMISSION_WRITE_SETTINGS_NOTIFICATION;
                        checkPermissionAndSetRingtone(requestCode, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_SETTINGS_NOTIFICATION, trackIndex);
                    }
                }
                break;

            case 3:     // Set as alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestCode = PERMISSION_WRITE_SETTINGS_ALARM;
                        checkPermissionAndSetRingtone(requestCode, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_WRITE_SETTINGS_ALARM, trackIndex);
                    }
                }
                break;

            case 4:     // Share
                if (shareAllowed) {
                    Intent shareIntent = null;
                    String title;
                    AudioItem audioItem;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            title = describeItem(audioItem);
                            // A blank description falls back to naming the app in the same format.
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:     // Track info
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Storing the item before showDialog lets onPrepareDialog pick it up and
                        // start the matching fetch.
                        gettingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Queues a download and gives the cache service a PendingIntent that starts playback
            // once the file is ready. The play intent names the track, the playlist id, the
            // manager's action prefix and the title. It also carries a load PendingIntent for the
            // playlist file, so playback can proceed with the saved playlist.
            case 11:      // Download and play when ready
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // PendingIntent.getService with flags 0 returns an existing PendingIntent
                        // when both the request code and an equal intent match. Fresh codes from
                        // RequestCodes.next keep each download's autoplay and load intents
                        // separate.
                        int playRequestCode = RequestCodes.next();
                        String name = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev540217.app656642.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("net.mivorio.dev540217.app656642.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("net.mivorio.dev540217.app656642.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("net.mivorio.dev540217.app656642.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev540217.app656642.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio224558_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev540217.app656642.extra.TITLE", name);
                        }
                        Intent loadIntent = Audio224558_PlaylistManager.createLoadIntent(this, "Audio224558_playlist.json");
                        playIntent.putExtra("net.mivorio.dev540217.app656642.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // When the cache service is bound it is called directly; otherwise the
                            // same download is requested through a start intent carrying the
                            // autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev540217.app656642.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev540217.app656642.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev540217.app656642.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev540217.app656642.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:      // Download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Download only: the same cacheable, non-live check as above, with autoplay
                    // off.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev540217.app656642.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev540217.app656642.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev540217.app656642.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:      // Remove from cache
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:      // Play
            case 15:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and Stop act only when the chosen row is the current track of the playlist the
            // service is playing; any other row is ignored.
            case 16:      // Pause
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:      // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // On the current track of the service's playlist it seeks to 0 and clears the stored
            // progress in the cache. On any other track it only clears the stored progress, which
            // needs the cache service. The list is redrawn only when something was reset.
            case 18:      // Reset
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Uses the bound cache service when available, otherwise sends a DELETE start intent
            // for the item's URI.
            case 19:      // Remove downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev540217.app656642.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev540217.app656642.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Play hands the activity playlist to the service and plays its current index, or 0 with no
     * playlist. Prev and next go through the service when it is playing this list, otherwise they
     * only move the local index and redraw the rows. The shuffle indicator toggles the mode, and
     * the repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS to OFF.
     */
    @Override
    public void onClick(View src) {
        if (src == null) {
            return;
        }
        int viewId = src.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio224558.this, audioService.getClass());
                int trackNo = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev540217.app656642.extra.TRACK_INDEX", trackNo);
                intent.putExtra("net.mivorio.dev540217.app656642.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio224558.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio224558.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // isPlayingThisPlaylist guarantees audioService is non-null before it is used here.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio224558.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Audio224558.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode nextMode;
            String message;
            // Reading the mode from preferences keeps the cycle in step with the options menu,
            // which stores to the same keys.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    nextMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(nextMode, message);
                    break;

                case ONE_TRACK:
                    nextMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(nextMode, message);
                    break;

                case ALL_TRACKS:
                    nextMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(nextMode, message);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio224558_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the settings screen it checks write access again. When access was granted and an
     * action is pending, it continues at the storage permission step; otherwise it drops the
     * pending action. super is called for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        checkPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and the list, restores track-info and refresh state, and reads the
     * autoplay request. It then picks how to obtain the playlist: asynchronously through the
     * manager, synchronously from resources, or by waiting for a manager request already running.
     * Colors are resolved last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio224558_activity_title);

        // The controls come from a ViewStub inflated with the music_controls layout; View.NO_ID
        // keeps the inflated root's own id.
        ViewStub mediaController = (ViewStub) findViewById(R.id.music_controls);
        if (mediaController != null) {
            mediaController.setLayoutResource(R.layout.music_controls);
            mediaController.setInflatedId(View.NO_ID);
            View inflated = mediaController.inflate();
            if (inflated == null) {
                mediaController.setVisibility(View.GONE);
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

        // Rows are fixed-size, so item changes do not force the RecyclerView to re-measure itself.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // The app name's id is resolved only once, while it still holds the -1 default.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameResId(this);
        }

        // restoring ends up true only when the saved state held an item whose info was being
        // fetched. That, or an open info dialog, makes the load below use zero max age.
        boolean restoring = savedInstanceState != null;
        if (restoring) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoring = gettingTrackItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoring = false;
        }

        // Check to see if an intent was passed with a specific track to play
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded asynchronously, and playlist
        // stays null until the PLAYLIST_LOADED broadcast. Otherwise the playlist is built directly
        // from the resource arrays. When the manager is busy no new request is made: the running
        // request's broadcast is picked up after onStart registers the receiver, and the spinner
        // is shown if it is expanding.
        if (!Audio224558_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio224558_track_types, R.array.Audio224558_track_files);
            if (playlistExpandable) {
                // The first time, if there's no saved version of the list, then make sure
                // the refresh action will be shown.
                needRefresh = true;

                // Use no delay when restoring the track info. Otherwise, use a one day delay.
                long maxAge = 86400000;
                // The default 86400000 ms is 24 × 60 × 60 × 1000, one day; a dialog being restored
                // forces 0 so the playlist is reloaded at once.
                if (restoring || showingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Audio224558/playlist_656642_540217_224558";
                Playlist.PlaylistExpander loaded = pe.fromResources(this,
                        R.array.Audio224558_track_files,
                        R.array.Audio224558_track_titles,
                        R.array.Audio224558_track_descriptions,
                        R.array.Audio224558_track_types);
                // The resource-built playlist takes its shuffle and repeat modes from preferences,
                // like the expanded one in expandPlaylist.
                loaded.playbackMode = Playlist.PlaybackMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio224558_track_types, R.array.Audio224558_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio224558_PlaylistManager.isExpanding(this)) {
                updateRefreshSpinner();
            }
        }

        // Allow the volume keys to raise or lower the music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ConsentChecker.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 selects theme colors until onToolbarSwatchReady supplies the swatch's title color.
        applyToolbarColors(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog. OK and cancel both
     * clear showingTrackInfo. Cancelling the progress dialog cancels the running task and removes
     * the dialog, but only when a task is pending.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);
                return dialog.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is kept as an always-shown icon or removed. The refresh item is kept only
     * when needRefresh is set, and a spinner requested earlier is started now that the item
     * exists. The three-argument super variant receives the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Apply showAsAction
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                updateRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Ads are loaded again into the same container once the delayed load is signalled.
        ConsentChecker.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The running info task is cancelled, and the service reference is dropped before
     * super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list state, because the playlist will be reloaded, and then expands. The
     * shuffle items set the mode but leave handled false, so super also sees them. The repeat
     * items need a playlist. Share uses the service's now-playing text plus any external link,
     * else the current playlist item, else the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String message, propertyMessage;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Save the current player state since it will be reloaded.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                propertyMessage = null;
                setShuffleMode(shuffleMode, propertyMessage);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                propertyMessage = null;
                setShuffleMode(shuffleMode, propertyMessage);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    message = null;
                    setRepeatMode(repeatMode, message);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    message = null;
                    setRepeatMode(repeatMode, message);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = null;
                    setRepeatMode(repeatMode, message);
                } else {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio224558.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share:     // Share
                AudioItem audioItem;
                message = "";
                if (audioService != null && audioService.hasTrack()) {
                    propertyMessage = audioService.getNowPlayingText();
                    // The service's "no track" text is not shared as if it were a title.
                    if (propertyMessage != null && propertyMessage.length() > 0 && !propertyMessage.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, propertyMessage);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isExternalLink()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    audioItem = playlist.getCurrentItem();
                    message = describeItem(audioItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retained = false;
    }

    /**
     * Runs before each display of a managed dialog. For the info dialog, each section's heading,
     * rule and text are shown only when its value is non-empty. For the progress dialog it starts
     * the fetch for gettingTrackItem: live streams use ShoutcastInfoTask, assets use
     * AssetTrackInfoTask and other items use RemoteTrackInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // Posting delays the scroll until the ScrollView has laid out the
                                // new text; scrolling earlier would be limited by the old content
                                // height.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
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
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = gettingTrackItem;
                if (item != null) {
                    // Live streams get stream metadata from ShoutcastInfoTask. When isNewUrl
                    // is false, the info dialog opens right away with PickResult.empty().
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            gettingTrackItem = item;
                            final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onResult(PickResult metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            final ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            PickResult metadata = PickResult.empty();
                            showTrackInfo(item, metadata);
                        }
                    } else {
                        gettingTrackItem = item;
                        final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(final PickResult info) {
                                // This callback can run off the UI thread, so only the fetch state
                                // is cleared here and all view work is posted to uiHandler.
                                pendingTask = null;
                                gettingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            // If the task returns no info, the dialog falls back
                                            // to the playlist item's own fields. The tags' title
                                            // line stands in for the title when it has one.
                                            trackTitle = info != null && info.getStreamTitle().length() > 0 ? info.getStreamTitle() : item.title;
                                            trackArtist = info != null ? info.artist : item.artist;
                                            trackAlbum = info != null ? info.album : item.album;
                                            trackYear = info != null ? info.year : item.year;
                                            trackShoutcast = "";
                                            trackDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            final AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            pendingTask = task;

                            try {
                                // Assets live under the playlist's folder when it has one, so
                                // folder "audio" and URI "a.mp3" open "audio/a.mp3".
                                String asset = item.uri;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    asset = folder + "/" + asset;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(asset);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                gettingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Audio224558.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            final RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch, so the progress dialog is closed
                    // at once with an error toast.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Audio224558.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the submenu entry that matches the stored shuffle mode and the stored repeat mode, so
     * the menu reflects changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Need to update the checked state for each item's option
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int resId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int resId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant runs setRingtone for the pending track with the type matching the request code. A
     * denial or an empty result array, which a cancelled request produces, does nothing. The
     * pending action is cleared after any request code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_SETTINGS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_WRITE_SETTINGS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_WRITE_SETTINGS_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are re-checked. An EXPANDED status expands again, a SAVED status
     * loads with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Any time the activity comes into focus from the background, see if we should
            // re-expand the playlist.
            ConsentChecker.update();
            PlaylistStatus status = Audio224558_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Use a one day delay.
                long maxAge = 86400000;
                loadPlaylist(maxAge);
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
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read live from its ScrollView, so the restored dialog reopens
     * at the same place. Every key here is read back by onCreate under the same name.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START action once per bind cycle and binds the cache service.
     * It registers three receivers with LocalBroadcastManager, so they get only broadcasts sent
     * inside this app's process. The player bar is then refreshed, which does little until the
     * service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev540217.app656642.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev540217.app656642.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound stores bindService's result, so a refused bind leaves it false and is
            // attempted again on the next start.
            cacheBound = bindService(new Intent("net.mivorio.dev540217.app656642.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev540217.app656642.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev540217.app656642.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev540217.app656642.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev540217.app656642.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev540217.app656642.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev540217.app656642.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev540217.app656642.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev540217.app656642.Audio224558.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev540217.app656642.Audio224558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev540217.app656642.Audio224558.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev540217.app656642.Audio224558.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev540217.app656642.Audio224558.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, and unbinds both services. It unregisters the receivers and drops the cached
     * title view and seek bar, so later refreshes look them up again. The spinner stops because
     * the menu item may be rebuilt.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio224558_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            // unbindService also covers a connection still being set up, so serviceBinding alone
            // is enough to unbind.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int primarySwatchColor, int titleTextColor) {
        // -1 means no swatch color, so the controls' background is left unchanged and only the
        // text colors are applied.
        if (primarySwatchColor != -1) {
            toolbarColor = primarySwatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Both replies from SetRingtoneService are recognised without any UI change here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev540217.app656642.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("net.mivorio.dev540217.app656642.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * LOADED and EXPANDED take the manager's playlist but keep the shuffle and repeat modes from
     * preferences. playingThisList is computed against the old playlist before the swap, and a
     * service without a playlist counts as playing it. LOADED also saves the playlist again,
     * refreshes the player bar and may start blinking. EXPANDED always stops the spinner.
     * NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev540217.app656642.Audio224558.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist pl = Audio224558_PlaylistManager.getLastPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev540217.app656642.Audio224558.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev540217.app656642.Audio224558.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist pl = Audio224558_PlaylistManager.getLastPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("net.mivorio.dev540217.app656642.Audio224558.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev540217.app656642.Audio224558.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status extra is not a
                    // PlaylistStatus name. Only ERROR_EXPANDING needs handling, because it must
                    // stop the spinner started by expandPlaylist.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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
     * Every broadcast is ignored unless the service is playing this activity's playlist. A state
     * change updates the title, the buttons, the seek bar and blinking, then redraws the rows so
     * each row's status follows. Position, now-playing text and error broadcasts each update a
     * single view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev540217.app656642.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.STATE");
                intent.getIntExtra("net.mivorio.dev540217.app656642.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name.
                AudioService.State newState = AudioService.State.valueOf(value);
                switch (newState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // A full refresh re-reads duration and position and restarts the
                        // one-second progress loop.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title is blanked on stop, while the "no track" text is left in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev540217.app656642.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only when the seek bar has already been found by a
                // refresh.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev540217.app656642.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormat.format(position);
                    setCurrentTime(time);
                }
            } else if ("net.mivorio.dev540217.app656642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("net.mivorio.dev540217.app656642.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev540217.app656642.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with the player. The
     * activity field must be set before execute. A local record whose file is missing loses its
     * flag, and a DOWNLOADED record gains the flag or drops to NONE. QUEUED items download when
     * allowed, and stale PLAYING or STREAMING records become STOPPED. The result tells
     * onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio224558 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean notify = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean connected = ConnectivityChecker.isOnline();
                boolean autoDownload = ConnectivityChecker.canDownload();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String tag = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(tag)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(tag);
                            if (cacheItem.local) {
                                // hasFile needs both a connection and the file on disk, so with
                                // connected false every local record loses its flag.
                                boolean hasFile = connected && activity.hasCachedFile(cacheItem.fileName);
                                if (!hasFile) {
                                    activity.audioCacheService.setItemFlag(tag, false);
                                    notify = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                boolean hasFile = connected && activity.hasCachedFile(cacheItem.fileName);
                                if (hasFile) {
                                    activity.audioCacheService.setItemFlag(tag, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(tag, CacheItem.CacheItemStatus.NONE);
                                }
                                notify = true;
                            }
                            CacheItem.CacheItemStatus status = cacheItem.status;
                            if (autoDownload && status == CacheItem.CacheItemStatus.QUEUED) {
                                // Queued items are downloaded once auto-download is enabled.
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) {
                                if (!isPlayingThisPlaylist || !isCurrentItem) {
                                    activity.audioCacheService.setItemStatus(tag, CacheItem.CacheItemStatus.STOPPED);
                                    notify = true;
                                }
                            }
                        }

                        // Runs whether or not the item has a cache record. The current item on the
                        // service's playlist gets STREAMING, PLAYING or PAUSED from the live
                        // player state.
                        if (isPlayingThisPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(tag, CacheItem.CacheItemStatus.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(tag, CacheItem.CacheItemStatus.PLAYING);
                                }
                                notify = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(tag, CacheItem.CacheItemStatus.PAUSED);
                                notify = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no statuses are changed from
                    // player state.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String tag = item.uri;
                        if (activity.audioCacheService.hasItem(tag)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(tag);
                            if (cacheItem.local) {
                                boolean hasFile = connected && activity.hasCachedFile(cacheItem.fileName);
                                if (!hasFile) {
                                    activity.audioCacheService.setItemFlag(tag, false);
                                    notify = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                boolean hasFile = connected && activity.hasCachedFile(cacheItem.fileName);
                                if (hasFile) {
                                    activity.audioCacheService.setItemFlag(tag, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(tag, CacheItem.CacheItemStatus.NONE);
                                }
                                notify = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(notify);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and some record changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean notify = (Boolean) result;
            if (!isCancelled() && notify && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private int lastRotation = -1;
    /**
     * Each tick shows the current time when blinkOn is true and hides it otherwise, then flips the
     * flag, so the time flashes while paused. A tick does nothing before the time view has been
     * found.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;

    /**
     * Stops the blinking and leaves the time visible, but only once the time view has been found.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(TextView.VISIBLE);
        }
    }

    /**
     * Created with the constructing thread's Looper, the main thread for an activity, so posted
     * runnables run where views may be touched.
     */
    private final Handler uiHandler = new Handler();

    /**
     * While the service plays, it copies the position to the seek bar and time once per second and
     * posts itself again. The loop ends once playback stops, the seek bar is released in onStop,
     * or the service reference is gone. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Re-run this runnable to update the seek bar.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Don't re-run since the seek bar was released.
                }
            } else {
                // Don't re-run since the service was released.
            }
        }
    };

    /**
     * Looks up the seek bar again each time and does nothing without one. When this list is not
     * playing it resets the bar, times and title to idle and redraws the rows. Otherwise it
     * enables the bar, sets max to the duration and shows position and totals. It replaces the
     * title only when no real title is shown, starts the progress loop when playing, and installs
     * a seek listener.
     */
    private void refreshPlayerUi() {
        SeekBar bar = (SeekBar) findViewById(R.id.seekbar);
        seekBar = bar;
        if (bar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                bar.setEnabled(false);
                bar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else {
                bar.setEnabled(true);
                if (audioService.hasTrack()) {
                    bar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no real title is showing, so
                    // an error or blank set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int position = audioService.getCurrentPosition();
                    String timeStr;
                    if (position != -1) {
                        bar.setProgress(position);
                        timeStr = TimeFormat.format(position);
                    } else {
                        bar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTime(timeStr);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" instead of a formatted negative time.
                    timeStr = duration != -1 ? TimeFormat.format(duration) : "0:00";
                    setTotalTime(timeStr);
                    if (audioService.isPlaying()) {
                        bar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    bar.setProgress(0);
                }
                bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Calls to setProgress from code arrive with fromUser false and are
                        // ignored, so updating the bar never seeks; only drags by the user seek,
                        // and only on this playlist.
                        if (!fromUser)
                            return;
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String time = TimeFormat.format(progress);
                            setCurrentTime(time);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                if (audioService.isPlaying()) {
                    updatePlayPauseButtons(true);
                } else {
                    updatePlayPauseButtons(false);
                }

                return;
            }
        }
    }
}
