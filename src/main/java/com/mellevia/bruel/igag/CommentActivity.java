/*
 * Shows a gag's comment thread in a WebView with JavaScript on, using the "commentLink" and
 * "title" extras from the starting intent. The link is loaded once on create, again on refresh,
 * and again whenever the page tries to open the comment-window address. Leaving by Back or by the
 * home button plays the same enter2/leave2 transition.
 */
package com.mellevia.bruel.igag;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class CommentActivity extends SherlockActivity{
	TextView titleView;
	WebView webView;
	String commentLink;
	String title;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The home button plays this same pair, so both ways out look alike.
		overridePendingTransition(R.animator.animation_enter2,
				R.animator.animation_leave2);
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.nav_bg));
		
		Bundle bundle = getIntent().getExtras();
		// Both extras are read straight from the bundle, so the starting intent must carry them.
		commentLink = bundle.getString("commentLink");
		title = bundle.getString("title");
		actionBar.setTitle(title);
		
		webView = (WebView)findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(commentLink);
		webView.setWebViewClient(new MyWebViewClient());
		System.out.println(commentLink);
		webView.setBackgroundColor(0xFF000000);
	}	
	
	class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			System.out.println("[URL] "+url);
			
			// A URL containing this endpoint is not followed; the original comment link is
			// reloaded instead, so the view stays on the thread.
			if (url.contains("https://www.facebook.com/connect/window_comm.php?")) {
				webView.loadUrl(commentLink);
			}
			else {
			webView.loadUrl(url);
			}
			// Returning true tells the WebView the navigation was handled here, since both
			// branches already called loadUrl.
			return true;
		}
		
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.refresh, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				overridePendingTransition(R.animator.animation_enter2,
						R.animator.animation_leave2);
				break;
			case R.id.menu_refresh:
				// Refresh reloads the starting link, not the page currently shown.
				webView.loadUrl(commentLink);
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
}
