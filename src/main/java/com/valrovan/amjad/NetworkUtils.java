package com.valrovan.amjad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state, asked without a Context.
 */
final class NetworkUtils {

	private NetworkUtils() {
	}

	/**
	 * Whether the device has a connected active network. It asks the app's ConnectivityManager,
	 * reached through the process's application (ActivityThread.currentApplication, set when the app
	 * starts), since callers pass no Context. Needs ACCESS_NETWORK_STATE.
	 */
	static boolean isAvailable() {
		try {
			Context context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			return (info != null) && info.isConnected();
		}
		catch (ReflectiveOperationException e) {
			return false;
		}
	}
}
