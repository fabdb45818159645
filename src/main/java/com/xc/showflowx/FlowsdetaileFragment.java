/*
 * Shows one day's data usage records for the stored mobile number, loaded in pages as the list is
 * scrolled. obj from BaseFragment sets both the title and the day requested. loadData fetches on a
 * background thread and folds the raw date, address, duration and flow fields of each row into two
 * display strings. It then posts the rows to the main thread, where listData, the adapter and
 * readState are updated together.
 */
package com.xc.showflowx;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrara.android.util.ComUtil;
import com.ixrara.android.util.ImageAdapter;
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

public class FlowsdetaileFragment extends BaseFragment {
    private static final String TAG = FlowsdetaileFragment.class.getSimpleName();
    private UCPlugin ucPlugin;
    private ImageAdapter imageAdapter;
    private List<Map<String, Object>> listData;
	private TextView topTitleTextView=null;
	private int pageSize=10;
	private int lastItem;
	private boolean readState;
	private int count;
	private ListView mlistView;
	private SharedPreferences settings;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mView = inflater.inflate(R.layout.flowsdetaile, container, false);
		return mView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated...");
		
		
		if(!isInit){
			isInit = true;
			ucPlugin = getUCPlugin();
			// Here the preferences are read only on first init, together with the list and
			// adapter.
			settings = mView.getContext().getSharedPreferences(
					UCService.SETTING_PREFS_NAME, 0);
			listData = new ArrayList<Map<String, Object>>();
			// Rows bind only the two composed fields built in loadData, not the raw server keys.
			imageAdapter = new ImageAdapter(mView.getContext(),listData, R.layout.flowsdetaile_item, new String[]{"dateShow", "flowShow"},new int[] { R.id.textView_flowdetail_item_date_address, R.id.textView_flowdetail_item_time_flow },R.drawable.ic_launcher);
			
		}
		
		topTitleTextView = (TextView) mView.findViewById(R.id.textView_nav_top_title);
		// obj is used both in this title and, cast to String, as the third request argument.
		topTitleTextView.setText(obj+"日流量详情");
		mlistView=(ListView)mView.findViewById(R.id.listView_flowsdetaile_list);
		mlistView.setAdapter(imageAdapter);
		// Runs on every onActivityCreated, clearing and reloading the first page.
		loadData(0);		
		mlistView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Load the next page once the list is scrolled to its end
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads the next page when scrolling stops at the last row with rows still
                // missing; with 20 rows loaded, curPage = (20+10)/10 = 3.
                if(scrollState ==SCROLL_STATE_IDLE&&!readState&&lastItem==listData.size()&&listData.size()<count){
                    int curPage = (listData.size()+pageSize)/pageSize;
                    readState = true;
                    loadData(curPage);
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastItem = firstVisibleItem+visibleItemCount;
                System.err.println(lastItem);

            }
        });
	}

	/**
	 * Fetches one page on a new thread and posts one runnable that appends the rows, refreshes the
	 * adapter, clears readState and closes the waiting dialog. Page 0 or 1 empties the list first.
	 */
	protected void loadData(final int page) {	
		final Dialog pdialog =new Dialog(mView.getContext(), R.style.tip_dialog);
		pdialog.setContentView(R.layout.watting_item);		
		pdialog.show();		
		if(page<=1){
			listData.clear();
		}
		// The mobile number is read on the main thread before the thread starts.
		final String mobile=settings.getString("mobile", "");
		new Thread() {
			public void run() {
				if (ucPlugin != null) {
					String result= ucPlugin.loadFlowsdetaile(page,mobile,(String)obj);
					Log.e(TAG, "result"+result);
					List<Map<String, Object>> tmpList = new ArrayList<Map<String, Object>>();
					if(result!=null&&result.startsWith("{")&&result.endsWith("}")){		
						JSONObject json;
						try {
							json = new JSONObject(result);
							JSONArray rows=json.getJSONArray("rows");
							count=json.optInt("total");
							if(rows!=null&&rows.length()>0){
								for (int i = 0; i < rows.length(); i++) {					
									// The parts start empty, so a row missing any of these keys
									// still yields readable text.
									String flow="";
									String date="";
									String address="";
									String sc="";
									JSONObject objJson = rows.getJSONObject(i);
									Map<String, Object> map = new HashMap<String, Object>();
									Iterator<String> it = objJson.keys();
									while (it.hasNext()) {
										String str = it.next();
										// "imgpath" is prefixed with the image base URL; date,
										// address, sc and flow are held back for the display
										// fields; any other key is copied unchanged.
										if("imgpath".equals(str))
										{
											map.put(str,ucPlugin.getImageUrl()+objJson.get(str));
										}else if("date".equals(str)){
											date=objJson.optString("date");
										}else if("address".equals(str)){
											address=objJson.optString("address");
										}else if("sc".equals(str)){
											sc=objJson.optString("sc");
										}
										else if("flow".equals(str)){
											// flow is read as a number, 0 when missing or not
											// numeric, and turned into text by
											// ComUtil.formatByte2.
											long  net=objJson.optLong("flow",0);
											flow=ComUtil.formatByte2(net);
										}
										else{
											map.put(str, objJson.get(str));
										}
											
										// Both display fields are rewritten after every key, so
										// after the last key they hold all four parts; a row with
										// no keys gets neither field.
										map.put("dateShow",date+" 于 "+address);		
										map.put("flowShow", "时长:"+sc+" 耗:"+flow);
									}	
									
									tmpList.add(map);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Posted even when parsing failed, so the dialog always closes after a request
					// returns.
					handler.post(new Runnable() { 			
						@Override
						public void run() {
							listData.addAll(tmpList);
							imageAdapter.notifyDataSetChanged();
							readState = false;
							pdialog.cancel();
						}
					});
				}
			}
		}.start();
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
