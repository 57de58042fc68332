// Stand-in for the VDisk SDK's API client (the SDK is not served). It keeps the drive in a local
// folder: <system property "filemaster.cloud.root", default <external storage>/CloudDrives>/vdisk.
// Remote paths look like "/a/b.txt"; "" and "/" are the root.
package com.ixsalix.net;

import android.graphics.Bitmap;

import com.ixsalix.android.ComplexUploadHandler;
import com.ixsalix.android.ComplexUploadHandler.ComplexUploadStatus;
import com.ixsalix.net.exception.VDiskException;
import com.ixsalix.net.exception.VDiskFileNotFoundException;
import com.ixsalix.net.exception.VDiskIOException;
import com.ixsalix.net.exception.VDiskServerException;
import com.ixsalix.net.exception.VDiskUnlinkedException;
import com.ixsalix.net.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import localdrive.LocalDrive;

/**
 * Each operation maps its path under the "vdisk" root through file(), which first requires a
 * linked session (else VDiskUnlinkedException) and makes the root. normalize() strips trailing
 * slashes and adds a leading one, so "a/b/" becomes "/a/b". A missing source gives a 404
 * VDiskServerException, an existing target a 403, and a failed copy a VDiskIOException.
 * createFolder makes one level only, so its parent must exist. Uploads copy up to 4 MiB per read
 * into a part file, reporting status and progress each time, then rename it over the target.
 * Entries hold milliseconds, and their contents list is empty unless metadata lists a folder.
 */
public class VDiskAPI<S extends Session> {
	private static final int SEGMENT = 4 * 1024 * 1024;

	public enum ThumbSize {
		ICON_100x100(100);

		final int size;

		ThumbSize(int size) {
			this.size = size;
		}
	}

	public static class Entry {
		public String path;
		public boolean isDir;
		public long bytes;
		/** Milliseconds since the epoch. */
		public long modified;
		public List<Entry> contents;

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	protected final S session;

	public VDiskAPI(S session) {
		this.session = session;
	}

	public Entry metadata(String path, String hash, boolean list, boolean includeDeleted) throws VDiskException {
		File f = existing(path);
		Entry entry = entry(normalize(path), f);
		if (list && f.isDirectory()) {
			File[] children = f.listFiles();
			if (children != null) {
				for (File child : children) {
					entry.contents.add(entry(entry.path + "/" + child.getName(), child));
				}
			}
		}
		return entry;
	}

	public void getThumbnail(String path, OutputStream os, ThumbSize size, ProgressListener listener)
			throws VDiskException {
		File f = existing(path);
		if (os == null) {
			throw new VDiskIOException("no output stream");
		}
		Bitmap thumb = LocalDrive.thumbnail(f, size.size, size.size);
		if (thumb == null) {
			throw new VDiskServerException(415, "not an image");
		}
		thumb.compress(Bitmap.CompressFormat.JPEG, 80, os);
	}

	public Entry getFile(String path, OutputStream os, final ProgressListener listener) throws VDiskException {
		File f = existing(path);
		final long total = f.length();
		try {
			InputStream in = new FileInputStream(f);
			try {
				LocalDrive.copy(in, os, listener == null ? null : new LocalDrive.Progress() {
					public boolean done(long bytes) {
						listener.onProgress(bytes, total);
						return true;
					}
				});
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new VDiskIOException(e.toString());
		}
		return entry(normalize(path), f);
	}

	public Entry createFolder(String path) throws VDiskException {
		File f = file(path);
		if (f.exists()) {
			throw new VDiskServerException(403, "already exists");
		}
		if (!f.getParentFile().isDirectory() || !f.mkdir()) {
			throw new VDiskServerException(404, "parent not found");
		}
		return entry(normalize(path), f);
	}

	public void delete(String path) throws VDiskException {
		if (!LocalDrive.deleteTree(existing(path))) {
			throw new VDiskIOException("cannot delete " + path);
		}
	}

	public Entry move(String from, String to) throws VDiskException {
		File src = existing(from);
		File dest = free(to);
		if (!src.renameTo(dest)) {
			throw new VDiskIOException("cannot move " + from);
		}
		return entry(normalize(to), dest);
	}

	public Entry copy(String from, String to) throws VDiskException {
		File src = existing(from);
		File dest = free(to);
		try {
			LocalDrive.copyTree(src, dest);
		} catch (IOException e) {
			throw new VDiskIOException(e.toString());
		}
		return entry(normalize(to), dest);
	}

	/**
	 * Uploads the local file srcPath to destPath segment by segment, replacing what is there, and
	 * reports each step to the handler.
	 */
	public void putLargeFileOverwriteRequest(String srcPath, String destPath, long size, ComplexUploadHandler handler)
			throws VDiskException {
		checkLinked();
		File src = new File(srcPath);
		if (!src.isFile()) {
			throw new VDiskFileNotFoundException(srcPath);
		}
		File dest = file(destPath);
		if (!dest.getParentFile().isDirectory()) {
			throw new VDiskServerException(404, "parent not found");
		}
		handler.startedWithStatus(ComplexUploadStatus.ComplexUploadStatusLocateHost);
		handler.startedWithStatus(ComplexUploadStatus.ComplexUploadStatusInitialize);
		File part = LocalDrive.part(dest);
		try {
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buf = new byte[SEGMENT];
				long done = 0;
				int n;
				while ((n = in.read(buf)) > 0) {
					handler.startedWithStatus(ComplexUploadStatus.ComplexUploadStatusUploading);
					out.write(buf, 0, n);
					done += n;
					handler.onProgress(done, size);
				}
			} finally {
				in.close();
				out.close();
			}
			handler.startedWithStatus(ComplexUploadStatus.ComplexUploadStatusMerging);
			if ((dest.exists() && !LocalDrive.deleteTree(dest)) || !part.renameTo(dest)) {
				throw new IOException("cannot replace " + destPath);
			}
		} catch (IOException e) {
			part.delete();
			throw new VDiskIOException(e.toString());
		}
		handler.finishedWithMetadata(entry(normalize(destPath), dest));
	}

	private void checkLinked() throws VDiskUnlinkedException {
		if (session == null || !session.isLinked()) {
			throw new VDiskUnlinkedException("not signed in");
		}
	}

	private static String normalize(String path) {
		String p = path == null ? "" : path;
		while (p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p.length() == 0 || p.startsWith("/") ? p : "/" + p;
	}

	private File file(String path) throws VDiskException {
		checkLinked();
		File root = LocalDrive.root("vdisk");
		root.mkdirs();
		String p = normalize(path);
		return p.length() == 0 ? root : new File(root, p);
	}

	private File existing(String path) throws VDiskException {
		File f = file(path);
		if (!f.exists()) {
			throw new VDiskServerException(404, "not found: " + path);
		}
		return f;
	}

	private File free(String path) throws VDiskException {
		File f = file(path);
		if (f.exists()) {
			throw new VDiskServerException(403, "already exists: " + path);
		}
		if (!f.getParentFile().isDirectory()) {
			throw new VDiskServerException(404, "parent not found: " + path);
		}
		return f;
	}

	private static Entry entry(String path, File f) {
		Entry e = new Entry();
		e.path = path;
		e.isDir = f.isDirectory();
		e.bytes = e.isDir ? 0 : f.length();
		e.modified = f.lastModified();
		e.contents = new ArrayList<Entry>();
		return e;
	}
}
