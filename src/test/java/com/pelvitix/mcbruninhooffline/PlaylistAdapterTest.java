/*
 * Binds a two-track Playlist to a PlaylistAdapter in a RecyclerView inside a bare Activity and
 * checks what each row shows. The test class is itself the adapter's click and context-menu
 * listener, and it records positions in two lists. showPlaylist lays the list out before each
 * test. The test then changes the playlist's current index, notifies the adapter and lays out
 * again to see the highlight move.
 */
package com.pelvitix.mcbruninhooffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    private final List<Integer> clicked = new ArrayList<Integer>();
    private final List<Integer> menus = new ArrayList<Integer>();
    private Activity activity;
    private RecyclerView recycler;
    private Playlist playlist;

    @Override
    public void onItemClick(int position) {
        clicked.add(position);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        menus.add(position);
    }

    @Before
    public void showPlaylist() {
        activity = Robolectric.setupActivity(Activity.class);
        // The four arrays are parallel, with one entry per track: file or URI, title, description
        // and track type.
        playlist = new Playlist.PlaylistBuilder("Audio468223", "Audio468223/playlist_8")
                .addTracks(new String[] { "intro.wav", "http://127.0.0.1:8734/audio/468223.wav" },
                        new String[] { "Intro", "Remote song" },
                        new String[] { "Packaged", "Downloaded" },
                        new String[] { "asset", "file" })
                .build();
        recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, this, this, playlist,
                R.layout.audio_list_row_audio468223));
        activity.setContentView(recycler);
        layOut();
    }

    /**
     * A fixed 480 by 800 measure and layout makes the RecyclerView create and bind its rows;
     * without it findViewHolderForAdapterPosition finds no holder and row fails.
     */
    private void layOut() {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
    }

    private View row(int position) {
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * A row counts as highlighted only when its background is a plain color.
     */
    private static boolean isMarked(View row) {
        return row.getBackground() instanceof ColorDrawable;
    }

    @Test
    public void rowsShowTheTracksAndMarkTheCurrentOne() {
        assertEquals("Remote song", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Downloaded", ((TextView) row(1).findViewById(R.id.row_description)).getText().toString());
        // No track is current yet, so neither row is highlighted.
        assertTrue(!isMarked(row(0)) && !isMarked(row(1)));

        playlist.setCurrentIndex(1);
        // Notifying and laying out again rebinds the rows so they reflect the new current index.
        recycler.getAdapter().notifyDataSetChanged();
        layOut();
        // The highlight is the current_row color resource, and only row 1 carries it.
        assertEquals(activity.getResources().getColor(R.color.current_row),
                ((ColorDrawable) row(1).getBackground()).getColor());
        assertTrue(!isMarked(row(0)));
    }
}
