// Stand-in for the Microsoft Live SDK's LiveConnectClient (no registry serves it, no server is
// reachable): the drive is the local folder <filemaster.cloud.root>/skydrive (default
// <external storage>/CloudDrives). "me/skydrive" is its root; other ids are "folder." or "file."
// followed by the path below the root, so they stay stable. Each request runs on its own thread and
// its listener is called on the main thread, as the SDK does.
package com.microsoft.live;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import localdrive.LocalDrive;

public class LiveConnectClient {
	private static final String ROOT_ID = "me/skydrive";

	private final LiveConnectSession session;

	/**
	 * The Live SDK's constructor throws when the session is null. This stub accepts null. Requests
	 * that go through request() then fail later, reaching the listener's onError with "not signed
	 * in". downloadAsync and uploadAsync never check the session at all.
	 */
	public LiveConnectClient(LiveConnectSession session) {
		this.session = session;
	}

	/** Only "<folder id>/files" is served: the folder's entries in "data". */
	public LiveOperation getAsync(final String path, LiveOperationListener listener) {
		return request(listener, new Job() {
			public JSONObject run() throws Exception {
				if (!path.endsWith("/files"))
					throw new LiveOperationException("unsupported request " + path);
				File dir = existing(path.substring(0, path.length() - "/files".length()));
				if (!dir.isDirectory())
					throw new LiveOperationException(path + " is no folder");
				JSONArray data = new JSONArray();
				for (File c : LocalDrive.list(dir))
					data.put(describe(c));
				return new JSONObject().put("data", data);
			}
		});
	}

	/** path is "<file id>/content". */
	public LiveDownloadOperation downloadAsync(final String path, final File file, final LiveDownloadOperationListener listener) {
		final LiveDownloadOperation op = new LiveDownloadOperation();
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				try {
					File src = existing(path.endsWith("/content") ? path.substring(0, path.length() - "/content".length()) : path);
					if (src.isDirectory())
						throw new LiveOperationException(path + " is a folder");
					final int total = (int) src.length();
					LocalDrive.copy(src, file, new LocalDrive.Progress() {
						public boolean canceled() {
							return op.canceled;
						}

						public boolean done(long bytes) {
							final int remaining = total - (int) bytes;
							main.post(new Runnable() {
								public void run() {
									listener.onDownloadProgress(total, remaining, op);
								}
							});
							return true;
						}
					});
					if (op.canceled) {
						file.delete();
						return;
					}
					main.post(new Runnable() {
						public void run() {
							listener.onDownloadCompleted(op);
						}
					});
				} catch (final Exception e) {
					file.delete();
					main.post(new Runnable() {
						public void run() {
							listener.onDownloadFailed(error(e), op);
						}
					});
				}
			}
		}.start();
		return op;
	}

	/** Renames the entry to body's "name" in its folder. */
	public LiveOperation putAsync(final String id, final JSONObject body, LiveOperationListener listener) {
		return request(listener, new Job() {
			public JSONObject run() throws Exception {
				File src = existing(id);
				File dst = free(src.getParentFile(), body.optString("name"), src);
				if (!src.renameTo(dst))
					throw new LiveOperationException("cannot rename " + id);
				return describe(dst);
			}
		});
	}

	public LiveOperation moveAsync(final String id, final String destination, LiveOperationListener listener) {
		return request(listener, new Job() {
			public JSONObject run() throws Exception {
				File src = existing(id);
				File dst = free(existing(destination), src.getName(), src);
				if (!src.renameTo(dst))
					throw new LiveOperationException("cannot move " + id);
				return describe(dst);
			}
		});
	}

	public LiveOperation copyAsync(final String id, final String destination, LiveOperationListener listener) {
		return request(listener, new Job() {
			public JSONObject run() throws Exception {
				File src = existing(id);
				if (src.isDirectory())
					throw new LiveOperationException("folders cannot be copied");
				File dst = free(existing(destination), src.getName(), src);
				LocalDrive.copy(src, dst, null);
				return describe(dst);
			}
		});
	}

	public LiveOperation deleteAsync(final String id, LiveOperationListener listener) {
		return request(listener, new Job() {
			public JSONObject run() throws Exception {
				File f = existing(id);
				if (f.equals(root()) || !LocalDrive.deleteTree(f))
					throw new LiveOperationException("cannot delete " + id);
				return new JSONObject();
			}
		});
	}

	/** Creates a folder named body's "name" in the folder folderId. */
	public LiveOperation postAsync(final String folderId, final JSONObject body, LiveOperationListener listener) {
		return request(listener, new Job() {
			public JSONObject run() throws Exception {
				File dst = free(existing(folderId), body.optString("name"), null);
				if (!dst.mkdir())
					throw new LiveOperationException("cannot create " + dst.getName());
				return describe(dst);
			}
		});
	}

	/** Stores file under name in the folder folderId, replacing a file of that name. */
	public LiveOperation uploadAsync(final String folderId, final String name, final File file, final LiveUploadOperationListener listener) {
		final LiveOperation op = new LiveOperation();
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				File part = null;
				try {
					File dir = existing(folderId);
					File dst = new File(dir, name);
					if (!dir.isDirectory() || dst.isDirectory() || !LocalDrive.valid(name))
						throw new LiveOperationException("cannot upload " + name);
					part = LocalDrive.part(dst);
					final int total = (int) file.length();
					LocalDrive.copy(file, part, new LocalDrive.Progress() {
						public boolean canceled() {
							return op.canceled;
						}

						public boolean done(long bytes) {
							final int remaining = total - (int) bytes;
							main.post(new Runnable() {
								public void run() {
									listener.onUploadProgress(total, remaining, op);
								}
							});
							return true;
						}
					});
					if (op.canceled) {
						part.delete();
						return;
					}
					if (!part.renameTo(dst))
						throw new LiveOperationException("cannot write " + name);
					op.result = describe(dst);
					main.post(new Runnable() {
						public void run() {
							listener.onUploadCompleted(op);
						}
					});
				} catch (final Exception e) {
					if (part != null)
						part.delete();
					main.post(new Runnable() {
						public void run() {
							listener.onUploadFailed(error(e), op);
						}
					});
				}
			}
		}.start();
		return op;
	}

	private interface Job {
		JSONObject run() throws Exception;
	}

	private LiveOperation request(final LiveOperationListener listener, final Job job) {
		final LiveOperation op = new LiveOperation();
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				Exception failure = null;
				try {
					if (session == null)
						throw new LiveOperationException("not signed in");
					op.result = job.run();
				} catch (Exception e) {
					failure = e;
				}
				final Exception f = failure;
				main.post(new Runnable() {
					public void run() {
						if (f == null)
							listener.onComplete(op);
						else
							listener.onError(error(f), op);
					}
				});
			}
		}.start();
		return op;
	}

	private static LiveOperationException error(Exception e) {
		return e instanceof LiveOperationException ? (LiveOperationException) e : new LiveOperationException(String.valueOf(e));
	}

	private static File root() {
		return LocalDrive.root("skydrive");
	}

	private static String id(File f) {
		String rel = f.getPath().substring(root().getPath().length());
		if (rel.length() == 0)
			return ROOT_ID;
		return (f.isDirectory() ? "folder." : "file.") + rel.substring(1);
	}

	private static File existing(String id) throws LiveOperationException {
		File f = null;
		if (ROOT_ID.equals(id)) {
			f = root();
			f.mkdirs();
		} else if (id != null && (id.startsWith("folder.") || id.startsWith("file."))) {
			String rel = id.substring(id.indexOf('.') + 1);
			if (!Arrays.asList(rel.split("/")).contains(".."))
				f = new File(root(), rel);
			if (f != null && f.isDirectory() != id.startsWith("folder."))
				f = null;
		}
		if (f == null || !f.exists())
			throw new LiveOperationException("resource not found: " + id);
		return f;
	}

	/** dir/name, which must not exist yet; a folder may not go into itself. */
	private static File free(File dir, String name, File source) throws LiveOperationException {
		if (!dir.isDirectory() || !LocalDrive.valid(name))
			throw new LiveOperationException("bad name " + name);
		File f = new File(dir, name);
		if (f.exists())
			throw new LiveOperationException("resource already exists: " + name);
		if (source != null && LocalDrive.inside(f.getPath(), source.getPath()))
			throw new LiveOperationException("cannot put a folder into itself");
		return f;
	}

	private static JSONObject describe(File f) throws JSONException {
		String name = f.getName().toLowerCase(Locale.US);
		String ext = name.substring(name.lastIndexOf('.') + 1);
		String type = "file";
		if (f.isDirectory())
			type = "folder";
		else if (Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp").contains(ext))
			type = "photo";
		else if (Arrays.asList("mp3", "wav", "wma", "m4a", "aac", "ogg", "flac", "amr").contains(ext))
			type = "audio";
		else if (Arrays.asList("mp4", "3gp", "avi", "mkv", "wmv", "mov", "flv", "rmvb").contains(ext))
			type = "video";
		JSONObject json = new JSONObject();
		json.put("id", id(f));
		json.put("name", f.getName());
		json.put("type", type);
		json.put("size", f.isDirectory() ? 0 : f.length());
		json.put("updated_time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date(f.lastModified())));
		if ("photo".equals(type))
			json.put("images", new JSONArray().put(new JSONObject().put("type", "thumbnail").put("source", LocalDrive.thumbnailUrl(f))));
		return json;
	}
}
