package com.velvatra.testsupport;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.velvatra.filemaster.HomeActivity;
import com.velvatra.filemasterlocal.R;

import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Drives screens as a user does: the left menu, action-bar menu items, rows and dialog views. */
public final class UiDrive {

	private UiDrive() {
	}

	/** Opens the left menu, taps its entry with the given id and lets the menu close (the content swaps then). */
	public static void leftMenu(HomeActivity home, long id) {
		if (!home.getSlidingMenu().isFirstMenuShowing()) {
			home.openleftmenu();
			AppHost.idle(1000);
		}
		AdapterView<?> list = (AdapterView<?>) home.findViewById(R.id.leftmenulist);
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemIdAtPosition(i) == id) {
				list.performItemClick(null, i, id);
				AppHost.idle(1000);
				return;
			}
		}
		throw new AssertionError("no left menu entry " + id);
	}

	/** Taps a button (search, settings, exit) of the cell below the left menu's rows. */
	public static void leftMenuButton(HomeActivity home, int viewId) {
		ListView menu = (ListView) home.findViewById(R.id.leftmenulist);
		menu.getAdapter().getView(menu.getCount() - 1, null, menu).findViewById(viewId).performClick();
	}

	/** Taps the entry with this id in a bottom grid or a more list. */
	public static void menu(AdapterView<?> menu, int id) {
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (menu.getAdapter().getItemId(i) == id) {
				menu.performItemClick(null, i, id);
				return;
			}
		}
		throw new AssertionError("no menu entry " + id);
	}

	/** An action-bar item as the ABS menu hands it to onOptionsItemSelected. */
	public static MenuItem item(final int id) {
		return (MenuItem) Proxy.newProxyInstance(UiDrive.class.getClassLoader(), new Class<?>[] {MenuItem.class},
				(proxy, m, args) -> m.getName().equals("getItemId") ? Integer.valueOf(id) : null);
	}

	/** Taps row i of a list or grid. */
	public static void tap(AdapterView<?> list, int i) {
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
		AppHost.idle(100);
	}

	/** Long-presses row i of a list or grid. */
	public static void press(AdapterView<?> list, int i) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
		AppHost.idle(100);
	}

	/** Clicks a view of the latest dialog. */
	public static void inDialog(int viewId) {
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(viewId).performClick();
		AppHost.idle(100);
	}

	/** Types the name (if any) into the latest dialog's field and presses OK; returns that dialog. */
	public static AlertDialog answer(String name) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (name != null)
			((EditText) d.findViewById(R.id.name_txt)).setText(name);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(10);
		return d;
	}

	public static void ok() {
		button(DialogInterface.BUTTON_POSITIVE);
	}

	/** Waits for an alert dialog other than the given one (or null) to show, and returns it. */
	public static AlertDialog dialogAfter(final AlertDialog previous) throws Exception {
		AppHost.until(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d != previous && d.isShowing();
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a button (AlertDialog.BUTTON_POSITIVE, ...) of the latest alert dialog. */
	public static void button(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		AppHost.idle(100);
	}
}
