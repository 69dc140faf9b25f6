/*
 * Runs each screen's playlist manager service from end to end, once per row of managers(), through
 * a fresh ScreenHost. setUp registers for the screen's five manager broadcasts before anything is
 * sent, because the host records only broadcasts that arrive after registration. The static
 * helpers build screen-prefixed intents aimed at the class named screen plus "_PlaylistManager".
 * Nothing runs until host.idle() delivers those intents; after that, last() reads the newest
 * broadcast and current() reads the manager's static playlist by reflection.
 */
package net.mivorio.dev540217.app656642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Service;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/** LOAD, EXPAND and SAVE through each of the seven playlist managers, as the screens send them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    static final String P = "net.mivorio.dev540217.app656642.";
    /**
     * Extra keys carry no screen prefix, unlike actions and broadcasts, so every manager reads and
     * writes the same keys.
     */
    static final String EXTRA = P + "PlaylistManager.extra.";

    /**
     * Each row is a screen prefix and the name of that manager's static no-argument playlist
     * getter; the {0} pattern labels each run with the screen.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {"Audio182439", "getCurrentPlaylist"}, {"Audio185587", "getCurrentPlaylist"},
                {"Audio192111", "getCurrentPlaylist"}, {"Audio223820", "getCurrentPlaylist"},
                {"Audio224462", "getLoadedPlaylist"}, {"Audio224502", "getCurrentPlaylist"},
                {"Audio224558", "getLastPlaylist"}});
    }

    private final String screen;
    private final String getter;
    ScreenHost host;
    List<Intent> broadcasts;

    public PlaylistManagersTest(String screen, String getter) {
        this.screen = screen;
        this.getter = getter;
    }

    @Before
    public void setUp() {
        host = new ScreenHost();
        broadcasts = listen(host, screen);
    }

    /**
     * Returns the host's live list, which grows in arrival order; for Audio182439 the first action
     * is P + "Audio182439.PlaylistManager.broadcast.PLAYLIST_LOADED".
     */
    static List<Intent> listen(ScreenHost host, String screen) {
        List<String> actions = new ArrayList<>();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            actions.add(P + screen + ".PlaylistManager.broadcast." + name);
        }
        return host.broadcasts(actions.toArray(new String[0]));
    }

    static void send(ScreenHost host, String screen, String action, String filename) throws Exception {
        host.app.startService(intent(host, screen, action, filename));
    }

    /**
     * Class.forName throws if the screen has no manager class, and asSubclass throws if that class
     * is not a Service; the FILENAME extra is set even for EXPAND.
     */
    static Intent intent(ScreenHost host, String screen, String action, String filename) throws Exception {
        Intent intent = new Intent(P + screen + ".PlaylistManager.action." + action, null, host.app,
                Class.forName(P + screen + "_PlaylistManager").asSubclass(Service.class));
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    static Intent expand(ScreenHost host, String screen, String arrays, String filename) throws Exception {
        Intent intent = intent(host, screen, "EXPAND", filename);
        // "FILES" becomes "files", and "TRACK_TYPES" lowercases to "track_types" and then loses
        // "track_" to give "types", so the array Audio224502_track_types goes under EXTRA +
        // "TRACK_TYPES_RES_ID"; a missing array gives id 0.
        for (String part : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            String array = arrays + "_track_" + part.toLowerCase().replace("track_", "");
            intent.putExtra(EXTRA + part + "_RES_ID", host.id("array", array));
        }
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * Gives the action's last dot-separated word, plus a space and the STATUS extra when one is
     * present, so "…broadcast.ERROR" with status "X" reads "ERROR X"; an empty list throws
     * IndexOutOfBoundsException.
     */
    static String last(List<Intent> broadcasts) {
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        String action = intent.getAction();
        String status = intent.getStringExtra(EXTRA + "STATUS");
        return action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status);
    }

    /**
     * The getter is invoked with a null receiver, so it must be static.
     */
    private Playlist current() throws Exception {
        return (Playlist) Class.forName(P + screen + "_PlaylistManager").getDeclaredMethod(getter)
                .invoke(null);
    }

    @Test
    public void loadsExpandsAndSaves() throws Exception {
        // The screen name given here is what the loaded playlist's id is checked against after
        // LOAD.
        Playlist empty = new Playlist.PlaylistExpander(screen, "Empty").build();
        new Playlist.PlaylistFile(empty).write(host.app, "start.json");

        send(host, screen, "LOAD", "start.json");
        host.idle();
        assertEquals("PLAYLIST_LOADED", last(broadcasts));
        assertEquals(screen, current().id);

        // A stopped player that holds the loaded playlist takes the expanded one.
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(current());
        // The fixed track list of Audio224502: two assets, a file and a stream.
        host.app.startService(expand(host, screen, "Audio224502", "expanded.json"));
        host.idle();
        // subList(0, 1) and subList(0, 2) let last() read the first and second broadcasts, so this
        // checks LOAD's result, then EXPANDED, and that the newest broadcast is SAVED.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                Arrays.asList(last(broadcasts.subList(0, 1)), last(broadcasts.subList(0, 2)),
                        last(broadcasts)));
        Playlist expanded = current();
        assertEquals(4, expanded.size());
        assertEquals("Song", expanded.getItem(2).title);
        // The player must hold the very object that the manager now returns.
        assertSame(expanded, service.getPlaylist());

        send(host, screen, "SAVE", "again.json");
        host.idle();
        assertEquals("PLAYLIST_SAVED", last(broadcasts));

        send(host, screen, "LOAD", "again.json");
        host.idle();
        assertEquals("PLAYLIST_LOADED", last(broadcasts));
        assertEquals("http://media.example:8000/stream", current().getUri(3));
        // The manager's STATUS entry lives in shared preferences named P + screen +
        // ".PlaylistManager" and must name FRESH after this load.
        assertSame(PlaylistStatus.FRESH, PlaylistStatus.valueOf(host.app.getSharedPreferences(
                P + screen + ".PlaylistManager", 0).getString("STATUS", "")));
    }
}
