/*
 * Shows the main menu: five icons each open a separate activity, and a banner rotates through
 * adverts fetched from the club's advert feed. onCreate reads the stored session id, starts
 * deporate on a worker thread to fetch resource types, and calls getting_advertisement. That
 * method's worker thread fills add_image and bannerURL and then sends message 0. handler then
 * builds the runnable r, which the banner view reposts every 3 seconds; each run passes the next
 * image to advertise_Image_Loader and sets advertisment_url, so a tap opens that advert's link.
 * onDestroy removes r.
 */
package com.garrelix.padelaplp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrelix.PADELINDOORCENTER.R;
import com.garrelix.http.HttpConnection;
import com.garrelix.http.JSONParser;
import com.garrelix.http.net_connection;
import com.garrelix.padelparser.MyConstant;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class DashboardActivity extends Activity implements View.OnClickListener 
{
	RelativeLayout relative ; 
	TextView Tv_Title ;
	Typeface tf;
	String sessionid;
	private ImageView img_home, img_edit, img_profile, img_list, img_ball, img_advertise;
	JSONParser Parser;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	/**
	 * Parallel lists: index i of add_image and index i of bannerURL belong to the same advert, and
	 * r reads both with the same index.
	 */
	private ArrayList<String> add_image, bannerURL;
	private net_connection nc;
	/**
	 * Link of the advert currently shown. It stays empty until r first runs, so a tap before then
	 * does nothing.
	 */
	String advertisment_url = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard);
		
		// This policy permits every operation on this thread, network access included; deporate()
		// below runs on a worker thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		nc = new net_connection(this);
		
		add_image = new ArrayList<String>();
		bannerURL = new ArrayList<String>();
		preferences =getSharedPreferences("MyPref", MODE_PRIVATE);
		preferences =getSharedPreferences("MyPref", MODE_PRIVATE);
		editor=preferences.edit();
		sessionid=preferences.getString("sessionid", "");	
		
		tf = Typeface.createFromAsset(getAssets(), "BebasNeue.otf");
		Tv_Title=(TextView)findViewById(R.id.textView1);
		Tv_Title.setTypeface(tf);
		Tv_Title.setText(MyConstant.header);
		
		img_home = (ImageView)findViewById(R.id.img_home);
		img_home.setOnClickListener(this);
		
		img_edit = (ImageView)findViewById(R.id.img_edit);
		img_edit.setOnClickListener(this);
		
		img_list = (ImageView)findViewById(R.id.img_list);
		img_list.setOnClickListener(this);
		
		img_profile = (ImageView)findViewById(R.id.img_profile);
		img_profile.setOnClickListener(this);
		
		img_ball = (ImageView)findViewById(R.id.img_ball);
		img_ball.setOnClickListener(this);
		
		// Runs on a worker thread, so a slow server does not hold up the screen. Its failure path
		// sends message 1, as it may end after the adverts have started their rotation.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				deporate();
			}
		}).start();
		
		img_advertise = (ImageView)findViewById(R.id.imageView2);
		img_advertise.setScaleType(ImageView.ScaleType.FIT_XY);
		img_advertise.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				// An empty link is ignored silently. A non-empty link that URLUtil rejects shows a
				// toast instead of starting a viewer.
				if(!advertisment_url.equalsIgnoreCase(""))
				{
					if(URLUtil.isValidUrl(advertisment_url))
					{
						Intent fb = new Intent(Intent.ACTION_VIEW, Uri.parse(advertisment_url));
						startActivity(fb);
					}
					else
					{
						Toast.makeText(getApplicationContext(),"Url not valid", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		
		getting_advertisement();
	
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// the banner's rotation reposts itself; it ends with the screen
		img_advertise.removeCallbacks(r);
	}
	/**
	 * Initialised when the activity is constructed, so messages from the worker threads are
	 * handled on the main thread, where r is built and posted. Only message 0 has a case.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void dispatchMessage(Message msg)
		{
			switch(msg.what)
			{

				case 0:
					Log.d("System out","add imaze size "+ add_image.size());
					if(add_image.size()!=0)
					{
						// rotates the advertisement banner every 3 seconds
						r = new Runnable() 
						{
							@Override
							public void run() 
							{
								 // Images are paths under /admin on the advert host. With two
								 // adverts A and B, the banner shows A 3 s after message 0, B at 6
								 // s and A again at 9 s, as increment wraps to 0.
								 String image_url="http://"+MyConstant.URl_iwana+"/admin"+add_image.get(increment);
								 Log.d("System out"," imaze url "+image_url);
								 advertise_Image_Loader imgloader=new advertise_Image_Loader(DashboardActivity.this);
								 imgloader.DisplayImage(image_url, img_advertise);
								 advertisment_url=bannerURL.get(increment);
								 increment++;
								 if(increment>=add_image.size())
								 {
								     increment=0;
								 }
								 // Reposts itself, so the cycle runs until onDestroy removes r.
								 img_advertise.postDelayed(r, 3000);
							}
						};
						// The first advert appears only after this initial 3 s delay; until then
						// the banner shows whatever the layout holds.
						img_advertise.postDelayed(r, 3000);
					}
					else
					{
						Log.i("System out", "Disable from BO");
					}
				
				 break;
					
			}
		}
	};
	
	@Override
	public void onClick(View v) 
	{
		if(v == img_home)
		{
			Intent intent = new Intent(DashboardActivity.this,ClubActivity.class);
			startActivity(intent);
		}
		else if(v == img_edit)
		{
			Intent intent = new Intent(DashboardActivity.this,Me_ApuntoActivity.class);
			startActivity(intent);
		}
		else if(v == img_list)
		{
			Intent intent = new Intent(DashboardActivity.this,Mis_ReservasActivity.class);
			startActivity(intent);
		}
		else if(v == img_profile)
		{
			Intent intent = new Intent(DashboardActivity.this,Mi_PerfilActivity.class);
			startActivity(intent);
		}
		else if(v == img_ball)
		{
			Intent intent = new Intent(DashboardActivity.this,ReservarActivity.class);
			startActivity(intent);
		}
	}
	/**
	 * Fetches resource types for the stored session and stores each entry's id under "reservarid".
	 * Every pass overwrites the key, so ids 3 then 5 leave 5. A reply that does not start with "["
	 * is skipped without storing anything. Each commit writes synchronously.
	 */
	public void deporate()
	{
		String myurl= "https://" +MyConstant.URl_tpc +"/api/ResourcesTypes?idsession="+sessionid+"&platformcode=200";
		Parser= new JSONParser();
		String xyzREsponse = Parser.getJSONFromUrl(myurl,DashboardActivity.this);
		Log.d("System out","Response "+xyzREsponse);
		boolean startsWith = xyzREsponse.toString().trim().startsWith("[");	
		   try
			{
				   if(startsWith)
				   {
					     JSONArray jarray= new JSONArray(xyzREsponse);
					     for(int i=0; i<jarray.length(); i++)
					     {
					     	Log.d("System out","in loop "+xyzREsponse);
							String id=jarray.getJSONObject(i).getString("id");
							editor.putString("reservarid",id);
							editor.commit();
							handler.sendEmptyMessage(1);
					     }
					   
				   }
				  
				   
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				handler.sendEmptyMessage(1);
			}
	}
	/**
	 * Index of the next advert to show. r advances it and resets it to 0 once it reaches the list
	 * size.
	 */
	int increment = 0;
	/**
	 * Stays null until message 0 arrives with at least one advert.
	 */
	Runnable r = null;
	public void getting_advertisement()
	{
		// Cleared on the calling thread before the worker refills them. With no network the lists
		// stay empty and only a toast is shown.
		add_image.clear();
		bannerURL.clear();
		if (nc.isNetworkConnected()) 
		{
			new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
						try 
						{
							
							String url = "http://"+MyConstant.URl_iwana+"/json.php?action=GetAdverts&clubId=7";
							Log.i("System out", "Advertise responce :" +url);
							
							HttpConnection htp = new HttpConnection(url);
							String responce = htp.connectionPoc();
							
							Log.i("System out", "Advertise responce :" +responce);
							
							JSONArray json = new JSONArray(responce);
							// A status key on the first element means no adverts: the lists stay
							// empty, message 0 still goes out, and the handler only logs. An empty
							// array throws here, so message 0 is not sent.
							if(json.getJSONObject(0).has("status"))
							{
								add_image.clear();
								bannerURL.clear();
							}
							else
							{
								for(int i=0;i<json.length();i++)
								{
									JSONObject jobj1 = json.getJSONObject(i);
									String meapunto =jobj1.getString("meapunto");
									// Only adverts whose meapunto is "no", in any letter case, are
									// kept.
									if(meapunto.toLowerCase().equalsIgnoreCase("no"))
				    				{
										// Image and link are added together, so both lists keep
										// the same length.
										add_image.add(jobj1.getString("image").toString());
				    					bannerURL.add(jobj1.getString("bannerURL").toString());
				    					Log.i("System out", "Advertise responce :" +String.valueOf(add_image));
				    				}
								}
							}
							handler.sendEmptyMessage(0);
						 } 
						 catch (Exception e) 
						 {
							Log.w("System out", e);
							handler.sendEmptyMessage(1);
						 }
				}
			}).start();
		}
		else
		{
			Toast.makeText(getApplicationContext(), "Se necesita conexión a internet para usar la aplicación", Toast.LENGTH_LONG).show();
		}
	}

}
