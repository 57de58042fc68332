package com.velvatra.filemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdsActivityTest {

	@Test
	public void purchaseThroughTheHomeHelperEndsUnpaid() {
		Robolectric.setupActivity(HomeActivity.class);
		RemoveAdsActivity activity = Robolectric.setupActivity(RemoveAdsActivity.class);

		assertTrue(activity.isFinishing());
		assertEquals(0, activity.getSharedPreferences("KEY_PURCHASED", 0).getInt("KEY_PURCHASED", -1));
	}
}
