/*
 * Unlocks the safe box with either a drawn pattern or a typed password, and locks the box after
 * repeated failures. onCreate prepares the database, sends the user to pattern setup when no
 * pattern is stored, and wires up both input modes; the options menu switches between the two
 * modes. A match in either mode leads to passwordright and a miss leads to passworerr. Both share
 * the failure time and remaining-attempt count kept in DB, which isBoxLocked, onResume and
 * showlockeddialog also read to decide whether the box is locked. When the isAppOnFromBack extra
 * is set, a successful unlock just closes this screen instead of opening the next one.
 */
package com.velvatra.safebox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.velvatra.common.DB;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.customview.LockPatternUtils;
import com.velvatra.customview.LockPatternView;
import com.velvatra.filemasterlocal.R;

import java.io.File;
import java.util.Date;
import java.util.List;

public class SafeBoxPassWordActivity extends SherlockFragmentActivity {
	private RelativeLayout box_keyboardlock_layout;
	private LinearLayout box_graphlock_layout;

	private EditText box_keyboardpassword_lab;
	private CheckBox box_showpassword_check;
	private TextView box_lostgraphpassword_txt, box_lostkeyboardpassword_txt;
	private ImageView box_lock_icon;
	private LockPatternView lockPatternView;
	private LockPatternUtils lockPatternUtils;
	private Vibrator mVibrator;

	/**
	 * Holds the most recently built lockout dialog so that its button can dismiss it; each
	 * showlockeddialog call replaces it.
	 */
	private AlertDialog mBoxLockedDialog = null;

	/**
	 * Both come from intent extras in onCreate; AUTOFINISH makes onResume close the screen at
	 * once, which onBackPressed relies on.
	 */
	private boolean isAppOnFromBack = false,
			AUTOFINISH = false;

	/**
	 * Only ever holds the literal "GRAPHLOCK" or "KEYBOARDLOCK"; it starts in pattern mode to
	 * match the keyboard panel being hidden in onCreate.
	 */
	private String LockType = "GRAPHLOCK";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.safebox_password);
		setTitle(R.string.box_graphlock);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		String dbpath = ResourceManager.BOX_PATH + "/" + "filemasterBox.db";
		File f = new File(dbpath);
		// The database is created only when its file is absent, so stored passwords and counters
		// survive restarts.
		if (!f.exists()) {
			DB.createNew();
		}
		Util.CopyResourcefromAssets(this, "youmi_safebox.com.si");

		// No stored pattern means setup was never done, so the user is sent to create one.
		if (DB.instance().queryGRAPHPWD() == null) {
			startActivity(new Intent(this, SafeBoxSetPasswordActivity.class));
			finish();
		}

		// When queryERRTIME returns -2, a zero time and a full count of 9 are inserted, giving the
		// failure logic values to update later.
		if (DB.instance().queryERRTIME() == -2) {
			DB.instance().insertERRTIME(0);
			DB.instance().updataERRCOUNT(9);
		}
		Intent intent = this.getIntent();
		isAppOnFromBack = intent.getBooleanExtra("isAppOnFromBack", false);
		AUTOFINISH = intent.getBooleanExtra("AUTOFINISH", false);

		mVibrator = (Vibrator) getApplication().getSystemService(
				Context.VIBRATOR_SERVICE);

		box_keyboardlock_layout = (RelativeLayout) findViewById(R.id.box_keyboardlock_layout);
		box_keyboardpassword_lab = (EditText) findViewById(R.id.box_keyboardpassword_lab);
		box_keyboardlock_layout.setVisibility(View.GONE);

		box_graphlock_layout = (LinearLayout) findViewById(R.id.box_graphlock_layout);

		box_lock_icon = (ImageView) findViewById(R.id.box_lock_icon);

		box_lostgraphpassword_txt = (TextView) findViewById(R.id.box_lostgraphpassword_txt);
		box_lostgraphpassword_txt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SafeBoxPassWordActivity.this,
						SafeBoxLosePasswordActivity.class));
				finish();
			}
		});

		box_lostkeyboardpassword_txt = (TextView) findViewById(R.id.box_lostkeyboardpassword_txt);
		box_lostkeyboardpassword_txt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SafeBoxPassWordActivity.this,
						SafeBoxLosePasswordActivity.class));
				finish();
			}
		});

		box_showpassword_check = (CheckBox) findViewById(R.id.box_showpassword_check);
		box_showpassword_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					box_keyboardpassword_lab
							.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
				} else {
					box_keyboardpassword_lab
							.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
				}
			}
		});

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		lockPatternView = (LockPatternView) findViewById(R.id.passwordview);
		lockPatternUtils = new LockPatternUtils(this);

		// On every start, the stored pattern is converted with ToPatternString and copied into
		// default shared preferences under "lock_pwd", so that copy follows the database.
		String graphkey = DB.instance().queryGRAPHPWD();
		if (graphkey != null) {
			graphkey = LockPatternUtils.ToPatternString(graphkey);
			SharedPreferences preference = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = preference.edit();
			editor.putString("lock_pwd", graphkey);
			editor.commit();
		}

		lockPatternView
				.setOnPatternListener(new LockPatternView.OnPatternListener() {

					@Override
					public void onPatternStart() {
					}

					@Override
					public void onPatternDetected(List<LockPatternView.Cell> pattern) {

						// While locked, a drawn pattern is ignored without counting as a failure;
						// the view is cleared and re-enabled so it does not stay frozen behind the
						// dialog.
						if (isBoxLocked()) {
							showlockeddialog();
							lockPatternView.clearPattern();
							lockPatternView.enableInput();
							return;
						}

						// Only result 1 (match) and result 0 (mismatch) are handled; any other
						// value leaves the view unchanged.
						int result = lockPatternUtils.checkPattern(pattern);

						if (result == 1) {
							// The counters are reset here too, because the background-return
							// branch below finishes without calling passwordright.
							if (DB.instance().queryERRTIME() > 0) DB.instance().updataERRTIME(0);
							DB.instance().updataERRCOUNT(9);
							if (!isAppOnFromBack) {
								mVibrator.cancel();
								passwordright();
							} else {
								finish();
							}
						} else if (result == 0) {
							// The 1000 ms delay keeps the red pattern and the flashing icon
							// visible before input is accepted again.
							startVibrato();
							passworerr();
							lockPatternView
									.setDisplayMode(LockPatternView.DisplayMode.Wrong);
							box_lock_icon
									.setImageResource(R.drawable.box_lock_icon_glitter);
							new Handler().postDelayed(new Runnable() {
								public void run() {
									lockPatternView.clearPattern();
									lockPatternView.enableInput();
									box_lock_icon
											.setImageResource(R.drawable.box_lock_icon);
								}
							}, 1000L);

						}

					}

					@Override
					public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
					}

					@Override
					public void onPatternCleared() {
					}
				});

	}

	/**
	 * Waits 100 ms, vibrates for 400 ms, pauses 100 ms, then vibrates 400 ms again; the repeat
	 * index -1 plays the pattern once.
	 */
	public void startVibrato() {
		mVibrator.vibrate(new long[] { 100, 400, 100, 400 }, -1);
	}

	/**
	 * Handles the enter button of the keyboard panel. While locked, the typed text is discarded
	 * unchecked. equals on the typed text never matches a null stored password.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.box_btn_intobox:
			if (isBoxLocked()) {
				closeKeyboard();
				box_keyboardpassword_lab.setText("");
				showlockeddialog();
				break;
			}
			String key = box_keyboardpassword_lab.getText().toString();
			if (key.equals(DB.instance().queryPWD())) {
				closeKeyboard();
				mVibrator.cancel();
				passwordright();
			} else {
				startVibrato();
				passworerr();
				box_keyboardpassword_lab.setText("");
				box_keyboardpassword_lab.requestFocus();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Locked means a failure time is recorded, no attempts remain, and now is before that time
	 * plus 86,400,000 ms. For example, with a first failure at time T the box opens again at T +
	 * 86,400,000.
	 */
	private boolean isBoxLocked() {
		long time = DB.instance().queryERRTIME();
		return time > 0 && DB.instance().queryERRCOUNT() == 0
				&& System.currentTimeMillis() < time + 1000L * 60 * 60 * 24;
	}

	/**
	 * Clears the failure state. Unless the screen was opened on return from the background, it
	 * goes on to question setup when no question is stored, or to the category screen otherwise;
	 * it finishes in every case.
	 */
	private void passwordright() {

		if (DB.instance().queryERRTIME() > 0) DB.instance().updataERRTIME(0);
		DB.instance().updataERRCOUNT(9);

		if (!isAppOnFromBack) {
			if (DB.instance().queryQUESTION() == null) {
				startActivity(new Intent(SafeBoxPassWordActivity.this,
						SafeBoxSetQuestionandAnswerActivity.class));
			} else {
				startActivity(new Intent(SafeBoxPassWordActivity.this,
						SafeBoxCategoryActivity.class));
			}
		}
		finish();

	}

	/**
	 * Counts one failed attempt. A zero time starts a new round: now is stored and the count is
	 * set to 9. A positive time decrements the count, and the lockout dialog appears at 0.
	 * Failures 1 to 10 leave 9, 8, …, 1, 0, so the tenth wrong entry locks the box for 24 hours
	 * measured from the first failure. Any other time value shows only a generic error.
	 */
	private void passworerr() {
		int errcount;
		if (DB.instance().queryERRTIME() == 0) {
			Date curDate = new Date(System.currentTimeMillis());
			long errtime = curDate.getTime();
			DB.instance().updataERRTIME(errtime);
			// A count of -1 is written with insert rather than update.
			if (DB.instance().queryERRCOUNT() == -1) {
				DB.instance().insertERRCOUNT(9);
			} else {
				DB.instance().updataERRCOUNT(9);
			}
			errcount = DB.instance().queryERRCOUNT();
			Toast.makeText(
					SafeBoxPassWordActivity.this,
					String.format(getString(R.string.box_password_err_count_txt),
							errcount), Toast.LENGTH_SHORT).show();
		}

		else if (DB.instance().queryERRTIME() > 0) {
			errcount = DB.instance().queryERRCOUNT();
			if (errcount > 0) {
				errcount--;
				DB.instance().updataERRCOUNT(errcount);
			}
			if (DB.instance().queryERRCOUNT() == 0) {
				showlockeddialog();
			} else {
				Toast.makeText(
						SafeBoxPassWordActivity.this,
						String.format(
								getString(R.string.box_password_err_count_txt),
								errcount), Toast.LENGTH_SHORT).show();
			}

		} else {
			Toast.makeText(SafeBoxPassWordActivity.this,
					getString(R.string.box_password_err_txt), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Hides the soft keyboard using the focused view's window token; with no focused view it does
	 * nothing.
	 */
	private void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (this.getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 锁定的提示框
	 */
	protected void showlockeddialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);

		View v = inflater.inflate(R.layout.safebox_locked_dialog, null);
		TextView box_lockedtime_txt = (TextView) v
				.findViewById(R.id.box_lockedtime_txt);

		// The unlock time shown is the first failure time plus 24 hours, the same bound that
		// isBoxLocked checks.
		CharSequence unlocktime = DateFormat.format("yyyy-MM-dd kk:mm:ss",
				DB.instance().queryERRTIME() + 1000L * 60 * 60 * 24);
		box_lockedtime_txt.setText(unlocktime);

		Button btn_box_setqa_next = (Button) v
				.findViewById(R.id.btn_box_setqa_next);

		// Confirming also closes this screen, so no further attempts can be made from it while
		// locked.
		btn_box_setqa_next.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mBoxLockedDialog.dismiss();
				finish();
			}
		});

		builder.setView(v);
		mBoxLockedDialog = builder.create();
		mBoxLockedDialog.setCanceledOnTouchOutside(false);
		mBoxLockedDialog.show();

	}

	@Override
	public void onResume() {
		super.onResume();
		// An instance started by onBackPressed with AUTOFINISH closes as soon as it resumes.
		if (AUTOFINISH) {
			finish();
			return;
		}
		// Rechecks the lock each time the screen resumes: within 24 hours the dialog is shown;
		// after that the expired lock is cleared with a zero time and a fresh count of 9.
		if (DB.instance().queryERRTIME() > 0
				&& DB.instance().queryERRCOUNT() == 0) {
			long time = DB.instance().queryERRTIME();
			Date curDate = new Date(System.currentTimeMillis());
			long curtime = curDate.getTime();
			if (curtime < time + 1000L * 60 * 60 * 24) {
				showlockeddialog();
			} else {
				DB.instance().updataERRTIME(0);
				DB.instance().updataERRCOUNT(9);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// In the background-return case, a new instance of this screen is started in a cleared
		// task and finishes at once in onResume, so the user leaves the app rather than reaching
		// the screen below.
		if (isAppOnFromBack) {
			Intent intent = new Intent();
			intent.setClass(this, SafeBoxPassWordActivity.class);
			intent.putExtra("AUTOFINISH", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		} else {
			super.onBackPressed();
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.slide_out_right);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The single entry, id 317, names the mode the user would switch to, not the current one.
		if (LockType == "KEYBOARDLOCK") {
			menu.add(0, 317, 0, getString(R.string.box_graphlock))
					.setIcon(R.drawable.box_graphlock)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		} else if (LockType == "GRAPHLOCK") {
			menu.add(0, 317, 0, getString(R.string.box_keyboardlock))
					.setIcon(R.drawable.box_keyboardlock)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 317:
			// Switching to keyboard mode toggles the soft keyboard and focuses the password field;
			// switching back hides it.
			if (LockType == "GRAPHLOCK") {
				LockType = "KEYBOARDLOCK";
				InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				box_keyboardlock_layout.setVisibility(View.VISIBLE);
				box_graphlock_layout.setVisibility(View.GONE);

				this.setTitle(getString(R.string.box_keyboardlock));
				box_keyboardpassword_lab.requestFocus();

			} else if (LockType == "KEYBOARDLOCK") {
				LockType = "GRAPHLOCK";
				closeKeyboard();
				box_keyboardlock_layout.setVisibility(View.GONE);
				box_graphlock_layout.setVisibility(View.VISIBLE);
				this.setTitle(getString(R.string.box_graphlock));
			}
			// Rebuilds the menu so that its entry and icon match the new LockType.
			this.supportInvalidateOptionsMenu();
			break;
		case android.R.id.home:
			this.onBackPressed();
			break;
		}

		return true;
	}

}
