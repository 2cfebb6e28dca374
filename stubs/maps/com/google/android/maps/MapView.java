// Stand-in for the retired Google Maps v1 add-on (com.google.android.maps), which no registry
// serves: only the members this app uses.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The map. The stand-in draws a plain green background with its overlays over it, centres its
 * child views, and passes a tap to its overlays, topmost first, until one handles it.
 */
public class MapView extends ViewGroup {
	private final MapController controller = new MapController();
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/** Children (such as a bubble anchored to a point) are centred. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int left = (r - l - child.getMeasuredWidth()) / 2;
			int top = (b - t - child.getMeasuredHeight()) / 2;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xD8, 0xEC, 0xC8));
		for (Overlay overlay : overlays) {
			// Overlays are drawn once, with shadow false; the add-on draws each overlay twice, the
			// shadow pass first.
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			for (int i = overlays.size() - 1; i >= 0; i--) {
				// Overlays get the last animateTo point, not the touched spot, which the add-on
				// maps through the projection.
				if (overlays.get(i).onTap(controller.getCenter(), this)) {
					break;
				}
			}
		}
		return true;
	}

	/** Where a child view stands on the map: at point, offset by x and y, aligned by alignment. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int TOP = 48;

		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
