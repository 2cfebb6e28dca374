/*
 * Covers card payment. card taps TARJETA and follows to TPV_PaymentActivity, whose WebView is
 * loaded with an HTML form of hidden fields. submit parses those fields with a regular expression,
 * posts them to the form's action and returns the redirect target; field reads single values such
 * as Ds_Order. The refresh dialog either asks the server again or, through repeat, reruns the
 * search for a new pre-reservation. ClubServer.payByCard marks the order paid, so the next refresh
 * leads on to the booking details.
 */
package com.garrelix.padelaplp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import com.garrelix.PADELINDOORCENTER.R;
import com.garrelix.stub.ClubServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Paying a booking by card through the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class TPV_PaymentActivityTest extends ClubTest {

	@Test
	public void payAnAlternativeHourByCardThroughTheGateway() throws Exception {
		DashboardActivity dashboard = logIn("laura@example.com", "padel123");
		Booking.search(Booking.open(dashboard), "TENIS", "15:00", 60);
		Booking.payment();
		Booking.search(Booking.open(dashboard), "TENIS", "15:00", 60);
		// Booking the 16:00 alternative means the card pays for a row from the alternatives list.
		Booking.reserve(Booking.alternative(follow(Reservas_AlternativeActivity.class), "16:00"));
		Reservas_PagoActivity pago = Booking.payment();
		String court = text(pago, R.id.txt_bookpadel);
		String price = text(pago, R.id.txt_booktotaleuros);
		// A 60-minute tennis hour costs 12.00.
		assertEquals("12.00 €", price);
		TPV_PaymentActivity tpv = card(pago);

		WebView web = (WebView) tpv.findViewById(R.id.tpvwebview);
		// The WebView is given data, not a URL, so the last loaded data is the gateway form.
		String form = shadowOf(web).getLastLoadData().data;
		String back = submit(form);
		// The gateway sends the member back to an address ending in /ok.
		assertTrue(back.endsWith("/ok"));
		// onPageFinished is called directly with the return address, as the WebView would report
		// it; the screen answers with its refresh dialog.
		shadowOf(web).getWebViewClient().onPageFinished(web, back);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_tpv_refresh).performClick();
		// The order is not yet paid, so this refresh brings back a dialog offering repeat.
		waitUntil("the refresh dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_tpv_repeat) != null
				&& ShadowDialog.getLatestDialog().isShowing());

		// Only now is the order paid, by the Ds_Order read from the form, so the next refresh
		// finds it paid.
		assertTrue(ClubServer.payByCard(field(form, "Ds_Order")));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_tpv_refresh).performClick();
		follow(Reservas_PagoActivity.class);
		Dialog details = Booking.details();
		assertEquals(court, text(details, R.id.tv_booktext5));
		assertEquals(price, text(details, R.id.tv_booktext6));
		assertEquals("Hora de reserva :16:00", text(details, R.id.tv_booktext10));
	}

	@Test
	public void theRefreshDialogRepeatsTheSearchForANewPreReservation() {
		Booking.search(Booking.open(logIn("laura@example.com", "padel123")), "PÁDEL", "16:00", 90);
		Reservas_PagoActivity pago = Booking.payment();
		String court = text(pago, R.id.txt_bookpadel);
		TPV_PaymentActivity tpv = card(pago);

		tpv.findViewById(R.id.btn_top_back).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_tpv_repeat).performClick();
		Reservas_PagoActivity again = Booking.payment();
		// Repeating the search makes a new pre-reservation, with a new id and a different court
		// from the first.
		assertNotEquals(pago.getIntent().getStringExtra("idReservation"), again.getIntent().getStringExtra("idReservation"));
		assertNotEquals(court, text(again, R.id.txt_bookpadel));
		assertEquals("HORA: 16:00", text(again, R.id.txt_bookhora));
		// The new payment screen still allows paying by card.
		assertTrue(again.findViewById(R.id.btn_booktpv).isEnabled());
	}

	@Test
	public void anErrorOnTheRepeatedSearchShowsTheErrorDialog() throws Exception {
		Booking.search(Booking.open(logIn("laura@example.com", "padel123")), "TENIS", "09:00", 60);
		TPV_PaymentActivity tpv = card(Booking.payment());
		// The error data is loaded after the card screen opened, so only the repeated search meets
		// it.
		Booking.loadWithoutCourts("57");
		try {
			tpv.findViewById(R.id.btn_top_back).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_tpv_repeat).performClick();
			Booking.spinnerGone();
			assertEquals("No quedan pistas libres ese día", text(ShadowDialog.getLatestDialog(), R.id.tv_bookingerror));
			assertNull(nextStarted());
		} finally {
			Booking.loadDefault();
		}
	}

	@Test
	public void aRepeatedSearchThatFindsOnlyAlternativesClosesTheSpinner() {
		// tennis has one court, held by this very booking
		Booking.search(Booking.open(logIn("laura@example.com", "padel123")), "TENIS", "20:00", 60);
		TPV_PaymentActivity tpv = card(Booking.payment());
		tpv.findViewById(R.id.btn_top_back).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_tpv_repeat).performClick();
		// When only alternatives are found, the spinner closes and a generic toast appears, and no
		// screen is started.
		Booking.spinnerGone();
		assertEquals("Some problem occured.", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
	}

	/** TARJETA on the payment screen, and the card screen it opens. */
	private static TPV_PaymentActivity card(Reservas_PagoActivity pago) {
		// The card button must be enabled before it is tapped.
		assertTrue(pago.findViewById(R.id.btn_booktpv).isEnabled());
		pago.findViewById(R.id.btn_booktpv).performClick();
		return follow(TPV_PaymentActivity.class);
	}

	/** Posts the WebView's form to the gateway, as the page's onload would, and returns the page it sends the member back to. */
	private static String submit(String form) throws Exception {
		StringBuilder body = new StringBuilder();
		// Matches hidden inputs written exactly this way, with single quotes and attributes in
		// this order.
		Matcher input = Pattern.compile("<input type='hidden' name='([^']*)' value='([^']*)'>").matcher(form);
		while (input.find()) {
			// Pairs are URL-encoded and joined with &; for example x and "a b" give x=a+b.
			body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(input.group(1), "UTF-8")).append('=')
					.append(URLEncoder.encode(input.group(2), "UTF-8"));
		}
		URL action = new URL(field(form, "action"));
		HttpURLConnection post = (HttpURLConnection) action.openConnection();
		// Redirects are not followed, so the 303 and its Location header can be read.
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(303, post.getResponseCode());
		// Location may be relative, so it is resolved against the action URL; for example /ok
		// becomes /ok on the action's host.
		return new URL(action, post.getHeaderField("Location")).toString();
	}

	/** The form's action, or the value of its hidden field of that name. */
	private static String field(String form, String name) {
		// action is read from action='...', any other name from name='...' value='...'; the first
		// match in the form is used.
		Matcher m = Pattern.compile(name.equals("action") ? "action='([^']*)'" : "name='" + name + "' value='([^']*)'").matcher(form);
		// A missing field fails the test here, before group is read.
		assertTrue(m.find());
		return m.group(1);
	}
}
