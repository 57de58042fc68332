/*
 * Shows the files kept in the safe box as a browsable list, filtered by the category passed in the
 * launching intent, and lets the user add, open, restore, delete and sort them. The list data
 * comes from DB.instance().queryBoxFiles for the current folder path, is held in arraylist and
 * drawn by the inner adapter, and folder navigation pushes parent paths onto a stack that the back
 * key pops. Opening, restoring and adding run on worker threads that report back through handler
 * message codes, while shared fields carry the progress counts and the cancel flag between those
 * threads and the main thread. A file opened for viewing is taken out of its stored form and put
 * back in onResume. onStop asks for the password when the app leaves the foreground, unless a flag
 * shows the user went to a camera, recorder or viewer started from here.
 */
package com.velvatra.safebox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvatra.common.DB;
import com.velvatra.common.DecryptInputStream;
import com.velvatra.common.Filetype;
import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.SafeBoxFile;
import com.velvatra.common.SafeBoxFileComparator;
import com.velvatra.common.SafeBoxUtils;
import com.velvatra.common.Util;
import com.velvatra.customview.RoundProgressBar;
import com.velvatra.filemaster.ChooseFilesActivity;
import com.velvatra.filemaster.ImageViewActivity;
import com.velvatra.filemaster.TxtActivity;
import com.velvatra.filemasterlocal.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own item click and long click listener for the list; onClick dispatches by view id
 * to adding, deleting and restoring.
 */
public class SafeBoxActivity extends SherlockFragmentActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * input_layout and edit_layout are always toggled as a pair: input_layout is visible outside
	 * multi-select, and edit_layout (delete and restore) is visible while a selection exists.
	 */
	RelativeLayout input_layout;
	LinearLayout edit_layout;
	/**
	 * Made visible by allnotify whenever arraylist is empty after loading or filtering.
	 */
	LinearLayout category_null_layout;

	private ListView listview;
	private BoxListViewAdapter adapter;

	/**
	 * Contents of the current folder after the category filter; the adapter, the selection logic
	 * and the options menu all read this one list, so it must change only on the main thread.
	 */
	private ArrayList<SafeBoxFile> arraylist = new ArrayList<SafeBoxFile>();
	/**
	 * Stack of parent folder paths, pushed when a folder is opened and popped by onBackPressed;
	 * onResume clears it and resets currentPath to "", the box root.
	 */
	private ArrayList<String> paths = new ArrayList<String>();
	/**
	 * Items picked in multi-select mode; delete, restore and the adapter's check marks all work
	 * from this list.
	 */
	private ArrayList<SafeBoxFile> selectFiles = new ArrayList<SafeBoxFile>();

	/**
	 * Category code chosen by the launcher; getdata and toselectfiles switch on it, and 905 keeps
	 * every file unfiltered.
	 */
	private int TYPE_BOXCATE = 905;

	private String currentPath = "";
	/**
	 * Path of the readable copy made by the last open; the DECRYPT_SUCC case of the handler opens
	 * this path.
	 */
	private String selectFilePath = null;
	private boolean isMutilSelected = false;

	/**
	 * Created by startLoading; the handler's update cases write the percentage into these views,
	 * so startLoading must run before a worker thread sends any update.
	 */
	RoundProgressBar mProgress = null;
	TextView lab_message = null;
	AlertDialog mDownloadDialog = null;
	/**
	 * Kept as a field so the click listeners built inside toselectfiles can dismiss the dialog
	 * that contains them.
	 */
	AlertDialog ChooseRootDirDialog = null;

	int progress = 0;
	long totalLength = 0;
	/**
	 * currentLength is a double, so dividing it by totalLength in the handler is floating-point;
	 * with 512 bytes done of 2048 the result is 0.25 * 100 = 25 percent.
	 */
	double currentLength = 0;
	/**
	 * Output path handed to the camera app; onActivityResult reads it back because the camera
	 * result does not carry the path.
	 */
	private String curimagepath = "";

	/**
	 * Tracks whether selectall last selected everything, so the next call to selectall clears the
	 * selection instead.
	 */
	boolean isSelectAll = false;

	/**
	 * File temporarily taken out of its stored form for viewing; onResume puts it back and clears
	 * this field only if that rename succeeds, so a failed attempt is retried on the next resume.
	 */
	private SafeBoxFile curplay_boxFile = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.safebox);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Makes sure the box directory exists before any listing or file work in this screen.
		Util.CreateBoxDir(SafeBoxActivity.this);

		// Falls back to 905 (all files) when the intent carries no category.
		TYPE_BOXCATE = getIntent().getIntExtra("MenuInfo.BOXCATE_",
				905);

		input_layout = (RelativeLayout) findViewById(R.id.input_layout);
		edit_layout = (LinearLayout) findViewById(R.id.edit_layout);

		category_null_layout = (LinearLayout) findViewById(R.id.category_null_layout);

		listview = (ListView) findViewById(R.id.listview);

		// The adapter starts empty; data is first loaded by getdata in onResume, not here.
		adapter = new BoxListViewAdapter();
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(this);
		listview.setOnItemLongClickListener(this);
	}

	/**
	 * Loads the children of currentPath into arraylist, then for the 901 to 904 categories swaps
	 * in only the entries that the matching Util filter returns, copying through templist because
	 * the filters read arraylist itself.
	 */
	private void getdata() {
		DB.instance().queryBoxFiles(arraylist, currentPath);

		ArrayList<SafeBoxFile> templist = new ArrayList<SafeBoxFile>();

		// Unknown category values keep the full list and leave the title unchanged.
		switch (TYPE_BOXCATE) {

		case 901:
			setTitle(getString(R.string.image));
			templist.addAll(Util.getBoxPictures(arraylist));
			arraylist.clear();
			arraylist.addAll(templist);
			break;

		case 902:
			setTitle(getString(R.string.audio));
			templist.addAll(Util.getBoxMusics(arraylist));
			arraylist.clear();
			arraylist.addAll(templist);
			break;

		case 903:
			setTitle(getString(R.string.video));
			templist.addAll(Util.getBoxVideos(arraylist));
			arraylist.clear();
			arraylist.addAll(templist);
			break;

		case 904:
			setTitle(getString(R.string.document));
			templist.addAll(Util.getBoxDocuments(arraylist));
			arraylist.clear();
			arraylist.addAll(templist);
			break;

		case 905:
			setTitle(getString(R.string.allfiles));
			break;

		default:
			break;
		}
		// Refreshes the list and the empty-state view after every reload, including on an empty
		// result.
		allnotify();
	}

	/**
	 * Central refresh: redraws rows and shows category_null_layout only when the list is empty.
	 */
	private void allnotify() {
		adapter.notifyDataSetChanged();
		if (arraylist.size() == 0) {
			category_null_layout.setVisibility(View.VISIBLE);
		} else {
			category_null_layout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		// Puts back the file that was opened for viewing, using the same storage-root choice as
		// getPath and the open code in onItemClick.
		if (curplay_boxFile != null) {
			// Defaults to the first storage root; with two or more roots, a path that contains the
			// second root uses its box directory instead, and the first root is checked first.
			String rootpath = ResourceManager.ExternalStoragepaths.get(0)
					+ "/.filemasterBox";
			if (ResourceManager.ExternalStoragepaths.size() > 1) {
				if (curplay_boxFile.path
						.contains(ResourceManager.ExternalStoragepaths.get(0))) {
					rootpath = ResourceManager.ExternalStoragepaths.get(0)
							+ "/.filemasterBox";
				} else if (curplay_boxFile.path
						.contains(ResourceManager.ExternalStoragepaths.get(1))) {
					rootpath = ResourceManager.ExternalStoragepaths.get(1)
							+ "/.filemasterBox";
				}
			}
			// Mode 0 files were opened by overwriting their leading bytes; here the bytes of the
			// fixed cover file in the box root are written back over the start of the temporary
			// copy.
			if (curplay_boxFile.encrypt == 0) {
				try {
					File tempFile = new File(rootpath + "/"
							+ getFileName(curplay_boxFile.path));
					RandomAccessFile temp_File = new RandomAccessFile(tempFile,
							"rw");
					// Writing from offset 0 replaces only the first cover.length() bytes and
					// leaves the rest of the file intact.
					temp_File.seek(0);

					File coverFile = new File(rootpath + "/"
							+ "youmi_safebox.com.si");
					RandomAccessFile cover = new RandomAccessFile(coverFile,
							"rw");
					// The whole cover file is read into memory, and its length is narrowed to int.
					int len = (int) cover.length();
					byte[] cover_b = new byte[len];
					cover.readFully(cover_b);

					temp_File.write(cover_b);

					cover.close();
					temp_File.close();

					// The restored stored name is boxFile.name, the same name deleteFile and
					// getPath use to find the file under the box root.
					File newFile = new File(rootpath + "/"
							+ curplay_boxFile.name);

					if (tempFile.renameTo(newFile)) {
						curplay_boxFile = null;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (curplay_boxFile.encrypt == 2) {
				try {
					File tempFile = new File(rootpath + "/"
							+ getFileName(curplay_boxFile.path));

					File newFile = new File(rootpath + "/"
							+ curplay_boxFile.name);

					if (tempFile.renameTo(newFile)) {
						curplay_boxFile = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Clears the temporary area, which mode 1 opens fill with decrypted copies.
		Util.deleteTempDirectory(SafeBoxActivity.this);

		// Every resume returns to the box root with an empty back stack and reloads the data.
		currentPath = "";
		paths.clear();
		getdata();
		// Re-arms the lock check in onStop after returning from a camera, recorder or viewer that
		// had turned it off.
		if (!isAppHomeToBackground) {
			isAppHomeToBackground = true;
		}

		// Rebuilds the menu so the select-all item matches the reloaded list.
		supportInvalidateOptionsMenu();

		super.onResume();
	}

	/**
	 * Builds the stored location of a box file: the box directory on the storage root whose path
	 * appears in file.path, plus the stored name.
	 */
	public String getPath(SafeBoxFile file) {
		String rootpath = ResourceManager.ExternalStoragepaths.get(0)
				+ "/.filemasterBox";
		if (ResourceManager.ExternalStoragepaths.size() > 1) {
			if (file.path.contains(ResourceManager.ExternalStoragepaths.get(0))) {
				rootpath = ResourceManager.ExternalStoragepaths.get(0)
						+ "/.filemasterBox";
			} else if (file.path.contains(ResourceManager.ExternalStoragepaths
					.get(1))) {
				rootpath = ResourceManager.ExternalStoragepaths.get(1)
						+ "/.filemasterBox";
			}
		}

		return rootpath + "/" + file.name;
	}

	/**
	 * Returns the text after the last slash, e.g. "/a/b/c.mp3" gives "c.mp3"; with no slash
	 * lastIndexOf gives -1, so the whole string is returned, and null or empty gives "".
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
	 * Dispatches button clicks by view id: adding files, confirming deletion, or restoring the
	 * selection.
	 */
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.input_layout:
			toselectfiles();
			break;

		case R.id.delete_layout:
			showdeletedialog();
			break;

		case R.id.restore_layout:
			restore();
			break;

		default:
			break;
		}
	}

	/**
	 * Toggles between selecting every row and clearing the selection, switching the bottom layouts
	 * to match; the caller refreshes the menu afterwards.
	 */
	private void selectall() {
		selectFiles.clear();
		if (isSelectAll) {
			isMutilSelected = false;
			input_layout.setVisibility(View.VISIBLE);
			edit_layout.setVisibility(View.GONE);
		} else {
			isMutilSelected = true;
			selectFiles.addAll(arraylist);
			input_layout.setVisibility(View.GONE);
			edit_layout.setVisibility(View.VISIBLE);
		}
		allnotify();
		// Flipped after the branch so the branch acts on the state from before this call.
		isSelectAll = isSelectAll ? false : true;
	}

	/**
	 * Offers the ways to add files for the current category: a picker plus a capture action for
	 * photos, audio and video, the file chooser directly for documents, and a storage choice for
	 * all files when two roots exist.
	 */
	private void toselectfiles() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View v = LayoutInflater.from(this).inflate(
				R.layout.safebox_choose_rootdir_dialog, null);
		LinearLayout box_choose_layout00 = (LinearLayout) v
				.findViewById(R.id.box_choose_layout00);
		LinearLayout box_choose_layout01 = (LinearLayout) v
				.findViewById(R.id.box_choose_layout01);
		ImageView box_choose_iv00 = (ImageView) v
				.findViewById(R.id.box_choose_iv00);
		ImageView box_choose_iv01 = (ImageView) v
				.findViewById(R.id.box_choose_iv01);

		TextView box_choose_txt00 = (TextView) v
				.findViewById(R.id.box_choose_txt00);
		TextView box_choose_txt01 = (TextView) v
				.findViewById(R.id.box_choose_txt01);

		switch (TYPE_BOXCATE) {
		case 901:
			box_choose_iv00.setImageResource(R.drawable.box_choose_local_photo);
			box_choose_iv01.setImageResource(R.drawable.box_choose_camera);

			box_choose_txt00.setText(getString(R.string.box_localphoto));
			box_choose_txt01.setText(getString(R.string.box_photograph));

			// Starts the file chooser in safe box mode with a category code of its own and an
			// empty start directory.
			box_choose_layout00.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ChooseRootDirDialog.dismiss();

					Intent intent = new Intent();
					intent.setClass(SafeBoxActivity.this,
							ChooseFilesActivity.class);
					intent.putExtra("MenuInfo.BOXCATE_", 1102);
					intent.putExtra("DIRPATH", "");
					intent.putExtra("SAFEBOX", true);
					startActivity(intent);
				}
			});

			box_choose_layout01.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ChooseRootDirDialog.dismiss();
					// 直接调用相机拍摄
					try {
						// Turns off the lock check so leaving for the camera does not trigger the
						// password screen in onStop.
						isAppHomeToBackground = false;
						// A timestamped name keeps each capture under CAMERA_ROOT distinct;
						// onActivityResult reads this same path back.
						SimpleDateFormat formatter = new SimpleDateFormat(
								"yyyy_MM_dd_HH_mm_ss");
						Date curDate = new Date(System.currentTimeMillis());
						String str = formatter.format(curDate);
						curimagepath = ResourceManager.CAMERA_ROOT
								+ "/IMAGE_" + str + ".jpg";
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						Uri uri_curimage = Uri
								.fromFile(new File(curimagepath));
						intent.putExtra(MediaStore.EXTRA_OUTPUT, uri_curimage);
						// The result arrives in onActivityResult under REQUEST_CODE_IMAGE.
						startActivityForResult(intent, REQUEST_CODE_IMAGE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			builder.setView(v);
			ChooseRootDirDialog = builder.create();
			ChooseRootDirDialog.setCanceledOnTouchOutside(true);
			ChooseRootDirDialog.show();
			break;

		case 902:
			box_choose_iv00.setImageResource(R.drawable.box_choose_local_music);
			box_choose_iv01.setImageResource(R.drawable.box_choose_record);

			box_choose_txt00.setText(getString(R.string.box_localmusic));
			box_choose_txt01.setText(getString(R.string.box_record));

			box_choose_layout00.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ChooseRootDirDialog.dismiss();

					Intent intent = new Intent();
					intent.setClass(SafeBoxActivity.this,
							ChooseFilesActivity.class);
					intent.putExtra("MenuInfo.BOXCATE_", 1104);
					intent.putExtra("DIRPATH", "");
					intent.putExtra("SAFEBOX", true);
					startActivity(intent);
				}
			});

			box_choose_layout01.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ChooseRootDirDialog.dismiss();
					try {
						isAppHomeToBackground = false;
						Intent intent = new Intent(
								MediaStore.Audio.Media.RECORD_SOUND_ACTION);
						// Recording result is matched by REQUEST_CODE_AUDIO, and the recorded
						// file's path is read from the returned content URI.
						startActivityForResult(intent, REQUEST_CODE_AUDIO);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			builder.setView(v);
			ChooseRootDirDialog = builder.create();
			ChooseRootDirDialog.setCanceledOnTouchOutside(true);
			ChooseRootDirDialog.show();
			break;

		case 903:
			box_choose_iv00.setImageResource(R.drawable.box_choose_local_video);
			box_choose_iv01.setImageResource(R.drawable.box_choose_camera_video);

			box_choose_txt00.setText(getString(R.string.box_localvideo));
			box_choose_txt01.setText(getString(R.string.box_video));

			box_choose_layout00.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ChooseRootDirDialog.dismiss();

					Intent intent = new Intent();
					intent.setClass(SafeBoxActivity.this,
							ChooseFilesActivity.class);
					intent.putExtra("MenuInfo.BOXCATE_", 1103);
					intent.putExtra("DIRPATH", "");
					intent.putExtra("SAFEBOX", true);
					startActivity(intent);
				}
			});

			box_choose_layout01.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ChooseRootDirDialog.dismiss();
					try {
						isAppHomeToBackground = false;
						Intent intent = new Intent(
								MediaStore.ACTION_VIDEO_CAPTURE);
						startActivityForResult(intent, REQUEST_CODE_VIDEO);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			builder.setView(v);
			ChooseRootDirDialog = builder.create();
			ChooseRootDirDialog.setCanceledOnTouchOutside(true);
			ChooseRootDirDialog.show();
			break;

		// Documents have no capture action, so the chooser opens without a dialog.
		case 904:
			Intent newintent = new Intent();
			newintent.setClass(SafeBoxActivity.this, ChooseFilesActivity.class);
			newintent.putExtra("MenuInfo.BOXCATE_", 1105);
			newintent.putExtra("DIRPATH", "");
			newintent.putExtra("SAFEBOX", true);
			startActivity(newintent);
			break;

		case 905:

			// With two storage roots, the dialog lets the user pick which root the chooser starts
			// from; each row is labelled with its root's directory name.
			if (ResourceManager.ExternalStoragepaths.size() > 1) {
				box_choose_iv00.setImageResource(R.drawable.box_choose_sdcard);
				box_choose_iv01.setImageResource(R.drawable.box_choose_sdcard);

				File file = new File(ResourceManager.SD_ROOT);
				box_choose_txt00.setText(file.getName());

				file = new File(ResourceManager.ExternalStoragepaths.get(1));
				box_choose_txt01.setText(file.getName());

				box_choose_layout00.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ChooseRootDirDialog.dismiss();

						Intent intent = new Intent();
						intent.setClass(SafeBoxActivity.this,
								ChooseFilesActivity.class);
						intent.putExtra("MenuInfo.BOXCATE_", 1100);
						intent.putExtra("DIRPATH",
								ResourceManager.ExternalStoragepaths.get(0));
						intent.putExtra("SAFEBOX", true);
						startActivity(intent);
					}
				});

				box_choose_layout01.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ChooseRootDirDialog.dismiss();

						// Checked again because the storage list can change while the dialog is
						// open.
						if (ResourceManager.ExternalStoragepaths.size() > 1) {
							Intent intent = new Intent();
							intent.setClass(SafeBoxActivity.this,
									ChooseFilesActivity.class);
							intent.putExtra("MenuInfo.BOXCATE_",
									1101);
							intent.putExtra("DIRPATH", ResourceManager.ExternalStoragepaths.get(1));
							intent.putExtra("SAFEBOX", true);
							startActivity(intent);
						}
					}
				});

				builder.setView(v);
				ChooseRootDirDialog = builder.create();
				ChooseRootDirDialog.setCanceledOnTouchOutside(true);
				ChooseRootDirDialog.show();
			} else {
				Intent intent = new Intent();
				intent.setClass(SafeBoxActivity.this, ChooseFilesActivity.class);
				intent.putExtra("MenuInfo.BOXCATE_", 1100);
				intent.putExtra("DIRPATH",
						ResourceManager.ExternalStoragepaths.get(0));
				intent.putExtra("SAFEBOX", true);
				startActivity(intent);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Request codes for onActivityResult; any code other than image is treated as video or audio
	 * there.
	 */
	protected final int REQUEST_CODE_IMAGE = 0x0B;
	protected final int REQUEST_CODE_VIDEO = 0x0C;
	protected final int REQUEST_CODE_AUDIO = 0x0D;

	/**
	 * Puts the selected box entries back at their original paths on a worker thread, showing
	 * progress against the summed size of the selection.
	 */
	private void restore() {
		isthreadcanceled = false;
		totalLength = 0;
		currentLength = 0;
		try {
			// An exception while sizing a folder stops the summing, leaving totalLength as the
			// partial sum.
			for (int i = 0; i < selectFiles.size(); i++) {
				totalLength += getFileSize(selectFiles.get(i));
			}
		} catch (Exception e) {
		}

		startLoading(getString(R.string.box_restoring));
		new Thread() {
			@Override
			public void run() {
				try {
					List<String> templist = new ArrayList<String>();
					for (int i = 0; i < selectFiles.size(); i++) {
						// After a cancel the loop skips the remaining files instead of breaking,
						// so RESTORE_SUCC is still sent for what was already restored.
						if (isthreadcanceled) {
							continue;
						} else {
							SafeBoxFile boxFile = selectFiles.get(i);
							// Recreates the original parent directory so the restored file has
							// somewhere to land.
							File parentFile = new File(boxFile.path).getParentFile();
							if (parentFile != null) {
								parentFile.mkdirs();
							}

							SafeBoxUtils safeUtils = new SafeBoxUtils(
									SafeBoxActivity.this);
							safeUtils
									.setIntoBoxListener(new SafeBoxUtils.IntoBoxListener() {

										// Each progress chunk from SafeBoxUtils is added to the
										// shared counter and turned into a percentage on the main
										// thread.
										@Override
										public void Progress(long pro) {
											currentLength += pro;
											handler.sendEmptyMessage(DECRYPT_UPDATE);
										}

									});
							// Folders always go through restoreFile; single files pick the method
							// matching how they were stored (0, 1 or 2).
							if (boxFile.isDirectory()) {
								safeUtils.restoreFile(boxFile);
							} else {
								if (boxFile.encrypt == 0) {
									safeUtils.quick_restoreFile(boxFile);
								} else if (boxFile.encrypt == 1) {
									safeUtils.restoreFile(boxFile);
								} else if (boxFile.encrypt == 2) {
									safeUtils.Rename_restoreFile(boxFile);
								}
							}
							// Collects distinct original paths so each one is passed once to
							// Util.updataSystemSql.
							if (!templist.contains(boxFile.path)) {
								templist.add(boxFile.path);
							}
						}
					}

					// Success is posted before updataSystemSql runs, so the list reloads while the
					// system update is still in progress.
					handler.sendEmptyMessage(RESTORE_SUCC);

					String[] paths = templist.toArray(new String[templist
							.size()]);
					Util.updataSystemSql(SafeBoxActivity.this, paths);
				} catch (Exception ex) {
					ex.printStackTrace();
					handler.sendEmptyMessage(DECRYPT_FAILED);
				}
			}
		}.start();
	}

	/**
	 * Returns the byte total of a box entry: type 0 uses its stored filesize, anything else sums
	 * its children from the database, descending into type 1 children. For a folder holding files
	 * of 10 and 20 bytes and a subfolder with a 5-byte file, the result is 35.
	 */
	public long getFileSize(SafeBoxFile file) throws Exception {
		long size = 0;
		if (file.type == 0) {
			size = file.filesize;
		} else {
			ArrayList<SafeBoxFile> files = new ArrayList<SafeBoxFile>();
			DB.instance().queryBoxFiles(files, file.path);
			for (int i = 0; i < files.size(); i++) {
				if (files.get(i).type == 1) {
					size += getFileSize(files.get(i));
				} else {
					size += files.get(i).filesize;
				}
			}
		}
		return size;
	}

	/**
	 * Leaves multi-select mode, empties the selection and restores the bottom layouts; callers
	 * reset isSelectAll themselves.
	 */
	private void cancel_select() {
		isMutilSelected = false;
		selectFiles.clear();
		input_layout.setVisibility(View.VISIBLE);
		edit_layout.setVisibility(View.GONE);
		allnotify();
	}

	/**
	 * The confirmation text is formatted with the number of selected items; deletion only runs
	 * from the positive button.
	 */
	private void showdeletedialog() {
		String message = String.format(getString(R.string.makesuredelete),
				selectFiles.size());
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.delete))
				.setMessage(message)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								delete();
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
	 * Deletes the selection on the main thread; the list is reloaded and the selection cleared on
	 * both success and failure, and only a failure shows the error dialog.
	 */
	private void delete() {
		try {
			for (int i = 0; i < selectFiles.size(); i++) {
				deleteFile(selectFiles.get(i));
			}
			getdata();
			cancel_select();
			isSelectAll = false;
		} catch (Exception e) {
			e.printStackTrace();
			getdata();
			cancel_select();
			isSelectAll = false;
			showErrorDialog(getString(R.string.error));
		}
	}

	/**
	 * Folders are emptied recursively before their own database row is removed; files have both
	 * the stored file under the box root and their row removed.
	 */
	private void deleteFile(SafeBoxFile file) throws Exception {
		if (file == null) {
			return;
		}
		if (file.isDirectory()) {
			ArrayList<SafeBoxFile> files = new ArrayList<SafeBoxFile>();
			DB.instance().queryBoxFiles(files, file.path);
			for (int i = 0; i < files.size(); i++) {
				deleteFile(files.get(i));
			}
			DB.instance().deleteBox(file.id);
		} else {
			String rootpath = ResourceManager.ExternalStoragepaths.get(0)
					+ "/.filemasterBox";
			if (ResourceManager.ExternalStoragepaths.size() > 1) {
				if (file.path
						.contains(ResourceManager.ExternalStoragepaths.get(0))) {
					rootpath = ResourceManager.ExternalStoragepaths.get(0)
							+ "/.filemasterBox";
				} else if (file.path
						.contains(ResourceManager.ExternalStoragepaths.get(1))) {
					rootpath = ResourceManager.ExternalStoragepaths.get(1)
							+ "/.filemasterBox";
				}
			}

			String oldFilePath = rootpath + "/" + file.name;
			File f = new File(oldFilePath);
			// The result of File.delete is not checked, so the database row is removed even if the
			// stored file remains.
			f.delete();
			DB.instance().deleteBox(file.id);
		}
	}

	/**
	 * A long press starts multi-select with this row as the first pick and returns true to consume
	 * the event; while already selecting it returns false and changes nothing.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		boolean selected = false;
		if (isMutilSelected) {
			selected = false;
		} else {
			selected = true;
			isMutilSelected = true;
			isSelectAll = false;
			selectFiles.add(arraylist.get(position));
			input_layout.setVisibility(View.GONE);
			edit_layout.setVisibility(View.VISIBLE);
			allnotify();
		}
		return selected;
	}

	/**
	 * In multi-select, a click toggles the row; otherwise it opens a folder, shows photos in the
	 * box image viewer, or makes a readable copy of any other file on a worker thread.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final SafeBoxFile boxFile = arraylist.get(position);
		if (isMutilSelected) {
			if (selectFiles.contains(boxFile)) {
				if (isSelectAll) {
					isSelectAll = false;
				}
				selectFiles.remove(boxFile);
				// Having exactly one fewer selected than shown means the list was fully selected
				// just before, so the menu must change back to select all.
				if (selectFiles.size() == arraylist.size() - 1) {
					supportInvalidateOptionsMenu();
				}
				// Removing the last selected row leaves multi-select mode.
				if (selectFiles.size() == 0) {
					isMutilSelected = false;
					input_layout.setVisibility(View.VISIBLE);
					edit_layout.setVisibility(View.GONE);
				}
			} else {
				selectFiles.add(boxFile);
				// Selecting the last unselected row marks the list as fully selected and updates
				// the menu.
				if (selectFiles.size() == arraylist.size()) {
					isSelectAll = true;
					supportInvalidateOptionsMenu();
				}
			}
			allnotify();
		} else {
			// The folder being left is pushed so onBackPressed can return to it.
			if (boxFile.isDirectory()) {
				paths.add(currentPath);
				currentPath = boxFile.path;
				getdata();
			} else {
				if (boxFile.isPhoto()) {
					List<SafeBoxFile> pathArray = new ArrayList<SafeBoxFile>();
					pathArray.addAll(getAllPictureFiles(arraylist));

					// The image viewer reads its list from this static field, and the intent
					// passes only the tapped photo's index within it.
					SafeBoxImageViewActivity.paths.addAll(pathArray);

					Intent intent = new Intent();
					intent.setClass(SafeBoxActivity.this,
							SafeBoxImageViewActivity.class);
					intent.putExtra("id", indexOfArray(boxFile, pathArray));
					startActivity(intent);
				} else {
					// Progress for a single open is measured against the stored filesize of this
					// one file.
					isthreadcanceled = false;
					totalLength = boxFile.filesize;
					currentLength = 0;

					startLoading(getString(R.string.box_opening));
					new Thread() {
						public void run() {
							String rootpath = ResourceManager.ExternalStoragepaths
									.get(0) + "/.filemasterBox";
							if (ResourceManager.ExternalStoragepaths.size() > 1) {
								if (boxFile.path
										.contains(ResourceManager.ExternalStoragepaths
												.get(0))) {
									rootpath = ResourceManager.ExternalStoragepaths
											.get(0) + "/.filemasterBox";
								} else if (boxFile.path
										.contains(ResourceManager.ExternalStoragepaths
												.get(1))) {
									rootpath = ResourceManager.ExternalStoragepaths
											.get(1) + "/.filemasterBox";
								}
							}
							// Mode 0: the bytes in the companion file named with an "_e" suffix
							// are written over the start of the stored file, then the file is
							// renamed to its original name so the viewer can open it.
							if (boxFile.encrypt == 0) {
								try {
									File oldFile = new File(rootpath + "/"
											+ boxFile.name);
									RandomAccessFile old_File = new RandomAccessFile(
											oldFile, "rw");
									old_File.seek(0);

									File restoreFile = new File(rootpath + "/"
											+ boxFile.name + "_e");
									RandomAccessFile restore_File = new RandomAccessFile(
											restoreFile, "rw");

									byte[] b = new byte[(int) restore_File
											.length()];
									restore_File.readFully(b);

									old_File.write(b);

									restore_File.close();
									old_File.close();

									// selectFilePath and curplay_boxFile are set so the handler
									// can open the copy and onResume can re-hide it.
									File tempFile = new File(rootpath + "/"
											+ getFileName(boxFile.path));
									oldFile.renameTo(tempFile);
									selectFilePath = tempFile
											.getAbsolutePath();
									curplay_boxFile = boxFile;
									// Adding the full length pushes progress to about 100 percent
									// before DECRYPT_SUCC closes the dialog.
									currentLength += tempFile.length();
									handler.sendEmptyMessage(DECRYPT_UPDATE);
									handler.sendEmptyMessage(DECRYPT_SUCC);
								} catch (Exception e) {
									e.printStackTrace();
									handler.sendEmptyMessage(DECRYPT_FAILED);
								}
							} else if (boxFile.encrypt == 1) {
								FileInputStream in = null;
								DecryptInputStream decryptIn = null;
								FileOutputStream out = null;
								try {
									String oldFilePath = rootpath + "/"
											+ boxFile.name;
									File oldFile = new File(oldFilePath);
									// When the file is not under the chosen root,
									// ResourceManager.BOX_PATH is tried as its location.
									if (!oldFile.exists()) {
										oldFilePath = ResourceManager.BOX_PATH
												+ "/" + boxFile.name;
									}

									String newFilePath = rootpath
											+ "/.temp_/"
											+ getFileName(boxFile.path);

									// Set before copying so the handler knows the output path once
									// DECRYPT_SUCC arrives.
									selectFilePath = newFilePath;
									in = new FileInputStream(
											oldFilePath);
									decryptIn = new DecryptInputStream(
											in);
									out = new FileOutputStream(
											newFilePath);
									byte[] buff = new byte[1024];
									// Copies in 1024-byte chunks, posting an update for each; the
									// cancel flag is checked before each write.
									int len = decryptIn.read(buff);
									while (len != -1) {
										if (isthreadcanceled) {
											break;
										} else {
											out.write(buff, 0, len);
											currentLength += len;
											handler.sendEmptyMessage(DECRYPT_UPDATE);
											len = decryptIn.read(buff);
										}
									}
									in.close();
									decryptIn.close();
									out.close();
									// A cancelled copy ends with DECRYPT_CANCEL, which only closes
									// the dialog and does not open the file.
									if (!isthreadcanceled) {
										handler.sendEmptyMessage(DECRYPT_SUCC);
									} else {
										handler.sendEmptyMessage(DECRYPT_CANCEL);
									}
								} catch (Exception e) {
									e.printStackTrace();
									try {
										if (decryptIn != null) {
											decryptIn.close();
										}
									} catch (Exception e2) {
									}
									try {
										if (in != null) {
											in.close();
										}
									} catch (Exception e2) {
									}
									try {
										if (out != null) {
											out.close();
										}
									} catch (Exception e2) {
									}
									handler.sendEmptyMessage(DECRYPT_FAILED);
								}
							} else if (boxFile.encrypt == 2) {
								try {
									File oldFile = new File(rootpath + "/"
											+ boxFile.name);

									File tempFile = new File(rootpath + "/"
											+ getFileName(boxFile.path));

									if (oldFile.renameTo(tempFile)) {
										selectFilePath = tempFile
												.getAbsolutePath();
										curplay_boxFile = boxFile;
										currentLength += tempFile.length();
										handler.sendEmptyMessage(DECRYPT_UPDATE);
										handler.sendEmptyMessage(DECRYPT_SUCC);
									} else {
										handler.sendEmptyMessage(DECRYPT_FAILED);
									}
								} catch (Exception e) {
									e.printStackTrace();
									handler.sendEmptyMessage(DECRYPT_FAILED);
								}
							}
						}
					}.start();
				}
			}
		}
	}

	/**
	 * Starts as true and is cleared just before each worker starts; the cancel button and the
	 * handler's finishing cases set it back.
	 */
	private boolean isthreadcanceled = true;

	/**
	 * Picks the entries whose name has a photo extension according to Filetype.isPhotoType,
	 * keeping their list order.
	 */
	private List<SafeBoxFile> getAllPictureFiles(List<SafeBoxFile> files) {
		List<SafeBoxFile> tempList = new ArrayList<SafeBoxFile>();
		for (SafeBoxFile file : files) {
			if (Filetype.isPhotoType(getFileName(file.path))) {
				tempList.add(file);
			}
		}
		return tempList;
	}

	/**
	 * Matches by path and returns 0 when no entry matches, so the viewer then starts at the first
	 * photo.
	 */
	private int indexOfArray(SafeBoxFile file, List<SafeBoxFile> files) {
		for (int i = 0; i < files.size(); i++) {
			if (files.get(i).path.equals(file.path)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Shows the progress dialog shared by open, restore and add; the back key and outside touches
	 * cannot close it, and its own cancel button sets the cancel flag and dismisses it.
	 */
	protected void startLoading(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View v = LayoutInflater.from(this).inflate(
				R.layout.safebox_loading_progress, null);
		mProgress = (RoundProgressBar) v.findViewById(R.id.update_progress);
		lab_message = (TextView) v.findViewById(R.id.message);
		TextView title_txt = (TextView) v.findViewById(R.id.title_txt);
		Button btn_cancel = (Button) v.findViewById(R.id.btn_box_pro_cancel);

		title_txt.setText(message);

		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isthreadcanceled = true;
				mDownloadDialog.dismiss();
			}
		});
		builder.setView(v);
		mDownloadDialog = builder.create();
		mDownloadDialog.setCancelable(false);
		mDownloadDialog.setCanceledOnTouchOutside(false);
		mDownloadDialog.show();
	}

	/**
	 * Dismissal errors are swallowed so every finishing message can call this whatever state the
	 * dialog is in.
	 */
	protected void stopLoading() {
		try {
			mDownloadDialog.dismiss();
		} catch (Exception e) {
		}
	}

	protected void showErrorDialog(String message) {
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.error))
				.setMessage(message)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * All message codes handled by the one handler, from 0 to 8, must stay distinct, since the
	 * switch tells outcomes apart only by msg.what.
	 */
	protected final int DECRYPT_SUCC = 1;
	protected final int DECRYPT_FAILED = 2;
	protected final int DECRYPT_CANCEL = 3;
	protected final int DECRYPT_UPDATE = 4;

	/**
	 * Adds the captured photo, video or recording to the box; results that are not RESULT_OK are
	 * ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			
			isAppHomeToBackground = true;
			
			// The camera wrote to curimagepath, so no query is needed.
			if (requestCode == REQUEST_CODE_IMAGE) {
				File file = new File(curimagepath);
				ToBox(file);

			} else {
				Cursor cursor = null;
				int index = 0;
				Uri uri = data.getData();

				// Reads the file path and media id of the recorded video from its content URI.
				if (requestCode == REQUEST_CODE_VIDEO) {
					String[] proj = { MediaStore.Images.Media.DATA,
							MediaStore.Video.Media._ID };
					cursor = getContentResolver().query(uri, proj, null, null,
							null);
					cursor.moveToNext();
					index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					int id_ = cursor
							.getInt(cursor
									.getColumnIndexOrThrow(MediaStore.Video.Media._ID));

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inDither = false;
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					// A micro thumbnail is made from the media id and saved under the md5 of the
					// video's path.
					Bitmap thumb = MediaStore.Video.Thumbnails.getThumbnail(
							getContentResolver(), id_,
							MediaStore.Images.Thumbnails.MICRO_KIND, options);
					if (thumb != null) {
						Util.saveBitmap(thumb,
								Util.md5(cursor
										.getString(cursor
												.getColumnIndexOrThrow(MediaStore.Video.Media.DATA))));
						thumb.recycle();
					}

				} else if (requestCode == REQUEST_CODE_AUDIO) {
					String[] proj = { MediaStore.Audio.Media.DATA };
					cursor = getContentResolver().query(uri, proj, null, null,
							null);
					// A null cursor for a recording ends here without adding anything.
					if (cursor == null) {
						return;
					}
					index = cursor
							.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
				}
				// Both the video and the audio query are read from their first row.
				cursor.moveToFirst();

				String img_path = cursor.getString(index);
				File file = new File(img_path);

				ToBox(file);
				cursor.close();
			}
		}
	}

	/**
	 * Moves one file into the box on a worker thread with progress; success reloads from the box
	 * root.
	 */
	private void ToBox(final File file) {
		isthreadcanceled = false;
		totalLength = file.length();
		currentLength = 0;
		startLoading(getString(R.string.box_adding));
		new Thread() {
			public void run() {
				try {
					// Cancel is checked only once, before the move starts; ADD_BOX_SUCC is sent
					// either way.
					if (!isthreadcanceled) {
						SafeBoxUtils utils = new SafeBoxUtils(
								SafeBoxActivity.this);
						utils.setIntoBoxListener(new SafeBoxUtils.IntoBoxListener() {

							@Override
							public void Progress(long pro) {
								currentLength += pro;
								handler.sendEmptyMessage(ADD_BOX_UPDATE);
							}
						});
						// Rename_changeFileToBox is called with an empty second argument.
						utils.Rename_changeFileToBox(file, "");
					}
					handler.sendEmptyMessage(ADD_BOX_SUCC);
				} catch (Exception ex) {
					ex.printStackTrace();
					handler.sendEmptyMessage(ADD_BOX_FAILED);
				}
			}
		}.start();
	}

	protected final int RESTORE_SUCC = 5;

	protected final int ADD_BOX_SUCC = 6;
	protected final int ADD_BOX_FAILED = 7;
	protected final int ADD_BOX_UPDATE = 8;

	/**
	 * Created with the activity on the main thread, so every case here can touch views and the
	 * shared lists that worker threads only report on.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Swaps in the sorted copy produced by a sort thread.
			case SORT_SUCC:
				arraylist.clear();
				arraylist.addAll((List<SafeBoxFile>) msg.obj);
				allnotify();
				break;
			// Opens the readable copy: text and XML in TxtActivity, photos in ImageViewActivity as
			// a one-item list, anything else through an ACTION_VIEW intent typed by
			// Util.getMIMEType.
			case DECRYPT_SUCC:
				stopLoading();
				isthreadcanceled = true;
				// Turns off the lock check so handing the file to a viewer does not trigger the
				// password screen in onStop.
				isAppHomeToBackground = false;
				File file = new File(selectFilePath);
				if (Filetype.isTxtType(file) || Filetype.isXmlType(file)) {
					TxtActivity.txt_path = file.getAbsolutePath();
					TxtActivity.txt_title = file.getName();
					startActivity(new Intent(SafeBoxActivity.this,
							TxtActivity.class));
				} else {
					if (Filetype.isPhotoType(file)) {
						List<OFile> pathArray = new ArrayList<OFile>();
						pathArray.add(new OFile(file));
						Intent intent = new Intent();
						intent.setClass(SafeBoxActivity.this,
								ImageViewActivity.class);
						intent.putExtra("issafeboxfile", true);
						intent.putExtra("id", 0);
						intent.putExtra("data", (Serializable) pathArray);
						startActivity(intent);
					} else {
						try {
							Intent it = new Intent(Intent.ACTION_VIEW);
							it.setDataAndType(Uri.fromFile(file),
									Util.getMIMEType(selectFilePath));
							startActivity(it);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
							// Shown when no installed app accepts the file's MIME type.
							Toast.makeText(SafeBoxActivity.this,
									getString(R.string.nowaytoopen),
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Closes the dialog, shows the failure and re-arms the cancel flag.
			case DECRYPT_FAILED:
				stopLoading();
				showErrorDialog(getString(R.string.box_decryptfailed_txt));
				isthreadcanceled = true;
				supportInvalidateOptionsMenu();
				break;
			case DECRYPT_CANCEL:
				stopLoading();
				isthreadcanceled = true;
				break;
			case DECRYPT_UPDATE:
				// Both update cases share this formula; e.g. 300 of 1200 bytes gives 25. With
				// totalLength 0 the text is left alone and the bar keeps the previous value.
				if (totalLength != 0) {
					progress = (int) (currentLength / totalLength * 100);
					lab_message.setText(String.valueOf(progress) + "%");
				}
				mProgress.setProgress(progress);
				break;
			// Restore success reloads the list, leaves multi-select and closes the dialog.
			case RESTORE_SUCC:
				getdata();
				cancel_select();
				stopLoading();
				isthreadcanceled = true;
				supportInvalidateOptionsMenu();
				break;
			// After adding, the list reloads from the box root, where new files are placed.
			case ADD_BOX_SUCC:
				isthreadcanceled = true;
				currentPath = "";
				getdata();
				stopLoading();
				break;
			// Failure to add keeps the current folder and shows an error dialog.
			case ADD_BOX_FAILED:
				stopLoading();
				showErrorDialog(getString(R.string.box_addboxfailed_txt));
				break;
			case ADD_BOX_UPDATE:
				if (totalLength != 0) {
					progress = (int) (currentLength / totalLength * 100);
					lab_message.setText(String.valueOf(progress) + "%");
				}
				mProgress.setProgress(progress);
				break;

			default:
				break;
			}
		};
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The temporary area is cleared again when the screen is destroyed.
		Util.deleteTempDirectory(SafeBoxActivity.this);
	}

	/**
	 * Asks for the password again when the app has gone to the background.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Util.isAppOnForeground is checked first; the flag then separates leaving the app from
		// opening a viewer or capture app started here.
		if (!Util.isAppOnForeground(SafeBoxActivity.this)
				&& isAppHomeToBackground) {
			Intent intent = new Intent();
			intent.setClass(SafeBoxActivity.this,
					SafeBoxPassWordActivity.class);
			intent.putExtra("isAppOnFromBack", true);
			startActivity(intent);
		}
	}

	/**
	 * True while leaving the app should lock it; cleared before opening capture apps or viewers
	 * and set again on a successful result or on resume.
	 */
	private boolean isAppHomeToBackground = true;

	/**
	 * Draws each row from arraylist and selectFiles: name, icon by type, size for files and a
	 * formatted time.
	 */
	class BoxListViewAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return arraylist.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call instead of reusing convertView.
			View cellView = LayoutInflater.from(SafeBoxActivity.this).inflate(
					R.layout.safebox_listview_cell, null);
			ImageView fileimage = (ImageView) cellView
					.findViewById(R.id.app_icon);
			TextView lab_file = (TextView) cellView.findViewById(R.id.lab_file);
			TextView lab_time = (TextView) cellView.findViewById(R.id.lab_time);
			TextView lab_size = (TextView) cellView.findViewById(R.id.lab_size);

			RelativeLayout select_check = (RelativeLayout) cellView
					.findViewById(R.id.select_check);
			ImageView select_icon = (ImageView) cellView
					.findViewById(R.id.select_icon);

			RelativeLayout file_img_bglayout = (RelativeLayout) cellView
					.findViewById(R.id.file_img_bglayout);

			cellView.setBackgroundResource(R.drawable.safebox_listview_selector);

			file_img_bglayout.setBackgroundResource(R.color.nullcolor);

			// Check icons appear on every row while in multi-select mode.
			if (isMutilSelected) {
				select_icon.setVisibility(View.VISIBLE);
			} else {
				select_icon.setVisibility(View.GONE);
			}
			SafeBoxFile boxFile = arraylist.get(position);
			if (selectFiles.contains(boxFile)) {
				select_check.setBackgroundColor(getResources().getColor(
						R.color.box_listview_selectoron_color));
				select_icon
						.setBackgroundResource(R.drawable.box_showpassword_check_on);
			} else {
				select_check.setBackgroundColor(getResources().getColor(
						R.color.nullcolor));
				select_icon
						.setBackgroundResource(R.drawable.box_showpassword_check);
			}
			String path = boxFile.path;
			String name = getFileName(path);
			lab_file.setText(name);

			// Folders show only the folder icon and no size.
			if (boxFile.isDirectory()) {
				fileimage.setImageResource(R.drawable.foldericon);
			} else {
				lab_size.setText(Util.longtoString(boxFile.filesize));
				if (Filetype.isMusicType(name)) {
					fileimage.setImageResource(R.drawable.musicicon);
				} else if (Filetype.isVideoType(name)) {
					// Video, photo and package rows use the stored thumbnail when one exists and
					// fall back to a fixed icon.
					if (boxFile.thumb != null) {
						fileimage.setImageBitmap(boxFile.thumb);
						file_img_bglayout
								.setBackgroundResource(R.drawable.thumb_bg);
					} else {
						fileimage.setImageResource(R.drawable.video);
					}
				} else if (Filetype.isPhotoType(name)) {
					//未加密的安全箱图片采用原图片加载，已加密的采用缩略图
					if (boxFile.encrypt == 2) {
						ImageLoader.getInstance().displayImage(
								"file://" + getPath(boxFile), fileimage,
								ResourceManager.instance().options);
					} else if (boxFile.thumb != null) {
						fileimage.setImageBitmap(boxFile.thumb);
						file_img_bglayout
								.setBackgroundResource(R.drawable.thumb_bg);
					} else {
						fileimage.setImageResource(R.drawable.photo);
					}
				} else if (Filetype.isApkType(name)) {
					if (boxFile.thumb != null) {
						fileimage.setImageBitmap(boxFile.thumb);
					} else {
						fileimage.setImageResource(R.drawable.apkicon);
					}
				} else if (Filetype.isWordType(name)) {
					fileimage.setImageResource(R.drawable.word);
				} else if (Filetype.isExcelType(name)) {
					fileimage.setImageResource(R.drawable.excel);
				} else if (Filetype.isPdfType(name)) {
					fileimage.setImageResource(R.drawable.pdf);
				} else if (Filetype.isPptType(name)) {
					fileimage.setImageResource(R.drawable.ppt);
				} else if (Filetype.isTxtType(name)) {
					fileimage.setImageResource(R.drawable.txt);
				} else if (Filetype.iscompararatorType(name)) {
					fileimage.setImageResource(R.drawable.zip);
				} else {
					fileimage.setImageResource(R.drawable.unknow);
				}
			}
			SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// time is multiplied by 1000, so it is stored in seconds and formatted as
			// milliseconds.
			String time = date.format(boxFile.time * 1000l);
			lab_time.setText(time);

			return cellView;
		}
	}

	// 异步排序后的结果形式
	protected final int SORT_SUCC = 0;

	/**
	 * Menu item ids; the sort ids are matched in onOptionsItemSelected, and 315 is the select-all
	 * item.
	 */
	protected final static int SORT = 303;

	protected final static int SORT_MOD_NAME_UP = 401;
	protected final static int SORT_MOD_NAME_DOWN = 402;
	// 按文件大小排序
	protected final static int SORT_MOD_SIZE_UP = 405;
	protected final static int SORT_MOD_SIZE_DOWN = 406;
	// 按文件类型排序
	protected final static int SORT_MOD_TYPE_UP = 403;
	protected final static int SORT_MOD_TYPE_DOWN = 404;
	// 按修改日期排序
	protected final static int SORT_MOD_DATE_UP = 407;
	protected final static int SORT_MOD_DATE_DOWN = 408;

	/**
	 * 选项菜单的设置 若不设置则默认无菜单
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The sort submenu is always shown, with its eight orders in fixed positions.
		SubMenu subMenu1 = menu.addSubMenu(0, SORT, 2,
				getResources().getString(R.string.sort));
		subMenu1.add(1, SORT_MOD_NAME_UP, 0,
				getString(R.string.sort_mod_name_up));
		subMenu1.add(1, SORT_MOD_NAME_DOWN, 1,
				getString(R.string.sort_mod_name_down));
		subMenu1.add(1, SORT_MOD_DATE_UP, 2,
				getString(R.string.sort_mod_date_up));
		subMenu1.add(1, SORT_MOD_DATE_DOWN, 3,
				getString(R.string.sort_mod_date_down));
		subMenu1.add(1, SORT_MOD_SIZE_UP, 4,
				getString(R.string.sort_mod_size_up));
		subMenu1.add(1, SORT_MOD_SIZE_DOWN, 5,
				getString(R.string.sort_mod_size_down));
		subMenu1.add(1, SORT_MOD_TYPE_UP, 6,
				getString(R.string.sort_mod_type_up));
		subMenu1.add(1, SORT_MOD_TYPE_DOWN, 7,
				getString(R.string.sort_mod_type_down));
		subMenu1.getItem().setIcon(R.drawable.topbar_sort)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// The select-all item is added only for a non-empty list; it reads select all until every
		// row is picked, and cancel select all after that.
		if (!arraylist.isEmpty()) {
			if (selectFiles.size() < arraylist.size()) {
				menu.add(0, 315, 0,
						getString(R.string.selectall))
						.setIcon(R.drawable.topbar_select_all)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			} else {
				menu.add(0, 315, 0,
						getString(R.string.cancelselectall))
						.setIcon(R.drawable.topbar_no_select)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}

		return true;
	}

	/**
	 * 选中菜单时的响应
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// selectall changes the selection, then the menu is rebuilt so the item's label and icon
		// flip.
		case 315:
			selectall();
			supportInvalidateOptionsMenu();
			break;
		case SORT_MOD_NAME_UP:
			// Each sort runs on a worker thread over a copy of arraylist. SORT_SUCC then puts the
			// sorted copy into arraylist and refreshes the list on the main thread.
			final ArrayList<SafeBoxFile> sortNameUp = new ArrayList<SafeBoxFile>(arraylist);
			new Thread() {
				@Override
				public void run() {
					SafeBoxFileComparator.upnameSort(sortNameUp);

					handler.obtainMessage(SORT_SUCC, sortNameUp).sendToTarget();
				}
			}.start();
			break;
		case SORT_MOD_NAME_DOWN:
			final ArrayList<SafeBoxFile> sortNameDown = new ArrayList<SafeBoxFile>(arraylist);
			new Thread() {
				@Override
				public void run() {
					SafeBoxFileComparator.downnameSort(sortNameDown);

					handler.obtainMessage(SORT_SUCC, sortNameDown).sendToTarget();
				}
			}.start();
			break;

		case SORT_MOD_TYPE_UP:
			final ArrayList<SafeBoxFile> sortTypeUp = new ArrayList<SafeBoxFile>(arraylist);
			new Thread() {
				@Override
				public void run() {
					SafeBoxFileComparator.uptypeSort(sortTypeUp);

					handler.obtainMessage(SORT_SUCC, sortTypeUp).sendToTarget();
				}
			}.start();
			break;

		case SORT_MOD_TYPE_DOWN:
			final ArrayList<SafeBoxFile> sortTypeDown = new ArrayList<SafeBoxFile>(arraylist);
			new Thread() {
				@Override
				public void run() {
					SafeBoxFileComparator.downtypeSort(sortTypeDown);

					handler.obtainMessage(SORT_SUCC, sortTypeDown).sendToTarget();
				}
			}.start();
			break;

		case SORT_MOD_SIZE_UP:
			final ArrayList<SafeBoxFile> sortSizeUp = new ArrayList<SafeBoxFile>(arraylist);
			new Thread() {
				@Override
				public void run() {
					SafeBoxFileComparator.upsizeSort(sortSizeUp);

					handler.obtainMessage(SORT_SUCC, sortSizeUp).sendToTarget();
				}
			}.start();
			break;

		case SORT_MOD_SIZE_DOWN:
			final ArrayList<SafeBoxFile> sortSizeDown = new ArrayList<SafeBoxFile>(arraylist);
			new Thread() {
				@Override
				public void run() {
					SafeBoxFileComparator.downsizeSort(sortSizeDown);

					handler.obtainMessage(SORT_SUCC, sortSizeDown).sendToTarget();
				}
			}.start();
			break;

		case SORT_MOD_DATE_UP:
			final ArrayList<SafeBoxFile> sortDateUp = new ArrayList<SafeBoxFile>(arraylist);
			new Thread() {
				@Override
				public void run() {
					SafeBoxFileComparator.downdateSort(sortDateUp);

					handler.obtainMessage(SORT_SUCC, sortDateUp).sendToTarget();
				}
			}.start();
			break;
		case SORT_MOD_DATE_DOWN:
			final ArrayList<SafeBoxFile> sortDateDown = new ArrayList<SafeBoxFile>(arraylist);
			new Thread() {
				@Override
				public void run() {
					SafeBoxFileComparator.updateSort(sortDateDown);

					handler.obtainMessage(SORT_SUCC, sortDateDown).sendToTarget();
				}
			}.start();
			break;
		// The action bar's up button behaves like the back key.
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * Back leaves multi-select first, then returns to the previous folder on the stack, and only
	 * at the box root closes the screen with a slide-out animation.
	 */
	public void onBackPressed() {
		if (isMutilSelected) {
			cancel_select();
			isSelectAll = false;
		} else {
			if (paths.size() > 0) {
				int position = paths.size() - 1;
				String name = paths.remove(position);
				currentPath = name;
				getdata();
			} else {
				super.onBackPressed();
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.slide_out_right);
			}
		}
	}
}
