/*
 * Shows a list of gags in five sections: hot, trending, vote, random and favorites, picked from an
 * action-bar drop-down. Online, a LoadImagesTask fetches one page or batch in the background and
 * publishes each Gag into the shared gagList. The GagAdapter draws gagList plus a footer row, and
 * showing that footer after a task has finished starts the next page. Offline, each section comes
 * from a Java-serialized list file in private storage written by the caching flow. The menu
 * switches between the two modes and saves the choice in shared preferences. Favorites live in
 * memory and are rewritten to a private file on every change.
 */
package com.mellevia.bruel.igag;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.WazaBe.HoloEverywhere.DialogHolo;
import com.WazaBe.HoloEverywhere.HoloToast;
import com.WazaBe.HoloEverywhere.TextViewHolo;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.mellevia.bruel.igag.caching.ImageLoader;
import com.mellevia.bruel.igag.model.Gag;
import com.mellevia.bruel.igag.rater.AppRater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.htmlcleaner.TagNode;

public class GagActivity extends SherlockActivity {
	/**
	 * Size of one random-section batch; doInBackground fetches this many random gags and also uses
	 * it as the cap on retries after failed fetches.
	 */
	public static final int NUMBER_OF_IMAGES = 9;
	
	/**
	 * Whether the existing offline cache should be offered as a choice rather than used directly.
	 * It is read from the launch intent, defaulting to true, and set false by updateProgress when
	 * a caching run completes, so the next offline tap switches straight to the new cache.
	 */
	public boolean cacheUsed;
	/**
	 * Set by the first Back press and cleared 2000 ms later by a posted Runnable, or by onResume;
	 * a second press while it is set exits.
	 */
	private boolean doubleBackToExitPressedOnce = false;
	private GoogleAnalyticsTracker mGATracker;
	public GagAdapter adapter;
	public LoadImagesTask loadImagesTask;
	public ListView gagsListView;
	public ProgressDialog dialog;
	/**
	 * True only after a load task has finished (onPostExecute). getView clears it when the footer
	 * row appears, so each finished page starts at most one next-page task.
	 */
	public boolean showLoader;
	public boolean foreground;
	/**
	 * Mirrors the offlineMode preference; decides whether navigation fetches from the network or
	 * switches among cached lists.
	 */
	public boolean offlineMode;
	
	/**
	 * Index of the section loaded online: 0 hot, 1 trending, 2 vote, 3 random, 4 favorites,
	 * matching the drop-down order and getSectionName.
	 */
	public int section;
	/**
	 * Gag number of the last title parsed from a page, passed to GagLoader.getGagPage as the
	 * paging position; reset to 0 whenever a section is reloaded from its start.
	 */
	public int lastId;
	
	public ProgressBar progressBar;
	public TextView cacheValue;
	public TextView cachePercentage;
	public LinearLayout loader;
	
	/**
	 * The list the adapter displays. Online it is filled by onProgressUpdate; offline it is
	 * pointed at one of the cached lists below, so it then refers to that same list object rather
	 * than a copy.
	 */
	public static List<Gag> gagList;
	/**
	 * Cached section lists deserialized from private files of the same name; null when the file
	 * could not be read or after clearBitmaps.
	 */
	public static List<Gag> hotGagList;
	/**
	 * Gags the user starred, loaded from the favoriteGagList file in onCreate (empty on any read
	 * failure) and rewritten to it on every add or remove.
	 */
	public static List<Gag> favoriteGagList;
	public static List<Gag> trendingGagList;
	public static List<Gag> randomGagList;
	public static List<Gag> voteGagList;
	/**
	 * Favorites snapshot read from the favoriteOfflineGagList file; serves as section 4 in offline
	 * mode.
	 */
	public static List<Gag> favoriteOfflineGagList;
	public List<String> dropDownList;
	
	public Context context;
	public Spinner spinner;
	public SpinnerAdapter spinnerAdapter;
	public ActionBar actionBar;
	public Menu menu;
	/**
	 * Preferences file holding offlineMode, isHD, removeAds, serviceRunning, currentProgress,
	 * maxCache and screenWidth.
	 */
	public final static String PREFS_NAME = "iGagPrefs";
    public AdView adView;
    
    /**
     * Marks the gag, appends it without checking for an existing entry, and rewrites the whole
     * favorites list with Java serialization, so Gag must be serializable. A write failure is only
     * printed; the in-memory list keeps the new entry. The star click handler calls this only when
     * the gag is not yet marked favorite.
     */
    public void saveToFavorites(Gag thisGag) {
		thisGag.setFavorite(true);
		favoriteGagList.add(thisGag);
		try {
			FileOutputStream fos = getBaseContext().openFileOutput("favoriteGagList", Context.MODE_PRIVATE); 
			ObjectOutputStream os = new ObjectOutputStream(fos); 
			os.writeObject(favoriteGagList); 
			os.flush(); 
			os.close();	
		} catch (Exception exc) { 
			exc.printStackTrace(); 
		}
		// Redraws rows so the star icon reflects the new state.
		adapter.notifyDataSetChanged();
	}
    
    /**
     * Unmarks the gag and drops the first entry with the same id from the favorites list, from the
     * displayed list when section 4 is showing, and from the offline favorites file, then rewrites
     * the favorites file. Matching is by id because in section 4 the displayed gags are objects
     * returned by getSingleGag, not the entries of this list.
     */
    public void removeFromFavorites(Gag thisGag) {
    	thisGag.setFavorite(false);
    	for (int i = 0; i < favoriteGagList.size(); i++) {
    		if (thisGag.getId() == favoriteGagList.get(i).getId()) {
    			favoriteGagList.remove(i);
    			break;
    		}
    	}
    	
    	// In the favorites section the rows are the favorites themselves, so the unstarred gag
    	// leaves the view as well.
    	if (section == 4) {
	    	for (int i = 0; i < gagList.size(); i++) {
	    		if (thisGag.getId() == gagList.get(i).getId()) {
	    			gagList.remove(i);
	    			break;
	    		}
	    	}
    	}
    	
    	// Read-modify-write of the offline favorites snapshot; if the file is missing or
    	// unreadable the whole block is skipped silently and the snapshot stays as it was.
    	try {
    		FileInputStream fis = getBaseContext().openFileInput("favoriteOfflineGagList"); 
    		ObjectInputStream is = new ObjectInputStream(fis); 
    		@SuppressWarnings("unchecked") 
    		List<Gag> fav = (List<Gag>) is.readObject(); 
    		is.close();
    		
    		for (int i = 0; i < fav.size(); i++) {
        		if (thisGag.getId() == fav.get(i).getId()) {
        			fav.remove(i);
        			break;
        		}
        	}

    		FileOutputStream fos = getBaseContext().openFileOutput("favoriteOfflineGagList", Context.MODE_PRIVATE); 
    		ObjectOutputStream os = new ObjectOutputStream(fos); 
    		os.writeObject(fav); 
    		os.flush(); 
    		os.close();	
    		
    	} catch (Exception exc) { 
    	} 
    	
    	// Written last so the file matches the in-memory list after the removal.
    	try {
			FileOutputStream fos = getBaseContext().openFileOutput("favoriteGagList", Context.MODE_PRIVATE); 
			ObjectOutputStream os = new ObjectOutputStream(fos); 
			os.writeObject(favoriteGagList); 
			os.flush(); 
			os.close();	
		} catch (Exception exc) { 
			exc.printStackTrace(); 
		}
    	adapter.notifyDataSetChanged();
    }
     
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
    
    /**
     * Re-syncs the screen with state other screens may have changed while this one was hidden: ad
     * visibility from removeAds, caching progress from serviceRunning, menu icons and titles, and
     * a switch into offline mode if that preference was turned on meanwhile.
     */
    @Override
    public void onResume() {
       super.onResume();
       
       // A pending first Back press is forgotten on return.
       doubleBackToExitPressedOnce = false;
	   SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
	   boolean offlineModeTemp = settings.getBoolean("offlineMode", false);
	   
	   boolean isPurchased = settings.getBoolean("removeAds", false);
	   if (isPurchased) {
		   adView.setVisibility(View.GONE);
	   }else {
		   adView.setVisibility(View.VISIBLE);
	   }
	   
	   // menu is null until onCreateOptionsMenu has run, so an early resume skips this block.
	   // Items are addressed by position, which relies on the order in R.menu.main: offline,
	   // refresh, HD, login.
	   if (menu != null) {
		   MenuItem offline = menu.getItem(0);
		   MenuItem refresh = menu.getItem(1);
		   MenuItem hd = menu.getItem(2);
		   MenuItem login = menu.getItem(3);
		   
		   boolean serviceRunning =  settings.getBoolean("serviceRunning", false);
		   
		   // While the caching service is flagged as running, show the progress strip with the
		   // last saved progress and switch the offline item to its cancel icon.
		   if (serviceRunning) {
			   loader.setVisibility(View.VISIBLE);
			   offline.setIcon(getResources().getDrawable(R.drawable.offline_cancel));
			   updateProgress(settings.getInt("currentProgress", 0), settings.getInt("maxCache", 0));
			   refresh.setVisible(true);
			   hd.setVisible(true);
			   login.setVisible(true);
		   } 
		   
		   // Only when no caching is shown does the offline icon reflect the mode; offline mode
		   // hides refresh, HD and login, which need the network.
		   if (loader.getVisibility() == View.GONE) {
			   if (offlineModeTemp) {
				   offline.setIcon(getResources().getDrawable(R.drawable.offline_mode));
				   refresh.setVisible(false);
				   hd.setVisible(false);
				   login.setVisible(false);
			   } else {
				   offline.setIcon(getResources().getDrawable(R.drawable.offline));
				   refresh.setVisible(true);
				   hd.setVisible(true);
				   login.setVisible(true);
			   }
		   }
		   if (GagLoader.isLoggedIn) {
			   login.setTitle("Logout");
		   }else {
			   login.setTitle("Login");
		   } if (!Global.isHD) {
			   hd.setTitle("Turn HD On");
		   }else {
			   hd.setTitle("Turn HD Off");
		   }
	   }
	   
	   // Acts only when the stored preference says offline while this activity still holds online,
	   // for example after the caching flow set the preference.
	   if (offlineMode != offlineModeTemp && offlineModeTemp == true) {
		   try {
				// Each cached list is loaded on its own; a missing or unreadable file leaves that
				// field unchanged.
				FileInputStream fis = context.openFileInput("hotGagList"); 
				ObjectInputStream is = new ObjectInputStream(fis); 
				@SuppressWarnings("unchecked") 
				List<Gag> lol = (List<Gag>) is.readObject(); 
				hotGagList = lol;
				is.close();	
			} catch (Exception exc) { 
			} 
			
			try {
				FileInputStream fis = context.openFileInput("trendingGagList"); 
				ObjectInputStream is = new ObjectInputStream(fis); 
				@SuppressWarnings("unchecked") 
				List<Gag> lol = (List<Gag>) is.readObject(); 
				trendingGagList = lol;
				is.close();	
			} catch (Exception exc) { 
			} 
			
			try {
				FileInputStream fis = context.openFileInput("voteGagList"); 
				ObjectInputStream is = new ObjectInputStream(fis); 
				@SuppressWarnings("unchecked") 
				List<Gag> lol = (List<Gag>) is.readObject(); 
				voteGagList = lol;
				is.close();	
			} catch (Exception exc) { 
			} 
			
			try {
				FileInputStream fis = context.openFileInput("randomGagList"); 
				ObjectInputStream is = new ObjectInputStream(fis); 
				@SuppressWarnings("unchecked") 
				List<Gag> lol = (List<Gag>) is.readObject(); 
				randomGagList = lol;
				is.close();	
			} catch (Exception exc) { 
			}
			
			try {
				FileInputStream fis = context.openFileInput("favoriteOfflineGagList"); 
				ObjectInputStream is = new ObjectInputStream(fis); 
				@SuppressWarnings("unchecked") 
				List<Gag> lol = (List<Gag>) is.readObject(); 
				favoriteOfflineGagList = lol;
				is.close();	
			} catch (Exception exc) { 
			} 
			
			// Shows the cached list for the selected section if it has entries; otherwise it
			// selects the first other section with entries, and that selection reaches the
			// navigation listener, which shows it in offline mode.
			int selectedItem = actionBar.getSelectedNavigationIndex();
			offlineMode = offlineModeTemp;
			
			switch (selectedItem) {
				case 0:
					if (hotGagList != null && hotGagList.size() > 0) {
						gagList = hotGagList;
						showLoader = false;
						offlineMode = offlineModeTemp;
						adapter.notifyDataSetChanged();
						gagsListView.setSelectionAfterHeaderView();
						break;
					}else {
						if (trendingGagList != null && trendingGagList.size() > 0) {
							actionBar.setSelectedNavigationItem(1);
							break;
						}else if (voteGagList != null && voteGagList.size() > 0) {
							actionBar.setSelectedNavigationItem(2);
							break;
						}else if (randomGagList != null && randomGagList.size() > 0) {
							actionBar.setSelectedNavigationItem(3);
							break;
						}else if (favoriteOfflineGagList != null && favoriteOfflineGagList.size() > 0){
							actionBar.setSelectedNavigationItem(4);
							break;
						}
					}
					
				case 1:
					if (trendingGagList != null && trendingGagList.size() > 0) {
						gagList = trendingGagList;
						showLoader = false;
						offlineMode = offlineModeTemp;
						adapter.notifyDataSetChanged();
						gagsListView.setSelectionAfterHeaderView();
						break;
					}else {
						if (hotGagList != null && hotGagList.size() > 0) {
							actionBar.setSelectedNavigationItem(0);
							break;
						}else if (voteGagList != null && voteGagList.size() > 0) {
							actionBar.setSelectedNavigationItem(2);
							break;
						}else if (randomGagList != null && randomGagList.size() > 0) {
							actionBar.setSelectedNavigationItem(3);
							break;
						}else if (favoriteOfflineGagList != null && favoriteOfflineGagList.size() > 0){
							actionBar.setSelectedNavigationItem(4);
							break;
						}
					}
					
				case 2:
					if (voteGagList != null && voteGagList.size() > 0) {
						gagList = voteGagList;
						showLoader = false;
						offlineMode = offlineModeTemp;
						adapter.notifyDataSetChanged();
						gagsListView.setSelectionAfterHeaderView();
						break;
					}else {
						if (hotGagList != null && hotGagList.size() > 0) {
							actionBar.setSelectedNavigationItem(0);
							break;
						}else if (trendingGagList != null && trendingGagList.size() > 0) {
							actionBar.setSelectedNavigationItem(1);
							break;
						}else if (randomGagList != null && randomGagList.size() > 0) {
							actionBar.setSelectedNavigationItem(3);
							break;
						}else if (favoriteOfflineGagList != null && favoriteOfflineGagList.size() > 0){
							actionBar.setSelectedNavigationItem(4);
							break;
						}
					}
					
				case 3:
					if (randomGagList != null && randomGagList.size() > 0) {
						gagList = randomGagList;
						showLoader = false;
						offlineMode = offlineModeTemp;
						adapter.notifyDataSetChanged();
						gagsListView.setSelectionAfterHeaderView();
						break;
					}else {
						if (hotGagList != null && hotGagList.size() > 0) {
							actionBar.setSelectedNavigationItem(0);
							break;
						}else if (trendingGagList != null && trendingGagList.size() > 0) {
							actionBar.setSelectedNavigationItem(1);
							break;
						}else if (voteGagList != null && voteGagList.size() > 0) {
							actionBar.setSelectedNavigationItem(2);
							break;
						}else if (favoriteOfflineGagList != null && favoriteOfflineGagList.size() > 0){
							actionBar.setSelectedNavigationItem(4);
							break;
						}
					}
					
				case 4:
					if (favoriteOfflineGagList != null && favoriteOfflineGagList.size() > 0) {
						gagList = favoriteOfflineGagList;
						showLoader = false;
						offlineMode = offlineModeTemp;
						adapter.notifyDataSetChanged();
						gagsListView.setSelectionAfterHeaderView();
						break;
					}
					
					else {
						if (hotGagList != null && hotGagList.size() > 0) {
							actionBar.setSelectedNavigationItem(0);
							break;
						}else if (trendingGagList != null && trendingGagList.size() > 0) {
							actionBar.setSelectedNavigationItem(1);
							break;
						}else if (voteGagList != null && voteGagList.size() > 0) {
							actionBar.setSelectedNavigationItem(2);
							break;
						}else if (randomGagList != null && randomGagList.size() > 0) {
							actionBar.setSelectedNavigationItem(3);
							break;
						}
					}
			}
	   }
    }
    
    /**
     * Display name for the current section, used in the loading dialog; an index outside 0 to 4
     * gives N/A.
     */
    public String getSectionName() {
		String s = "N/A";
		switch (section) {
			case 0:
				s = "Hot";
				break;
			case 1:
				s = "Trending";
				break;
			case 2:
				s = "Vote";
				break;
			case 3:
				s = "Random";
				break;
			case 4:
				s = "Favorites";
				break;
		}
		return s;
	}
    
	/**
	 * Startup order matters: favorites and globals are set up before the layout, gagList before
	 * the adapter whose constructor reads it, context before the listener and load task use it,
	 * and the mode preference before choosing between an online fetch and the cache.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Defaults to true when the launching intent has no such extra, so the cache-choice dialog
		// is offered unless a caller passes false.
		cacheUsed = getIntent().getBooleanExtra("cacheUsed", true);
	
		// Force the overflow menu even on devices with a hardware menu key
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// The field is private, so it is looked up by name and made accessible; if it does not
			// exist on a device the exception is swallowed and the menu key behaviour stays as it
			// was.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch (Exception ex) {
		}
		
		// Restores favorites saved by saveToFavorites and removeFromFavorites; when the file is
		// absent the catch supplies an empty list, so favoriteGagList is non-null afterwards.
		try {
			FileInputStream fis = getBaseContext().openFileInput("favoriteGagList"); 
			ObjectInputStream is = new ObjectInputStream(fis); 
			@SuppressWarnings("unchecked") 
			List<Gag> fav = (List<Gag>) is.readObject(); 
			favoriteGagList = fav;
			is.close();	
		} catch (Exception exc) { 
			favoriteGagList = new ArrayList<Gag>();
			exc.printStackTrace(); 
		} 
		
		WindowManager mWinMgr = (WindowManager)this.getSystemService( Context.WINDOW_SERVICE );
		// The shorter display side, i.e. the portrait width in either orientation: a 1280 by 720
		// display stores 720.
		int width = Math.min(mWinMgr.getDefaultDisplay().getWidth(), mWinMgr.getDefaultDisplay().getHeight());
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		// A fresh launch clears serviceRunning, so onResume shows no caching progress until
		// something sets the flag again.
		editor.putBoolean("serviceRunning", false);
		editor.putInt("screenWidth", width);
		editor.commit();
		
        AppRater.app_launched(this);
        
	    try{
		    mGATracker = GoogleAnalyticsTracker.getInstance();
		    // A failure here is only logged.
		    mGATracker.startNewSession("UA-XXXXXXXX-X", this);
	    }catch (Exception exc){
	    	exc.printStackTrace();
	    }
	    
	    // Published globally before any row is drawn, since getView calls
	    // Global.imageLoader.DisplayImage.
	    Global.activity = this;
	    Global.imageLoader = new ImageLoader(this);
	    
	    setContentView(R.layout.main);
	    getPackageManager();
	    getComponentName();
	    // GagLoader receives this activity before any load task calls into it.
	    GagLoader.setup(this);
	    // Start at the first section and the first page.
	    section = 0;
	    lastId = 0;
	    progressBar = (ProgressBar) findViewById(R.id.progressBar);
	    cacheValue = (TextView) findViewById(R.id.cacheValue);
	    cachePercentage = (TextView) findViewById(R.id.cachePercentage);
	    loader = (LinearLayout) findViewById(R.id.loader);
	    
	    gagsListView = (ListView) findViewById(R.id.gagsListView);
	    adView = (AdView)this.findViewById(R.id.adView); 

	    // Must exist before the adapter is built, because GagAdapter's constructor calls
	    // gagList.toArray().
	    gagList = new ArrayList<Gag>();
        adapter = new GagAdapter(this);	
        gagsListView.setAdapter(adapter);
        // A tap opens ImageActivity for the tapped row's gag, with the HD link when HD is on. The
        // tap is ignored unless the row's holder has isLoaded set and its index still lies inside
        // gagList.
        gagsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	            @Override
	            public void onItemClick(AdapterView<?> arg0, View arg1,
	                    int arg2, long arg3) {
	            	
	                LolViewHolder holder = (LolViewHolder) arg1.getTag();
	                
	                if (gagList.size() > holder.index && holder.isLoaded) {
	               
						Intent intent = new Intent(context, ImageActivity.class);
						if (Global.isHD) 
							intent.putExtra("imageLink", gagList.get(holder.index).getHdImageLink());
						else
							intent.putExtra("imageLink", gagList.get(holder.index).getImageLink());
						intent.putExtra("title", gagList.get(holder.index).getTitle());
						context.startActivity(intent);
	                }
	            }
	        });
        
        showLoader = false;
        context = this;
        dropDownList = new ArrayList<String>();
        dropDownList.add("New");
        dropDownList.add("Random");
        // Drop-down entries come from R.array.action_list; their positions are the section indexes
        // used throughout.
        spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.action_list, R.layout.sherlock_spinner_dropdown_item);
        
        actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.nav_bg));
        // Handles a section pick. Online, a different position becomes the new section and the
        // list reloads from page one: a finished task is replaced at once, while a running one is
        // cancelled and onCancelled starts the new one, with a progress dialog covering the gap.
        // Offline, it shows the cached list for the selected index or, if that list is empty,
        // toasts and moves the selection to another cached section.
        ActionBar.OnNavigationListener mOnNavigationListener = new ActionBar.OnNavigationListener() {
           
            String[] strings = getResources().getStringArray(R.array.action_list);
            @Override
            public boolean onNavigationItemSelected(int position, long itemId) {
            	if (!offlineMode) {
	            	// Re-selecting the current section does nothing.
	            	if (position != section) {
	            		section = position;
	            	    // section is updated before cancelling, so the task restarted by
	            	    // onCancelled loads the newly chosen section.
	            	    AsyncTask.Status status = loadImagesTask.getStatus();
	            		if (status == AsyncTask.Status.FINISHED){
	            			gagList.clear();
	            			showLoader = false;
	            			adapter.notifyDataSetChanged();
	            			lastId = 0;
	            			loadImagesTask = new LoadImagesTask();
	            			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
	            				loadImagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
	    		 			else
	    		 				loadImagesTask.execute(context);
	            		}else {
	            			loadImagesTask.cancel(true);
	            			// Dismissed by the cancelled task's onCancelled or by a later
	            			// onPostExecute.
	            			dialog=ProgressDialog.show(GagActivity.this, "", "Loading '" + getSectionName() + "' Section. Please wait...", false);
	            			
	            		}
	            	}
            	} 
        		else {
        			
        			int selectedItem = actionBar.getSelectedNavigationIndex();
        			
        			// Each case shows its cached list if it has entries; otherwise it toasts and
        			// selects the first other non-empty section in the order hot, trending, vote,
        			// random, favorites, skipping itself, and that selection calls back into this
        			// listener.
        			switch (selectedItem) {
	        		    case 0:
	        		    	if (hotGagList != null && hotGagList.size() > 0) {
	        		    		gagList = hotGagList;
	        		    		showLoader = false;
	        		    		adapter.notifyDataSetChanged();
	        		    		gagsListView.setSelectionAfterHeaderView();
	        		    		break;
	        		    	}else {
	        		    		HoloToast.makeText(getBaseContext(), "The 'Hot' section is not cached.", Toast.LENGTH_LONG).show();
	        		    		if (trendingGagList != null && trendingGagList.size() > 0) {
	    							actionBar.setSelectedNavigationItem(1);
	    							break;
	    						}else if (voteGagList != null && voteGagList.size() > 0) {
	    							actionBar.setSelectedNavigationItem(2);
	    							break;
	    						}else if (randomGagList != null && randomGagList.size() > 0) {
	    							actionBar.setSelectedNavigationItem(3);
	    							break;
	    						}else if (favoriteOfflineGagList != null && favoriteOfflineGagList.size() > 0){
	    							actionBar.setSelectedNavigationItem(4);
	    							break;
	    						}
	        		    	}
	        
	        			case 1:
	        				if (trendingGagList != null && trendingGagList.size() > 0) {
	    						gagList = trendingGagList;
	    						showLoader = false;
	    						adapter.notifyDataSetChanged();
	    						gagsListView.setSelectionAfterHeaderView();
	    						break;
	    					}else {
	    						HoloToast.makeText(getBaseContext(), "The 'Trending' section is not cached.", Toast.LENGTH_LONG).show();
	    						if (hotGagList != null && hotGagList.size() > 0) {
	    							actionBar.setSelectedNavigationItem(0);
	    							break;
	    						}else if (voteGagList != null && voteGagList.size() > 0) {
	    							actionBar.setSelectedNavigationItem(2);
	    							break;
	    						}else if (randomGagList != null && randomGagList.size() > 0) {
	    							actionBar.setSelectedNavigationItem(3);
	    							break;
	    						}else if (favoriteOfflineGagList != null && favoriteOfflineGagList.size() > 0){
	    							actionBar.setSelectedNavigationItem(4);
	    							break;
	    						}
	    					}
	    					
	        			case 2:
	        				if (voteGagList != null && voteGagList.size() > 0) {
	    						gagList = voteGagList;
	    						showLoader = false;
	    						adapter.notifyDataSetChanged();
	    						gagsListView.setSelectionAfterHeaderView();
	    						break;
	    					}else {
	    						HoloToast.makeText(getBaseContext(), "The 'Vote' section is not cached.", Toast.LENGTH_LONG).show();
	    						if (hotGagList != null && hotGagList.size() > 0) {
	    							actionBar.setSelectedNavigationItem(0);
	    							break;
	    						}else if (trendingGagList != null && trendingGagList.size() > 0) {
	    							actionBar.setSelectedNavigationItem(1);
	    							break;
	    						}else if (randomGagList != null && randomGagList.size() > 0) {
	    							actionBar.setSelectedNavigationItem(3);
	    							break;
	    						}else if (favoriteOfflineGagList != null && favoriteOfflineGagList.size() > 0){
	    							actionBar.setSelectedNavigationItem(4);
	    							break;
	    						}
	    					}
	        			
	        			case 3:
	        				if (randomGagList != null && randomGagList.size() > 0) {
	    						gagList = randomGagList;
	    						showLoader = false;
	    						adapter.notifyDataSetChanged();
	    						gagsListView.setSelectionAfterHeaderView();
	    						break;
	    					}else {
	    						HoloToast.makeText(getBaseContext(), "The 'Random' section is not cached.", Toast.LENGTH_LONG).show();
	    						if (hotGagList != null && hotGagList.size() > 0) {
	    							actionBar.setSelectedNavigationItem(0);
	    							break;
	    						}else if (trendingGagList != null && trendingGagList.size() > 0) {
	    							actionBar.setSelectedNavigationItem(1);
	    							break;
	    						}else if (voteGagList != null && voteGagList.size() > 0) {
	    							actionBar.setSelectedNavigationItem(2);
	    							break;
	    						}else if (favoriteOfflineGagList != null && favoriteOfflineGagList.size() > 0){
	    							actionBar.setSelectedNavigationItem(4);
	    							break;
	    						}
	    					}
	        			
	        			case 4:
	        				if (favoriteOfflineGagList != null && favoriteOfflineGagList.size() > 0) {
	    						gagList = favoriteOfflineGagList;
	    						showLoader = false;
	    						adapter.notifyDataSetChanged();
	    						gagsListView.setSelectionAfterHeaderView();
	    						break;
	    					}else {
	    						HoloToast.makeText(getBaseContext(), "The 'Favorites' section is not cached.", Toast.LENGTH_LONG).show();
	    						if (hotGagList != null && hotGagList.size() > 0) {
	    							actionBar.setSelectedNavigationItem(0);
	    							break;
	    						}else if (trendingGagList != null && trendingGagList.size() > 0) {
	    							actionBar.setSelectedNavigationItem(1);
	    							break;
	    						}else if (voteGagList != null && voteGagList.size() > 0) {
	    							actionBar.setSelectedNavigationItem(2);
	    							break;
	    						}else if (randomGagList != null && randomGagList.size() > 0) {
	    							actionBar.setSelectedNavigationItem(3);
	    							break;
	    						}
	    					}
	        		}
            	}

        		// The event is reported as handled in both modes.
        		return true;
            }
        };
        actionBar.setListNavigationCallbacks(spinnerAdapter, mOnNavigationListener);
        
        // Mode and HD flag are restored from preferences before the first load, so the first task
        // and the first rows use them.
        offlineMode = settings.getBoolean("offlineMode", false);
        Global.isHD = settings.getBoolean("isHD", false);
        
        // Online, page one of section 0 loads. From Honeycomb on, the task runs on the thread-pool
        // executor so it can run alongside other AsyncTasks instead of on the default serial
        // executor.
        if (!offlineMode) {
	        loadImagesTask = new LoadImagesTask();
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
				loadImagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
	        else 
	        	loadImagesTask.execute(context);
        }else {
        	// Offline, every cached section list is loaded; each read failure just leaves that
        	// list unset.
        	try {
				FileInputStream fis = context.openFileInput("hotGagList"); 
				ObjectInputStream is = new ObjectInputStream(fis); 
				@SuppressWarnings("unchecked") 
				List<Gag> lol = (List<Gag>) is.readObject(); 
				hotGagList = lol;
				is.close();	
			} catch (Exception exc) { 
			} 
			
			try {
				FileInputStream fis = context.openFileInput("trendingGagList"); 
				ObjectInputStream is = new ObjectInputStream(fis); 
				@SuppressWarnings("unchecked") 
				List<Gag> lol = (List<Gag>) is.readObject(); 
				trendingGagList = lol;
				is.close();	
			} catch (Exception exc) { 
			} 
			
			try {
				FileInputStream fis = context.openFileInput("voteGagList"); 
				ObjectInputStream is = new ObjectInputStream(fis); 
				@SuppressWarnings("unchecked") 
				List<Gag> lol = (List<Gag>) is.readObject(); 
				voteGagList = lol;
				is.close();	
			} catch (Exception exc) { 
			} 
			
			try {
				FileInputStream fis = context.openFileInput("randomGagList"); 
				ObjectInputStream is = new ObjectInputStream(fis); 
				@SuppressWarnings("unchecked") 
				List<Gag> lol = (List<Gag>) is.readObject(); 
				randomGagList = lol;
				is.close();	
			} catch (Exception exc) { 
			} 
			
			try {
				FileInputStream fis = context.openFileInput("favoriteOfflineGagList"); 
				ObjectInputStream is = new ObjectInputStream(fis); 
				@SuppressWarnings("unchecked") 
				List<Gag> lol = (List<Gag>) is.readObject();
				favoriteOfflineGagList = lol;
				is.close();	
			} catch (Exception exc) { 
			} 
			
			// Shows the selected section's list, or falls through case by case to the next later
			// section that has entries, without changing the drop-down selection.
			int selectedItem = actionBar.getSelectedNavigationIndex();
			
			switch (selectedItem) {
			case 0:{
				if (hotGagList != null && hotGagList.size() > 0) {
					gagList = hotGagList;
					showLoader = false;
					adapter.notifyDataSetChanged();
					gagsListView.setSelectionAfterHeaderView();
					break;
				}
			}
			case 1:{
				if (trendingGagList != null && trendingGagList.size() > 0) {
					gagList = trendingGagList;
					showLoader = false;
					adapter.notifyDataSetChanged();
					gagsListView.setSelectionAfterHeaderView();
					break;
				}
			}
			
			case 2:{
				if (voteGagList != null && voteGagList.size() > 0) {
					gagList = voteGagList;
					showLoader = false;
					adapter.notifyDataSetChanged();
					gagsListView.setSelectionAfterHeaderView();
					break;
				}
			}
				
			case 3:{
				if (randomGagList != null && randomGagList.size() > 0) {
					gagList = randomGagList;
					showLoader = false;
					adapter.notifyDataSetChanged();
					gagsListView.setSelectionAfterHeaderView();
					break;
				}
			}
				
			case 4:{
				if (favoriteOfflineGagList != null && favoriteOfflineGagList.size() > 0) {
					gagList = favoriteOfflineGagList;
					showLoader = false;
					adapter.notifyDataSetChanged();
					gagsListView.setSelectionAfterHeaderView();
					break;
				}
			}
			}
        }
	}
	
	/**
	 * Leaving the screen restores the action bar and normal window mode, so fullscreen chosen from
	 * the menu ends when the user leaves.
	 */
	@Override
	protected void onPause(){
	    super.onPause();
	    actionBar.show();
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}
	
	/**
	 * Drops the cached online-section lists and deletes both the image cache directory on external
	 * storage and the five serialized section files; favoriteGagList and its file are untouched.
	 * Used when caching is cancelled and before a new caching run starts.
	 */
	public void clearBitmaps() {
		randomGagList = null;
		voteGagList = null;
		trendingGagList = null;
		hotGagList = null;
		String gagDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/iGag/Cache";
		File dir = new File(gagDirectory);
		DeleteRecursive(dir);
		
		File dir2 = getFilesDir();
		File file = new File(dir2, "hotGagList"); 
		file.delete();
		File file3 = new File(dir2, "trendingGagList"); 
		file3.delete();
		File file4 = new File(dir2, "voteGagList"); 
		file4.delete();
		File file2 = new File(dir2, "randomGagList"); 
		file2.delete();
		File file5 = new File(dir2, "favoriteOfflineGagList"); 
		file5.delete();
	}
	
	/**
	 * Depth-first delete: children go first because File.delete only removes empty directories.
	 * Failures are ignored, since delete just returns false.
	 */
	public void DeleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            DeleteRecursive(child);

	    fileOrDirectory.delete();
	}
	
	/**
	 * Keeps the menu for later updates by onResume, the option handlers and the loader methods,
	 * and sets its first state: HD title from the stored preference, network items hidden offline,
	 * and the cancel icon while caching progress is visible.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.main, menu);
        this.menu = menu;
        MenuItem offline = menu.getItem(0);
        MenuItem refresh = menu.getItem(1);
        MenuItem hd = menu.getItem(2);
        MenuItem login = menu.getItem(3);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        
        if (settings.getBoolean("isHD", false)) {
        	hd.setTitle("Turn HD Off");
        } else {
        	hd.setTitle("Turn HD On");
        }
        
        if (offlineMode) {
        	offline.setIcon(getResources().getDrawable(R.drawable.offline_mode));
        	refresh.setVisible(false);
        	hd.setVisible(false);
        	login.setVisible(false);
        }else {
        	offline.setIcon(getResources().getDrawable(R.drawable.offline));
        	refresh.setVisible(true);
        	hd.setVisible(true);
        	login.setVisible(true);
        }
        
        // Caching in progress takes priority over the mode icon.
        if (loader.getVisibility() == View.VISIBLE) {
        	offline.setIcon(getResources().getDrawable(R.drawable.offline_cancel));
        }
        
        return true;
    }
	
	/**
	 * Back first leaves fullscreen if the action bar is hidden; otherwise exiting needs two
	 * presses within 2000 ms. Example: a press at 0 s sets the flag and toasts, a press at 1.5 s
	 * exits, but a press at 2.5 s only sets the flag again.
	 */
	@Override
    public void onBackPressed() {
		System.out.println("BACK");
		if (!actionBar.isShowing()) {
		    actionBar.show();
		    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}else {
		    if (doubleBackToExitPressedOnce) {
		        super.onBackPressed();
		        return;
		    }
		    this.doubleBackToExitPressedOnce = true;
		    HoloToast.makeText(this, "Press the 'Back' key again to exit iGag.", Toast.LENGTH_SHORT).show();
		
		    // Clear the flag once the 2 s window has passed.
		    new Handler().postDelayed(new Runnable() {
		    @Override
	        public void run() {
	            doubleBackToExitPressedOnce=false;
	        }
		    }, 2000);
		}
    }
	
	/**
	 * Dispatches menu items by id. HD and refresh reload the current section from page one using
	 * the same finished-or-cancel pattern as the navigation listener. The offline item either
	 * cancels caching, enters offline mode, offers a cache choice, starts a caching run, or
	 * returns online.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_inapp) {
			Intent intent = new Intent(this, InAppPurchasesActivity.class);
			startActivity(intent);
			((Activity) context).overridePendingTransition(R.animator.animation_enter, R.animator.animation_leave);
		}
		// Fullscreen hides the action bar and swaps the window flags; onBackPressed and onPause
		// undo it.
		if (item.getItemId() == R.id.menu_fullscreen) {
		    actionBar.hide();
		    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    HoloToast.makeText(this, "To exit Fullscreen Mode press the Back Key.", Toast.LENGTH_LONG).show();
		    return true;
		} else if (item.getItemId() == R.id.menu_login) {
			if (!GagLoader.isLoggedIn) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				((Activity) context).overridePendingTransition(R.animator.animation_enter, R.animator.animation_leave);
			}else {
				// Logging out clears the session cookies and the saved credentials in the
				// iGagLogin preferences, and turns off auto-login.
				GagLoader.isLoggedIn = false;
				MenuItem login = menu.getItem(3);
				login.setTitle("Login");
				HoloToast.makeText(this, "You have successfully logged out!", Toast.LENGTH_LONG).show();
				GagLoader.mCookieStore.clear();
				SharedPreferences settings = context.getSharedPreferences("iGagLogin", 0);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("username", "");
				editor.putString("password", "");
				editor.putBoolean("shouldAutologin", false);
				editor.commit();
			}
			return true;
		} else if (item.getItemId() == R.id.menu_HD) {
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			// The preference gets the negated current value before the flag is flipped, so both
			// end up equal.
			editor.putBoolean("isHD", !Global.isHD);
		    editor.commit();
			Global.isHD = !Global.isHD;
			
			MenuItem hd = menu.getItem(2);
			if (!Global.isHD) {
				hd.setTitle("Turn HD On");
			} else {
				hd.setTitle("Turn HD Off");
			}
			
			// Image links differ between modes, so the section reloads from page one; a running
			// task is cancelled and onCancelled performs the restart.
			AsyncTask.Status status = loadImagesTask.getStatus();
			if (status == AsyncTask.Status.FINISHED){
	    			gagList.clear();
	    			showLoader = false;
	    			adapter.notifyDataSetChanged();
	    			lastId = 0;
	    			loadImagesTask = new LoadImagesTask();
	    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
	    				loadImagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
			 			else
			 				loadImagesTask.execute(context);
	    		}else {
	    			loadImagesTask.cancel(true);
	    		}
			
			if (Global.isHD)
				HoloToast.makeText(this, "HD Images enabled. Images may take longer to load but will look better.", Toast.LENGTH_LONG).show();
			else
				HoloToast.makeText(this, "HD Images disabled. Images will be faster to load but will look worse.", Toast.LENGTH_LONG).show();
			
			return true;
		} 
		else if (item.getItemId() == R.id.menu_refresh) {
			// Same reload path as a section change: an immediate restart if the task has finished,
			// otherwise cancel and let onCancelled restart.
			AsyncTask.Status status = loadImagesTask.getStatus();
			if (status == AsyncTask.Status.FINISHED){
	    			gagList.clear();
	    			showLoader = false;
	    			adapter.notifyDataSetChanged();
	    			lastId = 0;
	    			loadImagesTask = new LoadImagesTask();
	    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
	    				loadImagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
			 			else
			 				loadImagesTask.execute(context);
	    		}else {
	    			loadImagesTask.cancel(true);
	    		}
			return true;
	    } else if (item.getItemId() == R.id.menu_offline) {
	    	
	    	// A visible progress strip means caching is running, so this tap cancels it. The
	    	// service is stopped through the stored intent when there is one, and the partial
	    	// cache is deleted.
	    	if (loader.getVisibility() == View.VISIBLE) {
	    		if (Global.loadService != null) 
	    			stopService(Global.loadService);
	    		else {
	    			Intent svc = new Intent(this, LoadService.class);
	    			stopService(svc);
	    		}
	    		clearBitmaps();
	    		loader.setVisibility(View.GONE);
	    		HoloToast.makeText(getBaseContext(), "Caching cancelled.", Toast.LENGTH_LONG).show();
	    	}else {
	    		
		    	// pass becomes true if at least one of the five cache files deserializes; the
		    	// objects are read only to test the files.
		    	boolean pass = false;
		    	
				try {
					FileInputStream fis = context.openFileInput("hotGagList"); 
					ObjectInputStream is = new ObjectInputStream(fis); 
					is.readObject(); 
					is.close();	
					pass = true;
				} catch (Exception exc) { 
				} 
				
				try {
					FileInputStream fis = context.openFileInput("trendingGagList"); 
					ObjectInputStream is = new ObjectInputStream(fis); 
					is.readObject(); 
					is.close();	
					pass = true;
				} catch (Exception exc) { 
				} 
				
				try {
					FileInputStream fis = context.openFileInput("voteGagList"); 
					ObjectInputStream is = new ObjectInputStream(fis); 
					is.readObject(); 
					is.close();	
					pass = true;
				} catch (Exception exc) { 
				} 
				
				try {
					FileInputStream fis = context.openFileInput("randomGagList"); 
					ObjectInputStream is = new ObjectInputStream(fis); 
					is.readObject(); 
					is.close();	
					pass = true;
				} catch (Exception exc) { 
				} 
				
				try {
					FileInputStream fis = context.openFileInput("favoriteOfflineGagList"); 
					ObjectInputStream is = new ObjectInputStream(fis); 
					is.readObject(); 
					is.close();	
					pass = true;
				} catch (Exception exc) { 
				} 
				
				// Four outcomes. Online with a cache and cacheUsed false switches straight to
				// offline. Online with a cache and cacheUsed true asks whether to reuse it or
				// cache anew. Online with no cache checks storage and starts a caching run. Any
				// offline state returns online.
				if (!offlineMode && pass && !cacheUsed) {
					cacheUsed = true;
					// The online load is cancelled, and offlineMode becomes true below before
					// onCancelled can run on the UI thread, so that callback keeps the list and
					// does not restart.
					loadImagesTask.cancel(true);
					
					MenuItem offline = menu.getItem(0);
					MenuItem refresh = menu.getItem(1);
					MenuItem hd = menu.getItem(2);
					MenuItem login = menu.getItem(3);
					offline.setIcon(getResources().getDrawable(R.drawable.offline_mode));
					refresh.setVisible(false);
					hd.setVisible(false);
					login.setVisible(false);
					
					SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("offlineMode", true);
				    editor.commit();
				    offlineMode = true;
				    
				    try {
						FileInputStream fis = context.openFileInput("hotGagList"); 
						ObjectInputStream is = new ObjectInputStream(fis); 
						@SuppressWarnings("unchecked") 
						List<Gag> lol = (List<Gag>) is.readObject(); 
						hotGagList = lol;
						is.close();	
					} catch (Exception exc) { 
					} 
					
					try {
						FileInputStream fis = context.openFileInput("trendingGagList"); 
						ObjectInputStream is = new ObjectInputStream(fis); 
						@SuppressWarnings("unchecked") 
						List<Gag> lol = (List<Gag>) is.readObject(); 
						trendingGagList = lol;
						is.close();	
					} catch (Exception exc) { 
					} 
					
					try {
						FileInputStream fis = context.openFileInput("voteGagList"); 
						ObjectInputStream is = new ObjectInputStream(fis); 
						@SuppressWarnings("unchecked") 
						List<Gag> lol = (List<Gag>) is.readObject(); 
						voteGagList = lol;
						is.close();	
					} catch (Exception exc) { 
					} 
					
					try {
						FileInputStream fis = context.openFileInput("randomGagList"); 
						ObjectInputStream is = new ObjectInputStream(fis); 
						@SuppressWarnings("unchecked") 
						List<Gag> lol = (List<Gag>) is.readObject(); 
						randomGagList = lol;
						is.close();	
					} catch (Exception exc) { 
					} 
					
					try {
						FileInputStream fis = context.openFileInput("favoriteOfflineGagList"); 
						ObjectInputStream is = new ObjectInputStream(fis); 
						@SuppressWarnings("unchecked") 
						List<Gag> lol = (List<Gag>) is.readObject(); 
						favoriteOfflineGagList = lol;
						is.close();	
					} catch (Exception exc) { 
					} 
					
					HoloToast.makeText(getBaseContext(), "Offline Mode activated.", Toast.LENGTH_LONG).show();
					// Walks from the selected index toward favorites: each empty list moves the
					// drop-down to the next index and falls into the next case. Example: with
					// index 1 selected, trending empty and vote filled, it selects 2 and shows
					// vote. If favorites is empty too, the selection returns to 0.
					switch (actionBar.getSelectedNavigationIndex()) {
						case 0:
							if (hotGagList != null && hotGagList.size() > 0) {
								gagList = hotGagList;
								showLoader = false;
								adapter.notifyDataSetChanged();
								gagsListView.setSelectionAfterHeaderView();
								break;
							}
							actionBar.setSelectedNavigationItem(1);
						case 1:
							if (trendingGagList != null && trendingGagList.size() > 0) {
								gagList = trendingGagList;
								showLoader = false;
								adapter.notifyDataSetChanged();
								gagsListView.setSelectionAfterHeaderView();
								break;
							}
							actionBar.setSelectedNavigationItem(2);
						case 2:
							if (voteGagList != null && voteGagList.size() > 0) {
								gagList = voteGagList;
								showLoader = false;
								adapter.notifyDataSetChanged();
								gagsListView.setSelectionAfterHeaderView();
								break;
							}
							actionBar.setSelectedNavigationItem(3);
						case 3:
							if (randomGagList != null && randomGagList.size() > 0) {
								gagList = randomGagList;
								showLoader = false;
								adapter.notifyDataSetChanged();
								gagsListView.setSelectionAfterHeaderView();
								break;
							}
							actionBar.setSelectedNavigationItem(4);
						case 4:
							if (favoriteOfflineGagList != null && favoriteOfflineGagList.size() > 0) {
								gagList = favoriteOfflineGagList;
								showLoader = false;
								adapter.notifyDataSetChanged();
								gagsListView.setSelectionAfterHeaderView();
							} else {
								actionBar.setSelectedNavigationItem(0);
							}
							break;
					}
				} else if (!offlineMode && pass) {
						
						// Dialog built in code: a padded message above two equal-width buttons.
						final DialogHolo dialog = new DialogHolo(this);
				        dialog.setTitle("Offline Mode");
				        dialog.setIcon(getResources().getDrawable(R.drawable.offline));
				        LinearLayout ll = new LinearLayout(this);
				        ll.setOrientation(LinearLayout.VERTICAL);
				        
				        TextViewHolo tv = new TextViewHolo(this);
				        tv.setText("Do you want to use your old cache? Or start caching a new one? Caching a new one will remove the previous cache.");
				        
				        Resources r = getResources();
				        // 10 dp on each side, converted to pixels for the current density; at
				        // density 2.0 that is 20 px.
				        tv.setPadding(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics())),
				        			Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics())),
				        			Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics())),
				        			Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics())));
				        
				        ll.addView(tv);
				        LinearLayout ll2 = new LinearLayout(this);
				        ll2.setOrientation(LinearLayout.HORIZONTAL);
				        Button b1 = new Button(this);
				        b1.setText("Use Old Cache");
				        b1.setOnClickListener(new View.OnClickListener(){
				        	@Override
				        	public void onClick(View v) {
				        		dialog.dismiss();
				    			// Same effect as the direct switch above: cancel the online load,
				    			// set offline mode before its onCancelled can run, load the cache
				    			// and show the selected section.
				    			loadImagesTask.cancel(true);

				    			MenuItem offline = menu.getItem(0);
				    			 MenuItem refresh = menu.getItem(1);
				    		        MenuItem hd = menu.getItem(2);
				    		        MenuItem login = menu.getItem(3);
				    			 offline.setIcon(getResources().getDrawable(R.drawable.offline_mode));
				    			 refresh.setVisible(false);
				    		    hd.setVisible(false);
				    		    login.setVisible(false);
				    			
				    			SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
				    			SharedPreferences.Editor editor = settings.edit();
				    			editor.putBoolean("offlineMode", true);
				    		    editor.commit();
				    		    offlineMode = true;
				    		    
				    		    try {
				    				FileInputStream fis = context.openFileInput("hotGagList"); 
				    				ObjectInputStream is = new ObjectInputStream(fis); 
				    				@SuppressWarnings("unchecked") 
				    				List<Gag> lol = (List<Gag>) is.readObject(); 
				    				hotGagList = lol;
				    				is.close();	
				    			} catch (Exception exc) { 
				    			} 
				    			
				    			try {
				    				FileInputStream fis = context.openFileInput("trendingGagList"); 
				    				ObjectInputStream is = new ObjectInputStream(fis); 
				    				@SuppressWarnings("unchecked") 
				    				List<Gag> lol = (List<Gag>) is.readObject(); 
				    				trendingGagList = lol;
				    				is.close();	
				    			} catch (Exception exc) { 
				    			} 
				    			
				    			try {
				    				FileInputStream fis = context.openFileInput("voteGagList"); 
				    				ObjectInputStream is = new ObjectInputStream(fis); 
				    				@SuppressWarnings("unchecked") 
				    				List<Gag> lol = (List<Gag>) is.readObject(); 
				    				voteGagList = lol;
				    				is.close();	
				    			} catch (Exception exc) { 
				    			} 
				    			
				    			try {
				    				FileInputStream fis = context.openFileInput("randomGagList"); 
				    				ObjectInputStream is = new ObjectInputStream(fis); 
				    				@SuppressWarnings("unchecked") 
				    				List<Gag> lol = (List<Gag>) is.readObject(); 
				    				randomGagList = lol;
				    				is.close();	
				    			} catch (Exception exc) { 
				    			} 

				    			try {
				    				FileInputStream fis = context.openFileInput("favoriteOfflineGagList"); 
				    				ObjectInputStream is = new ObjectInputStream(fis); 
				    				@SuppressWarnings("unchecked") 
				    				List<Gag> lol = (List<Gag>) is.readObject(); 
				    				favoriteOfflineGagList = lol;
				    				is.close();	
				    			} catch (Exception exc) { 
				    			} 
				    			
				    			HoloToast.makeText(getBaseContext(), "Offline Mode activated.", Toast.LENGTH_LONG).show();
				    			int selectedItem = actionBar.getSelectedNavigationIndex();
				    			// Same fall-through walk as in the direct switch above.
				    			switch (selectedItem) {
									case 0:{
										if (hotGagList != null && hotGagList.size() > 0) {
											gagList = hotGagList;
											showLoader = false;
											adapter.notifyDataSetChanged();
											gagsListView.setSelectionAfterHeaderView();
											break;
										}
										actionBar.setSelectedNavigationItem(1);
									}
									case 1:{
										if (trendingGagList != null && trendingGagList.size() > 0) {
											gagList = trendingGagList;
											showLoader = false;
											adapter.notifyDataSetChanged();
											gagsListView.setSelectionAfterHeaderView();
											break;
										}
										actionBar.setSelectedNavigationItem(2);
									}
									
									case 2:{
										if (voteGagList != null && voteGagList.size() > 0) {
											gagList = voteGagList;
											showLoader = false;
											adapter.notifyDataSetChanged();
											gagsListView.setSelectionAfterHeaderView();
											break;
										}
										actionBar.setSelectedNavigationItem(3);
									}
										
									case 3:{
										if (randomGagList != null && randomGagList.size() > 0) {
											gagList = randomGagList;
											showLoader = false;
											adapter.notifyDataSetChanged();
											gagsListView.setSelectionAfterHeaderView();
											break;
										}
										actionBar.setSelectedNavigationItem(4);
									}
									
									case 4:{
										if (favoriteOfflineGagList != null && favoriteOfflineGagList.size() > 0) {
											gagList = favoriteOfflineGagList;
											showLoader = false;
											adapter.notifyDataSetChanged();
											gagsListView.setSelectionAfterHeaderView();
										} else {
											actionBar.setSelectedNavigationItem(0); 
										}
										break;
									}
								}
				    		}});
				        ll2.addView(b1);
				        
				        // 45 dp button height; each button gets weight 0.5, so the two split the
				        // row width equally.
				        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, r.getDisplayMetrics());
				        b1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Math.round(px), 0.5f));
				        
				        Button b2 = new Button(this);
				        b2.setText("Start Caching");
				        b2.setOnClickListener(new View.OnClickListener(){
				        	 @Override
				        	 public void onClick(View v) {
				        		 dialog.dismiss();
				        		 // The old cache is deleted before GoOfflineActivity starts a new
				        		 // caching run.
				        		 clearBitmaps();
				        		 Intent intent = new Intent(context, GoOfflineActivity.class);
					        	 context.startActivity(intent);
					        	 overridePendingTransition(R.animator.animation_enter, R.animator.animation_leave);
				        	 }
				        });
				        
				        ll2.addView(b2);
				        
				        b2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Math.round(px), 0.5f));
				        ll.addView(ll2);
				        ll2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(px)));
				        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				        dialog.setCustom(ll);
				        dialog.show();
			        
				} else if (!pass && !offlineMode) {
					// Free external space in MB: available blocks times block size divided by
					// 1048576. Example: 20000 blocks of 4096 bytes is 81920000 bytes, about 78.1
					// MB, which passes the 60 MB check. With no storage mounted the value is 0.
					StatFs stat = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? new StatFs(Environment.getExternalStorageDirectory().getPath()) : null;
		            double mbAvailable = stat == null ? 0 : ((double)stat.getAvailableBlocks() * (double)stat.getBlockSize()) / 1048576;
		            
		            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
		            	HoloToast.makeText(getBaseContext(), "Offline Mode requires external storage for caching the images. Please insert an SD Card into your device.", Toast.LENGTH_LONG).show();
		            else if (mbAvailable < 60) 
		            	HoloToast.makeText(getBaseContext(), "Offline Mode requires up to 60MB of available space. Please make sure your SD Card meets that requirement.", Toast.LENGTH_LONG).show();
		            else {
		            	clearBitmaps();
		            	Intent intent = new Intent(context, GoOfflineActivity.class);
						context.startActivity(intent);
						overridePendingTransition(R.animator.animation_enter, R.animator.animation_leave);
		            }
				} else {
					// Returning online: the preference and menu are restored and the list reloads
					// from page one of the section now selected in the drop-down, since offline
					// browsing does not update section.
					SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("offlineMode", false);
				    editor.commit();
				    offlineMode = false;
				    MenuItem offline = menu.getItem(0);
				    MenuItem refresh = menu.getItem(1);
			        MenuItem hd = menu.getItem(2);
			        MenuItem login = menu.getItem(3);
				    offline.setIcon(getResources().getDrawable(R.drawable.offline));
				    refresh.setVisible(true);
				    hd.setVisible(true);
				    login.setVisible(true);
				
					HoloToast.makeText(getBaseContext(), "Online Mode activated.", Toast.LENGTH_LONG).show();
					// gagList may still refer to a cached section list, so this clear empties that
					// in-memory list too.
					gagList.clear();
		    		section = actionBar.getSelectedNavigationIndex();
		            showLoader = false;
		            adapter.notifyDataSetChanged();
		            gagsListView.setSelectionAfterHeaderView();
		            lastId = 0;
		            loadImagesTask = new LoadImagesTask();
		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
        				loadImagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
		            else
		            	loadImagesTask.execute(context);
				}
	    	}
	    	return true;
	    }
	    else {
	        // Unhandled items return false so the superclass can process them.
	        return false;
	    }
	}
	
	/**
	 * Shows the caching strip at 0 of maxProgress with the cancel icon on the offline item; the
	 * menu must already exist.
	 */
	public void showLoader(int maxProgress) {
		MenuItem offline = menu.getItem(0);
		offline.setIcon(getResources().getDrawable(R.drawable.offline_cancel));
		
		loader.setVisibility(View.VISIBLE);
		progressBar.setMax(maxProgress);
		progressBar.setProgress(0);
	    
		cacheValue.setText(progressBar.getProgress() + "/" + progressBar.getMax());
		double progress = (progressBar.getProgress() * 100) / (double)progressBar.getMax();
		cachePercentage.setText(Math.round(progress) + "%");
	}
	
	public void hideLoader() {
		MenuItem offline = menu.getItem(0);
		
		loader.setVisibility(View.GONE);
		offline.setIcon(getResources().getDrawable(R.drawable.offline));
	}
	
	/**
	 * Updates the caching strip to current of max, and makes it visible with a toast if it was
	 * hidden. When progress equals max, caching counts as complete: a toast appears only if this
	 * app's activity is in front, the strip is hidden, and cacheUsed is cleared so the next
	 * offline tap switches directly to the new cache.
	 */
	public void updateProgress(int currentProgress, int max) {
		if (loader.getVisibility() == View.GONE) {
			if (menu != null) {
				MenuItem offline = menu.getItem(0);
				offline.setIcon(getResources().getDrawable(R.drawable.offline_cancel));
			}
			HoloToast.makeText(this, "Gags are still being cached.", Toast.LENGTH_LONG).show();
			if (loader != null) 
				loader.setVisibility(View.VISIBLE);
		}
		progressBar.setProgress(currentProgress);
		progressBar.setMax(max);
	    
		// Example: 45 of 180 shows 45/180, and (45 times 100) / 180.0 = 25.0 rounds to 25%.
		cacheValue.setText(String.valueOf(currentProgress) + "/" + String.valueOf(max));
		double progress = (currentProgress * 100) / (double)max;
		cachePercentage.setText(String.valueOf(Math.round(progress)) + "%");
		
		if (progressBar.getProgress() == progressBar.getMax()) {
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			// Only the topmost running task is requested; the package check on its top activity
			// decides whether the user is inside this app.
			List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
			Log.d("topActivity", "CURRENT Activity ::" + taskInfo.get(0).topActivity.getClassName());
			if (taskInfo.get(0).topActivity.getClassName().contains("com.mellevia.bruel.igag")) {
				HoloToast.makeText(this, "Offline Mode is now available. Please click the offline button to toggle it", Toast.LENGTH_LONG).show();
			}
			hideLoader();
			cacheUsed = false;
		}
	}
	
	/**
	 * Draws gagList directly: getCount and getView read the shared list, so the array snapshot
	 * given to the superclass is not what these rows show.
	 */
	class GagAdapter extends ArrayAdapter {
		Activity context;
		
		GagAdapter(Activity context) {
			super(context, R.layout.main, gagList.toArray());
			this.context = context;
		}
		
		/**
		 * Online, one extra row past the gags serves as the loading footer, except in favorites
		 * once every favorite is listed. Example: with 3 favorites and 2 loaded there are 3 rows
		 * (2 plus footer); with 3 loaded there are 3 rows and no footer. Offline there is never a
		 * footer, so no paging happens.
		 */
		@Override
		public int getCount() {
			if (!offlineMode)
				return section == 4 && gagList.size() == favoriteGagList.size() ? gagList.size() : gagList.size() + 1;
			
			return gagList.size();
		}
		
		/**
		 * Reuses recycled rows through the LolViewHolder kept in the row's tag; a new row looks up
		 * its views once and starts with index -1.
		 */
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	View row = convertView;
        	LolViewHolder holder = null;
        	
        	if (row == null) {
        		LayoutInflater inflater = context.getLayoutInflater();
        		row = inflater.inflate(R.layout.lol_row, null);
        		holder = new LolViewHolder();
        		holder.title = (TextView) row.findViewById(R.id.title);
        		holder.image = (ImageView) row.findViewById(R.id.image);
        		holder.commentButton = (ImageView) row.findViewById(R.id.commentButton);
        		holder.cell = (LinearLayout) row.findViewById(R.id.cell);
        		
        		holder.loaderCell = (LinearLayout) row.findViewById(R.id.loaderCell);
        		holder.shareButton = (ImageView) row.findViewById(R.id.shareButton);
        		holder.favoriteButton = (ImageView) row.findViewById(R.id.favoriteButton);
        		holder.saveButton = (ImageView) row.findViewById(R.id.saveButton);
        		holder.numOfLikes = (TextView) row.findViewById(R.id.numOfLikes);
        		holder.numOfUnlikes = (TextView) row.findViewById(R.id.numOfUnlikes);
        		holder.likeButton = (ImageView) row.findViewById(R.id.likeButton);
        		holder.unlikeButton = (ImageView) row.findViewById(R.id.unlikeButton);
        		
        		holder.isLoaded = false;
        		row.setTag(holder);
        		
        		holder.index = -1;
        		holder.orientation = getResources().getConfiguration().orientation;
        	} else {
        		holder = (LolViewHolder)row.getTag(); 
        	}
        	
        	// The position just past the last gag is the footer row.
        	if (position == gagList.size()) {
        		holder.loaderCell.setVisibility(View.VISIBLE);
        		
        		// Reaching the footer row triggers loading the next page
        		if (showLoader) {
        			// Cleared before starting the task so later redraws of the footer start no
        			// second load; onPostExecute sets it again.
        			showLoader = false;
        			loadImagesTask = new LoadImagesTask();
        			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
        				loadImagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
        			else
            			loadImagesTask.execute(context);
        			
        			// Each page load also requests a new ad, unless the ad view was hidden by the
        			// purchase flag.
        			if (adView.getVisibility() == View.VISIBLE) {
        				adView.loadAd(new AdRequest());
        			}
        		}
        		holder.cell.setVisibility(View.GONE);
        	} else {
	        	holder.loaderCell.setVisibility(View.GONE);
	        	holder.cell.setVisibility(View.VISIBLE);
	        	
	    		// Comment, share and save need the network and are hidden offline.
	    		if (!offlineMode) {
	        		holder.commentButton.setVisibility(View.VISIBLE);
	        		holder.shareButton.setVisibility(View.VISIBLE);
	        		holder.saveButton.setVisibility(View.VISIBLE);
	    		} else {
	    			holder.commentButton.setVisibility(View.GONE);
	        		holder.shareButton.setVisibility(View.GONE);
	        		holder.saveButton.setVisibility(View.GONE);
	    		}
	    		
	            try {
		        	Object obj = gagList.get(position);
		            if (obj.getClass().getName().contains("Gag")) {
		            	holder.index = position;
		            	Gag thisLol = (Gag)obj;
		            	holder.title.setText(thisLol.getTitle());
		            	
		            	// State 0 means no vote by this user, 1 liked, 2 unliked. The voted count
		            	// is shown one higher: 120 likes with state 1 displays 121 and the
		            	// highlighted like icon.
		            	if (thisLol.getState() == 0) {
			            	holder.numOfLikes.setText(String.valueOf((thisLol.getLikes() + 0)));
			            	holder.numOfUnlikes.setText(String.valueOf((thisLol.getUnlikes() + 0)));
			            	holder.likeButton.setImageDrawable(getResources().getDrawable(R.drawable.likes));
			            	holder.unlikeButton.setImageDrawable(getResources().getDrawable(R.drawable.unlikes));
		            	}
		            	
		            	if (thisLol.getState() == 1) {
			            	holder.numOfLikes.setText(String.valueOf((thisLol.getLikes() + 1)));
			            	holder.numOfUnlikes.setText(String.valueOf((thisLol.getUnlikes() + 0)));
			            	holder.likeButton.setImageDrawable(getResources().getDrawable(R.drawable.likes_toggle));
			            	holder.unlikeButton.setImageDrawable(getResources().getDrawable(R.drawable.unlikes));
		            	}
		            	
		            	if (thisLol.getState() == 2) {
			            	holder.numOfLikes.setText(String.valueOf((thisLol.getLikes() + 0)));
			            	holder.numOfUnlikes.setText(String.valueOf((thisLol.getUnlikes() + 1)));
			            	holder.likeButton.setImageDrawable(getResources().getDrawable(R.drawable.likes));
			            	holder.unlikeButton.setImageDrawable(getResources().getDrawable(R.drawable.unlikes_toggle));
		            	}
		            	
		            	// Reset on each bind; the row tap handler ignores taps until it is true.
		            	holder.isLoaded = false;
		            	// The click handler reads the gag from this tag, so it acts on the gag
		            	// bound now.
		            	holder.favoriteButton.setTag(thisLol);
		            	
		            	// A gag not yet marked is looked up by id in favoriteGagList; a match also
		            	// marks it, so later binds skip the search.
		            	if (!thisLol.isFavorite()) {
		            		boolean isInFavorites = false;
		            		for (int i = 0; i < favoriteGagList.size(); i++) {
		            			if (thisLol.getId() == favoriteGagList.get(i).getId()) {
		            				holder.favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.star_yellow));
		            				isInFavorites = true;
		            				thisLol.setFavorite(true);
		            				break;
		            			}
		            		}
		            		if (!isInFavorites)
		            			holder.favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.star));
		            	}else {
		            		holder.favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.star_yellow));
		            	}
		            	
		            	if (!offlineMode) {
		            		holder.favoriteButton.setOnClickListener(new View.OnClickListener() {
		               		 @Override
		               		 public void onClick(View arg0) {
		               			 System.out.println("Click");
		               			 // Favorites cannot change while caching runs; the check reads the
		               			 // progress strip's visibility.
		               			 if (loader.getVisibility() == View.VISIBLE) 
		               					HoloToast.makeText(context, "You cannot add or remove favorites while caching.", Toast.LENGTH_LONG).show();
		               			 else {
			               				 Gag thisLol = (Gag)arg0.getTag();
			               				 if (!thisLol.isFavorite()) 
			               					 saveToFavorites(thisLol);
			                			 else 
			                				 removeFromFavorites(thisLol);
		               			 }
		               		 }
		                    });
		            	}else {
		            		// Offline the star only shows state.
		            		holder.favoriteButton.setOnClickListener(null);
		            	}
		            	
		            	// Image loading goes to the shared ImageLoader together with the holder
		            	// and the current mode.
		            	Global.imageLoader.DisplayImage(thisLol, holder, offlineMode);
		            }
	            }catch(Exception e) {
	            	// Any failure while binding hides the row's content.
	            	holder.cell.setVisibility(View.GONE);
	            }
        	}
        	return row;
		}
	}
	
	/**
	 * Per-row view cache stored as the row tag. index is the gagList position last bound (-1 for a
	 * new row), isLoaded gates the row tap, and orientation records the configuration when the row
	 * was inflated.
	 */
	public static class LolViewHolder{
		public TextView title;
		public ImageView image;
		public ImageView commentButton;
		public LinearLayout cell;
		public LinearLayout loaderCell;
		public ImageView shareButton;
		public ImageView favoriteButton;
		public ImageView saveButton;
		public TextView numOfLikes;
		public TextView numOfUnlikes;
		public ImageView likeButton;
		public ImageView unlikeButton;
		public int orientation;
		
		public int index;
		public boolean isLoaded;
	}
	
	/**
	 * Loads one batch for the current section off the UI thread and hands each Gag to the UI
	 * thread through publishProgress, where onProgressUpdate appends it to gagList. Finishing
	 * enables the next page; a cancel while online clears the list and starts a fresh task for
	 * whatever section is now set.
	 */
	public class LoadImagesTask extends AsyncTask<Object, Gag, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			System.out.println("STARTING THREAD ################");
			String sectionName = "";
			// section is read when the task runs, so a task started after a section change loads
			// the new section.
			switch(section) {
				case 0:
					sectionName = "hot";
					break;
				case 1:
					sectionName = "trending";
					break;
				case 2:
					sectionName = "vote";
					break;
				case 3:
					sectionName = "random";
					break;
				case 4:
					sectionName = "favorites";
					break;
			}
			try {
			    // Page view path: /iGag/, then the installed versionName, then the section name,
			    // or without the version if the package lookup fails.
			    mGATracker.trackPageView("/iGag/" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "/" + sectionName );
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
				mGATracker.trackPageView("/iGag/" + sectionName);
			}
			mGATracker.dispatch();
			
			// Sections 0 to 2 are parsed from an HTML page, 3 is a batch of random gags, and 4
			// refetches the favorites.
			if (section < 3) {
				try {
					// lastId selects the page: 0 after a reset, otherwise the number of the last
					// title from the previous page.
					TagNode document = GagLoader.getGagPage(section, lastId);
					
			        // Four node lists from the page's first content list; titles, likes and
			        // unlikes are read with the same index, so they must have one entry per post
			        // in the same order.
			        Object[] titleNodes = document.evaluateXPath("//*[@id='content']/ul[1]/li/h2[1]/a[1]");
			        Object[] imageLinkNodes = document.evaluateXPath("//*[@id='content']/ul[1]/li/div[1]/a[1]/img[1]");
			        Object[] likesNodes = document.evaluateXPath("//*[@id='content']/ul[1]/li/div[4]/p[1]/span[1]");
			        Object[] unlikesNodes = document.evaluateXPath("//*[@id='content']/ul[1]/li/div[4]/p[1]/span[2]");
			        
			        // Result arrays are sized by image count; at most one entry is filled per
			        // title, in title order.
			        String[] titlesFixed = new String[imageLinkNodes.length];
			        String[] imageLinksFixed = new String[imageLinkNodes.length];
			        int[] likesFixed = new int[imageLinkNodes.length];
			        int[] unlikesFixed = new int[imageLinkNodes.length];
			        int[] gagIdFixed = new int[imageLinkNodes.length];
			        
			        // Match each title to the image whose link contains its gag number
			        int fixed = 0;
			        for (int i = 0; i < titleNodes.length; i++) {
						TagNode titleNode = (TagNode)titleNodes[i];
						String title = StringEscapeUtils.unescapeHtml4(titleNode.getText().toString());
						
						TagNode likesNode = (TagNode)likesNodes[i];
						// Counts may carry thousands separators: 1,234 becomes 1234.
						int likes = Integer.parseInt(likesNode.getText().toString().replace(",", ""));
						
						TagNode unlikesNode = (TagNode)unlikesNodes[i];
						int unlikes = Integer.parseInt(unlikesNode.getText().toString().replace(",", ""));
						
						String gagHref = titleNode.getAttributeByName("href");
						// An href of /gag/12345 yields 12345; lastId ends as the number of the
						// last title on the page.
						String gagNumber = gagHref.replace("/gag/", "");
						lastId = Integer.parseInt(gagNumber);
					
						int j = 0;
						// A title is kept only if some image link contains its number; titles
						// without one are dropped, so fixed can end below titleNodes.length.
						while(j < imageLinkNodes.length){
							TagNode imageLinkNode = (TagNode)imageLinkNodes[j];
							String imageLink = imageLinkNode.getAttributeByName("src");
							if (imageLink.contains(gagNumber)) {
								titlesFixed[fixed] = title;
				    			likesFixed[fixed] = likes;
				    			unlikesFixed[fixed] = unlikes;
								imageLinksFixed[fixed] = imageLink;
								gagIdFixed[fixed] = Integer.parseInt(gagNumber);
								fixed++;
								break;
							}
							j++;
						
						}
			 		}
			        
			        // Publishing starts only after the whole page has parsed, so a parse error
			        // anywhere on the page drops the entire page through the catch below.
			        for (int i = 0; i < fixed; i++) {
			        	String title = titlesFixed[i];
			        	String imageLink = imageLinksFixed[i];
			        	int likes = likesFixed[i];
			        	int unlikes = unlikesFixed[i];
			        	String imageFileName = imageLink.split("/")[4];
				        int gagId = Integer.parseInt(imageFileName.split("_")[0]);
				        String commentLink = "https://www.facebook.com/plugins/comments.php?api_key=YOUR_FACEBOOK_APP_ID&channel_url=https%3A%2F%2Fs-static.ak.fbcdn.net%2Fconnect%2Fxd_proxy.php%3Fversion%3D3%23cb%3Df222177594%26origin%3Dhttp%253A%252F%252Fm.9gag.com%252Ff33926ccd4%26relation%3Dparent.parent%26transport%3Dpostmessage&colorscheme=dark&href=http%3A%2F%2F9gag.com%2Fgag%2F" + gagId + "&locale=en_US&numposts=5&sdk=joey&width=320";
					    String hdImageLink = imageLink.replace("_460s", "_700b");
					    String gagUrl = "http://9gag.com/gag/" + gagId;
					    
					    Gag thisGag = new Gag(gagId, gagUrl, title, imageLink, hdImageLink, likes, unlikes, commentLink);
					    SharedPreferences settings = context.getSharedPreferences("iGagLikes", 0);
					    // The user's own vote state is restored from the iGagLikes preferences,
					    // keyed by the id as text, defaulting to 0 (no vote).
					    thisGag.setState(settings.getInt(String.valueOf(thisGag.getId()), 0));
					    // Checked before each publish so a cancelled task stops adding rows.
					    if(isCancelled())
					    	return null;
					    publishProgress(thisGag);
					}
			    
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			else {
				if (section == 3) {
					// A failed fetch retries the same slot while fewer than 9 failures have
					// occurred; from the 10th failure on, a failing slot is skipped. So at most 18
					// fetch attempts yield up to 9 gags.
					int failures = 0;
					for (int i = 0; i < NUMBER_OF_IMAGES; i++ ) {
						try {
						    Gag thisGag = GagLoader.getRandomGag();
						    SharedPreferences settings = context.getSharedPreferences("iGagLikes", 0);
						    thisGag.setState(settings.getInt(String.valueOf(thisGag.getId()), 0));
						    if(isCancelled())
						    	return null;
						    publishProgress(thisGag);
						}catch (Exception exc) {
							exc.printStackTrace();
							if (failures++ < NUMBER_OF_IMAGES) // retry the slot, unless the site keeps failing
								i--;
						}
					}
				}else {
					if (section == 4) {
						// Walks favorites from the newest to the oldest, since saveToFavorites
						// appends. Each gag is fetched again by id, and if that fails the stored
						// copy is shown instead.
						for (int i = favoriteGagList.size() - 1; i >= 0; i--) {
							if(isCancelled())
						    	return null;
							
							try {
								publishProgress(GagLoader.getSingleGag(favoriteGagList.get(i).getId()));
							}catch (Exception exc) {
								publishProgress(favoriteGagList.get(i));
								exc.printStackTrace();
							}
						}
					}
				}
			}
			
			return null;
		}
		/**
		 * Runs on the UI thread, so gagList is only changed there; values holds the single Gag
		 * passed to publishProgress.
		 */
		@Override
		protected void onProgressUpdate(Gag... values) {
			gagList.add(values[0]);
			Log.i("GAGLOAD", values[0].toString());
			adapter.notifyDataSetChanged();
		}
		
		/**
		 * Closes the section-switch dialog. Online, the list is emptied and a new task starts from
		 * page one for the current section, which is the restart path for section changes, the HD
		 * toggle and refresh. Offline, the displayed list stays and nothing restarts.
		 */
		@Override
		protected void onCancelled() {
			if (dialog != null)
				dialog.dismiss();
			if (!offlineMode) 
				gagList.clear();
			showLoader = false;
			adapter.notifyDataSetChanged();
			if (!offlineMode) {
				lastId = 0;
				loadImagesTask = new LoadImagesTask();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
					loadImagesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
	 			else 
					loadImagesTask.execute(context);
			}
			System.out.println("Canceled");
		}
		
		/**
		 * Enables paging from the footer row and closes any section-switch dialog; an empty
		 * favorites section shows a hint.
		 */
		@Override
		protected void onPostExecute(Void result) {
			showLoader = true;
			if (dialog != null)
				dialog.dismiss();
			if (section == 4 && favoriteGagList.size() == 0) 
				HoloToast.makeText(context, "You have not favorited any Gag yet!", Toast.LENGTH_LONG).show();
		}
	}
}
