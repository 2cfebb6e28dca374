/*
 * Tests the profile screen opened from the Dashboard. It checks the member's name, contact
 * details, wallet balance, sport levels and photo. It also checks the client-side and server-side
 * handling of a password change, choosing a gallery photo through a content provider registered
 * under "media", and the log-out and menu buttons. openProfile waits for the levels list because
 * the screen fills it from a server call. Tests that change stored data reload the seed file
 * afterwards, and the password test captures standard output to read the server's request log.
 */
package com.garrelix.padelaplp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrelix.PADELINDOORCENTER.R;
import com.garrelix.stub.ClubServer;
import com.garrelix.stub.MediaStoreProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Mi Perfil: the member's data, wallet, levels and photo, the password change, a gallery photo, log out. */
@RunWith(RobolectricTestRunner.class)
public class Mi_PerfilActivityTest extends ClubTest {

	/** Logs the member in, opens the profile from the Dashboard and waits until its levels (the second of its three calls) are in. */
	private static Mi_PerfilActivity openProfile(String user, String password) {
		// logIn returns the Dashboard, whose profile icon starts this screen.
		logIn(user, password).findViewById(R.id.img_profile).performClick();
		Mi_PerfilActivity profile = follow(Mi_PerfilActivity.class);
		waitUntil("the levels", () -> ((ListView) profile.findViewById(R.id.list_level)).getAdapter() != null);
		return profile;
	}

	/**
	 * et_perfil_contrasena holds the current password, et_perfil_antigua the new one and
	 * et_perfil_repeat_antigua its repeat.
	 */
	private static void changePassword(Mi_PerfilActivity profile, String current, String fresh, String repeat) {
		((TextView) profile.findViewById(R.id.et_perfil_contrasena)).setText(current);
		((TextView) profile.findViewById(R.id.et_perfil_antigua)).setText(fresh);
		((TextView) profile.findViewById(R.id.et_perfil_repeat_antigua)).setText(repeat);
		profile.findViewById(R.id.btn_acepter).performClick();
	}

	/**
	 * Width of the shown bitmap, which tells the stored photo from a picked one.
	 */
	private static int width(ImageView image) {
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
	}

	/** The member did not ask to be remembered; the new password goes over https in the body, so the server's log shows none. */
	@Test
	public void passwordChangedInTheProfileLogsInAfterwards() {
		// The real stdout is kept so it can be restored on every path, failures included.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		try {
			Mi_PerfilActivity profile = openProfile("marta@example.com", "marta123");
			// Output is captured only around the change, so the log holds the change's request
			// line.
			System.setOut(new PrintStream(log, true));
			changePassword(profile, "marta123", "marta456", "marta456");
			// The current-password field is emptied as soon as the change is sent.
			assertEquals("", text(profile, R.id.et_perfil_contrasena));
			waitUntil("the confirmation", () -> "Contraseña actualizada correctamente".equals(ShadowToast.getTextOfLatestToast()));
			System.setOut(out);
			// The log is passed as the failure message, so a missing line shows what was logged
			// instead.
			assertTrue(log.toString(), log.toString().contains("[club] https POST /api/setcustomerpassword -> 200"));
			// Nothing logged contains the new password.
			assertFalse(log.toString().contains("marta456"));

			// Logging in with the new password shows that the server stored it. The seed reload in
			// finally restores the old password.
			logIn("marta@example.com", "marta456");
		} finally {
			System.setOut(out);
			ClubServer.load(new File("stubs/server/club-data.json").getAbsolutePath());
		}
	}

	@Test
	public void profileShowsNameContactWalletLevelsAndPhoto() {
		Mi_PerfilActivity profile = openProfile("laura@example.com", "padel123");
		assertEquals("Laura", text(profile, R.id.tv_prefil_name1));
		assertEquals("Martín", text(profile, R.id.tv_txt1));
		assertEquals("laura@example.com", text(profile, R.id.tv_prefil_email1));
		assertEquals("600111222", text(profile, R.id.tv_prefil_telefono1));
		assertEquals("Monedero", text(profile, R.id.tv_bono));
		// The balance is shown with two decimals and a euro sign.
		assertEquals("50.00\u20ac", text(profile, R.id.tv_balance));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.tv_balance).getVisibility());

		ListView levels = profile.findViewById(R.id.list_level);
		assertEquals(2, levels.getAdapter().getCount());
		// getView is called directly with no recycled view, so each level row is built fresh
		// whatever the layout.
		View tennis = levels.getAdapter().getView(0, null, levels);
		assertEquals("Tenis", text(tennis, R.id.tv_resourcename));
		assertEquals("2.0", text(tennis, R.id.tv_level));
		View padel = levels.getAdapter().getView(1, null, levels);
		assertEquals("Pádel", text(padel, R.id.tv_resourcename));
		assertEquals("3.5", text(padel, R.id.tv_level));

		ImageView photo = profile.findViewById(R.id.ll_photo);
		waitUntil("the photo", () -> photo.getDrawable() != null);
		// The stored photo is 96 pixels wide.
		assertEquals(96, width(photo));
	}

	@Test
	public void anEmptyWalletIsHidden() {
		Mi_PerfilActivity profile = openProfile("ana@example.com", "ana12345");
		// INVISIBLE rather than GONE, so both views keep their space in the layout.
		assertEquals(View.INVISIBLE, profile.findViewById(R.id.tv_balance).getVisibility());
		assertEquals(View.INVISIBLE, profile.findViewById(R.id.tv_bono).getVisibility());
	}

	@Test
	public void mismatchedRepeatWrongCurrentAndShortPasswordsAreRefused() {
		Mi_PerfilActivity profile = openProfile("laura@example.com", "padel123");
		// The repeat differs from the new password by one character.
		changePassword(profile, "padel123", "nueva123", "nueva124");
		assertEquals("NUEVA CONTRASEÑA Y REPETIR CONTRASEÑA NO COINCIDEN", ShadowToast.getTextOfLatestToast());
		// A mismatch is refused without touching the current-password field.
		assertEquals("padel123", text(profile, R.id.et_perfil_contrasena));

		// A wrong current password is refused on the device, and the field keeps what was typed.
		changePassword(profile, "padel124", "nueva123", "nueva123");
		assertEquals("PALABRA CONTRASEÑA ANTERIOR NO COINCIDEN", ShadowToast.getTextOfLatestToast());
		assertEquals("padel124", text(profile, R.id.et_perfil_contrasena));

		// Five characters fall short of the six required, and the new-password field is cleared.
		changePassword(profile, "padel123", "nueva", "nueva");
		assertEquals("CONTRASEÑA DEBE TENER SEIS CARACTERES", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(profile, R.id.et_perfil_antigua));
	}

	@Test
	public void aChangeTheServerRefusesShowsItsMessage() {
		logIn("laura@example.com", "padel123");
		// A session id the server does not know lets the change pass the local checks and be
		// refused by the server.
		myPref().edit().putString("sessionid", "caducada").commit();
		// Built directly instead of through the Dashboard, so it reads the altered session id.
		Mi_PerfilActivity profile = Robolectric.buildActivity(Mi_PerfilActivity.class).setup().get();
		waitUntil("the levels", () -> ((ListView) profile.findViewById(R.id.list_level)).getAdapter() != null);
		changePassword(profile, "padel123", "nueva123", "nueva123");
		waitUntil("the server's refusal", () -> "LA SESION NO ES VALIDA".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void galleryPhotoPickedThroughThePhotoDialogIsShownAndKept() throws Exception {
		// Registers MediaStoreProvider under the "media" authority so the picked content URI
		// resolves to the file at its static path.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		File picked = File.createTempFile("picked", ".png");
		picked.deleteOnExit();
		// Copies a known image to a temp file for the provider to serve. deleteOnExit removes it
		// when the JVM ends.
		Files.copy(new File("stubs/server/images/news1.png").toPath(), picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
		MediaStoreProvider.path = picked.getAbsolutePath();
		Mi_PerfilActivity profile = openProfile("pedro@example.com", "pedro123");

		profile.findViewById(R.id.img_camera).performClick();
		Dialog choose = ShadowDialog.getLatestDialog();
		assertTrue(choose.isShowing());
		// Cancel closes the chooser dialog without starting anything.
		choose.findViewById(R.id.btn_cancel).performClick();
		assertFalse(choose.isShowing());

		// img_add_photo opens the same chooser dialog.
		profile.findViewById(R.id.img_add_photo).performClick();
		choose = ShadowDialog.getLatestDialog();
		choose.findViewById(R.id.btn_gallery).performClick();
		assertFalse(choose.isShowing());
		// The gallery button starts a chooser for a result, with the pick intent wrapped in
		// EXTRA_INTENT.
		Intent chooser = shadowOf(profile).getNextStartedActivityForResult().intent;
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// Delivering RESULT_OK with a media URI hands the screen the image, which is shown 120
		// pixels wide instead of the stored 96.
		shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals(120, width(profile.findViewById(R.id.img_add_photo)));

		// A fresh screen still shows the 120-pixel photo, so the pick was saved and not only
		// displayed.
		Mi_PerfilActivity next = Robolectric.buildActivity(Mi_PerfilActivity.class).setup().get();
		waitUntil("the levels", () -> ((ListView) next.findViewById(R.id.list_level)).getAdapter() != null);
		assertEquals(120, width(next.findViewById(R.id.img_add_photo)));
	}

	@Test
	public void logOutOpensTheLoginAndMenuTheDashboard() {
		Mi_PerfilActivity profile = openProfile("laura@example.com", "padel123");
		// Log out starts the login screen. The menu button on the same instance then starts the
		// Dashboard.
		profile.findViewById(R.id.btn_logout).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		profile.findViewById(R.id.btn_menu).performClick();
		assertEquals(DashboardActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
}
