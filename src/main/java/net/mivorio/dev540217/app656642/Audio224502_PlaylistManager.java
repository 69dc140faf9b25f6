/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A LOAD reads a playlist file and
 * keeps it in the static currentPlaylist only if it is fresh enough. An EXPAND builds a fuller
 * playlist from string-array resources on top of that current playlist and can then save it, and a
 * SAVE writes the current playlist to a file. Each LOAD, EXPAND and SAVE records a PlaylistStatus
 * both in a volatile field and in shared preferences, which the static helpers read back from any
 * component. Cancellation arrives through onStartCommand on the main thread and reaches the
 * running work through the volatile cancelled flag and the playlistFile and expander fields.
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

/**
 * IntentService delivers onHandleIntent calls one after another on a single worker thread and
 * stops itself once its queue is empty, so instance fields live only while requests are pending;
 * the current playlist is kept in a static field to outlast that.
 */
public class Audio224502_PlaylistManager extends IntentService {

    // Handles ACTION_LOAD(String filename), ACTION_EXPAND and ACTION_SAVE(String filename); ACTION_CANCEL is handled in onStartCommand
    // Broadcasts ACTION_PLAYLIST_LOADED(String filename, String playlistId), ACTION_PLAYLIST_NOT_LOADED(String status, String filename),
    // ACTION_PLAYLIST_EXPANDED(String playlistId), ACTION_PLAYLIST_SAVED(String filename) or ACTION_ERROR(String status, String filename, String playlistId)

    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    /**
     * These and ACTION_LOAD above are the request actions this service accepts, built from
     * getPrefix() while the class initialises.
     */
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * Outcome actions sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them; each is sent with CATEGORY_DEFAULT.
     */
    static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";

    /**
     * Extra keys use a different namespace from the actions, without the Audio224502 segment, so
     * senders and receivers must use these exact strings.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev540217.app656642.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "net.mivorio.dev540217.app656642.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev540217.app656642.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "net.mivorio.dev540217.app656642.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev540217.app656642.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev540217.app656642.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev540217.app656642.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev540217.app656642.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev540217.app656642.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The prefix ends with a dot; the shared-preferences file name used for status is this prefix
     * with that dot removed.
     */
    public static String getPrefix() {
        return "net.mivorio.dev540217.app656642.Audio224502.PlaylistManager.";
    }

    /**
     * Sets a maximum age of 0, which loadPlaylist treats as no age limit; a LOAD intent that omits
     * the extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio224502_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Volatile because onDestroy and onStartCommand read it on the main thread while the worker
     * writes it; broadcastError copies it, so it must be set before each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * File object of the read or write in progress; onDestroy and onStartCommand stop it by
     * setting its cancelMode.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * Expander of the EXPAND in progress, kept in a field so a cancel on the main thread can reach
     * it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by ACTION_CANCEL in onStartCommand and checked by the worker after a load and before an
     * expand; nothing in this class clears it, so it stays set for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate, which runs before any onHandleIntent, and used for every broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio224502_PlaylistManager() {
        super("Audio224502_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs when the service stops, either after its queue drains or after a cancel calls stopSelf;
     * a read in progress is cancelled, while a write during SAVING is left to finish.
     */
    @Override
    public void onDestroy() {

        // Don't cancel while saving
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting()) ) {
            playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        }
        // An expander that has started or is still running is asked to stop whatever the status
        // is.
        if (expander != null && (expander.isStarted() || expander.isRunning()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
                // createLoadIntent always sets 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // A null or empty filename skips reading and ends in ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that loaded in full
                    // is still reported as CANCELLED_LOADING if a cancel arrived meanwhile;
                    // loadPlaylist has already handed it to AudioService in that case, though
                    // currentPlaylist is left unchanged.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a fresh load replaces the static current playlist that later
                            // EXPAND and SAVE requests work on.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status is the one loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist loaded or set earlier in this process; without one it
                // ends in ERROR_EXPANDING with neither filename nor id in the broadcast.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    String currentPlaylistId = unexpandedPlaylist.id;
                    // Resource ids default to 0 when absent; each names a string-array resource
                    // whose contents are passed to the expander.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveAs = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is set and the name is not empty; a null
                    // name passes this test and then ends in ERROR_SAVING inside savePlaylist.
                    boolean saveAfter = !"".equals(saveAs) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before expanding so a cancel arriving on the
                            // main thread can stop it mid-build.
                            expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is carried over from the unexpanded playlist; only its
                                // id and title go through the constructor.
                                expander.description = unexpandedPlaylist.description;
                                expander.artwork = unexpandedPlaylist.artwork;
                                expander.author = unexpandedPlaylist.author;
                                expander.genre = unexpandedPlaylist.genre;

                                Playlist generated = expander.expand(files, titles, descriptions, trackTypes).build();
                                expandedPlaylist = generated;
                            }
                        }
                    }
                    // A cancel during the expand wins over a built result, so that result is
                    // neither published nor saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out, and currentPlaylist
                        // is then replaced so a following SAVE writes the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // Send Broadcast
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, saveAs);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; a null playlist or an empty
                // or null name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist p = currentPlaylist;
                String saveAs = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, saveAs);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Shared by SAVE and by EXPAND with save-after; success sets SAVED and broadcasts the
     * filename, and any other path sets ERROR_SAVING and sends an error broadcast carrying the
     * name.
     */
    private void savePlaylist(Playlist playlistToSave, String saveAs) {
        if (playlistToSave != null && saveAs != null && !"".equals(saveAs)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field while writing; onDestroy leaves it alone because status is SAVING,
            // though a cancel through onStartCommand still sets its cancelMode.
            playlistFile = new Playlist.PlaylistFile(playlistToSave);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, saveAs);
                setStatus(PlaylistStatus.SAVED);
                // Send Broadcast
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, saveAs);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Either invalid arguments, or caught an IOException
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveAs, null);
    }

    /**
     * Returns the playlist only when the read succeeds and the file is fresh enough; otherwise it
     * returns null after setting STALE, NOT_FOUND or ERROR_LOADING, except that a cancelled read
     * leaves LOADING in place for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Age is measured from the moment reading began, so the time the read itself takes
                // does not count against the file.
                long startTime = System.currentTimeMillis();

                playlistFile.read(this, filename);

                // A cancelled load returns without changing status.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // With maxAgeMillis 86,400,000 and a file stamped 3,600,000 ms before startTime,
                // the age is 3,600,000 and the playlist is FRESH; a stamp 90,000,000 ms back, or
                // one later than startTime giving a negative age, makes it STALE, while a
                // maxAgeMillis of 0 or less accepts any age.
                long ageMillis = startTime - playlistFile.timestamp;
                if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                    Playlist playlist = playlistFile.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                setStatus(PlaylistStatus.STALE);
                return null;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Stores the status in the field and, under key STATUS, in shared preferences; commit() writes
     * synchronously, so readStatus in another component of this process sees the new value once
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers set the failing status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a long
     * load or expand is still running on the worker instead of waiting behind it; every intent,
     * cancel included, is still passed on to the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() stops the service without waiting for later start ids, so onDestroy
                // runs and requests queued behind the current one are not handled.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static so the playlist outlives each short-lived service instance and can be read or
     * replaced by other components through the accessors below.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status last stored by setStatus from any context in the app, and returns UNKNOWN
     * when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * These checks read the stored status rather than the field, so they give an answer even while
     * no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /** True when the last step saved the current playlist. */
    static boolean isSaved(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.SAVED;
    }

    /**
     * During an EXPAND with save-after the status moves EXPANDING, EXPANDED, SAVING, then SAVED or
     * ERROR_SAVING, so this is true for both long stretches of that work but not for the brief
     * EXPANDED step.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
