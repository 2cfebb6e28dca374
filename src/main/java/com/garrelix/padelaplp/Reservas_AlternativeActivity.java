/*
 * Shows a list of alternative booking slots, received as parallel string lists in the intent
 * extras, and lets the user try to book one of them. onCreate reads the lists and the stored
 * booking details, and the adapter builds one row per start date. A row's button starts a worker
 * thread that runs GetBookingAvailability, which builds a query URL, fetches JSON, stores the
 * outcome in fields and posts a message to the handler. On the UI thread the handler then opens
 * Reservas_PagoActivity for a reservation, reopens this screen with the longer lists when more
 * alternatives come back, or shows an error dialog. The default locale is Spanish while rows are
 * drawn and goes back to English in onStop.
 */
package com.garrelix.padelaplp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrelix.PADELINDOORCENTER.R;
import com.garrelix.http.JSONParser;
import com.garrelix.padelparser.MyConstant;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Reservas_AlternativeActivity extends Activity implements OnClickListener{
	Typeface tf;
	SharedPreferences preferences;
	ImageView img_close;
	TextView Tv_Title,txt_bookalt1,txt_bookalt2,txt_bookalt3;
	Button btn_bookaltVolver;
	LayoutInflater inflater;
	private ListView listview; 
	NewsArrayAdapter newaArrayAdapter;
	/**
	 * Parallel lists: entry i of each describes the same slot, and arryListEndDate holds its end.
	 * The adapter counts rows by arryListDate, so every other list must be at least as long.
	 */
	ArrayList<String> arryListDate,arryListResource,arryListResourceSubtype = new ArrayList<String>();
	ArrayList<String> arryListResourceTypeID = new ArrayList<String>(),arryListResourceSubtypeID = new ArrayList<String>();
	ArrayList<String> arryListEndDate = new ArrayList<String>();
	/**
	 * st holds the error text shown by DialogError. totalMinsString keeps the minutes of the slot
	 * last requested, for the payment screen.
	 */
	private String st,timeString = "",totalMinsString = "",url_buscar,convertedDate;
	/**
	 * Filled on the worker thread from a reservation response and read by handler case 0.
	 */
	String idReservation,idResource,resourceName,timeout,total,
	cust_id,duration,allowPaymentPending,sessionid;
	/**
	 * Loaded from preferences in onCreate. GetBookingAvailability replaces horapago with the
	 * chosen slot's time.
	 */
	String yearpago,monthpago,daypago,dtpago,horapago,Nameofresource;
	Locale locale;
	JSONParser jParser = new JSONParser();
  	/**
  	 * tpvUrl stays null unless some payment method carries a tpvUrl; handler case 0 tests this.
  	 */
  	String error = "",tpvUrl,tpvParams;	
  	/**
  	 * Payment method lists, one entry per method, appended on each successful request and never
  	 * cleared.
  	 */
  	ArrayList<String> child_name = new ArrayList<String>();
	ArrayList<String> child_id = new ArrayList<String>();
	ArrayList<String> child_type = new ArrayList<String>();
	ArrayList<String> tpv_name = new ArrayList<String>();
	ArrayList<String> tpv_value = new ArrayList<String>();  
	ProgressDialog progressDialog; 
	/**
	 * Minutes per row, indexed by row position and filled as getView draws rows.
	 */
	ArrayList<String> totalMins = new ArrayList<String>();
	String MonthInDigit;
	String date_gameString = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_booking_alternative);
		
		arryListDate = new ArrayList<String>();
		arryListResource = new ArrayList<String>();
		
		// Every value this screen stores or reads goes through this private "MyPref" file.
		preferences = getSharedPreferences("MyPref", MODE_PRIVATE);	
		
		Bundle bdlgetlist = getIntent().getExtras();  				
        arryListDate.clear(); 

        if (bdlgetlist != null){
        	// These keys match the ones handler case 1 writes, so a relaunch rebuilds the same
        	// list.
        	arryListDate = bdlgetlist.getStringArrayList("arraylistDatekey");        
		    arryListEndDate = bdlgetlist.getStringArrayList("arraylistEndDatekey");
		    arryListResource = bdlgetlist.getStringArrayList("arraylistResourcekey");
		    arryListResourceSubtype = bdlgetlist.getStringArrayList("arraylistResourceSubtypekey");
		    
		    arryListResourceTypeID = bdlgetlist.getStringArrayList("arryListResourceTypeID");
		    arryListResourceSubtypeID = bdlgetlist.getStringArrayList("arryListResourceSubtypeID");
		    
		    Nameofresource = bdlgetlist.getString("Nameofresource");
		    MonthInDigit = bdlgetlist.getString("MonthInDigit");
        }
		  	    
		duration = preferences.getString("duration", "");
		dtpago = preferences.getString("dtpago", "");
		monthpago = preferences.getString("monthpago", "");
		yearpago = preferences.getString("yearpago", "");
		daypago = preferences.getString("daypago", "");
		horapago = preferences.getString("horapago", "");
		// Replaces the MonthInDigit read from the extras above; it becomes empty when the
		// preference is absent.
		MonthInDigit = preferences.getString("MonthInDigit", "");
		
		tf = Typeface.createFromAsset(getAssets(), "BebasNeue.otf");
		Tv_Title = (TextView) findViewById(R.id.textView1);
		Tv_Title.setTypeface(tf);
		Tv_Title.setText(MyConstant.header);
		
		txt_bookalt1 = (TextView) findViewById(R.id.txt_bookalt1);
		txt_bookalt1.setTypeface(tf);
		  	  
		txt_bookalt2 = (TextView) findViewById(R.id.txt_bookalt2);
		txt_bookalt2.setTypeface(tf);
		  	 
		txt_bookalt3 = (TextView) findViewById(R.id.txt_bookalt3);
		txt_bookalt3.setTypeface(tf);
		
		btn_bookaltVolver = (Button) findViewById(R.id.btn_bookaltVolver);
		btn_bookaltVolver.setTypeface(tf);
		btn_bookaltVolver.setOnClickListener(this);
			
		img_close = (ImageView) findViewById(R.id.img_close);
		img_close.setOnClickListener(this);
		
		listview = (ListView)findViewById(R.id.listViewAlt);	
		
		// Without dates no adapter is set and the list stays empty.
		if(!arryListDate.isEmpty()){
			setlist();
		}
						
	}
		
	/**
	 * Both controls do the same thing: close this screen and open ReservarActivity.
	 */
	public void onClick(View v){
		if(v == img_close){
			finish();
			Intent intent = new Intent(Reservas_AlternativeActivity.this, ReservarActivity.class);
			startActivity(intent);
		}else if(v == btn_bookaltVolver){
			finish();
			Intent intent = new Intent(Reservas_AlternativeActivity.this, ReservarActivity.class);
			startActivity(intent);
		}
	} 
	
	public void setlist(){
		
		// Row count comes from arryListDate; getView reads the other lists at the same position.
		newaArrayAdapter = new NewsArrayAdapter(Reservas_AlternativeActivity.this, R.layout.inflate_noticias, arryListDate);
        listview.setAdapter(newaArrayAdapter);  
	}
	
	class NewsArrayAdapter extends ArrayAdapter<String> {
		
		public NewsArrayAdapter(Context context, int textViewResourceId,
	      ArrayList<String> dateList) {
	         super(context, textViewResourceId, dateList);

	    }
		@Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        // A new row is inflated on every call and convertView is ignored, so no row state
	        // carries over between positions.
	        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	         
	        View rowView = inflater.inflate(R.layout.inflate_bookaltdata, null);	        	        
	        TextView textView1 = (TextView) rowView.findViewById(R.id.txt_altdata1);     
	        textView1.setTypeface(tf);
	        textView1.setText(arryListResource.get(position).toString());

            TextView textViewSubType = (TextView) rowView.findViewById(R.id.txt_altdatasubtype1);
            textViewSubType.setTypeface(tf);
            // The literal text "null", which org.json's getString yields for a JSON null, shows as
            // blank. Any other subtype is shown after a comma.
            if (arryListResourceSubtype.get(position).toString().equalsIgnoreCase("null")) {
                textViewSubType.setText("");
            } else {
                textViewSubType.setText("," + arryListResourceSubtype.get(position).toString());
            }
	        
	        TextView textView2 = (TextView) rowView.findViewById(R.id.txt_altdata2);
	        textView2.setTypeface(tf);	        
	        
	        // Makes Spanish the default on every row draw so df2 gives Spanish weekday and month
	        // names. It also sets the locale field that GetBookingAvailability later uses; onStop
	        // switches back.
	        String languageToLoad = "es";
	    	locale = new Locale(languageToLoad);
	    	Locale.setDefault(locale);
	    	Configuration config = new Configuration();
	    	config.locale = locale;
	    	getApplicationContext().getResources().updateConfiguration(config,null);
	
	        // Input is "dd/MM/yyyy kk:mm" and output is weekday abbreviation, day, month
	        // abbreviation, "de", year, then the time. On a parse failure textView2 keeps its
	        // layout text.
	        DateFormat df1 = new SimpleDateFormat("dd/MM/yyyy kk:mm", Locale.ENGLISH);
	        DateFormat df2 = new SimpleDateFormat("EEE dd MMM 'de' yyyy, kk:mm",locale);
	        
			try {
				convertedDate = df2.format(df1.parse(arryListDate.get(position)));
				textView2.setText(convertedDate);      				                
		        
	    	} catch (ParseException e) {					
	    		e.printStackTrace();
	   		}
			
	        // The duration text comes from the row's start and end and gets the suffix " hora"
	        // whatever the "minutes" preference holds.
	        String timeOfPost = new DateDiff(Reservas_AlternativeActivity.this).postTimeChat(arryListDate.get(position),arryListEndDate.get(position));
	        if (preferences.getBoolean("minutes", true)) {
	        	timeString = timeOfPost+" hora";
	        }else{
	        	timeString = timeOfPost+" hora";
	        }
	                
	        while (totalMins.size() <= position) totalMins.add(null);
	        totalMins.set(position, new DateDiff(Reservas_AlternativeActivity.this).totalMins(arryListDate.get(position),arryListEndDate.get(position)));
	        
	        TextView textView3 = (TextView) rowView.findViewById(R.id.txt_altdata3);
	        textView3.setTypeface(tf);
	        textView3.setText(timeString);
	        
	        Button btn_bookaltReservar = (Button) rowView.findViewById(R.id.btn_bookaltReservar);
	        btn_bookaltReservar.setTypeface(tf);
	        
	        // The button id equals the row position, so the click reads totalMins by v.getId() at
	        // the same index as position.
	        btn_bookaltReservar.setId(position);
	        btn_bookaltReservar.setOnClickListener(new OnClickListener() {
	        	public void onClick(final View v){
	            		
					// Shown on the UI thread; the handler dismisses it for any message.
					progressDialog = ProgressDialog.show(Reservas_AlternativeActivity.this, "", "Por favor, espere...");
					progressDialog.setCanceledOnTouchOutside(false);
					
					// The network call runs off the UI thread; results come back only through
					// fields and handler messages.
					new Thread(new Runnable() {
						public void run() {
															
							GetBookingAvailability(arryListDate.get(position),totalMins.get(v.getId()),arryListResourceTypeID.get(position),arryListResourceSubtypeID.get(position));				
																				            		   		
						}}).start();
	        	}}); 
							
	        return rowView;
	    }
	}

	public void GetBookingAvailability(String dthr,String min,String resourceId,String resourceSubTypeId){
    	
		// date_gameString takes only the date part and horapago only the time part of the slot. If
		// parsing fails, their earlier values stay.
		DateFormat df1 = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH);
        DateFormat df2 = new SimpleDateFormat("EEE dd MMM 'de' yyyy",locale);
        
        try {
        	date_gameString = df2.format(df1.parse(dthr));
			
    	} catch (ParseException e) {					
    		e.printStackTrace();
   		}
        
        DateFormat df3 = new SimpleDateFormat("HH:mm",locale);
        try {
        	horapago = df3.format(df1.parse(dthr));
			
    	} catch (ParseException e) {					
    		e.printStackTrace();
   		}
        
        // contains("") checks the whole subtype list, not this row. If any entry is empty, the
        // subtype parameter is left out.
        if (arryListResourceSubtype.contains("")){
            // Slashes in the start become dashes, so "dd/MM/yyyy HH:mm" is sent as "dd-MM-yyyy
            // HH:mm"; the space is encoded below.
            url_buscar = preferences.getString("url_buscar_alter", "")+"&start="+dthr.replace("/", "-")+"&minutes="+min+"&idresourcetype="+resourceId;
        }else{
            url_buscar = preferences.getString("url_buscar_alter", "")+"&start="+dthr.replace("/", "-")+"&minutes="+min+"&idresourcetype="+resourceId+"&idresourcesubtype="+resourceSubTypeId;
        }
		
  		SharedPreferences.Editor editor = preferences.edit();

  		// commit writes synchronously, so url_buscar is stored before the request is made.
  		editor.putString("url_buscar", url_buscar);
  		editor.commit();
		
  		totalMinsString = min;
                
        // Only spaces and apostrophes are percent-encoded; other characters go as they are.
        String urlservicio =  url_buscar.replaceAll(" ", "%20");
		String urlservicio1 =  urlservicio.replaceAll("'", "%27");
        String response = jParser.getJSONFromUrl(urlservicio1, Reservas_AlternativeActivity.this);
            				 
        // A single object is a reservation or an error; an array lists alternative slots
        if (response.toString().trim().startsWith("{")) {	
	        
        	// Wrapping the object lets the same array loop parse it. The array has one element, so
        	// at most one message is sent.
        	String responce1="["+response+"]"; 
                    	
	        try {  
	        	JSONArray jarray = new JSONArray(responce1);		        		   
			        
		        for (int i = 0; i < jarray.length(); i++) { 
		        	
		        	JSONObject obj = jarray.getJSONObject(i); 
		        			        	
		        	if(!obj.has("error")){
		        		
		        		// getString throws on a missing key, which jumps to the catch and sends
		        		// message 3.
		        		idReservation = obj.getString("idReservation");
		        		idResource = obj.getString("idResource");
		        		resourceName = obj.getString("resourceName");
		        		timeout = obj.getString("timeout");  
		        		total = obj.getString("total");
                        allowPaymentPending = obj.getString("allowPaymentPending");
		        		
		        		JSONArray paymentMethodsJsonArray = obj.getJSONArray("paymentMethods");
	        					        					        		
		        		for(int j = 0; j < paymentMethodsJsonArray.length(); j++){
		        			
		        			Bookingchild child = new Bookingchild();
		        			
		        			child.setId(paymentMethodsJsonArray.getJSONObject(j).getString("id"));
		        			child.setName(paymentMethodsJsonArray.getJSONObject(j).getString("name"));
		        			
		        			child_id.add(paymentMethodsJsonArray.getJSONObject(j).getString("id"));
		    				child_name.add(paymentMethodsJsonArray.getJSONObject(j).getString("name"));
		    				child_type.add(paymentMethodsJsonArray.getJSONObject(j).getString("type"));  
		    				
			        		// Only methods with tpvUrl add TPV parameters. With several such
			        		// methods the last tpvUrl is kept and the names and values of all are
			        		// concatenated.
			        		if(paymentMethodsJsonArray.getJSONObject(j).has("tpvUrl")){
			        			tpvUrl = paymentMethodsJsonArray.getJSONObject(j).optString("tpvUrl");
			        			tpvParams = paymentMethodsJsonArray.getJSONObject(j).optString("tpvParams");
			        			
			        			JSONArray tpvParamsJsonArray;
				        		// optJSONArray returns null when tpvParams is not an array; the
				        		// length() call then throws and the catch sends message 3.
				        		tpvParamsJsonArray = paymentMethodsJsonArray.getJSONObject(j).optJSONArray("tpvParams");
				        		
				        		for(int k = 0; k < tpvParamsJsonArray.length(); k++){
				        			
					        		tpv_name.add(tpvParamsJsonArray.getJSONObject(k).getString("name"));
				        			tpv_value.add(tpvParamsJsonArray.getJSONObject(k).getString("value"));			        	
				        		}			        					        					        			
			        		}			        					        		
		        		}	        			        					        		
		        		// Message 0 makes the handler open the payment screen with the fields set
		        		// above.
		        		handler.sendEmptyMessage(0);				
		        		
		        	}else{
		        		// The server's error text becomes st, which message 2 shows in the dialog.
		        		st = obj.getString("error");
		        		handler.sendEmptyMessage(2);			                                  			               			  	
		        	}   
		        }			
	        	   
	        }catch (Exception e) {	
	        	e.printStackTrace();
	        	// The handler has no case 3, so this only dismisses the progress dialog and the
	        	// user stays on this screen.
	        	handler.sendEmptyMessage(3);
	        }         	
        }else{
        
        	try {				
        		
    			JSONArray jarray = new JSONArray(response);
    			// The extra copy leaves the list the adapter holds untouched by this worker
    			// thread.
    			arryListDate = new ArrayList<String>(arryListDate);
    			
		        for (int i = 0; i < jarray.length(); i++) { 
			        	
		        	JSONObject obj = jarray.getJSONObject(i); 
				
        			// The value is discarded, but a missing "result" throws and drops the whole
        			// response with message 3.
        			obj.getString("result");
        			String date = obj.getString("date");
        			String endDate = obj.getString("endDate");
        			String resource = obj.getString("resource");
        			String resourceSubtype = obj.getString("resourceSubtype");

        			// New alternatives are appended to the lists this screen already holds (the dates to a
        			// copy, as the adapter shows the held list); message 1 then reopens the screen with the combined lists.
        			arryListDate.add(date) ;
        			arryListEndDate.add(endDate) ;
        			arryListResource.add(resource) ;
        			arryListResourceSubtype.add(resourceSubtype) ;
        			arryListResourceTypeID.add(obj.getString("idResourceType"));
        			arryListResourceSubtypeID.add(obj.getString("idresourceSubtype"));
        						
                }

    	    					        
       			// Sent even for an empty array, which relaunches the screen with the same lists.
       			handler.sendEmptyMessage(1); 	

        	}catch (Exception e) {
    			
        		e.printStackTrace();
        		handler.sendEmptyMessage(3);
        	}
        		            
        }	          
    }
        
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views and start activities.
	 */
	Handler handler = new Handler() {	 
		public void handleMessage(Message msg) {
				
			// Runs first for every message, including 3, which matches no case below.
			if (progressDialog != null && progressDialog.isShowing()) {
	    	   progressDialog.dismiss();
	      	}
   	         
			switch(msg.what) { 			       
				case 0: 
				
					SharedPreferences.Editor editor_alter = preferences.edit();
					// commit stores flag_alter and date_game before the payment screen starts.
					editor_alter.putBoolean("flag_alter", true);
					editor_alter.putString("date_game", date_gameString);
					editor_alter.commit();
					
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
					bdl.putString("horapago", horapago);
					bdl.putString("duracion", totalMinsString);
					bdl.putString("allowPaymentPending", allowPaymentPending);
			        bdl.putString("MonthInDigit", MonthInDigit);
					
					Intent ipago = new Intent(Reservas_AlternativeActivity.this, Reservas_PagoActivity.class);
					ipago.putExtras(bdl);
					ipago.putExtra("name", child_name);
					ipago.putExtra("id", child_id);
					ipago.putExtra("type", child_type);
					// TPV extras are added only when some method had a tpvUrl. flag_tpv is set
					// true here and nothing in this code resets it.
					if(tpvUrl!=null){
						SharedPreferences.Editor editor2 = preferences.edit();
						editor2.putBoolean("flag_tpv", true);
						editor2.commit();
						ipago.putExtra("tpv_name", tpv_name);
						ipago.putExtra("tpv_value", tpv_value);
						ipago.putExtra("tpvUrl", tpvUrl);
					}			          
					startActivity(ipago);
			        finish();							      
				break; 
				case 1: 
															
						Bundle bdlarrylist = new Bundle();
						// The new instance rebuilds its list from these extras, so the old and new
						// alternatives show together.
						Intent ialt = new Intent(Reservas_AlternativeActivity.this, Reservas_AlternativeActivity.class);
						bdlarrylist.putStringArrayList("arraylistDatekey", arryListDate);				
						bdlarrylist.putStringArrayList("arraylistEndDatekey", arryListEndDate);		
						bdlarrylist.putStringArrayList("arraylistResourcekey", arryListResource);
						bdlarrylist.putStringArrayList("arraylistResourceSubtypekey", arryListResourceSubtype);
						bdlarrylist.putStringArrayList("arryListResourceTypeID", arryListResourceTypeID);
						bdlarrylist.putStringArrayList("arryListResourceSubtypeID", arryListResourceSubtypeID);
						bdlarrylist.putString("Nameofresource", Nameofresource);
						bdlarrylist.putString("MonthInDigit", MonthInDigit);
						
						ialt.putExtras(bdlarrylist);
						startActivity(ialt);
						finish();	 						
					break;	
				case 2: 
					
					DialogError();
										
				break;	
			}
		}
	};
	
	private void DialogError() {
		// Touching outside does not close the dialog, but the back key does, since it stays
		// cancelable.
		final Dialog dlerror = new Dialog(Reservas_AlternativeActivity.this);
        dlerror.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlerror.setContentView(R.layout.dialog_booking1);
        dlerror.setCanceledOnTouchOutside(false);
        dlerror.setCancelable(true);
        dlerror.dismiss();
        
        TextView tv_bookingerror = (TextView)dlerror.findViewById(R.id.tv_bookingerror);	        
	    // Shows the error text the worker thread stored in st.
	    tv_bookingerror.setText(st);
	        
        ImageView Img_Aceptar = (ImageView)dlerror.findViewById(R.id.img_bookaceptar);
        Img_Aceptar.setOnClickListener(new OnClickListener() {
	        public void onClick(View v) {
	        	dlerror.dismiss();
        	}
    	});
        dlerror.show();
	}
        
	protected void onStop() { 
    	super.onStop(); 
    	
    	// Undoes the Spanish default and resource configuration that getView set.
    	String languageToLoad  = "en";
		Locale locale = new Locale(languageToLoad);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getApplicationContext().getResources().updateConfiguration(config,null);
	} 	     
}
