/*
 * Drives a single club page that has three tabs: information, a photo gallery ("mostrar") and
 * news, plus a contact strip and a map with one pin. onCreate wires the views, shows a progress
 * dialog and starts one background thread that runs call_api, ListClubData and GetNewsData in that
 * order. Those workers touch no views; they post codes to `handler`, which updates the UI on the
 * main thread and dismisses the dialog. The club logo, the news list and the news tab switch all
 * happen only in that handler. The map pin is placed at fixed coordinates once MyLocation reports
 * back, and tapping the pin toggles a bubble showing the reverse-geocoded "city, country".
 */
package com.garrelix.padelaplp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.garrelix.PADELINDOORCENTER.R;
import com.garrelix.http.HttpConnection;
import com.garrelix.http.JSONParser;
import com.garrelix.padelaplp.MyLocation.LocationResult;
import com.garrelix.padelparser.MyConstant;
import com.garrelix.padelparser.News;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClubActivity extends MapActivity implements OnClickListener {

	/**
	 * Btn_Back is the header button that leaves for DashboardActivity; the three btn_ fields are
	 * the tab buttons whose backgrounds mark the selected tab.
	 */
	private Button Btn_Back, btn_information, btn_most, btn_noticas;
	LinearLayout LL_Informacion, LL_Mostrar, LL_Noticias, LL_Contacto, LL_Contacto1;
	ImageView Img_Contact, Img_Mail, Img_Twitter, Img_Facebook, Img_Location,
			Img_Logo_Club, imageView4, img_logo_mostrar;
	Typeface tf;
	TextView Tv_Title, txt_club_name, txt_mapname, txt_club_name_mostrar, tv_contacto;
	LayoutInflater inflater;
	private ListView listview;
	private ArrayList<HashMap<String, String>> list;
	String clubName, clubAddress, clubDescription, contactNumber, website,
			clubImage, clubId, dateAdded;
	ArrayList<HashMap<String, String>> clubList ;
	ArrayList<HashMap<String, Object>> contactList ;
	private SimpleAdapter adapter;
	private String[] id;
	private Gallery gallary;
	private ArrayList<Integer> image;
	NewsArrayAdapter newaArrayAdapter;
	public ProgressDialog progressDialog;
	JSONArray contacts,listed;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	News[] news;
	private Display display;
	int orientation;
	/**
	 * Pixel offsets chosen by getDisplayHeightwidth according to orientation; the first entry is
	 * the only one that differs between the two.
	 */
	final static float[] DIMENSIONS_DIFF_LANDSCAPE = { 20, 60 };
	final static float[] DIMENSIONS_DIFF_PORTRAIT = { 40, 60 };
	float[] dimensions;
	float scale;
	/**
	 * JSON keys of each news object; the same strings are reused as the map keys read by
	 * NewsArrayAdapter and by the date comparator.
	 */
	private static final String TAG_ID = "id";
	private static final String TAG_TITLE = "title";
	private static final String TAG_DATE = "date";
	private static final String TAG_BODY = "body";
	private static final String TAG_ORDER = "order";
	private static final String TAG_IMAGE = "image";

	MapView myMap;
	MapController myMc;
	GeoPoint current;
	/**
	 * The bubble currently added to the map, or null when none is shown; addBubbleForCurLoc uses
	 * null to decide between adding and removing.
	 */
	private View viewBubble;
	private ViewGroup parentBubble;
	String addressCity = "";
	String addressCountry = "";
	private OverlayItem item;
	/**
	 * Pin position in degrees, taken from MyConstant rather than from the device's location.
	 */
	double dlat = MyConstant.lat;
    double dlng = MyConstant.log;
    String latString, longString;
    /**
     * True while the contact strip is collapsed (label "CONTACTO", no left padding); every tab
     * change resets it to true.
     */
    boolean flag = false;
    private String error = "";
	private String sessionid = "";
	boolean flagback = false;
	/**
	 * Runs setup on the main thread and leaves all network work to one background thread, so the
	 * dialog stays up until the first handler message arrives. Each code sent by the workers
	 * dismisses it, so whichever result arrives first closes it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_padel_club);
		try{
		getDisplayHeightwidth();
		image = new ArrayList<Integer>();
		image.add(R.drawable.photo_1);
		image.add(R.drawable.photo_2);
		image.add(R.drawable.photo_3);
		image.add(R.drawable.photo_4);
		image.add(R.drawable.photo_5);
		image.add(R.drawable.photo_6);
		preferences = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		preferences = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		editor = preferences.edit();
		tf = Typeface.createFromAsset(getAssets(), "BebasNeue.otf");
		Tv_Title = (TextView) findViewById(R.id.textView1);
		Tv_Title.setTypeface(tf);
		Tv_Title.setText(MyConstant.header);
		tv_contacto = (TextView) findViewById(R.id.tv_contacto);
		imageView4 = (ImageView) findViewById(R.id.imageView4);
		btn_information = (Button) findViewById(R.id.btn_information);
		btn_most = (Button) findViewById(R.id.btn_mostrar);
		btn_noticas = (Button) findViewById(R.id.btn_noticas);
		btn_information.setOnClickListener(this);
		btn_most.setOnClickListener(this);
		btn_noticas.setOnClickListener(this);
 
		LL_Informacion = (LinearLayout) findViewById(R.id.ll_information);
		LL_Mostrar = (LinearLayout) findViewById(R.id.ll_MOSTRAR);
		LL_Noticias = (LinearLayout) findViewById(R.id.ll_NOTICIAS);
		LL_Contacto = (LinearLayout) findViewById(R.id.ll_contacto);
		LL_Contacto.setOnClickListener(this);
		LL_Contacto1 = (LinearLayout) findViewById(R.id.ll_contacto1);
		LL_Contacto1.setVisibility(View.GONE);
		imageView4.setVisibility(View.VISIBLE);
		tv_contacto.setText("CONTACTO");
		LL_Contacto.setPadding(0, 0, 0, 0);
		flag = true;
		
		Btn_Back = (Button) findViewById(R.id.btn_menu);
		Btn_Back.setOnClickListener(this);
		contactList = new ArrayList<HashMap<String, Object>>();
		listview = (ListView) findViewById(R.id.listView_noticias);

		Img_Contact = (ImageView) findViewById(R.id.img_contact);
		Img_Contact.setOnClickListener(this);
		Img_Mail = (ImageView) findViewById(R.id.img_mail);
		Img_Mail.setOnClickListener(this);
		Img_Twitter = (ImageView) findViewById(R.id.img_twitter);
		Img_Twitter.setOnClickListener(this);
		Img_Facebook = (ImageView) findViewById(R.id.img_facebook);
		Img_Facebook.setOnClickListener(this);
		Img_Location = (ImageView) findViewById(R.id.img_location);
		Img_Location.setOnClickListener(this);
		Img_Logo_Club = (ImageView) findViewById(R.id.img_logo_club);
		Img_Logo_Club.setScaleType(ScaleType.FIT_XY);
		img_logo_mostrar = (ImageView) findViewById(R.id.img_logo_mostrar);
		img_logo_mostrar.setScaleType(ScaleType.FIT_XY);
		txt_club_name = (TextView) findViewById(R.id.txt_club_name);
		txt_club_name.setTypeface(tf);
		txt_club_name_mostrar = (TextView) findViewById(R.id.txt_club_name_mostrar);
		txt_club_name_mostrar.setTypeface(tf);

		txt_mapname = (TextView) findViewById(R.id.txt_mapname);
		txt_mapname.setOnClickListener(this);

		progressDialog = ProgressDialog.show(this, "",
				"Por favor, espere...");
		// The three calls run one after another on this thread. Each posts its own handler code
		// rather than touching views directly.
		new Thread(new Runnable() {
			public void run() {
				call_api();
				ListClubData();	
				GetNewsData();
			}
		}).start();
		gallary = (Gallery) findViewById(R.id.gallery1);
		gallary.setAdapter(new ImageAdapter(this));
		// Starts on the second photo so that neighbours show on both sides.
		gallary.setSelection(1);
		gallary.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				
				Bundle bData = new Bundle();
				// The viewer gets the tapped index plus the whole list of drawable ids, so it can
				// page through all six photos.
				Intent intent = new Intent(ClubActivity.this,Club_GalleryFullImage.class);
				intent.putExtra("IMAGE", position);
				intent.putExtra("ALLIMAGE", image);
				startActivity(intent);
			}
		});
		
		myMap = (MapView) findViewById(R.id.map_view);
		myMc = myMap.getController();
		
		
		// The reported Location is not read; the pin always goes to dlat/dlng. Degrees become
		// integer microdegrees for GeoPoint, e.g. 12.345678 becomes 12345678.
		LocationResult locationResult = new LocationResult() {
			@Override
			public void gotLocation(Location location) {
				current = new GeoPoint((int) (dlat * 1E6), (int) (dlng * 1E6));

				myMc.animateTo(current);
				myMc.setZoom(18);

				Drawable marker = getResources().getDrawable(R.drawable.map_pin);

				myMap.getController().animateTo(current);
				try {
					// setBounds gives the marker a size before the overlay positions it; the
					// overlay then re-anchors it bottom-centre.
					marker.setBounds(0, 0, marker.getIntrinsicWidth(),
							marker.getIntrinsicHeight());
					myMap.getOverlays().add(new SitesOverlay(marker));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		MyLocation myLocation = new MyLocation();
		myLocation.getLocation(this, locationResult);
		
		}catch(Exception e){
			
		}
	}

	/**
	 * Reads display size, density and orientation once; the display is later used by ImageAdapter
	 * to size gallery cells.
	 */
	private void getDisplayHeightwidth() {
		display = getWindowManager().getDefaultDisplay();
		scale = getResources().getDisplayMetrics().density;
		orientation = this.getResources().getConfiguration().orientation;
		dimensions = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? DIMENSIONS_DIFF_LANDSCAPE
				: DIMENSIONS_DIFF_PORTRAIT;
	}

	/**
	 * All clickable views share this listener; the branch is picked by comparing the view instance
	 * against the stored fields.
	 */
	@Override
	public void onClick(View v) {
		// The information and gallery branches reset the same contact-strip state as handler code
		// 3, so switching tabs always collapses the strip.
		if (v == btn_information) {
			btn_information.setBackgroundResource(R.drawable.first_tab_selected_bg_club_page);
			btn_most.setBackgroundResource(R.drawable.mid_tab_bg_club_page);
			btn_noticas.setBackgroundResource(R.drawable.last_tab_bg_club_page);
			LL_Informacion.setVisibility(View.VISIBLE);
			LL_Mostrar.setVisibility(View.GONE);
			LL_Noticias.setVisibility(View.GONE);
			LL_Contacto1.setVisibility(View.GONE);
			imageView4.setVisibility(View.VISIBLE);
			tv_contacto.setText("CONTACTO");
			LL_Contacto.setPadding(0, 0, 0, 0);
			flag = true;
		} else if (v == btn_most) {
			btn_information.setBackgroundResource(R.drawable.first_tab_bg_club_page);
			btn_most.setBackgroundResource(R.drawable.mid_tab_selected_bg_club_page);
			btn_noticas.setBackgroundResource(R.drawable.last_tab_bg_club_page);
			LL_Informacion.setVisibility(View.GONE);
			LL_Mostrar.setVisibility(View.VISIBLE);
			LL_Noticias.setVisibility(View.GONE);
			LL_Contacto1.setVisibility(View.GONE);
			imageView4.setVisibility(View.VISIBLE);
			tv_contacto.setText("CONTACTO");
			LL_Contacto.setPadding(0, 0, 0, 0);
			flag = true;
		} else if (v == btn_noticas) {
			// No fetch happens here. Code 3 is queued first and switches to the news tab, then
			// code 0 with no payload rebinds whatever news list the activity already holds.
			progressDialog = ProgressDialog.show(this, "",
					"Por favor, espere...");
			new Thread(new Runnable() {
				public void run() {
					handler.sendEmptyMessage(3);
					handler.sendEmptyMessage(0);
				}
			}).start();
		}
		else if (v == Btn_Back) {
			Intent intent = new Intent(this, DashboardActivity.class);
			startActivity(intent);
		}else if(v == LL_Contacto){
			// Expanding shows the second contact row, hides the divider image, shortens the label
			// to "CON" and pads it 70 px left; collapsing undoes all four steps.
			if(flag){
				LL_Contacto1.setVisibility(View.VISIBLE);
				imageView4.setVisibility(View.GONE);
				tv_contacto.setText("CON");
				LL_Contacto.setPadding(70, 0, 0, 0);
				flag = false;
			}else{
				LL_Contacto1.setVisibility(View.GONE);
				imageView4.setVisibility(View.VISIBLE);
				tv_contacto.setText("CONTACTO");
				LL_Contacto.setPadding(0, 0, 0, 0);
				flag = true;
			}
			
		}
		else if (v == Img_Contact) {
			try {
				String phone = MyConstant.mobile_number;
				// ACTION_CALL dials straight away instead of opening the dialer, which on Android
				// requires the CALL_PHONE permission.
				Intent callIntent = new Intent(Intent.ACTION_CALL,
						Uri.parse("tel:" + phone));
				startActivity(callIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (v == Img_Mail) {
			try {
				String emailto = MyConstant.email_id;
				String emailsub = "";
				// EXTRA_EMAIL must be a String array; if no app handles the send, the exception is
				// swallowed and nothing happens.
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailto });
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailsub);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
				startActivity(emailIntent);
			} catch (Exception e) {

			}
		} else if (v == Img_Twitter) {
			Intent twit = new Intent( Intent.ACTION_VIEW, Uri.parse(MyConstant.twitter));
			startActivity(twit);
		}else if (v == Img_Facebook) {
			Intent fb = new Intent( Intent.ACTION_VIEW, Uri.parse(MyConstant.facebook));
			startActivity(fb);
		}else if (v == Img_Location) {
			Intent ie = new Intent( Intent.ACTION_VIEW, Uri.parse(MyConstant.web_page));
			startActivity(ie);
		}else if (v == txt_mapname) {

			// clubName is set only by ListClubData, so before club data loads the map screen
			// receives null under "Clubname".
			Bundle bdl = new Bundle();
			bdl.putString("Clubname", clubName);
			Intent mapintent = new Intent(this, Como_MapView.class);
			mapintent.putExtras(bdl);
			startActivity(mapintent);
		}
	}
	
	/**
	 * Opens an API session on the worker thread. The raw body is wrapped in brackets so that a
	 * single JSON object parses as a one-element array.
	 */
	public void call_api(){
		try {
			HttpConnection htp = new HttpConnection("https://" + MyConstant.URl_tpc + "//api/newsession?apiKey="
					+ MyConstant.APIKEY+"&platformcode=200");
			String responce = htp.connectionPoc();
			responce = "[" + responce + "]";

			JSONArray ArrayObject = new JSONArray(responce);
			JSONObject obj_;
			// Throws when the wrapped body is not a JSON array whose first element is an object;
			// the catch then posts code 1, which only closes the dialog.
			obj_ = ArrayObject.getJSONObject(0);
			
			// On success the news fetch runs here as well, before the worker thread calls
			// ListClubData and GetNewsData itself.
			GetNewsData();

		} catch (Exception e) {
			handler.sendEmptyMessage(1);
		}
}
	
	
	/**
	 * Fetches news for roughly the last year, parses it into maps, sorts newest first and posts
	 * the result with code 0. It reads the session id from preferences, and an empty string is
	 * sent if none is stored.
	 */
	public void GetNewsData()
	{
		// filled here and handed to the list on the UI thread (code 0), so a second fetch never changes the shown list
		final ArrayList<HashMap<String, Object>> contactList = new ArrayList<HashMap<String, Object>>();
		JSONParser jParser = new JSONParser();
		preferences = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		preferences = getSharedPreferences("MyPref",
				Context.MODE_PRIVATE);
		editor = preferences.edit();
		String sessionid = preferences.getString("sessionid", "");
		// Start date is one year back plus one day, so together with the end date (tomorrow) the
		// window covers a full year ending tomorrow.
		Calendar now = Calendar.getInstance();
		now.add(Calendar.YEAR, -1);
		now.add(Calendar.DAY_OF_MONTH, 1);
		
		// Formatted as day-month-year without zero padding; 1 is added because Calendar.MONTH
		// counts from 0.
		String stdate = now.get(Calendar.DAY_OF_MONTH) + "-"
				+ (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.YEAR);

		now = Calendar.getInstance();
		now.add(Calendar.DAY_OF_MONTH, 1);
		
		String enddate = now.get(Calendar.DAY_OF_MONTH) + "-"
				+ (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.YEAR);
		
		
		// Spaces and apostrophes are percent-encoded before the request is sent.
		String request = "https://" + MyConstant.URl_tpc + "/api/news?start=" + stdate
				+ "&end=" + enddate + "&idsession=" + sessionid+"&platformcode=200";
		String response = jParser.getJSONFromUrl(
				request.replaceAll(" ", "%20").replaceAll("'", "%27"), this);
		// Only a body starting with "[" is parsed. Any other body leaves the shown list as it was.
		if (response.toString().trim().startsWith("[")) {
			try {
				contacts = new JSONArray(response);
				for (int i = 0; i < contacts.length(); i++) {
					JSONObject c = contacts.getJSONObject(i);

					String id = c.getString(TAG_ID);
					String title = c.getString(TAG_TITLE);
					// The time part is blanked, then dd/MM/yyyy parses only the leading date; the
					// format-then-parse round trip yields a Date at midnight.
					String date = c.getString(TAG_DATE).replaceAll("00:00", " ");
					String dummydate  = c.getString(TAG_DATE);
					String body = c.getString(TAG_BODY).replaceAll("<br>", " ");
					
					String order = c.getString(TAG_ORDER);
					String image = c.getString(TAG_IMAGE);

					HashMap<String, Object> map = new HashMap<String, Object>();
					// A date that does not match dd/MM/yyyy throws ParseException; the catch then
					// drops the whole batch and nothing is posted.
					SimpleDateFormat formate = new SimpleDateFormat( "dd/MM/yyyy" );
					Date dateConvert = formate.parse(date);
					String d = formate.format(dateConvert);
					Date d1 = formate.parse(d);
					
					map.put(TAG_ID, id);
					map.put(TAG_TITLE, title);
					map.put(TAG_DATE, d1);
					map.put(TAG_BODY, body);
					map.put(TAG_ORDER, order);
					map.put(TAG_IMAGE, image);
					contactList.add(map);
				}
				
				// Sorts ascending by the Date stored under "date", then reverses, so the newest
				// item ends up at index 0.
				Collections.sort(contactList, new Comparator<HashMap<String, Object>>(){
					@SuppressWarnings("unchecked")
					@Override
					public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
					return ((Date)lhs.get("date")).compareTo((Date)rhs.get("date"));
					}
					});
					Collections.reverse(contactList);
					handler.obtainMessage(0, contactList).sendToTarget();

			} catch (Exception e) {

			}
		}
	}
	
	/**
	 * Loads the club record and keeps only clubId, clubName and clubImage. Every other field is
	 * read but discarded.
	 */
	public void ListClubData()
	{
		clubList = new ArrayList<HashMap<String, String>>();
		JSONParser jParser = new JSONParser();
		String clubrequest = "http://" +MyConstant.URl_tpc+ "/json.php?action=GetClubDetails&clubId=1"+"&platformcode=200";
		String response = jParser.getJSONFromUrl(clubrequest.replaceAll(" ", "%20").replaceAll("'", "%27"), this);
		// Any body not starting with "[" posts code 4 without parsing.
		if (response.toString().trim().startsWith("[")) {
			try {

				listed = new JSONArray(response);

				// When several records arrive, the fields keep the values of the last one.
				for (int i = 0; i < listed.length(); i++) {
					JSONObject c = listed.getJSONObject(i);

					clubId = c.getString("clubId");
					clubName = c.getString("clubName");
					// org.json's getString throws on a missing key, so any absent field aborts the
					// loop and posts code 4, even if the name was already set.
					String clubowner = c.getString("owner");
					String stateAndroid = c.getString("stateAndroid");
					String stateIphone = c.getString("stateIphone");
					String versionios = c.getString("versionIos");
					String dateofversionios = c.getString("dateOfVersionIos");
					String versionAndroid = c.getString("versionAndroid");
					String dateofVersionandroid = c.getString("dateOVerionAndroid");
					String downloadios = c.getString("downloadIos");
					String downloadandroid = c.getString("downloadAndroid");
					String lockios = c.getString("lockIosApp");
					String status = c.getString("status");
					String web = c.getString("web");
					String mail = c.getString("mail");
					String address = c.getString("address");
					String iosrelease = c.getString("iosDateRelease");
					String andriodrelease = c.getString("AndroidDateRelease");
					String linkstore = c.getString("linkToAppStore");
					String googlestore = c.getString("linkToGoogleStore");
					clubImage = c.getString("clubImage");
				}
		
				// Code 2 makes the handler draw the logo from clubImage on the UI thread.
				handler.sendEmptyMessage(2);
			}catch(Exception e){
				
				handler.sendEmptyMessage(4);
			}
		}else
		{
			handler.sendEmptyMessage(4);
		}
	}
	
	/**
	 * Created on the main thread as a field initializer, so handleMessage runs on the UI thread.
	 * Codes: 0 binds the news list (the fetched one when it carries it), 1 means the session call
	 * failed, 2 means club data loaded, 3 switches to the news tab, and 4 means club data failed.
	 * Every code except the default dismisses the progress dialog.
	 */
	Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// When the message carries a list it replaces the activity's contactList; a
			// payload-free message (from the news tab button) rebinds the list already held.
			case 0:
				progressDialog.dismiss();
				if (msg.obj != null) {
					contactList = (ArrayList<HashMap<String, Object>>) msg.obj;
				}
				if (contactList.size() >= 0) {
					// A new adapter is built on each bind; its getView reads the activity field
					// contactList, which at this point is the same list passed to the constructor.
					newaArrayAdapter = new NewsArrayAdapter( ClubActivity.this, R.layout.inflate_noticias, contactList );
					listview.setAdapter(newaArrayAdapter);
					newaArrayAdapter.notifyDataSetChanged();
				}

				break;
			case 1:
				progressDialog.dismiss();
				break;

			// The club name shown is MyConstant.header, not the fetched clubName. An empty or null
			// clubImage falls back to the bundled logo on both tabs.
			case 2:
				progressDialog.dismiss();
				try {

					txt_club_name.setText(MyConstant.header);
					if (clubImage == null || clubImage.equals("")) {
						Img_Logo_Club.setBackgroundResource(R.drawable.club_logo);
					} else {
						ImageLoader adapter = new ImageLoader(ClubActivity.this);
						adapter.DisplayImage(clubImage, Img_Logo_Club);
					}
					
					txt_club_name_mostrar.setText(MyConstant.header);
					if (clubImage == null || clubImage.equals("")) {
						img_logo_mostrar.setBackgroundResource(R.drawable.club_logo);
					} else {
						ImageLoader adapter = new ImageLoader(ClubActivity.this);
						adapter.DisplayImage(clubImage, img_logo_mostrar);
					}

				} catch (Exception e) {
				}

				break;
				
			// Runs before the rebind queued after it, so the empty check sees the list held before
			// that rebind.
			case 3:
				progressDialog.dismiss();
				btn_information.setBackgroundResource(R.drawable.first_tab_bg_club_page);
				btn_most.setBackgroundResource(R.drawable.mid_tab_bg_club_page);
				btn_noticas.setBackgroundResource(R.drawable.last_tab_selected_bg_club_page);
				LL_Informacion.setVisibility(View.GONE);
				LL_Mostrar.setVisibility(View.GONE);
				LL_Noticias.setVisibility(View.VISIBLE);
				LL_Contacto1.setVisibility(View.GONE);
				imageView4.setVisibility(View.VISIBLE);
				tv_contacto.setText("CONTACTO");
				LL_Contacto.setPadding(0, 0, 0, 0);
				flag = true;
				if (contactList.size() <= 0) {
					Toast.makeText(getApplicationContext(), "NO HAY NOTICIAS",
							Toast.LENGTH_LONG).show();
				}
			break;
			case 4:
				progressDialog.dismiss();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	
	/**
	 * Feeds the gallery from the `image` list of drawable ids; each item's id is simply its
	 * position.
	 */
	public class ImageAdapter extends BaseAdapter {
		int mGalleryItemBackground;
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
			// Reads the first attribute of the HelloGallery style, defaulting to 0; recycle
			// returns the TypedArray to the framework.
			TypedArray a = obtainStyledAttributes(R.styleable.HelloGallery);
			mGalleryItemBackground = a.getResourceId(0, 0);
			a.recycle();
		}

		public int getCount() {
			return image.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A new ImageView is built on every call and the recycled view is not reused.
		 */
		public View getView(int position, View arg1, ViewGroup arg2) {
			ImageView i = new ImageView(mContext);
			i.setImageResource(image.get(position));
			// Cell size scales with the screen, e.g. a 480x800 display gives 480*150/350 = 205 by
			// 800*150/800 = 150 pixels, using integer division.
			i.setLayoutParams(new Gallery.LayoutParams( display.getWidth() * 150 / 350, display.getHeight() * 150 / 800)); 
			i.setScaleType(ImageView.ScaleType.FIT_XY);
	        i.setPadding(2, 2, 2, 2);
	        i.setBackgroundResource(R.drawable.border_photo);
			return i;
		}
	}
	

	/**
	 * Toggles the bubble: it is created when none exists, otherwise removed. The index and point
	 * arguments are not used; the position comes from `current`.
	 */
	private void addBubbleForCurLoc(int i, GeoPoint point) {

		if (viewBubble == null) {

			parentBubble = (ViewGroup) myMap.getParent();

			viewBubble = getLayoutInflater().inflate(R.layout.bubble_curloc,
					parentBubble, false);

			// The bubble is anchored at `current` and shifted 120 px left and 130 px up, with its
			// top edge at that offset.
			MapView.LayoutParams mvlp = new MapView.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					current, -120, -130, MapView.LayoutParams.TOP);

			TextView clubname = (TextView) viewBubble.findViewById(R.id.curLocTextView);
			clubname.setText(clubName);
			TextView curLocTextView = (TextView) viewBubble.findViewById(R.id.curLocTextView1);

			curLocTextView.setText(ConvertPointToLocation(current));

			// Tapping the bubble removes it and clears viewBubble, so the next pin tap creates a
			// fresh one.
			viewBubble.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					myMap.removeView(viewBubble);
					viewBubble = null;
				}
			});

			myMap.addView(viewBubble, mvlp);
		} else {
			myMap.removeView(viewBubble);
			viewBubble = null;
		}
	}
	
	/**
	 * Reverse-geocodes one point and returns "city, country", or "" when either part is missing or
	 * the lookup fails. As a side effect, city, country and any stored lat/long strings are saved
	 * to preferences.
	 */
	public String ConvertPointToLocation(GeoPoint point)
	{
		String address = "";
		addressCity = "";
		addressCountry = "";
		Geocoder geoCoder = new Geocoder(this, Locale.getDefault());
		try
		{
			// GeoPoint stores microdegrees, so dividing by 1E6 gives degrees; at most one address
			// is requested.
			List<Address> addresses = geoCoder.getFromLocation(point.getLatitudeE6() / 1E6, point.getLongitudeE6()
							/ 1E6, 1);
			// a device with no geocoding service answers null
			if (addresses != null && addresses.size() > 0)
			{
				// The loop joins every address line with trailing spaces into `address`. City and
				// country are the same on each pass because they always come from the first
				// result.
				for (int index = 0; index <= addresses.get(0)
						.getMaxAddressLineIndex(); index++)
				{
					address += addresses.get(0).getAddressLine(index) + " ";
					addressCity = addresses.get(0).getSubAdminArea();
					addressCountry = addresses.get(0).getCountryName();
					String cityName = addresses.get(0).getLocality();
					
				}

				// latString is set only once the pin has been tapped, so coordinates are saved
				// only after that.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("updt_city", addressCity);
				editor.putString("updt_country", addressCountry);
				if (latString != null)
				{
					editor.putString("updt_latitude", "" + latString);
					editor.putString("updt_longitude", "" + longString);
				}
				editor.commit();
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		// Both parts must be non-null and non-empty; otherwise "" is returned rather than a
		// half-filled label.
		if(addressCity!= null && addressCountry!= null)
		{
		if (!addressCity.equalsIgnoreCase("") && !addressCountry.equalsIgnoreCase(""))
		{	
			return addressCity + ", " + addressCountry;
		} else
		{
			
			return "";
		}
		}
		else
		{
			
			return "";
		}

	}
	
	
	
	/**
	 * Map overlay holding exactly one item at `current`; tapping it toggles the address bubble.
	 */
	private class SitesOverlay extends ItemizedOverlay<OverlayItem>
	{
		private final List<OverlayItem> items = new ArrayList<OverlayItem>();

		public SitesOverlay(Drawable marker)
		{
			super(marker);
			// Moves the marker's bounds so that its bottom centre sits on the point, which suits a
			// pin image.
			boundCenterBottom(marker);
			items.add(new OverlayItem(current, "", ""));
			// populate must run once the item list is filled; it makes the overlay call size and
			// createItem before drawing.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i)
		{
			return (items.get(i));
		}

		@Override
		protected boolean onTap(int i)
		{
			// These strings let ConvertPointToLocation save coordinates to preferences.
			latString = String.valueOf(dlat);
			longString = String.valueOf(dlng);
			myMap.removeView(viewBubble);

			myMap.refreshDrawableState();
			// Clearing the reference first means addBubbleForCurLoc always takes its create
			// branch, so a pin tap shows a bubble rather than toggling it off.
			viewBubble = null;
			item = getItem(i);
			current = item.getPoint();
			addBubbleForCurLoc(i, current);

			return (true);
		}

		@Override
		public int size()
		{
			return (items.size());
		}
	}
	
	/**
	 * Renders each news map as a row (logo, title, plain-text body, date); tapping a row opens a
	 * centred popup with the full formatted article.
	 */
	class NewsArrayAdapter extends ArrayAdapter<HashMap<String, Object>> {

		public NewsArrayAdapter(Context context, int textViewResourceId,
				ArrayList<HashMap<String, Object>> contactList) {
			super(context, textViewResourceId, contactList);
		}

		/**
		 * Data is looked up by position in the activity's contactList, not through getItem.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) getSystemService(
	          Context.LAYOUT_INFLATER_SERVICE);
			// A fresh row is inflated each time and convertView is ignored.
			View rowView = inflater.inflate(R.layout.inflate_noticias, null);
			ImageView img_logo_noticias = (ImageView) rowView.findViewById(R.id.img_logo_noticias);
			img_logo_noticias.setScaleType(ScaleType.FIT_XY);
			if (img_logo_noticias.equals(null)) {
				img_logo_noticias.setBackgroundResource(R.drawable.club_logo);
			} else {
				Noticias_Image_Loader adapter = new Noticias_Image_Loader(ClubActivity.this);
				adapter.DisplayImage((String) contactList.get(position).get(TAG_IMAGE),img_logo_noticias);
			}
			
			TextView txt_club_name_noticias = (TextView) rowView.findViewById(R.id.txt_club_name_noticias);
			txt_club_name_noticias.setTypeface(tf);
			txt_club_name_noticias.setText(""+ contactList.get(position).get(TAG_TITLE));
			
			TextView txt_news_noticias = (TextView) rowView.findViewById(R.id.txt_news_noticias);
			// The (?s) flag lets "." match newlines, and the lazy ".*?" removes each HTML comment
			// separately instead of everything between the first and last. The row shows only the
			// plain text of the HTML.
			final Spanned html = Html.fromHtml(((String) contactList.get(position).get(TAG_BODY)).replaceAll("(?s)<!--.*?-->", ""));
			txt_news_noticias.setText(html.toString());
			txt_news_noticias.setMovementMethod(LinkMovementMethod.getInstance());
			// Tapping the body tries to open its whole text as a URI; if no app can open it, the
			// exception is caught and logged.
			txt_news_noticias.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					try {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(html.toString()));
						startActivity(i);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			
			TextView txt_date_noticias = (TextView) rowView.findViewById(R.id.txt_date_noticias);
			SimpleDateFormat formate = new SimpleDateFormat( "dd/MM/yyyy" );
			// Formats the Date stored by GetNewsData back to dd/MM/yyyy; dispDate is final so the
			// popup listener can reuse it.
			final String dispDate = formate.format(contactList.get(position).get(TAG_DATE));
			txt_date_noticias.setText(dispDate);
			
			rowView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Each row tap builds a new popup sized to its content; only the close icon
					// dismisses it.
					LayoutInflater layoutInflater1 = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
					final View popupView = layoutInflater1.inflate(R.layout.dialog_club_news, null);
					final PopupWindow popupWindow = new PopupWindow( popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

					final ImageView Img_Close = (ImageView) popupView.findViewById(R.id.img_close);
					Img_Close.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							popupWindow.dismiss();
						}
					});

					final TextView Tv_Text1 = (TextView) popupView.findViewById(R.id.txt_club_name_noticias);
					Tv_Text1.setTypeface(tf);
					Tv_Text1.setText(""+ contactList.get(position).get(TAG_TITLE));

					final TextView Tv_Text2 = (TextView) popupView.findViewById(R.id.txt_date);
					Tv_Text2.setText(dispDate);
					
					final TextView txt_news = (TextView) popupView.findViewById(R.id.txt_news);	
					// Unlike the row, the popup keeps the formatted Spanned, so bold text and
					// links are rendered.
					final Spanned html = Html.fromHtml(((String) contactList.get(position).get(TAG_BODY)).replaceAll("(?s)<!--.*?-->", ""));
					txt_news.setText(html);
					txt_news.setMovementMethod(LinkMovementMethod.getInstance());
					txt_news.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
				    	Intent urlintent = new Intent( Intent.ACTION_VIEW, Uri.parse(html.toString()));
				    	startActivity(urlintent);
						} catch (Exception e) {
							e.printStackTrace();
						}
				}
					});
					
					ImageView img_noticias = (ImageView) popupView.findViewById(R.id.img_noticias);
					img_noticias.setScaleType(ScaleType.FIT_XY);
					if (img_noticias.equals(null)) {
						img_noticias.setBackgroundResource(R.drawable.club_logo);
					} else {
						Noticias_Image_Loader adapter = new Noticias_Image_Loader(ClubActivity.this);
						adapter.DisplayImage((String) contactList.get(position).get(TAG_IMAGE),img_noticias);
					}
					// Shown centred in the window that holds the tapped row.
					popupWindow.showAtLocation(arg0, Gravity.CENTER, 0, 0);
				}
			});
			
			return rowView;

		}

	}
}
