/*
 * Shows the menu layout and registers this activity as the click listener for the menu image,
 * whose click handler runs no code.
 */
package com.garrelix.padelaplp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.garrelix.PADELINDOORCENTER.R;

public class Main_MenuActivity extends Activity implements View.OnClickListener {

	ImageView Img_Menu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu);

		Img_Menu = (ImageView) findViewById(R.id.img_menu);
		Img_Menu.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

	}

}
