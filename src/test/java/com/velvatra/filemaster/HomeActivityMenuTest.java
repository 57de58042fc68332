package com.velvatra.filemaster;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velvatra.filemasterlocal.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityMenuTest {

	@Test
	public void backOpensTheMenuAndAChoiceSwapsTheContentOnceItHasClosed() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		home.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(home.getSlidingMenu().isFirstMenuShowing());

		home.switchContent(212);
		assertFalse(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RecycleBinFragment);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(home.getSlidingMenu().isFirstMenuShowing());
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RecycleBinFragment);
	}
}
