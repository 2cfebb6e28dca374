// Stand-in for the retired Google Maps v1 add-on (com.google.android.maps), which no registry
// serves: only the members this app uses.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of items drawn with one marker. The subclass supplies the items through size() and
 * createItem(), and calls populate() once they are ready.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Moves the marker's bounds so that its bottom centre sits on the item's point. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height, width - width / 2, 0);
		return marker;
	}

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	public final Item getItem(int i) {
		return items.get(i);
	}

	/** A tap on item i; true when handled. */
	protected boolean onTap(int i) {
		return false;
	}

	/** The stand-in has no projection, so every item is drawn at the centre of the map. */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (int i = 0; i < items.size(); i++) {
			canvas.save();
			canvas.translate(mapView.getWidth() / 2, mapView.getHeight() / 2);
			// The shadow flag is ignored here; the add-on's ItemizedOverlay draws a skewed,
			// darkened shadow of each marker in the pass where shadow is true.
			defaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	/** With no projection every tap counts as a tap on the first item. */
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		if (items.isEmpty()) {
			return false;
		}
		return onTap(0);
	}
}
