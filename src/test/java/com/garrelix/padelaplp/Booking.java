/*
 * Drives the booking flow through the real screens: open from the Dashboard, pick sport and times
 * in the list dialogs, search, then pay and read the resulting dialogs. Every step leans on
 * ClubTest.waitUntil and follow, because the screens answer from worker threads. Steps must run in
 * order, since each one reads whatever dialog or screen is latest. loadWithoutCourts swaps the
 * server's data, and loadDefault must restore it afterwards.
 */
package com.garrelix.padelaplp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrelix.PADELINDOORCENTER.R;
import com.garrelix.stub.ClubServer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The booking steps a member takes, shared by the booking and card-payment tests. */
final class Booking {
	/**
	 * Path relative to the working directory, the same file ClubTest.seedData reads.
	 */
	static final String DEFAULT_DATA = "stubs/server/club-data.json";

	private Booking() {
	}

	/** The booking screen, reached from the Dashboard's ball icon once its sports are listed. */
	static ReservarActivity open(DashboardActivity dashboard) {
		dashboard.findViewById(R.id.img_ball).performClick();
		ReservarActivity reservar = ClubTest.follow(ReservarActivity.class);
		// The sport buttons are added only after the server replies, so an empty row means the
		// list is still loading.
		ClubTest.waitUntil("the sports", () -> ((LinearLayout) reservar.findViewById(R.id.tableRow1)).getChildCount() > 0);
		return reservar;
	}

	/** Picks the sport, MAÑANA, the hour ("HH:mm", from the half-hour list) and the minutes, then BUSCAR. */
	static void search(ReservarActivity reservar, String sport, String hour, int minutes) {
		reservar.findViewById(R.id.tv_Manana).performClick();
		choose(reservar, sport, hour, minutes);
		reservar.findViewById(R.id.btn_buscar).performClick();
	}

	/** Picks the sport, the hour and the minutes. */
	static void choose(ReservarActivity reservar, String sport, String hour, int minutes) {
		LinearLayout sports = (LinearLayout) reservar.findViewById(R.id.tableRow1);
		for (int i = 0; i < sports.getChildCount(); i++) {
			// No break: every child whose label matches is clicked.
			if (((TextView) sports.getChildAt(i)).getText().toString().equals(sport)) {
				sports.getChildAt(i).performClick();
			}
		}
		reservar.findViewById(R.id.tv_houres).performClick();
		String[] hm = hour.split(":");
		// The hour list starts at 08:00 in half-hour steps, so "10:30" gives (10 - 8) * 2 + 30 /
		// 30 = 5.
		pick((Integer.parseInt(hm[0]) - 8) * 2 + Integer.parseInt(hm[1]) / 30);
		reservar.findViewById(R.id.tv_Mint).performClick();
		// The minutes list is taken to start at 60 in steps of 30: 60 picks item 0 and 90 picks
		// item 1.
		pick(minutes / 30 - 2);
	}

	private static void pick(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** The payment screen the search opened, once its payment methods are set. */
	static Reservas_PagoActivity payment() {
		Reservas_PagoActivity pago = ClubTest.follow(Reservas_PagoActivity.class);
		spinnerGone();
		return pago;
	}

	/** Waits until the progress dialog just shown is dismissed. */
	static void spinnerGone() {
		// Captures the latest dialog before waiting, so this must run right after the spinner
		// appears; a later dialog would be checked instead.
		Dialog spinner = ShadowDialog.getLatestDialog();
		ClubTest.waitUntil("the spinner to go", () -> !spinner.isShowing());
	}

	/** Accepts a payment on the screen's confirmation and returns the booking details shown after the success dialog. */
	static Dialog confirm(Reservas_PagoActivity pago, int button) {
		pago.findViewById(button).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.img_apunto_aceptar).performClick();
		// The success dialog is told apart from the confirmation by its img_correct view.
		ClubTest.waitUntil("the success dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.img_correct) != null);
		// Moves the main looper's clock three seconds ahead so delayed work runs and the details
		// dialog becomes the latest.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return details();
	}

	/** The booking details dialog on top. */
	static Dialog details() {
		Dialog details = ShadowDialog.getLatestDialog();
		assertTrue(details.isShowing());
		assertTrue(details.findViewById(R.id.btn_book_aceptar) != null);
		return details;
	}

	/** The row of the alternatives that starts at that hour, or null. */
	static View alternative(Reservas_AlternativeActivity screen, String hour) {
		ListView list = (ListView) screen.findViewById(R.id.listViewAlt);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// A row matches when its second text ends with ", " plus the hour, e.g. "..., 10:30".
			if (ClubTest.text(row, R.id.txt_altdata2).endsWith(", " + hour)) {
				return row;
			}
		}
		return null;
	}

	/** RESERVAR on a row of the alternatives (the screen renumbers that button with the row's position). */
	static void reserve(View row) {
		((ViewGroup) row).getChildAt(1).performClick();
	}

	/** Tomorrow as Mis Reservas writes a day ("dd MMM" in Spanish). */
	static String tomorrow() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		return new SimpleDateFormat("dd MMM", new Locale("es")).format(c.getTime());
	}

	/** True when Mis Reservas, GENÉRICAS, lists a booking tomorrow at that hour on that court. */
	static boolean inMisReservas(String hour, String court) {
		// A fresh screen loads its bookings once on start and again after GENÉRICAS, hence the two
		// waits for the spinner.
		Mis_ReservasActivity mis = Robolectric.buildActivity(Mis_ReservasActivity.class).setup().get();
		spinnerGone();
		mis.findViewById(R.id.btn_genericas).performClick();
		spinnerGone();
		ListView list = (ListView) mis.findViewById(R.id.listView_reservas);
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, list);
			// Day, hour and court must all match the same row.
			if (ClubTest.text(row, R.id.tv_resdic1).equals(tomorrow()) && ClubTest.text(row, R.id.tv_restime1).equals(hour)
					&& ClubTest.text(row, R.id.tv_respadel).equals(court)) {
				return true;
			}
		}
		return false;
	}

	/** Loads a copy of the club's data in which the sport of that id has no courts; load DEFAULT_DATA back after. */
	static void loadWithoutCourts(String sportId) throws Exception {
		JSONObject data = ClubTest.seedData();
		JSONArray sports = data.getJSONArray("sports");
		for (int i = 0; i < sports.length(); i++) {
			if (sports.getJSONObject(i).getString("id").equals(sportId)) {
				// Only the in-memory copy is changed; the file on disk stays as it was.
				sports.getJSONObject(i).put("courts", new JSONArray());
			}
		}
		ClubTest.serve(data);
	}

	static void loadDefault() {
		// Callers must run this after loadWithoutCourts, or later tests get the club without those
		// courts.
		ClubServer.load(new File(DEFAULT_DATA).getAbsolutePath());
	}
}
