package com.telvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.telvalor.activities.BBLauncher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LauncherTest extends AppHarness {

	@Test
	public void firstRunStoresUserAndShowsWelcomeAndDashboard() {
		BBLauncher activity = Robolectric.buildActivity(BBLauncher.class).setup().get();
		SharedPreferences settings = activity.getSharedPreferences("BBPrefsFile", 0);
		assertFalse(settings.getString("bbuid", "").isEmpty());
		assertEquals(1, settings.getInt("openCount", 0));
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(welcome);
		assertTrue(welcome.isShowing());
		for (int id : new int[] {R.id.btn_search, R.id.btn_wishlist, R.id.btn_bookshelf, R.id.btn_notifications,
				R.id.btn_bestsellers, R.id.btn_freebooks, R.id.btn_deals, R.id.btn_recommendations, R.id.btn_lists})
			assertNotNull(activity.findViewById(id));
	}
}
