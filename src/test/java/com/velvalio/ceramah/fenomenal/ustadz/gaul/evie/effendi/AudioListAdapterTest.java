/*
 * Checks AudioListAdapter inside a RecyclerView that Robolectric lays out. It binds a three-track
 * playlist whose track 1 is current and paused, then reads each row back through its title,
 * description and state views. Taps and long presses are recorded through the two listeners into
 * calls. Finally it pushes a new playlist through setPlaylist. The helpers build the playlist,
 * force a layout so that view holders exist, and read text only from views that are shown.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {
	/**
	 * Holds the listener callbacks in the order they fire, so one toString comparison checks both
	 * which listeners ran and in what order.
	 */
	private final List<String> calls = new ArrayList<String>();

	/**
	 * Builds local FILE tracks named t0.mp3, t1.mp3 and so on. Track 0 gets an empty description
	 * so the test can check that its view is hidden; the others get "about <title>", so index 2 of
	 * ("One", "Two", "Three") gives "about Three".
	 */
	private static Playlist playlist(String... titles) {
		int n = titles.length;
		String[] files = new String[n], descriptions = new String[n], types = new String[n];
		for(int i = 0; i < n; i++) {
			files[i] = "t" + i + ".mp3";
			descriptions[i] = i == 0 ? "" : "about " + titles[i];
			types[i] = "FILE";
		}
		return new Playlist.Builder("test/playlist", "test").addTracks(files, titles, descriptions, types).build();
	}

	/**
	 * findViewHolderForAdapterPosition only finds rows that have been laid out, so the list is
	 * measured and laid out at 480x1600 before every lookup, which also binds new rows after
	 * setPlaylist. A position that was never laid out would give a null holder and throw here.
	 */
	private static View row(RecyclerView list, int position) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/**
	 * Returns null for a view that is not VISIBLE, so a hidden description compares as null
	 * instead of as whatever text the view still holds.
	 */
	private static String text(View row, int id) {
		TextView view = (TextView)row.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/**
	 * Rows show title and description and mark the current track and its state; a tap and a long
	 * press report the row's position; setPlaylist shows the new tracks.
	 */
	@Test
	public void rowsFollowThePlaylistAndReportTheirPositions() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		activity.setContentView(list);
		Playlist playlist = playlist("One", "Two", "Three");
		// With index 1 current and paused, only row 1 should be activated and show its state view.
		playlist.setCurrentIndex(1);
		playlist.playerState = AudioService.PlayerState.Paused;
		AudioListAdapter adapter = new AudioListAdapter(activity, new AudioListAdapter.ItemClickListener() {
			@Override
			public void onItemClick(int position) {
				calls.add("click " + position);
			}
		}, new AudioListAdapter.ItemContextListener() {
			@Override
			public void onCreateItemContextMenu(ContextMenu menu, int position) {
				calls.add("menu " + position);
				menu.add(6, position, 0, "info");
			}
		}, playlist, R.layout.audio_list_row_audio218677);
		list.setAdapter(adapter);

		assertEquals(3, adapter.getItemCount());
		assertEquals("One", text(row(list, 0), R.id.row_title));
		assertEquals(null, text(row(list, 0), R.id.row_description));
		assertEquals("about Three", text(row(list, 2), R.id.row_description));
		assertFalse(row(list, 0).isActivated());
		assertTrue(row(list, 1).isActivated());
		// Rows that are not current keep their state view INVISIBLE, not GONE, so the row keeps
		// that view's space.
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.row_state).getVisibility());
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.row_state).getVisibility());

		// A tap on row 2 and then a long press on row 1 must give "[click 2, menu 1]": each
		// listener gets the adapter position of its own row.
		row(list, 2).performClick();
		row(list, 1).performLongClick();
		assertEquals("[click 2, menu 1]", calls.toString());

		// The new one-track playlist must replace the old rows entirely: the count drops to 1, and
		// row 0 is activated from the new playlist rather than index 1 of the old one.
		adapter.setPlaylist(playlist("Four"));
		assertEquals(1, adapter.getItemCount());
		assertEquals("Four", text(row(list, 0), R.id.row_title));
		assertTrue(row(list, 0).isActivated());
	}
}
