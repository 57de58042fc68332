package com.velvatra.cloud;

import static com.velvatra.cloud.DriveTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.dropbox.client2.android.AuthActivity;
import com.velvatra.cloud.DriveTestSupport.Auth;
import com.velvatra.cloud.DriveTestSupport.Op;
import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** What CloudFragmentTest does not reach: thumbnails, and a cut pasted back into its own folder. */
@RunWith(RobolectricTestRunner.class)
public class CloudDrivesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Activity activity;
	private File root;

	@Before
	public void setUp() throws Exception {
		root = tmp.newFolder("drives");
		System.setProperty("filemaster.cloud.root", root.getPath());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		for (Class<?> c : new Class<?>[] { CloudDropbox.class, CloudBaidu.class, CloudSinaVD.class }) {
			java.lang.reflect.Field f = c.getDeclaredField("_instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	private CloudInterface signIn(CloudInterface drive) {
		Auth auth = new Auth();
		drive.login(auth);
		if (drive instanceof CloudDropbox) {
			Robolectric.buildActivity(AuthActivity.class).setup();
			drive.finishAuth(); // CloudFragment.onResume
		}
		await(auth);
		return drive;
	}

	@Test
	public void picturesGetThumbnailsFromDropboxAndBaidu() throws Exception {
		new File(ResourceManager.TEMP_PATH).mkdirs();
		Bitmap picture = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		for (String dir : new String[] { "dropbox", "baidu/apps/filemaster" }) {
			File f = new File(root, dir + "/pic.png");
			f.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(f);
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
		for (CloudInterface drive : new CloudInterface[] { CloudDropbox.instance(activity), CloudBaidu.instance(activity) }) {
			DriveTestSupport.list(signIn(drive), -1);
			ImageView view = new ImageView(activity);
			drive.getThumb(0, view);
			for (int i = 0; i < 500 && view.getDrawable() == null; i++) {
				DriveTestSupport.idle();
			}
			Bitmap thumb = ((BitmapDrawable) view.getDrawable()).getBitmap();
			assertTrue(drive.getClass().getSimpleName(), thumb.getWidth() <= 128 && thumb.getWidth() == 2 * thumb.getHeight());
		}
	}

	/** The drive answers at once, once, and moves nothing. */
	@Test
	public void aCutPastedIntoItsOwnFolderIsAnsweredOnceWithoutAMove() throws Exception {
		for (String dir : new String[] { "dropbox", "vdisk" }) {
			DriveTestSupport.write(new File(root, dir + "/a.txt"), "hello");
		}
		for (CloudInterface drive : new CloudInterface[] { CloudDropbox.instance(activity), CloudSinaVD.instance(activity) }) {
			DriveTestSupport.list(signIn(drive), -1);
			Op op = new Op();
			drive.moveFile(DriveTestSupport.clip(drive, "a.txt", OFile.OPERATION_CUT), op);
			await(op);
			for (int i = 0; i < 100; i++) {
				DriveTestSupport.idle();
			}
			assertEquals(drive.getClass().getSimpleName(), 1, op.calls);
		}
		assertEquals("hello", DriveTestSupport.read(new File(root, "dropbox/a.txt")));
		assertEquals("hello", DriveTestSupport.read(new File(root, "vdisk/a.txt")));
	}
}
