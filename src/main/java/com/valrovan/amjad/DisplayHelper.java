package com.valrovan.amjad;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * Display settings that grids read: whether they adapt their columns, and how wide they may be.
 */
public class DisplayHelper {

	/** The app setting, in the default preferences, that turns adaptive grids on or off. */
	public static final String ADAPTIVE_GRID_KEY = "adaptive_grid";

	public static boolean isAdaptiveGrid(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ADAPTIVE_GRID_KEY, true);
	}

	/** The widest a grid may be, in pixels. */
	public static int getGridWidth(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.grid_width);
	}
}
