/*
 * Tests how GagActivity loads, shows and switches feeds against NineGagServer: the hot page and
 * its next page at the list footer, each section's own gags, favorites, refresh and the HD toggle.
 * Each test waits for the load task with waitForFeed and then reads the static
 * GagActivity.gagList, so its contents are whatever the last load left. ids is shared with
 * OfflineTest to compare lists by gag id.
 */
package com.mellevia.bruel.igag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.mellevia.bruel.igag.caching.MemoryCache;
import com.mellevia.bruel.igag.model.Gag;

import java.util.ArrayList;
import java.util.List;

import ninegag.NineGagServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FeedTest extends IGagTestBase {

	/**
	 * Maps gags to their ids in list order, so the assertions check order as well as membership.
	 */
	static List<Integer> ids(List<Gag> gags) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Gag gag : gags) {
			ids.add(gag.getId());
		}
		return ids;
	}

	@Test
	public void browseListsHotPageWithImagesAndLoadsNextPageAtFooter() throws Exception {
		activity = startApp();
		waitForFeed(activity);
		assertEquals(NineGagServer.PAGE_SIZE, GagActivity.gagList.size());
		Gag first = GagActivity.gagList.get(0);
		assertEquals(4821001, first.getId());
		assertEquals("When you see it & you can't unsee it", first.getTitle());
		assertEquals("http://d24w6bsrhbeh9d.cloudfront.net/photo/4821001_460s.jpg", first.getImageLink());
		assertEquals(1204, GagActivity.gagList.get(2).getUnlikes());
		assertEquals(3201, GagActivity.gagList.get(2).getLikes());

		waitForRowImage(activity);
		GagActivity.LolViewHolder row = (GagActivity.LolViewHolder) activity.gagsListView.getChildAt(0).getTag();
		assertEquals("When you see it & you can't unsee it", row.title.getText().toString());
		assertEquals("12482", row.numOfLikes.getText().toString());
		// MemoryCache holds the decoded bitmap keyed by its image link; the normal image is 200
		// pixels wide.
		assertEquals(200, MemoryCache.get(first.getImageLink()).getWidth());
		for (android.widget.ImageView button : new android.widget.ImageView[] { row.likeButton, row.unlikeButton, row.favoriteButton, row.commentButton, row.shareButton, row.saveButton }) {
			assertTrue(button.getWidth() > 0 && button.getHeight() > 0); // a person can see and tap it
		}

		// Selecting the last adapter position brings the footer into view, which starts the next
		// page's load; idling first lets that new load start, or waitForFeed could see the
		// previous task already finished.
		activity.gagsListView.setSelection(activity.adapter.getCount() - 1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		waitForFeed(activity);
		assertEquals(10, GagActivity.gagList.size());
		// The second page follows on from the first with no gap or repeat: index 4 is 4821005 and
		// index 5 is 4821006.
		assertEquals(4821006, GagActivity.gagList.get(5).getId());
		assertEquals(4821005, GagActivity.gagList.get(4).getId());
	}

	@Test
	public void sectionsLoadTheirOwnPages() throws Exception {
		activity = startApp();
		waitForFeed(activity);
		activity.actionBar.setSelectedNavigationItem(1);
		waitForFeed(activity);
		// Navigation item 1 sets section to 1 and loads that section's own ids, not the hot list's
		// 4821001 to 4821005.
		assertEquals(1, activity.section);
		assertEquals(java.util.Arrays.asList(4821001, 4821005, 4821010, 4821013, 4821014), ids(GagActivity.gagList));

		activity.actionBar.setSelectedNavigationItem(2);
		waitForFeed(activity);
		assertEquals(java.util.Arrays.asList(4821003, 4821007, 4821014, 4821015, 4821016), ids(GagActivity.gagList));

		activity.actionBar.setSelectedNavigationItem(3);
		waitForFeed(activity);
		assertEquals(GagActivity.NUMBER_OF_IMAGES, GagActivity.gagList.size());

		server.stop(); // the site can't be reached: Random stops retrying and finishes
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		waitForFeed(activity);
		// With no server, the load still finishes and leaves the list empty instead of keeping the
		// old gags.
		assertTrue(GagActivity.gagList.isEmpty());
		server.start();
	}

	@Test
	public void favoritesRefetchEachSavedGagOrKeepTheSavedCopy() throws Exception {
		activity = startApp();
		waitForFeed(activity);
		activity.actionBar.setSelectedNavigationItem(4);
		waitForFeed(activity);
		assertEquals("You have not favorited any Gag yet!", ShadowToast.getTextOfLatestToast());
		assertTrue(GagActivity.gagList.isEmpty());

		activity.actionBar.setSelectedNavigationItem(0);
		waitForFeed(activity);
		// Favorites are added straight into the static list: one id the server knows, with an
		// outdated title, and one it does not know.
		GagActivity.favoriteGagList.add(new Gag(4821003, "u", "old title", "i", "h", 1, 1, "c"));
		GagActivity.favoriteGagList.add(new Gag(9999999, "u", "gone from the site", "i", "h", 1, 1, "c"));
		activity.actionBar.setSelectedNavigationItem(4);
		waitForFeed(activity);
		// The loaded list comes back in reverse order of adding; the unknown gag keeps its saved
		// copy while the known one takes the server's current title.
		assertEquals(java.util.Arrays.asList(9999999, 4821003), ids(GagActivity.gagList));
		assertEquals("gone from the site", GagActivity.gagList.get(0).getTitle());
		assertEquals("Cats & Dogs: the final battle", GagActivity.gagList.get(1).getTitle());
	}

	@Test
	public void refreshClearsAndReloadsTheSection() throws Exception {
		activity = startApp();
		waitForFeed(activity);
		activity.gagsListView.setSelection(activity.adapter.getCount() - 1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		waitForFeed(activity);
		assertEquals(10, GagActivity.gagList.size());

		synchronized (server) { // the site holds the new first page while the cleared state is read
			assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_refresh));
			// Refresh resets lastId to 0 and clears the list at once, before the reload can
			// answer.
			assertEquals(0, activity.lastId);
			assertTrue(GagActivity.gagList.isEmpty());
		}
		waitForFeed(activity);
		// After the reload the list holds only the first page again, not the ten gags from before.
		assertEquals(java.util.Arrays.asList(4821001, 4821002, 4821003, 4821004, 4821005), ids(GagActivity.gagList));
	}

	@Test
	public void hdTogglesSavesRetitlesAndLoads700bImages() throws Exception {
		activity = startApp();
		waitForFeed(activity);
		// One click sets Global.isHD, saves it as "isHD", retitles menu item 2 and reloads, so the
		// rows then use the 700b link.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_HD));
		assertTrue(Global.isHD);
		assertTrue(activity.getSharedPreferences(GagActivity.PREFS_NAME, 0).getBoolean("isHD", false));
		assertEquals("Turn HD Off", activity.menu.getItem(2).getTitle().toString());
		waitForFeed(activity);
		waitForRowImage(activity);
		Gag first = GagActivity.gagList.get(0);
		assertEquals("http://d24w6bsrhbeh9d.cloudfront.net/photo/4821001_700b.jpg", first.getHdImageLink());
		assertNotNull(MemoryCache.get(first.getHdImageLink()));
		// The HD image decodes at 350 pixels wide, against 200 for the normal one.
		assertEquals(350, MemoryCache.get(first.getHdImageLink()).getWidth());

		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_HD));
		assertFalse(Global.isHD);
		assertEquals("Turn HD On", activity.menu.getItem(2).getTitle().toString());
	}
}
