/*
 * Wraps each SybedorAPI call in its own AsyncTask so the network work runs off the calling thread,
 * then reports the outcome to a KPCallback. Results go to onSuccess, with null for operations that
 * return nothing, and each exception is translated by handleException into a KPException with an
 * error kind and code before onFail. Callbacks are invoked inside doInBackground, so they fire on
 * the background thread, not the UI thread. The one api instance comes from SybedorAPI.getInstance
 * with the constructor's session and is shared by all tasks.
 */
package cn.sybedor.android.sdk.net;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import cn.sybedor.client.SybedorAPI;
import cn.sybedor.client.exception.SybedorAuthExpiredException;
import cn.sybedor.client.exception.SybedorServerException;
import cn.sybedor.client.model.SybedorFile;
import cn.sybedor.client.model.SybedorPublicLink;
import cn.sybedor.client.model.SybedorUser;
import cn.sybedor.client.session.OauthSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class KPOpenAPI {
	private SybedorAPI api;

	public KPOpenAPI(OauthSession session) {
		api = SybedorAPI.getInstance(session);
	}

	public void accountInfo(final KPCallback cb) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					SybedorUser user = api.accountInfo();
					// An exception thrown by onSuccess itself is caught below and reported through
					// onFail, so one callback can see both calls.
					cb.onSuccess(user);
				} catch (Exception e) {
					handleException(e, cb);
				}
				return null;
			}
		}.execute();
	}

	public void metadata(final String path, final Boolean list,
			final KPCallback cb) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					SybedorFile file = api.metadata(path, list);
					cb.onSuccess(file);
				} catch (Exception e) {
					handleException(e, cb);
				}
				return null;
			}
		}.execute();
	}

	public void shares(final String path, final String name,
			final String access_code, final KPCallback cb) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					SybedorPublicLink link = api.shares(path, name, access_code);
					cb.onSuccess(link);
				} catch (Exception e) {
					handleException(e, cb);
				}
				return null;
			}
		}.execute();
	}

	public void createFolder(final String path, final KPCallback cb) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					SybedorFile file = api.createFolder(path);
					cb.onSuccess(file);
				} catch (Exception e) {
					handleException(e, cb);
				}
				return null;
			}
		}.execute();
	}

	public void move(final String from_path, final String to_path,
			final KPCallback cb) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					api.move(from_path, to_path);
					// The move call yields no value, so success carries null.
					cb.onSuccess(null);
				} catch (Exception e) {
					handleException(e, cb);
				}
				return null;
			}
		}.execute();
	}

	public void copy(final String from_path, final String to_path,
			final KPCallback cb) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					SybedorFile file = api.copyFromPath(from_path, to_path);
					cb.onSuccess(file);
				} catch (Exception e) {
					handleException(e, cb);
				}
				return null;
			}
		}.execute();
	}

	public void delete(final String path, final KPCallback cb) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					api.delete(path);
					cb.onSuccess(null);
				} catch (Exception e) {
					handleException(e, cb);
				}
				return null;
			}
		}.execute();
	}

	public void thumbnail(final int width, final int height, final String path, final KPCallback cb) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// The whole thumbnail is buffered in memory before decoding, and path serves
					// only as the drawable's source name.
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					api.thumbnail(width, height, path, os, null);
					Drawable img = Drawable.createFromStream(new ByteArrayInputStream(os.toByteArray()), path);
					cb.onSuccess(img);
				} catch (Exception e) {
					handleException(e, cb);
				}
				return null;
			}
		}.execute();
	}

	public void download(final String path, final File file,
			final boolean append, final KPCallback cb) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Transfers go through the adapter: its getLr() result is handed to the API
					// call and completion is reported via the adapter rather than cb directly,
					// while errors still go straight to cb.
					KPCallbackAdapter cba = new KPCallbackAdapter(cb);
					api.downloadFile(path, file, append, cba.getLr());
					cba.onSuccess(null);
				} catch (Exception e) {
					handleException(e, cb);
				}
				return null;
			}
		}.execute();
	}

	public void upload(final String path, final File file, final KPCallback cb) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					KPCallbackAdapter cba = new KPCallbackAdapter(cb);
					api.uploadFile(path, file, cba.getLr());
					cba.onSuccess(null);
				} catch (Exception e) {
					e.printStackTrace();
					handleException(e, cb);
				}
				return null;
			}
		}.execute();
	}

	private void handleException(Exception e, KPCallback cb) {
		// Defaults are the unknown error kind with code 888; only a server exception replaces the
		// code, using its own code and the kind parsed from its message.
		KPException.NetError err = KPException.NetError.unknown;
		int code = 888;
		if (e instanceof SybedorAuthExpiredException) {
			err = KPException.NetError.client_not_login;
		} else if (e instanceof SybedorServerException) {
			// For example, a server exception with code 403 reports 403 together with whatever
			// kind KPException.parse extracts from its msg.
			err = KPException.parse(((SybedorServerException) e).msg)
					.getError();
			code = ((SybedorServerException) e).code;
		} else if (e instanceof SocketTimeoutException) {
			err = KPException.NetError.socket_timeout;
		} else if (e instanceof SocketException) {
			err = KPException.NetError.socket_error;
		} else if (e instanceof IOException) {
			err = KPException.NetError.io_error;
		}
		// The KPException wraps the original exception with the chosen kind, and its getErrorInfo
		// text becomes the third onFail argument.
		KPException r = new KPException(e, err);
		cb.onFail(code, r, r.getErrorInfo());
	}
}
