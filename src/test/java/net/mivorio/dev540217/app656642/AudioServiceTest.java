package net.mivorio.dev540217.app656642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playback and ringtones, driven by the intents and calls that the screens and ads make. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String P = "net.mivorio.dev540217.app656642.";
    ScreenHost host;
    AudioService service;
    Playlist playlist;
    List<Intent> broadcasts;

    @Before
    public void setUp() {
        host = new ScreenHost();
        service = host.service(AudioService.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app).fromResources(host.app,
                R.array.Audio224502_track_files, R.array.Audio224502_track_titles,
                R.array.Audio224502_track_descriptions, R.array.Audio224502_track_types);
        expander.path = "Audio224502/playlist_656642_540217_224502";
        playlist = expander.build();
        List<String> actions = new ArrayList<>();
        for (String action : new String[] {"broadcast.STATE_CHANGED", "broadcast.ERROR", "broadcast.PAUSED",
                "broadcast.POSITION_CHANGED", "SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR"}) {
            actions.add(P + action);
        }
        broadcasts = host.broadcasts(actions.toArray(new String[0]));
    }

    private void send(String action, int index) {
        host.app.startService(new Intent(action, null, host.app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index));
        host.idle();
    }

    private void play(int index) {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), index);
    }

    private String lastState() {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith("STATE_CHANGED")) {
                return broadcasts.get(i).getStringExtra(P + "extra.STATE");
            }
        }
        return null;
    }

    @Test
    public void playsPausesResumesStopsAndSkips() {
        play(1);
        assertEquals("Playing", lastState());
        assertEquals("Bell", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());

        send(service.getNextAction(), -1);
        assertEquals("Song", service.getCurrentItem().title);
        assertTrue(service.isStreaming());
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals("Chime", service.getCurrentItem().title);

        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void theEndOfATrackFollowsRepeatAndShuffle() {
        play(2);
        host.idleFor(2100);
        assertEquals("Live radio", service.getCurrentItem().title);
        host.idleFor(3100);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(0);
        host.idleFor(1100);
        assertEquals("Chime", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<String> heard = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            send(service.getNextAction(), -1);
            heard.add(service.getCurrentItem().title);
        }
        heard.sort(null);
        assertEquals(Arrays.asList("Bell", "Chime", "Live radio", "Song"), heard);
    }

    @Test
    public void seeksWithinTheTrack() {
        play(2);
        service.seekTo(1500);
        host.idle();
        assertEquals(1500, service.getCurrentPosition());
        Intent moved = broadcasts.get(broadcasts.size() - 1);
        assertEquals(1500, moved.getIntExtra(P + "extra.SEEK_POSITION", 0));
    }

    @Test
    public void pausesForAnInterstitialAndResumesAfterIt() {
        play(0);
        send(P + "audio.action.PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        AudioItem paused = broadcasts.get(broadcasts.size() - 1).getParcelableExtra(P + "extra.AUDIO_ITEM");
        assertEquals("Chime", paused.title);

        host.app.startService(new Intent(P + "audio.action.PLAY_IF_PAUSED", null, host.app, AudioService.class)
                .putExtra(P + "extra.AUDIO_ITEM", paused));
        host.idle();
        assertTrue(service.isPlaying());

        // A pause the user asked for is not undone by the ad's end.
        send(service.getPauseAction(), -1);
        host.app.startService(new Intent(P + "audio.action.PLAY_IF_PAUSED", null, host.app, AudioService.class)
                .putExtra(P + "extra.AUDIO_ITEM", paused));
        host.idle();
        assertTrue(service.isPaused());
    }

    @Test
    public void aTrackThatCannotBePlayedGivesAnError() {
        playlist.getItem(2).uri = "http://media.example/music/missing.wav";
        play(2);
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertEquals("Unable to play Song", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItThroughItsManager() throws Exception {
        new Playlist.PlaylistFile(playlist).write(host.app, "Audio224502_playlist.json");
        Intent load = Audio224502_PlaylistManager.createLoadIntent(host.app, "Audio224502_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0));
        PendingIntent.getService(host.app, 2, play, 0).send();
        host.idle();
        assertTrue(service.isPlaying());
        assertEquals("Bell", service.getCurrentItem().title);
        assertEquals(playlist.id, service.getPlaylist().id);
    }

    @Test
    public void setsATrackAsRingtoneNotificationSoundOrAlarm() throws Exception {
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM}) {
            host.app.startService(new Intent(host.app, SetRingtoneService.class)
                    .putExtra(P + "SetRingtoneService.AUDIO_ITEM", playlist.getItem(type == RingtoneManager.TYPE_ALARM ? 2 : 0))
                    .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                    .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", type));
            host.idle();
            assertEquals(P + "SetRingtoneService.RINGTONE_SET", broadcasts.get(broadcasts.size() - 1).getAction());
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
            try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
                assertEquals(type == RingtoneManager.TYPE_ALARM ? 2000 : 1000, ScreenHost.wavMillis(in));
            }
        }

        AudioItem gone = new AudioItem("Gone", "gone.wav", AudioItem.TrackType.ASSET, "");
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", gone)
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        host.idle();
        assertEquals(P + "SetRingtoneService.ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
    }
}
