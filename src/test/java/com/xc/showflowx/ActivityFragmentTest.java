/*
 * Checks the activity list's paging and row taps: a page loads only once the last of its 10 rows
 * is in view, and a row opens its link in UrlFragment.
 */
package com.xc.showflowx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ActivityFragmentTest extends PageTestBase {

	private ListView open() throws Exception {
		login();
		loadsOnUiThread(ActivityFragment.class, R.id.listView_activity_list, new Runnable() {
			public void run() {
				click(R.id.textView_home_activity);
			}
		});
		// The first page is expected to hold 10 rows.
		return rows(R.id.listView_activity_list, 10);
	}

	@Test
	public void pageTwoLoadsOnlyWithTheLastRowInView() throws Exception {
		ListView list = open();
		OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// An unchanged count of shown dialogs means no page load began.
		int waits = ShadowDialog.getShownDialogs().size();
		// First visible 0 with 6 shown reaches row 6 of 10, so nothing loads.
		scroll.onScroll(list, 0, 6, 10);
		scroll.onScrollStateChanged(list, OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(waits, ShadowDialog.getShownDialogs().size());
		// 4 + 6 = 10 reaches the last row, so page two loads and adds 2 rows.
		scroll.onScroll(list, 4, 6, 10);
		scroll.onScrollStateChanged(list, OnScrollListener.SCROLL_STATE_IDLE);
		list = rows(R.id.listView_activity_list, 12);
		assertEquals("世界杯观赛流量包", ((Map<?, ?>) list.getAdapter().getItem(10)).get("title"));
	}

	@Test
	public void rowLinkOpensInUrlFragment() throws Exception {
		shadowOf(open()).performItemClick(0);
		assertTrue(current() instanceof UrlFragment);
		WebView web = (WebView) view(R.id.webView_view);
		assertEquals(app.getString(R.string.baseUrl) + "?activity=1", shadowOf(web).getLastLoadedUrl());
	}
}
