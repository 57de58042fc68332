/*
 * Opens the text reader the way its callers do: the static path and title are set first, then the
 * activity is built. Buttons are driven through onClick and pages through the pager. page() reads
 * the current page by entering edit mode and then cancelling, so calling it leaves the reader as
 * it was. Each file has 28 short numbered lines. The tests check page counts and line boundaries
 * for UTF-8 and GBK text, brightness and font steps that carry over to a new reader, and an edit
 * saved back in GBK.
 */
package com.velvatra.filemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.velvatra.common.ResourceManager;
import com.velvatra.filemasterlocal.R;
import com.velvatra.testsupport.AppHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The reader, opened the way its callers open it: the static path and title, then the screen. */
@RunWith(RobolectricTestRunner.class)
public class TxtActivityTest {

	private File root;
	private ActivityController<TxtActivity> controller;
	private TxtActivity reader;

	@Before
	public void setUp() {
		root = AppHost.freshStorage();
		new File(ResourceManager.TEMP_PATH).mkdirs();
	}

	@After
	public void tearDown() {
		// Only the reader opened last is torn down, and only if it has not been destroyed already.
		if (controller != null && !reader.isDestroyed())
			controller.pause().stop().destroy();
	}

	/** Short numbered lines, so a line is one paragraph and pages split between lines. */
	private static String book(String word) {
		return book(word, 28);
	}

	private static String book(String word, int lines) {
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= lines; i++)
			text.append(word).append(' ').append(i).append('\n');
		return text.toString();
	}

	private File file(String name, String text, String charset) throws Exception {
		File f = new File(root, name);
		Files.write(f.toPath(), text.getBytes(charset));
		return f;
	}

	private void open(File f) {
		TxtActivity.txt_path = f.getAbsolutePath();
		TxtActivity.txt_title = f.getName();
		controller = Robolectric.buildActivity(TxtActivity.class).setup();
		reader = controller.get();
		AppHost.settle(1000);
	}

	private void press(int id) {
		reader.onClick(reader.findViewById(id));
	}

	private String progress() {
		return ((TextView) reader.findViewById(R.id.progress_txt)).getText().toString();
	}

	/** The text of the current page, as the edit button shows it. */
	private String page() {
		press(R.id.btn_txtedit);
		String text = ((EditText) reader.findViewById(R.id.lab_edit)).getText().toString();
		press(R.id.btn_txtedit_cancel);
		return text;
	}

	private void turnTo(int index) {
		((ViewPager) reader.findViewById(R.id.vPager)).setCurrentItem(index, false);
	}

	@Test
	public void readsAUtf8AndAGbkFilePageByPageInTheirEncoding() throws Exception {
		String cyrillic = "Страница текста на русском языке, строка";
		open(file("ru.txt", book(cyrillic), "UTF-8"));
		assertEquals("1/3", progress());
		turnTo(1);
		assertEquals("2/3", progress());
		assertTrue(page(), page().startsWith(cyrillic + " 11\n" + cyrillic + " 12\n"));
		reader.onBackPressed();
		// ten lines a page: two full pages make two pages, not a blank third
		open(file("ru20.txt", book(cyrillic, 20), "UTF-8"));
		assertEquals("1/2", progress());
		reader.onBackPressed();

		String chinese = "第一章 他推开窗，看见远处的山峦在晨雾中若隐若现，村子里的人们早已起床";
		open(file("zh.txt", book(chinese), "GBK"));
		turnTo(2);
		assertEquals("3/3", progress());
		assertTrue(page(), page().startsWith(chinese + " 21\n"));
		assertTrue(page(), page().endsWith(chinese + " 28"));
	}

	@Test
	public void brightnessAndFontSizeStepWithinTheirBoundsAndAreKept() throws Exception {
		open(file("a.txt", book("line"), "UTF-8"));
		assertEquals(0.5f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
		// The single low press below shows steps of 0.1, so five presses reach 1.0 and the other
		// two leave it at the top.
		for (int i = 0; i < 7; i++)
			press(R.id.btn_brightness_high);
		assertEquals(1.0f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
		press(R.id.btn_brightness_low);
		assertEquals(0.9f, reader.getWindow().getAttributes().screenBrightness, 0.001f);

		turnTo(1);
		String before = page();
		press(R.id.btn_fontsize_big);
		AppHost.settle(1000);
		// larger text, fewer lines a page, reading starts again at the first page
		assertEquals("1/4", progress());
		String first = page();
		assertTrue(first, first.startsWith("line 1\n"));
		assertTrue(first.split("\n").length < before.split("\n").length);

		controller.pause().stop().destroy();
		open(file("b.txt", book("line"), "UTF-8"));
		// A different file, opened in a new reader, keeps both the brightness and the larger font.
		assertEquals(0.9f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals("1/4", progress());
	}

	@Test
	public void anEditedPageIsSavedIntoTheFileInItsEncoding() throws Exception {
		String chinese = "第一章 他推开窗，看见远处的山峦在晨雾中若隐若现，村子里的人们早已起床";
		File f = file("zh.txt", book(chinese), "GBK");
		open(f);
		turnTo(1);
		press(R.id.btn_txtedit);
		EditText edit = (EditText) reader.findViewById(R.id.lab_edit);
		edit.setText(edit.getText().toString().replace(chinese + " 12", "已修改"));
		press(R.id.btn_txtedit_save);
		reader.onBackPressed();
		AppHost.settle(1000);
		assertTrue(reader.isFinishing());

		// Line endings are normalised and both sides are trimmed, so a file saved with CRLF
		// endings or a different final newline still matches.
		String saved = new String(Files.readAllBytes(f.toPath()), "GBK").replace("\r\n", "\n");
		assertEquals(book(chinese).replace(chinese + " 12", "已修改").trim(), saved.trim());
	}
}
