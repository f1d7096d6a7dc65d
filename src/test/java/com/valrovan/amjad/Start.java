package com.valrovan.amjad;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here: launches each screen named by -Dscreen (names
 * separated by commas; all eight when none is named), plays the system's part, lets the screen load
 * its playlist (a first start expands and saves the bundled track list), and prints the screen's
 * title and track list. Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws ClassNotFoundException {
		String screens = System.getProperty("screen", "");
		if (screens.isEmpty()) {
			screens = "Audioplayer_1605692970_596a20e2b9,Audioplayer_1605693033_9857381321,Audioplayer_1605693073_228631479b,"
					+ "Audioplayer_1605693111_136b2065d6,Audioplayer_1605693154_4939779397,Audioplayer_1605693193_e9df873747,"
					+ "Audioplayer_1605693233_93c8e0bc57,Audioplayer_1605693289_4d91a46f67";
		}
		ServiceRunner system = new ServiceRunner();
		system.bindable(AudioCacheService.class);
		for (String name : screens.split(",")) {
			Class<? extends AudioplayerActivity> screenClass =
					Class.forName("com.valrovan.amjad." + name.trim()).asSubclass(AudioplayerActivity.class);
			AudioplayerActivity screen = Robolectric.buildActivity(screenClass).setup().get();
			system.await(() -> screen.trackList.getAdapter() != null);
			System.out.println(screen.getTitle());
			ListAdapter tracks = screen.trackList.getAdapter();
			for (int i = 0; i < tracks.getCount(); i++) System.out.println("  " + (i + 1) + ". " + tracks.getItem(i));
		}
	}
}
