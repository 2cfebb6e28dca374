/*
 * Gives the account-screen tests static shortcuts that act on views by id: set a field's text,
 * click a view, or wait for a toast.
 */
package com.garrelix.padelaplp;

import android.app.Activity;
import android.widget.TextView;

import org.robolectric.shadows.ShadowToast;

/** Typing, tapping and toasts on the login and registration screens (LoginActivityTest, RegistrationTest). */
final class AccountScreens {

	static void type(Activity screen, int field, String text) {
		((TextView) screen.findViewById(field)).setText(text);
	}

	static void tap(Activity screen, int view) {
		screen.findViewById(view).performClick();
	}

	/** Waits for that toast: the screens toast from their worker threads' replies. */
	static void toasted(String message) {
		// Only the latest toast counts, so an older toast with the same text won't end the wait
		// once a newer one has shown.
		ClubTest.waitUntil("the toast " + message, () -> message.equals(ShadowToast.getTextOfLatestToast()));
	}
}
