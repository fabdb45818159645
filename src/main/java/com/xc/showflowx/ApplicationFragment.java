/*
 * Shows a paged list of applications, each row with a rating bar, and opens an
 * ApplicationDetaileFragment for a tapped row. onActivityCreated builds listData and the adapter
 * once, binds them and loads page 0. The scroll listener asks for the next page when the list
 * settles on its last loaded row. loadData parses a page on a worker thread and appends it in a
 * runnable posted to the handler. The adapter subclass sets the rating bar, which the key-to-view
 * mapping does not cover.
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
import android.widget.RatingBar;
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

public class ApplicationFragment extends BaseFragment {
	private static final String TAG = ApplicationFragment.class.getSimpleName();
	private ImageAdapter imageAdapter;
	private List<Map<String, Object>> listData;
	/**
	 * True while a scroll-triggered load is in flight; cleared by the posted append.
	 */
	private boolean readState;
	/**
	 * One past the index of the last visible row, from onScroll.
	 */
	private int lastItem;
	private UCPlugin ucPlugin;
	/**
	 * Holds the detail fragment most recently opened; replaced on each tap.
	 */
	private ApplicationDetaileFragment applicationDetaileFragment;
	/**
	 * Row total from the last response, 0 if absent; paging stops once listData reaches it.
	 */
	private int count;
	private int pageSize = 10;
	private TextView topTitleTextView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}	
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.application, container, false);	
		return mView;
	}
	
   
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated...");		
		if(!isInit){
			isInit=true;
	        ucPlugin = getUCPlugin();
			listData = new ArrayList<Map<String, Object>>();
			// Keys map by index onto the view ids, so picterPath fills the ImageView slot.
			imageAdapter = new ImageAdapter(mView.getContext(),listData,R.layout.application_item,
					new String[] { "name", "version", "size", "toolType", "picterPath" },
					new int[] { R.id.textView_application_item_name, R.id.textView_application_item_version, R.id.textView_application_item_size, R.id.textView_application_item_type, R.id.imageView_application_item_picther},R.drawable.ic_launcher){
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// The base adapter fills the mapped views first; the rating is then set for
					// every position, so recycled rows never keep another row's score.
					View view = super.getView(position, convertView, parent);
					// rating defaults to 3 when the row has no score
					int score = 3;
					// A missing showScore gives 3; a present one must be an Integer for the cast.
					if(listData.get(position).get("showScore")!=null){
						score = (Integer)listData.get(position).get("showScore");
					}
					RatingBar mRatingBar = (RatingBar)view.findViewById(R.id.application_item_ratingBar);
					mRatingBar.setRating(score);
					return view;
				}
			};
		}
		
		topTitleTextView = (TextView) mView.findViewById(R.id.textView_nav_top_title);
	    topTitleTextView.setText(mResources.getString(R.string.home_func_apps));
		
		final ListView  mlistView = (ListView) mView.findViewById(R.id.listView_application_list);
		mlistView.setAdapter(imageAdapter);		
		// Runs on every call and, because 0 is at most 1, clears the list before refetching the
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
					// Loads only when idle, at the last loaded row, and short of the server total.
					// Example: with 30 rows loaded and count 42, curPage is (30+10)/10 = 4.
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
				// The row's id value must be an Integer; the detail fragment passes getObjId() to
				// its own loadData.
				if(position < listData.size()){
					Map<String, Object> map = listData.get(position);
					Log.e(TAG, "子项"+position+"："+map);
					applicationDetaileFragment = new ApplicationDetaileFragment();
					applicationDetaileFragment.setObjId((Integer)map.get("id"));
					startFragment(applicationDetaileFragment, false);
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
	 * Shows a wait dialog, fetches one page off the UI thread, then appends its rows and refreshes
	 * on the handler.
	 */
	protected void loadData(final int page){
		
		// Shown before the fetch and cancelled only in the posted runnable.
		final Dialog pdialog = new Dialog(mView.getContext(), R.style.tip_dialog);
		pdialog.setContentView(R.layout.watting_item);
		pdialog.show();
		// A page of 1 or less restarts the list instead of appending.
		if(page <= 1){
			listData.clear();
		}
		
		new Thread(){
			@Override
			public void run() {
				if(ucPlugin!=null){
					
					String result = ucPlugin.loadApplication(page);
					List<Map<String, Object>> tmpList = new ArrayList<Map<String, Object>>();
					// Anything not shaped like a JSON object leaves tmpList empty, yet the append
					// runnable still runs.
					if(result!=null && result.startsWith("{")&&result.endsWith("}")){
						try {
							JSONObject  json=new JSONObject(result);
							JSONArray rows = json.getJSONArray("rows");
							// Written on the worker thread and read by the scroll listener.
							count = json.optInt("total");
							
							if(rows!=null && rows.length() > 0){
								for(int i = 0; i < rows.length(); i++){
									JSONObject objJson=rows.getJSONObject(i);
									Map<String, Object> map = new HashMap<String, Object>();
									Iterator<String> it = objJson.keys();
									while(it.hasNext()){
										String key = it.next();
										// Only picterPath is prefixed with the getImageUrl() base;
										// other keys keep their JSON values.
										if("picterPath".equals(key)){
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
					// Posted regardless of parse errors, so rows built before a JSONException are
					// kept and readState is cleared for the next scroll.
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
