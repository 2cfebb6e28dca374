/*
 * Shows a card-payment page in a WebView, built from HTML passed in the launching intent, and
 * watches its page loads to tell when the gateway hands control back. Network calls run on plain
 * threads and report by posting numbered messages to a Handler, which opens the next screen or
 * shows a dialog on the main thread. A status check on the reservation decides the outcome: a
 * reserved status stores a success flag, fires the url_108 request and opens
 * Reservas_PagoActivity, and anything else offers a refresh or a repeated search. The repeated
 * search reads url_buscar from the "MyPref" preferences, fills shared fields and parallel lists,
 * and only then posts its message, because the handler reads those fields as soon as the message
 * arrives.
 */
package com.garrelix.padelaplp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrelix.PADELINDOORCENTER.R;
import com.garrelix.http.HttpConnection;
import com.garrelix.http.JSONParser;
import com.garrelix.padelparser.MyConstant;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TPV_PaymentActivity extends Activity {
	WebView tpvWebView;
	Button btn_cerrar, Btn_Back;
	/**
	 * Together with redirect this tracks whether the WebView's current navigation has really
	 * completed, so result-page checks run only once per finished navigation.
	 */
	private boolean loadingFinished = true;
	/**
	 * Set when a new URL is taken over while the previous load is still running, so the
	 * onPageFinished call for the interrupted page is skipped.
	 */
	private boolean redirect = false;
	Typeface tf;
	private ProgressDialog mSpinner;
	/**
	 * htmlData is the WebView's first page; durationString is passed through unchanged to
	 * Reservas_PagoActivity.
	 */
	private String htmlData, durationString;
	/**
	 * The reservation fields here are filled by the search methods on a worker thread and read by
	 * handler cases 4 and 5; the date and name fields come from preferences in onCreate.
	 */
	String idReservation, idResource, resourceName, timeout, dtpago, monthpago,
			daypago, horapago, total, duration, allowPaymentPending,
			MonthInDigit, Nameofresource;
	String yearpago, cust_id;
	String tpvUrl, tpvParams;
	private String sessionid;
	private String id_Reservation;
	ProgressDialog progressDialog;
	/**
	 * flag_response is set by the worker just before message 1 and tells case 1 whether a status
	 * was obtained; flag_reapeter, when true, makes callDialog run a search instead of a status
	 * check and is cleared first.
	 */
	private boolean flag_response = false, flag_reapeter = false;
	JSONParser jParser = new JSONParser();
	/**
	 * Holds the status string from the last reservationinfo reply; case 1 compares it.
	 */
	private String status = "";
	String error = "";
	SharedPreferences preferences;
	/**
	 * Error text from the server, set before message 3 so DialogError can show it.
	 */
	private String st;
	/**
	 * child_name, child_id and child_type are parallel lists with one entry per payment method at
	 * the same index; nothing in this class clears them, so each search in the same instance
	 * appends after earlier entries.
	 */
	ArrayList<String> child_name = new ArrayList<String>();
	ArrayList<String> child_id = new ArrayList<String>();
	ArrayList<String> child_type = new ArrayList<String>();
	/**
	 * Gateway parameter names and values, kept aligned index by index, collected from every
	 * payment method that has a tpvUrl.
	 */
	ArrayList<String> tpv_name = new ArrayList<String>();
	ArrayList<String> tpv_value = new ArrayList<String>();

	/**
	 * Six parallel lists describing alternative slots, one index per slot, handed to
	 * Reservas_AlternativeActivity by message 2.
	 */
	ArrayList<String> arryListDate = new ArrayList<String>();
	ArrayList<String> arryListResource = new ArrayList<String>();
	ArrayList<String> arryListEndDate = new ArrayList<String>();
	ArrayList<String> arryListResourceSubtype = new ArrayList<String>();
	ArrayList<String> arryListResourceTypeID = new ArrayList<String>();
	ArrayList<String> arryListResourceSubtypeID = new ArrayList<String>();
	/**
	 * Taken from the intent and requested once in the background after a reserved status is
	 * confirmed.
	 */
	private String url_108 = "";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tpvpayment);

		// "MyPref" is the store shared with the other screens; any key not found reads as an empty
		// string.
		preferences = getSharedPreferences("MyPref", MODE_PRIVATE);
		htmlData = getIntent().getStringExtra("htmlData");
		id_Reservation = getIntent().getStringExtra("id_Reservation");
		durationString = getIntent().getStringExtra("durationString");
		url_108 = getIntent().getStringExtra("url_108");
		duration = preferences.getString("duration", "");
		dtpago = preferences.getString("dtpago", "");
		monthpago = preferences.getString("monthpago", "");
		yearpago = preferences.getString("yearpago", "");
		daypago = preferences.getString("daypago", "");
		horapago = preferences.getString("horapago", "");
		MonthInDigit = preferences.getString("MonthInDigit", "");
		sessionid = preferences.getString("sessionid", "");
		Nameofresource = preferences.getString("Nameofresource", "");

		mSpinner = new ProgressDialog(this);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("Por favor, espere...");

		tpvWebView = (WebView) findViewById(R.id.tpvwebview);
		tpvWebView.setVerticalScrollBarEnabled(false);
		tpvWebView.setHorizontalScrollBarEnabled(false);
		// JavaScript is enabled so the gateway page's scripts run; every later navigation goes
		// through MyWebViewClient.
		tpvWebView.getSettings().setJavaScriptEnabled(true);
		tpvWebView.addJavascriptInterface(new MyJavaScriptInterface(),
				"showHTML");
		tpvWebView.setWebViewClient(new MyWebViewClient());
		tpvWebView.loadData(htmlData, "text/html", "UTF-8");
		tf = Typeface.createFromAsset(getAssets(), "BebasNeue.otf");
		TextView textView1 = (TextView) findViewById(R.id.textView1);
		textView1.setTypeface(tf);
		textView1.setText(MyConstant.header);
		// Back goes to DashboardActivity and finishes this screen, leaving the payment page
		// behind.
		Btn_Back = (Button) findViewById(R.id.btn_menu);
		Btn_Back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(TPV_PaymentActivity.this,
						DashboardActivity.class);

				startActivity(intent);
				finish();
			}
		});
		btn_cerrar = (Button) findViewById(R.id.btn_top_back);
		btn_cerrar.setTypeface(tf);

		// Closing does not leave the screen; it offers a status refresh or a repeated search
		// instead.
		btn_cerrar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				showRefreshDialog();

			}
		});

	}

	/**
	 * Shown when the WebView reaches a result page; its button runs getData on a new thread
	 * without a progress dialog, and the answer arrives as message 1.
	 */
	public void showResultOkDialog() {
		final Dialog dlapuntoreg = new Dialog(this);
		dlapuntoreg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlapuntoreg.setContentView(R.layout.dialog_tpv_cont);
		dlapuntoreg.setCanceledOnTouchOutside(false);
		// Back can close it, but a touch outside it cannot.
		dlapuntoreg.setCancelable(true);
		dlapuntoreg.dismiss();
		Button continuar = (Button) dlapuntoreg
				.findViewById(R.id.btn_tpv_refresh);

		continuar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlapuntoreg.dismiss();
				new Thread(new Runnable() {
					public void run() {
						getData();
					}
				}).start();
			}
		});
		dlapuntoreg.show();

	}

	/**
	 * Offers two paths: refresh shows a progress dialog and re-checks the status through getData
	 * and message 1; repeat clears the WebView and starts a new pre-reservation, which ends in
	 * message 5, 3 or 1.
	 */
	public void showRefreshDialog() {
		
			final Dialog dlapuntoreg = new Dialog(this);
			dlapuntoreg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlapuntoreg.setContentView(R.layout.dialog_tpv_popup);
			dlapuntoreg.setCanceledOnTouchOutside(false);
			dlapuntoreg.setCancelable(true);
			dlapuntoreg.dismiss();
			Button refresh = (Button) dlapuntoreg
					.findViewById(R.id.btn_tpv_refresh);

			refresh.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dlapuntoreg.dismiss();
					// getData overwrites this before posting message 1, so this value holds only
					// until then.
					flag_response = true;
					progressDialog = ProgressDialog.show(
							TPV_PaymentActivity.this, null,
							"Por favor, espere...");
					progressDialog.setCanceledOnTouchOutside(false);
					new Thread(new Runnable() {
						public void run() {
							getData();
						}
					}).start();
				}
			});

			Button repeater = (Button) dlapuntoreg
					.findViewById(R.id.btn_tpv_repeat);

			repeater.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					dlapuntoreg.dismiss();
					// History and cache are cleared so pages from the earlier gateway session are
					// not reused.
					tpvWebView.clearHistory();
					tpvWebView.clearCache(true);
					NewPreReservation();
				}
			});
			dlapuntoreg.show();
		
	}

	/**
	 * Shows a progress dialog and, on a worker thread, runs either the search or the status check
	 * depending on flag_reapeter; the handler dismisses the dialog on whichever message comes
	 * back.
	 */
	public void callDialog() {
		progressDialog = ProgressDialog.show(TPV_PaymentActivity.this, null,
				"Por favor, espere...");
		progressDialog.setCanceledOnTouchOutside(false);
		new Thread(new Runnable() {
			public void run() {
				if (flag_reapeter) {
					flag_reapeter = false;
					GetBookingAvailability();
				} else {
					getData();
				}
			}
		}).start();
	}

	/**
	 * Asks the booking server for the reservation's info with id_Reservation, sessionid and
	 * platformcode=200. A reply of {"status":"1 - Reservada"} becomes "[{...}]", the first object
	 * has status, so status is stored, flag_response becomes true and case 1 opens the payment
	 * screen.
	 */
	public void getData() {
		try {
			String paymenturl = "https://" + MyConstant.URl_tpc
					+ "/api/reservationinfo?idReservation=" + id_Reservation
					+ "&idsession=" + sessionid + "&platformcode=200";

			HttpConnection htp = new HttpConnection(paymenturl);
			String responce = htp.connectionPoc();

			// Wrapping lets one object parse as a one-element array; a reply that is already an
			// array becomes nested, getJSONObject(0) throws, and the catch marks the check as
			// failed.
			responce = "[" + responce + "]";
			JSONArray jarray = new JSONArray(responce);
			JSONObject job = jarray.getJSONObject(0);
			if (job.has("status")) {
				status = job.getString("status");
				flag_response = true;
			} else {
				flag_response = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			flag_response = false;
		}
		// Posted outside the try so message 1 goes out on success and failure alike, which also
		// dismisses any progress dialog.
		handler.sendEmptyMessage(1);
	}

	/**
	 * The handler is created on the main thread, so handleMessage runs there. Codes: 1 is the
	 * status check (a failed search too), 2 the list of alternative slots, 3 a search error, and 4 and 5 open the
	 * payment screen with a fresh pre-reservation.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Every message first closes the progress dialog, whichever worker sent it.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			switch (msg.what) {
			case 1:

				if (flag_response) {
					// Only the text "1 - Reservada", in any letter case, counts as reserved; any
					// other status reopens the refresh dialog.
					if (status.equalsIgnoreCase("1 - Reservada")) {
						// commit writes synchronously, so the flag is stored before the next
						// screen starts.
						SharedPreferences.Editor edit = preferences.edit();
						edit.putBoolean("flag_tpv_success", true);
						edit.commit();

						Bundle bdl = new Bundle();
						bdl.putString("resourceName", preferences.getString(
								"resourceName", ""));
						bdl.putString("idReservation", id_Reservation);
						bdl.putString("total",
								preferences.getString("total", ""));
						bdl.putString("dtpago", dtpago);
						bdl.putString("monthpago", monthpago);
						bdl.putString("yearpago", yearpago);
						bdl.putString("daypago", daypago);
						bdl.putString("horapago", horapago);
						bdl.putString("durationString", durationString);
						bdl.putString("MonthInDigit", MonthInDigit);
						bdl.putString("Nameofresource", Nameofresource);
						status = "";
						// The request runs on its own thread; finishing this activity does not
						// wait for it.
						call_108_url();
						Intent ipago = new Intent(TPV_PaymentActivity.this,
								Reservas_PagoActivity.class);
						ipago.putExtras(bdl);
						startActivity(ipago);
						finish();

					} else {
						showRefreshDialog();
					}
				} else {
					// Without a status the user stays on this screen and can use the close button
					// again.
					Toast.makeText(getApplicationContext(),
							"Some problem occured.", Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				Bundle bdlarrylist = new Bundle();
				Intent ialt = new Intent(TPV_PaymentActivity.this,
						Reservas_AlternativeActivity.class);

				bdlarrylist.putStringArrayList("arraylistDatekey", arryListDate);
				bdlarrylist.putStringArrayList("arraylistEndDatekey",
						arryListEndDate);
				bdlarrylist.putStringArrayList("arraylistResourcekey",
						arryListResource);
				bdlarrylist.putStringArrayList("arraylistResourceSubtypekey",
						arryListResourceSubtype);
				bdlarrylist.putStringArrayList("arryListResourceTypeID",
						arryListResourceTypeID);
				bdlarrylist.putStringArrayList("arryListResourceSubtypeID",
						arryListResourceSubtypeID);
				bdlarrylist.putString("MonthInDigit", MonthInDigit);
				bdlarrylist.putString("Nameofresource", Nameofresource);
				ialt.putExtras(bdlarrylist);
				startActivity(ialt);
				finish();
				break;
			case 3:
				DialogError();
				break;
			// Result of GetBookingAvailability: passes the new pre-reservation, under the key
			// "duracion" for duration, plus the payment-method lists.
			case 4:
				Bundle bdl = new Bundle();
				bdl.putString("resourceName", resourceName);
				bdl.putString("idReservation", idReservation);
				bdl.putString("idResource", idResource);
				bdl.putString("total", total);
				bdl.putString("dtpago", dtpago);
				bdl.putString("monthpago", monthpago);
				bdl.putString("yearpago", yearpago);
				bdl.putString("daypago", daypago);
				bdl.putString("horapago", horapago);
				bdl.putString("duracion", duration);
				bdl.putString("allowPaymentPending", allowPaymentPending);
				bdl.putString("durationString", durationString);
				bdl.putString("MonthInDigit", MonthInDigit);
				bdl.putString("Nameofresource", Nameofresource);

				Intent ipago = new Intent(TPV_PaymentActivity.this,
						Reservas_PagoActivity.class);

				ipago.putExtras(bdl);
				ipago.putExtra("name", child_name);
				ipago.putExtra("id", child_id);
				ipago.putExtra("type", child_type);
				// tpvUrl is non-null once any payment method had a tpvUrl key; with several, the
				// last one's URL is kept while the parameter lists hold all of them. Only then is
				// flag_tpv stored and the gateway extras added.
				if (tpvUrl != null) {
					SharedPreferences.Editor edit = preferences.edit();
					edit.putBoolean("flag_tpv", true);
					edit.commit();
					ipago.putExtra("tpv_name", tpv_name);
					ipago.putExtra("tpv_value", tpv_value);
					ipago.putExtra("tpvUrl", tpvUrl);
				}
				startActivity(ipago);
				finish();
				break;
			// Result of NewPreReservation: the same hand-off as case 4 but without durationString,
			// and finish is called before startActivity.
			case 5:
				Bundle bdl1 = new Bundle();
				bdl1.putString("resourceName", resourceName);
				bdl1.putString("Nameofresource", Nameofresource);
				bdl1.putString("idReservation", idReservation);
				bdl1.putString("idResource", idResource);
				bdl1.putString("total", total);
				bdl1.putString("dtpago", dtpago);
				bdl1.putString("monthpago", monthpago);
				bdl1.putString("MonthInDigit", MonthInDigit);
				bdl1.putString("yearpago", yearpago);
				bdl1.putString("daypago", daypago);
				bdl1.putString("horapago", horapago);
				bdl1.putString("duracion", duration);
				bdl1.putString("allowPaymentPending", allowPaymentPending);

				Intent ipago1 = new Intent(TPV_PaymentActivity.this,
						Reservas_PagoActivity.class);

				ipago1.putExtras(bdl1);

				ipago1.putExtra("name", child_name);
				ipago1.putExtra("id", child_id);
				ipago1.putExtra("type", child_type);
				if (tpvUrl != null) {
					SharedPreferences.Editor edit = preferences.edit();
					edit.putBoolean("flag_tpv", true);
					edit.commit();
					ipago1.putExtra("tpv_name", tpv_name);
					ipago1.putExtra("tpv_value", tpv_value);
					ipago1.putExtra("tpvUrl", tpvUrl);
				}
				finish();
				startActivity(ipago1);
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Keeps every navigation inside the WebView and decides when the gateway has returned to a
	 * result page.
	 */
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!loadingFinished) {
				redirect = true;
			}

			loadingFinished = false;
			view.loadUrl(url);

			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loadingFinished = false;

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			// Trace: page A is loading and B is overridden, so redirect becomes true;
			// onPageFinished(A) takes the else branch and clears redirect; onPageStarted(B) clears
			// loadingFinished; onPageFinished(B) then sets it and runs the URL checks.
			if (!redirect) {
				loadingFinished = true;
			}
			if (loadingFinished && !redirect) {

				mSpinner.dismiss();
				// A URL ending in "ok" or "ko" is treated as the gateway's result page; the
				// WebView is hidden and the status dialog shown.
				if (url.endsWith("ok") || url.endsWith("ko")) {

					showResultOkDialog();
					tpvWebView.setVisibility(View.INVISIBLE);
				}
				// Returning to the booking server ends the payment flow
				if (url.length() >= 40) {
					// This local st hides the field st used by DialogError. Since it is exactly 40
					// characters, one of the four host forms can match only if that form is itself
					// 40 characters long, and URLs shorter than 40 skip the check.
					String st = url.substring(0, 40);
					if (st.equals("https://" + MyConstant.URl_tpc + "/")
							|| st.equals("https://" + MyConstant.URl_tpc)
							|| st.equals("http://" + MyConstant.URl_tpc + "/")
							|| st.equals("http://" + MyConstant.URl_tpc)) {
						showResultOkDialog();
						tpvWebView.setVisibility(View.INVISIBLE);
					}
				}

			} else {
				redirect = false;
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Any certificate error cancels that load, so the page does not appear and
			// onPageFinished does not reach the result checks.
			handler.cancel();
		}

	}

	class MyJavaScriptInterface {

		public MyJavaScriptInterface() {
		}

		public void showHTML(String html) {
		}

	}

	/**
	 * Encodes spaces as %20 and apostrophes as %27, sends the request on a new thread and ignores
	 * the reply; any exception, including a null url_108, is only printed.
	 */
	public void call_108_url() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String url = url_108.replaceAll(" ", "%20").replaceAll("'",
							"%27");

					HttpConnection upc = new HttpConnection(url);
					upc.connectionPoc();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Runs on the caller's thread, a worker from callDialog. A reply starting with "{" is a
	 * pre-reservation (message 4) or an error (message 3); any other reply is read as an array of
	 * alternative slots (message 2). Parse failures post message 1 with flag_response false.
	 */
	public void GetBookingAvailability() {
		String url_buscar = preferences.getString("url_buscar", "");

		String response = jParser.getJSONFromUrl(
				url_buscar.replaceAll(" ", "%20").replaceAll("'", "%27"), this);

		if ((response.toString().trim()).startsWith("{")) {
			// Wrapping makes the loop run exactly once over the single object.
			String responce1 = "[" + response + "]";

			try {

				JSONArray jarray = new JSONArray(responce1);
				for (int i = 0; i < jarray.length(); i++) {
					JSONObject obj = jarray.getJSONObject(i);
					// An object without "error" is taken as a pre-reservation, and each getString
					// key is required: a missing one throws, and the catch posts message 1.
					if (!obj.has("error")) {
						idReservation = obj.getString("idReservation");
						idResource = obj.getString("idResource");
						resourceName = obj.getString("resourceName");
						timeout = obj.getString("timeout");

						total = obj.getString("total");

						allowPaymentPending = obj
								.getString("allowPaymentPending");

						JSONArray paymentMethodsJsonArray = obj
								.getJSONArray("paymentMethods");

						for (int j = 0; j < paymentMethodsJsonArray.length(); j++) {
							Bookingchild child = new Bookingchild();
							child.setId(paymentMethodsJsonArray.getJSONObject(j)
									.getString("id"));
							child.setName(paymentMethodsJsonArray.getJSONObject(j)
									.getString("name"));
							child_id.add(paymentMethodsJsonArray.getJSONObject(j)
									.getString("id"));
							child_name.add(paymentMethodsJsonArray.getJSONObject(j)
									.getString("name"));
							child_type.add(paymentMethodsJsonArray.getJSONObject(j)
									.getString("type"));

							if (paymentMethodsJsonArray.getJSONObject(j).has("tpvUrl")) {
								tpvUrl = paymentMethodsJsonArray.getJSONObject(j)
										.optString("tpvUrl");
								tpvParams = paymentMethodsJsonArray.getJSONObject(j)
										.optString("tpvParams");
								JSONArray tpvParamsJsonArray = paymentMethodsJsonArray
										.getJSONObject(j).optJSONArray(
												"tpvParams");

								// If tpvParams is missing or not an array, optJSONArray gives
								// null, this loop throws and the catch posts message 1.
								for (int k = 0; k < tpvParamsJsonArray.length(); k++) {

									tpv_name.add(tpvParamsJsonArray
											.getJSONObject(k)
											.getString("name"));
									tpv_value.add(tpvParamsJsonArray
											.getJSONObject(k).getString("value"));

								}

							}
						}

						// Posted only after all fields and lists are filled, because the handler
						// reads them as soon as it runs.
						handler.sendEmptyMessage(4);

					} else {
						st = obj.getString("error");
						handler.sendEmptyMessage(3);

					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				flag_response = false;
				handler.sendEmptyMessage(1);
			}
		} else {
			try {
				// Each element must carry result, date, endDate, resource, resourceSubtype,
				// idResourceType and idresourceSubtype.
				JSONArray jarray = new JSONArray(response);
				for (int i = 0; i < jarray.length(); i++) {
					JSONObject obj = jarray.getJSONObject(i);
					// The value is discarded, but getString still throws when the key is absent,
					// so result stays required.
					obj.getString("result");
					String date = obj.getString("date");
					String endDate = obj.getString("endDate");
					String resource = obj.getString("resource");
					String resourceSubtype = obj
							.getString("resourceSubtype");
					String resourceID = obj.getString("idResourceType");
					String resourceSubtypeID = obj
							.getString("idresourceSubtype");
					// Six adds per slot keep all the lists aligned at the same index.
					arryListDate.add(date);
					arryListEndDate.add(endDate);
					arryListResource.add(resource);
					arryListResourceSubtype.add(resourceSubtype);
					arryListResourceTypeID.add(resourceID);
					arryListResourceSubtypeID.add(resourceSubtypeID);
				}

				// Message 2 is sent only after every slot parsed. One malformed entry sends message 1
				// as a failed check instead.
				handler.sendEmptyMessage(2);

			} catch (Exception e) {
				e.printStackTrace();
				flag_response = false;
				handler.sendEmptyMessage(1);
			}

		}

	}

	/**
	 * Shows the server's error text from st in a dialog; the accept image just closes it and
	 * leaves the screen as it is.
	 */
	private void DialogError() {

		final Dialog dlerror = new Dialog(this);
		dlerror.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlerror.setContentView(R.layout.dialog_booking1);
		dlerror.setCanceledOnTouchOutside(false);
		dlerror.setCancelable(true);
		dlerror.dismiss();

		TextView tv_bookingerror = (TextView) dlerror
				.findViewById(R.id.tv_bookingerror);
		tv_bookingerror.setText(st);
		ImageView Img_Aceptar = (ImageView) dlerror
				.findViewById(R.id.img_bookaceptar);
		Img_Aceptar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dlerror.dismiss();

			}
		});
		dlerror.show();
	}

	/**
	 * This repeats the stored search on a worker thread. A successful reply goes to message 5.
	 * When url_buscar is empty nothing is fetched; that, and a reply that is no pre-reservation
	 * or error, go to message 1 as a failed check.
	 */
	public void NewPreReservation() {
		progressDialog = ProgressDialog.show(
				TPV_PaymentActivity.this, null,
				"Por favor, espere...");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		new Thread(new Runnable() {
			// The search runs off the main thread; every path below ends by posting exactly one of
			// the messages 5, 3 or 1.
			public void run() {
				preferences = getSharedPreferences("MyPref",
						MODE_PRIVATE);
				preferences = getSharedPreferences("MyPref",
						MODE_PRIVATE);
				String url_buscar = preferences.getString(
						"url_buscar", "");
				if (!url_buscar.equals("")) {
					String response = jParser.getJSONFromUrl(
							url_buscar.replaceAll(" ", "%20")
									.replaceAll("'", "%27"),
							TPV_PaymentActivity.this);
					if (response.toString().trim().startsWith("{")) {
						String responce1 = "[" + response + "]";
						try {

							JSONArray jarray = new JSONArray(
									responce1);
							for (int i = 0; i < jarray.length(); i++) {
								JSONObject obj = jarray
										.getJSONObject(i);
								// Parsing matches GetBookingAvailability, so the same keys are
								// required and the same lists keep growing.
								if (!obj.has("error")) {
									idReservation = obj
											.getString("idReservation");
									idResource = obj
											.getString("idResource");
									resourceName = obj
											.getString("resourceName");
									timeout = obj
											.getString("timeout");
									total = obj.getString("total");
									allowPaymentPending = obj
											.getString("allowPaymentPending");

									JSONArray paymentMethodsJsonArray = obj
											.getJSONArray("paymentMethods");

									for (int j = 0; j < paymentMethodsJsonArray
											.length(); j++) {
										Bookingchild child = new Bookingchild();
										child.setId(paymentMethodsJsonArray
												.getJSONObject(j)
												.getString("id"));
										child.setName(paymentMethodsJsonArray
												.getJSONObject(j)
												.getString("name"));
										child_id.add(paymentMethodsJsonArray
												.getJSONObject(j)
												.getString("id"));
										child_name
												.add(paymentMethodsJsonArray
														.getJSONObject(
																j)
														.getString(
																"name"));
										child_type
												.add(paymentMethodsJsonArray
														.getJSONObject(
																j)
														.getString(
																"type"));

										if (paymentMethodsJsonArray
												.getJSONObject(j)
												.has("tpvUrl")) {
											tpvUrl = paymentMethodsJsonArray
													.getJSONObject(j)
													.optString(
															"tpvUrl");

											tpvParams = paymentMethodsJsonArray
													.getJSONObject(j)
													.optString(
															"tpvParams");

											JSONArray tpvParamsJsonArray = paymentMethodsJsonArray
													.getJSONObject(j)
													.optJSONArray(
															"tpvParams");

											for (int k = 0; k < tpvParamsJsonArray
													.length(); k++) {

												tpv_name.add(tpvParamsJsonArray
														.getJSONObject(
																k)
														.getString(
																"name"));
												tpv_value
														.add(tpvParamsJsonArray
																.getJSONObject(
																		k)
																.getString(
																		"value"));

											}

										}
									}

									// Case 5 reads the fields just written here; posting last
									// keeps them complete when it runs.
									handler.sendEmptyMessage(5);

								} else {
									st = obj.getString("error");
									handler.sendEmptyMessage(3);

								}
							}

						} catch (Exception e) {
							e.printStackTrace();
							flag_response = false;
							handler.sendEmptyMessage(1);
						}

					} else {
						flag_response = false;
						handler.sendEmptyMessage(1);
					}
				} else {
					flag_response = false;
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}

}
