package com.velvatra.filemaster;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.velvatra.common.ResourceManager;
import com.velvatra.filemasterlocal.R;

/**
 * Opened by CommonFragment.createapdialog once the hotspot is up: shows its name
 * (ResourceManager.wifiApName) and how another phone joins it.
 */
public class CreateApSuccActivity extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_createapsucc);
		setTitle(R.string.createap_title);
		String name = ResourceManager.wifiApName;
		((TextView) findViewById(R.id.createap_name)).setText(getString(R.string.createap_name, name));
		((TextView) findViewById(R.id.createap_howto)).setText(getString(R.string.createap_howto, name));
		findViewById(R.id.createap_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
