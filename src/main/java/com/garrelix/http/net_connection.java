/*
 * Tells whether the device has a connected network, asking the ConnectivityManager of the Context
 * given at construction afresh on each call, so the answer tracks changes.
 */
package com.garrelix.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class net_connection {
	private Context context;

	public net_connection(Context context) {
		this.context = context;
	}

	/** True while the device has a connected network. */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network getActiveNetworkInfo gives null, which counts as not connected.
		return info != null && info.isConnected();
	}
}
