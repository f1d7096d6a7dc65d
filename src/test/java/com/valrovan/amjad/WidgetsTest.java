/*
 * Uses Robolectric to check two things: that ColumnGridLayoutManager's span count follows both the
 * adaptive-grid shared preference and the RecyclerView's width, and that CustomCheckboxPreference
 * lets its title wrap. grid builds each case in a fresh Activity. It stores the preference,
 * attaches the RecyclerView at a fixed width, then idles the main looper so layout has run before
 * spanCount reads the manager.
 */
package com.valrovan.amjad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	/** Lays out a RecyclerView of the given width, with a ColumnGridLayoutManager of 2 columns, in an Activity. */
	static RecyclerView grid(int width, boolean adaptive) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// commit writes synchronously, unlike apply, so the value is stored before the
		// RecyclerView below is created and laid out.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putBoolean(DisplayHelper.ADAPTIVE_GRID_KEY, adaptive).commit();
		RecyclerView recyclerView = new RecyclerView(activity);
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
		FrameLayout root = new FrameLayout(activity);
		root.addView(recyclerView, new FrameLayout.LayoutParams(width, 100));
		activity.setContentView(root);
		// Layout is queued on the main looper; until it is idled, the span count need not reflect
		// the width yet.
		shadowOf(Looper.getMainLooper()).idle();
		return recyclerView;
	}

	static int spanCount(RecyclerView recyclerView) {
		// The cast means a RecyclerView with any other layout manager throws ClassCastException
		// here.
		return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
	}

	@Test
	public void gridSpanCountRisesTowardGridWidthOnlyWhenAdaptive() {
		// grid_width is 360dp for 2 columns: 180px a column at mdpi, so 1080px holds 6.
		RecyclerView recyclerView = grid(1080, true);
		assertEquals(6, spanCount(recyclerView));
		// Attached again, as after a rotation, it starts again from its 2 columns.
		FrameLayout root = (FrameLayout) recyclerView.getParent();
		root.removeView(recyclerView);
		root.addView(recyclerView, new FrameLayout.LayoutParams(1080, 100));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6, spanCount(recyclerView));
		// With the preference off, the same 1080px width keeps the 2 columns passed to the
		// constructor.
		assertEquals(2, spanCount(grid(1080, false)));
	}

	@Test
	public void gridFirstLaidOutAtWidthZeroIsRecomputedOnceItHasAWidth() {
		RecyclerView recyclerView = grid(0, true);
		assertEquals(2, spanCount(recyclerView));
		// At 180px a column, 720px gives 4. New layout params request a layout, which the
		// following idle runs.
		recyclerView.setLayoutParams(new FrameLayout.LayoutParams(720, 100));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, spanCount(recyclerView));
	}

	@Test
	public void checkboxPreferenceTitleWrapsAfterBinding() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
		preference.setTitle("A checkbox preference whose title is far too long to stand on one line");
		View row = LayoutInflater.from(activity).inflate(preference.getLayoutResource(), new FrameLayout(activity), false);
		TextView title = row.findViewById(android.R.id.title);
		// Forcing single-line first makes the assertion depend on onBindViewHolder clearing it,
		// not on the inflated layout's default.
		title.setSingleLine(true);
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
		assertFalse(title.isSingleLine());
	}
}
