package net.mivorio.dev540217.app656642;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio224502's track info, which runs through its own named callbacks, and its playing track. */
@RunWith(RobolectricTestRunner.class)
public class Audio224502Test {
    final ScreenHost host = new ScreenHost();
    Audio224502 screen;

    @Before
    public void setUp() {
        screen = host.launch(Audio224502.class, new Intent());
    }

    private AudioItem track(int row) {
        return ((AudioListAdapter) host.<RecyclerView>view("recycler").getAdapter()).getItem(row);
    }

    private void assertShows(String... lines) {
        String shown = host.screen();
        for (String line : lines) {
            assertTrue(shown, shown.contains(line + "\n"));
        }
    }

    @Test
    public void anAssetsAndAUrlsTagsReachTheDialogThroughTheMetadataListener() {
        host.context(0, 6);
        assertShows("title_text: Chime", "artist_text: Chimes", "album_text: Bells and chimes",
                "description_text: A chime");
        assertNull(screen.gettingTrackInfo);
        host.ok();
        host.context(2, 6);
        assertShows("title_text: Song", "artist_text: Web Band", "album_text: Downloads",
                "year_text: 2021", "description_text: A song to download");
    }

    @Test
    public void aLiveStreamsStatisticsReachTheDialogThroughTheFolderListener() {
        host.context(3, 6);
        assertShows("Live Show", "Listeners: 3 (2 unique)", "Bitrate: 128 kbps",
                "description_text: A live stream");
    }

    @Test
    public void aFailedLookupShowsTheTitleAndDescriptionOnly() {
        track(2).uri = "http://media.example/music/missing.wav";
        host.context(2, 6);
        assertShows("title_text: Song", "description_text: A song to download");
        assertFalse(host.screen().contains("artist_text"));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheTitleAndDescriptionOnly() {
        track(1).uri = "missing.wav";
        host.context(1, 6);
        assertShows("title_text: Bell", "description_text: A bell");
        assertFalse(host.screen().contains("artist_text"));
    }

    @Test
    public void thePlayingTrackStaysShownAfterRotation() {
        host.tap(1);
        host.rotate();
        assertShows("row 1 (current): Bell | A bell", "track_title: Bell", "pause [shown]");
    }

    @Test
    public void noTrackToLookUpEndsInAToast() {
        screen.showDialog(3);
        host.idle();
        String shown = host.screen();
        assertTrue(shown, shown.contains("toast: Unable to get track info"));
        assertFalse(shown, shown.contains("dialog:"));
    }
}
