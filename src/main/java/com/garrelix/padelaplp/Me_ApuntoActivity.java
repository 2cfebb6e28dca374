/*
 * Shows the signed-in customer the open "Me Apunto" matches from the remote API, and lets them
 * join or leave one. onCreate reads the session and customer fields from the "MyPref" preferences,
 * then starts a worker thread. That thread loads the advert and then the match list. getApuntoData
 * rewrites the local player table through DBAdapter and hands the row maps to the handler on the
 * UI thread, which builds MeApuntoAdapter. A row tap opens a detail dialog whose join and leave
 * buttons lead to confirmation dialogs. Those run AddToJoinMe or RemoveFromJoinMe on a worker
 * thread, report back through the handler's message codes, and restart the activity after three
 * seconds.
 */
package com.garrelix.padelaplp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrelix.PADELINDOORCENTER.R;
import com.garrelix.database.DBAdapter;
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
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Me_ApuntoActivity extends Activity implements OnClickListener{

	/**
	 * These are the JSON keys read from each match object, and also the keys of each row map.
	 * TAG_LEVELMAX and TAG_PLAYERNEEDED differ in case from the keys read at the server
	 * ("levelMax", "playersNeeded"), so rows must be read back with these constants' lowercase
	 * values.
	 */
	private static final String TAG_IDMATCH = "idMatch";
	private static final String TAG_START = "start";
	private static final String TAG_END = "end";
	private static final String TAG_TIMEOUT = "timeout";
	private static final String TAG_LEVELMIN = "levelMin";
	private static final String TAG_LEVELMAX = "levelmax";
	private static final String TAG_PLAYERNEEDED = "playersneeded";
	private static final String TAG_MAXPLAYERS = "maxPlayers";
	private static final String TAG_SEX = "sex";
	private static final String TAG_TAGS = "tags";
	private static final String TAG_JOINMETYPE = "joinMeType";
	private static final String TAG_IDJOINMETYPE = "idJoinMeType";
	private static final String TAG_TEACHERNAME = "teacherName";
	private static final String TAG_DESCRIPTION = "description";
	private static final String TAG_ISPLAYER = "isPlayer";
	private static final String TAG_Player = "players";
	private static final String TAG_RESOURCENAME = "resourcename";
	private static final String TAG_ID_RESOURCETYPE = "idResourceType";
	private static final String TAG_RESOURCETYPE = "resourceType";
	Button Btn_Back;
	public Dialog dl,dlplayers,dlapuntoreg;
	TextView Tv_Title,tv_setCount,tv_duration;
	Typeface tf;
	Button btn_apuntarse,btn_deapuntarme;
    int pos;
    /**
     * This is the number of matches in the last parsed response. The worker thread sets it, and
     * handler case 0 reads it for the counter text and the empty-list toast.
     */
    int getLength;
    String result;
    /**
     * Shared scratch state for duration text: callers set time (formatted start) and time1 (raw
     * end string) before calling DateDiffFunction, which writes the result here.
     */
    String timeString ="";
    String time,time1;
	/**
	 * Filled from the start of the row being bound. When the start cannot be formatted, these keep
	 * the previous row's values.
	 */
	String hour,date;
	/**
	 * These hold the four pieces of the localized "EEE/dd/MMM/yyyy" date, split in getView for the
	 * day, date-and-month and year labels.
	 */
	String currday;
	String my_date,my_month,my_year;
	String custid,user_name,phone,email,clubId,getappid,sessionid;
	Locale locale;
	String convertedDate;
	/**
	 * plneed and mxplayer hold the needed and maximum player counts of the row being bound.
	 * getView overwrites them on each call.
	 */
	int getChildLength=0,plneed=0,mxplayer=0;
	public ProgressDialog progressDialog ;
	JSONArray partnersJsonArray;
	String response;
	String res,res_remove;
	/**
	 * Holds the player names of one match as {"KEY_NAME": name} maps. It is rebuilt each time the
	 * player dialog opens, and AyArrayAdapterTool reads it.
	 */
	ArrayList<HashMap<String, String>> ToolcontactList;
	/**
	 * The rows of the list, one map per match. Handler case 0 replaces this on the UI thread with
	 * the list built by getApuntoData.
	 */
	ArrayList<HashMap<String, Object>> contactList;
	/**
	 * This collects a SectionChild for every player of every match in the most recent response. It
	 * is recreated on each fetch.
	 */
	ArrayList<SectionChild> playerList;
	JSONObject res1; 
	private SharedPreferences preferences,pref,prefLogin;  
	private Editor editor,eLogin;
	/**
	 * This caches duration text by row position, so the detail dialog can show the value computed
	 * when that row was bound.
	 */
	ArrayList<String> timeArrayList = new ArrayList<String>();
	
	/**
	 * Per-match scratch values. getApuntoData overwrites them on each loop iteration, then copies
	 * them into that match's row map.
	 */
	private String idMatch,start,end,timeout,levelMin,levelMax,playersNeeded,maxPlayers,
	sex,tags,joinmetype,idJoinMeType,teacherName,description,isPlayer,resourcename,idResourceType,resourceType;
	/**
	 * These come from the advert feed. An empty add_image means no banner, and an empty bannerURL
	 * means a banner tap does nothing.
	 */
	private String	add_image = "",bannerURL="";
	/**
	 * The adapter is opened and closed around each use, in getView, in the dialogs and in
	 * getApuntoData.
	 */
	private DBAdapter db;
	String clubCode ="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_me_apunto);
		db = new DBAdapter(this);
		preferences = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		preferences = getSharedPreferences("MyPref", MODE_PRIVATE);
		editor = preferences.edit();
		// Both custid and getappid read the same "id" preference. getappid goes into the match API
		// URLs, and custid goes into the log payload of call_108_url.
		custid = preferences.getString("id", "");
		user_name = preferences.getString("username", "");
		phone = preferences.getString("phone", "");
		email = preferences.getString("email", "");
		clubId = preferences.getString("clubId", "");
		clubCode = preferences.getString("clubCode", "");
		getappid = (preferences.getString("id", "" ));
		sessionid = preferences.getString("sessionid", "");
		
		tf = Typeface.createFromAsset(getAssets(),"BebasNeue.otf");
		Tv_Title =(TextView)findViewById(R.id.textView1);
		Tv_Title.setTypeface(tf);
		Tv_Title.setText(MyConstant.header);
		Btn_Back = (Button)findViewById(R.id.btn_menu);
		Btn_Back.setOnClickListener(this);
	    tv_setCount = (TextView)findViewById(R.id.txt_join);
		contactList = new ArrayList<HashMap<String,Object>>();
		// Handler cases 0, 2 and 3 dismiss this dialog. Case 4 shows it again for a reload.
		progressDialog = ProgressDialog.show(this, "","Por favor, espere...");
		progressDialog.setCanceledOnTouchOutside(false);
		// Network calls run off the main thread. The advert is fetched first in the same thread,
		// so add_image and bannerURL are already set when the list message reaches the handler and
		// the first row is drawn.
		new Thread(new Runnable() {
			public void run() {
				getting_advertisement();
				getApuntoData();
			}
		}).start();
		
	}
	/**
	 * Runs on the worker thread. It reads the advert list for the club as a JSON array and keeps
	 * image and bannerURL from the last entry whose "meapunto" equals "yes" in any case, so a
	 * later match overwrites an earlier one. Any failure is only logged and leaves both fields as
	 * they were, so with no match the banner stays hidden.
	 */
	public void getting_advertisement() { 
		try { 
			String AdapterUrl =  "http://" + MyConstant.URl_iwana + "/json.php?action=GetAdverts&clubId=7";
			HttpConnection htp = new HttpConnection(AdapterUrl);
			String responce = htp.connectionPoc();
			Log.i("System out", "Advertise responce :" + responce);
			JSONArray json = new JSONArray(responce);
			for (int i = 0; i < json.length(); i++) {
				JSONObject jobj = json.getJSONObject(i);
				String meapunto = jobj.getString("meapunto");
				if(meapunto.toLowerCase().equalsIgnoreCase("yes"))
	                {
					add_image = jobj.getString("image");
					bannerURL = jobj.getString("bannerURL");
				}
				Log.i("System out", "Advertise responce :" + add_image);
			}
		}
		catch (Exception e) { 
			Log.w("System out", e); 
		}
		
	}
	/**
	 * The back button opens DashboardActivity. This activity is not finished, so it stays on the
	 * back stack.
	 */
	@Override 
	public void onClick(View v) {
		if(v == Btn_Back){
			Intent intent = new Intent(Me_ApuntoActivity.this, DashboardActivity.class);
			startActivity(intent);
		} 
	}
	/**
	 * The handler is created as a field on the main thread, so messages are handled on the UI
	 * thread. Case 0 means the list is ready, and a null obj redraws the current contactList. Case
	 * 1 shows a session message, and case 2 shows a failure with the server error text. Case 3
	 * only hides the progress dialog. Case 4 reloads the list on a new worker thread.
	 */
	Handler handler = new Handler(){
		
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg){
			switch (msg.what) {
			case 0:
				progressDialog.dismiss();
				// The join and leave flows send an empty message 0. The current list is then
				// redrawn unchanged, and only the progress dialog is dismissed.
				if(msg.obj != null)
					contactList = (ArrayList<HashMap<String, Object>>) msg.obj;
				ListView listView = (ListView) findViewById(R.id.listView_apunto);
				MeApuntoAdapter mA = new MeApuntoAdapter(Me_ApuntoActivity.this, R.layout.inflate_me_apunto, contactList);
				listView.setAdapter(mA);
				mA.notifyDataSetChanged();
				tv_setCount.setText(String.valueOf(getLength));
				if(getLength == 0)
				{
					Toast.makeText(Me_ApuntoActivity.this,"No existen partidas me apunto actualmente según su perfil",Toast.LENGTH_LONG).show();
				}
				break;
			case 1:
				Toast.makeText(Me_ApuntoActivity.this,"La sesion no es valida",Toast.LENGTH_LONG).show();
				break;
				
			case 2:
				progressDialog.dismiss();
				// The error text lands in the result dialog opened by the join or leave flow. If
				// that dialog was never created, the message is dropped.
				if(msg.obj != null && dlapuntoreg != null)
				{
					((TextView)dlapuntoreg.findViewById(R.id.txt_text1)).setText("No se ha podido completar la operación\n\n"+msg.obj);
				}
				break;
			case 3:
				progressDialog.dismiss();
				break;
			case 4:
				// The refetch runs off the main thread. The case 0 message it sends at the end
				// dismisses this dialog again.
				progressDialog.show();
				new Thread(new Runnable() {
					public void run() {
		                   getApuntoData();
					}
				}).start();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Draws one row per match map. getView binds the labels, formats the start date, counts the
	 * locally stored players for the match, and chooses the status text, colours and background.
	 * It then attaches a row click listener that opens the detail dialog.
	 */
	public class MeApuntoAdapter extends ArrayAdapter<HashMap<String,Object>> {
		
		public MeApuntoAdapter(Context context, int textViewResourceId,ArrayList<HashMap<String,Object>> contactList)
		{
			super(context, textViewResourceId, contactList);			
			Log.d("System out", "in adapter");
			
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			Log.d("System out", "in get view");
			View v = convertView;
			// A recycled row is reused. Only when none is given is the layout inflated.
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.inflate_me_apunto, null);
			}
			final View rowView = v;
			
			ImageView img_advertise= (ImageView)v.findViewById(R.id.imageView2);
            img_advertise.setScaleType(ScaleType.FIT_XY);
			// The banner is hidden by default. Only the first row shows it, and only when an
			// advert image was loaded.
			img_advertise.setVisibility(View.GONE);
			if(position==0){
			if(add_image.equalsIgnoreCase("")){
				img_advertise.setVisibility(View.GONE);
			}
			else
			{
			img_advertise.setVisibility(View.VISIBLE);
			// The advert image path from the feed is appended to the admin path on the same host.
			String image_url =  "http://" + MyConstant.URl_iwana + "/admin"+add_image;
			Log.i("System out", "Advertise responce :" + image_url);
			advertise_Image_Loader imgf = new advertise_Image_Loader(Me_ApuntoActivity.this);
			imgf.DisplayImage(image_url, img_advertise);
			}
			// A banner tap opens bannerURL in an external viewer when URLUtil accepts it.
			// Otherwise it shows a toast, and an empty URL does nothing.
			img_advertise.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(!bannerURL.equalsIgnoreCase("")){
						if(URLUtil.isValidUrl(bannerURL)){
						   Intent fb = new Intent(Intent.ACTION_VIEW, Uri.parse(bannerURL));
						    startActivity(fb);
						}
						else{
							Toast.makeText(getApplicationContext(), "Url not valid", Toast.LENGTH_LONG).show();
						}	
					}
					
				}
			});
			}
			else
				img_advertise.setVisibility(View.GONE);
			final LinearLayout ll_main = (LinearLayout)v.findViewById(R.id.ll_main);
			final TextView tv_sab = (TextView)v.findViewById(R.id.tv_sab);
			tv_sab.setTypeface(tf);
			final TextView tv_time = (TextView)v.findViewById(R.id.tv_time);
			tv_time.setTypeface(tf);
			final TextView tv_dic = (TextView)v.findViewById(R.id.tv_dic);
			tv_dic.setTypeface(tf);
			final TextView tv_year = (TextView)v.findViewById(R.id.tv_year);
			tv_year.setTypeface(tf);
			final TextView tv_padel = (TextView)v.findViewById(R.id.tv_padel);
			tv_padel.setTypeface(tf);
			tv_padel.setText(contactList.get(position).get("resourceType").toString());
			final TextView tv_apunto = (TextView)v.findViewById(R.id.tv_apunto);
			tv_apunto.setTypeface(tf);
			tv_apunto.setText(" N: "+contactList.get(position).get("levelMin").toString()+" - "+contactList.get(position).get("levelmax").toString());
			 tv_duration = (TextView)v.findViewById(R.id.tv_duration);
			tv_duration.setTypeface(tf);
			TextView tv_nivel = (TextView)v.findViewById(R.id.tv_nivel);
			tv_nivel.setTypeface(tf);
			tv_nivel.setText(contactList.get(position).get("joinMeType").toString());
			final TextView tv_gender = (TextView)v.findViewById(R.id.tv_gender1);
			tv_gender.setTypeface(tf);
			TextView tv_jugadores = (TextView)v.findViewById(R.id.tv_jugadores);
			tv_jugadores.setTypeface(tf);
			TextView tv_muro = (TextView)v.findViewById(R.id.tv_muro);
			tv_muro.setTypeface(tf);
			TextView tv_apuntodata = (TextView)v.findViewById(R.id.tv_apuntodata);
			tv_apuntodata.setTypeface(tf);
			
			ImageView img_players = (ImageView)v.findViewById(R.id.img_padel_man);
			final ImageView img_players1 = (ImageView)v.findViewById(R.id.img_ball1);
			final ImageView img_players2 = (ImageView)v.findViewById(R.id.img_ball2);
			final ImageView img_players3 = (ImageView)v.findViewById(R.id.img_ball3);
            final ImageView img_players4 = (ImageView)v.findViewById(R.id.img_ball4);
			
			try 
			{
				// The start is stored as a Date in the row map, so formatting yields "dd/MM/yyyy
				// HH:mm". For example, a start at 18:30 gives hour "18:30" and the label "18:30h".
				SimpleDateFormat formate1 = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				time = formate1.format(contactList.get(position).get("start"));
				String startSplit[] = time.split(" ");
				date =  startSplit[0];
				hour =  startSplit[1];
				tv_time.setText(hour+"h");
				
			} 
			catch (Exception e) 
			{
				try {
					e.printStackTrace();
					// On failure only time is reset. date and hour keep the previous row's values.
					time = "00:00";
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				
			}
			
			try{
				// The end stays as the raw server string. DateDiffFunction combines it with the
				// formatted start held in time.
				time1 = contactList.get(position).get("end").toString();
				DateDiffFunction();
				tv_duration.setText("DURACIÓN "+ timeString);
				// The list is padded so set does not throw when rows render out of order. For
				// example, binding position 3 first on an empty list adds four empty strings and
				// then sets index 3.
				while(timeArrayList.size() <= position)
					timeArrayList.add("");
				timeArrayList.set(position, timeString);
				// This switches the default locale and the app resources to Spanish on every bind,
				// so df2 below prints Spanish day and month abbreviations.
				String languageToLoad = "es";
				locale = new Locale(languageToLoad);
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				getApplicationContext().getResources().updateConfiguration(config,  null); 
				
				
				// The "dd/MM/yyyy" date is reparsed and printed as "EEE/dd/MMM/yyyy". It is then
				// split on "/" into day name, day number, month abbreviation and year.
				DateFormat df1 = new SimpleDateFormat("dd/MM/yyyy",Locale.ENGLISH);
				DateFormat df2 = new SimpleDateFormat("EEE/dd/MMM/yyyy", locale);
				try 
				{
					convertedDate = df2.format(df1.parse(date));
				} 
				catch (ParseException e) {
		  			e.printStackTrace();
				}
				String sdf[] = convertedDate.split("/");
	      		currday = sdf[0];
	      		my_date = sdf[1];
	      		my_month = sdf[2];
	      		my_year = sdf[3];
		         
	         
	         tv_sab.setText(currday);
	         tv_dic.setText(my_date+" "+my_month);
	         tv_year.setText(my_year);
	         
	         // The heading shown later in the detail dialog, built from the labels just set. For a
	         // 18:30 start it reads "<day><dd month> DE <yyyy>, 18:30h".
	         final String tt = tv_sab.getText().toString()+tv_dic.getText().toString()+" DE "+tv_year.getText().toString()+", "+tv_time.getText().toString() ;
			 // Only the exact values "Mixto", "Masculino" and "Femenino" set an icon. Any other
			 // value leaves the icon the row already had.
			 if(contactList.get(position).get("sex").equals("Mixto"))
			 {
				 img_players.setImageResource(R.drawable.mix_icon);
			 }
			 else if(contactList.get(position).get("sex").equals("Masculino"))
			 {
				 img_players.setImageResource(R.drawable.man_icon_grey);
			 }
			 else if(contactList.get(position).get("sex").equals("Femenino"))
			 {
				 img_players.setImageResource(R.drawable.female_icon_apunto);
			 }
			 
			 // The cursor holds the player rows that getApuntoData stored for this match. A count
			 // of 0 to 4 fills that many ball icons, and higher counts leave the icons untouched.
			 db.open();
			 Cursor c = db.getapuntodata(contactList.get(position).get("idMatch").toString()); 
			 if(c.getCount()==0)
			 {
				 img_players1.setImageResource(R.drawable.ball_icon3_list_game_page);
				 img_players2.setImageResource(R.drawable.ball_icon3_list_game_page);
				 img_players3.setImageResource(R.drawable.ball_icon3_list_game_page);
				 img_players4.setImageResource(R.drawable.ball_icon3_list_game_page);
			 }
			 else if(c.getCount()==1)
			 {
		    	 img_players1.setImageResource(R.drawable.ball_icon4_list_game_page);
		    	 img_players2.setImageResource(R.drawable.ball_icon3_list_game_page);
			     img_players3.setImageResource(R.drawable.ball_icon3_list_game_page);
			     img_players4.setImageResource(R.drawable.ball_icon3_list_game_page);
			 }
			 else if(c.getCount()==2)
			 {
				 img_players1.setImageResource(R.drawable.ball_icon4_list_game_page);
				 img_players2.setImageResource(R.drawable.ball_icon4_list_game_page);
				 img_players3.setImageResource(R.drawable.ball_icon3_list_game_page);
				 img_players4.setImageResource(R.drawable.ball_icon3_list_game_page);
			 }
			 else if(c.getCount()==3)
			 {
				img_players1.setImageResource(R.drawable.ball_icon4_list_game_page);
				img_players2.setImageResource(R.drawable.ball_icon4_list_game_page);
				img_players3.setImageResource(R.drawable.ball_icon4_list_game_page);
				img_players4.setImageResource(R.drawable.ball_icon3_list_game_page);
			 }
			 
			 else if(c.getCount()==4)
			 {
				img_players1.setImageResource(R.drawable.ball_icon4_list_game_page);
				img_players2.setImageResource(R.drawable.ball_icon4_list_game_page);
				img_players3.setImageResource(R.drawable.ball_icon4_list_game_page);
				img_players4.setImageResource(R.drawable.ball_icon4_list_game_page);
			 }
			 
		    // A non-numeric count throws NumberFormatException, which is caught by the outer catch
		    // and leaves the rest of the row unbound.
		    plneed = Integer.parseInt(contactList.get(position).get("playersneeded").toString());
			mxplayer = Integer.parseInt(contactList.get(position).get("maxPlayers").toString());
			
			 // Branch order matters when the customer is a player. A full match (count equals max)
			 // is closed and disabled. Below the minimum, the match is open and the player can
			 // leave. Exactly the minimum is confirmed and disabled, and between the minimum and
			 // the max it is confirmed with leaving allowed. For example, needed 2 and max 4 give
			 // "open" for 1 player, "confirmed" disabled for 2, and "confirmed" with leave for 3.
			 if(contactList.get(position).get("isPlayer").equals("true"))
			 {
				 
				 if(c.getCount() == mxplayer)
				 {
					tv_apuntodata.setText("YA ESTAS APUNTADO       PARTIDO CERRADO");
					tv_apuntodata.setTextColor(Color.parseColor("#4AA02C"));
					tv_sab.setTextColor(Color.parseColor("#4AA02C"));
					tv_time.setTextColor(Color.parseColor("#4AA02C"));
					tv_dic.setTextColor(Color.parseColor("#4AA02C"));
					tv_duration.setTextColor(Color.parseColor("#4AA02C"));
					tv_year.setTextColor(Color.parseColor("#4AA02C"));
					tv_padel.setTextColor(Color.parseColor("#4AA02C"));
					tv_apunto.setTextColor(Color.parseColor("#4AA02C"));
					tv_nivel.setTextColor(Color.parseColor("#4AA02C"));
					ll_main.setBackgroundResource(R.drawable.green_tab_list_game_page);
				    // A disabled row does not react to taps, so the detail dialog cannot be opened
				    // from it.
				    rowView.setEnabled(false);
				 }
				 else if(c.getCount() < plneed)
				 {
					tv_apuntodata.setText("DESAPUNTARME     PARTIDO ABIERTO");
					tv_apuntodata.setTextColor(Color.parseColor("#4AA02C"));
					tv_sab.setTextColor(Color.parseColor("#4AA02C"));
					tv_time.setTextColor(Color.parseColor("#4AA02C"));
					tv_dic.setTextColor(Color.parseColor("#4AA02C"));
					tv_duration.setTextColor(Color.parseColor("#4AA02C"));
					tv_year.setTextColor(Color.parseColor("#4AA02C"));
					tv_padel.setTextColor(Color.parseColor("#4AA02C"));
					tv_apunto.setTextColor(Color.parseColor("#4AA02C"));
					tv_nivel.setTextColor(Color.parseColor("#4AA02C"));
					ll_main.setBackgroundResource(R.drawable.red_tab_list_game_page);
					rowView.setEnabled(true);
				 }
				 else if(c.getCount() == plneed)
				 {
					tv_apuntodata.setText("YA ESTAS APUNTADO       PARTIDO CONFIRMADO");
					tv_apuntodata.setTextColor(Color.parseColor("#4AA02C"));
					tv_sab.setTextColor(Color.parseColor("#4AA02C"));
					tv_time.setTextColor(Color.parseColor("#4AA02C"));
					tv_dic.setTextColor(Color.parseColor("#4AA02C"));
					tv_duration.setTextColor(Color.parseColor("#4AA02C"));
					tv_year.setTextColor(Color.parseColor("#4AA02C"));
					tv_padel.setTextColor(Color.parseColor("#4AA02C"));
					tv_apunto.setTextColor(Color.parseColor("#4AA02C"));
					tv_nivel.setTextColor(Color.parseColor("#4AA02C"));
					ll_main.setBackgroundResource(R.drawable.green_tab_list_game_page);
					rowView.setEnabled(false);
				 }
				 else if(c.getCount() < mxplayer)
				 {
					tv_apuntodata.setText("DESAPUNTARME \t   PARTIDO CONFIRMADO");
					tv_apuntodata.setTextColor(Color.parseColor("#4AA02C"));
					tv_sab.setTextColor(Color.parseColor("#4AA02C"));
					tv_time.setTextColor(Color.parseColor("#4AA02C"));
					tv_dic.setTextColor(Color.parseColor("#4AA02C"));
					tv_duration.setTextColor(Color.parseColor("#4AA02C"));
					tv_year.setTextColor(Color.parseColor("#4AA02C"));
					tv_padel.setTextColor(Color.parseColor("#4AA02C"));
					tv_apunto.setTextColor(Color.parseColor("#4AA02C"));
					tv_nivel.setTextColor(Color.parseColor("#4AA02C"));
					ll_main.setBackgroundResource(R.drawable.red_tab_list_game_page);
					rowView.setEnabled(true);
				 }
				 
			 }
			 else
			 {
				    tv_apuntodata.setText("UNIRSE PARTIDA");
				    tv_apuntodata.setTextColor(Color.parseColor("#6D6968"));
				    tv_sab.setTextColor(Color.parseColor("#6D6968"));
					tv_time.setTextColor(Color.parseColor("#6D6968"));
					tv_dic.setTextColor(Color.parseColor("#6D6968"));
					tv_duration.setTextColor(Color.parseColor("#6D6968"));
					tv_year.setTextColor(Color.parseColor("#6D6968"));
					tv_padel.setTextColor(Color.parseColor("#6D6968"));
					tv_apunto.setTextColor(Color.parseColor("#6D6968"));
					tv_nivel.setTextColor(Color.parseColor("#6D6968"));
					ll_main.setBackgroundResource(R.drawable.grey_tab_list_game_page);
					rowView.setEnabled(true);
			 }
	
			// Both are closed before the listener is attached. The dialog code opens the database
			// again for its own queries.
			c.close();
			db.close();
			rowView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					// A new detail dialog is built on every row tap, and the field dl points to
					// the latest one. The join and leave flows dismiss it through that field.
					dl = new Dialog(Me_ApuntoActivity.this);
					dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dl.setContentView(R.layout.dialog_me_apunto);
					dl.setCanceledOnTouchOutside(false);
				    dl.setCancelable(true);
				    
				    dl.dismiss();
				    ImageView Img_Close = (ImageView)dl.findViewById(R.id.img_close);
					Img_Close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dl.dismiss();
						}
					});
					

					TextView tv_apuntotext1 = (TextView)dl.findViewById(R.id.tv_apuntotext1);
					tv_apuntotext1.setTypeface(tf);
					tv_apuntotext1.setText(MyConstant.header);
					
					TextView tv_apuntotext2 = (TextView)dl.findViewById(R.id.tv_apuntotext2);
					tv_apuntotext2.setTypeface(tf);
					tv_apuntotext2.setText(contactList.get(position).get("resourceType").toString());
					
					TextView tv_apuntotext3 = (TextView)dl.findViewById(R.id.tv_apuntotext3);
					tv_apuntotext3.setText(new SimpleDateFormat("dd/MM/yyyy").format(contactList.get(position).get("start")));
					
					TextView tv_apuntotext4 = (TextView)dl.findViewById(R.id.tv_apuntotext4);
					// This recomputes timeString from whatever time and time1 the last bound row
					// left. The dialog therefore reads the duration cached for this position
					// instead.
					DateDiffFunction();
					tv_apuntotext4.setText(timeArrayList.get(position));
					
					TextView tv_apuntotext5 = (TextView)dl.findViewById(R.id.tv_apuntotext5);
					tv_apuntotext5.setTypeface(tf);
					
					TextView tv_apuntolevel = (TextView)dl.findViewById(R.id.tv_apuntolevel);
					tv_apuntolevel.setTypeface(tf);
					
					TextView tv_apuntotext6 = (TextView)dl.findViewById(R.id.tv_apuntotext6);
					
					TextView tv_apuntotext7 = (TextView)dl.findViewById(R.id.tv_apuntotext7);
					
					TextView tv_apuntotext8 = (TextView)dl.findViewById(R.id.tv_apuntotext8);
					tv_apuntotext8.setTypeface(tf);
					tv_apuntotext8.setText(tt);
					
					TextView tv_apuntotext9 = (TextView)dl.findViewById(R.id.tv_apuntotext9);
					tv_apuntotext9.setTypeface(tf);
					tv_apuntotext9.setText("Nº MIN. = "+contactList.get(position).get("playersneeded"));
					
					TextView tv_apuntotext10 = (TextView)dl.findViewById(R.id.tv_apuntotext10);
					tv_apuntotext10.setTypeface(tf);
					tv_apuntotext10.setText("Nº MAX. = "+contactList.get(position).get("maxPlayers"));
					
					TextView tv_apuntotext11 = (TextView)dl.findViewById(R.id.tv_apuntotext11);
					tv_apuntotext11.setTypeface(tf);
					tv_apuntotext11.setText("CADUCA EL: "+contactList.get(position).get("timeout"));
					
					TextView tv_apuntotext12 = (TextView)dl.findViewById(R.id.tv_apuntotext12);
					tv_apuntotext12.setTypeface(tf);
					tv_apuntotext12.setText(contactList.get(position).get("joinMeType").toString());
					
					btn_apuntarse = (Button)dl.findViewById(R.id.btn_apuntarse);
				    btn_apuntarse.setTypeface(tf);
					btn_apuntarse.setTag(position);
					
					btn_deapuntarme = (Button)dl.findViewById(R.id.btn_deapuntarme);
					btn_deapuntarme.setTypeface(tf);
					btn_deapuntarme.setTag(position);
					
					// Only one action button is visible: leave when the customer is already a
					// player, join otherwise.
					if(contactList.get(position).get("isPlayer").equals("true"))
					{
						btn_deapuntarme.setVisibility(View.VISIBLE);
						btn_apuntarse.setVisibility(View.GONE);
						
					}
					else
					{
						btn_apuntarse.setVisibility(View.VISIBLE);
						btn_deapuntarme.setVisibility(View.GONE);
						
					}
					LinearLayout ll_apuntotext3 = (LinearLayout)dl.findViewById(R.id.ll_apuntotext3);
					LinearLayout ll_apuntotext4 = (LinearLayout)dl.findViewById(R.id.ll_apuntotext4);
					LinearLayout ll_apuntotext5 = (LinearLayout)dl.findViewById(R.id.ll_apuntotext5);
					LinearLayout ll_apuntotext6 = (LinearLayout)dl.findViewById(R.id.ll_apuntotext6);
					
					tv_apuntotext5.setText("NIVEL");
					tv_apuntolevel.setText(contactList.get(position).get("levelMin").toString()+" - "+contactList.get(position).get("levelmax").toString());
					
					db.open();
					Cursor c = db.getapuntodata(contactList.get(position).get("idMatch").toString());	
					
					// Shows the stored player count against the maximum, for example "3/4".
					tv_apuntotext6.setText(c.getCount()+"/"+contactList.get(position).get("maxPlayers").toString());
					c.close();
					db.close();
					
					ll_apuntotext3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							
							}
						});
					
					if(contactList.get(position).get("sex").equals("Mixto"))
					{
						ll_apuntotext6.setBackgroundResource(R.drawable.apunto_mixto);
					}
					else if(contactList.get(position).get("sex").equals("Masculino"))
					{
						ll_apuntotext6.setBackgroundResource(R.drawable.apunto_man_hovereffect);
					}
					else if(contactList.get(position).get("sex").equals("Femenino"))
					{
						ll_apuntotext6.setBackgroundResource(R.drawable.apunto_woman);
					}
					// A tap on the gender area lists the names of this match's locally stored
					// players in a separate dialog.
					ll_apuntotext6.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ToolcontactList = new ArrayList<HashMap<String,String>>();
							db.open();
							Cursor c = db.getapuntodata(contactList.get(position).get("idMatch").toString());	
							// On an empty cursor, moveToFirst leaves isAfterLast true, so the loop
							// adds nothing and the dialog shows an empty list.
							c.moveToFirst();
						    while (c.isAfterLast() == false) {
						    HashMap<String, String> map = new HashMap<String, String>();
						    String name = c.getString(c.getColumnIndex("name"));
						    map.put("KEY_NAME", name);
						    c.moveToNext();
						    ToolcontactList.add(map);
						    }
						    c.close();
							db.close();
							
							dlplayers = new Dialog(Me_ApuntoActivity.this);
							dlplayers.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dlplayers.setContentView(R.layout.dialog_apunto_listplayers);
							dlplayers.setCanceledOnTouchOutside(false);
						    dlplayers.setCancelable(true);
						   
						    
						    ListView listViewPlayers= (ListView) dlplayers.findViewById(R.id.listplayers);
						   AyArrayAdapterTool adapter3= new AyArrayAdapterTool(Me_ApuntoActivity.this, R.layout.inflate_playerlist, ToolcontactList);
						   adapter3.notifyDataSetChanged();
						   listViewPlayers.setAdapter(adapter3);
						    ImageView Img_Close= (ImageView)dlplayers.findViewById(R.id.img_close);
							Img_Close.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v) {
									
									dlplayers.dismiss();
									}
							 });

							dlplayers.show();
						}
					});
					
					// Both buttons only open a confirmation dialog. The server is called only
					// after the user accepts.
					btn_deapuntarme.setOnClickListener(new OnClickListener() {
						
						
						@Override
						public void onClick(View v) {
							
									DialogDesApuntarme(position);
						}
					});
					
					btn_apuntarse.setOnClickListener(new OnClickListener() 
					{ 
						
						@Override
						public void onClick(View v) {
							
							DialogApuntarse(position);
						}
					});
					
					dl.show();
				}
			});
			} 
			
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			return v;
		}
	}
	
	/**
	 * Runs on a worker thread, started from onCreate or from handler case 4. It requests today's
	 * matches ("dd/MM/yyyy") for the session and customer. A response that does not start with "["
	 * sends message 3. Otherwise both local tables are cleared, each match's players are stored,
	 * and each match becomes one row map. Any exception inside the loop sends message 3, and the
	 * shown list is left unchanged.
	 */
	public void getApuntoData() {
		playerList= new ArrayList<SectionChild>();
		// filled here and handed to the list on the UI thread, so the shown list is never changed from this thread
		final ArrayList<HashMap<String, Object>> contactList = new ArrayList<HashMap<String,Object>>();

		Calendar c = Calendar.getInstance();
       
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        String formattedDate = df.format(c.getTime());
        
        JSONParser jParser = new JSONParser();		
		String URL ="https://"+MyConstant.URl_tpc+"//api/joinmematches?date="+ formattedDate +"&idresourcetype=56&idsession="+sessionid+"&idCustomer="+getappid+"&platformcode=200";
		// Only spaces and apostrophes are escaped in the URL before the request.
		response = jParser.getJSONFromUrl(URL.replaceAll(" ", "%20").replaceAll("'", "%27"), this);
		
		Log.i("System out", "ME ApuntoActivity :" + response);
		if(response.toString().trim().startsWith("[")){
			
			try {
				JSONArray jarray= new JSONArray(response);
				// getLength is set from the full array before the loop runs, so the counter
				// reflects the server's count even if a later match fails to parse.
				getLength = jarray.length();
				
				db.open();
				// Both tables are cleared before refilling, so the per-match player counts in
				// getView reflect only this response.
				db.deleteMeApunto();
				db.deleteMeApuntoTest();
				
				for (int i = 0; i < jarray.length(); i++) {
					
					JSONObject obj= jarray.getJSONObject(i);
					String startDate = obj.getString(TAG_START);
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
					String currentDateandTime = sdf.format(new Date());
					// an unparsable start date aborts the whole list
					sdf.parse(currentDateandTime);
					sdf.parse(startDate);

					idMatch = obj.getString(TAG_IDMATCH);
					start = obj.getString(TAG_START);
					end = obj.getString(TAG_END);
					timeout = obj.getString(TAG_TIMEOUT);
					levelMin = obj.getString(TAG_LEVELMIN);
					// The server keys are camel case here, but the values are stored under the
					// lowercase TAG_LEVELMAX and TAG_PLAYERNEEDED keys that the adapter reads.
					levelMax = obj.getString("levelMax");
					playersNeeded = obj.getString("playersNeeded");
					maxPlayers = obj.getString(TAG_MAXPLAYERS);
					sex = obj.getString(TAG_SEX);
					tags = obj.getString(TAG_TAGS);
					joinmetype = obj.getString(TAG_JOINMETYPE);
					idJoinMeType = obj.getString(TAG_IDJOINMETYPE);
					teacherName = obj.getString(TAG_TEACHERNAME);
					description = obj.getString(TAG_DESCRIPTION);
					isPlayer = obj.getString(TAG_ISPLAYER);
					resourcename = obj.getString(TAG_RESOURCENAME);
					idResourceType = obj.getString(TAG_ID_RESOURCETYPE);
					resourceType = obj.getString(TAG_RESOURCETYPE);
					// A match with no "players" array throws here. That aborts the whole fetch
					// through the catch below.
					partnersJsonArray= obj.getJSONArray(TAG_Player);
					getChildLength = partnersJsonArray.length();
					
					for(int j = 0; j < partnersJsonArray.length(); j++){
							SectionChild child = new SectionChild();
							child.setIdPlayer(partnersJsonArray.getJSONObject(j).getString("idPlayer"));
							child.setIdCustomer(partnersJsonArray.getJSONObject(j).getString("idCustomer"));
							child.setName(partnersJsonArray.getJSONObject(j).getString("name"));
							child.setImage(partnersJsonArray.getJSONObject(j).getString("image"));
							playerList.add(child);
							// Each player is stored keyed by idMatch. getView and the dialogs
							// count and list these rows.
							db.insertTest(idMatch,partnersJsonArray.getJSONObject(j).getString("idPlayer"),partnersJsonArray
									.getJSONObject(j).getString("idCustomer")
									,partnersJsonArray.getJSONObject(j).getString("name")
									,partnersJsonArray.getJSONObject(j).getString("image"));
					}
					
				HashMap<String, Object> map = new HashMap<String, Object>();
				SimpleDateFormat formate = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				// Parsing, formatting and parsing again gives a Date at minute precision. It is
				// stored as a Date so getView can format it directly.
				Date dateConvert = formate.parse(start);
				String d = formate.format(dateConvert);
				Date d1=formate.parse(d);
				
				map.put(TAG_IDMATCH, idMatch);
				map.put(TAG_START, d1);
				map.put(TAG_END, end);
				map.put(TAG_TIMEOUT, timeout);
				map.put(TAG_LEVELMIN, levelMin);
				map.put(TAG_LEVELMAX, levelMax);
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
				contactList.add(map);
			}
				db.close();
				// The finished list travels in the message, and the handler assigns it to the
				// field on the UI thread.
				handler.obtainMessage(0, contactList).sendToTarget();
	          
		}
			
			catch (Exception e) 
			{
			  handler.sendEmptyMessage(3);
			  
			}
			
		
		}
		 
		else{
			 handler.sendEmptyMessage(3);
		}
	}
	/**
	 * Lists player names in the player dialog. Every call inflates a fresh row and ignores
	 * convertView. The name is read from the ToolcontactList field, which is the list given to the
	 * constructor until the player dialog is opened again.
	 */
	public class AyArrayAdapterTool extends ArrayAdapter<HashMap<String,String>> {
	  
			public AyArrayAdapterTool(Context context, int textViewResourceId,ArrayList<HashMap<String,String>> ToolcontactList)
			{
				super(context, textViewResourceId, ToolcontactList);			
			
			}
			
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				

				View rowView = convertView;
				LayoutInflater inflater = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.inflate_playerlist, null);
				try{
				ImageView imageView1 = (ImageView)rowView.findViewById(R.id.imageView1);
				TextView textView1 = (TextView)rowView.findViewById(R.id.textView1);
				textView1.setTypeface(tf);
				
				try {
					 // A name stored as null in the map is shown as the text "null", because of
					 // the string concatenation.
					 textView1.setText(""
										+ ToolcontactList.get(position).get(
												"KEY_NAME"));
				} catch (Exception e1) {
					e1.printStackTrace();
				}	
				
				
			
				}
				catch (ArrayIndexOutOfBoundsException e1) {
									
						}
				return rowView;
			}

		}
	
    /**
     * Builds the duration text from the shared time and time1 fields, so callers must set both
     * first. The text from DateDiff.postTimeChatMeApunto gets a unit word chosen by the "minutes"
     * preference. The default false appends " hora": a result X becomes "X hora", and with the
     * flag set it becomes "X minutes".
     */
    private void DateDiffFunction(){
        

		String timeOfPost = new DateDiff(Me_ApuntoActivity.this)
				.postTimeChatMeApunto(time,time1);

		boolean yesNo = preferences.getBoolean("minutes", false);

		if (yesNo) {

			timeString = timeOfPost + " minutes";
		} else {

			timeString = timeOfPost + " hora";
		}
    }
    
/**
 * Shows the join confirmation. Accepting closes this dialog and the detail dialog, then starts a
 * worker thread that calls AddToJoinMe and then call_108_url. Without waiting for that thread, the
 * UI swaps the buttons and shows the success dialog. It then restarts the activity after three
 * seconds. A server error later rewrites the success dialog's text through handler case 2.
 */
private void DialogApuntarse(final int position){
	final Dialog dlapuntarse = new Dialog(Me_ApuntoActivity.this);
	dlapuntarse.requestWindowFeature(Window.FEATURE_NO_TITLE);
	dlapuntarse.setContentView(R.layout.dialog_apunto_apuntarse);
	dlapuntarse.setCanceledOnTouchOutside(false);
    dlapuntarse.setCancelable(true);
    
    dlapuntarse.dismiss();
    TextView txt_text1 = (TextView)dlapuntarse.findViewById(R.id.textView1);
    txt_text1.setText("\u00bfUNIRSE A LA PARTIDA?");
    
    ImageView Img_Aceptar = (ImageView)dlapuntarse.findViewById(R.id.img_apunto_aceptar);
    Img_Aceptar.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dlapuntarse.dismiss();
			dl.dismiss();
			progressDialog.show();
			
			    new Thread(new Runnable() {
					public void run() {
					   AddToJoinMe(contactList.get(position).get("idMatch").toString());
	
				// The start Date is formatted again and split into its date and time parts, which
				// are passed to call_108_url.
				SimpleDateFormat formate1 = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				String S = formate1.format(contactList.get(position).get("start"));
				String START[] = S.split(" ");
				String date= START[0];
				String time= START[1];
				
				call_108_url(contactList.get(position).get("idMatch").toString(),date,time);
					}
				}).start();
			
			
			
			// This empty message 0 redraws the current list and dismisses the progress dialog
			// shown a few lines earlier, so the progress dialog disappears almost at once.
			handler.sendEmptyMessage(0);
			btn_apuntarse.setVisibility(View.GONE);
            btn_deapuntarme.setVisibility(View.VISIBLE);
            
            dlapuntoreg = new Dialog(Me_ApuntoActivity.this);
			dlapuntoreg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlapuntoreg.setContentView(R.layout.dialog_apunto_regsuccess);
			dlapuntoreg.setCanceledOnTouchOutside(false);
		    dlapuntoreg.setCancelable(true);
		    
		    dlapuntoreg.dismiss();
			ImageView Img_Close = (ImageView)dlapuntoreg.findViewById(R.id.img_close);
			Img_Close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlapuntoreg.dismiss();
				}
			});
			
			TextView txt_text1 = (TextView)dlapuntoreg.findViewById(R.id.txt_text1);
			txt_text1.setText("Ya estas apuntado al \n¡Me Apunto!          \n\n\n IMPORTANTE: Recuerda que no estará confirmado hasta que no recibas un mail indicándotelo. ");
			
			// This local Handler shadows the field and posts to the main thread. After 3000 ms it
			// starts a new instance of this activity, which fetches fresh data. The current
			// instance is not finished.
			final Handler handler = new Handler(); 
		    handler.postDelayed(new Runnable() { 
		      public void run() { 
		    	  dlapuntoreg.cancel();
		    	  dlapuntoreg.dismiss();
		    	  Intent refresh = new Intent(Me_ApuntoActivity.this, Me_ApuntoActivity.class);
		    	  startActivity(refresh); 
		      } 
		    }, 3000);

			dlapuntoreg.show();
			
                }
            });
        
    ImageView Img_Cancelar = (ImageView)dlapuntarse.findViewById(R.id.img_apunto_cancelar);
    Img_Cancelar.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dlapuntarse.dismiss();
		}
	});
    
    dlapuntarse.show();
	}

/**
 * Shows the leave confirmation. Accepting closes it and the detail dialog, then calls
 * RemoveFromJoinMe on a worker thread. At once, the UI swaps the buttons, shows the result dialog
 * and restarts the activity after three seconds, the same way as the join flow.
 */
private void DialogDesApuntarme(final int position){
	
	final Dialog dldesapuntarse = new Dialog(Me_ApuntoActivity.this);
	dldesapuntarse.requestWindowFeature(Window.FEATURE_NO_TITLE);
	dldesapuntarse.setContentView(R.layout.dialog_desapuntarme);
	dldesapuntarse.setCanceledOnTouchOutside(false);
    dldesapuntarse.setCancelable(true);
    
    dldesapuntarse.dismiss();  
    TextView txt_text1 = (TextView)dldesapuntarse.findViewById(R.id.textView1);
    txt_text1.setText("¿SEGURO QUE QUIRES \nDESAPUNTARTE DEL PARTIDO?" );
    
    ImageView Img_Aceptar = (ImageView)dldesapuntarse.findViewById(R.id.img_desapuntarme_aceptar);
    Img_Aceptar.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			dldesapuntarse.dismiss();
			dl.dismiss();
			
			 new Thread(new Runnable() {
				    public void run() {
			    		
			RemoveFromJoinMe(contactList.get(position).get("idMatch").toString());
				    	}
					}).start();
		
			handler.sendEmptyMessage(0);
			btn_apuntarse.setVisibility(View.VISIBLE);
            btn_deapuntarme.setVisibility(View.GONE);
            
            dlapuntoreg = new Dialog(Me_ApuntoActivity.this);
			dlapuntoreg.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dlapuntoreg.setContentView(R.layout.dialog_apunto_regsuccess);
			dlapuntoreg.setCanceledOnTouchOutside(false);
		    dlapuntoreg.setCancelable(true);
		    
		    dlapuntoreg.dismiss();
			ImageView Img_Close = (ImageView)dlapuntoreg.findViewById(R.id.img_close);
			Img_Close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlapuntoreg.dismiss();
				}
			});
			
			
			TextView txt_text1 = (TextView)dlapuntoreg.findViewById(R.id.txt_text1);
			txt_text1.setText("Te has desapuntado \ncorrectamente del partido");
			
			final Handler handler = new Handler(); 
		    handler.postDelayed(new Runnable() { 
		      public void run() {
		    	  dlapuntoreg.cancel();
		    	  dlapuntoreg.dismiss();
		    	  Intent refresh = new Intent(Me_ApuntoActivity.this, Me_ApuntoActivity.class);
		    	  startActivity(refresh); 
		      } 
		    }, 3000);  

			dlapuntoreg.show();
	        }
    });
    
    ImageView Img_Cancelar = (ImageView)dldesapuntarse.findViewById(R.id.img_desapuntarme_cancelar);
    Img_Cancelar.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dldesapuntarse.dismiss();
		}
	});
    
    
    dldesapuntarse.show();
}

/**
 * Runs on a worker thread and asks the API to add the customer to the match. A JSON object with
 * "result" stores that object in res1 and sends message 4, which reloads the list. Without
 * "result", the "error" text goes out as message 2. An unparsable response sends message 2 with
 * empty text.
 */
public void AddToJoinMe(String idMAtch) {
	
	
	JSONParser jParser = new JSONParser();		
	String URL ="https://"+MyConstant.URl_tpc+"//api/addtojoinme?idMatch="+ idMAtch+"&idCustomer="+getappid+"&idsession="+sessionid+"&platformcode=200";
	String response = jParser.getJSONFromUrl(URL.replaceAll(" ", "%20").replaceAll("'", "%27"), this);
	
	
	
	try 
	{
		
		JSONObject jobject= new JSONObject(response);
		if(jobject.has("result"))
		{
			res1= jobject.optJSONObject("result");
			
			handler.sendEmptyMessage(4);
		}
		else{
			handler.obtainMessage(2, jobject.optString("error")).sendToTarget();
			
		}
	}
	 
	catch (Exception e) 
	{		
		handler.obtainMessage(2, "").sendToTarget();
	}
	
}

/**
 * This works like AddToJoinMe, but a success sends message 0, which redraws the current list
 * instead of reloading it.
 */
public void RemoveFromJoinMe(String idMAtch) {
	
	
	JSONParser jParser = new JSONParser();		
	String URL ="https://"+MyConstant.URl_tpc+"//api/removefromjoinme?idMatch="+ idMAtch+"&idCustomer="+getappid+"&idsession="+sessionid+"&platformcode=200";
	String res_remove = jParser.getJSONFromUrl(URL.replaceAll(" ", "%20").replaceAll("'", "%27"), this);
	
	try 
	{		
		JSONObject jobject= new JSONObject(res_remove);
		if(jobject.has("result"))
		{
			res1= jobject.optJSONObject("result");
			handler.sendEmptyMessage(0);
		}
		else
		{
 			handler.obtainMessage(2, jobject.optString("error")).sendToTarget();
		}
	}
	 
	catch (Exception e) 
	{		
		handler.obtainMessage(2, "").sendToTarget();
	}
	
}
	
 /**
  * Builds a one-element JSON array by string concatenation, URL-encodes it as UTF-8 and sends it
  * with HttpConnection. The response is ignored. The date d is converted from "dd/MM/yyyy" to
  * "yyyy-MM-dd". If it cannot be parsed, dateObj stays null, format throws, the outer catch
  * swallows it, and nothing is sent.
  */
 public void call_108_url(String idmatch,String d,String t) {
	
	try {
		 SimpleDateFormat curFormater = new SimpleDateFormat("dd/MM/yyyy"); 
		 Date dateObj = null;
		try {
			dateObj = curFormater.parse(d);
		} catch (ParseException e1) {
			e1.printStackTrace();
		} 
		 SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd"); 
	    
		String StartTime =postFormater.format(dateObj);
		
		// The payload uses the profile fields read in onCreate, the match id as the reservation,
		// the time t, and a fixed duration of "90".
		String url_108 = "[{" +
				"\"User_id\":\""+custid+"\"," +
				"\"court\":\""+""+"\"," +
				"\"bookingDate \":\""+StartTime+"\"," +
				"\"hour\":\""+t+"\"," +
				"\"booking_type\":\""+"Me Apunto"+"\"," +
				"\"unit\":\""+""+"\"," +
				"\"contactId\":\""+phone+"\"," +
				"\"email\":\""+email+"\"," +
				"\"username\":\""+user_name+"\"," +
				"\"duration\":\""+"90"+"\"," +
				"\"pistaId\":\""+""+"\"," +
				"\"pistaName\":\""+""+"\"," +
				"\"deportId\":\""+""+"\"," +
				"\"deportName\":\""+""+"\"," +
				"\"payment_type\":\""+""+"\"," +
				"\"bookingFrom\":\""+"Me Apunto"+"\"," +
				"\"bookingIs\":\""+"Android"+"\"," +
				"\"clubcode\":\""+clubCode+"\"," +
				"\"extrainfo\":\""+""+"\"," +
				"\"reservationId\":\""+idmatch+"\"," +
				"\"tpvDetails\":\""+""+"\"" +
				"}]";
		String enurl_108=URLEncoder.encode(url_108,"UTF-8");
        String st = "https://api.example/json.php?action=LogData&json=";
        String url = st+enurl_108;
        String encode_url  =url.replaceAll(" ", "%20").replaceAll("'", "%27");
        HttpConnection htp = new HttpConnection(encode_url);
		htp.connectionPoc();
	}
	catch (Exception e) 
	{		
		e.printStackTrace();
	  
	}
	
}
	
}
