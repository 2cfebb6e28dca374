/*
 * Launch screen that loads a club's settings before letting the user log in or register. onCreate
 * shows any stored push message, starts MessageReceivingService and opens a spinner while a worker
 * thread runs registration and then ListClubData. Both requests hand their results to the handler
 * on the main thread through what codes. Shared fields (key, value, status, stateAndroid,
 * versionAndroid, linkToGoogleStore and the club ids) are written on the worker and read on the
 * main thread after the message arrives. performAction then shows an update prompt or a
 * maintenance notice, or saves the club.
 */
package com.garrelix.padelaplp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garrelix.PADELINDOORCENTER.R;
import com.garrelix.http.HttpConnection;
import com.garrelix.http.JSONParser;
import com.garrelix.padelparser.MyConstant;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener {

	ArrayList<HashMap<String, String>> clubList;
	private Button Btn_Entrar,Btn_Registrarse;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private String sessionid = "";
	String clubId, clubName,status="",stateAndroid,versionAndroid;
	String linkToGoogleStore="",clubCode="";
	/**
	 * Parallel arrays of Key and Value strings from the config reply, index for index.
	 */
	private String[] key, value;
	Typeface tf;
	/**
	 * Local app version, compared part by part with the server's versionAndroid in performAction.
	 */
	private String versionName = "1.3";
	/**
	 * True only when the club reply parsed as a non-empty array. When it is true, every club field
	 * from the last array entry has been set.
	 */
	private boolean flag_response = false;
	private boolean flag_isActive = false;
	private String message = "";

	/**
	 * Created with the activity, so it runs on the main thread. Worker-thread results arrive here
	 * as what codes: 0 is config loaded, 1 is config failed or empty, 2 is club data done.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Every message closes the spinner. registration always sends 0 or 1 before the club
			// lookup sends 2, so the spinner is already gone while club data loads.
			if (progressDialog != null) {
				if (progressDialog.isShowing())
					progressDialog.dismiss();

			}

			switch (msg.what) {
			case 0:

				String sessionvalue = key[0];

				// Only the first config entry's value is checked. "true" in any case shows the
				// register button; anything else hides it.
				if (value[0].equalsIgnoreCase("true")) {
					Btn_Registrarse.setVisibility(View.VISIBLE);
				} else {
					Btn_Registrarse.setVisibility(View.GONE);
				}
				break;
			case 1:
				Toast.makeText(MainActivity.this,
						"User can't register through app", Toast.LENGTH_LONG).show();
				Btn_Registrarse.setVisibility(View.GONE);
				break;
			case 2:
				performAction();
				break;
			case 3:
				Toast.makeText(getApplicationContext(), "Club is not active", Toast.LENGTH_LONG)
				.show();
				break;
			default:
				break;
			}

		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		preferences = getSharedPreferences("MyPref", MODE_PRIVATE);
		preferences = getSharedPreferences("MyPref", MODE_PRIVATE);
		editor = preferences.edit();
		// Session id from the private "MyPref" store, or empty when none is saved.
		sessionid = preferences.getString("sessionid", "");

		tf = Typeface.createFromAsset(getAssets(), "BebasNeue.otf");

		Btn_Entrar = (Button) findViewById(R.id.btn_entrar);
		Btn_Entrar.setTypeface(tf);
		Btn_Entrar.setOnClickListener(this);

		Btn_Registrarse = (Button) findViewById(R.id.btn_registrarse);
		Btn_Registrarse.setTypeface(tf);
		Btn_Registrarse.setOnClickListener(this);

		// A pending push text is kept in the default preferences, not in "MyPref". A non-empty
		// value is shown once at startup.
		message = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("message", "");

		if (!message.equalsIgnoreCase("")) {
			open_dialog();
		}

		// The message service is started on every launch of this screen.
		Intent intent_ = new Intent(MainActivity.this,
				MessageReceivingService.class);
		this.startService(intent_);

		// Network work is done off the main thread from here on. Buttons stay inactive until
		// status becomes "active".
		callDialog();

	}

	/**
	 * Requests a new session with the API key and platform code 200, then reloads the config
	 * through registration. Any exception, including one from the network, is swallowed with no
	 * message sent.
	 */
	public void call_api() {

		try {
			String url = "https://" + MyConstant.URl_tpc + "//api/newsession?"
					+ "apiKey=" + MyConstant.APIKEY + "&" + "platformcode="
					+ "200";

			HttpConnection htp = new HttpConnection(url);

			String responce = htp.connectionPoc();

			String jsonlist = "[" + responce + "]";

			registration();

		} catch (Exception ex) {

		}
	}
	public ProgressDialog progressDialog;

	public void performAction() {
		// When the flag is false the club fields may be unset, so no version or state checks are
		// made.
		if (flag_response) {
			if (versionAndroid == null || versionAndroid.equals("null")
					|| versionAndroid.equals("")) {
				// A missing or "null" server version becomes "0", which never beats the local
				// "1.3", so no update prompt appears.
				versionAndroid = "0";
			}
			// Both sides are compared part by part, e.g. server "1.4" beats local "1.3", and "1.10"
			// beats "1.9", and shows the prompt.
			String[] server = versionAndroid.split("\\."), local = versionName.split("\\.");
			int newer = 0;
			for (int i = 0; newer == 0 && i < Math.max(server.length, local.length); i++)
				newer = Integer.compare(i < server.length ? Integer.parseInt(server[i]) : 0, i < local.length ? Integer.parseInt(local[i]) : 0);
			if (newer > 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.this);
				// Not cancelable, so the user must press Ok. That either opens the store link or
				// just closes the screen.
				builder.setCancelable(false);
				builder.setTitle("INFORMACIÓN DEL CLUB");
				builder.setMessage("Hay una nueva versión de la aplicación."
						+ "\n"
						+ "Actualízala desde la tienda de aplicaciones."
						);
				builder.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								if (!linkToGoogleStore.equals("")) {
									Intent browserIntent = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse(linkToGoogleStore));
									startActivity(browserIntent);
								}
								finish();
							}
						});

				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			} else if (!stateAndroid.equalsIgnoreCase("enable")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.this);
				builder.setCancelable(false);
				builder.setTitle("INFORMACIÓN DEL CLUB");
				builder.setMessage("Servicio del club en mantenimiento. En breves estaremos de nuevo disponibles."
						+ "\n"
						+ "Para realizar nuevas reservas, póngase en contacto con el club.");
				builder.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});

				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			} 
			else {
				// The club passed every check, so its id, name and code are saved in "MyPref" for
				// later screens.
				SharedPreferences.Editor editor=preferences.edit();
				editor.putString("clubId", clubId);
				editor.putString("clubName", clubName);
				editor.putString("clubCode", clubCode);
				editor.commit();
			}
		} else {
			Toast.makeText(getApplicationContext(), "Club is not active", Toast.LENGTH_LONG)
					.show();
		}
	};

	@Override
	public void onClick(View v) {
	
		if(v==Btn_Entrar){
			// status is empty until the club reply arrives, so taps before then do nothing. Login
			// replaces this screen; registration keeps it on the back stack.
			if (status.toLowerCase().equals("active")) {
			Intent login=new Intent(MainActivity.this,LoginActivity.class);
			startActivity(login);
			finish();
			}
		}else if(v==Btn_Registrarse){
			if (status.toLowerCase().equals("active")) {
			Intent registro=new Intent(MainActivity.this,RegistroActivity.class);
			startActivity(registro);
			}
		}
		
	}

	public void callDialog() {
		progressDialog = ProgressDialog.show(MainActivity.this, "",
				"Por favor, espere...");
		// Back can dismiss the spinner, but the worker keeps running and still posts its results.
		progressDialog.setCancelable(true);
		// Runs the config request and then the club lookup one after the other on one thread.
		final Thread timer = new Thread() {
			@Override
			public void run() {
				registration();
				isActive();
			}
		};
		timer.start();

	}

	public void registration() {

		try {
			// The preferences and editor fields are reassigned from this worker thread.
			preferences = getSharedPreferences("MyPref", MODE_PRIVATE);
			preferences = getSharedPreferences("MyPref", MODE_PRIVATE);
			editor = preferences.edit();
			
			String url = "https://" + MyConstant.URl_tpc + "//api/config";
			HttpConnection htp = new HttpConnection(url);
			
			// Sent as a form-style POST body, unlike the club lookup, which puts its parameters in
			// the URL.
			String postdata = "apikey=" + MyConstant.APIKEY + "&" + "platformcode="
					+ "200";
			
			String responce = htp.excutePost(postdata);

			// The reply must be a JSON array whose entries each hold "Key" and "Value". A missing
			// field or non-array reply throws and ends up as message 1.
			JSONArray jarray = new JSONArray(responce);
			
			key = new String[jarray.length()];
			value = new String[jarray.length()];
			for (int i = 0; i < jarray.length(); i++) {
				JSONObject obj = jarray.getJSONObject(i);
				key[i] = obj.getString("Key");
				value[i] = obj.getString("Value");
			}

			// An empty config has no AllowRegistration entry, so it counts as a failed one.
			handler.sendEmptyMessage(jarray.length() > 0 ? 0 : 1);

		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(1);
		}
	}

	public void isActive() {
		JSONParser jsonParser = new JSONParser();
		String url = "https://" + MyConstant.URl_iwana
				+ "/json.php?action=ActivateDeactivateClub" + "&clubId="+"5"+"&status=A";

		// The club lookup below does the actual request and reports through message 2.
		ListClubData();
	}

	// Getting Club information
	public void ListClubData() {
		clubList = new ArrayList<HashMap<String, String>>();

		// initialize Json parser object and create request url
		JSONParser jParser = new JSONParser();

		String clubrequest = "https://" + MyConstant.URl_iwana
				+ "/json.php?action=GetClubDetails&clubId="+"7"
				+"&platformcode="+"200";

		// Spaces and apostrophes are percent-encoded before the request. For example, "a b"
		// becomes "a%20b".
		String response = jParser.getJSONFromUrl(clubrequest.replaceAll(" ",
				"%20").replaceAll("'", "%27"), MainActivity.this);

		// Only a JSON array with a club in it is parsed. Anything else counts as no response.
		if (response.toString().trim().startsWith("[")) {

			try {
				JSONArray listed = new JSONArray(response);

				// Each entry overwrites the same fields, so with several clubs the last one wins.
				// If a field is missing partway, fields set before it keep their new values.
				for (int i = 0; i < listed.length(); i++) {
					JSONObject c = listed.getJSONObject(i);

					clubId = c.getString("clubId");
					clubName = c.getString("clubName");
					String owner = c.getString("owner");
					stateAndroid = c.getString("stateAndroid");
					String stateIphone = c.getString("stateIphone");
					String versionIos = c.getString("versionIos");
					String dateOfVersionIos = c
							.getString("dateOfVersionIos");
					versionAndroid = c
							.getString("versionAndroid");
					String dateOVerionAndroid = c
							.getString("dateOVerionAndroid");
					String downloadIos = c.getString("downloadIos");
					String downloadAndroid = c
							.getString("downloadAndroid");
					String lockIosApp = c.getString("lockIosApp");
					status = c.getString("status");
					String web = c.getString("web");
					String mail = c.getString("mail");
					String address = c.getString("address");
					String iosDateRelease = c
							.getString("iosDateRelease");
					String AndroidDateRelease = c
							.getString("AndroidDateRelease");
					String linkToAppStore = c
							.getString("linkToAppStore");
					linkToGoogleStore = c
							.getString("linkToGoogleStore");
					String clubImageURL = c.getString("clubImage");
					clubCode = c.getString("clubCode");
				}
				flag_response = listed.length() > 0;
			} catch (Exception e) {
				flag_response = false;
			}
		} else {
			flag_response = false;
		}
		// Message 2 is sent whatever the outcome, so performAction always runs and reads
		// flag_response.
		handler.sendEmptyMessage(2);

	}

	/**
	 * Shows the stored push text in a title-less, non-cancelable dialog.
	 */
	public void open_dialog() {
		final Dialog dialog = new Dialog(MainActivity.this,
				R.style.Theme_Transparent);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.pushdialog);

		TextView txt_message = (TextView) dialog
				.findViewById(R.id.txt_message);
		Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);

		txt_message.setText(message);

		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences savedValues = PreferenceManager
						.getDefaultSharedPreferences(MainActivity.this);
				SharedPreferences.Editor editor = savedValues.edit();

				// Clearing the stored text stops the dialog from showing again on the next launch.
				editor.putString("message", "");
				editor.commit();

				dialog.dismiss();
			}
		});

		dialog.show();

	}
}
