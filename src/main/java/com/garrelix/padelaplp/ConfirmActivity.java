/*
 * Runs the PIN step of registration: the customer id and email arrive as extras, the member types
 * the PIN, and ConfirmPin posts it on a worker thread. The worker sorts the reply into one of
 * three messages for handler, which runs on the main thread, closes the progress dialog and either
 * moves on to Confirm_OtherActivity or shows a toast. pin and error are written before the message
 * goes out and read by the handler afterwards. Both the back image and the system Back key go to
 * RegistroActivity instead of the previous screen.
 */
package com.garrelix.padelaplp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrelix.PADELINDOORCENTER.R;
import com.garrelix.http.HttpConnection;
import com.garrelix.padelparser.MyConstant;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registration PIN screen for the customer in the "id" extra. The PIN that the server mailed to
 * the "email" extra is checked with confirmcustomer; when the result is "OK" the member goes on to
 * set a password in Confirm_OtherActivity.
 */
public class ConfirmActivity extends Activity implements View.OnClickListener {

	TextView Tv_Confirm_Usuario, Tv_Email, Tv_Confirm_Introduzca, Tv_Confirm;
	EditText ET_Confirm_Pin;
	Button Btn_Confirm_Confirmar;
	private ImageView Img_Back;
	private String cust_id, email, pin;
	/**
	 * Starts as "" so the handler's toUpperCase has a string even when no error has been read yet.
	 */
	private String error = "";
	private ProgressDialog pd;
	Typeface tf;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirmacion_de_registro);

		Bundle bdl = getIntent().getExtras();
		if (bdl != null) {
			// Without extras cust_id and email stay null, and the null id goes into the request as
			// the text "null".
			cust_id = bdl.getString("id");
			email = bdl.getString("email");
		}

		tf = Typeface.createFromAsset(getAssets(), "BebasNeue.otf");

		Tv_Confirm_Usuario = (TextView) findViewById(R.id.tv_confirm_usuario);
		Tv_Confirm_Usuario.setTypeface(tf);

		Tv_Email = (TextView) findViewById(R.id.tv_email);
		Tv_Email.setText(email);

		Tv_Confirm_Introduzca = (TextView) findViewById(R.id.tv_confirm_introduzca);
		Tv_Confirm_Introduzca.setTypeface(tf);

		Tv_Confirm = (TextView) findViewById(R.id.tv_confirm);
		Tv_Confirm.setTypeface(tf);

		ET_Confirm_Pin = (EditText) findViewById(R.id.et_confirm_pin);

		Btn_Confirm_Confirmar = (Button) findViewById(R.id.btn_confirm_confirmar);
		Btn_Confirm_Confirmar.setTypeface(tf);
		Btn_Confirm_Confirmar.setOnClickListener(this);

		Img_Back = (ImageView) findViewById(R.id.img_registro_back);
		Img_Back.setOnClickListener(this);
	}

	/**
	 * Created with the activity, so it runs on the main thread. 0 = PIN accepted, 1 = no usable
	 * reply, 2 = server error text held in error. Every message closes the progress dialog.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// pd is created in ConfirmPin before the worker starts, so it exists whenever a
			// message arrives.
			if (pd.isShowing()) {
				pd.dismiss();
			}
			switch (msg.what) {
				case 0:
					Bundle bdl = new Bundle();
					bdl.putString("id", cust_id);
					bdl.putString("email", email);
					// The id, email and PIN go forward as extras to the password screen.
					bdl.putString("pin", pin);
					Intent confirm = new Intent(ConfirmActivity.this, Confirm_OtherActivity.class);
					confirm.putExtras(bdl);
					startActivity(confirm);
					// Finishing here keeps Back on the next screen from returning to the PIN form.
					finish();
					break;
				case 1:
					Toast.makeText(ConfirmActivity.this, "Unable to Join Network Failure", Toast.LENGTH_LONG).show();
					break;
				case 2:
					Toast.makeText(ConfirmActivity.this, error.toUpperCase(), Toast.LENGTH_LONG).show();
					break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v == Btn_Confirm_Confirmar) {
			// A PIN of only spaces counts as empty and shows the reminder without any request.
			if (ET_Confirm_Pin.getText().toString().trim().length() == 0) {
				Toast.makeText(getApplicationContext(), "INTRODUZCA EL CÓDIGO PIN ENVIADO POR CORREO ELECTRÓNICO PARA COMPLETAR EL PROCESO DE REGISTRO.", Toast.LENGTH_SHORT).show();
			} else {
				pin = ET_Confirm_Pin.getText().toString().trim();
				ConfirmPin();
			}
		} else if (v == Img_Back) {
			back();
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not simply return to the previous screen; it reopens the registration form.
		back();
	}

	/** Back to the registration form, leaving this screen. */
	private void back() {
		Intent back = new Intent(ConfirmActivity.this, RegistroActivity.class);
		startActivity(back);
		finish();
	}

	/**
	 * Checks the PIN off the UI thread. Every path sends exactly one message, which closes the
	 * dialog.
	 */
	public void ConfirmPin() {
		pd = ProgressDialog.show(ConfirmActivity.this, "", "");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The fields are joined without URL encoding; cust_id "12" and PIN "4821" give
					// a string beginning "idcustomer=12&pin=4821&".
					String urlParam = "idcustomer=" + cust_id +
							"&pin=" + pin +
							"&apikey=" + MyConstant.APIKEY +
							"&platformcode=200";
					HttpConnection htp = new HttpConnection();
					// The URL ends in "?", so HttpConnection sends the fields both in the query
					// and in the body.
					String responce = htp.excutePost("https://" + MyConstant.URl_tpc + "/api/confirmcustomer?", urlParam);
					// Wrapping makes a one-element array; a failed request gives "" and so "[]",
					// where getJSONObject(0) throws and message 1 is sent.
					responce = "[" + responce + "]";
					JSONObject job = new JSONArray(responce).getJSONObject(0);
					// The match is exact and case-sensitive; a result other than "OK" with no
					// error field also ends in message 1.
					if (job.has("result") && job.getString("result").equals("OK")) {
						handler.sendEmptyMessage(0);
					} else if (job.has("error")) {
						// error must be set before message 2 is sent, because the handler reads it.
						error = job.getString("error");
						handler.sendEmptyMessage(2);
					} else {
						handler.sendEmptyMessage(1);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(1);
				}
			}
		}).start();
	}
}
