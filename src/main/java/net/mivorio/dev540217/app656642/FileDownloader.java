/*
 * Downloads a URL to a local file on the IntentService worker thread and reports each stage as a
 * local broadcast that carries the request intent's extras. onHandleIntent reads the URI, target
 * path, accept header, rejected MIME types and overwrite flag, then downloadFile holds a Wi-Fi
 * lock while HttpDownloader transfers the data and calls back into ProgressReporter. A CANCEL
 * intent is acted on in onStartCommand, on the main thread, before it is queued. It matches the
 * cancel against fromUri and timestamp and then sets the volatile cancelled flags, which the
 * worker thread reads.
 */
package net.mivorio.dev540217.app656642;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;

/**
 * An Intent Service for downloading files.
 */
public class FileDownloader extends IntentService {

    /**
     * URI of the job in progress, written on the worker thread and read by onStartCommand on the
     * main thread, hence volatile.
     */
    private volatile String fromUri;
    /**
     * Timestamp extra of the job in progress, 0 when the request had none.
     */
    private volatile long timestamp;
    /**
     * Set by a matching CANCEL or by onDestroy, and cleared at the start of each job.
     * onHandleIntent checks it after downloadFile returns to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast goes through it, so they stay within the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Reporter of the current job, replaced per job, so cancel and onDestroy can reach the one
     * HttpDownloader is calling.
     */
    ProgressReporter progressReporter;

    /**
     * The name given to IntentService labels its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the live reporter, so the next onProgress call returns true
        // before teardown.
        cancelled = true;
        if (progressReporter != null)
            progressReporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("net.mivorio.dev540217.app656642.FileDownloader.action.CANCEL")) {
                    final String uri = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("net.mivorio.dev540217.app656642.extra.TIMESTAMP", 0);
                    // Passes unless both timestamps are nonzero and the cancel is older. For
                    // example, a cancel stamped 100 against a job stamped 200 fails, while 200
                    // against 200 passes, and so does 0 on either side.
                    boolean timestampCheck = timestamp == 0 || this.timestamp == 0 || !(timestamp < this.timestamp);

                    // A CANCEL without a URI extra always takes effect. Otherwise the URI must be
                    // nonempty, equal the running job's URI and pass the timestamp check.
                    if (uri == null || (uri.length() > 0 && uri.equals(this.fromUri) && timestampCheck)) {
                        cancelled = true;
                        if (progressReporter != null)
                            progressReporter.cancelled = true;
                        // Reports the running job's URI, overriding any FROM_URI copied from the
                        // cancel intent's extras.
                        broadcastCancelled(fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File downloadedFile;
        // A CANCEL was handled in onStartCommand; its queued copy has nothing left to do.
        if ("net.mivorio.dev540217.app656642.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // The flag is shared across jobs, so it is reset before this one starts.
        cancelled = false;
        // Published before the transfer so a cancel arriving meanwhile can be matched against this
        // job.
        fromUri = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.FROM_URI");
        timestamp = intent.getLongExtra("net.mivorio.dev540217.app656642.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("net.mivorio.dev540217.app656642.extra.ACCEPT_HEADER");
        Collection<String> unacceptableTypes = intent.getStringArrayListExtra("net.mivorio.dev540217.app656642.extra.UNACCEPTABLE_MIME_TYPES");
        // A missing extra means overwrite.
        boolean overwrite = intent.getBooleanExtra("net.mivorio.dev540217.app656642.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {
            downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableTypes, overwrite, intent);
        } else {
            // Without a URI or target path nothing is fetched; ERROR carries a string resource
            // message.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // downloadFile can return a File after a cancelled transfer, so the flag is checked first
        // and wins.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // Null here means downloadFile caught an IOException and already sent ERROR.
        if (downloadedFile != null)
            broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
    }

    /**
     * Returns the target File, or null after broadcasting ERROR for an IOException. An
     * IllegalArgumentException, such as one from an unguessable file name, is not caught and
     * leaves onHandleIntent with no broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableTypes, boolean overwrite, Intent sourceIntent) {
        if (fromUri == null || toPath == null)
            return null;

        File toFile = new File(toPath);
        // For a directory, the name is guessed from the URL: a URL ending in /files/report.pdf
        // saves as report.pdf inside that directory.
        if (toFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, fileName);
        }

        // An existing file counts as done, so DOWNLOADED follows with no DOWNLOADING broadcast and
        // no network access.
        if (!overwrite && toFile.exists())
            return toFile;

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A full-mode lock keeps Wi-Fi up during the transfer. Because it is not reference
        // counted, the single release in finally frees it.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquire throws UnsupportedOperationException, the failure is logged and
                    // the download goes on without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            broadcastDownloading(fromUri, toFile.getAbsolutePath(), sourceIntent);
            // Built on a copy of the request intent. The field lets other threads flag it, while
            // the local pins this job's instance.
            progressReporter = new ProgressReporter(fromUri, new Intent(sourceIntent));
            ProgressReporter reporter = progressReporter;
            if (fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");
            HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // A rejected content type becomes a FileNotFoundException, an IOException, so it
                // takes the ERROR path with that message.
                if (unacceptableTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableTypes))
                    throw new FileNotFoundException("Unacceptable content-type.");
                HttpDownloader.download(connection, toFile, reporter);
            }
            return toFile;
        } catch (IOException e) {
            // The exception message becomes ERROR_MESSAGE, and the method falls through to return
            // null.
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), sourceIntent);
        }
        finally {
            // isHeld guards the release, since acquire may have failed or been skipped.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return null;
    }

    /**
     * Each broadcast copies the request's extras first, then overwrites FROM_URI and, where given,
     * TO_PATH. Receivers therefore see their own request keys plus the result.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev540217.app656642.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent);
        intent.putExtra("net.mivorio.dev540217.app656642.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev540217.app656642.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev540217.app656642.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent);
        intent.putExtra("net.mivorio.dev540217.app656642.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev540217.app656642.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev540217.app656642.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent);
        intent.putExtra("net.mivorio.dev540217.app656642.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev540217.app656642.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent);
        intent.putExtra("net.mivorio.dev540217.app656642.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev540217.app656642.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Turns HttpDownloader callbacks into PROGRESS broadcasts and hands the job's cancel flag back
     * through onProgress's return value.
     */
    private final class ProgressReporter implements HttpDownloader.DownloadCallback {

        /**
         * Written from the main thread by cancel or onDestroy and read on the worker thread, hence
         * volatile.
         */
        volatile boolean cancelled;
        private String uri;
        private Intent sourceIntent;
        /**
         * Stays 0 until setTotalBytes is called, and 0 feeds both the broadcasts and the interval.
         */
        private long totalBytes;

        ProgressReporter(String uri, Intent sourceIntent) {
            this.uri = uri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final boolean onProgress(long progress) {
            // Once cancelled, no PROGRESS is sent, and true is returned to the caller.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("net.mivorio.dev540217.app656642.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null)
                    intent.putExtras(sourceIntent);
                intent.putExtra("net.mivorio.dev540217.app656642.extra.FROM_URI", uri);
                intent.putExtra("net.mivorio.dev540217.app656642.extra.PROGRESS_BYTES", progress);
                intent.putExtra("net.mivorio.dev540217.app656642.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // Bytes between progress reports: 5% of the total, but no less than 2 MiB.
        @Override
        public final int getProgressInterval() {
            int minProgressUpdate = 2 * 1024 * 1024;
            // For a 100 MiB total this gives 5 MiB. For 10 MiB it gives 512 KiB, so the 2 MiB
            // floor wins. A total of 0 gives 0, which also falls back to 2 MiB.
            int fivePercentOfTotal = (int)(totalBytes * .05);
            return Math.max(fivePercentOfTotal, minProgressUpdate);
        }
    }
}
