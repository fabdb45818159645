/*
 * Lists flow tips page by page. onActivityCreated builds the list and adapter once, loadData
 * fetches a page on a worker thread and posts the rows back, the scroll listener asks for the next
 * page when the last row is in view, and a tap opens the row's detail by its id. listData changes
 * only on the UI thread, while count is written by the worker. readState keeps a second
 * scroll-started load from beginning while one is running.
 */
package com.xc.showflowx;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrara.android.util.ImageAdapter;
import com.ixrara.comm.UCPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged list of flow tips (流量小贴士), 10 rows per page. A row opens FeedbackDetaileFragment,
 * which is the tip detail screen.
 */
public class TipsFragment extends BaseFragment {
	private static final String TAG = TipsFragment.class.getSimpleName();

	private TextView topTitleTextView = null;
	private List<Map<String, Object>> listData;
	private ListView mlistView;
	private ImageAdapter imageAdapter;
	private UCPlugin ucPlugin;
	/**
	 * Total rows the server reports; paging stops once listData holds this many.
	 */
	private int count;
	private int pageSize = 10;
	/**
	 * One past the index of the last visible row, as set by onScroll.
	 */
	private int lastItem;
	private boolean readState;

	public TipsFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.tips, container, false);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated...");
		// The view is rebuilt each time this page returns, but listData and the adapter are made
		// only once; loadData(0) below still clears and refills the list every time.
		if (!isInit) {
			isInit = true;
			ucPlugin = getUCPlugin();
			listData = new ArrayList<Map<String, Object>>();
			imageAdapter = new ImageAdapter(mView.getContext(), listData, R.layout.tips_item,
					new String[] { "title", "createTime" },
					new int[] { R.id.textView_tips_item_title, R.id.textView_tips_item_time }, R.drawable.ic_launcher);
		}
		//标题
		topTitleTextView = (TextView) mView.findViewById(R.id.textView_nav_top_title);
		topTitleTextView.setText(mResources.getString(R.string.home_func_tips));

		mlistView = (ListView) mView.findViewById(R.id.listView_tips_list);
		mlistView.setAdapter(imageAdapter);
		loadData(0);

		mlistView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				//滚动到底部时加载下一页
				if (scrollState == SCROLL_STATE_IDLE && !readState && lastItem == listData.size()
						&& listData.size() < count) {
					// Loads only when scrolling stops, the last row is in view, no load is running
					// and rows remain. For example, first visible 4 with 6 shown gives lastItem
					// 10, matching 10 rows; then integer division gives (10 + 10) / 10 = 2, and 12
					// rows also give 2.
					int curPage = (listData.size() + pageSize) / pageSize;
					readState = true;
					loadData(curPage);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				lastItem = firstVisibleItem + visibleItemCount;
			}
		});

		//点击打开小贴士详情
		mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions at or past listData's size carry no row and do nothing; the row's id
				// must print as a whole number or parseInt throws.
				if (position < listData.size()) {
					Map<String, Object> map = listData.get(position);
					Log.e(TAG, "子项" + position + "：" + map);
					FeedbackDetaileFragment tipsDetaileFragment = new FeedbackDetaileFragment();
					tipsDetaileFragment.setObjId(Integer.parseInt(map.get("id").toString()));
					startFragment(tipsDetaileFragment, false);
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Shows the wait dialog, fetches one page on a worker thread, appends its rows, then refreshes
	 * the list and closes the dialog through the handler.
	 */
	protected void loadData(final int page) {
		final Dialog pdialog = new Dialog(mView.getContext(), R.style.tip_dialog);
		pdialog.setContentView(R.layout.watting_item);
		pdialog.show();

		// Page 0 or 1 starts over; the clear runs on the UI thread before the worker starts, so
		// the posted addAll lands in an empty list.
		if (page <= 1) {
			listData.clear();
		}
		new Thread() {
			@Override
			public void run() {
				final List<Map<String, Object>> tmpList = new ArrayList<Map<String, Object>>();
				if (ucPlugin != null) {
					String result = ucPlugin.loadTips(page);
					if (result != null && result.startsWith("{") && result.endsWith("}")) {
						try {
							JSONObject json = new JSONObject(result);
							// getJSONArray throws when rows is missing, which skips the count
							// update too and leaves tmpList empty, so the page adds nothing.
							JSONArray rows = json.getJSONArray("rows");
							count = json.optInt("total");
							if (rows != null && rows.length() > 0) {
								for (int i = 0; i < rows.length(); i++) {
									JSONObject objJson = rows.getJSONObject(i);
									Map<String, Object> map = new HashMap<String, Object>();
									// Every field of the row is copied under the server's own key,
									// so the adapter finds title and createTime and the click
									// handler finds id.
									Iterator<String> it = objJson.keys();
									while (it.hasNext()) {
										String key = it.next();
										map.put(key, objJson.get(key));
									}
									tmpList.add(map);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// 列表只在主线程修改，并且无论结果如何都关闭等待框
				handler.post(new Runnable() {
					public void run() {
						listData.addAll(tmpList);
						imageAdapter.notifyDataSetChanged();
						readState = false;
						pdialog.cancel();
					}
				});
			}
		}.start();
	}

}
