/*
 * Opens each section screen under Robolectric and checks the toolbar they share: the screen's own
 * cell shows its selected drawable, the other four show their plain one, and a tap on any cell
 * starts that cell's screen. CELLS, OPENS, PLAIN and SELECTED are parallel arrays indexed by cell
 * position 0 to 4, so check, icon and cell pick matching entries for a given c.
 */
package com.garrelix.padelaplp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.garrelix.PADELINDOORCENTER.R;
import com.garrelix.padelaplp.ToolbarMain.ToolBarViewMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The bottom toolbar of the five sections and the map, and the menu screen. */
@RunWith(RobolectricTestRunner.class)
public class ToolbarMainTest extends ClubTest {

	// the five cells from left to right: their icon's id, the screen they open, their icon plain and selected
	private static final int[] CELLS = {ToolBarViewMain.club_Id, ToolBarViewMain.apunto_Id, ToolBarViewMain.ball_Id,
			ToolBarViewMain.reservas_Id, ToolBarViewMain.perfil_Id};
	/**
	 * Kept in the same order as CELLS, since check compares OPENS[c] with whatever a tap on cell c
	 * started.
	 */
	private static final Class<?>[] OPENS = {ClubActivity.class, Me_ApuntoActivity.class, ReservarActivity.class,
			Mis_ReservasActivity.class, Mi_PerfilActivity.class};
	/**
	 * PLAIN[c] and SELECTED[c] are the two drawables icon() may report for cell c, chosen by
	 * whether c is the screen's own cell.
	 */
	private static final int[] PLAIN = {R.drawable.icon_club, R.drawable.icon_me_apunto, R.drawable.icon_ball,
			R.drawable.icon_mis_reservas, R.drawable.icon_mi_perfil};
	private static final int[] SELECTED = {R.drawable.icon_club_selected, R.drawable.icon_me_apunto_selected,
			R.drawable.icon_ball_selected, R.drawable.icon_mis_reservas_selected, R.drawable.icon_mi_perfil_selected};

	@Test
	public void aToolbarCellOpensItsScreen() {
		ReservarActivity reservar = Robolectric.buildActivity(ReservarActivity.class).setup().get();
		cell(reservar, 3).performClick();
		Mis_ReservasActivity reservas = follow(Mis_ReservasActivity.class);
		assertEquals(SELECTED[3], icon(reservas, 3));
	}

	@Test
	public void eachToolbarScreenSelectsItsIconAndEachCellOpensItsScreen() {
		logIn("laura@example.com", "padel123");
		check(ClubActivity.class, 0);
		check(Me_ApuntoActivity.class, 1);
		check(ReservarActivity.class, 2);
		check(Mis_ReservasActivity.class, 3);
		check(Mi_PerfilActivity.class, 4);
		// the map has no cell of its own: it marks the club's
		check(Como_MapView.class, 0);
	}

	@Test
	public void menuScreenShowsTheMenuImage() {
		Main_MenuActivity menu = Robolectric.buildActivity(Main_MenuActivity.class).setup().get();
		ImageView image = (ImageView) menu.findViewById(R.id.img_menu);
		// getCreatedFromResId gives the resource the drawable was loaded from, so this passes only
		// if the image came from R.drawable.main_menu.
		assertEquals(R.drawable.main_menu, shadowOf(image.getDrawable()).getCreatedFromResId());
		image.performClick();
		assertNull(nextStarted());
	}

	/** Opens the screen, reads its five icons and taps each cell. */
	private static void check(Class<? extends Activity> screen, int selected) {
		Activity activity = Robolectric.buildActivity(screen).setup().get();
		for (int c = 0; c < CELLS.length; c++) {
			assertEquals(screen.getSimpleName() + " cell " + c, c == selected ? SELECTED[c] : PLAIN[c], icon(activity, c));
			// Clearing before each tap leaves only this tap's activity for nextStarted(), not one
			// queued by a previous cell.
			shadowOf(app()).clearNextStartedActivities();
			cell(activity, c).performClick();
			assertEquals(OPENS[c].getName(), nextStarted().getComponent().getClassName());
		}
	}

	private static int icon(Activity activity, int c) {
		// The icon is the view's background, so its resource id is read from there.
		return shadowOf(activity.findViewById(CELLS[c]).getBackground()).getCreatedFromResId();
	}

	/** The cell, which takes the taps, around the icon. */
	private static View cell(Activity activity, int c) {
		return (View) activity.findViewById(CELLS[c]).getParent();
	}
}
