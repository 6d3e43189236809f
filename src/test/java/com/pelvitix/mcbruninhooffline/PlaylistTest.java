/*
 * Builds Playlists from parallel track arrays and checks m3u expansion, cancelled builds, a
 * damaged playlist file, and how advance and previous move the current index under each repeat and
 * shuffle mode. The helpers reuse file names as titles and descriptions, so the navigation cases
 * test only order and index movement.
 */
package com.pelvitix.mcbruninhooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist build(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat, String[] files, String[] types) {
        // Titles and descriptions are the file names themselves; with AUTOMATIC expansion, build
        // expands m3u entries as the first test shows.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("owner", "folder");
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        return builder.addTracks(files, files, files, types).build();
    }

    private static Playlist four(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        return build(shuffle, repeat, new String[] {"a.wav", "b.wav", "c.wav", "d.wav"},
                new String[] {"asset", "asset", "asset", "asset"});
    }

    @Test
    public void m3uEntriesExpandIntoTheirLinesInPlace() throws Exception {
        StubServer.start();
        assertTrue(Playlist.isExpandable(context, R.array.Audio468223_track_types, R.array.Audio468223_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio468224_track_types, R.array.Audio468224_track_files));

        Playlist playlist = build(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF,
                new String[] {"intro.wav", "http://127.0.0.1:8734/lists/468223.m3u", "http://127.0.0.1:8734/live"},
                new String[] {"asset", "m3u", "stream"});
        // The m3u entry at index 1 is replaced in place by its two lines, bonus.wav and a FILE
        // track, so the live stream moves from index 2 to 3 and the size goes from 3 to 4.
        assertEquals(4, playlist.size());
        assertEquals("http://127.0.0.1:8734/audio/bonus.wav", playlist.getUri(1));
        assertEquals("Bonus song", playlist.getItem(1).title);
        assertEquals(AudioItem.TrackType.FILE, playlist.getItem(2).type);
        assertEquals("http://127.0.0.1:8734/live", playlist.getUri(3));

        assertNull(build(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF,
                new String[] {"http://127.0.0.1:8734/lists/missing.m3u"}, new String[] {"m3u"}));

        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("owner", "folder")
                .addTracks(new String[] {"a.wav"}, new String[] {"a"}, new String[] {"a"}, new String[] {"asset"});
        // Cancelling before build makes build return null, and the builder stays cancelled.
        cancelled.cancel();
        assertNull(cancelled.build());
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void damagedPlaylistFileFailsWithoutThrowing() throws Exception {
        OutputStream out = context.openFileOutput("p.json", Context.MODE_PRIVATE);
        // A JSON object cut off inside its tracks array; load must record the failure rather than
        // throw.
        out.write("{\"tracks\": [".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "p.json");
        assertTrue(file.isFailed());
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist off = four(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // At the last of four tracks with repeat OFF, a completed track stops there and advance
        // returns false. A manual advance wraps to 0, and previous from 0 wraps back to 3.
        off.setCurrentIndex(3);
        assertFalse(off.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(3, off.getCurrentIndex());
        assertTrue(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        off.previous();
        assertEquals(3, off.getCurrentIndex());

        // ONE_TRACK replays index 1 on completion, but a manual advance still moves on to 2.
        Playlist one = four(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        one.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
        assertEquals(1, one.getCurrentIndex());
        one.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, one.getCurrentIndex());

        // ALL_TRACKS wraps from 3 to 0 on completion and reports that it moved.
        Playlist all = four(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(3);
        assertTrue(all.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceInANewOrderAndPreviousRetracesIt() {
        // Thirty tracks make it vanishingly unlikely (1 in 30 factorial) that a shuffled order
        // equals the sequential one.
        String[] files = new String[30];
        String[] types = new String[30];
        for (int i = 0; i < 30; i++) {
            files[i] = i + ".wav";
            types[i] = "asset";
        }
        List<Integer> shuffled = visit(build(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS, files, types));
        // Thirty distinct indexes in thirty steps means each track was visited once.
        assertEquals(30, new HashSet<Integer>(shuffled).size());
        assertNotEquals(visit(build(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS, files, types)), shuffled);
    }

    /** The tracks that advance visits once round, checked to be retraced by previous. */
    private static List<Integer> visit(Playlist playlist) {
        List<Integer> visited = new ArrayList<Integer>();
        for (int i = 0; i < playlist.size(); i++) {
            playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
            visited.add(playlist.getCurrentIndex());
        }
        // The walk back starts at size - 2 because the playlist already stands at the last visited
        // index; each previous must land on the index visited before it.
        for (int i = visited.size() - 2; i >= 0; i--) {
            playlist.previous();
            assertEquals(visited.get(i), Integer.valueOf(playlist.getCurrentIndex()));
        }
        return visited;
    }
}
