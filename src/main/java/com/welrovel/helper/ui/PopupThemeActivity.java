/*
 * Base activity that shows itself as a dimmed floating window of fixed size when the boolean
 * resource isPopupThemeActive is true. It also makes the action-bar home button act as back.
 */
package com.welrovel.helper.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.welrovel.tnmap.R;

public abstract class PopupThemeActivity extends AppCompatActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState){
		try{ 
			if(getResources().getBoolean(R.bool.isPopupThemeActive)){
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			    DisplayMetrics d = getResources().getDisplayMetrics();  
			    WindowManager.LayoutParams params = getWindow().getAttributes();  
			    params.alpha = 1.0f;  
			    params.dimAmount = 0.5f;  
			    // Converts 400 by 540 dp to pixels with rounding; at density 2.0 that is 800 by
			    // 1080 px.
			    params.width = (int) (400 * d.density + 0.5);  
			    params.height = (int) (540 * d.density + 0.5);  
			    getWindow().setAttributes(params);  
			}
		}catch(Resources.NotFoundException e){}	

		super.onCreate(savedInstanceState);
		try{ 
			// getSupportActionBar is null when the theme has no action bar, and the catch turns
			// that case into a no-op.
			getSupportActionBar().setHomeButtonEnabled(true);
		}catch(Exception e){
			//do nothing
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
