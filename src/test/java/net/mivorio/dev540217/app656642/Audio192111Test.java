/*
 * Drives the Audio192111 screen through the shared ScreenHost: launch, list rows, playback
 * controls, shuffle and repeat settings, the options and context menus, the track-info dialog,
 * rotation and interstitials. Every test starts from a fresh launch and checks both the screen's
 * views and the AudioService state behind them.
 */
package net.mivorio.dev540217.app656642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio192111 screen as the launcher starts it, on the tracks it ships: a podcast feed
 * (expanded into two one-second episodes), a one-second tone and a three-second live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio192111Test {
    /**
     * The first episode's URL, which the cache service also takes as its key.
     */
    static final String FIRST_EPISODE = "http://media.example/podcast/episode1.wav";
    ScreenHost host;
    AudioService service;

    @Before
    public void setUp() {
        host = new ScreenHost();
        host.launch(Audio192111.class, new Intent(Intent.ACTION_MAIN));
        // The playback service that the launch started; tests assert against it alongside the
        // views.
        service = host.service(AudioService.class);
    }

    private String text(String id) {
        TextView view = host.view(id);
        return view.getText().toString();
    }

    private String dialogTitle() {
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        return title.getText().toString();
    }

    @Test
    public void opensWithTitleTracksAndControls() {
        String screen = host.screen();
        assertTrue(screen, screen.startsWith("title: Audio 192111\n"));
        // The feed lists the newer episode first, so the rows run second episode, first episode,
        // test tone, live radio.
        assertTrue(screen, screen.contains("row 0: Second episode | The newer one\n"));
        assertTrue(screen, screen.contains("row 2: Test tone | A short test tone\n"));
        assertTrue(screen, screen.contains("track_title: No track\nplay [shown]") || screen.contains("play [shown]"));
        assertEquals(View.GONE, host.view("pause").getVisibility());
        // Launch loads, expands and saves the playlist, so the stored status ends at SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio192111_PlaylistManager.readStatus(host.activity()));
    }

    @Test
    public void aTappedTrackPlaysAndItsTimeBlinksWhilePaused() {
        host.tap(3);
        assertEquals("Live radio", service.getCurrentItem().title);
        assertEquals("Live radio", text("track_title"));
        // The stream is three seconds long, and after 1100 ms the elapsed time rounds down to
        // 0:01.
        assertEquals("0:03", text("time_total"));
        host.idleFor(1100);
        assertEquals("0:01", text("time_current"));
        assertEquals(View.VISIBLE, host.view("pause").getVisibility());

        host.press("pause");
        // While paused the elapsed time blinks: hidden after 500 ms, shown again after another
        // 500.
        host.idleFor(500);
        assertEquals(View.INVISIBLE, host.view("time_current").getVisibility());
        host.idleFor(500);
        assertEquals(View.VISIBLE, host.view("time_current").getVisibility());
    }

    @Test
    public void controlsPlayPauseSkipAndSeek() {
        // With nothing playing, next starts row 0 and marks that row activated.
        host.press("next");
        assertEquals("Second episode", service.getCurrentItem().title);
        assertTrue(host.row(0).isActivated());

        host.tap(3);
        host.press("pause");
        assertTrue(service.isPaused());
        host.press("play");
        assertTrue(service.isPlaying());
        // From live radio in row 3, prev goes to the test tone in row 2, and next comes back.
        host.press("prev");
        assertEquals("Test tone", service.getCurrentItem().title);
        host.press("next");
        assertEquals("Live radio", service.getCurrentItem().title);
        // Seeking to 2000 ms moves both the service position and the shown time to 0:02.
        host.seek(2000);
        assertEquals(2000, service.getCurrentPosition());
        assertEquals("0:02", text("time_current"));
        host.menu("stop");
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatComeFromButtonsAndMenuAndAreKept() {
        SharedPreferences prefs = host.app.getSharedPreferences(
                "net.mivorio.dev540217.app656642.AudioActivity", 0);
        ImageView shuffle = host.view("indicator_shuffle");
        ColorFilter off = shuffle.getColorFilter();
        host.press("indicator_shuffle");
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, shuffle.getColorFilter());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", ""));
        host.press("indicator_repeat");
        // Two presses of the repeat button take the mode to ALL_TRACKS.
        host.press("indicator_repeat");
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", ""));

        // The stored modes reach the service when a track is played.
        host.tap(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        int toasts = ShadowToast.shownToastCount();
        host.menu("shuffle_mode_off");
        host.menu("repeat_mode_single");
        // Menu changes show no toast, unlike the buttons, but are still stored.
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", ""));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        host.idleFor(1100);
        // With one-track repeat the one-second episode replays instead of moving on after 1100 ms.
        assertEquals("Second episode", service.getCurrentItem().title);
    }

    @Test
    public void optionsMenuRefreshesTheListAndGoesToTheCurrentTrack() {
        host.menu("refresh");
        assertEquals(PlaylistStatus.SAVED, Audio192111_PlaylistManager.readStatus(host.activity()));
        // After refresh the playlist again holds the four tracks, and the refresh action view is
        // collapsed.
        assertEquals(4, Audio192111_PlaylistManager.getCurrentPlaylist().size());
        assertFalse(shadowOf(host.activity()).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertTrue(host.screen().contains("row 1: First episode"));

        host.menu("goto_current_track");
        // Nothing has been played in this test, so there is no track to go to.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndAStreamsStatistics() {
        host.context(2, 6);
        // For an asset the dialog title is the track title, a blank line, then its joined WAV
        // tags.
        assertEquals("Test tone\n\nTest tone, Tone Maker, Tones, 2024", dialogTitle());
        host.ok();
        host.context(3, 6);
        // For a stream the second part is the song title from the statistics page, and the
        // listener counts appear in the dialog.
        assertEquals("Live radio\n\nLive Show", dialogTitle());
        assertTrue(host.screen().contains("Listeners: 3 (2 unique)\nPeak listeners: 12"));
        host.ok();

        // A stream whose statistics can't be had shows the track alone.
        ScreenHost.web.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        try {
            host.context(3, 6);
        } finally {
            ScreenHost.web.removeContext("/7.html");
        }
        // A 404 makes the statistics lookup return null, so only the track title shows.
        assertEquals("Live radio", dialogTitle());
        assertFalse(host.screen().contains("Listeners"));
        host.ok();

        // An asset that is not there, nor any tags.
        host.tap(2);
        // Pointing the item at a missing asset makes tag reading fail; the dialog then shows the
        // title and the description alone.
        service.getPlaylist().getItem(2).uri = "gone.wav";
        host.context(2, 6);
        assertEquals("Test tone", dialogTitle());
        assertTrue(host.screen().contains("description_text: A short test tone"));
    }

    @Test
    public void contextActionsWorkThroughTheServices() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        host.context(1, 11);
        // The first episode is cached and becomes the current item without streaming.
        assertTrue(cache.isItemCached(FIRST_EPISODE));
        assertEquals("First episode", service.getCurrentItem().title);
        assertFalse(service.isStreaming());

        host.context(1, 16);
        assertTrue(service.isPaused());
        host.context(1, 17);
        assertTrue(service.isStopped());
        host.context(1, 11);
        assertTrue(service.isPlaying());
        host.idleFor(500);
        host.context(1, 18);
        // Playback is back near the start, well under the 500 ms it had reached.
        assertTrue(service.getCurrentPosition() < 100);
        host.context(1, 19);
        assertFalse(cache.isItemCached(FIRST_EPISODE));
        // Removal from the cache also deletes the file on disk.
        assertFalse(new File(cache.getCachedPath(FIRST_EPISODE)).exists());

        host.context(0, 12);
        assertTrue(cache.isItemCached("http://media.example/podcast/episode2.wav"));
        host.context(0, 1);
        // No service start is left pending after this action.
        assertEquals(null, shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void autoPlayTrackFromTheIntentPlays() {
        // AutoPlayTrack gives a row index; 2 is the test tone, which starts playing on launch.
        host.launch(Audio192111.class, new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2));
        assertEquals("Test tone", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void theInfoDialogAndTheTrackComeBackAfterRotation() {
        host.tap(3);
        host.context(2, 6);
        host.rotate();
        // The dialog and the current track both survive the activity being recreated.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Test tone\n\nTest tone, Tone Maker, Tones, 2024", dialogTitle());
        assertEquals("Live radio", text("track_title"));
        assertTrue(host.row(3).isActivated());
    }

    @Test
    public void anInterstitialPausesPlaybackWhileItShows() {
        host.tap(3);
        // After two seconds of playback an interstitial is showing and playback is paused; once
        // the ad has been shown for its full time, the same item plays again.
        host.idleFor(2000);
        assertTrue(service.isPaused());
        host.idleFor(com.google.android.gms.ads.InterstitialAd.SHOWN_MILLIS);
        assertTrue(service.isPlaying());
        assertEquals("Live radio", service.getCurrentItem().title);
    }
}
