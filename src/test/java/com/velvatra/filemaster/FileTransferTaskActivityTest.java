package com.velvatra.filemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.velvatra.common.ResourceManager;
import com.velvatra.filemasterlocal.R;
import com.velvatra.http.WifiFileTrans;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTaskActivityTest {

	@Test
	public void inboxReturnsTheDownloadFolderAsJumpPath() {
		Context app = RuntimeEnvironment.getApplication();
		ResourceManager.wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		ResourceManager.localName = "Test";
		ResourceManager.wifiTrans = new WifiFileTrans();
		ResourceManager.wifiTrans.context = app;

		FileTransferTaskActivity activity = Robolectric.setupActivity(FileTransferTaskActivity.class);
		activity.findViewById(R.id.inboxLayout).performClick();

		ShadowActivity shadow = shadowOf(activity);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals(ResourceManager.DOWNLOAD_PATH, shadow.getResultIntent().getStringExtra("JUMP_PATH"));
	}
}
