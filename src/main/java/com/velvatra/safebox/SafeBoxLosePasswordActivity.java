/*
 * Password-reset screen that shows the stored security question and checks the typed answer
 * against the stored one. A correct answer clears the stored error time, restores the attempt
 * count to 9 and moves on to setting a new password. Wrong answers vibrate, clear the field and
 * count down attempts stored in DB across visits. When the count reaches zero the task is cleared
 * and the password screen opened.
 */
package com.velvatra.safebox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.velvatra.common.DB;
import com.velvatra.filemasterlocal.R;

import java.util.Date;

/**
 * 保险箱忘记密码界面
 */
public class SafeBoxLosePasswordActivity extends SherlockFragmentActivity {

	private EditText reset_answer_lab;
	private TextView reset_question_txt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.safebox_losepassword);
		this.setTitle(R.string.box_resetpassword_txt);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		reset_answer_lab = (EditText) this.findViewById(R.id.box_resetpassword_answer_lab);
		reset_question_txt = (TextView) this.findViewById(R.id.box_resetpassword_question_txt);

		// Focus goes to the question text, not the answer field, while the window is told to keep
		// the keyboard visible.
		reset_answer_lab.clearFocus();
		reset_question_txt.setText(DB.instance().queryQUESTION());
		reset_question_txt.requestFocus();
		openKeyboard();

	}

	/**
	 * Handles clicks by view id; only the next button does anything.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_box_resetpassword_next :
				checkresetinfo();
				break;
		}
	}

	private void checkresetinfo() {

		int errcount;
		long errtime;

		String resetanwser_String = reset_answer_lab.getText().toString();

		// Exact, case-sensitive comparison with the stored answer.
		if (resetanwser_String.equals(DB.instance().queryANSWER())) {
			// Clearing the time means the next wrong answer starts a new series of attempts.
			if (DB.instance().queryERRTIME() > 0) DB.instance().updataERRTIME(0L);
			DB.instance().updataERRCOUNT(9);
			closeKeyboard();
			startActivity(new Intent(this, SafeBoxSetPasswordActivity.class));
			finish();
			return;
		} else {
			Vibrator vibrator1 = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);
			vibrator1.vibrate(500);
			reset_answer_lab.setText("");

			// An error time of 0 marks the first miss of a series: it stores the current time and
			// sets the count to 9. It inserts when queryERRCOUNT reports -1 and updates otherwise.
			if (DB.instance().queryERRTIME() == 0) {
				Date curDate = new Date(System.currentTimeMillis());
				errtime = curDate.getTime();
				DB.instance().updataERRTIME(errtime);

				if (DB.instance().queryERRCOUNT() == -1)
					DB.instance().insertERRCOUNT(9);
				else
					DB.instance().updataERRCOUNT(9);

				errcount = DB.instance().queryERRCOUNT();
				reset_answer_lab
						.setHint(String.format(this.getString(R.string.box_resetpassword_anwser_wrong_count_hinttxt),
								errcount));
			} else if (DB.instance().queryERRTIME() > 0) {
				// Later misses decrement without going below 0. The first miss shows 9, the second
				// 8, and so on; the tenth miss reaches 0.
				errcount = DB.instance().queryERRCOUNT();
				if (errcount > 0) {
					errcount--;
					DB.instance().updataERRCOUNT(errcount);
				}

				if (DB.instance().queryERRCOUNT() == 0) {
					closeKeyboard();
					Intent intent = new Intent();
					intent.setClass(this, SafeBoxPassWordActivity.class);
					// NEW_TASK with CLEAR_TASK drops the back stack, so back cannot return to this
					// screen.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				} else {
					reset_answer_lab
							.setHint(String.format(this.getString(R.string.box_resetpassword_anwser_wrong_count_hinttxt),
									errcount));
				}
			} else {
				// Reached only when the stored error time is negative; shows the hint without a
				// count.
				reset_answer_lab.setHint(this.getString(R.string.box_resetpassword_anwser_wrong_hinttxt));
			}

		}
	}

	/**
	 * 打开输入键盘
	 */
	private void openKeyboard() {
		// Sets the window's soft input mode instead of asking the input method directly, so the
		// keyboard shows whenever the window gets focus.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * 关闭输入键盘
	 */
	private void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Without a focused view there is no window token to hide the keyboard from.
		if (getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home :
				this.onBackPressed();
				break;

			default :
				break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays a fade-in and slide-out to the right after finishing.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
	}

}
