package com.velvatra.filemaster;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.velvatra.filemasterlocal.R;

/**
 * The transfer task list, started for result 101. FileTransferTaskFragment sets the JUMP_PATH
 * result and finishes; menu and back events go to the fragment as in HomeActivity.
 */
public class FileTransferTaskActivity extends SherlockFragmentActivity {
	private FileTransferTaskFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filetransfertask);
		getSupportActionBar().setTitle(R.string.tranfortask);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		fragment = (FileTransferTaskFragment) getSupportFragmentManager()
				.findFragmentById(R.id.filetransfertask_content);
		if (fragment == null) {
			fragment = new FileTransferTaskFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.filetransfertask_content, fragment).commit();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		fragment.onCreateOptionMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else {
			fragment.topmenu_control(item.getItemId());
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		if (!fragment.onBackPressed()) {
			super.onBackPressed();
		}
	}
}
