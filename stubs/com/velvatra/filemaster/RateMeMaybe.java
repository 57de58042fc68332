// Stand-in for the third-party RateMeMaybe rating prompt, which no registry serves; HomeActivity
// uses it without an import, so it lives in this package. It counts launches and days in
// preferences and asks for a rating once the minimums are met.
package com.velvatra.filemaster;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

public class RateMeMaybe {

	private static final String PREFS = "RATE_ME_MAYBE";
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final FragmentActivity mActivity;
	private int mMinLaunchesInitial;
	private int mMinDaysInitial;
	private int mMinLaunchesNext;
	private int mMinDaysNext;
	private String mMessage;
	private String mTitle;
	private String mPositive;
	private String mNeutral;
	private String mNegative;

	public RateMeMaybe(FragmentActivity activity) {
		mActivity = activity;
	}

	/**
	 * Launches and days before the first prompt, then launches and days before each later prompt
	 * (after "next time").
	 */
	public void setPromptMinimums(int minLaunchesInitial, int minDaysInitial,
			int minLaunchesNext, int minDaysNext) {
		mMinLaunchesInitial = minLaunchesInitial;
		mMinDaysInitial = minDaysInitial;
		mMinLaunchesNext = minLaunchesNext;
		mMinDaysNext = minDaysNext;
	}

	public void setDialogMessage(String message) {
		mMessage = message;
	}

	public void setDialogTitle(String title) {
		mTitle = title;
	}

	public void setPositiveBtn(String text) {
		mPositive = text;
	}

	public void setNeutralBtn(String text) {
		mNeutral = text;
	}

	public void setNegativeBtn(String text) {
		mNegative = text;
	}

	/** Counts this launch and shows the prompt when it is due. */
	public void run() {
		// "Never" is kept in the app's own NEVER_RATE preference, which its update dialog writes too.
		if (mActivity.getSharedPreferences("NEVER_RATE", Context.MODE_PRIVATE)
				.getBoolean("NEVER_RATE", false)) {
			return;
		}
		SharedPreferences prefs = mActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		long now = System.currentTimeMillis();
		int launches = prefs.getInt("LAUNCHES", 0) + 1;
		long since = prefs.getLong("SINCE", now);
		boolean prompted = prefs.getBoolean("PROMPTED", false);
		int minLaunches = prompted ? mMinLaunchesNext : mMinLaunchesInitial;
		int minDays = prompted ? mMinDaysNext : mMinDaysInitial;
		SharedPreferences.Editor editor = prefs.edit();
		if (launches >= minLaunches && now - since >= minDays * DAY) {
			// Counting starts again for the next prompt.
			editor.putInt("LAUNCHES", 0).putLong("SINCE", now).putBoolean("PROMPTED", true).commit();
			showDialog();
		} else {
			editor.putInt("LAUNCHES", launches).putLong("SINCE", since).commit();
		}
	}

	private void showDialog() {
		new AlertDialog.Builder(mActivity).setTitle(mTitle).setMessage(mMessage)
				.setPositiveButton(mPositive, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						neverAgain();
						try {
							mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse("market://details?id=" + mActivity.getPackageName())));
						} catch (ActivityNotFoundException e) {
						}
					}
				})
				.setNeutralButton(mNeutral, null)
				.setNegativeButton(mNegative, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						neverAgain();
					}
				}).show();
	}

	private void neverAgain() {
		SharedPreferences.Editor editor = mActivity.getSharedPreferences("NEVER_RATE",
				Context.MODE_PRIVATE).edit();
		editor.putBoolean("NEVER_RATE", true);
		editor.commit();
	}
}
