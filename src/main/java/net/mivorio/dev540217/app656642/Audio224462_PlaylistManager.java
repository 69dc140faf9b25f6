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
 * An {@link IntentService} subclass for loading, expanding and saving playlists in a
 * background thread.
 *
 * Statically caches a reference to the most recently loaded playlist's {@link Playlist} object
 * for access from the main app and keeps the status of the latest operation in
 * {@link SharedPreferences}.
 */
public class Audio224462_PlaylistManager extends IntentService {
	public static final String ACTION_PREFIX = "net.mivorio.dev540217.app656642.Audio224462.PlaylistManager.";
	/** {@link Intent} extras */
	public static final String PARAM_FILENAME               = "net.mivorio.dev540217.app656642.PlaylistManager.extra.FILENAME"; // Value: String
	public static final String PARAM_FILES_RES_ID           = "net.mivorio.dev540217.app656642.PlaylistManager.extra.FILES_RES_ID"; // Value: int
	public static final String PARAM_TITLES_RES_ID          = "net.mivorio.dev540217.app656642.PlaylistManager.extra.TITLES_RES_ID"; // Value: int
	public static final String PARAM_DESCRIPTIONS_RES_ID    = "net.mivorio.dev540217.app656642.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // Value: int
	public static final String PARAM_TRACK_TYPES_RES_ID     = "net.mivorio.dev540217.app656642.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // Value: int
	public static final String PARAM_PLAYLIST_ID            = "net.mivorio.dev540217.app656642.PlaylistManager.extra.PLAYLIST_ID"; // Value: String
	public static final String PARAM_MAX_AGE_MILLISECS      = "net.mivorio.dev540217.app656642.PlaylistManager.extra.MAX_AGE_MILLISECS"; // Value: long
	public static final String PARAM_SAVE_AFTER_EXPANDING   = "net.mivorio.dev540217.app656642.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // Value: boolean
	public static final String PARAM_STATUS                 = "net.mivorio.dev540217.app656642.PlaylistManager.extra.STATUS"; // Value: String

	/**
	 * Drops the trailing dot, so the preferences file is named
	 * "net.mivorio.dev540217.app656642.Audio224462.PlaylistManager".
	 */
	private static final String PREFS_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.'));

	private static final String PREF_NAME_STATUS         = "STATUS";

	/** Broadcast {@link Intent} actions */
	public static final String ACTION_PLAYLIST_LOADED       = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED     = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED        = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR                 = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set on the main thread by a CANCEL intent and read by the worker. It is per instance, so a
	 * new service instance starts uncancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the app can read it after the service stops. It is written only by
	 * broadcastMessage and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcaster;

	public Audio224462_PlaylistManager() {
		super("Audio224462_PlaylistManager");
	}

	/**
	 * Creates an {@link Intent} that makes this service load the playlist in the given file.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio224462_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, fileName);
		// A max age of 0 means the saved playlist is used regardless of its age
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null)
			return;

		final String act = intent.getAction();
		if ((ACTION_PREFIX + "action.LOAD").equals(act)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(PARAM_FILENAME);
			// Default max age is one day
			final long maxAge = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 86400000L);
			// A null or empty filename is reported as ERROR_LOADING without touching any file.
			if (filename != null && !"".equals(filename)) {
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// A cancel from any source suppresses the LOADED broadcast. AudioService may
				// already have been told about the playlist inside loadPlaylist.
				if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
					if (playlist != null)
						broadcastMessage(ACTION_PLAYLIST_LOADED, playlist, filename);
					else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers tell the reason apart by the status that loadPlaylist set,
						// such as NOT_FOUND or STALE.
						broadcastIntent.putExtra(PARAM_STATUS, status.name());
						broadcastIntent.putExtra(PARAM_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if ((ACTION_PREFIX + "action.EXPAND").equals(act)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Local copy, so a concurrent setLoadedPlaylist cannot change the playlist during
			// expansion.
			final Playlist oldPlaylist = loadedPlaylist;
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = oldPlaylist.id;
			Playlist newPlaylist = null;
			// Get parameters from intent
			final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
			final int descResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
			final int typesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(PARAM_FILENAME);
			// A null filename passes this test. savePlaylist then reports ERROR_SAVING.
			final boolean saveNewPlaylist = !"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else {
				final Resources resources = getResources();
				if (resources != null) {
					// Load arrays of file names, titles, descriptions and track types and
					// expand old playlist using these
					playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
					if (playlistExpander != null) {
						final String[] fileNames = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descResId);
						final String[] trackTypes = resources.getStringArray(typesResId);
						final Playlist.PlaylistExpander expander = playlistExpander;
						expander.description = oldPlaylist.description;
						expander.artwork = oldPlaylist.artwork;
						expander.author = oldPlaylist.author;
						expander.genre = oldPlaylist.genre;
						newPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes)
										.build();
					}
				}
			}
			// Checked after expand returns, because cancel() can arrive from the main thread while
			// it runs.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null)
						broadcastMessage(ACTION_PLAYLIST_EXPANDED, newPlaylist, null);
					// Saving happens after the EXPANDED broadcast. A failed save is reported
					// separately as ERROR_SAVING.
					if (saveNewPlaylist)
						savePlaylist(newPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		}
		else if ((ACTION_PREFIX + "action.SAVE").equals(act)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(PARAM_FILENAME);
			// Saves whatever is cached. If nothing is cached, the result is ERROR_SAVING.
			savePlaylist(loadedPlaylist, filename);
		}
		else if ((ACTION_PREFIX + "action.CANCEL").equals(act)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect at once
		// instead of waiting behind the running intent.
		if (intent != null) {
			if ((ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent still reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Load a playlist in background.
	 * @param filename      Filename
	 * @param maxAgeInMSecs Maximum age of previous save in millisecs; 0 or less means no limit
	 * @return Loaded playlist or null if not loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMSecs) {
		PlaylistStatus status;
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				// A cancelled load leaves the status unchanged and returns null.
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
					// Age is measured from just before loading. For example, a save 2 hours old
					// with a one-day limit is FRESH. A timestamp in the future gives a negative
					// age and is STALE.
					final long ageInMSecs = now - playlistLoader.timestamp;
					if (maxAgeInMSecs <= 0 || (ageInMSecs >= 0 && ageInMSecs <= maxAgeInMSecs)) {
						playlist = playlistLoader.createPlaylist(this);
						status = PlaylistStatus.FRESH;
						setStatus(status);
						// AudioService is told before the caller decides whether to broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
				setStatus(status);
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				setStatus(status);
			}
		}
		return playlist;
	}

	/**
	 * Save a playlist in background
	 * @param playlist Playlist to save
	 * @param filename Filename to save as
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees the save in progress.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast 'saved' message
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio224462_PlaylistManager.ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(PARAM_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				// Returns early to skip the error broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Broadcast an error together with the current status
	 * @param filename      Playlist filename
	 * @param playlistId    Playlist id
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio224462_PlaylistManager.ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, so setStatus must be called before this.
		broadcastIntent.putExtra(PARAM_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(PARAM_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Cache the playlist and broadcast a message about it
	 * @param action        Broadcast action
	 * @param playlist      Playlist
	 * @param filename      Playlist filename
	 */
	private void broadcastMessage(final String action, final Playlist playlist, final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This is where the playlist cache is updated. The playlist must be non-null because its
		// id is read below.
		loadedPlaylist = playlist;
		if (filename != null)
			broadcastIntent.putExtra(PARAM_FILENAME, filename);
		broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Set status and save it to {@link SharedPreferences}
	 * @param status Status
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sp = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(PREF_NAME_STATUS, status.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as this
				// returns. It runs on the worker thread.
				ed.commit();
			}
		}
	}

	/**
	 * Get status if it is saved in {@link SharedPreferences}
	 * @param context Context or ContextWrapper
	 * @return Status or <code>UNKNOWN</code> if status is not yet saved
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		// Load preferences if they exist and if they contain the status key
		if (sp != null && sp.contains(PREF_NAME_STATUS))
			status = PlaylistStatus.valueOf(sp.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Whether status is <code>SAVING</code> or <code>EXPANDING</code>
	 * @param context Context
	 * @return <code>true</code> if status is <code>SAVING</code> or <code>EXPANDING</code>
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether status is <code>LOADING</code> or <code>EXPANDING</code>
	 * @param context Context
	 * @return <code>true</code> if status is <code>LOADING</code> or <code>EXPANDING</code>
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether status is <code>EXPANDING</code>
	 * @param context Context
	 * @return <code>true</code> if status is <code>EXPANDING</code>
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Get loaded playlist
	 * @return Loaded playlist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save is left to finish. Loads and expansions are cancelled when the service is
		// destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
				playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
}
