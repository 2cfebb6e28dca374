/*
 * Login screen that collects an email or phone and a password, validates them, and posts them from
 * a worker thread to the newsession endpoint. The reply is parsed as JSON, and its user fields
 * plus a password hash are saved to the "MyPref" preferences. The outcome goes as code 0, 1 or 2
 * to handler, which dismisses the progress dialog and navigates or warns on the main thread. The
 * "stay" flag in the same preferences drives the remember checkbox, the restoring of saved
 * credentials at start, and whether the password itself is stored.
 */
package com.garrelix.padelaplp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrelix.PADELINDOORCENTER.R;
import com.garrelix.http.HttpConnection;
import com.garrelix.padelparser.MyConstant;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener{
	private TextView Tv_MailTelefono,Tv_Contrasena,Tv_Has_Olvidado,Tv_Recordar,txt_varsion;
	private EditText ET_Mailtelefono,ET_Contrasena;
	private ImageView Img_Check,img_cross,img_cross1,Img_Back;
	private Button Btn_Aceptar;
	private Dialog progressDialog;
	Typeface tf;
	private SharedPreferences pref;
	private SharedPreferences prefLogin;
	private SharedPreferences.Editor eLogin;
	/**
	 * Form-encoded POST body, built on the worker thread just before the request.
	 */
	private String url;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private String versionName="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		preferences=this.getSharedPreferences("MyPref", MODE_PRIVATE);
		preferences=getSharedPreferences("MyPref", MODE_PRIVATE);
		editor=preferences.edit();
		tf = Typeface.createFromAsset(getAssets(),"BebasNeue.otf");

		// Cancelable transparent dialog holding a 40 by 40 progress bar, shown while the login
		// request runs and closed by handler or by an early validation failure.
		progressDialog=new Dialog(this,R.style.Theme_Transparent);
		progressDialog.setCancelable(true);   

		progressDialog.addContentView(new ProgressBar(this),
				new ViewGroup.LayoutParams(40, 40));
		progressDialog.getWindow().setGravity(Gravity.CENTER);

		Tv_MailTelefono=(TextView)findViewById(R.id.tv_mailtelefono);                 
		Tv_MailTelefono.setTypeface(tf);

		Tv_Contrasena=(TextView)findViewById(R.id.tv_contrasena);
		Tv_Contrasena.setTypeface(tf);

		Tv_Recordar=(TextView)findViewById(R.id.tv_recordar);
		Tv_Recordar.setTypeface(tf);

		Tv_Has_Olvidado=(TextView)findViewById(R.id.tv_has_olvidado);
		Tv_Has_Olvidado.setTypeface(tf);
		Tv_Has_Olvidado.setOnClickListener(this);

		ET_Mailtelefono=(EditText)findViewById(R.id.et_mailtelefono);

		ET_Contrasena=(EditText)findViewById(R.id.et_contrasena);

		Img_Check=(ImageView)findViewById(R.id.img_check);                   
		Img_Check.setBackgroundResource(R.drawable.check_box_entry_apge);
		Img_Check.setOnClickListener(this);

		Img_Back=(ImageView)findViewById(R.id.img_login_back);
		Img_Back.setOnClickListener(this);

		Btn_Aceptar=(Button)findViewById(R.id.btn_acepter);
		Btn_Aceptar.setTypeface(tf);
		Btn_Aceptar.setOnClickListener(this);

		// Each field has a clear button that shows only while the field has text and hides when
		// focus leaves; the same pattern repeats for the password field below.
		img_cross=(ImageView) findViewById(R.id.img_cross);
		img_cross.setVisibility(View.GONE);
		img_cross.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				ET_Mailtelefono.setText("");
			}
		});
		ET_Mailtelefono.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {

			}
			public void afterTextChanged(Editable s)
			{
				if(!s.toString().equals(""))
				{
					img_cross.setVisibility(View.VISIBLE);
				}
				else
				{
					img_cross.setVisibility(View.GONE);
				}
			}
		});
		ET_Mailtelefono.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus)
				{
					img_cross.setVisibility(View.GONE);
				}
			}
		});
		img_cross1=(ImageView) findViewById(R.id.img_cross1);
		img_cross1.setVisibility(View.GONE);
		img_cross1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				ET_Contrasena.setText("");
			}
		});
		ET_Contrasena.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {

			}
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

		ET_Contrasena.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus)
				{
					img_cross1.setVisibility(View.GONE);
				}
			}
		});

		// When "stay" is set but no password has been stored yet, the "" default leaves the
		// password field empty.
		if(preferences.getBoolean("stay", false))
		{
			// restore the saved user name and password
			Img_Check.setBackgroundResource(R.drawable.check_box_selected_entry_apge);
			ET_Mailtelefono.setText(preferences.getString("username", ""));
			ET_Contrasena.setText(preferences.getString("password", ""));
			img_cross.setVisibility(View.GONE);
			img_cross1.setVisibility(View.GONE);
		}
		else
		{
			Img_Check.setBackgroundResource(R.drawable.check_box_entry_apge);
			ET_Mailtelefono.setText("");
			ET_Contrasena.setText("");
		}

		// If the package lookup fails, the exception is ignored and the label reads just "Version
		// ".
		try{
			versionName = this.getApplicationContext().getPackageManager()
					.getPackageInfo(this.getApplicationContext().getPackageName(), 0).versionName;

		}catch (Exception e) {
		}

		txt_varsion=(TextView) findViewById(R.id.tv_version);
		txt_varsion.setText("Version "+versionName);
	}
	@Override
	public void onClick(View v) {
		if (v==Img_Check) {
			// Turning remember off also drops the stored password; turning it on stores nothing
			// yet, since the password is written only at the next successful login.
			if(preferences.getBoolean("stay", false))
			{
				editor.putBoolean("stay", false);
				editor.remove("password");
				editor.commit();
				Img_Check.setBackgroundResource(R.drawable.check_box_entry_apge);
			}
			else
			{
				editor.putBoolean("stay", true);
				editor.commit();
				Img_Check.setBackgroundResource(R.drawable.check_box_selected_entry_apge);
			}

		}
		else if(v==Tv_Has_Olvidado){
			// Password recovery opens the reset page on the MyConstant.URl_tpc host in an external
			// viewer, not Forget_PasswordActivity.
			Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("https://"+MyConstant.URl_tpc+"/customer/resetpasswordrequest"));           
			startActivity(in);
		}
		else if (v==Img_Back) {
			Intent back=new Intent(LoginActivity.this,MainActivity.class);
			startActivity(back);
		}
		else if(v==Btn_Aceptar)
		{

			// Checks run in order so only one toast shows: both empty, then identifier empty, then
			// password empty, each moving focus to the field to fill.
			if(ET_Mailtelefono.getText().toString().length()==0&&ET_Contrasena.getText().toString().length()==0)
			{
				Toast.makeText(getApplicationContext(), "INTRODUCE EL EMAIL O MÓVIL \n", Toast.LENGTH_SHORT).show();
				ET_Mailtelefono.requestFocus();
			}
			else if(ET_Mailtelefono.getText().toString().length()==0)
			{
				Toast.makeText(getApplicationContext(), "INTRODUCE EL EMAIL O MÓVIL", Toast.LENGTH_SHORT).show();
				ET_Mailtelefono.requestFocus();
			}
			else if (ET_Contrasena.getText().toString().length()==0) {
				Toast.makeText(this, "INTRODUCE LA CONTRASEÑA", Toast.LENGTH_LONG).show();
				ET_Contrasena.requestFocus();
			}
			else
			{
				progressDialog.show();
				// The network call runs off the main thread; each early return closes the dialog
				// through runOnUiThread, and the other outcomes reach handler as a code.
				new Thread(new Runnable(){

					@Override
					public void run() {
						try{
							String str=ET_Mailtelefono.getText().toString().trim().toLowerCase();
							String psw=ET_Contrasena.getText().toString().trim();
							if(str.matches("^[_A-Za-z0-9+-]+(\\.[_A-Za-z0-9+-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$"))
							{
								if(!validateEmail(ET_Mailtelefono.getText().toString()))
								{
									runOnUiThread(new Runnable(){ public void run(){
									progressDialog.dismiss();
									Toast.makeText(LoginActivity.this, "EL FORMATO DEL EMAIL ES INVÁLIDO", Toast.LENGTH_LONG).show();
									ET_Mailtelefono.setText("");
									ET_Mailtelefono.requestFocus();
									}});
									return;
								}
								else
								{
									url="apiKey="+MyConstant.APIKEY+"&email="+URLEncoder.encode(str, "UTF-8")+"&plainTextPassword="+URLEncoder.encode(psw, "UTF-8")+"&platformcode=200";
								}
							}
							else 
							{
								// Anything not shaped like an email is treated as a phone and only
								// its raw length is checked: "61234567" (8 characters) is
								// rejected, while "612345678" is sent as phone.
								if(ET_Mailtelefono.getText().toString().length()<9)
								{
									runOnUiThread(new Runnable(){ public void run(){
									progressDialog.dismiss();
									Toast.makeText(LoginActivity.this, "EL FORMATO DEL MÓVIL ES INVÁLIDO", Toast.LENGTH_LONG).show();
									ET_Mailtelefono.setText("");
									ET_Mailtelefono.requestFocus();
									}});
									return;
								}
								else
								{
									url="apiKey="+MyConstant.APIKEY+"&phone="+URLEncoder.encode(str, "UTF-8")+"&plainTextPassword="+URLEncoder.encode(psw, "UTF-8")+"&platformcode=200";
								}
							}

							HttpConnection htp=new HttpConnection();
							String responce=htp.excutePost("https://"+MyConstant.URl_tpc+"/api/newsession?",url);
							// Wrapping the reply in brackets turns a single JSON object into a
							// one-element array; a body that is not one object makes parsing or
							// getJSONObject(0) throw, which ends in code 2.
							responce="["+responce+"]";
							JSONArray job1=new JSONArray(responce);
							JSONObject job =job1.getJSONObject(0);
							// Any reply carrying an "error" key counts as wrong credentials, and
							// its text is not shown.
							if(job.has("error"))
							{
								String errorStr=job.getString("error");
								handler.sendEmptyMessage(1);
							}
							else
							{
								// Each getString throws if its field is missing, sending code 2
								// before anything is committed.
								String name=job.getString("name");
								String sessionId=job.getString("sessionId");
								String id=job.getString("id");
								String phone=job.getString("phone");
								String email=job.getString("email");
								editor.putString("username", ET_Mailtelefono.getText().toString());
								// The password itself is kept only to remember it; the profile checks the current one against its hash.
								editor.putString("password", preferences.getBoolean("stay", false) ? ET_Contrasena.getText().toString() : "");
								// The hash is stored whether or not remember is set, keyed to the
								// server's user id.
								editor.putString("passwordhash", hash(id, ET_Contrasena.getText().toString()));
								editor.putString("name", name);
								editor.putString("sessionid", sessionId);
								editor.putString("id", id);
								editor.putString("phone", phone);
								editor.putString("email", email);

								editor.commit();

								// Code 0 is sent only after commit returns, so the dashboard
								// starts with the new session already saved.
								handler.sendEmptyMessage(0);
							}

						}catch (Exception e) {
							handler.sendEmptyMessage(2);
						}
					}
				}).start();
			}	
		}
	}
	public boolean validateEmail(String email)
	{
		String EMAIL_PATTERN = "^[_A-Za-z0-9+-]+(\\.[_A-Za-z0-9+-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
		Pattern pattern = Pattern.compile(EMAIL_PATTERN);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();

	}
	/** What the profile compares the current password with, so that the password itself need not be kept. */
	static String hash(String id, String password)
	{
		try{
			// SHA-256 over the id, a colon and the password in UTF-8, printed as an unsigned hex
			// number. Leading zero digits are dropped, so the string can be shorter than 64
			// characters and must only be compared with another value from this method. For id "7"
			// and password "x", the hashed bytes are "7:x".
			return new BigInteger(1, MessageDigest.getInstance("SHA-256").digest((id+":"+password).getBytes("UTF-8"))).toString(16);
		}catch (Exception e) {
			// Failure is rethrown unchecked; inside the login thread it is caught and becomes code
			// 2.
			throw new IllegalStateException(e);
		}
	}
	public boolean validatePhone(String phone)
	{
		// Accepts dashed 3-3-4 digit groups with an optional leading "1-": "555-123-4567" and
		// "1-555-123-4567" match, while "5551234567" does not.
		String PHONE_PATTERN = "^([1]-)?[0-9]{3}-[0-9]{3}-[0-9]{4}$";
		Pattern pattern1 = Pattern.compile(PHONE_PATTERN);
		Matcher matcher1 = pattern1.matcher(phone);
		return matcher1.matches();
	}
	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and may
	 * touch views. Codes: 0 success, 1 error reply, 2 any exception.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}


			switch (msg.what) {
			case 0:
				// Finishing before starting the dashboard removes login from the back stack.
				finish();
				Intent intent=new Intent(LoginActivity.this, DashboardActivity.class);
				startActivity(intent);

				break;
			case 1:
				Toast.makeText(LoginActivity.this, "USUARIO O CONTRASEÑA INCORRECTOS", Toast.LENGTH_LONG).show();
				ET_Mailtelefono.setText("");
				ET_Contrasena.setText("");
				ET_Mailtelefono.requestFocus();
				break;
			case 2:
				Toast.makeText(LoginActivity.this, "No se encontraron datos", Toast.LENGTH_LONG).show();
				break;

			default:
				break;
			}

		}

	};
}
