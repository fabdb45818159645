/*
 * Root screen with two tabs: a catalog of meals grouped by type, and a paged list of the user's
 * order records. loadData fetches the catalog once into mealsData and rebuilds it as collapsible
 * type sections with two meal cards per row. The records tab calls getData, which appends pages
 * into listData, the list behind imageAdapter. Worker threads do the fetching and JSON parsing and
 * hand view updates to handler. readState, lastItem and count tie the scroll listener to getData,
 * so scrolling starts at most one page load at a time and stops at the reported total.
 */
package com.xc.showflowx;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixrara.android.util.ImageAdapter;
import com.ixrara.android.util.ImageUtil;
import com.ixrara.comm.UCPlugin;
import com.ixrara.comm.UCService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 流量列表
 */
public class FlowxFragment extends BaseFragment {

	private static final String TAG = FlowxFragment.class.getSimpleName();

	private TextView topTitleTextView = null;
	/**
	 * Binds each listData row's piterPath, prodname and acceptTime values to the icon, name and
	 * time views of R.layout.flowx_record_item.
	 */
	private ImageAdapter imageAdapter;
	/**
	 * Order record rows. They are cleared when page 0 or 1 is requested and appended to only
	 * inside handler runnables.
	 */
	private List<Map<String, Object>> listData;
	/**
	 * One map per meal type: the type's own keys, plus under "mealList" a list of meal maps whose
	 * piterPath already carries the image URL prefix.
	 */
	private List<Map<String, Object>> mealsData;
	private ListView mlistView = null;
	private ImageUtil imageUtil;
	/**
	 * True while a scroll-triggered page load is pending; the posted runnable in getData sets it
	 * back to false.
	 */
	private boolean readState;
	/**
	 * lastItem is the position just past the last visible row, count is the "total" the server
	 * reports, and pageSize turns the row count into the next page number.
	 */
	private int lastItem, count, pageSize = 10;// 分页参数
	private ScrollView flowxsScrollView = null;
	/**
	 * 0 for the meals tab, 1 for records; onStart uses it to check the matching radio button
	 * again.
	 */
	private int currentTab = 0;
	private RadioButton mealsRadioButton = null;
	private RadioButton recordsRadioButton = null;
	private UCPlugin ucPlugin;
	SharedPreferences settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.flowx, container, false);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.d(TAG, "onActivityCreated...");
		// The data holders and adapter are created only on the first call, so a recreated view
		// reuses the cached meals and records. The views themselves are looked up again on every
		// call.
		if (!isInit) {
			isInit = true; // 防止二次初始化
			this.setRoot(true);// 设置为根节点Fragment

			ucPlugin = getUCPlugin();
			settings = mView.getContext().getSharedPreferences(UCService.SETTING_PREFS_NAME, 0);

			mealsData = new ArrayList<Map<String, Object>>();

			// listview
			imageUtil = new ImageUtil(mView.getContext());
			listData = new ArrayList<Map<String, Object>>();
			imageAdapter = new ImageAdapter(mView.getContext(), listData, R.layout.flowx_record_item, new String[] {
					"piterPath", "prodname", "acceptTime" }, new int[] { R.id.imageView_flowx_record_icon,
					R.id.textView_flowx_record_name, R.id.textView_flowx_record_time }, R.drawable.ic_launcher);
		}

		topTitleTextView = (TextView) mView.findViewById(R.id.textView_nav_top_title);
		topTitleTextView.setText(mResources.getString(R.string.flowx_title));

		// 取消返回button
		ImageView backImageView = (ImageView) mView.findViewById(R.id.imageView_top_back);
		// Hidden because this fragment is the root and has nothing to go back to.
		backImageView.setVisibility(View.INVISIBLE);

		flowxsScrollView = (ScrollView) mView.findViewById(R.id.scrollView_flowxs);
		mlistView = (ListView) mView.findViewById(R.id.listView_flowx); // 初始化订购记录列表组件
		mlistView.setAdapter(imageAdapter); // 为组件配置适配器

		// 当流量列表项被点击时
		mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> item, View view, int position, long rowId) {
				// The position is checked against listData, and only rows holding an Integer "cid"
				// open the detail screen; all other rows are ignored.
				if (position < listData.size()) {
					Map<String, Object> mapItem = listData.get(position);
					if (mapItem.get("cid") != null && mapItem.get("cid") instanceof Integer) {
						Integer id = (Integer) mapItem.get("cid");
						showme(id);
					}
				}
			}
		});

		// 为列表配置滚动监听器
		mlistView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// This equals listData.size() exactly when the last row is on screen, for example
				// first 5 plus 5 visible with 10 rows.
				FlowxFragment.this.lastItem = firstVisibleItem + visibleItemCount;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { // 当不滚动时
				// A new page loads only when scrolling stops at the bottom, no load is pending,
				// and fewer rows than count are held.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
					if (!readState) // 判断是否正在读取中
						if (lastItem == listData.size()) // 判断是否滚到底部
							if (listData.size() < count) {// 判断是否读取完毕
								// Worked example with pageSize 10: 10 rows give (10+10)/10 = 2,
								// and 20 rows give 3.
								int curPage = (listData.size() + pageSize) / pageSize;
								// Set before the call so that further idle events are ignored
								// until the page has been appended.
								readState = true;
								FlowxFragment.this.getData(curPage);
							}
			}
		});

		// 套餐与订购记录切换的单选按钮
		mealsRadioButton = (RadioButton) mView.findViewById(R.id.radioButton_flowx_meals);
		recordsRadioButton = (RadioButton) mView.findViewById(R.id.radioButton_flowx_records);
		RadioGroup topRadioGroup = (RadioGroup) mView.findViewById(R.id.radioGroup_yl);
		topRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The meals tab only swaps visibility. The records tab asks for page 0, which
				// clears listData and reloads from the start.
				if (mealsRadioButton.getId() == checkedId) {
					currentTab = 0;
					flowxsScrollView.setVisibility(View.VISIBLE);
					mlistView.setVisibility(View.GONE);
				} else if (recordsRadioButton.getId() == checkedId) {
					currentTab = 1;
					getData(0);
				}
			}
		});

		this.loadData();
	}

	/**
	 * Loads one page of order records for the saved mobile number and appends it to listData. It
	 * also switches the screen to the list view and shows a waiting dialog until the rows are in.
	 */
	protected void getData(final int page) {

		handler.post(new Runnable() {
			@Override
			public void run() {
				flowxsScrollView.setVisibility(View.GONE);
				mlistView.setVisibility(View.VISIBLE);
			}
		});

		final Dialog pdialog = new Dialog(mView.getContext(), R.style.tip_dialog);
		pdialog.setContentView(R.layout.watting_item);
		pdialog.show();

		// The list is cleared on the calling thread before the worker starts, so a reload begins
		// empty instead of appending to old rows.
		if (page <= 1) {
			// 重置数据
			listData.clear();
		}

		new Thread() {
			@Override
			public void run() {
				if (FlowxFragment.this.ucPlugin != null) {
					// 获取数据
					String mobile = settings.getString("mobile", "");
					String result = ucPlugin.loadMealRecords(page, mobile);
					// Rows are gathered in a local list and added to listData only in the posted
					// runnable, together with notifyDataSetChanged.
					List<Map<String, Object>> tmpList = new ArrayList<Map<String, Object>>();
					if (result != null && result.startsWith("{") && result.endsWith("}")) {
						try {
							JSONObject json = new JSONObject(result);
							// getJSONArray throws when "data" is absent; the catch leaves tmpList
							// empty, but the runnable below still clears readState and closes the
							// dialog.
							JSONArray rows = json.getJSONArray("data");

							// optInt gives 0 when "total" is missing, and then listData.size() <
							// count never holds, so no further pages load.
							count = json.optInt("total");
							if (rows != null && rows.length() > 0) {
								for (int i = 0; i < rows.length(); i++) {
									JSONObject objJson = rows.getJSONObject(i);
									Map<String, Object> map = new HashMap<String, Object>();
									Iterator<String> it = objJson.keys();
									while (it.hasNext()) {
										String str = it.next();
										if ("piterPath".equals(str)) {
											// The image path is stored with ucPlugin.getImageUrl()
											// in front, ready for the adapter's icon view.
											map.put(str, ucPlugin.getImageUrl() + objJson.get(str));
										} else {
											map.put(str, objJson.get(str));
										}
									}
									tmpList.add(map);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// This runs even after a failed parse or a reply that is not JSON, so
					// readState is always reset here once ucPlugin is set.
					handler.post(new Runnable() {
						@Override
						public void run() {
							listData.addAll(tmpList);
							imageAdapter.notifyDataSetChanged();
							readState = false; // 读取状态切换为加载完毕
							pdialog.cancel();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Shows the meal catalog. It fetches and parses it on a worker thread only while mealsData is
	 * empty, then rebuilds the type sections from mealsData through handler.
	 */
	protected void loadData() {
		final Dialog pdialog = new Dialog(mView.getContext(), R.style.tip_dialog);
		pdialog.setContentView(R.layout.watting_item);
		pdialog.show();

		final LinearLayout typesLinearLayout = (LinearLayout) mView.findViewById(R.id.linearLayout_flowx_types);

		handler.post(new Runnable() {
			@Override
			public void run() {
				flowxsScrollView.setVisibility(View.VISIBLE);
				mlistView.setVisibility(View.GONE);
			}
		});

		new Thread() {
			@Override
			public void run() {
				final List<Map<String, Object>> meals = new ArrayList<Map<String, Object>>();
				// With meals already cached, no request is made; meals stays empty, and the
				// runnable redraws from mealsData.
				if (FlowxFragment.this.ucPlugin != null && mealsData.size() == 0) {
					// 获取数据
					String result = ucPlugin.loadMeals();
					if (result != null && result.startsWith("{") && result.endsWith("}")) {
						try {
							JSONObject json = new JSONObject(result);
							JSONArray rows = json.getJSONArray("list");
							if (rows != null && rows.length() > 0) {
								for (int i = 0; i < rows.length(); i++) {
									JSONObject objJson = rows.getJSONObject(i);
									Map<String, Object> map = new HashMap<String, Object>();
									Iterator<String> it = objJson.keys();
									while (it.hasNext()) {
										String key = it.next();
										// Each "mealList" array becomes a list of maps with
										// piterPath prefixed; other keys are copied as they are.
										// An empty array leaves no "mealList" key at all.
										if ("mealList".equals(key)) {
											JSONArray mealListArray = objJson.getJSONArray("mealList");
											if (mealListArray != null && mealListArray.length() > 0) {
												List<Map<String, Object>> tmpList = new ArrayList<Map<String, Object>>();
												for (int x = 0; x < mealListArray.length(); x++) {
													JSONObject subJson = mealListArray.getJSONObject(x);
													Map<String, Object> submap = new HashMap<String, Object>();
													Iterator<String> iter = subJson.keys();
													while (iter.hasNext()) {
														String subkey = iter.next();
														if ("piterPath".equals(subkey)) {
															submap.put(subkey,
																	ucPlugin.getImageUrl()
																			+ subJson.get(subkey));
														} else {
															submap.put(subkey, subJson.get(subkey));
														}
													}
													tmpList.add(submap);
												}
												map.put(key, tmpList);
											}
										} else {
											map.put(key, objJson.get(key));
										}
									}
									meals.add(map);
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A fetch that finds the list filled by an earlier one adds nothing.
						if (mealsData.size() == 0)
							mealsData.addAll(meals);
						if (mealsData.size() > 0) {
							// Old sections are removed first so that each call redraws the catalog
							// without duplicating it.
							typesLinearLayout.removeAllViews();
							for (int i = 0; i < mealsData.size(); i++) {
								final Map<String, Object> typeObj = mealsData.get(i);
								View typeView = View.inflate(FlowxFragment.this.mView.getContext(),
										R.layout.flowx_type_item, null);
								TextView typeNameTextView = (TextView) typeView
										.findViewById(R.id.textView_flowx_typename);
								typeNameTextView.setText(typeObj.get("name") + "");

								final LinearLayout mealsLinearLayout = (LinearLayout) typeView
										.findViewById(R.id.linearLayout_flowx_meals);
								// The first type starts expanded and the rest collapsed; tapping a
								// type name toggles its meals.
								if (i == 0) {
									mealsLinearLayout.setVisibility(View.VISIBLE);
								} else {
									mealsLinearLayout.setVisibility(View.GONE);
								}

								typeNameTextView.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										int visibility = mealsLinearLayout.getVisibility();
										if (visibility == View.VISIBLE) {
											mealsLinearLayout.setVisibility(View.GONE);
										} else {
											mealsLinearLayout.setVisibility(View.VISIBLE);
										}
									}
								});

								if (typeObj.get("mealList") != null) {
									List<Map<String, Object>> mealsList = (List<Map<String, Object>>) typeObj
											.get("mealList");
									if (mealsList != null && mealsList.size() > 0) {
										int forcount = 0;
										// Two meals go in each row, so the row count is the size
										// divided by two, rounded up: 5 meals give 2 + 1 = 3 rows.
										if (mealsList.size() % 2 == 0) {
											forcount = mealsList.size() / 2;
										} else {
											forcount = mealsList.size() / 2 + 1;
										}
										for (int x = 0; x < forcount; x++) {
											View view = View
													.inflate(FlowxFragment.this.mView.getContext(),
															R.layout.flowx_item, null);
											int index_1 = x * 2 + 0;
											if (index_1 < mealsList.size()) {
												LinearLayout item_1 = (LinearLayout) view
														.findViewById(R.id.linearLayout_flowx_item_1);

												final ImageView firstImageView = (ImageView) view
														.findViewById(R.id.textView_flowx_item_image_1);
												TextView firstTTextView = (TextView) view
														.findViewById(R.id.textView_flowx_item_title_1);

												firstTTextView.setText((String) mealsList.get(index_1).get("name"));
												final String logo1 = (String) mealsList.get(index_1).get("piterPath");
												// The cast requires "id" to be an Integer and "name"
												// a String in each meal map; any other type throws
												// ClassCastException here.
												final Integer id = (Integer) mealsList.get(index_1).get("id");
												// The literal text "null" after the prefix is
												// treated as no image; otherwise the bitmap is
												// fetched on its own thread and set through handler
												// if it is not null.
												if (logo1 != null && !"null".equals(logo1)) {
													new Thread() {
														@Override
														public void run() {
															final Bitmap bitmap = imageUtil.getBitmapFromUrl(logo1);
															handler.post(new Runnable() {
																@Override
																public void run() {
																	if (bitmap != null) {
																		firstImageView.setImageBitmap(bitmap);
																	}
																}
															});
														}
													}.start();
												}
												item_1.setOnClickListener(new View.OnClickListener() {

													@Override
													public void onClick(View v) {
														showme(id);
													}
												});
											}

											LinearLayout item_2 = (LinearLayout) view
													.findViewById(R.id.linearLayout_flowx_item_2);
											// The second slot starts INVISIBLE, which keeps its
											// space in the row, and is shown only when a second
											// meal exists, for example not in row 3 of 5 meals.
											item_2.setVisibility(View.INVISIBLE);
											int index_2 = x * 2 + 1;
											if (index_2 < mealsList.size()) {
												item_2.setVisibility(View.VISIBLE);

												final ImageView secondImageView = (ImageView) view
														.findViewById(R.id.textView_flowx_item_image_2);

												TextView secondTextView = (TextView) view
														.findViewById(R.id.textView_flowx_item_title_2);
												secondTextView.setText((String) mealsList.get(index_2).get("name"));

												final String logo2 = (String) mealsList.get(index_2).get("piterPath");
												final Integer id = (Integer) mealsList.get(index_2).get("id");
												if (logo2 != null && !"null".equals(logo2)) {
													new Thread() {
														@Override
														public void run() {
															final Bitmap bitmap = imageUtil.getBitmapFromUrl(logo2);
															handler.post(new Runnable() {
																@Override
																public void run() {
																	if (bitmap != null) {
																		secondImageView.setImageBitmap(bitmap);
																	}
																}
															});
														}
													}.start();
												}
												item_2.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														showme(id);
													}
												});
											}

											mealsLinearLayout.addView(view);
										}
									}
								}
								typesLinearLayout.addView(typeView);
							}
						}
						// Closed after the rebuild, and also when nothing was fetched or parsed.
						pdialog.cancel();
					}
				});
			}
		}.start();
	}

	/**
	 * Opens the detail screen for the given meal id by handing it to the new fragment as its
	 * object id.
	 */
	private void showme(Integer id) {
		Log.e(TAG, "id:" + id);
		FlowxDetailFragment flowxDetailFragment = new FlowxDetailFragment();
		flowxDetailFragment.setObjId(id);
		this.startFragment(flowxDetailFragment, false);
	};

	@Override
	public void onStart() {
		// 设置默认选中的单选按钮
		super.onStart();
		// Checks the radio button for the remembered tab again; if that changes the check, the
		// group listener runs and, for records, reloads page 0.
		if (currentTab == 0) {
			mealsRadioButton.setChecked(true);
		} else {
			recordsRadioButton.setChecked(true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
