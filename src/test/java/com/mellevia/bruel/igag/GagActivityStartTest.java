/*
 * Checks the screen GagActivity builds on start: the list view, a list-mode action bar with five
 * sections ending in Favorites, and a six-item menu with offline first, HD third and login fourth.
 */
package com.mellevia.bruel.igag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class GagActivityStartTest extends IGagTestBase {
	@Test
	public void startsWithListSectionsAndMenu() throws Exception {
		activity = startApp();
		assertNotNull(activity.gagsListView);
		assertEquals(com.actionbarsherlock.app.ActionBar.NAVIGATION_MODE_LIST, activity.actionBar.getNavigationMode());
		assertEquals(5, activity.actionBar.getNavigationItemCount());
		assertEquals("Favorites", activity.spinnerAdapter.getItem(4).toString());
		assertEquals(R.id.menu_offline, activity.menu.getItem(0).getItemId());
		assertEquals(R.id.menu_login, activity.menu.getItem(3).getItemId());
		assertEquals("Turn HD On", activity.menu.getItem(2).getTitle().toString());
		assertEquals(6, activity.menu.size());
		waitForFeed(activity);
	}
}
