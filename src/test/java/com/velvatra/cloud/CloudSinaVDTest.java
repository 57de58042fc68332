package com.velvatra.cloud;

import static com.velvatra.cloud.DriveTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.velvatra.cloud.DriveTestSupport.Auth;
import com.velvatra.cloud.DriveTestSupport.Op;
import com.velvatra.common.OFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CloudSinaVDTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File folder;
	private CloudSinaVD drive;

	@Before
	public void signIn() throws Exception {
		System.setProperty("filemaster.cloud.root", tmp.newFolder("drives").getPath());
		folder = new File(System.getProperty("filemaster.cloud.root"), "vdisk");
		DriveTestSupport.fill(folder);
		drive = new CloudSinaVD(Robolectric.buildActivity(Activity.class).setup().get());
		drive.logout();
		assertFalse(drive.isLogin());
		Auth auth = new Auth();
		drive.login(auth);
		await(auth);
		assertTrue(drive.isLogin());
	}

	@Test
	public void browsesAndEditsTheDrive() throws Exception {
		DriveTestSupport.runJobs(drive, folder, tmp.newFolder("local"));
	}

	@Test
	public void pasteOfAFileAlreadyInTheFolderIsAnsweredWithoutAMove() throws Exception {
		DriveTestSupport.list(drive, -1);
		Op op = new Op();
		drive.moveFile(DriveTestSupport.clip(drive, "a.txt", OFile.OPERATION_CUT), op);
		await(op);
		assertEquals("hello", DriveTestSupport.read(new File(folder, "a.txt")));
	}
}
