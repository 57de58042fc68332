/*
 * Checks that FileComparator.updataSortbytype reorders a list in place for each of the eight sort
 * codes, using one folder and three files whose names, extensions, sizes and ages are chosen so
 * each key gives a different order.
 */
package com.velvatra.common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The sort codes 401-408 of the sort dialog; folders lead in the ascending orders. */
public class FileComparatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File file(String name, int size, long age) throws Exception {
		File f = new File(tmp.getRoot(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
		// Age is in minutes before a fixed instant: b.TXT is 1 minute old, c.doc 2, A.pdf 3, and
		// the folder, set to that instant, is the newest.
		f.setLastModified(1700000000000L - age * 60000);
		return f;
	}

	private List<String> sorted(int code, File... files) {
		// Copied so the sort never reorders all, and every call starts from the same mixed order.
		List<File> list = new ArrayList<File>(Arrays.asList(files));
		FileComparator.updataSortbytype(code, list);
		List<String> names = new ArrayList<String>();
		for (File f : list)
			names.add(f.getName());
		return names;
	}

	@Test
	public void eachCodeOrdersByItsKeyAndDirection() throws Exception {
		File dir = tmp.newFolder("Zed");
		dir.setLastModified(1700000000000L);
		File b = file("b.TXT", 30, 1);
		File a = file("A.pdf", 10, 3);
		File c = file("c.doc", 20, 2);
		File[] all = { b, dir, a, c };
		// 401 and 402 sort by name; 403 and 404 by extension, doc, pdf, TXT; 405 and 406 by size
		// 10, 20, 30 bytes; descending orders put the folder last.
		assertEquals(Arrays.asList("Zed", "A.pdf", "b.TXT", "c.doc"), sorted(401, all));
		assertEquals(Arrays.asList("c.doc", "b.TXT", "A.pdf", "Zed"), sorted(402, all));
		assertEquals(Arrays.asList("Zed", "c.doc", "A.pdf", "b.TXT"), sorted(403, all));
		assertEquals(Arrays.asList("b.TXT", "A.pdf", "c.doc", "Zed"), sorted(404, all));
		assertEquals(Arrays.asList("Zed", "A.pdf", "c.doc", "b.TXT"), sorted(405, all));
		assertEquals(Arrays.asList("b.TXT", "c.doc", "A.pdf", "Zed"), sorted(406, all));
		// 408 is newest first, 407 oldest first
		assertEquals(Arrays.asList("Zed", "b.TXT", "c.doc", "A.pdf"), sorted(408, all));
		// Oldest first: 3, 2, 1 minutes old, then the folder.
		assertEquals(Arrays.asList("A.pdf", "c.doc", "b.TXT", "Zed"), sorted(407, all));
	}
}
