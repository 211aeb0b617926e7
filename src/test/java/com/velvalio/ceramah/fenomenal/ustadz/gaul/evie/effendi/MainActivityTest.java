/*
 * Checks that MainActivity's list holds one entry per section, in the order of the screens array.
 * Each entry must show that section's activity title and, when clicked, start the matching screen.
 * That screen must also resolve through the package manager, so it has to be declared.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/** Each entry shows its section's title, and a tap opens that section's declared screen. */
	@Test
	public void entriesOpenTheirScreens() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// MainActivity's content view is the list itself, found as the first child of the content
		// frame.
		ListView list = (ListView)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
		String[] screens = {"Audio218672", "Audio218677", "Audio218682", "Audio572896", "Audio572899"};
		int[] titles = {R.string.Audio218672_activity_title, R.string.Audio218677_activity_title,
				R.string.Audio218682_activity_title, R.string.Audio572896_activity_title, R.string.Audio572899_activity_title};
		assertEquals(screens.length, list.getCount());
		for(int i = 0; i < screens.length; i++) {
			assertEquals(activity.getString(titles[i]), list.getItemAtPosition(i));
			// A click with a null view still reaches the item listener. getNextStartedActivity
			// removes the intent it returns, so each pass of the loop sees only its own.
			list.performItemClick(null, i, i);
			Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
			assertEquals("com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi." + screens[i], intent.getComponent().getClassName());
			assertNotNull(activity.getPackageManager().resolveActivity(intent, 0));
		}
	}
}
