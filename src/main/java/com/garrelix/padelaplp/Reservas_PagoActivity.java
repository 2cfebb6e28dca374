/*
 * Runs the payment step for one court reservation: it reads the booking from intent extras,
 * fetches the customer's vouchers in the background, and then enables the pay-at-club,
 * wallet-voucher and card (TPV) buttons. Every network call runs on a worker thread started by
 * callDialog, which dispatches on typeString through getData. Results come back to the UI thread
 * as handler message codes: code 3 refreshes the buttons through setData, and the other codes show
 * a result dialog or a toast. A successful booking opens a details dialog, which can add or remove
 * a calendar reminder and share the booking by email or SMS. The SharedPreferences file "MyPref"
 * carries session data and one-shot flags (flag_tpv_success, flag_tpv, flag_alter) between this
 * screen and others, and each flag is cleared as soon as it is read.
 */
package com.garrelix.padelaplp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.garrelix.PADELINDOORCENTER.R;
import com.garrelix.http.HttpConnection;
import com.garrelix.http.JSONParser;
import com.garrelix.padelparser.MyConstant;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the clicks of its own buttons and close image, because onClick compares the clicked view
 * by identity against the stored view fields.
 */
public class Reservas_PagoActivity extends Activity implements OnClickListener
{
	Typeface tf;
	private SharedPreferences preferences;
	private Editor editor;
	JSONParser jParser = new JSONParser();
	/**
	 * custid, sessionid, email and phone come from "MyPref" in onCreate. total is the price as
	 * text and is only parsed as a float in setData.
	 */
	String sessionid,id_Reservation,Nameofresource,total,custid,email,phone,new_sessionid,convertedDate;
	/**
	 * Holds a string resource id that is used only as a selector value. getData and setData switch
	 * on getvouncher, pagoenclub or bono to decide which request to run or which result to apply.
	 */
	int typeString;
	TextView txt_bookpadel,txt_bookdate,txt_bookhora,txt_bookduracion,txt_booktotaleuros,txt_bookselecion,Tv_Title;
	Button btn_bookpendiente,btn_bookbono,btn_booktpv;
	/**
	 * child_id, child_name and child_type are parallel lists from the intent, matched by index.
	 * setData reads the name and the type at the same position.
	 */
	ArrayList<String> child_name = new ArrayList<String>();
	ArrayList<String> child_id = new ArrayList<String>();
	ArrayList<String> child_type = new ArrayList<String>();
	/**
	 * tpv_name and tpv_value are parallel lists of form field names and values. onCreate turns
	 * them into hidden inputs in htmlData.
	 */
	ArrayList<String> tpv_name = new ArrayList<String>();
	ArrayList<String> tpv_value = new ArrayList<String>();
	/**
	 * The pay_* fields are filled by GetPaymentMethod from the last wallet voucher in the server
	 * response. They stay null when no such voucher is found.
	 */
	String pay_id,pay_balance,pay_idPaymentMethod,pay_paymentMethod,pay_type,user_name,voucherStrings,resourceName,allowPaymentPending,idResource,durationString,tpvUrl,result,timeout;
	private Editor eLogin;
	private SharedPreferences prefLogin;
	private SharedPreferences pref;
	/**
	 * totalBal and voucherBal are parsed in setData. If parsing fails, they keep their previous
	 * values, which start at 0.
	 */
	private float totalBal;
	private float voucherBal;
	/**
	 * Set to true only when the voucher response was a JSON array that parsed without an
	 * exception. setData will not enable the voucher button while it is false.
	 */
	private boolean flag_getVoucherArray = false;
	/**
	 * Set to true by the booking calls when the server answers with anything other than "OK".
	 * showResultOkDialog reads it to choose between the error text and the success path.
	 */
	private boolean flag_error = false;
	/**
	 * st holds the server's error or result message for the result dialog. htmlData holds the
	 * auto-submitting card-payment form, or stays empty when no TPV data came in.
	 */
	String duration,st,htmlData = "",email_dttime;
	ProgressDialog progressDialog;
	/**
	 * dtpago is the day of the month, MonthInDigit is a two-digit month, yearpago is the year, and
	 * daypago is the weekday text that the "EEE" pattern parses. horapago is expected as "HH:mm".
	 */
	String dtpago,horapago,monthpago,yearpago,daypago,MonthInDigit;
	Locale locale;
	/**
	 * Tells whether the calendar reminder is currently switched on. DialogBookingDetails resets it
	 * to false each time it opens.
	 */
	boolean almflag = false;
	/**
	 * booingdate is the booking date as yyyy-MM-dd for the log record. url_108 is a logging URL
	 * that callDialog requests before the booking call, and it is skipped while empty.
	 */
	String booingdate = "",url_108="",clubCode="";
	/**
	 * Filled in onCreate with the ids of the existing calendar events.
	 */
	int[] CalIds;
	/**
	 * Both formats take the default locale at the moment the activity object is built, which is
	 * before onCreate switches the locale to Spanish.
	 */
	private final SimpleDateFormat simpleDF12 = new SimpleDateFormat("yyyy-MM-dd");
	private final SimpleDateFormat simpleDF = new SimpleDateFormat("HH:mm");
	TextView tv_sub_apuntonotify1;
	ImageView img_close,Img_Alarm1;
	/**
	 * Set by AddCalendarEntry from the id of the inserted event, and read by DeleteCalendarEntry.
	 * It stays 0 until a reminder has been added.
	 */
	long event_del; //Used to get an event number

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_booking_pago);
		final String gmtTime = simpleDF.format(new Date());
		// All session values come from the same "MyPref" file that the other screens write. A
		// missing key yields an empty string.
		preferences = getSharedPreferences("MyPref", MODE_PRIVATE);
		editor = preferences.edit();
		custid = preferences.getString("id", "");
		sessionid = preferences.getString("sessionid", "");
		user_name = preferences.getString("username", "");
		phone = preferences.getString("phone", "");
		email = preferences.getString("email", "");
		clubCode=preferences.getString("clubCode", "");

		// Forces Spanish so that the locale-bound date formats below parse and print Spanish
		// weekday and month names. onStop switches the locale back to English.
		String languageToLoad = "es";
		locale = new Locale(languageToLoad);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getApplicationContext().getResources().updateConfiguration(config, null);


		// flag_tpv_success is a one-shot marker set after a card payment. When it is set, the else
		// branch clears it and shows the booking details straight away instead of the payment
		// choices.
		if(!preferences.getBoolean("flag_tpv_success", false))
		{
			// The later steps need the "duracion", "MonthInDigit" and "allowPaymentPending"
			// extras. Without a bundle these fields stay null.
			Bundle bdl=getIntent().getExtras();

			if(bdl!=null)
			{
				resourceName=bdl.getString("resourceName");
				Nameofresource=bdl.getString("Nameofresource");
				total=bdl.getString("total");
				id_Reservation = bdl.getString("idReservation");
				idResource=bdl.getString("idResource");
				duration=bdl.getString("duracion");

				dtpago=bdl.getString("dtpago");
				horapago=bdl.getString("horapago");
				monthpago=bdl.getString("monthpago");
				MonthInDigit=bdl.getString("MonthInDigit");
				yearpago=bdl.getString("yearpago");
				daypago=bdl.getString("daypago");
				allowPaymentPending=bdl.getString("allowPaymentPending");
				durationString = bdl.getString("durationString");
			}

			// date convert --------------

			DateFormat df1 = new SimpleDateFormat("dd/MM/yyyy EEE",locale);

			DateFormat df2 = new SimpleDateFormat("EEE dd MMM 'de' yyyy",locale);

			try {

				// The parsed text has the form "day/month/year weekday". convertedDate gets the
				// long Spanish form, and booingdate gets the yyyy-MM-dd form for the log record.
				// On a ParseException both keep their previous values: convertedDate null and
				// booingdate "".
				convertedDate=df2.format(df1.parse(dtpago+"/"+MonthInDigit+"/"+yearpago+" "+daypago)); 
				booingdate=simpleDF12.format(df1.parse(dtpago+"/"+MonthInDigit+"/"+yearpago+" "+daypago)); 
			} catch (ParseException e1) {
				e1.printStackTrace();
			}

			// The duration is given in minutes. For example, "90" gives 5400 s, so hours = 1 and
			// minutes = 30, and the text is "1 : 30 hora". "60" gives "1 hora", and "45" gives "0
			// : 45 hora". This value replaces any durationString that came in the extras.
			long seconds = Long.parseLong(duration) * 60;
			long hours = seconds / 3600;
			long minutes = (seconds % 3600) / 60;


			if(hours>0)
			{	
				// The "minutes" preference is false when the booking lasts an hour or more, and
				// true when it is under an hour.
				Editor editor = preferences.edit();
				editor.putBoolean("minutes", false);
				editor.commit();

				durationString=hours+" : "+minutes+ " hora";		
				if(minutes==0){
					durationString=hours+ " hora";		
				}  
				else{
					durationString=hours+" : "+minutes+ " hora";		
				}
			}
			else
			{
				Editor editor = preferences.edit();
				editor.putBoolean("minutes", true);
				editor.commit();
				durationString="0 : "+minutes+" hora";
			}

			// The "id", "name" and "type" list extras must be present, because child_id.size() is
			// called next. setData later walks child_name and child_type.
			child_id=getIntent().getStringArrayListExtra("id");
			child_name=getIntent().getStringArrayListExtra("name");
			child_type=getIntent().getStringArrayListExtra("type");

			for(int i=0;i<child_id.size();i++)
			{
			}

			// flag_tpv is another one-shot flag. When it is set, the TPV fields become a form that
			// posts to tpvUrl as soon as the page loads, and every attribute is HTML-escaped
			// through htmlAttribute. The flag is cleared so that a later start does not rebuild
			// the form.
			if(preferences.getBoolean("flag_tpv", false))
			{
				tpv_name=getIntent().getStringArrayListExtra("tpv_name");
				tpv_value=getIntent().getStringArrayListExtra("tpv_value");
				tpvUrl=getIntent().getStringExtra("tpvUrl");

				htmlData = "<html><style type='text/css'>body {font-family:Arial; font-size:12;}</style><body onload=\'document.form1.submit();\'>"
						+"<form id='form1' name='form1' method='post' action='"+htmlAttribute(tpvUrl)+"'>";
				for(int i=0;i<tpv_name.size();i++)
				{		
					htmlData += "<input type='hidden' name='" + htmlAttribute(tpv_name.get(i)) + "' value='" + htmlAttribute(tpv_value.get(i)) + "'>";
				}
				htmlData += "</form</body></html>";

				Editor editor = preferences.edit();
				editor.putBoolean("flag_tpv", false);
				editor.commit();
			}

			tf=Typeface.createFromAsset(getAssets(),"BebasNeue.otf");
			Tv_Title = (TextView) findViewById(R.id.textView1);
			Tv_Title.setTypeface(tf);
			Tv_Title.setText(MyConstant.header);

			txt_bookpadel=(TextView) findViewById(R.id.txt_bookpadel);
			txt_bookpadel.setTypeface(tf);
			txt_bookpadel.setText(resourceName);

			txt_bookdate=(TextView) findViewById(R.id.txt_bookdate);
			txt_bookdate.setTypeface(tf);
			txt_bookhora=(TextView) findViewById(R.id.txt_bookhora);
			txt_bookhora.setText("HORA: "+horapago);
			txt_bookhora.setTypeface(tf);
			txt_bookduracion=(TextView) findViewById(R.id.txt_bookduracion);
			txt_bookduracion.setTypeface(tf);
			txt_booktotaleuros=(TextView) findViewById(R.id.txt_booktotaleuros);
			txt_booktotaleuros.setTypeface(tf);
			txt_booktotaleuros.setText(total+" €");
			txt_bookselecion=(TextView) findViewById(R.id.txt_bookselecion);
			txt_bookselecion.setTypeface(tf);
			btn_bookpendiente=(Button) findViewById(R.id.btn_bookpendiente);
			btn_bookpendiente.setTypeface(tf);
			btn_bookpendiente.setOnClickListener(this);
			btn_bookbono=(Button) findViewById(R.id.btn_bookbono);
			btn_bookbono.setTypeface(tf);
			btn_bookbono.setOnClickListener(this);
			btn_booktpv=(Button) findViewById(R.id.btn_booktpv);
			btn_booktpv.setTypeface(tf);
			btn_booktpv.setOnClickListener(this);

			img_close=(ImageView) findViewById(R.id.img_close);
			img_close.setOnClickListener(this);

			txt_bookduracion.setText("DURACIÓN: "+durationString);

			// Only the text "false", in any letter case, disables pay-at-club. Any other value
			// leaves the button enabled.
			if(allowPaymentPending.equalsIgnoreCase("false"))
			{
				btn_bookpendiente.setEnabled(false);
				btn_bookpendiente.setBackgroundResource(R.drawable.black_btn);
			}
			else
			{
				btn_bookpendiente.setBackgroundResource(R.drawable.grass_btn);
			}


			// Builds "weekday day Mon de year" with a Spanish month abbreviation. If the month is
			// not "01" to "12", none of the branches runs and the layout's own text stays.
			if (MonthInDigit.equals("01")) 
			{
				txt_bookdate.setText(daypago + " " + dtpago + " " + "Ene" + " " + "de " + yearpago);
			} 
			else if (MonthInDigit.equals("02")) 
			{
				txt_bookdate.setText(daypago + " " +dtpago + " " + "Feb" + " " + "de " + yearpago);
			} 
			else if (MonthInDigit.equals("03")) 
			{
				txt_bookdate.setText(daypago + " " +dtpago + " " + "Mar" + " " + "de " + yearpago);
			} 
			else if (MonthInDigit.equals("04")) 
			{
				txt_bookdate.setText(daypago + " " +dtpago + " " + "Abr" + " " + "de " + yearpago);
			} 
			else if (MonthInDigit.equals("05")) 
			{	
				txt_bookdate.setText(daypago + " " +dtpago + " " + "May" + " " + "de " + yearpago);
			} 
			else if (MonthInDigit.equals("06")) 
			{
				txt_bookdate.setText(daypago + " " +dtpago + " " + "Jun" + " " + "de " + yearpago);
			} 
			else if (MonthInDigit.equals("07")) 
			{
				txt_bookdate.setText(daypago + " " +dtpago + " " + "Jul" + " " + "de " + yearpago);
			} 
			else if (MonthInDigit.equals("08")) 
			{
				txt_bookdate.setText(daypago + " " +dtpago + " " + "Ago" + " " + "de " + yearpago);
			} 
			else if (MonthInDigit.equals("09")) 
			{
				txt_bookdate.setText(daypago + " " +dtpago + " " + "Sep" + " " + "de " + yearpago);
			} 
			else if (MonthInDigit.equals("10")) 
			{
				txt_bookdate.setText(daypago + " " +dtpago + " " + "Oct" + " " + "de " + yearpago);
			} 
			else if (MonthInDigit.equals("11")) 
			{
				txt_bookdate.setText(daypago + " " +dtpago + " " + "Nov" + " " + "de " + yearpago);
			} 
			else if (MonthInDigit.equals("12")) 
			{
				txt_bookdate.setText(daypago + " " +dtpago + " " + "Dic" + " " + "de " + yearpago);
			}


			// flag_alter is a one-shot flag. When it is set, the stored "date_game" text replaces
			// the date built above, and the flag is cleared.
			if(preferences.getBoolean("flag_alter", false)){
				Editor editor_alter=preferences.edit();
				editor_alter.putBoolean("flag_alter", false);
				editor_alter.commit();
				txt_bookdate.setText(preferences.getString("date_game", ""));
				}
			

			// The date text shown here is saved as "txt_bookdate" so that the share messages and
			// the calendar description can reuse it later.
			Editor editor = preferences.edit();
			editor.putString("txt_bookdate", txt_bookdate.getText().toString());
			editor.commit();

			// The first background request loads the vouchers. It ends with message 3, and setData
			// then enables or disables the payment buttons.
			typeString=R.string.getvouncher;
			callDialog();
		}
		else
		{
			// Clearing the flag first means that a later start of this screen goes back to the
			// normal payment path.
			Editor editor = preferences.edit();
			editor.putBoolean("flag_tpv_success", false);
			editor.commit();

			Bundle bdl=getIntent().getExtras();

			if(bdl!=null)
			{
				resourceName=bdl.getString("resourceName");
				Nameofresource=bdl.getString("Nameofresource");
				total=bdl.getString("total");
				id_Reservation = bdl.getString("idReservation");
				duration=bdl.getString("duracion");
				MonthInDigit=bdl.getString("MonthInDigit");
				dtpago=bdl.getString("dtpago");
				horapago=bdl.getString("horapago");
				monthpago=bdl.getString("monthpago");
				yearpago=bdl.getString("yearpago");
				daypago=bdl.getString("daypago");
				durationString = bdl.getString("durationString");
			}
			
			// date convert --------------

			DateFormat df1 = new SimpleDateFormat("dd/MM/yyyy EEE",locale);

			DateFormat df2 = new SimpleDateFormat("EEE dd MMM 'de' yyyy",locale);

			try {

				convertedDate=df2.format(df1.parse(dtpago+"/"+MonthInDigit+"/"+yearpago+" "+daypago)); 
				booingdate=simpleDF12.format(df1.parse(dtpago+"/"+MonthInDigit+"/"+yearpago+" "+daypago)); 
			} catch (ParseException e1) {
				e1.printStackTrace();
			}

			// This path shows the details dialog directly. The payment buttons are not bound here,
			// so only the dialog can be used.
			DialogBookingDetails();
		}

		
		 // Reads the id column of every calendar event into CalIds. CNames is used only for its
		 // length. Any failure, such as a missing calendar permission, is printed and otherwise
		 // ignored.
		 Cursor cursor = null;
		  try
		    {
		      String[] l_projection = new String[] { "1" };
		      Uri l_eventUri = Uri.parse("content://com.android.calendar/events");
		       cursor =getContentResolver().query(l_eventUri, l_projection, null, null, null); 
		      cursor.moveToFirst();
		      String[] CNames = new String[cursor.getCount()];
		      CalIds = new int[cursor.getCount()];

		      for (int i = 0; i < CNames.length; i++) 
		      {
		        CalIds[i] = cursor.getInt(0);
		        cursor.moveToNext();
		      }
		      cursor.close();
		    }
		    catch (Exception e) 
		    {  e.printStackTrace(); }
	}

	/**
	 * A null value becomes the literal text "null". Any other value is HTML-escaped so that quotes
	 * and angle brackets cannot break the generated form.
	 */
	private static String htmlAttribute(String value)
	{
		return value == null ? "null" : TextUtils.htmlEncode(value);
	}

	/**
	 * Shows a blocking progress dialog and resets flag_error, then starts a worker thread. The
	 * thread first sends the pending log URL, if there is one, and then runs the request chosen by
	 * typeString. The handler dismisses the progress dialog when the result arrives. url_108 is
	 * not reset here, so it is sent again on every later call until onClick replaces it.
	 */
	public void callDialog()
	{

		progressDialog = ProgressDialog.show(Reservas_PagoActivity.this,null,"Por favor, espere...");

		progressDialog.setCanceledOnTouchOutside(false);
		flag_error = false;

		new Thread(new Runnable() 
		{
			public void run()
			{
				if(!url_108.equals(""))
				{
					Log.i("System out", "108 :"+url_108);
					call_108_url(url_108);
				}	
				getData();
			}
		}).start();
	}

	/**
	 * Escapes spaces and single quotes before requesting the log URL. The response is only logged,
	 * and any exception is swallowed, so the booking request that follows runs whatever the
	 * outcome.
	 */
	public void call_108_url(final String url_108)
	{
		try{
			Log.i("System out", "108 responce :"+url_108);

			String url = url_108.replaceAll(" ", "%20").replaceAll("'", "%27");

			HttpConnection htp=new HttpConnection(url);
			String responce=htp.connectionPoc();
			Log.i("System out", "108 responce :"+responce);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the worker thread. A typeString that matches none of the cases sends no message, and
	 * the progress dialog then stays on screen.
	 */
	public void getData()
	{
		switch (typeString) 
		{
		case R.string.pagoenclub:
			BookPendiente();	
			break;
		case R.string.bono:
			BookBonoMondero();
			break;
		case R.string.getvouncher:	
			GetPaymentMethod();
			break;

		}
	}

	/**
	 * Requests the customer's vouchers and handles the answer only when it starts with "[". Every
	 * entry whose paymentMethod matches "monedero" overwrites the pay_* fields, so the last match
	 * wins. It always ends with message 3, so setData runs on the UI thread whether or not the
	 * request succeeded.
	 */
	public void GetPaymentMethod()
	{
		String url = "https://"+MyConstant.URl_tpc+"/api/customervouchers?idcustomer=" + custid + "&idsession=" + sessionid + "&platformcode=200";

		url = url.replaceAll(" ","%20").replaceAll("\'", "%27");
		String response = jParser.getJSONFromUrl(url,this);

		if(response.toString().trim().startsWith("["))
		{
			try 
			{
				JSONArray jarray = new JSONArray(response);

				for (int i = 0; i < jarray.length(); i++) 
				{
					JSONObject obj = jarray.getJSONObject(i);

					String st = obj.getString("paymentMethod");

					String sp="",mone="";

					char test[] = st.toCharArray();

					// Keeps only the letters of "monedero", or finds the word, to detect the wallet voucher
					for(int j=0;j<test.length;j++){

						char c = test[j];
						String s = Character.toString(c);
						s=s.toLowerCase();
						if(s.equals("m") || s.equals("o") || s.equals("n")|| s.equals("e") || s.equals("d") || s.equals("r")){
							sp= sp+s;
							// Worked example for "Bono Monedero": "o" and "n" each start a run
							// that does not begin with "m", so the run resets. From "M" onward the
							// run grows to "monedero", which matches. Any run that starts with "m"
							// is kept, because it passes the first startsWith test.
							if(sp.startsWith("m") || sp.startsWith("mo") || sp.startsWith("mon") || sp.startsWith("mone") || sp.startsWith("moned") || sp.startsWith("monede")|| sp.startsWith("moneder")|| sp.startsWith("monedero")){
								mone= sp;
							}
							else{
								sp="";
							}
						}
					}

					if(mone.equals("monedero") || st.toLowerCase().contains("monedero")){

						pay_id = obj.getString("id");
						pay_balance = obj.getString("balance");
						pay_idPaymentMethod =obj.getString("idPaymentMethod");
						pay_paymentMethod = obj.getString("paymentMethod");
						pay_type =obj.getString("type");
					}

				}
				// This flag is true even when no entry matched "monedero". In that case
				// pay_balance stays null and setData's parse fails silently.
				flag_getVoucherArray = true;
			}

			catch (Exception e)
			{
				e.printStackTrace();
				flag_getVoucherArray = false;
			}
		}
		else
		{
			flag_getVoucherArray = false;
		}

		handler.sendEmptyMessage(3);
	}

	public void call_api()
	{
		try{
			HttpConnection htp=new HttpConnection("https://"+MyConstant.URl_tpc+"//api/newsession?apiKey="+MyConstant.APIKEY+"&platformcode=200");

			String responce=htp.connectionPoc();

			responce = "["+responce+"]";

			JSONArray jar = new JSONArray(responce);
			JSONObject job = jar.getJSONObject(0);
			new_sessionid=job.getString("sessionId");

			BookPendiente();
		}
		catch(Exception e)
		{
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Posts the reservation id and session to confirmreservation. The reply is wrapped in "[...]"
	 * so that a single object can be read through JSONArray. A result of "OK" sends message 0. Any
	 * other result, or a reply with no result and an "error" key, stores the text in st and sends
	 * message 2. Any exception, including a reply that has neither key, sends message 1.
	 */
	public void BookPendiente()
	{
		try
		{
			String paymenturl = "idReservation=" +id_Reservation+"&idsession="+sessionid+"&platformcode=200";

			HttpConnection htp=new HttpConnection("https://"+MyConstant.URl_tpc+"/api/confirmreservation?");
			String responce=htp.excutePost(paymenturl);

			responce = "["+responce+"]";

			JSONArray jar = new JSONArray(responce);
			JSONObject job = jar.getJSONObject(0);

			if(job.has("result"))
			{
				if(job.getString("result").equals("OK"))
				{
					handler.sendEmptyMessage(0);
				}
				else
				{
					flag_error = true;
					st = job.getString("result");
					handler.sendEmptyMessage(2);
				}
			}
			else
			{
				flag_error = true;
				st = job.getString("error");
				handler.sendEmptyMessage(2);
			}
		}
		catch(Exception e)
		{
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Works like BookPendiente, but calls payandconfirmreservation and passes pay_idPaymentMethod,
	 * which comes from the wallet voucher. A successful reply sends message 4.
	 */
	public void BookBonoMondero()
	{	
		try{
			String paymenturl = "idReservation=" +id_Reservation+"&idsession="+sessionid+"&idPaymentMethod="+pay_idPaymentMethod+"&platformcode=200";

			HttpConnection htp=new HttpConnection("https://"+MyConstant.URl_tpc+"/api/payandconfirmreservation");
			String responce=htp.excutePost(paymenturl);

			responce = "["+responce+"]";

			JSONArray jar = new JSONArray(responce);
			JSONObject job = jar.getJSONObject(0);

			if(job.has("result"))
			{
				if(job.getString("result").equals("OK"))
				{
					handler.sendEmptyMessage(4);
				}
				else
				{
					flag_error = true;
					st = job.getString("result");
					handler.sendEmptyMessage(2);
				}
			}
			else
			{
				flag_error = true;
				st = job.getString("error");
				handler.sendEmptyMessage(2);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Runs on the UI thread after message 3. It decides which payment buttons to enable from the
	 * price, the voucher balance and the method types the intent passed in.
	 */
	public void setData()
	{
		switch (typeString) 
		{
		case R.string.getvouncher:
			try{
				totalBal=Float.parseFloat(total);
				// Changes a decimal comma to a dot, so "15,50" parses as 15.5.
				voucherStrings =pay_balance.replace(",", ".");
				voucherBal=Float.parseFloat(voucherStrings);
			}
			catch(Exception e){
			}
			
			String bonotype="";
			String tpvtype="";

			// Walks the method names with the same "monedero" letter match used in
			// GetPaymentMethod. The last wallet entry sets bonotype, and the last other entry sets
			// tpvtype.
			for(int i=0;i<child_name.size();i++){
				String st = child_name.get(i).toString();

				String sp="",mone="";

				char test[] = st.toCharArray();

				for(int j=0;j<test.length;j++){

					char c = test[j];
					String s = Character.toString(c);
					s=s.toLowerCase();
					if(s.equals("m") || s.equals("o") || s.equals("n")|| s.equals("e") || s.equals("d") || s.equals("r")){
						sp= sp+s;
						if(sp.startsWith("m") || sp.startsWith("mo") || sp.startsWith("mon") || sp.startsWith("mone") || sp.startsWith("moned") || sp.startsWith("monede")|| sp.startsWith("moneder")|| sp.startsWith("monedero")){
							mone= sp;
						}
						else{
							sp="";
						}
					}
				}

				if(mone.equals("monedero") || st.toLowerCase().contains("monedero")){

					bonotype=child_type.get(i);
				}
				else{

					tpvtype=child_type.get(i);
				}
			}


			// The voucher button is enabled only when the wallet type is "2", the vouchers loaded,
			// and the price fits the balance. For example, a total of "12.5" with a balance of
			// "20,00" enables it. A total of "25" disables it and shows the balance in red.
			if(bonotype.equals("2")){
				if(flag_getVoucherArray)
				{
					if(totalBal<=voucherBal)//ENABLE
					{
						btn_bookbono.setText(Html.fromHtml("<font color = '#ffffff'>BONO MONEDERO</font><br><font color = '#ffffff'>("+pay_balance+"&nbsp; €)</font>"));
						btn_bookbono.setEnabled(true);
						btn_bookbono.setBackgroundResource(R.drawable.grass_btn);
					}
					else if(totalBal>voucherBal)//DISABLE
					{
						btn_bookbono.setText(Html.fromHtml("<font color = '#ffffff'>BONO MONEDERO</font><br><font color = 'red'>\n "+pay_balance+"&nbsp; €) </font>"));
						btn_bookbono.setEnabled(false);
						btn_bookbono.setBackgroundResource(R.drawable.black_btn);
					}
				}
				else
				{
					btn_bookbono.setText(Html.fromHtml("<font color = '#ffffff'>BONO MONEDERO</font><br><font color = 'red'>\n "+pay_balance+"&nbsp; €) </font>"));
					btn_bookbono.setEnabled(false);
					btn_bookbono.setBackgroundResource(R.drawable.black_btn);
				}
			}
			else{
					btn_bookbono.setEnabled(false);
					btn_bookbono.setBackgroundResource(R.drawable.black_btn);
			}

			// Card payment is enabled only for method type "20", "21" or "22".
			if(tpvtype.equals("20") || tpvtype.equals("21") || tpvtype.equals("22")){

					btn_booktpv.setEnabled(true);
					btn_booktpv.setBackgroundResource(R.drawable.grass_btn);
			}
			else
				{
						btn_booktpv.setEnabled(false);
						btn_booktpv.setBackgroundResource(R.drawable.black_btn);
				}

			break;
		}
	}

	/**
	 * Messages are handled on the thread that created this Handler, which is the main thread for
	 * an activity field, so this is where the UI changes happen. Every message first dismisses the
	 * progress dialog. Codes 0 and 4 mean success, code 2 means the server rejected the booking,
	 * code 1 shows the invalid-session toast, and code 3 refreshes the buttons.
	 */
	Handler handler  = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			switch (msg.what) 
			{
			case 0:	
				showResultOkDialog();
				break;
			case 1:
				Toast.makeText(Reservas_PagoActivity.this, "La sesion no es valida", Toast.LENGTH_LONG).show();
				break;
			case 2:
				showResultOkDialog();
				break;
			case 3:
				setData();
				break;
			case 4:
				showResultOkDialog();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * The close image returns to ReservarActivity. Each payment button first builds a JSON log
	 * record whose payment_type names the method, and only then asks for confirmation or opens the
	 * card screen.
	 */
	@Override
	public void onClick(View v) 
	{
		if(v==img_close)
		{
			finish();
			Intent i = new Intent(Reservas_PagoActivity.this,ReservarActivity.class);
			startActivity(i);
		}
		else if(v==btn_bookpendiente)
			{
				try
				{
					String st = "https://paddle.example/json.php?action=LogData&json=";
					// Only the user, booking date, hour, contact, club code and reservation id
					// come from this booking. The other fields are fixed literals.
					String url_1081 = "[{\"User_id\":\""+custid+"\",\"Court\":\""+"0.24"+"\",\"bookingDate \":\""+booingdate+"\",\"hour\":\""+horapago+"\",\"booking_type\":\""+"general"+"\",\"unit\":\""+1+"\",\"contactId\":\""+phone+"\",\"email\":\""+email+"\",\"username\":\""+user_name+"\",\"duration\":\""+"120"+"\",\"pistaId\":\""+"56"+"\",\"pistaName\":\""+"Padel 2"+"\",\"deportId\":\""+"103"+"\",\"deportName\":\""+"Muro"+"\",\"payment_type\":\""+"PAGO EN CLUB"+"\",\"bookingFrom\":\""+"general"+"\",\"bookingIs\":\""+"Android"+"\",\"clubcode\":\""+clubCode+"\",\"extrainfo\":\""+"test data"+"\",\"reservationId\":\""+id_Reservation+"\",\"tpvDetails\":\""+""+"\"}]";

					// The whole JSON text is URL-encoded so that quotes, braces and spaces survive
					// as one query value.
					url_1081 = URLEncoder.encode(url_1081, "UTF-8");
					url_108=st+url_1081;

					// url_108 is sent by callDialog only after the user accepts the dialog.
					// Cancelling leaves it stored for the next confirmation.
					DialogPago();

				}
				catch(Exception e){
					e.printStackTrace();
				}

			}
			else if(v==btn_bookbono)
			{
				try
				{
					String st = "https://paddle.example/json.php?action=LogData&json=";
					String url_1081 = "[{\"User_id\":\""+custid+"\",\"Court\":\""+"0.24"+"\",\"bookingDate \":\""+booingdate+"\",\"hour\":\""+horapago+"\",\"booking_type\":\""+"general"+"\",\"unit\":\""+1+"\",\"contactId\":\""+phone+"\",\"email\":\""+email+"\",\"username\":\""+user_name+"\",\"duration\":\""+"120"+"\",\"pistaId\":\""+"56"+"\",\"pistaName\":\""+"Padel 2"+"\",\"deportId\":\""+"103"+"\",\"deportName\":\""+"Muro"+"\",\"payment_type\":\""+"Bono Monedero"+"\",\"bookingFrom\":\""+"general"+"\",\"bookingIs\":\""+"Android"+"\",\"clubcode\":\""+clubCode+"\",\"extrainfo\":\""+"test data"+"\",\"reservationId\":\""+id_Reservation+"\",\"tpvDetails\":\""+""+"\"}]";

					url_1081 = URLEncoder.encode(url_1081, "UTF-8");
					url_108=st+url_1081;

					DialogBono();		
				}
				catch(Exception e){
					e.printStackTrace();
				}

			}
			else if(v==btn_booktpv)
			{
				try
				{	
					String st = "https://paddle.example/json.php?action=LogData&json=";
					String url_1081 = "[{\"User_id\":\""+custid+"\",\"Court\":\""+"0.24"+"\",\"bookingDate \":\""+booingdate+"\",\"hour\":\""+horapago+"\",\"booking_type\":\""+"general"+"\",\"unit\":\""+1+"\",\"contactId\":\""+phone+"\",\"email\":\""+email+"\",\"username\":\""+user_name+"\",\"duration\":\""+"120"+"\",\"pistaId\":\""+"56"+"\",\"pistaName\":\""+"Padel 2"+"\",\"deportId\":\""+"103"+"\",\"deportName\":\""+"Muro"+"\",\"payment_type\":\""+"TPV"+"\",\"bookingFrom\":\""+"general"+"\",\"bookingIs\":\""+"Android"+"\",\"clubcode\":\""+clubCode+"\",\"extrainfo\":\""+"test data"+"\",\"reservationId\":\""+id_Reservation+"\",\"tpvDetails\":\""+""+"\"}]";

					url_1081 = URLEncoder.encode(url_1081, "UTF-8");

					// For card payment the log URL is not stored in url_108. It is passed on to
					// TPV_PaymentActivity instead.
					String url_108_tpv=st+url_1081;

					// TPV_PaymentActivity hands these on to the booking details once the card has paid.
					editor.putString("resourceName", resourceName).putString("total", total).putString("horapago", horapago).commit();
					// htmlData is empty unless flag_tpv was set when onCreate ran.
					Intent intent = new Intent(getApplicationContext(),TPV_PaymentActivity.class);
					intent.putExtra("htmlData", htmlData);
					intent.putExtra("id_Reservation", id_Reservation);
					intent.putExtra("durationString", durationString);
					intent.putExtra("url_108",url_108_tpv);

					startActivity(intent);	
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
	}

	/**
	 * Confirms a pay-at-club booking. Accepting sets typeString so that getData calls
	 * BookPendiente, and then starts the background request.
	 */
	private void DialogPago()
	{
		final Dialog dlpago = new Dialog(this);
		dlpago.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlpago.setContentView(R.layout.dialog_apunto_apuntarse);
		dlpago.setCanceledOnTouchOutside(false);
		dlpago.setCancelable(true);
		dlpago.dismiss();

		TextView textView1 = (TextView) dlpago.findViewById(R.id.textView1);
		textView1.setText("Confirmar reserva");
		textView1.append("\n"+MyConstant.header);

		ImageView Img_Aceptar=(ImageView) dlpago.findViewById(R.id.img_apunto_aceptar);
		Img_Aceptar.setOnClickListener(new OnClickListener() 
		{

			@Override
			public void onClick(View arg0) 
			{
				typeString=R.string.pagoenclub;
				callDialog();
				dlpago.dismiss();
			}
		});

		ImageView Img_Cancelar=(ImageView) dlpago.findViewById(R.id.img_apunto_cancelar);
		Img_Cancelar.setOnClickListener(new OnClickListener() 
		{

			@Override
			public void onClick(View arg0)
			{
				dlpago.dismiss();
			}
		});
		dlpago.show();
	}

	/**
	 * Shows the booking result for 3 seconds. On an error the server text replaces the layout's
	 * message. On success the details dialog opens when the timer fires. The delayed task still
	 * runs if the user closes the dialog earlier with the back button.
	 */
	public void showResultOkDialog()
	{
		final Dialog dlapuntoreg = new Dialog(this);
		dlapuntoreg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlapuntoreg.setContentView(R.layout.dialog_bookingsuccess);		
		dlapuntoreg.setCanceledOnTouchOutside(false);
		dlapuntoreg.setCancelable(true);
		dlapuntoreg.dismiss();

		TextView textView=(TextView) dlapuntoreg.findViewById(R.id.textView1);
		if(flag_error)
		{
			textView.setText(st.toUpperCase());
		}
		final ImageView img_correct=(ImageView)  dlapuntoreg.findViewById(R.id.img_correct);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			public void run() 
			{
				if(flag_error)
				{
					dlapuntoreg.dismiss();
				}
				else
				{
					DialogBookingDetails();
					dlapuntoreg.dismiss();
				}
			}
		}, 3000L);	
		dlapuntoreg.show();
	}

	/**
	 * Shows the booking summary with buttons for the reminder, sharing and returning to
	 * ReservarActivity. Img_Alarm1 and tv_sub_apuntonotify1 point at this dialog's views, so the
	 * alarm dialog's back arrow can update them.
	 */
	public void DialogBookingDetails()
	{
		almflag = false;
		final Dialog dlbookdetails = new Dialog(this);
		dlbookdetails.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlbookdetails.setContentView(R.layout.dialog_bookingdetails);
		dlbookdetails.setCanceledOnTouchOutside(false);
		dlbookdetails.setCancelable(true);
		dlbookdetails.dismiss();

		Img_Alarm1 = (ImageView) dlbookdetails.findViewById(R.id.img_alarm);
		tv_sub_apuntonotify1 = (TextView) dlbookdetails.findViewById(R.id.tv_sub_apuntonotify);

		TextView tv_booktext2 = (TextView)dlbookdetails.findViewById(R.id.tv_booktext2);
		tv_booktext2.setText(dtpago+"/"+MonthInDigit+"/"+yearpago);

		TextView tv_booktext3 = (TextView)dlbookdetails.findViewById(R.id.tv_booktext3);
		tv_booktext3.setText(dtpago+"/"+MonthInDigit+"/"+yearpago);

		TextView tv_booktext4 = (TextView)dlbookdetails.findViewById(R.id.tv_booktext4);
		tv_booktext4.setText(durationString);

		TextView tv_bookpadel = (TextView)dlbookdetails.findViewById(R.id.tv_bookpadel);
		tv_bookpadel.setText(Nameofresource);

		TextView tv_booktext5 = (TextView)dlbookdetails.findViewById(R.id.tv_booktext5);
		tv_booktext5.setText(resourceName);

		TextView tv_booktext6 = (TextView)dlbookdetails.findViewById(R.id.tv_booktext6);
		tv_booktext6.setText(total+" €");

		TextView tv_booktext7 = (TextView)dlbookdetails.findViewById(R.id.tv_booktext7);
		tv_booktext7.setText(MyConstant.header);

		TextView tv_booktext8 = (TextView)dlbookdetails.findViewById(R.id.tv_booktext8);
		tv_booktext8.setText(convertedDate);

		TextView tv_booktext9 = (TextView)dlbookdetails.findViewById(R.id.tv_booktext9);
		tv_booktext9.setText("Duración : "+durationString);

		TextView tv_booktext10 = (TextView)dlbookdetails.findViewById(R.id.tv_booktext10);
		tv_booktext10.setText("Hora de reserva :"+horapago);

		Button btn_book_alert = (Button) dlbookdetails.findViewById(R.id.btn_book_alert);
		Button btn_book_share = (Button) dlbookdetails.findViewById(R.id.btn_book_share);
		Button btn_book_aceptar = (Button) dlbookdetails.findViewById(R.id.btn_book_aceptar);

		btn_book_alert.setOnClickListener(new OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				// Syncs the reminder indicator with almflag before the alarm dialog opens on top.
				if(almflag)
				{
					Img_Alarm1.setVisibility(View.VISIBLE);
					tv_sub_apuntonotify1.setVisibility(View.VISIBLE);
				}
				else
				{
					almflag = false;
					Img_Alarm1.setVisibility(View.INVISIBLE);
					tv_sub_apuntonotify1.setVisibility(View.INVISIBLE);
				}
				DialogBookingAlarm();
			}
		});	

		btn_book_share.setOnClickListener(new OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				DialogBookingSharing();
			}
		});	

		btn_book_aceptar.setOnClickListener(new OnClickListener() 
		{

			@Override
			public void onClick(View arg0) 
			{
				
				Intent close = new Intent(Reservas_PagoActivity.this,ReservarActivity.class);
				startActivity(close);
				finish();
				dlbookdetails.dismiss();
			
			}
		});

		dlbookdetails.show();
	}

	/**
	 * Shows the reminder switch as a 0 to 100 slider. Only the two ends act: 0 removes the
	 * calendar event and 100 adds it. Positions in between change nothing.
	 */
	public void DialogBookingAlarm()
	{

		final Dialog dlbookalarm = new Dialog(this);
		dlbookalarm.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlbookalarm.setContentView(R.layout.dialog_bookingalarm);
		dlbookalarm.setCanceledOnTouchOutside(false);
		dlbookalarm.setCancelable(true);
		dlbookalarm.dismiss();

		final TextView tv_sub_activate = (TextView)dlbookalarm.findViewById(R.id.tv_sub_activate);
		final TextView tv_sub_deactivate = (TextView)dlbookalarm.findViewById(R.id.tv_sub_deactivate);

		final ImageView Img_Alarm = (ImageView) dlbookalarm.findViewById(R.id.img_alarm);

		TextView tv_sub_booktext3 = (TextView)dlbookalarm.findViewById(R.id.tv_sub_booktext3);
		tv_sub_booktext3.setText(dtpago+"/"+MonthInDigit+"/"+yearpago);

		TextView tv_sub_booktext4 = (TextView)dlbookalarm.findViewById(R.id.tv_sub_booktext4);
		tv_sub_booktext4.setText(durationString);

		final TextView tv_sub_booktext7 = (TextView)dlbookalarm.findViewById(R.id.tv_sub_booktext7);

		final TextView tv_sub_booktext8 = (TextView)dlbookalarm.findViewById(R.id.tv_sub_booktext8);

		final TextView tv_sub_date = (TextView)dlbookalarm.findViewById(R.id.tv_sub_date);
		tv_sub_date.setText(dtpago+"/"+MonthInDigit+"/"+yearpago);

		final TextView tv_sub_hours = (TextView)dlbookalarm.findViewById(R.id.tv_sub_hours);
		tv_sub_hours.setText(horapago);
		// Tapping the hour opens Calendar_ReminderActivity. That screen may change the
		// "STREMINDER_value" preference, which AddCalendarEntry reads for the reminder minutes.
		tv_sub_hours.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				Intent rem = new Intent(Reservas_PagoActivity.this,Calendar_ReminderActivity.class);
				startActivity(rem);
			}
		});	

		final TextView tv_sub_apuntonotify = (TextView)dlbookalarm.findViewById(R.id.tv_sub_apuntonotify);

		// Same month table as in onCreate, but with an upper-case "DE".
		if (MonthInDigit.equals("01")) 
		{
			tv_sub_booktext8.setText(daypago + " " + dtpago + " " + "Ene" + " " + "DE " + yearpago);
		} 
		else if (MonthInDigit.equals("02")) 
		{
			tv_sub_booktext8.setText(daypago + " " +dtpago + " " + "Feb" + " " + "DE " + yearpago);
		} 
		else if (MonthInDigit.equals("03")) 
		{
			tv_sub_booktext8.setText(daypago + " " +dtpago + " " + "Mar" + " " + "DE " + yearpago);
		} 
		else if (MonthInDigit.equals("04")) 
		{
			tv_sub_booktext8.setText(daypago + " " +dtpago + " " + "Abr" + " " + "DE " + yearpago);
		} 
		else if (MonthInDigit.equals("05")) 
		{	
			tv_sub_booktext8.setText(daypago + " " +dtpago + " " + "May" + " " + "DE " + yearpago);
		} 
		else if (MonthInDigit.equals("06")) 
		{
			tv_sub_booktext8.setText(daypago + " " +dtpago + " " + "Jun" + " " + "DE " + yearpago);
		} 
		else if (MonthInDigit.equals("07")) 
		{
			tv_sub_booktext8.setText(daypago + " " +dtpago + " " + "Jul" + " " + "DE " + yearpago);
		} 
		else if (MonthInDigit.equals("08")) 
		{
			tv_sub_booktext8.setText(daypago + " " +dtpago + " " + "Ago" + " " + "DE " + yearpago);
		} 
		else if (MonthInDigit.equals("09")) 
		{
			tv_sub_booktext8.setText(daypago + " " +dtpago + " " + "Sep" + " " + "DE " + yearpago);
		} 
		else if (MonthInDigit.equals("10")) 
		{
			tv_sub_booktext8.setText(daypago + " " +dtpago + " " + "Oct" + " " + "DE " + yearpago);
		} 
		else if (MonthInDigit.equals("11")) 
		{
			tv_sub_booktext8.setText(daypago + " " +dtpago + " " + "Nov" + " " + "DE " + yearpago);
		} 
		else if (MonthInDigit.equals("12")) 
		{
			tv_sub_booktext8.setText(daypago + " " +dtpago + " " + "Dic" + " " + "DE " + yearpago);
		}

		ImageView Img_Arrow_Back=(ImageView) dlbookalarm.findViewById(R.id.img_arrow_back);
		Img_Arrow_Back.setOnClickListener(new OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				dlbookalarm.dismiss();

				// Mirrors the slider state onto the details dialog before it becomes visible
				// again.
				if(almflag)
				{
					Img_Alarm1.setVisibility(View.VISIBLE);
					tv_sub_apuntonotify1.setVisibility(View.VISIBLE);
				}
				else
				{
					Img_Alarm1.setVisibility(View.INVISIBLE);
					tv_sub_apuntonotify1.setVisibility(View.INVISIBLE);
				}
			}
		});

		SeekBar sb = (SeekBar) dlbookalarm.findViewById(R.id.slider);
		sb.setMax(100);
		sb.setClickable(true);
		sb.setFocusable(true);
		sb.setEnabled(true);

		Resources res = getResources();
		Drawable drawable = res.getDrawable(R.drawable.slider1_my_profile_page);

		// The progress is set before the listener is attached, so opening the dialog never adds or
		// deletes a calendar event by itself.
		if(almflag)
		{
			sb.setProgress(100);
			tv_sub_activate.setTextColor(Color.parseColor("#4AA02C"));
			tv_sub_deactivate.setTextColor(Color.parseColor("#6d6b6b"));
			Img_Alarm.setVisibility(View.VISIBLE);
			tv_sub_apuntonotify.setVisibility(View.VISIBLE);
		}
		else
		{
			sb.setProgress(0);
			tv_sub_activate.setTextColor(Color.parseColor("#6d6b6b"));
			tv_sub_deactivate.setTextColor(Color.parseColor("#4AA02C"));
			Img_Alarm.setVisibility(View.INVISIBLE);
			tv_sub_apuntonotify.setVisibility(View.INVISIBLE);
		}

		sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() 
		{

			@Override
			public void onStopTrackingTouch(SeekBar arg0){}

			@Override
			public void onStartTrackingTouch(SeekBar arg0){}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) 
			{
				// Errors while deleting are ignored. When no reminder was added, event_del is
				// still 0.
				if(progress==0)
				{
					tv_sub_activate.setTextColor(Color.parseColor("#6d6b6b"));
					tv_sub_deactivate.setTextColor(Color.parseColor("#4AA02C"));
					almflag = false;
					Img_Alarm.setVisibility(View.INVISIBLE);
					tv_sub_apuntonotify.setVisibility(View.INVISIBLE);

					try
					{
						DeleteCalendarEntry(event_del);
					}
					catch (Exception e)
					{
						
					}
				}
				else if(progress==100)
				{
					tv_sub_activate.setTextColor(Color.parseColor("#4AA02C"));
					tv_sub_deactivate.setTextColor(Color.parseColor("#6d6b6b"));
					Img_Alarm.setVisibility(View.VISIBLE);
					tv_sub_apuntonotify.setVisibility(View.VISIBLE);

					almflag = true;

					try
					{
						// An exception here, such as a missing calendar permission or a horapago
						// without ":", is printed. almflag stays true even so.
						AddCalendarEntry();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}	
			}
		});
		dlbookalarm.show();
	}

	/**
	 * Offers email and SMS sharing of the booking text. Both reuse the saved "txt_bookdate"
	 * string. An exception from either intent, such as having no app to handle it, is swallowed
	 * and the dialog stays open.
	 */
	public void DialogBookingSharing()
	{
		final Dialog dlbooksharing = new Dialog(this);
		dlbooksharing.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlbooksharing.setContentView(R.layout.dialog_book_share);
		dlbooksharing.setCanceledOnTouchOutside(false);
		dlbooksharing.setCancelable(true);
		dlbooksharing.dismiss();

		final String emailsub = "Reserva en :"+MyConstant.header;

		Button Btn_Share_Email = (Button) dlbooksharing.findViewById(R.id.btn_share_email);
		Btn_Share_Email.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				try
				{
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					// A single empty address leaves the recipient for the user to enter in the
					// mail app.
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailsub);

					emailIntent.putExtra(Intent.EXTRA_TEXT, 	
							"Estimado ,\n"+"Esta es la reserva realizada en:"+MyConstant.header+"\nA continuación puedes ver todos los detalles:\n" +

							preferences.getString("txt_bookdate", "") +" \nHora :"+horapago+" \nPista:"+resourceName+" \nDuración:"+durationString+"\nGracias,"
							);
					startActivity(emailIntent);
					dlbooksharing.dismiss();
				}
				catch (Exception e)
				{
				}
			}
		});

		Button Btn_Share_SMS = (Button) dlbooksharing.findViewById(R.id.btn_share_sms);
		Btn_Share_SMS.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					String msg ="Esta es la reserva realizada en:"+MyConstant.header+"\n"+preferences.getString("txt_bookdate", "")+"\n"+"Inicio : \nHora :"+horapago+" \nPista:"+resourceName+" \nDuración:"+durationString;
					// Opens the messaging app through ACTION_VIEW with the "sms_body" extra, with
					// no recipient set.
					Intent sendIntent = new Intent(Intent.ACTION_VIEW);
					sendIntent.putExtra("sms_body", msg);
					sendIntent.setType("vnd.android-dir/mms-sms");
					startActivity(sendIntent);
					dlbooksharing.dismiss();
				}
				catch (Exception e)
				{
				}
			}
		});

		ImageView img_close = (ImageView) dlbooksharing.findViewById(R.id.img_close);
		img_close.setOnClickListener(new OnClickListener() 
		{

			@Override
			public void onClick(View arg0) 
			{
				dlbooksharing.dismiss();

			}
		});
		dlbooksharing.show();
	}

	/**
	 * Confirms a wallet-voucher payment. Accepting sets typeString so that getData calls
	 * BookBonoMondero.
	 */
	private void DialogBono()
	{
		final Dialog dlbono = new Dialog(this);
		dlbono.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlbono.setContentView(R.layout.dialog_apunto_apuntarse);
		dlbono.setCanceledOnTouchOutside(false);
		dlbono.setCancelable(true);
		dlbono.dismiss();

		TextView textView1 = (TextView) dlbono.findViewById(R.id.textView1);
		textView1.setText("Confirmar el pago \nde la reserva");

		ImageView Img_Aceptar=(ImageView) dlbono.findViewById(R.id.img_apunto_aceptar);
		Img_Aceptar.setOnClickListener(new OnClickListener() 
		{

			@Override
			public void onClick(View arg0) 
			{	
				typeString=R.string.bono;
				callDialog();
				dlbono.dismiss();
			}
		});

		ImageView Img_Cancelar=(ImageView) dlbono.findViewById(R.id.img_apunto_cancelar);
		Img_Cancelar.setOnClickListener(new OnClickListener() 
		{

			@Override
			public void onClick(View arg0) 
			{
				dlbono.dismiss();
			}
		});
		dlbono.show();
	}
	
	/**
	 * Inserts a calendar event for the booking, then a reminder row linked to it. horapago must be
	 * "HH:mm", so "18:30" gives hour 18 and minute 30. The month is reduced by 1 because Calendar
	 * months start at 0. Seconds and milliseconds keep the current time's values, because set()
	 * does not reset them.
	 */
	public void AddCalendarEntry()
	{
	  
		 String strDate = dtpago+"/"+MonthInDigit+"/"+yearpago;
		 String[] strings=horapago.split(":");

		  String hour=strings[0];
		  
		  String min=strings[1];
	     
	  
	     int millis = (Integer.parseInt(hour))*60*60*1000 + (Integer.parseInt(min))*60*1000;
	    
	     ContentValues values = new ContentValues();
	     
	     Uri EVENTS_URI = Uri.parse("content://com.android.calendar/events");
	     
	     Calendar cal = Calendar.getInstance();
	     cal.set(Integer.parseInt(yearpago),Integer.parseInt(MonthInDigit)-1,Integer.parseInt(dtpago),Integer.parseInt(hour),Integer.parseInt(min));
	     
	     // The event always goes into calendar 1.
	     values.put("calendar_id",1);
	     values.put("title", MyConstant.header+",Estimado ,");
	     values.put("allDay", 0);

	     values.put("dtstart", cal.getTimeInMillis());
	     // The end time is the start plus the duration in minutes. "90" adds 5,400,000 ms, and a
	     // null duration adds 1 minute.
	     values.put("dtend", cal.getTimeInMillis()+(duration==null ? 1 : Long.parseLong(duration))*60*1000);
	     values.put("description", "\n"+"Esta es la reserva realizada en:"+MyConstant.header+"\n"+"A continuación puedes ver todos los detalles:\n" +preferences.getString("txt_bookdate", "") +" \nHora :"+horapago+" \nPista:"+resourceName+" \nDuración:"+durationString+"\n"+"Gracias,");
	     values.put("eventTimezone", TimeZone.getDefault().getID());
	     values.put("eventLocation", "@home");
	     values.put("hasAlarm", 1);
	     values.put("eventStatus", 1);
	     // The insert returns the new event's URI, and its last path segment is the event id.
	     Uri url = getContentResolver().insert(EVENTS_URI, values);
	     
	     event_del=Long.parseLong(url.getLastPathSegment()); //This will be used for deleting the event.
	     
	     Uri REMINDERS_URI = Uri.parse("content://com.android.calendar/reminders");
	     ContentValues values1 = new ContentValues();
	     values1.put("event_id", Long.parseLong(url.getLastPathSegment()));
	     // The reminder lead time comes from "STREMINDER_value" and defaults to 5 minutes.
	     values1.put("method", 1);
	     values1.put("minutes", preferences.getInt("STREMINDER_value", 5));
	     getContentResolver().insert(REMINDERS_URI, values1);
	 }
	
	//called to delete the alarm event
	private long DeleteCalendarEntry(long entryID) 
	 {
	     Uri eventsUri = Uri.parse("content://com.android.calendar/events");
	    
	     Uri eventUri = ContentUris.withAppendedId(eventsUri, event_del);
	     return getContentResolver().delete(eventUri, null, null);
	 }
	
	/**
	 * Restores English as the default and resource locale whenever the activity stops. onCreate
	 * only sets Spanish again when the activity is created anew.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		String languageToLoad = "en"; 
		Locale locale = new Locale(languageToLoad);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getApplicationContext().getResources().updateConfiguration(config, null);
	}
	public void time_compare(String current_date,String selected_date)
	{
		try
		{
			Date current = simpleDF.parse(current_date);
			Date selected = simpleDF.parse(selected_date);

			if(current!=null && selected!=null)
			{
				int test = current.compareTo(selected);

				if (test>0) 
				{
					selected.setMinutes(30);
					long newMilliseconds = selected.getTime();
				} 
			}
		} 
		catch(Exception e)
		{
		}
	}

}
