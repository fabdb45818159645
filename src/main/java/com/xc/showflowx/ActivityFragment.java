/*
 * Shows a paged list of activity entries fetched through UCPlugin and opens a tapped entry's link
 * in a UrlFragment. onActivityCreated builds the row list and adapter once, binds them to the
 * ListView and requests the first page. A scroll listener requests the next page when the list
 * comes to rest on its last loaded row. loadData fetches and parses a page on a worker thread,
 * then appends the rows in a runnable posted to the handler. readState and count are shared
 * between the scroll listener and loadData, to prevent overlapping loads and to stop at the
 * server's total.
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

public class ActivityFragment extends BaseFragment {
	private static final String TAG = ActivityFragment.class.getSimpleName();
	private ImageAdapter imageAdapter;
	private List<Map<String, Object>> listData;
	/**
	 * True while a scroll-triggered page load is in flight; set by the scroll listener and cleared
	 * once the posted append runs.
	 */
	private boolean readState;
	/**
	 * One past the index of the last visible row, as reported by onScroll.
	 */
	private int lastItem;
	private UCPlugin ucPlugin;
	/**
	 * Row total from the last response's total key, 0 if absent; paging stops once listData
	 * reaches it.
	 */
	private int count;
	/**
	 * Rows per page assumed when turning listData's size into the next page number.
	 */
	private int pageSize = 10;
	private TextView topTitleTextView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}	
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.activity, container, false);	
		return mView;
	}
	
   
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated...");		
		// The list and adapter are built only on the first call, so a recreated view rebinds the
		// same listData the earlier pages were appended to.
		if(!isInit){
			isInit=true;
	        ucPlugin = getUCPlugin();
			listData = new ArrayList<Map<String, Object>>();
	        // Each key in the from array fills the view id at the same index in each row, so the
	        // two arrays must keep the same length and order.
	        imageAdapter = new ImageAdapter(mView.getContext(),listData,R.layout.activify_item,
	        		new String[] { "title", "piterPath","createTime" },
			         new int[] { R.id.textView_activify_item_title,R.id.textView_activity_item_piterPath, R.id.textView_activify_item_time,},R.drawable.ac_launcher);
	       
		}
		
		topTitleTextView = (TextView) mView.findViewById(R.id.textView_nav_top_title);
	    topTitleTextView.setText(mResources.getString(R.string.home_func_activity));
		
		final ListView  mlistView = (ListView) mView.findViewById(R.id.listView_activity_list);
		mlistView.setAdapter(imageAdapter);		
		// Runs on every call; since 0 is at most 1, loadData clears the list and refetches the
		// first page.
		loadData(0);
		
		mlistView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastItem = firstVisibleItem + visibleItemCount;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Loads only when no load is pending, the last loaded row is on screen, and
					// the server reports more rows than are loaded. Example: with 10 rows loaded
					// and count 25, curPage is (10+10)/10 = 2; with 20 loaded it is 3.
					if (!readState
							&& lastItem == listData.size()
							&& listData.size() < count) {						
						// next page number derived from the rows already loaded
						int curPage=(listData.size()+pageSize)/pageSize;
						readState = true;
						loadData(curPage);
					}
				}
			}
		});
		
		mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Ignores positions past the loaded rows; the row's link value goes to
				// activityLoad.
				if(position < listData.size()){
					Map<String, Object> map = listData.get(position);
					Log.e(TAG, "子项"+position+"："+map);
					activityLoad((String)map.get("link"));
				}
			}
		});
		
	}
	/**
	 * Opens url in a fresh UrlFragment handed to startFragment.
	 */
	private void activityLoad(String url){
		UrlFragment urlFragment = new UrlFragment();
		urlFragment.setUrl(url);
		startFragment(urlFragment, false);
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
	 * Shows a wait dialog, fetches one page off the UI thread, then appends its rows and refreshes
	 * on the handler.
	 */
	protected void loadData(final int page){
		
		// The dialog is shown before the fetch starts and is cancelled only inside the posted
		// runnable.
		final Dialog pdialog = new Dialog(mView.getContext(), R.style.tip_dialog);
		pdialog.setContentView(R.layout.watting_item);
		pdialog.show();
		// A page of 1 or less restarts the list, so the initial loadData(0) never appends onto
		// stale rows.
		if(page <= 1){
			listData.clear();
		}
		
		new Thread(){
			@Override
			public void run() {
				if(ucPlugin!=null){
					String result = ucPlugin.loadActivify(page);
					List<Map<String, Object>> tmpList = new ArrayList<Map<String, Object>>();
					// Only a body shaped like a JSON object is parsed; otherwise tmpList stays
					// empty and the runnable below still clears readState and the dialog.
					if(result!=null && result.startsWith("{")&&result.endsWith("}")){
						try {
							JSONObject  json=new JSONObject(result);
							JSONArray rows = json.getJSONArray("rows");
							// count is written here on the worker thread and read by the scroll
							// listener.
							count = json.optInt("total");
							
							if(rows!=null && rows.length() > 0){
								for(int i = 0; i < rows.length(); i++){
									JSONObject objJson=rows.getJSONObject(i);
									Map<String, Object> map = new HashMap<String, Object>();
									Iterator<String> it = objJson.keys();
									while(it.hasNext()){
										String key = it.next();
										// The image path is stored prefixed with the base from
										// getImageUrl(); every other key is copied as its JSON
										// value.
										if("piterPath".equals(key)){
											map.put(key, ucPlugin.getImageUrl() + objJson.get(key));
										}else{
											map.put(key, objJson.get(key));
										}
									}
									tmpList.add(map);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Posted whether or not parsing succeeded, so rows built before a
					// JSONException are still appended and readState is reset for the next scroll.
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
}
