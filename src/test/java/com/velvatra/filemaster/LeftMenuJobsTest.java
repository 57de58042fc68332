/*
 * Drives the home screen's left menu under Robolectric and checks what each action leaves behind
 * in static state, shared preferences and views. Rows are found by adapter item id rather than by
 * position, because positions shift as sections fold, so the helpers turn an id into its current
 * position before clicking. Each test calls start() before it touches home.
 */
package com.velvatra.filemaster;

import static com.velvatra.testsupport.UiDrive.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.filemasterlocal.R;
import com.velvatra.testsupport.AppHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LeftMenuJobsTest extends HomeJobs {

	/**
	 * Looked up again on each call, so it reflects whatever list is attached to the home view at
	 * that moment.
	 */
	private ListView menuList() {
		return (ListView) home.findViewById(R.id.leftmenulist);
	}

	/**
	 * Collects the item id of every row except the last one, which the loop bound getCount() - 1
	 * leaves out; a folded section's rows simply drop out of this list.
	 */
	private List<Long> rowIds() {
		List<Long> ids = new ArrayList<Long>();
		ListAdapter a = menuList().getAdapter();
		for (int i = 0; i < a.getCount() - 1; i++)
			ids.add(a.getItemId(i));
		return ids;
	}

	private void tapRow(long id) {
		// The position is the id's index in rowIds(), so the row must be visible; an absent id
		// gives indexOf -1 and a click at position -1.
		menuList().performItemClick(null, rowIds().indexOf(id), id);
	}

	@Test
	public void renameThisDeviceAndAnEmptyNameIsIgnored() {
		start();
		home.findViewById(R.id.localname_layout).performClick();
		answer("Kitchen tablet");
		assertEquals("Kitchen tablet", ResourceManager.localName);
		assertEquals("Kitchen tablet", PreferenceManager.getDefaultSharedPreferences(home).getString("KEY_LOCALNAME", null));
		home.findViewById(R.id.localname_layout).performClick();
		// An empty answer must leave the earlier name in place rather than clear it.
		answer("");
		assertEquals("Kitchen tablet", ResourceManager.localName);
	}

	@Test
	public void sectionsFoldAndUnfold() {
		start();
		home.openleftmenu();
		AppHost.idle(1000);
		assertTrue(rowIds().contains(219L));
		// Folding by row 232 removes rows 219 and 220 while row 217 stays listed.
		tapRow(232);
		assertFalse(rowIds().contains(219L));
		assertFalse(rowIds().contains(220L));
		assertTrue(rowIds().contains(217L));
		tapRow(234);
		assertFalse(rowIds().contains(212L));
		tapRow(232);
		assertTrue(rowIds().contains(219L));
		// Read while the 234 section is still folded; getBoolean's default of true would pass only
		// if nothing were stored, so false proves a write.
		assertFalse(home.getSharedPreferences("LEFTMENU_STATE", 0).getBoolean("LocalToolsViewShow", true));
	}

	@Test
	public void helpBubbleShowsUntilTapped() {
		start();
		home.openleftmenu();
		AppHost.idle(1000);
		// Opening the menu the first time shows the help bubble, which Robolectric records as the
		// latest popup.
		PopupWindow bubble = shadowOf(home.getApplication()).getLatestPopupWindow();
		assertTrue(bubble.isShowing());
		bubble.getContentView().performClick();
		assertFalse(bubble.isShowing());
		assertTrue(home.getSharedPreferences("LEFTMENU_HELP", 0).getBoolean("LEFTMENU_HELP", false));
		home.getSlidingMenu().showContent();
		AppHost.idle(1000);
		home.openleftmenu();
		AppHost.idle(1000);
		// The same instance after reopening means no second bubble was shown once LEFTMENU_HELP
		// was stored.
		assertTrue(bubble == shadowOf(home.getApplication()).getLatestPopupWindow());
	}

	@Test
	public void storageCellShowsFreeOverTotal() {
		start();
		ListAdapter a = menuList().getAdapter();
		// The storage cell is the row whose id is 1000000000, and indexOf gives its position for
		// getView.
		int cell = rowIds().indexOf(1000000000L);
		TextView free = (TextView) a.getView(cell, null, menuList()).findViewById(R.id.txt_free_memory);
		// Recomputes availablesize and allsize for the storage paths so the expected free/total
		// text uses the same figures as the cell.
		Util.getdiskSize(ResourceManager.ExternalStoragepaths);
		assertEquals(Util.longtoString(ResourceManager.availablesize) + "/" + Util.longtoString(ResourceManager.allsize),
				free.getText().toString());
	}

	@Test
	public void theStorageAndBottomRowsOpenNothing() {
		start();
		ListView list = menuList();
		// Starting at getCount() - 2 clicks exactly the last two rows, and neither of them may
		// start an activity.
		for (int i = list.getCount() - 2; i < list.getCount(); i++)
			list.performItemClick(null, i, list.getItemIdAtPosition(i));
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void backTwiceWithTheMenuOpenExits() {
		start();
		// The first back press opens the sliding menu instead of leaving; the second only shows
		// the exit toast, and the third finishes.
		home.onBackPressed();
		AppHost.idle(1000);
		assertTrue(home.getSlidingMenu().isFirstMenuShowing());
		home.onBackPressed();
		assertEquals(home.getString(R.string.exitapp), ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}
}
