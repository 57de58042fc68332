package com.velvatra.filemaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.velvatra.common.DB;
import com.velvatra.common.ResourceManager;
import com.velvatra.filemasterlocal.R;
import com.velvatra.testsupport.AppHost;

import java.io.File;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives HomeActivity the way a user does: pages, rows, the bottom and more menus, options and dialogs. */
public abstract class HomeJobs {

	protected File root;
	protected HomeActivity home;

	@Before
	public void freshApp() {
		root = AppHost.freshStorage();
		DB.createNew();
		ResourceManager.copy_list.clear();
		ResourceManager.recycle_list.clear();
		ResourceManager.favorite_list.clear();
		ResourceManager.album_list.clear();
		ResourceManager.picture_list.clear();
		ResourceManager.video_list.clear();
		ResourceManager.music_list.clear();
		ResourceManager.all_list.clear();
		ResourceManager.view_mode = 501;
		ResourceManager.mediaview_mode = 502;
		ResourceManager.instance().displayHideFile = false;
		ResourceManager.instance().showThumb = true;
		ResourceManager.instance().showFileInfo = true;
		ShadowAlertDialog.reset();
	}

	protected void start() {
		home = Robolectric.setupActivity(HomeActivity.class);
		AppHost.idle(1000);
		while (shadowOf(home).getNextStartedActivity() != null) {
			// the promotion screen and the like, started by onCreate
		}
	}

	/** Opens the left menu and taps the row with this id; the screen swaps once the menu has closed. */
	protected void openFromMenu(int id) {
		home.openleftmenu();
		AppHost.idle(1000);
		ListView list = (ListView) home.findViewById(R.id.leftmenulist);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItemId(i) == id) {
				list.performItemClick(null, i, id);
				AppHost.idle(1000);
				return;
			}
		}
		throw new AssertionError("no menu row " + id);
	}

	protected CommonFragment screen() {
		return (CommonFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	protected FolderViewPagerFragment folderView() {
		return (FolderViewPagerFragment) home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	protected LocalFileManagerFragment page(int i) {
		return (LocalFileManagerFragment) folderView().mAdapter.getItem(i);
	}

	/** Taps a row of the list the page shows. */
	protected void tap(LocalFileManagerFragment p, File f) {
		p.dir_listview.performItemClick(null, p.arraylist.indexOf(f), 0);
	}

	protected void longPress(LocalFileManagerFragment p, File f) {
		AdapterView<?> list = p.dir_listview;
		list.getOnItemLongClickListener().onItemLongClick(list, null, p.arraylist.indexOf(f), 0);
	}

	/** Taps the entry with this id in the bottom grid or in the more list. */
	protected static void menu(AdapterView<?> menu, int id) {
		ListAdapter a = (ListAdapter) menu.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (a.getItemId(i) == id) {
				menu.getOnItemClickListener().onItemClick(menu, null, i, id);
				return;
			}
		}
		throw new AssertionError("no menu entry " + id);
	}

	/** Picks an item of the options menu the current screen builds. */
	protected void option(int id) {
		MenuBuilder m = new MenuBuilder(home);
		home.onPrepareOptionsMenu(m);
		home.onOptionsItemSelected(m.findItem(id));
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Types a name into the latest dialog's field and presses OK. */
	protected static void answer(String name) {
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.name_txt)).setText(name);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(10);
	}

	protected static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(10);
	}

	protected static File mk(File dir, String name, String text) throws Exception {
		return AppHost.write(new File(dir, name), text);
	}

}
