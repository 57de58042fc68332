// Stand-in for the Box Android library's Box client (no registry serves it, no server is reachable):
// the account is the local folder <filemaster.cloud.root>/box (default <external storage>/CloudDrives).
// Folder 0 is that folder; every other file and folder id is made from its path below it, so ids stay
// stable. Each request runs on its own thread and answers with the library's status strings on the
// main thread.
package com.box.androidlib;

import android.os.Handler;
import android.os.Looper;

import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.DAO.BoxFolder;
import com.box.androidlib.DAO.DAO;
import com.box.androidlib.DAO.DaoAccess;
import com.box.androidlib.ResponseListeners.CopyListener;
import com.box.androidlib.ResponseListeners.CreateFolderListener;
import com.box.androidlib.ResponseListeners.DeleteListener;
import com.box.androidlib.ResponseListeners.FileDownloadListener;
import com.box.androidlib.ResponseListeners.FileUploadListener;
import com.box.androidlib.ResponseListeners.GetAccountTreeListener;
import com.box.androidlib.ResponseListeners.LogoutListener;
import com.box.androidlib.ResponseListeners.MoveListener;
import com.box.androidlib.ResponseListeners.RenameListener;
import com.box.androidlib.Utils.Cancelable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;

import localdrive.LocalDrive;

public class Box {
	private static Box instance;

	/**
	 * The apiKey is ignored in this stub and one shared instance serves every caller, unlike the
	 * Box library, which uses the key for its API requests.
	 */
	public static Box getInstance(String apiKey) {
		if (instance == null)
			instance = new Box();
		return instance;
	}

	/**
	 * The token is neither checked nor revoked here, and the listener always gets "logout_ok",
	 * whereas the Box library sends a logout request to its server.
	 */
	public void logout(String token, final LogoutListener listener) {
		run(new Job() {
			Runnable work() {
				return new Runnable() {
					public void run() {
						listener.onComplete("logout_ok");
					}
				};
			}
		});
	}

	/** Lists the folder's sub-folders and files, one level. */
	public void getAccountTree(final String token, final long folderId, String[] params, final GetAccountTreeListener listener) {
		run(new Job() {
			Runnable work() {
				// params are ignored in this stub, so the listing is always one level deep
				// whatever options the Box library would honour.
				File dir = token(token) ? find(folderId, true) : null;
				final BoxFolder folder = dir == null ? null : (BoxFolder) dao(dir);
				final String status = !token(token) ? "not_logged_in" : folder == null ? "e_folder_id" : "listing_ok";
				if (folder != null) {
					File[] children = dir.listFiles();
					if (children != null)
						for (File c : children)
							if (c.isDirectory())
								folder.getFoldersInFolder().add((BoxFolder) dao(c));
							else if (!c.getName().endsWith(".part"))
								folder.getFilesInFolder().add((BoxFile) dao(c));
				}
				return new Runnable() {
					public void run() {
						listener.onComplete(folder, status);
					}
				};
			}
		});
	}

	/**
	 * versionId is ignored in this stub, so the current file is always copied, unlike the Box
	 * library, which can download a named version.
	 */
	public Cancelable download(final String token, final long fileId, final File destination, Long versionId, final FileDownloadListener listener) {
		return run(new Job() {
			Runnable work() {
				File src = token(token) ? find(fileId, false) : null;
				String status = !token(token) ? "not_logged_in" : src == null ? "e_file_not_found" : "download_ok";
				try {
					if (src != null && !transfer(src, destination, this, new Progress() {
						void done(final long bytes) {
							post(new Runnable() {
								public void run() {
									listener.onProgress(bytes);
								}
							});
						}
					})) {
						destination.delete();
						status = "download_cancelled";
					}
				} catch (final IOException e) {
					destination.delete();
					return new Runnable() {
						public void run() {
							listener.onIOException(e);
						}
					};
				}
				final String s = status;
				return new Runnable() {
					public void run() {
						listener.onComplete(s);
					}
				};
			}
		});
	}

	public void rename(final String token, final String type, final long id, final String newName, final RenameListener listener) {
		run(new Job() {
			Runnable work() {
				File src = token(token) ? find(id, "folder".equals(type)) : null;
				File dst = src == null ? null : free(src.getParentFile(), newName, src);
				final boolean ok = dst != null && src.renameTo(dst);
				return new Runnable() {
					public void run() {
						listener.onComplete(ok ? "s_rename_node" : "e_rename_node");
					}
				};
			}
		});
	}

	public void move(final String token, final String type, final long id, final long destinationId, final MoveListener listener) {
		run(new Job() {
			Runnable work() {
				File src = token(token) ? find(id, "folder".equals(type)) : null;
				File dir = src == null ? null : find(destinationId, true);
				File dst = dir == null ? null : free(dir, src.getName(), src);
				final boolean ok = dst != null && src.renameTo(dst);
				return new Runnable() {
					public void run() {
						listener.onComplete(ok ? "s_move_node" : "e_move_node");
					}
				};
			}
		});
	}

	public void delete(final String token, final String type, final long id, final DeleteListener listener) {
		run(new Job() {
			Runnable work() {
				File f = token(token) && id != 0 ? find(id, "folder".equals(type)) : null;
				final boolean ok = f != null && LocalDrive.deleteTree(f);
				return new Runnable() {
					public void run() {
						listener.onComplete(ok ? "s_delete_node" : "e_delete_node");
					}
				};
			}
		});
	}

	/** Stores file as name in the folder, replacing a file of that name. */
	public Cancelable upload(final String token, String action, final File file, final String name, final long folderId, final FileUploadListener listener) {
		// action is ignored in this stub: a file of the same name is always replaced, whatever
		// upload action the Box library would apply.
		return run(new Job() {
			Runnable work() {
				if (!file.isFile())
					return new Runnable() {
						public void run() {
							listener.onFileNotFoundException(new FileNotFoundException(file.getPath()));
						}
					};
				File dir = token(token) ? find(folderId, true) : null;
				File dst = dir == null ? null : new File(dir, name);
				BoxFile done = null;
				String status = !token(token) ? "not_logged_in" : dir == null || dst.isDirectory() || !LocalDrive.valid(name) ? "upload_some_files_failed" : "upload_ok";
				File part = dst == null ? null : LocalDrive.part(dst);
				try {
					if ("upload_ok".equals(status)) {
						if (!transfer(file, part, this, new Progress() {
							void done(final long bytes) {
								post(new Runnable() {
									public void run() {
										listener.onProgress(bytes);
									}
								});
							}
						}))
							status = "upload_cancelled";
						else if (!part.renameTo(dst))
							throw new IOException("cannot write " + name);
						else
							done = (BoxFile) dao(dst);
					}
				} catch (final IOException e) {
					part.delete();
					return new Runnable() {
						public void run() {
							listener.onIOException(e);
						}
					};
				}
				if (part != null)
					part.delete();
				final BoxFile f = done;
				final String s = status;
				return new Runnable() {
					public void run() {
						listener.onComplete(f, s);
					}
				};
			}
		});
	}

	public void copy(final String token, final String type, final long id, final long destinationId, final CopyListener listener) {
		run(new Job() {
			Runnable work() {
				File src = token(token) ? find(id, "folder".equals(type)) : null;
				File dir = src == null ? null : find(destinationId, true);
				File dst = dir == null ? null : free(dir, src.getName(), src);
				boolean ok = false;
				try {
					if (dst != null) {
						LocalDrive.copyTree(src, dst);
						ok = true;
					}
				} catch (IOException e) {
					LocalDrive.deleteTree(dst);
				}
				final boolean result = ok;
				return new Runnable() {
					public void run() {
						listener.onComplete(result ? "s_copy_node" : "e_copy_node");
					}
				};
			}
		});
	}

	/**
	 * share is ignored in this stub, so the new folder is never shared as the Box library would
	 * do.
	 */
	public void createFolder(final String token, final long parentId, final String name, boolean share, final CreateFolderListener listener) {
		run(new Job() {
			Runnable work() {
				File dir = token(token) ? find(parentId, true) : null;
				File dst = dir == null ? null : free(dir, name, null);
				final BoxFolder folder = dst != null && dst.mkdir() ? (BoxFolder) dao(dst) : null;
				final String status = folder != null ? "create_ok" : dir == null ? "e_no_parent_folder" : "e_folder_exists";
				return new Runnable() {
					public void run() {
						listener.onComplete(folder, status);
					}
				};
			}
		});
	}

	/** Work of one request on its own thread; the Runnable it returns runs on the main thread. */
	private abstract static class Job implements Cancelable {
		volatile boolean canceled;
		final Handler main = new Handler(Looper.getMainLooper());

		abstract Runnable work();

		void post(Runnable r) {
			main.post(r);
		}

		public void cancel() {
			canceled = true;
		}
	}

	private abstract static class Progress {
		abstract void done(long bytes);
	}

	private static Job run(final Job job) {
		new Thread() {
			public void run() {
				job.post(job.work());
			}
		}.start();
		return job;
	}

	private static boolean token(String token) {
		return token != null && token.length() > 0;
	}

	private static File root() {
		return LocalDrive.root("box");
	}

	/** 0 for the root, else 62 bits of the md5 of the path below the root. */
	private static long id(File f) {
		String rel = f.getPath().substring(root().getPath().length());
		if (rel.length() == 0)
			return 0;
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(rel.getBytes("UTF-8"));
			long id = 0;
			for (int i = 0; i < 8; i++)
				id = (id << 8) | (md5[i] & 0xff);
			return (id >>> 2) | 1;
		} catch (Exception e) {
			return rel.hashCode() & 0x7fffffffL | 1;
		}
	}

	/** The file or folder with that id, searching the tree; null when there is none. */
	private static File find(long id, boolean folder) {
		File root = root();
		root.mkdirs();
		File f = id == 0 ? root : search(root, id);
		return f != null && f.isDirectory() == folder ? f : null;
	}

	private static File search(File dir, long id) {
		File[] children = dir.listFiles();
		if (children != null)
			for (File c : children) {
				if (id(c) == id)
					return c;
				File f = c.isDirectory() ? search(c, id) : null;
				if (f != null)
					return f;
			}
		return null;
	}

	private static DAO dao(File f) {
		return DaoAccess.of(f, id(f));
	}

	/** dir/name, which must not exist yet; null if it does or a folder would go into itself. */
	private static File free(File dir, String name, File source) {
		File f = new File(dir, name == null ? "" : name);
		if (!LocalDrive.valid(name) || f.exists() || (source != null && LocalDrive.inside(f.getPath(), source.getPath())))
			return null;
		return f;
	}

	/** Copies src to dst; false when the job was cancelled on the way. */
	private static boolean transfer(File src, File dst, final Job job, final Progress progress) throws IOException {
		return LocalDrive.copy(src, dst, new LocalDrive.Progress() {
			public boolean canceled() {
				return job.canceled;
			}

			public boolean done(long bytes) {
				progress.done(bytes);
				return true;
			}
		});
	}
}
