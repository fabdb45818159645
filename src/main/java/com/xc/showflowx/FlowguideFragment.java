/*
 * Lists guide items fetched page by page for the user's remaining data amount, which is read from
 * shared preferences and shown above the list. loadData fetches a page on a background thread,
 * turns image fields into full URLs, and posts the rows to the main thread for the adapter. The
 * scroll listener asks for further pages, and the shared readState and count fields keep loads
 * from overlapping and stop them at the server total. The list and adapter are created once per
 * instance, but the first page is reloaded each time the view is set up.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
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

public class FlowguideFragment extends BaseFragment {
    private static final String TAG = FlowguideFragment.class.getSimpleName();
    private UCPlugin ucPlugin;
    private ImageAdapter imageAdapter;
    private List<Map<String, Object>> listData;
    
    private TextView topTitleTextView=null;
    private int pageSize=10;
    private int lastItem;
    private boolean readState;
    private int count;
    SharedPreferences settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		mView = inflater.inflate(R.layout.flowguide, container, false);
		return mView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated...");
		if(!isInit){
			isInit = true;
			ucPlugin = getUCPlugin();
			listData = new ArrayList<Map<String, Object>>();
			// The adapter maps "name", "pic" and "keyword" onto the row's views; getView also sets
			// the progress bar from "sort".
			imageAdapter = new ImageAdapter(mView.getContext(),listData, R.layout.flowguide_item, new String[]{"name", "pic","keyword"},new int[] { R.id.textView_flowguide_item_name, R.id.textView_flowguide_item_piterPath, R.id.textView_flowguide_item_hour },R.drawable.ic_launcher){
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {				
					View view = super.getView(position, convertView, parent);
					ProgressBar mProgressBar=(ProgressBar)view.findViewById(R.id.progressBar_app_flowguide_list_flowguide);
					if(listData.get(position).get("sort")!=null){
						// The cast expects "sort" to arrive from the JSON as an Integer.
						int sort=(Integer)listData.get(position).get("sort");
						mProgressBar.setProgress(sort);
					}
					return view;
				}
			};
			
		}
		topTitleTextView = (TextView) mView.findViewById(R.id.textView_nav_top_title);
		topTitleTextView.setText(mResources.getString(R.string.home_func_guide));
		ListView mlistView=(ListView)mView.findViewById(R.id.listView_flowguide_list);
		TextView listTextView=(TextView)mView.findViewById(R.id.textView_flowguide_list_title);
		settings = mView.getContext().getSharedPreferences(
				UCService.SETTING_PREFS_NAME, 0);
		// The "surplus" preference, 0 when never saved, is converted by ComUtil.formatByteToM2 and
		// shown with an M suffix.
		Long totalcost =settings.getLong("surplus", 0);
		listTextView.setText("您的流量还剩余"+ComUtil.formatByteToM2(totalcost)+"M,还可以进行以下操作");
		mlistView.setAdapter(imageAdapter);
		
		// Runs on every onActivityCreated, so returning to this screen clears and reloads the
		// first page.
		loadData(0);
		
		mlistView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Load the next page once the list is scrolled to its end
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads the next page when scrolling stops at the last row with more rows left;
                // with 10 rows loaded, curPage = (10+10)/10 = 2.
                if(scrollState ==SCROLL_STATE_IDLE&&!readState&&lastItem==listData.size()&&listData.size()<count){
                    int curPage = (listData.size()+pageSize)/pageSize;
                    readState = true;
                    loadData(curPage);
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastItem = firstVisibleItem+visibleItemCount;

            }
        });
		
		mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1,
                    int position, long arg3) {
                // Positions past the data are ignored; a click on a data row only logs it.
                if(position < listData.size()){
                    Map<String, Object> map = listData.get(position);
                    Log.e(TAG, "子项" + position + "：" + map);
                }
            }
        });
	}

	/**
	 * Fetches one page of guides on a new thread, then posts one runnable that appends the rows,
	 * refreshes the adapter, clears readState and closes the waiting dialog.
	 */
	protected void loadData(final int page) {
		final Dialog pdialog =new Dialog(mView.getContext(), R.style.tip_dialog);
		// The surplus is read again at call time and sent, formatted, as the second request
		// argument, so the guides returned follow the current remaining amount.
		final long score =settings.getLong("surplus", 0);	
		pdialog.setContentView(R.layout.watting_item);		
		pdialog.show();		
		// Page 0 or 1 starts over, so existing rows are cleared first.
		if(page<=1){
			listData.clear();
		}
		new Thread() {
			public void run() {
				if (ucPlugin != null) {	
					String result= ucPlugin.loadFlowguide(page,ComUtil.formatByteToM2(score));
					List<Map<String, Object>> tmpList = new ArrayList<Map<String, Object>>();
					if(result!=null&&result.startsWith("{")&&result.endsWith("}")){		
						JSONObject json;
						try {
							json = new JSONObject(result);
							JSONArray rows=json.getJSONArray("rows");
							count=json.optInt("total");
							if(rows!=null&&rows.length()>0){
								for (int i = 0; i < rows.length(); i++) {					
									JSONObject objJson = rows.getJSONObject(i);
									Map<String, Object> map = new HashMap<String, Object>();
									Iterator<String> it = objJson.keys();
									while (it.hasNext()) {
										String str = it.next();
										// "pic" and "sPic" values are prefixed with
										// ucPlugin.getImageUrl() so the adapter gets a full image
										// location; other keys are copied unchanged.
										if ("pic".equals(str)) {
											map.put(str, ucPlugin.getImageUrl() + objJson.get(str));
										}else if("sPic".equals(str)){
	                                        map.put(str, ucPlugin.getImageUrl() + objJson.get(str));
	                                    }else{
	                                        map.put(str, objJson.get(str));
										}
									}	
									tmpList.add(map);
								}
							}
						} catch (JSONException e) {
							// A parse error keeps the rows gathered so far, and they are still
							// posted.
							e.printStackTrace();
						}
					}
					// The post happens even when nothing was parsed, so the dialog always closes
					// once a request returns.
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
