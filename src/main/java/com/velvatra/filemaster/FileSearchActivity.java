/*
 * Filters the shared file index in ResourceManager.all_list by a case-insensitive substring of
 * each name as the user types, and lets the user open, share, copy, cut, delete, inspect or jump
 * to any match. onCreate registers the activity as a load callback and requests a read when the
 * index is empty; loadFileSuccess then marks the index present and re-runs the current filter.
 * Each text change rebuilds newlist and a new adapter, and the click and long-press handlers index
 * into that same newlist. Threads that delete folders or count their contents report back through
 * the handler.
 */
package com.velvatra.filemaster;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.velvatra.adapter.SearchListAdapter;
import com.velvatra.common.Filetype;
import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.filemasterlocal.R;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class FileSearchActivity extends SherlockActivity implements ResourceManager.FileLoadCallback {
	private SearchListAdapter adapter;
	private EditText edit_search;
	private TextView result_txt, file_size;
	private ImageView waiting_img;
	private View view;
	private AnimationDrawable animationDrawable = null;
	private ListView lv;
	private RelativeLayout btn_searchLayout;
	/**
	 * Running totals for the property dialog, reset and updated by readFilemessage's thread and
	 * read by the handler on READFILE_SUCC.
	 */
	private int foldernum = 0, filenum = 0;
	private long foldersize = 0;
	/**
	 * folderlength is foldersize as display text; menuoptions holds the labels of the long-press
	 * menu last built.
	 */
	private String folderlength = "0B", menuoptions[];
	/**
	 * getNewData clears and refills this same list and returns it, so an adapter built on it and
	 * the click handlers all see one shared result list.
	 */
	private List<File> newlist = new ArrayList<File>();
	protected Dialog loadingdialog;
	/**
	 * Message codes for the handler: READFILE_SUCC refreshes the folder-size text, DELETE_SUCC
	 * refreshes the results after a background delete.
	 */
	protected final int READFILE_SUCC = 1, DELETE_SUCC = 2;
	private GestureDetector gesture;
	/**
	 * True once all_list is known to hold entries, either at creation or after loadFileSuccess.
	 */
	private boolean hasIndex = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.top_actionbar));
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		view = LayoutInflater.from(this).inflate(
				R.layout.activity_search_titlebar, null);
		getSupportActionBar().setCustomView(view);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		this.init();

		ResourceManager.instance().addCallbackObject(this);

		// A list holding exactly one entry is cleared here, so the next check treats it as empty
		// and requests a fresh read.
		if (ResourceManager.all_list.size() == 1)
			ResourceManager.all_list.clear();

		if (ResourceManager.all_list.size() == 0) {
			hasIndex = false;
			// Completion arrives through loadFileSuccess, registered as a callback above.
			ResourceManager.instance().readFile(true, false);
		} else
			hasIndex = true;
	}

	private void startLoading() {
		if (waiting_img != null) {
			waiting_img.setVisibility(View.VISIBLE);
			// The drawable is fetched again on each start because stopLoading drops the reference.
			animationDrawable = (AnimationDrawable) waiting_img.getDrawable();
		}
		if (animationDrawable != null)
			animationDrawable.start();
	}

	private void stopLoading() {
		if (waiting_img != null)
			waiting_img.setVisibility(View.INVISIBLE);

		// Only a running animation is stopped and released; otherwise the reference stays for the
		// next start.
		if (animationDrawable != null && animationDrawable.isRunning()) {
			animationDrawable.stop();
			animationDrawable = null;
		}
	}

	private void init() {
		waiting_img = (ImageView) this.findViewById(R.id.waiting_img);
		waiting_img.setVisibility(View.INVISIBLE);
		result_txt = (TextView) this.findViewById(R.id.result_txt);
		result_txt.setText(String.format(getString(R.string.searchresult),
				newlist.size()));
		edit_search = (EditText) view.findViewById(R.id.app_titile_txt);
		edit_search.addTextChangedListener(new TextWatcher_Enum());
		newlist.clear();

		lv = (ListView) this.findViewById(R.id.appListview);
		gesture = new GestureDetector(this, new GestureListener());
		// Touches on the list go through the gesture detector so that a rightward fling leaves the
		// screen.
		lv.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gesture.onTouchEvent(event);
			}
		});

		btn_searchLayout = (RelativeLayout) this.findViewById(R.id.btn_search);
		btn_searchLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The search button only shows the loading animation while no index exists; the
				// read itself was requested in onCreate.
				if (waiting_img != null && !waiting_img.isShown()) {
					if (!hasIndex) {
						startLoading();
					}
				}
			}
		});
	}

	/**
	 * Both the name and the key are upper-cased, so the key "doc" matches "MyDoc.txt" and "DOCS".
	 * Empty input is handled by TextChanged and never reaches here.
	 */
	private List<File> getNewData(String input_info) {
		newlist.clear();
		String key = input_info.toUpperCase();
		for (int i = 0; i < ResourceManager.all_list.size(); i++) {
			File file = ResourceManager.all_list.get(i);
			if (file.getName().toUpperCase().contains(key.toUpperCase()))
				newlist.add(file);
		}
		return newlist;
	}

	/**
	 * Runs on every edit: a non-empty text refilters and rebinds both listeners, while empty text
	 * shows an empty list; the count label is updated in both cases.
	 */
	private void TextChanged() {
		String input_info = edit_search.getText().toString();
		if (!input_info.equals("")) {
			newlist = getNewData(input_info);
			adapter = new SearchListAdapter(this, newlist, input_info);
			lv.setAdapter(adapter);

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {

					// arg2 is a position in newlist, which the adapter was built on.
					File file = newlist.get(arg2);
					if (file.isDirectory()) {
						intview(file, 6);
					} else if (Filetype.isTxtType(file)) {
						TxtActivity.txt_path = file.getAbsolutePath();
						TxtActivity.txt_title = file.getName();
						startActivity(new Intent(FileSearchActivity.this,
								TxtActivity.class));
					} else if (Filetype.isPhotoType(file)) {
						List<OFile> pathArray = new ArrayList<OFile>();
						pathArray.addAll(Util.getlocalpicturefilepath(newlist));
						Intent intent = new Intent();
						intent.setClass(FileSearchActivity.this,
								ImageViewActivity.class);
						intent.putExtra("id", indexOfArray(file, pathArray));
						intent.putExtra("data", (Serializable) pathArray);
						startActivity(intent);
					} else {
						try {
							Intent it = new Intent(Intent.ACTION_VIEW);
							it.setDataAndType(Uri.fromFile(file), Util
									.getMIMEType(file.getName()));
							startActivity(it);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
							Toast.makeText(FileSearchActivity.this,
									getString(R.string.nowaytoopen),
									Toast.LENGTH_LONG).show();
						}
					}
				}
			});

			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					final File file = newlist.get(arg2);
					if (file.isDirectory()) {
						// Folder menus have five entries, mapped to intview codes 2 to 6; file
						// menus have seven, mapped to codes 0 to 6. For example, "delete" sits at
						// index 2 for a folder and becomes code 4.
						menuoptions = new String[5];
						menuoptions[0] = getString(R.string.copy);
						menuoptions[1] = getString(R.string.shear);
						menuoptions[2] = getString(R.string.delete);
						menuoptions[3] = getString(R.string.fileproperty);
						menuoptions[4] = getString(R.string.intofileparent);
					} else {
						menuoptions = new String[7];
						menuoptions[0] = getString(R.string.openstyle);
						menuoptions[1] = getString(R.string.share);
						menuoptions[2] = getString(R.string.copy);
						menuoptions[3] = getString(R.string.shear);
						menuoptions[4] = getString(R.string.delete);
						menuoptions[5] = getString(R.string.fileproperty);
						menuoptions[6] = getString(R.string.intofileparent);
					}
					Dialog dialog = new AlertDialog.Builder(
							FileSearchActivity.this)
							.setTitle(getString(R.string.operation))
							.setItems(menuoptions,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// folder menus lack "open" and "share", so shift by two
											if (file.isDirectory()) {
												intview(file, which + 2);
											} else {
												intview(file, which);
											}
										}
									}).create();
					dialog.setCanceledOnTouchOutside(true);
					dialog.show();
					return true;
				}
			});

		} else {
			newlist.clear();
			adapter = new SearchListAdapter(this, newlist, input_info);
			lv.setAdapter(adapter);
		}

		result_txt.setText(String.format(getString(R.string.searchresult),
				newlist.size()));
	}

	/**
	 * Runs a menu action by code: 0 opens, 1 shares, 2 copies, 3 cuts, 4 deletes, 5 shows
	 * properties and 6 returns the path to the caller. Other values only refresh the adapter.
	 */
	private void intview(final File mfile, int which) {

		switch (which) {
		case 0:
			try {
				Intent it = new Intent(Intent.ACTION_VIEW);
				it.setDataAndType(Uri.fromFile(mfile),
						Util.getMIMEType(mfile.getName()));
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(FileSearchActivity.this,
						getString(R.string.nowaytoopen), Toast.LENGTH_LONG)
						.show();
			}
			break;
		case 1:
			this.call_system_share(mfile);
			break;
		case 2:
			// The copy list is cleared first, so it holds only the latest choice; copy and cut
			// differ only in operationType, 0 here and 1 in case 3.
			ResourceManager.copy_list.clear();
			OFile thefile = new OFile(mfile);
			thefile.FromWhere = 0;
			thefile.operationType = 0;
			ResourceManager.copy_list.add(thefile);
			Toast.makeText(
					FileSearchActivity.this,
					getResources().getString(R.string.copyorcut_succ),
					Toast.LENGTH_SHORT).show();

			break;
		case 3:
			ResourceManager.copy_list.clear();
			OFile oFile = new OFile(mfile);
			oFile.FromWhere = 0;
			oFile.operationType = 1;
			ResourceManager.copy_list.add(oFile);
			Toast.makeText(
					FileSearchActivity.this,
					getResources().getString(R.string.copyorcut_succ),
					Toast.LENGTH_SHORT).show();
			break;
		case 4:
			this.delete(mfile);
			break;
		case 5:
			this.showattribute(mfile);
			break;
		case 6:
			// Hands the chosen path back to the activity that started this one as JUMP_PATH, then
			// closes this screen.
			Intent returnIntend = new Intent();
			returnIntend.putExtra("JUMP_PATH", mfile.getAbsolutePath());
			this.setResult(RESULT_OK, returnIntend);
			finish();
			break;
		}
		// Runs after every action so the list redraws, for example after a file was taken out of
		// newlist.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Matches by absolute path against each OFile's path; when there is no match it returns 0, so
	 * the viewer opens at the first photo.
	 */
	private int indexOfArray(File file, List<OFile> files) {
		for (int i = 0; i < files.size(); i++) {
			if (file.getAbsolutePath().equals(files.get(i).path)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Folders are deleted on a background thread with the loading animation shown, and DELETE_SUCC
	 * refilters afterwards; a single file is deleted at once and only that entry is taken out of
	 * newlist.
	 */
	private void delete(final File mfile) {
		if (mfile.isDirectory()) {
			this.startLoading();
			new Thread() {
				public void run() {
					Util.deleteFileOrDirectory(FileSearchActivity.this,
							mfile.getAbsolutePath());
					handler.sendEmptyMessage(DELETE_SUCC);
				}
			}.start();
		} else {
			Util.removefile(mfile);
			Util.deleteFile(this, mfile);
			newlist.remove(mfile);
			result_txt.setText(String.format(getString(R.string.searchresult),
					newlist.size()));
		}
	}

	private void showattribute(File file) {
		LayoutInflater picinflater = getLayoutInflater();
		View attrwindow = picinflater.inflate(R.layout.dialog_fileproperty,
				(ViewGroup) this.findViewById(R.id.dialog));
		TextView file_name = (TextView) attrwindow.findViewById(R.id.file_name);
		TextView file_path = (TextView) attrwindow.findViewById(R.id.file_path);
		// file_size is kept as a field because the counting thread updates it later through the
		// handler.
		file_size = (TextView) attrwindow.findViewById(R.id.file_size);
		TextView file_time = (TextView) attrwindow.findViewById(R.id.file_time);

		if (file.isDirectory()) {
			file_name.setText(new StringBuilder(file.getName()).append(
					"   (").append(getString(R.string.folder)).append(")")
					.toString());
			// Size and counts for a folder fill in asynchronously while the dialog is already
			// showing.
			this.readFilemessage(file.getAbsolutePath());
		} else {
			file_name.setText(file.getName());
			file_size.setText(Util.longtoString(file.length()));
		}
		file_path.setText(file.getAbsolutePath());
		// Shows the modification time as, for example, 2020-03-05 14:07.
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String time = date.format(file.lastModified());
		file_time.setText(time);
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(
						new StringBuilder(getString(R.string.fileproperty))
								.append("\uff1a").toString())
				.setView(attrwindow)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Counters are reset and sent once before the walk so the dialog first reads zero. Locking on
	 * the activity keeps two property reads from mixing their counters.
	 */
	private void readFilemessage(final String path) {
		new Thread() {
			public void run() {
				synchronized (FileSearchActivity.this) {
					foldernum = 0;
					filenum = 0;
					foldersize = 0;
					folderlength = "0B";
					handler.sendEmptyMessage(READFILE_SUCC);
					File file = new File(path);
					File[] files = file.listFiles();
					getFilemessage(files);
				}
			}
		}.start();
	}

	/**
	 * Walks the tree depth-first and sends one update after each entry. A folder holding a.txt of
	 * 100 bytes and sub/ with b.txt of 50 bytes gives foldernum 1, filenum 2 and foldersize 150. A
	 * null or empty listing adds nothing.
	 */
	private void getFilemessage(File[] files) {
		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					foldernum++;
					getFilemessage(files[i].listFiles());
				} else {
					filenum++;
					foldersize += files[i].length();
					folderlength = Util.longtoString(foldersize);
				}
				handler.sendEmptyMessage(READFILE_SUCC);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.onBackPressed();
			break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.slide_out_right);
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		public boolean onFling(MotionEvent event_down, MotionEvent event_up,
				float velocityX, float velocityY) {
			try {
				// A swipe counts when it moves right more than 200 px, stays under 150 px
				// vertically and exceeds 500 px/s; down at x=100 and up at x=350 with 40 px drift
				// at 800 px/s goes back.
				if (event_up.getX() - event_down.getX() > 200
						&& Math.abs(event_up.getY() - event_down.getY()) < 150
						&& velocityX > 500) {
					onBackPressed();
				}
			} catch (Exception e) {
			}
			// Returning false leaves the event for the list's own handling.
			return false;
		}
	}

	/**
	 * Created as an activity field, so it runs its messages on the main thread and can safely
	 * touch views.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case READFILE_SUCC:
				file_size.setText(String.format(
						getString(R.string.foldrinfo), folderlength,
						foldernum, filenum));
				break;
			case DELETE_SUCC:
				// Re-runs the current filter against all_list, which refills newlist in place for
				// the existing adapter.
				newlist = getNewData(edit_search.getText().toString());
				adapter.notifyDataSetChanged();
				result_txt.setText(String.format(
						getString(R.string.searchresult), newlist.size()));
				stopLoading();
				break;
			}
		}
	};

	// search text change callback
	class TextWatcher_Enum implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Filtering runs on every keystroke, not only after editing ends.
			TextChanged();
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	private void call_system_share(File file) {
		// The MIME type comes from the path, and the chooser lets the user pick which app receives
		// the file.
		String mimeType = Util.getMIMEType(file.getAbsolutePath());

		Uri u = Uri.fromFile(file);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(mimeType);
		intent.putExtra(android.content.Intent.EXTRA_STREAM, u);
		startActivity(Intent.createChooser(intent, getResources().getString(
				R.string.system_share)));
	}

	@Override
	public void loadFileSuccess(int fileType) {
		stopLoading();
		hasIndex = true;
		TextChanged();
	}

}
