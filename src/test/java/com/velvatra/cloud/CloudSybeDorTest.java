package com.velvatra.cloud;

import static com.velvatra.cloud.DriveTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import cn.sybedor.android.sdk.ui.KPLoginView;

import com.velvatra.cloud.DriveTestSupport.Auth;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CloudSybeDorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void signsInThenBrowsesAndEditsTheDrive() throws Exception {
		System.setProperty("filemaster.cloud.root", tmp.newFolder("drives").getPath());
		File folder = new File(System.getProperty("filemaster.cloud.root"), "sybedor");
		DriveTestSupport.fill(folder);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CloudSybeDor drive = new CloudSybeDor(activity);
		drive.logout();
		assertFalse(drive.isLogin());

		Auth auth = new Auth();
		drive.login(auth);
		Intent login = shadowOf(activity).getNextStartedActivity();
		assertEquals(KPLoginView.class.getName(), login.getComponent().getClassName());
		Robolectric.buildActivity(KPLoginView.class, login).create();
		await(auth);
		assertTrue(drive.isLogin());

		DriveTestSupport.runJobs(drive, folder, tmp.newFolder("local"));
	}
}
