/*
 * Lets the user pick one of eight fixed reminder offsets and stores it in the MyPref preferences,
 * as a label under STREMINDER and a count of minutes under STREMINDER_value. onCreate fills list
 * through setlist, finds the row of the saved minutes and attaches customSimpleAdapter, whose
 * getView shows the arrow only on row selcPos. A tap updates selcPos, commits both preference keys
 * and redraws the list so the arrow moves.
 */
package com.garrelix.padelaplp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garrelix.PADELINDOORCENTER.R;
import com.garrelix.padelparser.MyConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Calendar_ReminderActivity extends Activity implements View.OnClickListener{

	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	Typeface tf;
	TextView textView1;
	Button btn_top_back,btn_hecho;
	/**
	 * The row of the saved STREMINDER_value, read back in onCreate; the first row when none is
	 * saved.
	 */
	int selcPos;
	ImageView image_arrow;
	private boolean[] arraySelected;

	ListView listmanage;
	private customSimpleAdapter adapter;
	private ArrayList<HashMap<String,Object>> list;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_reminder);
		//shared preference
		preferences=getSharedPreferences("MyPref", MODE_PRIVATE);
		editor = preferences.edit();
		//type face
		tf=Typeface.createFromAsset(getAssets(),"BebasNeue.otf");
		textView1=(TextView)findViewById(R.id.textView1);
		textView1.setTypeface(tf);
		textView1.setText(MyConstant.header);

		btn_top_back=(Button)findViewById(R.id.btn_top_back);
		btn_top_back.setOnClickListener(this);
		btn_hecho=(Button)findViewById(R.id.btn_hecho);
		btn_hecho.setOnClickListener(this);

		image_arrow=(ImageView)findViewById(R.id.image_arrow);

		list=new ArrayList<HashMap<String, Object>>();
		listmanage=(ListView)findViewById(R.id.listmanage);
		// The adapter keeps a reference to list, which is still empty here; the rows setlist adds
		// next are what it shows once attached.
		adapter=new customSimpleAdapter(this, list, R.layout.datalistview, new String[]{"member_name","image_arrow"}, new int[]{R.id.text_member_name,R.id.image_arrow});

		setlist();
		// Both sides are Integer after boxing, so equals compares values: a saved 60 selects row
		// 4, while a value matching no row leaves selcPos at 0.
		for(int i=0;i<list.size();i++)
			if(list.get(i).get("reminder_value").equals(preferences.getInt("STREMINDER_value", 0))) selcPos=i;

		listmanage.setAdapter(adapter);

		listmanage.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// arg2 is the tapped row; tapping row 5, for instance, stores "2 horas antes" and
				// 120.
				selcPos=arg2;
				String st=(String) list.get(arg2).get("member_name");
				int st_value=((Integer)list.get(arg2).get("reminder_value"));
				SharedPreferences.Editor e=preferences.edit();
				e.putString("STREMINDER", st);
				e.putInt("STREMINDER_value",st_value);
				// commit writes synchronously, so the choice is saved before either button closes
				// the screen.
				e.commit();
				// Re-runs getView on the visible rows so the arrow follows the new selcPos.
				adapter.notifyDataSetChanged();



			}
		});
	}
	/**
	 * Rows run in ascending order of minutes, 60 per hour and 1440 per day, so 2880 is two days;
	 * this order fixes the positions that selcPos and onItemClick use.
	 */
	public void setlist(){
		for(int i=0;i<8;i++)
		{
			HashMap<String,Object> hm=new HashMap<String, Object>();
			switch (i)
			{
			case 0:
				hm.put("member_name", "ninguno");
				hm.put("reminder_value", 0);
				hm.put("Image Arrow", 0);
				break;
			case 1:
				hm.put("member_name", "5 minutos antes");
				hm.put("reminder_value", 5);
				hm.put("Image Arrow", 5);
				break;
			case 2:
				hm.put("member_name", "15 minutos antes");
				hm.put("reminder_value", 15);
				hm.put("Image Arrow", 15);
				break;
			case 3:
				hm.put("member_name", "30 minutos antes");
				hm.put("reminder_value", 30);
				hm.put("Image Arrow", 30);
				break;
			case 4:
				hm.put("member_name", "1 hora antes");
				hm.put("reminder_value", 60);
				break;
			case 5:
				hm.put("member_name", "2 horas antes");
				hm.put("reminder_value", 120);
				break;
			case 6:
				hm.put("member_name", "1 dia antes");
				hm.put("reminder_value", 1440);
				break;
			case 7:
				hm.put("member_name", "2 dias antes");
				hm.put("reminder_value", 2880);
				break;

			default:
				break;
			}
			list.add(hm);
		}
	}
	@Override
	public void onClick(View v) {
		// Both buttons just close the screen; the choice was already committed when its row was
		// tapped.
		if(v==btn_top_back){
			finish();
		}else if(v==btn_hecho){
			finish();
		}		
	}

	/**
	 * getView binds rows itself without calling the SimpleAdapter version, taking the label from
	 * list and the arrow from selcPos.
	 */
	class customSimpleAdapter extends SimpleAdapter{
		LayoutInflater inflater;
		ArrayList<HashMap<String, String>> listmap;
		boolean[] arrStatus;

		public customSimpleAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);

			arraySelected = new boolean[list.size()];

			inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}





		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final ViewHolder holder;
			// Rows are recycled: a new view caches its two children in a ViewHolder tag, and
			// reused views fetch it back instead of searching again.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.datalistview, null);
				holder.image_arrow=(ImageView)convertView.findViewById(R.id.image_arrow);
				holder.text_member_name=(TextView)convertView.findViewById(R.id.text_member_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String textName = list.get(position).get("member_name").toString();
			holder.text_member_name.setText(textName);

				// Visibility is set in both branches because a recycled view may still show the
				// arrow from the row it held before.
				if(selcPos==position)
				{
					holder.image_arrow.setVisibility(View.VISIBLE);
				}else{
					holder.image_arrow.setVisibility(View.INVISIBLE);
				}

			return convertView;
		}
		class ViewHolder {
			ImageView image_arrow;
			TextView text_member_name;	    
		}
	}
}
