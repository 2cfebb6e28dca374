/*
 * Checks the start screen. It fetches the config and the club's details, which store the club id
 * in preferences and decide whether the registration button shows. It prompts for an update when
 * the club reports a newer Android version, and it handles a config that has neither a
 * registration flag nor a club. Tests that change the served data call serve with an edited copy
 * of seedData and reload the seed file in finally, so every other test sees the original data.
 */
package com.garrelix.padelaplp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;

import com.garrelix.PADELINDOORCENTER.R;
import com.garrelix.stub.ClubServer;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The app starts: config, club details, ENTRAR. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ClubTest {

	@Test
	public void startShowsRegistrationAndEntersLogin() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The club id arrives from a background fetch, so it is polled for.
		waitUntil("the club's details", () -> "7".equals(myPref().getString("clubId", "")));
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_registrarse).getVisibility());
		// With the seed data no alert dialog is left showing, so no update is asked for.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		main.findViewById(R.id.btn_entrar).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void refusedRegistrationHidesTheButtonAndANewerVersionAsksForTheUpdate() throws Exception {
		JSONObject data = seedData();
		data.put("allowRegistration", false);
		// A version above the 1.3 shown on the login screen triggers the update prompt.
		data.getJSONObject("club").put("versionAndroid", "1.4");
		serve(data);
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			// A ProgressDialog is also an AlertDialog, so the spinner is excluded to wait for the
			// real prompt.
			waitUntil("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
			AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shadowOf(update).getMessage().toString().contains("nueva versión"));
			assertEquals(View.GONE, main.findViewById(R.id.btn_registrarse).getVisibility());
			// While an update is pending, no club id is stored.
			assertEquals("", myPref().getString("clubId", ""));
		} finally {
			// Reloads the seed file so later tests see the unedited data.
			ClubServer.load(new File("stubs/server/club-data.json").getAbsolutePath());
		}
	}

	@Test
	public void anEmptyConfigAndNoClubDetailsHideRegistrationAndSaySo() throws Exception {
		JSONObject data = seedData();
		data.remove("allowRegistration");
		data.remove("club");
		serve(data);
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			// The toast is the sign that the club reply has been handled.
			waitUntil("the club's reply", () -> "Club is not active".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(View.GONE, main.findViewById(R.id.btn_registrarse).getVisibility());
			// progressDialog is read directly, so setup must have assigned it.
			assertFalse(main.progressDialog.isShowing());
			// ENTRAR starts nothing while the club is unknown.
			main.findViewById(R.id.btn_entrar).performClick();
			assertNull(nextStarted());
		} finally {
			ClubServer.load(new File("stubs/server/club-data.json").getAbsolutePath());
		}
	}

	/**
	 * A local overload, so shadowOf on an AlertDialog yields ShadowAlertDialog with its getMessage
	 * without a cast.
	 */
	private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog d) {
		return org.robolectric.Shadows.shadowOf(d);
	}
}
