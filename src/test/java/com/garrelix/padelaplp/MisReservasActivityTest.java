/*
 * Tests the Mis Reservas screen, whose single ListView switches between joined matches, coming
 * bookings and past bookings by week or month as the tab buttons are pressed. Data is prepared by
 * calling the server's API directly through HttpConnection before the screen is opened. rows()
 * waits for the progress dialog to close and keeps only the laid-out children whose given cell is
 * visible, which is how rows of each kind are told apart. The class-wide tall screen makes every
 * row a child at once, except in the phone test, which scrolls.
 */
package com.garrelix.padelaplp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.garrelix.PADELINDOORCENTER.R;
import com.garrelix.http.HttpConnection;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Mis Reservas: coming matches and bookings, past bookings. A tall screen shows every row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MisReservasActivityTest extends ClubTest {

	@Test
	public void aCourtBookedShowsUnderGenericas() throws Exception {
		logIn("pedro@example.com", "pedro123");
		// the search and the pay-at-club confirmation, as ReservarActivity and Reservas_PagoActivity send them
		String session = "idsession=" + myPref().getString("sessionid", "") + "&platformcode=200";
		// Six days ahead at 09:00, for 90 minutes, on resource type 56.
		LocalDate day = LocalDate.now().plusDays(6);
		// The prereservation reply is a JSON object whose idReservation and resourceName are read
		// below.
		JSONObject booked = new JSONObject(new HttpConnection("https://localhost/api/prereservation?" + session + "&idCustomer=1004&start="
				+ day.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) + " 09:00&minutes=90&idresourcetype=56").connectionPoc());
		// POSTs the reservation id to confirm the booking.
		new HttpConnection("https://localhost/api/confirmreservation?").excutePost("idReservation=" + booked.getString("idReservation") + "&" + session);

		Mis_ReservasActivity screen = open();
		screen.findViewById(R.id.btn_genericas).performClick();
		// The row is found by its time, since the list also holds seeded bookings.
		View row = find(rows(screen, R.id.linear_reservas), R.id.tv_restime1, "09:00");
		assertEquals(booked.getString("resourceName"), text(row, R.id.tv_respadel));
		// tv_resdic1 starts with the two-digit day of the month.
		assertEquals(day.format(DateTimeFormatter.ofPattern("dd")), text(row, R.id.tv_resdic1).substring(0, 2));
		assertEquals(View.GONE, row.findViewById(R.id.tv_rescancelada).getVisibility());
	}

	@Test
	public void aJoinedMatchShowsUnderMeApuntoWithItsPlayers() {
		logIn("pedro@example.com", "pedro123");
		// The %s placeholder lets one URL template serve both the join call and the leave call.
		String match = "https://localhost//api/%s?idMatch=504&idCustomer=1004&idsession=" + myPref().getString("sessionid", "") + "&platformcode=200";
		// Joins through the API, so the screen shows the match without going through Me Apunto.
		new HttpConnection(String.format(match, "addtojoinme")).connectionPoc(); // as Me_ApuntoActivity joins
		try {
			Mis_ReservasActivity screen = Robolectric.buildActivity(Mis_ReservasActivity.class).setup().get();
			View row = find(rows(screen, R.id.linear_apunto), R.id.tv_time1, "18:30"); // match 504, Marta's class in three days
			assertEquals("Pista 4", text(row, R.id.tv_padel1));
			// The second ball is taken and the third is open.
			assertEquals(R.drawable.ball_icon4_list_game_page, shadowOf(((ImageView) row.findViewById(R.id.img_ball2)).getDrawable()).getCreatedFromResId());
			assertEquals(R.drawable.ball_icon3_list_game_page, shadowOf(((ImageView) row.findViewById(R.id.img_ball3)).getDrawable()).getCreatedFromResId());

			row.performClick();
			ListView players = ShadowDialog.getLatestDialog().findViewById(R.id.listplayers);
			assertEquals(2, players.getAdapter().getCount());
			assertEquals("Marta Díaz", ((Map<?, ?>) players.getAdapter().getItem(0)).get("KEY_NAME"));
			assertEquals("Pedro Gómez", ((Map<?, ?>) players.getAdapter().getItem(1)).get("KEY_NAME"));

			screen.findViewById(R.id.btn_menu).performClick();
			assertEquals(DashboardActivity.class.getName(), nextStarted().getComponent().getClassName());
		} finally {
			// Leaving in finally undoes the join, so later tests see the match without this
			// member.
			new HttpConnection(String.format(match, "removefromjoinme")).connectionPoc();
		}
	}

	@Test
	public void pastBookingsShowUnderLastWeekAndLastMonthWithTheCancelledOne() {
		logIn("laura@example.com", "padel123");
		Mis_ReservasActivity screen = open();
		// The played tab opens on the last week.
		screen.findViewById(R.id.btn_jugadas).performClick();
		List<View> week = rows(screen, R.id.linear_reservas);
		assertEquals(1, week.size()); // three days ago
		assertEquals("19:00", text(week.get(0), R.id.tv_restime1));

		screen.findViewById(R.id.btn_ultima_mes).performClick();
		List<View> month = rows(screen, R.id.linear_reservas);
		assertEquals(3, month.size());
		// Rows run oldest first.
		String[] hours = {"18:00", "10:00", "19:00"}; // 20 days ago (cancelled), 12 and 3 days ago
		for (int i = 0; i < 3; i++) {
			assertEquals(hours[i], text(month.get(i), R.id.tv_restime1));
			// Only the cancelled booking shows the cancelled label.
			assertEquals(i == 0 ? View.VISIBLE : View.GONE, month.get(i).findViewById(R.id.tv_rescancelada).getVisibility());
		}
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void onAPhoneTheScrolledListMarksTheCancelledBookingAlone() {
		logIn("ana@example.com", "ana12345"); // six bookings in the last month, the oldest cancelled
		Mis_ReservasActivity screen = open();
		screen.findViewById(R.id.btn_jugadas).performClick();
		// Each tab press reloads the list, so rows waits for one load before the next press.
		rows(screen, R.id.linear_reservas);
		screen.findViewById(R.id.btn_ultima_mes).performClick();
		rows(screen, R.id.linear_reservas);
		ListView list = screen.findViewById(R.id.listView_reservas);
		assertEquals(6, list.getAdapter().getCount());
		while (true) {
			for (int i = 0; i < list.getChildCount(); i++) {
				int position = list.getFirstVisiblePosition() + i;
				// Each visible child is checked against its own adapter item. A recycled view
				// still showing the label from another position fails and names its position.
				boolean cancelled = ((Map<?, ?>) list.getAdapter().getItem(position)).get("status").equals("Anulada");
				assertEquals("row " + position, cancelled ? View.VISIBLE : View.GONE, list.getChildAt(i).findViewById(R.id.tv_rescancelada).getVisibility());
			}
			// Stops once the last item is visible. Otherwise it scrolls half a screen and lets the
			// layout run.
			if (list.getLastVisiblePosition() == list.getAdapter().getCount() - 1) {
				break;
			}
			list.scrollListBy(list.getHeight() / 2);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Shows that the list did scroll, so row recycling was exercised.
		assertTrue("the list scrolled and reused its rows", list.getFirstVisiblePosition() > 0);
	}

	@Test
	public void withNoMemberStoredTheSpinnerCloses() {
		// With no login, preferences hold no member. The spinner must still close for the first
		// list and for the played tab.
		Mis_ReservasActivity screen = Robolectric.buildActivity(Mis_ReservasActivity.class).setup().get();
		waitUntil("the spinner to go", () -> !screen.progressDialog.isShowing());
		screen.findViewById(R.id.btn_jugadas).performClick();
		waitUntil("the spinner to go", () -> !screen.progressDialog.isShowing());
	}

	/** Opens the screen and waits for its first list (ME APUNTO), as a member does before changing tabs. */
	private static Mis_ReservasActivity open() {
		Mis_ReservasActivity screen = Robolectric.buildActivity(Mis_ReservasActivity.class).setup().get();
		// Waits for the first load to finish before any tab is pressed.
		rows(screen, R.id.linear_apunto);
		return screen;
	}

	/** Waits for the list the screen is loading and returns its rows that show that cell. */
	private static List<View> rows(Mis_ReservasActivity screen, int cell) {
		// The spinner closing marks the end of the load. The 100 ms of looper time that follows
		// lets the rows be laid out.
		waitUntil("the list", () -> !screen.progressDialog.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ListView list = screen.findViewById(R.id.listView_reservas);
		List<View> rows = new ArrayList<>();
		// Only laid-out children are scanned, so rows off screen are never returned.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(cell).getVisibility() == View.VISIBLE) {
				rows.add(list.getChildAt(i));
			}
		}
		return rows;
	}

	private static View find(List<View> rows, int id, String value) {
		for (View row : rows) {
			if (text(row, id).equals(value)) {
				return row;
			}
		}
		// Fails with the value that no row showed.
		throw new AssertionError("no row with " + value);
	}
}
