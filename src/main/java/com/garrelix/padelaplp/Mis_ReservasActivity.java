/*
 * Shows the signed-in customer's bookings and join-in matches as a list. It loads them from a web
 * API on a background thread and renders them on the UI thread. Each tab or filter button shows a
 * blocking progress dialog, swaps in a new pendienteList and starts a thread that calls one of the
 * get...Data loaders. A loader builds HashMap rows, may refresh a local player cache through
 * DBAdapter, and posts a code to handler: code 0 sorts the rows by start date and binds them
 * through MeApuntoAdapter, while the other codes dismiss the dialog. MeApuntoAdapter picks a cell
 * for each row from its flag and the meapunto field, and tapping a match row reads its cached
 * players back into a dialog listed by AyArrayAdapterTool.
 */
package com.garrelix.padelaplp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrelix.PADELINDOORCENTER.R;
import com.garrelix.database.DBAdapter;
import com.garrelix.http.JSONParser;
import com.garrelix.padelparser.MyConstant;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener for every button, so onClick tells the buttons apart by comparing
 * view references rather than ids.
 */
public class Mis_ReservasActivity extends Activity implements View.OnClickListener {

	Button Btn_Back;
	TextView Tv_Title;
	/**
	 * Replaced by a new dialog on every load; each handled message code dismisses whichever
	 * instance this field holds when the message arrives.
	 */
	public ProgressDialog progressDialog;
	Button btn_pendientes, btn_jugadas, btn_ultima_semana, btn_ultima_mes,
			btn_meapunto, btn_genericas;

	Typeface tf;

	LayoutInflater inflater;

	/**
	 * Rows for the list view. Each load swaps in a new list, fills it on a worker thread, then
	 * hands it to the UI through message 0. Keys are the TAG_ constants plus "flag", and
	 * "startDate" must hold a java.util.Date because handler sorts on it.
	 */
	ArrayList<HashMap<String, Object>> pendienteList;

	/**
	 * Scratch values written by getView while splitting a formatted date; as fields, each bind
	 * overwrites the previous row's values, and a failed parse leaves the last successful value in
	 * place.
	 */
	String convertedDate1, currday, my_date, my_month, my_year;
	String convertedDate2, currday1, my_date1, my_month1, my_year1;

	/**
	 * Local cache of players per reservation. getApuntoData and getPendientesData clear and refill
	 * it; getView and the row click handlers read it back by idReservation.
	 */
	private DBAdapter db;
	private SharedPreferences preferences;
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	private SharedPreferences  prefLogin;
	private SharedPreferences.Editor eLogin;
	LinearLayout ll_Reservas, ll_Ultima, ll_MeApunto;
	/**
	 * sessionid and id are read from MyPref in onCreate and go into the request URLs; idMatch,
	 * playersNeeded, maxPlayers and isPlayer are overwritten per match by the join-match loaders,
	 * so after a load they hold the last match's values.
	 */
	String date, time, currtime, hour, time1, hour1, sessionid, id, idMatch,
			playersNeeded, maxPlayers, isPlayer;
	/**
	 * Customer id from MyPref; an empty value makes every load skip the network and send message
	 * 4.
	 */
	String cust_id;
	/**
	 * Starts true and is set to false just before the played, week, month and generic loads; no
	 * path in this class sets it back to true. It only matters in getView for rows whose flag is
	 * not "1".
	 */
	private boolean meapunto = true;
	/**
	 * Raw reply strings: response holds the last join-match or getApuntoData reply, respend the
	 * last reservations reply; handler codes 3 and 2 show them as toasts.
	 */
	String date1, response, respend;
	public Dialog dlplayers;
	Locale locale;
	/**
	 * Array sizes of the last replies; getResLength counts every element of a reservations reply,
	 * including those getApuntoData filters out, and getLength counts join-match elements.
	 */
	int getResLength, getLength;
	int getChildLength;
	/**
	 * Count label, hidden in onCreate; handler and getView still write counts into it while it is
	 * hidden.
	 */
	TextView tv_setCount;
	String parententityname;

	// Apunto Tags
	private static final String TAG_IDPARENTENTITY = "idparententity";
	/**
	 * TAG_ constants serve both as JSON keys and as keys of each row map. TAG_LEVELMAX and
	 * TAG_PLAYERNEEDED are used only as map keys, since the loaders read "levelMax" and
	 * "playersNeeded" from the JSON directly.
	 */
	private static final String TAG_JOINMETYPE = "joinMeType";
	private static final String TAG_DESCRIPTION = "description";
	private static final String TAG_RESOURCEDESCRIPTION = "resourceDescription";
	private static final String TAG_RESOURCENAME = "resourcename";
	private static final String TAG_ISPLAYER = "isPlayer";
	private static final String TAG_IDMATCH = "idMatch";
	private static final String TAG_START = "start";
	private static final String TAG_STARTDATE = "startDate";
	private static final String TAG_ENDDATE = "endDate";
	private static final String TAG_END = "end";
	private static final String TAG_TIMEOUT = "timeout";
	private static final String TAG_LEVELMIN = "levelMin";
	private static final String TAG_LEVELMAX = "levelmax";
	private static final String TAG_PLAYERNEEDED = "playersneeded";
	private static final String TAG_MAXPLAYERS = "maxPlayers";
	private static final String TAG_SEX = "sex";
	private static final String TAG_TAGS = "tags";
	private static final String TAG_IDJOINMETYPE = "idJoinMeType";
	private static final String TAG_PRICE = "price";
	private static final String TAG_TEACHERNAME = "teacherName";
	private static final String TAG_Player = "players";
	private static final String TAG_IDRESOURCE = "idResource";
	private static final String TAG_PARENTENTITYNAME = "parententityname";

	/**
	 * Keys of reservation objects; TAG_ID_RESOURCETYPE and TAG_RESOURCETYPE are read only from
	 * join-match objects.
	 */
	private static final String TAG_RESOURCETYPE = "resourceType";
	private static final String TAG_NAME = "name";
	private static final String TAG_ANULABLE = "anulable";
	private static final String TAG_IDRESERVATION = "idReservation";
	private static final String TAG_UNIXTIME = "unixTime";
	private static final String TAG_STATUS = "status";
	private static final String TAG_ID_RESOURCETYPE = "idResourceType";

	/**
	 * Reads the session from MyPref, wires every button to this activity, opens on the pending tab
	 * with the join-in filter visible, and starts the first load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mis_reservas);
		db = new DBAdapter(this);
		preferences = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		preferences = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		editor = preferences.edit();
		// These values must be read before any worker starts, because the loaders build their URLs
		// from these fields and do not read the preferences themselves.
		cust_id = preferences.getString("id", "");
		sessionid = preferences.getString("sessionid", "");
		id = preferences.getString("reservarid", "");
		
		Log.d("System out", "id==>" + id);

		ll_Reservas = (LinearLayout) findViewById(R.id.ll_Reservas);
		ll_Ultima = (LinearLayout) findViewById(R.id.ll_Ultima);
		ll_MeApunto = (LinearLayout) findViewById(R.id.ll_MeApunto);

		tf = Typeface.createFromAsset(getAssets(), "BebasNeue.otf");

		Tv_Title = (TextView) findViewById(R.id.textView1);
		Tv_Title.setTypeface(tf);
		Tv_Title.setText(MyConstant.header);

		Btn_Back = (Button) findViewById(R.id.btn_menu);
		Btn_Back.setOnClickListener(this);

		btn_pendientes = (Button) findViewById(R.id.btn_pendientes);
		btn_pendientes.setOnClickListener(this);

		btn_jugadas = (Button) findViewById(R.id.btn_jugadas);
		btn_jugadas.setOnClickListener(this);

		btn_ultima_semana = (Button) findViewById(R.id.btn_ultima_semana);
		btn_ultima_semana.setOnClickListener(this);

		btn_ultima_mes = (Button) findViewById(R.id.btn_ultima_mes);
		btn_ultima_mes.setOnClickListener(this);

		btn_meapunto = (Button) findViewById(R.id.btn_meapunto);
		btn_meapunto.setOnClickListener(this);

		btn_genericas = (Button) findViewById(R.id.btn_genericas);
		btn_genericas.setOnClickListener(this);

		// Initial visibility matches the btn_pendientes tab: the join-in filters show and the
		// week/month filters are hidden.
		ll_Ultima.setVisibility(View.GONE);
		ll_MeApunto.setVisibility(View.VISIBLE);
		tv_setCount = (TextView) findViewById(R.id.txt_join);
		tv_setCount.setVisibility(View.GONE);

		pendienteList = new ArrayList<HashMap<String, Object>>();

		// The dialog cannot be cancelled, so the screen stays blocked until handler receives a
		// message from the worker.
		progressDialog = ProgressDialog.show(Mis_ReservasActivity.this, "",
				"Por favor, espere...");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		// Network I/O runs off the main thread; the worker reports back only by sending a code to
		// handler.
		new Thread(new Runnable() {

			public void run() {

				if (cust_id.equals("")) {
					handler.sendEmptyMessage(4);
				} else {
					getApuntoData();

				}

			}
		}).start();
	}

	/**
	 * Created in a field initializer while the activity is built on the main thread, so it binds
	 * to the main looper and handleMessage runs on the UI thread, where views may be touched.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Log.d("System out", "YEs in handler");
				// Sorts ascending by the Date under startDate, e.g. a 09:00 row comes before an
				// 18:30 row of the same day; a row without a Date there throws here, on the UI
				// thread.
				Collections.sort(pendienteList,
						new Comparator<HashMap<String, Object>>() {
							public int compare(HashMap<String, Object> lhs,
									HashMap<String, Object> rhs) {
								return ((Date) (lhs.get("startDate")))
										.compareTo((Date) (rhs.get("startDate")));
							}
						});

				Log.d("System out", "pendienteList size..."
						+ pendienteList.size());
				// A new adapter is created on each load over the list just filled, so no rows from
				// the previous load carry over.
				ListView listview = (ListView) findViewById(R.id.listView_reservas);
				MeApuntoAdapter adapter = new MeApuntoAdapter(
						Mis_ReservasActivity.this, R.layout.inflate_mis_reservas,
						pendienteList);
				Log.d("System out", "YEs in handler1");

				listview.setAdapter(adapter);
				adapter.notifyDataSetChanged();

				tv_setCount.setText(String.valueOf(getLength));
				tv_setCount.setText(String.valueOf(getResLength));
				Log.d("System out", "YEs in handler2");
				progressDialog.dismiss();
				break;

			// Codes 1 to 3 dismiss the dialog and show a long toast; codes 2 and 3 show the raw
			// respend or response string.
			case 1:
				progressDialog.dismiss();
				Toast.makeText(Mis_ReservasActivity.this,
						"La sesion no es valida", Toast.LENGTH_LONG).show();
				break;

			case 2:
				progressDialog.dismiss();
				Toast.makeText(Mis_ReservasActivity.this, respend.toString(),
						Toast.LENGTH_LONG).show();
				break;
			case 3:
				progressDialog.dismiss();
				Toast.makeText(Mis_ReservasActivity.this, response.toString(),
						Toast.LENGTH_LONG).show();
				break;
			// Code 4 covers an empty customer id, a reply that is not a JSON array and any parsing
			// failure; it only dismisses the dialog and leaves the previously bound adapter on
			// screen.
			case 4:
				progressDialog.dismiss();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v == Btn_Back) {
			// Starts the dashboard without finishing this activity, so this screen stays on the
			// back stack.
			Intent intent = new Intent(this, DashboardActivity.class);
			startActivity(intent);
		} else if (v == btn_pendientes) {
			progressDialog = ProgressDialog.show(Mis_ReservasActivity.this, "",
					"Por favor, espere...");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			btn_pendientes.setBackgroundResource(R.drawable.first_tab_selected_bg_club_page);
			btn_jugadas.setBackgroundResource(R.drawable.mid_tab_bg_club_page);
			pendienteList = new ArrayList<HashMap<String, Object>>();
			ll_Ultima.setVisibility(View.GONE);
			ll_MeApunto.setVisibility(View.VISIBLE);
			btn_meapunto.setBackgroundResource(R.drawable.green_btn_my_booking_item_game);
			btn_genericas.setBackgroundResource(R.drawable.grey_btn_my_booking_item_game);
			new Thread(new Runnable() {
				public void run() {

					if (cust_id.equals("")) {
						handler.sendEmptyMessage(4);
					} else {
						getApuntoData();

					}
				}
			}).start();
		} else if (v == btn_jugadas) {
			progressDialog = ProgressDialog.show(Mis_ReservasActivity.this, "",
					"Por favor, espere...");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			btn_pendientes.setBackgroundResource(R.drawable.first_tab_bg_club_page);
			btn_jugadas.setBackgroundResource(R.drawable.mid_tab_selected_bg_club_page);
			pendienteList = new ArrayList<HashMap<String, Object>>();
			ll_Ultima.setVisibility(View.VISIBLE);
			ll_MeApunto.setVisibility(View.GONE);
			btn_ultima_semana.setBackgroundResource(R.drawable.green_btn_my_booking_item_game);
			btn_ultima_mes.setBackgroundResource(R.drawable.grey_btn_my_booking_item_game);
			new Thread(new Runnable() {

				@Override
				public void run() {
					if (cust_id.equals("")) {
						handler.sendEmptyMessage(4);
					} else {
						// Cleared before loading so getView renders non-match rows with the
						// reservation cell.
						meapunto = false;
						getUltimaSemanaData();

					}

				}
			}).start();
		} else if (v == btn_ultima_semana) {
			progressDialog = ProgressDialog.show(Mis_ReservasActivity.this, "",
					"Por favor, espere...");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			btn_ultima_semana.setBackgroundResource(R.drawable.green_btn_my_booking_item_game);
			btn_ultima_mes.setBackgroundResource(R.drawable.grey_btn_my_booking_item_game);
			pendienteList = new ArrayList<HashMap<String, Object>>();
			new Thread(new Runnable() {

				@Override
				public void run() {
					if (cust_id.equals("")) {
						handler.sendEmptyMessage(4);
					} else {
						meapunto = false;
						getUltimaSemanaData();

					}
				}
			}).start();
		} else if (v == btn_ultima_mes) {
			progressDialog = ProgressDialog.show(Mis_ReservasActivity.this, "",
					"Por favor, espere...");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			btn_ultima_semana.setBackgroundResource(R.drawable.grey_btn_my_booking_item_game);
			btn_ultima_mes.setBackgroundResource(R.drawable.green_btn_my_booking_item_game);
			pendienteList = new ArrayList<HashMap<String, Object>>();
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (cust_id.equals("")) {
						handler.sendEmptyMessage(4);
					} else {
						meapunto = false;
						getUltimaMesData();

					}

				}
			}).start();

		} else if (v == btn_meapunto) {
			progressDialog = ProgressDialog.show(Mis_ReservasActivity.this, "",
					"Por favor, espere...");
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
			btn_meapunto.setBackgroundResource(R.drawable.green_btn_my_booking_item_game);
			btn_genericas.setBackgroundResource(R.drawable.grey_btn_my_booking_item_game);
			pendienteList = new ArrayList<HashMap<String, Object>>();
			new Thread(new Runnable() {
				public void run() {

					if (cust_id.equals("")) {
						handler.sendEmptyMessage(4);
					} else {
						getApuntoData();

					}
				}
			}).start();

		} else if (v == btn_genericas) {
			progressDialog = ProgressDialog.show(Mis_ReservasActivity.this, "",
					"Por favor, espere...");
			progressDialog.setCanceledOnTouchOutside(true);
			progressDialog.setCancelable(true);
			btn_meapunto.setBackgroundResource(R.drawable.grey_btn_my_booking_item_game);
			btn_genericas.setBackgroundResource(R.drawable.green_btn_my_booking_item_game);
			pendienteList = new ArrayList<HashMap<String, Object>>();

			new Thread(new Runnable() {

				@Override
				public void run() {
					if (cust_id.equals("")) {
						handler.sendEmptyMessage(4);
					} else {
						meapunto = false;
						getPendientesData();

					}

				}
			}).start();
		}

	}

	/**
	 * Runs on a worker thread. Requests reservations from today to two months ahead for the
	 * resource type stored as reservarid, keeps only those whose parententityname is
	 * JoinMeMatches, caches their players in the database and posts message 0, or 4 on any
	 * failure.
	 */
	public void getApuntoData() {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		String formattedDate = df.format(c.getTime());
		// Example: run on 15/01/2015 the range is 15/01/2015 to 15/03/2015; Calendar clamps the
		// day when the target month is shorter, so 31/12/2014 gives 28/02/2015.
		c.add(Calendar.MONTH, 2);
		String enddate = df.format(c.getTime());

		pendienteList = new ArrayList<HashMap<String, Object>>();
		pendienteList.clear();

		JSONParser jParser = new JSONParser();
		String REGISTRATION_URL = "https://" + MyConstant.URl_tpc
				+ "//api/reservations?startDate=" + formattedDate + "&endDate="
				+ enddate + "&idresourcetype=" + id + "&idsession="
				+ sessionid + "&idCustomer=" + cust_id + "&platformcode=200";

		// Only spaces and apostrophes are percent-encoded; every other character of the dates and
		// ids goes into the URL unchanged.
		REGISTRATION_URL = REGISTRATION_URL.replaceAll(" ", "%20").replaceAll(
				"'", "%27");
		response = jParser.getJSONFromUrl(REGISTRATION_URL, Mis_ReservasActivity.this);

		// A reply that does not start with "[" after trimming counts as a failure and gets no
		// toast.
		if (response.toString().trim().startsWith("[")) {
			try {
				JSONArray jarray = new JSONArray(response);
				// The player cache is wiped only after the reply is known to be an array, so a
				// failed request keeps the players from the previous load.
				db.open();
				db.deleteMeApunto();
				db.deleteMeApuntoRes();
				db.close();
				// Counts every element, not just the JoinMeMatches ones that become rows.
				getResLength = jarray.length();
				for (int i = 0; i < jarray.length(); i++) {
					JSONObject obj = jarray.getJSONObject(i);

					String startDate1 = obj.getString(TAG_STARTDATE);
					SimpleDateFormat sdf = new SimpleDateFormat(
							"dd/MM/yyyy HH:mm");
					Date currentDate = sdf.parse(sdf.format(new Date()));
					Date compareDate = sdf.parse(startDate1);
					parententityname = obj.getString(TAG_PARENTENTITYNAME);
					// Matched case-insensitively here, while getView compares parententityname
					// exactly.
					if (parententityname.equalsIgnoreCase("JoinMeMatches")) {
						String idReservation = obj.getString(TAG_IDRESERVATION);
						String startDate = obj.getString(TAG_STARTDATE);
						String endDate = obj.getString(TAG_ENDDATE);
						String timeOut = obj.getString("timeOut");
						String idResource = obj.getString(TAG_IDRESOURCE);
						String ResourceDescription = obj
								.getString(TAG_RESOURCEDESCRIPTION);
						String anulable = obj.getString(TAG_ANULABLE);
						String name = obj.getString(TAG_NAME);
						String price = obj.getString(TAG_PRICE);
						String status = obj.getString(TAG_STATUS);
						String idparententity = obj.getString(TAG_IDPARENTENTITY);
						String unixTime = obj.getString(TAG_UNIXTIME);
						String idCreateUser = obj.getString("idCreateUser");
						String createDate = obj.getString("createDate");
						// getJSONArray and getString throw when a key is missing; that aborts the
						// whole load through the catch below, and rows added so far are not shown
						// because handler gets code 4.
						JSONArray partners = obj.getJSONArray(TAG_Player);

						// Child data
						getChildLength = partners.length();
						Log.d("System out", "Length " + getChildLength);
						for (int j = 0; j < partners.length(); j++) {
							SectionChild sc3 = new SectionChild();
							sc3.setIdPlayer(partners.getJSONObject(j)
									.getString("idPlayer"));
							sc3.setIdCustomer(partners.getJSONObject(j)
									.getString("idCustomer"));
							sc3.setName(partners.getJSONObject(j).getString(
									"name"));
							sc3.setImage(partners.getJSONObject(j).getString(
									"image"));
							sc3.setTotal(partners.getJSONObject(j).getString(
									"total"));
							sc3.setAlert(partners.getJSONObject(j).getString(
									"alert"));

							Log.d("System out", "Valyse " + idReservation);

							// Each player is stored under the reservation id, which getView later
							// uses to count and list the players of the row.
							db.open();
							db.insertRes(
									idReservation,
									partners.getJSONObject(j).getString(
											"idPlayer"),
                                    partners.getJSONObject(j).getString(
											"idCustomer"),
                                    partners.getJSONObject(j).getString("name"),
                                    partners.getJSONObject(j).getString(
											"image"));
						}

						// Storing the start as a Date lets handler sort rows chronologically; a
						// start not in dd/MM/yyyy HH:mm throws ParseException and ends the load.
						// The format-and-parse round trip yields the same minute value.
						HashMap<String, Object> map = new HashMap<String, Object>();
						SimpleDateFormat formate = new SimpleDateFormat(
								"dd/MM/yyyy HH:mm");
						Date dateConvert = formate.parse(startDate);
						String d1 = formate.format(dateConvert);
						Date d11 = formate.parse(d1);

						map.put(TAG_IDRESERVATION, idReservation);
						map.put(TAG_STARTDATE, d11);
						map.put(TAG_ENDDATE, endDate);
						map.put(TAG_IDRESOURCE, idResource);
						map.put(TAG_RESOURCEDESCRIPTION, ResourceDescription);
						map.put(TAG_ANULABLE, anulable);
						map.put(TAG_NAME, name);
						map.put(TAG_PRICE, price);
						map.put(TAG_STATUS, status);
						map.put(TAG_PARENTENTITYNAME, parententityname);
						map.put(TAG_IDPARENTENTITY, idparententity);
						map.put(TAG_UNIXTIME, unixTime);
						// Flag 1 routes the row to the join-in cell in getView.
						map.put("flag", "1");
						pendienteList.add(map);
					}
					db.close();
				}

				handler.sendEmptyMessage(0);
			} catch (final Exception e) {
				e.printStackTrace();
				Log.i("Exception in MeApunto", e + "");
				// Closing here also covers a failure that happened after a db.open inside the
				// player loop.
				db.close();

				handler.sendEmptyMessage(4);
			}
		} else {

			handler.sendEmptyMessage(4);
		}

	}
    
	/**
	 * Binds one inflate_mis_reservas row per map, showing either the join-in cell or the
	 * reservation cell. It keeps its own reference to the list it was built with, which shadows
	 * the activity field, so later swaps of the activity list do not change the rows this adapter
	 * serves.
	 */
	public class MeApuntoAdapter extends ArrayAdapter<HashMap<String, Object>> {

		ArrayList<HashMap<String, Object>> pendienteList;

		public MeApuntoAdapter(Context context, int resource,
				ArrayList<HashMap<String, Object>> pendienteList) {
			super(context, resource, pendienteList);
			this.pendienteList = pendienteList;

		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.inflate_mis_reservas, null);

			}

			Log.d("System out", "YEs in adapter");

			// Me Apunto Cell
			LinearLayout linear_apunto = (LinearLayout) rowView
					.findViewById(R.id.linear_apunto);
			TextView tv_sab = (TextView) rowView.findViewById(R.id.tv_sab1);
			tv_sab.setTypeface(tf);
			TextView tv_time = (TextView) rowView.findViewById(R.id.tv_time1);
			tv_time.setTypeface(tf);
			TextView tv_dic = (TextView) rowView.findViewById(R.id.tv_dic1);
			tv_dic.setTypeface(tf);
			TextView tv_year = (TextView) rowView.findViewById(R.id.tv_year1);
			tv_year.setTypeface(tf);
			TextView tv_padel = (TextView) rowView.findViewById(R.id.tv_padel1);
			tv_padel.setTypeface(tf);
			TextView tv_apunto = (TextView) rowView
					.findViewById(R.id.tv_apunto1);
			tv_apunto.setTypeface(tf);

			ImageView img_gender = (ImageView) rowView
					.findViewById(R.id.img_padel_man1);
			ImageView img_players1 = (ImageView) rowView
					.findViewById(R.id.img_ball1);
			ImageView img_players2 = (ImageView) rowView
					.findViewById(R.id.img_ball2);
			ImageView img_players3 = (ImageView) rowView
					.findViewById(R.id.img_ball3);
			ImageView img_players4 = (ImageView) rowView
					.findViewById(R.id.img_ball4);

			// Reservas cell
			LinearLayout linear_reservas = (LinearLayout) rowView
					.findViewById(R.id.linear_reservas);
			TextView tv_ressab1 = (TextView) rowView
					.findViewById(R.id.tv_ressab1);
			tv_ressab1.setTypeface(tf);
			TextView tv_restime1 = (TextView) rowView
					.findViewById(R.id.tv_restime1);
			tv_restime1.setTypeface(tf);
			TextView tv_resdic1 = (TextView) rowView
					.findViewById(R.id.tv_resdic1);
			tv_resdic1.setTypeface(tf);
			TextView tv_resyear1 = (TextView) rowView
					.findViewById(R.id.tv_resyear1);
			tv_resyear1.setTypeface(tf);
			TextView tv_respadel = (TextView) rowView
					.findViewById(R.id.tv_respadel);
			tv_respadel.setTypeface(tf);
			TextView tv_resgeneric = (TextView) rowView
					.findViewById(R.id.tv_resgeneric);
			tv_resgeneric.setTypeface(tf);
			TextView tv_rescancelada = (TextView) rowView
					.findViewById(R.id.tv_rescancelada);

			ImageView img_respadel_man1 = (ImageView) rowView
					.findViewById(R.id.img_respadel_man1);
			ImageView img_respadel_green1 = (ImageView) rowView
					.findViewById(R.id.img_respadel_green1);
			ImageView img_bigball = (ImageView) rowView
					.findViewById(R.id.img_bigball);
			ImageView img_cancel = (ImageView) rowView
					.findViewById(R.id.img_cancel);

			// The whole bind sits in one try, so a missing key or a date that fails to split
			// leaves the row partly filled instead of crashing the list.
			try {
				// Three cases: flag 1 rows use the join-in cell; other rows use the join-in cell
				// while meapunto is true, and the reservation cell once it is false.
				if (pendienteList.get(position).get("flag").toString()
						.equals("1")) {
					Log.d("System out", "YEs in adapter1 if....");
					linear_apunto.setVisibility(View.VISIBLE);

					SimpleDateFormat formate = new SimpleDateFormat(
							"dd/MM/yyyy HH:mm");
					// Example: a start of 13/03/2015 18:30 splits on the space into 13/03/2015 and
					// 18:30; the date is then formatted as EEE/dd/MMM/yyyy in Spanish and split on
					// "/" into weekday, 13, month abbreviation and 2015.
					String time = formate.format(pendienteList.get(position)
							.get(TAG_STARTDATE));
					String[] splitStart = time.split(" ");
					String date = splitStart[0];
					String hour = splitStart[1];
					tv_time.setText(hour);

					// Switches the JVM default locale and the application resources to Spanish on
					// every bind, which also changes formatting elsewhere that relies on the
					// default locale.
					String languageToLoad = "es";
					locale = new Locale(languageToLoad);
					Locale.setDefault(locale);
					Configuration config = new Configuration();
					config.locale = locale;
					getApplicationContext().getResources().updateConfiguration(
							config, null);
					// The numeric date is parsed with an English locale, and only the output
					// format uses the Spanish locale for day and month names.
					DateFormat df1 = new SimpleDateFormat("dd/MM/yyyy",
							Locale.ENGLISH);
					DateFormat df2 = new SimpleDateFormat("EEE/dd/MMM/yyyy",
							locale);
					try {
						// If parsing fails the catch only logs, so convertedDate1 keeps the
						// previous row's value and that date is shown for this row.
						convertedDate1 = df2.format(df1.parse(date));
					} catch (ParseException e) {
						e.printStackTrace();
					}

					String[] splitsdf = convertedDate1.split("/");
					currday = splitsdf[0];
					my_date = splitsdf[1];
					my_month = splitsdf[2];
					my_year = splitsdf[3];

					tv_dic.setText(my_date + " " + my_month);
					tv_sab.setText(currday);
					tv_year.setText(my_year);
					tv_padel.setText(pendienteList.get(position).get(
							TAG_RESOURCEDESCRIPTION).toString());

					img_gender.setImageResource(R.drawable.mix_icon);

					db.open();
					Log.e("System out", "Pendenties  "
							+ pendienteList.get(position).get("idReservation"));

					// Looks up cached players by idReservation; a map without that key throws here
					// and falls into the outer catch, leaving the ball images unset.
					Cursor c = db.getapuntores(pendienteList.get(position)
							.get("idReservation").toString());

					Log.e("System out", "Player length " + c.getCount());

					tv_setCount.setText(String.valueOf(getLength));

					// Player counts 0 to 4 fill that many of the four ball images, e.g. 3 players
					// gives three filled and one empty; a count above four matches no branch and
					// leaves the images from the row's previous use.
					if (c.getCount() == 0) {
						Log.e("System out", "Player length 0 " + c.getCount());
						img_players1
								.setImageResource(R.drawable.ball_icon3_list_game_page);
						img_players2
								.setImageResource(R.drawable.ball_icon3_list_game_page);
						img_players3
								.setImageResource(R.drawable.ball_icon3_list_game_page);
						img_players4
								.setImageResource(R.drawable.ball_icon3_list_game_page);
					} else if (c.getCount() == 1) {
						Log.e("System out", "Player length 1 " + c.getCount());
						img_players1
								.setImageResource(R.drawable.ball_icon4_list_game_page);
						img_players2
								.setImageResource(R.drawable.ball_icon3_list_game_page);
						img_players3
								.setImageResource(R.drawable.ball_icon3_list_game_page);
						img_players4
								.setImageResource(R.drawable.ball_icon3_list_game_page);

					} else if (c.getCount() == 2) {
						Log.e("System out", "Player length 2 " + c.getCount());
						img_players1
								.setImageResource(R.drawable.ball_icon4_list_game_page);
						img_players2
								.setImageResource(R.drawable.ball_icon4_list_game_page);
						img_players3
								.setImageResource(R.drawable.ball_icon3_list_game_page);
						img_players4
								.setImageResource(R.drawable.ball_icon3_list_game_page);
					} else if (c.getCount() == 3) {
						Log.e("System out", "Player length 3 " + c.getCount());
						img_players1
								.setImageResource(R.drawable.ball_icon4_list_game_page);
						img_players2
								.setImageResource(R.drawable.ball_icon4_list_game_page);
						img_players3
								.setImageResource(R.drawable.ball_icon4_list_game_page);
						img_players4
								.setImageResource(R.drawable.ball_icon3_list_game_page);
					} else if (c.getCount() == 4) {
						Log.e("System out", "Player length 4 " + c.getCount());
						img_players1
								.setImageResource(R.drawable.ball_icon4_list_game_page);
						img_players2
								.setImageResource(R.drawable.ball_icon4_list_game_page);
						img_players3
								.setImageResource(R.drawable.ball_icon4_list_game_page);
						img_players4
								.setImageResource(R.drawable.ball_icon4_list_game_page);
					}
					c.close();
					db.close();

					// The tap re-queries the cache at tap time, so it lists the players stored by
					// the latest loader run rather than those counted when the row was bound.
					rowView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// ToolcontactList is the activity field that AyArrayAdapterTool reads
							// by position, so it is rebuilt here before that adapter is created.
							ToolcontactList = new ArrayList<HashMap<String, String>>();
							db.open();

							Cursor c = db.getapuntores(pendienteList.get(position)
									.get("idReservation").toString());
							// moveToFirst on an empty cursor leaves it after the last row, so the
							// loop body is skipped and the dialog opens with no names.
							c.moveToFirst();
							while (c.isAfterLast() == false) {

								HashMap<String, String> map = new HashMap<String, String>();
								String name=c.getString(c.getColumnIndex("name"));
								map.put("KEY_NAME", name);
								c.moveToNext();
								ToolcontactList.add(map);
							}
							c.close();
							db.close();

							dlplayers = new Dialog(Mis_ReservasActivity.this);
							dlplayers.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dlplayers.setContentView(R.layout.dialog_apunto_listplayers);
							// Back or the close icon dismiss the dialog; outside taps do not.
							dlplayers.setCanceledOnTouchOutside(false);
							dlplayers.setCancelable(true);

							ListView listViewPlayers = (ListView) dlplayers
									.findViewById(R.id.listplayers);
							final AyArrayAdapterTool adapter2 = new AyArrayAdapterTool(
									Mis_ReservasActivity.this,
									R.layout.inflate_playerlist, ToolcontactList);
							adapter2.notifyDataSetChanged();
							listViewPlayers.setAdapter(adapter2);

							ImageView Img_Close = (ImageView) dlplayers
									.findViewById(R.id.img_close);
							Img_Close.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									dlplayers.dismiss();
								}
							});

							dlplayers.show();
						}
					});
				}
				else if (meapunto == true) {
					Log.d("System out", "YEs in adapter3.............");
					// Rows that are not JoinMeMatches collapse the reservation cell and show 0 in
					// the count label; nothing else of theirs is bound in this branch.
					if (!pendienteList.get(position).get("parententityname")
							.equals("JoinMeMatches")) {
						linear_reservas.setVisibility(View.GONE);
						tv_setCount.setText("0");
						Log.d("System out", "YEs in adapter4");
					} else {

						Log.d("System out", "YEs in adapter5");
						linear_reservas.setVisibility(View.GONE);
						linear_apunto.setVisibility(View.VISIBLE);
						tv_setCount.setText(String.valueOf(getResLength));

						tv_rescancelada.setVisibility(View.GONE);
						// The cancelled label is hidden first so a recycled row does not keep it,
						// then shown only for status Anulada.
						if (pendienteList.get(position).get("status")
								.equals("Anulada")) {
							tv_rescancelada.setVisibility(View.VISIBLE);
						}
						tv_padel.setText(pendienteList.get(position).get(
								TAG_RESOURCEDESCRIPTION).toString());
						db.open();

						Cursor c = db.getapuntores(pendienteList.get(position)
								.get("idReservation").toString());
						// The count label takes getResLength above and getLength here, so the
						// join-match count is what stays.
						tv_setCount.setText(String.valueOf(getLength));

						Log.e("System out", "Player length me apunto "
								+ c.getCount());
						if (c.getCount() == 0) {
							Log.e("System out", "Player length me apunto 0 "
									+ c.getCount());
							img_players1
									.setImageResource(R.drawable.ball_icon3_list_game_page);
							img_players2
									.setImageResource(R.drawable.ball_icon3_list_game_page);
							img_players3
									.setImageResource(R.drawable.ball_icon3_list_game_page);
							img_players4
									.setImageResource(R.drawable.ball_icon3_list_game_page);
						} else if (c.getCount() == 1) {
							Log.e("System out", "Player length me apunto1  "
									+ c.getCount());
							img_players1
									.setImageResource(R.drawable.ball_icon4_list_game_page);
							img_players2
									.setImageResource(R.drawable.ball_icon3_list_game_page);
							img_players3
									.setImageResource(R.drawable.ball_icon3_list_game_page);
							img_players4
									.setImageResource(R.drawable.ball_icon3_list_game_page);

						} else if (c.getCount() == 2) {
							Log.e("System out", "Player length me apunto 2 "
									+ c.getCount());
							img_players1
									.setImageResource(R.drawable.ball_icon4_list_game_page);
							img_players2
									.setImageResource(R.drawable.ball_icon4_list_game_page);
							img_players3
									.setImageResource(R.drawable.ball_icon3_list_game_page);
							img_players4
									.setImageResource(R.drawable.ball_icon3_list_game_page);
						} else if (c.getCount() == 3) {
							Log.e("System out", "Player length me apunto 3 "
									+ c.getCount());
							img_players1
									.setImageResource(R.drawable.ball_icon4_list_game_page);
							img_players2
									.setImageResource(R.drawable.ball_icon4_list_game_page);
							img_players3
									.setImageResource(R.drawable.ball_icon4_list_game_page);
							img_players4
									.setImageResource(R.drawable.ball_icon3_list_game_page);
						} else if (c.getCount() == 4) {
							Log.e("System out", "Player length me apunto 4 "
									+ c.getCount());
							img_players1
									.setImageResource(R.drawable.ball_icon4_list_game_page);
							img_players2
									.setImageResource(R.drawable.ball_icon4_list_game_page);
							img_players3
									.setImageResource(R.drawable.ball_icon4_list_game_page);
							img_players4
									.setImageResource(R.drawable.ball_icon4_list_game_page);
						}
						c.close();
						db.close();

						// Same date splitting as the flag 1 branch, but into the convertedDate2
						// and ...1 fields.
						SimpleDateFormat formate = new SimpleDateFormat(
								"dd/MM/yyyy HH:mm");
						String time = formate.format(pendienteList
								.get(position).get(TAG_STARTDATE));
						String languageToLoad = "es";
						locale = new Locale(languageToLoad);
						Locale.setDefault(locale);
						Configuration config = new Configuration();
						config.locale = locale;
						getApplicationContext().getResources()
								.updateConfiguration(config, null);
						String[] splitStart = time.split(" ");
						String date = splitStart[0];
						String hour = splitStart[1];
						tv_time.setText(hour);

						DateFormat df1 = new SimpleDateFormat("dd/MM/yyyy",
								Locale.ENGLISH);
						DateFormat df2 = new SimpleDateFormat(
								"EEE/dd/MMM/yyyy", locale);
						try {
							convertedDate2 = df2.format(df1.parse(date));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						String[] splitsdf = convertedDate2.split("/");
						currday1 = splitsdf[0];
						my_date1 = splitsdf[1];
						my_month1 = splitsdf[2];
						my_year1 = splitsdf[3];
						tv_dic.setText(my_date1 + " " + my_month1);
						tv_sab.setText(currday1);
						tv_year.setText(my_year1);
					}

					// Attached for every row reaching this branch, including the non-match rows
					// whose reservation cell is collapsed.
					rowView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							ToolcontactList = new ArrayList<HashMap<String, String>>();
							db.open();

							Cursor c = db.getapuntores(pendienteList
									.get(position).get("idReservation")
									.toString());
							c.moveToFirst();
							while (c.isAfterLast() == false) {

								HashMap<String, String> map = new HashMap<String, String>();
								String name = c.getString(c
										.getColumnIndex("name"));
								map.put("KEY_NAME", name);
								c.moveToNext();
								ToolcontactList.add(map);
							}
							c.close();
							db.close();

							dlplayers = new Dialog(Mis_ReservasActivity.this);
							dlplayers
									.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dlplayers
									.setContentView(R.layout.dialog_apunto_listplayers);
							dlplayers.setCanceledOnTouchOutside(false);
							dlplayers.setCancelable(true);

							ListView listViewPlayers = (ListView) dlplayers
									.findViewById(R.id.listplayers);
							final AyArrayAdapterTool adapter2 = new AyArrayAdapterTool(
									Mis_ReservasActivity.this,
									R.layout.inflate_playerlist, ToolcontactList);
							adapter2.notifyDataSetChanged();
							listViewPlayers.setAdapter(adapter2);

							ImageView Img_Close = (ImageView) dlplayers
									.findViewById(R.id.img_close);
							Img_Close.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									dlplayers.dismiss();
								}
							});

							dlplayers.show();
						}
					});

				} else {
					// History rows: join-in matches collapse the reservation cell and show 0,
					// while other reservations fill the reservation cell with their own date, time
					// and court views.
					Log.d("System out", "Yes here in semana");
					// Reservations Semana

					if (pendienteList.get(position).get("parententityname")
							.equals("JoinMeMatches")) {
						linear_reservas.setVisibility(View.GONE);
						tv_setCount.setText("0");
					} else {
						linear_reservas.setVisibility(View.VISIBLE);
						tv_setCount.setText(String.valueOf(getResLength));

						// Hidden first so a recycled row does not keep the label, then shown only
						// for status Anulada.
						tv_rescancelada.setVisibility(View.GONE);
						if (pendienteList.get(position).get("status")
								.equals("Anulada")) {
							tv_rescancelada.setVisibility(View.VISIBLE);
						}
						tv_respadel.setText(pendienteList.get(position).get(
								TAG_RESOURCEDESCRIPTION).toString());

						SimpleDateFormat formate = new SimpleDateFormat(
								"dd/MM/yyyy HH:mm");
						String time = formate.format(pendienteList
								.get(position).get(TAG_STARTDATE));
						String languageToLoad = "es";
						locale = new Locale(languageToLoad);
						Locale.setDefault(locale);
						Configuration config = new Configuration();
						config.locale = locale;
						getApplicationContext().getResources()
								.updateConfiguration(config, null);
						String[] splitStart = time.split(" ");
						String date = splitStart[0];
						String hour = splitStart[1];
						tv_restime1.setText(hour);

						DateFormat df1 = new SimpleDateFormat("dd/MM/yyyy",
								Locale.ENGLISH);
						DateFormat df2 = new SimpleDateFormat(
								"EEE/dd/MMM/yyyy", locale);
						try {
							// Shares convertedDate2 with the previous branch, so a parse failure
							// reuses whatever date was last formatted in either branch.
							convertedDate2 = df2.format(df1.parse(date));
						} catch (ParseException e) {
							e.printStackTrace();
						}
						String[] splitsdf = convertedDate2.split("/");
						currday1 = splitsdf[0];
						my_date1 = splitsdf[1];
						my_month1 = splitsdf[2];
						my_year1 = splitsdf[3];
						tv_resdic1.setText(my_date1 + " " + my_month1);
						tv_ressab1.setText(currday1);
						tv_resyear1.setText(my_year1);
					}
				}
			} catch (Exception e) {
				// Any failure only prints its trace, and the possibly half-bound row is still
				// returned.
				e.printStackTrace();
			}

			return rowView;
		}
	}

	/**
	 * Player names for the tapped row, rebuilt on each tap; each map holds a single KEY_NAME
	 * entry.
	 */
	ArrayList<HashMap<String, String>> ToolcontactList;

	/**
	 * Lists player names in the players dialog. getView reads ToolcontactList from the activity
	 * rather than the content passed in; both refer to the same list because the tap handler
	 * builds it just before creating this adapter. A fresh row is inflated on every call instead
	 * of reusing convertView.
	 */
	public class AyArrayAdapterTool extends
			ArrayAdapter<HashMap<String, String>> {
		public AyArrayAdapterTool(Context context, int resource,
				ArrayList<HashMap<String, String>> content) {
			super(context, resource, content);

		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.inflate_playerlist, null);

			try {
				ImageView Img = (ImageView) rowView.findViewById(R.id.imageView1);
				TextView Img_Name = (TextView) rowView
						.findViewById(R.id.textView1);
				Img_Name.setTypeface(tf);

				try {
					// The empty-string prefix turns a null name into the text "null" rather than
					// throwing.
					Img_Name.setText("" + ToolcontactList.get(position).get("KEY_NAME"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (ArrayIndexOutOfBoundsException e) {
			}

			return rowView;
		}
	}

	/**
	 * Current wall-clock time as HH:mm, e.g. 18:05; the history loaders store it in currtime.
	 */
	public String getcurrenttime(){
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");
		String formattedDate = df.format(c.getTime());
		return formattedDate;
	}

	/**
	 * Returns now truncated to the minute by formatting and reparsing, e.g. 18:05:42 becomes
	 * 18:05:00; returns null if the reparse fails.
	 */
	public Date getcomparetime(){
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		String formattedDate = df.format(c.getTime());
		Date compdate=null;
		try {
			compdate = df.parse(formattedDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return compdate;
	}

	/**
	 * Runs on a worker thread. Clears the player cache, requests reservations from today at 15:00
	 * to one month and five days later at 15:00, caches the players of every reservation and posts
	 * message 0 with flag 2 rows, or 4 on failure.
	 */
	public void getPendientesData() {
		currtime = getcurrenttime();
		// The cache is cleared before the request is sent, so a failed request leaves it empty.
		db.open();
		db.deleteMeApunto();
		db.deleteMeApuntoRes();
		Date d11 = new Date();
		SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");
		String aftermonth = sdf2.format(d11);
		Log.d("System out", "aftermonth.." + aftermonth);
		Calendar now1 = Calendar.getInstance();
		// Example: on 10/01/2015 the month step gives 10/02/2015 and the five days give
		// 15/02/2015, so the range is 10/01/2015 15:00 to 15/02/2015 15:00.
		now1.add(Calendar.MONTH, 1);
		now1.add(Calendar.DATE, 5);
		String todaydate = now1.get(Calendar.DATE) + "-"
				+ now1.get(Calendar.MONTH) + "-" + now1.get(Calendar.YEAR);
		Log.i("system out", "Pendientes---" + todaydate);
		SimpleDateFormat sdf1 = new SimpleDateFormat("dd/MM/yyyy");
		String output = sdf1.format(now1.getTime());
		pendienteList = new ArrayList<HashMap<String, Object>>();
		pendienteList.clear();

		JSONParser jParser = new JSONParser();
		String urlpend = "https://" + MyConstant.URl_tpc
				+ "/api/Reservations?startdate=" + aftermonth
				+ " 15:00&enddate=" + output + " 15:00&idsession="
				+ sessionid + "&idCustomer=" + cust_id + "&platformcode=200";

		// The spaces before each 15:00 become %20 in the final URL.
		respend = jParser.getJSONFromUrl(urlpend.replaceAll(" ", "%20")
				.replaceAll("'", "%27"), Mis_ReservasActivity.this);

		// Same array check as getApuntoData; anything else posts code 4 with no toast.
		if (respend.toString().trim().startsWith("[")) {
			try {
				JSONArray jarray = new JSONArray(respend);
				// Counts all returned reservations; every one becomes a row here.
				getResLength = jarray.length();
				for (int i = 0; i < jarray.length(); i++) {
					JSONObject obj = jarray.getJSONObject(i);
					String idReservation = obj.getString(TAG_IDRESERVATION);
					String startDate = obj.getString(TAG_STARTDATE);
					String endDate = obj.getString(TAG_ENDDATE);
					String idResource = obj.getString(TAG_IDRESOURCE);
					String ResourceDescription = obj
							.getString(TAG_RESOURCEDESCRIPTION);
					String anulable = obj.getString(TAG_ANULABLE);
					String name = obj.getString(TAG_NAME);
					String price = obj.getString(TAG_PRICE);
					String status = obj.getString(TAG_STATUS);
					parententityname = obj.getString(TAG_PARENTENTITYNAME);
					String idparententity = obj.getString(TAG_IDPARENTENTITY);
					String unixTime = obj.getString(TAG_UNIXTIME);
					JSONArray partners = obj.getJSONArray(TAG_Player);

					// Child data
					getChildLength = partners.length();
					for (int j = 0; j < partners.length(); j++) {
						SectionChild sc3 = new SectionChild();
						sc3.setIdPlayer(partners.getJSONObject(j).getString(
								"idPlayer"));
						sc3.setIdCustomer(partners.getJSONObject(j).getString(
								"idCustomer"));
						sc3.setName(partners.getJSONObject(j)
								.getString("name"));
						sc3.setImage(partners.getJSONObject(j).getString(
								"image"));
						// Unlike getApuntoData, the players of every reservation are cached,
						// whatever its parententityname; the database stays open for the whole
						// loop and is closed once after it.
						db.insertRes(
								idReservation,
								partners.getJSONObject(j).getString("idPlayer"),
								partners.getJSONObject(j).getString("idCustomer"),
								partners.getJSONObject(j).getString("name"),
								partners.getJSONObject(j).getString("image"));
					}

					HashMap<String, Object> map = new HashMap<String, Object>();
					SimpleDateFormat formate = new SimpleDateFormat(
							"dd/MM/yyyy HH:mm");
					Date dateConvert = formate.parse(startDate);
					String d1 = formate.format(dateConvert);
					Date d12 = formate.parse(d1);

					map.put(TAG_IDRESERVATION, idReservation);
					map.put(TAG_STARTDATE, d12);
					map.put(TAG_ENDDATE, endDate);
					map.put(TAG_IDRESOURCE, idResource);
					map.put(TAG_RESOURCEDESCRIPTION, ResourceDescription);
					map.put(TAG_ANULABLE, anulable);
					map.put(TAG_NAME, name);
					map.put(TAG_PRICE, price);
					map.put(TAG_STATUS, status);
					map.put(TAG_PARENTENTITYNAME, parententityname);
					map.put(TAG_IDPARENTENTITY, idparententity);
					map.put(TAG_UNIXTIME, unixTime);
					// Flag 2 sends the row through the meapunto checks in getView.
					map.put("flag", "2");
					pendienteList.add(map);
				}
				db.close();

				handler.sendEmptyMessage(0);
			} catch (final Exception e) {
				// Also closes the database when parsing fails midway through the loop.
				db.close();
				handler.sendEmptyMessage(4);
			}
		} else {

			handler.sendEmptyMessage(4);
		}

	}

	/**
	 * Runs on a worker thread. Requests reservations from one month ago to today, both at 15:00,
	 * and posts flag 2 rows. Unlike getPendientesData it leaves the player cache untouched, so
	 * getView counts whatever an earlier load stored for these reservation ids.
	 */
	public void getUltimaMesData() {
		currtime = getcurrenttime();
		Calendar now = Calendar.getInstance();
		now.add(Calendar.MONTH, -1);
		// Dates here are unpadded d-M-yyyy; Calendar.MONTH is zero-based, hence the +1. Example:
		// on 5/2/2015 the range is 5-1-2015 15:00 to 5-2-2015 15:00; on 31/3 the month step clamps
		// to the last day of February.
		String beforemonth = now.get(Calendar.DATE) + "-"
				+ (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.YEAR);
		Calendar now1 = Calendar.getInstance();
		now1.add(Calendar.MONTH, 0);
		String todaydate = now1.get(Calendar.DATE) + "-"
				+ (now1.get(Calendar.MONTH) + 1) + "-"
				+ now1.get(Calendar.YEAR);
		pendienteList = new ArrayList<HashMap<String, Object>>();
		pendienteList.clear();

		JSONParser jParser = new JSONParser();
		String REGISTRATION_URL = "https://" + MyConstant.URl_tpc
				+ "/api/Reservations?startdate=" + beforemonth + " " + "15:00"
				+ "&enddate=" + todaydate + " " + "15:00" + "&idsession="
				+ sessionid + "&idCustomer=" + cust_id + "&platformcode=200";

		REGISTRATION_URL = REGISTRATION_URL.replaceAll(" ", "%20").replaceAll(
				"'", "%27");
		// The reply goes into respend, so a code 2 toast would show this text.
		respend = jParser.getJSONFromUrl(REGISTRATION_URL, Mis_ReservasActivity.this);

		if (respend.toString().trim().startsWith("[")) {
			try {
				JSONArray jarray = new JSONArray(respend);
				// Counts every returned reservation; getView shows this count for non-match
				// history rows.
				getResLength = jarray.length();
				for (int i = 0; i < jarray.length(); i++) {
					JSONObject obj = jarray.getJSONObject(i);
					String idReservation = obj.getString(TAG_IDRESERVATION);
					String startDate = obj.getString(TAG_STARTDATE);
					String endDate = obj.getString(TAG_ENDDATE);
					String idResource = obj.getString(TAG_IDRESOURCE);
					String ResourceDescription = obj
							.getString(TAG_RESOURCEDESCRIPTION);
					String anulable = obj.getString(TAG_ANULABLE);
					String name = obj.getString(TAG_NAME);
					String price = obj.getString(TAG_PRICE);
					String status = obj.getString(TAG_STATUS);
					parententityname = obj.getString(TAG_PARENTENTITYNAME);
					String idparententity = obj.getString(TAG_IDPARENTENTITY);
					String unixTime = obj.getString(TAG_UNIXTIME);
					JSONArray partners = obj.getJSONArray(TAG_Player);

					// Child data
					getChildLength = partners.length();
					for (int j = 0; j < partners.length(); j++) {
						SectionChild sc3 = new SectionChild();
						sc3.setIdPlayer(partners.getJSONObject(j).getString(
								"idPlayer"));
						sc3.setIdCustomer(partners.getJSONObject(j).getString(
								"idCustomer"));
						sc3.setName(partners.getJSONObject(j)
								.getString("name"));
						sc3.setImage(partners.getJSONObject(j).getString(
								"image"));
					}

					// Each row gets the same keys as in getPendientesData, so getView binds both
					// kinds of row the same way.
					HashMap<String, Object> map = new HashMap<String, Object>();
					SimpleDateFormat formate = new SimpleDateFormat(
							"dd/MM/yyyy HH:mm");
					Date dateConvert = formate.parse(startDate);
					String d1 = formate.format(dateConvert);
					Date d11 = formate.parse(d1);

					map.put(TAG_IDRESERVATION, idReservation);
					map.put(TAG_STARTDATE, d11);
					map.put(TAG_ENDDATE, endDate);
					map.put(TAG_IDRESOURCE, idResource);
					map.put(TAG_RESOURCEDESCRIPTION, ResourceDescription);
					map.put(TAG_ANULABLE, anulable);
					map.put(TAG_NAME, name);
					map.put(TAG_PRICE, price);
					map.put(TAG_STATUS, status);
					map.put(TAG_PARENTENTITYNAME, parententityname);
					map.put(TAG_IDPARENTENTITY, idparententity);
					map.put(TAG_UNIXTIME, unixTime);
					map.put("flag", "2");
					pendienteList.add(map);
				}

				handler.sendEmptyMessage(0);
			} catch (final Exception e) {
				handler.sendEmptyMessage(4);
			}
		} else {

			handler.sendEmptyMessage(4);
		}

	}

	/**
	 * Requests join-in matches from the joinmematches endpoint for a single date one month ago and
	 * a fixed idresourcetype of 56, turns each match into a flag 1 row and posts message 0, or 4
	 * on failure. It sets getLength and leaves getResLength as it was.
	 */
	public void getUltimaMesApuntoData() {
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		String formattedDate = df.format(c.getTime());
		Calendar now = Calendar.getInstance();
		now.add(Calendar.MONTH, -1);
		String beforemonth = now.get(Calendar.DATE) + "-"
				+ (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.YEAR);
		pendienteList = new ArrayList<HashMap<String, Object>>();
		pendienteList.clear();

		JSONParser jParser = new JSONParser();
		String preferencerequest = "https://" + MyConstant.URl_tpc
				+ "//api/joinmematches?";
		// Example: on 5/2/2015 the date parameter is 5-1-2015; no time is appended to it.
		String apuntorequest = preferencerequest + "date=" + beforemonth
				+ "&idresourcetype=56" + "&idsession=" + sessionid
				+ "&idCustomer=" + cust_id + "&platformcode=200";

		response = jParser
				.getJSONFromUrl(apuntorequest.replaceAll(" ", "%20").replaceAll(
						"'", "%27"), Mis_ReservasActivity.this);

		if (response.toString().trim().startsWith("[")) {
			try {
				JSONArray jarray = new JSONArray(response);
				// Counts the matches returned; handler and getView can show it in the count label.
				getLength = jarray.length();

				for (int i = 0; i < jarray.length(); i++) {
					JSONObject obj = jarray.getJSONObject(i);

					// idMatch, playersNeeded, maxPlayers and isPlayer are activity fields, so
					// after the loop they hold the values of the last match.
					idMatch = obj.getString(TAG_IDMATCH);
					String start = obj.getString(TAG_START);
					String end = obj.getString(TAG_END);
					String timeout = obj.getString(TAG_TIMEOUT);
					String levelMin = obj.getString(TAG_LEVELMIN);
					// Read with the camel-case keys levelMax and playersNeeded, then stored under
					// the lower-case TAG_LEVELMAX and TAG_PLAYERNEEDED map keys.
					String levelmax = obj.getString("levelMax");
					playersNeeded = obj.getString("playersNeeded");
					maxPlayers = obj.getString(TAG_MAXPLAYERS);
					String sex = obj.getString(TAG_SEX);
					String tags = obj.getString(TAG_TAGS);
					String joinmetype = obj.getString(TAG_JOINMETYPE);
					String idJoinMeType = obj.getString(TAG_IDJOINMETYPE);
					String teacherName = obj.getString(TAG_TEACHERNAME);
					String description = obj.getString(TAG_DESCRIPTION);
					isPlayer = obj.getString(TAG_ISPLAYER);
					String resourcename = obj.getString(TAG_RESOURCENAME);
					String idResourceType = obj.getString(TAG_ID_RESOURCETYPE);
					String resourceType = obj.getString(TAG_RESOURCETYPE);

					JSONArray partners = obj.getJSONArray(TAG_Player);

					// Child data
					getChildLength = partners.length();
					for (int j = 0; j < partners.length(); j++) {
						SectionChild sc3 = new SectionChild();
						sc3.setIdPlayer(partners.getJSONObject(j).getString(
								"idPlayer"));
						sc3.setIdCustomer(partners.getJSONObject(j).getString(
								"idCustomer"));
						sc3.setName(partners.getJSONObject(j)
								.getString("name"));
						sc3.setImage(partners.getJSONObject(j).getString(
								"image"));
					}

					HashMap<String, Object> map = new HashMap<String, Object>();
					SimpleDateFormat formate = new SimpleDateFormat(
							"dd/MM/yyyy HH:mm");
					// The match's start field is parsed and stored under startDate so handler can
					// sort these rows with the others; these maps carry idMatch and no
					// idReservation.
					Date dateConvert = formate.parse(start);
					String d = formate.format(dateConvert);
					Date d1 = formate.parse(d);
					map.put(TAG_IDMATCH, idMatch);
					map.put(TAG_STARTDATE, d1);
					map.put(TAG_END, end);
					map.put(TAG_LEVELMIN, levelMin);
					map.put(TAG_LEVELMAX, levelmax);
					map.put(TAG_PLAYERNEEDED, playersNeeded);
					map.put(TAG_MAXPLAYERS, maxPlayers);
					map.put(TAG_SEX, sex);
					map.put(TAG_TAGS, tags);
					map.put(TAG_JOINMETYPE, joinmetype);
					map.put(TAG_IDJOINMETYPE, idJoinMeType);
					map.put(TAG_TEACHERNAME, teacherName);
					map.put(TAG_DESCRIPTION, description);
					map.put(TAG_ISPLAYER, isPlayer);
					map.put(TAG_RESOURCENAME, resourcename);
					map.put(TAG_ID_RESOURCETYPE, idResourceType);
					map.put(TAG_RESOURCETYPE, resourceType);
					// Flag 1 routes these rows to the join-in cell in getView.
					map.put("flag", "1");
					pendienteList.add(map);

				}
				handler.sendEmptyMessage(0);
			} catch (final Exception e) {
				handler.sendEmptyMessage(4);
			}
		} else {

			handler.sendEmptyMessage(4);
		}

	}

	/**
	 * Same as getUltimaMesData but starting seven days ago; it also logs the raw reply.
	 */
	public void getUltimaSemanaData() {
		currtime = getcurrenttime();
		Calendar now = Calendar.getInstance();
		// Example: on 3/3/2015 the range is 24-2-2015 15:00 to 3-3-2015 15:00; Calendar rolls the
		// month and year back across boundaries as needed.
		now.add(Calendar.DATE, -7);
		String beforedate = now.get(Calendar.DATE) + "-"
				+ (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.YEAR);
		Calendar now1 = Calendar.getInstance();
		now1.add(Calendar.MONTH, 0);
		pendienteList = new ArrayList<HashMap<String, Object>>();
		pendienteList.clear();
		String todaydate = now1.get(Calendar.DATE) + "-"
				+ (now1.get(Calendar.MONTH) + 1) + "-"
				+ now1.get(Calendar.YEAR);
		JSONParser jParser = new JSONParser();
		String REGISTRATION_URL = "https://" + MyConstant.URl_tpc
				+ "/api/Reservations?startdate=" + beforedate + " " + "15:00"
				+ "&enddate=" + todaydate + " " + "15:00" + "&idsession="
				+ sessionid + "&idCustomer=" + cust_id + "&platformcode=200";

		REGISTRATION_URL = REGISTRATION_URL.replaceAll(" ", "%20").replaceAll(
				"'", "%27");
		respend = jParser.getJSONFromUrl(REGISTRATION_URL, Mis_ReservasActivity.this);
		Log.i("System out", "Mis Reservas Activity :" + respend);

		if (respend.toString().trim().startsWith("[")) {
			try {
				JSONArray jarray = new JSONArray(respend);
				// Counts every returned reservation, including join-in matches that getView
				// collapses in this view.
				getResLength = jarray.length();
				for (int i = 0; i < jarray.length(); i++) {
					JSONObject obj = jarray.getJSONObject(i);
					String idReservation = obj.getString(TAG_IDRESERVATION);
					Log.d("System out", "idReservation " + idReservation);
					String startDate = obj.getString(TAG_STARTDATE);
					String endDate = obj.getString(TAG_ENDDATE);
					String idResource = obj.getString(TAG_IDRESOURCE);
					String ResourceDescription = obj
							.getString(TAG_RESOURCEDESCRIPTION);
					String anulable = obj.getString(TAG_ANULABLE);
					String name = obj.getString(TAG_NAME);
					String price = obj.getString(TAG_PRICE);
					String status = obj.getString(TAG_STATUS);
					parententityname = obj.getString(TAG_PARENTENTITYNAME);
					String idparententity = obj.getString(TAG_IDPARENTENTITY);
					String unixTime = obj.getString(TAG_UNIXTIME);
					JSONArray partners = obj.getJSONArray(TAG_Player);

					// Child data
					getChildLength = partners.length();
					for (int j = 0; j < partners.length(); j++) {
						SectionChild sc3 = new SectionChild();
						sc3.setIdPlayer(partners.getJSONObject(j).getString(
								"idPlayer"));
						sc3.setIdCustomer(partners.getJSONObject(j).getString(
								"idCustomer"));
						sc3.setName(partners.getJSONObject(j)
								.getString("name"));
						sc3.setImage(partners.getJSONObject(j).getString(
								"image"));
					}

					HashMap<String, Object> map = new HashMap<String, Object>();
					SimpleDateFormat formate = new SimpleDateFormat(
							"dd/MM/yyyy HH:mm");
					Date dateConvert = formate.parse(startDate);
					String d1 = formate.format(dateConvert);
					Date d11 = formate.parse(d1);
					Log.d("System out", idReservation + " ....datas.... " + d11);

					map.put(TAG_IDRESERVATION, idReservation);
					map.put(TAG_STARTDATE, d11);
					map.put(TAG_ENDDATE, endDate);
					map.put(TAG_IDRESOURCE, idResource);
					map.put(TAG_RESOURCEDESCRIPTION, ResourceDescription);
					map.put(TAG_ANULABLE, anulable);
					map.put(TAG_NAME, name);
					map.put(TAG_PRICE, price);
					map.put(TAG_STATUS, status);
					map.put(TAG_PARENTENTITYNAME, parententityname);
					map.put(TAG_IDPARENTENTITY, idparententity);
					map.put(TAG_UNIXTIME, unixTime);
					// Flag 2 plus meapunto set to false by the caller means getView shows these
					// rows in the reservation cell.
					map.put("flag", "2");
					pendienteList.add(map);

				}

				handler.sendEmptyMessage(0);

			} catch (final Exception e) {
				handler.sendEmptyMessage(4);
			}
		} else {

			handler.sendEmptyMessage(4);
		}

	}

	/**
	 * Same as getUltimaMesApuntoData with the date set seven days back, e.g. 24-2-2015 when run on
	 * 3/3/2015.
	 */
	public void getUltimaSemanaApuntoData() {
		Calendar now = Calendar.getInstance();
		now.add(Calendar.DATE, -7);
		String beforedate = now.get(Calendar.DATE) + "-"
				+ (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.YEAR);
		pendienteList = new ArrayList<HashMap<String, Object>>();
		pendienteList.clear();

		JSONParser jParser = new JSONParser();
		String preferencerequest = "https://" + MyConstant.URl_tpc
				+ "//api/joinmematches?";
		String apuntorequest = preferencerequest + "date=" + beforedate
				+ "&idresourcetype=56" + "&idsession=" + sessionid
				+ "&idCustomer=" + cust_id + "&platformcode=200";

		response = jParser
				.getJSONFromUrl(apuntorequest.replaceAll(" ", "%20").replaceAll(
						"'", "%27"), Mis_ReservasActivity.this);

		if (response.toString().trim().startsWith("[")) {
			try {
				JSONArray jarray = new JSONArray(response);
				// Replaces getLength with this reply's match count.
				getLength = jarray.length();

				for (int i = 0; i < jarray.length(); i++) {
					JSONObject obj = jarray.getJSONObject(i);

					idMatch = obj.getString(TAG_IDMATCH);
					String start = obj.getString(TAG_START);
					String end = obj.getString(TAG_END);
					String timeout = obj.getString(TAG_TIMEOUT);
					String levelMin = obj.getString(TAG_LEVELMIN);
					String levelmax = obj.getString("levelMax");
					playersNeeded = obj.getString("playersNeeded");
					maxPlayers = obj.getString(TAG_MAXPLAYERS);
					String sex = obj.getString(TAG_SEX);
					String tags = obj.getString(TAG_TAGS);
					String joinmetype = obj.getString(TAG_JOINMETYPE);
					String idJoinMeType = obj.getString(TAG_IDJOINMETYPE);
					String teacherName = obj.getString(TAG_TEACHERNAME);
					String description = obj.getString(TAG_DESCRIPTION);
					isPlayer = obj.getString(TAG_ISPLAYER);
					String resourcename = obj.getString(TAG_RESOURCENAME);
					String idResourceType = obj.getString(TAG_ID_RESOURCETYPE);
					String resourceType = obj.getString(TAG_RESOURCETYPE);

					JSONArray partners = obj.getJSONArray(TAG_Player);

					// Child data
					getChildLength = partners.length();
					for (int j = 0; j < partners.length(); j++) {
						SectionChild sc3 = new SectionChild();
						sc3.setIdPlayer(partners.getJSONObject(j).getString(
								"idPlayer"));
						sc3.setIdCustomer(partners.getJSONObject(j).getString(
								"idCustomer"));
						sc3.setName(partners.getJSONObject(j)
								.getString("name"));
						sc3.setImage(partners.getJSONObject(j).getString(
								"image"));
					}

					HashMap<String, Object> map = new HashMap<String, Object>();
					SimpleDateFormat formate = new SimpleDateFormat(
							"dd/MM/yyyy HH:mm");
					// As in the monthly version, the match's start is stored under startDate so
					// the shared sort in handler works.
					Date dateConvert = formate.parse(start);
					String d = formate.format(dateConvert);
					Date d1 = formate.parse(d);
					map.put(TAG_IDMATCH, idMatch);
					map.put(TAG_STARTDATE, d1);
					map.put(TAG_END, end);
					map.put(TAG_LEVELMIN, levelMin);
					map.put(TAG_LEVELMAX, levelmax);
					map.put(TAG_PLAYERNEEDED, playersNeeded);
					map.put(TAG_MAXPLAYERS, maxPlayers);
					map.put(TAG_SEX, sex);
					map.put(TAG_TAGS, tags);
					map.put(TAG_JOINMETYPE, joinmetype);
					map.put(TAG_IDJOINMETYPE, idJoinMeType);
					map.put(TAG_TEACHERNAME, teacherName);
					map.put(TAG_DESCRIPTION, description);
					map.put(TAG_ISPLAYER, isPlayer);
					map.put(TAG_RESOURCENAME, resourcename);
					map.put(TAG_ID_RESOURCETYPE, idResourceType);
					map.put(TAG_RESOURCETYPE, resourceType);
					// Flag 1 rows from here are bound with the join-in cell, whatever meapunto
					// holds.
					map.put("flag", "1");
					pendienteList.add(map);

				}
				handler.sendEmptyMessage(0);
			} catch (final Exception e) {
				handler.sendEmptyMessage(4);
			}
		} else {

			handler.sendEmptyMessage(4);
		}

	}

}
