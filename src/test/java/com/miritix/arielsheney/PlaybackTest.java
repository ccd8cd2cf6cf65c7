/*
 * Runs every test once per screen through ParameterizedRobolectricTestRunner, each paired with the
 * other screen and the titles of its first three rows. Each test opens screens through
 * PlaybackRule, acts as a user would by clicking views or menu items, then delivers the started
 * intents so AudioService handles them before the assertions. idle advances the main looper's
 * clock so timed UI work and media events run; assertions read both the screen's views and the
 * service's state.
 */
package com.miritix.arielsheney;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playback as a user drives it on each screen: rows, transport controls and the options menu. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1000dp")
public class PlaybackTest {
    private final Class<? extends AppCompatActivity> screen;
    private final Class<? extends AppCompatActivity> otherScreen;
    /** The titles of the screen's first three rows; the third is the remote file. */
    private final String[] rows;
    /**
     * JUnit builds a new instance per test, so each run gets its own host, services and media
     * info.
     */
    @Rule
    public final PlaybackRule app = new PlaybackRule();

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The first column only names the run in reports; the constructor ignores it.
        return Arrays.asList(new Object[][] {
                {"Songs", Audio544639.class, Audio544642.class, new String[] {"Morning", "Evening", "Remote song"}},
                {"Radio", Audio544642.class, Audio544639.class, new String[] {"Night", "Live radio", "Remote song"}}});
    }

    public PlaybackTest(String name, Class<? extends AppCompatActivity> screen, Class<? extends AppCompatActivity> otherScreen, String[] rows) {
        this.screen = screen;
        this.otherScreen = otherScreen;
        this.rows = rows;
    }

    /** Opens the screen and taps a row. */
    private AppCompatActivity playRow(int row) throws Exception {
        AppCompatActivity activity = this.app.open(this.screen, null);
        this.app.tapRow(activity, row);
        return activity;
    }

    /**
     * After the click, any intents it started are handed to their services.
     */
    private void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        this.app.host.deliverStartedServices();
    }

    private void menu(Activity activity, int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        this.app.host.deliverStartedServices();
    }

    private AudioService service() {
        return this.app.service();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertPlayShown(Activity activity, boolean shown) {
        assertEquals(shown ? View.VISIBLE : View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(shown ? View.GONE : View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    /**
     * Checks both the service's state and its now-playing text, which is the row's title.
     */
    private void assertPlaying(String title) {
        assertEquals(AudioService.PlaybackState.Playing, service().getState());
        assertEquals(title, service().getNowPlayingText());
    }

    /**
     * Advances the main looper's clock by the given time, running every task due by then.
     */
    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void tappingARowPlaysItsTrack() throws Exception {
        AppCompatActivity activity = playRow(0);
        assertPlaying(this.rows[0]);
        assertEquals(this.rows[0], text(activity, R.id.track_title));
        assertPlayShown(activity, false);
        // The seek bar's range is the track's duration in ms, 1500 for the tones, and the total
        // reads "0:01" because 1500 ms truncates to one second.
        assertEquals(1500, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:01", text(activity, R.id.time_total));
    }

    @Test
    public void pauseAndPlaySwapTheButtonsAndResume() throws Exception {
        AppCompatActivity activity = playRow(0);
        // With 600 ms played before pausing, the later check of a position of at least 600 shows
        // pause keeps the position and play resumes from it.
        idle(600);
        click(activity, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getState());
        assertPlayShown(activity, true);
        click(activity, R.id.play);
        assertPlaying(this.rows[0]);
        assertPlayShown(activity, false);
        assertTrue(service().getCurrentPosition() >= 600);
    }

    @Test
    public void nextAndPreviousMoveThePlayingTrack() throws Exception {
        AppCompatActivity activity = playRow(0);
        click(activity, R.id.next);
        assertPlaying(this.rows[1]);
        assertEquals(this.rows[1], text(activity, R.id.track_title));
        click(activity, R.id.prev);
        assertPlaying(this.rows[0]);
    }

    @Test
    public void nextAndPreviousOnlyMoveTheSelectionWhileAnotherListPlays() throws Exception {
        // Row 0 of the other screen is left playing when this screen opens.
        this.app.tapRow(this.app.open(this.otherScreen, null), 0);
        String playing = service().getNowPlayingText();
        AppCompatActivity activity = this.app.open(this.screen, null);
        // A one-element array so the anonymous observer can count into it.
        int[] redraws = new int[1];
        ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        // Each of the four moves redraws the list once without touching playback, and together
        // they must leave the selection on row 1.
        for (int id : new int[] {R.id.next, R.id.next, R.id.next, R.id.prev}) {
            click(activity, id);
        }
        assertEquals(4, redraws[0]);
        assertPlaying(playing);
        assertPlayShown(activity, true);
        // Play starts the selected row.
        click(activity, R.id.play);
        assertPlaying(this.rows[1]);
    }

    @Test
    public void playStartsThisScreensListWhileAnotherListPlays() throws Exception {
        // Row 2 of the other screen, the remote file, is playing; play here must start this
        // screen's first row instead.
        this.app.tapRow(this.app.open(this.otherScreen, null), 2);
        AppCompatActivity activity = this.app.open(this.screen, null);
        click(activity, R.id.play);
        assertPlaying(this.rows[0]);
        assertEquals(this.rows[0], text(activity, R.id.track_title));
        assertPlayShown(activity, false);
    }

    @Test
    public void stopFromTheMenuStopsAndResetsTheControls() throws Exception {
        AppCompatActivity activity = playRow(0);
        idle(600);
        menu(activity, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertPlayShown(activity, true);
        // Stopping clears the title and resets the elapsed time to "0:00" even after 600 ms of
        // play.
        assertEquals("", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        AppCompatActivity activity = playRow(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // x sits at 80% of the bar's track inside its padding, so progress lands near 0.8 × 1500 =
        // 1200; the 20 ms tolerance allows for pixel rounding.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.8f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point make a tap that jumps the thumb; the looper then runs
        // the resulting seek.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(1200, bar.getProgress(), 20);
        assertEquals(bar.getProgress(), service().getCurrentPosition(), 50);
        // 1200 ms formats as "0:01".
        assertEquals("0:01", text(activity, R.id.time_current));
    }

    @Test
    public void theTimeBlinksWhilePaused() throws Exception {
        AppCompatActivity activity = playRow(0);
        View time = activity.findViewById(R.id.time_current);
        click(activity, R.id.pause);
        // While paused the elapsed time hides after 500 ms and shows again 500 ms later; after
        // play resumes it stays visible.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(500);
        click(activity, R.id.play);
        idle(1000);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatButtonsToastSwitchIconsAndDriveTheService() throws Exception {
        AppCompatActivity activity = playRow(0);
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        Object sequentialFilter = shuffle.getColorFilter();
        // The icon's color filter must change when shuffle turns on.
        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(sequentialFilter, shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        // Each click moves to the next RepeatMode constant, wrapping after the third, so from the
        // first constant three clicks give the second, the third, then the first; the last two
        // share one drawable and differ only by toast.
        Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
        for (int i = 0; i < 3; i++) {
            click(activity, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
            assertEquals(modes[(i + 1) % 3], service().getRepeatMode());
        }
    }

    @Test
    public void menuModesAreKeptAcrossLaunches() throws Exception {
        AppCompatActivity activity = playRow(0);
        // Both choices must be kept so a second launch of the screen shows them checked.
        menu(activity, R.id.shuffle_mode_on);
        menu(activity, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        // Opens a second instance of the same screen; its toolbar menu must reflect the modes
        // chosen in the first.
        Menu relaunched = ((Toolbar) this.app.open(this.screen, null).findViewById(R.id.toolbar)).getMenu();
        assertTrue(relaunched.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(relaunched.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        // Row 2 is the remote file in both screens, so the shared text ends with its URL.
        AppCompatActivity activity = playRow(2);
        menu(activity, R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote song " + PlaybackRule.REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlayTrackInTheLaunchIntentPlaysOnceBound() throws Exception {
        // The extra names row 1; open settles the services, so the bound screen can act on it.
        this.app.open(this.screen, new Intent().putExtra("AutoPlayTrack", 1));
        assertPlaying(this.rows[1]);
    }

    @Test
    public void aTrackEndMovesOnAndOneTrackRepeats() throws Exception {
        AppCompatActivity activity = playRow(0);
        // 1500 ms reaches the tone's end; delivering again lets the service act on the completion
        // and move to row 1.
        idle(1500);
        this.app.host.deliverStartedServices();
        assertPlaying(this.rows[1]);
        click(activity, R.id.prev);
        // One click on repeat sets repeating the current song, so row 0's end restarts it, and a
        // position under 100 ms shows a restart.
        click(activity, R.id.indicator_repeat);
        idle(1500);
        assertPlaying(this.rows[0]);
        assertTrue(service().getCurrentPosition() < 100);
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsAnError() throws Exception {
        // Makes opening the remote URL throw IOException, so tapping row 2 must leave the service
        // stopped and show the error in the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(PlaybackRule.REMOTE), new IOException("unreachable"));
        AppCompatActivity activity = playRow(2);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals("Unable to play Remote song", text(activity, R.id.track_title));
        assertPlayShown(activity, true);
    }
}
