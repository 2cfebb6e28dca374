/*
 * Exercises the login screen. It covers login by e-mail or mobile number and what that stores in
 * preferences, and the remember-me box that prefills the next start. It also covers client-side
 * refusals of empty or malformed input, a wrong password, a connection that cannot be made, the
 * clear icons, the forgotten-password link and the back button, plus the separate
 * forgotten-password screen. Each call to start() builds a fresh activity. Results are read
 * through toasts, started intents and the shared preferences, so what one step stores is seen by
 * the next start in the same test.
 */
package com.garrelix.padelaplp;

import static com.garrelix.padelaplp.AccountScreens.tap;
import static com.garrelix.padelaplp.AccountScreens.toasted;
import static com.garrelix.padelaplp.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.garrelix.PADELINDOORCENTER.R;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Log in by e-mail or mobile, remember me, refusals, the forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ClubTest {

	/**
	 * Creates, starts and resumes a new LoginActivity. Every call yields a separate instance
	 * reading the same preferences.
	 */
	private static LoginActivity start() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/**
	 * Returns the resource id the check box's background was inflated from, which is how the
	 * ticked and unticked states are told apart.
	 */
	private static int background(LoginActivity login) {
		return shadowOf(login.findViewById(R.id.img_check).getBackground()).getCreatedFromResId();
	}

	@Test
	public void logsInByEmailAndRemembersTheCredentialsOnTheNextStart() {
		LoginActivity login = start();
		assertEquals("Version 1.3", text(login, R.id.tv_version));
		// Ticking the box before logging in makes the login keep the address and password for the
		// next start.
		tap(login, R.id.img_check);
		assertEquals(R.drawable.check_box_selected_entry_apge, background(login));
		type(login, R.id.et_mailtelefono, "pedro@example.com");
		type(login, R.id.et_contrasena, "pedro123");
		tap(login, R.id.btn_acepter);
		follow(DashboardActivity.class);
		// The expected name holds two spaces, so any change in how the stored name is joined or
		// trimmed fails here.
		assertEquals("Pedro  Gómez", myPref().getString("name", ""));
		assertEquals("1004", myPref().getString("id", ""));
		assertEquals("600777888", myPref().getString("phone", ""));
		assertEquals("pedro@example.com", myPref().getString("email", ""));
		// Only checks that some session id was stored, since its value comes from the server.
		assertFalse(myPref().getString("sessionid", "").isEmpty());

		LoginActivity next = start();
		assertEquals("pedro@example.com", text(next, R.id.et_mailtelefono));
		assertEquals("pedro123", text(next, R.id.et_contrasena));
		assertEquals(R.drawable.check_box_selected_entry_apge, background(next));
		// Unticking on the second instance drops the remembered credentials, so a third start
		// shows an empty field.
		tap(next, R.id.img_check);
		assertEquals("", text(start(), R.id.et_mailtelefono));
	}

	@Test
	public void logsInByMobileNumber() {
		// Logging in with the mobile number still stores the e-mail of the same account.
		logIn("600777888", "pedro123");
		assertEquals("pedro@example.com", myPref().getString("email", ""));
		// not asked to remember it, so the password is kept nowhere
		assertFalse(myPref().getAll().containsValue("pedro123"));
	}

	/** The server cannot be reached (its proxy refuses): the spinner goes and the member is told. */
	@Test
	public void aLoginThatGetsNoReplyShowsAMessage() throws Exception {
		// Binding port 0 picks a free port, and closing it leaves a port nothing listens on. The
		// proxy connection is then refused at once instead of timing out.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// The proxy properties route the app's https request through the dead port. The non-proxy
		// list is emptied so localhost is not exempted from the proxy by default.
		System.setProperty("https.proxyHost", "localhost");
		System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
		System.setProperty("http.nonProxyHosts", "");
		try {
			LoginActivity login = start();
			type(login, R.id.et_mailtelefono, "pedro@example.com");
			type(login, R.id.et_contrasena, "pedro123");
			tap(login, R.id.btn_acepter);
			// Taken right after the tap, the latest dialog is the spinner the login opened. It
			// must be gone once the failure toast has shown.
			Dialog spinner = ShadowDialog.getLatestDialog();
			toasted("No se encontraron datos");
			assertFalse(spinner.isShowing());
			assertNull(nextStarted());
		} finally {
			// These system properties are JVM-wide, so they are cleared in finally to keep later
			// tests off the dead port.
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
			System.clearProperty("http.nonProxyHosts");
		}
	}

	@Test
	public void wrongPasswordIsRefusedAndClearsTheFields() {
		LoginActivity login = start();
		type(login, R.id.et_mailtelefono, "pedro@example.com");
		// One character off the correct password.
		type(login, R.id.et_contrasena, "pedro124");
		tap(login, R.id.btn_acepter);
		toasted("USUARIO O CONTRASEÑA INCORRECTOS");
		assertEquals("", text(login, R.id.et_mailtelefono));
		assertEquals("", text(login, R.id.et_contrasena));
		assertNull(nextStarted());
		// A refused login leaves no session id behind.
		assertEquals("", myPref().getString("sessionid", ""));
	}

	@Test
	public void emptyFieldsAndBadlyFormedNamesAreRefused() {
		LoginActivity login = start();
		// With both fields empty the message ends in a space and a newline, unlike the one for a
		// password alone. The exact strings therefore pin down each branch.
		tap(login, R.id.btn_acepter);
		toasted("INTRODUCE EL EMAIL O MÓVIL \n");
		type(login, R.id.et_contrasena, "pedro123");
		tap(login, R.id.btn_acepter);
		toasted("INTRODUCE EL EMAIL O MÓVIL");
		type(login, R.id.et_mailtelefono, "pedro@example.com");
		type(login, R.id.et_contrasena, "");
		tap(login, R.id.btn_acepter);
		toasted("INTRODUCE LA CONTRASEÑA");

		// Five digits fail the mobile-format check and the field is emptied. The spinner fetched
		// next must not be left showing.
		type(login, R.id.et_mailtelefono, "60077");
		type(login, R.id.et_contrasena, "pedro123");
		tap(login, R.id.btn_acepter);
		toasted("EL FORMATO DEL MÓVIL ES INVÁLIDO");
		assertEquals("", text(login, R.id.et_mailtelefono));
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertFalse(spinner.isShowing());

		// The trailing space makes an otherwise valid address fail the e-mail check, so the input
		// is checked without trimming.
		type(login, R.id.et_mailtelefono, "pedro@example.com ");
		tap(login, R.id.btn_acepter);
		toasted("EL FORMATO DEL EMAIL ES INVÁLIDO");
		assertEquals("", text(login, R.id.et_mailtelefono));
		assertFalse(spinner.isShowing());
		assertNull(nextStarted());
	}

	@Test
	public void clearIconsForgottenPasswordLinkAndBack() {
		LoginActivity login = start();
		type(login, R.id.et_mailtelefono, "pedro@example.com");
		type(login, R.id.et_contrasena, "pedro123");
		// The clear icon becomes visible once the field holds text.
		assertEquals(View.VISIBLE, login.findViewById(R.id.img_cross).getVisibility());
		tap(login, R.id.img_cross);
		// img_cross1 empties the password field and then hides itself.
		tap(login, R.id.img_cross1);
		assertEquals("", text(login, R.id.et_mailtelefono));
		assertEquals("", text(login, R.id.et_contrasena));
		assertEquals(View.GONE, login.findViewById(R.id.img_cross1).getVisibility());

		tap(login, R.id.tv_has_olvidado);
		Intent browser = nextStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The reset link is built on the configured server host.
		assertEquals("https://localhost/customer/resetpasswordrequest", browser.getDataString());
		tap(login, R.id.img_login_back);
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void forgottenPasswordChecksTheAddressAndConfirms() {
		// This screen is built on its own, with no login first.
		Forget_PasswordActivity forgot = Robolectric.buildActivity(Forget_PasswordActivity.class).setup().get();
		tap(forgot, R.id.btn_enviar);
		toasted("Please enter Mail/telefono");
		// An address with no domain suffix is refused as invalid.
		type(forgot, R.id.et_mailtelefono, "pedro@example");
		tap(forgot, R.id.btn_enviar);
		toasted("Invalid Mail/telefono");
		type(forgot, R.id.et_mailtelefono, "pedro@example.com");
		tap(forgot, R.id.btn_enviar);
		// The confirmation dialog is asserted with no wait after the tap.
		Dialog sent = ShadowDialog.getLatestDialog();
		assertTrue(sent.isShowing());
		assertEquals(" LA CLAVE \n SE HA ENVIADO \n CORRECTAMENTE", text(sent.getWindow().getDecorView(), R.id.textView1));
		sent.findViewById(R.id.img_correct).performClick();
		assertFalse(sent.isShowing());
		tap(forgot, R.id.img_back);
		// The back arrow finishes this activity instead of starting another.
		assertTrue(forgot.isFinishing());
	}
}
