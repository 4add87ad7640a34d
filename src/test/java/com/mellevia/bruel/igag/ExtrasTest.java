/*
 * Tests three features around the feed: the remove-ads purchase, the app rater dialog, and what
 * paging and section changes report. The purchase test goes through GagActivity's menu into
 * InAppPurchasesActivity and shows that only a transaction stored through BillingController turns
 * the ad view off. The rater test edits the "apprater" preferences between starts to control when
 * the dialog appears. The last test checks the ad request made on paging and the page views the
 * tracker records.
 */
package com.mellevia.bruel.igag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.model.Transaction;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ExtrasTest extends IGagTestBase {

	@Test
	public void inAppPurchaseGoesUnpaidUntilAPurchaseIsRecorded() throws Exception {
		ActivityController<GagActivity> app = Robolectric.buildActivity(GagActivity.class).setup();
		activity = app.get();
		assertEquals(View.VISIBLE, activity.adView.getVisibility());
		shadowOf(activity).clickMenuItem(R.id.menu_inapp);
		InAppPurchasesActivity inApp = Robolectric.buildActivity(InAppPurchasesActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// Idling the main looper lets the purchase list fill and lay out its first row before the
		// row is read.
		shadowOf(Looper.getMainLooper()).idle();
		View row = inApp.listView.getChildAt(0);
		assertEquals("Remove Advertisements", ((TextView) row.findViewById(R.id.purchaseName)).getText().toString());
		assertEquals("$0.99", ((TextView) row.findViewById(R.id.purchasePrice)).getText().toString());

		// Neither tapping the item nor restoring transactions writes removeAds, and the ad still
		// shows after a pause and resume.
		inApp.listView.performItemClick(row, 0, 0);
		assertFalse(inApp.getSharedPreferences(InAppPurchasesActivity.PREFS_NAME, 0).getBoolean("removeAds", false));
		shadowOf(inApp).clickMenuItem(R.id.menu_refresh);
		assertEquals("Restoring Transactions", ShadowToast.getTextOfLatestToast());
		assertFalse(inApp.getSharedPreferences(InAppPurchasesActivity.PREFS_NAME, 0).getBoolean("removeAds", false));
		app.pause().resume();
		assertEquals(View.VISIBLE, activity.adView.getVisibility());

		// Storing a PURCHASED transaction for the remove-ads product is what turns the row to
		// "Enabled" and hides the ad once GagActivity resumes.
		BillingController.storeTransaction(new Transaction("com.mellevia.bruel.igag.removeads", Transaction.PurchaseState.PURCHASED));
		shadowOf(Looper.getMainLooper()).idle();
		row = inApp.listView.getChildAt(0);
		assertEquals("Enabled", ((TextView) row.findViewById(R.id.purchasePrice)).getText().toString());
		app.pause().resume();
		assertEquals(View.GONE, activity.adView.getVisibility());
	}

	@Test
	public void appRaterAsksAfterEnoughLaunchesAndDays() throws Exception {
		startApp();
		SharedPreferences rater = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
		assertEquals(1, rater.getLong("launch_count", 0));
		assertTrue(rater.getLong("date_firstlaunch", 0) > 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Six launches and a first launch 4 × 24 × 60 × 60 × 1000 = 345600000 ms, four days, ago
		// are enough for the next start to show the dialog.
		rater.edit().putLong("launch_count", 6).putLong("date_firstlaunch", System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000).commit();
		startApp();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The neutral button closes the dialog without setting dontshowagain, so the next start
		// asks again.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(rater.getBoolean("dontshowagain", false));

		activity = startApp();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.mellevia.bruel.igag", store.getDataString());
		assertTrue(rater.getBoolean("dontshowagain", false));

		// Clearing the shadow's record means that a null afterwards proves this start showed no
		// dialog.
		ShadowAlertDialog.reset();
		startApp();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void pagingRequestsAnAdAndEachSectionIsTracked() throws Exception {
		activity = startApp();
		waitForFeed(activity);
		assertNull(activity.adView.lastRequest);
		activity.gagsListView.setSelection(activity.adapter.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.adView.lastRequest != null);
		waitForFeed(activity);
		activity.actionBar.setSelectedNavigationItem(1);
		waitForFeed(activity);
		// The expected page views are one per load: two hot loads, the first page and the footer
		// page, then trending after item 1 is chosen.
		assertEquals(java.util.Arrays.asList("/iGag/1.0/hot", "/iGag/1.0/hot", "/iGag/1.0/trending"), GoogleAnalyticsTracker.getInstance().pageViews);
	}
}
