/*
 * Checks the usage guide screen. After login it waits until the package list has been stored,
 * opens the guide from the home page and waits for five rows. It then compares the title and each
 * row's bar with values computed from the stored remaining bytes.
 */
package com.xc.showflowx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;

public class FlowguideFragmentTest extends AppTestBase {

	@Test
	public void remainingHeadsListAndRowsCarrySortBar() throws Exception {
		login();
		// The home page's package data must be stored before the guide is opened.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return settings.contains("pklist");
			}
		});
		loadsOnUiThread(FlowguideFragment.class, R.id.listView_flowguide_list, new Runnable() {
			public void run() {
				click(R.id.textView_home_guide);
			}
		});
		final ListView list = (ListView) view(R.id.listView_flowguide_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 5;
			}
		});
		// Whole megabytes, rounded down by integer division.
		long mb = settings.getLong("surplus", 0) / (1024 * 1024);
		assertTrue(mb > 0);
		assertEquals("您的流量还剩余" + mb + "M,还可以进行以下操作",
				((TextView) view(R.id.textView_flowguide_list_title)).getText().toString());
		shadowOf(list).populateItems();
		String[] names = { "浏览网页", "刷微博", "听在线音乐", "看在线视频", "下载手机游戏" };
		int[] needMB = { 10, 40, 150, 600, 2048 };
		for (int i = 0; i < 5; i++) {
			assertEquals(names[i], ((TextView) list.getChildAt(i).findViewById(R.id.textView_flowguide_item_name)).getText().toString());
			ProgressBar bar = (ProgressBar) list.getChildAt(i).findViewById(R.id.progressBar_app_flowguide_list_flowguide);
			// Each bar shows the remaining MB as a percent of the activity's need, capped at 100.
			// With 500 MB left, browsing (10 MB) gives 100 and video (600 MB) gives 500 × 100 /
			// 600 = 83.
			assertEquals(Math.min(100, mb * 100 / needMB[i]), bar.getProgress());
		}
	}
}
