/*
 * Makes a new HttpConnection for each URL and returns what its GET gives, without parsing it.
 */
package com.garrelix.http;

import android.content.Context;

/**
 * GETs a URL and returns the reply body as it came (callers parse it themselves), or "" when the
 * request fails; never null. It blocks, and DashboardActivity calls it on the UI thread.
 */
public class JSONParser {

	public String getJSONFromUrl(String url, Context context) {
		return new HttpConnection(url).connectionPoc();
	}
}
