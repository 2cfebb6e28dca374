/*
 * Builds a blocking message screen. onCreate reads the stored text once and shows it, and the OK
 * listener blanks that text in the default preferences before finishing. Taps outside and the back
 * key both leave the screen open, so OK is the one way out.
 */
package com.garrelix.padelaplp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrelix.PADELINDOORCENTER.R;

/**
 * Shows the push message that ExternalReceiver left in the default preferences under "message".
 * Like MainActivity.open_dialog, only OK closes it, and OK clears the stored message so that it
 * is not shown again.
 */
public class pushDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pushdialog);
		// Without this, a tap outside the window would finish the screen with the message still
		// stored.
		setFinishOnTouchOutside(false);

		// A missing key yields the empty default, so the screen shows a blank text rather than
		// failing.
		String message = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("message", "");

		TextView txt_message = (TextView) findViewById(R.id.txt_message);
		Button btn_ok = (Button) findViewById(R.id.btn_ok);

		txt_message.setText(message);

		btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences savedValues = PreferenceManager
						.getDefaultSharedPreferences(pushDialog.this);
				SharedPreferences.Editor editor = savedValues.edit();

				editor.putString("message", "");
				// commit writes synchronously, so the blank is stored before finish runs.
				editor.commit();

				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Not cancelable: only OK closes it.
	}
}
