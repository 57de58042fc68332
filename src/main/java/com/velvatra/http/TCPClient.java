/*
 * Sends or receives one batch of files and folders over a single TCP connection: run chooses the
 * side from type, either dialing srvAddr to send or reading from a socket that TCPServer already
 * accepted. Both sides use the same layout. It begins with a header of FILECMD, mask and the total
 * content byte count, then a length-prefixed destination folder and a length-prefixed
 * 0x07-separated file list. After that comes one frame per file: subid, name, content length and
 * raw bytes. Start, progress and finish go to callback keyed by mask, and the thread is listed in
 * WifiFileTrans.wifiTransTasts while content flows.
 */
package com.velvatra.http;

import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class TCPClient extends Thread {
	public Socket socket;
	private HashMap<Integer, FileInfo> fileInfos = null;
	/**
	 * Identifies the transfer: written in the sender's header, read back by the receiver, passed
	 * to every callback and used as the wifiTransTasts key.
	 */
	public int mask = -1;
	/**
	 * run treats 1 as the sending side; any other value receives on a socket set beforehand.
	 */
	public int type = -1;
	public FileTransCallback callback = null;
	private DataOutputStream out = null;
	private long totalSize = 0;
	/**
	 * 48 KiB caps the socket buffers, each content chunk and each length-prefixed metadata block
	 * the receiver accepts.
	 */
	private final int MAXBUFFER = 48 * 1024;
	private final int FILECMD = 1000;
	/**
	 * Single-character string of byte 0x07 that ends every field of the file list built by
	 * sendFile and split by parserFileInfo.
	 */
	private final String splitString = new String(new byte[] { 0x07 });
	public String srvAddr = "";
	public String destPath = null;
	public DataInputStream in = null;

	public TCPClient() {
	}

	/**
	 * Copies only the file map and total size; returns true when totalSize is nonzero and the map
	 * is non-empty. It has to run before start() with type 1, because sendFile iterates fileInfos.
	 */
	public boolean startSendFile(WifiFileInfo info, String ip) {
		boolean bret = false;
		if (info.totalSize != 0) {
			fileInfos = info.fileInfos;
			totalSize = info.totalSize;
			if (fileInfos.size() > 0)
				bret = true;
		}
		return bret;
	}

	/**
	 * Closes input, output and socket in that order; an IOException from an earlier close skips
	 * the later ones, and nothing happens while socket is null.
	 */
	public void close() {
		if (socket != null) {
			try {
				if (in != null) {
					in.close();
				}

				if (out != null)
					out.close();

				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void cancel() {
		close();
	}

	/**
	 * Dials port 8003, where TCPServer listens, with five seconds to connect and thirty per
	 * blocking read; a failed connect is only printed, leaving the streams null and isConnected()
	 * false.
	 */
	private boolean connect() {
		socket = new Socket();
		try {
			socket.setReceiveBufferSize(MAXBUFFER);
			socket.setSendBufferSize(MAXBUFFER);
			socket.setSoTimeout(30000);
			socket.setTcpNoDelay(true);
			SocketAddress addr = new InetSocketAddress(srvAddr, 8003);
			try {
				socket.connect(addr, 5000);
				out = new DataOutputStream(socket.getOutputStream());
				in = new DataInputStream(socket.getInputStream());
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return socket.isConnected();
	}

	/**
	 * Blocks until exactly length bytes sit at the start of buff and returns length; if the stream
	 * ends first it throws, so callers never get a short count.
	 */
	private int read(byte[] buff, int length) throws IOException {
		int iReadtotal = 0;

		while (length > 0) {

			int bytesRead = in.read(buff, iReadtotal, length);

			if (bytesRead > 0) {
				length -= bytesRead;
				iReadtotal += bytesRead;
			} else {
				// end of stream before all bytes arrived
				break;
			}
		}

		if (length != 0)
			throw new IOException("read erroe");

		return iReadtotal;
	}

	@Override
	public void run() {
		// If dialing fails, -1 is reported without any bytes sent.
		if (type == 1) {
			if (connect()) {
				sendFile(null);
			} else {
				close();
				callback.finishTCP(mask, -1);
			}
		} else {
			if (socket != null)
				recvFile();
		}
	}

	private void sendFile(String destpath) {
		String fileStr = "";
		boolean bFailed = false;
		ByteBuffer buff = ByteBuffer.allocate(MAXBUFFER);
		try {
			// Header block of 16 bytes: int FILECMD, int mask, long totalSize.
			int pos = 0;
			buff.putInt(FILECMD);
			buff.putInt(mask);
			buff.putLong(totalSize);
			out.write(buff.array(), 0, buff.position());
			buff.clear();

			// The field destPath goes out as a 4-byte length plus its bytes; null sends length 0.
			if (destPath != null) {
				byte[] bDest = destPath.getBytes();
				pos = bDest.length;
				buff.putInt(pos);
				buff.put(bDest);
			} else {
				buff.putInt(pos);
			}

			out.write(buff.array(), 0, buff.position());
			buff.clear();

			// Each entry adds four fields, each followed by 0x07: subid, last path element,
			// length, type; for example 3, a.jpg, 120 and 0.
			Iterator<Integer> iter = fileInfos.keySet().iterator();
			while (iter.hasNext()) {
				Object key = iter.next();
				FileInfo v = fileInfos.get(key);
				fileStr += v.subid
						+ splitString
						+ Util.getLastPath(v.path)
						+ splitString
						+ v.length
						+ splitString
						+ v.type + splitString;
			}
			byte[] bInfo = fileStr.getBytes();
			pos = bInfo.length;
			buff.putInt(pos);
			buff.put(bInfo);

			out.write(buff.array(), 0, buff.position());
			buff.clear();
		} catch (IOException | BufferOverflowException e) {
			buff.clear();
			close();
			callback.finishTCP(mask, -1);
			e.printStackTrace();
			return;
		}

		long sendTotal = 0;
		callback.startTCP(mask, null);
		Integer key = mask;
		// Registered only after the metadata went out, so earlier failures never appear in
		// wifiTransTasts.
		WifiFileTrans.wifiTransTasts.put(key, this);

		Iterator<Integer> iter = fileInfos.keySet().iterator();
		byte[] buffer = buff.array();
		while (iter.hasNext()) {
			sendTotal = 0;
			Object subKey = iter.next();
			FileInfo v = fileInfos.get(subKey);

			String basePath = Util.getPath(v.path);
			File f = new File(v.path);
			// A folder is flattened into its non-hidden, non-empty files, and sendTotal carries
			// across them so progress is measured against the folder's declared length.
			if (f.isDirectory()) {

				ArrayList<File> folderArrray = getAllFile(f);
				long folderSize = v.length;
				for (int k = 0; k < folderArrray.size(); k++) {
					long ret = sendFile(folderArrray.get(k), basePath,
							folderSize, sendTotal, v.subid, buffer);
					if (-1 == ret) {
						bFailed = true;
						break;
					}

					// ret is the folder's running byte count, fed back as sendLen for the next
					// file.
					sendTotal = ret;
				}
				folderArrray.clear();
			} else {
				long ret = sendFile(f, basePath, f.length(), sendTotal,
						v.subid, buffer);
				if (-1 == ret) {
					bFailed = true;
					break;
				}
			}
		}

		// 0 only if every frame went out; the socket then stays open five seconds before cancel
		// closes it.
		callback.finishTCP(mask, bFailed ? -1 : 0);
		WifiFileTrans.wifiTransTasts.remove(key);
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		cancel();
	}

	private void recvFile() {
		byte[] buffer = new byte[MAXBUFFER];
		String fileStr;
		try {

			// Replaces the 15-second timeout set by TCPServer with 30 seconds per read.
			socket.setReceiveBufferSize(MAXBUFFER);
			socket.setSendBufferSize(MAXBUFFER);
			socket.setSoTimeout(30000);
			socket.setTcpNoDelay(true);
			if (out == null)
				out = new DataOutputStream(socket.getOutputStream());
			if (in == null)
				in = new DataInputStream(socket.getInputStream());
			// TCPServer already consumed FILECMD through this same stream, so reading starts at
			// mask.
			mask = in.readInt();
			totalSize = in.readLong();

			int destlen = in.readInt();
			// A length outside 1 to MAXBUFFER-1 leaves destPath unchanged.
			if (destlen > 0 && destlen < MAXBUFFER) {
				read(buffer, destlen);
				destPath = new String(buffer, 0, destlen);
			}

			int infolen = in.readInt();
			// An empty or oversized file list aborts before startTCP is called.
			if (infolen <= 0 || infolen >= MAXBUFFER) {
				close();
				callback.finishTCP(mask, -1);
				return;
			}
			read(buffer, infolen);
			fileStr = new String(buffer, 0, infolen);
		} catch (IOException e) {
			close();
			callback.finishTCP(mask, -1);
			return;
		}

		int preindex = -1;
		boolean bFailed = false;
		long fileSize = 0;
		long recvTotal = 0;
		fileInfos = parserFileInfo(fileStr);
		callback.startTCP(mask, fileInfos);
		Integer key = mask;
		WifiFileTrans.wifiTransTasts.put(key, this);
		// Only content bytes count toward totalSize; frame headers do not.
		while (recvTotal < totalSize) {

			int sid;
			String relPath;
			long contentlen;
			try {
				sid = in.readInt();
				int filenamelen = in.readInt();
				if (filenamelen <= 0 || filenamelen >= MAXBUFFER) {
					bFailed = true;
					break;
				}
				read(buffer, filenamelen);

				relPath = new String(buffer, 0, filenamelen);
				contentlen = in.readLong();
			} catch (IOException e) {
				bFailed = true;
				break;
			}
			// A subid missing from the parsed list ends the transfer as failed.
			FileInfo info = fileInfos.get(sid);
			if (info == null) {
				bFailed = true;
				break;
			}

			// fileSize accumulates per subid so a folder's consecutive files add up.
			if (preindex != info.subid) {
				fileSize = 0;
				preindex = info.subid;
			}

			// null means the name would resolve outside the download folder or canonicalizing
			// failed.
			File file = createFile(relPath);
			if (file != null) {
				FileOutputStream fout;
				try {
					fout = new FileOutputStream(file, false);
				} catch (FileNotFoundException e) {
					bFailed = true;
					break;
				}

				if (contentlen == 0)
					callback.progressBarTCP(mask, info.subid, 1.0f);

				while (contentlen > 0) {
					// read either fills the chunk or throws, so ret always equals sRead.
					long sRead = contentlen > MAXBUFFER ? (long) MAXBUFFER
							: contentlen;
					try {

						int ret = read(buffer, (int) sRead);
						if (ret > 0) {
							fout.write(buffer, 0, ret);
						}

						contentlen -= ret;
						fileSize += ret;
						recvTotal += ret;

						// Measured against the entry's declared length: a 100-byte folder arriving
						// as files of 40 and 60 reports 0.4, then 1.0, after which fileSize
						// returns to 0.
						float percent = (float) (fileSize * 1.0 / info.length);
						callback.progressBarTCP(mask, info.subid, percent);
						if (fileSize == info.length)
							fileSize = 0;
					} catch (IOException e) {
						bFailed = true;
						break;
					}
				}

				try {
					fout.close();
					if (bFailed) {
						break;
					}
				} catch (IOException e) {
					bFailed = true;
					break;
				}
			} else {
				bFailed = true;
				break;
			}
		}

		// 0 only when totalSize content bytes arrived with no error.
		close();
		callback.finishTCP(mask, bFailed ? -1 : 0);
		WifiFileTrans.wifiTransTasts.remove(key);
	}

	/**
	 * Resolves filepath under DOWNLOAD_PATH, plus destPath when set, and returns null unless the
	 * canonical result lies inside DOWNLOAD_PATH. Parent folders are made when a '/' follows the
	 * first character; for destPath "pics" and "trip/a.jpg" it creates DOWNLOAD_PATH/pics/trip and
	 * returns DOWNLOAD_PATH/pics/trip/a.jpg.
	 */
	private File createFile(String filepath) {
		String curpath = ResourceManager.DOWNLOAD_PATH;
		if (destPath != null && destPath.length() > 0) {
			curpath += "/" + destPath;
		}
		// names come from the peer; keep them inside the download folder
		try {
			String basePath = new File(ResourceManager.DOWNLOAD_PATH).getCanonicalPath() + File.separator;
			if (!new File(curpath + "/" + filepath).getCanonicalPath().startsWith(basePath))
				return null;
		} catch (IOException e) {
			return null;
		}
		int pos = filepath.lastIndexOf('/');
		if (pos > 0) {
			String relPath = filepath.substring(0, pos);
			if (relPath.length() > 0) {
				String fullpath = curpath + "/" + relPath;
				File file = new File(fullpath);
				if (!file.exists())
					file.mkdirs();
			}
		}

		curpath += "/" + filepath;
		return new File(curpath);
	}

	/**
	 * Reads the split fields four at a time as subid, path, length and type; an incomplete
	 * trailing group is skipped and a repeated subid keeps its last entry.
	 */
	private HashMap<Integer, FileInfo> parserFileInfo(String str) {
		HashMap<Integer, FileInfo> vals = new HashMap<Integer, FileInfo>();
		String[] tmp = str.split(splitString);
		for (int i = 0; i < tmp.length - 3; i += 4) {
			FileInfo info = new FileInfo();
			info.subid = Integer.parseInt(tmp[i]);
			info.path = tmp[i + 1];
			info.length = Long.parseLong(tmp[i + 2]);
			info.type = Integer.parseInt(tmp[i + 3]);
			vals.put(info.subid, info);
		}
		return vals;
	}

	/**
	 * Writes one frame: int subid, int name length, name, long file length, then contents in
	 * chunks of up to 48 KiB. The name is the absolute path minus basePath and the separator after
	 * it. Returns sendLen plus the bytes written, or -1 if the header write, the open or a read
	 * fails.
	 */
	private long sendFile(File file, String basePath, long totallen,
			long sendLen, int subid, byte[] buffer) {
		String name = file.getAbsolutePath();
		name = name.substring(basePath.length() + 1);
		long contentlen = file.length();
		byte[] bName = name.getBytes();
		int filenamelen = bName.length;
		ByteBuffer buff = ByteBuffer.wrap(buffer);
		buff.clear();
		buff.putInt(subid);
		buff.putInt(filenamelen);
		buff.put(bName);
		buff.putLong(contentlen);
		try {
			out.write(buff.array(), 0, buff.position());
			buff.clear();
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}

		FileInputStream fin;
		try {
			fin = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		}

		if (contentlen == 0)
			callback.progressBarTCP(mask, subid, 1.0f);

		boolean bFailed = false;
		while (contentlen > 0) {
			try {
				int iRead = fin.read(buffer, 0, MAXBUFFER);
				if (iRead > 0) {
					contentlen -= iRead;
					out.write(buffer, 0, iRead);
					sendLen += iRead;

					float percent = (float) (sendLen * 1.0 / totallen);
					callback.progressBarTCP(mask, subid, percent);
				} else if (-1 == iRead) {
					break;
				}
			} catch (IOException e) {
				bFailed = true;
				e.printStackTrace();
				break;
			}
		}

		try {
			fin.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bFailed ? -1 : sendLen;
	}

	/**
	 * Lists regular files depth-first in listFiles order, skipping nested dot-prefixed and
	 * zero-length files; f itself is returned as-is when it is a file, and an unlistable directory
	 * yields nothing.
	 */
	public ArrayList<File> getAllFile(File f) {
		ArrayList<File> files = new ArrayList<File>();
		if (f.isFile())
			files.add(f);
		else {
			File[] flist = f.listFiles();
			if (flist == null)
				return files;
			for (int i = 0; i < flist.length; i++) {
				if (flist[i].isDirectory()) {
					ArrayList<File> fs = getAllFile(flist[i]);
					if (fs.size() > 0)
						files.addAll(fs);
				} else if (flist[i].isFile()) {
					if (flist[i].getName().startsWith("."))
						continue;

					if (flist[i].length() <= 0)
						continue;

					files.add(flist[i]);
				}
			}
		}

		return files;
	}
}
