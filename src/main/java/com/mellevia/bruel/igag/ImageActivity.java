/*
 * Shows one image full screen in a zoomable TouchImageView, taking the image link and title from
 * intent extras. onCreate builds the view in code, asks the shared Global.imageLoader to display
 * the link into it and adds it to the main layout. The menu zooms in and out, and onDestroy drops
 * the bitmap.
 */
package com.mellevia.bruel.igag;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.mellevia.bruel.igag.caching.ImageLoader;

public class ImageActivity extends SherlockActivity{
	
	ImageLoader imageLoader;
	TouchImageView imageView;
	LinearLayout main;
	TextView titleView;
	String imageLink, title;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears both the bitmap and the view reference, so the image memory can be freed once the
		// activity is gone.
		imageView.setImageBitmap(null);
		imageView = null;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.animator.animation_enter2, R.animator.animation_leave2);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 overridePendingTransition(R.animator.animation_enter, R.animator.animation_leave);
	     setContentView(R.layout.image);
	     ActionBar actionBar = getSupportActionBar();
	     actionBar.setDisplayHomeAsUpEnabled(true);
	     
	     actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.nav_bg));
	     
	     main = (LinearLayout) findViewById(R.id.main);
	     
	     titleView = (TextView) findViewById(R.id.title);
	     
	     
	     // The starting intent must carry extras; without a bundle getExtras returns null and the
	     // next line throws.
	     Bundle extras = getIntent().getExtras();
	     imageLink = extras.getString("imageLink");
	     title = extras.getString("title");
	     
	     actionBar.setTitle(title);
	     
	     imageView = new TouchImageView(this);
	    
	     
	     
	     
	     		// Any exception from starting the load is ignored, so the view is still set up and
	     		// added below.
	     		try{
	     		Global.imageLoader.DisplayImage(imageLink, imageView);
	     		} catch (Exception e){
	     			
	     		}
	     		
	     		imageView.setMaxZoom(14f);
	        
	     		// Fills the parent, so the touch view gets the whole area for panning and zooming.
	     		ViewGroup.LayoutParams vp =
        		        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
	             
	                imageView.setLayoutParams(vp);
	                main.addView(imageView);
	 }
	 
	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        getSupportMenuInflater().inflate(R.menu.zoom, menu);
	        return true;
	    }

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        boolean retVal = true;
	        switch(item.getItemId()) {
	            case android.R.id.home:
	                finish();
	                overridePendingTransition(R.animator.animation_enter2, R.animator.animation_leave2);
	                break;
	            case R.id.menu_zoom_in:
	            	imageView.scale(true);
	            	// After scaling, the item is also passed to the superclass, and its result is
	            	// returned instead of true.
	            	retVal = super.onOptionsItemSelected(item);
	            	break;
	            case R.id.menu_zoom_out:
	            	imageView.scale(false);
	            	retVal = super.onOptionsItemSelected(item);
	            	break;
	            default:
	                retVal = super.onOptionsItemSelected(item);
	        }
	    	return retVal;
	    }
	    
}
