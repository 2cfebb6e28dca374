/*
 * Drives the Dashboard screen under Robolectric after logging a member in. It checks the header
 * text and the resource type the screen stores in preferences from a background fetch. It also
 * checks the advert banner's rotation and taps, the five navigation icons, and the toast shown
 * when no network is active. The banner test advances the main looper in three-second steps and
 * tells each advert apart by the colour of its image's top-left pixel. It therefore depends on the
 * advert images and on their order in the served data.
 */
package com.garrelix.padelaplp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;

import com.garrelix.PADELINDOORCENTER.R;
import com.garrelix.padelparser.MyConstant;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Dashboard: title, resource type, rotating adverts, the five icons. */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest extends ClubTest {

	// the colours of the stand-in's advert images (stubs/server/images/advert1.png, advert2.png)
	private static final int ADVERT1 = 0xff1e88e5, ADVERT2 = 0xfff4511e;

	@Test
	public void bannerAlternatesTheAdvertsAndATapOpensTheShownLink() {
		DashboardActivity dashboard = logIn("laura@example.com", "padel123");
		assertEquals(MyConstant.header, text(dashboard.getWindow().getDecorView(), R.id.textView1));
		// The value is written off the UI thread, so it is polled rather than read once after
		// setup.
		waitUntil("the resource type, fetched off the UI thread", () -> "56".equals(myPref().getString("reservarid", "")));
		ImageView banner = (ImageView) dashboard.findViewById(R.id.imageView2);
		// Waits for the screen's r field to be set before the clock is advanced, so the first
		// three-second step lands on adverts that are already loaded.
		waitUntil("the adverts", () -> dashboard.r != null);

		nextAdvert(banner, ADVERT1);
		banner.performClick();
		Intent link = nextStarted();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://localhost/", link.getDataString());

		// The second advert's link is refused. Its tap starts no activity and a toast reports the
		// bad URL instead.
		nextAdvert(banner, ADVERT2);
		banner.performClick();
		assertNull(nextStarted());
		assertEquals("Url not valid", ShadowToast.getTextOfLatestToast());

		// back to the first: the advert whose meapunto is "yes" is left out
		nextAdvert(banner, ADVERT1);
	}

	@Test
	public void eachIconOpensItsScreen() {
		DashboardActivity dashboard = logIn("laura@example.com", "padel123");
		dashboard.findViewById(R.id.img_home).performClick();
		follow(ClubActivity.class);
		dashboard.findViewById(R.id.img_edit).performClick();
		follow(Me_ApuntoActivity.class);
		dashboard.findViewById(R.id.img_ball).performClick();
		follow(ReservarActivity.class);
		dashboard.findViewById(R.id.img_list).performClick();
		follow(Mis_ReservasActivity.class);
		dashboard.findViewById(R.id.img_profile).performClick();
		follow(Mi_PerfilActivity.class);
	}

	@Test
	public void withoutANetworkItAsksForAConnection() {
		// With no active network info, the connectivity check sees no connection, so setup alone
		// produces the toast without any login.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(DashboardActivity.class).setup();
		assertEquals("Se necesita conexión a internet para usar la aplicación", ShadowToast.getTextOfLatestToast());
	}

	/** Lets the banner's three seconds pass and waits for the next advert's image. */
	private static void nextAdvert(ImageView banner, int colour) {
		// idleFor runs every main-looper task due within the next three seconds, which includes
		// the banner's switch. The image itself may arrive later, so the pixel colour is polled
		// afterwards.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitUntil("the advert's image", () -> banner.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) banner.getDrawable()).getBitmap().getPixel(0, 0) == colour);
	}
}
