/*
 * Checks the notice list and the pushed message list reached from the More tab, using the page
 * helpers to wait for lists and titles filled after a worker thread posts back. A notice with a
 * link must start a view intent for that link; one without opens its detail page. The push test
 * follows the unread count from settings to the tab badge and the list's red points, through
 * opening a push, and back out to the More page.
 */
package com.xc.showflowx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ListView;

import com.ixrara.comm.Constant;

import org.junit.Test;

/** MoreFragment with its notices (NotifyFragment) and pushed messages (PushsFragment). */
public class MessagesTest extends PageTestBase {

	private String page() {
		// The HTML last handed to the web view through loadDataWithBaseURL, as recorded by the
		// Robolectric shadow.
		return shadowOf((WebView) view(R.id.webView_view)).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Builds the row at position through the adapter, optionally reusing a view, and gives its red
	 * point's visibility. Passing another row's view checks that reuse resets the point.
	 */
	private int point(Adapter adapter, int position, View reused, ListView list) {
		return adapter.getView(position, reused, list).findViewById(R.id.textView_pushs_item_red_point).getVisibility();
	}

	@Test
	public void noticeWithLinkOpensViewerAndOtherOpensItsDetail() throws Exception {
		login();
		tab(R.id.radioButton_footer_more);
		loadsOnUiThread(NotifyFragment.class, R.id.listView_notify_list, new Runnable() {
			public void run() {
				click(R.id.linearLayout_home_notify);
			}
		});
		// Waits for four notices. Row 0 carries a link and row 1 does not, as the following
		// asserts show.
		ListView list = rows(R.id.listView_notify_list, 4);
		shadowOf(list).performItemClick(0);
		// A notice with a link starts an ACTION_VIEW intent for its URL instead of opening a
		// fragment.
		Intent viewer = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(app.getString(R.string.baseUrl) + "?notice=1", viewer.getDataString());
		shadowOf(list).performItemClick(1);
		assertTrue(current() instanceof NotifyDetaileFragment);
		waitText(R.id.textView_web_view_title, "系统维护通知");
		assertTrue(page().contains("本周日凌晨2:00至4:00系统维护"));
	}

	@Test
	public void openingAnUnreadPushMarksItReadAndTheCountFalls() throws Exception {
		// Two unread messages are preset, so the badge and the More count start at 2.
		settings.edit().putInt(Constant.UNREAD_MSG_NUM, 2).commit();
		login();
		tab(R.id.radioButton_footer_more);
		assertEquals(View.VISIBLE, main.findViewById(R.id.textView_red_point).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.textView_more_message_unread).getVisibility());
		assertEquals("2", text(R.id.textView_more_message_unread));
		loadsOnUiThread(PushsFragment.class, R.id.listView_pushs_list, new Runnable() {
			public void run() {
				click(R.id.linearLayout_home_pushs);
			}
		});
		ListView list = rows(R.id.listView_pushs_list, 4);
		Adapter adapter = list.getAdapter();
		// Row 1 is an unread push and row 0 a read one. Row 0's point must be hidden even when it
		// is drawn into row 1's view, where the point was showing.
		View unread = adapter.getView(1, null, list);
		assertEquals(View.VISIBLE, unread.findViewById(R.id.textView_pushs_item_red_point).getVisibility());
		assertEquals(View.GONE, point(adapter, 0, unread, list));
		shadowOf(list).performItemClick(1);
		assertTrue(current() instanceof PushsDetaileFragment);
		waitText(R.id.textView_web_view_title, "系统维护通知");
		assertTrue(page().contains("本周日凌晨系统维护"));
		// Opening the unread push lowers the stored count from 2 to 1.
		assertEquals(1, settings.getInt(Constant.UNREAD_MSG_NUM, 0));
		click(R.id.imageView_top_back);
		// Once back and the list holds four rows again, row 1 must now be read while row 2 is
		// still unread.
		list = rows(R.id.listView_pushs_list, 4);
		assertEquals(View.GONE, point(list.getAdapter(), 1, null, list));
		assertEquals(View.VISIBLE, point(list.getAdapter(), 2, null, list));
		click(R.id.imageView_top_back);
		// One unread message remains, so the count reads 1 and the tab badge stays.
		assertEquals("1", text(R.id.textView_more_message_unread));
		assertEquals(View.VISIBLE, main.findViewById(R.id.textView_red_point).getVisibility());
	}
}
