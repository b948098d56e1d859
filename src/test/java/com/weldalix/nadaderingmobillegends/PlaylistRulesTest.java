/*
 * Builds playlists of numbered asset tones and steps through them with moveNext. The checks cover
 * wrapping to index 0 under ALL_TRACKS, returning false with index -1 under OFF, and a shuffled
 * walk that visits every index exactly once before moveNext returns false.
 */
package com.weldalix.nadaderingmobillegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;

// The rules that pick the next track: the end of the list under each repeat mode, and the
// shuffled order.
public class PlaylistRulesTest
{
    /**
     * For a count of 3 this gives tone0.wav, tone1.wav and tone2.wav at indices 0 to 2.
     */
    private static Playlist playlist(int count)
    {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < count; i++)
        {
            items.add(new AudioItem("tone" + i + ".wav", "Tone " + i, "", AudioItem.Source.ASSET));
        }
        return new Playlist(items);
    }

    @Test
    public void pastTheLastTrackStopsOrStartsOver()
    {
        Playlist list = playlist(3);
        list.setCurrentIndex(2);
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From the last index of three, ALL_TRACKS wraps the next track to index 0.
        assertTrue(list.moveNext(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());

        list.setCurrentIndex(2);
        list.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(list.moveNext(Playlist.AdvanceReason.COMPLETED));
        // Under OFF, moving past the end returns false and leaves no current track, shown as -1.
        assertEquals(-1, list.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceBeforeTheEnd()
    {
        Playlist list = playlist(8);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        // Starting at -1 makes the first moveNext land on the first track of the shuffled order.
        list.setCurrentIndex(-1);
        while (list.moveNext(Playlist.AdvanceReason.MANUAL))
        {
            // Set.add returns false for an index already played, so any repeat fails here.
            assertTrue(played.add(list.getCurrentIndex()));
        }
        assertEquals(8, played.size());
    }
}
