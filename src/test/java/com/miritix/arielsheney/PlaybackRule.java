/*
 * Prepares each playback test: starts the local HTTP host, builds an AppHost and registers with
 * ShadowMediaPlayer the durations a device would report for every data source the app opens.
 * Screens opened through start or open are kept so that after can close them before the host
 * stops. tapRow clicks a list row and then hands any started intents to their services.
 */
package com.miritix.arielsheney;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * For each playback test: the stand-in radio host, an AppHost, and the media facts a device would
 * know, told to Robolectric's MediaPlayer: the bundled tones (known by their asset name) last
 * 1.5 s, the remote file 1 s, and the live stream has no length and no end.
 */
final class PlaybackRule extends ExternalResource {
    static final String REMOTE = "http://localhost:8531/remote.wav";
    AppHost host;
    radio.RadioHost radioHost;
    /**
     * Every screen opened during the test, closed in after.
     */
    private final List<ActivityController<? extends AppCompatActivity>> screens = new ArrayList<>();

    @Override
    protected void before() throws Throwable {
        this.radioHost = radio.RadioHost.start(8531);
        this.host = new AppHost();
        Context app = RuntimeEnvironment.getApplication();
        // A bundled asset reaches MediaPlayer as a descriptor and offset rather than a name; this
        // map turns the offset back into the asset name whose media info is registered.
        Map<Long, String> assetsByOffset = new HashMap<>();
        for (String name : app.getAssets().list("")) {
            if (name.endsWith(".wav")) {
                try (AssetFileDescriptor fd = app.getAssets().openFd(name)) {
                    assetsByOffset.put(fd.getStartOffset(), name);
                }
                // Duration 1500 ms and no preparation delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(name), new ShadowMediaPlayer.MediaInfo(1500, 0));
            }
        }
        // Every descriptor source becomes the asset name found at its offset, so it matches the
        // media info added above.
        DataSource.setFileDescriptorTransform((fd, offset) -> assetsByOffset.get(offset));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Duration -1 gives no known length; clearing the default events and scheduling a no-op at
        // Integer.MAX_VALUE keeps playback from ever reaching an end.
        ShadowMediaPlayer.MediaInfo stream = new ShadowMediaPlayer.MediaInfo(-1, 0);
        stream.events.clear();
        stream.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8531/stream"), stream);
    }

    /** Closes the test's screens, so that none of them hears the next test's broadcasts. */
    @Override
    protected void after() {
        for (ActivityController<? extends AppCompatActivity> screen : this.screens) {
            screen.pause().stop().destroy();
        }
        this.radioHost.stop();
    }

    AudioService service() {
        return this.host.service(AudioService.class);
    }

    /** Opens a screen as Android would; its started services wait for the host. */
    AppCompatActivity start(Class<? extends AppCompatActivity> type, Intent intent) {
        this.screens.add(Robolectric.buildActivity(type, intent).setup());
        // Returns the activity just opened; its controller stays listed for after.
        return this.screens.get(this.screens.size() - 1).get();
    }

    /** Opens a screen and lets the services settle. */
    AppCompatActivity open(Class<? extends AppCompatActivity> type, Intent intent) throws Exception {
        AppCompatActivity activity = start(type, intent);
        this.host.settle();
        return activity;
    }

    void tapRow(Activity activity, int row) throws Exception {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        // The click only queues startService; delivering makes the service act on it before the
        // test checks.
        this.host.deliverStartedServices();
    }
}
