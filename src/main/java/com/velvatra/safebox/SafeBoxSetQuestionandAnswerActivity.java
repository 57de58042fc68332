/*
 * Lets the user enter or edit the security question and answer. Stored values prefill the fields,
 * and hints are shown when none exist. Saving writes both texts with insert or update, depending
 * on whether a question is already stored, then opens the category screen.
 */
package com.velvatra.safebox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.velvatra.common.DB;
import com.velvatra.filemasterlocal.R;

public class SafeBoxSetQuestionandAnswerActivity extends SherlockFragmentActivity{
	private EditText reset_question_lab,reset_answer_lab;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.safebox_setquestionandanswer);
		setTitle(R.string.box_setqa_txt);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		
		reset_question_lab = (EditText) findViewById(R.id.box_resetpassword_question_lab);
		reset_answer_lab = (EditText) findViewById(R.id.box_resetpassword_answer_lab);
		
		// With no stored question the fields stay empty and show hints; otherwise both are filled
		// from the database.
		if(DB.instance().queryQUESTION() == null)
		{
			reset_question_lab.setHint(getString(R.string.box_question_hinttxt));
			reset_answer_lab.setHint(getString(R.string.box_answer_hinttxt));
		}
		else
		{
			reset_question_lab.setText(DB.instance().queryQUESTION());
			reset_answer_lab.setText(DB.instance().queryANSWER());
		}
		reset_question_lab.setFocusable(true);
		openKeyboard();
	}

	/**
	 * The save button stores the texts exactly as typed; empty fields are accepted without any
	 * check.
	 */
	public void onClick(View v) {
		switch (v.getId()) 
		{
        case R.id.btn_box_setqa_next:
			updataqainfo();
			break;
		}

	}
	private void updataqainfo()
	{
		closeKeyboard();
		String question_String = reset_question_lab.getText().toString();
		String anwser_String = reset_answer_lab.getText().toString();
		// Question and answer are both inserted or both updated, decided only by whether a
		// question is stored.
		if(DB.instance().queryQUESTION() == null)
		{
			DB.instance().insertQUESTION(question_String);
			DB.instance().insertANSWER(anwser_String);
		}
		else
		{
			DB.instance().updataQUESTION(question_String);
			DB.instance().updataANSWER(anwser_String);
		}
		// Leaves for the category screen and closes this one, so back does not return to the form.
		startActivity(new Intent(SafeBoxSetQuestionandAnswerActivity.this, SafeBoxCategoryActivity.class));
		finish();
		Toast.makeText(SafeBoxSetQuestionandAnswerActivity.this, getString(R.string.box_setqa_succ_txt), Toast.LENGTH_SHORT).show();
	}
	
	private void openKeyboard()
	{
		// SOFT_INPUT_STATE_ALWAYS_VISIBLE asks the window to show the keyboard whenever it gains
		// focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	private void closeKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		//getWindowToken()方法返回EditText的一个操作标识码，然后就这个标识码传过去给系统，把它屏蔽掉  
		if(this.getCurrentFocus() != null)
		{
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * The action bar home button behaves like back.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.onBackPressed();
			break;
		}
		return true;
	}
	
	/**
	 * Leaving plays a fade-in with a slide out to the right.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.slide_out_right);
	}


	
}
