/*
 * Runs both cloud drives against local folders under a temporary root: each drive signs in, lists
 * its files, then gets a cut of a.txt pasted back into the folder it came from. Setup points the
 * system property at the temporary folder and clears both drive classes' static _instance, so
 * instance(activity) builds fresh drives for each test. The helpers wait by advancing the paused
 * main looper and sleeping briefly, since the drives answer through it.
 */
package com.velvatra.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dropbox.client2.android.AuthActivity;
import com.velvatra.common.CloudFile;
import com.velvatra.common.OFile;
import com.velvatra.testsupport.AppHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/** What CloudFragmentTest does not reach: a cut pasted back into its own folder. */
@RunWith(RobolectricTestRunner.class)
public class CloudDrivesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Activity activity;
	private File root;

	@Before
	public void setUp() throws Exception {
		root = tmp.newFolder("drives");
		// Set before the singletons are cleared, so the newly built drives see this root; the test
		// writes their files under root/dropbox and root/vdisk.
		System.setProperty("filemaster.cloud.root", root.getPath());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		for (Class<?> c : new Class<?>[] { CloudDropbox.class, CloudSinaVD.class }) {
			// A static singleton survives between tests in one JVM; without this a drive from an
			// earlier test would keep its old state.
			ReflectionHelpers.setStaticField(c, "_instance", null);
		}
	}

	private CloudInterface signIn(CloudInterface drive) {
		Auth auth = new Auth();
		drive.login(auth);
		if (drive instanceof CloudDropbox) {
			// Dropbox sign-in completes only after its AuthActivity has run and finishAuth is
			// called.
			Robolectric.buildActivity(AuthActivity.class).setup();
			drive.finishAuth(); // CloudFragment.onResume
		}
		await(auth);
		return drive;
	}

	/** The drive answers at once, once, and moves nothing. */
	@Test
	public void aCutPastedIntoItsOwnFolderIsAnsweredOnceWithoutAMove() throws Exception {
		for (String dir : new String[] { "dropbox", "vdisk" }) {
			AppHost.write(new File(root, dir + "/a.txt"), "hello");
		}
		for (CloudInterface drive : new CloudInterface[] { CloudDropbox.instance(activity), CloudSinaVD.instance(activity) }) {
			// The listing fills getFiles, which clip needs to find a.txt.
			list(signIn(drive), -1);
			Op op = new Op();
			drive.moveFile(clip(drive, "a.txt", OFile.OPERATION_CUT), op);
			await(op);
			// About 100 more rounds (at least 2 s of looper time) give a second, late answer a
			// chance to arrive before the count is checked.
			for (int i = 0; i < 100; i++) {
				idle();
			}
			assertEquals(drive.getClass().getSimpleName(), 1, op.calls);
		}
		// Unchanged content in the original place shows nothing was moved or lost.
		assertEquals("hello", AppHost.read(new File(root, "dropbox/a.txt")));
		assertEquals("hello", AppHost.read(new File(root, "vdisk/a.txt")));
	}

	private static class Op extends CloudOperationListener {
		/**
		 * Null until answered, so await can tell "no answer yet" from an error.
		 */
		Boolean ok;
		int calls;

		@Override
		public void onComplete() {
			ok = true;
			calls++;
		}

		@Override
		public void onError() {
			ok = false;
			calls++;
		}
	}

	private static class Auth implements CloudAuthListener {
		Boolean ok;

		public void onAuthComplete() {
			ok = true;
		}

		public void onAuthError() {
			ok = false;
		}
	}

	/** Runs the main looper (advancing its clock) until the operation answers; fails if it answered an error. */
	private static void await(Op op) {
		// Gives up after 500 rounds, 10 s of looper time; an unanswered operation then fails the
		// assertion as "answered null".
		for (int i = 0; i < 500 && op.ok == null; i++) {
			idle();
		}
		assertTrue("operation answered " + op.ok, Boolean.TRUE.equals(op.ok));
	}

	private static void await(Auth auth) {
		for (int i = 0; i < 500 && auth.ok == null; i++) {
			idle();
		}
		assertTrue("sign-in answered " + auth.ok, Boolean.TRUE.equals(auth.ok));
	}

	private static void idle() {
		// idleFor runs every task due within the next 20 ms of looper time; the real sleep lets
		// background threads progress.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static void list(CloudInterface drive, int position) {
		Op op = new Op();
		drive.listFile(position, op);
		await(op);
	}

	/** A row put on the paste list, as CloudFragment's copy / cut do. */
	private static OFile clip(CloudInterface drive, String name, int operation) {
		for (CloudFile f : drive.getFiles()) {
			// Takes the first row whose name matches exactly.
			if (f.name.equals(name)) {
				OFile o = new OFile(f);
				o.operationType = operation;
				o.FromWhere = drive.fromWhere();
				return o;
			}
		}
		throw new AssertionError(name + " not listed");
	}
}
