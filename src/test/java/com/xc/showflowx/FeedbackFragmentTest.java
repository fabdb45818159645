/*
 * Exercises the feedback screen against the test server. An empty submit is refused with a dialog,
 * and a submitted text shows up first in the history list. A row with a reply is marked unread and
 * opens the details screen, which shows the reply and the original question. Each test logs in
 * first and enters the screen through open.
 */
package com.xc.showflowx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class FeedbackFragmentTest extends PageTestBase {

	/** The top bar's more icon, then SettingsFragment's feedback entry. */
	private void open() {
		click(R.id.imageView_top_more);
		click(R.id.textView_more_feedback);
		assertTrue(current() instanceof FeedbackFragment);
	}

	private static String context(ListView list, int position) {
		// Only rows already laid out by populateItems exist as children, so callers populate the
		// list first.
		View row = list.getChildAt(position);
		return ((TextView) row.findViewById(R.id.textView_feedback_item_context)).getText().toString();
	}

	@Test
	public void emptyTextIsRefused() throws Exception {
		login();
		open();
		click(R.id.button_feedback_submit);
		alert("请填写反馈内容！");
	}

	@Test
	public void submittedTextAppearsInTheList() throws Exception {
		login();
		open();
		((EditText) view(R.id.feedback_content)).setText("希望增加夜间流量包");
		click(R.id.button_feedback_submit);
		alert("提交成功，感谢您的反馈！").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle lets the dialog close and the following navigation finish before the screen is
		// opened again.
		idle();
		open();
		click(R.id.feedback_radioButton_back);
		// Four rows: the new entry on top of the three the server holds before it, as the reply
		// test sees.
		ListView list = rows(R.id.feedback_listView, 4);
		shadowOf(list).populateItems();
		assertEquals("希望增加夜间流量包", context(list, 0));
	}

	@Test
	public void replyOpensInDetails() throws Exception {
		login();
		open();
		loadsOnUiThread(FeedbackFragment.class, R.id.feedback_listView, new Runnable() {
			public void run() {
				click(R.id.feedback_radioButton_back);
			}
		});
		ListView list = rows(R.id.feedback_listView, 3);
		shadowOf(list).populateItems();
		assertEquals("首页显示的剩余流量和短信查询的不一致？", context(list, 1));
		// Row 1 has an unread reply and shows the red point, while row 2 has none.
		View unread = list.getChildAt(1).findViewById(R.id.textView_feedback_item_red_point);
		assertEquals(View.VISIBLE, unread.getVisibility());
		assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.textView_feedback_item_red_point).getVisibility());
		list.getChildAt(1).performClick();
		idle();
		assertTrue(current() instanceof FeedbackDdtailsFragment);
		// The reply is fetched after the details screen opens, so the test waits for the text
		// instead of reading it at once.
		waitText(R.id.feedback_replyContext, "您好，流量数据每5分钟同步一次，稍后刷新即可一致。");
		assertEquals("首页显示的剩余流量和短信查询的不一致？", text(R.id.feedback_content));
	}
}
