/*
 * Covers the packages tab. After login it opens the third tab, waits for three package types, and
 * checks their names, their titles and the second slot hidden when a type has only one package. It
 * then switches to the records list. The second test buys a package through the detail screen's
 * confirm dialog and expects it first among three records.
 */
package com.xc.showflowx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;

/** FlowxFragment (the third footer tab) and FlowxDetailFragment. */
public class FlowxFragmentTest extends PageTestBase {

	/**
	 * Logs in and opens the tab itself, so each test calls it first. It returns only once the
	 * three type rows have been built.
	 */
	private ViewGroup types() throws Exception {
		login();
		tab(R.id.radioButton_footer_flowx);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ViewGroup) view(R.id.linearLayout_flowx_types)).getChildCount() == 3;
			}
		});
		return (ViewGroup) view(R.id.linearLayout_flowx_types);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Reads prodname from the adapter's map for that position, so the list does not need to be
	 * laid out.
	 */
	private static Object record(ListView list, int position) {
		return ((Map<?, ?>) list.getAdapter().getItem(position)).get("prodname");
	}

	@Test
	public void typesShowTheirPackagesAndRecordsListTheOrders() throws Exception {
		ViewGroup types = types();
		View refuel = types.getChildAt(0), holiday = types.getChildAt(2);
		assertEquals("流量加油包", text(refuel, R.id.textView_flowx_typename));
		assertEquals("10元100MB加油包", text(refuel, R.id.textView_flowx_item_title_1));
		assertEquals("20元300MB加油包", text(refuel, R.id.textView_flowx_item_title_2));
		assertEquals("假日包", text(holiday, R.id.textView_flowx_typename));
		assertEquals("周末2GB流量包", text(holiday, R.id.textView_flowx_item_title_1));
		// INVISIBLE rather than GONE keeps the empty slot's space in the row.
		assertEquals(View.INVISIBLE, holiday.findViewById(R.id.linearLayout_flowx_item_2).getVisibility());
		loadsOnUiThread(FlowxFragment.class, R.id.listView_flowx, new Runnable() {
			public void run() {
				click(R.id.radioButton_flowx_records);
			}
		});
		ListView list = rows(R.id.listView_flowx, 2);
		assertEquals("闲时流量包", record(list, 0));
		assertEquals("4G畅享套餐", record(list, 1));
	}

	@Test
	public void buyingSignsTheOrderShowsTheReplyAndTheOrderJoinsTheRecords() throws Exception {
		types().getChildAt(0).findViewById(R.id.linearLayout_flowx_item_1).performClick();
		idle();
		assertTrue(current() instanceof FlowxDetailFragment);
		waitText(R.id.textView_flowx_detail_name, "10元100MB加油包");
		assertEquals("资费10元，含国内通用流量100MB，当月有效，月底清零。", ((TextView) view(R.id.textView_flowx_detail_depict)).getText().toString());
		// The buy button gets its listener only after the details have loaded, so an earlier click
		// would have no effect.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view(R.id.button_flowx_detail_buy).hasOnClickListeners();
			}
		});
		click(R.id.button_flowx_detail_buy);
		alert("您确定订购“10元100MB加油包”吗？订购后立即生效，费用10元。").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		alert("订购成功，“10元100MB加油包”已生效");
		click(R.id.imageView_top_back);
		click(R.id.radioButton_flowx_records);
		// The new order comes first among three, ahead of the two records seen before.
		assertEquals("10元100MB加油包", record(rows(R.id.listView_flowx, 3), 0));
	}
}
