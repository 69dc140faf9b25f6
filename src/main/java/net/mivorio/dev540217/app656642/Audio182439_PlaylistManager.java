/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome to in-app receivers through LocalBroadcastManager. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so other
 * components can poll progress through readStatus and the is... helpers without binding to the
 * service. A loaded or expanded playlist becomes the static currentPlaylist, which later expand
 * and save intents take as their input. Expand and save therefore need an earlier load or a call
 * to setCurrentPlaylist. Cancel intents are handled in onStartCommand on the main thread, where
 * they set flags and cancel the active PlaylistFile or PlaylistExpander that the worker thread
 * checks.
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

public class Audio182439_PlaylistManager extends IntentService
{

	private static final String ACTION_PREFIX = "net.mivorio.dev540217.app656642.Audio182439.PlaylistManager.";
	private static final String EXTRA_PREFIX = "net.mivorio.dev540217.app656642.PlaylistManager.";

	/**
	 * onHandleIntent and onStartCommand match these action names with equals, so senders must use
	 * exactly these strings.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Package-visible so receivers in this package can build intent filters for them; the
	 * broadcasts go only through the local broadcaster.
	 */
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String PREFS_FILENAME = "net.mivorio.dev540217.app656642.Audio182439.PlaylistManager";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. It is the maximum age when a load
	 * intent carries no max-age extra.
	 */
	static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;  // 24 hours

	/**
	 * Mirrors the last value passed to setStatus; broadcastError reads it to fill EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread; volatile makes
	 * the write visible across threads.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	/**
	 * Kept in fields while the worker uses them so that onStartCommand and onDestroy, on the main
	 * thread, can cancel the job in progress.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so it outlives a single service instance and can be read without one; it is replaced
	 * after each successful load or expand.
	 */
	private static Playlist currentPlaylist;


	public Audio182439_PlaylistManager()
	{
		// The name given to the IntentService worker thread.
		super("Audio182439_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio182439_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness test in loadPlaylist, which only applies when
		// maxAgeMillis > 0, so this intent loads the file whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// An invalid playlist or filename gives ERROR_SAVING and an error broadcast. Success gives
		// SAVED and PLAYLIST_SAVED carrying the filename, and an IOException gives ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null)
			{
				try
				{
					playlistFile.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The status extra is taken from the field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns null on any failure. A cancelled load returns without changing the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// Assigned to the field before read starts so a cancel arriving during the read can reach
		// it.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile == null)
		{
			return playlist;
		}
		try {
			// Taken before the read, so the age is measured from the start of the load.
			long currentMillis = System.currentTimeMillis();
			playlistFile.read(this, filename);
			// A cancelled read returns null and leaves the status at LOADING; onHandleIntent then
			// sees isCancelled and records CANCELLED_LOADING.
			if (playlistFile.isCancelled() || playlistFile.hasFailed())
			{
				if (playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			long ageMillis = currentMillis - playlistFile.timestamp;
			// With maxAgeMillis 86,400,000 and a file written 90,000,000 ms ago, the age exceeds
			// the limit and the result is STALE. A negative age, from a timestamp later than now,
			// is STALE too.
			if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
			{
				setStatus(PlaylistStatus.STALE);
				playlist = null;
			}
			else
			{
				playlist = playlistFile.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService learns of the playlist here, before onHandleIntent sends the loaded
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch (FileNotFoundException ex) {
			// This handler must stay ahead of the IOException one, since FileNotFoundException is
			// its subclass and would otherwise be reported as ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit writes synchronously, so readStatus in another component sees the new value once
		// this returns.
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Returns UNKNOWN when no status has been stored; the stored string is always an enum name
		// written by setStatus.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		// These helpers read the stored status rather than the field, so they work from any
		// context without a service instance.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every method that sends a broadcast relies on this having run first.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING, a write in progress is left to finish; otherwise a running
		// read or write is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isReading() || playlistFile.isWriting()))
		{
			playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isStarted()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set first so isLoadingOrExpanding reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Any of the three cancel signals overrides whatever status loadPlaylist recorded.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending so receivers calling getCurrentPlaylist see the new
						// playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("net.mivorio.dev540217.app656642.Audio182439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why
					// nothing was loaded.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Read once so the whole expansion works from the same source even if
				// currentPlaylist changes meanwhile.
				Playlist sourcePlaylist = currentPlaylist;
				Playlist playlist = null;
				String playlistId = null;
				if (sourcePlaylist != null)
				{
					playlistId = sourcePlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Saving after expansion happens only when the intent asks for it and the
					// filename is not empty.
					if (!"".equals(filename))
					{
						if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
						{
							saveAfterExpanding = true;
						}
					}
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander gets the source id and title, and the metadata copied
							// below, so the expanded playlist keeps the source identity.
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.artwork = sourcePlaylist.artwork;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.genre = sourcePlaylist.genre;
								// expand receives the four arrays read from the intent's resource
								// ids, and build produces the resulting playlist.
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander wins over any playlist it may have produced.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"net.mivorio.dev540217.app656642.Audio182439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the source playlist before the broadcast, so receivers and
							// a later save see the expanded one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							// Runs on the same worker thread, so the status moves from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// Without a current playlist there is nothing to expand, so the error carries
					// no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// SAVING is stored here for every request; savePlaylist stores it again for valid
				// input or replaces it with ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so a cancel takes effect while
			// the worker is still busy with an earlier job.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass queues the intent for onHandleIntent, which is how load, expand and save
		// requests reach the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

}
