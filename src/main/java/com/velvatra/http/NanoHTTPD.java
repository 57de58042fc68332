/*
 * Accepts HTTP/1.0 connections and turns each one into a call to serve(), which subclasses
 * override. The constructor binds the port and starts an accept thread. Each socket gets a Session
 * that parses the request line, headers and POST body, and then calls serve(). The Session then
 * stores uploads serve() left in place, sends the Response, closes the socket and deletes leftover
 * temp files. serveFile and rangeResponse build file and SMB responses with byte ranges.
 * myRootDir, set by setRoot, is shared by all sessions: it is the default serving root and the
 * base for stored uploads.
 */
package com.velvatra.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;

import com.velvatra.common.Util;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

/**
 * Small HTTP server that HttpServer builds on. The constructor binds the port and serves on a
 * background thread, one thread per connection. serve() gets the decoded uri, lower-cased header
 * keys and the decoded query, form and multipart parameters; uploaded files are saved to temp
 * files whose paths are in "files". Uploads that serve() leaves in place are stored in the folder
 * the POST was sent to. GET /smb=&lt;encoded user:pass@host/share/path&gt; streams that SMB file.
 */
public class NanoHTTPD
{
	public static final String HTTP_OK = "200 OK";
	public static final String HTTP_PARTIALCONTENT = "206 Partial Content";
	public static final String HTTP_BADREQUEST = "400 Bad Request";
	public static final String HTTP_FORBIDDEN = "403 Forbidden";
	public static final String HTTP_NOTFOUND = "404 Not Found";
	public static final String HTTP_RANGE_NOT_SATISFIABLE = "416 Requested Range Not Satisfiable";
	public static final String HTTP_INTERNALERROR = "500 Internal Server Error";

	public static final String MIME_PLAINTEXT = "text/plain";

	/**
	 * While this is null, the default serve() answers 500 and uploads are not stored.
	 */
	protected File myRootDir = null;
	/**
	 * It is true from binding until the accept loop ends or stop() runs; volatile because the
	 * accept thread and callers both write it.
	 */
	public volatile boolean isRunning = false;

	private final ServerSocket myServerSocket;
	private final Thread myThread;

	/** HTTP response: status line, MIME type, body and extra headers. */
	public static class Response
	{
		public String status;
		public String mimeType;
		public InputStream data;
		public Properties header = new Properties();
		/** A temporary file (a zip made for download) deleted once the body has been sent. */
		public String zipPath = null;

		public Response(String status, String mimeType, InputStream data)
		{
			this.status = status;
			this.mimeType = mimeType;
			this.data = data;
		}

		/**
		 * Text bodies are UTF-8; the fallback uses the platform charset only if UTF-8 were
		 * unsupported.
		 */
		public Response(String status, String mimeType, String txt)
		{
			this.status = status;
			this.mimeType = mimeType;
			try {
				this.data = new ByteArrayInputStream(txt.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				this.data = new ByteArrayInputStream(txt.getBytes());
			}
		}

		/**
		 * Properties holds one value per name, so adding a name twice replaces the first value.
		 */
		public void addHeader(String name, String value)
		{
			header.put(name, value);
		}
	}

	public NanoHTTPD(int port) throws IOException
	{
		myServerSocket = new ServerSocket();
		// Setting address reuse before bind lets a restarted server take the port while the old
		// socket is in TIME_WAIT.
		myServerSocket.setReuseAddress(true);
		myServerSocket.bind(new InetSocketAddress(port));
		isRunning = true;
		myThread = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						// accept blocks until a client connects. Closing the socket in stop()
						// makes it throw, which ends the loop and clears isRunning.
						Socket s = myServerSocket.accept();
						Thread t = new Thread(new Session(s));
						// Daemon threads do not keep the process alive; each session runs until
						// its response is sent or its socket times out.
						t.setDaemon(true);
						t.start();
					}
				} catch (IOException e) {
				}
				isRunning = false;
			}
		});
		myThread.setDaemon(true);
		myThread.start();
	}

	public void setRoot(File root)
	{
		myRootDir = root;
	}

	public void stop()
	{
		isRunning = false;
		try {
			myServerSocket.close();
			// Waits up to 2 s for the accept thread to end; sessions already running are not
			// stopped.
			myThread.join(2000);
		} catch (Exception e) {
		}
	}

	/** Override to answer requests; by default files below myRootDir are served. */
	protected Response serve(String uri, String method, Properties header, Properties parms, Properties files)
	{
		return serveFile(uri, header, myRootDir, true);
	}

	/** Encodes each path segment, keeping the slashes. */
	protected String encodeUri(String uri)
	{
		// Splitting with "/" returned as tokens keeps every slash, even doubled ones. "/My
		// Docs/a+b.txt" becomes "/My%20Docs/a%2Bb.txt": a literal "+" is encoded as %2B first, so
		// the replace only turns spaces into %20.
		StringBuilder sb = new StringBuilder();
		StringTokenizer st = new StringTokenizer(uri, "/", true);
		while (st.hasMoreTokens()) {
			String tok = st.nextToken();
			if (tok.equals("/")) {
				sb.append('/');
			} else {
				try {
					sb.append(URLEncoder.encode(tok, "UTF-8").replace("+", "%20"));
				} catch (UnsupportedEncodingException e) {
					sb.append(tok);
				}
			}
		}
		return sb.toString();
	}

	/** Serves a file below homeDir (with byte ranges) or an smb= file. */
	public Response serveFile(String uri, Properties header, File homeDir, boolean allowDirectoryListing)
	{
		// substring(5) drops "/smb=", and the rest goes to serveSmbFile unchanged, before the
		// cleanup and checks below.
		if (uri.startsWith("/smb="))
			return serveSmbFile(uri.substring(5), header);
		// Platform separators become "/" and any query left is cut off, so the ".." tests see a
		// plain path.
		uri = uri.trim().replace(File.separatorChar, '/');
		if (uri.indexOf('?') >= 0)
			uri = uri.substring(0, uri.indexOf('?'));
		// Any uri starting or ending with ".." or containing "../" gets 403, for example
		// "/a/../b".
		if (uri.startsWith("..") || uri.endsWith("..") || uri.indexOf("../") >= 0)
			return new Response(HTTP_FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Won't serve ../ for security reasons.");
		if (homeDir == null || !homeDir.isDirectory())
			return new Response(HTTP_INTERNALERROR, MIME_PLAINTEXT, "INTERNAL ERROR: serveFile(): given homeDir is not a directory.");

		// A directory passes exists(), but opening it as a FileInputStream throws, which yields
		// the 403 below.
		File f = new File(homeDir, uri);
		if (!f.exists())
			return new Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "Error 404, file not found.");

		try {
			// From here rangeResponse owns the stream: it either wraps it in the body or closes it
			// for a 416.
			return rangeResponse(new FileInputStream(f), f.length(), Util.getMIMEType(f.getName()), header);
		} catch (IOException ioe) {
			return new Response(HTTP_FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Reading file failed.");
		}
	}

	/** Streams smb://path (path is user:pass@host/share/file) with jcifs. */
	private Response serveSmbFile(String path, Properties header)
	{
		try {
			// jcifs reads user, password, host and path from the URL itself. Any exception, such
			// as a failed login or lookup, is answered as 404.
			SmbFile f = new SmbFile("smb://" + path);
			if (!f.isFile())
				return new Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "Error 404, file not found.");
			return rangeResponse(new SmbFileInputStream(f), f.length(), Util.getMIMEType(f.getName()), header);
		} catch (Exception e) {
			return new Response(HTTP_NOTFOUND, MIME_PLAINTEXT, "Error 404, file not found.");
		}
	}

	/** The whole stream, or the part a "range: bytes=a-b" header asks for. */
	private Response rangeResponse(InputStream in, long length, String mime, Properties header) throws IOException
	{
		// end defaults to the last byte; for length 0 it is -1, which gives count 0 and an empty
		// 200 body.
		long start = 0, end = length - 1;
		String range = header.getProperty("range");
		boolean partial = false;
		// "bytes=-500" asks for the last 500 bytes: start = length-500, floored at 0. "bytes=100-"
		// keeps end at length-1, and "bytes=100-199" has its end clamped to length-1. In a list
		// such as "0-9,20-29" the end holds a comma and is ignored, so the first start runs to the
		// last byte. A value with no dash still sets partial and gives a 206 for the whole stream.
		if (range != null && range.startsWith("bytes=")) {
			range = range.substring(6);
			int minus = range.indexOf('-');
			try {
				if (minus == 0) {
					start = Math.max(0, length - Long.parseLong(range.substring(1).trim()));
				} else if (minus > 0) {
					start = Long.parseLong(range.substring(0, minus).trim());
					String e = range.substring(minus + 1).trim();
					if (e.length() > 0 && e.indexOf(',') < 0)
						end = Math.min(end, Long.parseLong(e));
				}
				partial = true;
			} catch (NumberFormatException nfe) {
				// A malformed number leaves partial false, so the reply is a full 200 from byte 0.
				start = 0;
			}
		}
		if (partial && (start >= length || start > end)) {
			in.close();
			Response res = new Response(HTTP_RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
			res.addHeader("Content-Range", "bytes */" + length);
			return res;
		}
		long skip = start;
		// skip may return 0 before the end. Reading one byte then tells a stalled skip from end of
		// stream, where the loop stops.
		while (skip > 0) {
			long n = in.skip(skip);
			if (n <= 0) {
				if (in.read() < 0) break;
				n = 1;
			}
			skip -= n;
		}
		// For example, "bytes=100-199" of 1000 gives count 100 and Content-Range "bytes
		// 100-199/1000".
		final long count = end - start + 1;
		// The wrapper stops after count bytes, so the sender, which copies until read returns
		// nothing, writes exactly Content-Length bytes.
		InputStream body = new FilterInputStream(in) {
			long left = count;

			@Override
			public int read() throws IOException {
				if (left <= 0) return -1;
				left--;
				return super.read();
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (left <= 0) return -1;
				int n = super.read(b, off, (int) Math.min(len, left));
				if (n > 0) left -= n;
				return n;
			}
		};
		Response res = new Response(partial ? HTTP_PARTIALCONTENT : HTTP_OK, mime, body);
		res.addHeader("Content-Length", "" + count);
		res.addHeader("Accept-Ranges", "bytes");
		if (partial)
			res.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
		return res;
	}

	/** One connection: read the request, call serve(), send the response, close. */
	private class Session implements Runnable
	{
		private final Socket mySocket;
		/**
		 * The finally in run() deletes any of these temp files still present.
		 */
		private final List<String[]> uploads = new ArrayList<String[]>(); // {temp path, file name}

		Session(Socket s)
		{
			mySocket = s;
		}

		public void run()
		{
			try {
				// A 30 s read timeout ends sessions whose client stops sending. The timeout is an
				// IOException, so it takes the 500 path.
				mySocket.setSoTimeout(30000);
				InputStream in = new BufferedInputStream(mySocket.getInputStream());
				String line = readLine(in);
				// A connection closed before any byte arrives is dropped without a response.
				if (line == null) {
					mySocket.close();
					return;
				}
				StringTokenizer st = new StringTokenizer(line);
				if (st.countTokens() < 2) {
					sendError(HTTP_BADREQUEST, "BAD REQUEST: Syntax error.");
					return;
				}
				String method = st.nextToken();
				String uri = st.nextToken();
				Properties parms = new Properties();
				Properties header = new Properties();
				Properties files = new Properties();
				// The query is split off before decoding, so an encoded "?" (%3F) in the path
				// stays part of the uri.
				int qmi = uri.indexOf('?');
				if (qmi >= 0) {
					decodeParms(uri.substring(qmi + 1), parms);
					uri = uri.substring(0, qmi);
				}
				uri = decode(uri);
				// Header names are lower-cased, so serve() and rangeResponse look up "range" or
				// "content-length". Lines without a colon are ignored, a repeated header keeps its
				// last value, and the empty line ends the headers.
				while ((line = readLine(in)) != null && line.length() > 0) {
					int p = line.indexOf(':');
					if (p > 0)
						header.put(line.substring(0, p).trim().toLowerCase(Locale.US), line.substring(p + 1).trim());
				}

				if (method.equalsIgnoreCase("POST")) {
					long size = 0;
					try {
						// A missing or unparsable Content-Length leaves 0, so the body reads as
						// empty.
						size = Long.parseLong(header.getProperty("content-length", "0").trim());
					} catch (NumberFormatException e) {
					}
					// Capping reads at Content-Length makes the parsers see end of stream after
					// the body instead of waiting on the open connection.
					InputStream body = new LimitedInputStream(in, size);
					String ctype = header.getProperty("content-type", "");
					if (ctype.toLowerCase(Locale.US).startsWith("multipart/form-data")) {
						int b = ctype.indexOf("boundary=");
						if (b < 0) {
							sendError(HTTP_BADREQUEST, "BAD REQUEST: Content type is multipart/form-data but boundary missing.");
							return;
						}
						// Everything after "boundary=" is taken, with surrounding quotes removed:
						// boundary="xyz" gives xyz.
						String boundary = ctype.substring(b + 9).trim();
						if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1)
							boundary = boundary.substring(1, boundary.length() - 1);
						decodeMultipart(body, boundary, parms, files);
					} else {
						// Other POST bodies are read whole into memory and parsed as url-encoded
						// fields.
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						copy(body, bos);
						decodeParms(new String(bos.toByteArray(), "UTF-8"), parms);
					}
				}

				Response r;
				try {
					r = serve(uri, method, header, parms, files);
				} catch (Throwable t) {
					// A Throwable from serve() becomes a 500 response, so the client still gets an
					// answer.
					r = new Response(HTTP_INTERNALERROR, MIME_PLAINTEXT, "SERVER INTERNAL ERROR: " + t);
				}
				// This runs after serve(), which may have moved or deleted temp files; only files
				// still in place are stored.
				storeUploads(uri);
				if (r == null)
					sendError(HTTP_INTERNALERROR, "SERVER INTERNAL ERROR: Serve() returned a null response.");
				else
					sendResponse(r, !method.equalsIgnoreCase("HEAD"));
			} catch (IOException ioe) {
				try {
					sendError(HTTP_INTERNALERROR, "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
				} catch (Throwable t) {
				}
			} finally {
				// Temp files left after storeUploads, from skipped names or copied fallbacks, are
				// removed here; renamed ones no longer exist at their temp path.
				for (String[] up : uploads)
					new File(up[0]).delete();
				try {
					mySocket.close();
				} catch (IOException e) {
				}
			}
		}

		/** Parts with a filename go to temp files (files: name -> path, parms: name -> file name). */
		private void decodeMultipart(InputStream in, String boundary, Properties parms, Properties files) throws IOException
		{
			// Parts are separated by CR LF, "--" and the boundary. The first boundary has no
			// leading CR LF, so it is read as a line.
			byte[] delim = ("\r\n--" + boundary).getBytes("ISO-8859-1");
			String line = readLine(in);
			if (line == null || !line.startsWith("--" + boundary))
				return;
			while (true) {
				String name = null, filename = null;
				// Part headers run to an empty line. Only Content-Disposition is used, for the
				// field name and the optional filename.
				while ((line = readLine(in)) != null && line.length() > 0) {
					if (line.toLowerCase(Locale.US).startsWith("content-disposition:")) {
						name = dispositionValue(line, "name");
						filename = dispositionValue(line, "filename");
					}
				}
				if (line == null)
					return;
				OutputStream out;
				File tmp = null;
				ByteArrayOutputStream field = null;
				// A part with a non-empty filename streams to a temp file; any other part is
				// buffered in memory as UTF-8 text.
				if (filename != null && filename.length() > 0) {
					tmp = File.createTempFile("NanoHTTPD-", ".upload");
					out = new BufferedOutputStream(new FileOutputStream(tmp));
				} else {
					out = field = new ByteArrayOutputStream();
				}
				boolean found = readUntil(in, delim, out);
				out.close();
				if (name != null) {
					if (tmp != null) {
						String key = name;
						// Repeated names get a numeric suffix so no upload replaces another: file,
						// file1, file2.
						for (int i = 1; files.containsKey(key); i++)
							key = name + i;
						files.put(key, tmp.getAbsolutePath());
						parms.put(key, filename);
						uploads.add(new String[] { tmp.getAbsolutePath(), filename });
					} else if (field != null) {
						parms.put(name, new String(field.toByteArray(), "UTF-8"));
					}
				} else if (tmp != null) {
					// A file part without a name gets no key in files, so its temp file is removed
					// at once.
					tmp.delete();
				}
				if (!found)
					return;
				// after the delimiter: "--" ends the body, otherwise the rest of the line is skipped
				String rest = readLine(in);
				if (rest == null || rest.startsWith("--"))
					return;
			}
		}

		/** Stores the uploads serve() left in place in the folder the POST was sent to. */
		private void storeUploads(String uri)
		{
			if (uploads.isEmpty() || myRootDir == null)
				return;
			int pos = uri.lastIndexOf('/');
			// The folder is the uri up to its last slash, below myRootDir. A POST to /music/upload
			// stores into root/music, and a POST to /upload stores into the root.
			File dir = new File(myRootDir, pos > 0 ? uri.substring(0, pos) : "");
			for (String[] up : uploads) {
				File tmp = new File(up[0]);
				// Only the last segment of the client file name is kept, for "/" and "\" alike, so
				// C:\x\a.jpg becomes a.jpg.
				String name = up[1].substring(Math.max(up[1].lastIndexOf('/'), up[1].lastIndexOf('\\')) + 1);
				File target = new File(dir, name);
				// Skips temp files serve() already removed, empty or ".." names, and a folder that
				// does not exist.
				if (!tmp.exists() || name.length() == 0 || name.equals("..") || !dir.isDirectory())
					continue;
				try {
					String root = myRootDir.getCanonicalPath();
					String path = target.getCanonicalPath();
					// The canonical target must lie below the canonical root plus a separator;
					// otherwise the upload is skipped.
					if (!path.startsWith(root.endsWith(File.separator) ? root : root + File.separator))
						continue;
					// renameTo can fail across file systems, for example from the temp folder to
					// external storage. The bytes are then copied, and run() deletes the temp
					// file.
					if (!tmp.renameTo(target)) {
						InputStream fin = new FileInputStream(tmp);
						try {
							OutputStream fout = new FileOutputStream(target);
							try {
								copy(fin, fout);
							} finally {
								fout.close();
							}
						} finally {
							fin.close();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		private void sendError(String status, String msg) throws IOException
		{
			sendResponse(new Response(status, MIME_PLAINTEXT, msg), true);
		}

		private void sendResponse(Response r, boolean withBody) throws IOException
		{
			try {
				// The status line says HTTP/1.0 and every response ends with "Connection: close",
				// matching one request per socket.
				StringBuilder sb = new StringBuilder("HTTP/1.0 " + r.status + "\r\n");
				boolean hasType = false, hasDate = false;
				for (Enumeration<?> e = r.header.keys(); e.hasMoreElements();) {
					String key = (String) e.nextElement();
					hasType |= key.equalsIgnoreCase("content-type");
					hasDate |= key.equalsIgnoreCase("date");
					sb.append(key).append(": ").append(r.header.getProperty(key)).append("\r\n");
				}
				// Content-Type and Date are added only if serve() did not set them, compared
				// case-insensitively.
				if (r.mimeType != null && !hasType)
					sb.append("Content-Type: ").append(r.mimeType).append("\r\n");
				if (!hasDate) {
					// SimpleDateFormat is not thread-safe, so each response makes its own instead
					// of sharing one across session threads.
					SimpleDateFormat gmt = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
					gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
					sb.append("Date: ").append(gmt.format(new Date())).append("\r\n");
				}
				sb.append("Connection: close\r\n\r\n");
				OutputStream out = new BufferedOutputStream(mySocket.getOutputStream());
				out.write(sb.toString().getBytes("UTF-8"));
				if (withBody && r.data != null)
					copy(r.data, out);
				out.flush();
			} finally {
				// The body is closed and the temporary zip deleted even when writing fails, for
				// example when the client disconnects mid-download.
				if (r.data != null) {
					try {
						r.data.close();
					} catch (IOException e) {
					}
				}
				if (r.zipPath != null)
					new File(r.zipPath).delete();
			}
		}
	}

	/** Reads bytes up to the delimiter into out; false when the stream ends first. */
	private static boolean readUntil(InputStream in, byte[] delim, OutputStream out) throws IOException
	{
		// the delimiter starts with CR LF and holds no other CR, so a mismatch can only restart at 0
		int m = 0, b;
		while ((b = in.read()) >= 0) {
			if (b == (delim[m] & 0xff)) {
				if (++m == delim.length)
					return true;
			} else {
				// On a mismatch, the m bytes matched so far were data and are written out. If the
				// new byte is the delimiter's first byte it may start a new match, so m becomes 1.
				out.write(delim, 0, m);
				if (b == (delim[0] & 0xff)) {
					m = 1;
				} else {
					m = 0;
					out.write(b);
				}
			}
		}
		// At end of stream a partial match is written as data, so no body bytes are dropped.
		out.write(delim, 0, m);
		return false;
	}

	private static String dispositionValue(String line, String key)
	{
		// The search is for "; key=" in any case, so "name" does not match inside "filename".
		// Quoted values run to the next quote, and unquoted ones run to the next ";" and are
		// trimmed. For example, '; filename="a b.txt"' gives "a b.txt".
		int p = line.toLowerCase(Locale.US).indexOf("; " + key + "=");
		if (p < 0)
			return null;
		// Skips "; ", the key and "=": for "name" that is 4 + 3 characters past p.
		String v = line.substring(p + key.length() + 3);
		if (v.startsWith("\"")) {
			int q = v.indexOf('"', 1);
			return q > 0 ? v.substring(1, q) : v.substring(1);
		}
		int sc = v.indexOf(';');
		return (sc >= 0 ? v.substring(0, sc) : v).trim();
	}

	/** A header line in UTF-8 without its CR LF; null at the end of the stream. */
	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int b;
		// Reads byte by byte up to LF so the stream stays at the start of the next line for the
		// body parsers. A line over 16 KiB throws an IOException.
		while ((b = in.read()) >= 0 && b != '\n') {
			if (bos.size() > 16384)
				throw new IOException("Line too long");
			bos.write(b);
		}
		// null comes only when the stream ends with nothing read; a last line without LF is still
		// returned.
		if (b < 0 && bos.size() == 0)
			return null;
		String s = new String(bos.toByteArray(), "UTF-8");
		// One trailing CR is removed, so both CR LF and bare LF endings work.
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	private static void decodeParms(String parms, Properties p)
	{
		StringTokenizer st = new StringTokenizer(parms, "&");
		while (st.hasMoreTokens()) {
			String e = st.nextToken();
			int sep = e.indexOf('=');
			// A field without "=" maps to an empty value. Keys are trimmed and values are not, and
			// a later duplicate replaces an earlier one.
			if (sep >= 0)
				p.put(decode(e.substring(0, sep)).trim(), decode(e.substring(sep + 1)));
			else
				p.put(decode(e).trim(), "");
		}
	}

	private static String decode(String s)
	{
		try {
			// URLDecoder turns "+" into a space. A malformed escape such as "%zz" makes it throw,
			// and then the raw text is used.
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buf = new byte[16384];
		int n;
		// A read into a non-empty buffer blocks until it gets at least one byte or returns -1, so
		// this loop ends at end of stream.
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
	}

	/** Reads at most the request body's Content-Length bytes. */
	private static class LimitedInputStream extends FilterInputStream
	{
		/**
		 * Body bytes not yet read; once it reaches 0, reads return -1.
		 */
		private long left;

		LimitedInputStream(InputStream in, long size)
		{
			super(in);
			left = size;
		}

		@Override
		public int read() throws IOException
		{
			if (left <= 0) return -1;
			int b = super.read();
			if (b >= 0) left--;
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			if (left <= 0) return -1;
			// Each read asks for at most left bytes, so it never takes bytes beyond the body, even
			// if the client sends more.
			int n = super.read(b, off, (int) Math.min(len, left));
			if (n > 0) left -= n;
			return n;
		}
	}
}
