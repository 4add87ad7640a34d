/*
 * Downloads batches of items for up to five sections, numbered 0 to 4, saves each item's image as
 * a PNG under an external-storage cache folder, and serializes each section's item list into a
 * private file. A caller first sets per-section counts with setToCache and then starts the
 * service. onStart either resumes a run recorded in shared preferences or records a new one, and
 * launches a LoadImagesTask for the first section with a nonzero count. Each task's onPostExecute
 * keeps its list and starts the next nonzero section in order; the last one calls saveData, which
 * writes the lists, clears the run state and stops the service. Progress, remaining counts and
 * last ids are written to preferences after every item so an interrupted run can continue.
 */
package com.mellevia.bruel.igag;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.mellevia.bruel.igag.caching.ImageLoaderBackground;
import com.mellevia.bruel.igag.model.Gag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.htmlcleaner.TagNode;

public class LoadService extends Service {
	/**
	 * Set in onCreate to the running instance so static code elsewhere can reach the service.
	 */
	public static LoadService serviceContext;
	/**
	 * Per-section item counts, in section order 0 to 4 across these five fields. They come from
	 * setToCache or are restored from preferences in onStart, and onPostExecute reads them to pick
	 * the next section.
	 */
	private static int hotToCache;
	/**
	 * Read from preferences in onStart with a default of 480, then passed to every image download.
	 */
	private static int screenWidth;
	private static int trendingToCache;
	private static int voteToCache;
	private static int randomToCache;
	private static int favoriteToCache;
	/**
	 * Set only by setToCache; when false and no saved run exists, onStart returns without loading
	 * anything.
	 */
	public static boolean calledByActivity;
	/**
	 * Total items requested across all sections, used as the denominator of the progress shown by
	 * the loader.
	 */
	private static int max = 0;
	/**
	 * Items finished so far. It is incremented only in onProgressUpdate on the main thread and
	 * persisted so a resumed run continues counting.
	 */
	public static int currentProgress= 0;

	/**
	 * Set true at the end of saveData and cleared by onStart; onDestroy discards the cache only
	 * while it is false.
	 */
	public static boolean goodEnding = false;
	
	/**
	 * Kept so reset can cancel whichever task is running.
	 */
	LoadImagesTask hotTask;
	LoadImagesTask trendingTask;
	LoadImagesTask voteTask;
	LoadImagesTask randomTask;
	LoadImagesTask favoriteTask;
	
	/**
	 * Filled by onPostExecute with each finished task's list, then written out by saveData; a
	 * section not run in this service's life stays null.
	 */
	List<Gag> hotGagList;
	List<Gag> trendingGagList;
	List<Gag> voteGagList;
	List<Gag> randomGagList;
	List<Gag> favoriteGagList;
	
	public static final String PREFS_NAME = "iGagPrefs";


	/**
	 * Arguments are in section order: 0, 1, 2, 3 and then 4. Must be called before the service is
	 * started for a new run, because onStart only starts a fresh run when calledByActivity is set.
	 * For example, setToCache(5, 0, 0, 2, 0) later runs section 0 for five items and then section
	 * 3 for two.
	 */
	public static void setToCache(int num1, int num2, int num3, int num4, int num5){
		hotToCache = num1;
		trendingToCache = num2;
		voteToCache = num3;
		randomToCache = num4;
		favoriteToCache = num5;
		Log.d("SERVICE", hotToCache+" "+trendingToCache+" "+voteToCache+" "+randomToCache+" "+favoriteToCache);
		calledByActivity = true;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		Log.d("SERVICE", "bind");
		return null;
	}
	@Override
	public void onCreate(){
		Log.d("SERVICE", "create");
		serviceContext = this;
	}


	/**
	 * After a normal finish goodEnding is true and the cache is kept; any other destruction goes
	 * through reset, which deletes partial files.
	 */
	public void onDestroy(){
		Log.d("SERVICE", "DESTROY");
		if(!goodEnding)
			this.reset();
	}


	/**
	 * Cancels every task, deletes cached images and list files, hides the loader and stops the
	 * service. It then writes serviceRunning as false and zeroes the counts so the next onStart
	 * does not try to resume.
	 */
	public void reset(){
		if(hotTask != null)
			hotTask.cancel(true);
		if(trendingTask != null)
			trendingTask.cancel(true);
		if(voteTask != null)
			voteTask.cancel(true);
		if(randomTask != null)
			randomTask.cancel(true);
		if(favoriteTask != null)
			favoriteTask.cancel(true);

		clearBitmaps();
		if(GagLoader.context!= null)
			GagLoader.context.hideLoader();
		Log.d("SERVICE", "Canceled");
		Global.loadService = null;
		this.stopSelf();


		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean("serviceRunning", false);
		editor.putInt("hotToCache", 0);
		editor.putInt("hotLastId", 0);
		editor.putInt("trendingToCache", 0);
		editor.putInt("trendingLastId", 0);
		editor.putInt("voteToCache", 0);
		editor.putInt("voteLastId", 0);
		editor.putInt("randomToCache", 0);
		editor.putInt("favoriteToCache", 0);


		editor.commit();
	}

	@Override
	public void onStart(Intent intent, int startid) {
		int hotLastId = 0;
		int trendingLastId = 0;
		int voteLastId = 0;
		int favoriteLastId = 0;
		System.out.println("ON START");
		currentProgress = 0;
		goodEnding = false;
		if(GagLoader.context!= null)
			GagLoader.context.showLoader(hotToCache+trendingToCache+voteToCache+randomToCache+favoriteToCache);

		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		this.screenWidth = settings.getInt("screenWidth", 480);

		
		// Resume path: counts restored here are the remaining amounts the tasks wrote after each
		// item, so only what is left gets requested. For example, 10 requested with 4 saved leaves
		// hotToCache at 6.
		if(settings.getBoolean("serviceRunning", false)){
			hotLastId = settings.getInt("hotLastId", 0);
			trendingLastId = settings.getInt("trendingLastId", 0);
			voteLastId = settings.getInt("voteLastId", 0);
			favoriteLastId = settings.getInt("favoriteLastId", 0);
			hotToCache = settings.getInt("hotToCache", 0);
			trendingToCache = settings.getInt("trendingToCache", 0);
			voteToCache = settings.getInt("voteToCache", 0);
			randomToCache = settings.getInt("randomToCache", 0);
			favoriteToCache = settings.getInt("favoriteToCache", 0);
			currentProgress = settings.getInt("currentProgress", 0);
			max = settings.getInt("maxCache", 0);
			Log.d("SERVICE", hotLastId+" "+trendingLastId+" "+voteLastId+" "+favoriteLastId+"||"+hotToCache+" "+trendingToCache+" "+voteToCache+" "+randomToCache+" "+favoriteToCache);
		}

		else if(!calledByActivity){
			return;
		}
		
		else{
			
			// Fresh run: totals are stored, and last ids and progress are zeroed. This is
			// committed before any task starts so an interruption can be resumed.
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("serviceRunning", true);
			editor.putInt("maxCache", hotToCache+trendingToCache+voteToCache+randomToCache+favoriteToCache);
			max = hotToCache+trendingToCache+voteToCache+randomToCache+favoriteToCache;
			editor.putInt("hotToCache", hotToCache);
			editor.putInt("trendingToCache", trendingToCache);
			editor.putInt("voteToCache", voteToCache);
			editor.putInt("randomToCache", randomToCache);
			editor.putInt("favoriteToCache", favoriteToCache);
			editor.putInt("hotLastId", 0);
			editor.putInt("trendingLastId", 0);
			editor.putInt("voteLastId", 0);
			editor.putInt("favoriteLastId", 0);
			editor.putInt("currentProgress", 0);
			currentProgress = 0;
			editor.commit();
		}
		
		
			// Only the first section with a nonzero count starts here; later sections are chained
			// from onPostExecute. Task parameters are section, count and starting id, and section
			// 3 always starts at 0.
			if(hotToCache!=0){
				// From this API level up, executeOnExecutor runs the task on the shared thread
				// pool; older devices use plain execute. The cast works because both return the
				// task itself.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					hotTask = (LoadImagesTask) new LoadImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Integer(0), new Integer(hotToCache), new Integer(hotLastId));
				else
					hotTask = (LoadImagesTask) new LoadImagesTask().execute(new Integer(0), new Integer(hotToCache), new Integer(hotLastId));
			}

			else if(trendingToCache!=0){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)

					trendingTask = (LoadImagesTask) new LoadImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Integer(1), new Integer(trendingToCache), new Integer(trendingLastId));
				else
					trendingTask = (LoadImagesTask) new LoadImagesTask().execute(new Integer(1), new Integer(trendingToCache), new Integer(trendingLastId));
			}
			else if(voteToCache!=0){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					voteTask = (LoadImagesTask) new LoadImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Integer(2), new Integer(voteToCache),  new Integer(voteLastId));
				else
					voteTask = (LoadImagesTask) new LoadImagesTask().execute(new Integer(2), new Integer(voteToCache),  new Integer(voteLastId));
			}
			else if(randomToCache!=0){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					randomTask = (LoadImagesTask) new LoadImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Integer(3), new Integer(randomToCache), new Integer(0));
				else
					randomTask =(LoadImagesTask) new LoadImagesTask().execute(new Integer(3), new Integer(randomToCache), new Integer(0));
			}
			else if(favoriteToCache!=0){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					favoriteTask = (LoadImagesTask) new LoadImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Integer(4), new Integer(favoriteToCache), new Integer(favoriteLastId));
				else
					favoriteTask =(LoadImagesTask) new LoadImagesTask().execute(new Integer(4), new Integer(favoriteToCache), new Integer(favoriteLastId));
			}

	}

	/**
	 * Loads one section on a background thread. The parameters are section index, number of items
	 * to add and the id to continue after. Each saved item is announced through publishProgress.
	 */
	public class LoadImagesTask extends AsyncTask <Integer, Void, Void>{
		/**
		 * Kept as fields so onPostExecute and onCancelled can see the section and the list the
		 * background work built.
		 */
		int section;
		int lastId;
		List<Gag> thisList;
		
		@Override
		protected Void doInBackground(Integer... param) {
			
				section = param[0];
				int numOfGags = param[1];
				lastId = param[2];
				thisList = new ArrayList<Gag>();
				// Size of the list already saved for this section. The target is previousSize plus
				// the requested count, so new items are appended to those already stored rather
				// than replacing them.
				int previousSize = 0;
				// Each branch reads the section's serialized list. Any failure, such as no file on
				// a first run, leaves an empty list and a previousSize of 0.
				if(section ==0){
					try {
						FileInputStream fis = getBaseContext().openFileInput("hotGagList");
						 ObjectInputStream is = new ObjectInputStream(fis);
						 thisList = (List<Gag>) is.readObject();
						 previousSize = thisList.size();
						 is.close();
					}catch(Exception e){
						thisList = new ArrayList<Gag>();
						e.printStackTrace();
					}
				}
				if(section ==1){
					try {
						FileInputStream fis = getBaseContext().openFileInput("trendingGagList");
						 ObjectInputStream is = new ObjectInputStream(fis);
						 thisList = (List<Gag>) is.readObject();
						 previousSize = thisList.size();
						 is.close();
					}
					catch(Exception e){
						thisList = new ArrayList<Gag>();
						e.printStackTrace();
					}
				}
				if(section ==2){
					try {
						FileInputStream fis = getBaseContext().openFileInput("voteGagList");
						 ObjectInputStream is = new ObjectInputStream(fis);
						 thisList = (List<Gag>) is.readObject();
						 previousSize = thisList.size();
						 is.close();
					}
					catch(Exception e){
						thisList = new ArrayList<Gag>();
						e.printStackTrace();
					}
				}
				if(section ==3){
					try {
						FileInputStream fis = getBaseContext().openFileInput("randomGagList");
						 ObjectInputStream is = new ObjectInputStream(fis);
						 thisList = (List<Gag>) is.readObject();
						 previousSize = thisList.size();
						 is.close();
					}
					catch(Exception e){
						thisList = new ArrayList<Gag>();
						e.printStackTrace();
					}
				}
				// For section 4, onlineFavorites is the source list read from one file, while
				// thisList is the offline copy being extended and saved to another.
				List<Gag> onlineFavorites = null;
				if(section ==4){
					try {
						FileInputStream fis = getBaseContext().openFileInput("favoriteGagList");
						 ObjectInputStream is = new ObjectInputStream(fis);
						 onlineFavorites = (List<Gag>) is.readObject();
						 is.close();
					}
					catch(Exception e){
						onlineFavorites = new ArrayList<Gag>();
						e.printStackTrace();
					}
					try {
						FileInputStream fis = getBaseContext().openFileInput("favoriteOfflineGagList");
						 ObjectInputStream is = new ObjectInputStream(fis);
						 thisList = (List<Gag>) is.readObject();
						 previousSize = thisList.size();
						 is.close();
					}
					catch(Exception e){
						thisList = new ArrayList<Gag>();
						e.printStackTrace();
					}
				}
					System.out.println(numOfGags+" gags previous"+previousSize+" listsize"+thisList.size());

						// Sections 0 to 2 scrape pages, each pass of the loop asking for one page
						// that follows lastId.
						if(section<3){
							int failures = 0;
							while (thisList.size() < previousSize+numOfGags && !this.isCancelled()){
							try {
								TagNode document = GagLoader.getGagPage(section, lastId);
								// The four XPath queries give parallel node arrays for the page's
								// list entries. Likes and unlikes are indexed by the title
								// position, so a shorter array throws and lands in the catch below
								// as a failure.
								Object[] titleNodes = document.evaluateXPath("//*[@id='content']/ul[1]/li/h2[1]/a[1]");
								Object[] imageLinkNodes = document.evaluateXPath("//*[@id='content']/ul[1]/li/div[1]/a[1]/img[1]");
								Object[] likesNodes = document.evaluateXPath("//*[@id='content']/ul[1]/li/div[4]/p[1]/span[1]");
								Object[] unlikesNodes = document.evaluateXPath("//*[@id='content']/ul[1]/li/div[4]/p[1]/span[2]");
								if (titleNodes.length == 0) // past the section's last gag
									break;

								// Sized by the image count; only titles that find a matching image
								// are copied in, so fixed ends up no larger than the number of
								// titles.
								String[] titlesFixed = new String[imageLinkNodes.length];
								String[] imageLinksFixed = new String[imageLinkNodes.length];
								int[] likesFixed = new int[imageLinkNodes.length];
								int[] unlikesFixed = new int[imageLinkNodes.length];
								int[] gagIdFixed = new int[imageLinkNodes.length];
								int fixed = 0;

								// For each title the id is the href with "/gag/" removed, so
								// "/gag/1234" gives 1234. lastId moves to every title's id,
								// matched or not, so the next page request continues after the
								// last title on this page.
								for(int i=0; i<titleNodes.length; i++){
									TagNode titleNode = (TagNode) titleNodes[i];
									String title = StringEscapeUtils.unescapeHtml4(titleNode.getText().toString());
									int likes = Integer.parseInt(((TagNode) likesNodes[i]).getText().toString().replace(",", ""));
									int unlikes = Integer.parseInt(((TagNode) unlikesNodes[i]).getText().toString().replace(",", ""));
									String gagHref = titleNode.getAttributeByName("href");
									String gagNumber = gagHref.replace("/gag/","");
									lastId = Integer.parseInt(gagNumber);

									// The first image whose src contains the id is paired with the
									// title; titles with no such image are dropped.
									for (int j = 0; j < imageLinkNodes.length; j++) {
										TagNode imageLinkNode = (TagNode) imageLinkNodes[j]; 
										String imageLink = imageLinkNode.getAttributeByName("src");
										if (imageLink.contains(gagNumber)){
											titlesFixed[fixed] = title;
											likesFixed[fixed] = likes;
											unlikesFixed[fixed] = unlikes;
											imageLinksFixed[fixed] = imageLink;
											gagIdFixed[fixed] = Integer.parseInt(gagNumber); 
											fixed++;
											break;
										}
									}
								}


								for(int i=0; i <fixed; i++){
									String title = titlesFixed[i];
									String imageLink = imageLinksFixed[i];
									int likes = likesFixed[i];
									int unlikes = unlikesFixed[i]; 
									// The id is taken from the fifth "/"-separated part of the
									// image link, before its first underscore; for example, a part
									// "1234_460s.jpg" gives 1234.
									String imageFileName = imageLink.split("/")[4];
									int gagId = Integer.parseInt(imageFileName.split("_")[0]);
									String commentLink = "https://www.facebook.com/plugins/comments.php?api_key=YOUR_FACEBOOK_APP_ID&channel_url=https%3A%2F%2Fs-static.ak.fbcdn.net%2Fconnect%2Fxd_proxy.php%3Fversion%3D3%23cb%3Df222177594%26origin%3Dhttp%253A%252F%252Fm.9gag.com%252Ff33926ccd4%26relation%3Dparent.parent%26transport%3Dpostmessage&colorscheme=dark&href=http%3A%2F%2F9gag.com%2Fgag%2F"+gagId+"&locale=en_US&numposts=5&sdk=joey&width=320";
									
									// The larger-image link is the same link with "_460s" swapped
									// for "_700b"; a link without that text stays unchanged.
									String hdImageLink= imageLink.replace("_460s", "_700b");
								
									
									String gagUrl = "http://9gag.com/gag/"+gagId;
									Gag thisGag = new Gag(gagId, gagUrl, title, imageLink, hdImageLink, likes, unlikes, commentLink);
									thisList.add(thisGag);	

									// The image is fetched and stored, and then the whole list is
									// rewritten after every single item, so an interrupted run
									// keeps everything finished so far.
									Bitmap image =  ImageLoaderBackground.getBitmap(thisGag.getImageLink(), thisGag, screenWidth);
									saveBitmap(image, thisGag);
									saveTempData(section, thisList);

									// Stores the remaining count and the last saved id for resume.
									// With previousSize 3, five requested and the list now at 5,
									// the stored remainder is 3.
									SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();

									switch (section){
									case 0:
										editor.putInt("hotToCache", previousSize+numOfGags-thisList.size());
										editor.putInt("hotLastId", thisGag.getId());
										break;
									case 1:
										editor.putInt("trendingToCache", previousSize+numOfGags-thisList.size());
										editor.putInt("trendingLastId", thisGag.getId());
										break;
									case 2:
										editor.putInt("voteToCache", previousSize+numOfGags-thisList.size());
										editor.putInt("voteLastId", thisGag.getId());
										break;
									default:
										break;
									}
									
									editor.commit();	
									// Triggers onProgressUpdate on the main thread once per saved
									// item.
									this.publishProgress();
									System.out.println(numOfGags+" gags previous"+previousSize+" listsize"+thisList.size());
									// Returns as soon as the target is reached, even in the middle
									// of a page, leaving the rest of that page unused.
									if(thisList.size() == previousSize+numOfGags){
										System.out.println(numOfGags+" gags previous"+previousSize+" listsize"+thisList.size());
										return null;
									}
									if(this.isCancelled()){
										System.out.println("Canceled");
										return null;
									}
								}
							}catch (Exception e) {

								e.printStackTrace();
								// Each exception uses up one page attempt. With five items
								// requested, the loop stops on the sixth failure.
								if (failures++ >= numOfGags) // the site keeps failing
									break;
							}
							
						}
					}
						else  if(section ==3){
							int failures = 0;
							for(int i =previousSize; i<previousSize+numOfGags; i++){
								try{
									Gag thisGag = GagLoader.getRandomGag();
									// Once cancelled, each remaining slot still fetches an item
									// but adds nothing, and the loop then ends.
									if(this.isCancelled()){
										continue;
									}
									thisList.add(thisGag);	
									Bitmap image =  ImageLoaderBackground.getBitmap(thisGag.getImageLink(), thisGag, screenWidth);
									saveBitmap(image, thisGag);
									saveTempData(section, thisList);
									SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
									// The remainder is counted from the slot index. With
									// previousSize 0 and four requested, finishing slot 0 stores
									// 3.
									editor.putInt("randomToCache", previousSize+numOfGags-(i+1));
									editor.commit();
									this.publishProgress();
								}
								catch (Exception e) {
									e.printStackTrace();
									// retry this slot, unless the site keeps failing
									if (failures++ < numOfGags)
										i--;
									continue;
								}
							}
						}
						
						else if(section == 4){
							// Copies favorites from the end of the source list backwards. Here
							// lastId counts items already copied from the end rather than holding
							// an item id. With 10 favorites, lastId 0 and three requested, i runs
							// 9, 8, 7, and favoriteLastId ends at 3.
							if(onlineFavorites.size()>0){
								for(int i = onlineFavorites.size()-lastId-1; i >= onlineFavorites.size()-lastId-numOfGags; i--){
									System.out.println("FAV "+i);
									Gag thisGag = onlineFavorites.get(i);
									Bitmap image =  ImageLoaderBackground.getBitmap(thisGag.getImageLink(), thisGag, screenWidth);
									saveBitmap(image, thisGag);
									thisList.add(thisGag);
									saveTempData(section, thisList);
									SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
									editor.putInt("favoriteToCache", previousSize+numOfGags-thisList.size());
									editor.putInt("favoriteLastId", onlineFavorites.size()-i);
									editor.commit();
									this.publishProgress();
								}
							}
						}
					return null;
			}

		
		/**
		 * Runs on the main thread, so the shared counter is never incremented concurrently. The
		 * value is persisted for resume and pushed to the loader together with max.
		 */
		protected void onProgressUpdate(Void... noUse){
			currentProgress++;
			Log.d("SERVICE", "DERP "+currentProgress);
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("currentProgress", currentProgress);
			editor.commit();
			if(GagLoader.context!= null)
				GagLoader.context.updateProgress(currentProgress, max);
		}
		
		/**
		 * The catch covers a task cancelled before doInBackground created its list, when thisList
		 * is still null.
		 */
		protected void onCancelled(){
			try{
				thisList.clear();
			}
			catch(Exception e){}

		}
		
		/**
		 * Runs only when the background work returned without cancellation, including an early
		 * break on an empty page or too many failures, so the chain continues even with a short
		 * list.
		 */
		protected void onPostExecute(Void noUse){
			switch (section){
			case 0:
				hotGagList = thisList;
				break;
			case 1:
				trendingGagList = thisList;
				break;
			case 2:
				voteGagList = thisList;
				break;
			case 3:
				randomGagList = thisList;
				break;
			case 4:
				favoriteGagList = thisList;
				break;

			}
			
			// Starts the next section after this one whose count is nonzero, always from id 0.
			// When none is left, saveData ends the run; section 4 always ends it.
			if(section ==0){
				if(trendingToCache!=0){
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						trendingTask = (LoadImagesTask) new LoadImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Integer(1), new Integer(trendingToCache), new Integer(0));
					else
						trendingTask = (LoadImagesTask) new LoadImagesTask().execute(new Integer(1), new Integer(trendingToCache), new Integer(0));
				}
				else if(voteToCache!=0){
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						voteTask = (LoadImagesTask) new LoadImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Integer(2), new Integer(voteToCache), new Integer(0));
					else
						voteTask = (LoadImagesTask) new LoadImagesTask().execute(new Integer(2), new Integer(voteToCache), new Integer(0));
				}
				else if(randomToCache!=0){
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						randomTask = (LoadImagesTask) new LoadImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Integer(3), new Integer(randomToCache), new Integer(0));
					else
						randomTask =(LoadImagesTask) new LoadImagesTask().execute(new Integer(3), new Integer(randomToCache), new Integer(0));
				}
				else if(favoriteToCache!=0){
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						favoriteTask = (LoadImagesTask) new LoadImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Integer(4), new Integer(favoriteToCache), new Integer(0));
					else
						favoriteTask =(LoadImagesTask) new LoadImagesTask().execute(new Integer(4), new Integer(favoriteToCache), new Integer(0));
				}
				else{
					saveData();
				}
			}
			else if(section ==1){
				if(voteToCache!=0){
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						voteTask = (LoadImagesTask) new LoadImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Integer(2), new Integer(voteToCache), new Integer(0));
					else
						voteTask = (LoadImagesTask) new LoadImagesTask().execute(new Integer(2), new Integer(voteToCache), new Integer(0));
				}
				else if(randomToCache!=0){
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						randomTask = (LoadImagesTask) new LoadImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Integer(3), new Integer(randomToCache), new Integer(0));
					else
						randomTask =(LoadImagesTask) new LoadImagesTask().execute(new Integer(3), new Integer(randomToCache), new Integer(0));
				}
				else if(favoriteToCache!=0){
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						favoriteTask = (LoadImagesTask) new LoadImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Integer(4), new Integer(favoriteToCache), new Integer(0));
					else
						favoriteTask =(LoadImagesTask) new LoadImagesTask().execute(new Integer(4), new Integer(favoriteToCache), new Integer(0));
				}
				else{
					saveData();
				}
			}
			else if(section ==2){
				if(randomToCache!=0){
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						randomTask = (LoadImagesTask) new LoadImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Integer(3), new Integer(randomToCache), new Integer(0));
					else
						randomTask =(LoadImagesTask) new LoadImagesTask().execute(new Integer(3), new Integer(randomToCache), new Integer(0));
				}
				else if(favoriteToCache!=0){
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						favoriteTask = (LoadImagesTask) new LoadImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Integer(4), new Integer(favoriteToCache), new Integer(0));
					else
						favoriteTask =(LoadImagesTask) new LoadImagesTask().execute(new Integer(4), new Integer(favoriteToCache), new Integer(0));
				}
				else{
					saveData();
				}
			}
			else if(section ==3){
				if(favoriteToCache!=0){
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						favoriteTask = (LoadImagesTask) new LoadImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Integer(4), new Integer(favoriteToCache), new Integer(0));
					else
						favoriteTask =(LoadImagesTask) new LoadImagesTask().execute(new Integer(4), new Integer(favoriteToCache), new Integer(0));
				}
				else{
					saveData();
				}
			}
			else{
				saveData();
			}
			
		}		
	}


	public void saveBitmap(Bitmap bitmap, Gag thisGag){
		// Each image is stored as <id>.png, so a repeated id overwrites the earlier file.
		String filename = String.valueOf(thisGag.getId())+".png";

		String iGagDirectory= Environment.getExternalStorageDirectory().getAbsolutePath()+"/iGag";
		File dir2 = new File(iGagDirectory);
		// mkdir creates only one level, so the parent folder is made before its Cache subfolder.
		if(!dir2.exists())

		{
			dir2.mkdir();
		}


		String gagDirectory = Environment.getExternalStorageDirectory().getAbsolutePath()+"/iGag/"+"Cache";
		File dir = new File(gagDirectory);
		if(!dir.exists())
		{
			dir.mkdir();
		}
		
		
		File dest = new File(dir, filename);

		// PNG is lossless, so Bitmap.compress ignores the quality of 100. A null bitmap throws
		// inside the try and is only logged, and the item stays in its list without an image file.
		try (FileOutputStream out = new FileOutputStream(dest)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
			System.out.println("Saved "+dest.getAbsolutePath());

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Deletes the whole image cache folder and five list files in internal storage. The favorites
	 * source list is not among them and is kept.
	 */
	public void clearBitmaps(){
		String gagDirectory = Environment.getExternalStorageDirectory().getAbsolutePath()+"/iGag/"+"Cache";
		File dir = new File(gagDirectory);
		DeleteRecursive(dir);
		
		File dir2 = this.getFilesDir();

		File file = new File(dir2,"hotGagList");
		file.delete();

		File file3 = new File(dir2,"trendingGagList");
		file3.delete();

		File file4 = new File(dir2,"voteGagList");
		file4.delete();

		File file2 = new File(dir2,"randomGagList");
		file2.delete();
		
		File file5 = new File(dir2,"favoriteOfflineGagList");
		file5.delete();


	}
	
	/**
	 * Children are deleted first because File.delete does not remove a directory that still has
	 * entries.
	 */
	public void DeleteRecursive(File fileOrDirectory){
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            DeleteRecursive(child);

	    fileOrDirectory.delete();

	}

	/**
	 * Overwrites the section's file with the whole current list. A null or empty list writes
	 * nothing, and any exception is swallowed, so a failed write leaves the previous file in
	 * place.
	 */
	public void saveTempData(int section, List<Gag> thisList){
		try{

			if(section ==0 & thisList!=null){
				if(thisList.size()>0){
					FileOutputStream fos = this.getBaseContext().openFileOutput("hotGagList", Context.MODE_PRIVATE);
					ObjectOutputStream os = new ObjectOutputStream(fos);
					os.writeObject(thisList);
					os.flush();
					os.close();	
				}
			}

			if(section ==1 && thisList != null){
				if(thisList.size()>0){
					FileOutputStream fos = this.getBaseContext().openFileOutput("trendingGagList", Context.MODE_PRIVATE);
					ObjectOutputStream os = new ObjectOutputStream(fos);
					os.writeObject(thisList);	
					os.flush();
					os.close();
				}
			}

			if(section ==2 && thisList != null){
				if(thisList.size()>0){
					FileOutputStream fos = this.getBaseContext().openFileOutput("voteGagList", Context.MODE_PRIVATE);
					ObjectOutputStream os = new ObjectOutputStream(fos);
					os.writeObject(thisList);	
					os.flush();
					os.close();
				}
			}

			if(section ==3 && thisList != null){
				if(thisList.size()>0){
					FileOutputStream fos = this.getBaseContext().openFileOutput("randomGagList", Context.MODE_PRIVATE);
					ObjectOutputStream os = new ObjectOutputStream(fos);
					os.writeObject(thisList);	
					os.flush();
					os.close();
				}
			}
			
			if(section ==4 && thisList != null){
				if(thisList.size()>0){
					// Section 4 writes the offline copy, so the favorites source file read by the
					// task stays intact.
					FileOutputStream fos = this.getBaseContext().openFileOutput("favoriteOfflineGagList", Context.MODE_PRIVATE);
					ObjectOutputStream os = new ObjectOutputStream(fos);
					os.writeObject(thisList);	
					os.flush();
					os.close();
				}
			}
		}catch (Exception e) {
		}
	}

	/**
	 * Writes each non-empty list kept from onPostExecute; files for sections that did not run keep
	 * their contents. It then ends the run.
	 */
	public void saveData(){

		try {

			if(hotGagList != null){
				if(hotGagList.size()>0){
					FileOutputStream fos = this.getBaseContext().openFileOutput("hotGagList", Context.MODE_PRIVATE);
					ObjectOutputStream os = new ObjectOutputStream(fos);
					os.writeObject(hotGagList);
					os.flush();
					os.close();	
				}
			}
			if(trendingGagList != null){
				if(trendingGagList.size()>0){
					FileOutputStream fos3 = this.getBaseContext().openFileOutput("trendingGagList", Context.MODE_PRIVATE);
					ObjectOutputStream os3 = new ObjectOutputStream( fos3);
					os3.writeObject(trendingGagList);	
					os3.flush();
					os3.close();
				}
			}

			if(voteGagList != null){
				if(voteGagList.size()>0){
					FileOutputStream fos4 = this.getBaseContext().openFileOutput("voteGagList", Context.MODE_PRIVATE);
					ObjectOutputStream os4 = new ObjectOutputStream( fos4);
					os4.writeObject(voteGagList);	
					os4.flush();
					os4.close();
				}
			}
			if(randomGagList != null){
				if(randomGagList.size()>0){
					FileOutputStream fos2 = this.getBaseContext().openFileOutput("randomGagList", Context.MODE_PRIVATE);
					ObjectOutputStream os2 = new ObjectOutputStream(fos2);
					os2.writeObject(randomGagList);	
					os2.flush();
					os2.close();
				}
			}
			if(favoriteGagList != null){
				if(favoriteGagList.size()>0){
					FileOutputStream fos5 = this.getBaseContext().openFileOutput("favoriteOfflineGagList", Context.MODE_PRIVATE);
					ObjectOutputStream os5 = new ObjectOutputStream(fos5);
					os5.writeObject(favoriteGagList);	
					os5.flush();
					os5.close();
				}
			}
			

			if(GagLoader.context!= null)
				GagLoader.context.hideLoader();
			Global.loadService = null;
			// stopSelf does not destroy the service at once; onDestroy runs later on the main
			// thread, after this method has returned and set goodEnding.
			this.stopSelf();


			SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			editor.putBoolean("serviceRunning", false);
			// The static counts are not changed by the tasks, so this sum is the requested total
			// on a fresh run, or the remaining total read at onStart on a resumed run.
			editor.putInt("currentCache", hotToCache+trendingToCache+voteToCache+randomToCache+favoriteToCache);
			editor.putInt("hotToCache", 0);
			editor.putInt("hotLastId", 0);
			editor.putInt("trendingToCache", 0);
			editor.putInt("trendingLastId", 0);
			editor.putInt("voteToCache", 0);
			editor.putInt("voteLastId", 0);
			editor.putInt("favoriteToCache", 0);
			editor.putInt("favoriteLastId", 0);
			editor.putInt("randomToCache", 0);
			editor.commit();

			
			ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
	        
			// Reads the top task; the notification is posted only when the top activity's class
			// name lies outside the app's package.
			List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
			Log.d("topActivity", "CURRENT Activity ::"+ taskInfo.get(0).topActivity.getClassName());
			if(!taskInfo.get(0).topActivity.getClassName().contains("com.mellevia.bruel.igag")){ 
				//display notification
				taskInfo.get(0).topActivity.getPackageName();
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

				int icon = R.drawable.notif;
				CharSequence tickerText = "Caching complete";
				long when = System.currentTimeMillis();

				Notification notification = new Notification(icon, tickerText, when);

				Context context = getApplicationContext();
				CharSequence contentTitle = "Offline Mode";
				CharSequence contentText = "Caching complete. Offline Mode available.";
				Intent notificationIntent = new Intent(this, GagActivity.class);
				notificationIntent.putExtra("cacheUsed", false);
				
				// Tapping the notification opens GagActivity with cacheUsed set to false, and
				// FLAG_AUTO_CANCEL removes the notification on that tap.
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
				notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
				notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

				// A fixed id means a later completion replaces an earlier notification instead of
				// adding another.
				final int WHATEVER = 1; // Could be any value
				mNotificationManager.notify(WHATEVER, notification);
			}
			// Reached only when nothing above threw; after an exception goodEnding stays false, so
			// onDestroy will reset and delete the cache.
			goodEnding=true;

			
		} catch(Exception e){
			e.printStackTrace();
		}

	}
}
