// Stand-in for the cn.sybedor client API (the SDK is not served). It keeps the drive in a local
// folder: <system property "filemaster.cloud.root", default <external storage>/CloudDrives>/sybedor.
// Paths look like "/a/b.txt" ("/a/" for a folder); "/" is the root.
package cn.sybedor.client;

import android.graphics.Bitmap;

import cn.sybedor.client.exception.SybedorAuthExpiredException;
import cn.sybedor.client.exception.SybedorServerException;
import cn.sybedor.client.http.ProgressListener;
import cn.sybedor.client.model.SybedorFile;
import cn.sybedor.client.model.SybedorPublicLink;
import cn.sybedor.client.model.SybedorUser;
import cn.sybedor.client.session.OauthSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import localdrive.LocalDrive;

public class SybedorAPI {
	private final OauthSession session;

	private SybedorAPI(OauthSession session) {
		this.session = session;
	}

	public static SybedorAPI getInstance(OauthSession session) {
		return new SybedorAPI(session);
	}

	public SybedorUser accountInfo() throws Exception {
		SybedorUser user = new SybedorUser();
		user.quota_used = used(file("/"));
		return user;
	}

	public SybedorFile metadata(String path, Boolean list) throws Exception {
		File f = existing(path);
		SybedorFile result = model(f);
		if (Boolean.TRUE.equals(list) && f.isDirectory()) {
			File[] children = f.listFiles();
			for (int i = 0; children != null && i < children.length; i++) {
				result.files.add(model(children[i]));
			}
		}
		return result;
	}

	public SybedorPublicLink shares(String path, String name, String accessCode) throws Exception {
		existing(path);
		throw new SybedorServerException(501, "sharing is not offered by the local drive");
	}

	public SybedorFile createFolder(String path) throws Exception {
		File f = free(path);
		if (!f.mkdir()) {
			throw new IOException("cannot create " + path);
		}
		return model(f);
	}

	public void move(String fromPath, String toPath) throws Exception {
		File src = existing(fromPath);
		if (!src.renameTo(free(toPath))) {
			throw new IOException("cannot move " + fromPath);
		}
	}

	public SybedorFile copyFromPath(String fromPath, String toPath) throws Exception {
		File src = existing(fromPath);
		File dest = free(toPath);
		LocalDrive.copyTree(src, dest);
		return model(dest);
	}

	public void delete(String path) throws Exception {
		if (!LocalDrive.deleteTree(existing(path))) {
			throw new IOException("cannot delete " + path);
		}
	}

	public void thumbnail(int width, int height, String path, OutputStream os, ProgressListener listener)
			throws Exception {
		Bitmap bm = LocalDrive.thumbnail(existing(path), width, height);
		if (bm == null) {
			throw new SybedorServerException(415, "not an image");
		}
		bm.compress(Bitmap.CompressFormat.JPEG, 80, os);
	}

	/** Stops with an IOException when the listener returns false. */
	public void downloadFile(String path, File file, boolean append, ProgressListener listener) throws Exception {
		File src = existing(path);
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(file, append);
			try {
				copy(in, out, src.length(), listener);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/** Replaces what is at path; stops with an IOException when the listener returns false. */
	public void uploadFile(String path, File file, ProgressListener listener) throws Exception {
		File dest = file(path);
		if (!dest.getParentFile().isDirectory()) {
			throw new SybedorServerException(404, "parent not found: " + path);
		}
		File part = LocalDrive.part(dest);
		InputStream in = new FileInputStream(file);
		try {
			OutputStream out = new FileOutputStream(part);
			try {
				copy(in, out, file.length(), listener);
			} finally {
				out.close();
			}
			if ((dest.exists() && !LocalDrive.deleteTree(dest)) || !part.renameTo(dest)) {
				throw new IOException("cannot replace " + path);
			}
		} finally {
			in.close();
			part.delete();
		}
	}

	private File file(String path) throws SybedorAuthExpiredException {
		if (session == null || !session.isAuthorized()) {
			throw new SybedorAuthExpiredException();
		}
		File root = LocalDrive.root("sybedor");
		root.mkdirs();
		return path == null || path.replace("/", "").length() == 0 ? root : new File(root, path);
	}

	private File existing(String path) throws Exception {
		File f = file(path);
		if (!f.exists()) {
			throw new SybedorServerException(404, "not found: " + path);
		}
		return f;
	}

	private File free(String path) throws Exception {
		File f = file(path);
		if (f.exists()) {
			throw new SybedorServerException(403, "already exists: " + path);
		}
		if (!f.getParentFile().isDirectory()) {
			throw new SybedorServerException(404, "parent not found: " + path);
		}
		return f;
	}

	private static SybedorFile model(File f) {
		SybedorFile m = new SybedorFile();
		m.name = f.getName();
		m.type = f.isDirectory() ? "folder" : "file";
		m.size = f.isDirectory() ? 0 : f.length();
		m.modify_time = new Date(f.lastModified());
		return m;
	}

	private static long used(File f) {
		long n = f.isFile() ? f.length() : 0;
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			n += used(children[i]);
		}
		return n;
	}

	private static void copy(InputStream in, OutputStream out, final long total, final ProgressListener listener)
			throws IOException {
		if (!LocalDrive.copy(in, out, listener == null ? null : new LocalDrive.Progress() {
			public boolean done(long bytes) {
				return listener.processing(bytes, total);
			}
		})) {
			throw new IOException("transfer stopped");
		}
	}
}
