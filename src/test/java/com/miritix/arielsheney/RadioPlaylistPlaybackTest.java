/*
 * Checks what AudioService does when play or next concerns the radio screen's list while it isn't
 * loaded yet. PlaybackRule, reached as app, opens screens, taps rows and hands out the running
 * service, its AppHost and radio.RadioHost. Tests act through the screens or send intents to the
 * service, then settle or deliver started services before asserting on the service and toasts.
 */
package com.miritix.arielsheney;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/** Playback of the radio screen's list while that list is not at hand yet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1000dp")
public class RadioPlaylistPlaybackTest {
    @Rule
    public final PlaybackRule app = new PlaybackRule();

    @Test
    public void nextBeforeTheListArrivesSaysThereIsNone() throws Exception {
        AppCompatActivity activity = this.app.start(Audio544642.class, null);
        // Next is pressed before any list exists, so the screen answers with a toast and nothing
        // plays.
        activity.findViewById(R.id.next).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlayForAListTheServiceLacksStartsOnceTheListIsLoaded() throws Exception {
        // The radio screen saves its expanded list; then a song plays.
        this.app.open(Audio544642.class, null);
        this.app.tapRow(this.app.open(Audio544639.class, null), 0);
        AudioService service = this.app.service();
        Context app = RuntimeEnvironment.getApplication();
        // The radio file's load intent is passed as a PendingIntent, so the service, which holds
        // the songs list, can load "Audio544642/playlist_1" itself before playing row 2.
        PendingIntent load = PendingIntent.getService(app, 1, Audio544642_PlaylistManager.createLoadIntent(app, "Audio544642_playlist.json"), 0);
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.miritix.arielsheney.extra.TRACK_INDEX", 2)
                .putExtra("com.miritix.arielsheney.extra.PLAYLIST_ID", "Audio544642/playlist_1")
                .putExtra("com.miritix.arielsheney.extra.PLAYLIST_LOAD_INTENT", load));
        this.app.host.settle();
        assertEquals("Audio544642/playlist_1", service.getPlaylist().id);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Row 2 of the radio list is "Remote song", so this title shows the play waited for the
        // load rather than using the songs list.
        assertEquals("Remote song", service.getNowPlayingText());
    }

    @Test
    public void playOnTheRadioScreenWithoutAListLeavesThePlayingListItsNextTrack() throws Exception {
        // With the host down the radio screen's expansion fails and it has no list, while row 0 of
        // the songs screen, "Morning", starts playing.
        this.app.radioHost.stop();
        AppCompatActivity radio = this.app.open(Audio544642.class, null);
        this.app.tapRow(this.app.open(Audio544639.class, null), 0);
        radio.findViewById(R.id.play).performClick();
        this.app.host.deliverStartedServices();
        // Advances the main looper clock 1.5 seconds so delayed main-thread work from the play
        // request runs before the checks.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(AudioService.PlaybackState.Playing, this.app.service().getState());
        // The songs list stays in place and moves on to its next track, "Evening".
        assertEquals("Evening", this.app.service().getNowPlayingText());
    }

    @Test
    public void nextAfterARefreshPlaysTheRowAfterThePlayingOne() throws Exception {
        AppCompatActivity radio = this.app.open(Audio544642.class, null);
        // Row 1 is "Live radio"; after the refresh has expanded the list again, next must play row
        // 2, "Remote song", the row after the playing one.
        this.app.tapRow(radio, 1);
        radio.onOptionsItemSelected(PlaylistManagerTest.refreshItem(radio));
        this.app.host.settle();
        radio.findViewById(R.id.next).performClick();
        this.app.host.deliverStartedServices();
        assertEquals("Remote song", this.app.service().getNowPlayingText());
    }
}
