/*
 * Shows and edits the signed-in customer's profile: name, email and phone come from the "MyPref"
 * preferences, and wallet balance, sport levels and profile photo come from three GET requests
 * made in order on a background thread by call_api. Each request hands its parsed result to the UI
 * thread through numbered messages to handler, which fills the views and dismisses the progress
 * dialog shown in onCreate. The password form is checked on the click, then ChangePassword posts
 * the change on another thread and reports back through the same handler. Picking a photo stores
 * its file path in preferences so onCreate can reload it next time. The locale is forced to
 * Spanish in onCreate and reset to English in onStop.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrelix.PADELINDOORCENTER.R;
import com.garrelix.http.HttpConnection;
import com.garrelix.http.JSONParser;
import com.garrelix.padelparser.MyConstant;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Mi_PerfilActivity extends Activity implements OnClickListener{

	ImageView Img5, Img6, Img7,img_cross,img_cross1,img_cross2,Img_Camera,Img_Back,Img_Man_Grey;
	EditText Et_Perfil_Contrasena, Et_Perfil_Antigua, Et_Perfil_Repeat_Antigua;
	Button Btn_Aceptar, Btn_Logout,Btn_Back;

	String username, password,name, phone, email, id,custid,newpassword,oldpassword,repeatpassword,
	sessionid,IdResourceType, ResourceTypeName, Level, Ranking;
	
	LayoutInflater inflater;
	/**
	 * Toggle states for the Img5, Img6 and Img7 icons; each click flips one and swaps that icon's
	 * drawable.
	 */
	boolean flag1 = false;
	boolean flag2 = false;
	boolean flag3 = false;
	TextView tv_prefil_telefono1,tv_txt2,tv_txt1,tv_txt3;
	TextView tv_bono, tv_balance, tv_perfil_slide1, tv_perfil_slide2,tv_perfil_slide3, 
	tv_perfil_slidenum0, tv_perfil_slidenum1, tv_perfil_slidenum2, tv_perfil_slidenum3, 
	tv_perfil_slidenum4, tv_perfil_slidenum5, tv_perfil_slidenum6, tv_perfil_slidenum7, 
	tv_perfil_slidenum8 ,Tv_Title;
	TextView tv_prefil_name1,tv_prefil_email1;

	Typeface tf;
	
	/**
	 * Shared "MyPref" store holding the login data read in onCreate, the stored password hash, the
	 * "stay" flag and the saved profile image path.
	 */
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	/**
	 * Balances of every voucher whose payment method matched "monedero", in response order;
	 * rebuilt on each getProfileData call.
	 */
	ArrayList<String> balancenum;
	

	Locale locale;
	public ProgressDialog progressDialog;

	/**
	 * One map per level entry, keyed by the TAG_ constants below; it backs the LevelAdapter rows.
	 */
	ArrayList<HashMap<String, String>> levelList;
	
	ImageView Img_Add_Photo,img_seek;
	
	/**
	 * Request code passed to the gallery chooser and matched in onActivityResult.
	 */
	private static final int SELECT_PICTURE = 1;
	
	private SharedPreferences prefLogin;
	private SharedPreferences.Editor eLogin;
	ImageView ll_photo;

	String 	idPaymentMethod,paymentMethod,type,balance,Value,Key,Value_img,profilimage;	 
    
    private static final String TAG_IDRESOURCETYPE= "IdResourceType";
    private static final String TAG_RESOURCETYPENAME= "ResourceTypeName";
    private static final String TAG_LEVEL= "Level";
    private static final String TAG_RANKING= "Ranking";
    
    static final int cameraData = 0; 
	long timeForImgname;
	private SharedPreferences pref;
    int num;
    /**
     * File path of the chosen or captured photo; for the camera it is set before the capture
     * starts and read back when the result arrives.
     */
    private String selectedImagePath="";
	/**
	 * Server error text stored by ChangePassword for handler case 3 to show.
	 */
	String error="";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mi_perfil);

		preferences = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		preferences = getSharedPreferences("MyPref", Context.MODE_PRIVATE);
		editor = preferences.edit();
			
		// Forces Spanish for the whole application's resources while this screen is open; onStop
		// switches back to English.
		String languageToLoad = "es";
		 locale = new Locale(languageToLoad);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getApplicationContext().getResources().updateConfiguration(config, null);
		
		
		username = preferences.getString("username", "");
		password = preferences.getString("passwordhash", "");
		name = preferences.getString("name", "");
		phone = preferences.getString("phone", "");
		email = preferences.getString("email", "");
		// The customer id is used in every request URL and as the salt-like first argument of
		// LoginActivity.hash.
		custid = preferences.getString("id", "");
		sessionid = preferences.getString("sessionid", "");

		tf = Typeface.createFromAsset(getAssets(), "BebasNeue.otf");
		Tv_Title = (TextView) findViewById(R.id.textView1);
		Tv_Title.setTypeface(tf);
		Tv_Title.setText(MyConstant.header);
		tv_prefil_name1 = (TextView) findViewById(R.id.tv_prefil_name1);

		// Split the stored full name into first name and surname
		String Name="",SurName="";
	    try{
	    try{
			    String[] splitname = name.split("  ");
			    Name=splitname[0];
			    SurName=splitname[1];
			    }
			    catch (IndexOutOfBoundsException ex){
					    String[] splitname = name.split(" ");
					    Name=splitname[0];
					    SurName=splitname[1];
			    }	
	    }
	    catch(Exception ex){}
	    tv_prefil_name1.setText(Name);

		tv_txt1 = (TextView) findViewById(R.id.tv_txt1);
		tv_txt1.setText(SurName);
		
		tv_prefil_email1 = (TextView) findViewById(R.id.tv_prefil_email1);
		tv_prefil_email1.setText(email);

		tv_prefil_telefono1 = (TextView) findViewById(R.id.tv_prefil_telefono1);
		tv_prefil_telefono1.setTypeface(tf);
		tv_prefil_telefono1.setText(phone);

		tv_bono = (TextView) findViewById(R.id.tv_bono);
		tv_bono.setTypeface(tf);

		tv_balance = (TextView) findViewById(R.id.tv_balance);
		tv_balance.setTypeface(tf);

		tv_perfil_slide1 = (TextView) findViewById(R.id.tv_perfil_slide1);
		tv_perfil_slide2 = (TextView) findViewById(R.id.tv_perfil_slide2);
		tv_perfil_slide3 = (TextView) findViewById(R.id.tv_perfil_slide3);
		tv_perfil_slidenum0 = (TextView) findViewById(R.id.tv_perfil_slidenum0);
		tv_perfil_slidenum1 = (TextView) findViewById(R.id.tv_perfil_slidenum1);
		tv_perfil_slidenum2 = (TextView) findViewById(R.id.tv_perfil_slidenum2);
		tv_perfil_slidenum3 = (TextView) findViewById(R.id.tv_perfil_slidenum3);
		tv_perfil_slidenum4 = (TextView) findViewById(R.id.tv_perfil_slidenum4);
		tv_perfil_slidenum5 = (TextView) findViewById(R.id.tv_perfil_slidenum5);
		tv_perfil_slidenum6 = (TextView) findViewById(R.id.tv_perfil_slidenum6);
		tv_perfil_slidenum7 = (TextView) findViewById(R.id.tv_perfil_slidenum7);
		tv_perfil_slidenum8 = (TextView) findViewById(R.id.tv_perfil_slidenum8);

		Et_Perfil_Contrasena = (EditText) findViewById(R.id.et_perfil_contrasena);
		Et_Perfil_Antigua = (EditText) findViewById(R.id.et_perfil_antigua);
		Et_Perfil_Repeat_Antigua = (EditText) findViewById(R.id.et_perfil_repeat_antigua);

		levelList = new ArrayList<HashMap<String,String>>();
		
		// The three cross icons clear their field; each field's watcher shows its cross only while
		// the text is non-empty and its focus listener hides it when focus leaves.
		img_cross = (ImageView)findViewById(R.id.img_cross);
		img_cross.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Et_Perfil_Contrasena.setText("");
			}
		});
		Et_Perfil_Contrasena.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int after) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(!s.toString().equals("")){
					img_cross.setVisibility(View.VISIBLE);
				}
				else{
					img_cross.setVisibility(View.GONE);
				}
			}
		});
		Et_Perfil_Contrasena.setOnFocusChangeListener(new OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {				
				if(!hasFocus){
					img_cross.setVisibility(View.GONE);
				}
			}
		});
		
		img_cross1 = (ImageView)findViewById(R.id.img_cross1);
		img_cross1.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Et_Perfil_Antigua.setText("");
			}
		});
		Et_Perfil_Antigua.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int after) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(!s.toString().equals("")){
					img_cross1.setVisibility(View.VISIBLE);
				}
				else{
					img_cross1.setVisibility(View.GONE);
				}
			}
		});
		Et_Perfil_Antigua.setOnFocusChangeListener(new OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {				
				if(!hasFocus){
					img_cross1.setVisibility(View.GONE);
				}
			}
		});

		img_cross2 = (ImageView)findViewById(R.id.img_cross2);
		img_cross2.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Et_Perfil_Repeat_Antigua.setText("");
			}
		});

		Et_Perfil_Repeat_Antigua.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int after) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(!s.toString().equals("")){
					img_cross2.setVisibility(View.VISIBLE);
				}
				else{
					img_cross2.setVisibility(View.GONE);
				}
			}
		});
		Et_Perfil_Repeat_Antigua.setOnFocusChangeListener(new OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {				
				if(!hasFocus){
					img_cross2.setVisibility(View.GONE);
				}
			}
		});
		
		Btn_Back=(Button)findViewById(R.id.btn_menu);
		Btn_Back.setOnClickListener(this);

		ll_photo = (ImageView) findViewById(R.id.ll_photo);
		ll_photo.setScaleType(ScaleType.FIT_XY);
		
		Img_Add_Photo = (ImageView)findViewById(R.id.img_add_photo);
		Img_Add_Photo.setScaleType(ScaleType.FIT_XY);
		Img_Add_Photo.setOnClickListener(this);

		Img_Camera = (ImageView)findViewById(R.id.img_camera);		
		Img_Camera.setOnClickListener(this);

		img_seek = (ImageView)findViewById(R.id.img_seek);
		
		Btn_Aceptar = (Button) findViewById(R.id.btn_acepter);
		Btn_Aceptar.setOnClickListener(this);

		Btn_Logout = (Button) findViewById(R.id.btn_logout);
		Btn_Logout.setOnClickListener(this);

		// Stays on screen until the first handler message arrives, since every handler case
		// dismisses it.
		progressDialog = ProgressDialog.show(Mi_PerfilActivity.this, "",
				"Por favor, espere...");

		// Shows the locally saved photo at once; a missing or unreadable file makes decodeFile
		// return null or throw, and either way the default image stays.
		try{
			
			String path=preferences.getString("ProfileImage", "");
			if(!path.equalsIgnoreCase(""))
			{
				Bitmap bmp=BitmapFactory.decodeFile(path);
				Img_Add_Photo.setScaleType(ScaleType.FIT_XY);
				Img_Add_Photo.setImageBitmap(bmp);
			}
			
		}catch(Exception e){}
		
		// Network calls must not run on the UI thread, so the three profile requests run here and
		// report back only through handler.
		new Thread(new Runnable() {
			public void run() {
				call_api();
			}
		}).start();
		
	}
	 
	public boolean validateEmail(String email) {
	    String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	    Pattern pattern = Pattern.compile(EMAIL_PATTERN);
	    Matcher matcher = pattern.matcher(email);
	    return matcher.matches();
	}
	
	
	/**
	 * Runs the three requests strictly in order; an unchecked exception in any of them, such as a
	 * null response, skips the rest and posts message 1.
	 */
	public void call_api() {
		try {
			
			getProfileData();
			getProfileLevels();
			getProfileImage();
			

		} catch (Exception e) {
			
			handler.sendEmptyMessage(1);
		}
	}
	
	public void getProfileData() {
		 balancenum = new ArrayList<String>();
			JSONParser jParser = new JSONParser();
			
			// Spaces and apostrophes are percent-encoded in the finished URL; the id and session
			// values are not otherwise encoded.
			String apuntorequest="http://" + MyConstant.URl_tpc + "/api/customervouchers?idcustomer="+custid+"&idsession="+sessionid+"&platformcode=200";
			String response = jParser.getJSONFromUrl(apuntorequest.replaceAll(" ", "%20").replaceAll("\'", "%27"),Mi_PerfilActivity.this);
		    
			// Only a JSON array counts as success; any other body is treated as an invalid session
			// and posts message 1.
			if (response.toString().trim().startsWith("[")) {
				try {
					JSONArray jarray = new JSONArray(response);
			
						for (int i = 0; i < jarray.length(); i++) {
							
							JSONObject obj = jarray.getJSONObject(i);
							
							 String st = obj.getString("paymentMethod");
							 
							 String sp ="",mone="";
							 
							 // Look for the word "monedero" among the payment method's letters, or in its name
							 char[] test = st.toCharArray(); 
							    for (int j = 0; j < test.length; j++) {
							    	 char c = test[j];
							    	 String s = Character.toString( c );
							    	 s=s.toLowerCase();
							    		 if (s.equals("m")||s.equals("o")||s.equals("n")||s.equals("e")||s.equals("d")||s.equals("r")){
											    		 sp=sp+s;
											    		 // Every listed prefix begins with "m", so this test
											    		 // passes exactly when sp starts with "m"; letters
											    		 // appended after "monedero", as in "monederos",
											    		 // leave mone no longer equal, and the contains check
											    		 // below still accepts the name.
											    		 if(sp.startsWith("m")||sp.startsWith("mo")||sp.startsWith("mon")||sp.startsWith("mone")||sp.startsWith("moned")||sp.startsWith("monede")||sp.startsWith("moneder")||sp.startsWith("monedero")){
																
																mone=sp;
															}
															else{
																sp="";
															}
							    		 }
							    	}
							    // Each matching voucher overwrites id, balance, idPaymentMethod,
							    // paymentMethod and type, so those fields describe the last match,
							    // while balancenum keeps all of them.
							    if(mone.equals("monedero")||st.toLowerCase().contains("monedero")){
							    	id=obj.getString("id");
							    	balance=obj.getString("balance");
							    	idPaymentMethod=obj.getString("idPaymentMethod");
							    	paymentMethod=obj.getString("paymentMethod");
							    	type=obj.getString("type");

							    	balancenum.add(balance);
							    
							    }
							
						}
						
					
						// Sent even when no voucher matched; handler case 0 then works with an
						// empty balancenum and a paymentMethod that may still be null.
						handler.sendEmptyMessage(0);
					
						
			
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				handler.sendEmptyMessage(1);
			}
	}	
	public void getProfileLevels() {
		// A fresh list is created before the request, so a failed call leaves an empty list rather
		// than stale rows.
		levelList = new ArrayList<HashMap<String,String>>();
		levelList.clear();
		JSONParser jParser = new JSONParser();
		String response = jParser.getJSONFromUrl(("http://" + MyConstant.URl_tpc + "/api/levels?idcustomer="+custid+"&idsession="+sessionid+"&platformcode=200").replaceAll(" ", "%20").replaceAll("\'", "%27"),Mi_PerfilActivity.this);
		
		if (response.toString().trim().startsWith("[")) {
			try {
				JSONArray jarray = new JSONArray(response);
		
					for (int i = 0; i < jarray.length(); i++) {
						
						JSONObject obj = jarray.getJSONObject(i);
												
						// These fields end up holding the last entry's values; LevelAdapter only
						// tests Level and ResourceTypeName for null.
						IdResourceType=obj.getString("IdResourceType");
						ResourceTypeName=obj.getString("ResourceTypeName");
						Level=obj.getString("Level");
						Ranking=obj.getString("Ranking");
						
						
						HashMap<String, String> map = new HashMap<String, String>();
						map.put(TAG_IDRESOURCETYPE, IdResourceType);
						map.put(TAG_RESOURCETYPENAME, ResourceTypeName);
						map.put(TAG_LEVEL, Level);
						map.put(TAG_RANKING, Ranking);

				
						levelList.add(map);
							
	
					}
					// Posted once after all rows are added, so the adapter is built from the
					// complete list.
					handler.sendEmptyMessage(2);
			} catch (Exception e) {	handler.sendEmptyMessage(1); }
		} else {
			handler.sendEmptyMessage(1);
		}
	}
	
	public void getProfileImage() {
		JSONParser jParser = new JSONParser();
		String response = jParser.getJSONFromUrl(("http://" + MyConstant.URl_tpc + "/api/customerinfo?idcustomer="+custid+"&idsession="+sessionid+"&platformcode=200").replaceAll(" ", "%20").replaceAll("\'", "%27"),Mi_PerfilActivity.this);
		
		if (response.toString().trim().startsWith("[")) {
			try {
				JSONArray jarray = new JSONArray(response);
		
					for (int i = 0; i < jarray.length(); i++) {
						
						JSONObject obj = jarray.getJSONObject(i);
												
						// Entries are key/value pairs; only the one with Key "image" is used, and
						// each such entry posts message 5 with its Value as the image location.
						if (obj.has("Key")) {
												
							String stok= obj.getString("Key");
							Value=obj.getString("Value");
								
								if(stok.equals("image"))
								{
									Value_img=Value;
									handler.sendEmptyMessage(5);
								}

						}
							
	
					}
			} catch (Exception e) {	}
		} else {
			handler.sendEmptyMessage(6);
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == Img5) {
			if (flag1) {
				Img5.setBackgroundResource(R.drawable.padel_icon_selected_my_profile_page);
				flag1 = false;
			} else {
				Img5.setBackgroundResource(R.drawable.padel_icon_my_profile_page);
				flag1 = true;
			}
		} else if (v == Img6) {
			if (flag2) {
				Img6.setBackgroundResource(R.drawable.golf_icon_selected_my_profile_page);
				flag2 = false;
			} else {
				Img6.setBackgroundResource(R.drawable.golf_icon_my_profile_page);
				flag2 = true;
			}
		} else if (v == Img7) {
			if (flag3) {
				Img7.setBackgroundResource(R.drawable.tennis_icon_selected_my_profile_page);
				flag3 = false;
			} else {
				Img7.setBackgroundResource(R.drawable.tennis_icon_my_profile_page);
				flag3 = true;
			}
		} else if (v == Btn_Aceptar) {
			
			
			// Checks run in this order: each field non-empty, then each at least six characters,
			// then the second and third fields equal, then the first field's hash equal to the
			// stored hash; only the first failing check is reported.
			if(Et_Perfil_Contrasena.getText().toString().length() == 0 ) {
				Toast.makeText(getApplicationContext(), "INTRODUCE LA NUEVA CONTRASEÑA \n", Toast.LENGTH_SHORT).show();
				Et_Perfil_Contrasena.requestFocus();

			}
			
			else if(Et_Perfil_Antigua.getText().toString().length() == 0 ) {
				Toast.makeText(getApplicationContext(), "INTRODUCE LA ANTIGUA CONTRASEÑA", Toast.LENGTH_SHORT).show();
				Et_Perfil_Antigua.requestFocus();

			}
			
			else if(Et_Perfil_Repeat_Antigua.getText().toString().length() == 0 ) {
				Toast.makeText(getApplicationContext(), "INTRODUCE LA REPETIR ANTIGUA CONTRASEÑA", Toast.LENGTH_LONG).show();
				Et_Perfil_Repeat_Antigua.requestFocus();

			}
			
			else if (Et_Perfil_Contrasena.getText().toString().length() < 6) {
				Toast.makeText(getApplicationContext(), "CONTRASEÑA DEBE TENER SEIS CARACTERES", Toast.LENGTH_LONG).show();
				Et_Perfil_Contrasena.setText("");
			}
			
			else if (Et_Perfil_Antigua.getText().toString().length() < 6) {
				Toast.makeText(getApplicationContext(), "CONTRASEÑA DEBE TENER SEIS CARACTERES", Toast.LENGTH_LONG).show();
				Et_Perfil_Antigua.setText("");
			}
			
			else if (Et_Perfil_Repeat_Antigua.getText().toString().length() < 6) {
				Toast.makeText(getApplicationContext(), "CONTRASEÑA DEBE TENER SEIS CARACTERES", Toast.LENGTH_LONG).show();
				Et_Perfil_Repeat_Antigua.setText("");
			}

			else {
				
				// The first field is taken as the current password and the other two as the new
				// one and its repeat.
				oldpassword = Et_Perfil_Contrasena.getText().toString();
				newpassword = Et_Perfil_Antigua.getText().toString();
				repeatpassword = Et_Perfil_Repeat_Antigua.getText().toString();
				if (!newpassword.equals(repeatpassword)) {
					Toast.makeText(getApplicationContext(), "NUEVA CONTRASEÑA Y REPETIR CONTRASEÑA NO COINCIDEN", Toast.LENGTH_LONG).show();
				
				}else if (!LoginActivity.hash(custid, oldpassword).equals(password)) {
					Toast.makeText(getApplicationContext(), "PALABRA CONTRASEÑA ANTERIOR NO COINCIDEN", Toast.LENGTH_LONG).show();
				
				}else{		
					// The values were already copied into the fields oldpassword, newpassword and
					// repeatpassword, so clearing the inputs right after starting the thread does
					// not affect the request.
					new Thread(new Runnable() {
						public void run() {
							ChangePassword();
						}
					}).start();
					Et_Perfil_Contrasena.setText("");
					Et_Perfil_Antigua.setText("");
					Et_Perfil_Repeat_Antigua.setText("");
				}
			}
		} else if (v == Btn_Logout) {
			

			// Opens the login screen without finishing this activity or clearing stored
			// preferences.
			Intent i=new Intent(Mi_PerfilActivity.this,LoginActivity.class);
     		startActivity(i);
			
		} else if (v == Btn_Back) {
			Intent intent =new Intent(this,DashboardActivity.class);
			startActivity(intent);

		} else if (v == Img_Add_Photo || v == Img_Camera) {
			PhotoDialog();
		} else if (v == ll_photo) {
		}
	}
	
	/**
	 * Offers camera, gallery or cancel; the camera button only closes the dialog, while the
	 * gallery button opens a chooser whose result comes back to onActivityResult under
	 * SELECT_PICTURE.
	 */
	public void PhotoDialog()

	{

		final Dialog dlphoto = new Dialog(this);
		dlphoto.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlphoto.setContentView(R.layout.dialog_choosephoto);
		dlphoto.setCancelable(true);
		Button Btn_Camera = (Button) dlphoto.findViewById(R.id.btn_camera);
		Btn_Camera.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlphoto.dismiss();
			} 
		});

	Button Btn_Gallery = (Button) dlphoto.findViewById(R.id.btn_gallery);
		Btn_Gallery.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				
				
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);									
				startActivityForResult(Intent.createChooser(intent, "Foto del carrete"), SELECT_PICTURE);

			    dlphoto.dismiss();
							
			}
		});
	
	Button btn_cancel = (Button) dlphoto.findViewById(R.id.btn_cancel);
	btn_cancel.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dlphoto.dismiss();
			
		}
	});
	
		dlphoto.show();
	
	}

	
	/**
	 * Any failure here, including a null data intent or unreadable file, is swallowed and the
	 * current image stays.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		try {
			if (resultCode == RESULT_OK) {
				if (requestCode == SELECT_PICTURE) {
					Uri selectedImageUri = data.getData();

					// Resolves the content URI to a file path and saves it as "ProfileImage"
					// before decoding, so onCreate shows it on the next visit.
					selectedImagePath = getPath(selectedImageUri);
					
					editor.putString("ProfileImage", selectedImagePath);
					editor.commit();
					
					FileInputStream in = new FileInputStream(selectedImagePath);
					BufferedInputStream buf = new BufferedInputStream(in, 1070);
					// The byte array is sized from available() and filled with one read call
					// before decoding.
					byte[] bMapArray = new byte[buf.available()];
					buf.read(bMapArray);
					buf.close();
					Bitmap bMap = BitmapFactory.decodeByteArray(bMapArray, 0,
							bMapArray.length);
					int size = bMapArray.length;
					
					Img_Add_Photo.setScaleType(ScaleType.FIT_XY);
					Img_Add_Photo.setImageBitmap(bMap);
					
				} else if (requestCode == 10) {
					
					editor.putString("ProfileImage", selectedImagePath);
					editor.commit();
					Bitmap bm = BitmapFactory.decodeFile(selectedImagePath);
					
					Img_Add_Photo.setScaleType(ScaleType.FIT_XY);
					Img_Add_Photo.setImageBitmap(bm);
					
				}

			}
		} catch (Exception e) {
		}
	}
	/**
	 * Queries the MediaStore DATA column for the URI and returns the first row's value, which is
	 * the file path on disk.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}
	/**
	 * Names the photo after the current time in milliseconds inside a "padelaplp" folder on
	 * external storage, and asks the camera app to write there so onActivityResult can read the
	 * same path.
	 */
	private void dispatchTakePictureIntent(int actionCode) {
		
		timeForImgname = System.currentTimeMillis();
		File rootsd = Environment.getExternalStorageDirectory();
		File SEFolder = new File(rootsd.getAbsolutePath() + "/padelaplp");
		SEFolder.mkdirs();
		selectedImagePath = SEFolder.getAbsolutePath() + "/" + timeForImgname
				+ ".jpg";

		Intent cameraIntent = new Intent(
				android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(selectedImagePath)));
		startActivityForResult(cameraIntent, actionCode);
	}



	public void ChangePassword() {
		
		try {
			
			// Sends the repeated new password URL-encoded as UTF-8 in a form body over HTTPS,
			// together with the customer id and session.
			String	url = "idcustomer="+custid+"&plaintextpassword="+URLEncoder.encode(repeatpassword, "UTF-8")+"&idsession="+sessionid+"&platformcode=200";
					
					HttpConnection htp = new HttpConnection("https://" + MyConstant.URl_tpc + "/api/setcustomerpassword");
				
							String responce = htp.excutePost(url);
	
							// Wrapping the reply in brackets lets a single JSON object be read as
							// element 0 of an array.
							responce = "[" + responce + "]";	
							JSONArray jar = new JSONArray(responce);
							JSONObject job = jar.getJSONObject(0);
							
							if(job.has("result")){
								// On "OK" the new hash replaces the stored one so later checks in
								// onClick compare against it; the plain password is stored only
								// when the "stay" preference is true.
								if(job.getString("result").equals("OK")){
									password = LoginActivity.hash(custid, repeatpassword);
									editor.putString("passwordhash", password);
									if(preferences.getBoolean("stay", false)) editor.putString("password", repeatpassword);
									editor.commit();
									handler.sendEmptyMessage(7);
								}	
							}
							else if (job.has("error")) {
								error = job.getString("error");
								handler.sendEmptyMessage(3);
							}	
			
		} catch (Exception e) {
			handler.sendEmptyMessage(1);
		}
	}
		
	
	   /**
	    * Created on the UI thread, so its cases may touch views. Codes: 0 balance, 1 failure or
	    * invalid session, 2 levels, 3 server error, 5 image, 6 no image data, 7 password changed.
	    */
	   Handler handler = new Handler() {

		   
	        public void handleMessage(Message msg) {
	                switch (msg.what) {
	                case 0:
	                		
	                	progressDialog.dismiss();
	                	try{
	                		// If no voucher matched, paymentMethod is null and this call throws,
	                		// so the catch below skips the balance display entirely.
	                		if(!paymentMethod.equals(null)&&!paymentMethod.equals("null")){
							tv_bono.setText(paymentMethod);
	                		}
	                	// Each non-negative balance overwrites the text, so the last one wins.
	                	// Example: "12,50" splits to "12", does not start with "-", and shows
	                	// "12,50€"; "-3,00" is skipped; exactly "0" hides both views but its text
	                	// is still set.
	                	for (int i = 0; i < balancenum.size(); i++) {
	                		String bal1 = balancenum.get(i).toString();
	            			String bal = (bal1.split(","))[0];
	            			
	            			if(!bal.toString().trim().startsWith("-"))
	            			{
	            				if(bal1.equals("0"))
	            				{
	            					tv_balance.setVisibility(View.INVISIBLE);
	                				tv_bono.setVisibility(View.INVISIBLE);
	            				}
	            				tv_balance.setText(bal1 + "\u20ac");
	            			}
	            		}
						}
						catch(Exception ex)
						{
						}
	                	
	                	break;
	                	case 1:
		                	progressDialog.dismiss();
							Toast.makeText(Mi_PerfilActivity.this, "La sesion no es valida", Toast.LENGTH_LONG).show();
		                	break;	 
	                case 2:
	                	progressDialog.dismiss();
	                	// Uses the levelList built by getProfileLevels before this message was
	                	// sent.
	                	final ListView list_level = (ListView) findViewById(R.id.list_level);
	                	
	  	    		  LevelAdapter levelAdapter = new LevelAdapter(Mi_PerfilActivity.this,R.layout.inflate_misperfil_level,levelList);
	  	    		  list_level.setAdapter(levelAdapter);
	  	    		 
	  	    		setListViewScrollable(list_level);

	                	break;
	                case 3:
	                	progressDialog.dismiss();
						Toast.makeText(Mi_PerfilActivity.this, error.toUpperCase(), Toast.LENGTH_LONG).show();
	            		break;              
	                case 4:
	                	
	                	progressDialog.dismiss();
						Toast.makeText(getApplicationContext(), "La contraseña ha sido actualizada correctamente", Toast.LENGTH_SHORT).show();
	                break;
	                case 5:
	                
	                		 progressDialog.dismiss();
	                		 try {
	                			 
	                			 // Loads the image from the Value of the "image" entry into
	                			 // ll_photo, not into the locally picked photo view.
	                			 new ImageLoaderProfile(Mi_PerfilActivity.this).DisplayImage(Value_img, ll_photo);
	                			 Log.i("system out","CASE 5"+ Value_img);
	                		 } catch (Exception e) {
								e.printStackTrace();
	                		 }
	                break;
	                case 6:
	                
		                progressDialog.dismiss();
		                Toast.makeText(Mi_PerfilActivity.this, "No Data", Toast.LENGTH_LONG).show();
		            break;
	                case 7:
		                progressDialog.dismiss();
		                Toast.makeText(Mi_PerfilActivity.this, "Contraseña actualizada correctamente", Toast.LENGTH_LONG).show();
		            break;
	                
	                }
	        }
	};
	    
	/**
	 * Rows show each level entry's Level and ResourceTypeName in the BebasNeue typeface taken from
	 * the activity's tf field.
	 */
	public class LevelAdapter extends ArrayAdapter<HashMap<String, String>> { 	
		
		public LevelAdapter(Context context, int textViewResourceId,ArrayList<HashMap<String,String>> levelList) {
			
			super(context, textViewResourceId, levelList);
			
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.inflate_misperfil_level,null);
			TextView tv_resourcename = (TextView)rowView.findViewById(R.id.tv_resourcename);
			tv_resourcename.setTypeface(tf);
			TextView tv_level = (TextView)rowView.findViewById(R.id.tv_level);
			tv_level.setTypeface(tf);
			
			try{
				// While the last parsed entry had both fields, each row shows its own map values;
				// otherwise every row falls back to level "0" and "Padel".
				if(Level != null && ResourceTypeName != null)
				{
					if(Level == null&&ResourceTypeName == null)
					{ 
						tv_level.setText(Level);
						tv_resourcename.setText(ResourceTypeName);
					}
					else{
						tv_level.setText(levelList.get(position).get("Level"));
						tv_resourcename.setText(levelList.get(position).get("ResourceTypeName"));
					}
				}
				else
				{ 
					tv_level.setText("0");
					tv_resourcename.setText("Padel");
				}
			}
			catch(Exception ex){}

			return rowView;
		}
	}
	
	private int listViewTouchAction;
	private void setListViewScrollable(final ListView list) {
	    // Each move event nudges the list by one pixel; returning false lets the list still handle
	    // the touch itself.
	    list.setOnTouchListener(new OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            if (event.getAction() == MotionEvent.ACTION_MOVE) {
	                list.scrollBy(0, 1);
	            }
	            return false;
	        }
	    });

	    list.setOnScrollListener(new OnScrollListener() {
	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	        }

	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	            // Undoes that one-pixel nudge while listViewTouchAction equals ACTION_MOVE.
	            if (listViewTouchAction == MotionEvent.ACTION_MOVE)
	                list.scrollBy(0, -1);
	        }
	    });
	}
	
	/**
	 * Resets the application-wide locale to English when this screen is no longer visible, undoing
	 * the Spanish setting from onCreate.
	 */
	protected void onStop() {
	
		super.onStop();
		
		String languageToLoad = "en";
		 locale = new Locale(languageToLoad);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getApplicationContext().getResources().updateConfiguration(config, null);

	}

}
