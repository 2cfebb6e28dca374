/*
 * Builds a booking search from four choices kept in fields: sport (typeId and Nameofresource), day
 * (day), start slot (hora) and length (minutes). onCreate fills the hour list, preselects the next
 * slot and loads the sports on a worker thread; Buscar stores the search in MyPref and runs
 * GetBookingAvailability on another worker. The workers fill the result fields and lists and then
 * send one message to handler, which runs on the main thread and opens the payment or alternatives
 * screen, shows an error dialog, or builds the sport buttons. Worker results are read only after
 * their message, so every field must be set before the send.
 */
package com.garrelix.padelaplp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrelix.PADELINDOORCENTER.R;
import com.garrelix.http.JSONParser;
import com.garrelix.padelparser.MyConstant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Booking screen. The member picks the sport, the day, the hour and the duration; BUSCAR asks the
 * server for a pre-reservation. A reservation opens Reservas_PagoActivity, an array of other slots
 * opens Reservas_AlternativeActivity, and an error is shown here in the dialog_booking1 dialog.
 */
public class ReservarActivity extends Activity implements OnClickListener{
	Typeface tf;
	SharedPreferences preferences;
	TextView Tv_Title,txt_hoy,tv_Manana,tv_calendar,tv_houres,tv_Mint;
	Button Btn_Back,btn_buscar;
	LinearLayout tableRow1;
	ProgressDialog progressDialog;
	JSONParser jParser = new JSONParser();
	Locale es = new Locale("es");
	Calendar day = Calendar.getInstance();
	/**
	 * 32 half-hour slots starting at 08:00, so the last one is 23:30.
	 */
	String[] horas = new String[32];
	String[] duraciones = {"60","90","120"};
	/**
	 * minutes starts at "90", which is duraciones[1]; st holds the text for the error dialog.
	 */
	String sessionid,cust_id,typeId,Nameofresource,hora,minutes = "90",st;
	String idReservation,idResource,resourceName,timeout,total,allowPaymentPending,tpvUrl;
	String dtpago,monthpago,yearpago,daypago,MonthInDigit;
	ArrayList<String> typeIds = new ArrayList<String>(),typeNames = new ArrayList<String>();
	ArrayList<String> child_name = new ArrayList<String>();
	ArrayList<String> child_id = new ArrayList<String>();
	ArrayList<String> child_type = new ArrayList<String>();
	ArrayList<String> tpv_name = new ArrayList<String>();
	ArrayList<String> tpv_value = new ArrayList<String>();
	ArrayList<String> arryListDate = new ArrayList<String>(),arryListEndDate = new ArrayList<String>();
	ArrayList<String> arryListResource = new ArrayList<String>(),arryListResourceSubtype = new ArrayList<String>();
	ArrayList<String> arryListResourceTypeID = new ArrayList<String>(),arryListResourceSubtypeID = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reservar);

		preferences = getSharedPreferences("MyPref", MODE_PRIVATE);
		// Read once at creation; a missing value is "" and goes into the request URLs as it is.
		sessionid = preferences.getString("sessionid", "");
		cust_id = preferences.getString("id", "");
		// Until /api/ResourcesTypes answers, the sport is the one the Dashboard stored.
		typeId = preferences.getString("reservarid", "");
		// Paired with the stored typeId when the server gives no sport list.
		Nameofresource = "PADEL";

		tf = Typeface.createFromAsset(getAssets(), "BebasNeue.otf");
		Tv_Title = bind(R.id.textView1);
		Tv_Title.setText(MyConstant.header);
		bind(R.id.tv_tab_deporate);
		bind(R.id.txt_day);
		bind(R.id.tv_tab_hora);
		bind(R.id.tv_tab_dution);

		Btn_Back = (Button) findViewById(R.id.btn_menu);
		Btn_Back.setOnClickListener(this);
		tableRow1 = (LinearLayout) findViewById(R.id.tableRow1);
		txt_hoy = bind(R.id.txt_hoy);
		txt_hoy.setOnClickListener(this);
		tv_Manana = bind(R.id.tv_Manana);
		tv_Manana.setOnClickListener(this);
		tv_calendar = bind(R.id.tv_calendar);
		tv_calendar.setOnClickListener(this);
		tv_houres = bind(R.id.tv_houres);
		tv_houres.setOnClickListener(this);
		tv_Mint = bind(R.id.tv_Mint);
		tv_Mint.setOnClickListener(this);
		btn_buscar = (Button) bind(R.id.btn_buscar);
		btn_buscar.setOnClickListener(this);

		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		// Day labels are in Spanish, short day and month names, upper-cased.
		txt_hoy.setText("HOY\n" + dayLabel(day));
		tv_Manana.setText("MAÑANA\n" + dayLabel(tomorrow));
		selectDay(txt_hoy);

		// Half-hour slots from 08:00 to 23:30; the first one after the current time is preselected.
		Calendar now = Calendar.getInstance();
		for (int i = 0; i < horas.length; i++) {
			// Slot i is hour 8 + i / 2 and minute 0 or 30: i = 5 gives "10:30", i = 31 gives
			// "23:30"; Locale.ENGLISH keeps ASCII digits.
			horas[i] = String.format(Locale.ENGLISH, "%02d:%02d", 8 + i / 2, i % 2 * 30);
		}
		hora = horas[0];
		for (String h : horas) {
			// Times compare as HHMM numbers; at 14:10 (1410) the first greater slot is "14:30"
			// (1430), at exactly 14:30 it is "15:00", and after 23:30 nothing matches, so hora
			// stays "08:00".
			if (Integer.parseInt(h.replace(":", "")) > now.get(Calendar.HOUR_OF_DAY) * 100 + now.get(Calendar.MINUTE)) {
				hora = h;
				break;
			}
		}
		tv_houres.setText(hora);
		tv_Mint.setText(minutes + " MIN");

		// Dismissed by message 4, which GetResourceTypes sends on every path.
		progressDialog = ProgressDialog.show(this, "", "Por favor, espere...");
		progressDialog.setCanceledOnTouchOutside(false);
		new Thread(new Runnable() {
			public void run() {
				GetResourceTypes();
			}}).start();
	}

	private TextView bind(int id) {
		TextView tv = (TextView) findViewById(id);
		tv.setTypeface(tf);
		return tv;
	}

	private String dayLabel(Calendar c) {
		// A new formatter on each call, because SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("EEE dd MMM", es).format(c.getTime()).toUpperCase(es);
	}

	private void selectDay(TextView selected) {
		for (TextView tv : new TextView[]{txt_hoy, tv_Manana, tv_calendar}) {
			// Exactly one of the three day buttons is highlighted at a time.
			tv.setBackgroundResource(tv == selected ? R.drawable.grey_btn_selectedbooking_page : R.drawable.grey_btn_booking_page);
		}
	}

	public void onClick(View v) {
		if (v == Btn_Back) {
			// Opens the dashboard without finishing this screen.
			Intent intent = new Intent(ReservarActivity.this, DashboardActivity.class);
			startActivity(intent);
		} else if (v == txt_hoy) {
			// day keeps the current time of day as well; Buscar only reads its date.
			day = Calendar.getInstance();
			selectDay(txt_hoy);
		} else if (v == tv_Manana) {
			day = Calendar.getInstance();
			day.add(Calendar.DATE, 1);
			selectDay(tv_Manana);
		} else if (v == tv_calendar) {
			DatePickerDialog picker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
					day = Calendar.getInstance();
					// set changes only the date fields, so the time of day stays that of the
					// moment of picking.
					day.set(year, month, dayOfMonth);
					tv_calendar.setText("OTRO DÍA\n" + dayLabel(day));
					selectDay(tv_calendar);
				}}, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
			Calendar now = Calendar.getInstance();
			// today from its start: the picker's own date carries 00:00, whichever day is selected
			picker.getDatePicker().setMinDate(new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE)).getTimeInMillis());
			picker.show();
		} else if (v == tv_houres) {
			new AlertDialog.Builder(this).setTitle("HORA").setItems(horas, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Any slot can be chosen, whatever the day; the list is the same for every
					// day.
					hora = horas[which];
					tv_houres.setText(hora);
				}}).show();
		} else if (v == tv_Mint) {
			String[] labels = new String[duraciones.length];
			for (int i = 0; i < labels.length; i++) {
				labels[i] = duraciones[i] + " MIN";
			}
			new AlertDialog.Builder(this).setTitle("DURACIÓN").setItems(labels, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					minutes = duraciones[which];
					tv_Mint.setText(minutes + " MIN");
				}}).show();
		} else if (v == btn_buscar) {
			Buscar();
		} else if (v.getParent() == tableRow1) {
			// Only the sport buttons added by setSports are children of tableRow1, and their tag
			// is their index in typeIds.
			selectSport((Integer) v.getTag());
		}
	}

	/**
	 * One button per resource type in tableRow1; the selected one gives typeId and Nameofresource.
	 */
	private void setSports() {
		tableRow1.removeAllViews();
		// typeIds and typeNames are parallel lists, so index i names the same sport in both and is
		// the button's tag.
		for (int i = 0; i < typeIds.size(); i++) {
			TextView tv = new TextView(this);
			tv.setTypeface(tf);
			tv.setText(typeNames.get(i).toUpperCase(es));
			tv.setTextColor(0xFFFFFFFF);
			tv.setTextSize(20);
			tv.setGravity(Gravity.CENTER);
			tv.setPadding(30, 15, 30, 15);
			tv.setTag(i);
			tv.setOnClickListener(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, 0, 10, 0);
			tableRow1.addView(tv, lp);
		}
		// indexOf gives -1 when the stored id is not in the list, so the first sport is selected
		// instead.
		int selected = Math.max(0, typeIds.indexOf(typeId));
		selectSport(selected);
	}

	private void selectSport(int position) {
		// Selecting a sport also replaces Nameofresource, which Buscar stores and passes to the
		// next screens.
		typeId = typeIds.get(position);
		Nameofresource = typeNames.get(position);
		for (int i = 0; i < tableRow1.getChildCount(); i++) {
			tableRow1.getChildAt(i).setBackgroundResource(i == position ? R.drawable.grey_btn_selectedbooking_page : R.drawable.grey_btn_booking_page);
		}
	}

	public void GetResourceTypes() {
		// Runs on a worker thread; the lists it fills are read on the main thread only after
		// message 4.
		String response = jParser.getJSONFromUrl("https://" + MyConstant.URl_tpc + "/api/ResourcesTypes?idsession=" + sessionid + "&platformcode=200", this);
		try {
			// A failed request ("") or an error object is not parsed, so the fallback below
			// applies.
			if (response.toString().trim().startsWith("[")) {
				JSONArray jarray = new JSONArray(response);
				for (int i = 0; i < jarray.length(); i++) {
					typeIds.add(jarray.getJSONObject(i).getString("id"));
					typeNames.add(jarray.getJSONObject(i).getString("name"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failure halfway through would leave partial lists; clearing both sends it to the
			// single-sport fallback.
			typeIds.clear();
			typeNames.clear();
		}
		// Without a list the stored sport is still offered.
		if (typeIds.isEmpty()) {
			// The fallback id is whatever the Dashboard stored, possibly "".
			typeIds.add(typeId);
			typeNames.add(Nameofresource);
		}
		handler.sendEmptyMessage(4);
	}

	/**
	 * Writes the search and its date to MyPref (the alternatives and TPV screens read them from
	 * there) and runs the search on a worker thread.
	 */
	public void Buscar() {
		Date d = day.getTime();
		// Locale.ENGLISH keeps the numeric parts in ASCII digits; the Spanish month and day names
		// are only for display.
		dtpago = new SimpleDateFormat("dd", Locale.ENGLISH).format(d);
		MonthInDigit = new SimpleDateFormat("MM", Locale.ENGLISH).format(d);
		yearpago = new SimpleDateFormat("yyyy", Locale.ENGLISH).format(d);
		monthpago = new SimpleDateFormat("MMM", es).format(d);
		daypago = new SimpleDateFormat("EEE", es).format(d);

		// The part shared by all searches, without start, length or sport, also stored for the
		// screens that follow.
		String url_buscar_alter = "https://" + MyConstant.URl_tpc + "/api/prereservation?idsession=" + sessionid + "&idCustomer=" + cust_id + "&platformcode=200";
		// start has the shape dd-MM-yyyy HH:mm, for example "05-04-YYYY 10:30"; the space is
		// encoded later in GetBookingAvailability.
		final String url_buscar = url_buscar_alter + "&start=" + dtpago + "-" + MonthInDigit + "-" + yearpago + " " + hora + "&minutes=" + minutes + "&idresourcetype=" + typeId;

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("dtpago", dtpago);
		editor.putString("monthpago", monthpago);
		editor.putString("yearpago", yearpago);
		editor.putString("daypago", daypago);
		editor.putString("horapago", hora);
		editor.putString("MonthInDigit", MonthInDigit);
		editor.putString("duration", minutes);
		editor.putString("url_buscar_alter", url_buscar_alter);
		editor.putString("url_buscar", url_buscar);
		editor.putString("Nameofresource", Nameofresource);
		// commit writes synchronously, so the values are in MyPref before the search starts and
		// before any next screen reads them.
		editor.commit();

		progressDialog = ProgressDialog.show(this, "", "Por favor, espere...");
		progressDialog.setCanceledOnTouchOutside(false);
		new Thread(new Runnable() {
			public void run() {
				GetBookingAvailability(url_buscar);
			}}).start();
	}

	public void GetBookingAvailability(String url_buscar) {
		// Cleared so that a new search does not append to the results of the previous one; tpvUrl
		// is reset for the same reason.
		for (ArrayList<String> list : Arrays.asList(child_name, child_id, child_type, tpv_name, tpv_value, arryListDate, arryListEndDate,
				arryListResource, arryListResourceSubtype, arryListResourceTypeID, arryListResourceSubtypeID)) {
			list.clear();
		}
		tpvUrl = null;

		// A start of "05-04-YYYY 10:30" goes out as "05-04-YYYY%2010:30".
		String response = jParser.getJSONFromUrl(url_buscar.replaceAll(" ", "%20").replaceAll("'", "%27"), this);

		// A single object is a reservation or an error; an array lists alternative slots.
		if (response.toString().trim().startsWith("{")) {
			// Any missing field throws and ends in message 3, which only closes the progress
			// dialog without a message to the member.
			try {
				JSONObject obj = new JSONObject(response);
				if (!obj.has("error")) {
					idReservation = obj.getString("idReservation");
					idResource = obj.getString("idResource");
					resourceName = obj.getString("resourceName");
					timeout = obj.getString("timeout");
					total = obj.getString("total");
					allowPaymentPending = obj.getString("allowPaymentPending");

					JSONArray paymentMethodsJsonArray = obj.getJSONArray("paymentMethods");
					for (int j = 0; j < paymentMethodsJsonArray.length(); j++) {
						JSONObject method = paymentMethodsJsonArray.getJSONObject(j);
						child_id.add(method.getString("id"));
						child_name.add(method.getString("name"));
						child_type.add(method.getString("type"));

						// When several methods carry a tpvUrl, the last one's URL is kept and the
						// parameters of all of them are collected.
						if (method.has("tpvUrl")) {
							tpvUrl = method.optString("tpvUrl");
							JSONArray tpvParamsJsonArray = method.optJSONArray("tpvParams");
							for (int k = 0; k < tpvParamsJsonArray.length(); k++) {
								tpv_name.add(tpvParamsJsonArray.getJSONObject(k).getString("name"));
								tpv_value.add(tpvParamsJsonArray.getJSONObject(k).getString("value"));
							}
						}
					}
					// Sent only after every field and list has been filled, since the handler
					// reads them at once.
					handler.sendEmptyMessage(0);
				} else {
					// Set before message 2, because DialogError reads st on the main thread.
					st = obj.getString("error");
					handler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(3);
			}
		} else {
			try {
				// A failed request ("") or any other text that is not JSON throws here and ends in
				// message 3.
				JSONArray jarray = new JSONArray(response);
				for (int i = 0; i < jarray.length(); i++) {
					JSONObject obj = jarray.getJSONObject(i);
					// Works as a presence check: an entry without "result" throws, and the whole
					// list ends in message 3.
					obj.getString("result");
					arryListDate.add(obj.getString("date"));
					arryListEndDate.add(obj.getString("endDate"));
					arryListResource.add(obj.getString("resource"));
					arryListResourceSubtype.add(obj.getString("resourceSubtype"));
					arryListResourceTypeID.add(obj.getString("idResourceType"));
					arryListResourceSubtypeID.add(obj.getString("idresourceSubtype"));
				}
				// An empty array means no alternatives, which is shown as an error with this text.
				if (jarray.length() == 0) {
					st = "No hay disponibilidad para el día y la hora elegidos.";
					handler.sendEmptyMessage(2);
				} else {
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(3);
			}
		}
	}

	/**
	 * Message 0 opens payment, 1 the alternatives, 2 shows st in the error dialog, 3 only closes
	 * the progress dialog, and 4 shows the sports.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			switch (msg.what) {
			case 0:
				SharedPreferences.Editor editor = preferences.edit();
				// Reset for each new reservation: flag_tpv records whether this reply had a
				// tpvUrl, and the other two start false.
				editor.putBoolean("flag_tpv", tpvUrl != null);
				editor.putBoolean("flag_tpv_success", false);
				editor.putBoolean("flag_alter", false);
				editor.commit();

				Bundle bdl = new Bundle();
				bdl.putString("resourceName", resourceName);
				bdl.putString("idReservation", idReservation);
				bdl.putString("idResource", idResource);
				bdl.putString("Nameofresource", Nameofresource);
				bdl.putString("total", total);
				bdl.putString("dtpago", dtpago);
				bdl.putString("monthpago", monthpago);
				bdl.putString("yearpago", yearpago);
				bdl.putString("daypago", daypago);
				bdl.putString("horapago", hora);
				bdl.putString("duracion", minutes);
				bdl.putString("allowPaymentPending", allowPaymentPending);
				bdl.putString("MonthInDigit", MonthInDigit);

				Intent ipago = new Intent(ReservarActivity.this, Reservas_PagoActivity.class);
				ipago.putExtras(bdl);
				// The three lists stay index-aligned and go as Serializable extras under the keys
				// name, id and type.
				ipago.putExtra("name", child_name);
				ipago.putExtra("id", child_id);
				ipago.putExtra("type", child_type);
				// The card payment extras exist only when a payment method carried a tpvUrl.
				if (tpvUrl != null) {
					ipago.putExtra("tpv_name", tpv_name);
					ipago.putExtra("tpv_value", tpv_value);
					ipago.putExtra("tpvUrl", tpvUrl);
				}
				startActivity(ipago);
				// Finishing keeps Back on the next screen from returning to this search form.
				finish();
				break;
			case 1:
				Bundle bdlarrylist = new Bundle();
				// The six lists stay index-aligned: position i of each describes the same
				// alternative slot.
				bdlarrylist.putStringArrayList("arraylistDatekey", arryListDate);
				bdlarrylist.putStringArrayList("arraylistEndDatekey", arryListEndDate);
				bdlarrylist.putStringArrayList("arraylistResourcekey", arryListResource);
				bdlarrylist.putStringArrayList("arraylistResourceSubtypekey", arryListResourceSubtype);
				bdlarrylist.putStringArrayList("arryListResourceTypeID", arryListResourceTypeID);
				bdlarrylist.putStringArrayList("arryListResourceSubtypeID", arryListResourceSubtypeID);
				bdlarrylist.putString("Nameofresource", Nameofresource);
				bdlarrylist.putString("MonthInDigit", MonthInDigit);

				Intent ialt = new Intent(ReservarActivity.this, Reservas_AlternativeActivity.class);
				ialt.putExtras(bdlarrylist);
				startActivity(ialt);
				finish();
				break;
			case 2:
				DialogError();
				break;
			case 4:
				setSports();
				break;
			}
		}
	};

	private void DialogError() {
		final Dialog dlerror = new Dialog(ReservarActivity.this);
		dlerror.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlerror.setContentView(R.layout.dialog_booking1);
		// Touches outside the dialog do not close it, but Back and the accept image do.
		dlerror.setCanceledOnTouchOutside(false);
		dlerror.setCancelable(true);

		TextView tv_bookingerror = (TextView) dlerror.findViewById(R.id.tv_bookingerror);
		tv_bookingerror.setText(st);

		ImageView Img_Aceptar = (ImageView) dlerror.findViewById(R.id.img_bookaceptar);
		Img_Aceptar.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dlerror.dismiss();
			}
		});
		dlerror.show();
	}
}
