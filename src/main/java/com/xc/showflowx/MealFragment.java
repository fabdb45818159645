package com.xc.showflowx;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

/**
 * Shows the user's package usage rows. Data comes from the "pklist" cache in preferences when it
 * is fresh, otherwise from the server.
 */
public class MealFragment extends BaseFragment {
	private static final String TAG = MealFragment.class.getSimpleName();

	private TextView topTitleTextView = null;

	private List<Map<String, Object>> listData;

	SharedPreferences settings;
	private UCPlugin ucPlugin;

	public MealFragment(){  
  
    }
	private ImageAdapter imageAdapter;
	private boolean readState;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
  
    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,   
            Bundle savedInstanceState) {
    	mView = inflater.inflate(R.layout.meal, container, false);
        return mView;
    }  

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated...");
		// One-time setup survives view recreation. The title and the cache check below run on
		// every call.
		if(!isInit){
			isInit=true;
			ucPlugin = getUCPlugin();
			listData = new ArrayList<Map<String, Object>>();
		}
		//标题
		topTitleTextView=(TextView) mView.findViewById(R.id.textView_nav_top_title);
		topTitleTextView.setText(mResources.getString(R.string.home_func_nettotal));
		
		settings = mView.getContext().getSharedPreferences(UCService.SETTING_PREFS_NAME, 0);
		// The refresh interval is in minutes, default 5. For example, 5 gives 5*1000*60 = 300000
		// ms.
		int pk_query = settings.getInt("pk_query", 5);
		long pk_query_last_time = settings.getLong("pk_query_last_time", 0);  //上次更新产品资费清单时间
		long nowtimeline = System.currentTimeMillis();   //当前时间
		// A stored time of 0 means the list was never fetched, so the server is always queried in
		// that case.
		if(pk_query_last_time!=0 && (nowtimeline-pk_query_last_time <= pk_query*1000*60)){
			//如果小于产品资费清单更新时间间隔，则直接从缓存加载产品资费清单数据
			reloadData();
		}else{
			//重新加载数据
			loadData(0);
			// The timestamp is written as soon as the background load starts, not when it
			// finishes.
			settings.edit().putLong("pk_query_last_time", nowtimeline).commit();
		}
	}
	
	/**
	 * 从缓存加载产品资费清单
	 */
	private void reloadData() {
		// The dialog is shown on the calling thread and cancelled only inside the posted runnable,
		// after the rows are added.
		final Dialog pdialog = new Dialog(mView.getContext(),R.style.tip_dialog);
	    pdialog.setContentView(R.layout.watting_item);
	    pdialog.show();
	    
	    listData.clear();
	    
	    String ret = settings.getString("pklist", "");
		final LinearLayout linearLayout=(LinearLayout)mView.findViewById(R.id.linearLayout_meal);
		// Only text shaped like a JSON array is parsed. Otherwise listData stays empty and the
		// layout below is just cleared.
		if(ret!=null && ret.startsWith("[") && ret.endsWith("]")){
			JSONArray rows;
			try {
				rows = new JSONArray(ret);
				if(rows != null && rows.length()>0){
	    			for(int i=0;i < rows.length();i++){
	    				long total =0;
	    				long disctDealedAmount = 0;
	    				JSONObject objJson = rows.getJSONObject(i);
	    				Map<String, Object> map = new HashMap<String, Object>();
	    				//Map转换可以在这里处理，如流量单位、结束时间等格式
	    				Iterator<String> it = objJson.keys();
	    	            while(it.hasNext()){
	    	            	String key = it.next();
	    	            	// The total only feeds the percentage and is not stored in the row
	    	            	// map.
	    	            	if("disctAmount".equals(key)){
	    	            		total = objJson.optLong(key);
	    	            	}else if("disctDealedAmount".equals(key)){
	    	            		disctDealedAmount = objJson.optLong(key);
	    	            		//流量格式化
	    	            		map.put(key, "已用"+ComUtil.formatByte2(objJson.optLong(key)));
	    	            	}else if("disctUndealedAmount".equals(key)){
	    	            		map.put(key, "剩余"+ComUtil.formatByte2(objJson.optLong(key)));
	    	            	}else if("disctCarryOverAmount".equals(key)){
	    	            		// Carry-over text appears only for a positive amount. An empty
	    	            		// string makes the TextView show nothing.
	    	            		if(objJson.optLong(key)>0){
		    	            		map.put(key, "(含上月结转流量"+ComUtil.formatByte2(objJson.optLong(key))+")");
	    	            		}else{
	    	            			map.put(key, "");
	    	            		}
	    	            	}else{
	    	            		// Other values are copied as-is. ProductOfferName and
	    	            		// accumulatorName are later cast to String.
	    	            		map.put(key, objJson.get(key));
	    	            	}
	    	            }
	                    
	                    //计算流量用量百分比
	                    if(total ==0){
	    					// A zero total is replaced by 1 so the division cannot fail. The rate
	    					// then becomes used*100.
	    					total = 1;
	    				}
	                    // For example, 300 used of 1200 gives round(300/1200*100) = 25.
	                    long pk_Deale_rate = Math.round((double)disctDealedAmount*1/total*100);
	                    // Capped so the text and progress bar never exceed 100.
	                    if(pk_Deale_rate>100){
	                    	pk_Deale_rate=100;
	                    }
	                    map.put("disctAmountRate", pk_Deale_rate);
	    				
	    				listData.add(map);
	    			}
	    		}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
		handler.post(new Runnable() {
            public void run() {
            	// Add all elements to the table
            	linearLayout.removeAllViews();
            	// Consecutive rows with the same ProductOfferName show the name only on the first
            	// row. This grouping depends on list order.
            	String previousName = "";
            	for(int i=0;i<listData.size();i++){
            		final View view = View.inflate(mView.getContext(), R.layout.meal_item, null);
            		String name = (String) listData.get(i).get("ProductOfferName");
            		final TextView malnamTextView = (TextView) view.findViewById(R.id.textView_meal_item_man);
            		malnamTextView.setText((String) listData.get(i).get("ProductOfferName"));
            		if(name.equals(previousName)){
            			malnamTextView.setVisibility(View.GONE);
            		}
            		previousName = name;
            		final TextView namTextView = (TextView) view.findViewById(R.id.textView_meal_item_name);
            		namTextView.setText((String) listData.get(i).get("accumulatorName"));
            		final TextView leftTextView = (TextView) view.findViewById(R.id.textView_meal_item_left);
            		leftTextView.setText((String) listData.get(i).get("disctCarryOverAmount"));
            		final TextView usableflowTextView = (TextView) view.findViewById(R.id.textView_meal_item_usableflow);
            		usableflowTextView.setText((String) listData.get(i).get("disctDealedAmount"));
            		final TextView surplusflowTextView = (TextView) view.findViewById(R.id.textView_meal_item_surplusflow);
            		surplusflowTextView.setText((String) listData.get(i).get("disctUndealedAmount"));	      		
            		final TextView numberTextView = (TextView) view.findViewById(R.id.textView_meal_item_number);
            		// Math.round(double) returns long, which was autoboxed to Long when stored, so
            		// this cast holds.
            		long rate = ((Long)listData.get(i).get("disctAmountRate"));
            		numberTextView.setText(rate + "%");
            		final ProgressBar mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar_app_meal_list_meal);
            		mProgressBar.setProgress((int)rate);
	            	
            		linearLayout.addView(view);
            	}

            	pdialog.cancel();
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
     * 从服务器加载产品资费清单
     * @param page
     */
    protected void loadData( final int page) {
		final Dialog pdialog = new Dialog(mView.getContext(),R.style.tip_dialog);
	    pdialog.setContentView(R.layout.watting_item);
	    pdialog.show();
	    
		// Page 0 and page 1 both mean a fresh load, so earlier rows are dropped.
		if(page<=1){
			listData.clear();
		}
		new Thread() {
			@Override
			public void run() {
				
				// The defaults apply when the settings were never saved: warm type "1" and alert
				// value "5".
				String mobile = settings.getString("mobile", "");
				String warmtype = settings.getString("warm", "1");
				String alertnum = settings.getString("warmFlowValue", "5");
				if(ucPlugin!=null){
					String result = ucPlugin.querymaflowx(mobile,alertnum,warmtype);
					// Rows are collected here and appended in one step on the UI thread.
					final List<Map<String, Object>> tmpList = new ArrayList<Map<String, Object>>();
					if(result!=null && result.startsWith("{") && result.endsWith("}")){
					    JSONObject json;
						try {
							json = new JSONObject(result);
						    if(json!=null){
						    	ucPlugin.formatFlowx(json,settings);
						    	
						    	JSONArray rows = json.getJSONArray("pklist");
						    	if(rows != null && rows.length()>0){
					    			for(int i=0;i < rows.length();i++){
					    				long total =0;
					    				long disctDealedAmount = 0;
					    				JSONObject objJson = rows.getJSONObject(i);
					    				Map<String, Object> map = new HashMap<String, Object>();
					    				//Map转换可以在这里处理，如流量单位、结束时间等格式
					    				Iterator<String> it = objJson.keys();
					    	            while(it.hasNext()){
					    	            	String key = it.next();
					    	            	if("disctAmount".equals(key)){
					    	            		total = objJson.optLong(key);
					    	            	}else if("disctDealedAmount".equals(key)){
					    	            		disctDealedAmount = objJson.optLong(key);
					    	            		//流量格式化
					    	            		map.put(key, "已用"+ComUtil.formatByte2(objJson.optLong(key)));
					    	            	}else if("disctUndealedAmount".equals(key)){
					    	            		map.put(key, "剩余"+ComUtil.formatByte2(objJson.optLong(key)));
					    	            	}else if("disctCarryOverAmount".equals(key)){
					    	            		if(objJson.optLong(key)>0){
						    	            		map.put(key, "(含上月结转流量"+ComUtil.formatByte2(objJson.optLong(key))+")");
					    	            		}else{
					    	            			map.put(key, "");
					    	            		}
					    	            	}else{
					    	            		map.put(key, objJson.get(key));
					    	            	}
					    	            }
					                    
					                    //计算流量用量百分比
					                    if(total ==0){
					    					total = 1;
					    				}
					                    // Same rate formula as the cached path, e.g. 300 of 1200
					                    // gives 25.
					                    long pk_Deale_rate = Math.round((double)disctDealedAmount*1/total*100);
					    				map.put("disctAmountRate", pk_Deale_rate);
					                    
					                    tmpList.add(map);
					    			}
					    		}
						    }
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
		            // The UI update and the readState reset run on the handler's thread.
		            handler.post(new Runnable() {
		                public void run() {
		                	listData.addAll(tmpList);
		                	if(imageAdapter!=null){
		                		imageAdapter.notifyDataSetChanged();
		                	}
		                	readState = false;
		                	pdialog.cancel();
		                	// 用 formatFlowx 刚存下的 pklist 画出套餐
		                	reloadData();
		                }
		            });
				}
			}
			
		}.start();

	}
      
}
