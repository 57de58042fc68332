/*
 * Shows a swipeable full-screen gallery of OFile images, one zoomable ImageViewTouch page per list
 * entry, with the action bar toggled by a single tap. Each page starts with a placeholder bitmap.
 * Its load request goes either straight to the `pictures` queue or, for remote sources, through a
 * one-at-a-time download chain in `cloudLoadItems` that feeds the same queue. The PicThread worker
 * decodes queued items and posts bitmaps to `handler`, which installs them on the UI thread. Both
 * threads drop any request outside the current page and its two neighbours. Touch events are
 * routed by hand between the pinch detector, the gesture detector, panning and the ViewPager,
 * using the mOnScale and mOnPagerScoll flags.
 */
package com.velvatra.filemaster;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.analytics.MobclickAgent;
import com.velvatra.cloud.CloudBaidu;
import com.velvatra.cloud.CloudBox;
import com.velvatra.cloud.CloudDropbox;
import com.velvatra.cloud.CloudGoogleDrive;
import com.velvatra.cloud.CloudInterface;
import com.velvatra.cloud.CloudSybeDor;
import com.velvatra.cloud.CloudOperationListener;
import com.velvatra.cloud.CloudSinaVD;
import com.velvatra.cloud.CloudSkyDrive;
import com.velvatra.common.DecryptInputStream;
import com.velvatra.common.OFile;
import com.velvatra.common.PicLoadItem;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.filemasterlocal.R;
import com.velvatra.imageshow.GestureDetector;
import com.velvatra.imageshow.PagerAdapter;
import com.velvatra.imageshow.ScaleGestureDetector;
import com.velvatra.imageshow.ViewPager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import jcifs.smb.SmbFile;

/**
 * Activity hosting the pager. It also serves the action-bar menu for share, rotate, delete,
 * wallpaper and details, acting on the image at mPosition.
 */
public class ImageViewActivity extends SherlockActivity implements
        View.OnClickListener {

    /**
     * Working copy of the images being shown; page indices, PicLoadItem.index and `views` keys all
     * index into this list, so removing an entry requires rebuilding the adapter as showDelete
     * does.
     */
    private List<OFile> mImageList;
    private ImagePagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;

    /**
     * Placeholder decoded once in onCreate and given to every new page until its real bitmap
     * arrives.
     */
    private Bitmap loadingbmp = null;

    /**
     * Keeps PicThread looping; cleared in onDestroy and onBackPressed so the worker exits after
     * its current step.
     */
    private boolean isThreadon = true;
    /**
     * Index of the selected page; read by PicThread, the handler and loadPictureFromCloud to
     * decide which requests are still within one page of it.
     */
    private int mPosition;

    /**
     * Gap between pages in density-independent pixels, converted to pixels in onCreate.
     */
    private int PAGER_MARGIN_DP = 40;

    /**
     * True from onStop until onStart; while set, dispatchTouchEvent swallows every touch and the
     * scroll and double-tap handlers do nothing.
     */
    private boolean mPaused;
    /**
     * Set when a pinch begins and cleared 300 ms after it ends; while set, touches go neither to
     * the gesture detector nor to the ViewPager.
     */
    private boolean mOnScale = false;
    /**
     * Set while the pager is being dragged or scrolled; while set, neither detector receives
     * touches, so a page swipe cannot also pan or zoom.
     */
    private boolean mOnPagerScoll = false;

    private boolean mControlsShow = false;

    /**
     * Guards the cloud download chain so that only one download runs at a time; loadPicture starts
     * the chain only when this is false.
     */
    private boolean isInCloudDownload = false;

    /**
     * Set from the "issafeboxfile" extra; it hides the delete and details menu items.
     */
    private boolean issafeboxfile = false;

    /**
     * Static image list shared with the caller. onCreate reads the intent's "data" extra only when
     * this is empty, and onDestroy clears it so the next launch reads the intent again.
     */
    public static ArrayList<OFile> paths = new ArrayList<OFile>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws; the
        // overlay feature lets the action bar float over the image instead of shrinking it.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.imageview);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.picture_bar_bg));
        getSupportActionBar().setSplitBackgroundDrawable(getResources().getDrawable(R.color.picture_bar_bg));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // The title TextView lives in a custom action-bar view, and updateShowInfo and
        // showControls write into it.
        View view =  LayoutInflater.from(this).inflate(R.layout.actionbar_customview, null);
        title_txt = (TextView) view.findViewById(R.id.title_txt);
        
        getSupportActionBar().setCustomView(view);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        loadingbmp = BitmapFactory.decodeStream(getResources().openRawResource(
                R.drawable.loading_image));

        mViewPager = (ViewPager) findViewById(R.id.viewPager);

        // ViewPager Attach to Adapter
        float scale = getResources().getDisplayMetrics().density;
        // Rounds dp to the nearest pixel, e.g. 40 dp at density 1.33 gives 53.2 + 0.5 = 53.7,
        // truncated to 53 px.
        int pagerMarginPixels = (int) (PAGER_MARGIN_DP * scale + 0.5f);
        mViewPager.setPageMargin(pagerMarginPixels);
        mViewPager.setPageMarginDrawable(new ColorDrawable(0xFF000000));

        mPagerAdapter = new ImagePagerAdapter();
        mViewPager.setAdapter(mPagerAdapter);

        mViewPager.setOnPageChangeListener(mPageChangeListener);
        // Installs the manual touch routing on the pager itself, so every touch on any page passes
        // through the listener built there.
        setupOnTouchListeners(mViewPager);

        // Get Data From Last Activity
        Intent intent = getIntent();
        // A list already in the static field takes priority over the intent extra; the extra may
        // be null, which the null check below tolerates by leaving mImageList empty.
        if (paths.size() == 0)
            paths = (ArrayList<OFile>) intent
                    .getSerializableExtra("data");
        issafeboxfile = intent.getBooleanExtra("issafeboxfile", false);
        mPosition = intent.getIntExtra("id", 0);

        mImageList = new ArrayList<OFile>();
        if (paths != null)
            mImageList.addAll(paths);

        // The worker starts before the first page is selected; it simply polls until
        // instantiateItem queues something.
        isThreadon = true;
        new PicThread().start();

        // Jumps to the requested index without animation; mPosition already holds that index, so
        // the neighbour window used by the loaders is correct from the first load.
        mViewPager.setCurrentItem(mPosition, false);

        updateShowInfo();
        
        MobclickAgent.onEvent(this, "PHOTO_COUNT");
    }

    /**
     * Writes "name (n/total)" followed by two spaces, e.g. "a.jpg (3/10)  " for mPosition 2 in a
     * list of 10. It does nothing while the list is empty or the title view is missing.
     */
    private void updateShowInfo() {
        if (mImageList.size() > 0 && title_txt != null) {
            title_txt.setText(getPositionFileName(mPosition) + " (" + String.format("%d/%d", mPosition + 1, mImageList.size()) + ")"
                    + "  ");
        }
    }

    /**
     * Unlike updateShowInfo, this does not check for an empty list or a null title view. It keeps
     * the window in full-screen mode while the action bar is shown over the image.
     */
    private void showControls() {

        title_txt.setText(getPositionFileName(mPosition) + " (" + String.format("%d/%d", mPosition + 1, mImageList.size()) + ")"
                + "  ");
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
     * Returns an empty string instead of throwing when pos is past the end of the list.
     */
    private String getPositionFileName(int pos) {
        return pos < mImageList.size() ? mImageList.get(pos).name : "";
    }

    @Override
    public void onStart() {
        super.onStart();
        mPaused = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        mPaused = true;
        // Runs the collector explicitly once the activity is no longer visible, so that bitmaps
        // from pages that have been dropped can be reclaimed.
        System.gc();
        System.gc();
        System.gc();
    }

    private void setupOnTouchListeners(View rootView) {

        // The scale detector is created only on API 7 and up; the listener below uses the same
        // version check before touching it, because on older versions it stays null.
        if (Build.VERSION.SDK_INT >= 7) {
            mScaleGestureDetector = new ScaleGestureDetector(this,
                    new MyOnScaleGestureListener());
        }

        mGestureDetector = new GestureDetector(this, new MyGestureListener());

        View.OnTouchListener rootListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The tap, scroll and double-tap detector sees events only when no pinch or page
                // swipe is active, so a two-finger zoom never doubles as a pan.
                if (!mOnScale && !mOnPagerScoll) {
                    mGestureDetector.onTouchEvent(event);
                }

                {
                    if (Build.VERSION.SDK_INT >= 7 && !mOnPagerScoll) {
                        try {
                            // IllegalArgumentException from the scale detector is caught and
                            // logged, so that one bad event does not end the touch handling.
                            mScaleGestureDetector.onTouchEvent(event);
                        } catch (IllegalArgumentException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                ImageViewTouch imageView = getCurrentImageView();
                if (imageView != null) {
                    if (!mOnScale) {
                        try {
                            // Size of 128 x 128 is used for the mapped rectangle when the page has
                            // no bitmap yet.
                            float originalright = 128;
                            float originalbottom = 128;
                            Matrix m = imageView.getImageViewMatrix();

                            if (imageView.mBitmapDisplayed.getBitmap() != null) {
                                originalright = imageView.mBitmapDisplayed
                                        .getBitmap().getWidth();
                                originalbottom = imageView.mBitmapDisplayed
                                        .getBitmap().getHeight();
                            }

                            // Maps the bitmap's own bounds through the view matrix to get its
                            // on-screen rectangle. For example, a 1000 px wide bitmap at scale 2
                            // panned to left -300 gives right 1700; on a 720 px wide view, both
                            // edges are beyond the view, so the event stays with panning and the
                            // pager does not turn the page.
                            RectF rect = new RectF(0, 0, originalright,
                                    originalbottom);
                            m.mapRect(rect);

                            // image is wider than the view on both sides: keep the touch for panning
                            if (rect.right > imageView.getWidth() + 0.1
                                    && rect.left < -0.1) {
                                return true;
                            }

                            try {

                                // Only an image that fits at least one horizontal edge lets the
                                // ViewPager receive the event, which is what allows swiping to the
                                // next page once the image has been panned to its edge.
                                mViewPager.onTouchEvent(event);
                            } catch (ArrayIndexOutOfBoundsException invalid) {
                                invalid.printStackTrace();
                            }

                        } catch (Exception invalid) {
                            invalid.printStackTrace();
                        }
                    } else
                        return true;
                }

                // The event is consumed on every path, including when no page is instantiated at
                // the current index.
                return true;
            }
        };

        rootView.setOnTouchListener(rootListener);
    }

    /**
     * Pinch-zoom handler. It keeps the latest target scale and focus point so that onScaleEnd can
     * clamp the final scale to the view's zoom limits.
     */
    private class MyOnScaleGestureListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {

        float currentScale;
        float currentMiddleX;
        float currentMiddleY;

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            ImageViewTouch imageView = getCurrentImageView();
            if (imageView != null) {

                // Clamps overshoot. For example, with mMaxZoom 3 and a pinch ending at 4, the
                // animation is given the ratio 4/3 and 1, and the scale is then fixed at 3 about
                // the same focus point; the minimum case does the same the other way round.
                if (currentScale > imageView.mMaxZoom) {
                    imageView.zoomToNoCenterWithAni(currentScale
                            / imageView.mMaxZoom, 1, currentMiddleX,
                            currentMiddleY);
                    currentScale = imageView.mMaxZoom;
                    imageView.zoomToNoCenterValue(currentScale, currentMiddleX,
                            currentMiddleY);
                } else if (currentScale < imageView.mMinZoom) {
                    imageView.zoomToNoCenterWithAni(currentScale,
                            imageView.mMinZoom, currentMiddleX, currentMiddleY);
                    currentScale = imageView.mMinZoom;
                    imageView.zoomToNoCenterValue(currentScale, currentMiddleX,
                            currentMiddleY);
                } else
                    imageView.zoomToNoCenter(currentScale, currentMiddleX,
                            currentMiddleY);

                // Re-centres on both axes after the scale settles, so that a zoomed-out image does
                // not stay off-centre.
                imageView.center(true, true);

                // mOnScale stays true for 300 ms after the pinch ends, so touches from the fingers
                // lifting reach neither the gesture detector nor the pager during that time.
                imageView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        mOnScale = false;
                    }
                }, 300);
            }
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            mOnScale = true;

            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector, float mx, float my) {

            ImageViewTouch imageView = getCurrentImageView();
            if (imageView != null) {
                // The target scale is the current scale times this step's factor, e.g. 2.0 × 1.1 =
                // 2.2, so successive callbacks compound.
                currentScale = imageView.getScale() * detector.getScaleFactor();
                currentMiddleX = mx;
                currentMiddleY = my;
                // The zoom is applied live only while the detector reports a gesture in progress;
                // the final value is applied by onScaleEnd.
                if (detector.isInProgress()) {
                    imageView.zoomToNoCenter(currentScale, mx, my);
                }
            }

            return true;
        }
    }

    /**
     * Handles single-finger gestures forwarded by the touch listener: panning, toggling the action
     * bar and double-tap zoom.
     */
    private class MyGestureListener extends
            GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {

            // During a pinch the scroll is consumed and ignored, so the image does not jump while
            // two fingers move.
            if (mOnScale)
                return true;

            if (mPaused)
                return false;

            ImageViewTouch imageView = getCurrentImageView();
            if (imageView != null) {

                // Scroll distances are reported as the previous position minus the current one, so
                // they are negated to make the image follow the finger.
                imageView.panBy(-distanceX, -distanceY);
                imageView.center(true, true);
                imageView.center(true, true);

            }

            return true;
        }

        @Override
        public boolean onUp(MotionEvent e) {

            return super.onUp(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // 显示或消失标题栏
            if (mControlsShow)
                hideControls();
            else
                showControls();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            if (mPaused)
                return false;

            ImageViewTouch imageView = getCurrentImageView();
            if (imageView != null) {
                // Chooses between two toggles. When mBaseZoom is below 1, the view toggles between
                // scale 1 and a 3x zoom at the tap point, with a threshold of 2. Otherwise the
                // threshold is the midpoint of the limits, e.g. min 1 and max 3 give 2, so a
                // double tap at scale 2.5 returns to 1 and one at 1.5 zooms to 3 at the tap point.
                if (imageView.mBaseZoom < 1f) {
                    if (imageView.getScale() > 2F) {
                        imageView.zoomTo(1f);
                    } else {
                        imageView.zoomToPoint(3f, e.getX(), e.getY());
                    }
                } else {
                    if (imageView.getScale() > (imageView.mMinZoom + imageView.mMaxZoom) / 2f) {
                        imageView.zoomTo(imageView.mMinZoom);
                    } else {
                        imageView
                                .zoomToPoint(imageView.mMaxZoom, e.getX(), e.getY());
                    }
                }
            }

            return true;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent m) {

        // While stopped, touches are consumed before they reach any view.
        if (mPaused)
            return true;

        return super.dispatchTouchEvent(m);
    }

    @Override
    protected void onDestroy() {

        // Stops the worker and empties the static list, so that a later launch reads its images
        // from the intent again.
        isThreadon = false;

        paths.clear();


        // Only the page at the current index has its bitmap recycled here; pages are otherwise
        // cleaned up by destroyItem.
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
     * Returns null when the pager's current index has no instantiated page in `views`.
     */
    private ImageViewTouch getCurrentImageView() {

        return views.get(mViewPager.getCurrentItem());
    }

    /**
     * Live pages keyed by list index; filled in instantiateItem and emptied in destroyItem, so it
     * holds only the pages the pager currently keeps.
     */
    private Map<Integer, ImageViewTouch> views = new HashMap<Integer, ImageViewTouch>();

    /**
     * Builds one ImageViewTouch per list entry on demand and registers it in `views`, so that
     * position-based lookups elsewhere can find it.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mImageList.size();
        }

        @Override
        public void startUpdate(View container) {

        }

        @Override
        public Object instantiateItem(View container, int position) {

            // set each item view
            ImageViewTouch imageView = new ImageViewTouch(
                    ImageViewActivity.this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setBackgroundColor(0xFF000000);
            imageView.setFocusableInTouchMode(true);

            // The shared placeholder is shown first; loadPicture only queues the real image, which
            // arrives later through the handler.
            imageView.setImageBitmapResetBase(loadingbmp, true);

            loadPicture(imageView, position);

            ((ViewPager) container).addView(imageView);

            views.put(position, imageView);
            return imageView;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {

            ImageViewTouch imageView = (ImageViewTouch) object;

            // must remove mImageViewTouch's listener, or when user slide to
            // previous,
            // a call back action on animationListener may cause a NPE

            imageView.clear();

            ((ViewPager) container).removeView(imageView);

            // Removing the entry makes getCurrentImageView and onPageSelected see null for this
            // index instead of a page that has been taken down.
            views.remove(position);

        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are their own keys, so a view matches only the object returned for it.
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
     * Queue of remote images that still need downloading into the temp cache; it is consumed from
     * the end, so the most recently requested page is fetched first.
     */
    private Vector<PicLoadItem> cloudLoadItems = new Vector<PicLoadItem>();
    /**
     * Queue of images ready to decode; shared by the UI thread, the download callbacks and
     * PicThread, and also consumed from the end.
     */
    private Vector<PicLoadItem> pictures = new Vector<PicLoadItem>();

    private void loadPicture(ImageViewTouch imageViewTouch, int sel) {
        final OFile oFile = mImageList.get(sel);
        final PicLoadItem item = new PicLoadItem();
        item.imageView = imageViewTouch;
        item.index = sel;
        // Sources 0, 6 and 7 are read directly by PicThread; every other value goes through the
        // download queue, and the chain is started only if no download is already running.
        if (oFile.FromWhere == 0 || oFile.FromWhere == 6 || oFile.FromWhere == 7) {
            pictures.add(item);
        } else {
            cloudLoadItems.add(item);

            if (!isInCloudDownload)
                loadPictureFromCloud();
        }
    }

    /**
     * Fetches one queued remote image at a time, moving it to `pictures` when it is ready, and
     * calls itself again from every exit and from both listener callbacks. It clears
     * isInCloudDownload only when the queue is empty.
     */
    private void loadPictureFromCloud() {
        isInCloudDownload = true;

        if (cloudLoadItems.size() == 0) {
            isInCloudDownload = false;
            return;
        }

        final PicLoadItem item = cloudLoadItems.lastElement();
        cloudLoadItems.remove(item);

        // Requests more than one page away from the current page are dropped without downloading;
        // for example, with mPosition 5 only indices 4, 5 and 6 survive.
        if (item.index > mPosition + 1 || item.index < mPosition - 1) {
            loadPictureFromCloud();
            return;
        }

        OFile oFile = mImageList.get(item.index);

        // The cache file name is the MD5 of the remote path plus "_normal"; PicThread rebuilds
        // this same name to decode the file, so the two must stay in step.
        String localPath = ResourceManager.TEMP_PATH + "/"
                + Util.md5(oFile.path) + "_normal";

        File localFile = new File(localPath);
        // An image that is already cached skips the network and goes straight to the decode queue.
        if (localFile.exists()) {
            pictures.add(item);
            loadPictureFromCloud();
            return;
        }

        CloudInterface cloudInterface = null;

        // Maps the source code to a cloud client: 5 CloudSybeDor, 1 CloudDropbox, 2 CloudSkyDrive,
        // 3 CloudGoogleDrive, 4 CloudBox, 8 CloudBaidu, 9 CloudSinaVD.
        if (oFile.FromWhere == 5) {
            cloudInterface = CloudSybeDor.instance(this);

        } else if (oFile.FromWhere == 1) {
            cloudInterface = CloudDropbox.instance(this);

        } else if (oFile.FromWhere == 2) {
            cloudInterface = CloudSkyDrive.instance(this);

        } else if (oFile.FromWhere == 3) {
            cloudInterface = CloudGoogleDrive.instance(this);

        } else if (oFile.FromWhere == 4) {
            cloudInterface = CloudBox.instance(this);

        } else if (oFile.FromWhere == 8) {
            cloudInterface = CloudBaidu.instance(this);

        } else if (oFile.FromWhere == 9) {
            cloudInterface = CloudSinaVD.instance(this);

        }

        // An unmatched source code leaves cloudInterface null; nothing is downloaded and no
        // further call continues the chain from here.
        if (cloudInterface != null) {

            cloudInterface.downloadFile(oFile.path, localPath,
                    new CloudOperationListener() {

                        // A failed download is skipped and the chain moves on to the next queued
                        // item, so one error does not stall the queue.
                        @Override
                        public void onError() {
                            loadPictureFromCloud();
                        }

                        @Override
                        public void onComplete() {
                            pictures.add(item);
                            loadPictureFromCloud();
                        }
                    });

        }

    }

    /**
     * Background decoder. It sleeps 500 ms whenever `pictures` is empty, takes the newest item
     * otherwise, decodes it for its source and hands the bitmap to the UI thread.
     */
    class PicThread extends Thread {

        @Override
        public void run() {

            while (isThreadon) {

                if (pictures.isEmpty()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

                PicLoadItem item = pictures.lastElement();
                pictures.remove(item);

                // The same one-page window as the download chain, rechecked here because mPosition
                // may have changed while the item waited.
                if (item.index > mPosition + 1 || item.index < mPosition - 1) {

                    continue;
                }

                Bitmap bitmap = null;

                OFile oFile = mImageList.get(item.index);

                // Local files are decoded directly, with the screen width passed to
                // Util.decodeFile.
                if (oFile.FromWhere == 0)
                    bitmap = Util.decodeFile(new File(oFile.path),
                            ResourceManager.screen_w);
                else if (oFile.FromWhere == 7) {
                    // The box root defaults to the first storage path. When there is more than one
                    // storage, a file whose path contains the second storage path uses that
                    // storage's box folder instead.
                    String rootpath = ResourceManager.ExternalStoragepaths
                            .get(0) + "/.filemasterBox";
                    if (ResourceManager.ExternalStoragepaths.size() > 1) {
                        if (oFile.path
                                .contains(ResourceManager.ExternalStoragepaths
                                        .get(0))) {
                            rootpath = ResourceManager.ExternalStoragepaths
                                    .get(0) + "/.filemasterBox";
                        } else if (oFile.path
                                .contains(ResourceManager.ExternalStoragepaths
                                        .get(1))) {
                            rootpath = ResourceManager.ExternalStoragepaths
                                    .get(1) + "/.filemasterBox";
                        }

                    }
                    // The decrypted copy is written under the box's temp folder using the file's
                    // own name, and is decoded from there.
                    String newFilePath = rootpath + "/.temp_/"
                            + oFile.name;
                    FileInputStream in = null;
                    DecryptInputStream decryptIn = null;
                    FileOutputStream out = null;
                    try {
                        in = new FileInputStream(oFile.path);
                        decryptIn = new DecryptInputStream(
                                in);

                        out = new FileOutputStream(newFilePath);

                        byte[] buff = new byte[1024];
                        // Copies the stream in 1024-byte chunks until read returns -1.
                        for (int len = decryptIn.read(buff); len != -1; len = decryptIn
                                .read(buff)) {
                            out.write(buff, 0, len);

                        }

                        in.close();
                        decryptIn.close();
                        out.close();

                        bitmap = Util.decodeFile(new File(
                                newFilePath),
                                ResourceManager.screen_w
                                );
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        closeQuietly(decryptIn);
                        closeQuietly(in);
                        closeQuietly(out);
                        new File(newFilePath).delete();
                    }
                } else if (oFile.FromWhere == 6) {
                    try {
                        // Network-share paths are read through SmbFile; a malformed path leaves
                        // bitmap null, so nothing is posted.
                        bitmap = Util.decodeFile(new SmbFile(oFile.path),
                                ResourceManager.screen_w);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Every other source is read from the cache file written by
                    // loadPictureFromCloud.
                    String localPath = ResourceManager.TEMP_PATH + "/"
                            + Util.md5(oFile.path) + "_normal";
                    bitmap = Util.decodeFile(new File(localPath),
                            ResourceManager.screen_w);

                }

                // Only a decoded bitmap is posted; a failed decode leaves the page showing the
                // placeholder.
                if (bitmap != null) {
                    Message msg = new Message();
                    msg.what = 0;
                    item.bitmap = bitmap;
                    msg.obj = item;
                    handler.sendMessage(msg);
                }

            }
        }
    }

    /**
     * Closes a possibly null stream, logging an IOException instead of throwing, for use in
     * finally blocks.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created as a field of the activity, so it is bound to the UI thread's looper; this is where
     * worker results can touch views.
     */
    protected Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    PicLoadItem item = (PicLoadItem) msg.obj;
                    // Checks the one-page window a third time, because the user may have swiped
                    // away while the bitmap was being decoded.
                    if (item.index > mPosition + 1
                            || item.index < mPosition - 1)
                        return;

                    item.imageView.setImageBitmapResetBase(item.bitmap, true);

                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Keeps mPosition and the title in step with the pager, and sets mOnPagerScoll so that the
     * touch listener stops feeding the detectors during a swipe.
     */
    ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        public void onPageSelected(int position, int prePosition) {

            ImageViewTouch preImageView = views.get(prePosition);
            if (preImageView != null) {

                // Re-applies the page being left with its own bitmap through
                // setImageBitmapResetBase(..., true), the same call used for fresh loads.
                preImageView.setImageBitmapResetBase(
                        preImageView.mBitmapDisplayed.getBitmap(), true);

            }

            mPosition = position;
            updateShowInfo();

        }

        // Any scroll movement marks the pager as busy; the flag is cleared only when the scroll
        // state becomes settling, idle or unknown.
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            mOnPagerScoll = true;
        }

        public void onPageScrollStateChanged(int state) {

            if (state == 1) {
                // dragging

                mOnPagerScoll = true;

            } else if (state == 2) {
                // settling

                mOnPagerScoll = false;

            } else if (state == 0) {
                // idle

                mOnPagerScoll = false;
            } else {

                mOnPagerScoll = false;
            }
        }
    };

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

        }
    }

    @Override
    public void onBackPressed() {

        isThreadon = false;
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Whether the images are local is judged from the first entry only; share and delete
        // appear only for local images, and delete also not for safe-box files.
        boolean isfromLocal = false;
        if (mImageList != null && mImageList.size() > 0
                && mImageList.get(0).FromWhere == 0) {
            isfromLocal = true;

        }
        
        if (isfromLocal)
            menu.add(0, 600, 1, getResources().getString(R.string.share))
                    .setIcon(R.drawable.image_menu_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    
        menu.add(0, 601, 2, getResources().getString(R.string.image_menu_left_90)).setIcon(R.drawable.image_menu_left_90).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        

        menu.add(0, 602, 3, getResources().getString(R.string.image_menu_right_90)).setIcon(R.drawable.image_menu_right_90).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        
        
        if (isfromLocal&&!issafeboxfile)
            menu.add(0, 603, 4, getResources().getString(R.string.delete)).setIcon(R.drawable.image_menu_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        
        menu.add(0, 604, 5, getResources().getString(R.string.setup_wallpaper)).setIcon(R.drawable.image_menu_wallpaper).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        if (!issafeboxfile)
            menu.add(0, 605, 6, getResources().getString(R.string.details)).setIcon(R.drawable.image_menu_detail).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        
        return true;
    }
TextView title_txt;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // With mPosition outside the list, as after the list becomes empty, every item, home
        // included, is consumed without acting.
        if (mPosition < mImageList.size()) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    break;
                case 600:
                    showshareview();
                    break;
                case 603:

                    showDelete();

                    break;
                case 601:

                    // Item 601 rotates left by 90 degrees and item 602 rotates right, through
                    // rotate.
                    rotate(-90F);

                    break;
                case 602:

                    rotate(90F);
                    break;

                case 604:

                    showSetupForWallpaper();

                    break;
                case 605:
                    showDetails();

                    break;

            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        switch (requestCode) {
            case 0:
                if (data != null) {
                    Bundle extras = data.getExtras();
                    // Request code 0 expects a bitmap Parcelable under "data" in the result extras
                    // and shows it on the current page.
                    Bitmap photo = (Bitmap) extras.getParcelable("data");
                    getCurrentImageView().setImageBitmapResetBase(photo, true);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a rotated copy of the displayed bitmap and shows it; for example, an 800 × 600 bitmap
     * rotated by 90 becomes 600 × 800. Only the on-screen bitmap changes, not the file.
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

    private void showshareview() {
        // Shares the current entry's path as a file URI, with a MIME type derived from that path
        // by Util.getMIMEType.
        File file = new File(mImageList.get(mPosition).path);

        String type = Util.getMIMEType(file.getAbsolutePath());

        Uri u = Uri.fromFile(file);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);

        intent.putExtra(Intent.EXTRA_STREAM, u);

        startActivity(Intent.createChooser(intent, getResources().getString(R.string.system_share)));

    }

    private void showSetupForWallpaper() {
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.setup_wallpaper))
                .setMessage(
                        getString(R.string.makesure_setup_wallpaper) + "?")
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                try {
                                    // Uses the bitmap currently displayed, so a rotation made
                                    // through the menu is also applied to the wallpaper.
                                    setWallpaper(getCurrentImageView().mBitmapDisplayed
                                            .getBitmap());
                                    Toast.makeText(ImageViewActivity.this,
                                            R.string.setup_wallpaper_success,
                                            Toast.LENGTH_SHORT).show();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Toast.makeText(ImageViewActivity.this,
                                            R.string.setup_wallpaper_failed,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).create();
        dialog.show();
    }

    /**
     * Asks for confirmation, showing the file name and modification time. On OK it deletes the
     * file, removes the entry and rebuilds the pager at the same index, which then shows the entry
     * that followed the deleted one.
     */
    protected void showDelete() {

        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        final File file = new File(mImageList.get(mPosition).path);
        String time = date.format(file.lastModified());
        String message = getString(R.string.image) + "：  " + file.getName()
                + "\n" + "\n" + getString(R.string.modifytime) + "  "
                + time;
        Dialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.delete))
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Util.removefile(file);
                        Util.deleteFile(ImageViewActivity.this, file);

                        mImageList.remove(mPosition);

                        // A fresh adapter makes the pager re-create every page, so that the list
                        // indices used by `views` and the load queues match the shortened list.
                        mPagerAdapter = new ImagePagerAdapter();
                        mViewPager.setAdapter(mPagerAdapter);

                        mViewPager
                                .setOnPageChangeListener(mPageChangeListener);
                        // Builds new gesture detectors and reattaches the touch routing on the
                        // same pager.
                        setupOnTouchListeners(mViewPager);
                        mViewPager.setCurrentItem(mPosition, false);

                        // Raises a shared flag in ResourceManager recording that the file set has
                        // changed.
                        ResourceManager.data_ischanged = true;

                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

    }

    private void showDetails() {
        OFile file = mImageList.get(mPosition);

        LayoutInflater picinflater = getLayoutInflater();
        View attrwindow = picinflater.inflate(
                R.layout.dialog_fileproperty, (ViewGroup)findViewById
                ( R.id.dialog ) );
        TextView file_name = (TextView)attrwindow.findViewById(
                R.id.file_name );
        TextView file_path = (TextView)attrwindow.findViewById(
                R.id.file_path );
        TextView file_size = (TextView)attrwindow.findViewById(
                R.id.file_size );
        TextView file_time = (TextView)attrwindow.findViewById(
                R.id.file_time );

        file_name.setText(file.name);
        file_size.setText(Util.longtoString(file.length));
        if (file.FromWhere == 1) {
            file_path.setText("net://Dropbox" + file.path);
        } else if (file.FromWhere == 2) {
            file_path.setText("net://SkyDrive");

        } else if (file.FromWhere == 3) {
            file_path.setText("net://GoogleDrive");

        } else if (file.FromWhere == 4) {
            file_path.setText("net://Box");

        } else if (file.FromWhere == 5) {
            file_path.setText("net://Sybedor" + file.path);

        } else if (file.FromWhere == 8) {
            file_path.setText("net://Baidu" + file.path);

        } else if (file.FromWhere == 9) {
            file_path.setText("net://SinaVD" + file.path);

        } else {
            file_path.setText(file.path);
        }

        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Formats the entry's stored modification time, not the on-disk time that showDelete
        // reads.
        String time = date.format(file.lastModified);
        file_time.setText(time);

        Dialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.fileproperty) + "：")
                .setView(attrwindow)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

    }

    @Override
    public void onResume() {
        super.onResume();

        // The action bar starts hidden on every resume, and a single tap brings it back.
        hideControls();
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);

    }
}
