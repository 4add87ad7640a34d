/*
 * Counts app launches in SharedPreferences and records when the first launch happened. Once both
 * the launch count and the time since first launch pass their thresholds, it shows a rate dialog.
 * Choosing Rate or No thanks sets a flag that stops all further counting and prompting. Remind me
 * later only closes the dialog, so it appears again on each later launch.
 */
package com.mellevia.bruel.igag.rater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/** Asks the user to rate iGag once it has been started often enough over enough days. */
public class AppRater {
	static final String APP_TITLE = "iGag";
	static final String APP_PACKAGE = "com.mellevia.bruel.igag";
	static final String PREFS_NAME = "apprater";
	static final int DAYS_UNTIL_PROMPT = 3;
	static final int LAUNCHES_UNTIL_PROMPT = 7;

	public static void app_launched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		// Once the flag is set the method returns at once, so launches after that are no longer
		// counted.
		if (prefs.getBoolean("dontshowagain", false)) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		// The stored count is read, incremented and written back, so the first launch stores 1.
		long launchCount = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launchCount);
		long firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// A stored value of 0 means no first-launch time has been saved yet, so the current time
		// is recorded only once.
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", firstLaunch);
		}
		// The commit comes before the dialog, so the new count is saved whatever the user picks.
		editor.commit();
		// 24L makes the product a long: 3 days is 259,200,000 ms. For example, the dialog first
		// appears on the 7th launch that falls at least 3 days after the first launch.
		if (launchCount >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			showRateDialog(context, editor);
		}
	}

	/**
	 * The editor passed in belongs to the same preferences file, so the button handlers write
	 * their flag there.
	 */
	static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
		new AlertDialog.Builder(context)
				.setTitle("Rate " + APP_TITLE)
				.setMessage("If you enjoy using " + APP_TITLE + ", please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate " + APP_TITLE, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PACKAGE)));
						// The flag is committed only after startActivity returns.
						editor.putBoolean("dontshowagain", true).commit();
					}
				})
				.setNeutralButton("Remind me later", null)
				.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						editor.putBoolean("dontshowagain", true).commit();
					}
				})
				.show();
	}
}
