/*
 * Sends the platform push registration request for the sender in R.string.project_number each time
 * it is started and then stops at once. It keeps no state, and binding gives null. The
 * registration reply and the messages are handled by other components.
 */
package com.garrelix.padelaplp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.garrelix.PADELINDOORCENTER.R;

/**
 * Registers the app for push messages from the sender R.string.project_number, through the
 * platform's registration intent, each time MainActivity starts it; then stops. The messages
 * themselves reach ExternalReceiver. It leaves the first_launch preference alone, so the first
 * message after registering is shown.
 */
public class MessageReceivingService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registrationIntent.setPackage("com.google.android.gms");
		// "app" identifies this app to the registration service.
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", getString(R.string.project_number));
		startService(registrationIntent);
		// The request is only handed off to another service, so there is nothing left to wait for
		// here.
		stopSelf();
		// If the process is killed, the system does not restart the service on its own; the next
		// start comes from MainActivity.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
