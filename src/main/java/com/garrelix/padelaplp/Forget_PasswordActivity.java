/*
 * Checks the entered address and, when it is a valid email, shows a confirmation dialog; the back
 * button closes the screen. Both buttons share one onClick that tells them apart by reference.
 */
package com.garrelix.padelaplp;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrelix.PADELINDOORCENTER.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Forget_PasswordActivity extends Activity implements View.OnClickListener {
	private ImageButton back_button;
	private Button Btn_Enviar;
	private TextView Tv_Usuario,Tv_Introduzca,Tv_Has_Olvidado;
	private EditText ET_Mailtelefono;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot);

		Tv_Usuario=(TextView)findViewById(R.id.tv_usuario);
		Tv_Introduzca=(TextView)findViewById(R.id.tv_introduzca);
		Tv_Has_Olvidado=(TextView)findViewById(R.id.tv_has_olvidado);
		ET_Mailtelefono=(EditText)findViewById(R.id.et_mailtelefono);

		Btn_Enviar=(Button)findViewById(R.id.btn_enviar);   
		Btn_Enviar.setOnClickListener(this);

		back_button=(ImageButton) findViewById(R.id.img_back);
		back_button.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		if (v==Btn_Enviar) 
		{

			// Empty input is caught first, and anything else must pass validateEmail, so a bare
			// phone number such as 612345678 is always rejected here because the pattern needs an
			// @.
			if(ET_Mailtelefono.getText().toString().length()==0)
			{
				Toast.makeText(getApplicationContext(), "Please enter Mail/telefono", Toast.LENGTH_SHORT).show();
			}
			else if(!validateEmail(ET_Mailtelefono.getText().toString()))
			{
				Toast.makeText(this, "Invalid Mail/telefono", Toast.LENGTH_LONG).show();
			}
			else
			{
				// The dialog has no title bar and closes on a back press or outside touch, or when
				// the tick image is tapped.
				final Dialog dl = new Dialog(this);
				dl.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dl.setContentView(R.layout.dialog_forgotpass);
				dl.setCancelable(true);
				dl.dismiss();
				ImageView Img_Correct;
				Img_Correct=(ImageView)dl.findViewById(R.id.img_correct);
				Img_Correct.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dl.dismiss();
					}

				});

				TextView tv=(TextView)dl.findViewById(R.id.textView1);
				tv.setText(" LA CLAVE \n SE HA ENVIADO \n CORRECTAMENTE");
				dl.show();
			}



		}
		else if (v==back_button) {
			finish();
		}
	}
	public boolean validateEmail(String email)
	{
		String EMAIL_PATTERN = "^[_A-Za-z0-9+-]+(\\.[_A-Za-z0-9+-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
		Pattern pattern = Pattern.compile(EMAIL_PATTERN);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();

	}
}
