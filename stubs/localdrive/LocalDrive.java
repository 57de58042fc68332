// Shared by the cloud stand-ins in stubs/ (Dropbox, Live, Box, Baidu, VDisk, cn.sybedor and the Google
// Drive server gdrive.standin), which each keep a drive in a local folder: that folder, its paths, and
// the copies, deletes and thumbnails they all do there, and the loopback address that serves thumbnails
// to the drives whose app classes fetch them by URL (Box, SkyDrive). No SDK's class; the stand-ins map
// its results.
package localdrive;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class LocalDrive {
	private static int thumbPort;

	private LocalDrive() {
	}

	/** Hears a copy chunk by chunk. */
	public abstract static class Progress {
		/** Asked after each chunk is read, before it is written: true stops the copy. */
		public boolean canceled() {
			return false;
		}

		/** Told the bytes written so far: false stops the copy. */
		public abstract boolean done(long bytes);
	}

	/** The drive's folder: <system property "filemaster.cloud.root", default <external storage>/CloudDrives>/name. */
	public static File root(String name) {
		return new File(System.getProperty("filemaster.cloud.root",
				new File(Environment.getExternalStorageDirectory(), "CloudDrives").getPath()), name);
	}

	/** "/a/b/" and "a/b" give "/a/b"; the root is "/". */
	public static String clean(String path) {
		String p = path == null ? "" : path;
		while (p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		return p.startsWith("/") ? (p.length() == 0 ? "/" : p) : "/" + p;
	}

	/** The file at path in root, which is made if missing; null when the path holds "..". */
	public static File at(File root, String path) {
		String p = clean(path);
		if (Arrays.asList(p.split("/")).contains(".."))
			return null;
		root.mkdirs();
		return "/".equals(p) ? root : new File(root, p.substring(1));
	}

	/** Whether path is source or lies below it (both "/"-separated, without a trailing "/"). */
	public static boolean inside(String path, String source) {
		return (path + "/").startsWith(source + "/");
	}

	/** A bare file or folder name. */
	public static boolean valid(String name) {
		return name != null && name.length() > 0 && name.indexOf('/') < 0 && !name.equals("..") && !name.equals(".");
	}

	/** Where an upload to f is written before it takes f's place. */
	public static File part(File f) {
		return new File(f.getParentFile(), "." + f.getName() + ".part");
	}

	/** The folder's entries, leaving out unfinished uploads. */
	public static List<File> list(File dir) {
		List<File> list = new ArrayList<File>();
		File[] children = dir.listFiles();
		if (children != null)
			for (File c : children)
				if (!c.getName().endsWith(".part"))
					list.add(c);
		return list;
	}

	/** Copies in to out; false when progress stopped it. Closes neither. */
	public static boolean copy(InputStream in, OutputStream out, Progress progress) throws IOException {
		byte[] buf = new byte[65536];
		long done = 0;
		int n;
		while ((n = in.read(buf)) != -1) {
			if (progress != null && progress.canceled())
				return false;
			out.write(buf, 0, n);
			done += n;
			if (progress != null && !progress.done(done))
				return false;
		}
		return true;
	}

	/** Copies the file src to dst; false when progress stopped it. */
	public static boolean copy(File src, File dst, Progress progress) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dst);
			try {
				return copy(in, out, progress);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/** Copies the file or folder src to dst, which must not exist yet. */
	public static void copyTree(File src, File dst) throws IOException {
		if (!src.isDirectory()) {
			copy(src, dst, null);
			return;
		}
		if (!dst.mkdir())
			throw new IOException("cannot create " + dst);
		File[] children = src.listFiles();
		if (children != null)
			for (File c : children)
				copyTree(c, new File(dst, c.getName()));
	}

	public static boolean deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		return f.delete();
	}

	/** The picture in f scaled down to fit width x height; null when f holds none. */
	public static Bitmap thumbnail(File f, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), opts);
		opts.inSampleSize = Math.max(1, Math.min(opts.outWidth / Math.max(1, width), opts.outHeight / Math.max(1, height)));
		opts.inJustDecodeBounds = false;
		Bitmap bm = BitmapFactory.decodeFile(f.getPath(), opts);
		if (bm == null)
			return null;
		float scale = Math.min(1f, Math.min((float) width / bm.getWidth(), (float) height / bm.getHeight()));
		return Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(bm.getWidth() * scale)), Math.max(1, Math.round(bm.getHeight() * scale)), true);
	}

	/**
	 * An http address on loopback that answers with the picture in f scaled to fit 128 x 128 (PNG),
	 * or 404 when f holds none. The server starts on the first call.
	 */
	public static synchronized String thumbnailUrl(File f) {
		try {
			if (thumbPort == 0) {
				HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
				server.createContext("/", new HttpHandler() {
					public void handle(HttpExchange ex) throws IOException {
						Bitmap bm = thumbnail(new File(ex.getRequestURI().getPath()), 128, 128);
						ByteArrayOutputStream png = new ByteArrayOutputStream();
						if (bm != null)
							bm.compress(Bitmap.CompressFormat.PNG, 100, png);
						ex.sendResponseHeaders(bm == null ? 404 : 200, bm == null ? -1 : png.size());
						ex.getResponseBody().write(png.toByteArray());
						ex.close();
					}
				});
				server.start();
				thumbPort = server.getAddress().getPort();
			}
			return new URI("http", null, "127.0.0.1", thumbPort, f.getAbsolutePath(), null, null).toASCIIString();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
