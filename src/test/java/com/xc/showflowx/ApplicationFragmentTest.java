/*
 * Checks the application list's paging and detail page: the detail shows each field of the tapped
 * app, a download opens its link and raises the server's download count, and an app without a link
 * only shows an alert.
 */
package com.xc.showflowx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

import com.ixrara.comm.UCApplication;

import java.util.concurrent.Callable;

import org.junit.Test;

public class ApplicationFragmentTest extends PageTestBase {

	private ListView open() throws Exception {
		login();
		loadsOnUiThread(ApplicationFragment.class, R.id.listView_application_list, new Runnable() {
			public void run() {
				click(R.id.textView_home_application);
			}
		});
		// The first page is expected to hold 10 rows.
		return rows(R.id.listView_application_list, 10);
	}

	@Test
	public void scrollingToTheLastRowLoadsPageTwo() throws Exception {
		ListView list = open();
		OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// 3 + 7 = 10 puts the last of 10 rows in view, so page two loads and brings the list to
		// 12.
		scroll.onScroll(list, 3, 7, 10);
		scroll.onScrollStateChanged(list, OnScrollListener.SCROLL_STATE_IDLE);
		rows(R.id.listView_application_list, 12);
	}

	@Test
	public void detailShowsFieldsAndDownloadCountsThisAppAndOpensItsLink() throws Exception {
		shadowOf(open()).performItemClick(0);
		assertTrue(current() instanceof ApplicationDetaileFragment);
		waitText(R.id.textView_application_detaile_name, "流量卫士");
		assertEquals("3.2.1", text(R.id.textView_application_detaile_ver));
		assertEquals("4.5MB", text(R.id.textView_application_detaile_size));
		assertEquals("工具", text(R.id.textView_application_detaile_type));
		assertEquals("1203", text(R.id.textView_application_detaile_downloads));
		assertEquals("实时监控各应用流量消耗，超额自动提醒。", text(R.id.textView_application_detaile_depict));
		click(R.id.button_application_detailed_download);
		// The link is handed to the system as a view intent rather than downloaded by the app.
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(app.getString(R.string.baseUrl) + "ShowFlowX-2.0.apk", view.getDataString());
		// The count update reaches the server after the tap, so it is polled until the detail for
		// id 1 shows 1204, one more than the 1203 on screen.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((UCApplication) app).getUCPlugin().loadApplicationDetail(1).contains("\"dnumber\":1204");
			}
		});
	}

	@Test
	public void detailWithoutLinkCannotDownload() throws Exception {
		shadowOf(open()).performItemClick(1);
		waitText(R.id.textView_application_detaile_name, "省流浏览器");
		click(R.id.button_application_detailed_download);
		alert("无法下载");
		// No intent at all was started, so the missing link never reached the system.
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
