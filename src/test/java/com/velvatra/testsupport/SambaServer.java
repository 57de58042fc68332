package com.velvatra.testsupport;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

/**
 * Runs Debian's smbd (installed by .ci/run) on 127.0.0.1:445 with one share, [share], over a temp folder.
 * Everything Samba writes stays in that temp folder. SMB1 (NT1) is allowed, as jcifs 1.3.17 speaks only SMB1.
 * Guests may read and write unless refused; USER/PASSWORD is a user with a password.
 */
public class SambaServer {
	public static final String HOST = "127.0.0.1";
	public static final String SHARE = "share";
	public static final String USER = System.getProperty("user.name");
	// with '@', ':' and '%', as a user may well choose
	public static final String PASSWORD = "s@mb:Pass%1";

	private final boolean guests;
	private File dir;
	private Process smbd;

	public SambaServer() {
		this(true);
	}

	/** guests false: anonymous and guest log-ins are refused, only USER/PASSWORD gets in. */
	public SambaServer(boolean guests) {
		this.guests = guests;
	}

	/** Starts smbd and returns the folder the share serves. */
	public File start() throws Exception {
		String smbdBin = find("smbd"), smbpasswdBin = find("smbpasswd");
		if (answers())
			throw new IllegalStateException(HOST + ":445 is already taken (a system smbd?); stop it first");
		dir = Files.createTempDirectory("samba").toFile();
		File share = new File(dir, SHARE), priv = new File(dir, "private");
		share.mkdir();
		priv.mkdir();
		File conf = new File(dir, "smb.conf");
		FileWriter w = new FileWriter(conf);
		// the config path must be absolute: smbd re-reads it at each log-in from another working folder
		w.write("[global]\nserver role = standalone server\ninterfaces = " + HOST + "\nbind interfaces only = yes\n"
				+ "smb ports = 445\ndisable netbios = yes\nserver min protocol = NT1\nmap to guest = " + (guests ? "Bad User" : "Never\nrestrict anonymous = 2") + "\n"
				+ "private dir = " + priv + "\nlock directory = " + priv + "\nstate directory = " + priv + "\n"
				+ "cache directory = " + priv + "\npid directory = " + priv + "\nncalrpc dir = " + priv + "/ncalrpc\n"
				+ "usershare path =\nrpc start on demand helpers = no\nload printers = no\nprintcap name = /dev/null\n"
				+ "disable spoolss = yes\n[" + SHARE + "]\npath = " + share + "\nread only = no\nguest ok = " + (guests ? "yes" : "no") + "\n"
				+ "force user = " + USER + "\n");
		w.close();
		Process p = new ProcessBuilder(smbpasswdBin, "-c", conf.getPath(), "-s", "-a", USER)
				.redirectErrorStream(true).redirectOutput(new File(dir, "smbpasswd.out")).start();
		OutputStream in = p.getOutputStream();
		in.write((PASSWORD + "\n" + PASSWORD + "\n").getBytes("UTF-8"));
		in.close();
		if (p.waitFor() != 0)
			throw new IllegalStateException("smbpasswd failed: " + read(new File(dir, "smbpasswd.out")));
		File out = new File(dir, "smbd.out");
		// no --no-process-group: on SIGTERM smbd signals its whole process group, which must be its own
		smbd = new ProcessBuilder(smbdBin, "--foreground", "-l", dir.getPath(), "-s", conf.getPath())
				.redirectErrorStream(true).redirectOutput(out).start();
		for (int i = 0; i < 100 && !answers(); i++) {
			if (!smbd.isAlive())
				throw new IllegalStateException("smbd ended: " + read(out) + read(new File(dir, "log.smbd")));
			Thread.sleep(100);
		}
		if (!answers())
			throw new IllegalStateException("smbd does not answer on " + HOST + ":445");
		return share;
	}

	/** Ends smbd (its children end with it) and waits until the port is free. */
	public void stop() throws Exception {
		if (smbd == null)
			return;
		smbd.destroy();
		if (!smbd.waitFor(10, TimeUnit.SECONDS)) {
			smbd.destroyForcibly();
			smbd.waitFor();
		}
		smbd = null;
		for (int i = 0; i < 100 && answers(); i++)
			Thread.sleep(100);
		delete(dir);
	}

	private static boolean answers() {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(HOST, 445), 500);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	private static String find(String name) {
		String path = "/usr/sbin:/usr/bin:/sbin:/bin:" + System.getenv("PATH");
		for (String d : path.split(":")) {
			File f = new File(d, name);
			if (f.canExecute())
				return f.getPath();
		}
		throw new IllegalStateException(name + " not found: install Debian's samba (.ci/run does)");
	}

	private static String read(File f) throws IOException {
		if (!f.exists())
			return "";
		Scanner s = new Scanner(f, "UTF-8").useDelimiter("\\A");
		String text = s.hasNext() ? s.next() : "";
		s.close();
		return text;
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}
}
