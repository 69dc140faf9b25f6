/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND builds a fuller playlist from string-array resources, and SAVE writes the
 * current playlist to a file. The static currentPlaylist is what these actions share: LOAD and
 * EXPAND replace it, while EXPAND and SAVE read it. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so static helpers can read the status without a service
 * instance. Outcomes are sent as local broadcasts whose extras use EXTRA_PREFIX. CANCEL is acted
 * on in onStartCommand on the main thread, which flags the running file or expander so the worker
 * can notice and report it.
 */
package net.mivorio.dev540217.app656642;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev540217.app656642.Playlist.PlaylistExpander;
import net.mivorio.dev540217.app656642.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service loads, expands and saves playlist files in the background.
 * Results are reported through local broadcasts and the last status is kept
 * in shared preferences.
 */
public class Audio185587_PlaylistManager extends IntentService
{
    //======================================================================
    // Fields - Private
    // Note: some are volatile because we can get interrupted asynchronously
    //======================================================================
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created by the worker in onHandleIntent but read on the main thread by onStartCommand and
     * onDestroy to cancel work in progress; volatile lets those threads see the latest reference.
     */
    private volatile PlaylistExpander expander;
    private volatile PlaylistFile playlistFile;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * copy its name into their extras, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand and not cleared anywhere in this class, so it stays
     * true for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    //======================================================================
    // Fields - Static
    //======================================================================
    private static Playlist currentPlaylist;

    // Intent extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX = "net.mivorio.dev540217.app656642.PlaylistManager.";
    
    //======================================================================
    // Constructors
    //======================================================================
    public Audio185587_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio185587_PlaylistManager");
    }

    //======================================================================
    // Methods - Package
    //======================================================================
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // The explicit component targets this service, and the action is matched in
        // onHandleIntent.
        Intent intent = new Intent(
            getPrefix() + "action.LOAD", null, context,
            Audio185587_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", playlistFilename);
        // A zero max age turns off the staleness check in loadPlaylistFile, because that check
        // only runs when maxAgeMillis is above zero; without this extra, onHandleIntent falls back
        // to 24 hours.
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The preferences file name is the prefix without its trailing dot, the same name setStatus
     * writes to. valueOf throws IllegalArgumentException if the stored string is not a
     * PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(
            getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        // LOADING and EXPANDING both count as busy here; note that SAVING does not.
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        // Pairs SAVING with EXPANDING, since an EXPAND can end by saving when asked to.
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Actions, broadcasts and the preferences name use this prefix, while extras use the shorter
     * EXTRA_PREFIX, so receivers must read extras with EXTRA_PREFIX.
     */
    public static String getPrefix() {
        return "net.mivorio.dev540217.app656642.Audio185587.PlaylistManager.";
    }

    //======================================================================
    // Methods - Private
    //======================================================================
    private void broadcastError(String playlistFilename, String playlistId)
    {
        // The STATUS extra comes from the status field, so every caller calls setStatus first to
        // say why the action failed.
        Intent intent = new Intent();
        intent.setAction(getPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null when the load is stale, not found, failed or cancelled. If the file reports
     * cancelled, the status is left as the caller set it.
     */
    private Playlist loadPlaylistFile(String playlistFilename, long maxAgeMillis) {
        // The result is also the caller's signal: null means no playlist, and the status written
        // here explains why.
        Playlist result = null;
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before the file, so the age is measured from when the read
                // began. Example: with maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms
                // older than now, age is greater than the maximum and the load is STALE.
                long now = System.currentTimeMillis();
                playlistFile.read(this, playlistFilename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    // A negative age, meaning a timestamp later than now, is also treated as
                    // stale. A max age of zero or less skips this test, and any file age is
                    // accepted.
                    if (maxAgeMillis > 0L &&
                        (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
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
        return result;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        boolean error = false;
        // A null playlist, or a null or empty filename, goes straight to the ERROR_SAVING path
        // without touching any file.
        if (playlist == null || playlistFilename == null ||
            "".equals(playlistFilename))
        {
            error = true;
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            else {
                try {
                    playlistFile.write(this, playlistFilename);
                    // SAVED is recorded before PLAYLIST_SAVED is sent, so a receiver that calls
                    // getStatus sees the final state.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(
                        getPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(
                        EXTRA_PREFIX + "extra.FILENAME", playlistFilename);
                    localBroadcastManager.sendBroadcast(intent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    error = true;
                }
            }
        }
        // Errors from bad input and from a failed write both end here with ERROR_SAVING and an
        // error broadcast that carries the filename.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename /* fileName */,
                null /* playlistId */);
        }
    }

    /**
     * The field is written first, then the preferences; commit() writes synchronously, so a
     * getStatus call made after this returns reads the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
            getPrefix().substring(0, getPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    //======================================================================
    // Methods - Overriding IntentService
    //======================================================================
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; intents are handled one after another, so a CANCEL queued
        // here only arrives after earlier work has finished.
        if (intent != null) {
            String action = intent.getAction();
            //==================================================================
            // Handle action LOAD
            //==================================================================
            if ((getPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(
                    EXTRA_PREFIX + "extra.FILENAME");
                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always sets it to zero.
                long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
                    24L * 60L * 60L * 1000L); // 24 hours.
                Playlist loaded = null;
                if (playlistFilename == null ||
                    "".equals(playlistFilename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename /* playlistFileName */,
                        null /* playlistId */);
                } else {
                    loaded = loadPlaylistFile(playlistFilename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled run reports
                    // CANCELLED_LOADING even when a playlist came back.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename /* playlistFileName */,
                            null /* playlistId */);
                    }
                    else if (loaded == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", playlistFilename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so receivers that
                        // call getCurrentPlaylist get the new one.
                        currentPlaylist = loaded;
                        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", playlistFilename);
                        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", loaded.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            //==================================================================
            // Handle action EXPAND
            //==================================================================
            else if ((getPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever LOAD or an earlier EXPAND left in the shared playlist;
                // it fails with ERROR_EXPANDING when that is null.
                Playlist loaded = Audio185587_PlaylistManager.currentPlaylist;
                Playlist expanded = null;
                String playlistId = (loaded == null ? null : loaded.id);
                String files[] = null;
                String titles[] = null;
                String descriptions[] = null;
                String types[] = null;
                String playlistFilename = null;
                // Resource ids that are missing from the intent default to 0.
                int filesId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                int titlesId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                int descriptionsId = intent.getIntExtra(
                    EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                int typesId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                playlistFilename = intent.getStringExtra(
                    EXTRA_PREFIX + "extra.FILENAME");
                // An empty filename turns the save off; a null filename passes this test and is
                // left to the null check in savePlaylist.
                boolean saveAfterExpanding = (!"".equals(playlistFilename) &&
                    intent.getBooleanExtra(
                        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false));
                if (loaded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null /* playlistFilename */, null /* playlistId */);
                } else {
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        // Returns before any resources are read or any expander is created.
                        return;
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before the long expand call, so
                            // onStartCommand or onDestroy can cancel it while it runs.
                            expander = new PlaylistExpander(loaded.id, loaded.title);
                            if (expander != null) {
                                files = resources.getStringArray(filesId);
                                titles = resources.getStringArray(titlesId);
                                descriptions = resources.getStringArray(descriptionsId);
                                types = resources.getStringArray(typesId);
                                expander.author = loaded.author;
                                expander.artwork = loaded.artwork;
                                expander.description = loaded.description;
                                expander.genre = loaded.genre;
                                // The four arrays are passed in the same order in which they were
                                // read; the metadata copied above is set before expand runs.
                                expanded = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancelled expander wins over any result it produced, and the expanded
                    // playlist is then dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null /* playlistFilename */, playlistId);
                    }
                    else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one before the broadcast, and
                        // it is also the playlist that is saved below.
                        currentPlaylist = loaded = expanded;
                        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", loaded.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(loaded, playlistFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null /* playlistFilename */, playlistId);
                    }
                }
            }
            //==================================================================
            // Handle action SAVE
            //==================================================================
            else if ((getPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again; setting it here means getStatus shows SAVING
                // even when savePlaylist rejects its input.
                setStatus(PlaylistStatus.SAVING);
                Playlist loaded = Audio185587_PlaylistManager.currentPlaylist;
                String playlistFilename = intent.getStringExtra(
                    EXTRA_PREFIX + "extra.FILENAME");
                savePlaylist(loaded, playlistFilename);
            }
            //==================================================================
            // Handle action CANCEL
            //==================================================================
            else if ((getPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    //======================================================================
    // Methods - Overriding Service
    //======================================================================
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every action sends its result through this
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the file is not cancelled, so a write in progress can finish;
        // reads, and writes under any other status, are cancelled.
        if (status != PlaylistStatus.SAVING &&
            playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting()))
        {
            playlistFile.cancelMode = PlaylistFile.CancelMode.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before it is queued, so CANCEL takes
        // effect at once even while the worker is busy.
        if (intent != null) {
            String action = intent.getAction();
            if ((getPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.cancelMode = PlaylistFile.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service once the running work has been flagged; onDestroy then also
                // cancels any expander that is still started or running.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still handed to IntentService for queuing; the CANCEL
        // branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
