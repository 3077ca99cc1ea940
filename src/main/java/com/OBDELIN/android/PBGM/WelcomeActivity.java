/*
 * Shows a splash animation whose closing frame depends on the meter type, then after a fixed delay
 * finishes and opens PbgmActivity. The frame's resource id is found by name through reflection on
 * a class of drawable id constants. A default image is used when no match is found.
 */
package com.OBDELIN.android.PBGM;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.OBDELIN.android.PBGM2.R;

import java.lang.reflect.Field;
import java.text.NumberFormat;

public class WelcomeActivity extends Activity 
{
	private ImageView welcomeView;
	private AnimationDrawable welcomeAnimation;
	
	/**
	 * Reads a static int field named resName from c. Any failure, such as a missing field, is
	 * printed and yields -1.
	 */
	public static int getResourceIdByName(String resName, Class<?> c)
	{
		int id = -1;
		
		try
		{
			Field f = c.getDeclaredField(resName);
			
			// The argument is ignored for a static field, so any object works there.
			id = f.getInt(f);
		}
		
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return id;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		
		welcomeView = (ImageView)findViewById(R.id.welcome);
		welcomeView.setImageResource(R.drawable.welcome_anim);
		welcomeAnimation = (AnimationDrawable) welcomeView.getDrawable();
		
		int drawable;
		
		if (PbgmApp.docManager.isMeterTypeValid())
		{
			// meter type padded to at least three digits
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMinimumIntegerDigits(3);
			// For example, meter type 7 gives "welcome2_007"; the number is formatted with the
			// default locale.
			String drawableName = "welcome2_" + nf.format(PbgmApp.docManager.getMeterType());
			
			drawable = getResourceIdByName(drawableName, ResourceIds.WelcomeDrawables.class);
			
			if (drawable == -1)
				drawable = R.drawable.welcome2_255;
		}
		
		else // use default drawable
			drawable = R.drawable.welcome2_255;
		
		// Appends a 3000 ms frame after the frames already in the animation resource.
		welcomeAnimation.addFrame(getResources().getDrawable(drawable), 3000);
	}

	private final Handler handler = new Handler();

	@Override
	protected void onPause() 
	{
		super.onPause();
		
		welcomeAnimation.stop();
		// The hand-off is scheduled again by onResume.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Posted rather than called directly, so the animation starts after onResume returns.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				welcomeAnimation.start();
			}
		});
		
		// Each resume schedules the hand-off that onPause removed. After 4000 ms the activity
		// finishes and opens PbgmActivity.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				WelcomeActivity.this.finish();
				
				Intent intent = new Intent(WelcomeActivity.this, PbgmActivity.class);
				startActivity(intent);
								
			}
		}, 4000);
	}

}
