/*
 * Opens the first of three tips from the home page and checks its title and page text. Reading a
 * tip must leave the preset unread message count of 2 unchanged.
 */
package com.xc.showflowx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.ixrara.comm.Constant;

import org.junit.Test;

public class TipsFragmentTest extends PageTestBase {

	@Test
	public void tipOpensItsTextAndKeepsTheUnreadCount() throws Exception {
		settings.edit().putInt(Constant.UNREAD_MSG_NUM, 2).commit();
		login();
		click(R.id.textView_home_tips);
		shadowOf(rows(R.id.listView_tips_list, 3)).performItemClick(0);
		assertTrue(current() instanceof FeedbackDetaileFragment);
		waitText(R.id.textView_web_view_title, "如何查看本月流量使用情况");
		String page = shadowOf((WebView) view(R.id.webView_view)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("在首页即可看到本月已用流量"));
		assertEquals(2, settings.getInt(Constant.UNREAD_MSG_NUM, 0));
	}
}
