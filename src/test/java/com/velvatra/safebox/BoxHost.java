package com.velvatra.safebox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvatra.common.DB;
import com.velvatra.common.ResourceManager;
import com.velvatra.customview.LockPatternView;
import com.velvatra.filemaster.HomeActivity;
import com.velvatra.filemasterlocal.R;
import com.velvatra.testsupport.AppHost;
import com.velvatra.testsupport.UiDrive;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The safe box's part of the host: an empty box on fresh storage, the left-menu entry and pattern drawing. */
final class BoxHost {

	private BoxHost() {
	}

	/** Fresh storage with no box database, no stored pattern and no picture list. */
	static File freshBox() {
		File root = AppHost.freshStorage();
		ResourceManager.BOX_PATH = root + "/.filemasterBox";
		ResourceManager.TEMP_PATH = root + "/filemaster/.temp";
		new File(ResourceManager.TEMP_PATH).mkdirs();
		DB.createNew();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
		SafeBoxImageViewActivity.paths.clear();
		AppHost.mediaIndex(new MatrixCursor(new String[] { "_id", "_data" }));
		return root;
	}

	/** A box whose pattern is 0-1-2, digit password 012 and question "q" with answer "a". */
	static File lockedBox() {
		File root = freshBox();
		DB.instance().insertGRAPHPWD("[0, 1, 2]");
		DB.instance().insertPWD("012");
		DB.instance().insertQUESTION("q");
		DB.instance().insertANSWER("a");
		return root;
	}

	/** Taps the left menu's safe-box row (208) in HomeActivity and returns the screen it starts. */
	static SafeBoxPassWordActivity openFromLeftMenu() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		UiDrive.leftMenu(home, 208);
		Intent lock = next(home, SafeBoxPassWordActivity.class);
		while (shadowOf(home).getNextStartedActivity() != null)
			; // the start screen's own offers
		return start(SafeBoxPassWordActivity.class, lock);
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The next activity the given one started, checked to be of the given class. */
	static Intent next(Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
		return intent;
	}

	/** The right pattern on the lock screen the left menu opens: the box's category home. */
	static SafeBoxCategoryActivity openBox() {
		SafeBoxPassWordActivity lock = openFromLeftMenu();
		draw(lock, 0, 1, 2);
		return start(SafeBoxCategoryActivity.class, next(lock, SafeBoxCategoryActivity.class));
	}

	/** The position of the row whose lab_file reads the given name, or -1. */
	static int row(ListView list, String name) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView label = (TextView) list.getChildAt(i).findViewById(R.id.lab_file);
			if (label != null && name.equals(label.getText().toString()))
				return list.getFirstVisiblePosition() + i;
		}
		return -1;
	}

	/** Draws through the given cells (0..8, row*3+column) with one finger. */
	static void draw(Activity activity, int... cells) {
		LockPatternView view = (LockPatternView) activity.findViewById(R.id.passwordview);
		if (view.getWidth() == 0)
			view.layout(0, 0, 300, 300);
		long t = 1000;
		for (int i = 0; i <= cells.length; i++) {
			int cell = cells[Math.min(i, cells.length - 1)];
			float x = (cell % 3 + 0.5f) * view.getWidth() / 3, y = (cell / 3 + 0.5f) * view.getHeight() / 3;
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(1000, t += 20, action, x, y, 0));
		}
	}
}
