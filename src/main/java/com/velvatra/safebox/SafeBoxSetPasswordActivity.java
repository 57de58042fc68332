/*
 * Lets the user set the unlock pattern by drawing it twice. graphkey carries state between the two
 * drawings: when it is empty the next pattern is the first, otherwise the next pattern is compared
 * with it. A confirmed pattern is stored in the database, a keyboard password derived from it is
 * stored and shown when none exists yet, and a success panel replaces the pattern view. The
 * panel's button then leads on through onClick.
 */
package com.velvatra.safebox;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.velvatra.common.DB;
import com.velvatra.common.Util;
import com.velvatra.customview.LockPatternUtils;
import com.velvatra.customview.LockPatternView;
import com.velvatra.filemasterlocal.R;

import java.util.List;

public class SafeBoxSetPasswordActivity extends SherlockFragmentActivity {

	private LinearLayout box_reset_succ_layout;
	private TextView box_setpassword_succ_txt,box_setpasswordpro_txt;
	private ImageView progress_iv;
	private Button btn_box_resetpassword_succ_next;
	private Vibrator mVibrator;
	private LockPatternView lockPatternView;
	private LockPatternUtils lockPatternUtils;
    private RelativeLayout box_setpassword_progress_bar;
    
    /**
     * Empty until the first drawing is saved; a mismatch resets it to empty, which restarts the
     * process from the first drawing.
     */
    private String graphkey = "";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.safebox_setpassword);
		setTitle(R.string.box_setpassword_txt);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mVibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);

		box_setpasswordpro_txt = (TextView) findViewById(R.id.box_setpasswordpro_txt);
		
		box_setpassword_succ_txt = (TextView) findViewById(R.id.box_setpassword_succ_txt);
		btn_box_resetpassword_succ_next = (Button) findViewById(R.id.btn_box_resetpassword_succ_next);
		
		box_setpassword_progress_bar = (RelativeLayout) findViewById(R.id.box_setpassword_progress_bar);
		
		box_reset_succ_layout = (LinearLayout) findViewById(R.id.box_reset_succ_layout);
		box_reset_succ_layout.setVisibility(View.GONE);
	    progress_iv = (ImageView) findViewById(R.id.box_setpassword_progress_iv);
		
		lockPatternView = (LockPatternView) findViewById(R.id.passwordview);
		lockPatternUtils =  new LockPatternUtils(this);
		lockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener(){

			@Override
			public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
			}

			@Override
			public void onPatternStart() {
			}

			@Override
			public void onPatternDetected(List<LockPatternView.Cell> pattern) {
				// First drawing: input is disabled while the pattern is saved, then the view is
				// cleared for the confirmation drawing and the progress image moves to step two.
				if(graphkey.equals(""))
				{
					
					lockPatternView.disableInput();
					lockPatternUtils.saveLockPattern(pattern);
					graphkey =lockPatternUtils.getLockPaternString();
					lockPatternView.clearPattern();
					lockPatternView.enableInput();
					box_setpasswordpro_txt.setText(getString(R.string.box_graphlock_again_txt));
					progress_iv.setBackgroundResource(R.drawable.box_setpassword_progress_bg_02);
				}
				else
				{
					// Second drawing: checkPattern compares it against the pattern saved in the
					// first step, and 1 means they match.
					int result =lockPatternUtils.checkPattern(pattern);

					if(result ==1)
					{
						lockPatternView.disableInput();
						// Insert or update depending on whether a pattern row already exists, so
						// the same flow serves first setup and reset.
						if(DB.instance().queryGRAPHPWD() == null)
						{
							DB.instance().insertGRAPHPWD(graphkey);
						}
						else
						{
							DB.instance().updataGRAPHPWD(graphkey);
						}
						
						// A keyboard password is created only when none is stored: it is derived
						// from the pattern with PatternToString and shown highlighted. An existing
						// one is kept, and the text is hidden.
						if(DB.instance().queryPWD() == null)
						{
							String content;
							content=getString(R.string.box_yourkeyboardpassword)+LockPatternUtils.PatternToString(graphkey);
							String key=LockPatternUtils.PatternToString(graphkey);
							DB.instance().insertPWD(key);
							box_setpassword_succ_txt.setText( Util.gettextstyle(content,
									key, getResources()
											.getColor(R.color.whats_textkey_color)));
						}
						else
						{
							box_setpassword_succ_txt.setVisibility(View.GONE);
						}
						box_setpasswordpro_txt.setText("");
						progress_iv.setBackgroundResource(R.drawable.box_setpassword_progress_bg_03);
						box_reset_succ_layout.setVisibility(View.VISIBLE);
					    box_reset_succ_layout.setBackgroundColor(getResources().getColor(R.color.allui_bg));
                        box_setpassword_progress_bar.setBackgroundColor(getResources().getColor(R.color.allui_bg));
						// The view is hidden and input stays disabled, so nothing more can be
						// drawn over the saved pattern.
						lockPatternView.setVisibility(View.GONE);
						
						// The button text switches to question setup only when no question is
						// stored, the same condition onClick uses to pick the next screen.
						if(DB.instance().queryQUESTION() == null)
						{
							btn_box_resetpassword_succ_next.setText(getString(R.string.box_setqa_txt));
						}
						mVibrator.cancel();
						
					}
					else
					{
						// Mismatch: both drawings are discarded, a 500 ms vibration and the red
						// pattern show the error, and input returns after 500 ms.
						graphkey = "";
						box_setpasswordpro_txt.setText(getString(R.string.box_graphlock_txt));
						progress_iv.setBackgroundResource(R.drawable.box_setpassword_progress_bg_01);
						mVibrator.vibrate(500);
						lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
						new Handler().postDelayed(new Runnable() {  
                            @Override  
                            public void run() {  
                            	lockPatternView.clearPattern();
            					lockPatternView.enableInput();
                            }  
                        }, 500);
					}
				}
				
			}

			@Override
			public void onPatternCleared() {
			}});
		
	}

	

	/**
	 * Success-panel button: opens question setup if no question exists, otherwise the category
	 * screen, then closes this screen.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.btn_box_resetpassword_succ_next:
        	if(DB.instance().queryQUESTION() == null)
        	{
        		startActivity(new Intent(SafeBoxSetPasswordActivity.this, SafeBoxSetQuestionandAnswerActivity.class));
        	}
        	else
        	{
        		startActivity(new Intent(SafeBoxSetPasswordActivity.this, SafeBoxCategoryActivity.class));
        	}
			finish();
			break;
		}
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
