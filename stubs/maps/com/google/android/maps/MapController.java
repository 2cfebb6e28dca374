// Stand-in for the retired Google Maps v1 add-on (com.google.android.maps), which no registry
// serves: only the members this app uses.
package com.google.android.maps;

/** Moves and zooms its MapView. The stand-in has no tiles, so it only keeps the values. */
public class MapController {
	private GeoPoint center;
	private int zoom = 1;

	MapController() {
	}

	public void animateTo(GeoPoint point) {
		center = point;
	}

	/** Sets the zoom level, kept within 1..21, and returns the level set. */
	public int setZoom(int zoomLevel) {
		zoom = Math.max(1, Math.min(21, zoomLevel));
		return zoom;
	}

	GeoPoint getCenter() {
		return center;
	}
}
