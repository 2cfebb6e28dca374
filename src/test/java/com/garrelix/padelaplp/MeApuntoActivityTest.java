/*
 * Exercises the Me Apunto list of open matches. It checks the row colours, ball icons and status
 * texts that show the member's place in each match. It also checks the match dialog with its date,
 * duration, player count and player list, joining and leaving with their confirmation dialogs, a
 * refusal when the match is full, and a failing list call. The class-wide h2000dp qualifier makes
 * the screen tall enough to lay out every seeded row, so getChildAt(i) matches adapter position i.
 * The scrolling test is the exception and uses a phone-sized screen. Tests that add players reload
 * the seed file in finally.
 */
package com.garrelix.padelaplp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.garrelix.PADELINDOORCENTER.R;
import com.garrelix.stub.ClubServer;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Me Apunto: the open matches, the match dialog, join and leave. A tall screen shows every row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MeApuntoActivityTest extends ClubTest {

	/**
	 * Resource ids of the ball images for an open slot and a taken one.
	 */
	private static final int FREE = R.drawable.ball_icon3_list_game_page, TAKEN = R.drawable.ball_icon4_list_game_page;

	@Test
	public void joinAMatchAndLeaveIt() {
		logIn("pedro@example.com", "pedro123");
		ListView list = matches(Robolectric.buildActivity(Me_ApuntoActivity.class).setup().get());
		// txt_join shows how many matches are listed, five with the seed data.
		assertEquals("5", text(list.getRootView(), R.id.txt_join));
		View row = list.getChildAt(0); // match 501, tomorrow 19:00, Ana alone
		assertEquals("19:00h", text(row, R.id.tv_time));
		// Grey marks a match the member has not joined.
		assertEquals(R.drawable.grey_tab_list_game_page, background(row));

		row.performClick();
		View match = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// The seeded match is tomorrow, so the expected date is computed from today in
		// day/month/year form.
		assertEquals(LocalDate.now().plusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), text(match, R.id.tv_apuntotext3));
		assertEquals("1:30 hora", text(match, R.id.tv_apuntotext4));
		assertEquals("1/4", text(match, R.id.tv_apuntotext6));
		// Tapping the player count opens a second dialog listing the players, whose items are maps
		// keyed by KEY_NAME.
		match.findViewById(R.id.ll_apuntotext6).performClick();
		ListView players = ShadowDialog.getLatestDialog().findViewById(R.id.listplayers);
		assertEquals(1, players.getAdapter().getCount());
		assertEquals("Ana López", ((Map<?, ?>) players.getAdapter().getItem(0)).get("KEY_NAME"));
		ShadowDialog.getLatestDialog().findViewById(R.id.img_close).performClick();

		// Joining asks for confirmation first. After accepting, the success dialog's text is
		// checked.
		match.findViewById(R.id.btn_apuntarse).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.img_apunto_aceptar).performClick();
		assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txt_text1).startsWith("Ya estas apuntado"));
		// the server's OK reloads the list at once, each match once
		waitUntil("the list with the joined match", () -> "true".equals(((Map<?, ?>) list.getAdapter().getItem(0)).get("isPlayer")));
		// The count stays at five, so the reload replaced the rows instead of appending to them.
		assertEquals(5, list.getAdapter().getCount());
		// afterSuccessDialog lets the success dialog's timer restart the screen, and the rows are
		// read from the new instance.
		row = matches(afterSuccessDialog()).getChildAt(0);
		// Red marks a joined match the member can still leave. The second ball is now taken while
		// the third stays free.
		assertEquals(R.drawable.red_tab_list_game_page, background(row));
		assertEquals(TAKEN, image(row, R.id.img_ball2));
		assertEquals(FREE, image(row, R.id.img_ball3));

		row.performClick();
		match = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("2/4", text(match, R.id.tv_apuntotext6));
		// A member already in the match is offered only the leave button.
		assertEquals(View.GONE, match.findViewById(R.id.btn_apuntarse).getVisibility());
		match.findViewById(R.id.btn_deapuntarme).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.img_desapuntarme_aceptar).performClick();
		row = matches(afterSuccessDialog()).getChildAt(0);
		assertEquals(R.drawable.grey_tab_list_game_page, background(row));
		assertEquals(FREE, image(row, R.id.img_ball2));

		// The list's root view is the activity's, so the menu button is reached through it.
		list.getRootView().findViewById(R.id.btn_menu).performClick();
		assertEquals(DashboardActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void rowsShowTheMembersPlaceInEachMatchAndTheAdvertTopsTheList() throws Exception {
		// Pedro is in 502 (made full by Ana), 503 (2 of 4 needed), 504 (2 of 2 needed) and 505 (3 of 4, 2 needed)
		JSONObject data = seedData();
		// Matches are indexed from zero in seed order, so indexes 1, 3 and 4 are matches 502, 504
		// and 505.
		JSONArray seeded = data.getJSONArray("matches");
		seeded.getJSONObject(1).getJSONArray("players").put("1003");
		seeded.getJSONObject(3).getJSONArray("players").put("1004");
		// put returns the same JSONObject, so the players array is fetched from it after
		// playersNeeded is set.
		seeded.getJSONObject(4).put("playersNeeded", 2).getJSONArray("players").put("1004");
		serve(data);
		try {
			logIn("pedro@example.com", "pedro123");
			Me_ApuntoActivity screen = Robolectric.buildActivity(Me_ApuntoActivity.class).setup().get();
			ListView list = matches(screen);
			// The status strings keep the exact spacing and tab the rows use, so any change to
			// them fails here.
			String[] states = {"UNIRSE PARTIDA", "YA ESTAS APUNTADO       PARTIDO CERRADO", "DESAPUNTARME     PARTIDO ABIERTO",
					"YA ESTAS APUNTADO       PARTIDO CONFIRMADO", "DESAPUNTARME \t   PARTIDO CONFIRMADO"};
			// Green rows offer no leave text, while red rows show DESAPUNTARME.
			int[] colours = {R.drawable.grey_tab_list_game_page, R.drawable.green_tab_list_game_page, R.drawable.red_tab_list_game_page,
					R.drawable.green_tab_list_game_page, R.drawable.red_tab_list_game_page};
			for (int i = 0; i < states.length; i++) {
				assertEquals(states[i], text(list.getChildAt(i), R.id.tv_apuntodata));
				assertEquals(colours[i], background(list.getChildAt(i)));
				// Only the first row shows the advert image.
				assertEquals(i == 0 ? View.VISIBLE : View.GONE, list.getChildAt(i).findViewById(R.id.imageView2).getVisibility());
			}
			// In the full match 502 the fourth ball is taken.
			assertEquals(TAKEN, image(list.getChildAt(1), R.id.img_ball4));
			assertEquals("DURACIÓN 1 hora", text(list.getChildAt(3), R.id.tv_duration));
			// Match 504's row shows the female icon and a one-hour duration.
			assertEquals(R.drawable.female_icon_apunto, image(list.getChildAt(3), R.id.img_padel_man));

			ImageView advert = list.getChildAt(0).findViewById(R.id.imageView2);
			// The advert image loads asynchronously, so it is polled before the tap.
			waitUntil("the advert's image", () -> advert.getDrawable() != null);
			advert.performClick();
			Intent link = nextStarted();
			assertEquals(Intent.ACTION_VIEW, link.getAction());
			assertEquals("http://localhost/", link.getDataString());
		} finally {
			ClubServer.load(new File("stubs/server/club-data.json").getAbsolutePath());
		}
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void aRowReachedByScrollingShowsItsOwnDurationWhenTapped() {
		logIn("pedro@example.com", "pedro123");
		ListView list = matches(Robolectric.buildActivity(Me_ApuntoActivity.class).setup().get());
		// On this phone-sized screen row 3 starts off-screen. setSelection scrolls to it and idle
		// lets the list lay it out.
		list.setSelection(3); // match 504, an hour long
		shadowOf(Looper.getMainLooper()).idle();
		// Children are indexed from the first visible position, so the adapter position is
		// converted before the row is read.
		View row = list.getChildAt(3 - list.getFirstVisiblePosition());
		assertEquals("DURACIÓN 1 hora", text(row, R.id.tv_duration));
		row.performClick();
		// The dialog must show the tapped row's own duration, not one left over from another row.
		assertEquals("1 hora", text(ShadowDialog.getLatestDialog(), R.id.tv_apuntotext4));
	}

	@Test
	public void joiningAMatchThatFilledUpSaysSo() throws Exception {
		// Index 1 is match 502.
		withPlayer(1, "1003"); // Ana makes 502 full
		try {
			logIn("laura@example.com", "padel123");
			ListView list = matches(Robolectric.buildActivity(Me_ApuntoActivity.class).setup().get());
			assertEquals("UNIRSE PARTIDA", text(list.getChildAt(1), R.id.tv_apuntodata));
			list.getChildAt(1).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_apuntarse).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.img_apunto_aceptar).performClick();
			View told = ShadowDialog.getLatestDialog().getWindow().getDecorView();
			// The refusal comes from the server, so the dialog text is polled until it turns into
			// the full-match message.
			waitUntil("the refusal", () -> text(told, R.id.txt_text1).equals("No se ha podido completar la operación\n\nEl partido está completo"));
		} finally {
			ClubServer.load(new File("stubs/server/club-data.json").getAbsolutePath());
		}
	}

	@Test
	public void aListTheServerFailsToGiveLeavesTheScreenFree() throws Exception {
		// The list call fails for this player, so the screen receives an error object instead of a
		// list.
		withPlayer(0, "9999"); // a player the server does not know: its list call fails with an error object
		try {
			logIn("pedro@example.com", "pedro123");
			Me_ApuntoActivity screen = Robolectric.buildActivity(Me_ApuntoActivity.class).setup().get();
			// Waits for the spinner to close, then runs half a second more of main-looper tasks
			// and checks it did not reopen.
			waitUntil("the spinner to close", () -> !screen.progressDialog.isShowing());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertTrue(!screen.progressDialog.isShowing());
		} finally {
			ClubServer.load(new File("stubs/server/club-data.json").getAbsolutePath());
		}
	}

	/** Loads the seed data with one more player in a match. */
	private static void withPlayer(int match, String player) throws Exception {
		JSONObject data = seedData();
		data.getJSONArray("matches").getJSONObject(match).getJSONArray("players").put(player);
		serve(data);
	}

	/** Waits for the screen's list and lets it lay out its rows. */
	private static ListView matches(Me_ApuntoActivity screen) {
		ListView list = screen.findViewById(R.id.listView_apunto);
		// The adapter is set once the list call returns. The extra 100 ms of looper time lets the
		// rows be laid out.
		waitUntil("the matches", () -> list.getAdapter() != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return list;
	}

	/** The success dialog closes after 3 s and restarts the screen: let that time pass as on a device, while the call reaches the server. */
	private static Me_ApuntoActivity afterSuccessDialog() {
		// Sleeping in real time gives the background join or leave call time to reach the server.
		// Each 50 ms of looper time advances the dialog's timer; 70 steps cover 3.5 s, past the 3
		// s close.
		for (int ms = 0; ms < 3500; ms += 50) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of cutting the wait short.
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// follow returns the restarted screen.
		return follow(Me_ApuntoActivity.class);
	}

	private static int background(View row) {
		// The resource id of the row background tells grey, red and green apart.
		return shadowOf(row.findViewById(R.id.ll_main).getBackground()).getCreatedFromResId();
	}

	private static int image(View row, int id) {
		// The resource id of an image's drawable, used for the ball and gender icons.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
