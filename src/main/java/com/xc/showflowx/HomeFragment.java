/*
 * Shows the home dashboard: a greeting by time of day with the stored mobile number, data usage
 * figures read from the settings preferences, and tiles that each open another fragment through
 * startFragment. Each onActivityCreated may start a background query through ucPlugin, limited by
 * the interval stored as pk_query in minutes, and then redraws the figures from preferences at
 * once. The query thread passes the parsed reply and the preferences to ucPlugin.formatFlowx and
 * then calls updateflowx again. The first onActivityCreated must assign settings before any query
 * or redraw runs.
 */
package com.xc.showflowx;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.android.ui.MarqueeTextView;
import com.ixrara.android.ui.MyGlassView;
import com.ixrara.android.util.ComUtil;
import com.ixrara.comm.UCPlugin;
import com.ixrara.comm.UCService;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment {
	private static final String TAG = HomeFragment.class.getSimpleName();

	private UCPlugin ucPlugin = null;
	/**
	 * Preferences named UCService.SETTING_PREFS_NAME, read by the query threads and by the redraw
	 * runnable, so they must be assigned before querymaflowx or updateflowx run.
	 */
	SharedPreferences settings;

	public HomeFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 这里加载布局文件
		mView = inflater.inflate(R.layout.home, container, false);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated...");
		// isInit comes from BaseFragment and lives as long as the instance. Root marking, plugin
		// lookup and preference loading therefore happen once, while the view-bound code below
		// runs on every call because each inflate makes new views.
		if (!isInit) {
			isInit = true;

			setRoot(true);

			ucPlugin = getApplication().getUCPlugin();

			settings = mView.getContext().getSharedPreferences(
					UCService.SETTING_PREFS_NAME, 0);		

		}

		String mobile = settings.getString("mobile", "");
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		// Greeting by hour: 0-11 morning, 12-13 noon, 14-17 afternoon, 18-23 evening. At 13:30 the
		// hour is 13, so the title becomes 中午好, a comma, then the mobile number, which is empty if
		// none is stored.
		String tmpTip = "早上好";
		if (hour >= 12 && hour < 14) {
			tmpTip = "中午好";
		} else if (hour >= 14 && hour < 18) {
			tmpTip = "下午好";
		} else if (hour >= 18) {
			tmpTip = "晚上好";
		}
		TextView topTitleTextView = (TextView) mView
				.findViewById(R.id.textView_nav_top_title);
		topTitleTextView.setText(tmpTip + "," + mobile);

		// Minutes between queries, default 5. A query runs when none is recorded (time 0) or when
		// more than 300000 ms have passed: with the last query at T, T+200000 skips and T+400000
		// queries.
		final int pk_query = settings.getInt("pk_query", 5);
		long pk_query_last_time = settings.getLong("pk_query_last_time", 0L);
		long nowtimeline = System.currentTimeMillis();
		if (pk_query_last_time == 0
				|| (nowtimeline - pk_query_last_time) > pk_query * 1000 * 60) {
			querymaflowx();

			// The time is stored as soon as the thread starts, not when it ends, so a missing
			// number or a failed reply still waits a full interval before the next try.
			settings.edit().putLong("pk_query_last_time", nowtimeline).commit();
		}

		// Shows the stored figures at once, without waiting for the query thread, which redraws
		// again when it has a result.
		updateflowx();

		

		LinearLayout mealLinearLayout = (LinearLayout) mView
				.findViewById(R.id.textView_home_meal);
		// Each tile below builds a new fragment on every click and opens it with
		// startFragment(fragment, false).
		mealLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = new MealFragment();
				startFragment(fragment, false);
			}
		});

		// 套餐详情
		LinearLayout mealdetailLinearLayout = (LinearLayout) mView
				.findViewById(R.id.linearLayout_home_meal_detail);
		mealdetailLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = new MealDetailFragment();
				startFragment(fragment, false);
			}
		});

		// 活动专区
		LinearLayout activityLinearLayout = (LinearLayout) mView
				.findViewById(R.id.textView_home_activity);
		activityLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = new ActivityFragment();
				startFragment(fragment, false);
			}
		});


		// 流量小贴士
		LinearLayout tipsLinearLayout = (LinearLayout) mView
				.findViewById(R.id.textView_home_tips);
		tipsLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = new TipsFragment();
				startFragment(fragment, false);
			}
		});

		// 有用应用
		LinearLayout applicationLinearLayout = (LinearLayout) mView
				.findViewById(R.id.textView_home_application);
		applicationLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = new ApplicationFragment();
				startFragment(fragment, false);
			}
		});
		
		// 领取指南
		LinearLayout guideLinearLayout = (LinearLayout) mView
				.findViewById(R.id.textView_home_guide);
		guideLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = new FlowguideFragment();
				startFragment(fragment, false);
			}
		});
		
	}

	/**
	 * 查询最新流量详单
	 * */
	@SuppressWarnings("unused")
	private void querymaflowxDetail() {
		new Thread() {
			@Override
			public void run() {
				String mobile = settings.getString("mobile", "");
				String warmtype = settings.getString("warm", "1");
				String alertnum = settings.getString("warmFlowValue", "5");
				String result = null;

				if (mobile == null || mobile.length() <= 0) {
					return;
				}

				result = ucPlugin.querymaflowxbill(mobile, alertnum, warmtype, 0, 0,
						null);

				if (result != null) {
					try {
						JSONObject json = new JSONObject(result);
						if (json != null) {
							ucPlugin.formatFlowxDetail(json, settings);

							updateflowx();
						}
					} catch (JSONException e) {
						Log.d("ucapp", "查询流量失败", e);
					}
				}
			}
		}.start();
	}

	@Override
	public void onResume() {
		super.onResume();

		
	}


	/**
	 * Runs the summary query on a new thread so the network call stays off the caller's thread.
	 * When unset, the alert type is "1" and the threshold "5".
	 */
	private void querymaflowx() {
		new Thread() {
			@Override
			public void run() {
				String mobile = settings.getString("mobile", "");
				String warmtype = settings.getString("warm", "1");
				String alertnum = settings.getString("warmFlowValue", "5");
				String result = null;
				
				// Without a stored mobile number no request is made and nothing is redrawn.
				if (mobile == null || mobile.length() <= 0) {
					return;
				}

				result = ucPlugin.querymaflowx(mobile, alertnum, warmtype);

				// A null reply leaves the screen unchanged; an unparsable reply is only logged.
				if (result != null) {
					try {
						JSONObject json = new JSONObject(result);
						if (json != null) {
							// formatFlowx is given the preferences because updateflowx reads only
							// from preferences.
							ucPlugin.formatFlowx(json, settings);

							updateflowx();
						}
					} catch (JSONException e) {
						Log.d("ucapp", "查询流量失败", e);
					}
				}
			}
		}.start();
	}

	/**
	 * Finds the usage views on the calling thread and posts the text updates through handler. Keys
	 * are read inside the runnable, so values stored before it runs are the ones shown.
	 */
	private void updateflowx() {

		final MyGlassView cover = (MyGlassView) mView.findViewById(R.id.mycover);

		final TextView textView_home_user_pk_total = (TextView) mView
				.findViewById(R.id.textView_home_user_pk_total);
		final TextView textView_home_user_pk_month = (TextView) mView
				.findViewById(R.id.textView_home_user_pk_month);
		final TextView textView_home_user_pk_today = (TextView) mView
				.findViewById(R.id.textView_home_user_pk_today);
		final TextView textView_home_user_pk_daily = (TextView) mView
				.findViewById(R.id.textView_home_user_pk_daily);
		final TextView textView_home_user_pk_surplus = (TextView) mView
				.findViewById(R.id.textView_home_user_pk_surplus);
		final TextView textView_home_user_pk_surplus_rate = (TextView) mView
				.findViewById(R.id.textView_home_user_pk_surplus_rate);
		final MarqueeTextView textView_home_user_pk_tips = (MarqueeTextView) mView
				.findViewById(R.id.textView_home_user_pk_tips);

		handler.post(new Runnable() {
			@Override
			public void run() {
				
				// The remaining percentage is clamped to 0..100 before it drives both the cover
				// and the label, so a stored -3 shows 0 and 130 shows 100.
				int rate = settings.getInt("pk_surplus_rate", 0);
				if (rate < 0) {
					rate = 0;
				}
				if (rate > 100) {
					rate = 100;
				}
				cover.setRate(rate);
				textView_home_user_pk_total.setText(ComUtil
						.formatByteToM2(settings.getLong("pk_total", 0L))
						+ "M");
				textView_home_user_pk_month.setText(ComUtil
						.formatByteToM2(settings.getLong("pk_month", 0L))
						+ "M");
				// Today's usage uses formatByte2 with no suffix added here; the other amounts use
				// formatByteToM2 followed by "M".
				textView_home_user_pk_today.setText(ComUtil
						.formatByte2(settings.getLong("pk_today", 0L)));
				textView_home_user_pk_daily.setText(ComUtil
						.formatByteToM2(settings.getLong("pk_daily", 0L))
						+ "M");
				textView_home_user_pk_surplus.setText(ComUtil
						.formatByteToM2(settings.getLong("surplus", 0L))
						+ "M");
				textView_home_user_pk_surplus_rate.setText(rate + "");

				textView_home_user_pk_tips.setText(settings.getString(
						"pk_home_tips", ""));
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

}
