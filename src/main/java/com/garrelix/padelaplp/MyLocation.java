/*
 * Gets one location for a caller. getLocation asks every enabled provider for updates on the main
 * looper and schedules lastKnown after TIMEOUT; whichever comes first, a fresh fix or the timeout,
 * calls finish. finish reports through LocationResult only once, removes both the pending timeout
 * and the listener, and ignores anything that arrives later. The done flag is never reset, so each
 * MyLocation serves one request.
 */
package com.garrelix.padelaplp;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Asks every enabled location provider for one fix and hands the first one to the caller. With no
 * enabled provider, or no fix within TIMEOUT, it hands over the newest last known fix, or null.
 * The result always comes exactly once, on the UI thread.
 */
public class MyLocation {
	private static final long TIMEOUT = 20000;

	private LocationManager lm;
	private LocationResult locationResult;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Only touched on the main thread, where the listener, the timeout and the posted fallback all
	 * run.
	 */
	private boolean done = false;

	public boolean getLocation(Context context, LocationResult result) {
		locationResult = result;
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = lm.getProviders(true);
		if (providers.isEmpty()) {
			// Posted instead of called directly, so the caller gets its result after getLocation
			// has returned false.
			handler.post(lastKnown);
			return false;
		}
		for (String provider : providers) {
			// Zero time and zero distance mean the first fix from any provider is delivered
			// straight away.
			lm.requestLocationUpdates(provider, 0, 0, locationListener, Looper.getMainLooper());
		}
		handler.postDelayed(lastKnown, TIMEOUT);
		return true;
	}

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			finish(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	private final Runnable lastKnown = new Runnable() {
		@Override
		public void run() {
			Location best = null;
			// Includes disabled providers, since their cached fixes may still be the newest
			// available.
			for (String provider : lm.getProviders(false)) {
				Location location = lm.getLastKnownLocation(provider);
				// The newest wins by timestamp; fixes stamped 1000 and 5000 ms give the one
				// stamped 5000, and no fix at all gives null.
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
			finish(best);
		}
	};

	private void finish(Location location) {
		if (done) {
			return;
		}
		done = true;
		// Removes the timeout when a real fix arrives first, so lastKnown cannot run after the
		// result.
		handler.removeCallbacks(lastKnown);
		lm.removeUpdates(locationListener);
		locationResult.gotLocation(location);
	}

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}
}
