/*
 * Lets the user pick which gag sections to keep for offline reading and how many items of each,
 * then hands those counts to LoadService. onCreate binds a checkbox, a row, a seek bar and two
 * labels for each section. Each checkbox shows or hides its row, and each seek bar copies its
 * progress into its current label but will not stay at zero. When the offline menu item is chosen
 * with at least one section ticked, clearBitmaps wipes the old cache and saved lists. startCaching
 * then reads the ticked sections' seek bars into the ...ToCache fields, starts the service and
 * closes the screen.
 */
package com.mellevia.bruel.igag;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.WazaBe.HoloEverywhere.HoloToast;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.mellevia.bruel.igag.model.Gag;

import java.io.File;
import java.util.List;

public class GoOfflineActivity extends SherlockActivity{

	ProgressDialog dialog;
	CheckBox hotCheckbox, randomCheckbox, trendingCheckbox, voteCheckbox, favoriteCheckbox;
	TextView currentHot, currentTrending, currentVote, currentRandom, currentFavorite;
	TextView maxHot, maxTrending, maxVote, maxRandom, maxFavorite;
	SeekBar hotSeekbar, trendingSeekbar, voteSeekbar, randomSeekbar, favoriteSeekbar;
	List<Gag> hotGagList, trendingGagList, voteGagList, randomGagList, favoriteGagList;
	public static final String PREFS_NAME = "iGagPrefs";
	/**
	 * Per-section item counts filled by startCaching: 0 for an unticked section, otherwise that
	 * section's seek bar progress.
	 */
	int hotToCache, trendingToCache, voteToCache, randomToCache, favoriteToCache;
	
	/**
	 * Layout rows that the matching checkbox switches between visible and gone.
	 */
	LinearLayout hotCell, trendingCell, voteCell, randomCell, favoriteCell;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Uses the same reverse animation as the home button and startCaching, so every way out of
		// this screen looks alike.
		overridePendingTransition(R.animator.animation_enter2, R.animator.animation_leave2);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offline);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		getIntent().getExtras();
		actionBar.setTitle("Offline Mode");
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.nav_bg));
		
		hotCell = (LinearLayout) findViewById(R.id.hotCell);
		trendingCell = (LinearLayout) findViewById(R.id.trendingCell);
		voteCell = (LinearLayout) findViewById(R.id.voteCell);
		randomCell = (LinearLayout) findViewById(R.id.randomCell);
		favoriteCell = (LinearLayout) findViewById(R.id.favoriteCell);
		
		hotCheckbox = (CheckBox) findViewById(R.id.hotCheckbox);
		trendingCheckbox = (CheckBox) findViewById(R.id.trendingCheckbox);
		voteCheckbox = (CheckBox) findViewById(R.id.voteCheckbox);
		randomCheckbox = (CheckBox) findViewById(R.id.randomCheckbox);
		favoriteCheckbox = (CheckBox) findViewById(R.id.favoriteCheckbox);
		
		currentHot = (TextView) findViewById(R.id.currentHot);
		currentTrending = (TextView) findViewById(R.id.currentTrending);
		currentVote = (TextView) findViewById(R.id.currentVote);
		currentRandom = (TextView) findViewById(R.id.currentRandom);
		currentFavorite = (TextView) findViewById(R.id.currentFavorite);
		
		maxHot = (TextView) findViewById(R.id.maxHot);
		maxTrending = (TextView) findViewById(R.id.maxTrending);
		maxVote = (TextView) findViewById(R.id.maxVote);
		maxRandom = (TextView) findViewById(R.id.maxRandom);
		maxFavorite = (TextView) findViewById(R.id.maxFavorite);
		
		hotSeekbar = (SeekBar) findViewById(R.id.hotSeekbar);
		trendingSeekbar = (SeekBar) findViewById(R.id.trendingSeekbar);
		voteSeekbar = (SeekBar) findViewById(R.id.voteSeekbar);
		randomSeekbar = (SeekBar) findViewById(R.id.randomSeekbar);
		favoriteSeekbar = (SeekBar) findViewById(R.id.favoriteSeekbar);
		
		// The favorites slider range is the size of the shared favorites list, capped at 100. For
		// example, 250 favorites give a 0-100 bar and 7 give a 0-7 bar.
		int maxValue;
		if(GagActivity.favoriteGagList.size() > 100){
			maxValue = 100;
		} else {
			maxValue = GagActivity.favoriteGagList.size();
		}
		
		maxFavorite.setText(String.valueOf(maxValue));
		favoriteSeekbar.setMax(maxValue);
		
		// With fewer than 10 favorites the current label starts at the full count, for example
		// "7". At 10 or more it keeps the text set in the layout.
		if(maxValue < 10){
			currentFavorite.setText(String.valueOf(maxValue));
		}
		
		// Each section checkbox toggles its row between VISIBLE and GONE, and a GONE row takes no
		// space in the layout.
		hotCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					hotCell.setVisibility(View.VISIBLE);
				} else {
					hotCell.setVisibility(View.GONE);
				}
			}
		});
		
		trendingCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					trendingCell.setVisibility(View.VISIBLE);
				} else {
					trendingCell.setVisibility(View.GONE);
				}
			}
		});
		
		voteCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					voteCell.setVisibility(View.VISIBLE);
				} else {
					voteCell.setVisibility(View.GONE);
				}
			}
		});
		
		randomCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					randomCell.setVisibility(View.VISIBLE);
				} else {
					randomCell.setVisibility(View.GONE);
				}
			}
		});
		
		favoriteCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Favorites cannot be ticked while the shared list is empty. The toast is shown
				// and the box is unchecked again, which calls this listener once more with
				// isChecked false and hides the row.
				if(isChecked && GagActivity.favoriteGagList.size() == 0){
					HoloToast.makeText(Global.activity, "You don't have any favorites yet!", Toast.LENGTH_LONG).show();
					buttonView.setChecked(false);
				} else if(isChecked){
					favoriteCell.setVisibility(View.VISIBLE);
				} else {
					favoriteCell.setVisibility(View.GONE);
				}
			}
		});
		
		// Every section slider treats 1 as its minimum. A progress of 0 is pushed back to 1 and
		// the label shows "1", so a ticked section whose bar allows 1 is never read as 0 by
		// startCaching.
		hotSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(progress == 0){
					seekBar.setProgress(1);
					currentHot.setText("1");
				} else {
					currentHot.setText(String.valueOf(progress));
				}
			}
		});
		
		trendingSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(progress == 0){
					seekBar.setProgress(1);
					currentTrending.setText("1");
				} else {
					currentTrending.setText(String.valueOf(progress));
				}
			}
		});
		
		voteSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(progress == 0){
					seekBar.setProgress(1);
					currentVote.setText("1");
				} else {
					currentVote.setText(String.valueOf(progress));
				}
			}
		});
		
		randomSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(progress == 0){
					seekBar.setProgress(1);
					currentRandom.setText("1");
				} else {
					currentRandom.setText(String.valueOf(progress));
				}
			}
		});
		
		favoriteSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(progress == 0){
					seekBar.setProgress(1);
					currentFavorite.setText("1");
				} else {
					currentFavorite.setText(String.valueOf(progress));
				}
			}
		});
	}
	
	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        getSupportMenuInflater().inflate(R.menu.offline, menu);
	        return true;
	    }

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        boolean retVal = true;
	        switch(item.getItemId()) {
	        case R.id.menu_offline:
	        	// Caching needs at least one ticked section. The old cache is cleared first, so
	        	// images and lists from an earlier run are gone before the new counts are sent.
	        	if(hotCheckbox.isChecked() || trendingCheckbox.isChecked() || voteCheckbox.isChecked() || randomCheckbox.isChecked() || favoriteCheckbox.isChecked()){
	        		clearBitmaps();
	        		startCaching();
	        	} else {
	        		HoloToast.makeText(this, "You must select at least one section to be cached.", Toast.LENGTH_LONG).show();
	        	}
	        	break;
	            case android.R.id.home:
	                finish();
	                overridePendingTransition(R.animator.animation_enter2, R.animator.animation_leave2);
	                break;
	            default:
	                retVal = super.onOptionsItemSelected(item);
	        }
	    	return retVal;
	    }
	    
	    /**
	     * Turns the checkbox and seek bar state into five counts, with 0 meaning the section is
	     * skipped. Example: hot ticked at 30 and the rest unticked gives 30, 0, 0, 0, 0.
	     */
	    public void startCaching(){
	    	if(hotCheckbox.isChecked()){
	    		hotToCache = hotSeekbar.getProgress();
	    	} else {
	    		hotToCache = 0;
	    	}
	    	
	    	if(trendingCheckbox.isChecked()){
	    		trendingToCache = trendingSeekbar.getProgress();
	    	} else {
	    		trendingToCache = 0;
	    	}
	    	
	    	if(voteCheckbox.isChecked()){
	    		voteToCache = voteSeekbar.getProgress();
	    	} else {
	    		voteToCache = 0;
	    	}
	    	
	    	if(randomCheckbox.isChecked()){
	    		randomToCache = randomSeekbar.getProgress();
	    	} else {
	    		randomToCache = 0;
	    	}
	    	
	    	if(favoriteCheckbox.isChecked()){
	    		favoriteToCache = favoriteSeekbar.getProgress();
	    	} else {
	    		favoriteToCache = 0;
	    	}
	    	
	    	// The intent is stored in the shared Global.loadService field. The counts go through
	    	// LoadService's static setToCache before startService, so they are already in place
	    	// when the start request is sent.
	    	Global.loadService = new Intent(GoOfflineActivity.this, LoadService.class);
			LoadService.setToCache(hotToCache, trendingToCache, voteToCache, randomToCache, favoriteToCache);
			startService(Global.loadService);
			finish();
			overridePendingTransition(R.animator.animation_enter2, R.animator.animation_leave2);
	    }
	    
	    /**
	     * Deletes the iGag/Cache folder on external storage and the saved hot, trending, vote and
	     * random list files in the app's private files directory. A file that does not exist only
	     * makes File.delete return false.
	     */
	    public void clearBitmaps(){
			File gagImageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/iGag/Cache");
			DeleteRecursive(gagImageDir);
			
			File filesDir = getFilesDir();
			File gagListFile = new File(filesDir, "hotGagList");
			gagListFile.delete();
			
			gagListFile = new File(filesDir, "trendingGagList");
			gagListFile.delete();
			
			gagListFile = new File(filesDir, "voteGagList");
			gagListFile.delete();
			
			gagListFile = new File(filesDir, "randomGagList");
			gagListFile.delete();
		}
	    
	    /**
	     * Deletes depth-first, removing children before their directory, because File.delete
	     * cannot remove a non-empty directory. A plain file is simply deleted.
	     */
	    public void DeleteRecursive(File fileOrDirectory) {
			if (fileOrDirectory.isDirectory()) {
				for (File child : fileOrDirectory.listFiles()){
					DeleteRecursive(child);
				}
			}

			fileOrDirectory.delete();
		}
}
