/*
 * Base fragment for the file-browsing screens. It supplies the shared dialogs for delete, rename,
 * zip and unzip, create, properties, sort order and view mode, plus the loading spinners and
 * progress dialogs. Slow file work runs on plain background threads, which report back by sending
 * "what" codes to one shared handler. The handler dispatches each code to an empty hook method
 * (delete_succ, zip_succ and the rest) that subclasses override to refresh their own views.
 * Progress fields and the folder counters are written before the matching handler message is sent,
 * and the handler reads them when it runs that message.
 */
package com.velvatra.filemaster;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.umeng.analytics.MobclickAgent;
import com.velvatra.common.ApCreateListener;
import com.velvatra.common.Filetype;
import com.velvatra.common.FragmentType;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.common.WifiUtils;
import com.velvatra.filemasterlocal.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Most methods here are deliberately empty hooks. The dialogs and handler call them, so a subclass
 * only overrides the ones whose events it cares about.
 */
public class CommonFragment extends Fragment {

	protected View rootView;
	protected Dialog sortdialog;
	protected Dialog showviewdialog;
	protected PopupWindow pop_attribute;
	protected PopupWindow pop_rename;
	protected PopupWindow  pop_create;
	protected PopupWindow   pop_createap;
	protected Dialog unzipdialog;
	protected PopupWindow  pop_showview;
	protected TextView file_size;
	protected Dialog deletedialog;
	protected Dialog loadingdialog;
	
	protected View WaitingView = null;
	protected ImageView waiting_img = null;
	protected AnimationDrawable waiting_animation = null;
	/**
	 * Screen-kind code for this fragment. startWaiting and stopWaiting compare it against fixed
	 * values to decide whether to skip the waiting animation; 106 is the default until
	 * setFragmentType is called.
	 */
	protected int frag_type = 106;
	
	/**
	 * Folder statistics filled by getFilemessage during a properties scan and shown by the
	 * READFILE_SUCC case; folderlength is the formatted form of foldersize.
	 */
	protected int foldernum = 0;
	protected int filenum = 0;
	protected long foldersize = 0l;
	protected String folderlength = "0B";
	/**
	 * The compressor behind the zip or unzip that is running now, kept in a field so the cancel
	 * button of the loading dialog can set its zipIsCancel flag. Each worker thread sets this back
	 * to null when it finishes, whatever the outcome.
	 */
	private ZipCompressor decompression = null;
	/**
	 * Label inside the cancellable loading dialog that message 1001 writes into. It is nulled when
	 * that dialog closes, so progress text that arrives late is dropped and not written into a
	 * dead view.
	 */
	private TextView progress_txt = null;
	
	/**
	 * Message codes for the shared handler. They are not in numeric order (RENAME_FAILED is 0x10),
	 * but all are distinct, so each maps to exactly one case in handleMessage.
	 */
	protected final int LOAD_FILE_SUCC = 0x1;
	protected final int DELETE_SUCC = 0x2;
	protected final int ZIP_SUCC = 0x3;
	protected final int ZIP_FAILED = 0x4;
	protected final int Paste_SUCC = 0x5;
	protected final int RENAME_SUCC = 0x6;
	protected final int RENAME_FAILED = 0x10;
	protected final int READFILE_SUCC = 0x7;
	protected final int CREATE_SUCC = 0x8;
	protected final int PROGRESS_DETAIL_UPDATE = 0x9;
	protected final int PROGRESS_UPDATE = 0x0a;
	protected final int PASTE_FAILED = 0x0b;
	protected final int UNZIP_SUCC = 0x0c;
	protected final int UNZIP_FAILED = 0x0f;
	protected final int LOCAL_PROGRESS_UPDATE = 0x0d;
	protected final int LOCAL_PROGRESS_DETAIL_UPDATE = 0x0e;
	
	public void setFragmentType(int type){
		frag_type = type;
	}
	
	public void refreshWhenHideChange(){
		
	}
	
	public void refreshWhenThumbChange(){
		
	}

	public void jumpToPath(String path) {
       
	}
	
	/**
	 * Subclasses reload their listing here; when loading ends they send LOAD_FILE_SUCC, which
	 * reaches refreshFinshed through the handler.
	 */
	protected void refresh(){
       
	}
	
	protected void refreshFinshed(){
	}
	
	protected void drawlayout() {
	}

	protected void onPageSelected() {

	}
	
	/**
	 * Completion hooks from here down to unzip_failed run on the handler's thread, after the
	 * matching message is received.
	 */
	protected void paste_succ(){
		
	}
	
	protected void paste_fail(){
		
	}
	
	public void share() {
		 
	}
	
	protected void delete_succ() {
		
	}
	
	protected void rename_succ() {
		
	}
	
	protected void rename_failed() {
		
	}
	
	protected void zip_succ() {
		
	}
	
	protected void zip_failed() {
		
	}
	
	protected void create_succ() {
		
	}
	
	protected void unzip_succ() {
		
	}
	
	protected void unzip_failed() {
		
	}
	
	public void showCleanCacheDialog() {

	}

	/**
	 * The base clears every item, so a screen that does not override this shows an empty options
	 * menu.
	 */
	public void onCreateOptionMenu(Menu menu) {
		menu.clear();
	}
	
	/**
	 * Hides the whole content view while data loads; the subclass must make it visible again
	 * itself.
	 */
	protected void loadingUI(){
		if(rootView!=null)
		    rootView.setVisibility(View.GONE);
	}
	
	
	/**
	 * A new dialog is built on each call and replaces the field. Back can cancel it, but a touch
	 * outside cannot.
	 */
	protected void startLoading(){
		loadingdialog = new Dialog(getActivity(), R.style.theme_dialog_alert);
		if(loadingdialog!=null){
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.loadingdialog_layout, null);
			loadingdialog.setContentView(view);
			loadingdialog.setCancelable(true);
			loadingdialog.setCanceledOnTouchOutside(false);
			loadingdialog.show();
		}
	
	}
	
	/**
	 * The field is nulled after dismissing, so a second call does nothing. Exceptions from
	 * dismiss, for example when the window has already gone, are swallowed.
	 */
	protected void stopLoading(){
		try {
			if(loadingdialog!=null){
				loadingdialog.dismiss();
				loadingdialog = null;
			}
		} catch (Exception e) {

		}
	}
	
	/**
	 * Views of the progress dialog. The local layout fills mProgress, path_txt, pro_txt and
	 * size_txt, and the LOCAL_* handler cases use them. The other layout fills mProgress,
	 * lab_detail and lab_message, which the PROGRESS_* cases use.
	 */
	ProgressBar mProgress = null;
	TextView lab_detail = null;
	TextView lab_message = null;	
	TextView path_txt =null;
	TextView pro_txt = null;
	TextView size_txt = null;
	AlertDialog mDownloadDialog = null;
	
	/**
	 * isLocal picks between two layouts. In the local one the title sits inside the view with
	 * "..." appended; otherwise it becomes the dialog title.
	 */
	protected void startProgressDialog(String title, boolean isLocal){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View v;
		if(isLocal){
			v = inflater.inflate(R.layout.analysis_scaning_progress, null);
			TextView title_txt = ((TextView) v.findViewById(R.id.title_txt));
    		title_txt.setText(title + "...");
            mProgress = (ProgressBar) v.findViewById(R.id.progressBar);
            path_txt = ((TextView) v.findViewById(R.id.path_txt));
            path_txt = ((TextView) v.findViewById(R.id.path_txt));
            pro_txt = ((TextView) v.findViewById(R.id.pro_txt));
            size_txt = ((TextView) v.findViewById(R.id.size_txt));
            // Only the local bar is capped here, which matches the 0 to 100 percent that
            // LOCAL_PROGRESS_UPDATE computes.
            mProgress.setMax(100);
		}else{
			builder.setTitle(title);
			v = inflater.inflate(R.layout.softupdate_progress, null);
	        mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
	        lab_detail = (TextView) v.findViewById(R.id.detail);
	        lab_message = (TextView) v.findViewById(R.id.message);
		}
		builder.setView(v);
		
		// Outside touches cannot close it; only stopProgressDialog does.
		mDownloadDialog = builder.create();
		mDownloadDialog.setCanceledOnTouchOutside(false);
		mDownloadDialog.show();
	}
	/**
	 * Any exception is caught, including the NullPointerException when no progress dialog was ever
	 * started.
	 */
	protected void stopProgressDialog(){
		try {
			    mDownloadDialog.dismiss();
		} catch (Exception e) {

		}
	}
	
	/**
	 * Shared progress state read by the handler. progress keeps its last percentage between
	 * messages, so an update that arrives while totalLength is 0 shows the previous value again.
	 */
	int progress = 0;
	long totalLength = 0;
	double currentLength = 0;
	int totalCount = 0;
	String detail_message = null;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, so every
	 * hook below runs on that thread, whichever worker sent the message.
	 */
	protected Handler handler = new Handler(){

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// LOAD_FILE_SUCC has no hook of its own and goes straight to refreshFinshed.
			case LOAD_FILE_SUCC:
				refreshFinshed();
				break;
			case DELETE_SUCC:
				delete_succ();
				break;
			case ZIP_SUCC:
				zip_succ();
				break;
			case ZIP_FAILED:
				zip_failed();
				break;
			case Paste_SUCC:
				paste_succ();
				break;
			case RENAME_SUCC:
				rename_succ();
				break;
			case RENAME_FAILED:
				rename_failed();
				break;
			case READFILE_SUCC:
				// file_size is the label that showattribute inflated. The string is filled with
				// the formatted size, the folder count and the file count, and is rewritten on
				// every step of the scan.
				file_size.setText(String.format(getString(R.string.foldrinfo),
						folderlength, foldernum, filenum));
				break;
			case CREATE_SUCC:
				create_succ();
				break;
			case PROGRESS_DETAIL_UPDATE:{
				 // detail_message must be set before this code is sent; if it is null the label
				 // keeps its old text.
				 if(detail_message!=null)
					 lab_detail.setText(detail_message);
				 break;	
			}
			case PROGRESS_UPDATE:
				// Shows bytes as "current/total" and converts them to a percent, for example 2500
				// of 10000 gives "2500/10000" and 25. The double division keeps the fraction until
				// the final cast.
				if(totalLength!=0){
					lab_message.setText((long)currentLength + "/"+ totalLength);
			        progress = (int)((currentLength / totalLength) * 100);
				}
			    mProgress.setProgress(progress);
					  break;
			case PASTE_FAILED:
				paste_fail();
				    break;
			case UNZIP_SUCC:
					 unzip_succ();
				     break;
			// Same percentage as above, for example 30 of 120 gives 25, shown as "25%" with the
			// number picked out in a red-orange colour by Util.gettextstyle.
			case LOCAL_PROGRESS_UPDATE:{
				if(totalLength!=0)
				progress = (int)((currentLength / totalLength) * 100);
				pro_txt.setText(Util.gettextstyle(progress + "%", progress + "", Color.rgb(0xf1, 0x6b, 0x61)));
			    mProgress.setProgress(progress);
			    break;
			}
				
			case LOCAL_PROGRESS_DETAIL_UPDATE:{
				 if(detail_message!=null){
				     path_txt.setText(detail_message);
				     // copy_list is counted as the items still waiting, including the current one.
				     // With totalCount 10 and 7 left, the label reads "4 / 10".
				     size_txt.setText((totalCount - ResourceManager.copy_list.size() + 1) + " / " + totalCount );
				 }
				 break;	
			}
			case UNZIP_FAILED:
		          unzip_failed();
	         break;
			 // Carries a ready-made string in msg.obj; it is ignored once the loading dialog has
			 // closed and progress_txt is null.
			 case 1001:
					if (progress_txt != null) {
						progress_txt.setText((String) msg.obj);
					}
					break;
			}
		};
	};
	
	/**
	 * Replaces the layout's params: the width is set to length pixels and the height fills the
	 * parent.
	 */
	protected void makelayout(LinearLayout layout, int length){
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				length, LinearLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(params);
	}


	/**
	 * 系统分享
	 * 
	 * @param list
	 */
	protected void call_system_share(List<File> list) {
		// Builds one file URI per selected entry and hands them to the system chooser.
		Intent intent;
		String mime_type = "";
		boolean ismuilty_file;
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (int i = 0; i < list.size(); i++) {
			File file = list.get(i);
			// A single folder anywhere in the selection aborts the whole share, with no chooser
			// and no message.
			if (file.isDirectory()) {
				return;
			}
			mime_type = Util.getMIMEType(file.getAbsolutePath());
			Uri u = Uri.fromFile(file);
			uris.add(u);
		}
		// Two or more URIs use ACTION_SEND_MULTIPLE with the wildcard type. A single file uses
		// ACTION_SEND with its own MIME type, which is the last type computed in the loop.
		ismuilty_file = (uris.size() > 1)? true:false;
		intent = new Intent(ismuilty_file?android.content.Intent.ACTION_SEND_MULTIPLE:android.content.Intent.ACTION_SEND);
		if(ismuilty_file){
			 intent.setType("*/*");
			 intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}else{
			intent.setType(mime_type);
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		}
		startActivity(Intent.createChooser(intent, getActivity()
				.getResources().getString(R.string.system_share)));
	}

	// 弹出删除对话框
	protected void showdeletedialog(final List<File> list,
			final List<File> arraylist) {
		// list is the selection and arraylist the list on screen. With an empty selection nothing
		// is shown. One item shows its kind, name and modify time; several show only the count.
		String message = "";
		if (list.size() != 0) {
			SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			if (list.size() == 1) {
				File file = list.get(0);
				String time = date.format(file.lastModified());
				if (file.isDirectory()) {
					message = getString(R.string.folder) + "：  " + file.getName()
							+ "\n" + "\n" + getString(R.string.modifytime) + "  "
							+ time;
				} else {
					message =   getString(R.string.file) + "：  " + file.getName()
							+ "\n" + "\n" + getString(R.string.modifytime) + "  "
							+ time;
				}
			} else {
				message = String.format(getString(R.string.makesuredelete), list.size());
			}
			Dialog deletedialog = new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.delete))
					.setMessage(message)
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The deletes run on a worker thread behind the loading
									// dialog; the delete_succ override is expected to close it and
									// redraw.
									startLoading();
									new Thread() {
										public void run() {
											try {
												for (int i = 0; i < list.size(); i++) {
													// Folders are removed with deleteFileOrDirectory.
													// Plain files first go through Util.removefile and
													// are then deleted through Util.deleteFile with the
													// activity context.
													if (list.get(i).isDirectory()) {
														Util.deleteFileOrDirectory(getActivity()  , list.get(i).getAbsolutePath());
													} else {
														Util.removefile(list.get(i));
														Util.deleteFile(getActivity(), list.get(i));
													}
												}
												// The shown list must lose the entries before the
												// selection is cleared; clearing first would leave
												// nothing for removeAll to match. If any exception
												// is thrown, it is only printed and DELETE_SUCC is
												// not sent.
												arraylist.removeAll(list);
												list.clear();
												handler.sendEmptyMessage(DELETE_SUCC);
											} catch (Exception e) {
												e.printStackTrace();
											}
										};
									}.start();
								}
							} ).setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			deletedialog.setCanceledOnTouchOutside(true);
			deletedialog.show();
		}
	 }
	
	/**
	 * Any exception while building or showing the dialog is swallowed, so calling this when the
	 * fragment cannot show a dialog has no effect.
	 */
	protected void showErrorDialog(String message) {
		try {
			Dialog errorDialog = new AlertDialog.Builder(getActivity())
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
			errorDialog.setCanceledOnTouchOutside(true);
			errorDialog.show();
		} catch (Exception e1) {
		}
	}
	
	protected void showLoadingDialog(String msg){
		
		// The dialog's only button is Cancel. When a compressor is running, Cancel drops the
		// progress label and sets zipIsCancel, so the worker reports failure; otherwise it only
		// closes the dialog.
		LayoutInflater picinflater = getActivity().getLayoutInflater();
		View view = picinflater.inflate(R.layout.dialog_zipwaiting,
				(ViewGroup) getActivity().findViewById(R.id.dialog));
		progress_txt = (TextView)view.findViewById(R.id.title_txt);
		progress_txt.setText(msg);
		pop_loading = new AlertDialog.Builder(getActivity()).setView(view).setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(decompression!=null){
					progress_txt = null;
					decompression.zipIsCancel = true;
				}
				pop_loading.dismiss();
				pop_loading = null;
				dialog.dismiss();
			}
		}).create();
		pop_loading.setCanceledOnTouchOutside(false);
		pop_loading.show();
	}
	/**
	 * Set by showLoadingDialog and nulled by its Cancel button or by stopLoadingDialog, so a
	 * non-null value means that dialog is open.
	 */
	protected Dialog pop_loading;	
	/**
	 * Nulls progress_txt before dismissing so that 1001 messages still queued write nowhere.
	 */
	protected void stopLoadingDialog(){
		try {
			if(pop_loading!=null){
				progress_txt = null;
				pop_loading.dismiss();
				pop_loading = null;
			}
		} catch (Exception e) {

		}
	}
	
	// 压缩
	protected void compress(final String name, final List<File> list,
			final List<File> arraylist) {
		// Counts an analytics event on each call. An empty selection only closes any loading
		// dialog and starts no work.
		MobclickAgent.onEvent(getActivity(), "ZIP_COUNT");
		if (list.size() == 0)
			stopLoading();
		else {
			// The compressor is handed the handler so it can report progress while zip runs on the
			// worker thread.
			showLoadingDialog(getString(R.string.ziping));
			new Thread() {
				public void run() {
					decompression = new ZipCompressor();
				    decompression.handleProgress = handler;
					// The archive goes beside the first selected item, for example
					// /sdcard/docs/a.txt with name "pack" gives /sdcard/docs/pack.zip.
					String parentpath = list.get(0).getParent();
					File file = new File(parentpath + "/" + name + ".zip");
					try {
						decompression.zip(list, file);
						// Success needs the file on disk and no cancel. A matching entry already
						// in the list (the overwrite case) is removed before the new one is added,
						// so it is not listed twice.
						if(file.exists() && !decompression.zipIsCancel){
							decompression = null;
							Util.addfile(file);
							if(arraylist.contains(file))
							arraylist.remove(file);
							arraylist.add(file);
						    handler.sendEmptyMessage(ZIP_SUCC);
						}else{
							// On cancel, a missing file or an IOException, the partial archive is
							// deleted and ZIP_FAILED is sent.
							file.delete();
							decompression = null;
							handler.sendEmptyMessage(ZIP_FAILED);
						}
					} catch (IOException e) {
						file.delete();
						decompression = null;
						handler.sendEmptyMessage(ZIP_FAILED);
						e.printStackTrace();
					}
				};
			}.start();
		}
	}

	// 解压
	protected void showunzipdialog(final File file, final List<File> arraylist) {
		// After confirmation, zip archives get the cancellable loading dialog, and rar archives
		// get the plain spinner with no cancel button. A file of neither type is counted by the
		// analytics event but nothing else happens.
		Dialog unzipdialog = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.unzip))
				.setMessage(getString(R.string.makesureunzip) + "("
						+ file.getName() + ")")
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								MobclickAgent.onEvent(getActivity(), "UNZIP_COUNT");
								
								 if(Filetype.isZipType(file)){
									showLoadingDialog(getString(R.string.unziping));
									new Thread() {
										public void run() {
											decompression = new ZipCompressor();
	         								decompression.handleProgress = handler;
											try {
											    // unzipFile is given the shown list, and UNZIP_SUCC
											    // is sent only when the user has not cancelled.
											    decompression.unzipFile(file.getAbsolutePath(), arraylist);
											    if(!decompression.zipIsCancel){
											    	 decompression = null;
								 					 handler.sendEmptyMessage(UNZIP_SUCC);
								 	    	    }else{
								 	    	    	 decompression = null;
								 	    	    	 handler.sendEmptyMessage(UNZIP_FAILED);
								 	    	     }
											} catch (Exception e) {
												decompression = null;
												e.printStackTrace();
										    	handler.sendEmptyMessage(UNZIP_FAILED);
											}
										}
									}.start();
								 }else if(Filetype.isRarType(file)){
									 startLoading();
									new Thread() {
											public void run() {
												decompression = new ZipCompressor();
		         								decompression.handleProgress = handler;
												try {
													 // Extracts into the archive's own folder, trailing
													 // slash included. Success needs both a true return
													 // and no cancel.
													 boolean iscomplete = decompression.unrarFiles(file.getAbsolutePath(), file.getParent()+"/" , arraylist);
											    	 if(iscomplete && !decompression.zipIsCancel){
											    		 decompression = null;
									 					 handler.sendEmptyMessage(UNZIP_SUCC);
									 	    	     }else{
									 	    	    	 decompression = null;
									 	    	    	 handler.sendEmptyMessage(UNZIP_FAILED);
									 	    	     }
												} catch (Exception e) {
													e.printStackTrace();
													decompression = null;
											    	handler.sendEmptyMessage(UNZIP_FAILED);
												}
												}
									  }.start();
								 }
							}
						}).setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		unzipdialog.setCanceledOnTouchOutside(false);
		unzipdialog.show();
	}

	// 重命名
	protected void renamedialog(final List<File> list,
			final List<File> arraylist) {
		// Only the first selected item is renamed. The edit box starts with its full name and the
		// cursor at the end.
		final File file = list.get(0);
		LayoutInflater picinflater = getActivity().getLayoutInflater();
		View layout = picinflater.inflate(R.layout.dialog_rename,
				(ViewGroup) getActivity().findViewById(R.id.dialog));
		final EditText name_txt = (EditText) layout.findViewById(R.id.name_txt);
		name_txt.setText(file.getName());
		name_txt.setSelection(file.getName().length());
		Dialog renamedialog = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.rename)+"：")
				.setView(layout)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String filename = name_txt.getText().toString();
								final String newpath = file.getParent() + "/"
										+ filename;
								// Folders are renamed on a worker thread, and their direct
								// subfolders are first passed to Util.removefile. That pass goes
								// one level deep only; files inside are not passed.
								if (file.isDirectory()) {
									new Thread() {
										public void run() {
											File[] files = file.listFiles();
											if (files != null && files.length > 0) {
												for (int i = 0; i < files.length; i++) {
													if (files[i].isDirectory()) {
														Util.removefile(files[i]);
													}
												}
											}
											final File newfile = new File(newpath);
											// On success the new path is rescanned. The list edits
											// are posted before RENAME_SUCC, and because both go
											// through the same handler queue they run before the
											// hook.
											boolean isRenameSucc = file.renameTo(newfile);
											if (isRenameSucc) {
												Util.ScanFolder(getActivity(), newpath);
												// The lists are edited on the handler's thread,
												// ahead of RENAME_SUCC.
												handler.post(new Runnable() {
													public void run() {
														arraylist.remove(file);
														arraylist.add(newfile);
														if(ResourceManager.favorite_list.contains(file)){
															ResourceManager.favorite_list.remove(file);
															ResourceManager.favorite_list.add(newfile);
														}
													}
												});
												handler.sendEmptyMessage(RENAME_SUCC);
											}else{
												handler.sendEmptyMessage(RENAME_FAILED);
											}
										}
									}.start();
								} else {
									// Plain files are renamed on the calling thread. The rename is
									// tried only when the target is the same path or does not
									// exist yet, so an existing file of that name is never
									// replaced.
									Util.removefile(file);
									File newfile = new File(newpath);
									boolean isRenameSucc = (newfile.equals(file) || !newfile.exists())
											&& file.renameTo(newfile);
									if (isRenameSucc) {
										// On success the new path is reported through
										// Util.updataSystemSql and swapped into the shown list
										// and, if present, the favourites. On failure the old file
										// is passed back to Util.addfile.
										Util.updataSystemSql(getActivity(), new String[] { newpath});
										Util.addfile(newfile);
										arraylist.remove(file);
										arraylist.add(newfile);
										if(ResourceManager.favorite_list.contains(file)){
											ResourceManager.favorite_list.remove(file);
											ResourceManager.favorite_list.add(newfile);
										}
										handler.sendEmptyMessage(RENAME_SUCC);
									}else{
										Util.addfile(file);
										handler.sendEmptyMessage(RENAME_FAILED);
									}
								}
							}
						}).setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		renamedialog.setCanceledOnTouchOutside(true);
		renamedialog.show();
	}

	// 弹出压缩对话框
	protected void compressdialog(final File parent_file,
			final List<File> list, final List<File> arraylist) {
		// Suggests an archive name. A single item drops only its last extension, so
		// "report.final.pdf" becomes "report.final" and a name with no dot is kept whole; several
		// items use the parent folder's name.
		final File parentfile = parent_file;
		LayoutInflater picinflater = getActivity().getLayoutInflater();
		View layout = picinflater.inflate(R.layout.dialog_rename,
				(ViewGroup) getActivity().findViewById(R.id.dialog));
		final EditText name_txt = (EditText) layout.findViewById(R.id.name_txt);
        if(list.size() == 1){
        	String name = list.get(0).getName();
			int position = name.lastIndexOf('.');
			if(position!=-1)
			   name = name.substring(0,position);
		    name_txt.setText(name);
		    name_txt.setSelection(name.length());
        }else{
		    name_txt.setText(parentfile.getName());
		    name_txt.setSelection(parentfile.getName().length());
        }
		Dialog compressdialog = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.zipfile_name)+":")
				.setView(layout)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String filename = name_txt.getText().toString();
								String newpath = parentfile.getAbsolutePath()
										+ "/" + filename + ".zip";
								// If that name is already taken in parent_file, the user is asked
								// before compress runs; otherwise zipping starts at once.
								if (new File(newpath).exists()) {
									makesuredialog(filename, list, arraylist);
								} else {
									compress(filename, list, arraylist);
								}
							}
						}).setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		compressdialog.setCanceledOnTouchOutside(false);
		compressdialog.show();
	}

	// 弹出覆盖对话框
	protected void makesuredialog(final String filename,
			final List<File> list, final List<File> arraylist) {
		// OK goes on to compress with the same name and lists; Cancel closes and nothing is
		// zipped.
		Dialog sizedialog = new AlertDialog.Builder(getActivity())
				.setMessage(getString(R.string.fileexist_makesurecover)+"?")
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								compress(filename, list, arraylist);
							}
						}).setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		sizedialog.setCanceledOnTouchOutside(true);
		sizedialog.show();
	}

	// 文件属性
	protected void showattribute(File file) {
		// file_size is kept in a field because, for folders, the background scan fills it later
		// through READFILE_SUCC.
		LayoutInflater picinflater = getActivity().getLayoutInflater();
		View attrwindow = picinflater.inflate(R.layout.dialog_fileproperty,
				(ViewGroup) getActivity().findViewById(R.id.dialog));
		TextView file_name = (TextView) attrwindow
				.findViewById(R.id.file_name);
		
		TextView file_path = (TextView) attrwindow
				.findViewById(R.id.file_path);
		file_size = (TextView) attrwindow
				.findViewById(R.id.file_size);
		TextView file_time = (TextView) attrwindow
				.findViewById(R.id.file_time);
		// Folders show a kind suffix and start an asynchronous count; files show their length at
		// once.
		if (file.isDirectory()) {
			file_name.setText(file.getName() + "   ("+getString(R.string.folder)+")");
			readFilemessage(file.getAbsolutePath());
		} else {
			file_name.setText(file.getName());
			file_size.setText(Util.longtoString(file.length()));
		}
		
		file_path.setText(file.getAbsolutePath());
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String time = date.format(file.lastModified());
		file_time.setText(time);
		Dialog attributedialog = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.fileproperty)+"："  ) 
				.setView(attrwindow)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		attributedialog.setCanceledOnTouchOutside(true);
		attributedialog.show();
	}

	// 获取文件夹的资料
	protected void readFilemessage(final String path) {
		// The lock keeps two scans from mixing counters. The reset is sent straight away so the
		// dialog shows zeros before the walk starts.
		new Thread() {
			public void run() {
				synchronized (CommonFragment.this) {
					foldernum = 0;
					filenum = 0;
					foldersize = 0;
					folderlength = "0B";
					handler.sendEmptyMessage(READFILE_SUCC);
					File file = new File(path);
					File[] files = file.listFiles();
					getFilemessage(files);
				}
			};
		}.start();
	}

	/**
	 * 获取文件夹大小、文件夹数、文件数
	 * 
	 * @param files
	 */
	protected void getFilemessage(File[] files) {
		// Walks the tree depth first. Folders add to foldernum and are entered; files add to
		// filenum and to foldersize. Example: a.txt of 100 B plus sub/b.txt of 50 B gives 1
		// folder, 2 files, 150 B. A null array, such as from an unreadable folder, is skipped.
		int i, tag;
		if (files == null || files.length <= 0) {
			return;
		}
		for (i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				foldernum++;
				tag = i;
				getFilemessage(files[tag].listFiles());
			} else {
				filenum++;
				foldersize = foldersize + files[i].length();
				folderlength = Util.longtoString(foldersize);
			}
			// One message is sent per entry, so the label updates live while the walk runs.
			handler.sendEmptyMessage(READFILE_SUCC);
		}
	}
	
	/**
	 * Album version: only the grid button exists, and it is always highlighted; pressing it just
	 * closes the dialog.
	 */
	protected void showviewdialog(){
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View window = inflater.inflate(R.layout.dialog_showview_album, (ViewGroup) getActivity().findViewById(R.id.dialog));
		Button btn_showview_grid = (Button) window.findViewById(R.id.btn_showview_grid);
		btn_showview_grid.setBackgroundResource(R.drawable.window_choosing);
		btn_showview_grid.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showviewdialog.dismiss();
			}
		});
		showviewdialog = new AlertDialog.Builder(getActivity() )
		.setTitle(getString(R.string.showview))
		.setView(window).create();
		 
		showviewdialog.setCanceledOnTouchOutside(true);
		showviewdialog.show();
	}
	/**
	 * flag decides whether the choice is stored in mediaview_mode or view_mode. The parameter
	 * hides the field of the same name, so the layout follows the value passed in.
	 */
	protected void showviewdialog(int frag_type){
		final boolean flag = FragmentType.isMediaView_exceptMusic_Fragment(frag_type);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View window;
		// These screen codes get the layout with an extra third button, which always writes
		// view_mode, even when flag is true.
		if(frag_type == 106 || frag_type == 109
				|| frag_type == 114 || frag_type == 107 || frag_type == 108){
			window = inflater.inflate(R.layout.dialog_showview, (ViewGroup) getActivity().findViewById(R.id.dialog));
			Button btn_showview_listforsort = (Button) window.findViewById(R.id.btn_showview_picture);
			if(ResourceManager.view_mode == 503){
			    btn_showview_listforsort.setBackgroundResource(R.drawable.window_choosing);
			}
			btn_showview_listforsort.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ResourceManager.view_mode                  = 503;
					switchViewType();
					showviewdialog.dismiss();
				}
			});
		}else{
			window = inflater.inflate(R.layout.dialog_showview_tow, (ViewGroup) getActivity().findViewById(R.id.dialog));
		}
	
		// The button matching the stored mode gets the highlighted background. A press stores the
		// new mode, calls the switchViewType hook and closes the dialog.
		Button btn_showview_list = (Button) window.findViewById(R.id.btn_showview_list);
		if(flag){
		   if(ResourceManager.mediaview_mode == 501)
		    btn_showview_list.setBackgroundResource(R.drawable.window_choosing);
		}else{
		  if(ResourceManager.view_mode == 501)
		    btn_showview_list.setBackgroundResource(R.drawable.window_choosing);
		}
		btn_showview_list.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(flag){
				    ResourceManager.mediaview_mode = 501;
				}else{
					ResourceManager.view_mode      = 501;
				}
				switchViewType();
				showviewdialog.dismiss();
			}
		});
		
		Button btn_showview_grid = (Button) window.findViewById(R.id.btn_showview_grid);
		if(flag){
		  if(ResourceManager.mediaview_mode == 502)
		    btn_showview_grid.setBackgroundResource(R.drawable.window_choosing);
		}else {
			 if(ResourceManager.view_mode == 502)
		    btn_showview_grid.setBackgroundResource(R.drawable.window_choosing);
		}
		btn_showview_grid.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(flag){
				    ResourceManager.mediaview_mode = 502;
				}else{
					ResourceManager.view_mode      = 502;
				}
				switchViewType();
				showviewdialog.dismiss();
			}
		});
		showviewdialog = new AlertDialog.Builder(getActivity() )
		.setTitle(getString(R.string.showview))
		.setView(window).create();
		 
		showviewdialog.setCanceledOnTouchOutside(true);
		showviewdialog.show();
	}
	
	protected void switchViewType(){
		
	}
	
	/**
	 * Non-album screens get the full eight-button dialog. The album version offers only the 401,
	 * 402, 407 and 408 codes.
	 */
	protected void showsortdialog(int curSortType, boolean isAlbum){
		if(!isAlbum){
			 showsortdialog(curSortType);
		} else{
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View window = inflater.inflate(R.layout.dialog_sort_album, (ViewGroup) getActivity().findViewById(R.id.dialog));
			Button btn_name_up = (Button) window.findViewById(R.id.btn_name_up);
			btn_name_up.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				   updata_sortview(401);
				   sortdialog.dismiss();
				}
			});
			Button btn_name_down = (Button) window.findViewById(R.id.btn_name_down);
			btn_name_down.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				  
					updata_sortview(402);
					   sortdialog.dismiss();
				}
			});
			Button btn_date_up = (Button) window.findViewById(R.id.btn_date_up);
			btn_date_up.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
			 
					updata_sortview(407);
					   sortdialog.dismiss();
				}
			});
			Button btn_date_down = (Button) window.findViewById(R.id.btn_date_down);
			btn_date_down.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				 
					updata_sortview(408);
					   sortdialog.dismiss();
				}
			});
			// Highlights the button for the current code; a code with no button here leaves all of
			// them plain.
			switch (curSortType) {
			case 401:
				btn_name_up.setBackgroundResource(R.drawable.window_choosing);
				break;
			case 402:
				btn_name_down.setBackgroundResource(R.drawable.window_choosing);
				break;
			case 407:
				btn_date_up.setBackgroundResource(R.drawable.window_choosing);
				break;
			case 408:
				btn_date_down.setBackgroundResource(R.drawable.window_choosing);
				break;
			}
			sortdialog = new AlertDialog.Builder(getActivity() )
			.setTitle(getString(R.string.sort))
			.setView(window).create();
			 
			sortdialog.setCanceledOnTouchOutside(true);
			sortdialog.show();
		}
		
	}
	
	/**
	 * Each button passes its fixed code, 401 to 408, to the updata_sortview hook and then closes
	 * the dialog. The current code's button is highlighted.
	 */
	protected void showsortdialog(int curSortType){
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View window = inflater.inflate(R.layout.dialog_sort, (ViewGroup) getActivity().findViewById(R.id.dialog));
		Button btn_name_up = (Button) window.findViewById(R.id.btn_name_up);
		btn_name_up.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			   updata_sortview(401);
			   sortdialog.dismiss();
			}
		});
		Button btn_name_down = (Button) window.findViewById(R.id.btn_name_down);
		btn_name_down.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			  
				updata_sortview(402);
				   sortdialog.dismiss();
			}
		});
		Button btn_type_up = (Button) window.findViewById(R.id.btn_type_up);
		btn_type_up.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				updata_sortview(403);
				   sortdialog.dismiss();
			}
		});
		Button btn_type_down = (Button) window.findViewById(R.id.btn_type_down);
		btn_type_down.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				updata_sortview(404);
				   sortdialog.dismiss();
			}
		});
		Button btn_size_up = (Button) window.findViewById(R.id.btn_size_up);
		btn_size_up.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				updata_sortview(405);
				   sortdialog.dismiss();
			}
		});
		Button btn_size_down = (Button) window.findViewById(R.id.btn_size_down);
		btn_size_down.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				updata_sortview(406);
				   sortdialog.dismiss();
			}
		});
		Button btn_date_up = (Button) window.findViewById(R.id.btn_date_up);
		btn_date_up.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		 
				updata_sortview(407);
				   sortdialog.dismiss();
			}
		});
		Button btn_date_down = (Button) window.findViewById(R.id.btn_date_down);
		btn_date_down.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			 
				updata_sortview(408);
				   sortdialog.dismiss();
			}
		});
		switch (curSortType) {
		case 401:
			btn_name_up.setBackgroundResource(R.drawable.window_choosing);
			break;
		case 402:
			btn_name_down.setBackgroundResource(R.drawable.window_choosing);
			break;
		case 403:
			btn_type_up.setBackgroundResource(R.drawable.window_choosing);
			break;
		case 404:
			btn_type_down.setBackgroundResource(R.drawable.window_choosing);
			break;
		case 405:
			btn_size_up.setBackgroundResource(R.drawable.window_choosing);
			break;
		case 406:
			btn_size_down.setBackgroundResource(R.drawable.window_choosing);
			break;
		case 407:
			btn_date_up.setBackgroundResource(R.drawable.window_choosing);
			break;
		case 408:
			btn_date_down.setBackgroundResource(R.drawable.window_choosing);
			break;
		}
		sortdialog = new AlertDialog.Builder(getActivity() )
		.setTitle(getString(R.string.sort))
		.setView(window).create();
		 
		sortdialog.setCanceledOnTouchOutside(true);
		sortdialog.show();
	}
	
	/**
	 * Subclasses re-sort their lists here, using the code the sort dialog passed in.
	 */
	protected void updata_sortview(int sort_type) {
	
	}
	 
	//创建新文件和文件夹的对话框
	protected void showcreatedialog(final String foldertype, final String path, final List<File> list){
		// The mode comes from the title: only the exact createnewfolder string followed by the
		// full-width colon creates a folder. Any other title creates a .txt file.
		LayoutInflater picinflater = getActivity().getLayoutInflater();
		View layout = picinflater.inflate(R.layout.dialog_rename,
				(ViewGroup) getActivity().findViewById(R.id.dialog));
		final EditText name_txt = (EditText) layout.findViewById(R.id.name_txt);
		
		Dialog createfolderdialog = new AlertDialog.Builder(getActivity())
				.setTitle(foldertype)
				.setView(layout)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String filename;
								File file;
								if(foldertype.equals(getString(R.string.createnewfolder)+"：")){
									// The trailing slash is dropped by the File constructor, so
									// /sdcard plus "new" gives /sdcard/new. The list is updated
									// only when creation succeeds, but CREATE_SUCC is sent either
									// way.
									filename=name_txt.getText().toString() + "/" ;
									file = new File(path+"/"+filename);
									if(!file.exists()){
		
									    boolean isSucc = Util.createNewFolder(getActivity(),path + "/" + filename);
									    if(isSucc){
									       list.add(file);
									       Util.addfile(file);
									    }
									    handler.sendEmptyMessage(CREATE_SUCC);
									}else{
										// An existing name only shows a toast; no message is sent
										// and nothing is created.
										Toast.makeText(getActivity(), getString(R.string.folder_exsited), Toast.LENGTH_SHORT).show();
									}
								}else {
									filename=name_txt.getText().toString()  + ".txt";
									file = new File(path+"/"+filename);
									if(!file.exists()){
										// Exceptions from file creation are only printed, and in
										// that case CREATE_SUCC is not sent.
										try {
											boolean isSucc = Util.createNewFile(getActivity(),path + "/" + filename);
											if(isSucc){
										       list.add(file);
										       Util.addfile(file);
											 }
										   handler.sendEmptyMessage(CREATE_SUCC);
								 
										} catch (Exception e) {
											e.printStackTrace();
										}
									}else{
										Toast.makeText(getActivity(), getString(R.string.txt_exsited), Toast.LENGTH_SHORT).show();
									}
								}
							}
						}).setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		createfolderdialog.setCanceledOnTouchOutside(true);
		createfolderdialog.show();
	}
	
	/**
	 * Three choices: start a hotspot, open the system Wi-Fi settings with request code 0, or close
	 * the dialog.
	 */
	protected void creatNoWiFiDialog() {
		Dialog noWiFiDialog = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.no_connect))
				.setMessage(getString(R.string.no_wifi_when_send_message))
				.setPositiveButton(getString(R.string.create_ap), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						createapdialog();
						dialog.dismiss();
					}
				} ).setNeutralButton(getString(R.string.join_network), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), 0);
						dialog.dismiss();
					}
				}).setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		noWiFiDialog.setCanceledOnTouchOutside(true);
		noWiFiDialog.show();
	}
	
	protected void createapdialog() {
		startLoading();
		// The hotspot name is the fixed prefix joined to ResourceManager.localName by an
		// underscore.
		String ap_name = "FileMaster" + "_" + ResourceManager.localName;
		WifiUtils.setWifiApEnabled(ap_name, "", new ApCreateListener() {
			@Override
			public void onSuccss() {
				// Both callbacks do their UI work through runOnUiThread. On success the spinner
				// closes and the success screen opens; on error the error dialog shows and then
				// the spinner closes.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						stopLoading();
						getActivity().startActivity(new Intent(getActivity(), CreateApSuccActivity.class));
					}
				});
			}
			@Override
			public void onError() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showErrorDialog(getString(R.string.create_ap_failed));
						stopLoading();
					}
				});
			}
		});
	}

	/**
	 * The base always returns false; subclasses override it to return true.
	 */
	public boolean onBackPressed() {
		return false;
	}
	
	protected void topmenu_control(int i){
		
	} 
	
	
	public void startWaiting() {
		try {
			// Skipped for screen codes 116 and 108, while the host's own loading animation is
			// running, or when there is no root_layout. Errors, including a host that is not a
			// HomeActivity, are swallowed.
			if(frag_type == 116 ||
				frag_type == 108)
				return;
			HomeActivity homeAct = (HomeActivity) getActivity();
			if(homeAct.isHomeLoadingAnimRunning()){
				return;
			}
			if (rootView == null) {
				return;
			}
			ViewGroup root = (ViewGroup) rootView
					.findViewById(R.id.root_layout);
			if (root == null) {
				return;
			}
			// A fresh waiting view is inflated, centred with RelativeLayout rules, added to
			// root_layout, and its frame animation started.
			WaitingView = LayoutInflater.from(getActivity()).inflate(
					R.layout.homeloadinganim_layout, null);
			waiting_img = (ImageView) WaitingView.findViewById(R.id.waiting_img);
			waiting_animation = (AnimationDrawable) waiting_img.getDrawable();
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			param.addRule(RelativeLayout.CENTER_IN_PARENT);
			WaitingView.setLayoutParams(param);
			root.addView(WaitingView);
			WaitingView.setVisibility(View.VISIBLE);
			waiting_animation.start();
		} catch (Exception e) {

		}
	}

	public void stopWaiting() {
		try {
			// The skip set here also has 115, which startWaiting does not skip.
			if(frag_type == 116 ||
				frag_type == 108 ||
				frag_type == 115){
				return;
			}
			HomeActivity homeAct = (HomeActivity) getActivity();
			// The host's animation is stopped too. This fragment's view is only stopped and
			// hidden, not removed from its parent.
			homeAct.stopLoadingAnim();
			if (WaitingView != null && waiting_animation != null) {
				waiting_animation.stop();
				WaitingView.setVisibility(View.GONE);
			}
		} catch (Exception e) {

		}
	}
	
	
}
