package com.velvatra.filemaster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velvatra.filemasterlocal.R;

/**
 * Shown once, on the first start (SplashActivity). The splash has finished itself, so leaving
 * this screen, by the button or by back, opens HomeActivity.
 */
public class Whatsnew extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_whatsnew);
		findViewById(R.id.whatsnew_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openHome();
			}
		});
	}

	@Override
	public void onBackPressed() {
		openHome();
	}

	private void openHome() {
		startActivity(new Intent(this, HomeActivity.class));
		finish();
	}
}
