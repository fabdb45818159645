/*
 * Shows a month's per-day data usage as a list and a chart, with a picker for the current month
 * and the five before it. onActivityCreated wires the views and starts querymaflowxDetail for the
 * current month. Picking a month sets year and month, then calls reQuerymaflowxDetail, which uses
 * the cached rows when it has them and otherwise queries again. A worker thread fetches and parses
 * the bill, fills billMap and monthBillMap under a "year_month" key, then posts the list, tip and
 * chart updates through handler. The fields days, flowStr, flowH and pk_month are written by both
 * paths.
 */
package com.xc.showflowx;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrara.android.ui.ChartView;
import com.ixrara.android.util.ComUtil;
import com.ixrara.android.util.ImageAdapter;
import com.ixrara.comm.UCPlugin;
import com.ixrara.comm.UCService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 套餐流量详单
 */
public class MealDetailFragment extends BaseFragment {
	private static final String TAG = MealDetailFragment.class.getSimpleName();
	private TextView dateTextView;
	private TextView textView_meal_detail_date_current;
	private TextView tipTextView,tip_dayTextView;
	private ImageAdapter imageAdapter;
	
	/**
	 * Parsed daily rows per month, keyed by year + "_" + month with a 1-based month and no zero
	 * padding. A month is stored only when its bill array is non-empty.
	 */
	private Map<String,List<Map<String,Object>>> billMap = new HashMap<String, List<Map<String,Object>>>();
	/**
	 * The pk_month value returned for each month, under the same key as billMap, so a cached month
	 * can restore its tip without a new query.
	 */
	private Map<String,Long> monthBillMap = new HashMap<String, Long>();
	
	private ListView mlistView;
	private UCPlugin ucPlugin = null;
	/**
	 * True while a query thread runs. querymaflowxDetail ignores calls while it is set, and it is
	 * cleared only in the posted UI update.
	 */
	private boolean readState;//查询状态
	private List<Map<String,Object>> listData;//列表
	private List<Map<String,Object>> dateList;//日期
	
	/**
	 * Holds the pk_month of the last query or cached month shown. It is the divisor for each row's
	 * progress rate.
	 */
	private long pk_month = 0;
	
	/**
	 * Months are 1-based here because Calendar.MONTH counts from zero and every read adds 1.
	 */
	private int year,month,year_current,month_current;
	
	private LinearLayout linearLayout_meal_detail_date;
	
	//流量图
	private ChartView cv_gprs;
	private String[] days;
	private String[] flowStr;  //流量
	private static final String[] FLOW_H_DEFAULT = { "", "50", "100", "150", "200", "250" };
	/**
	 * A working copy of the axis labels. Each rescale writes into this copy, and it is reset from
	 * FLOW_H_DEFAULT by cloning so the constant keeps its values.
	 */
	private String[] flowH = FLOW_H_DEFAULT.clone();    //分段流量的值
	/**
	 * The largest daily value in MB once it exceeds 250. Below that the default axis labels are
	 * kept.
	 */
	private long size = 250;
	SharedPreferences settings;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.meal_detail, container,false);
		return mView;
	}
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated...");
		if(!isInit){
			isInit = true;

			dateList = new ArrayList<Map<String,Object>>();
			ucPlugin = this.getApplication().getUCPlugin();
			 settings = mView.getContext().getSharedPreferences(UCService.SETTING_PREFS_NAME, Activity.MODE_PRIVATE);
			
			listData = new ArrayList<Map<String, Object>>();
			//创建适配器
			imageAdapter = new ImageAdapter(mView.getContext(), listData, R.layout.meal_detail_item, 
					new String[]{"day","time","netShow"}, 
					new int[]{R.id.textView_meal_detail_item_day,R.id.textView_meal_detail_item_name,R.id.textView_meal_detail_item_net
					}, R.drawable.ic_launcher){
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					ProgressBar mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar_meal_detail_item);
					// Sets the bar only when the row exists and carries a rate. For example, a
					// rate of 25 fills a quarter of a bar whose maximum is 100.
					if(position < listData.size() && listData.get(position).get("rate") != null){
						int rate = (Integer)listData.get(position).get("rate");
						mProgressBar.setProgress(rate);
					}
					return view;
				};
			};
		}
		
		//标题
		TextView topTitleTextView = (TextView) mView.findViewById(R.id.textView_nav_top_title);
		topTitleTextView.setText(mResources.getString(R.string.meal_detail_title));
		//查询提示
		tipTextView = (TextView) mView.findViewById(R.id.textView_meal_detail_tip);
		// Before any query returns, the tip uses the pk_month and pk_today values saved in
		// settings.
		tipTextView.setText(mResources.getString(R.string.meal_detail_tip)+ComUtil.formatByteToM2(settings.getLong("pk_month",0))+"M");
		tip_dayTextView = (TextView) mView.findViewById(R.id.textView_meal_detail_tip_day);
		tip_dayTextView.setText(mResources.getString(R.string.meal_detail_tip_day)+ComUtil.formatByte2(settings.getLong("pk_today",0)));
		//初始化月流量列表
		mlistView = (ListView) mView.findViewById(R.id.listView_meal_detail_list);
		mlistView.setAdapter(imageAdapter);
		
		Calendar cal = Calendar.getInstance();

		//选择月份
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH)+1;
		year_current = year;
		month_current = month;
		
		//初始化日期列表
		dateList.clear();
		
		
		//详单
		mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				if(position < listData.size()){
					Map<String,Object> map = listData.get(position);
					Log.e(TAG,"子项"+position+"："+map);
					
			    	// Only a row whose formatted usage parses to more than zero opens the detail
			    	// view. Any other row shows a "no record" toast.
			    	if(formatToLong((String)map.get("netShow"))>0){
						FlowsdetaileFragment flowDetaileFragment = new FlowsdetaileFragment();
						// The row's raw "time" value from the bill JSON is handed on unchanged.
						flowDetaileFragment.setObj(map.get("time"));
						startFragment(flowDetaileFragment,false);
					} else {
						Toast.makeText(mView.getContext(), "无纪录", Toast.LENGTH_SHORT).show();
					}
				}
				
			}
		});
		

		//选择激活月份
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("date",cal.getTime());
		map.put("showname",ComUtil.getDate("yyyy年MM月", cal.getTime()));
		dateList.add(map);
		
		// The calendar is recreated on each pass because add mutates it. Entry i is i months back,
		// so dateList index 0 is the current month and index 5 is five months back.
		for(int i=1;i<=5;i++){
			cal = Calendar.getInstance();
			cal.add(Calendar.MONTH, -i);
			map = new HashMap<String, Object>();
			map.put("date",cal.getTime());
			map.put("showname",ComUtil.getDate("yyyy年MM月", cal.getTime()));
			dateList.add(map);
		}
		
		cv_gprs = (ChartView) mView.findViewById(R.id.cv_gprs);
		// Gives the chart thirty day labels and the default axis so it has content before any
		// query finishes.
		cv_gprs.SetInfo(new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30" },
				new String[]{ "", "50", "100", "150", "200", "250" }, new String[]{ "" }, "", "");
		dateTextView= (TextView) mView.findViewById(R.id.textView_meal_detail_date);
		// Pads single-digit months, so month 7 shows as "07月".
		dateTextView.setText(""+(month<10?("0"+month):(month+""))+"月");
		linearLayout_meal_detail_date = (LinearLayout)mView.findViewById(R.id.linearLayout_meal_detail_date);
		// An alpha of 70 out of 255 makes the picker background mostly transparent.
		linearLayout_meal_detail_date.getBackground().setAlpha(70);
		dateTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int isshow = linearLayout_meal_detail_date.getVisibility();
				if(isshow == View.VISIBLE){
					linearLayout_meal_detail_date.setVisibility(View.GONE);
				}else{
					linearLayout_meal_detail_date.setVisibility(View.VISIBLE);
				}
			}
		});
		linearLayout_meal_detail_date.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				linearLayout_meal_detail_date.setVisibility(View.GONE);
			}
		});
		
		textView_meal_detail_date_current = (TextView) mView.findViewById(R.id.textView_meal_detail_date_current);
		TextView textView_meal_detail_date_6 = (TextView) mView.findViewById(R.id.textView_meal_detail_date_6);
		// The date_6 view is bound to dateList index 5, the oldest month. The date_1 view is bound
		// to index 0, the current month.
		textView_meal_detail_date_6.setText(dateList.get(5).get("showname").toString());
		textView_meal_detail_date_6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Date date = (Date)dateList.get(5).get("date");
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				// The chosen month is read from the stored Date and becomes the month that
				// reQuerymaflowxDetail shows or fetches.
				year = cal.get(Calendar.YEAR);
				month = cal.get(Calendar.MONTH)+1;
				reQuerymaflowxDetail();
			}
		});
		
		textView_meal_detail_date_current.setText(""+year+"年"+(month<10?("0"+month):(month+""))+"月");
		
		TextView textView_meal_detail_date_5 = (TextView) mView.findViewById(R.id.textView_meal_detail_date_5);
		textView_meal_detail_date_5.setText(dateList.get(4).get("showname").toString());
		textView_meal_detail_date_5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Date date = (Date)dateList.get(4).get("date");
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				year = cal.get(Calendar.YEAR);
				month = cal.get(Calendar.MONTH)+1;
				reQuerymaflowxDetail();
			}
		});
		
		TextView textView_meal_detail_date_4 = (TextView) mView.findViewById(R.id.textView_meal_detail_date_4);
		textView_meal_detail_date_4.setText(dateList.get(3).get("showname").toString());
		textView_meal_detail_date_4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Date date = (Date)dateList.get(3).get("date");
				
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);

				year = cal.get(Calendar.YEAR);
				month = cal.get(Calendar.MONTH)+1;
				
				reQuerymaflowxDetail();
			}
		});
		
		
		TextView textView_meal_detail_date_3 = (TextView) mView.findViewById(R.id.textView_meal_detail_date_3);
		textView_meal_detail_date_3.setText(dateList.get(2).get("showname").toString());
		textView_meal_detail_date_3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Date date = (Date)dateList.get(2).get("date");
				
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);

				year = cal.get(Calendar.YEAR);
				month = cal.get(Calendar.MONTH)+1;
				
				reQuerymaflowxDetail();
			}
		});
		
		TextView textView_meal_detail_date_2 = (TextView) mView.findViewById(R.id.textView_meal_detail_date_2);
		textView_meal_detail_date_2.setText(dateList.get(1).get("showname").toString());
		textView_meal_detail_date_2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Date date = (Date)dateList.get(1).get("date");
				
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);

				year = cal.get(Calendar.YEAR);
				month = cal.get(Calendar.MONTH)+1;
				
				reQuerymaflowxDetail();
			}
		});
		
		TextView textView_meal_detail_date_1 = (TextView) mView.findViewById(R.id.textView_meal_detail_date_1);
		textView_meal_detail_date_1.setText(dateList.get(0).get("showname").toString());
		textView_meal_detail_date_1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Date date = (Date)dateList.get(0).get("date");
				
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);

				year = cal.get(Calendar.YEAR);
				month = cal.get(Calendar.MONTH)+1;
				
				reQuerymaflowxDetail();
			}
		});
		
		
		//刷新帐单
		
		
		billMap.clear();
		//初始化查询
		querymaflowxDetail();
	}
	/**
	 * Shows the selected month from billMap when it has rows. Otherwise it falls through to a
	 * network query, so months with no usage are fetched on each pick.
	 */
	private void reQuerymaflowxDetail(){
		listData.clear();
		dateTextView.setText(""+(month<10?("0"+month):(month+""))+"月");
		textView_meal_detail_date_current.setText(""+year+"年"+(month<10?("0"+month):(month+""))+"月");
		linearLayout_meal_detail_date.setVisibility(View.GONE);
		
		// The today tip is shown only for the current month. INVISIBLE keeps its space in the
		// layout.
		if(year == year_current && month == month_current){
			tip_dayTextView.setVisibility(View.VISIBLE);
		} else {
			tip_dayTextView.setVisibility(View.INVISIBLE);
		}
		
		List<Map<String,Object>> tmpDate = billMap.get(year+"_"+month);
		if(tmpDate == null){
			tmpDate = new ArrayList<Map<String,Object>>();
		}
		listData.addAll(tmpDate);
		// The axis and chart arrays are rebuilt from the cached rows, because the previous query
		// or pick may have left them holding another month.
		if(listData.size() != 0){
			flowH = FLOW_H_DEFAULT.clone();
			days=new String[listData.size()];
			flowStr=new String[listData.size()];
			for(int index=0;index<listData.size();index++){
				Map<String,Object> map = listData.get(index);
				
				days[index]=map.get("day").toString();
				// "net" holds the MB value as a number, so its text can be parsed by getMax.
				flowStr[index]=map.get("net").toString();
				
				try {
					// getMax runs on each pass over the entries filled so far, and the last pass
					// sees them all. With a maximum of 600, 600/250+1 is 3, so the labels become
					// 150, 300, 450, 600 and 750.
					if(getMax(flowStr)>250){
						size = getMax(flowStr);
						for (int i = 1; i < flowH.length; i++) {
							flowH[i] = (i * 50*(size/250+1)) + "";
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			handler.post(new Runnable() {
				public void run() {
					cv_gprs.SetInfo(days, new String[] { "",flowH[1], flowH[2], flowH[3], flowH[4], flowH[5] }, 
							flowStr, "",year+(month<10?("0"+month):(month+"")));
					// If the month has no stored total, pk_month keeps whatever value it held
					// before.
					if(monthBillMap.get(year+"_"+month) != null){
						pk_month = monthBillMap.get(year+"_"+month);
					}
					tipTextView.setText(mResources.getString(R.string.meal_detail_tip)+ComUtil.formatByteToM2(pk_month)+"M");
					cv_gprs.setVisibility(View.VISIBLE);
					imageAdapter.notifyDataSetChanged();
				}
			});
		}else {
			querymaflowxDetail();
		}
	}
	
	/**
	 * 取最大值
	 */
	 private long getMax(String[] flowStr){
         // Starts at zero, so an array of only null, empty or non-positive entries returns 0. Text
         // that is not a number makes Long.parseLong throw, and both callers catch that.
         long max=0;
         long f = 0;
         for(int i=0;i<flowStr.length;i++){
           String ff = flowStr[i];
           // A null or empty entry leaves f at the previous entry's value rather than resetting
           // it.
           if(ff!= null && !"".equals(ff)){
             f = Long.parseLong(ff);
           }
           if(f>max){
             max=f;
           }
         }
         return max;
     }

	/**
	 * 查询套餐流量详单
	 */
	private void querymaflowxDetail(){
		if(!readState){
			readState = true;
			listData.clear();
			days = null;
			flowStr = null;
			// Clears the previous month's chart arrays and labels before the thread refills them.
			flowH = FLOW_H_DEFAULT.clone();
			// The month is read once, so a month picked while this query runs keeps its own cache.
			final int queryYear = year, queryMonth = month;
			final Dialog pdialog = new Dialog(mView.getContext(),R.style.tip_dialog);
			pdialog.setContentView(R.layout.watting_item);
			TextView tipsTextView = (TextView) pdialog.findViewById(R.id.textView_watting_item_tips);
			if(tipsTextView != null){
				tipsTextView.setText("正在查询流量详单，查询过程需要一点时间，请耐心等待!");
			}
			// The dialog is cancelled only inside the posted update, which runs whether the query
			// succeeded, failed or was skipped.
			pdialog.show();
			new Thread(){
				public void run() {
					final List<Map<String,Object>> tmpList = new ArrayList<Map<String,Object>>();
					String mobile = settings.getString("mobile","") ;
					String warmtype = settings.getString("warm","1");
					String alertnum = settings.getString("warmFlowValue","5");
					// With no saved mobile number no query is made. The posted update then shows
					// an empty list and clears readState.
					if(mobile != null && mobile.length() > 0){
						String result = ucPlugin.querymaflowxbill(mobile,alertnum,warmtype,queryYear, queryMonth, null);
						if(result != null){
							try {
								JSONObject json = new JSONObject(result);
								if(json != null){
									ucPlugin.formatFlowxDetail(json,settings);
									JSONArray billJson = json.optJSONArray("bill");
									// A missing pk_month becomes 0. It is recorded for the month
									// even when the bill array is empty.
									pk_month = json.optLong("pk_month",0);
									monthBillMap.put(queryYear+"_"+queryMonth, pk_month);
									if(billJson != null && billJson.length() > 0){
										days=new String[billJson.length()];
										flowStr=new String[billJson.length()];
										
										for(int i=0;i<billJson.length();i++){
											JSONObject subJson = billJson.getJSONObject(i);
											Map<String,Object> map = new HashMap<String, Object>();
											map.put("time",subJson.opt("time"));
											long net = subJson.optLong("net",0);
											map.put("netShow",ComUtil.formatByte2(net));
											map.put("net",ComUtil.formatByteToM2(net));
											map.put("day",subJson.optString("day"));
											
											
											// A total of zero or less gives a rate of 0 instead of
											// dividing by it. Otherwise, for example, net 300
											// against pk_month 1200 gives 0.25, times 100,
											// truncated to 25.
											if(pk_month <= 0){
												map.put("rate",0);
											} else {
												map.put("rate",(int)(net*1.0/pk_month*100));
											}
											
											days[i]=subJson.optString("day");
											// The chart and getMax use the whole-MB value as text.
											// The list shows the formatted netShow string.
											flowStr[i]=Integer.toString(ComUtil.formatByteToM2(net));

											tmpList.add(map);
										}
										
										try {
											if(getMax(flowStr)>250){
												size = getMax(flowStr);
												for (int i = 1; i < flowH.length; i++) {
													flowH[i] = (i * 50*(size/250+1)) + "";
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
										// Only months with at least one bill row are cached, so an
										// empty or failed month is queried again on its next pick.
										billMap.put(queryYear+"_"+queryMonth, tmpList);
									}
									
								}
							} catch (JSONException e) {
								Log.d("ucapp","查询流量失败",e);
							}
						}
					}

					// Views and listData are changed only inside this posted runnable, not on the
					// worker thread.
					handler.post(new Runnable() {
						public void run() {
							listData.addAll(tmpList);
							imageAdapter.notifyDataSetChanged();
							readState = false;
							tipTextView.setText(mResources.getString(R.string.meal_detail_tip)+ComUtil.formatByteToM2(pk_month)+"M");
							
							cv_gprs.SetInfo(days, 
									new String[] { "", flowH[1], flowH[2], flowH[3], flowH[4], flowH[5] }, 
									flowStr, "",queryYear+(queryMonth<10?("0"+queryMonth):(queryMonth+"")));
							
							cv_gprs.setVisibility(View.VISIBLE);
							pdialog.cancel();
						};
					});
				};
			}.start();

		}
	}
	public void onStart() {
		super.onStart();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Reads the number before the first "M" or, when there is none, before the first "K". A string
	 * containing neither letter returns 0, so that row counts as having no record.
	 */
	private double formatToLong(String str){
		int mb_index_s = str.indexOf("M");
		double blong = 0;
		
		
		if(mb_index_s != -1){
			blong = ComUtil.getDouble(str.substring(0, mb_index_s));
		}else {
			int kb_index_s = str.indexOf("K");
			if(kb_index_s != -1){
				blong = ComUtil.getDouble(str.substring(0, kb_index_s));
			}
		}
		return blong;
	}
	
	
}
