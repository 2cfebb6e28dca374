/*
 * Walks the sign-up flow screen by screen: RegistroActivity's form, then ConfirmActivity, where
 * the PIN read back from ClubServer.lastPin is typed. Next comes Confirm_OtherActivity for the
 * password, and finally DashboardActivity. form and register build the flow up to the PIN screen,
 * so each test starts from the step it checks. Refusals are checked by their toast text and by no
 * new activity being started. One test depends on the server already holding an email that other
 * tests log in with.
 */
package com.garrelix.padelaplp;

import static com.garrelix.padelaplp.AccountScreens.tap;
import static com.garrelix.padelaplp.AccountScreens.toasted;
import static com.garrelix.padelaplp.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garrelix.PADELINDOORCENTER.R;
import com.garrelix.stub.ClubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Registration: the form, the mailed PIN, the password, then the new member's login. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends ClubTest {

	/** The form with the conditions accepted: one tap ticks the box. */
	private static RegistroActivity form(String name, String lastname, String mobile, String email) {
		RegistroActivity form = Robolectric.buildActivity(RegistroActivity.class).setup().get();
		tap(form, R.id.img_check);
		type(form, R.id.et_nombre, name);
		type(form, R.id.et_apellidos, lastname);
		type(form, R.id.et_telefono_movil, mobile);
		type(form, R.id.et_correo_electronico, email);
		return form;
	}

	private static ConfirmActivity register(String name, String lastname, String mobile, String email) {
		// Tapping accept submits the filled form, and the next screen must be the PIN
		// confirmation.
		tap(form(name, lastname, mobile, email), R.id.btn_acepter);
		return follow(ConfirmActivity.class);
	}

	@Test
	public void newMemberRegistersConfirmsThePinSetsAPasswordAndLogsIn() {
		// The plus sign in the address and the accented last names check that such input survives
		// registration unchanged.
		ConfirmActivity confirm = register("Nuria", "Ibáñez Sanz", "611000111", "nuria.ibanez+padel@club-norte.es");
		assertEquals("nuria.ibanez+padel@club-norte.es", text(confirm, R.id.tv_email));
		// The PIN is read from the server's record for that email, as the member would read it
		// from the mail.
		type(confirm, R.id.et_confirm_pin, ClubServer.lastPin("nuria.ibanez+padel@club-norte.es"));
		tap(confirm, R.id.btn_confirm_confirmar);
		Confirm_OtherActivity password = follow(Confirm_OtherActivity.class);
		assertEquals("nuria.ibanez+padel@club-norte.es", text(password, R.id.tv_mail1));
		type(password, R.id.et_password1, "globo+2025&r");
		tap(password, R.id.btn_aceptar1);
		follow(DashboardActivity.class);

		logIn("nuria.ibanez+padel@club-norte.es", "globo+2025&r");
		// The stored name is the first name, two spaces, then the last names; the test pins that
		// exact joining.
		assertEquals("Nuria  Ibáñez Sanz", myPref().getString("name", ""));
		assertEquals("611000111", myPref().getString("phone", ""));
	}

	@Test
	public void wrongPinAndFiveCharacterPasswordAreRefused() {
		ConfirmActivity confirm = register("Iker", "Prieto", "611000222", "iker.prieto@example.com");
		String pin = ClubServer.lastPin("iker.prieto@example.com");
		assertNotNull(pin);
		// Confirming with the PIN field still empty gives the prompt toast, not the wrong-PIN one.
		tap(confirm, R.id.btn_confirm_confirmar);
		toasted("INTRODUZCA EL CÓDIGO PIN ENVIADO POR CORREO ELECTRÓNICO PARA COMPLETAR EL PROCESO DE REGISTRO.");
		// Picks a six-digit PIN sure to differ from the real one: 222222 if the real PIN is
		// 111111, otherwise 111111.
		type(confirm, R.id.et_confirm_pin, pin.equals("111111") ? "222222" : "111111");
		tap(confirm, R.id.btn_confirm_confirmar);
		toasted("EL PIN NO ES CORRECTO");
		// A wrong PIN keeps the member on the confirm screen, so nothing new is started.
		assertNull(nextStarted());

		type(confirm, R.id.et_confirm_pin, pin);
		tap(confirm, R.id.btn_confirm_confirmar);
		Confirm_OtherActivity password = follow(Confirm_OtherActivity.class);
		// A five-letter password is one short of the six characters the toast asks for.
		type(password, R.id.et_password1, "reves");
		tap(password, R.id.btn_aceptar1);
		toasted("contraseña debe tener 6 caracteres");
		// The back arrow restarts ConfirmActivity with the email and an id extra, so the PIN step
		// can resume for the same account.
		tap(password, R.id.img_login_back);
		Intent back = nextStarted();
		assertEquals(ConfirmActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("iker.prieto@example.com", back.getStringExtra("email"));
		assertNotNull(back.getStringExtra("id"));
	}

	@Test
	public void formNeedsTheConditionsAndEachFieldInScreenOrder() {
		RegistroActivity form = Robolectric.buildActivity(RegistroActivity.class).setup().get();
		// With the box unticked, the conditions toast comes before any field is checked.
		tap(form, R.id.btn_acepter);
		toasted("DEBE ACEPTAR LAS CONDICIONES LEGALES PARA PODER REGISTRARSE");
		// The arrow to the legal text stays enabled while the conditions are not accepted.
		assertTrue(form.findViewById(R.id.img_arrow_registrer).isEnabled());
		tap(form, R.id.img_check);
		// The box's state shows only in its background drawable, so the test checks which resource
		// that drawable was created from.
		assertEquals(R.drawable.check_box_selected_entry_apge, shadowOf(form.findViewById(R.id.img_check).getBackground()).getCreatedFromResId());
		tap(form, R.id.img_arrow_registrer);
		// The arrow opens the legal text through ACTION_VIEW in an outside viewer, not in a screen
		// of the app.
		Intent legal = nextStarted();
		assertEquals(Intent.ACTION_VIEW, legal.getAction());
		assertEquals("http://localhost/customer/legal", legal.getDataString());

		tap(form, R.id.btn_acepter);
		// Each tap reports only the first empty field, in screen order: name, last names, mobile,
		// then email.
		toasted("EL CAMPO NOMBRE ES OBLIGATORIO");
		type(form, R.id.et_nombre, "Olga");
		tap(form, R.id.btn_acepter);
		toasted("EL CAMPO APELLIDOS ES OBLIGATORIO");
		type(form, R.id.et_apellidos, "Serrano");
		tap(form, R.id.btn_acepter);
		toasted("EL CAMPO MÓVIL ES OBLIGATORIO");
		type(form, R.id.et_telefono_movil, "611000333");
		tap(form, R.id.btn_acepter);
		toasted("EL CAMPO CORREO ELECTRÓNICO ES OBLIGATORIO");
		// This address is refused as badly formed, not as missing.
		type(form, R.id.et_correo_electronico, "olga.serrano@example");
		tap(form, R.id.btn_acepter);
		toasted("EL FORMATO DEL EMAIL ES INVÁLIDO");
		// A badly formed email is cleared from its field, and the PIN screen is not opened.
		assertEquals("", text(form, R.id.et_correo_electronico));
		assertNull(nextStarted());
	}

	@Test
	public void alreadyRegisteredEmailShowsTheServersError() {
		// The server already has this email, so its own message is toasted and the PIN screen
		// never opens.
		tap(form("Laura", "Martín", "611000444", "laura@example.com"), R.id.btn_acepter);
		toasted("EL EMAIL YA ESTÁ REGISTRADO");
		assertNull(nextStarted());
	}
}
