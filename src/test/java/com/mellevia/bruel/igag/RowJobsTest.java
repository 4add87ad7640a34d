/*
 * Robolectric tests of what a loaded row of GagActivity's list does when its parts are tapped, and
 * of the fullscreen and Back-key handling. Each test starts from the activity field and follows
 * what the activity produces. That may be an intent, which the test then uses to build
 * ImageActivity or CommentActivity, or it may be a toast, files on disk, or GagActivity's static
 * gagList and favoriteGagList. Looper idling and waitFor calls come before any check that depends
 * on posted work or background loads.
 */
package com.mellevia.bruel.igag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.mellevia.bruel.igag.model.Gag;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RowJobsTest extends IGagTestBase {

	/**
	 * Returns the MSCALE_X entry of the view's 3x3 image matrix, which is its horizontal zoom
	 * factor; an unscaled matrix gives 1.
	 */
	static float scaleOf(TouchImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}

	@Test
	public void tappingARowShowsItsImageWithZoom() throws Exception {
		loadedFirstRow();
		View row = activity.gagsListView.getChildAt(0);
		activity.gagsListView.performItemClick(row, 0, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(GagActivity.gagList.get(0).getImageLink(), intent.getStringExtra("imageLink"));

		// Building ImageActivity from the captured intent drives the screen the row would open;
		// the 200-pixel width matches the picture NineGagServer draws for a 460s link.
		ImageActivity image = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
		assertEquals("When you see it & you can't unsee it", image.getSupportActionBar().getTitle().toString());
		assertEquals(200, ((android.graphics.drawable.BitmapDrawable) image.imageView.getDrawable()).getBitmap().getWidth());
		shadowOf(image).clickMenuItem(R.id.menu_zoom_in);
		assertEquals(1.5f, scaleOf(image.imageView), 0.001f);
		// One zoom out from 1.5 returns to 1 and a second one leaves it there, so 1 is expected to
		// be the lower bound.
		shadowOf(image).clickMenuItem(R.id.menu_zoom_out);
		shadowOf(image).clickMenuItem(R.id.menu_zoom_out);
		assertEquals(1f, scaleOf(image.imageView), 0.001f);
		// Ten zoom-ins of 1.5 each would reach about 57.7 (1.5^10) without a limit, so the
		// expected 14 means the scale is capped.
		for (int i = 0; i < 10; i++) {
			shadowOf(image).clickMenuItem(R.id.menu_zoom_in);
		}
		assertEquals(14f, scaleOf(image.imageView), 0.001f);
		// The action bar's home item is expected to close the image screen.
		shadowOf(image).clickMenuItem(android.R.id.home);
		assertTrue(image.isFinishing());
	}

	@Test
	public void commentButtonOpensTheCommentsPage() throws Exception {
		GagActivity.LolViewHolder holder = loadedFirstRow();
		holder.commentButton.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		String link = GagActivity.gagList.get(0).getCommentLink();
		assertEquals(link, intent.getStringExtra("commentLink"));

		CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
		WebView webView = comments.webView;
		assertEquals(link, shadowOf(webView).getLastLoadedUrl());
		// An ordinary link followed inside the comments page loads in the same web view. Refresh
		// reloads the comment link, and a Facebook comment-window URL is expected to leave the
		// last loaded URL unchanged.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://9gag.com/gag/4821001");
		assertEquals("http://9gag.com/gag/4821001", shadowOf(webView).getLastLoadedUrl());
		shadowOf(comments).clickMenuItem(R.id.menu_refresh);
		assertEquals(link, shadowOf(webView).getLastLoadedUrl());
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.facebook.com/connect/window_comm.php?a=1");
		assertEquals(link, shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void shareButtonSendsTitleAndLink() throws Exception {
		GagActivity.LolViewHolder holder = loadedFirstRow();
		holder.shareButton.performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// The expected text is the title, then " #iGag - ", then the gag link after one extra
		// space.
		assertEquals("When you see it & you can't unsee it #iGag -  http://9gag.com/gag/4821001", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void saveButtonWritesEachImageAsPngOrToastsTheFailure() throws Exception {
		GagActivity.LolViewHolder holder = loadedFirstRow();
		// Saved images go to an iGag folder on external storage and are named after the gag id
		// with a .png extension.
		File dir = new File(Environment.getExternalStorageDirectory(), "iGag");
		holder.saveButton.performClick();
		assertEquals("Image was saved to \n" + dir.getAbsolutePath() + "/4821001.png!", ShadowToast.getTextOfLatestToast());
		assertEquals(200, android.graphics.BitmapFactory.decodeFile(new File(dir, "4821001.png").getPath()).getWidth());
		GagActivity.LolViewHolder second = (GagActivity.LolViewHolder) activity.gagsListView.getChildAt(1).getTag();
		// The second row must have its image loaded before its save button has anything to write.
		waitFor(() -> second.isLoaded);
		second.saveButton.performClick();
		assertTrue(new File(dir, "4821002.png").exists());
		assertTrue(new File(dir, "4821001.png").exists());

		// Emptying the folder and putting a plain file at its path means the next save cannot use
		// that folder, so a failure toast is expected.
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
		assertTrue(dir.createNewFile());
		holder.saveButton.performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Image could not be saved!"));
	}

	@Test
	public void starAddsAndRemovesFavoritesAndTheyAreReadBackAtNextStart() throws Exception {
		GagActivity.LolViewHolder holder = loadedFirstRow();
		holder.favoriteButton.performClick();
		// Idling the main looper runs the work the click posted before the favourite list and the
		// star are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4821001, GagActivity.favoriteGagList.get(0).getId());
		assertEquals(R.drawable.star_yellow, shadowOf(holder.favoriteButton.getDrawable()).getCreatedFromResId());
		assertTrue(new File(activity.getFilesDir(), "favoriteGagList").exists());

		// After startApp runs again, the single favourite is expected to still be present.
		startApp();
		assertEquals(1, GagActivity.favoriteGagList.size());
		assertEquals(4821001, GagActivity.favoriteGagList.get(0).getId());

		GagActivity.LolViewHolder row = loadedFirstRow();
		// Navigation item 4 is expected to show the favourite with a yellow star. Removing it
		// there empties both favoriteGagList and the shown gagList.
		activity.actionBar.setSelectedNavigationItem(4);
		waitForFeed(activity);
		waitForRowImage(activity);
		row = (GagActivity.LolViewHolder) activity.gagsListView.getChildAt(0).getTag();
		assertEquals(R.drawable.star_yellow, shadowOf(row.favoriteButton.getDrawable()).getCreatedFromResId());
		// A visible loader makes the star refuse changes with a toast and leaves the favourite
		// list at one entry.
		activity.loader.setVisibility(View.VISIBLE);
		row.favoriteButton.performClick();
		assertEquals("You cannot add or remove favorites while caching.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, GagActivity.favoriteGagList.size());
		activity.loader.setVisibility(View.GONE);
		row.favoriteButton.performClick();
		assertTrue(GagActivity.favoriteGagList.isEmpty());
		assertTrue(GagActivity.gagList.isEmpty());
	}

	@Test
	public void fullscreenThenBackRestoresAndBackTwiceExits() throws Exception {
		activity = startApp();
		waitForFeed(activity);
		shadowOf(activity).clickMenuItem(R.id.menu_fullscreen);
		assertFalse(activity.actionBar.isShowing());
		assertEquals("To exit Fullscreen Mode press the Back Key.", ShadowToast.getTextOfLatestToast());
		// Back while in fullscreen brings the action bar back once a second of looper time has
		// passed, without finishing the activity.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(activity.actionBar.isShowing());
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		assertEquals("Press the 'Back' key again to exit iGag.", ShadowToast.getTextOfLatestToast());
		// After 2.1 seconds the first Back no longer counts, so the next press only shows the
		// toast again and the press right after it finishes the activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
