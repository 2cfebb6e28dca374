/*
 * Exercises court booking end to end against the test server. Booking.open and Booking.search
 * drive ReservarActivity, Booking.payment yields the payment screen, and Booking.confirm returns
 * the booking-details dialog. A free slot leads straight to payment. A slot already held leads to
 * Reservas_AlternativeActivity, whose rows Booking.alternative finds by hour and Booking.reserve
 * books. Several tests hold a slot with a first search and payment so that the second search finds
 * it taken. Tests that change the server's data restore it with Booking.loadDefault in a finally
 * block.
 */
package com.garrelix.padelaplp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.garrelix.PADELINDOORCENTER.R;
import com.garrelix.stub.CalendarProvider;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Booking a court: search, payment at the club or from the wallet, alternatives, reminder, share. */
@RunWith(RobolectricTestRunner.class)
public class ReservarActivityTest extends ClubTest {

	@Test
	public void bookTomorrowAndPayAtTheClub() {
		ReservarActivity reservar = Booking.open(logIn("laura@example.com", "padel123"));
		Booking.search(reservar, "PÁDEL", "10:00", 90);

		Reservas_PagoActivity pago = Booking.payment();
		String court = text(pago, R.id.txt_bookpadel);
		// The server assigns the court, so only the prefix is fixed; the name is kept to compare
		// with the details dialog and the bookings list.
		assertTrue(court.startsWith("Pista"));
		assertEquals("HORA: 10:00", text(pago, R.id.txt_bookhora));
		// The 90 minutes are split into hours and minutes, 1 and 30, and 90 minutes of padel cost
		// 24.00.
		assertEquals("DURACIÓN: 1 : 30 hora", text(pago, R.id.txt_bookduracion));
		assertEquals("24.00 €", text(pago, R.id.txt_booktotaleuros));

		Dialog details = Booking.confirm(pago, R.id.btn_bookpendiente);
		assertEquals(court, text(details, R.id.tv_booktext5));
		assertEquals("Hora de reserva :10:00", text(details, R.id.tv_booktext10));
		// The booking is for tomorrow, so the expected date is today plus one day, formatted with
		// the dialog's Spanish pattern.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		assertEquals(new SimpleDateFormat("EEE dd MMM 'de' yyyy", new Locale("es")).format(tomorrow.getTime()),
				text(details, R.id.tv_booktext8));
		details.findViewById(R.id.btn_book_aceptar).performClick();
		// Accepting the details dialog returns to the search screen.
		follow(ReservarActivity.class);

		assertTrue(Booking.inMisReservas("10:00", court));
	}

	@Test
	public void anotherDayIsPickedFromTheCalendar() {
		ReservarActivity reservar = Booking.open(logIn("laura@example.com", "padel123"));
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, 3);
		// straight from HOY, as the screen opens
		reservar.findViewById(R.id.tv_calendar).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate takes a zero-based month, which Calendar.MONTH already is.
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the date listener's posted work before the label is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(text(reservar, R.id.tv_calendar).startsWith("OTRO DÍA\n"));
		// choose fills sport, hour and duration, and the search is then started by a click, so the
		// picked day is the one searched.
		Booking.choose(reservar, "PÁDEL", "10:00", 60);
		reservar.findViewById(R.id.btn_buscar).performClick();

		String date = text(Booking.payment(), R.id.txt_bookdate);
		// Only the weekday-and-day prefix and the year suffix are compared. Passing date as the
		// message shows the actual text if the check fails.
		assertTrue(date, date.startsWith(new SimpleDateFormat("EEE dd ", new Locale("es")).format(day.getTime())));
		assertTrue(date, date.endsWith(" de " + day.get(Calendar.YEAR)));
	}

	@Test
	public void theWalletPaysOnlyWhenItHoldsThePriceAndTheBalanceDrops() {
		// This member's wallet cannot cover the price, so only the wallet button is disabled,
		// while paying at the club stays open.
		Booking.search(Booking.open(logIn("carlos@example.com", "carlos123")), "PÁDEL", "11:30", 60);
		Reservas_PagoActivity poor = Booking.payment();
		assertFalse(poor.findViewById(R.id.btn_bookbono).isEnabled());
		assertTrue(poor.findViewById(R.id.btn_bookpendiente).isEnabled());

		try {
			Booking.search(Booking.open(logIn("laura@example.com", "padel123")), "PÁDEL", "12:00", 60);
			Reservas_PagoActivity pago = Booking.payment();
			assertTrue(pago.findViewById(R.id.btn_bookbono).isEnabled());
			// The wallet button shows the 50.00 balance before paying.
			assertTrue(text(pago, R.id.btn_bookbono).contains("50.00"));
			String court = text(pago, R.id.txt_bookpadel);

			Booking.confirm(pago, R.id.btn_bookbono);
			Mi_PerfilActivity perfil = Robolectric.buildActivity(Mi_PerfilActivity.class).setup().get();
			// 50.00 less the 16.00 of a 60-minute padel booking leaves 34.00. The profile is
			// polled because the balance is loaded asynchronously.
			waitUntil("the balance", () -> text(perfil, R.id.tv_balance).equals("34.00€"));
			assertTrue(Booking.inMisReservas("12:00", court));
		} finally {
			// The wallet payment changed the server's balance, so the default data is reloaded
			// even when an assertion fails.
			Booking.loadDefault();
		}
	}

	@Test
	public void aTakenSlotOffersTheAlternativesAndOneIsBooked() {
		DashboardActivity dashboard = logIn("laura@example.com", "padel123");
		Booking.search(Booking.open(dashboard), "TENIS", "17:00", 60);
		// This first booking holds 17:00, so the next search for the same slot finds it taken.
		Booking.payment();

		Booking.search(Booking.open(dashboard), "TENIS", "17:00", 60);
		Reservas_AlternativeActivity alternatives = follow(Reservas_AlternativeActivity.class);
		// The held hour is not offered, nor is 16:30, which would run until 17:30 and overlap it
		// for a 60-minute booking.
		assertNull(Booking.alternative(alternatives, "17:00"));
		assertNull(Booking.alternative(alternatives, "16:30"));
		// 18:00 starts just as the held hour ends, so it is offered.
		View row = Booking.alternative(alternatives, "18:00");
		assertEquals("Pista de tenis", text(row, R.id.txt_altdata1));
		assertEquals("1 hora", text(row, R.id.txt_altdata3));

		Booking.reserve(row);
		Reservas_PagoActivity pago = Booking.payment();
		assertEquals("HORA: 18:00", text(pago, R.id.txt_bookhora));
		Booking.confirm(pago, R.id.btn_bookpendiente);
		assertTrue(Booking.inMisReservas("18:00", "Pista de tenis"));
	}

	@Test
	public void anAlternativeTakenMeanwhileReloadsTheListAndANewRowIsBooked() {
		DashboardActivity dashboard = logIn("laura@example.com", "padel123");
		Booking.search(Booking.open(dashboard), "TENIS", "13:00", 60);
		Booking.payment();
		Booking.search(Booking.open(dashboard), "TENIS", "13:00", 60);
		Reservas_AlternativeActivity alternatives = follow(Reservas_AlternativeActivity.class);
		// The first list's row count is kept to check the reloaded list's length.
		int rows = ((ListView) alternatives.findViewById(R.id.listViewAlt)).getAdapter().getCount();
		View row = Booking.alternative(alternatives, "14:00");

		// While the alternatives screen is open, the 14:00 row is taken by another booking, so
		// reserving that row fails and the list reloads.
		Booking.search(Booking.open(dashboard), "TENIS", "14:00", 60);
		Booking.payment();
		Booking.reserve(row);
		Reservas_AlternativeActivity reloaded = follow(Reservas_AlternativeActivity.class);
		// With, say, 20 rows at first, the reloaded list has 20 + 18: the old rows, then the new
		// ones without 14:00 and 14:30.
		ListView list = (ListView) reloaded.findViewById(R.id.listViewAlt);
		// the old rows, then the new ones: 14:00 and 14:30 overlap the new hold
		assertEquals(rows + rows - 2, list.getAdapter().getCount());
		// the screen notes each row's minutes as it draws the row, so the rows are drawn in order up to the last, 23:00
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			row = list.getAdapter().getView(i, null, list);
		}
		Booking.reserve(row);
		// The last row drawn is the 23:00 one, so that hour is passed to payment.
		assertEquals("HORA: 23:00", text(Booking.payment(), R.id.txt_bookhora));
	}

	/**
	 * The fixed screen size and native graphics give rows real heights, so the list can scroll
	 * past its first row.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aScrolledListOfAlternativesKeepsEachRowsHourWhenThePhoneTurns() {
		DashboardActivity dashboard = logIn("laura@example.com", "padel123");
		Booking.search(Booking.open(dashboard), "TENIS", "21:00", 60);
		Booking.payment();
		Booking.search(Booking.open(dashboard), "TENIS", "21:00", 60);
		// The alternatives intent is replayed into a controller so the screen can be recreated as
		// on a rotation.
		ActivityController<Reservas_AlternativeActivity> screen = Robolectric.buildActivity(Reservas_AlternativeActivity.class,
				follow(Reservas_AlternativeActivity.class).getIntent()).setup();
		ListView list = screen.get().findViewById(R.id.listViewAlt);
		// Scrolls a quarter row at a time until the first row leaves the screen; idling lets the
		// list lay out after each step.
		while (list.getFirstVisiblePosition() == 0) {
			list.scrollListBy(list.getChildAt(0).getHeight() / 4);
			shadowOf(Looper.getMainLooper()).idle();
		}
		screen.recreate(); // the list comes back scrolled, its first rows not drawn
		shadowOf(Looper.getMainLooper()).idle();
		// The 12:00 row was scrolled past before recreation, yet its hour and duration must still
		// reach the payment screen.
		View row = Booking.alternative(screen.get(), "12:00");
		Booking.reserve(row);
		Reservas_PagoActivity pago = Booking.payment();
		assertEquals("HORA: 12:00", text(pago, R.id.txt_bookhora));
		assertEquals("DURACIÓN: 1 hora", text(pago, R.id.txt_bookduracion));
	}

	@Test
	public void aRefusedWalletPaymentThenPayingAtTheClubShowsTheBookingDetails() {
		DashboardActivity dashboard = logIn("laura@example.com", "padel123");
		try {
			Booking.search(Booking.open(dashboard), "PÁDEL", "18:00", 90);
			Reservas_PagoActivity pago = Booking.payment();
			// At this point the 50.00 wallet covers the 24.00 price, so the wallet button is
			// enabled.
			assertTrue(pago.findViewById(R.id.btn_bookbono).isEnabled());
			// meanwhile the wallet pays 32.00 of its 50.00 for another booking, and the 24.00 no longer fit
			Booking.search(Booking.open(dashboard), "PÁDEL", "20:00", 120);
			// That payment leaves 18.00, but the first payment screen still shows its wallet
			// button enabled.
			Booking.confirm(Booking.payment(), R.id.btn_bookbono);

			pago.findViewById(R.id.btn_bookbono).performClick();
			// Accepting in the confirm dialog sends the wallet payment, which the server now
			// refuses.
			ShadowDialog.getLatestDialog().findViewById(R.id.img_apunto_aceptar).performClick();
			waitUntil("the refusal", () -> ShadowDialog.getLatestDialog().findViewById(R.id.img_correct) != null);
			assertEquals("SALDO INSUFICIENTE EN EL MONEDERO", text(ShadowDialog.getLatestDialog(), R.id.textView1));
			// Advancing the looper three seconds lets any delayed step of the refusal run before
			// paying at the club.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			Dialog details = Booking.confirm(pago, R.id.btn_bookpendiente);
			assertEquals("Hora de reserva :18:00", text(details, R.id.tv_booktext10));
		} finally {
			Booking.loadDefault();
		}
	}

	@Test
	public void theBookingDetailsSetAReminderAndShareTheBooking() {
		// Registers the test calendar provider under the calendar authority, so the reminder's
		// writes can be queried back.
		Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
		Booking.search(Booking.open(logIn("laura@example.com", "padel123")), "PÁDEL", "14:00", 60);
		Reservas_PagoActivity pago = Booking.payment();
		String court = text(pago, R.id.txt_bookpadel);
		Dialog details = Booking.confirm(pago, R.id.btn_bookpendiente);

		details.findViewById(R.id.btn_book_alert).performClick();
		Dialog alarm = ShadowDialog.getLatestDialog();
		alarm.findViewById(R.id.tv_sub_hours).performClick();
		Calendar_ReminderActivity reminder = follow(Calendar_ReminderActivity.class);
		ListView choices = (ListView) reminder.findViewById(R.id.listmanage);
		// Position 3 of the reminder choices is thirty minutes before.
		assertEquals("30 minutos antes", text(choices.getAdapter().getView(3, null, choices), R.id.text_member_name));
		// performItemClick takes the row view, position and id; the id 3 matches the position.
		choices.performItemClick(choices.getAdapter().getView(3, null, choices), 3, 3);
		reminder.findViewById(R.id.btn_hecho).performClick();
		assertTrue(reminder.isFinishing());

		((SeekBar) alarm.findViewById(R.id.slider)).setProgress(100);
		// Once the slider reaches 100, the event and its reminder are expected in the calendar
		// tables read below.
		Uri events = Uri.parse("content://com.android.calendar/events");
		try (Cursor event = app().getContentResolver().query(events, null, null, null, null);
				Cursor alert = app().getContentResolver().query(Uri.parse("content://com.android.calendar/reminders"), null, null, null, null)) {
			assertTrue(event.moveToFirst());
			assertTrue(event.getString(event.getColumnIndex("description")).contains("Hora :14:00 \nPista:" + court));
			assertTrue(alert.moveToFirst());
			// The reminder refers to the event by its _id and carries the 30 minutes chosen above.
			assertEquals(event.getLong(event.getColumnIndex("_id")), alert.getLong(alert.getColumnIndex("event_id")));
			assertEquals(30, alert.getInt(alert.getColumnIndex("minutes")));
		}
		alarm.findViewById(R.id.img_arrow_back).performClick();
		// Back on the details dialog, the alarm icon shows that a reminder is set.
		assertEquals(View.VISIBLE, details.findViewById(R.id.img_alarm).getVisibility());
		details.findViewById(R.id.btn_book_alert).performClick();
		((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.slider)).setProgress(0);
		try (Cursor event = app().getContentResolver().query(events, null, null, null, null)) {
			// Sliding back to 0 removes the event, leaving the events table empty.
			assertEquals(0, event.getCount());
		}

		// Share offers email and SMS, and both carry the same text with the hour and court.
		details.findViewById(R.id.btn_book_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_share_email).performClick();
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Reserva en :PADEL INDOOR CENTER", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Hora :14:00 \nPista:" + court));
		details.findViewById(R.id.btn_book_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_share_sms).performClick();
		Intent sms = nextStarted();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		// The SMS goes out as ACTION_VIEW with the MMS/SMS type and the text in sms_body.
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertTrue(sms.getStringExtra("sms_body").contains("Hora :14:00 \nPista:" + court));
	}

	@Test
	public void aServerErrorIsShownInTheErrorDialog() throws Exception {
		// Loads server data with no free courts, so the search ends in the error dialog; the
		// default data is restored in finally.
		Booking.loadWithoutCourts("57");
		try {
			Booking.search(Booking.open(logIn("laura@example.com", "padel123")), "TENIS", "10:00", 60);
			// The spinner must be gone before the error dialog is the latest dialog.
			Booking.spinnerGone();
			Dialog error = ShadowDialog.getLatestDialog();
			assertEquals("No quedan pistas libres ese día", text(error, R.id.tv_bookingerror));
			error.findViewById(R.id.img_bookaceptar).performClick();
			assertFalse(error.isShowing());
			// Dismissing the error starts no screen.
			assertNull(nextStarted());
		} finally {
			Booking.loadDefault();
		}
	}
}
