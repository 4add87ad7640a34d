/*
 * Scrapes the site's mobile pages into Gag objects and runs the login and voting requests against
 * it on a small thread pool. setup must run first, because it stores the activity and creates the
 * executor and the cookie context that later calls use. HttpRequester logs in. Its POST fills the
 * shared cookie store, and each vote that HttpPoster sends through the same context reuses those
 * cookies. likeGag and unlikeGag move a gag between states 0, 1 and 2, update the on-screen
 * counters at once, save the state locally and queue the POST. Results reach the UI through
 * ShowToast and FinishActivity, posted with runOnUiThread.
 */
package com.mellevia.bruel.igag;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.widget.Toast;

import com.WazaBe.HoloEverywhere.HoloToast;
import com.mellevia.bruel.igag.model.Gag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class GagLoader {
	/**
	 * Set by setup(). Preferences, drawables and the UI-thread toasts all go through it.
	 */
	public static GagActivity context;
	/**
	 * Three worker threads run all login and vote requests, so the calling thread never waits on
	 * the network.
	 */
	public static ExecutorService executorService;
	public static HtmlCleaner cleaner;
	public static BasicHttpContext mHttpContext;
	/**
	 * Bound to mHttpContext in setup. The login POST fills it, and each vote POST reuses it, which
	 * is how votes carry the session.
	 */
	public static CookieStore mCookieStore;
	/**
	 * Set only by HttpRequester after a login response. Like and unlike check it before sending
	 * anything.
	 */
	public static boolean isLoggedIn;
	public static String HOT_URL = "http://m.9gag.com/hot/";
	public static String TRENDING_URL = "http://m.9gag.com/trending/";
	public static String VOTE_URL = "http://m.9gag.com/vote/";
	public static String RANDOM_URL = "http://m.9gag.com/random/";
	public static String GAG_LIKE_LINK = "https://9gag.com/vote/like/id/";
	public static String GAG_HATE_LINK = "https://9gag.com/vote/dislike/id/";
	public static String GAG_RESET_LINK = "https://9gag.com/vote/unlike/id/";
	
	/**
	 * With a saved autologin flag, the stored credentials are submitted at once. If they are
	 * rejected, HttpRequester clears them.
	 */
	public static void setup(GagActivity inContext){
		context = inContext;
		executorService = Executors.newFixedThreadPool(3);
		mHttpContext = new BasicHttpContext();
		mCookieStore = new BasicCookieStore();
		mHttpContext.setAttribute(ClientContext.COOKIE_STORE, mCookieStore);
		
		final SharedPreferences settings = context.getSharedPreferences("iGagLogin", 0);
		final String user = settings.getString("username", "");
		final String pass = settings.getString("password", "");
		final boolean autologin = settings.getBoolean("shouldAutologin", false);
		if (autologin) login(user, pass);
	}
	
	
	/**
	 * Created on first use and then reused for every page parse.
	 */
	private static HtmlCleaner getCleaner() {
		if (cleaner == null) {
			cleaner = new HtmlCleaner();
		}
		return cleaner;
	}
	
	/**
	 * Sections 0 to 2 pick a listing, and any other number falls back to hot.
	 */
	private static String getLoadURL(int section, int lastLoadedId) {
		String toLoad;
		switch (section) {
			case 0: 
				toLoad = HOT_URL;
				break;
			case 1:
				toLoad = TRENDING_URL;
				break;
			case 2:
				toLoad = VOTE_URL;
				break;
			default: 
				toLoad = HOT_URL;
		}
		// Zero means the first page. Otherwise the page after that id is requested, e.g. section 1
		// with id 12345 gives TRENDING_URL + "id/12345".
		if (lastLoadedId != 0){
			toLoad += "id/" + lastLoadedId;
		}
		return toLoad;
	}
	
	public static void login(String username, String password) {
		String url = "https://9gag.com/login";
		// A null LoginActivity means that on success only a toast appears, on the main activity.
		executorService.submit(new HttpRequester(url, username, password, null));
	}
	
	public static void login(String username, String password, LoginActivity login) {
		String url = "https://9gag.com/login";
		// With a LoginActivity, a successful login shows the toast there and then closes it
		// through FinishActivity.
		executorService.submit(new HttpRequester(url, username, password, login));
	}

	/**
	 * State 0 is neutral, 1 is liked and 2 is disliked. Like moves 0 or 2 to 1, and 1 back to 0.
	 * The holder's icons and counters change before the server answers; a null holder skips that.
	 */
	public static void likeGag(Gag thisGag, GagActivity.LolViewHolder holder) {
		if (!isLoggedIn) {
			Intent intent = new Intent(Global.activity, LoginActivity.class);
			Global.activity.startActivity(intent);
			Global.activity.overridePendingTransition(R.animator.animation_enter,
					R.animator.animation_leave);
		}else {
			String url = "";
			switch (thisGag.getState()) {
				case 0: // in case of neutral (0), increase like in both server & bkgnd
					url = GAG_LIKE_LINK;
					thisGag.setState(1);
					if (holder != null) {
						holder.likeButton.setImageDrawable(GagLoader.context.getResources().getDrawable(R.drawable.likes_toggle));
						holder.unlikeButton.setImageDrawable(GagLoader.context.getResources().getDrawable(R.drawable.unlikes));
						holder.numOfLikes.setText(String.valueOf(Integer.parseInt(holder.numOfLikes.getText().toString())+1));
					}
					break;
				case 1: // if In bkgnd is liked (1), reset server to 0
					url = GAG_RESET_LINK;
					thisGag.setState(0);
					if (holder != null) {
						holder.likeButton.setImageDrawable(GagLoader.context.getResources().getDrawable(R.drawable.likes));
						holder.unlikeButton.setImageDrawable(GagLoader.context.getResources().getDrawable(R.drawable.unlikes));
						holder.numOfLikes.setText(String.valueOf(Integer.parseInt(holder.numOfLikes.getText().toString())-1));
					}
					break;
				case 2: // if In bkgnd is hated (2), increase like in both server & bkgnd
					url = GAG_LIKE_LINK;
					thisGag.setState(1);
					if (holder != null) {
						holder.likeButton.setImageDrawable(GagLoader.context.getResources().getDrawable(R.drawable.likes_toggle));
						holder.unlikeButton.setImageDrawable(GagLoader.context.getResources().getDrawable(R.drawable.unlikes));
						// Moving from dislike to like shifts one vote: dislikes go down by one and
						// likes go up by one.
						holder.numOfUnlikes.setText(String.valueOf(Integer.parseInt(holder.numOfUnlikes.getText().toString())-1));
						holder.numOfLikes.setText(String.valueOf(Integer.parseInt(holder.numOfLikes.getText().toString())+1));
					}
					break;
			}
			// The new state is stored under the gag id as key before the POST is queued, so it is
			// kept even if the request fails.
			SharedPreferences settings = context.getSharedPreferences("iGagLikes", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(String.valueOf(thisGag.getId()), thisGag.getState());
			editor.commit();
			// E.g. a neutral gag with id 42 posts to GAG_LIKE_LINK + "42".
			url += thisGag.getId();
			HttpPoster requester = new HttpPoster(url);
			executorService.submit(requester);
		}
		
	}
	
	/**
	 * Joins lines without their line breaks. A read error is printed, and whatever was read so far
	 * is returned.
	 */
	public static StringBuilder inputStreamToString(InputStream is) {
	    String line = "";
	    StringBuilder total = new StringBuilder();
	    
	    // Wrap a BufferedReader around the InputStream
	    BufferedReader rd = new BufferedReader(new InputStreamReader(is));

	    try {
	    	// Read response until the end
	    	while ((line = rd.readLine()) != null) { 
	    	   total.append(line); 
	    	}
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
	    
	    // Return full string
	    return total;
	}
	
	/**
	 * Same as inputStreamToString, but the body is gunzipped first. If the gzip header is bad, the
	 * constructor throws and an empty result comes back.
	 */
	public static StringBuilder loginInputStreamToString(InputStream is) {
	    String line = "";
	    StringBuilder total = new StringBuilder();
	    
	    // Wrap a BufferedReader around the InputStream
	    GZIPInputStream gzis;
		try {
			gzis = new GZIPInputStream(is);
			BufferedReader rd = new BufferedReader(new InputStreamReader(gzis));
		    // Read response until the end
		    while ((line = rd.readLine()) != null) { 
		       total.append(line); 
		    }
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
	    // Return full string
	    return total;
	}
	
	/**
	 * Keeps only the lines containing "csrftoken", joined together, so that HttpRequester searches
	 * just those for the token.
	 */
	public static StringBuilder csrfInputStreamToString(InputStream is) {
	    String line = "";
	    StringBuilder total = new StringBuilder();
	    
	    // Wrap a BufferedReader around the InputStream
	    GZIPInputStream gzis;
		try {
			gzis = new GZIPInputStream(is);
			BufferedReader rd = new BufferedReader(new InputStreamReader(gzis));
		    // Read response until the end
		    while ((line = rd.readLine()) != null) { 
		    	if (line.contains("csrftoken"))
		    		total.append(line); 
		    }
		} catch (IOException e) {
			e.printStackTrace();
		}
	    // Return full string
	    return total;
	}

	/**
	 * Dislike mirror of likeGag: 0 or 1 goes to 2, and 2 resets to 0. The holder is used without a
	 * null check here, so callers must pass one.
	 */
	public static void unlikeGag(Gag thisGag, GagActivity.LolViewHolder holder) {
		if (!isLoggedIn) {
			Intent intent = new Intent(Global.activity, LoginActivity.class);
			Global.activity.startActivity(intent);
			Global.activity.overridePendingTransition(R.animator.animation_enter,
					R.animator.animation_leave);
		}else {
			String url = "";
			switch (thisGag.getState()) {
			case 0://in case of neutral, hate in both background & server
				url = GAG_HATE_LINK;
				thisGag.setState(2);
				holder.likeButton.setImageDrawable(GagLoader.context.getResources().getDrawable(R.drawable.likes));
				holder.unlikeButton.setImageDrawable(GagLoader.context.getResources().getDrawable(R.drawable.unlikes_toggle));
				holder.numOfUnlikes.setText(String.valueOf(Integer.parseInt(holder.numOfUnlikes.getText().toString())+1));
				break;
			case 1://if in bkgnd is like, hate in both
				url = GAG_HATE_LINK;
				thisGag.setState(2);
				holder.likeButton.setImageDrawable(GagLoader.context.getResources().getDrawable(R.drawable.likes));
				holder.unlikeButton.setImageDrawable(GagLoader.context.getResources().getDrawable(R.drawable.unlikes_toggle));
				holder.numOfUnlikes.setText(String.valueOf(Integer.parseInt(holder.numOfUnlikes.getText().toString())+1));
				// Moving from liked to disliked shifts one vote across both counters.
				holder.numOfLikes.setText(String.valueOf(Integer.parseInt(holder.numOfLikes.getText().toString())-1));
				break;
			case 2: //in bkgnd is hate, reset both
				url = GAG_RESET_LINK;
				thisGag.setState(0);
				holder.likeButton.setImageDrawable(GagLoader.context.getResources().getDrawable(R.drawable.likes));
				holder.unlikeButton.setImageDrawable(GagLoader.context.getResources().getDrawable(R.drawable.unlikes));
				holder.numOfUnlikes.setText(String.valueOf(Integer.parseInt(holder.numOfUnlikes.getText().toString())-1));
				break;
		}
		url += thisGag.getId();
		SharedPreferences settings = context.getSharedPreferences("iGagLikes", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(String.valueOf(thisGag.getId()), thisGag.getState());
		editor.commit();
		HttpPoster requester = new HttpPoster(url);
		executorService.submit(requester);
		}
	}
	
	/**
	 * Fetches and parses the listing page in one step. Network and parse failures go to the
	 * caller.
	 */
	public static TagNode getGagPage(int section, int lastLoadedId) throws Exception {
		TagNode document = null;
		try {
			document = getCleaner().clean(new URL(getLoadURL(section, lastLoadedId)));
		} catch (Exception e) {
			throw e;
		}
		return document;
	}
	
	public static Gag getRandomGag() throws Exception {
		return getSingleGag(RANDOM_URL);
	}
	
	public static Gag getSingleGag(int gagId) throws Exception {
		return getSingleGag("http://m.9gag.com/gag/" + gagId);
	}
	
	/**
	 * Reads one gag page by fixed XPath positions, each taking the first match, so a page without
	 * those nodes throws. Vote counts lose their separators, e.g. "1,234" becomes 1234.
	 */
	public static Gag getSingleGag(String url) throws Exception {
		
		TagNode document = null;
		try {
			document = getCleaner().clean(new URL(url));
		} catch (Exception e) {
			throw e;
		}
		
		String title = StringEscapeUtils.unescapeHtml4((((TagNode) document.evaluateXPath("//*[@id='content']/div[1]/div[1]/h2")[0]).getText().toString()));
		TagNode imageLinkNode = ((TagNode) document.evaluateXPath("//*[@id='content']/div[1]/div[1]/div[1]/img")[0]);
		String imageLink = imageLinkNode.getAttributeByName("src");
		int likes = Integer.parseInt(((TagNode) document.evaluateXPath("//*[@id='content']/div[1]/div[1]/div[4]/p[1]/span[1]")[0]).getText().toString().replace(",", ""));
		int unlikes = Integer.parseInt(((TagNode) document.evaluateXPath("//*[@id='content']/div[1]/div[1]/div[4]/p[1]/span[2]")[0]).getText().toString().replace(",", ""));
		
		String imageFileName = imageLink.split("/")[4];
		int gagId = Integer.parseInt(imageFileName.split("_")[0]);
		
		// Only the href part of this embed address changes with the gag id.
		String commentLink = "https://www.facebook.com/plugins/comments.php?"
				+ "api_key=YOUR_FACEBOOK_APP_ID&channel_url=https%3A%2F%2Fs-static.ak.fbcdn.net%2Fconnect%2F"
				+ "xd_proxy.php%3Fversion%3D3%23cb%3Df222177594%26origin%3Dhttp%253A%252F%252Fm.9gag.com%252F"
				+ "f33926ccd4%26relation%3Dparent.parent%26transport%3Dpostmessage&colorscheme=dark"
				+ "&href=http%3A%2F%2F9gag.com%2Fgag%2F" + gagId
				+ "&locale=en_US&numposts=5&sdk=joey&width=320";
		
		// The HD link is the same image path with the size suffix swapped.
		String hdImageLink = imageLink.replace("_460s", "_700b");
		String gagUrl = "http://9gag.com/gag/"+gagId;
		
		return new Gag(gagId, gagUrl, title, imageLink, hdImageLink, likes, unlikes, commentLink);
	}	
	
	/**
	 * Sends an empty POST through the shared context, so session cookies go with it. The response
	 * is only printed, and network errors are dropped.
	 */
	static class HttpPoster implements Runnable {
		String url;
		
		HttpPoster(String url) {
			this.url = url;
		}
		
		public void run() {
			// A new client is made for each request and closed once it finishes.
			HttpClient httpClient = AndroidHttpClient.newInstance("Android");
			HttpPost httppost = new HttpPost(url);
			try {
				// Execute HTTP Post Request
				HttpResponse response = httpClient.execute(httppost, mHttpContext);
				
				System.out.println(inputStreamToString(response.getEntity().getContent()));
				
			} catch (ClientProtocolException e) {
				
			} catch (IOException e) {
				
			}
			((AndroidHttpClient) httpClient).close();
		}
	}
	
	/**
	 * Logs in in two steps. A gzip GET of the login page yields a CSRF token and cookies, then a
	 * form POST sends the credentials with them. The outcome sets isLoggedIn, updates the stored
	 * credentials and shows a toast.
	 */
	static class HttpRequester implements Runnable {
		
		String url;
		String username;
		String password;
		String csrfToken;
		LoginActivity login;
		
		HttpRequester(String url, String username, String password, LoginActivity login) {
			this.url = url;
			this.username = username;
			this.password = password;
			this.login = login;
		}
	
		public void run() {
			try {
				
				HttpClient httpClient = AndroidHttpClient.newInstance("Android");
				HttpClientParams.setCookiePolicy(httpClient.getParams(), CookiePolicy.BROWSER_COMPATIBILITY);
				HttpGet httpRequest = new HttpGet(url);
				httpRequest.addHeader("Accept-Encoding", "gzip");
				
				HttpResponse response = null;
				try {
					// Execute HTTP Get Request
					response = httpClient.execute(httpRequest);
					
					String result = csrfInputStreamToString(response.getEntity().getContent()).toString();
					int tokenIndex = result.indexOf("value=");
					// tokenIndex + 7 skips the six characters of value= plus the opening quote,
					// then takes the 32 characters after it.
					csrfToken = result.substring(tokenIndex + 7, tokenIndex + 7 + 32);
					
					HttpPost httppost = new HttpPost(url);
					
					// Rebuilds a Cookie header from the name=value part of each Set-Cookie, e.g.
					// "a=1; path=/" and "b=2" give "a=1;b=2;". The GET ran without the shared
					// context, so these cookies are sent by hand.
					String cookie = "";
					for (int i = 0; i < response.getAllHeaders().length; i++)
						if (response.getAllHeaders()[i].getName().contains("Set-Cookie"))
							cookie += response.getAllHeaders()[i].getValue().split(";")[0]+";";
					
					httppost.addHeader("Cookie", cookie);
					httppost.addHeader("Accept-Encoding", "gzip");
					httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
					
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
					nameValuePairs.add(new BasicNameValuePair("username", username));
					nameValuePairs.add(new BasicNameValuePair("password", password));
					nameValuePairs.add(new BasicNameValuePair("csrftoken", csrfToken));
					nameValuePairs.add(new BasicNameValuePair("type", "login"));
					
					try {
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
						
						// This POST does use the shared context, so cookies from its response go
						// into mCookieStore for later votes.
						HttpResponse responsePost = httpClient.execute(httppost, mHttpContext);
						// Only a 302 redirect counts as success. Any other status is taken as a
						// rejected login.
						if (responsePost.getStatusLine().getStatusCode() == 302) {
							//good login
							System.out.println("Good Login");
							GagLoader.isLoggedIn = true;
							
							// A good login saves the credentials and turns autologin on, so that
							// setup will submit them next time.
							final SharedPreferences settings = context.getSharedPreferences("iGagLogin", 0);
							SharedPreferences.Editor edit = settings.edit();
							edit.putString("username", username);
							edit.putString("password", password);
							edit.putBoolean("shouldAutologin", true);
							edit.commit();
							
							
							ShowToast toast = new ShowToast("Welcome back, "+username+"!", true);
							if (login != null) {
								login.runOnUiThread(toast);
								FinishActivity finishActivity = new FinishActivity(login);
								login.runOnUiThread(finishActivity);
							}
							else {
								context.runOnUiThread(toast);
							}
						}
						else {
							//bad login
							final SharedPreferences settings = context.getSharedPreferences("iGagLogin", 0);
							// A rejected login clears the stored credentials and autologin, so
							// setup does not retry them.
							SharedPreferences.Editor edit = settings.edit();
							edit.putString("username", "");
							edit.putString("password", "");
							edit.putBoolean("shouldAutologin", false);
							edit.commit();
							System.out.println("Bad Login");
							GagLoader.isLoggedIn = false;
							ShowToast toast = new ShowToast("Login unsuccessful! Please re-check your username and password!" +
									" Facebook login is not supported at the moment.", false);
							// This toast always goes through the main activity, and a
							// LoginActivity that was passed in is left open.
							context.runOnUiThread(toast);
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				((AndroidHttpClient) httpClient).close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
		
	/**
	 * Posted with runOnUiThread so that goBack runs on the UI thread after a successful login from
	 * the login screen.
	 */
	static class FinishActivity implements Runnable {
		LoginActivity login;
		
		public FinishActivity(LoginActivity login) {
			this.login = login;
		}
		
		public void run() {
			login.goBack();
		}
	}
	
	/**
	 * Shows a long toast on the main activity. With switchLogin set, it also relabels the login
	 * menu entry.
	 */
	static class ShowToast implements Runnable {
		 String message;
		 boolean switchLogin;
		 
		 public ShowToast(String mesString, boolean switchLogin) {
			 this.message = mesString;
			 this.switchLogin = switchLogin;
		 }
		 
		 public void run() {
			 HoloToast.makeText(context, this.message, Toast.LENGTH_LONG).show();
			 // The fourth menu item (index 3) is relabelled, so the options menu must already
			 // exist with at least four items.
			 if (switchLogin)
				 context.menu.getItem(3).setTitle("Logout"); 
		 }
	 }
}
