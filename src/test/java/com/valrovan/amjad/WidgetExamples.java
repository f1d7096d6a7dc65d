/*
 * Prints, rather than asserts, the results of the setups WidgetsTest checks. columnGrid reuses
 * WidgetsTest.grid and spanCount at a width taken from a system property, once with the adaptive
 * preference on and once with it off. checkboxPreference inflates and binds a
 * CustomCheckboxPreference row and reports whether its title may span several lines.
 */
package com.valrovan.amjad;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The widgets' examples, run one at a time by the README's commands (not part of the test run).
 * -Dwidth gives the grid's width in pixels.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetExamples {

	@Test
	public void columnGrid() {
		// Integer.getInteger reads the system property "width" and falls back to 1080 when it is
		// absent or not an integer.
		int width = Integer.getInteger("width", 1080);
		System.out.println("ColumnGridLayoutManager(2 columns) at " + width + "px: span count "
				+ WidgetsTest.spanCount(WidgetsTest.grid(width, true)) + " adaptive, "
				+ WidgetsTest.spanCount(WidgetsTest.grid(width, false)) + " not adaptive");
	}

	@Test
	public void checkboxPreference() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
		preference.setTitle("Let grids adapt their number of columns to the width of the screen");
		View row = LayoutInflater.from(activity).inflate(preference.getLayoutResource(), new FrameLayout(activity), false);
		// The title is read only after this call, so the printed value is what onBindViewHolder
		// leaves on the TextView.
		preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
		TextView title = row.findViewById(android.R.id.title);
		System.out.println("CustomCheckboxPreference \"" + title.getText() + "\": title wraps "
				+ !title.isSingleLine());
	}
}
