package net.mivorio.dev540217.app656642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio224558's jobs where its path differs from Audio192111's. */
@RunWith(RobolectricTestRunner.class)
public class Audio224558Test {
    final ScreenHost host = new ScreenHost();

    private String launch(Intent intent) {
        host.launch(Audio224558.class, intent);
        return host.screen();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /** Its list is fixed: built from the arrays at once, with no refresh through the manager. */
    @Test
    public void opensWithTheListBuiltFromItsArrays() {
        String screen = launch(new Intent());
        assertTrue(screen, screen.contains("row 0: Hum | A low hum\nrow 1: Song | A song to download\n"
                + "row 2: Live radio | A live stream\ntrack_title: No track\n"));
        assertFalse(screen, screen.contains("refresh"));
    }

    /** Its info dialog shows the tags that the task read, for an asset and for a URL. */
    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndOfAUrl() {
        launch(new Intent());
        host.context(0, 6);
        String screen = host.screen();
        assertTrue(screen, screen.contains("artist_text: Hum Makers\n"));
        assertTrue(screen, screen.contains("album_text: Low sounds\n"));
        assertTrue(screen, screen.contains("year_text: 2022\n"));
        host.ok();
        host.context(1, 6);
        screen = host.screen();
        assertTrue(screen, screen.contains("artist_text: Web Band\nalbum_heading: Album\nalbum_text: Downloads\n"));
    }

    /** A failed lookup shows the listed track's own title and description. */
    @Test
    public void trackInfoOfAFailedLookupShowsTheListedTrack() {
        launch(new Intent());
        RecyclerView list = host.view("recycler");
        ((AudioListAdapter) list.getAdapter()).getItem(1).uri = "http://media.example/music/gone.wav";
        host.context(1, 6);
        String screen = host.screen();
        assertTrue(screen, screen.contains("dialog:\ntitle_text: Song\ndescription_heading: Description\n"
                + "description_text: A song to download\n"));
    }

    /** The list is there when the service connects, so the connection plays AutoPlayTrack. */
    @Test
    public void autoPlayTrackPlaysWhenTheServiceConnects() {
        String screen = launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(service().isPlaying());
        assertEquals("Song", service().getCurrentItem().title);
        assertTrue(screen, screen.contains("row 1 (current): Song"));
    }

    /** A recreated screen takes the service's playlist back, and its info dialog with the tags. */
    @Test
    public void rotationKeepsThePlayingTrackAndTheInfoDialog() {
        launch(new Intent());
        host.tap(1);
        host.context(0, 6);
        host.rotate();
        String screen = host.screen();
        assertTrue(screen, screen.contains("row 1 (current): Song"));
        assertTrue(screen, screen.contains("pause [shown]"));
        assertTrue(screen, screen.contains("artist_text: Hum Makers\n"));
        assertEquals("Song", service().getCurrentItem().title);
    }
}
