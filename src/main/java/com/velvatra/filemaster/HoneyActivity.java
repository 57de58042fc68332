package com.velvatra.filemaster;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.velvatra.filemasterlocal.R;

/**
 * Opened by HomeActivity while the companion app com.velvatra.honey is not installed. It offers
 * the app's store page; either button closes it, back to HomeActivity.
 */
public class HoneyActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_honey);
		findViewById(R.id.honey_get).setOnClickListener(this);
		findViewById(R.id.honey_close).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.honey_get) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.velvatra.honey")));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
		finish();
	}
}
