// Stand-in for the Baidu PCS library's BaiduPCSClient (no registry serves it, no server is reachable):
// the drive is the local folder <filemaster.cloud.root>/baidu (default <external storage>/CloudDrives),
// PCS paths ("/apps/filemaster/a.txt") name files below it, and each call does its work there on the
// calling thread. Calls never throw: every failure comes back as a status with an errorCode and message.
package com.baidu.pcs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.baidu.pcs.BaiduPCSActionInfo.PCSCommonFileInfo;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileFromToInfo;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileFromToResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileInfoResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSListInfoResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSSimplefiedResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSThumbnailResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BaiduPCSClient {
	static final int ERROR_TOKEN = 110;
	static final int ERROR_EXISTS = 31061;
	static final int ERROR_NOT_FOUND = 31066;
	static final int ERROR_IO = 31021;

	/** A failed call: the status it answers with. */
	private static class Failure extends Exception {
		final int code;

		Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private String accessToken;

	public void setAccessToken(String token) {
		accessToken = token;
	}

	/** The picture at path, scaled to fit width x height. */
	public PCSThumbnailResponse thumbnail(String path, int quality, int width, int height) {
		PCSThumbnailResponse ret = new PCSThumbnailResponse();
		try {
			File f = existing(path);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(f.getPath(), opts);
			opts.inSampleSize = Math.max(1, Math.min(opts.outWidth / Math.max(1, width), opts.outHeight / Math.max(1, height)));
			opts.inJustDecodeBounds = false;
			Bitmap bm = BitmapFactory.decodeFile(f.getPath(), opts);
			if (bm == null)
				throw new Failure(ERROR_IO, path + " is no picture");
			float scale = Math.min(1f, Math.min((float) width / bm.getWidth(), (float) height / bm.getHeight()));
			ret.bitmap = Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(bm.getWidth() * scale)), Math.max(1, Math.round(bm.getHeight() * scale)), true);
		} catch (Exception e) {
			fail(ret.status, e);
		}
		return ret;
	}

	/** The entries of the folder, ordered by "name", "time" or "size", "asc" or "desc". */
	public PCSListInfoResponse list(String path, final String by, String order) {
		PCSListInfoResponse ret = new PCSListInfoResponse();
		try {
			// The service keeps a folder for each app under /apps, so it exists from the start.
			if (clean(path).matches("/apps/[^/]+"))
				local(path).mkdirs();
			File dir = existing(path);
			if (!dir.isDirectory())
				throw new Failure(ERROR_NOT_FOUND, path + " is no folder");
			File[] children = dir.listFiles();
			if (children != null)
				for (File c : children)
					if (!c.getName().endsWith(".part"))
						ret.list.add(info(c, clean(path)));
			Collections.sort(ret.list, new Comparator<PCSCommonFileInfo>() {
				public int compare(PCSCommonFileInfo a, PCSCommonFileInfo b) {
					if ("time".equals(by))
						return Long.valueOf(a.mTime).compareTo(b.mTime);
					if ("size".equals(by))
						return Long.valueOf(a.size).compareTo(b.size);
					return a.path.compareTo(b.path);
				}
			});
			if ("desc".equals(order))
				Collections.reverse(ret.list);
		} catch (Exception e) {
			fail(ret.status, e);
		}
		return ret;
	}

	public PCSSimplefiedResponse downloadFileFromStream(String source, String target, BaiduPCSStatusListener listener) {
		PCSSimplefiedResponse ret = new PCSSimplefiedResponse();
		File dst = new File(target);
		try {
			File src = existing(source);
			if (src.isDirectory())
				throw new Failure(ERROR_NOT_FOUND, source + " is a folder");
			transfer(src, dst, listener);
		} catch (Exception e) {
			dst.delete();
			fail(ret, e);
		}
		return ret;
	}

	/** Stores the local file at target, making its folders and replacing a file of that name. */
	public PCSFileInfoResponse uploadFile(String source, String target, BaiduPCSStatusListener listener) {
		PCSFileInfoResponse ret = new PCSFileInfoResponse();
		File part = null;
		try {
			File src = new File(source);
			File dst = local(target);
			if (!src.isFile())
				throw new Failure(ERROR_NOT_FOUND, source + " not found");
			if (dst.isDirectory() || (!dst.getParentFile().isDirectory() && !dst.getParentFile().mkdirs()))
				throw new Failure(ERROR_EXISTS, "cannot write " + target);
			part = new File(dst.getParentFile(), "." + dst.getName() + ".part");
			transfer(src, part, listener);
			if (!part.renameTo(dst))
				throw new Failure(ERROR_IO, "cannot write " + target);
		} catch (Exception e) {
			if (part != null)
				part.delete();
			fail(ret.status, e);
		}
		return ret;
	}

	/** Each "to" is a bare new name in the folder of "from". */
	public PCSFileFromToResponse rename(List<PCSFileFromToInfo> files) {
		PCSFileFromToResponse ret = new PCSFileFromToResponse();
		try {
			for (PCSFileFromToInfo info : files) {
				if (info.to == null || info.to.length() == 0 || info.to.indexOf('/') >= 0)
					throw new Failure(ERROR_IO, "bad name " + info.to);
				String from = clean(info.from);
				move(from, from.substring(0, from.lastIndexOf('/') + 1) + info.to, false);
			}
		} catch (Exception e) {
			fail(ret.status, e);
		}
		return ret;
	}

	public PCSFileFromToResponse move(List<PCSFileFromToInfo> files) {
		PCSFileFromToResponse ret = new PCSFileFromToResponse();
		try {
			for (PCSFileFromToInfo info : files)
				move(info.from, info.to, false);
		} catch (Exception e) {
			fail(ret.status, e);
		}
		return ret;
	}

	public PCSFileFromToResponse copy(List<PCSFileFromToInfo> files) {
		PCSFileFromToResponse ret = new PCSFileFromToResponse();
		try {
			for (PCSFileFromToInfo info : files)
				move(info.from, info.to, true);
		} catch (Exception e) {
			fail(ret.status, e);
		}
		return ret;
	}

	public PCSSimplefiedResponse deleteFiles(List<String> files) {
		PCSSimplefiedResponse ret = new PCSSimplefiedResponse();
		try {
			for (String path : files) {
				File f = existing(path);
				if ("/".equals(clean(path)) || !deleteTree(f))
					throw new Failure(ERROR_IO, "cannot delete " + path);
			}
		} catch (Exception e) {
			fail(ret, e);
		}
		return ret;
	}

	/** Makes the folder and any missing folders above it. */
	public PCSFileInfoResponse makeDir(String path) {
		PCSFileInfoResponse ret = new PCSFileInfoResponse();
		try {
			File f = local(path);
			if (f.exists())
				throw new Failure(ERROR_EXISTS, path + " already exists");
			if (!f.mkdirs())
				throw new Failure(ERROR_IO, "cannot create " + path);
		} catch (Exception e) {
			fail(ret.status, e);
		}
		return ret;
	}

	private static void fail(PCSSimplefiedResponse status, Exception e) {
		status.errorCode = e instanceof Failure ? ((Failure) e).code : ERROR_IO;
		status.message = String.valueOf(e.getMessage());
	}

	private static File root() {
		String base = System.getProperty("filemaster.cloud.root");
		File dir = base != null ? new File(base) : new File(Environment.getExternalStorageDirectory(), "CloudDrives");
		return new File(dir, "baidu");
	}

	/** "/a/b/" and "a/b" give "/a/b"; the root is "/". */
	private static String clean(String path) {
		String p = path == null ? "" : path;
		while (p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		return p.startsWith("/") ? (p.length() == 0 ? "/" : p) : "/" + p;
	}

	private File local(String path) throws Failure {
		if (accessToken == null || accessToken.length() == 0)
			throw new Failure(ERROR_TOKEN, "access token invalid");
		String p = clean(path);
		if (Arrays.asList(p.split("/")).contains(".."))
			throw new Failure(ERROR_IO, "bad path " + path);
		File root = root();
		root.mkdirs();
		return "/".equals(p) ? root : new File(root, p.substring(1));
	}

	private File existing(String path) throws Failure {
		File f = local(path);
		if (!f.exists())
			throw new Failure(ERROR_NOT_FOUND, path + " not found");
		return f;
	}

	private void move(String from, String to, boolean copy) throws Failure, IOException {
		File src = existing(from);
		File dst = local(to);
		if (dst.exists())
			throw new Failure(ERROR_EXISTS, to + " already exists");
		if ((clean(to) + "/").startsWith(clean(from) + "/") || (!dst.getParentFile().isDirectory() && !dst.getParentFile().mkdirs()))
			throw new Failure(ERROR_IO, "cannot put " + from + " at " + to);
		if (copy) {
			try {
				copyTree(src, dst);
			} catch (IOException e) {
				deleteTree(dst);
				throw e;
			}
		} else if (!src.renameTo(dst)) {
			throw new Failure(ERROR_IO, "cannot move " + from);
		}
	}

	private static PCSCommonFileInfo info(File f, String folder) {
		PCSCommonFileInfo info = new PCSCommonFileInfo();
		info.path = ("/".equals(folder) ? "" : folder) + "/" + f.getName();
		info.isDir = f.isDirectory();
		info.size = info.isDir ? 0 : f.length();
		info.mTime = f.lastModified() / 1000;
		return info;
	}

	private static void transfer(File src, File dst, BaiduPCSStatusListener listener) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);
		try {
			byte[] buf = new byte[65536];
			long total = src.length(), done = 0, last = 0;
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
				done += n;
				long now = System.currentTimeMillis();
				if (listener != null && (done == total || now - last >= listener.progressInterval())) {
					last = now;
					listener.onProgress(done, total);
				}
			}
		} finally {
			in.close();
			out.close();
		}
	}

	private static void copyTree(File src, File dst) throws IOException {
		if (!src.isDirectory()) {
			transfer(src, dst, null);
			return;
		}
		if (!dst.mkdir())
			throw new IOException("cannot create " + dst);
		File[] children = src.listFiles();
		if (children != null)
			for (File c : children)
				copyTree(c, new File(dst, c.getName()));
	}

	private static boolean deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		return f.delete();
	}
}
