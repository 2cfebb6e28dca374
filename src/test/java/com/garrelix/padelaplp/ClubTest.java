/*
 * Gives every screen test the same harness. The server starts once per test class, and waitUntil
 * alternates draining the main looper with short sleeps so the app's worker threads can reach the
 * server and post their results. follow drains started intents until the wanted screen appears,
 * then builds that screen from the intent. seedData and serve let a test serve changed club data,
 * which the test must later reload from the seed file.
 */
package com.garrelix.padelaplp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garrelix.stub.ClubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What every screen test shares: the stand-in server, waiting for worker threads, following started screens. */
public abstract class ClubTest {

	@BeforeClass
	public static void startServer() {
		// Runs once before each test class, ahead of any screen that calls the server.
		ClubServer.start();
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static SharedPreferences myPref() {
		return app().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
	}

	/** Runs the main looper until the condition holds; the app's worker threads talk to the server meanwhile. */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		// Each wait gets 20 seconds of wall-clock time, whatever the looper's clock shows.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Runs the work already posted to the main thread, which is how worker-thread replies
			// reach the screens.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				// Gives the worker threads real time to finish their calls before the next check.
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next screen the app started, or null. */
	protected static Intent nextStarted() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Waits for the app to start a screen of that class and brings it up. */
	protected static <T extends Activity> T follow(Class<T> screen) {
		final Intent[] found = new Intent[1];
		waitUntil(screen.getSimpleName() + " to start", () -> {
			Intent i;
			// Pulls started intents off the queue one by one; those for other screens are dropped
			// and can't be read again.
			while ((i = nextStarted()) != null) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		assertNotNull(found[0]);
		// Built from the found intent so its extras reach the new screen.
		return Robolectric.buildActivity(screen, found[0]).setup().get();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	protected static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The server's seed data, to change for one test and serve with serve(). */
	protected static JSONObject seedData() throws Exception {
		// Read fresh from disk each call, so changing the result never touches the seed file.
		return new JSONObject(new String(Files.readAllBytes(new File("stubs/server/club-data.json").toPath()), StandardCharsets.UTF_8));
	}

	/** Serves that data until the seed data is loaded back. */
	protected static void serve(JSONObject data) throws Exception {
		// Written as a new temporary file in stubs/server and deleted when the JVM exits;
		// ClubServer.load is given its absolute path.
		File variant = File.createTempFile("club-data", ".json", new File("stubs/server"));
		variant.deleteOnExit();
		Files.write(variant.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
		ClubServer.load(variant.getAbsolutePath());
	}

	/** Logs a seeded member in through LoginActivity, as a member does, and returns the Dashboard it opens. */
	protected static DashboardActivity logIn(String user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(com.garrelix.PADELINDOORCENTER.R.id.et_mailtelefono)).setText(user);
		((TextView) login.findViewById(com.garrelix.PADELINDOORCENTER.R.id.et_contrasena)).setText(password);
		login.findViewById(com.garrelix.PADELINDOORCENTER.R.id.btn_acepter).performClick();
		// Login answers from a worker thread, so the Dashboard is awaited rather than read at
		// once.
		return follow(DashboardActivity.class);
	}
}
