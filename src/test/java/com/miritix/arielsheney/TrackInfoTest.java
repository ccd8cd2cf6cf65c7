/*
 * Drives the track-info flow on both list screens, Audio544639 and Audio544642. A long press on a
 * row opens a context menu, and its first item opens a ProgressDialog. A lookup run as an
 * AsyncTask then opens the info dialog. Tags come from ShadowMediaMetadataRetriever, keyed by data
 * source, and live-stream data comes from the local radio host on port 8531, which each test
 * starts and stops. The AsyncTask executor is paused, so a test chooses when the lookup runs and
 * can cancel or rotate before it does.
 */
package com.miritix.arielsheney;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

/**
 * The track-info dialog of both screens. Android's own managed dialogs run here (so a recreated
 * screen restores them); an activity shadowed otherwise in a shared sandbox can't take them, so
 * instrumenting the stand-in host's package gives this class a sandbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1000dp", shadows = ShadowManagedDialogs.class, instrumentedPackages = "radio")
public class TrackInfoTest {
    /**
     * Index i of SCREENS pairs with index i of LIVE and of each test's track arrays.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio544639.class, Audio544642.class);
    /** The live track without stream data, on each screen. */
    private static final String[] LIVE = {"Live radio|A live stream from the local host", "Live radio|A playlist from the local host"};
    private radio.RadioHost radioHost;
    private AppHost host;
    /**
     * AsyncTasks queued here run only when runAll() is called.
     */
    private final PausedExecutorService lookups = new PausedExecutorService();

    @Before
    public void setUp() throws Exception {
        this.radioHost = radio.RadioHost.start(8531);
        this.host = new AppHost();
        // The assets share the apk's descriptor, so a device tells them apart by their offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
    }

    @After
    public void tearDown() {
        this.radioHost.stop();
        // shutdownNow drops any lookup still queued, such as one a test never ran.
        this.lookups.shutdownNow();
    }

    /** Turns the device: the activity is recreated from its saved state. */
    private static void rotate(ActivityController<? extends Activity> controller) {
        boolean portrait = controller.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // A leading '+' adds the orientation to the current qualifiers instead of replacing them,
        // so the sizes set by @Config stay.
        RuntimeEnvironment.setQualifiers(portrait ? "+land" : "+port");
        // recreate saves the instance state, destroys the activity and builds a new one from that
        // state; this is when the managed dialogs are saved and restored.
        controller.recreate();
        // Runs what recreation posted to the main thread before the test looks at the dialogs.
        ShadowLooper.idleMainLooper();
    }

    private ActivityController<? extends Activity> open(Class<? extends Activity> type) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
        this.host.settle();
        // The executor is swapped only after setup and settle, so AsyncTasks started while the
        // screen loads run normally and only the later lookups wait for runAll.
        ShadowPausedAsyncTask.overrideExecutor(this.lookups);
        return controller;
    }

    /** Long-presses the track's row and picks "Track info" in the context menu it opens. */
    private Dialog askTrackInfo(Activity activity, String title) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Relies on child index matching the title's place in rowTitles. For an absent title,
        // indexOf gives -1, getChildAt gives null and the test fails.
        assertTrue(recycler.getChildAt(ScreensTest.rowTitles(activity).indexOf(title)).performLongClick());
        // The context menu shows as an AlertDialog whose list adapter holds MenuItems.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Track info", ((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle().toString());
        shadowOf(menu).clickOnItem(0);
        // Lets the click's posted work run, so the latest dialog is the one the click opened.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Lets the lookup run and returns the info dialog it opened. */
    private Dialog lookUp() {
        this.lookups.runAll();
        // runAll does the lookup's background work, and this idle delivers its result on the main
        // thread, where the info dialog is shown.
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The title and each shown section, "|" between them; a section's parts show or hide together. */
    private static String shown(Dialog dialog) {
        // The title always counts and hidden sections add nothing: "Night|A bundled tone" is a
        // title plus a description only.
        StringBuilder text = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
        int[][] sections = {
                {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
                {R.id.album_heading, R.id.album_line, R.id.album_text},
                {R.id.year_heading, R.id.year_line, R.id.year_text},
                {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_line, R.id.description_text}};
        for (int[] ids : sections) {
            TextView value = dialog.findViewById(ids[2]);
            // Fails unless the heading and the line share the value's visibility.
            assertEquals(value.getVisibility(), dialog.findViewById(ids[0]).getVisibility());
            assertEquals(value.getVisibility(), dialog.findViewById(ids[1]).getVisibility());
            if (value.getVisibility() == View.VISIBLE) {
                text.append('|').append(value.getText());
            }
        }
        return text.toString();
    }

    private String info(Class<? extends Activity> screen, String title) throws Exception {
        Activity activity = open(screen).get();
        Dialog progress = askTrackInfo(activity, title);
        // The ProgressDialog must be showing before the paused lookup is allowed to run.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return shown(lookUp());
    }

    private static void tag(String source, String title, String album, String artist, String year) {
        // Tags registered here are what a MediaMetadataRetriever reading this source gets back.
        DataSource data = DataSource.toDataSource(source);
        addMetadata(data, METADATA_KEY_TITLE, title);
        addMetadata(data, METADATA_KEY_ALBUM, album);
        addMetadata(data, METADATA_KEY_ARTIST, artist);
        addMetadata(data, METADATA_KEY_YEAR, year);
    }

    private static String asset(String name) throws Exception {
        try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(name)) {
            // Builds the same "apk@offset" key that the transform in setUp gives the asset's
            // descriptor, so the tags set under it match the file the app reads.
            return "apk@" + fd.getStartOffset();
        }
    }

    @Test
    public void bundledAssetShowsItsTagsOrElseTheListTitle() throws Exception {
        tag(asset("track1.wav"), "Sunrise", "Tones", "Ariel", "2019");
        // Fields are read in shown() order: title Sunrise, artist Ariel, album Tones, year 2019,
        // then the description.
        assertEquals("Sunrise|Ariel|Tones|2019|A short bundled tone", info(Audio544639.class, "Morning"));
        // Untagged: the list's title stands in, and the empty sections hide.
        assertEquals("Night|A bundled tone", info(Audio544642.class, "Night"));
    }

    @Test
    public void remoteFileShowsTheTagsReadByUrl() throws Exception {
        // Keyed by the URL itself, because a remote file is read through its address, not a
        // descriptor.
        tag("http://localhost:8531/remote.wav", "Far away", "Tones", "Ariel", "2020");
        assertEquals("Far away|Ariel|Tones|2020|A tone from the local host", info(Audio544639.class, "Remote song"));
        // Both screens show the same tags but a different description for this track.
        assertEquals("Far away|Ariel|Tones|2020|A playlist from the local host", info(Audio544642.class, "Remote song"));
    }

    @Test
    public void liveStreamShowsItsHostStatusAndSong() throws Exception {
        // The comma checks that the last field of the status line is read whole, since the host
        // joins its fields with commas.
        this.radioHost.setTitle("Song, with a comma");
        try (InputStream listener = new URL("http://localhost:8531/stream").openStream()) {
            // One open connection that has been read from counts as one listener, which gives the
            // 1, 1 unique and peak 1 below.
            listener.read();
            String status = "Live radio\n\nSong, with a comma|Online\nListeners: 1 (1 unique)\nPeak listeners: 1\n"
                    + "Max listeners: 32\nBitrate: 64 kbps|";
            assertEquals(status + "A live stream from the local host", info(Audio544639.class, "Live radio"));
            assertEquals(status + "A playlist from the local host", info(Audio544642.class, "Live radio"));
        }
    }

    @Test
    public void badStatusPageIsRecordedAndThatStreamIsNotAskedAgain() throws Exception {
        for (int i = 0; i < SCREENS.size(); i++) {
            // Set in every pass because the previous pass turned it back on; /7.html then serves a
            // plain HTML page with no stream data.
            this.radioHost.setStatusPage(false);
            ActivityController<? extends Activity> controller = open(SCREENS.get(i));
            askTrackInfo(controller.get(), "Live radio");
            assertEquals(LIVE[i], shown(lookUp()));
            // The record survives a rotation, and a good page is then no longer asked for.
            this.radioHost.setStatusPage(true);
            controller.recreate();
            // Settles again, as open() does after setup; the static executor override still holds
            // for the recreated activity.
            this.host.settle();
            askTrackInfo(controller.get(), "Live radio");
            assertEquals(LIVE[i], shown(lookUp()));
        }
    }

    @Test
    public void unreachableHostShowsTheTrackWithoutStreamDataAndIsAskedAgainLater() throws Exception {
        for (int i = 0; i < SCREENS.size(); i++) {
            Activity activity = open(SCREENS.get(i)).get();
            // Stopped after open, so the list loaded while the host was up and only the lookup
            // meets a closed port.
            this.radioHost.stop();
            askTrackInfo(activity, "Live radio");
            assertEquals(LIVE[i], shown(lookUp()));
            // A new host on the same port: unlike a bad page, the failure must not be remembered.
            this.radioHost = radio.RadioHost.start(8531);
            askTrackInfo(activity, "Live radio");
            // With no listener and no title set, the song line is the host's default "Live radio",
            // and only this prefix is compared.
            assertTrue(shown(lookUp()).startsWith("Live radio\n\nLive radio|Online\n"));
        }
    }

    @Test
    public void cancelOnTheProgressDialogCancelsTheLookup() throws Exception {
        // A bundled file on the first screen and a stream on the second, so a cancel is tried on
        // both kinds of lookup.
        String[] tracks = {"Morning", "Live radio"};
        for (int i = 0; i < SCREENS.size(); i++) {
            Activity activity = open(SCREENS.get(i)).get();
            Dialog progress = askTrackInfo(activity, tracks[i]);
            assertTrue(progress instanceof ProgressDialog);
            progress.cancel();
            ShadowLooper.idleMainLooper();
            // The queued lookup runs only after the cancel, and its result must not open an info
            // dialog.
            this.lookups.runAll();
            ShadowLooper.idleMainLooper();
            assertFalse(progress.isShowing());
            // The latest dialog is still the progress one, so no info dialog was created.
            assertSame(progress, ShadowDialog.getLatestDialog());
            // Nothing is left pending: the next request starts afresh.
            askTrackInfo(activity, tracks[i]);
            assertTrue(shown(lookUp()).startsWith(tracks[i]));
        }
    }

    @Test
    @Config(qualifiers = "w240dp-h320dp")
    public void infoDialogItsScrollAndAPendingLookupSurviveRotation() throws Exception {
        tag(asset("track1.wav"), "Sunrise", "Tones", "Ariel", "2019");
        tag(asset("track3.wav"), "Moonrise", "Tones", "Ariel", "2021");
        String[] tracks = {"Morning", "Night"};
        String[] expected = {"Sunrise|Ariel|Tones|2019|A short bundled tone", "Moonrise|Ariel|Tones|2021|A bundled tone"};
        for (int i = 0; i < SCREENS.size(); i++) {
            ActivityController<? extends Activity> controller = open(SCREENS.get(i));
            askTrackInfo(controller.get(), tracks[i]);
            // Rotates while the lookup is still queued, so its result must reach the recreated
            // activity.
            rotate(controller);
            Dialog dialog = lookUp();
            assertEquals(expected[i], shown(dialog));
            // Scrolls 50 px down; that offset must come back after the next rotation through the
            // dialog's saved state.
            dialog.findViewById(R.id.scrollview).scrollTo(0, 50);
            rotate(controller);
            // Fetched again because the restored dialog belongs to the new activity, not the
            // earlier reference.
            dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(expected[i], shown(dialog));
            assertEquals(50, dialog.findViewById(R.id.scrollview).getScrollY());
        }
    }
}
