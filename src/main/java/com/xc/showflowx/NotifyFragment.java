package com.xc.showflowx;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
 * Paged notice list, 10 rows per page. The next page loads when the user scrolls to the end.
 */
public class NotifyFragment extends BaseFragment {
	private static final String TAG = NotifyFragment.class.getSimpleName();

	private TextView topTitleTextView = null;

	private List<Map<String, Object>> listData;
	private ListView mlistView;
	
	private SharedPreferences settings;
	private UCPlugin ucPlugin;
	public NotifyFragment(){  
  
    }
	private ImageAdapter imageAdapter;
	private int count;
	private int pageSize=10;
	private int lastItem;
	private boolean readState;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
  
    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,   
            Bundle savedInstanceState) {
    	mView = inflater.inflate(R.layout.notify, container, false);
        return mView;
    }  

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated...");
		// The adapter is built once over listData. Later loads change that same list and then
		// notify the adapter.
		if(!isInit){
			isInit=true;
			ucPlugin = getUCPlugin();
			listData = new ArrayList<Map<String, Object>>();
			//适配器
	        imageAdapter = new ImageAdapter(mView.getContext(), listData, R.layout.notify_item, 
	        		new String[] { "title","createTime" }, new int[] { R.id.textView_notify_item_title,R.id.textView_notify_item_time },R.drawable.ic_launcher);
		}
		//标题标签
		topTitleTextView=(TextView) mView.findViewById(R.id.textView_nav_top_title);
		topTitleTextView.setText(mResources.getString(R.string.home_func_notify));
		
		mlistView = (ListView) mView.findViewById(R.id.listView_notify_list);//实例化listView对象
		mlistView.setAdapter(imageAdapter);
		// Runs on every view creation. Page 0 clears the list, so rows are replaced, not
		// duplicated.
		loadData(0);
		
		settings = mView.getContext().getSharedPreferences(UCService.SETTING_PREFS_NAME, 0);
		
		
		mlistView.setOnScrollListener(  
                new AbsListView.OnScrollListener() {  
                  
                    @Override  
                    public void onScrollStateChanged(AbsListView view, int scrollState) {  
                    	//滚动到底部时加载下一页
                        if (scrollState == SCROLL_STATE_IDLE && !readState && lastItem == listData.size() && listData.size() < count) {
                        	// For example, 10 rows held gives (10+10)/10 = 2, and 20 rows gives
                        	// page 3.
                        	int curPage = (listData.size() + pageSize)/pageSize;
                        	// Set before the request and cleared in loadData's posted runnable.
                        	// This keeps one page request in flight at a time.
                        	readState = true;
                			loadData(curPage);
                        }
                    }  
                  
                    @Override  
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {  
                    	// This equals listData.size() once the last row is on screen.
                    	lastItem = firstVisibleItem + visibleItemCount;
                    	System.err.println(lastItem);
                    }  
                  
                });
		
		//ItemClickListener，为 ListView 设置项目单击监听器
		mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
					// Clicks at positions past the data rows are ignored.
					if(position<listData.size()){
						Map<String, Object> map = listData.get(position);
						Log.e(TAG,"子项"+position+"："+map);
						String url = "";
						if(map.get("link")!=null){
							url = (String)map.get("link");
						}
						// Links starting with "http" open in an external viewer. Any other row
						// opens the detail page, and its "id" must then parse as an int.
						if(url!=null && url.startsWith("http")){
							Uri uri = Uri.parse(url);      
					        Intent intent = new Intent(Intent.ACTION_VIEW, uri);      					        
							startActivity(intent);
						}else{
					        //设置文章
							NotifyDetaileFragment notifyDetaileFragment = new NotifyDetaileFragment();
							notifyDetaileFragment.setObjId(Integer.parseInt(map.get("id").toString()));
					        //打开文章
							startFragment(notifyDetaileFragment,false);
						}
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
      
    protected void loadData( final int page) {
		final Dialog pdialog = new Dialog(mView.getContext(),R.style.tip_dialog);
 	    pdialog.setContentView(R.layout.watting_item);
 	    pdialog.show();
 	    
		if(page<=1){
			listData.clear();
		}
		new Thread() {
			@Override
			public void run() {
				
				if(ucPlugin!=null){
					String result = ucPlugin.loadNotify(page);
					final List<Map<String, Object>> tmpList = new ArrayList<Map<String, Object>>();
					if(result!=null && result.startsWith("{") && result.endsWith("}")){
					    JSONObject json;
						try {
							json = new JSONObject(result);
	        				JSONArray rows = json.getJSONArray("rows");
	        				// optInt gives 0 when "total" is missing, which stops further paging.
	        				count = json.optInt("total");
	        				if(rows != null && rows.length()>0){
				    			for(int i=0;i < rows.length();i++){
				    				JSONObject objJson = rows.getJSONObject(i);
				    				Map<String, Object> map = new HashMap<String, Object>();
				    				//Map转换可以在这里处理，如流量单位、结束时间等格式
				    				Iterator<String> it = objJson.keys();
				    	            while(it.hasNext()){
				    	            	String key = it.next();
				    	            	if("imgpath".equals(key)){
				    	            		// Image paths are prefixed with the plugin's image
				    	            		// base URL.
				    	            		map.put(key, ucPlugin.getImageUrl()+objJson.get(key));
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
					
		            handler.post(new Runnable() {
		                public void run() {
		                	// The list is changed on the UI thread, as the adapter is told.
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
