/*
 * Adds waits that poll what a page shows, because content appears only after a worker thread posts
 * back: a text view's text, a list's row count and the latest alert dialog's message. Each wait
 * builds on waitFor and then reads the view again. tab clicks a footer tab of the main activity
 * and then runs idle.
 */
package com.xc.showflowx;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowAlertDialog;

/** Waits on what a page shows once its worker thread has posted back. */
public abstract class PageTestBase extends AppTestBase {

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected void waitText(final int id, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// view(id) can be null until the page is shown, so it is checked before the text
				// is read.
				return view(id) != null && text.equals(text(id));
			}
		});
	}

	/** The list with id once its adapter holds n rows. */
	protected ListView rows(final int id, final int n) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) view(id);
				return list != null && list.getCount() == n && list.getAdapter().getCount() == n;
			}
		});
		return (ListView) view(id);
	}

	/** The latest alert dialog once it shows message. */
	protected AlertDialog alert(final String message) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected void tab(int id) {
		main.findViewById(id).performClick();
		idle();
	}
}
