package com.velvatra.testsupport;

import android.app.Dialog;
import android.widget.AdapterView;

import com.actionbarsherlock.view.MenuItem;
import com.velvatra.filemaster.HomeActivity;
import com.velvatra.filemasterlocal.R;

import java.lang.reflect.Proxy;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Drives screens as a user does: the left menu, action-bar menu items, rows and dialog views. */
public final class UiDrive {

	private UiDrive() {
	}

	/** Opens the left menu (Back), taps its entry with the given id and lets the menu close. */
	public static void leftMenu(HomeActivity home, long id) {
		if (!home.getSlidingMenu().isFirstMenuShowing()) {
			home.onBackPressed();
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

	/** Presses a button (AlertDialog.BUTTON_POSITIVE, ...) of the latest alert dialog. */
	public static void button(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		AppHost.idle(100);
	}
}
