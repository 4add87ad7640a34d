/*
 * A login screen whose button hands the typed username and password, read as plain strings,
 * together with this activity to GagLoader.login. The action bar shows an up arrow, and the custom
 * nav background and a fixed title are set in onCreate. Leaving by the system back key or by the
 * up arrow plays the same pair of transition animations in place of the default one.
 */
package com.mellevia.bruel.igag;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

public class LoginActivity extends SherlockActivity {
	EditText usernameField;
	EditText passwordField;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// This runs after super.onBackPressed, because the animation override has to follow the
		// call that starts the activity's exit.
		overridePendingTransition(R.animator.animation_enter2, R.animator.animation_leave2);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.nav_bg));
		actionBar.setTitle("Login");

		// Each field is looked up once here and kept, so the click handler can read whatever the
		// user has typed by the time of the press.
		usernameField = (EditText) findViewById(R.id.username);
		passwordField = (EditText) findViewById(R.id.password);
		Button loginButton = (Button) findViewById(R.id.loginButton);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// getText is read on each click rather than at creation, so the current contents
				// are sent, including empty strings if nothing was entered.
				GagLoader.login(usernameField.getText().toString(), passwordField.getText().toString(), LoginActivity.this);
			}
		});
	}

	public void goBack() {
		finish();
		overridePendingTransition(R.animator.animation_enter2, R.animator.animation_leave2);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// android.R.id.home is the up arrow turned on by setDisplayHomeAsUpEnabled in onCreate.
		if (item.getItemId() == android.R.id.home) {
			goBack();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
