/*
 * Drives the main activity after login. Each footer tab shows its root page, and a sub page hides
 * the footer until back returns to the page before. Pressing back twice on a root page finishes
 * the activity after a toast. The red point follows the unread count kept in settings. Push extras
 * in the start intent open either the message or its link.
 */
package com.xc.showflowx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ixrara.comm.Constant;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

	private void tab(int id) {
		main.findViewById(id).performClick();
		idle();
	}

	private void back() {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// idle lets the page change finish before the next check.
		idle();
	}

	private int footer() {
		return main.findViewById(R.id.linearLayout_main_footer).getVisibility();
	}

	@Test
	public void footerTabsShowTheirRootPages() throws Exception {
		login();
		assertTrue(current() instanceof HomeFragment);
		tab(R.id.radioButton_footer_pk);
		assertTrue(current() instanceof LlPaFragment);
		tab(R.id.radioButton_footer_flowx);
		assertTrue(current() instanceof FlowxFragment);
		tab(R.id.radioButton_footer_more);
		assertTrue(current() instanceof MoreFragment);
		tab(R.id.radioButton_footer_home);
		assertTrue(current() instanceof HomeFragment);
		assertEquals(View.VISIBLE, footer());
	}

	@Test
	public void backLeadsToThePageBeforeAndTwiceOnARootPageExits() throws Exception {
		login();
		tab(R.id.radioButton_footer_more);
		click(R.id.linearLayout_home_notify);
		assertTrue(current() instanceof NotifyFragment);
		assertEquals(View.GONE, footer());
		click(R.id.imageView_top_back);
		assertTrue(current() instanceof MoreFragment);
		assertEquals(View.VISIBLE, footer());
		back();
		// The first back on a root page only warns, and the second one finishes the activity.
		assertEquals("再按一次后退键退出应用程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		back();
		assertTrue(main.isFinishing());
	}

	@Test
	public void redPointFollowsTheUnreadCount() throws Exception {
		login();
		final View point = main.findViewById(R.id.textView_red_point);
		// The count goes to 2 and then to 0, so the point is first shown and then hidden again.
		for (final int unread : new int[] { 2, 0 }) {
			settings.edit().putInt(Constant.UNREAD_MSG_NUM, unread).commit();
			// showUnreadMsg is called from a background thread, and the idle that follows runs
			// whatever it posted to the main thread before the check.
			Thread poll = new Thread() {
				public void run() {
					main.showUnreadMsg();
				}
			};
			poll.start();
			poll.join();
			idle();
			assertEquals(unread > 0 ? View.VISIBLE : View.GONE, point.getVisibility());
		}
	}

	@Test
	public void pushNotificationOpensTheMessageOrItsLink() throws Exception {
		login();
		// A pushType of 2 together with a pushId opens the message detail page.
		openMain(new Intent(app, MainActivity.class).putExtra("pushId", 2).putExtra("pushType", 2));
		assertTrue(current() instanceof PushsDetaileFragment);
		final TextView title = (TextView) view(R.id.textView_web_view_title);
		// The title is loaded after the page opens, so the test waits until it has text.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return title.getText().length() > 0;
			}
		});
		assertEquals("五一流量优惠来啦", title.getText().toString());
		back();
		assertTrue(current() instanceof HomeFragment);

		String link = "http://example.com/push";
		// With a pushlink, a viewer for the link is started and home stays the current page.
		openMain(new Intent(app, MainActivity.class).putExtra("pushId", 2).putExtra("pushlink", link));
		Intent viewer = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(link, viewer.getDataString());
		assertTrue(current() instanceof HomeFragment);
	}
}
