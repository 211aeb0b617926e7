/*
 * Checks AndromoActivity's toolbar set-up, colour callback, delayed ad load and Up navigation
 * under Robolectric through a small subclass, Screen, which records what the base class calls
 * back. Orphan reuses Screen with a parent class that does not exist, so the two share one static
 * ParentChecker. Each test builds a fresh activity with setup, which runs create, start and resume
 * in turn.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
	/** A screen as the sections write them: one checker shared by the class and its subclasses. */
	public static class Screen extends AndromoActivity {
		/**
		 * Static, so one checker serves both Screen and Orphan; the second test shows that its
		 * answers still differ per class.
		 */
		private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
		/**
		 * The launcher activity is the Up target; the first test expects the started intent to
		 * name it.
		 */
		String[] parents = {MainActivity.class.getName()};
		boolean built;
		boolean builtBeforeSwatch;
		int swatchColor;
		int textColor;
		int adLoads;

		@Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
		@Override public String[] getParentClassNamesArray() { return this.parents; }
		@Override protected String getActivityTitleForAnalytics() { return null; }
		@Override protected String getActivityTypeForAnalytics() { return "Audio"; }
		@Override protected boolean isToolbarEnabled() { return true; }
		@Override protected boolean isDetailActivity() { return false; }
		@Override protected boolean getHandleCustomWindowColor() { return false; }
		/**
		 * audio_main supplies the R.id.toolbar view that the first test looks up.
		 */
		@Override protected void setContentView() { this.setContentView(R.layout.audio_main); }

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.setToolbarTitle(R.string.Audio218677_activity_title);
			this.built = true;
		}

		@Override
		protected void onToolbarSwatchReady(int swatchColor, int textColor) {
			// Records whether onCreate had already finished when the colours arrived; true means
			// the callback comes after the views are built.
			this.builtBeforeSwatch = this.built;
			this.swatchColor = swatchColor;
			this.textColor = textColor;
		}

		@Override
		public void onDelayedAdLoad() {
			super.onDelayedAdLoad();
			this.adLoads++;
		}
	}

	public static class Orphan extends Screen {
		{
			// An instance initializer runs after Screen's field initializers, so this array
			// replaces the launcher parent.
			this.parents = new String[] {"com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi.NoSuchParent"};
		}
	}

	/**
	 * The toolbar carries the title, the colours come once the screen has built its views, the
	 * delayed ad load follows, and Up returns to the launcher.
	 */
	@Test
	public void toolbarColoursAdLoadAndUp() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		Toolbar toolbar = (Toolbar)screen.findViewById(R.id.toolbar);
		assertEquals(screen.getString(R.string.Audio218677_activity_title), toolbar.getTitle().toString());
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		assertTrue(screen.builtBeforeSwatch);
		// The toolbar colours the test theme is expected to give.
		assertEquals(0xFF3F51B5, screen.swatchColor);
		assertEquals(0xFFFFFFFF, screen.textColor);

		assertEquals(0, screen.adLoads);
		// Ten seconds of looper time let the posted ad load run; before that, none has run.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(1, screen.adLoads);

		// Up is consumed, starts the parent and finishes this screen.
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		Intent up = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	/** The answer is kept per class: a subclass whose parent does not exist gets no Up. */
	@Test
	public void parentThatDoesNotExistIsNotReachable() {
		// The plain screen is checked first, so the checker already holds an answer when Orphan is
		// checked.
		assertTrue(Robolectric.buildActivity(Screen.class).setup().get().isParentReachable());
		Orphan orphan = Robolectric.buildActivity(Orphan.class).setup().get();
		// Orphan gets no Up arrow and does not consume Up: nothing starts and the screen keeps
		// running.
		assertEquals(0, orphan.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		assertFalse(orphan.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertNull(Shadows.shadowOf(orphan).getNextStartedActivity());
		assertFalse(orphan.isFinishing());
	}
}
