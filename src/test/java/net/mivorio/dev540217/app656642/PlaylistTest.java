/*
 * Tests Playlist on its own. fixed() builds the four-track list from the Audio224502 resource
 * arrays. The tests check that PlaylistFile writes and reads back every field and the shuffled
 * order, how next() and previous() move at the ends of the list under each repeat mode, and that
 * one shuffled pass starting from the current track reaches every track.
 */
package net.mivorio.dev540217.app656642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * path is set after fromResources and before build; the round trip shows it coming back as the
     * playlist's folder.
     */
    private Playlist fixed() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context).fromResources(context,
                R.array.Audio224502_track_files, R.array.Audio224502_track_titles,
                R.array.Audio224502_track_descriptions, R.array.Audio224502_track_types);
        expander.path = "Audio224502/playlist_656642_540217_224502";
        return expander.build();
    }

    @Test
    public void playlistFileRoundTripsEveryField() throws Exception {
        Playlist playlist = fixed();
        playlist.author = "A";
        playlist.genre = "G";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The current index is set before shuffle(), and the shuffled order must survive the file,
        // as hasSameOrder checks.
        playlist.setCurrentIndex(2);
        playlist.shuffle();
        playlist.getItem(1).year = "1999";
        new Playlist.PlaylistFile(playlist).write(context, "round.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(context, "round.json");
        Playlist read = file.createPlaylist(context);
        assertTrue(read.matches(playlist));
        assertTrue(read.hasSameOrder(playlist));
        // The id is expected to be the class name of the context the expander was built with.
        assertEquals(Arrays.asList(context.getClass().getName(), "A", "G", "Audio224502/playlist_656642_540217_224502",
                        Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE, 2, "1999"),
                Arrays.asList(read.id, read.author, read.genre, read.folder, read.repeatMode,
                        read.shuffleMode, read.getCurrentIndex(), read.getItem(1).year));
        // timestamp is taken at write time, so it must fall within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - file.timestamp) < 60000);

        try {
            new Playlist.PlaylistFile().read(context, "absent.json");
            // Only FileNotFoundException is caught, so this AssertionError escapes if read returns
            // normally.
            throw new AssertionError("read an absent file");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void nextFollowsRepeatModeAtTheEnd() {
        Playlist playlist = fixed();
        // Index 3 is the last of four tracks: under the default repeat mode a track ending there
        // stops (false), while a manual next wraps to 0, and previous from 0 wraps back to 3.
        playlist.setCurrentIndex(3);
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK stays on the current track when it ends but still lets a manual next move on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = fixed();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        // The do-while records the starting track before the first next(); the loop ends only when
        // next returns false at the end of the shuffled order.
        do {
            played.add(playlist.getCurrentIndex());
        } while (playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), played);
    }
}
