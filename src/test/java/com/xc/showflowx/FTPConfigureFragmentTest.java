/*
 * Drives the FTP account form through the app. It stores an old user, opens the form from the top
 * bar, and submits a name that breaks the name rule, then a password that breaks the password
 * rule, then a valid pair. A refused entry must leave the stored settings and the open screen
 * unchanged. A valid entry is stored along with port 2121 and returns to the server control
 * screen, whose set button reopens the form filled with the saved name.
 */
package com.xc.showflowx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FTPConfigureFragmentTest extends AppTestBase {

	/**
	 * Fills both fields and presses save. Callers read the outcome from toasts, from settings and
	 * from the current fragment.
	 */
	private void save(String name, String password) {
		((EditText) view(R.id.config_username)).setText(name);
		((EditText) view(R.id.config_password)).setText(password);
		click(R.id.button_link_instal_save);
	}

	@Test
	public void validUserIsSavedAndInvalidOneRefusedWithToast() throws Exception {
		// commit writes synchronously, so the old values are in place before the form reads them.
		settings.edit().putString("username", "old").putString("password", "oldpass").commit();
		login();
		click(R.id.imageView_top_more);
		click(R.id.textView_more_item_link);
		click(R.id.button_link_set);
		// The space in the name fails validation. The next save has a valid name, but the hyphen
		// in the password fails.
		save("bad name", "newpass");
		assertEquals(app.getString(R.string.username_validation_error), ShadowToast.getTextOfLatestToast());
		save("newuser", "bad-pass");
		assertEquals(app.getString(R.string.password_validation_error), ShadowToast.getTextOfLatestToast());
		// a refused entry keeps the screen open to be corrected
		assertTrue(current() instanceof FTPConfigureFragment);
		assertEquals("old", settings.getString("username", null));
		assertEquals("oldpass", settings.getString("password", null));
		save("newuser", "newpass2");
		assertEquals("newuser", settings.getString("username", null));
		assertEquals("newpass2", settings.getString("password", null));
		// No port was entered, yet 2121 is stored once a valid account is saved.
		assertEquals(2121, settings.getInt("portNum", 0));
		assertTrue(current() instanceof FTPServerControlFragment);
		click(R.id.button_link_set);
		assertEquals("newuser", ((EditText) view(R.id.config_username)).getText().toString());
	}
}
