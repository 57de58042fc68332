/*
 * Robolectric tests that drive the safe box's lock screens through BoxHost's helpers and check
 * what the DB singleton stores. Each test prepares the box with BoxHost.freshBox or
 * BoxHost.lockedBox, either directly or through settings(), and opens the lock. It then follows
 * each started intent with next and, where a screen must be used, launches that intent with start.
 * The pattern is drawn as cell indexes; the tests show that the digit password, the error count,
 * the error time and the question and answer live in the same DB. settings, choose and fillDialog
 * are shared by the four settings tests.
 */
package com.velvatra.safebox;

import static com.velvatra.safebox.BoxHost.draw;
import static com.velvatra.safebox.BoxHost.next;
import static com.velvatra.safebox.BoxHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvatra.common.DB;
import com.velvatra.filemasterlocal.R;
import com.velvatra.testsupport.AppHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Setting and opening the safe box's lock, and recovering it. */
@RunWith(RobolectricTestRunner.class)
public class SafeBoxLockTest {

	/**
	 * The cast throws ClassCastException if the view under id is not a TextView.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void firstUseSetsThePatternOnlyWhenTheSecondDrawingMatches() {
		BoxHost.freshBox();
		SafeBoxPassWordActivity lock = BoxHost.openFromLeftMenu();
		SafeBoxSetPasswordActivity set = start(SafeBoxSetPasswordActivity.class, next(lock, SafeBoxSetPasswordActivity.class));
		View screen = set.getWindow().getDecorView();

		// The first drawing only asks for a second one; the mismatching second drawing sends the
		// prompt back to the start and saves nothing.
		draw(set, 0, 1, 2, 5);
		assertEquals(set.getString(R.string.box_graphlock_again_txt), text(screen, R.id.box_setpasswordpro_txt));
		draw(set, 0, 1, 2, 4);
		assertEquals(set.getString(R.string.box_graphlock_txt), text(screen, R.id.box_setpasswordpro_txt));
		assertNull(DB.instance().queryGRAPHPWD());

		// Runs the main looper for 500 ms of its clock before the next pair of drawings.
		AppHost.idle(500);
		draw(set, 0, 1, 2, 5);
		draw(set, 0, 1, 2, 5);
		// The pattern is stored as the index list's toString, and the first-use digit password as
		// the same indexes joined: 0,1,2,5 gives "[0, 1, 2, 5]" and "0125".
		assertEquals("[0, 1, 2, 5]", DB.instance().queryGRAPHPWD());
		assertEquals("0125", DB.instance().queryPWD());
		assertEquals(View.VISIBLE, set.findViewById(R.id.box_reset_succ_layout).getVisibility());
		set.findViewById(R.id.btn_box_resetpassword_succ_next).performClick();
		next(set, SafeBoxSetQuestionandAnswerActivity.class);
	}

	@Test
	public void questionAndAnswerAreSavedAndOpenTheBox() {
		BoxHost.freshBox();
		// With a pattern stored and no question yet, the right drawing leads to the question setup
		// instead of the categories.
		DB.instance().insertGRAPHPWD("[0, 1, 2]");
		SafeBoxPassWordActivity lock = BoxHost.openFromLeftMenu();
		draw(lock, 0, 1, 2);
		SafeBoxSetQuestionandAnswerActivity qa = start(SafeBoxSetQuestionandAnswerActivity.class,
				next(lock, SafeBoxSetQuestionandAnswerActivity.class));
		((EditText) qa.findViewById(R.id.box_resetpassword_question_lab)).setText("first pet");
		((EditText) qa.findViewById(R.id.box_resetpassword_answer_lab)).setText("rex");
		qa.findViewById(R.id.btn_box_setqa_next).performClick();
		assertEquals("first pet", DB.instance().queryQUESTION());
		assertEquals("rex", DB.instance().queryANSWER());
		assertEquals(qa.getString(R.string.box_setqa_succ_txt), ShadowToast.getTextOfLatestToast());
		next(qa, SafeBoxCategoryActivity.class);
	}

	@Test
	public void theRightPatternOpensTheCategories() {
		// As the later tests rely on it, lockedBox leaves pattern 0,1,2, digit password "012",
		// question "q" and answer "a".
		BoxHost.lockedBox();
		SafeBoxPassWordActivity lock = BoxHost.openFromLeftMenu();
		// a fast swipe: one move whose history passes over cell 1 on its way to cell 2
		View view = lock.findViewById(R.id.passwordview);
		// The view needs a size before touch coordinates can hit cells; on 300 by 300, (50,50),
		// (150,50) and (250,50) fall on cells 0, 1 and 2.
		view.layout(0, 0, 300, 300);
		view.dispatchTouchEvent(MotionEvent.obtain(1000, 1000, MotionEvent.ACTION_DOWN, 50, 50, 0));
		MotionEvent move = MotionEvent.obtain(1000, 1010, MotionEvent.ACTION_MOVE, 150, 50, 0);
		// After addBatch, (150,50) is only a historical sample and (250,50) is the current point,
		// so cell 1 is reached only if the view reads the move's history.
		move.addBatch(1020, 250, 50, 1, 1, 0);
		view.dispatchTouchEvent(move);
		view.dispatchTouchEvent(MotionEvent.obtain(1000, 1030, MotionEvent.ACTION_UP, 250, 50, 0));
		next(lock, SafeBoxCategoryActivity.class);
		// Opening the box also finishes the lock screen.
		assertTrue(lock.isFinishing());
	}

	@Test
	public void tenWrongPatternsLockTheBoxForADayAndAgainAfterThatDay() {
		BoxHost.lockedBox();
		SafeBoxPassWordActivity lock = BoxHost.openFromLeftMenu();
		long before = System.currentTimeMillis();
		// One wrong drawing leaves 9 tries, and the toast formats that count into the string
		// resource.
		draw(lock, 0, 1, 5);
		assertEquals(String.format(lock.getString(R.string.box_password_err_count_txt), 9), ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 9; i++)
			draw(lock, 3, 4, 5);
		// One wrong try plus nine more makes ten, and the tenth shows the locked dialog.
		Dialog locked = ShadowDialog.getLatestDialog();
		assertTrue(locked.isShowing());
		long first = DB.instance().queryERRTIME();
		assertTrue(first >= before);
		// The dialog shows the unlock time, the stored error time plus 24 hours, formatted with
		// kk, the hour of day from 1 to 24.
		assertEquals(android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss", first + 24 * 3600000L).toString(),
				text(locked.getWindow().getDecorView(), R.id.box_lockedtime_txt));
		draw(lock, 0, 1, 2);
		// While locked, even the right pattern starts nothing.
		assertNull(shadowOf(lock).getNextStartedActivity());

		// a day later the box opens again, and ten new wrong tries lock it again
		DB.instance().updataERRTIME(first - 24 * 3600000L);
		lock = BoxHost.openFromLeftMenu();
		for (int i = 0; i < 10; i++)
			draw(lock, 3, 4, 5);
		draw(lock, 0, 1, 2);
		assertNull(shadowOf(lock).getNextStartedActivity());
	}

	@Test
	public void theDigitPasswordOpensTheBoxAndAWrongOneCountsATry() {
		BoxHost.lockedBox();
		SafeBoxPassWordActivity lock = BoxHost.openFromLeftMenu();
		// The options item with id 317 switches to the digit keyboard, as the next assertion
		// shows.
		shadowOf(lock).clickMenuItem(317);
		assertEquals(View.VISIBLE, lock.findViewById(R.id.box_keyboardlock_layout).getVisibility());
		EditText key = (EditText) lock.findViewById(R.id.box_keyboardpassword_lab);
		key.setText("210");
		lock.findViewById(R.id.box_btn_intobox).performClick();
		// A wrong digit password counts against the same ten tries as the pattern and records an
		// error time.
		assertEquals(9, DB.instance().queryERRCOUNT());
		assertTrue(DB.instance().queryERRTIME() > 0);
		assertNull(shadowOf(lock).getNextStartedActivity());
		key.setText("012");
		lock.findViewById(R.id.box_btn_intobox).performClick();
		next(lock, SafeBoxCategoryActivity.class);
		// The right digit password resets the error time to 0.
		assertEquals(0, DB.instance().queryERRTIME());
	}

	@Test
	public void theRightAnswerLeadsToANewPatternAndAWrongOneDoesNot() {
		BoxHost.lockedBox();
		SafeBoxPassWordActivity lock = BoxHost.openFromLeftMenu();
		lock.findViewById(R.id.box_lostgraphpassword_txt).performClick();
		SafeBoxLosePasswordActivity lost = start(SafeBoxLosePasswordActivity.class, next(lock, SafeBoxLosePasswordActivity.class));
		assertEquals("q", text(lost.getWindow().getDecorView(), R.id.box_resetpassword_question_txt));
		EditText answer = (EditText) lost.findViewById(R.id.box_resetpassword_answer_lab);
		answer.setText("b");
		lost.findViewById(R.id.btn_box_resetpassword_next).performClick();
		// A wrong answer shows the remaining tries in the field's hint and keeps this screen open.
		assertEquals(String.format(lost.getString(R.string.box_resetpassword_anwser_wrong_count_hinttxt), 9),
				answer.getHint().toString());
		assertNull(shadowOf(lost).getNextStartedActivity());
		assertFalse(lost.isFinishing());
		answer.setText("a");
		lost.findViewById(R.id.btn_box_resetpassword_next).performClick();
		next(lost, SafeBoxSetPasswordActivity.class);
		// The right answer resets the error time and leads to drawing a new pattern.
		assertEquals(0, DB.instance().queryERRTIME());
	}

	/**
	 * Opens the box, then menu item 318 leads to the settings list, which is returned started.
	 */
	private static SafeBoxSettingActivity settings() {
		BoxHost.lockedBox();
		SafeBoxCategoryActivity home = BoxHost.openBox();
		shadowOf(home).clickMenuItem(318);
		return start(SafeBoxSettingActivity.class, next(home, SafeBoxSettingActivity.class));
	}

	/**
	 * The tests show positions 0 to 3 as digit password, pattern, question and answer, and the
	 * try-limit switch; no item view is passed.
	 */
	private static void choose(SafeBoxSettingActivity settings, int position) {
		ListView list = (ListView) settings.findViewById(R.id.settinglistview);
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
	}

	/**
	 * Fills the latest dialog's two fields and confirms it; the caller checks isShowing to see
	 * whether the input was accepted.
	 */
	private static Dialog fillDialog(String top, String bottom) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.box_settingdialog_toplab)).setText(top);
		((EditText) dialog.findViewById(R.id.box_settingdialog_bottomlab)).setText(bottom);
		dialog.findViewById(R.id.btn_box_setqa_next).performClick();
		return dialog;
	}

	@Test
	public void settingsChangeTheDigitPasswordOnlyWhenTheConfirmationMatches() {
		SafeBoxSettingActivity settings = settings();
		choose(settings, 0);
		// A confirmation that differs keeps the dialog open and the old "012".
		assertTrue(fillDialog("4321", "4322").isShowing());
		assertEquals("012", DB.instance().queryPWD());
		assertFalse(fillDialog("4321", "4321").isShowing());
		assertEquals("4321", DB.instance().queryPWD());
	}

	@Test
	public void settingsChangeThePatternAndKeepTheDigitPassword() {
		SafeBoxSettingActivity settings = settings();
		choose(settings, 1);
		// Choosing the pattern item finishes the settings screen before the pattern screen starts.
		assertTrue(settings.isFinishing());
		SafeBoxSetPasswordActivity set = start(SafeBoxSetPasswordActivity.class, next(settings, SafeBoxSetPasswordActivity.class));
		draw(set, 6, 7, 8);
		draw(set, 6, 7, 8);
		assertEquals("[6, 7, 8]", DB.instance().queryGRAPHPWD());
		// Unlike first use, changing the pattern leaves the digit password as it was.
		assertEquals("012", DB.instance().queryPWD());
		set.findViewById(R.id.btn_box_resetpassword_succ_next).performClick();
		next(set, SafeBoxCategoryActivity.class);
	}

	@Test
	public void settingsChangeTheQuestionAndAnswer() {
		SafeBoxSettingActivity settings = settings();
		choose(settings, 2);
		assertFalse(fillDialog("city", "rome").isShowing());
		assertEquals("city", DB.instance().queryQUESTION());
		assertEquals("rome", DB.instance().queryANSWER());
	}

	@Test
	public void withTheTryLimitOffWrongPatternsNeverLockTheBox() {
		SafeBoxSettingActivity settings = settings();
		choose(settings, 3);
		// Turning the limit off stores -1 as the error time.
		assertEquals(-1, DB.instance().queryERRTIME());
		SafeBoxPassWordActivity lock = BoxHost.openFromLeftMenu();
		for (int i = 0; i < 10; i++)
			draw(lock, 3, 4, 5);
		// With the limit off, ten wrong tries show only the plain error toast and the right
		// pattern still opens the box.
		assertEquals(lock.getString(R.string.box_password_err_txt), ShadowToast.getTextOfLatestToast());
		draw(lock, 0, 1, 2);
		next(lock, SafeBoxCategoryActivity.class);
		// Choosing the switch again turns the limit back on and stores 0.
		choose(settings, 3);
		assertEquals(0, DB.instance().queryERRTIME());
	}

	@Test
	public void theBoxRelocksWhenTheScreenComesOnOrTheAppLeavesTheForeground() {
		BoxHost.lockedBox();
		SafeBoxPassWordActivity first = BoxHost.openFromLeftMenu();
		draw(first, 0, 1, 2);
		ActivityController<SafeBoxCategoryActivity> home = Robolectric.buildActivity(SafeBoxCategoryActivity.class,
				next(first, SafeBoxCategoryActivity.class)).setup();
		// The screen-on broadcast, once the looper runs, restarts the lock with isAppOnFromBack
		// set.
		home.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		AppHost.idle(100);
		assertTrue(next(home.get(), SafeBoxPassWordActivity.class).getBooleanExtra("isAppOnFromBack", false));

		ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo();
		app.processName = home.get().getPackageName();
		app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		// The process list reports this package as cached, so when home stops the app counts as
		// out of the foreground and the lock starts again.
		shadowOf((ActivityManager) home.get().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(app));
		home.pause().stop();
		SafeBoxPassWordActivity lock = start(SafeBoxPassWordActivity.class, next(home.get(), SafeBoxPassWordActivity.class));
		draw(lock, 0, 1, 2);
		// Unlocking this lock finishes it and starts nothing, leaving the screen beneath it in
		// place.
		assertTrue(lock.isFinishing());
		assertNull(shadowOf(lock).getNextStartedActivity());
	}
}
