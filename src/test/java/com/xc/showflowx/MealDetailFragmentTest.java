/*
 * Drives the meal detail screen and checks that the chart's month, its day labels, its data points
 * and the list's rows all match the days of that month with use in the seed data, as months are
 * picked from the date menu. The helpers must run in order: openDetail sets the chart and list
 * fields, and waitForMonth reads them, partly through reflection. The last test opens a day's
 * sessions from the list and checks their rows.
 */
package com.xc.showflowx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrara.android.ui.ChartView;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class MealDetailFragmentTest extends AppTestBase {
	/**
	 * Days before today with use in the seed data, oldest first. days() maps these onto a month,
	 * so a month holding none of them gives no labels, no points and no list rows.
	 */
	static final int[] USE_DAYS_AGO = { 55, 47, 40, 33, 26, 20, 15, 11, 8, 6, 4, 3, 2, 1, 0 };
	private ChartView chart;
	private ListView list;

	/** The days of that month with use in the seed data, in date order. */
	private static List<String> days(YearMonth month) {
		List<String> days = new ArrayList<String>();
		for (int ago : USE_DAYS_AGO) {
			// Example: on the 10th of a month, ago 8, 6, 4, 3, 2, 1 and 0 give days 2, 4, 6, 7, 8,
			// 9 and 10, and ago 11 and older fall in earlier months. The array runs oldest to
			// newest, so the labels come out in date order as plain unpadded numbers.
			LocalDate day = LocalDate.now().minusDays(ago);
			if (YearMonth.from(day).equals(month))
				days.add(day.getDayOfMonth() + "");
		}
		return days;
	}

	private void waitForMonth(final YearMonth month) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The chart's yearMonth field holds the month as yyyyMM text, with %02d padding
				// the month (month 3 becomes 03 after the year). Once it matches, the chart has
				// been given that month.
				return String.format("%d%02d", month.getYear(), month.getMonthValue())
						.equals(ReflectionHelpers.getField(chart, "yearMonth"));
			}
		});
		List<String> days = days(month);
		// The labels are compared as text, but the points and the list rows only by count.
		assertEquals(days, Arrays.asList(ReflectionHelpers.<String[]>getField(chart, "xLabels")));
		assertEquals(days.size(), ReflectionHelpers.<String[]>getField(chart, "data").length);
		assertEquals(days.size(), list.getAdapter().getCount());
	}

	private void openDetail() throws Exception {
		login();
		loadsOnUiThread(MealDetailFragment.class, R.id.listView_meal_detail_list, new Runnable() {
			public void run() {
				click(R.id.linearLayout_home_meal_detail);
			}
		});
		chart = (ChartView) view(R.id.cv_gprs);
		list = (ListView) view(R.id.listView_meal_detail_list);
		// Waits for the current month first, so every test starts from a loaded screen.
		waitForMonth(YearMonth.now());
	}

	@Test
	public void showsThisMonthThenEarlierOnesAndNoPointsForAMonthWithoutUse() throws Exception {
		openDetail();
		// Each pick opens the date menu and chooses an entry: _2 leads to one month back and _6 to
		// five back, as the following waits assert.
		click(R.id.textView_meal_detail_date);
		click(R.id.textView_meal_detail_date_2);
		waitForMonth(YearMonth.now().minusMonths(1));
		click(R.id.textView_meal_detail_date);
		click(R.id.textView_meal_detail_date_6);
		// Five months back lies beyond the 55 days of USE_DAYS_AGO, so this checks an empty month
		// with no labels, points or rows.
		waitForMonth(YearMonth.now().minusMonths(5));
	}

	@Test
	public void aMonthPickedWhileAnotherLoadsIsNotGivenItsFigures() throws Exception {
		openDetail();
		// Holds server's monitor, which BackendServer.handle also takes around each API call, so
		// both picks are made before either month's reply can be written.
		synchronized (server) {
			click(R.id.textView_meal_detail_date);
			click(R.id.textView_meal_detail_date_2);
			click(R.id.textView_meal_detail_date);
			click(R.id.textView_meal_detail_date_3);
		}
		// After the race the chart must show one month back with that month's own labels, points
		// and rows, never one month's label with the other's data. Picking two months back again
		// must then load normally.
		waitForMonth(YearMonth.now().minusMonths(1));
		click(R.id.textView_meal_detail_date);
		click(R.id.textView_meal_detail_date_3);
		waitForMonth(YearMonth.now().minusMonths(2));
	}

	@Test
	public void dayWithUseOpensItsSessions() throws Exception {
		openDetail();
		// populateItems lays out the list's rows so that a click on a position reaches a row view.
		shadowOf(list).populateItems();
		loadsOnUiThread(FlowsdetaileFragment.class, R.id.listView_flowsdetaile_list, new Runnable() {
			public void run() {
				// The last row is today, because days() lists dates in order and USE_DAYS_AGO ends
				// with 0.
				shadowOf(list).performItemClick(list.getAdapter().getCount() - 1);
			}
		});
		assertTrue(current() instanceof FlowsdetaileFragment);
		String today = LocalDate.now().toString();
		assertEquals(today + "日流量详情", ((TextView) view(R.id.textView_nav_top_title)).getText().toString());
		final ListView sessions = (ListView) view(R.id.listView_flowsdetaile_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sessions.getAdapter().getCount() == 2;
			}
		});
		shadowOf(sessions).populateItems();
		// Today's two sessions in start order. The first cell follows today's ISO date with the
		// start time and place; the second gives the duration and the use in MB.
		String[][] rows = { { " 00:12:05 于 深圳", "时长:00:12:34 耗:12.0M" }, { " 00:40:10 于 深圳", "时长:00:40:10 耗:35.0M" } };
		for (int i = 0; i < 2; i++) {
			View row = sessions.getChildAt(i);
			assertEquals(today + rows[i][0], text(row, R.id.textView_flowdetail_item_date_address));
			assertEquals(rows[i][1], text(row, R.id.textView_flowdetail_item_time_flow));
		}
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
