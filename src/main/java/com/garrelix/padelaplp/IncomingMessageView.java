/*
 * Invisible activity that removes the push notification by cancelling the id ExternalReceiver
 * posts it under, then finishes without setting a layout.
 */
package com.garrelix.padelaplp;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.garrelix.PADELINDOORCENTER.R;

public class IncomingMessageView extends Activity {
	
	SharedPreferences preferences;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		preferences=getSharedPreferences("My_Pref", MODE_PRIVATE);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Dismiss Notification
		mNotificationManager.cancel(R.string.app_name);

		Log.d("System out", "InComingMsgview....");

		// Finishing inside onCreate means no screen is ever displayed.
		finish();
		 }
		
	
}
