// Stand-in for the retired Google Maps v1 add-on (com.google.android.maps), which no registry
// serves: only the members this app uses.
package com.google.android.maps;

import android.app.Activity;

/** An Activity that holds a MapView. */
public abstract class MapActivity extends Activity {

	/** Whether the map shows a route; the real add-on reports it to the server. */
	protected abstract boolean isRouteDisplayed();
}
