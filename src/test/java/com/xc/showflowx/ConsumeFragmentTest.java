/*
 * Checks the traffic ranking screen against a fake device. A Robolectric shadow of TrafficStats
 * answers per-uid byte counts from a static map, and install registers a package with the shadow
 * package manager and fills that map in one step. The test installs four apps, logs in, and opens
 * the ranking through the top bar and the settings page. It then reads the list rows to check
 * their order, their formatted totals and each app's share of the summed traffic.
 */
package com.xc.showflowx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.TrafficStats;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

@Config(shadows = ConsumeFragmentTest.UidTraffic.class)
public class ConsumeFragmentTest extends AppTestBase {
	/** The device's per-uid counters: uid to {received, sent} bytes. */
	@Implements(TrafficStats.class)
	public static class UidTraffic extends ShadowTrafficStats {
		/**
		 * Index 0 holds the received bytes and index 1 the sent bytes, which is how the two
		 * getters below read them.
		 */
		static final Map<Integer, long[]> BYTES = new HashMap<Integer, long[]>();

		@Implementation
		protected static long getUidRxBytes(int uid) {
			// A uid with no entry reports UNSUPPORTED, the platform's value for a counter it
			// cannot give, rather than zero.
			return BYTES.containsKey(uid) ? BYTES.get(uid)[0] : TrafficStats.UNSUPPORTED;
		}

		@Implementation
		protected static long getUidTxBytes(int uid) {
			return BYTES.containsKey(uid) ? BYTES.get(uid)[1] : TrafficStats.UNSUPPORTED;
		}
	}

	private void install(String label, int uid, int flags, long rx, long tx) {
		PackageInfo p = new PackageInfo();
		// The uid is part of the package name, so each installed app gets its own package.
		p.packageName = "com.example." + uid;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = p.packageName;
		p.applicationInfo.uid = uid;
		p.applicationInfo.flags = flags;
		p.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(p);
		UidTraffic.BYTES.put(uid, new long[] { rx, tx });
	}

	@Test
	public void appsWithTrafficLargestFirstWithTheirShare() throws Exception {
		install("Mail", 20101, 0, 512, 512);
		install("Video", 20102, 0, 2048, 1024);
		install("Idle", 20103, 0, 0, 0);
		install("System", 20104, ApplicationInfo.FLAG_SYSTEM, 4096, 4096);
		login();
		click(R.id.imageView_top_more);
		click(R.id.textView_more_consume);
		ListView list = (ListView) view(R.id.listView_consume_list);
		// Only two rows appear. Idle has no traffic and System carries FLAG_SYSTEM, so both are
		// left out, even though System has the most bytes.
		assertEquals(2, list.getAdapter().getCount());
		// populateItems lays the adapter's rows out as children so that getChildAt can reach them.
		shadowOf(list).populateItems();
		// Video has 2048 + 1024 = 3072 bytes, shown as 3.0K, and Mail has 512 + 512 = 1024 bytes,
		// shown as 1.0K. Of the 4096 bytes counted, Video has 75 percent and Mail 25.
		String[][] rows = { { "Video", "3.0K" }, { "Mail", "1.0K" } };
		int[] share = { 75, 25 };
		for (int i = 0; i < 2; i++) {
			View row = list.getChildAt(i);
			assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.textView_consume_item_name)).getText().toString());
			assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.textView_consume_item_number)).getText().toString());
			assertEquals(share[i], ((ProgressBar) row.findViewById(R.id.progressBar_app_consume_list_consume)).getProgress());
		}
	}
}
