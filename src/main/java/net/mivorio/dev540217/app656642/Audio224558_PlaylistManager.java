/*
 * Runs playlist loads, expansions and saves one intent at a time on an IntentService worker
 * thread, and reports results as local broadcasts. Each step records a status both in a field and
 * in a private SharedPreferences file, so the static status helpers can answer for other
 * components. LOAD reads a stored copy and checks its age. EXPAND builds a new playlist from four
 * string-array resources using the modes of the current playlist. SAVE writes the current
 * playlist. The static lastPlaylist carries a playlist from LOAD into EXPAND and SAVE, while
 * CANCEL is caught in onStartCommand and flags the running store or expander.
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

public class Audio224558_PlaylistManager extends IntentService {
    //region Constants
    private static final String ACTION_BASE            = "net.mivorio.dev540217.app656642.Audio224558.PlaylistManager.";
    //endregion

    //region Variables
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives a single service instance: an IntentService stops once its queue is
     * empty, and a later start gets a new instance that still sees this playlist.
     */
    private static Playlist lastPlaylist;
    /**
     * In-memory copy of the value last passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Held in a field so that onStartCommand and onDestroy, running on the main thread, can set
     * its cancel mode while the worker thread reads or writes.
     */
    private volatile Playlist.PlaylistFile store;
    /**
     * Held in a field for the same reason as store, so a CANCEL or onDestroy can stop an expansion
     * in progress.
     */
    private volatile Playlist.PlaylistExpander expander;
    //endregion

    //region Helper methods

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent =  new Intent(context, Audio224558_PlaylistManager.class);
        intent.setAction(ACTION_BASE + "action.LOAD");
        intent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.FILENAME", fileName);
        // A maximum age of 0 turns off the age test in loadPlaylist, which only applies when the
        // value is above 0; without this extra onHandleIntent would use its one-day default.
        intent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Receivers build the broadcast actions they listen for from this prefix, for example prefix
     * plus "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Returns null when the copy is stale, missing, unreadable, cancelled or failed. All but the
     * cancelled case set a status here.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;

        store = new Playlist.PlaylistFile();
        if (store != null) {
            try {
                // The time is taken before the read, so time spent reading does not count toward
                // the copy's age.
                long currentTimeMillis = System.currentTimeMillis();

                store.read(Audio224558_PlaylistManager.this, fileName);
                if (!store.isCancelled() && !store.hasFailed()) {
                    long currAgeInMillisecs = currentTimeMillis - store.timestamp;
                    // Example: with a maximum age of 86400000 ms and a copy written 90000000 ms
                    // ago, the age is over the limit and the result is STALE; a timestamp in the
                    // future gives a negative age and is also treated as stale.
                    if ((maxAgeMillisecs > 0) && ((currAgeInMillisecs < 0) || (currAgeInMillisecs > maxAgeMillisecs))) {
                        // The stored copy is too old.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Only a copy that passes the age test becomes a playlist, is marked FRESH
                        // and is passed to AudioService.
                        playlist = store.createPlaylist(Audio224558_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (store.hasFailed()) {
                    // A cancelled read sets no status here, leaving LOADING for onHandleIntent to
                    // replace with CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException one, since FileNotFoundException is
                // a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    //endregion

    //region Status methods

    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The file name must match the one used in setStatus.
        SharedPreferences settings = context.getSharedPreferences("net.mivorio.dev540217.app656642.Audio224558.PlaylistManager", Context.MODE_PRIVATE);

        if (settings != null && settings.contains("STATUS")) {
            // valueOf needs the stored text to be an exact constant name, which is what setStatus
            // writes.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The status extra is read from the status field, so setStatus must be called before this to
     * report the right reason; file name and playlist id extras are added only when not null.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(ACTION_BASE + "broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            statusIntent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistID != null) {
            statusIntent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Lets other code set the playlist that later EXPAND and SAVE intents work on.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlistObj, String fileName) {
        // A missing playlist or a null or empty file name fails at once with ERROR_SAVING and an
        // error broadcast, and nothing is written.
        if (playlistObj == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The store wraps the playlist to be written and replaces any store left from an earlier
        // load.
        store = new Playlist.PlaylistFile(playlistObj);
        if (store != null) {
            try {
                store.write(Audio224558_PlaylistManager.this, fileName);
                // SAVED is recorded before PLAYLIST_SAVED is broadcast, so a receiver that calls
                // readStatus sees the finished state.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BASE + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.FILENAME", fileName);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Must use the same preferences name and STATUS key as readStatus, or the static helpers
        // would not see these updates.
        SharedPreferences settings = getSharedPreferences("net.mivorio.dev540217.app656642.Audio224558.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is on disk before the worker
                // thread goes on to broadcast.
                editor.commit();
            }
        }
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }
    //endregion

    //region Public methods

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Both checks read the shared preferences rather than the field, so they work from any
        // context without a service instance.
        return (status ==  PlaylistStatus.LOADING || status ==  PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status ==  PlaylistStatus.SAVING || status ==  PlaylistStatus.EXPANDING);
    }
    //endregion

    public Audio224558_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio224558_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast manager is ready for every
        // send in onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is not cancelled while the status is SAVING, so a write that is under way can
        // finish.
        if (status != PlaylistStatus.SAVING && store != null && (store.isReading() || store.isWriting())) {
            // Cancel the store.
            store.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        }
        if (expander != null &&  (expander.isStarted() || expander.isRunning())) {
            // Cancel the expander.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_BASE + "action.LOAD").equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the maximum age is 86400000 ms, that is 24 hours.
                final long maxAgeMillis = intent.getLongExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if (fileName == null || "".equals(fileName)) {
                    // No file name given.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    final Playlist playlistObj = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled load is reported
                    // as CANCELLED_LOADING even if a playlist came back.
                    if (cancelled  || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else {
                        if (playlistObj != null) {
                            // Loaded successfully.
                            if (playlistObj != null) {
                                Intent statusIntent = new Intent();
                                statusIntent.setAction(ACTION_BASE + "broadcast.PLAYLIST_LOADED");
                                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // lastPlaylist is set before the broadcast, so a receiver calling
                                // getLastPlaylist gets the newly loaded playlist.
                                lastPlaylist = playlistObj;
                                statusIntent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.FILENAME", fileName);
                                statusIntent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.PLAYLIST_ID", playlistObj.id);
                                localBroadcastManager.sendBroadcast(statusIntent);
                            }
                        } else {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED");
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status sent here gives the reason set in loadPlaylist, such as
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            statusIntent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.STATUS", status.name());
                            statusIntent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.FILENAME", fileName);
                            localBroadcastManager.sendBroadcast(statusIntent);
                        }
                    }
                }
            }
            else if ((ACTION_BASE + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND always starts from the current lastPlaylist, so a LOAD or setLastPlaylist
                // must come first.
                final Playlist playlistObj = lastPlaylist;
                Playlist newPlaylistObj = null;
                if (playlistObj == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String playlistID = playlistObj.id;

                    // All four resource ids come from the intent and default to 0 when absent, so
                    // the sender must supply each of them.
                    final int filesResID        = intent.getIntExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID       = intent.getIntExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResID = intent.getIntExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID   = intent.getIntExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String fileName = intent.getStringExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.FILENAME");
                    // A null file name passes the empty-string check; if the save flag is also
                    // set, savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistObj.id);
                        return;
                    }
                    else if (playlistObj != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlistObj.id,
                                    playlistObj.title);
                            if (expander != null) {

                                final String[] filesArray = resources.getStringArray(filesResID);
                                final String[] titlesArray = resources.getStringArray(titlesResID);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsResID);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesResID);

                                // The new playlist keeps the shuffle, playback and repeat modes of
                                // the playlist it was expanded from.
                                expander.shuffleMode = playlistObj.shuffleMode;
                                expander.playbackMode = playlistObj.playbackMode;
                                expander.repeatMode = playlistObj.repeatMode;

                                newPlaylistObj = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // A cancelled expander wins over any playlist it built, so a cancelled
                    // expansion is never published or saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (newPlaylistObj != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the new playlist before listeners get the
                        // PLAYLIST_EXPANDED broadcast.
                        AudioService.onPlaylistExpanded(newPlaylistObj);

                        // Notify listeners.
                        if (newPlaylistObj != null) {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(ACTION_BASE + "broadcast.PLAYLIST_EXPANDED");
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces lastPlaylist, so a later SAVE or
                            // EXPAND works on it.
                            lastPlaylist = newPlaylistObj;
                            statusIntent.putExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.PLAYLIST_ID", newPlaylistObj.id);
                            localBroadcastManager.sendBroadcast(statusIntent);
                        }

                        if (saveAfterExpanding) {
                            // Saving runs on the same worker thread, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylistObj, fileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
            }
            else if ((ACTION_BASE + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("net.mivorio.dev540217.app656642.PlaylistManager.extra.FILENAME");
                // Saves whatever lastPlaylist holds at this moment, which may come from an earlier
                // LOAD, EXPAND or setLastPlaylist.
                savePlaylist(lastPlaylist, fileName);
            }
            else if ((ACTION_BASE + "action.CANCEL").equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as an intent arrives, so a CANCEL can
        // reach work that is already running instead of waiting in the queue behind it.
        if (intent != null && (ACTION_BASE + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;

            if (store != null) {
                store.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // The service is asked to stop, and onDestroy then cancels any read or expansion still
            // marked as started or running.
            stopSelf();
        }

        // The CANCEL intent is still passed to the superclass and later reaches onHandleIntent,
        // where that branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
