package net.mivorio.dev540217.app656642;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.mivorio.dev540217.app656642.CacheItem.CacheItemStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The audio cache driven by the intents and calls of the screens; HTTP from loopback. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "net.mivorio.dev540217.app656642.";
    private final ScreenHost host = new ScreenHost();
    private final byte[] audio = new byte[3 << 20]; // over 2 MiB, so PROGRESS comes mid-way too
    private final CountDownLatch release = new CountDownLatch(1);
    private List<Intent> received;
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(audio, (byte) 7);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio, 0, 1024);
                out.flush();
                if (path.contains("slow")) {
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(audio, 1024, audio.length - 1024);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        server.start();
        List<String> actions = new ArrayList<>();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED"}) {
            actions.add(P + "AudioCache.broadcast." + action);
        }
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            actions.add(P + "FileDownloader.broadcast." + action);
        }
        received = host.broadcasts(actions.toArray(new String[0]));
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent cacheIntent(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction().substring(P.length()));
        }
        return actions;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            found = intent.getAction().equals(P + action) ? intent : found;
        }
        return found;
    }

    @Test
    public void downloadLandsInTheCacheAndPlaysThenIsAlreadyInCache() throws Exception {
        String url = url("a.mp3");
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("PLAY"), 0);
        host.app.startService(cacheIntent("DOWNLOAD", url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play));
        host.idle();
        String path = last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertEquals(service.getCachedPath(url), path);
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isItemCached(url));
        assertEquals(CacheItemStatus.DOWNLOADED, service.getItem(url).status);
        assertEquals("PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        host.app.startService(cacheIntent("DOWNLOAD", url));
        host.idle();
        assertEquals(path, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        String url = url("slow.mp3");
        host.app.startService(cacheIntent("DOWNLOAD", url));
        host.deliver();
        for (int i = 0; i < 1000 && service.getItem(url).status != CacheItemStatus.DOWNLOADING; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        service.cancelDownload(url);
        host.deliver();
        release.countDown();
        host.idle();
        assertEquals(CacheItemStatus.CANCELLED, service.getItem(url).status);
        assertFalse(service.isItemCached(url));
        assertEquals(0, new File(service.getCachedPath(url)).getParentFile().list().length);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = url("b.mp3");
        service.setItemFlag(url, true);
        File file = new File(service.getCachedPath(url));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        host.app.startService(cacheIntent("DELETE", url));
        host.idle();
        assertFalse(file.exists());
        assertEquals(file.getPath(), last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(service.isItemCached(url));
    }

    @Test
    public void cacheFilesAreSavedSwitchedMergedAndLoaded() throws Exception {
        String url = url("c.mp3");
        service.switchCacheFile("old.dat");
        host.idle();
        service.setItemFlag(url, true);
        host.app.startService(cacheIntent("SAVE_CACHE", null));
        host.deliver();
        Thread.sleep(5);
        service.setItemStatus(url, CacheItemStatus.DOWNLOADED);
        host.idle();
        assertEquals("old.dat", last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        // The status changed while that save ran, so it is still unsaved.
        received.clear();
        host.app.startService(cacheIntent("SAVE_CACHE", null).putExtra(P + "extra.ONLY_IF_CHANGED", true));
        host.idle();
        assertEquals(Arrays.asList("AudioCache.broadcast.SAVED"), actions());

        service.switchCacheFile("shared.dat");
        host.idle();
        assertFalse(service.hasItem(url));
        service.mergeAndDelete("old.dat");
        host.idle();
        assertTrue(service.isItemCached(url));
        assertFalse(host.app.getFileStreamPath("old.dat").exists());

        host.app.startService(cacheIntent("SAVE_CACHE", null));
        host.app.startService(cacheIntent("LOAD_CACHE", null));
        host.idle();
        assertEquals("shared.dat", last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertEquals(CacheItemStatus.DOWNLOADED, service.getItem(url).status);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThroughTheUpdater() throws Exception {
        String url = url("d.mp3");
        service.switchCacheFile("one.dat");
        host.idle();
        service.startDownload(url, false, false, null);
        service.switchCacheFile("two.dat");
        host.idle();
        assertEquals(url, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(service.hasItem(url));
        assertTrue(AudioCacheMap.load(host.app, "one.dat").isCached(url));

        // A download for two.dat that fails once one.dat, which lacks its key, is current again
        // lets the foreground go.
        service.startDownload(url("g.html"), false, false, null);
        service.switchCacheFile("one.dat");
        host.idle();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void fileDownloaderFetchesIntoAFolderWithProgress() throws Exception {
        File folder = host.app.getDir("music", 0);
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url("e.mp3"))
                .putExtra(P + "extra.TO_PATH", folder.getPath())
                .putExtra(P + "extra.TAG", "kept"));
        host.idle();
        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED"), actions());
        Intent done = last("FileDownloader.broadcast.DOWNLOADED");
        assertEquals("kept", done.getStringExtra(P + "extra.TAG"));
        assertArrayEquals(audio, Files.readAllBytes(new File(folder, "e.mp3").toPath()));
    }

    @Test
    public void fileDownloaderRefusesBadRequestsAndUnacceptableTypes() throws Exception {
        File file = new File(host.app.getFilesDir(), "f.html");
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra(P + "extra.TO_PATH", file.getPath()));
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url("f.html"))
                .putExtra(P + "extra.TO_PATH", file.getPath())
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES",
                        new ArrayList<>(Arrays.asList("text/html"))));
        host.idle();
        assertEquals(Arrays.asList("FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.DOWNLOADING",
                "FileDownloader.broadcast.ERROR"), actions());
        assertEquals("Invalid parameters", received.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals("Unacceptable content-type.", received.get(2).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertFalse(file.exists());

        // A cancel with no extras at all cancels whatever runs.
        host.app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, host.app, FileDownloader.class));
        host.idle();
        assertEquals("FileDownloader.broadcast.CANCELLED", actions().get(3));
    }
}
