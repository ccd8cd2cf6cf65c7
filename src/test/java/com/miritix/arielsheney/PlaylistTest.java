/*
 * Builds small Playlists of numbered items with list and moves through them with next and
 * previous, asserting the current index after each step. playOrder follows MANUAL next from the
 * current row until it returns false, so under repeat OFF it records the whole play order,
 * shuffled or not.
 */
package com.miritix.arielsheney;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The advance rules: repeat modes at the ends of the list and the shuffled play order. */
public class PlaylistTest {
    private static Playlist list(int size, int current, Playlist.RepeatMode repeat) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // Item i has uri "t"+i and title "T"+i, so getItemUri(i) shows whether rows kept their
            // place.
            items.add(new AudioItem("t" + i, AudioItem.TrackType.REMOTE, "T" + i, ""));
        }
        Playlist playlist = new Playlist("list", items);
        playlist.setCurrentIndex(current);
        playlist.repeatMode = repeat;
        return playlist;
    }

    /** The rows visited by pressing next from the current one until there is no next. */
    private static List<Integer> playOrder(Playlist playlist) {
        List<Integer> visited = new ArrayList<>();
        visited.add(playlist.getCurrentIndex());
        // Stops only when next returns false; under ALL_TRACKS it would wrap forever, so every
        // caller uses OFF.
        while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            visited.add(playlist.getCurrentIndex());
        }
        return visited;
    }

    @Test
    public void eachRepeatModeAtTheLastTrack() {
        Playlist off = list(3, 2, Playlist.RepeatMode.OFF);
        assertFalse(off.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, off.getCurrentIndex());
        Playlist one = list(3, 2, Playlist.RepeatMode.ONE_TRACK);
        assertTrue(one.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, one.getCurrentIndex());
        assertFalse(one.next(Playlist.AdvanceReason.MANUAL));
        Playlist all = list(3, 2, Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(all.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void previousAtTheFirstWrapsOnlyUnderAllTracks() {
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK}) {
            Playlist playlist = list(3, 0, mode);
            assertFalse(playlist.previous());
            assertEquals(0, playlist.getCurrentIndex());
        }
        Playlist all = list(3, 0, Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffleFollowsAPermutationFromTheCurrentTrackWhileRowsKeepTheirOrder() {
        // With 20 rows starting at 5, the order must visit all 20 once and begin at 5, the rows
        // must still hold t0 to t19 in place, and previous from the last visited row must return
        // to order.get(18), the one played before it.
        Playlist playlist = list(20, 5, Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> order = playOrder(playlist);
        assertEquals(20, new HashSet<>(order).size());
        assertEquals(5, (int) order.get(0));
        for (int i = 0; i < 20; i++) {
            assertEquals("t" + i, playlist.getItemUri(i));
        }
        assertTrue(playlist.previous());
        assertEquals(order.get(18), Integer.valueOf(playlist.getCurrentIndex()));
    }

    @Test
    public void aListSetToShuffleAfterItWasBuiltPlaysShuffled() {
        // As a loaded or expanded list gets the stored mode.
        Playlist playlist = list(20, 0, Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> order = playOrder(playlist);
        assertEquals(20, new HashSet<>(order).size());
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            sequential.add(i);
        }
        // Fails only if the shuffle happens to come out in ascending order, which for 20 rows is
        // very unlikely.
        assertNotEquals(sequential, order);
    }
}
