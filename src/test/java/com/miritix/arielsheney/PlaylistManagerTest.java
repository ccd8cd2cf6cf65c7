/*
 * Checks how the radio screen Audio544642 and Audio544639_PlaylistManager load, expand, save and
 * report their playlists. Every test starts a radio.RadioHost on port 8531 and a new AppHost, and
 * tearDown stops the host; tests that need remote requests to fail stop it early. saveList writes
 * a saved list and back-dates its timestamp, open builds the radio screen and settles, and
 * broadcasts records local broadcasts as short names so their order can be asserted. The
 * songs-manager tests skip the screens and drive the service with intents from managerIntent and
 * expand.
 */
package com.miritix.arielsheney;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1000dp")
public class PlaylistManagerTest {
    /**
     * The file the radio screen's manager saves to and loads from; saveList writes it and the
     * stale-list test reads it back.
     */
    private static final String FILE = "Audio544642_playlist.json";
    /**
     * Row titles the radio screen shows after a successful expansion, whether the rows came
     * straight from the expansion or from the file saved after it.
     */
    private static final List<String> EXPANDED = Arrays.asList("Night", "Live radio", "Remote song");
    private final Application app = RuntimeEnvironment.getApplication();
    private radio.RadioHost radioHost;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // Port 8531 matches the remote URL that saveList writes, and opening the radio screen with
        // this host stopped gives an expansion error and no rows.
        this.radioHost = radio.RadioHost.start(8531);
        this.host = new AppHost();
    }

    @After
    public void tearDown() {
        // Also runs in tests that already stopped the host, so stop is called twice there.
        this.radioHost.stop();
    }

    /**
     * Saves remote items with the given titles under key "Audio544642/playlist_1" through
     * PlaylistLoader, then reopens the JSON and sets "timestamp" to now minus age. The file then
     * looks that old: 60000 makes it a minute old, 2 * 86400000 two days old. The rewrite must
     * come after save, since put replaces whatever timestamp save wrote.
     */
    private void saveList(long age, String... titles) throws Exception {
        List<AudioItem> items = new ArrayList<>();
        for (String title : titles) {
            items.add(new AudioItem("http://localhost:8531/remote.wav", AudioItem.TrackType.REMOTE, title, ""));
        }
        new Playlist.PlaylistLoader(new Playlist("Audio544642/playlist_1", items)).save(this.app, FILE);
        File file = this.app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - age);
        // Opening the stream truncates the file, so the rewritten JSON replaces the old content
        // entirely.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * setup() takes the screen through its whole start-up, and settle lets any load or expansion
     * it began finish before rows are read.
     */
    private Audio544642 open() throws Exception {
        Audio544642 activity = Robolectric.buildActivity(Audio544642.class).setup().get();
        this.host.settle();
        return activity;
    }

    /**
     * Each entry is the action with everything up to the last "broadcast." removed, then ":" and
     * the STATUS extra if there is one. For example, "...PlaylistManager.broadcast.ERROR" carrying
     * status ERROR_EXPANDING is recorded as "ERROR:ERROR_EXPANDING".
     */
    private List<String> broadcasts(String... actions) {
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter must list every category an intent carries, so this lets broadcasts sent with
        // the default category match; broadcasts with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.miritix.arielsheney.PlaylistManager.extra.STATUS");
                seen.add(intent.getAction().replaceAll(".*broadcast\\.", "") + (status == null ? "" : ":" + status));
            }
        }, filter);
        return seen;
    }

    @Test
    public void freshSavedListIsLoadedWithoutExpanding() throws Exception {
        // One minute old counts as fresh. With the host down, an expansion would fail and leave no
        // rows, so seeing "Saved song" shows the file was used as it was.
        saveList(60000L, "Saved song");
        this.radioHost.stop();
        assertEquals(Collections.singletonList("Saved song"), ScreensTest.rowTitles(open()));
    }

    @Test
    public void staleListIsExpandedAndSavedThenReloaded() throws Exception {
        // Two days old is stale, so the screen expands instead and shows EXPANDED, not "Old song".
        saveList(2 * 86400000L, "Old song");
        assertEquals(EXPANDED, ScreensTest.rowTitles(open()));
        assertEquals(PlaylistStatus.SAVED, Audio544642_PlaylistManager.getStatus(this.app));
        // Reads the file back to prove the expansion was saved with its track types: the second
        // row is live, the third is not.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(this.app, FILE);
        Playlist saved = loader.toPlaylist(this.app);
        assertTrue(saved.getItem(1).type.isLive());
        assertFalse(saved.getItem(2).type.isLive());
        // With the host down, the second open can get EXPANDED only from the saved file.
        this.radioHost.stop();
        assertEquals(EXPANDED, ScreensTest.rowTitles(open()));
    }

    /**
     * The toolbar's refresh entry; its expanded action view is the spinner.
     * RadioPlaylistPlaybackTest uses it too.
     */
    static MenuItem refreshItem(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void refreshFromTheMenuExpandsWithASpinner() throws Exception {
        Audio544642 activity = open();
        // Registered after open has settled, so only the expansion started by this refresh is
        // recorded.
        List<String> seen = broadcasts("com.miritix.arielsheney.Audio544642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        assertTrue(activity.onOptionsItemSelected(refreshItem(activity)));
        // The spinner shows as soon as refresh is chosen and must be collapsed again once the
        // expansion has been broadcast.
        assertTrue(refreshItem(activity).isActionViewExpanded());
        this.host.settle();
        assertEquals(Collections.singletonList("PLAYLIST_EXPANDED"), seen);
        assertFalse(refreshItem(activity).isActionViewExpanded());
        assertEquals(EXPANDED, ScreensTest.rowTitles(activity));
    }

    @Test
    public void hostDownGivesErrorExpandingAndStopsTheSpinner() throws Exception {
        this.radioHost.stop();
        // Registered before open because the failing expansion starts while the screen opens.
        List<String> seen = broadcasts("com.miritix.arielsheney.Audio544642.PlaylistManager.broadcast.ERROR");
        Audio544642 activity = open();
        assertEquals(Collections.singletonList("ERROR:ERROR_EXPANDING"), seen);
        assertFalse(refreshItem(activity).isActionViewExpanded());
        assertEquals(Collections.emptyList(), ScreensTest.rowTitles(activity));
    }

    private Intent managerIntent(String action) {
        // Every action lives under the songs manager's own prefix and carries the songs file name,
        // so EXPAND, LOAD and CANCEL differ only in the last word.
        return new Intent("com.miritix.arielsheney.Audio544639.PlaylistManager.action." + action, null, this.app, Audio544639_PlaylistManager.class)
                .putExtra("com.miritix.arielsheney.PlaylistManager.extra.FILENAME", "Audio544639_playlist.json");
    }

    /**
     * Sets a current playlist keyed "Audio544639/playlist_0", then starts the intent with the
     * resource arrays of files, titles, descriptions and track types and asks for a save after
     * expanding. The id checked after a later load is this key.
     */
    private void expand(Intent intent) throws Exception {
        Playlist.Builder builder = new Playlist.Builder(this.app);
        builder.playlistKey = "Audio544639/playlist_0";
        Audio544639_PlaylistManager.setCurrentPlaylist(builder.build());
        this.app.startService(intent.putExtra("com.miritix.arielsheney.PlaylistManager.extra.FILES_RES_ID", R.array.Audio544639_track_files)
                .putExtra("com.miritix.arielsheney.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio544639_track_titles)
                .putExtra("com.miritix.arielsheney.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio544639_track_descriptions)
                .putExtra("com.miritix.arielsheney.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio544639_track_types)
                .putExtra("com.miritix.arielsheney.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
        this.host.settle();
    }

    @Test
    public void songsManagerExpandsSavesAndLoadsThroughItsOwnIntents() throws Exception {
        List<String> seen = broadcasts("com.miritix.arielsheney.Audio544639.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                "com.miritix.arielsheney.Audio544639.PlaylistManager.broadcast.PLAYLIST_SAVED",
                "com.miritix.arielsheney.Audio544639.PlaylistManager.broadcast.PLAYLIST_LOADED");
        expand(managerIntent("EXPAND"));
        // Clearing the current playlist means only LOAD can bring back the 4-item list with the
        // saved id.
        Audio544639_PlaylistManager.setCurrentPlaylist(null);
        this.app.startService(managerIntent("LOAD"));
        this.host.settle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), seen);
        assertEquals(4, Audio544639_PlaylistManager.getCurrentPlaylist().size());
        assertEquals("Audio544639/playlist_0", Audio544639_PlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void cancelReportsCancelledExpanding() throws Exception {
        List<String> seen = broadcasts("com.miritix.arielsheney.Audio544639.PlaylistManager.broadcast.ERROR");
        // CANCEL is handled and settled before EXPAND starts, yet the expansion still ends as
        // CANCELLED_EXPANDING, so a cancel sent while nothing runs stops the next expansion.
        this.app.startService(managerIntent("CANCEL"));
        this.host.settle();
        expand(managerIntent("EXPAND"));
        assertEquals(Collections.singletonList("ERROR:CANCELLED_EXPANDING"), seen);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio544639_PlaylistManager.getStatus(this.app));
    }
}
