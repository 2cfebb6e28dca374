package com.garrelix.padelaplp;

import android.content.Context;

/**
 * The news images of ClubActivity, shown by the shared ImageLoader.
 */
public class Noticias_Image_Loader extends ImageLoader {

	public Noticias_Image_Loader(Context context) {
		super(context);
	}
}
