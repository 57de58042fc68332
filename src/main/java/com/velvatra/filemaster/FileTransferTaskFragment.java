/*
 * Shows Wi-Fi file transfers as an expandable list: each group is one transfer task copied from
 * the shared WifiFileTrans.wifiTransFiles list, and each child is one file of that task. The
 * fragment registers with ResourceManager.wifiTrans in onResume and unregisters in onDestroy. The
 * transfer callbacks re-copy the shared list into taskList and redraw, while progressBarTCP
 * updates single cells that getChildView records in viewMaps. Incoming transfers are accepted or
 * refused through a dialog, and tapping a finished child opens its file, with received paths first
 * checked to resolve inside the download directory.
 */
package com.velvatra.filemaster;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvatra.common.Filetype;
import com.velvatra.common.OFile;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.filemasterlocal.R;
import com.velvatra.http.FileInfo;
import com.velvatra.http.FileTransCallback;
import com.velvatra.http.WifiFileInfo;
import com.velvatra.http.WifiFileTrans;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own transfer callback, click listener for the group cancel buttons and the two
 * bottom bars, and child-click listener for the list.
 */
public class FileTransferTaskFragment extends CommonFragment implements
		FileTransCallback, View.OnClickListener, ExpandableListView.OnChildClickListener {
	// view
	protected ExpandableListView listView = null;
	/**
	 * Created in onCreateView, so the callbacks below that call notifyDataSetChanged need
	 * onCreateView to have run first.
	 */
	protected TransferAdapter transferAdapter = null;
	/**
	 * Shown when taskList is empty and hidden otherwise; every refresh path below repeats this
	 * check.
	 */
	protected LinearLayout empty_imageLayout;
	protected RelativeLayout bottom_layout;

	// data
	protected ArrayList<WifiFileInfo> taskList = new ArrayList<WifiFileInfo>();

	/**
	 * Static, so it is shared by all instances: set in onResume and cleared in onStop.
	 */
	public static boolean isShowing = false;

	/**
	 * Maps a child cell key, task mask shifted into the high 32 bits plus the file's subid, to the
	 * last view drawn for that child. It is cleared whenever the list is rebuilt so that progress
	 * updates never land on recycled or discarded cells.
	 */
	protected HashMap<Long, View> viewMaps = new HashMap<Long, View>();
	protected LinearLayout clearLayout = null;
	protected LinearLayout inboxLayout = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_filetransfertask,
				container, false);

		listView = (ExpandableListView) view.findViewById(R.id.listview);
		// A null indicator removes the default expand arrow; groups are expanded in code instead.
		listView.setGroupIndicator(null);
		listView.setOnChildClickListener(this);
		empty_imageLayout = (LinearLayout) view.findViewById(R.id.empty_layout);
		bottom_layout = (RelativeLayout) view.findViewById(R.id.bottom_layout);
		
		clearLayout = (LinearLayout) view.findViewById(R.id.clearLayout);
		clearLayout.setOnClickListener(this);
		inboxLayout = (LinearLayout) view.findViewById(R.id.inboxLayout);
		inboxLayout.setOnClickListener(this);
		// Works on a private copy of the shared transfer list, so later changes to
		// WifiFileTrans.wifiTransFiles show up only when a callback copies it again.
		taskList.clear();
		taskList.addAll(WifiFileTrans.wifiTransFiles);
		if (taskList.size() > 0) {
			empty_imageLayout.setVisibility(View.GONE);
		} else {
			empty_imageLayout.setVisibility(View.VISIBLE);
		}
		transferAdapter = new TransferAdapter();
		listView.setAdapter(transferAdapter);
		transferAdapter.notifyDataSetChanged();
		// Every group is expanded so each file row is visible without tapping; this must follow
		// setAdapter because expandGroup needs the adapter's group count.
		for (int i = 0; i < taskList.size(); i++) {
			listView.expandGroup(i);
		}

		return view;
	}

	@Override
	public void onResume() {
		isShowing = true;
		// Registered here and removed only in onDestroy, so callbacks keep arriving while the
		// fragment is stopped but not destroyed.
		ResourceManager.wifiTrans.addCallbackObject(this);
		// The cast-free call on getActivity() assumes the host is a support-library activity,
		// since supportInvalidateOptionsMenu belongs there.
		getActivity().supportInvalidateOptionsMenu();
		super.onResume();
	}

	@Override
	public void onStop() {
		isShowing = false;
		super.onStop();
	}

	@Override
	public void onDestroy() {
		ResourceManager.wifiTrans.delCallbackObject(this);
		super.onDestroy();
	}

	@Override
	public void refreshWhenThumbChange() {
		// Cached cells are dropped before the redraw so progressBarTCP only updates views the
		// adapter draws again.
		viewMaps.clear();
		transferAdapter.notifyDataSetChanged();
	}

	@Override
	protected void loadingUI() {
		// Empties the list and hides both the empty image and the bottom bar, leaving a blank
		// screen until the next refresh.
		viewMaps.clear();
		taskList.clear();
		transferAdapter.notifyDataSetChanged();
		empty_imageLayout.setVisibility(View.GONE);
		bottom_layout.setVisibility(View.GONE);
	}

	@Override
	public void progressBarTCP(final int index, final Integer sid, final float percent) {
		// cells are keyed by task mask in the high 32 bits and sub id in the low bits
		long mask = ((long) index << 32) + sid;
		// A null result means the child is not drawn yet or viewMaps was cleared since; the next
		// getChildView call draws its stored percent instead. Example: index 2 and sid 5 give key
		// 2 << 32 + 5 = 8589934597.
		View cellView = viewMaps.get(mask);
		if (cellView == null) {
			return;
		}
		TextView progressMessage = (TextView) cellView
				.findViewById(R.id.progressMessage);
		ProgressBar progressBar = (ProgressBar) cellView
				.findViewById(R.id.progressBar);
		// percent is a fraction; 0.456 gives progress 45 on the 0..100 bar and the text "45%",
		// truncating rather than rounding.
		progressBar.setProgress((int) (percent * 100));
		progressMessage.setText((int)(percent * 100) + "%");
	}

	@Override
	public void startTCP(final int index, final HashMap<Integer, FileInfo> files) {
		// A new transfer started, so the whole list is rebuilt from the shared list and every
		// group expanded again.
		taskList.clear();
		taskList.addAll(WifiFileTrans.wifiTransFiles);
		viewMaps.clear();
		if (taskList.size() > 0) {
			empty_imageLayout.setVisibility(View.GONE);
		} else {
			empty_imageLayout.setVisibility(View.VISIBLE);
		}
		transferAdapter.notifyDataSetChanged();
		for (int i = 0; i < taskList.size(); i++) {
			listView.expandGroup(i);
		}
	}

	@SuppressWarnings("static-access")
	@Override
	public void finishTCP(final int index, final int errId) {
		// Reloads the shared list after a transfer ends; errId is not used for any message here.
		taskList.clear();
		taskList.addAll(WifiFileTrans.wifiTransFiles);
		viewMaps.clear();
		if (taskList.size() > 0) {
			empty_imageLayout.setVisibility(View.GONE);
		} else {
			empty_imageLayout.setVisibility(View.VISIBLE);
		}
		transferAdapter.notifyDataSetChanged();
	}

	/**
	 * Kept as a field so cancelTrans can close a pending accept/refuse dialog when the sender
	 * cancels first.
	 */
	AlertDialog recivedDialog = null;

	@Override
	public void receiveNewFileTrans(WifiFileInfo info) {
		// The dialog acts on the first entry of the shared list; the info argument is not read.
		final WifiFileInfo wifiFileInfo = WifiFileTrans.wifiTransFiles.get(0);

		// type 1 is an outgoing transfer; only incoming ones need confirmation
		if (wifiFileInfo.type != 1) {
			FileInfo fileInfo = wifiFileInfo.fileInfos.get(0);
			String message;
			// The plural or single confirmation text is chosen by file count, and both show the
			// first file's path after the sender's device name.
			if (wifiFileInfo.fileInfos.size() > 1) {
				message = wifiFileInfo.srcDevice + String.format(
						getString(R.string.recieve_more_file_confirm),
						fileInfo.path);
			} else {
				message = wifiFileInfo.srcDevice + String.format(
						getString(R.string.recieve_one_file_confirm),
						fileInfo.path);
			}

			recivedDialog = new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.ok))
					.setMessage(message)
					.setPositiveButton(getString(R.string.accept),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Accepting starts receiving through the shared transfer
									// object; refusing calls cancelFile on the same entry.
									ResourceManager.wifiTrans
											.recvFile(wifiFileInfo);
									dialog.dismiss();
								}
							})
					.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ResourceManager.wifiTrans
											.cancelFile(wifiFileInfo);
									dialog.dismiss();
								}
							}).create();
			// Only the two buttons close the dialog, so every incoming transfer is either received
			// or cancelled explicitly.
			recivedDialog.setCanceledOnTouchOutside(false);

			recivedDialog.show();
		}
	}

	@Override
	public void cancelTrans(final int index) {
		if (recivedDialog != null) {
			try {
				// Any exception from dismiss is ignored so the list refresh below still runs.
				recivedDialog.dismiss();
			} catch (Exception e) {
			}
		}

		taskList.clear();
		taskList.addAll(WifiFileTrans.wifiTransFiles);
		viewMaps.clear();
		if (taskList.size() > 0) {
			empty_imageLayout.setVisibility(View.GONE);
		} else {
			empty_imageLayout.setVisibility(View.VISIBLE);
		}
		transferAdapter.notifyDataSetChanged();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.inboxLayout:
			Activity activity = getActivity();
			// Opened as its own screen, the fragment hands the path back as a JUMP_PATH result and
			// finishes; any other host is cast to HomeActivity and navigates directly.
			if (activity instanceof FileTransferTaskActivity) {
				Intent returnIntend = new Intent();
				returnIntend.putExtra("JUMP_PATH", ResourceManager.DOWNLOAD_PATH);
				activity.setResult(activity.RESULT_OK, returnIntend);
				activity.finish();
			} else {
				((HomeActivity)activity).jumpToPath(ResourceManager.DOWNLOAD_PATH);
			}
			break;
		case R.id.clearLayout:
			Dialog dialog = new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.delete))
					.setMessage(getString(R.string.clear_task_confirm))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Unfinished transfers (percent below 1) are cancelled through
									// the transfer object, finished ones are just removed from the
									// shared list.
									for (WifiFileInfo wifiFileInfo : taskList) {
										if (wifiFileInfo.percent < 1) {
											ResourceManager.wifiTrans
													.cancelFile(wifiFileInfo);
										} else {
											WifiFileTrans.wifiTransFiles
													.remove(wifiFileInfo);
										}
									}
									// taskList is emptied directly instead of being re-copied, and
									// the empty image is shown.
									taskList.clear();
									empty_imageLayout
											.setVisibility(View.VISIBLE);
									transferAdapter.notifyDataSetChanged();
									dialog.dismiss();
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
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			break;
		case R.id.btn_cancel:
			// The tag is the task set on the button in getGroupView, so this branch handles the
			// cancel/remove button of a group header.
			final WifiFileInfo wifiFileInfo = (WifiFileInfo) v.getTag();
			// Same rule as clearing all: cancel if unfinished, otherwise drop the finished entry
			// from the shared list.
			if (wifiFileInfo.percent < 1) {
				ResourceManager.wifiTrans.cancelFile(wifiFileInfo);
			} else {
				WifiFileTrans.wifiTransFiles.remove(wifiFileInfo);
			}
			taskList.remove(wifiFileInfo);
			if (taskList.size() > 0) {
				empty_imageLayout.setVisibility(View.GONE);
			} else {
				empty_imageLayout.setVisibility(View.VISIBLE);
			}
			transferAdapter.notifyDataSetChanged();

			// type 2 is an incoming transfer with local copies
			if(wifiFileInfo.type == 2)
				showDeleteLocalConfirm(wifiFileInfo);
			break;
		}

	}

	private void showDeleteLocalConfirm(final WifiFileInfo wifiFileInfo) {
		Dialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.delete))
				.setMessage(getString(R.string.delete_local_confirm))
				.setPositiveButton(getString(R.string.delete),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								
								// Local copies live at DOWNLOAD_PATH plus each file's relative
								// path; each is deleted only if it resolves inside the download
								// directory.
								if (wifiFileInfo.type == 2) {
									Collection<FileInfo> values = wifiFileInfo.fileInfos
											.values();
									for (FileInfo fileInfo : values) {
										String localPath = ResourceManager.DOWNLOAD_PATH
												+ "/" + fileInfo.path;
										if (!isInsideDownloadPath(new File(localPath))) {
											continue;
										}
										Util.deleteFileOrDirectory(
												getActivity(),
												localPath);
									}
								}
								dialog.dismiss();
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
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Returns true only when the canonical path of file lies strictly below the canonical download
	 * directory; "..", symlinks and a failing resolution all lead to false.
	 */
	private static boolean isInsideDownloadPath(File file) {
		try {
			String base = new File(ResourceManager.DOWNLOAD_PATH).getCanonicalPath();
			String target = file.getCanonicalPath();
			// The trailing separator stops a sibling such as "Download2/x" from matching base
			// "Download"; the base directory itself also fails this test.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Missing files give a toast, directories are handed to the host for browsing, photos open in
	 * the app's viewer, and anything else goes to an external ACTION_VIEW handler.
	 */
	private void openFile(File file) {
		if (!file.exists()) {
			Toast.makeText(getActivity(), getString(R.string.file_no_exist), Toast.LENGTH_SHORT).show();
		} else if (file.isDirectory()) {
			Activity activity = getActivity();
			if (activity instanceof FileTransferTaskActivity) {
				Intent returnIntend = new Intent();
				returnIntend.putExtra("JUMP_PATH", file.getAbsolutePath());
				activity.setResult(activity.RESULT_OK, returnIntend);
				activity.finish();
			} else {
				((HomeActivity)activity).jumpToPath(file.getAbsolutePath());
			}
		} else {
			String name = file.getName();
			if (Filetype.isPhotoType(name)) {
				// The viewer gets a one-item list with position 0, so it shows only this photo.
				List<OFile> pathArray = new ArrayList<OFile>();
				pathArray.add(new OFile(file));
				Intent intent = new Intent();
				intent.setClass(getActivity(), ImageViewActivity.class);
				intent.putExtra("id", 0);
				intent.putExtra("data", (Serializable) pathArray);
				startActivity(intent);
			} else {
				try {
					Intent it = new Intent(Intent.ACTION_VIEW);
					// The MIME type comes from the file name alone; if no installed app handles
					// it, the catch below shows a toast.
					it.setDataAndType(Uri.fromFile(file),
							Util.getMIMEType(file.getName()));
					startActivity(it);

				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), getString(R.string.nowaytoopen),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		// Children are matched to map keys by their order in keySet(), the same order getChildView
		// uses, so a click opens the file drawn in that row.
		WifiFileInfo wifiFileInfo = taskList.get(groupPosition);
		Integer index = (Integer) wifiFileInfo.fileInfos.keySet().toArray()[childPosition];
		FileInfo fileInfo = wifiFileInfo.fileInfos.get(index);
		String localPath;
		File file;
		// Type 1 tasks keep the local source path, while other tasks hold a path relative to the
		// download directory that can only be opened once fully received.
		if (wifiFileInfo.type == 1) {
			localPath = fileInfo.path;
			file = new File(localPath);
			openFile(file);
		} else if (fileInfo.percent >= 1) {
			localPath = ResourceManager.DOWNLOAD_PATH
					+ "/" + fileInfo.path;
			file = new File(localPath);
			if (isInsideDownloadPath(file)) {
				openFile(file);
			} else {
				Toast.makeText(getActivity(), getString(R.string.file_no_exist), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getActivity(), getString(R.string.not_open_when_transfer_no_complete), Toast.LENGTH_SHORT).show();
		}
		// Returning false lets the list handle the click normally after the file is opened.
		return false;
	}

	/**
	 * Draws a fresh view for every group and child and ignores convertView, so each drawn child
	 * can be recorded in viewMaps without another row reusing it.
	 */
	private class TransferAdapter extends BaseExpandableListAdapter {
		public TransferAdapter() {
		}

		@Override
		public int getGroupCount() {
			return taskList.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			WifiFileInfo fileInfo = taskList.get(groupPosition);
			View cellView = LayoutInflater.from(getActivity()).inflate(
					R.layout.transfer_title_cell, null);
			TextView lab_message = (TextView) cellView
					.findViewById(R.id.lab_message);
			Button btn_cancel = (Button) cellView.findViewById(R.id.btn_cancel);
			WifiFileInfo wifiFileInfo = taskList.get(groupPosition);
			// Type 1 groups are labelled as sent by this device, others as sent to it, with
			// srcDevice filled into the chosen text.
			if (fileInfo.type == 1) {
				String message = String.format(
						getString(R.string.i_send_file_to),
						wifiFileInfo.srcDevice);
				lab_message.setText(message);

			} else {
				String message = String.format(
						getString(R.string.send_file_to_me),
						wifiFileInfo.srcDevice);
				lab_message.setText(message);
			}
			// The task itself is the tag, so the fragment's onClick knows which transfer the
			// button belongs to.
			btn_cancel.setTag(fileInfo);
			btn_cancel.setOnClickListener(FileTransferTaskFragment.this);
			return cellView;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Looks up the map by childPosition used as a key, unlike getChildView, which goes
			// through keySet order.
			return taskList.get(groupPosition).fileInfos.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			WifiFileInfo wifiFileInfo = taskList.get(groupPosition);
			// A task with no file map shows no children.
			return wifiFileInfo.fileInfos == null ? 0
					: wifiFileInfo.fileInfos.keySet().size();
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			WifiFileInfo wifiFileInfo = taskList.get(groupPosition);
			// Maps the row position to a key by keySet order; for keys {3, 7} in that order, row 1
			// shows the file under key 7.
			Integer index = (Integer) wifiFileInfo.fileInfos.keySet().toArray()[childPosition];
			FileInfo fileInfo = wifiFileInfo.fileInfos.get(index);
			View cellView = LayoutInflater.from(getActivity()).inflate(
					R.layout.transfer_cell, null);
			cellView.setBackgroundResource(R.drawable.listview_selector);
			ImageView file_img = (ImageView) cellView
					.findViewById(R.id.app_icon);
			TextView lab_filename = (TextView) cellView
					.findViewById(R.id.lab_filename);
			TextView lab_message = (TextView) cellView
					.findViewById(R.id.lab_message);
			TextView lab_size = (TextView) cellView.findViewById(R.id.lab_size);
			TextView progressMessage = (TextView) cellView
					.findViewById(R.id.progressMessage);
			ProgressBar progressBar = (ProgressBar) cellView
					.findViewById(R.id.progressBar);

			lab_filename.setText(Util.getLastPath(fileInfo.path));
			lab_size.setText(Util.longtoString(fileInfo.length));
			progressBar.setMax(100);
			// Progress uses the same 0..100 scale as progressBarTCP, but the text keeps one
			// decimal, so 0.456 shows "45.6%".
			progressBar.setProgress((int) (fileInfo.percent * 100));
			progressMessage.setText(String.format("%.1f", fileInfo.percent * 100)
					+ "%");
			SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// lastTime is in seconds and is multiplied by 1000 for the millisecond value
			// SimpleDateFormat expects.
			String time = date.format(wifiFileInfo.lastTime * 1000L);
			lab_message.setText(time);
			String localPath;
			// A per-file type of 1 gets the folder icon before any file-type test.
			if (fileInfo.type == 1) {
				file_img.setImageResource(R.drawable.foldericon);
			} else if (Filetype.isPhotoType(fileInfo.path)) {
				// Photo thumbnails load only when showThumb is on: from the source path on the
				// sending side, or from the download copy once fully received; otherwise a fixed
				// photo icon.
				if (!ResourceManager.instance().showThumb) {
					file_img.setImageResource(R.drawable.photo);
				} else if (wifiFileInfo.type == 1) {
					ImageLoader.getInstance().displayImage(
							"file://" + fileInfo.path, file_img,
							ResourceManager.instance().options);
				} else if (fileInfo.percent >= 1) {
					localPath = ResourceManager.DOWNLOAD_PATH
							+ "/" + fileInfo.path;
					ImageLoader.getInstance().displayImage(
							"file://" + localPath, file_img,
							ResourceManager.instance().options);
				} else {
					file_img.setImageResource(R.drawable.photo);
				}

			} else if (Filetype.isApkType(fileInfo.path)) {
				// APK icons follow the same rule as photos; a null result from loading falls back
				// to the generic APK icon.
				Drawable icon = null;
				if (ResourceManager.instance().showThumb) {
					if (wifiFileInfo.type == 1) {
						icon = Util.loadApkFileIcon(getActivity(),
								fileInfo.path);
					} else if (fileInfo.percent >= 1) {
						localPath = ResourceManager.DOWNLOAD_PATH
								+ "/" + fileInfo.path;
						icon = Util.loadApkFileIcon(getActivity(), localPath);
					}
				}
				if (icon != null) {
					file_img.setImageDrawable(icon);
				} else {
					file_img.setImageResource(R.drawable.apkicon);
				}
			} else if (Filetype.isMusicType(fileInfo.path)) {
				file_img.setImageResource(R.drawable.musicicon);
			} else if (Filetype.isVideoType(fileInfo.path)) {
				file_img.setImageResource(R.drawable.video);
			} else if (Filetype.isWordType(fileInfo.path)) {
				file_img.setImageResource(R.drawable.word);
			} else if (Filetype.isExcelType(fileInfo.path)) {
				file_img.setImageResource(R.drawable.excel);
			} else if (Filetype.isPdfType(fileInfo.path)) {
				file_img.setImageResource(R.drawable.pdf);
			} else if (Filetype.isPptType(fileInfo.path)) {
				file_img.setImageResource(R.drawable.ppt);
			} else if (Filetype.isTxtType(fileInfo.path)) {
				file_img.setImageResource(R.drawable.txt);
			} else if (Filetype.isXmlType(fileInfo.path)) {
				file_img.setImageResource(R.drawable.xml);
			} else if (Filetype.isZipType(fileInfo.path)) {
				file_img.setImageResource(R.drawable.zip);
			} else if (Filetype.isRarType(fileInfo.path)) {
				file_img.setImageResource(R.drawable.rar);
			} else if (Filetype.isEbookType(fileInfo.path)) {
				file_img.setImageResource(R.drawable.e_book);
			} else if (Filetype.isHtmlType(fileInfo.path)) {
				file_img.setImageResource(R.drawable.html);
			} else {
				file_img.setImageResource(R.drawable.unknow);
			}
			// Registers the cell under the same key progressBarTCP builds, so later progress
			// updates reach this view until the next clear.
			long mask = ((long) wifiFileInfo.mask << 32) + fileInfo.subid;
			viewMaps.put(mask, cellView);
			return cellView;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return taskList.get(groupPosition);
		}

		@Override
		public boolean hasStableIds() {
			// Ids are plain positions, reported as stable.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

}
