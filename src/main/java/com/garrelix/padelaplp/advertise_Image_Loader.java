/*
 * Adds nothing to ImageLoader: its one constructor only passes the Context on.
 */
package com.garrelix.padelaplp;

import android.content.Context;

/**
 * The adverts of DashboardActivity and Me_ApuntoActivity, shown by the shared ImageLoader.
 */
public class advertise_Image_Loader extends ImageLoader {

	public advertise_Image_Loader(Context context) {
		super(context);
	}
}
