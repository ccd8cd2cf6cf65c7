/*
 * Drives AudioCacheService end to end against a local HTTP host on port 8531, both through started
 * intents and through direct calls on the instance its binder hands out. One receiver captures
 * every local broadcast from the cache and its downloader into an ordered event list, keeping the
 * last intent per event name for checking extras. Tests wait by polling: idling the main looper,
 * handing started intents to their service and checking a condition until a ten-second deadline.
 * setUp clears both named caches' registrations before building the service; tearDown destroys it,
 * unregisters the receiver and stops the host.
 */
package com.miritix.arielsheney;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static com.miritix.arielsheney.CacheItem.CacheState.CANCELLED;
import static com.miritix.arielsheney.CacheItem.CacheState.DOWNLOADED;
import static com.miritix.arielsheney.CacheItem.CacheState.DOWNLOADING;
import static com.miritix.arielsheney.CacheItem.CacheState.ERROR;
import static com.miritix.arielsheney.CacheItem.CacheState.QUEUED;
import static com.miritix.arielsheney.CacheItem.CacheState.READY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioCacheService started with its intents or bound through its binder, against the stand-in radio host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The port must match the one given to RadioHost.start in setUp; STREAM is the download the
     * tests cancel while it runs, PAGE the one answered with HTML.
     */
    private static final String HOST = "http://localhost:8531";
    private static final String REMOTE = HOST + "/remote.wav";
    private static final String STREAM = HOST + "/stream";
    private static final String PAGE = HOST + "/page.html";
    /**
     * Two cache file names; OLD serves as a second cache that is merged into CACHE or recorded
     * into while CACHE is open.
     */
    private static final String CACHE = "audio_cache.dat";
    private static final String OLD = "Audio544639_cache.dat";
    /**
     * Extra keys are X plus a name; action names are PREFIX plus the sending class, ".broadcast."
     * and the event.
     */
    private static final String X = "com.miritix.arielsheney.extra.";
    private static final String PREFIX = "com.miritix.arielsheney.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry is either "STATE uri" for a status broadcast or a bare event name such as
     * "AudioCache.DELETED", in the order received.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Keyed by the bare event name; a later broadcast of the same event replaces the earlier
     * intent.
     */
    private final Map<String, Intent> lastEvent = new HashMap<>();
    private radio.RadioHost radioHost;
    private AppHost host;
    private AudioCacheService cache;
    private BroadcastReceiver recorder;

    @Before
    public void setUp() throws Exception {
        for (String name : new String[] {CACHE, OLD}) {
            // registerCache is static, so without this a cache registered under these names in an
            // earlier test could be picked up.
            AudioCacheService.registerCache(name, null);
        }
        // Started before the AppHost so the host is listening before any service can begin a
        // download.
        this.radioHost = radio.RadioHost.start(8531);
        this.host = new AppHost();
        this.cache = bind(this.host.service(AudioCacheService.class));
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"ALREADY_IN_CACHE", "DELETED", "DOWNLOADED", "DOWNLOADING", "ERROR", "SAVED", "STATUS_CHANGE", "LOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + event);
        }
        for (String event : new String[] {"DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(PREFIX + "FileDownloader.broadcast." + event);
        }
        // Lets intents carrying CATEGORY_DEFAULT match; intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.recorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example PREFIX + "AudioCache.broadcast.DELETED" is recorded as
                // "AudioCache.DELETED".
                String event = intent.getAction().substring(PREFIX.length()).replace(".broadcast", "");
                String status = intent.getStringExtra(X + "STATUS");
                // A status broadcast is recorded as its state and file, such as "QUEUED " +
                // REMOTE, which is what events(...) matches by prefix.
                events.add(status != null ? status + " " + intent.getStringExtra(X + "FILE") : event);
                lastEvent.put(event, intent);
            }
        };
        LocalBroadcastManager.getInstance(this.app).registerReceiver(this.recorder, filter);
    }

    /** The service is destroyed as Android would, and the recorder leaves the broadcast manager. */
    @After
    public void tearDown() {
        // Destroys whichever instance this.cache holds last, which in
        // savedCacheLoadsInFreshService is the rebuilt one.
        this.cache.onDestroy();
        LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.recorder);
        this.radioHost.stop();
    }

    /** The service as a client reaches it through its binder. */
    @SuppressWarnings("unchecked")
    private static AudioCacheService bind(AudioCacheService service) {
        // Reads the service back out of the binder's reference, as a bound client would; the cast
        // is unchecked because of generic erasure.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).serviceRef.get();
    }

    private void start(String action, String uri) {
        // Only queues the intent; nothing runs until await or the host delivers it.
        this.app.startService(new Intent(action).setClass(this.app, AudioCacheService.class).putExtra(X + "FROM_URI", uri));
    }

    /** Runs the main looper and delivers started services until the condition holds. */
    private void await(BooleanSupplier condition) throws Exception {
        // When the deadline passes the assertion fails and prints the events seen so far, showing
        // where the flow stopped.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            // Started intents, including ones the service starts itself, are only handled when
            // delivered here.
            this.host.deliverStartedServices();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out; events " + this.events, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    private void awaitState(String uri, CacheItem.CacheState state) throws Exception {
        await(() -> this.cache.getItem(uri).state == state);
    }

    /**
     * Keeps recorded order; an event is added once even if several names match it, because of the
     * break.
     */
    private List<String> events(String... names) {
        List<String> matching = new ArrayList<>();
        for (String event : this.events) {
            for (String name : names) {
                if (event.startsWith(name)) {
                    matching.add(event);
                    break;
                }
            }
        }
        return matching;
    }

    /**
     * Settles after DOWNLOADED so broadcasts sent after the state change are recorded before the
     * caller checks them.
     */
    private File downloadRemote() throws Exception {
        assertTrue(this.cache.startDownload(REMOTE));
        awaitState(REMOTE, DOWNLOADED);
        this.host.settle();
        return new File(this.cache.getPath(REMOTE));
    }

    private boolean isForeground() {
        // The shadow reports foreground until stopForeground has been called, so
        // assertFalse(isForeground()) requires that call.
        return !shadowOf(this.cache).isForegroundStopped();
    }

    @Test
    public void downloadFromHostSavesFileBroadcastsAndAutoplays() throws Exception {
        // The service is expected to fire this pending broadcast after saving, where it shows up
        // as the first global broadcast.
        PendingIntent autoplay = PendingIntent.getBroadcast(this.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        this.app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD).setClass(this.app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", REMOTE).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay));
        awaitState(REMOTE, DOWNLOADED);
        this.host.settle();

        File file = new File(this.cache.getPath(REMOTE));
        assertEquals(new File(this.cache.getDirectory()), file.getParentFile());
        assertEquals(8044, file.length());
        assertTrue(this.cache.isDownloaded(REMOTE));
        assertEquals(file.getName(), this.cache.getItem(REMOTE).fileName);
        // The three status events must come each once and in exactly this order.
        assertEquals(Arrays.asList("QUEUED " + REMOTE, "DOWNLOADING " + REMOTE, "DOWNLOADED " + REMOTE), events("QUEUED", "DOWNLOADING ", "DOWNLOADED "));
        assertEquals(Arrays.asList("FileDownloader.DOWNLOADED"), events("FileDownloader"));
        assertEquals(file.getPath(), this.lastEvent.get("AudioCache.DOWNLOADED").getStringExtra(X + "TO_PATH"));
        // Global broadcasts are recorded apart from local ones, so index 0 is the first broadcast
        // sent through the context.
        assertEquals("test.AUTOPLAY", shadowOf(this.app).getBroadcastIntents().get(0).getAction());
        assertFalse(isForeground());
    }

    @Test
    public void cancelStopsQueuedAndRunningDownloads() throws Exception {
        // STREAM must reach DOWNLOADING before REMOTE is queued, so the two cancels cover a
        // running download and one still waiting.
        this.cache.startDownload(STREAM);
        awaitState(STREAM, DOWNLOADING);
        this.cache.startDownload(REMOTE);
        this.cache.cancelDownload(REMOTE);
        this.cache.cancelDownload(STREAM);
        awaitState(REMOTE, CANCELLED);
        awaitState(STREAM, CANCELLED);
        this.host.settle();

        assertEquals(Arrays.asList("FileDownloader.CANCELLED", "FileDownloader.CANCELLED"), events("FileDownloader"));
        // REMOTE never reports DOWNLOADING: it goes straight from QUEUED to CANCELLED.
        assertEquals(Arrays.asList("QUEUED " + REMOTE, "CANCELLED " + REMOTE), events("QUEUED " + REMOTE, "DOWNLOADING " + REMOTE, "CANCELLED " + REMOTE));
        // Neither cancel may leave a partial file in the cache directory.
        assertEquals(0, new File(this.cache.getDirectory()).list().length);
        assertFalse(isForeground());
    }

    @Test
    public void htmlAndFailedAnswersAreRefused() throws Exception {
        // Checked one URI at a time because lastEvent keeps only the latest ERROR intent.
        for (String uri : new String[] {PAGE, HOST + "/missing.wav"}) {
            this.cache.startDownload(uri);
            awaitState(uri, ERROR);
            assertEquals(uri, this.lastEvent.get("AudioCache.ERROR").getStringExtra(X + "FILE"));
        }
        this.host.settle();
        // After the loop the last ERROR is the missing file's, whose message begins with the HTTP
        // status.
        assertTrue(this.lastEvent.get("AudioCache.ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).startsWith("HTTP 404"));
        assertEquals(Arrays.asList("FileDownloader.ERROR", "FileDownloader.ERROR"), events("FileDownloader"));
        assertEquals(0, new File(this.cache.getDirectory()).list().length);
        assertFalse(this.cache.isDownloaded(PAGE));
        assertFalse(isForeground());
    }

    @Test
    public void cachedFileIsAnsweredWithoutDownloading() throws Exception {
        File file = downloadRemote();
        this.events.clear();
        start(AudioCacheService.ACTION_DOWNLOAD, REMOTE);
        this.host.settle();

        // A repeated request for a cached file gives only a READY status and ALREADY_IN_CACHE,
        // with no new download queued.
        assertEquals(Arrays.asList("READY " + REMOTE, "AudioCache.ALREADY_IN_CACHE"), this.events);
        assertEquals(file.getPath(), this.lastEvent.get("AudioCache.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull(shadowOf(this.app).peekNextStartedService());
        assertFalse(isForeground());
    }

    @Test
    public void deleteAndEvictionRemoveDownloadedFiles() throws Exception {
        File file = downloadRemote();
        start(AudioCacheService.ACTION_DELETE, REMOTE);
        // Deleting removes the file but keeps the entry, which returns to READY.
        await(() -> !file.exists() && this.lastEvent.containsKey("AudioCache.DELETED"));
        assertFalse(this.cache.isDownloaded(REMOTE));
        assertEquals(READY, this.cache.getItem(REMOTE).state);
        assertEquals(file.getPath(), this.lastEvent.get("AudioCache.DELETED").getStringExtra(X + "TO_PATH"));

        File again = downloadRemote();
        this.lastEvent.clear();
        // REMOTE plus defaultCacheSize() - 1 new entries fill the cache exactly; the extra "last"
        // entry must then evict REMOTE, added first, and delete its file.
        for (int i = 1; i < AudioCacheService.defaultCacheSize(); i++) {
            this.cache.putItem(HOST + "/" + i, i, READY);
        }
        assertTrue(this.cache.hasItem(REMOTE));
        this.cache.putItem(HOST + "/last", 0, READY);
        await(() -> this.lastEvent.containsKey("AudioCache.DELETED"));
        assertFalse(this.cache.hasItem(REMOTE));
        assertFalse(again.exists());
    }

    @Test
    public void savedCacheLoadsInFreshService() throws Exception {
        // Opening CACHE first makes it the file the download is recorded in.
        this.cache.openCache(CACHE);
        File file = downloadRemote();
        this.lastEvent.clear();
        this.app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE).setClass(this.app, AudioCacheService.class));
        await(() -> this.lastEvent.containsKey("AudioCache.SAVED"));
        assertEquals(CACHE, this.lastEvent.get("AudioCache.SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // The old instance is destroyed and the registration cleared, so the new service must read
        // the entry back from the saved file.
        this.cache.onDestroy();

        AudioCacheService.registerCache(CACHE, null);
        this.cache = bind(Robolectric.buildService(AudioCacheService.class).create().get());
        this.cache.openCache(CACHE);
        // Loading is asynchronous: right after openCache the entry is unknown, and it appears only
        // once LOADED is broadcast.
        assertFalse(this.cache.isDownloaded(REMOTE));
        await(() -> this.lastEvent.containsKey("AudioCache.LOADED"));
        assertEquals(CACHE, this.lastEvent.get("AudioCache.LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(this.cache.isDownloaded(REMOTE));
        assertEquals(DOWNLOADED, this.cache.getItem(REMOTE).state);
        assertEquals(file.getPath(), this.cache.getPath(REMOTE));
    }

    @Test
    public void otherCacheFileIsMergedOnceAndDeleted() throws Exception {
        this.cache.openCache(OLD);
        File file = downloadRemote();
        // Switching to CACHE leaves REMOTE recorded in OLD, whose file must be on disk for the
        // merge.
        this.cache.openCache(CACHE);
        // Gives CACHE an entry of its own, which must keep its QUEUED state through the merge.
        this.cache.putItem(PAGE, 3, QUEUED);
        this.host.settle();
        File old = this.app.getFileStreamPath(OLD);
        assertTrue(old.exists());

        this.cache.mergeCache(OLD);
        // The merge loads OLD's entries and deletes OLD's file; afterwards OLD is unregistered and
        // CACHE's registered map holds the same item.
        await(() -> this.lastEvent.containsKey("AudioCache.LOADED") && !old.exists());
        assertTrue(this.cache.isDownloaded(REMOTE));
        assertEquals(file.getPath(), this.cache.getPath(REMOTE));
        assertEquals(QUEUED, this.cache.getItem(PAGE).state);
        assertNull(AudioCacheService.getCache(OLD));
        assertEquals(this.cache.getItem(REMOTE), AudioCacheService.getCache(CACHE).getItem(REMOTE));

        // With OLD's file gone, a second merge starts no service.
        this.cache.mergeCache(OLD);
        assertNull(shadowOf(this.app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInIt() throws Exception {
        this.cache.openCache(OLD);
        this.host.settle();
        // The download starts while OLD is open and CACHE is opened before it ends; the result
        // must be written into OLD, not the now-open CACHE.
        this.cache.startDownload(REMOTE);
        this.cache.openCache(CACHE);
        await(() -> this.lastEvent.containsKey("AudioCache.DOWNLOADED"));
        this.host.settle();

        assertFalse(this.cache.hasItem(REMOTE));
        assertFalse(isForeground());
        // Reads OLD straight from disk to see the recorded entry.
        AudioCacheMap old = AudioCacheMap.read(this.app, OLD);
        assertTrue(old.isDownloaded(REMOTE));
        assertTrue(new File(old.getPath(REMOTE)).exists());
    }

    @Test
    public void noNetworkRefusesDownloadButNotDelete() throws Exception {
        File file = downloadRemote();
        ConnectivityManager connectivity = (ConnectivityManager) this.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // startDownload refuses at once and returns false, while deleteDownload still succeeds
        // without a network.
        assertFalse(this.cache.startDownload(PAGE));
        assertTrue(this.cache.deleteDownload(REMOTE));
        await(() -> !file.exists() && this.lastEvent.containsKey("AudioCache.DELETED"));
        // Neither call leaves a started intent for the host, and PAGE is never added.
        assertNull(shadowOf(this.app).peekNextStartedService());
        assertFalse(this.cache.hasItem(PAGE));
        assertFalse(this.cache.isDownloaded(REMOTE));
        assertFalse(isForeground());
    }
}
