// Stand-in for the Baidu PCS library's BaiduPCSClient (no registry serves it, no server is reachable):
// the drive is the local folder <filemaster.cloud.root>/baidu (default <external storage>/CloudDrives),
// PCS paths ("/apps/filemaster/a.txt") name files below it, and each call does its work there on the
// calling thread. Calls never throw: every failure comes back as a status with an errorCode and message.
package com.baidu.pcs;

import com.baidu.pcs.BaiduPCSActionInfo.PCSCommonFileInfo;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileFromToInfo;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileFromToResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSFileInfoResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSListInfoResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSSimplefiedResponse;
import com.baidu.pcs.BaiduPCSActionInfo.PCSThumbnailResponse;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import localdrive.LocalDrive;

/**
 * Each public call builds its answer object, then resolves the PCS path through local() or
 * existing(). local() fails with ERROR_TOKEN until setAccessToken has given a non-empty token, and
 * ERROR_NOT_FOUND stands for a missing source. fail() copies a Failure's own code into the status,
 * and any other exception becomes ERROR_IO with its message. Uploads write to a LocalDrive part
 * file and rename it into place, and a failed download deletes its target. Listing "/apps/<name>"
 * makes that folder first. Move and copy refuse a target that exists or lies inside the source.
 */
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
			ret.bitmap = LocalDrive.thumbnail(existing(path), width, height);
			if (ret.bitmap == null)
				throw new Failure(ERROR_IO, path + " is no picture");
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
			if (LocalDrive.clean(path).matches("/apps/[^/]+"))
				local(path).mkdirs();
			File dir = existing(path);
			if (!dir.isDirectory())
				throw new Failure(ERROR_NOT_FOUND, path + " is no folder");
			for (File c : LocalDrive.list(dir))
				ret.list.add(info(c, LocalDrive.clean(path)));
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
			part = LocalDrive.part(dst);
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
				String from = LocalDrive.clean(info.from);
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
				if ("/".equals(LocalDrive.clean(path)) || !LocalDrive.deleteTree(f))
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

	private File local(String path) throws Failure {
		if (accessToken == null || accessToken.length() == 0)
			throw new Failure(ERROR_TOKEN, "access token invalid");
		File f = LocalDrive.at(LocalDrive.root("baidu"), path);
		if (f == null)
			throw new Failure(ERROR_IO, "bad path " + path);
		return f;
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
		if (LocalDrive.inside(LocalDrive.clean(to), LocalDrive.clean(from)) || (!dst.getParentFile().isDirectory() && !dst.getParentFile().mkdirs()))
			throw new Failure(ERROR_IO, "cannot put " + from + " at " + to);
		if (copy) {
			try {
				LocalDrive.copyTree(src, dst);
			} catch (IOException e) {
				LocalDrive.deleteTree(dst);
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

	private static void transfer(File src, File dst, final BaiduPCSStatusListener listener) throws IOException {
		final long total = src.length();
		LocalDrive.copy(src, dst, listener == null ? null : new LocalDrive.Progress() {
			long last;

			public boolean done(long bytes) {
				long now = System.currentTimeMillis();
				if (bytes == total || now - last >= listener.progressInterval()) {
					last = now;
					listener.onProgress(bytes, total);
				}
				return true;
			}
		});
	}
}
