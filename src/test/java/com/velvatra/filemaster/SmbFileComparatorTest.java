/*
 * Lists a real Samba share through jcifs and checks each static sort in the comparator against a
 * known order. The share is filled once for the whole class with four files of distinct sizes,
 * types and ages, plus two folders older than every file. The tests only read the share, so their
 * order does not matter.
 */
package com.velvatra.filemaster;

import static org.junit.Assert.assertEquals;

import com.velvatra.testsupport.SambaServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jcifs.smb.SmbFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sorting of a folder listed from a real Samba share, as the LAN-share screen sorts it. */
public class SmbFileComparatorTest {
	private static SambaServer samba = new SambaServer();
	private static File share;

	@BeforeClass
	public static void startSamba() throws Exception {
		share = samba.start();
		// Milliseconds are dropped, so each time set below is a whole second.
		long now = System.currentTimeMillis() / 1000 * 1000;
		put("b.mp4", 300, now - 4000);
		put("A.txt", 100, now - 1000);
		put("c.jpg", 200, now - 3000);
		put("Zip.zip", 400, now - 2000);
		new File(share, "yDir").mkdir();
		new File(share, "Xdir").mkdir();
		new File(share, "yDir").setLastModified(now - 9000);
		new File(share, "Xdir").setLastModified(now - 8000);
	}

	@AfterClass
	public static void stopSamba() throws Exception {
		samba.stop();
	}

	private static void put(String name, int size, long time) throws Exception {
		File f = new File(share, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
		f.setLastModified(time);
	}

	private static List<SmbFile> listing() throws Exception {
		SmbFile dir = new SmbFile("smb://" + SambaServer.HOST + "/" + SambaServer.SHARE + "/");
		return new ArrayList<SmbFile>(Arrays.asList(dir.listFiles()));
	}

	private static String names(List<SmbFile> list) {
		StringBuilder s = new StringBuilder();
		for (SmbFile f : list)
			s.append(f.getName()).append(' ');
		return s.toString().trim();
	}

	@Test
	public void byNameFoldersFirstIgnoringCase() throws Exception {
		List<SmbFile> list = listing();
		SmbFileComparator.upnameSort(list);
		// Folders come first and case is ignored, so Xdir precedes yDir and A.txt precedes b.mp4.
		// The descending sort reverses the whole list, folders included.
		assertEquals("Xdir/ yDir/ A.txt b.mp4 c.jpg Zip.zip", names(list));
		SmbFileComparator.downnameSort(list);
		assertEquals("Zip.zip c.jpg b.mp4 A.txt yDir/ Xdir/", names(list));
	}

	@Test
	public void byTypeSizeAndDate() throws Exception {
		List<SmbFile> list = listing();
		SmbFileComparator.uptypeSort(list);
		// The two folders hold the first two places, so the files are checked at indexes 2 to 5.
		assertEquals("b.mp4 c.jpg Zip.zip A.txt", names(list.subList(2, 6)));
		SmbFileComparator.upsizeSort(list);
		assertEquals("A.txt c.jpg b.mp4 Zip.zip", names(list.subList(2, 6)));
		SmbFileComparator.downsizeSort(list);
		// Descending size puts the files first, from 400 down to 100 bytes, ahead of the folders.
		assertEquals("Zip.zip b.mp4 c.jpg A.txt", names(list.subList(0, 4)));
		SmbFileComparator.updateSort(list);
		// Each group is ordered newest first: A.txt is 1 s old and b.mp4 4 s, while Xdir is 8 s
		// old and yDir 9 s.
		assertEquals("Xdir/ yDir/ A.txt Zip.zip c.jpg b.mp4", names(list));
	}
}
