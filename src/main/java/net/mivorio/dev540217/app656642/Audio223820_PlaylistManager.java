/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's progress is recorded as a PlaylistStatus, both in a field and in shared preferences,
 * and each outcome is reported through local broadcasts. Loading reads a file and checks its age;
 * expanding builds a new playlist from the current one plus four string-array resources, and can
 * then save it. The static currentPlaylist carries the result of a load or expand into later
 * expand and save requests. Cancel requests are handled on the main thread in onStartCommand,
 * which flags the in-flight file or expander that the worker thread is using.
 */
package net.mivorio.dev540217.app656642;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio223820_PlaylistManager extends IntentService {
    /**
     * Used both for incoming actions and for outgoing broadcast actions; getActionPrefix exposes
     * it so receivers can build names such as the prefix plus "broadcast.PLAYLIST_LOADED".
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev540217.app656642.Audio223820.PlaylistManager.";
    private static final String EXTRA_PREFIX = "net.mivorio.dev540217.app656642.PlaylistManager.";
    /**
     * Holds the single STATUS key, so the last status outlives each service instance and static
     * getStatus can read it without a running service.
     */
    private static final String PREFS_NAME = "net.mivorio.dev540217.app656642.Audio223820.PlaylistManager";
    private static final String PREF_LAST_STATUS = "STATUS";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000; the maximum age used when a load intent carries no age
     * extra.
     */
    private static final long MILLISECS_PER_DAY = 86400000;
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives each service instance. Load and expand write it, as does
     * setCurrentPlaylist; expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file currently being read or written, kept so that a cancel arriving on the main thread
     * can flag it.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never reset, so later load and expand requests handled by this
     * instance report cancellation.
     */
    private volatile boolean cancelled;

    public Audio223820_PlaylistManager() {
        super("Audio223820_PlaylistManager");
    }

    /**
     * A max age of 0 turns the age check off, because loadPlaylist only compares ages when the
     * limit is positive, so a file with any timestamp is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio223820_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the playlist only on a FRESH result. It returns null when the file is stale,
     * missing, failed or reported cancelled, with the matching status set in each case except
     * cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before the read, so the time spent reading is not counted in the file's
                // age.
                long now = System.currentTimeMillis();
                playlistFile.read(this, filename);
                // If the file reports cancellation, no status is set here and the caller's LOADING
                // stays.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Example: a file stamped two days before now under the default limit gives an
                    // age of 172,800,000, which is over 86,400,000, so the status becomes STALE
                    // and null is returned.
                    long age = now - playlistFile.timestamp;
                    // A positive maximum age rejects files that are too old or dated in the future.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent stores the playlist
                        // and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws
     * IllegalArgumentException for a stored string that names no constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_LAST_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_LAST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Carries the current status name so receivers can tell which failure happened; the filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips writing entirely and goes straight to
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            // Becomes true only after write returns, so an IOException leaves it false and leads
            // to ERROR_SAVING and the error broadcast below.
            boolean saved = false;
            try {
                playlistFile.write(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
			if (!saved) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Uses commit, which writes synchronously, so a static getStatus call made after this returns
     * already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_LAST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this reads the persisted status rather than the field, so it
     * works from any context.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return PlaylistStatus.LOADING == status
                || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return PlaylistStatus.SAVING == status
                || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags a file that is being read, or written while the status is not SAVING; a save in
        // progress is left to finish.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isReading() || playlistFile.isWriting())) {
            playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long defaultMaxAgeMillisecs = MILLISECS_PER_DAY;
                // With the extra missing the limit is one day; createLoadIntent always sends 0,
                // which means no limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillisecs);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after the load returns: a set cancel flag, a file flagged cancelled,
                    // or a cancelled expander leads to CANCELLED_LOADING, even if a playlist was
                    // read.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers calling
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is the one loadPlaylist set: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the shared playlist; when none has been loaded, expansion fails
                // with ERROR_EXPANDING and no playlist id.
                final Playlist srcPlaylist = currentPlaylist;
                if (srcPlaylist != null) {
                    final String playlistId = srcPlaylist.id;
                    Playlist destPlaylist;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saves only when the flag extra is true and the filename is not empty; a null
                    // filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Stops early when a cancel reached this instance before expansion started.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    } else {
                        if (srcPlaylist != null) {
                            destPlaylist = null;
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts from the source id and title, copies the
                                // remaining metadata, then expands the four resource arrays and
                                // builds a new playlist.
                                expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.author = srcPlaylist.author;
                                    expander.genre = srcPlaylist.genre;
                                    expander.description = srcPlaylist.description;
                                    expander.artwork = srcPlaylist.artwork;
                                    destPlaylist = expander.expand(
                                            files, titles, descriptions, trackTypes).build();
                                }
                            }
                        } else {
                            destPlaylist = null;
                        }
                    }
                    // Checked first, so an expander cancelled during the run reports
                    // CANCELLED_EXPANDING even if it produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (destPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and the
                        // expanded broadcast is sent.
                        AudioService.onPlaylistExpanded(destPlaylist);
                        if (destPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = destPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, destPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs in the same request, so the status moves from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(destPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist was last loaded, expanded or set; savePlaylist sets
                // SAVING again itself.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before super queues it. This lets a cancel
     * reach the work in progress instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The worker thread reads this through the volatile field before and after its
                // load or expand.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then repeats the cancellation for any file
                // or expander still active.
                stopSelf();
            }
        }
        // Every intent, the cancel intent included, is still queued; onHandleIntent does nothing
        // for the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }

}
