/*
 * Tests offline mode: caching chosen sections to storage through GoOfflineActivity and
 * LoadService, the storage checks before that, cancelling, resuming an interrupted run, and
 * browsing and leaving the cache. setUpDevice gives each test a mounted card with room and iGag as
 * the front task. startCaching sets GoOfflineActivity's controls, confirms, and runs the service
 * start it asked for. Results are read back from serialized lists in private files, the PNGs under
 * iGag/Cache, the "serviceRunning" preference and GagActivity's progress views.
 */
package com.mellevia.bruel.igag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mellevia.bruel.igag.model.Gag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class OfflineTest extends IGagTestBase {
	/** The host set up as a device with a mounted SD card of 100 MB, iGag in front. */
	@Before
	public void setUpDevice() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Robolectric's StatFs uses 4096-byte blocks, so 25600 available blocks is 104857600
		// bytes.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 25600, 25600, 25600);
		inFront(GagActivity.class.getName());
	}

	/**
	 * Makes the running-tasks list hold one task whose top activity has the given class name,
	 * which is how a test puts iGag or another app in front.
	 */
	static void inFront(String className) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("x", className);
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	@SuppressWarnings("unchecked")
	List<Integer> cached(String file) throws Exception {
		ObjectInputStream in = new ObjectInputStream(activity.openFileInput(file));
		List<Integer> ids = FeedTest.ids((List<Gag>) in.readObject());
		in.close();
		return ids;
	}

	/** Picks sections in GoOfflineActivity, starts LoadService as it asks, and returns once it has started. */
	void startCaching(int hot, int random, boolean favorites) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.menu_offline);
		GoOfflineActivity offline = Robolectric.buildActivity(GoOfflineActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		offline.hotCheckbox.setChecked(hot > 0);
		offline.hotSeekbar.setProgress(hot);
		offline.randomCheckbox.setChecked(random > 0);
		offline.randomSeekbar.setProgress(random);
		offline.favoriteCheckbox.setChecked(favorites);
		// Confirming in GoOfflineActivity finishes it and asks for LoadService; Robolectric only
		// records that start, so the service is built and given startCommand here.
		shadowOf(offline).clickMenuItem(R.id.menu_offline);
		assertTrue(offline.isFinishing());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(LoadService.class, service).create().startCommand(0, 1);
	}

	/**
	 * Starts the app, caches two hot gags and waits for the progress loader to hide.
	 */
	void cacheHot() throws Exception {
		activity = startApp();
		waitForFeed(activity);
		startCaching(2, 0, false);
		waitFor(() -> activity.loader.getVisibility() == View.GONE);
	}

	@Test
	public void cachingSavesChosenSectionsWithProgress() throws Exception {
		activity = startApp();
		waitForFeed(activity);
		waitForRowImage(activity);
		((GagActivity.LolViewHolder) activity.gagsListView.getChildAt(0).getTag()).favoriteButton.performClick();
		startCaching(2, 1, true);
		assertEquals(View.VISIBLE, activity.loader.getVisibility());
		waitFor(() -> activity.loader.getVisibility() == View.GONE);
		// The total is 2 hot + 1 random + 1 favorite = 4 gags.
		assertEquals("4/4", activity.cacheValue.getText().toString());
		assertEquals("100%", activity.cachePercentage.getText().toString());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Offline Mode is now available"));
		assertEquals(Arrays.asList(4821001, 4821002), cached("hotGagList"));
		assertEquals(1, cached("randomGagList").size());
		assertEquals(Arrays.asList(4821001), cached("favoriteOfflineGagList"));
		File cache = new File(Environment.getExternalStorageDirectory(), "iGag/Cache");
		// Each image is stored as a PNG named by gag id; the hot one keeps its 200-pixel width.
		assertEquals(200, android.graphics.BitmapFactory.decodeFile(new File(cache, "4821002.png").getPath()).getWidth());
		assertTrue(new File(cache, cached("randomGagList").get(0) + ".png").exists());
		// The default of true shows that serviceRunning was written false when caching ended.
		assertFalse(activity.getSharedPreferences(GagActivity.PREFS_NAME, 0).getBoolean("serviceRunning", true));
	}

	@Test
	public void storageChecksAndSectionChoices() throws Exception {
		activity = startApp();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shadowOf(activity).clickMenuItem(R.id.menu_offline);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Offline Mode requires external storage"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 1000 blocks of 4096 bytes is 4096000 bytes, below the 60MB the toast asks for, so no
		// activity starts.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 25600, 1000, 1000);
		shadowOf(activity).clickMenuItem(R.id.menu_offline);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Offline Mode requires up to 60MB"));
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 25600, 25600, 25600);
		shadowOf(activity).clickMenuItem(R.id.menu_offline);
		GoOfflineActivity offline = Robolectric.buildActivity(GoOfflineActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		offline.voteCheckbox.setChecked(true);
		assertEquals(View.VISIBLE, offline.voteCell.getVisibility());
		offline.voteSeekbar.setProgress(0);
		// The vote seekbar does not go below 1: asking for 0 leaves 1, and the label shows it.
		assertEquals(1, offline.voteSeekbar.getProgress());
		assertEquals("1", offline.currentVote.getText().toString());
		offline.voteCheckbox.setChecked(false);
		assertEquals(View.GONE, offline.voteCell.getVisibility());
		offline.favoriteCheckbox.setChecked(true);
		assertEquals("You don't have any favorites yet!", ShadowToast.getTextOfLatestToast());
		// Ticking favorites with none saved unticks the box again, with a toast.
		assertFalse(offline.favoriteCheckbox.isChecked());
		shadowOf(offline).clickMenuItem(R.id.menu_offline);
		assertEquals("You must select at least one section to be cached.", ShadowToast.getTextOfLatestToast());
		// With no section ticked, confirming keeps GoOfflineActivity open.
		assertFalse(offline.isFinishing());
	}

	@Test
	public void notificationWhenIGagIsNotInFront() throws Exception {
		// With another app's class on top, the finished run posts a "Caching complete"
		// notification.
		inFront("com.example.other.Activity");
		cacheHot();
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Caching complete", shadowOf(nm).getAllNotifications().get(0).tickerText.toString());
	}

	@Test
	public void offlineMenuWhileCachingCancels() throws Exception {
		activity = startApp();
		waitForFeed(activity);
		synchronized (server) { // the site holds its answers while the user cancels
			startCaching(3, 0, false);
			// The offline item in GagActivity during a run cancels it: a toast, a hidden loader
			// and a stop of LoadService.
			shadowOf(activity).clickMenuItem(R.id.menu_offline);
			assertEquals("Caching cancelled.", ShadowToast.getTextOfLatestToast());
			assertEquals(View.GONE, activity.loader.getVisibility());
			assertEquals(LoadService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
			// Robolectric records the stop without destroying the service, so onDestroy is called
			// by hand to check that it clears serviceRunning.
			LoadService.serviceContext.onDestroy();
			assertFalse(activity.getSharedPreferences(GagActivity.PREFS_NAME, 0).getBoolean("serviceRunning", true));
		}
		// Once the server's lock is released the hot task can finish, so it is waited for before
		// the test ends.
		waitFor(() -> LoadService.serviceContext.hotTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
	}

	@Test
	public void cachingEndsAtTheEndOfASectionAndWhenTheSiteIsDown() throws Exception {
		activity = startApp();
		waitForFeed(activity);
		startCaching(20, 0, false);
		waitFor(() -> activity.loader.getVisibility() == View.GONE);
		// Asking for 20 hot gags stores only 12, where the hot section ends.
		assertEquals(12, cached("hotGagList").size());

		server.stop();
		// The preferences mimic an interrupted run with hot and random gags still to cache; a
		// fresh service started with the site down ends the run, leaves the hot list at 12 and
		// writes no random list.
		activity.getSharedPreferences(GagActivity.PREFS_NAME, 0).edit().putBoolean("serviceRunning", true)
				.putInt("hotToCache", 2).putInt("hotLastId", 0).putInt("randomToCache", 2).commit();
		Robolectric.buildService(LoadService.class).create().startCommand(0, 1);
		waitFor(() -> !activity.getSharedPreferences(GagActivity.PREFS_NAME, 0).getBoolean("serviceRunning", true));
		assertEquals(12, cached("hotGagList").size());
		assertFalse(activity.getFileStreamPath("randomGagList").exists());
		server.start();
	}

	@Test
	public void serviceResumesFromTheCountsSavedInPreferences() throws Exception {
		activity = startApp();
		List<Gag> done = new ArrayList<Gag>();
		for (int id = 4821001; id <= 4821003; id++) {
			done.add(new Gag(id, "u", "t", "i", "h", 0, 0, "c"));
		}
		ObjectOutputStream out = new ObjectOutputStream(activity.openFileOutput("hotGagList", 0));
		out.writeObject(done);
		out.close();
		// Resume state: three gags saved, last id 4821003, progress 3 of 5 and 2 hot gags left, so
		// the run adds 4821004 and 4821005 and ends at 5/5.
		activity.getSharedPreferences(GagActivity.PREFS_NAME, 0).edit().putBoolean("serviceRunning", true)
				.putInt("hotToCache", 2).putInt("hotLastId", 4821003).putInt("currentProgress", 3).putInt("maxCache", 5).commit();
		Robolectric.buildService(LoadService.class).create().startCommand(0, 1);
		waitFor(() -> !activity.getSharedPreferences(GagActivity.PREFS_NAME, 0).getBoolean("serviceRunning", true));
		assertEquals(Arrays.asList(4821001, 4821002, 4821003, 4821004, 4821005), cached("hotGagList"));
		assertEquals("5/5", activity.cacheValue.getText().toString());
	}

	@Test
	public void offlineModeShowsTheCacheAndGoesBackOnline() throws Exception {
		cacheHot();
		// Entering offline mode shows the cached hot gags, saves offlineMode, hides menu item 1
		// and hides each row's comment button.
		shadowOf(activity).clickMenuItem(R.id.menu_offline);
		assertEquals("Offline Mode activated.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.getSharedPreferences(GagActivity.PREFS_NAME, 0).getBoolean("offlineMode", false));
		assertEquals(Arrays.asList(4821001, 4821002), FeedTest.ids(GagActivity.gagList));
		assertFalse(activity.menu.getItem(1).isVisible());
		waitForRowImage(activity);
		assertEquals(View.GONE, ((GagActivity.LolViewHolder) activity.gagsListView.getChildAt(0).getTag()).commentButton.getVisibility());

		activity.actionBar.setSelectedNavigationItem(2);
		// Choosing a section with no cache shows a toast and puts the selection back on item 0
		// without touching the list.
		assertEquals("The 'Vote' section is not cached.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, activity.actionBar.getSelectedNavigationIndex());
		assertEquals(2, GagActivity.gagList.size());

		shadowOf(activity).clickMenuItem(R.id.menu_offline);
		// Going back online shows menu item 1 again and reloads the first page of five gags.
		assertEquals("Online Mode activated.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.menu.getItem(1).isVisible());
		waitForFeed(activity);
		assertEquals(5, GagActivity.gagList.size());
	}

	/**
	 * Searches a view tree depth-first for the first Button whose text matches exactly, and
	 * returns null if none does.
	 */
	static Button button(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = button(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void oldCacheDialogAndStartInOfflineMode() throws Exception {
		cacheHot();
		activity = startApp();
		waitForFeed(activity);
		shadowOf(activity).clickMenuItem(R.id.menu_offline);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// With an old cache present, the offline item offers a dialog; "Start Caching" deletes the
		// old hot list and opens GoOfflineActivity.
		button(dialog.getWindow().getDecorView(), "Start Caching").performClick();
		assertEquals(GoOfflineActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertFalse(activity.getFileStreamPath("hotGagList").exists());

		activity = startApp();
		waitForFeed(activity);
		waitForRowImage(activity);
		((GagActivity.LolViewHolder) activity.gagsListView.getChildAt(0).getTag()).favoriteButton.performClick();
		startCaching(2, 0, true);
		waitFor(() -> activity.loader.getVisibility() == View.GONE);
		activity = startApp();
		waitForFeed(activity);
		shadowOf(activity).clickMenuItem(R.id.menu_offline);
		dialog = ShadowDialog.getLatestDialog();
		// "Use Old Cache" closes the dialog and enters offline mode on the cached hot list.
		button(dialog.getWindow().getDecorView(), "Use Old Cache").performClick();
		assertFalse(dialog.isShowing());
		assertTrue(activity.offlineMode);
		assertEquals(Arrays.asList(4821001, 4821002), FeedTest.ids(GagActivity.gagList));

		shadowOf(activity).clickMenuItem(R.id.menu_offline);
		activity.actionBar.setSelectedNavigationItem(4);
		waitForFeed(activity);
		shadowOf(activity).clickMenuItem(R.id.menu_offline);
		button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Use Old Cache").performClick();
		// From the favorites section, the old cache used is the favorites one, the same list
		// object as favoriteOfflineGagList.
		assertSame(GagActivity.favoriteOfflineGagList, GagActivity.gagList);
		assertEquals(Arrays.asList(4821001), FeedTest.ids(GagActivity.gagList));

		server.stop();
		activity = startApp();
		// A start with the site down still opens in offline mode on the cached hot gags.
		assertTrue(activity.offlineMode);
		assertEquals(Arrays.asList(4821001, 4821002), FeedTest.ids(GagActivity.gagList));
		server.start();
	}
}
