/*
 * Checks how advance and previous move a playlist's current index in sequential and shuffle modes
 * under each repeat mode. A helper builds playlists of asset tracks named t0.ogg and so on.
 */
package com.mivorio.prayer.of.the.muslims;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The move rules of advance() and previous(). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(int count, Playlist.PlaylistMode mode, Playlist.RepeatMode repeat) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".ogg";
            types[i] = "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        builder.playlistMode = mode;
        builder.repeatMode = repeat;
        // The file names serve as titles and descriptions too.
        return builder.addTracks(files, files, files, types).build();
    }

    @Test
    public void sequentialMovesStopAtTheEndsUnlessAllTracksRepeat() {
        // All repeat modes, ONE_TRACK included. A MANUAL advance still moves to another track.
        for (Playlist.RepeatMode repeat : Playlist.RepeatMode.values()) {
            Playlist p = playlist(3, Playlist.PlaylistMode.SEQUENTIAL, repeat);
            // The first advance of a new playlist lands on index 0.
            p.advance(Playlist.AdvanceReason.MANUAL);
            assertEquals(0, p.getCurrentIndex());
            p.advance(Playlist.AdvanceReason.MANUAL);
            p.advance(Playlist.AdvanceReason.MANUAL);
            assertEquals(2, p.getCurrentIndex());
            // From the last index, only ALL_TRACKS wraps to 0. Other modes stay on 2.
            p.advance(Playlist.AdvanceReason.MANUAL);
            boolean wraps = repeat == Playlist.RepeatMode.ALL_TRACKS;
            assertEquals(repeat.name(), wraps ? 0 : 2, p.getCurrentIndex());
            p.setCurrentIndex(0);
            // From index 0, previous wraps to 2 only with ALL_TRACKS.
            p.previous();
            assertEquals(repeat.name(), wraps ? 2 : 0, p.getCurrentIndex());
        }
    }

    @Test
    public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
        // ONE_TRACK is left out of the shuffle cases.
        for (Playlist.RepeatMode repeat : new Playlist.RepeatMode[] { Playlist.RepeatMode.OFF, Playlist.RepeatMode.ALL_TRACKS }) {
            Playlist p = playlist(6, Playlist.PlaylistMode.SHUFFLE, repeat);
            p.setCurrentIndex(4);
            // Shuffling with index 4 current makes 4 the first track of the order.
            p.shuffle();
            Set<Integer> seen = new HashSet<>();
            seen.add(p.getCurrentIndex());
            // Five advances reach the other five tracks, so the set ends with all six.
            for (int i = 1; i < 6; i++) {
                p.advance(Playlist.AdvanceReason.MANUAL);
                seen.add(p.getCurrentIndex());
            }
            assertEquals(6, seen.size());
            int last = p.getCurrentIndex();
            // Past the end of the order, ALL_TRACKS goes back to its start, 4. With repeat off the
            // index stays on the last track.
            p.advance(Playlist.AdvanceReason.MANUAL);
            assertEquals(repeat == Playlist.RepeatMode.ALL_TRACKS ? 4 : last, p.getCurrentIndex());
            // Going back from the track the shuffle started from is the start of the order.
            p.setCurrentIndex(4);
            p.previous();
            // From the start of the order, previous wraps to the last track with ALL_TRACKS and
            // otherwise stays on 4.
            assertEquals(repeat == Playlist.RepeatMode.ALL_TRACKS ? last : 4, p.getCurrentIndex());
        }
    }
}
