/*
 * Shows one image at a time from a list of drawable resource ids passed in the ALLIMAGE extra,
 * starting at the position given in the IMAGE extra. Taps on the next and previous arrows in
 * onClick, and horizontal flings seen by onTouchEvent and handled in MyGestureDetector.onFling,
 * run the same stepping code on the shared index, swapping the image and the "n de total" title.
 * The static methods build 350 ms slide animations measured in parent widths.
 */
package com.garrelix.padelaplp;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrelix.PADELINDOORCENTER.R;

import java.util.ArrayList;

public class Club_GalleryFullImage extends Activity implements View.OnClickListener{

	private GestureDetector gestureDetector;
	/**
	 * Fling limits in pixels and pixels per second: a swipe must cover more than 120 horizontally,
	 * drift no more than 250 vertically and move faster than 200 horizontally.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;
	private int imgid;
	/**
	 * Position of the shown image in img, from 0 to img.size()-1; onClick and onFling both move
	 * it.
	 */
	private Integer index=0;
	private int len;

	ArrayList<Integer> img;
	Button Btn_Top_Back;
	ImageView Img_ClubImage,Img_Next,Img_Prev;
	Typeface tf;
	TextView Tv_Title;
	private View.OnTouchListener gestureListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_clubimageview);

		// IMAGE, 0 when absent, must be a valid index into the ALLIMAGE list, since it picks the
		// first image shown.
		imgid=getIntent().getIntExtra("IMAGE",0);
		img=getIntent().getIntegerArrayListExtra("ALLIMAGE");

		index=imgid;

		len=img.size();

		tf=Typeface.createFromAsset(getAssets(),"BebasNeue.otf");
		Tv_Title=(TextView)findViewById(R.id.textView1);
		// The title is 1-based: index 0 in a list of 5 shows "1 de 5".
		Tv_Title.setText((index+1)+" de "+len);
		Tv_Title.setTypeface(tf);

		Btn_Top_Back=(Button)findViewById(R.id.btn_top_back);
		Btn_Top_Back.setOnClickListener(this);

		Img_ClubImage=(ImageView)findViewById(R.id.img_clubimage);
		Img_ClubImage.setImageResource(img.get(imgid));

		Img_Next=(ImageView)findViewById(R.id.img_next);
		Img_Next.setOnClickListener(this);
		Img_Prev=(ImageView)findViewById(R.id.img_prev);
		Img_Prev.setOnClickListener(this);


		// Gesture detection
		slideLeftIn=AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		slideLeftOut=AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
		slideRightIn=AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
		slideRightOut=AnimationUtils.loadAnimation(this, R.anim.slide_right_out);

		gestureDetector = new GestureDetector(new MyGestureDetector());
		gestureListener = new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
	}

	@Override
	public void onClick(View v) {

		if(v==Btn_Top_Back){
			finish();
		}else if(v==Img_Next){

			// At the last image a tap does not move but hides the next arrow; it reappears once a
			// step back is taken.
			if(index<img.size()-1)
			{
				index=index+1;
				Img_ClubImage.setImageResource(img.get(index));

				Tv_Title.setText((index+1)+" de "+len);

				Img_Prev.setVisibility(View.VISIBLE);
			}else{
				Img_Next.setVisibility(View.INVISIBLE);

			}
		}else if(v==Img_Prev)
		{
			// Mirror of the next case: at index 0 the previous arrow is hidden instead.
			if(index>0)
			{
				index=index-1;
				Img_ClubImage.setImageResource(img.get(index));

				Tv_Title.setText((index+1)+" de "+len);

				Img_Next.setVisibility(View.VISIBLE);
			}else{
				Img_Prev.setVisibility(View.INVISIBLE);

			}
		}
	}

	@Override public boolean onTouchEvent(MotionEvent event)
	{
		// The activity receives touches that its views do not consume; the event passes to the
		// super handler only when the detector reports it handled.
		if (gestureDetector.onTouchEvent(event))
			return super.onTouchEvent(event);
		else 
			return false;	
	}
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			try
			{
				// A swipe that drifts more than 250 px vertically is not treated as horizontal.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				// right to left swipe
				if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{
					// A finger moving left by more than 120 px shows the next image; from x=400 to
					// x=250 is 150 px, enough if the speed exceeds 200 px/s.
					if(index<img.size()-1)
					{
						index=index+1;
						Img_ClubImage.setImageResource(img.get(index));
						Tv_Title.setText((index+1)+" de "+len);
						Img_Prev.setVisibility(View.VISIBLE);
					}else{			
						Img_Next.setVisibility(View.INVISIBLE);	
					}
				}else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{ 
					// A finger moving right steps back, under the same limits as the leftward
					// case.
					if(index>0)
					{
						index=index-1;
						Img_ClubImage.setImageResource(img.get(index));
						Tv_Title.setText((index+1)+" de "+len);
						Img_Next.setVisibility(View.VISIBLE);
					}else{
						Img_Prev.setVisibility(View.INVISIBLE);	
					}
				}
			}
			catch(Exception e){

			}

			// Every path returns false, so the fling is not reported as handled, and any exception
			// inside the try is dropped.
			return false;
		}
	}
	/**
	 * Slides in from one parent width to the right to the resting place over 350 ms, speeding up
	 * as it goes.
	 */
	public static Animation inFromRightAnimation()
	{
		Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(350);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	/**
	 * Slides from the resting place to one parent width to the left; the other two mirror these.
	 */
	public static Animation outToLeftAnimation()
	{
		Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(350);
		outtoLeft.setInterpolator(new AccelerateInterpolator());
		return outtoLeft;
	}

	public static Animation inFromLeftAnimation()
	{
		Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(350);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}

	public static Animation outToRightAnimation()
	{
		Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, +1.0f,Animation.RELATIVE_TO_PARENT, 0.0f,Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoRight.setDuration(350);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}
}
