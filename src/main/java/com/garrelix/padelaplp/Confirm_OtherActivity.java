/*
 * Lets a user who arrives with a customer id and email choose a password and sends it to the
 * server's setcustomerpassword endpoint. onCreate reads the id and email from the intent extras
 * and wires up the password field and its clear icon. onClick checks the length of the entered
 * text before ConfirmPassword starts a worker thread. The worker threads report back only through
 * handler, which opens DashboardActivity on success or shows a toast. call_api first obtains and
 * stores a new session id and then runs ConfirmPassword.
 */
package com.garrelix.padelaplp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrelix.PADELINDOORCENTER.R;
import com.garrelix.http.HttpConnection;
import com.garrelix.padelparser.MyConstant;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class Confirm_OtherActivity extends Activity implements View.OnClickListener{

	TextView Tv_Confirm_Usuario1, Tv_Confirm_Introduzca1, Tv_Confirm_Mail1;
	EditText ET_Confirm_Pin1;
	Button Btn_Confirm_Aceptar;
	/**
	 * Filled from the starting intent's extras and left null when it carries none. String
	 * concatenation then sends cust_id as the text "null" in the request.
	 */
	private String cust_id, pin, email;
	private ImageView Img_Back, img_cross1;
	Typeface tf;
	
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	
	/**
	 * error is written by the request thread just before message 2 is sent, so the handler shows
	 * the latest server text. sessionid is set only by call_api.
	 */
	private String error = "", sessionid = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_other);
		
		Bundle bdl = getIntent().getExtras();
		if(bdl != null)
		{
			cust_id = bdl.getString("id");
			email = bdl.getString("email");
			pin = bdl.getString("pin");
		}
				
		preferences =getSharedPreferences("MyPref", MODE_PRIVATE);
		preferences =getSharedPreferences("MyPref", MODE_PRIVATE);
		editor = preferences.edit();
		
		tf = Typeface.createFromAsset(getAssets(), "BebasNeue.otf");
		
		Tv_Confirm_Usuario1 = (TextView)findViewById(R.id.tv_usuario1);
		Tv_Confirm_Usuario1.setTypeface(tf);
		Tv_Confirm_Usuario1.setText("USUARIO");
		
		Tv_Confirm_Introduzca1 = (TextView)findViewById(R.id.tv_introduzca1);
		Tv_Confirm_Introduzca1.setTypeface(tf);
		Tv_Confirm_Introduzca1.setText("Introduzca una contraseña");
		
		Tv_Confirm_Mail1 = (TextView)findViewById(R.id.tv_mail1);
		// With no extras email is null, and setText(null) leaves the view empty.
		Tv_Confirm_Mail1.setText(email);
		
		ET_Confirm_Pin1 = (EditText)findViewById(R.id.et_password1);
		
		Btn_Confirm_Aceptar = (Button)findViewById(R.id.btn_aceptar1);
		Btn_Confirm_Aceptar.setTypeface(tf);
		Btn_Confirm_Aceptar.setOnClickListener(this);
		
		Img_Back = (ImageView)findViewById(R.id.img_login_back);
		Img_Back.setOnClickListener(this);
		
		img_cross1=(ImageView)findViewById(R.id.img_cross1);
		img_cross1.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				ET_Confirm_Pin1.setText("");
			}
		});
		// The clear icon follows the field's content: it is visible while any text is present and
		// hidden when the field is empty.
		ET_Confirm_Pin1.addTextChangedListener(new TextWatcher() 
		{
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) 
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s) 
			{
				if(!s.toString().equals(""))
				{
					img_cross1.setVisibility(View.VISIBLE);
				}
				else
				{
					img_cross1.setVisibility(View.GONE);
				}
			}
		});
		// Losing focus hides the clear icon even if text remains. It comes back only on the next
		// edit.
		ET_Confirm_Pin1.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if(!hasFocus)
				{
					img_cross1.setVisibility(View.GONE);
				}
			}
		});				
	}
	@Override
	public void onClick(View v) 
	{
		if(v == Btn_Confirm_Aceptar)
		{
			// Both checks use the raw text, while ConfirmPassword trims it before sending, so
			// surrounding spaces count toward the 6 here but are not sent.
			if(ET_Confirm_Pin1.getText().toString().length() == 0) 
			{
				Toast.makeText(getApplicationContext(), "INTRODUZCA EL CÓDIGO PIN ENVIADO POR CORREO ELECTRÓNICO PARA COMPLETAR EL PROCESO DE REGISTRO.", Toast.LENGTH_SHORT).show();				        	
			}
			else if(ET_Confirm_Pin1.getText().toString().length() < 6)
			{
				Toast.makeText(getApplicationContext(), "contraseña debe tener 6 caracteres", Toast.LENGTH_SHORT).show();
			}
			else
			{
				ConfirmPassword();
			}
		}
		else if(v == Img_Back)
		{
			// Reopens ConfirmActivity with the same id and email but without the pin. This
			// activity is not finished, so it stays beneath.
			Bundle bdl=new Bundle();
			bdl.putString("id", cust_id);
			bdl.putString("email", email);
			Intent back = new Intent(this, ConfirmActivity.class);
			back.putExtras(bdl);
			startActivity(back);
		}
	}
	/**
	 * Built on the thread that constructs the activity, so replies from the worker threads run on
	 * the UI thread. 0 = password set (open dashboard), 1 = a request failed, 2 = server
	 * error text held in error.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case 0:
					// finish is not called, so this screen stays on the back stack under the
					// dashboard.
					Intent confirm = new Intent(Confirm_OtherActivity.this, DashboardActivity.class);
					startActivity(confirm);
					break;
					
				case 1:
					Toast.makeText(Confirm_OtherActivity.this, "La sesion no es valida", Toast.LENGTH_LONG).show();
					break;
				case 2:
					Toast.makeText(Confirm_OtherActivity.this, error.toUpperCase(), Toast.LENGTH_LONG).show();
					break;
			}
		}
	};
	
	/**
	 * Requests a new session with the API key and stores its sessionId under "sessionid" in
	 * MyPref. It then calls ConfirmPassword, which starts its own thread. Any failure, including a
	 * reply without sessionId, sends message 1 and skips the password request.
	 */
	public void call_api()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				try
				{
					HttpConnection htp = new HttpConnection("https://"+MyConstant.URl_tpc+
							                                "//api/newsession?apiKey="+MyConstant.APIKEY+"&platformcode=200");
					String responce = htp.connectionPoc();
					
				 	// The brackets turn the reply into a one-element JSON array whose first
				 	// element is the reply object. A reply that is not a JSON object throws and
				 	// leads to message 1.
				 	responce = "["+responce+"]";		
					JSONObject obj = new JSONArray(responce).getJSONObject(0);
					sessionid = obj.getString("sessionId");
					editor = preferences.edit();
					editor.putString("sessionid", sessionid);
					editor.commit();
					
					ConfirmPassword();
				}
				catch(Exception e)
				{
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}
	/**
	 * Runs the request off the UI thread. Only result "OK", an "error" key or an exception produce
	 * feedback (an exception shows message 1). Any other result ends silently.
	 */
	public void ConfirmPassword()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				try
				{
					preferences =getSharedPreferences("MyPref", MODE_PRIVATE);
					preferences =getSharedPreferences("MyPref", MODE_PRIVATE);
					editor = preferences.edit();
					preferences.getString("sessionid", "");
					String password=ET_Confirm_Pin1.getText().toString().trim();
					
					// Only the password is URL-encoded, so for example "a&b" is sent as a%26b and
					// cannot split the parameters. The id and API key go in as they are.
					String urlParam = "idcustomer="+cust_id+
													    "&plaintextpassword="+URLEncoder.encode(password, "UTF-8")+
													    "&apikey="+MyConstant.APIKEY+
													    "&platformcode=200";
				 	HttpConnection htp = new HttpConnection();
				 	String responce = htp.excutePost("https://"+MyConstant.URl_tpc+"/api/setcustomerpassword?", urlParam+"&platformcode=200");
				 	// Same bracket wrapping as in call_api.
				 	responce = "["+responce+"]";		
					JSONObject job = new JSONArray(responce).getJSONObject(0);
					if(job.has("result"))
					{
						if(job.getString("result").equals("OK"))
						{
							handler.sendEmptyMessage(0);
						}
					}		
					else if(job.has("error"))
					{
						// Set before the message is sent so the handler reads this text when it
						// shows message 2.
						error = job.getString("error");
						handler.sendEmptyMessage(2);
					}
				}
				catch(Exception e)
				{
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}
}
