// Stand-in for the retired Google Maps v1 add-on (com.google.android.maps), which no registry
// serves: only the members this app uses.
package com.google.android.maps;

/** One marked place of an ItemizedOverlay. */
public class OverlayItem {
	private final GeoPoint point;

	/** The stand-in shows no title or snippet, so it keeps only the point. */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}
}
