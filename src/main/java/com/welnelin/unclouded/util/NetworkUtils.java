/*
 * Reports whether the device has an active network that is connected or connecting, using
 * App.context. A missing connectivity service or no active network both count as unavailable, and
 * "connecting" counts as available.
 */
package com.welnelin.unclouded.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welnelin.unclouded.ui.App;

public final class NetworkUtils {

	public static boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) App.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return false;
		} else {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			return networkInfo != null && networkInfo.isConnectedOrConnecting();
		}
	}
}
