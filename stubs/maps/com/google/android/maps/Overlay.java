// Stand-in for the retired Google Maps v1 add-on (com.google.android.maps), which no registry
// serves: only the members this app uses.
package com.google.android.maps;

import android.graphics.Canvas;

/** Something drawn over the map that can answer taps on it. */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** A tap on the map at point; true when the overlay handled it. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
