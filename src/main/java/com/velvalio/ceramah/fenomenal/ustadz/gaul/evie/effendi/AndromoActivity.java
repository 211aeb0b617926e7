/*
 * Shared base for section screens that fixes the order of setup. Inside onCreate, the subclass's
 * setContentView hook runs before the toolbar is looked up, Up is enabled when a parent class
 * resolves, and a main-thread callback is queued two seconds ahead. onPostCreate then passes the
 * theme's toolbar text colour and colorPrimary to the subclass. Up navigation restarts the first
 * loadable parent class and finishes this screen, and onDestroy drops the pending callback.
 */
package com.velvalio.ceramah.fenomenal.ustadz.gaul.evie.effendi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the section screens. onCreate lets the subclass set its content view, then installs the
 * toolbar; the toolbar colours are handed to onToolbarSwatchReady once the subclass has built its
 * views, and onDelayedAdLoad runs a little after creation.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Delay between onCreate and onDelayedAdLoad, in milliseconds.
	 */
	private static final long DELAYED_AD_LOAD_MILLIS = 2000L;

	/**
	 * Bound to the main looper, so delayedAdLoad always runs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Answers whether one of the parent classes named by getParentClassNamesArray() exists, so that
	 * Up can go there. The answer is kept per activity class.
	 */
	static class ParentChecker {
		/**
		 * Keyed by the concrete activity class, so each subclass resolves its parent names once
		 * and later calls read the stored Boolean.
		 */
		private final Map<Class<?>, Boolean> reachable = new HashMap<Class<?>, Boolean>();

		public boolean isReachable(Activity activity, String mode) {
			Boolean known = this.reachable.get(activity.getClass());
			if(known == null) {
				// An activity that isn't an AndromoActivity is stored as false without any class
				// lookup.
				known = activity instanceof AndromoActivity && findParentClass(((AndromoActivity)activity).getParentClassNamesArray()) != null;
				this.reachable.put(activity.getClass(), known);
			}

			return known;
		}
	}

	/**
	 * Tries the names in order and returns the first class Class.forName can load, skipping names
	 * that throw ClassNotFoundException. For example {"x.Missing", "y.Home"} yields y.Home, while
	 * null or an array of only missing names yields null.
	 */
	private static Class<?> findParentClass(String[] classNames) {
		if(classNames != null) {
			for(String className : classNames) {
				try {
					return Class.forName(className);
				} catch(ClassNotFoundException e) {
					// try the next name
				}
			}
		}

		return null;
	}

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Called once the toolbar colours are known: swatchColor is the background for the controls bar
	 * and textColor the tint for icons and labels; -1 means none.
	 */
	protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the toolbar lookup, because R.id.toolbar exists only once the subclass's
		// layout is set.
		this.setContentView();
		if(this.isToolbarEnabled()) {
			Toolbar toolbar = this.findViewById(R.id.toolbar);
			if(toolbar != null) {
				this.setSupportActionBar(toolbar);
				ActionBar actionBar = this.getSupportActionBar();
				if(actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(this.isParentReachable());
				}
			}
		}

		// Paired with removeCallbacks in onDestroy, so the callback doesn't fire after the screen
		// is gone.
		this.handler.postDelayed(this.delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
	}

	/**
	 * The subclass's onCreate has built its views by now, so the toolbar colours can be applied.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// -1 tells the subclass that no toolbar theme supplied a text colour.
		int textColor = -1;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0) {
			textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}

		this.onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), textColor);
	}

	protected void setToolbarTitle(int resId) {
		this.setTitle(resId);
	}

	public void onDelayedAdLoad() {
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showCommonItems) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home && this.isParentReachable()) {
			Intent upIntent = new Intent(this, findParentClass(this.getParentClassNamesArray()));
			// CLEAR_TOP with SINGLE_TOP removes the screens above an existing parent instance and
			// gives it the intent through onNewIntent instead of creating a new one.
			upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivity(upIntent);
			this.finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		this.handler.removeCallbacks(this.delayedAdLoad);
		super.onDestroy();
	}
}
