/*
 * Registration screen that collects name, surnames, mobile phone and email, and requires the
 * legal-terms box to be ticked before it sends anything. When Aceptar is pressed, the fields are
 * checked in screen order, then a worker thread posts them as a URL-encoded form to the
 * registercustomer endpoint and parses the JSON reply. The worker writes cust_id, email or error
 * and then sends a result code to handler. On the main thread, handler dismisses the progress
 * dialog and either opens ConfirmActivity with the id and email or shows a toast. Each text field
 * also has a small cross image that appears while the field has text and clears it when tapped.
 */
package com.garrelix.padelaplp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is the shared click listener for the check box, accept button, back arrow and
 * legal-conditions arrow, while each clear cross has its own anonymous listener.
 */
public class RegistroActivity extends Activity implements View.OnClickListener {
	private Button Btn_Aceptar, Btn_Registro;
	private EditText Et_Nombre, Et_Apellidos, Et_Telefono_Movil,
			Et_Correo_Electronico;
	private TextView Tv_Nombre, Tv_Apellidos, Tv_Telefono_Movil,
			Tv_Correo_Electronico, Tv_Aceptar_Condiciones;
	private ImageView Img_Arrow_Registrer, Img_Check, Img_Back;
	/**
	 * While true, the next tap on Img_Check ticks the box, and once ticked the next tap unticks
	 * it.
	 */
	boolean flag = true;
	/**
	 * True only while the box is ticked, and it is the sole gate the accept button checks before
	 * validating the fields.
	 */
	boolean flagcheck = false;
	Typeface tf;
	private SharedPreferences preferences;
	private ProgressDialog pd;
	private SharedPreferences.Editor editor;
	/**
	 * The worker thread writes cust_id, email and error before calling sendEmptyMessage, so
	 * handler reads values that are already set for the message it is handling.
	 */
	private String cust_id = "";
	private String email = "";
	private String error = "";
	private String versionName = "";
	private TextView txt_varsion;
	private ImageView img_cross1, img_cross2, img_cross3, img_cross4;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registro);

		tf = Typeface.createFromAsset(getAssets(), "BebasNeue.otf");

		Tv_Nombre = (TextView) findViewById(R.id.tv_nombre);
		Tv_Nombre.setTypeface(tf);

		Tv_Apellidos = (TextView) findViewById(R.id.tv_apellidos);
		Tv_Apellidos.setTypeface(tf);

		Tv_Telefono_Movil = (TextView) findViewById(R.id.tv_telefono_movil);
		Tv_Telefono_Movil.setTypeface(tf);

		Tv_Correo_Electronico = (TextView) findViewById(R.id.tv_correo_electronico);
		Tv_Correo_Electronico.setTypeface(tf);

		Tv_Aceptar_Condiciones = (TextView) findViewById(R.id.tv_aceptar_condiciones);
		Tv_Aceptar_Condiciones.setTypeface(tf);

		Et_Nombre = (EditText) findViewById(R.id.et_nombre);
		Et_Apellidos = (EditText) findViewById(R.id.et_apellidos);
		Et_Telefono_Movil = (EditText) findViewById(R.id.et_telefono_movil);
		Et_Correo_Electronico = (EditText) findViewById(R.id.et_correo_electronico);

		Btn_Aceptar = (Button) findViewById(R.id.btn_acepter);
		Btn_Aceptar.setTypeface(tf);
		Btn_Aceptar.setOnClickListener(this);

		Img_Back = (ImageView) findViewById(R.id.img_registro_back);
		Img_Back.setOnClickListener(this);

		Img_Check = (ImageView) findViewById(R.id.img_check);
		// The box starts with the unchecked image, so the terms must be accepted before registering.
		// The arrow opens the legal conditions, so they can be read before accepting them.
		Img_Check.setBackgroundResource(R.drawable.check_box_entry_apge);
		Img_Check.setOnClickListener(this);

		Img_Arrow_Registrer = (ImageView) findViewById(R.id.img_arrow_registrer);
		Img_Arrow_Registrer.setEnabled(true);
		Img_Arrow_Registrer.setOnClickListener(this);

		// If the lookup fails, versionName stays empty and the label below reads just "Version ".
		try {
			versionName = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
		} catch (Exception e) {
		}

		txt_varsion = (TextView) findViewById(R.id.tv_version);
		txt_varsion.setText("Version " + versionName);

		// Each field's clear cross follows the same pattern: clearing the text fires
		// afterTextChanged with an empty value, which hides the cross again.
		img_cross1 = (ImageView) findViewById(R.id.img_cross1);
		img_cross1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Et_Nombre.setText("");
			}
		});

		// The cross shows only while the field is non-empty, so it appears on the first typed
		// character and disappears when the last one is deleted.
		Et_Nombre.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
				if (!s.toString().equals("")) {
					img_cross1.setVisibility(View.VISIBLE);
				} else {
					img_cross1.setVisibility(View.GONE);
				}
			}
		});

		// Hiding on focus loss means only the field being edited shows its cross, and regaining
		// focus does not bring it back until the text changes again.
		Et_Nombre.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					img_cross1.setVisibility(View.GONE);
				}
			}
		});

		// This is the same clear-cross wiring as for the name field, applied to the surnames
		// field.
		img_cross2 = (ImageView) findViewById(R.id.img_cross2);
		img_cross2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Et_Apellidos.setText("");
			}
		});

		Et_Apellidos.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
				if (!s.toString().equals("")) {
					img_cross2.setVisibility(View.VISIBLE);
				} else {
					img_cross2.setVisibility(View.GONE);
				}
			}
		});

		Et_Apellidos.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					img_cross2.setVisibility(View.GONE);
				}
			}
		});


		// This is the same clear-cross wiring, applied to the mobile phone field.
		img_cross3 = (ImageView) findViewById(R.id.img_cross3);
		img_cross3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Et_Telefono_Movil.setText("");
			}
		});

		Et_Telefono_Movil.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
				if (!s.toString().equals("")) {
					img_cross3.setVisibility(View.VISIBLE);
				} else {
					img_cross3.setVisibility(View.GONE);
				}
			}
		});

		Et_Telefono_Movil.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					img_cross3.setVisibility(View.GONE);
				}
			}
		});


		// This is the same clear-cross wiring, applied to the email field.
		img_cross4 = (ImageView) findViewById(R.id.img_cross4);
		img_cross4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Et_Correo_Electronico.setText("");
			}
		});

		Et_Correo_Electronico.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
				if (!s.toString().equals("")) {
					img_cross4.setVisibility(View.VISIBLE);
				} else {
					img_cross4.setVisibility(View.GONE);
				}
			}
		});

		Et_Correo_Electronico.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					img_cross4.setVisibility(View.GONE);
				}
			}
		});

	}
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity, so
	 * handleMessage runs on that thread even though the messages come from the worker.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg) {
			// The dialog is dismissed before any outcome is handled, so it never stays up after
			// the request ends.
			if (pd.isShowing())
			{
				pd.dismiss();
			}
			switch (msg.what)
			{
				// Code 0 means the server returned an id, which is passed on together with the
				// trimmed email the worker stored.
				case 0:
					Bundle bdl = new Bundle();
					bdl.putString("id", cust_id);
					bdl.putString("email", email);
					Intent confirm = new Intent(RegistroActivity.this, ConfirmActivity.class);
					confirm.putExtras(bdl);
					startActivity(confirm);
					break;
				case 1:
					// Code 1 covers every exception in the worker: encoding, the HTTP call, JSON
					// parsing or a reply without an id.
					Toast.makeText(RegistroActivity.this, "Unable to Join Network Failure", Toast.LENGTH_LONG).show();
					break;
				case 2:
					// Code 2 shows the server's own error text, upper-cased to match the other
					// messages.
					Toast.makeText(RegistroActivity.this, error.toUpperCase(), Toast.LENGTH_LONG).show();
					break;
			}


		}
	};
	/**
	 * Img_Check taps alternate on flag, the first one ticking the box. Only flagcheck is read by
	 * the accept button, and Img_Arrow_Registrer stays enabled either way.
	 */
	public void onClick(View v) {
		if (v == Img_Check) {
			if (flag == false) {
				Img_Check
						.setBackgroundResource(R.drawable.check_box_entry_apge);
				Img_Arrow_Registrer.setEnabled(true);
				flag = true;
				flagcheck = false;
			} else {
				flagcheck = true;
				Img_Check
						.setBackgroundResource(R.drawable.check_box_selected_entry_apge);
				Img_Arrow_Registrer.setEnabled(true);
				flag = false;
			}

		} else if (v == Btn_Registro) {
			// flag and flagcheck are not touched here, so the next Img_Check tap continues from
			// their earlier state even though the image is reset.
			Img_Check.setBackgroundResource(R.drawable.check_box_entry_apge);
			Et_Nombre.setText("");
			Et_Telefono_Movil.setText("");
			Et_Correo_Electronico.setText("");
			Et_Nombre.requestFocus();
		} else if (v == Img_Back) {
			// Starts MainActivity without finishing this activity.
			Intent back = new Intent(RegistroActivity.this, MainActivity.class);
			startActivity(back);
		} else if (v == Btn_Aceptar) {
			// Each check stops at the first empty or invalid field and moves focus to it, so only
			// one message appears per press.
			if (flagcheck == true) {
				if (Et_Nombre.getText().toString().length() == 0) {
					Toast.makeText(getApplicationContext(),
							"EL CAMPO NOMBRE ES OBLIGATORIO", Toast.LENGTH_SHORT)
							.show();
					Et_Nombre.requestFocus();
				} else if (Et_Apellidos.getText().toString().length() == 0) {
					Toast.makeText(RegistroActivity.this,
							"EL CAMPO APELLIDOS ES OBLIGATORIO", Toast.LENGTH_LONG)
							.show();
					Et_Apellidos.requestFocus();
				} else if (Et_Telefono_Movil.getText().toString().length() == 0) {
					Toast.makeText(RegistroActivity.this,
							"EL CAMPO MÓVIL ES OBLIGATORIO", Toast.LENGTH_LONG)
							.show();
					Et_Telefono_Movil.requestFocus();
				} else if (Et_Correo_Electronico.getText().toString().length() == 0) {
					Toast.makeText(RegistroActivity.this,
							"EL CAMPO CORREO ELECTRÓNICO ES OBLIGATORIO",
							Toast.LENGTH_LONG).show();
					Et_Correo_Electronico.requestFocus();
				} else if (!validateEmail(Et_Correo_Electronico.getText()
						.toString())) {
					Toast.makeText(RegistroActivity.this,
							"EL FORMATO DEL EMAIL ES INVÁLIDO", Toast.LENGTH_LONG)
							.show();
					// An invalid email is cleared so that it has to be typed again rather than
					// edited.
					Et_Correo_Electronico.setText("");
					Et_Correo_Electronico.requestFocus();
				} else {
					// The dialog is shown before the thread starts, and handler dismisses it
					// whichever message arrives.
					pd=ProgressDialog.show(RegistroActivity.this, "", "");
					new Thread(new Runnable() {

						public void run() {

							try {
								preferences =getSharedPreferences("MyPref", Context.MODE_PRIVATE);
								preferences =getSharedPreferences("MyPref", Context.MODE_PRIVATE);
								editor = preferences.edit();
								preferences.getString("sessionid", "");

								// Values are trimmed here, after the emptiness checks above, which
								// ran on the untrimmed text.
								String name=Et_Nombre.getText().toString().trim();
								String lastname=Et_Apellidos.getText().toString().trim();
								String phone=Et_Telefono_Movil.getText().toString().trim();
								email=Et_Correo_Electronico.getText().toString().trim();
								// Each user value is URL-encoded as UTF-8 so that characters like
								// & or = cannot split parameters. For example, "Ana & Co" becomes
								// "Ana+%26+Co". The apikey and platformcode values are appended as
								// they are.
								String urlParam = "name="+URLEncoder.encode(name, "UTF-8")+"&lastname="+URLEncoder.encode(lastname, "UTF-8")+"&phone="+URLEncoder.encode(phone, "UTF-8")+"&email="+URLEncoder.encode(email, "UTF-8")+"&apikey="+MyConstant.APIKEY+"&platformcode=200";
								HttpConnection htp = new HttpConnection();
								String responce = htp.excutePost("https://"+MyConstant.URl_tpc+"/api/registercustomer?", urlParam);
								// The response is a single JSON object; wrap it so it parses as an array
								responce = "["+responce+"]";
								JSONArray arr = new JSONArray(responce);
								JSONObject job = arr.getJSONObject(0);
								// An "error" key takes precedence over anything else in the reply.
								// Without one, getString("id") throws if the id is absent, which
								// ends in code 1.
								if (job.has("error")) {
									error = job.getString("error");
									handler.sendEmptyMessage(2);
								} else {
									cust_id = job.getString("id");
									handler.sendEmptyMessage(0);
								}

							} catch (Exception e) {
								handler.sendEmptyMessage(1);
							}
						}
					}).start();
				}
			} else if (Et_Nombre.getText().toString().length() == 0
					|| Et_Apellidos.getText().toString().length() == 0
					|| Et_Telefono_Movil.getText().toString().length() == 0
					|| Et_Correo_Electronico.getText().toString().length() == 0
					|| flagcheck == false) {
				// This branch runs only when flagcheck is false, so the last term of the condition
				// always holds and the terms message is shown whatever the fields contain.
				Toast.makeText(
						getApplicationContext(),
						"DEBE ACEPTAR LAS CONDICIONES LEGALES PARA PODER REGISTRARSE",
						Toast.LENGTH_SHORT).show();
			}
		} else if (v == Img_Arrow_Registrer) {
			// The legal page opens in whatever app handles ACTION_VIEW for this http URL, leaving
			// this screen on the back stack.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+MyConstant.URl_tpc+"/customer/legal"));
			startActivity(browserIntent);
		}
	}
	/**
	 * Returns whether the whole string matches the pattern, since matches() anchors at both ends.
	 * The pattern is compiled anew on every call.
	 */
	public boolean validateEmail(String email) {

		String EMAIL_PATTERN = "^[_A-Za-z0-9+-]+(\\.[_A-Za-z0-9+-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
		Pattern pattern = Pattern.compile(EMAIL_PATTERN);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();

	}
}
