/*
 * Adds nothing to ImageLoader, so it uses the same cache, pool and view map.
 */
package com.garrelix.padelaplp;

import android.content.Context;

/**
 * The member's photo in Mi_PerfilActivity, shown by the shared ImageLoader.
 */
public class ImageLoaderProfile extends ImageLoader {

	public ImageLoaderProfile(Context context) {
		super(context);
	}
}
