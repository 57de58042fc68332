/*
 * Shows a list of safe-box images full screen in a swipeable pager, with pinch zoom, double-tap
 * zoom, panning and rotation. onCreate copies the static paths list and builds the pager. It also
 * starts quick_restore on a worker thread, which returns unencrypted items to their readable names
 * and then posts message 1 to start PicThread. Each page the adapter creates shows a loading
 * bitmap and queues a PicLoadItem. PicThread decodes queued items near mPosition and posts message
 * 0 so the bitmap is set on the main thread. onDestroy stops the loader and starts quick_addtobox,
 * which puts restored files back into the box.
 */
package com.velvatra.safebox;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.analytics.MobclickAgent;
import com.velvatra.common.DecryptInputStream;
import com.velvatra.common.PicLoadItem;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.SafeBoxFile;
import com.velvatra.common.Util;
import com.velvatra.filemaster.ImageViewTouch;
import com.velvatra.filemasterlocal.R;
import com.velvatra.imageshow.GestureDetector;
import com.velvatra.imageshow.PagerAdapter;
import com.velvatra.imageshow.ScaleGestureDetector;
import com.velvatra.imageshow.ViewPager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class SafeBoxImageViewActivity extends SherlockActivity {
	/**
	 * Filled by the caller before the activity starts. onCreate copies it and onDestroy clears it,
	 * so each launch needs it set again.
	 */
	public static ArrayList<SafeBoxFile> paths = new ArrayList<SafeBoxFile>();
	/**
	 * Snapshot of paths whose indexes are the pager positions, read by the adapter, the title and
	 * the loader thread.
	 */
	private List<SafeBoxFile> mImageList;

	/**
	 * Placeholder decoded once in onCreate and shown by every new page until its real bitmap
	 * arrives.
	 */
	private Bitmap loadingbmp = null;

	private ImagePagerAdapter mPagerAdapter;
	private ViewPager mViewPager;
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;
	/**
	 * Loop flag for PicThread. Handler case 1 sets it to true just before starting the thread, and
	 * onDestroy and onBackPressed clear it so the loop ends.
	 */
	private boolean isThreadon = true;

	
	/**
	 * Gap between pages in dp, converted to pixels in onCreate.
	 */
	private int PAGER_MARGIN_DP = 40;

	/**
	 * True from onScaleBegin until 300 ms after onScaleEnd. While set, the root listener skips the
	 * gesture detector and never forwards events to the pager.
	 */
	private boolean mOnScale = false;

	/**
	 * True while the pager is being dragged or scrolled, which keeps both gesture detectors from
	 * seeing the events.
	 */
	private boolean mOnPagerScoll = false;

	/**
	 * Index of the current page. The loader thread also reads it to decide which queued items are
	 * still worth decoding.
	 */
	private int mPosition;
	private boolean mControlsShow = false;
	private boolean mPaused;
	private boolean mDestroyed = false;
	TextView title_txt;

	/**
	 * Maps a page position to its live view. instantiateItem fills it and destroyItem empties it,
	 * so a lookup is null for a page that is not instantiated.
	 */
	private Map<Integer, ImageViewTouch> views = new HashMap<Integer, ImageViewTouch>();



	/**
	 * Created with the activity on the main thread, so both messages are handled there. Message 0
	 * carries a decoded PicLoadItem, and message 1 signals that quick_restore has finished.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				PicLoadItem item = (PicLoadItem) msg.obj;
				// Only pages within one of the current page get the bitmap. With mPosition 5,
				// items 4 to 6 are applied and item 8 is ignored.
				if (item.index <= mPosition + 1
						&& item.index >= mPosition - 1) {

					item.imageView.setImageBitmapResetBase(item.bitmap, true);
				}
				break;
			case 1:
				// Skips starting the loader when the activity was torn down before the restore
				// pass ended.
				if (mDestroyed) {
					break;
				}
				// Items queued by the adapter while the restore ran wait in pictures until this
				// thread starts.
				isThreadon=true;
				new PicThread().start();
				break;
			default:
				break;
			}

		}
	};

	ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position, int prePosition) {
			// Resets the page being left to its base zoom, so it comes back unzoomed.
			ImageViewTouch preImageView = views.get(prePosition);
			if (preImageView != null) {
				preImageView.setImageBitmapResetBase(
						preImageView.mBitmapDisplayed.getBitmap(), true);
			}
			mPosition = position;
			updateShowInfo();
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// Any scroll offset counts as paging. The flag is cleared again once the pager reports
			// settling or idle.
			mOnPagerScoll = true;
		}

		@Override
		public void onPageScrollStateChanged(int state) {

			// 1: dragging, 2: settling, 0: idle
			if (state == 1) {
				mOnPagerScoll = true;
			} else if (state == 2) {
				mOnPagerScoll = false;
			} else if (state == 0) {
				mOnPagerScoll = false;
			}

			else {
				mOnPagerScoll = false;
			}
		}
	};
	/**
	 * Queue shared by the main thread, which adds items, and PicThread, which removes them; Vector
	 * synchronizes each call.
	 */
	private Vector<PicLoadItem> pictures = new Vector<PicLoadItem>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// action bar overlay feature
		requestWindowFeature(9L);
		setContentView(R.layout.imageview);
		 getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.picture_bar_bg));
		    getSupportActionBar().setSplitBackgroundDrawable(getResources().getDrawable(R.color.picture_bar_bg));
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			LayoutInflater mInflater = LayoutInflater.from(this);
		    View mCustomView = mInflater.inflate(R.layout.actionbar_customview, null);
		    title_txt= (TextView)mCustomView.findViewById(R.id.title_txt);
		    getSupportActionBar().setCustomView(mCustomView);
		    getSupportActionBar().setDisplayShowCustomEnabled(true);


		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Stored globally as the target width for Util.decodeFile in the loader.
		ResourceManager.screen_w = dm.widthPixels;

		loadingbmp = BitmapFactory.decodeStream(getResources()
				.openRawResource(R.drawable.loading_image));

		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		final float scale = getResources().getDisplayMetrics().density;
		// Converts dp to px, rounding to nearest. At density 1.5: 40 * 1.5 + 0.5 = 60.5, which
		// becomes 60.
		final int pagerMarginPixels = (int) (PAGER_MARGIN_DP * scale + .5f);

		mViewPager.setPageMargin(pagerMarginPixels);
		mViewPager.setPageMarginDrawable(new ColorDrawable(Color.BLACK));
		mPagerAdapter = new ImagePagerAdapter();
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(mPageChangeListener);
		setupOnTouchListeners(mViewPager);
		Intent s=getIntent();
		// Start page comes from the "id" extra and defaults to the first image.
		mPosition = s.getIntExtra("id", 0);
		mImageList = new ArrayList<SafeBoxFile>();
		// A copy, so clearing paths in onDestroy leaves the adapter's list intact.
		mImageList.addAll(paths);
		
		
		
		
		// Started before setCurrentItem. Loads queued while the pager sets up its pages wait until
		// the restore pass posts message 1.
		quick_restore();
		mViewPager.setCurrentItem(mPosition, false);
		updateShowInfo();
		// Analytics event counting each opening of the viewer.
		MobclickAgent.onEvent(SafeBoxImageViewActivity.this,
				"PHOTO_COUNT");
	}

	/**
	 * Title reads name (position/count), e.g. "a.jpg (3/10)  " for mPosition 2 of ten images.
	 * Nothing is set when the list is empty.
	 */
	private void updateShowInfo(){
		if (mImageList.size() > 0) {
			if(title_txt!=null)
			title_txt.setText(getPositionFileName(mPosition)
					+ " ("
					+ String.format("%d/%d", mPosition + 1,
							mImageList.size()) + ")" + "  ");
		}
	}
	/**
	 * Called on a single tap when the bar is hidden. It refreshes the title, keeps the window
	 * fullscreen and shows the action bar.
	 */
	private void showControls() {
		title_txt.setText(getPositionFileName(mPosition)
				+ " ("
				+ String.format("%d/%d", mPosition + 1,
						mImageList.size()) + ")" + "  ");
		title_txt.requestFocus();
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		 getSupportActionBar().show();
		mControlsShow = true;
	}

	private void hideControls() {
		 getSupportActionBar().hide();
		mControlsShow = false;

	}

	/**
	 * Gives an empty name for an index past the end of the list.
	 */
	private String getPositionFileName(int position) {
		return position < mImageList.size() ? getFileName(mImageList
				.get(position).path) : "";
	}

	@Override
	public void onStart() {
		super.onStart();
		mPaused = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		// While paused, dispatchTouchEvent swallows every touch until onStart.
		mPaused = true;

		System.gc();
		System.gc();
		System.gc();
	}

	/**
	 * The pager's own touch handling is replaced by this listener, which feeds the detectors and
	 * decides when the pager sees an event.
	 */
	private void setupOnTouchListeners(View rootView) {
		// The scale detector is only built on API level 7 and up; the same version check guards
		// its use in onTouch.
		if (Build.VERSION.SDK_INT >= 7) {
			mScaleGestureDetector = new ScaleGestureDetector(this,
					new MyOnScaleGestureListener());
		}
		mGestureDetector = new GestureDetector(this, new MyGestureListener());
		View.OnTouchListener rootListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Taps, double taps and drags are only detected when no pinch or page swipe is in
				// progress.
				if (!mOnScale && !mOnPagerScoll) {
					mGestureDetector.onTouchEvent(event);
				}
				if (Build.VERSION.SDK_INT >= 7 && !mOnPagerScoll) {
					try {
						mScaleGestureDetector.onTouchEvent(event);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
				ImageViewTouch imageView = getCurrentImageView();
				if (imageView != null) {
					// During a pinch the event is consumed without reaching the pager, so zooming
					// never turns the page.
					if (mOnScale) {
						return true;
					}
					try {
						// Fallback size of 128 by 128 used when the view has no bitmap yet.
						float w = 128, h = 128;
						Matrix m = imageView.getImageViewMatrix();
						if (imageView.mBitmapDisplayed.getBitmap() != null) {
							w = imageView.mBitmapDisplayed.getBitmap()
									.getWidth();
							h = imageView.mBitmapDisplayed.getBitmap()
									.getHeight();
						}
						RectF rect = new RectF(0, 0, w, h);
						// Maps the bitmap bounds through the view matrix to get the image's
						// on-screen rectangle.
						m.mapRect(rect);
						// the zoomed image overflows on both sides, so it pans instead of paging
						if ((rect.right > (imageView.getWidth() + 0.1))) {
							if ((rect.left < -0.1)) {
								return true;
							}
						}
						try {
							// E.g. a view 1080 wide with the image mapped to left -50 and right
							// 1200 is consumed above and pans. With left at 0 the image edge is
							// visible, so the event reaches the pager and a swipe turns the page.
							mViewPager.onTouchEvent(event);
						} catch (ArrayIndexOutOfBoundsException e) {
							e.printStackTrace();
						}
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}

				// Always claims the event so the view keeps getting the rest of the gesture.
				return true;
			}
		};
		rootView.setOnTouchListener(rootListener);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent m) {
		// Between onStop and onStart every touch is consumed without being dispatched.
		return mPaused ? true : super.dispatchTouchEvent(m);
	}

	@Override
	protected void onDestroy() {
		// The flags are set first so a pending message 1 and the loader loop both stop.
		// quick_addtobox then works from mImageList on its own thread, which is why clearing the
		// shared paths list afterwards does not affect it.
		mDestroyed = true;
		isThreadon = false;
		quick_addtobox();
		paths.clear();
		Util.deleteTempDirectory(this);
		ImageViewTouch imageView = getCurrentImageView();
		if (imageView != null) {
			imageView.mBitmapDisplayed.recycle();
			imageView.clear();
		}
		System.gc();
		System.gc();
		System.gc();
		super.onDestroy();
	}

	/**
	 * Builds one zoomable view per image, and keeps views in step with the pages that exist.
	 */
	private class ImagePagerAdapter extends PagerAdapter {
		public ImagePagerAdapter() {
		}

		@Override
		public int getCount() {
			return mImageList.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			ImageViewTouch imageView = new ImageViewTouch(
					SafeBoxImageViewActivity.this);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			imageView.setBackgroundColor(Color.BLACK);
			imageView.setFocusableInTouchMode(true);
			// The placeholder stays until the loader posts this page's bitmap.
			imageView.setImageBitmapResetBase(loadingbmp, true);
			// Only queues the load; the decoding happens on PicThread.
			loadPicture(imageView, position);
			((ViewPager) container).addView(imageView);
			// Registered so getCurrentImageView and the page-change listener can find the view by
			// position.
			views.put(position, imageView);
			return imageView;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			ImageViewTouch imageView = (ImageViewTouch) object;
			imageView.clear();
			((ViewPager) container).removeView(imageView);
			views.remove(position);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (View) object;
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

	}

	/**
	 * Tracks the last scale and focal point and applies the zoom live. On end it clamps the scale
	 * to the view's min and max zoom.
	 */
	private class MyOnScaleGestureListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		float currentScale;
		float currentMiddleX;
		float currentMiddleY;

		@Override
		public boolean onScale(ScaleGestureDetector detector, float mx, float my) {
			ImageViewTouch imageView = getCurrentImageView();
			if (imageView != null) {
				// New scale is the view's scale times the detector factor, e.g. 1.5 * 1.2 = 1.8.
				float adjustedScale = imageView.getScale()
						* detector.getScaleFactor();
				currentScale = adjustedScale;
				currentMiddleX = mx;
				currentMiddleY = my;
				if (detector.isInProgress()) {
					imageView.zoomToNoCenter(adjustedScale, mx, my);
				}
			}
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mOnScale = true;
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			ImageViewTouch imageView = getCurrentImageView();
			if (imageView != null) {
				// Above the maximum it animates back and then fixes the scale at mMaxZoom.
				if (currentScale > imageView.mMaxZoom) {
					imageView.zoomToNoCenterWithAni(currentScale/imageView.mMaxZoom, 1.0f,
							currentMiddleX, currentMiddleY);
					currentScale = imageView.mMaxZoom;
					imageView.zoomToNoCenterValue(currentScale, currentMiddleX,
							currentMiddleY);
				} else if (currentScale < imageView.mMinZoom) {
					imageView.zoomToNoCenterWithAni(currentScale, imageView.mMinZoom,
							currentMiddleX, currentMiddleY);
					currentScale = imageView.mMinZoom;
					imageView.zoomToNoCenterValue(currentScale, currentMiddleX,
							currentMiddleY);
				} else {
					imageView.zoomToNoCenter(currentScale, currentMiddleX,
							currentMiddleY);
				}
				imageView.center(true, true);
				// Clearing the flag 300 ms later keeps the trailing moves of a pinch from panning
				// or paging.
				imageView.postDelayed(new Runnable() {

					@Override
					public void run() {
						mOnScale = false;
					}

				}, 300);
			}
		}
	}

	private class MyGestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (mPaused) {
				return false;
			}
			ImageViewTouch imageView = getCurrentImageView();
			if (imageView != null) {
				// An image shown below 1:1 toggles between 1 and 3 at the tap point, using 2 as
				// the threshold. Otherwise it toggles between min and max around their midpoint.
				// E.g. with min 1 and max 4 the midpoint is 2.5: at scale 3 it returns to 1, and
				// at scale 1 it zooms to 4 at the tap.
				if (imageView.mBaseZoom < 1) {
					if (imageView.getScale() > 2) {
						imageView.zoomTo(1);
					} else {
						imageView.zoomToPoint(3, e.getX(), e.getY());
					}
				} else {
					if (imageView.getScale() > (imageView.mMinZoom + imageView.mMaxZoom) / 2) {
						imageView.zoomTo(imageView.mMinZoom);
					} else {
						imageView.zoomToPoint(imageView.mMaxZoom, e.getX(),
								e.getY());
					}
				}
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// drag the image
			if (!mOnScale) {
				if (mPaused) {
					return false;
				}
				ImageViewTouch imageView = getCurrentImageView();
				if (imageView != null) {
					// The scroll distances are old minus new positions, so they are negated to
					// make the image follow the finger.
					imageView.panBy(-distanceX, -distanceY);
					imageView.center(true, true);
					imageView.center(true, true);
				}
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A single tap toggles the action bar.
			if (mControlsShow) {
				hideControls();
			} else {
				showControls();
			}
			return true;
		}

		@Override
		public boolean onUp(MotionEvent e) {
			return super.onUp(e);
		}
	}

	/**
	 * For each unencrypted item it picks the box folder and, when the readable name is missing,
	 * copies the _e file's bytes over the start of the stored file, then renames it to its
	 * original name. Errors are caught per file, so one failure does not stop the pass.
	 */
	private void quick_restore() {
		new Thread() {
			@Override
			public void run() {
				try {
					for (int i = 0; i < mImageList.size(); i++) {
						SafeBoxFile sFile = mImageList.get(i);
						if (sFile.encrypt == 0) {
							// The folder is the first storage's .filemasterBox unless two or more
							// storages exist and the path contains another root. E.g. with roots
							// "/storage/sdcard0" and "/storage/sdcard1", the file
							// "/storage/sdcard1/a.jpg" maps to "/storage/sdcard1/.filemasterBox".
							String rootpath=ResourceManager.ExternalStoragepaths.get(0) + "/.filemasterBox";
							if(ResourceManager.ExternalStoragepaths.size() >1) {
									if(sFile.path.contains(ResourceManager.ExternalStoragepaths.get(0))) {
										rootpath=ResourceManager.ExternalStoragepaths.get(0) + "/.filemasterBox";
									} else if(sFile.path.contains(ResourceManager.ExternalStoragepaths.get(1))) {
										rootpath=ResourceManager.ExternalStoragepaths.get(1) + "/.filemasterBox";
									}
							} 

							try {
								File tempFile = new File(rootpath + "/"
										+ getFileName(sFile.path));
								if (!tempFile.exists()) {//如果不存在恢复
									File oldFile = new File(rootpath + "/"
											+ sFile.name);
									RandomAccessFile old_File = new RandomAccessFile(
											oldFile, "rw");
									// Writing from offset 0 in "rw" mode replaces only as many
									// leading bytes as the _e file holds; the rest of the stored
									// file stays as it is.
									old_File.seek(0);

									File restoreFile = new File(rootpath
											+ "/" + sFile.name + "_e");
									RandomAccessFile restore_File = new RandomAccessFile(
											restoreFile, "rw");

									byte[] b = new byte[(int) restore_File
											.length()];
									restore_File.readFully(b);
									old_File.write(b);
									restore_File.close();
									old_File.close();
									oldFile.renameTo(tempFile);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
					
					// Posted after the whole pass so the loader only starts once files have their
					// readable names.
					Message msg=new Message();
					msg.what=1;
					handler.sendMessage(msg);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		}.start();
	}

	/**
	 * Runs from onDestroy on a worker thread and handles each unencrypted item in list order.
	 */
	private void quick_addtobox() {
		new Thread() {
			@Override
			public void run() {
				try {
					for (int i = 0; i < mImageList.size(); i++) {
						SafeBoxFile file = mImageList.get(i);
						if (file.encrypt == 0) {
							quick_changeFileToBox(file);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		}.start();
	}

	// 把文件放入保险箱
	private void quick_changeFileToBox(SafeBoxFile curplay_boxFile)
			throws Exception {
		if (curplay_boxFile == null) {
			return;
		}
		String rootpath=ResourceManager.ExternalStoragepaths.get(0) + "/.filemasterBox";
		if(ResourceManager.ExternalStoragepaths.size() >1) {
				if(curplay_boxFile.path.contains(ResourceManager.ExternalStoragepaths.get(0))) {
					rootpath=ResourceManager.ExternalStoragepaths.get(0) + "/.filemasterBox";
				} else if(curplay_boxFile.path.contains(ResourceManager.ExternalStoragepaths.get(1))) {
					rootpath=ResourceManager.ExternalStoragepaths.get(1) + "/.filemasterBox";
				}
		} 

		try {
			File tempFile = new File(rootpath + "/"
					+ getFileName(curplay_boxFile.path));
			// Nothing to do when the readable-name file is absent.
			if (!tempFile.exists()) {
				return;
			}
			// Mirrors quick_restore: the cover file's bytes are written over the start of the
			// file, which is then renamed back to its stored name.
			RandomAccessFile temp_File = new RandomAccessFile(tempFile, "rw");
			temp_File.seek(0);

			// 写入封面文件的内容
			File coverFile = new File(rootpath + "/" + "youmi_safebox.com.si");
			RandomAccessFile cover = new RandomAccessFile(coverFile, "rw");
			byte[] cover_b = new byte[(int) cover.length()];
			cover.readFully(cover_b);
			temp_File.write(cover_b);
			cover.close();
			temp_File.close();

			File newFile = new File(rootpath + "/" + curplay_boxFile.name);
			tempFile.renameTo(newFile);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Null when the pager has no instantiated view for its current item.
	 */
	private ImageViewTouch getCurrentImageView() {
		return views.get(mViewPager.getCurrentItem());
	}

	/**
	 * Returns the text after the last slash, e.g. "/sd/DCIM/a.jpg" gives "a.jpg". A path with no
	 * slash is returned whole, because lastIndexOf gives -1.
	 */
	private String getFileName(String path) {
		if (path == null || path.length() == 0) {
			return "";
		}
		int position = path.lastIndexOf("/");
		String s = path.substring(position + 1);
		return s;
	}

	/**
	 * Only queues the request; PicThread does the work.
	 */
	private void loadPicture(ImageViewTouch imageView, int position) {
		PicLoadItem item = new PicLoadItem();
		item.imageView = imageView;
		item.index = position;
		pictures.add(item);
	}

	/**
	 * Polls the queue, sleeping 500 ms when it is empty, and checks isThreadon before each pass.
	 */
	class PicThread extends Thread {
		@Override
		public void run() {
			while (isThreadon) {
				if (pictures.isEmpty() == false) {
					// Takes the newest item first, so the most recently created page loads first.
					// Items more than one page from mPosition are dropped undecoded, and those
					// pages keep the placeholder.
					PicLoadItem item = pictures.lastElement();
					pictures.remove(item);
					if (item.index <= mPosition + 1
							&& item.index >= mPosition - 1) {
						SafeBoxFile sFile = mImageList.get(item.index);

						String rootpath=ResourceManager.ExternalStoragepaths.get(0) + "/.filemasterBox";
						if(ResourceManager.ExternalStoragepaths.size() >1) {
								if(sFile.path.contains(ResourceManager.ExternalStoragepaths.get(0))) {
									rootpath=ResourceManager.ExternalStoragepaths.get(0) + "/.filemasterBox";
								} else if(sFile.path.contains(ResourceManager.ExternalStoragepaths.get(1))) {
									rootpath=ResourceManager.ExternalStoragepaths.get(1) + "/.filemasterBox";
								}
						} 
						// encrypt 1 is decrypted into the .temp_ folder under the original file
						// name. A copy that is already there is reused instead of being decrypted
						// again.
						if (sFile.encrypt == 1) {
							try {
								String oldFilePath = rootpath + "/"
										+ sFile.name;
								String newFilePath = rootpath
										+ "/.temp_/"
										+ getFileName(sFile.path);
								File newFile = new File(newFilePath);
								if (!newFile.exists()) {
									FileInputStream in = new FileInputStream(
											oldFilePath);
									DecryptInputStream decryptIn = new DecryptInputStream(
											in);
									FileOutputStream out = new FileOutputStream(
											newFilePath);
									// Copies in 1 KB chunks until read returns -1.
									byte buff[] = new byte[1024];
									int len = decryptIn.read(buff);
									while (len != -1) {
										out.write(buff, 0, len);
										len = decryptIn.read(buff);
									}
									in.close();
									decryptIn.close();
									out.close();
								}
								// Decoded against the screen width stored in onCreate.
								item.bitmap = Util.decodeFile(
										new File(newFilePath),
										ResourceManager.screen_w);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (sFile.encrypt == 0) {
							try {
								File tempFile = new File(rootpath
										+ "/"
										+ getFileName(sFile.path));
								if (!tempFile.exists()) {
									File oldFile = new File(rootpath
											+ "/" + sFile.name);
									RandomAccessFile old_File = new RandomAccessFile(
											oldFile, "rw");
									old_File.seek(0);
									File restoreFile = new File(
											rootpath + "/" + sFile.name
													+ "_e");
									RandomAccessFile restore_File = new RandomAccessFile(
											restoreFile, "rw");
									byte[] b = new byte[(int) restore_File
											.length()];
									restore_File.readFully(b);
									old_File.write(b);
									restore_File.close();
									old_File.close();
									oldFile.renameTo(tempFile);
								}

								item.bitmap = Util.decodeFile(
										new File(tempFile.getAbsolutePath()),
										ResourceManager.screen_w);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (sFile.encrypt == 2) {
							item.bitmap = Util.decodeFile(
									getFile(sFile),
									ResourceManager.screen_w);
						}
						// Only successful decodes are posted; a failed item leaves its page on the
						// placeholder.
						if (item.bitmap != null) {
							Message msg = new Message();
							msg.what = 0;
							msg.obj = item;
							handler.sendMessage(msg);
						}
					}
				} else {
					try {
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Stored file for an item, in the box folder chosen by which storage root its path contains.
	 */
	public File getFile(SafeBoxFile file) {
		String rootpath=ResourceManager.ExternalStoragepaths.get(0) + "/.filemasterBox";
		if(ResourceManager.ExternalStoragepaths.size() >1) {
				if(file.path.contains(ResourceManager.ExternalStoragepaths.get(0))) {
					rootpath=ResourceManager.ExternalStoragepaths.get(0) + "/.filemasterBox";
				} else if(file.path.contains(ResourceManager.ExternalStoragepaths.get(1))) {
					rootpath=ResourceManager.ExternalStoragepaths.get(1) + "/.filemasterBox";
				}
		} 

		return new File(rootpath + "/"
				+ file.name);
	}

	@Override
	public void onBackPressed() {
		// Stops the loader loop before the activity finishes.
		isThreadon = false;
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		  // Rotate-left and rotate-right use ids 601 and 602, handled in onOptionsItemSelected.
		  menu.add(0, 601, 2,
		  getResources().getString(R.string.image_menu_left_90))
		  .setIcon(R.drawable.image_menu_left_90)
		  .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		  menu.add(0, 602, 3, getResources().getString(R.string.image_menu_right_90)).setIcon(R.drawable.image_menu_right_90).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		 
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// With an empty list every item, including home, is ignored.
		if (mPosition < mImageList.size()) {
			switch (item.getItemId()) {
			case 601:
				rotate(-90);
				break;
			case 602:
				rotate(90);
				break;
			case android.R.id.home:
				finish();
				 break;
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * Shows a rotated copy of the displayed bitmap, e.g. 800x600 turned 90 degrees becomes
	 * 600x800. Only the view changes; no file is written.
	 */
	private void rotate(float r) {
		Bitmap bmp = getCurrentImageView().mBitmapDisplayed.getBitmap();
		if (bmp != null) {
			int bmWidth = bmp.getWidth();
			int bmHeight = bmp.getHeight();
			Matrix matrix = new Matrix();
			try {
				matrix.postRotate(r);
				Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, bmWidth,
						bmHeight, matrix, true);
				getCurrentImageView().setImageBitmapResetBase(resizeBmp, true);
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume starts with the bar hidden and the window fullscreen.
		hideControls();
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		MobclickAgent.onResume(this);

	}

	@Override
	public void onPause() {
		super.onPause();

		// Analytics pause, paired with the resume call in onResume.
		MobclickAgent.onPause(this);
	}
}
