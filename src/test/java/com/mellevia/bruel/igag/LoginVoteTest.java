/*
 * Tests logging in, auto-login, logging out and voting. logIn drives LoginActivity from
 * GagActivity's menu and waits for its toast; the tests then check GagLoader.isLoggedIn, the saved
 * "iGagLogin" preferences and the menu title. Voting is checked through the row buttons against
 * the server's counts and, in voteStateRules, by calling GagLoader directly for every like and
 * dislike case.
 */
package com.mellevia.bruel.igag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.mellevia.bruel.igag.model.Gag;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginVoteTest extends IGagTestBase {

	/**
	 * Needs activity to be started first; it returns the LoginActivity so callers can check
	 * whether it is finishing.
	 */
	LoginActivity logIn(String user, String password) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.menu_login);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		// The toast text from before the click is kept so the wait ends only once the login
		// attempt has put up a new toast.
		final String before = ShadowToast.getTextOfLatestToast();
		login.findViewById(R.id.loginButton).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != before);
		return login;
	}

	@Test
	public void logInSavesCredentialsAutoLogsInNextTimeAndLogsOut() throws Exception {
		activity = startApp();
		LoginActivity login = logIn("igaguser", "wrong");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Login unsuccessful!"));
		assertFalse(GagLoader.isLoggedIn);
		// A failed login leaves LoginActivity open for another try.
		assertFalse(login.isFinishing());

		login = logIn("igaguser", "letmein");
		assertEquals("Welcome back, igaguser!", ShadowToast.getTextOfLatestToast());
		assertTrue(GagLoader.isLoggedIn);
		assertTrue(login.isFinishing());
		assertEquals("Logout", activity.menu.getItem(3).getTitle().toString());
		SharedPreferences saved = activity.getSharedPreferences("iGagLogin", 0);
		assertEquals("letmein", saved.getString("password", ""));
		assertTrue(saved.getBoolean("shouldAutologin", false));

		// Clearing the flag by hand means only an auto-login from the saved credentials can set it
		// again.
		GagLoader.isLoggedIn = false;
		synchronized (server) { // the site answers once the app is up, as a device's network would be slower than its start
			activity = startApp();
		}
		waitFor(() -> GagLoader.isLoggedIn);

		// While logged in, the login item logs out: the cookie store empties and shouldAutologin
		// is written false.
		shadowOf(activity).clickMenuItem(R.id.menu_login);
		assertFalse(GagLoader.isLoggedIn);
		assertEquals("Login", activity.menu.getItem(3).getTitle().toString());
		assertEquals("You have successfully logged out!", ShadowToast.getTextOfLatestToast());
		assertTrue(GagLoader.mCookieStore.getCookies().isEmpty());
		// Reading with a default of true proves that false was actually stored.
		assertFalse(saved.getBoolean("shouldAutologin", true));
	}

	@Test
	public void likeAndDislikeNeedLoginThenVoteOnTheServer() throws Exception {
		GagActivity.LolViewHolder row = loadedFirstRow();
		row.likeButton.performClick();
		// Liking while logged out opens LoginActivity instead of voting.
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		logIn("igaguser", "letmein");
		row.likeButton.performClick();
		assertEquals("12483", row.numOfLikes.getText().toString());
		assertEquals(R.drawable.likes_toggle, shadowOf(row.likeButton.getDrawable()).getCreatedFromResId());
		// The row updates at once from 12482 to 12483; the server's like count, kind 0, follows in
		// the background.
		waitFor(() -> server.count(4821001, 0) == 12483);

		// Disliking a liked gag takes one like back, adds one dislike and saves state 2 under the
		// gag id in "iGagLikes".
		row.unlikeButton.performClick();
		assertEquals("12482", row.numOfLikes.getText().toString());
		assertEquals("312", row.numOfUnlikes.getText().toString());
		assertEquals(2, activity.getSharedPreferences("iGagLikes", 0).getInt("4821001", 0));
		waitFor(() -> server.count(4821001, 0) == 12482 && server.count(4821001, 1) == 312);

		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		waitForFeed(activity);
		// After a refresh the first gag still carries the dislike state 2.
		assertEquals(2, GagActivity.gagList.get(0).getState());
	}

	@Test
	public void voteStateRules() throws Exception {
		GagActivity.LolViewHolder row = loadedFirstRow();
		// Setting the flag directly lets likeGag and unlikeGag act without the login screen.
		GagLoader.isLoggedIn = true;
		Gag gag = new Gag(4821001, "u", "t", "i", "h", 10, 20, "c");
		// {like (1) or dislike (2), state before, state after, likes shown after, dislikes shown after}
		int[][] rules = {
				{1, 0, 1, 11, 20}, {1, 1, 0, 9, 20}, {1, 2, 1, 11, 19},
				{2, 0, 2, 10, 21}, {2, 1, 2, 9, 21}, {2, 2, 0, 10, 19}};
		// Each rule resets the state and the shown counts to 10 and 20; for example {1, 2, 1, 11,
		// 19} likes a disliked gag, so the state becomes 1, likes rise to 11 and dislikes fall to
		// 19.
		for (int[] rule : rules) {
			gag.setState(rule[1]);
			row.numOfLikes.setText("10");
			row.numOfUnlikes.setText("20");
			if (rule[0] == 1) {
				GagLoader.likeGag(gag, row);
			} else {
				GagLoader.unlikeGag(gag, row);
			}
			String which = java.util.Arrays.toString(rule);
			assertEquals(which, rule[2], gag.getState());
			assertEquals(which, String.valueOf(rule[3]), row.numOfLikes.getText().toString());
			assertEquals(which, String.valueOf(rule[4]), row.numOfUnlikes.getText().toString());
			// The default of -1 tells a missing preference apart from a stored state 0.
			assertEquals(which, rule[2], activity.getSharedPreferences("iGagLikes", 0).getInt("4821001", -1));
			assertEquals(which, rule[2] == 1 ? R.drawable.likes_toggle : R.drawable.likes, shadowOf(row.likeButton.getDrawable()).getCreatedFromResId());
			assertEquals(which, rule[2] == 2 ? R.drawable.unlikes_toggle : R.drawable.unlikes, shadowOf(row.unlikeButton.getDrawable()).getCreatedFromResId());
		}
	}
}
