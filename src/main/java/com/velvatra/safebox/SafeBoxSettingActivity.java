/*
 * Shows the safe box settings screen as a list of four options whose ids, 906 to 909, drive both
 * the click handling and the cell layout. Choosing 906 or 908 opens a two-field dialog that writes
 * a new keyboard password, or a question and answer, through DB. Choosing 907 hands off to
 * SafeBoxSetPasswordActivity and closes this screen. Choosing 909 flips the stored ERRTIME value
 * between -1 and 0 and sets ERRCOUNT to 9, and the adapter rereads ERRTIME whenever it builds that
 * row, so its checkbox follows the stored value.
 */
package com.velvatra.safebox;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.velvatra.common.DB;
import com.velvatra.common.MenuInfo;
import com.velvatra.filemasterlocal.R;

import java.util.ArrayList;

public class SafeBoxSettingActivity extends SherlockFragmentActivity {

	private BoxSettingAdapter adapter;
	private ListView settinglistview;
	/**
	 * Holds the dialog most recently built by showdialog; the button listeners read this field to
	 * dismiss it, so each new dialog replaces the earlier reference.
	 */
	private AlertDialog mSettingDialog = null;
	/**
	 * Rows of the settings list in display order; the adapter takes its count, ids and titles from
	 * here.
	 */
	private ArrayList<MenuInfo> menuoptions = new ArrayList<MenuInfo>();
	/**
	 * Dialog types passed to showdialog; their values 0 and 1 must match the case labels in
	 * showdialog and in its button listener.
	 */
	private int DIALOGTYPE_PASSWORD = 0;
	private int DIALOGTYPE_QA = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.safebox_setting);
		setTitle(R.string.menu_setting);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// init must run before the adapter is attached, because the adapter reads menuoptions for
		// its row count.
		init();

		settinglistview = (ListView) findViewById(R.id.settinglistview);
		adapter = new BoxSettingAdapter();
		settinglistview.setAdapter(adapter);
		settinglistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The switch uses the MenuInfo id, not the row index, so reordering init does not
				// change which action a row triggers.
				int curitem = (int) adapter.getItemId(position);
				switch (curitem) {
				case 906:
					showdialog(DIALOGTYPE_PASSWORD);
					break;
				case 907:
					startActivity(new Intent(SafeBoxSettingActivity.this,
							SafeBoxSetPasswordActivity.class));
					finish();
					break;
				case 908:
					showdialog(DIALOGTYPE_QA);
					break;
				case 909:
					// A -2 result is answered with insertERRTIME(0) instead of an update, -1
					// becomes 0, and any other value, such as 0, becomes -1.
					if (DB.instance().queryERRTIME() == -2) {
						DB.instance().insertERRTIME(0);
					} else if (DB.instance().queryERRTIME() == -1) {
						DB.instance().updataERRTIME(0);
					} else {
						DB.instance().updataERRTIME(-1);
					}
					// ERRCOUNT is set to 9 on every toggle, inserted when the query returns -1 and
					// updated otherwise.
					if (DB.instance().queryERRCOUNT() == -1) {
						DB.instance().insertERRCOUNT(9);
					} else {
						DB.instance().updataERRCOUNT(9);
					}
					// Redraws the list so getView rereads ERRTIME and swaps the checkbox image.
					adapter.notifyDataSetChanged();
					break;
				}
			}
		});
	}

	private void init() {
		menuoptions.add(new MenuInfo(906, getString(R.string.box_changekeyboardPassword)));
		menuoptions.add(new MenuInfo(907, getString(R.string.box_changegraphPassword)));
		menuoptions.add(new MenuInfo(908, getString(R.string.box_changequestionandanswer)));
		menuoptions.add(new MenuInfo(909, getString(R.string.box_inputpasswordmaxcount)));
	}

	/**
	 * Builds and shows a modal dialog, using one layout for both types and setting its labels and
	 * hints by type; any other type keeps the layout's default texts and makes the next button do
	 * nothing.
	 */
	protected void showdialog(final int type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = LayoutInflater.from(this).inflate(
				R.layout.safebox_setting_dialog, null);
		TextView box_settingdialog_toptxt = (TextView) view
				.findViewById(R.id.box_settingdialog_toptxt);
		TextView box_settingdialog_bottomtxt = (TextView) view
				.findViewById(R.id.box_settingdialog_bottomtxt);
		final EditText box_settingdialog_toplab = (EditText) view
				.findViewById(R.id.box_settingdialog_toplab);
		final EditText box_settingdialog_bottomlab = (EditText) view
				.findViewById(R.id.box_settingdialog_bottomlab);
		switch (type) {
		case 0:
			box_settingdialog_toptxt.setText(getString(R.string.box_setpassword_txt));
			box_settingdialog_bottomtxt.setText(getString(R.string.box_confirmpassword_txt));
			// Password fields get empty hints, replacing any hint the layout defines.
			box_settingdialog_toplab.setHint("");
			box_settingdialog_bottomlab.setHint("");
			break;
		case 1:
			box_settingdialog_toptxt.setText(getString(R.string.box_resetpassword_question));
			box_settingdialog_bottomtxt.setText(getString(R.string.box_resetpassword_answer));
			box_settingdialog_toplab.setHint(getString(R.string.box_question_hinttxt));
			box_settingdialog_bottomlab.setHint(getString(R.string.box_answer_hinttxt));
			break;
		default:
			break;
		}
		Button btn_box_setqa_next = (Button) view
				.findViewById(R.id.btn_box_setqa_next);
		btn_box_setqa_next.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (type) {
				// 密码
				case 0:
					String key = box_settingdialog_toplab.getText().toString();
					String confirmkey = box_settingdialog_bottomlab.getText()
							.toString();
					// An empty or mismatched entry leaves the dialog open and saves nothing; for
					// example "ab" and "ab" saves, while "ab" and "ac" does nothing.
					if (!key.equals("") && key.equals(confirmkey)) {
						mSettingDialog.dismiss();
						DB.instance().updataPWD(key);
					}
					break;
				// 问题答案
				case 1:
					// The question and answer are saved with no checks, so empty fields are stored
					// as empty strings.
					mSettingDialog.dismiss();
					String question = box_settingdialog_toplab.getText().toString();
					String answer = box_settingdialog_bottomlab.getText().toString();
					DB.instance().updataQUESTION(question);
					DB.instance().updataANSWER(answer);
					break;
				default:
					break;
				}
			}
		});
		Button btn_box_setqa_cancel = (Button) view
				.findViewById(R.id.btn_box_setqa_cancel);
		btn_box_setqa_cancel.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSettingDialog.dismiss();
			}
		});
		builder.setView(view);
		// Both listeners are attached before the dialog exists, but the field is set before show,
		// so by the time a button can be clicked mSettingDialog points at this dialog.
		mSettingDialog = builder.create();
		// Taps outside the dialog do not close it, though the back key can still cancel it.
		mSettingDialog.setCanceledOnTouchOutside(false);
		mSettingDialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home button has an action; returning true marks every item as handled.
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Swaps the exit animation for a fade-in and a slide out to the right; this comes after
		// super.onBackPressed, which finishes the activity.
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.slide_out_right);
	}

	/**
	 * Feeds menuoptions to the list; getItem returns null, so the click handler relies on
	 * getItemId for a row's MenuInfo id.
	 */
	class BoxSettingAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return menuoptions.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return menuoptions.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new cell is inflated on every call, so each redraw reflects the current ERRTIME
			// value.
			View view = LayoutInflater.from(SafeBoxSettingActivity.this).inflate(
					R.layout.safebox_setting_cell, null);
			TextView setting_menus_txt = (TextView) view
					.findViewById(R.id.setting_menus_txt);
			TextView setting_menus_subtxt = (TextView) view
					.findViewById(R.id.setting_menus_subtxt);
			ImageView setting_menus_arrow = (ImageView) view
					.findViewById(R.id.setting_menus_arrow);
			ImageView box_setting_checkbox = (ImageView) view
					.findViewById(R.id.box_setting_checkbox);
			// 909: the max-password-attempts toggle shows a checkbox instead of an arrow
			if (menuoptions.get(position).getId() == 909) {
				setting_menus_txt.setPadding(0, 10, 0, 0);
				setting_menus_subtxt.setPadding(0, 0, 0, 10);
				setting_menus_arrow.setVisibility(View.GONE);
				// ERRTIME of -1 or -2 shows the unchecked image; any other value, such as 0 after
				// a toggle, shows the checked one.
				if (DB.instance().queryERRTIME() == -1
						|| DB.instance().queryERRTIME() == -2) {
					box_setting_checkbox
							.setBackgroundResource(R.drawable.box_showpassword_check);
				} else {
					box_setting_checkbox
							.setBackgroundResource(R.drawable.box_showpassword_check_on);
				}
			} else {
				// Rows other than 909 hide the subtitle and checkbox and keep the arrow.
				setting_menus_subtxt.setVisibility(View.GONE);
				box_setting_checkbox.setVisibility(View.GONE);
			}
			view.setBackgroundResource(R.drawable.safebox_listview_selector);
			setting_menus_txt.setText(menuoptions.get(position).title);
			return view;
		}

	}
}
