/*
 * Checks the package screen's rows, each showing a package's name, used and remaining amounts and
 * the percent used. The rows are built once from a fresh server reply and once from a package list
 * already cached in settings. loginQueried must run first so that the home query has stored
 * pklist; each test then edits the cached values before openMeal opens the screen and waits for
 * its two rows.
 */
package com.xc.showflowx;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrara.android.util.ComUtil;

import java.util.concurrent.Callable;

import org.junit.Test;

public class MealFragmentTest extends AppTestBase {
	static final long MB = 1024 * 1024;
	private LinearLayout rows;

	/** Logs in and waits until the home page's query has stored the package list. */
	private void loginQueried() throws Exception {
		login();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return settings.contains("pklist");
			}
		});
	}

	private void openMeal() throws Exception {
		click(R.id.textView_home_meal);
		rows = (LinearLayout) view(R.id.linearLayout_meal);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getChildCount() == 2;
			}
		});
	}

	private String cell(int row, int id) {
		return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
	}

	@Test
	public void serverLoadDrawsRows() throws Exception {
		loginQueried();
		// pk_query minutes have passed since the last query; nothing is cached
		settings.edit().putLong("pk_query_last_time", 1).remove("pklist").commit();
		openMeal();
		// Used bytes are read back from what the query stored under pk_month, and the first
		// package's quota is 1124 MB. The percent is used over quota, rounded: 562 MB used would
		// show 50%.
		long used = settings.getLong("pk_month", 0), quota = 1124 * MB;
		assertEquals("4G畅享套餐", cell(0, R.id.textView_meal_item_man));
		assertEquals("已用" + ComUtil.formatByte2(used), cell(0, R.id.textView_meal_item_usableflow));
		assertEquals("剩余" + ComUtil.formatByte2(quota - used), cell(0, R.id.textView_meal_item_surplusflow));
		assertEquals(Math.round(used * 100.0 / quota) + "%", cell(0, R.id.textView_meal_item_number));
		assertEquals("闲时流量包", cell(1, R.id.textView_meal_item_man));
		// The second package has nothing used, so its remaining amount is its full 500 MB and it
		// shows 0%.
		assertEquals("剩余500.0M", cell(1, R.id.textView_meal_item_surplusflow));
		assertEquals("0%", cell(1, R.id.textView_meal_item_number));
	}

	@Test
	public void cachedRowWithoutAmountsKeepsNoPreviousValues() throws Exception {
		loginQueried();
		// Row A holds 4096 bytes with 1024 dealt, giving 1.0K used and 1024 / 4096 = 25%, and 2048
		// carried over, shown as 2.0K. Row B has only an undealt amount.
		settings.edit().putString("pklist", "[{\"ProductOfferName\":\"A\",\"accumulatorName\":\"a\",\"disctAmount\":4096,"
				+ "\"disctDealedAmount\":1024,\"disctUndealedAmount\":3072,\"disctCarryOverAmount\":2048},"
				+ "{\"ProductOfferName\":\"B\",\"accumulatorName\":\"b\",\"disctUndealedAmount\":2048}]").commit();
		openMeal();
		assertEquals("已用1.0K", cell(0, R.id.textView_meal_item_usableflow));
		assertEquals("(含上月结转流量2.0K)", cell(0, R.id.textView_meal_item_left));
		assertEquals("25%", cell(0, R.id.textView_meal_item_number));
		// B has no dealt amount, so its used cell must be empty and its progress bar at 0, not
		// carrying A's 1.0K or 25%.
		assertEquals("", cell(1, R.id.textView_meal_item_usableflow));
		assertEquals("剩余2.0K", cell(1, R.id.textView_meal_item_surplusflow));
		assertEquals("0%", cell(1, R.id.textView_meal_item_number));
		assertEquals(0, ((ProgressBar) rows.getChildAt(1).findViewById(R.id.progressBar_app_meal_list_meal)).getProgress());
	}
}
