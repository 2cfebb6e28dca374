/*
 * Tests the club screen end to end against the served club data, driving it through taps, touch
 * events and the main looper. settled waits until both of the screen's news loads have landed, and
 * withNews swaps the served news for a single test and always loads the default data back.
 * GeocoderResult replaces the platform geocoder with one static answer that each test sets, and
 * the location tests feed a GPS fix or let the screen's wait run out. Worker-thread replies are
 * awaited with waitUntil before anything on screen is checked.
 */
package com.garrelix.padelaplp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrelix.PADELINDOORCENTER.R;
import com.garrelix.stub.ClubServer;
import com.google.android.maps.MapView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** The club screen: logo, news, contact bar, gallery, map and its pin. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClubActivityTest.GeocoderResult.class)
public class ClubActivityTest extends ClubTest {

	/** The geocoder's answer. ShadowGeocoder keeps its result per Geocoder, and the screen makes a new one on each tap. */
	@Implements(Geocoder.class)
	public static class GeocoderResult {
		/**
		 * Static, so a value set in one test stays for later tests in the same run until it is
		 * replaced.
		 */
		static List<Address> addresses = new ArrayList<>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Returns the list as it stands, null included, whatever coordinates are asked for.
			return addresses;
		}
	}

	/** The screen once settled: it asks for the news twice (call_api, then after the club's details); waits for the second list and the logo. */
	private static ClubActivity settled(ClubActivity club, int news) {
		ListView list = club.findViewById(R.id.listView_noticias);
		// The list's first item must be the very object at the head of contactList, which holds
		// only once the second load has filled the adapter.
		waitUntil("the logo and the news", () -> ((ImageView) club.findViewById(R.id.img_logo_club)).getDrawable() != null
				&& club.contactList.size() == news
				&& (news == 0 || list.getAdapter() != null && list.getAdapter().getItem(0) == club.contactList.get(0)));
		return club;
	}

	private static ClubActivity openClub() {
		return settled(Robolectric.buildActivity(ClubActivity.class).setup().get(), 4);
	}

	private static String daysAgo(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -days);
		// Same "dd/MM/yyyy" form as the news rows, in the default locale, with today as the base.
		return new SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
	}

	/** Taps NOTICIAS; the tab switches when the screen's worker thread has sent its message. */
	private static void showNews(ClubActivity club) {
		club.findViewById(R.id.btn_noticas).performClick();
		waitUntil("the news tab", () -> club.findViewById(R.id.ll_NOTICIAS).getVisibility() == View.VISIBLE);
	}

	/** The titles of all rows, as the list shows them when scrolled through. */
	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(text(list.getAdapter().getView(i, null, list), R.id.txt_club_name_noticias));
		}
		return titles;
	}

	/** Serves the default data with these news instead, runs the check, and loads the default data back. */
	private static void withNews(JSONArray news, Runnable check) throws Exception {
		JSONObject data = seedData();
		data.put("news", news);
		serve(data);
		try {
			check.run();
		} finally {
			// Inside finally, so a failing check still restores the default data for the next
			// test.
			ClubServer.load(new File("stubs/server/club-data.json").getAbsolutePath());
		}
	}

	private static JSONObject news(String title, int day) throws Exception {
		// The id is "9" joined to the day, e.g. -15 gives "9-15"; the body repeats the title, and
		// callers may overwrite it.
		return new JSONObject().put("id", "9" + day).put("title", title).put("day", day).put("body", title)
				.put("image", "http://localhost/images/news2.png");
	}

	private static int width(ImageView image) {
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void clubScreenShowsTheLogoAndTheNewsAndANewsPopup() {
		logIn("laura@example.com", "padel123").findViewById(R.id.img_home).performClick();
		ClubActivity club = settled(follow(ClubActivity.class), 4);
		// The logo's bitmap width shows that the real image arrived.
		assertEquals(200, width(club.findViewById(R.id.img_logo_club)));

		showNews(club);
		ListView list = club.findViewById(R.id.listView_noticias);
		assertEquals(List.of("Torneo de primavera", "Nuevas pistas de cristal", "Clases para principiantes", "Liga de invierno"), titles(list));
		// getView builds rows off screen; a laid-out child is needed to click and to see its image
		// load.
		waitUntil("the rows on screen", () -> list.getChildCount() > 1);
		View row = list.getChildAt(1);
		assertEquals(daysAgo(15), text(row, R.id.txt_date_noticias));
		assertEquals("Ya están abiertas las pistas 3 y 4.", text(row, R.id.txt_news_noticias));
		waitUntil("the news image", () -> ((ImageView) row.findViewById(R.id.img_logo_noticias)).getDrawable() != null);
		assertEquals(120, width(row.findViewById(R.id.img_logo_noticias)));

		row.performClick();
		PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View shown = popup.getContentView();
		assertEquals("Nuevas pistas de cristal", text(shown, R.id.txt_club_name_noticias));
		assertEquals(daysAgo(15), text(shown, R.id.txt_date));
		assertEquals("Ya están abiertas las pistas 3 y 4.", text(shown, R.id.txt_news));
		shown.findViewById(R.id.img_close).performClick();
		assertFalse(popup.isShowing());
	}

	@Test
	public void newsOfTheLastYearComeNewestFirstAndNoneGiveItsMessage() throws Exception {
		// Given out of order; the -400 entry lies more than a year back and is dropped, so 3 news
		// remain, sorted newest first.
		JSONArray shuffled = new JSONArray().put(news("Sesenta", -60)).put(news("Dos", -2)).put(news("Hace más de un año", -400)).put(news("Quince", -15));
		withNews(shuffled, () -> {
			ClubActivity club = settled(Robolectric.buildActivity(ClubActivity.class).setup().get(), 3);
			showNews(club);
			assertEquals(List.of("Dos", "Quince", "Sesenta"), titles(club.findViewById(R.id.listView_noticias)));
		});
		withNews(new JSONArray().put(news("Hace más de un año", -400)), () -> {
			// With every news filtered out, the list is expected to be empty and the tab to toast
			// its message.
			ClubActivity club = settled(Robolectric.buildActivity(ClubActivity.class).setup().get(), 0);
			showNews(club);
			assertEquals("NO HAY NOTICIAS", ShadowToast.getTextOfLatestToast());
		});
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aLongNewsTextShowsWholeInThePopupOnAPhone() throws Exception {
		String body = "Reformado el vestuario femenino: taquillas nuevas, duchas con agua caliente, secadores y bancos de madera. Abierto desde hoy en horario del club, de lunes a domingo.";
		withNews(new JSONArray().put(news("Vestuario", -1).put("body", body)), () -> {
			ClubActivity club = settled(Robolectric.buildActivity(ClubActivity.class).setup().get(), 1);
			showNews(club);
			ListView list = club.findViewById(R.id.listView_noticias);
			waitUntil("the row on screen", () -> list.getChildCount() > 0);
			list.getChildAt(0).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			View popup = shadowOf(app()).getLatestPopupWindow().getContentView();
			TextView news = popup.findViewById(R.id.txt_news);
			Layout lines = news.getLayout();
			// At 360dp the body wraps to five lines, and the checks below test that the last one
			// is not cut off.
			assertEquals(5, lines.getLineCount());
			// the popup as drawn: the last line lies inside the text's box and the popup, and its letters show
			int top = news.getTop() + news.getTotalPaddingTop() + lines.getLineTop(4);
			int bottom = news.getTop() + news.getTotalPaddingTop() + lines.getLineBottom(4);
			assertTrue(bottom <= news.getBottom() && news.getBottom() <= popup.getHeight());
			Bitmap drawn = Bitmap.createBitmap(popup.getWidth(), popup.getHeight(), Bitmap.Config.ARGB_8888);
			popup.draw(new Canvas(drawn));
			int ink = 0;
			for (int y = top; y < bottom; y++) {
				for (int x = news.getLeft(); x < news.getRight(); x++) {
					// A pixel whose red channel is under 128 counts as ink; over 100 of them mean
					// letters were actually drawn on that line.
					ink += Color.red(drawn.getPixel(x, y)) < 128 ? 1 : 0;
				}
			}
			assertTrue(ink > 100);
		});
	}

	@Test
	public void contactBarFoldsAndEachContactOpensItsApp() {
		ClubActivity club = openClub();
		View bar = club.findViewById(R.id.ll_contacto);
		// The first tap unfolds the contact icons and shortens the label to "CON".
		bar.performClick();
		assertEquals(View.VISIBLE, club.findViewById(R.id.ll_contacto1).getVisibility());
		assertEquals("CON", text(club.getWindow().getDecorView(), R.id.tv_contacto));

		club.findViewById(R.id.img_contact).performClick();
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:910000000", call.getDataString());
		club.findViewById(R.id.img_mail).performClick();
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "info@padelindoorcenter.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		int[] pages = { R.id.img_twitter, R.id.img_facebook, R.id.img_location };
		// Matched to pages by index; the location icon opens the web page.
		String[] urls = { "http://localhost/twitter", "http://localhost/facebook", "http://localhost/" };
		for (int i = 0; i < pages.length; i++) {
			club.findViewById(pages[i]).performClick();
			Intent page = nextStarted();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals(urls[i], page.getDataString());
		}

		// The second tap folds the bar back and restores the full label.
		bar.performClick();
		assertEquals(View.GONE, club.findViewById(R.id.ll_contacto1).getVisibility());
		assertEquals("CONTACTO", text(club.getWindow().getDecorView(), R.id.tv_contacto));
		club.findViewById(R.id.btn_menu).performClick();
		assertEquals(DashboardActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	private static void fling(Club_GalleryFullImage photos, float fromX, float toX) {
		// Down, a move to the midpoint, and up within 20 ms, at a fixed y of 200; going from 40 to
		// 280 is a swipe to the right.
		long t = SystemClock.uptimeMillis();
		photos.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		photos.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		photos.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	private static void step(Club_GalleryFullImage photos, int arrow, String title, int photo) {
		photos.findViewById(arrow).performClick();
		assertShows(photos, title, photo);
	}

	private static void assertShows(Club_GalleryFullImage photos, String title, int photo) {
		assertEquals(title, text(photos.getWindow().getDecorView(), R.id.textView1));
		ImageView image = photos.findViewById(R.id.img_clubimage);
		assertEquals(photo, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void galleryStepsFromPhotoTwoToSixAndBack() {
		ClubActivity club = openClub();
		club.findViewById(R.id.btn_mostrar).performClick();
		Gallery gallery = club.findViewById(R.id.gallery1);
		waitUntil("the gallery's photos", () -> gallery.getSelectedView() != null);
		// The gallery opens on position 1, the second photo, which the full-image screen shows as
		// "2 de 6".
		assertEquals(1, gallery.getSelectedItemPosition());
		gallery.performItemClick(gallery.getSelectedView(), 1, 1);
		Club_GalleryFullImage photos = follow(Club_GalleryFullImage.class);
		assertShows(photos, "2 de 6", R.drawable.photo_2);

		step(photos, R.id.img_next, "3 de 6", R.drawable.photo_3);
		step(photos, R.id.img_next, "4 de 6", R.drawable.photo_4);
		step(photos, R.id.img_next, "5 de 6", R.drawable.photo_5);
		step(photos, R.id.img_next, "6 de 6", R.drawable.photo_6);
		// Next on the last photo keeps it there.
		step(photos, R.id.img_next, "6 de 6", R.drawable.photo_6);
		// A rightward swipe goes back one photo, a leftward one forward.
		fling(photos, 40, 280);
		assertShows(photos, "5 de 6", R.drawable.photo_5);
		fling(photos, 280, 40);
		assertShows(photos, "6 de 6", R.drawable.photo_6);
		step(photos, R.id.img_prev, "5 de 6", R.drawable.photo_5);
		step(photos, R.id.img_prev, "4 de 6", R.drawable.photo_4);
		step(photos, R.id.img_prev, "3 de 6", R.drawable.photo_3);
		step(photos, R.id.img_prev, "2 de 6", R.drawable.photo_2);
		step(photos, R.id.img_prev, "1 de 6", R.drawable.photo_1);
		// Prev on the first photo keeps it there.
		step(photos, R.id.img_prev, "1 de 6", R.drawable.photo_1);

		photos.findViewById(R.id.btn_top_back).performClick();
		assertTrue(photos.isFinishing());
	}

	private static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		// A plain tap at (50, 50), 50 ms between down and up, as the map receives it.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
	}

	@Test
	public void pinComesWithTheFixAndItsBubbleNamesTheClubAndPlace() {
		Address madrid = new Address(new Locale("es", "ES"));
		madrid.setAddressLine(0, "Puerta del Sol, 1");
		madrid.setAddressLine(1, "28013 Madrid");
		madrid.setSubAdminArea("Madrid");
		madrid.setCountryName("España");
		// Set before the screen opens, so its first geocoding uses this address.
		GeocoderResult.addresses = Collections.singletonList(madrid);
		LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		ClubActivity club = openClub();
		MapView map = club.findViewById(R.id.map_view);
		// No pin is placed until a fix or the timeout arrives.
		assertTrue(map.getOverlays().isEmpty());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.42);
		fix.setLongitude(-3.70);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);
		// The fix is delivered through the main looper, so it must idle before the overlay
		// appears.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, map.getOverlays().size());

		club.findViewById(R.id.btn_mostrar).performClick();
		assertEquals(View.VISIBLE, club.findViewById(R.id.ll_MOSTRAR).getVisibility());
		tap(map);
		// Tapping the map adds the bubble as the map's only child.
		assertEquals(1, map.getChildCount());
		assertEquals("Padel Indoor Center", text(map.getChildAt(0), R.id.curLocTextView));
		assertEquals("Madrid, España", text(map.getChildAt(0), R.id.curLocTextView1));
		GeocoderResult.addresses = null; // no geocoding service on the device
		tap(map);
		// With a null result the bubble's second line is left empty instead of the screen failing.
		assertEquals("", text(map.getChildAt(0), R.id.curLocTextView1));
		Address oneLine = new Address(new Locale("es", "ES"));
		oneLine.setAddressLine(0, "Puerta del Sol, 1, 28013 Madrid");
		oneLine.setSubAdminArea("Madrid");
		oneLine.setCountryName("España");
		GeocoderResult.addresses = Collections.singletonList(oneLine);
		tap(map);
		// A single address line still gives "Madrid, España", so the text comes from sub-admin
		// area and country rather than the lines.
		assertEquals("Madrid, España", text(map.getChildAt(0), R.id.curLocTextView1));

		club.findViewById(R.id.txt_mapname).performClick();
		Como_MapView howToGetThere = follow(Como_MapView.class);
		assertEquals("Padel Indoor Center", text(howToGetThere.getWindow().getDecorView(), R.id.textView1));
		assertEquals(1, ((MapView) howToGetThere.findViewById(R.id.map_view)).getOverlays().size());
	}

	@Test
	public void withNoFixThePinComesWhenTheWaitRunsOut() {
		ClubActivity club = openClub();
		MapView map = club.findViewById(R.id.map_view);
		// After 19 seconds without a fix there is still no pin; one more second places it, so the
		// wait ends between 19 and 20 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
		assertTrue(map.getOverlays().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, map.getOverlays().size());
	}
}
