/*
 * Keeps an in-memory audio cache map for the current cache file name and coordinates the worker
 * services that download, load, save and update cache entries. Work is started with intents, and
 * the workers answer with local broadcasts that the four inner receivers handle. A download runs
 * as follows: startDownload marks the item QUEUED, counts it, goes foreground and starts
 * FileDownloader. The downloader's broadcasts then update item statuses and pendingUrls and count
 * the download down. When the count reaches zero, the service saves the map if it changed and
 * leaves the foreground. Status changes stamp lastChangeTime, and a completed save moves
 * lastSaveTime; comparing the two decides whether a save is needed. The names in loadingFileName
 * and savingFileName stop the same load or save from starting twice while one is running.
 */
package net.mivorio.dev540217.app656642;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import net.mivorio.dev540217.app656642.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Its AudioCacheApi methods are called both through the binder and from onStartCommand, which maps
 * each action string to one of them.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    //region Statics
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * An empty or null name is ignored. A null map removes the entry instead of storing it:
     * putCacheMap("a", null) drops "a". ConcurrentHashMap does not accept null values, so removal
     * is the only way to clear an entry.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() == 0) return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null) {
            if (cacheMap != null)
                cacheMaps.put(fileName, cacheMap);
            else
                cacheMaps.remove(fileName);
        }
    }
    /**
     * Returns null for an empty or null name, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() == 0) return null;
        if (cacheMaps != null)
            return cacheMaps.get(fileName);
        return null;
    }
    //endregion

    //region Fields
    private StatusListener listener;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * localBroadcastManager. onCreate registers a receiver only when its field is null, and
     * onDestroy unregisters it and nulls the field.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Wall-clock milliseconds. For example, a change at 1000 and a save started at 1200 give
     * lastSaveTime 1200 once SAVED arrives, so no changes are pending. A further change at 1300,
     * made while that save ran, stays pending.
     */
    private long lastSaveTime, lastChangeTime, saveStartTime;
    /**
     * savingFileName and loadingFileName are "" when no save or load runs. They hold the name of
     * the running one so that the same request is not started again. When pendingFileName is
     * non-empty, the saver receiver starts a load for it after the current save ends.
     */
    private String
            currentFileName = "", // file name of the current cache
            savingFileName, // current saving file name
            loadingFileName, // current loading file name
            pendingFileName = ""; // pending file name
    /**
     * Built once and reused, so progress updates change the same builder and keep its title, icon
     * and ongoing flag.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Holds the URIs this instance has started or seen downloading. It is either null or
     * non-empty, because each removal that empties it sets it back to null; isPendingUrl accepts
     * the null case.
     */
    private Set<String> pendingUrls;
    /**
     * Raised once per download started by startDownload and lowered once when a tracked download
     * completes, is cancelled or fails. It is clamped at zero. Reaching zero triggers
     * saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Every receiver here is registered with this manager and every broadcast is sent through it,
     * so these messages stay inside the app process.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    //endregion

    //region Base overrides
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers below are registered with it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // Sets the application context on the static ConnectivityChecker, ahead of the isOnline
        // calls made by startDownload and deleteCachedFile.
        ConnectivityChecker.context = getApplicationContext();
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. The id "audio_cache" must match
        // the id used in getDownloadNotificationBuilder. Low importance, no lights, no vibration,
        // no badge and a hidden lock-screen entry keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache",
                channelName,
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a null or EMPTY map with a fresh one bound to mapListener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);
        // The field initializer cannot attach statusListener, because that field is declared after
        // cacheMap, so it is attached here. Without it, status changes would neither stamp
        // lastChangeTime nor be broadcast.
        cacheMap.statusListener = statusListener;

        // Listens for the five FileDownloader outcomes. FileDownloaderReceiver turns them into
        // item statuses, pendingUrls updates and the active download count.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "net.mivorio.dev540217.app656642.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("net.mivorio.dev540217.app656642.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("net.mivorio.dev540217.app656642.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("net.mivorio.dev540217.app656642.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev540217.app656642.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "net.mivorio.dev540217.app656642.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("net.mivorio.dev540217.app656642.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev540217.app656642.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts the service with no save running, so the equality check in startSaver
                // does not match a stale name.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "net.mivorio.dev540217.app656642.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("net.mivorio.dev540217.app656642.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("net.mivorio.dev540217.app656642.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev540217.app656642.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Starts the service with no load running, so startLoader does not skip the first
                // request.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "net.mivorio.dev540217.app656642.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("net.mivorio.dev540217.app656642.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev540217.app656642.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no worker broadcast reaches this instance while it
        // is being torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a separate saver service if changes are pending. That save can finish after this
        // instance is gone, and its SAVED broadcast is then no longer received here.
        saveIfChanged();
        // The maps stay in the static registry, so their listeners are detached to stop callbacks
        // into this destroyed service.
        if (cacheMap != null)
            cacheMap.statusListener = null;
        if (cacheMap != null)
            cacheMap.listener = null;
        if (cacheMaps != null)
            for (AudioCacheMap map : cacheMaps.values()) {
                map.statusListener = null;
                map.listener = null;
            }
        // With the map cleared, the AudioCacheApi getters return their defaults (false,
        // CacheItem.empty() or "") instead of touching a detached map.
        cacheMap = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // START only brings the service up. SAVE_CACHE and LOAD_CACHE fall back to currentFileName
        // when no FILENAME extra is given, and an empty result is then ignored by startSaver or
        // startLoader.
        if (action.equals("net.mivorio.dev540217.app656642.AudioCache.action.START")) {
        } else if (action.equals("net.mivorio.dev540217.app656642.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            // With ONLY_IF_CHANGED set, the save runs only when hasPendingChanges is true. For
            // example, no FILENAME extra, currentFileName "a" and no change since the last save
            // mean nothing is started.
            boolean ifChanged = intent.getBooleanExtra(
                "net.mivorio.dev540217.app656642.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || hasPendingChanges())
                saveCache(fileName);
        } else if (action.equals("net.mivorio.dev540217.app656642.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            startLoader(fileName);
        } else if (action.equals("net.mivorio.dev540217.app656642.AudioCache.action.SET_ITEM")) {
            // no-op
        } else if (action.equals("net.mivorio.dev540217.app656642.AudioCache.action.DOWNLOAD")) {
            // The extras go straight to startDownload. Its boolean result, false when offline or
            // given an empty URI, is not used here.
            String fromUri = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.mivorio.dev540217.app656642.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.mivorio.dev540217.app656642.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                intent.getParcelableExtra("net.mivorio.dev540217.app656642.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("net.mivorio.dev540217.app656642.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }
    //endregion

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // startDownload stamps each download with the cache file name current at that time. A
            // download therefore counts as current only if no switchCacheFile has happened since.
            final String action = intent.getAction();
            final String audioCacheFileName =
                intent.getStringExtra("net.mivorio.dev540217.app656642.extra.AUDIO_CACHE_FILENAME");
            // When this is false, an event is still applied if the current map already holds the
            // URI.
            boolean forCurrentFileName = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);
            // Also records URIs started outside startDownload in pendingUrls, so their completion
            // is found later. This path does not raise activeDownloads.
            if ("net.mivorio.dev540217.app656642.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (forCurrentFileName || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.TO_PATH");
                    cacheMap.setItemStatus(fromUri, CacheItemStatus.DOWNLOADING);
                    addPendingUrl(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("net.mivorio.dev540217.app656642.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (forCurrentFileName || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.TO_PATH");
                    // The flag is set before the status becomes DOWNLOADED. statusListener, which
                    // the map holds, stamps lastChangeTime for the status change it reports, so
                    // the save triggered below finds changes pending.
                    cacheMap.setItemFlag(fromUri, true);
                    cacheMap.setItemStatus(fromUri, CacheItemStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(
                        "net.mivorio.dev540217.app656642.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                            intent.getParcelableExtra("net.mivorio.dev540217.app656642.extra.AUTOPLAY_INTENT");
                        // A PendingIntent cancelled by its owner throws CanceledException, and
                        // that failure is ignored so the rest of the completion still runs.
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Read before the removal below, which would otherwise make it false. Despite
                    // its name, allowBroadcast gates only the counter. broadcastDownloaded runs
                    // either way.
                    boolean isPendingUrl = isPendingUrl(fromUri);
                    boolean allowBroadcast = forCurrentFileName || isPendingUrl;
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (allowBroadcast) {
                        --activeDownloads;
                        // For example, two downloads give a count of 2. The first DOWNLOADED
                        // lowers it to 1 and nothing else happens; the second lowers it to 0,
                        // saves if changed and removes the notification. The clamp keeps an extra
                        // decrement from leaving the count below zero.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // if it's not current cache, notify updater of change
                if (!forCurrentFileName) {
                    String toPath = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.TO_PATH");
                    if (audioCacheFileName != null && audioCacheFileName.length() > 0 &&
                            fromUri != null && fromUri.length() > 0 &&
                            toPath != null && toPath.length() > 0) {
                        // All extras of the downloader broadcast are copied, including AUTOPLAY
                        // and AUTOPLAY_INTENT. KEY, PATH and AUDIO_CACHE_FILENAME are then set
                        // explicitly so the updater gets them under its own names.
                        context = getApplicationContext();
                        Intent whatIntent = new Intent(
                            "net.mivorio.dev540217.app656642.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, context, AudioCacheUpdater.class);
                        if (intent != null)
                            whatIntent.putExtras(intent.getExtras());
                        whatIntent.putExtra("net.mivorio.dev540217.app656642.extra.AUDIO_CACHE_FILENAME",
                            audioCacheFileName);
                        whatIntent.putExtra("net.mivorio.dev540217.app656642.extra.KEY", fromUri);
                        whatIntent.putExtra("net.mivorio.dev540217.app656642.extra.PATH", toPath);
                        // Started as a foreground service, which on Android O and later obliges
                        // the updater to call startForeground shortly after it starts.
                        android.support.v4.content.ContextCompat.startForegroundService(
                            AudioCacheService.this, whatIntent);
                    }
                }
            }
            if ("net.mivorio.dev540217.app656642.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (forCurrentFileName || cacheMap.hasItem(fromUri))) {
                    // Missing byte counts default to 0. Both counts are narrowed to int for
                    // setProgress.
                    long progress = intent.getLongExtra("net.mivorio.dev540217.app656642.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("net.mivorio.dev540217.app656642.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.TO_PATH");
                    // Keeps the text after the last '/' or, failing that, the last '\\'. For
                    // example, "/data/c/a.mp3" gives "a.mp3", "c\\b.ogg" gives "b.ogg" and "track"
                    // stays "track".
                    String baseFileName = "";
                    if (toPath != null) {
                        int index = toPath.lastIndexOf('/');
                        if (index < 0)
                            index = toPath.lastIndexOf('\\');
                        if (index >= 0) {
                            baseFileName = toPath.substring(index + 1);
                        } else {
                            baseFileName = toPath;
                        }
                    }
                    Notification notification = getDownloadNotificationBuilder()
                        .setContentText(baseFileName)
                        .setProgress((int)total, (int)progress, false)
                        .build();
                    // Uses the same id as startForeground in startDownload, so progress replaces
                    // the foreground notification rather than adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("net.mivorio.dev540217.app656642.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.FROM_URI");
                // isPendingUrl lets downloads this instance tracks for another cache file still be
                // counted down, even though their status is not stored in the current map.
                if (fromUri != null && fromUri.length() > 0 &&
                        (forCurrentFileName || cacheMap.hasItem(fromUri) || isPendingUrl(fromUri))) {
                    if (forCurrentFileName || cacheMap.hasItem(fromUri))
                        cacheMap.setItemStatus(fromUri, CacheItemStatus.CANCELLED);
                    // A cancelled download is removed from pendingUrls and uncounted on the same
                    // terms as a completed one, also when the current map does not hold its key.
                    if (forCurrentFileName || isPendingUrl(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("net.mivorio.dev540217.app656642.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (forCurrentFileName || cacheMap.hasItem(fromUri) || isPendingUrl(fromUri))) {
                    if (forCurrentFileName || cacheMap.hasItem(fromUri))
                        cacheMap.setItemStatus(fromUri, CacheItemStatus.ERROR);
                    // A non-empty message goes out through the one-argument broadcastErrorMessage,
                    // which carries it in the FILE extra. Otherwise broadcastError sends an empty
                    // FILE.
                    String errorMessage = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (forCurrentFileName || isPendingUrl(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    //region Internal
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }
    /**
     * Stores the flag under "notfound_" plus the file name in private preferences. mergeAndDelete
     * reads it and skips that name. apply writes the change asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * A request for the name already being saved is dropped, not queued. A request for another
     * name replaces savingFileName, so a SAVED broadcast for the earlier name is then ignored. For
     * example, while "a" is saving, saveCache("a") does nothing, and saveCache("b") starts a
     * second save. The map is registered under the name before the saver starts. saveStartTime is
     * taken before the start, so changes made during the save stay pending.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            if (fileName.equals(savingFileName)) return;
            Intent whatIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, cacheMap);
            whatIntent.putExtra("net.mivorio.dev540217.app656642.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, whatIntent);
        }
    }
    /**
     * With no registered map, a fresh empty map becomes current and a load is started. The
     * loader's LOADED broadcast later calls this again with mergeOld true. With a registered map,
     * its listeners are reattached, since onDestroy detaches them. mergeOld folds the current map
     * into it only when it is a different object.
     */
    private void applyCacheFile(String fileName, boolean mergeOld) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            map.listener = mapListener;
            map.statusListener = statusListener;
            if (mergeOld && cacheMap != null && map != cacheMap)
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        // Set only after cacheMap has been swapped, so both fields name the same cache when this
        // method returns.
        currentFileName = fileName;
    }
    /**
     * Strictly greater: equal timestamps count as saved. Both start at 0, so a new instance has
     * nothing pending.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses the "audio_cache" channel created in onCreate. setOnlyAlertOnce keeps the
            // repeated progress updates silent.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }
    /**
     * ArraySet ignores duplicates, so seeing the same URI in startDownload and then in the
     * DOWNLOADING broadcast adds it once.
     */
    private void addPendingUrl(String fromUri) {
        if (pendingUrls == null)
            pendingUrls = new android.support.v4.util.ArraySet<>();
        pendingUrls.add(fromUri);
    }
    /**
     * The FILE extra is "" when no file or message is attached to the error.
     */
    void broadcastError() {
        Intent whoIntent = new Intent();
        whoIntent.setAction("net.mivorio.dev540217.app656642.AudioCache.broadcast.ERROR");
        whoIntent.addCategory(Intent.CATEGORY_DEFAULT);
        whoIntent.putExtra("net.mivorio.dev540217.app656642.extra.FILE", "");
        localBroadcastManager.sendBroadcast(whoIntent);
    }
    /**
     * Ignores empty names and a name already loading. Clearing a matching pendingFileName keeps
     * the saver receiver from starting the same load again after the next save.
     */
    void startLoader(String fileName) {
        if (fileName == null || fileName.length() == 0) return;
        if (fileName.equals(loadingFileName)) return;
        Intent whatIntent = new Intent(this, AudioCacheLoader.class);
        whatIntent.putExtra("net.mivorio.dev540217.app656642.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(whatIntent);
        if (fileName.equals(pendingFileName))
            pendingFileName = "";
    }
    /**
     * DOWNLOADED is sent both for the current map and, through the updater receiver, for other
     * cache files.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent whoIntent = new Intent();
        whoIntent.setAction("net.mivorio.dev540217.app656642.AudioCache.broadcast.DOWNLOADED");
        whoIntent.addCategory(Intent.CATEGORY_DEFAULT);
        whoIntent.putExtra("net.mivorio.dev540217.app656642.extra.FROM_URI", fromUri);
        whoIntent.putExtra("net.mivorio.dev540217.app656642.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(whoIntent);
    }
    void broadcastDownloading(String fromUri, String toPath) {
        Intent whoIntent = new Intent();
        whoIntent.setAction("net.mivorio.dev540217.app656642.AudioCache.broadcast.DOWNLOADING");
        whoIntent.addCategory(Intent.CATEGORY_DEFAULT);
        whoIntent.putExtra("net.mivorio.dev540217.app656642.extra.FROM_URI", fromUri);
        whoIntent.putExtra("net.mivorio.dev540217.app656642.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(whoIntent);
    }
    void broadcastDeleted(String fromUri, String path) {
        Intent whoIntent = new Intent();
        whoIntent.setAction("net.mivorio.dev540217.app656642.AudioCache.broadcast.DELETED");
        whoIntent.addCategory(Intent.CATEGORY_DEFAULT);
        whoIntent.putExtra("net.mivorio.dev540217.app656642.extra.FROM_URI", fromUri);
        whoIntent.putExtra("net.mivorio.dev540217.app656642.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(whoIntent);
    }
    // sends the message as the error's file extra
    void broadcastErrorMessage(String errorMessage) {
        Intent whoIntent = new Intent();
        whoIntent.setAction("net.mivorio.dev540217.app656642.AudioCache.broadcast.ERROR");
        whoIntent.addCategory(Intent.CATEGORY_DEFAULT);
        whoIntent.putExtra("net.mivorio.dev540217.app656642.extra.FILE", errorMessage);
        localBroadcastManager.sendBroadcast(whoIntent);
    }
    /**
     * Unlike the one-argument version, this one carries the text in ERROR_MESSAGE and the URI in
     * FILE.
     */
    void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent whoIntent = new Intent();
        whoIntent.setAction("net.mivorio.dev540217.app656642.AudioCache.broadcast.ERROR");
        whoIntent.addCategory(Intent.CATEGORY_DEFAULT);
        whoIntent.putExtra("net.mivorio.dev540217.app656642.extra.ERROR_MESSAGE", errorMessage);
        whoIntent.putExtra("net.mivorio.dev540217.app656642.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(whoIntent);
    }
    void broadcastLoaded(String fileName) {
        Intent whoIntent = new Intent();
        whoIntent.setAction("net.mivorio.dev540217.app656642.AudioCache.broadcast.LOADED");
        whoIntent.addCategory(Intent.CATEGORY_DEFAULT);
        whoIntent.putExtra("net.mivorio.dev540217.app656642.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(whoIntent);
    }
    void broadcastCancelled(String fileName) {
        Intent whoIntent = new Intent();
        whoIntent.setAction("net.mivorio.dev540217.app656642.AudioCache.broadcast.CANCELLED");
        whoIntent.addCategory(Intent.CATEGORY_DEFAULT);
        whoIntent.putExtra("net.mivorio.dev540217.app656642.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(whoIntent);
    }
    /**
     * Accepts a null set or a null URI and returns false for either.
     */
    boolean isPendingUrl(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    /**
     * Turns a map's file-deletion report into DELETED on success, or into an ERROR naming the path
     * on failure. Declared before cacheMap so that it is already assigned when the cacheMap
     * initializer passes it in: Java runs field initializers in text order.
     */
    private AudioCacheMap.CacheMapListener mapListener =
        new AudioCacheMap.CacheMapListener() {
        @Override
        public void onFileDeleted(String from, String path, boolean success) {
            if (success)
                broadcastDeleted(from, path);
            else
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Package-private and replaced on each cache switch or merge. Every API method reads whichever
     * map is current at call time.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Each status change a map reports stamps lastChangeTime, which is what makes
     * hasPendingChanges true. It also broadcasts STATUS_CHANGE with the status name and key, and
     * forwards the change to the optional listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItemStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent whoIntent = new Intent();
            whoIntent.setAction("net.mivorio.dev540217.app656642.AudioCache.broadcast.STATUS_CHANGE");
            whoIntent.addCategory(Intent.CATEGORY_DEFAULT);
            whoIntent.putExtra("net.mivorio.dev540217.app656642.extra.STATUS", status.name());
            whoIntent.putExtra("net.mivorio.dev540217.app656642.extra.FILE", key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(whoIntent);
            if (AudioCacheService.this.listener != null)
                AudioCacheService.this.listener.onStatusChanged(key, status);
        }
    };
    //endregion

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A merge LOADED acts only when the loaded file is not the current one and the
            // registry holds its map. That map absorbs the current map, becomes current and is
            // registered under currentFileName. The source file is deleted, marked not found and
            // removed from the registry. For example, with current "main", mergeAndDelete("old")
            // leaves registry["main"] holding the map of "old", now merged.
            if ("net.mivorio.dev540217.app656642.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                        "net.mivorio.dev540217.app656642.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean shouldBroadcast = false;
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap map = getCacheMap(fileName);
                            if (map != null) {
                                map.listener = mapListener;
                                map.statusListener = statusListener;
                                if (map != cacheMap && cacheMap != null)
                                    map.mergeFrom(cacheMap);
                                cacheMap = map;
                                putCacheMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in a FileDeleteTask and the
                                // result is not used.
                                File deleted = getFileStreamPath(fileName);
                                final String deletedPath = deleted.getAbsolutePath();
                                if (deleted.exists())
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                            // nothing to do after removing the merged file
                                        }
                                    }).execute(deletedPath);
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null && fileName != null && fileName.length() > 0)
                                    cacheMaps.remove(fileName);
                                shouldBroadcast = true;
                            }
                        }
                        if (shouldBroadcast) {
                            // Stamped so that the next saveIfChanged writes the merged map under
                            // the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load is applied only if its file is still current. If the cache
                        // was switched from "a" to "b" while "a" loaded, the LOADED for "a" is
                        // ignored and only clears loadingFileName.
                        if (fileName.equals(currentFileName)) {
                            applyCacheFile(fileName, true);
                            if (fileName.equals(pendingFileName))
                                pendingFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        if (fileName.equals(loadingFileName))
                            loadingFileName = "";
                    }
                }
            } else if ("net.mivorio.dev540217.app656642.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.FILENAME");
                // Only the running load is reported. A cancel for an older name is ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("net.mivorio.dev540217.app656642.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "net.mivorio.dev540217.app656642.extra.MERGE_AND_DELETE", false);
                // Errors of a merge load are not reported. Only the running plain load broadcasts
                // an error.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("net.mivorio.dev540217.app656642.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "net.mivorio.dev540217.app656642.extra.MERGE_AND_DELETE", false);
                // Marking the name lets later mergeAndDelete calls for it skip the loader
                // entirely.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Each outcome lowers the count only for keys in pendingUrls, so every download is
            // counted down once. A download for another file that the current map also held was
            // already removed in FileDownloaderReceiver, and here it only gets
            // broadcastDownloaded. One the current map did not hold is still pending here and is
            // counted down now.
            if ("net.mivorio.dev540217.app656642.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(
                            "net.mivorio.dev540217.app656642.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                            intent.getParcelableExtra("net.mivorio.dev540217.app656642.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    if (isPendingUrl(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("net.mivorio.dev540217.app656642.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancels and errors from the updater only count the download down and do not
                // broadcast.
                final String key = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingUrl(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("net.mivorio.dev540217.app656642.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingUrl(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev540217.app656642.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.FILENAME");
                // A SAVED for a name other than the running save is ignored, so saveStartTime
                // always belongs to the save being reported.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Recording the time the save started ends hasPendingChanges, unless a status
                    // changed while the save ran.
                    lastSaveTime = saveStartTime;
                    Intent whoIntent = new Intent();
                    whoIntent.setAction("net.mivorio.dev540217.app656642.AudioCache.broadcast.SAVED");
                    whoIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    whoIntent.putExtra("net.mivorio.dev540217.app656642.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(whoIntent);
                    savingFileName = "";
                    // if we delayed a load, start it now
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("net.mivorio.dev540217.app656642.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so its changes stay pending for
                // the next saveIfChanged.
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    // if we delayed a load, start it now
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("net.mivorio.dev540217.app656642.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.FILENAME");
                // As with a cancel, a failed save leaves the changes pending, and any deferred
                // load is still started.
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    // if we delayed a load, start it now
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    //region AudioCacheApi
    @Override
    public void switchCacheFile(String fileName) {
        // fileName must be non-null. Switching to the current name does nothing. With a named
        // current cache, its map is registered and saved unconditionally, and the new file is
        // applied without merging. With an unnamed current cache, the new file is applied with
        // mergeOld, which only merges when the registry already holds a map for that name. After
        // onDestroy, with no map, the new file is applied directly.
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) return;
                if (currentFileName != null && currentFileName.length() > 0) {
                    putCacheMap(currentFileName, cacheMap);
                    saveCache(currentFileName);
                } else {
                    applyCacheFile(fileName, true);
                    return;
                }
            }
            applyCacheFile(fileName, false);
        }
    }
    @Override
    public boolean startDownload(
            String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already in pendingUrls returns true at once, even with overwrite set, so no second
        // download starts.
        if (isPendingUrl(fromUri)) return true;
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return false;

        // A cached entry whose file is gone falls through and is downloaded again. One whose file
        // exists is marked READY and reported as ALREADY_IN_CACHE with its path.
        if (!overwrite && cacheMap.isCached(fromUri)) {
            String cachedPath = cacheMap.getCachedPath(fromUri);
            if (new File(cachedPath).exists()) {
                cacheMap.setItemStatus(fromUri, CacheItemStatus.READY);
                Intent whoIntent = new Intent();
                whoIntent.setAction("net.mivorio.dev540217.app656642.AudioCache.broadcast.ALREADY_IN_CACHE");
                whoIntent.addCategory(Intent.CATEGORY_DEFAULT);
                whoIntent.putExtra("net.mivorio.dev540217.app656642.extra.FROM_URI", fromUri);
                whoIntent.putExtra("net.mivorio.dev540217.app656642.extra.TO_PATH", cachedPath);
                localBroadcastManager.sendBroadcast(whoIntent);
                // The file is there already, so an autoplay request is answered now.
                if (autoplay && autoplayIntent != null) {
                    try {
                        autoplayIntent.send();
                    } catch (PendingIntent.CanceledException ex) {
                    }
                }
                return true;
            }
        }
        // Offline returns false before anything is counted or queued, so the counter and
        // foreground state stay untouched.
        if (!ConnectivityChecker.isOnline()) {
            return false;
        }
        Notification notification = getDownloadNotificationBuilder()
            .setContentText("")
            .build();
        // The count is raised before going foreground. Each download shares the same notification
        // id, so two calls give a count of 2 but a single notification.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
        cacheMap.setItemStatus(fromUri, CacheItemStatus.QUEUED);
        // The cache directory is created before the temp path is recorded and the final path is
        // handed to FileDownloader.
        File dir = new File(cacheMap.cacheDir());
        dir.mkdirs();
        String tempPath = cacheMap.makeTempPath(fromUri);
        cacheMap.setTempPath(fromUri, tempPath);
        final String finalPath = cacheMap.getCachedPath(fromUri);
        Intent whatIntent = new Intent(this, FileDownloader.class);
        whatIntent.putExtra("net.mivorio.dev540217.app656642.extra.FROM_URI", fromUri);
        whatIntent.putExtra("net.mivorio.dev540217.app656642.extra.TO_PATH", finalPath);
        whatIntent.putExtra("net.mivorio.dev540217.app656642.extra.ACCEPT_HEADER", "audio/*");
        whatIntent.putExtra("net.mivorio.dev540217.app656642.extra.AUTOPLAY", autoplay);
        // Stamps the cache file current now. FileDownloaderReceiver compares it with
        // currentFileName to tell current downloads from those of an earlier file.
        whatIntent.putExtra("net.mivorio.dev540217.app656642.extra.AUDIO_CACHE_FILENAME", currentFileName);
        whatIntent.putExtra("net.mivorio.dev540217.app656642.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            whatIntent.putExtra("net.mivorio.dev540217.app656642.extra.AUTOPLAY_INTENT", autoplayIntent);
        whatIntent.putExtra("net.mivorio.dev540217.app656642.extra.OVERWRITE", false);
        // Responses of type text/html are passed to the downloader as unacceptable.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        whatIntent.putStringArrayListExtra("net.mivorio.dev540217.app656642.extra.UNACCEPTABLE_MIME_TYPES",
            unacceptableMimeTypes);
        startService(whatIntent);
        addPendingUrl(fromUri);
        return true;
    }
    /**
     * These delegating getters and setters act on whichever map is current and fall back to
     * defaults when there is none.
     */
    @Override
    public boolean hasItem(String key) {
        if (cacheMap != null)
            return cacheMap.hasItem(key);
        return false;
    }
    @Override
    public boolean isItemCached(String key) {
        if (cacheMap != null)
            return cacheMap.isCached(key);
        return false;
    }
    @Override
    public CacheItem getItem(String key) {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }
    @Override
    public String getCachedPath(String key) {
        if (cacheMap != null)
            return cacheMap.getCachedPath(key);
        return "";
    }
    @Override
    public boolean download(String key) {
        // A plain download: no overwrite, no autoplay.
        return startDownload(key, false, false, null);
    }
    @Override
    public void setItemFlag(String key, boolean flagged) {
        if (cacheMap != null)
            cacheMap.setItemFlag(key, flagged);
    }
    @Override
    public void setItemStatus(String key, CacheItemStatus status) {
        if (cacheMap != null)
            cacheMap.setItemStatus(key, status);
    }
    @Override
    public void setProgress(String fromUri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(fromUri, progress);
    }
    @Override
    public void mergeAndDelete(String fileName) {
        // fileName must be non-null. Names marked not found, and the current name, are skipped.
        // The loader is started without setting loadingFileName, so a merge neither blocks nor is
        // blocked by a normal load.
        if (fileName.length() > 0) {
            // skip files already known to be missing
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent whatIntent = new Intent(this, AudioCacheLoader.class);
                whatIntent.putExtra("net.mivorio.dev540217.app656642.extra.FILENAME", fileName);
                whatIntent.putExtra("net.mivorio.dev540217.app656642.extra.MERGE_AND_DELETE", true);
                startService(whatIntent);
            }
        }
    }
    @Override
    public boolean deleteCachedFile(final String fromUri) {
        // Returns false, doing nothing, when offline, when there is no map, or when the URI is
        // empty or not cached. True means the delete was started or needed no file work, not that
        // a file was removed.
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0 ||
                !ConnectivityChecker.isOnline() || !cacheMap.isCached(fromUri)) {
            return false;
        }
        final String path = cacheMap.getCachedPath(fromUri);
        // A cached entry with an empty path has nothing on disk to delete, so it returns true with
        // no status change.
        if (path == null || path.length() <= 0) return true;
        File file = new File(path);
        if (file.exists()) {
            FileDeleteTask task = new FileDeleteTask(
                new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteFinished(boolean success) {
                        // On success, the callback clears the flag, resets the status to READY and
                        // broadcasts DELETED with the path. On failure, it broadcasts an error
                        // naming the path.
                        if (success) {
                            cacheMap.setItemFlag(fromUri, false);
                            cacheMap.setItemStatus(fromUri, CacheItemStatus.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorMessage(fromUri,
                                getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
            task.execute(path);
        } else {
            cacheMap.setItemFlag(fromUri, false);
            cacheMap.setItemStatus(fromUri, CacheItemStatus.READY);
        }
        return true;
    }
    @Override
    public void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast
        // then updates the status and the counter in FileDownloaderReceiver.
        if (cacheMap == null || key == null || key.length() <= 0) return;
        CacheItemStatus itemStatus = cacheMap.getItemStatus(key);
        boolean shouldCancel = itemStatus == CacheItemStatus.QUEUED ||
            itemStatus == CacheItemStatus.DOWNLOADING;
        if (shouldCancel) {
            Intent whatIntent = new Intent(
                "net.mivorio.dev540217.app656642.FileDownloader.action.CANCEL", null,
                getApplicationContext(),
                FileDownloader.class);
            whatIntent.putExtra("net.mivorio.dev540217.app656642.extra.FROM_URI", key);
            whatIntent.putExtra("net.mivorio.dev540217.app656642.extra.TIMESTAMP", System.currentTimeMillis());
            whatIntent.putExtra("net.mivorio.dev540217.app656642.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(whatIntent);
        }
    }
    //endregion
}
