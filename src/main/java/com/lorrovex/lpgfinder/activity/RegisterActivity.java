/*
 * Walks the user through account registration in an embedded web view. The sign-up page loads
 * first. Each press of the control button advances a step counter and loads the login page, then
 * the profile page. The last step marks the user as registered and swaps the control button for a
 * finish button. A loading panel covers each new load until the page-finished callback reveals the
 * web view, and analytics calls follow the activity's start and stop.
 */
package com.lorrovex.lpgfinder.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrovex.lpgfinder.util.MySharedPreferenceSingleton;
import com.google.analytics.tracking.android.EasyTracker;

public class RegisterActivity extends Activity {

	/**
	 * Starts at 1 and each control press advances it once; at 3 further presses match no branch
	 * and do nothing.
	 */
	private int step = 1;
	TextView help_tv;
	WebView webView;
	LinearLayout loadingLayout;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity_layout);
		this.loadingLayout = (LinearLayout) findViewById(R.id.register_activity_progress_ll);
		this.help_tv = (TextView) findViewById(R.id.register_activity_help_tv);
		this.webView = (WebView) findViewById(R.id.register_activity_webview);
		this.webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				loadingLayout.setVisibility(View.GONE);
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Returning false lets the web view follow links itself instead of handing them to
				// another app.
				return false;
			}

		});

		final Button exit_button = (Button) findViewById(R.id.register_finish_button);
		Button next_button = (Button) findViewById(R.id.register_control_button);
		next_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (RegisterActivity.this.step == 1) {
					loadingLayout.setVisibility(View.VISIBLE);
					webView.setVisibility(View.GONE);
					help_tv.setText(R.string.register_step1);
					webView.loadUrl("https://www.gas-tankstellen.de/login.php");
					RegisterActivity.this.step++;

				} else if (RegisterActivity.this.step == 2) {
					MySharedPreferenceSingleton sharedPreferences = MySharedPreferenceSingleton
							.getInstance(getApplicationContext());
					loadingLayout.setVisibility(View.VISIBLE);
					webView.setVisibility(View.GONE);
					String help_txt = getString(R.string.register_step2);
					// The help text template carries an @udid@ placeholder, which is replaced with
					// the id from shared preferences before the text is shown.
					help_txt = help_txt.replace("@udid@", sharedPreferences
							.getUdid());
					help_tv.setText(help_txt);
					webView.loadUrl("https://www.gas-tankstellen.de/menu.php?jump=profil");
					RegisterActivity.this.step++;
					v.setVisibility(View.GONE);
					exit_button.setVisibility(View.VISIBLE);
					// Registration is recorded as soon as the profile page is requested, before
					// the user presses finish.
					sharedPreferences.setRegistered(true);

				}
			}

		});

		exit_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

		// The initial sign-up page; the first control press moves on to the login page.
		webView.loadUrl("https://gas-tankstellen.de/menu.php?jump=newuser");

	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);

		EasyTracker.getTracker().sendView("RegisterScreen");
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

}
