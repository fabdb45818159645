/*
 * Checks the screen opened from the top bar's more button. Each entry must open its page, and Back
 * must return to settings. Logging out must clear the cached usage but keep the number, then start
 * the login activity and finish main.
 */
package com.xc.showflowx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsFragmentTest extends AppTestBase {

	private void openSettings() throws Exception {
		login();
		click(R.id.imageView_top_more);
		assertTrue(current() instanceof SettingsFragment);
	}

	@Test
	public void eachEntryOpensItsPage() throws Exception {
		settings.edit().putString("username", "user").putString("password", "pass").commit();
		openSettings();
		// entries and pages are parallel arrays: the entry at i must open the fragment class at i.
		int[] entries = { R.id.textView_more_item_recharge, R.id.textView_more_consume, R.id.textView_more_item_link,
				R.id.textView_more_feedback, R.id.textView_more_instal };
		Class<?>[] pages = { PrepaidFragment.class, ConsumeFragment.class, FTPServerControlFragment.class,
				FeedbackFragment.class, InstalFragment.class };
		for (int i = 0; i < entries.length; i++) {
			click(entries[i]);
			assertEquals(pages[i], current().getClass());
			// Back is sent to the main activity as a key event, and the settings fragment must be
			// current again before the next entry is clicked.
			main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			assertTrue(current() instanceof SettingsFragment);
		}
	}

	@Test
	public void logoutClearsCachedUsageAndReturnsToLogin() throws Exception {
		openSettings();
		// Waits for a positive pk_total, so the 0 asserted below shows that logout reset the
		// value, not that it was never stored.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return settings.getLong("pk_total", 0) > 0;
			}
		});
		click(R.id.linearLayout_more_relogin);
		// Logout asks first; the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The -1 and null defaults make a missing key fail: pk_total must be stored as 0 and
		// pklist as empty text.
		assertEquals(0, settings.getLong("pk_total", -1));
		assertEquals("", settings.getString("pklist", null));
		assertEquals(MOBILE, settings.getString("mobile", ""));
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
