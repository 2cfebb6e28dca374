/*
 * Handles an incoming push broadcast by scanning the intent extras for a message and a title. When
 * the message is non-empty, it opens pushDialog unless another app's task is on top; in that case
 * it posts an expandable notification instead. Both paths first save the message under "message"
 * in the default preferences. The message and title stay in fields between onReceive and
 * sendBigTextStyleNotification. The notification is posted under the app_name resource id, which
 * IncomingMessageView cancels.
 */
package com.garrelix.padelaplp;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.garrelix.PADELINDOORCENTER.R;

import java.util.List;

public class ExternalReceiver extends BroadcastReceiver {
	private String message = "";
	private String title = "";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (intent != null) {
			Bundle extras = intent.getExtras();
			// Keys "message" and "msg" (the latter in any case) both fill message, so if both are
			// present, the one visited last in keySet order wins.
			for (String key : extras.keySet()) {
				if (key.equals("message")) {
					message = extras.getString(key);;
				}
				String st1 = extras.getString(key);
				Log.i("System out","Push testing :" + st1);
				if(key.equalsIgnoreCase("msg"))
				{
					message = extras.getString(key);
				}
				if(key.equalsIgnoreCase("title"))
				{
					title = extras.getString(key);
				}
			}
			String st =extras.keySet().toString();
			Log.i("System out","Push testing :" + st);
			SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			Boolean first = mySharedPreferences.getBoolean(context.getString(R.string.first_launch), true);
			// The first_launch flag defaults to true, so with no stored value the push is shown;
			// when it is stored as false, nothing is shown and the flag is set back to true for
			// the next push.
			if(mySharedPreferences.getBoolean(context.getString(R.string.first_launch), true))
			{
				if(!message.equalsIgnoreCase(""))
				{
				Log.i("System out","Push context :" + context);
			// A false result means this app's task is on top, so the dialog activity is started
			// over it; NEW_TASK is required because a receiver context has no activity task of its
			// own.
			if(!isApplicationBroughtToBackground(context)){

				Intent myIntent = new Intent(context, pushDialog.class);
				SharedPreferences.Editor mySharedPreferencesEditor= mySharedPreferences.edit();
				mySharedPreferencesEditor.putString("message", message);
				mySharedPreferencesEditor.commit();
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
				context.startActivity(myIntent);
			}
			else
			{
				sendBigTextStyleNotification(intent, context);
			}
				}
			}
			else
			{
				SharedPreferences.Editor mySharedPreferencesEditor= mySharedPreferences.edit();
				mySharedPreferencesEditor.putBoolean(context.getString(R.string.first_launch), true);
				mySharedPreferencesEditor.commit(); 
			}
		}
		else
		{
			Log.i("System out","Mes :null intent");
		}
	}

	// true when the top task belongs to another application
	private boolean isApplicationBroughtToBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the most recent task is requested; an empty list falls through to false, counting
		// as not in background.
		List< ActivityManager.RunningTaskInfo > tasks = am.getRunningTasks(1);
		Log.i("System out","Activity tasks :" + tasks.toString());
		if (!tasks.isEmpty()) {
			Log.i("System out","in condition :");
			ComponentName topActivity = tasks.get(0).topActivity; 
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				Log.i("System out","in second condition :");

				return true;
			}
		}

		return false;
	}
	public void sendBigTextStyleNotification(Intent intentAction, Context context){
		Intent myIntent;
		// With no title extra, the notification falls back to the app name.
		if(title.equalsIgnoreCase(""))
		{
			title=context.getString(R.string.app_name);
		}
		NotificationManager mNotificationManager=(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder;
		builder=new NotificationCompat.Builder(context);

		SharedPreferences prefLogin=context.getSharedPreferences("MyPref",Context.MODE_PRIVATE);
		boolean userLogedIn=prefLogin.getBoolean("stay", false);
		// Either value of the "stay" login flag leads to MainActivity when the notification is
		// tapped.
		if(userLogedIn)
		{
			myIntent = new Intent(context, MainActivity.class);
			
		}
		else
		{
			myIntent = new Intent(context, MainActivity.class);
		}
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor mySharedPreferencesEditor= mySharedPreferences.edit();
		mySharedPreferencesEditor.putString("message", message);
		mySharedPreferencesEditor.commit();

		NotificationCompat.BigTextStyle bigTextStyle=new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(message);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, updating its extras
		// each time.
		PendingIntent pendIntent=PendingIntent.getActivity(context, 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification=builder.setContentIntent(pendIntent).setSmallIcon(R.drawable.club_icon72).setWhen(0)
				.setAutoCancel(true).setContentTitle(title).setStyle(bigTextStyle).build();
		notification.defaults=Notification.DEFAULT_ALL;
		// A fixed id makes each new push replace the previous notification rather than stacking
		// beside it.
		mNotificationManager.notify(R.string.app_name,notification);


	}
}
