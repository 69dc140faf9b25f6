/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The latest playlist is kept in a static field
 * that other code in the package reads and sets. A load reads a file, may reject it as stale, and
 * stores the result as the current playlist. An expand builds a new playlist from the current one
 * plus four string-array resources, and can then save it. Each step writes a status to shared
 * preferences so that static helpers can poll progress, and cancel requests are caught in
 * onStartCommand so they reach work already running.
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

public class Audio192111_PlaylistManager extends IntentService {
	// Intent actions
	private static final String SERVICE_PREFIX = "net.mivorio.dev540217.app656642.Audio192111.PlaylistManager.";
	private static final String ACTION_BROADCAST_PREFIX = SERVICE_PREFIX + "broadcast.";
	private static final String ACTION_LOAD = SERVICE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = SERVICE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = SERVICE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = SERVICE_PREFIX + "action.CANCEL";

	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

	// Extra fields
	private static final String EXTRA_PREFIX = "net.mivorio.dev540217.app656642.PlaylistManager.";
	private static final String EXTRA_FIELD_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FIELD_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FIELD_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_FIELD_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_FIELD_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FIELD_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FIELD_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FIELD_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FIELD_STATUS = EXTRA_PREFIX + "extra.STATUS";

	// Shared preferences
	private static final String SHARED_PREFS = SERVICE_PREFIX.substring(0, SERVICE_PREFIX.lastIndexOf('.'));
	/**
	 * Key for the status enum name, stored in a preferences file named after SERVICE_PREFIX with
	 * its trailing dot removed.
	 */
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Assigned in onCreate and used by every broadcast, so broadcasts depend on onCreate having
	 * run.
	 */
	private LocalBroadcastManager broadcastManager;

	// Set when a cancel request arrives.
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast read this
	 * field, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the latest reader or writer so that onStartCommand and onDestroy, which run on the
	 * main thread, can cancel it while the worker uses it.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives each service instance; a successful load, a successful expand and
	 * setCurrentPlaylist replace it, while expand and save read it.
	 */
	private static Playlist currentPlaylist;

	public Audio192111_PlaylistManager() {
		super("Audio192111_PlaylistManager");
	}

	// Creates an intent for loading a playlist.
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio192111_PlaylistManager.class);
		intent.putExtra(EXTRA_FIELD_FILENAME, filename);
		// Zero turns off the staleness check in loadPlaylist, because that check runs only when
		// maxAgeMillis > 0.
		intent.putExtra(EXTRA_FIELD_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return SERVICE_PREFIX;
	}

	/**
	 * Returns the loaded playlist or null; on null the status is NOT_FOUND, STALE or
	 * ERROR_LOADING, or it is left unchanged when the read was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		Playlist.PlaylistFile loader = this.loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before the read, so the age is measured from when loading
				// started.
				final long now = System.currentTimeMillis();
				loader.read(this, filename);
				// A cancelled load leaves the status as the caller set it. The caller then checks
				// the cancel flags before treating null as "not loaded".
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// Cancelled or failed, so there is nothing to return
					return null;
				}
				// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
				// is 90000000, which exceeds the limit, so the status becomes STALE; a timestamp
				// later than now gives a negative age and is also stale.
				final long age = now - loader.timestamp;
				if (maxAgeMillis > 0
						&& (age < 0 || age > maxAgeMillis)) {
					// The playlist is stale.
					setStatus(PlaylistStatus.STALE);
					playlist = null;
					return playlist;
				}
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent stores the playlist as current and
				// broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, since FileNotFoundException is
				// a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Works from any context, even when the service is not running; it returns UNKNOWN when no
	 * status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				SHARED_PREFS, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(
					PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The status name tells receivers which kind of failure occurred, and filename and playlist id
	 * are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FIELD_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FIELD_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_FIELD_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// The writer goes into the loader field, but onDestroy skips cancelling it while the
		// status is SAVING.
		Playlist.PlaylistFile writer = this.loader = new Playlist.PlaylistFile(playlist);
		if (writer == null) {
			return;
		}
		try {
			writer.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FIELD_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value; blocking here is fine because callers run on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString(PREFS_STATUS, status.name());
				sharedPreferencesEditor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/** True when the last step saved the current playlist. */
	static boolean isSaved(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.SAVED;
	}

	/**
	 * Reads the persisted status, so the answer stays correct across service instances.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Don't interrupt a save
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isReading() || loader.isWriting())) {
			loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
		}
		// Cancels an expansion only while it has started or is running.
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
				// LOADING is stored before the filename is checked, so an empty filename moves
				// straight from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FIELD_FILENAME);
				// The 24-hour default applies only when the extra is absent. createLoadIntent always
				// sets 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_FIELD_MAX_AGE_MILLISECS, 86400000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = null;
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation wins over any status set by loadPlaylist, so a cancelled read
				// reports CANCELLED_LOADING instead of a not-loaded broadcast.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Without a cancel, null means NOT_FOUND, STALE or ERROR_LOADING, and that status
				// travels in the broadcast.
				if (playlist == null) {
					final Intent sendIntent = new Intent();
					sendIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sendIntent.putExtra(EXTRA_FIELD_STATUS, status.name());
					sendIntent.putExtra(EXTRA_FIELD_FILENAME, filename);
					broadcastManager.sendBroadcast(sendIntent);
					return;
				}
				if (playlist != null) {
					final Intent sendIntent = new Intent();
					sendIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced only when a load succeeds.
					currentPlaylist = playlist;
					sendIntent.putExtra(EXTRA_FIELD_FILENAME, filename);
					sendIntent.putExtra(EXTRA_FIELD_PLAYLIST_ID,
							playlist.id);
					broadcastManager.sendBroadcast(sendIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The expansion works from a snapshot, so a later setCurrentPlaylist call does not
				// change its source mid-way.
				final Playlist from = currentPlaylist;
				if (from == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = from == null ? null : from.id;
				Playlist to = null;
				// Each resource id defaults to 0 when its extra is absent.
				final int filesResourceId = intent.getIntExtra(
						EXTRA_FIELD_FILES_RES_ID, 0);
				final int titlesResourceId = intent.getIntExtra(
						EXTRA_FIELD_TITLES_RES_ID, 0);
				final int descriptionsResourceId = intent.getIntExtra(
						EXTRA_FIELD_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResourceId = intent.getIntExtra(
						EXTRA_FIELD_TRACK_TYPES_RES_ID, 0);
				final String filename = intent
						.getStringExtra(EXTRA_FIELD_FILENAME);
				// An empty filename disables the follow-up save; a null filename passes this test,
				// and savePlaylist then ends with ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename))
						&& intent.getBooleanExtra(EXTRA_FIELD_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, from.id);
					return;
				} else if (from != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The expander is stored in the field before it runs so that a cancel
						// request can reach it; the source's description, artwork, author and
						// genre are copied over.
						this.expander = new Playlist.PlaylistExpander(
								from.id, from.title);
						if (expander != null) {
							final String[] files = resources
									.getStringArray(filesResourceId);
							final String[] titles = resources
									.getStringArray(titlesResourceId);
							final String[] descriptions = resources
									.getStringArray(descriptionsResourceId);
							final String[] trackTypes = resources
									.getStringArray(trackTypesResourceId);
							expander.description = from.description;
							expander.artwork = from.artwork;
							expander.author = from.author;
							expander.genre = from.genre;
							to = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrives during expand yields CANCELLED_EXPANDING even when a
				// playlist was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (to == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					setStatus(PlaylistStatus.EXPANDED);
				}
				// AudioService receives the new playlist before the broadcast and before it
				// becomes the current playlist.
				AudioService.onPlaylistExpanded(to);
				// Send the broadcast.
				if (to != null) {
					final Intent sendIntent = new Intent();
					sendIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = to;
					sendIntent.putExtra(EXTRA_FIELD_PLAYLIST_ID,
							to.id);
					broadcastManager.sendBroadcast(sendIntent);
				}
				// The save runs after the EXPANDED broadcast, so the status then moves on to
				// SAVING and ends as SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(to, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again in savePlaylist when the inputs are valid.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FIELD_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread, before queuing, because the worker is busy with the
			// request being cancelled.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any read or expansion still under
				// way.
				stopSelf();
			}
		}
		// Every intent, including cancel, is still queued for onHandleIntent, which does nothing
		// for cancel.
		return super.onStartCommand(intent, flags, startId);
	}
}
