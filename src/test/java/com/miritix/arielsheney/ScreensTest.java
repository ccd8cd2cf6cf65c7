/*
 * Opens each screen through its whole start-up and checks its title, row titles and idle player
 * controls. The host on port 8531 runs for every test because the radio screen expands its list
 * while it opens. rowTitles is shared with the other screen tests.
 */
package com.miritix.arielsheney;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1000dp")
public class ScreensTest {
    private radio.RadioHost radioHost;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        this.radioHost = radio.RadioHost.start(8531);
        this.host = new AppHost();
    }

    @After
    public void tearDown() {
        this.radioHost.stop();
    }

    static List<String> rowTitles(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // getChildCount counts only rows the RecyclerView has laid out, not the adapter's items,
        // so a list taller than the screen would come back cut short.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /**
     * A freshly opened screen shows "No track", the play, previous, next, shuffle, repeat and
     * seekbar controls visible, and pause gone, since nothing is playing.
     */
    private void assertScreen(Class<? extends AppCompatActivity> type, String title, String... tracks) throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(type).setup().get();
        this.host.settle();
        assertEquals(title, activity.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList(tracks), rowTitles(activity));
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void songsScreenOpensWithItsTracksAndControls() throws Exception {
        assertScreen(Audio544639.class, "Songs", "Morning", "Evening", "Remote song", "Live radio");
    }

    @Test
    public void radioScreenOpensWithItsExpandedTracksAndControls() throws Exception {
        // The radio screen's rows are those of its expanded list, the same titles
        // PlaylistManagerTest expects.
        assertScreen(Audio544642.class, "Radio", "Night", "Live radio", "Remote song");
    }
}
