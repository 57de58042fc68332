/*
 * Plain-text reader that pages a file through BookPageFactory and shows each page as a pre-drawn
 * bitmap in a ViewPager. onCreate detects the encoding and calls refreshData, which builds a
 * factory and, 500 ms later, posts message 1001. The handler for 1001 installs a ContentAdapter
 * sized from the factory's page count. MyCallback keeps that count and the progress display
 * current as the factory reports. Brightness and text size are read from the "screenBrightness"
 * preferences in onCreate and written back in onDestroy. An edit replaces the pager with an
 * EditText for one page; a saved change marks the data dirty, and on exit the file is rewritten
 * once the factory's scan has finished.
 */
package com.velvatra.filemaster;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.velvatra.common.DetectEncoding;
import com.velvatra.common.TextInfo;
import com.velvatra.customview.BookPageFactory;
import com.velvatra.customview.BookPageFactory.CallBackMsg;
import com.velvatra.customview.DrawView;
import com.velvatra.filemasterlocal.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TxtActivity extends Activity {

	private BookPageFactory pagefactory;
	private ViewPager VP;

	private TextView progress_txt;
	private TextView pagenum_txt;
	private SeekBar read_progress_bar;
	private TextView title_txt;
	private LinearLayout control_layout;
	private LinearLayout editcontrol_layout;
	private EditText lab_edit;
	private ProgressBar loading_bar;

	private PagerAdapter adapter;

	/**
	 * Mirrors pagefactory.pagecount(), refreshed by the 1001 handler, MyCallback and saveedit;
	 * curpage is a 0-based pager index.
	 */
	private int allpages = 0;
	private int curpage = 0;
	/**
	 * Static inputs that must be set before this activity starts; onCreate opens txt_path and
	 * shows txt_title.
	 */
	public static String txt_path;
	public static String txt_title;

	private GestureDetector gesture;
	/**
	 * Brightness in tenths: the default 5 becomes 0.5f, and the onClick bounds keep it between 1
	 * (0.1f) and 10 (1.0f).
	 */
	private int screenBrightness_value = 5;
	/**
	 * Used when the file is empty or encoding detection throws.
	 */
	private String m_Encoding = "GBK";
	private int default_textsize = 24;

	private String content_editing = "";

	private int screen_w = 0;
	private int screen_h = 0;
	private boolean isediting = false;
	/**
	 * True from refreshData until the 1001 message is handled; the page and seek-bar listeners
	 * ignore input meanwhile.
	 */
	private boolean isloading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.txt);

		SharedPreferences screenBrightnesspreference = getSharedPreferences(
				"screenBrightness", MODE_PRIVATE);
		if (screenBrightnesspreference != null) {
			screenBrightness_value = screenBrightnesspreference.getInt(
					"screenBrightness", screenBrightness_value);
			default_textsize = screenBrightnesspreference.getInt("textsize",
					default_textsize);
		}
		// A change of 0 applies the stored brightness without altering it.
		setscreenBrightness(0);

		DisplayMetrics dm2 = getResources().getDisplayMetrics();
		screen_w = dm2.widthPixels;
		screen_h = dm2.heightPixels;
		control_layout = (LinearLayout) findViewById(R.id.control_layout);
		editcontrol_layout = (LinearLayout) findViewById(R.id.editcontrol_layout);
		lab_edit = (EditText) findViewById(R.id.lab_edit);
		lab_edit.setVisibility(View.GONE);
		lab_edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24);
		pagenum_txt = (TextView) findViewById(R.id.pagenum_txt);
		progress_txt = (TextView) findViewById(R.id.progress_txt);
		title_txt = (TextView) findViewById(R.id.title_txt);
		title_txt.setText("<  " + txt_title);
		title_txt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		loading_bar = (ProgressBar) findViewById(R.id.loading_bar);
		VP = (ViewPager) findViewById(R.id.vPager);
		// Keeps three pages alive on each side of the current one, each holding a full-screen
		// bitmap.
		VP.setOffscreenPageLimit(3);
		VP.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (isloading)
					return;
				// Page position 4 of 20 gives 5*100/20 = 25 percent.
				int percent = (position + 1) * 100 / allpages;
				read_progress_bar.setProgress(percent);
				progress_txt.setText("" + (position + 1) + "/" + allpages);
				curpage = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		gesture = new GestureDetector(this, new GestureListener());
		VP.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every pager touch goes through the detector; single taps toggle the control bar.
				return gesture.onTouchEvent(event);
			}
		});

		read_progress_bar = (SeekBar) findViewById(R.id.read_progress_bar);
		read_progress_bar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (!fromUser || isloading)
							return;
						// Maps a percentage to a 1-based page: 20 pages at 37% gives 20*37/100 =
						// 7; a result of 0 is shown as page 1.
						int topage = allpages * progress / 100;
						if (topage == 0)
							topage = 1;
						pagenum_txt.setText(topage + "");
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						if (!isloading) {
							pagenum_txt.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						if (isloading)
							return;
						pagenum_txt.setVisibility(View.GONE);
						progress_txt.setText("" + (curpage + 1) + "/"
								+ allpages);
						// Converts the 1-based page to the pager's 0-based index before jumping.
						int topage = allpages * seekBar.getProgress() / 100;
						VP.setCurrentItem(topage - 1, false);
					}
				});

		File file = new File(txt_path);
		// If the file is missing, no factory is built and the pager stays empty.
		if (file.exists()) {
			if (file.length() > 0) {
				try {
					DetectEncoding detector = new DetectEncoding();
					m_Encoding = detector.detectEncoding(file);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			refreshData(null);
		}
	}

	/**
	 * A null argument means first load with defaults; setfontsize passes a prepared TextInfo
	 * instead.
	 */
	private void refreshData(final TextInfo textinfo) {
		isloading = true;
		try {
			TextInfo info = null;
			if (textinfo == null)
				info = new TextInfo();
			else
				info = textinfo;
			if (textinfo == null) {
				info.Encoding = m_Encoding;
				info.path = txt_path;
				info.textsize = default_textsize;
				info.textcolor = getResources().getColor(
						R.color.txtcontent_color);
			}

			// Stops the old factory's scan so two factories never page at once.
			if (pagefactory != null)
				pagefactory.stopscan();
			pagefactory = new BookPageFactory(TxtActivity.this, info,
					new MyCallback());

			// One-shot timer: after 500 ms it posts 1001 to the main-thread handler and cancels
			// itself. The adapter takes whatever page count exists then, and later pages arrive
			// through MyCallback.
			final Timer timer = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					handler.sendEmptyMessage(1001);
					timer.cancel();
				}
			};
			timer.schedule(task, 500);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_txtedit:
			edit(curpage);
			break;
		case R.id.btn_brightness_low:
			// These bounds keep brightness within 1–10.
			if (screenBrightness_value >= 2)
				setscreenBrightness(-1);
			break;
		case R.id.btn_brightness_high:
			if (screenBrightness_value <= 9)
				setscreenBrightness(1);
			break;
		case R.id.btn_fontsize_small:
			// Text size moves in steps of 4: from the default 24, these checks allow 16 through
			// 48.
			if (default_textsize >= 17)
				setfontsize(-4);
			break;
		case R.id.btn_fontsize_big:
			if (default_textsize <= 44)
				setfontsize(4);
			break;
		case R.id.btn_txtedit_cancel:
			saveedit(false);
			break;
		case R.id.btn_txtedit_save:
			saveedit(true);
			break;

		default:
			break;
		}
	}

	private void setfontsize(int changedsize) {
		startLoading();
		default_textsize += changedsize;
		// Repaginating at a new size moves page boundaries, so reading restarts at the first page.
		curpage = 0;
		pagefactory.stopscan();
		TextInfo info = new TextInfo();
		info.Encoding = m_Encoding;
		info.path = txt_path;
		info.textsize = default_textsize;
		info.textcolor = getResources().getColor(R.color.txtcontent_color);
		refreshData(info);
	}

	private void setscreenBrightness(int value) {
		screenBrightness_value = screenBrightness_value + value;
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// For example, 7 becomes 0.7f in the window attributes.
		lp.screenBrightness = (float) screenBrightness_value / 10;
		getWindow().setAttributes(lp);
	}

	private void edit(int m_page) {
		isediting = true;
		title_txt.setText("<  "
				+ String.format(getString(R.string.isediting), curpage + 1));
		// Only the current page's text is edited.
		content_editing = pagefactory.pagecontent(m_page);
		VP.setVisibility(View.GONE);
		editcontrol_layout.setVisibility(View.VISIBLE);
		control_layout.setVisibility(View.GONE);
		lab_edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, default_textsize);
		lab_edit.setVisibility(View.VISIBLE);
		lab_edit.setText(content_editing);
	}

	private void saveedit(boolean issaved) {
		if (issaved) {
			String content_save = lab_edit.getText().toString();
			if (!content_save.equals(content_editing)) {
				// Replaces that page's text in the factory and recounts pages. A new adapter
				// redraws all bitmaps, and curpage is clamped in case the page count shrank.
				pagefactory.resetalllines(content_save, curpage);
				allpages = pagefactory.pagecount();

				adapter = new ContentAdapter();
				VP.setAdapter(adapter);
				if (curpage >= allpages)
					curpage = allpages - 1;
				VP.setCurrentItem(curpage);
				// Triggers the write-back to txt_path when the reader exits.
				isdatachanged = true;
			}
		}
		// Cancelling, or saving unchanged text, just restores the reading view.
		isediting = false;
		title_txt.setText("<  " + txt_title);
		VP.setVisibility(View.VISIBLE);
		lab_edit.setVisibility(View.GONE);
		editcontrol_layout.setVisibility(View.GONE);
	}

	class GestureListener extends SimpleOnGestureListener {
		// 轻击
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (control_layout.isShown()) {
				control_layout.setVisibility(View.GONE);
				Animation outAnima = new AlphaAnimation(1.0f, 0.1f);
				control_layout.startAnimation(outAnima);
			} else {
				control_layout.setVisibility(View.VISIBLE);
				Animation inAnima = new AlphaAnimation(0.1f, 1.0f);
				control_layout.startAnimation(inAnima);
			}
			// Returns false, so the tap is not reported as consumed.
			return false;
		}
	}

	private Dialog loadingdialog;

	private void startLoading() {
		// A new dialog is built on each call; stopLoading dismisses only the most recent one.
		loadingdialog = new Dialog(this, R.style.theme_dialog_alert);
		View view = LayoutInflater.from(this).inflate(
				R.layout.loadingdialog_layout, null);
		loadingdialog.setContentView(view);
		loadingdialog.setCancelable(true);
		loadingdialog.setCanceledOnTouchOutside(false);
		loadingdialog.show();
	}

	private void stopLoading() {
		try {
			if (loadingdialog != null) {
				loadingdialog.dismiss();
				loadingdialog = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Set when exit waits for an unfinished scan; MyCallback then saves and finishes once the scan
	 * completes.
	 */
	private boolean issaveornot = false;

	@Override
	public void onBackPressed() {
		// Back first leaves edit mode, then hides the control bar, and only then exits.
		if (isediting) {
			saveedit(false);
		} else if (control_layout.isShown()) {
			control_layout.setVisibility(View.GONE);
			Animation outAnima = new AlphaAnimation(1.0f, 0.1f);
			control_layout.startAnimation(outAnima);
		} else {
			if (isdatachanged) {
				// The file can't be written until the factory holds every line, so exit is
				// deferred to MyCallback.
				if (!pagefactory.isscanfinished()) {
					startLoading();
					issaveornot = true;
					return;
				}
				// Writes on a worker thread while the activity proceeds to close.
				new Thread() {
					public void run() {
						pagefactory.savetolocal(txt_path);
						isdatachanged = false;
					};
				}.start();
			}
			if (pagefactory != null)
				pagefactory.stopscan();
			super.onBackPressed();
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.slide_out_right);
		}
	}

	@Override
	public void onDestroy() {
		SharedPreferences screenBrightnesspreference = getSharedPreferences(
				"screenBrightness", MODE_PRIVATE);
		SharedPreferences.Editor editor = screenBrightnesspreference.edit();
		editor.putInt("screenBrightness", screenBrightness_value);
		editor.putInt("textsize", default_textsize);
		editor.commit();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	class MyCallback implements CallBackMsg {
		public void message(final String wordname, final int page) {
			// Called by the factory as it scans; updates the page count and progress only once an
			// adapter exists and loading has ended.
			if (adapter != null && !isloading) {
				allpages = pagefactory.pagecount();
				adapter.notifyDataSetChanged();
				int percent = (curpage + 1) * 100 / allpages;
				read_progress_bar.setProgress(percent);
				progress_txt.setText("" + (curpage + 1) + "/" + allpages);
			}
			// Deferred exit path: saves, dismisses the dialog and finishes from the worker thread.
			if (pagefactory.isscanfinished() && issaveornot) {
				new Thread() {
					public void run() {
						pagefactory.savetolocal(txt_path);
						isdatachanged = false;
						stopLoading();
						finish();
						overridePendingTransition(android.R.anim.fade_in,
								android.R.anim.slide_out_right);
					};
				}.start();
			}
		}
	}

	private boolean isdatachanged = false;

	protected Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1001:
				stopLoading();
				isloading = false;
				// First display after loading: the adapter is sized from the pages scanned so far,
				// and the view starts at page 1.
				allpages = pagefactory.pagecount();
				adapter = new ContentAdapter();
				VP.setAdapter(adapter);
				loading_bar.setVisibility(View.GONE);
				progress_txt.setText("" + 1 + "/" + allpages);
				// With 20 pages, the bar starts at 100/20 = 5.
				if (allpages > 0)
					read_progress_bar.setProgress(100 / allpages);
				break;
			}
		};
	};

	class ContentAdapter extends PagerAdapter {

		/**
		 * Bitmaps keyed by position, so destroyItem recycles exactly the one drawn for that page.
		 */
		Map<Integer, Bitmap> bmpviews = new HashMap<Integer, Bitmap>();

		public int getCount() {
			return allpages;
		}

		public Object instantiateItem(View container, int position) {
			View convertview;

			convertview = LayoutInflater.from(TxtActivity.this).inflate(
					R.layout.txt_cell, null);
			DrawView content_view = (DrawView) convertview
					.findViewById(R.id.content_txt);
			// Each page is drawn once into a full-screen ARGB_8888 bitmap at 4 bytes per pixel,
			// about 8.3 MB at 1080×1920.
			Bitmap bmp = Bitmap.createBitmap(screen_w, screen_h,
					Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			canvas.setBitmap(bmp);
			pagefactory.onDraw(canvas, position);
			content_view.setBitmaps(bmp);
			bmpviews.put(position, bmp);
			((ViewPager) container).addView(convertview);
			return convertview;
		}

		public void destroyItem(View container, int position, Object object) {
			View view = (View) object;
			((ViewPager) container).removeView(view);

			Bitmap b = bmpviews.get(position);
			// Frees the pixel memory right away instead of waiting for garbage collection.
			b.recycle();
			bmpviews.remove(position);
		}

		public void startUpdate(View container) {
		}

		public void finishUpdate(View container) {
		}

		/**
		 * instantiateItem returns the inflated view itself as the page key.
		 */
		public boolean isViewFromObject(View view, Object object) {
			return view == (View) object;
		}

		@Override
		public Parcelable saveState() {
			// No state is saved, so a restored pager starts fresh.
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}
	}
}
