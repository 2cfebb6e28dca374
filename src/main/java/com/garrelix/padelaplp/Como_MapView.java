/*
 * Opens a map on the club's coordinates from MyConstant, zoomed in, with a single pin drawn by an
 * inner ItemizedOverlay. The title and the pin's item title come from the "Clubname" extra when it
 * is present. The back button only finishes this activity. Everything is set up once in onCreate;
 * current must be set before the overlay is built, because the overlay's item reads it.
 */
package com.garrelix.padelaplp;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.garrelix.PADELINDOORCENTER.R;
import com.garrelix.padelparser.MyConstant;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * "Cómo llegar": a map centred on the club with its pin, titled with the club's name from the
 * "Clubname" extra (the club header when ClubActivity had no name yet).
 */
public class Como_MapView extends MapActivity implements OnClickListener {

	private Button Btn_Back;
	TextView Tv_Title;
	Typeface tf;
	MapView myMap;
	MapController myMc;
	GeoPoint current;
	String clubName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.como_mapview);

		Bundle bdl = getIntent().getExtras();
		if (bdl != null) {
			// Without extras or without that key clubName stays null; the title then falls back to
			// the header, and the pin's item gets a null title.
			clubName = bdl.getString("Clubname");
		}

		tf = Typeface.createFromAsset(getAssets(), "BebasNeue.otf");
		Tv_Title = (TextView) findViewById(R.id.textView1);
		Tv_Title.setTypeface(tf);
		Tv_Title.setText(clubName != null ? clubName : MyConstant.header);

		Btn_Back = (Button) findViewById(R.id.btn_top_back);
		Btn_Back.setOnClickListener(this);

		myMap = (MapView) findViewById(R.id.map_view);
		myMc = myMap.getController();

		// Microdegrees, as in ClubActivity.
		current = new GeoPoint((int) (MyConstant.lat * 1E6), (int) (MyConstant.log * 1E6));
		// For example a latitude of 40.5 becomes 40500000; the int cast drops any fraction smaller
		// than a microdegree.
		myMc.animateTo(current);
		myMc.setZoom(16);

		Drawable marker = getResources().getDrawable(R.drawable.map_pin);
		// The marker needs bounds before boundCenterBottom shifts them, or it would have no size
		// to place.
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
		myMap.getOverlays().add(new ClubOverlay(marker));
	}

	@Override
	public void onClick(View v) {
		if (v == Btn_Back) {
			finish();
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * The club's pin at current.
	 */
	private class ClubOverlay extends ItemizedOverlay<OverlayItem> {
		private final OverlayItem item = new OverlayItem(current, clubName, "");

		public ClubOverlay(Drawable marker) {
			super(marker);
			// The pin's bottom centre marks the club.
			boundCenterBottom(marker);
			// Called after super(marker), when item has already been initialised, so createItem
			// gives the real pin rather than null.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return item;
		}

		@Override
		public int size() {
			// Fixed at one item, so createItem is only asked for index 0.
			return 1;
		}
	}
}
