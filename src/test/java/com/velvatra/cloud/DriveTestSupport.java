package com.velvatra.cloud;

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

/** Listeners that record what a drive answers, and waiting for the answer on the main thread. */
class DriveTestSupport {

	static class Op extends CloudOperationListener {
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

	static void list(CloudInterface drive, int position) {
		Op op = new Op();
		drive.listFile(position, op);
		await(op);
	}

	/** A row put on the paste list, as CloudFragment's copy / cut do. */
	static OFile clip(CloudInterface drive, String name, int operation) {
		for (CloudFile f : drive.getFiles()) {
			if (f.name.equals(name)) {
				OFile o = new OFile(f);
				o.operationType = operation;
				o.FromWhere = drive.fromWhere();
				return o;
			}
		}
		throw new AssertionError(name + " not listed");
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
