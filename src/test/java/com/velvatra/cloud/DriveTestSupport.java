package com.velvatra.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velvatra.common.CloudFile;
import com.velvatra.common.OFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs CloudFragment offers inside a drive, listeners that record what a drive answers, and waiting for the answer on the main thread. */
class DriveTestSupport {

	static class Op extends CloudOperationListener {
		Boolean ok;

		@Override
		public void onComplete() {
			ok = true;
		}

		@Override
		public void onError() {
			ok = false;
		}
	}

	static class Auth implements CloudAuthListener {
		Boolean ok;

		public void onAuthComplete() {
			ok = true;
		}

		public void onAuthError() {
			ok = false;
		}
	}

	/** Runs the main looper (advancing its clock) until the operation answers; fails if it answered an error. */
	static void await(Op op) {
		for (int i = 0; i < 500 && op.ok == null; i++) {
			idle();
		}
		assertTrue("operation answered " + op.ok, Boolean.TRUE.equals(op.ok));
	}

	static void await(Auth auth) {
		for (int i = 0; i < 500 && auth.ok == null; i++) {
			idle();
		}
		assertTrue("sign-in answered " + auth.ok, Boolean.TRUE.equals(auth.ok));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Fills the drive's folder with docs/inner.txt and a.txt. */
	static void fill(File folder) throws IOException {
		write(new File(folder, "docs/inner.txt"), "inner");
		write(new File(folder, "a.txt"), "hello");
	}

	/**
	 * On a signed-in drive over the filled folder: list, open docs and go up, download, upload,
	 * rename, copy and move (paste into docs), delete, create a folder; each read back from the folder.
	 */
	static void runJobs(CloudInterface drive, File folder, File local) throws IOException {
		list(drive, -1);
		assertEquals(Arrays.asList("docs", "a.txt"), names(drive));
		list(drive, drive.getFiles().indexOf(row(drive, "docs")));
		assertEquals(Arrays.asList("inner.txt"), names(drive));
		assertEquals("docs", drive.getCurrentFolderName());
		Op op = new Op();
		assertTrue(drive.returnToParent(op));
		await(op);
		assertEquals(Arrays.asList("docs", "a.txt"), names(drive));
		assertFalse(drive.returnToParent(new Op()));

		File down = new File(local, "a.txt");
		drive.downloadFile(row(drive, "a.txt").path, down.getPath(), op = new Op());
		await(op);
		assertEquals("hello", read(down));

		drive.uploadFile(write(new File(local, "up.txt"), "uploaded"), op = new Op());
		await(op);
		assertEquals("uploaded", read(new File(folder, "up.txt")));

		drive.rename(row(drive, "a.txt").path, "b.txt", op = new Op());
		await(op);
		assertFalse(new File(folder, "a.txt").exists());
		assertEquals("hello", read(new File(folder, "b.txt")));

		drive.reQueryFile(op = new Op());
		await(op);
		OFile copied = clip(drive, "b.txt", OFile.OPERATION_COPY);
		OFile cut = clip(drive, "up.txt", OFile.OPERATION_CUT);
		list(drive, drive.getFiles().indexOf(row(drive, "docs")));
		drive.copyFile(copied, op = new Op());
		await(op);
		drive.moveFile(cut, op = new Op());
		await(op);
		assertEquals("hello", read(new File(folder, "docs/b.txt")));
		assertTrue(new File(folder, "b.txt").exists());
		assertEquals("uploaded", read(new File(folder, "docs/up.txt")));
		assertFalse(new File(folder, "up.txt").exists());

		drive.reQueryFile(op = new Op());
		await(op);
		drive.deleteFile(row(drive, "inner.txt").path, op = new Op());
		await(op);
		assertFalse(new File(folder, "docs/inner.txt").exists());
		drive.creatFolder("new", op = new Op());
		await(op);
		assertTrue(new File(folder, "docs/new").isDirectory());
		drive.reQueryFile(op = new Op());
		await(op);
		assertEquals(Arrays.asList("new", "b.txt", "up.txt"), names(drive));
	}

	static void list(CloudInterface drive, int position) {
		Op op = new Op();
		drive.listFile(position, op);
		await(op);
	}

	/** A row put on the paste list, as CloudFragment's copy / cut do. */
	static OFile clip(CloudInterface drive, String name, int operation) {
		OFile f = new OFile(row(drive, name));
		f.operationType = operation;
		f.FromWhere = drive.fromWhere();
		return f;
	}

	static List<String> names(CloudInterface drive) {
		List<String> names = new ArrayList<String>();
		for (CloudFile f : drive.getFiles()) {
			names.add(f.name);
		}
		return names;
	}

	static CloudFile row(CloudInterface drive, String name) {
		for (CloudFile f : drive.getFiles()) {
			if (f.name.equals(name)) {
				return f;
			}
		}
		throw new AssertionError(name + " not listed in " + names(drive));
	}

	static File write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.close();
		return f;
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
