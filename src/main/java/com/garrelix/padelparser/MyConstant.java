/*
 * Holds compile-time constants only: the class has no state or methods, and every value is read
 * straight from its static fields.
 */
package com.garrelix.padelparser;

/**
 * The club's fixed settings. URl_tpc (booking API) and URl_iwana (club web site) are bare hosts:
 * callers put the scheme in front and the path after.
 */
public class MyConstant {
	public static final String URl_tpc = "localhost";
	public static final String URl_iwana = "localhost";
	public static final String APIKEY = "PIC-ANDROID-7";

	// The club's name, shown as every screen's title.
	public static final String header = "PADEL INDOOR CENTER";

	// The club's position in degrees.
	public static final double lat = 40.4168;
	public static final double log = -3.7038;

	/**
	 * Kept as bare digits; ClubActivityTest expects the call intent's data to be "tel:" followed
	 * by exactly this string.
	 */
	public static final String mobile_number = "910000000";
	public static final String email_id = "info@padelindoorcenter.example";
	public static final String twitter = "http://localhost/twitter";
	public static final String facebook = "http://localhost/facebook";
	public static final String web_page = "http://localhost/";
}
