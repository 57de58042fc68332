package com.velvatra.cloud;

import static com.velvatra.cloud.DriveTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.velvatra.cloud.DriveTestSupport.Auth;

import gdrive.standin.AccountSignInActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CloudGoogleDriveTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void signsInThenBrowsesAndEditsTheDrive() throws Exception {
		System.setProperty("filemaster.cloud.root", tmp.newFolder("drives").getPath());
		File folder = new File(System.getProperty("filemaster.cloud.root"), "gdrive");
		DriveTestSupport.fill(folder);
		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		CloudGoogleDrive drive = CloudGoogleDrive.instance(home);
		drive.logout();
		assertFalse(drive.isLogin());

		Auth auth = new Auth();
		drive.login(auth);
		ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(109, request.requestCode);
		Activity signIn = Robolectric.buildActivity(AccountSignInActivity.class, request.intent).create().get();
		assertEquals(1, shadowOf(signIn).getResultCode());
		// what HomeActivity.onActivityResult does for request 109, result 1
		CloudGoogleDrive.storeKeys(home, shadowOf(signIn).getResultIntent());
		CloudGoogleDrive.instance(home).finishAuth();
		await(auth);
		assertTrue(drive.isLogin());

		DriveTestSupport.runJobs(drive, folder, tmp.newFolder("local"));
	}
}
