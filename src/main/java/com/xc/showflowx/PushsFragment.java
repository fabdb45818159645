/*
 * Shows a paged list of push messages for the mobile number stored in settings, and loads more
 * rows when the user scrolls to the bottom. onActivityCreated builds the adapter once, binds the
 * list and requests page 0. loadData fetches a page through ucPlugin on a worker thread and posts
 * the parsed rows back through handler, where they are appended to listData. The scroll listener
 * and loadData share lastItem, count and readState, which decide when the next page is due and
 * prevent a second scroll-triggered load while one is pending.
 */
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
 * 消息列表
 * 
 */
public class PushsFragment extends BaseFragment {

	private static final String	TAG			= PushsFragment.class.getSimpleName();
	private List<Map<String, Object>>	listData;
	private ListView					mlistView;
	private ImageAdapter				imageAdapter;
	private UCPlugin					ucPlugin;

	/**
	 * True while a scroll-triggered page request is pending; it is cleared in the posted Runnable
	 * once the page is appended.
	 */
	private boolean						readState;
	private int							pageSize	= 10;
	/**
	 * Position just past the last visible row: first visible 5 with 6 visible gives 11. It is
	 * compared with listData.size() to detect the bottom.
	 */
	private int lastItem ;
	/**
	 * Total rows reported by the server in the latest response; it stays 0 until one arrives,
	 * which keeps paging off.
	 */
	private int count;
	private SharedPreferences	settings;
	private TextView	topTitleTextView	= null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.pushs, container, false);
		return mView;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated...");
		// The list and adapter are built once per fragment instance, so rows survive a recreated
		// view; the lookups below run every time.
		if(!isInit){
			isInit=true;
			ucPlugin  = getUCPlugin();
			listData = new ArrayList<Map<String, Object>>();
			imageAdapter = new ImageAdapter(mView.getContext(), listData, R.layout.pushs_item,
		            new String[] {"title", "acceptTime"},
		            new int[] {R.id.textView_pushs_item_title, R.id.textView_pushs_item_time},R.drawable.ic_launcher
		    ){
				public View getView(int position, View convertView, ViewGroup parent) {
					convertView = super.getView(position, convertView, parent);
					TextView redPoint = (TextView) convertView.findViewById(R.id.textView_pushs_item_red_point);
					// Rows are recycled, so the dot is hidden first and shown again unless state
					// is exactly 2; a missing state also counts as unread.
					Integer state = (Integer) listData.get(position).get("state");
					redPoint.setVisibility(View.GONE);
					if(state == null || state != 2){
						redPoint.setVisibility(View.VISIBLE);
					}
					return convertView;
				}
			};
		}
		
		topTitleTextView = (TextView) mView.findViewById(R.id.textView_nav_top_title);
		topTitleTextView.setText(mResources.getString(R.string.home_func_pushs));

		mlistView = (ListView) mView.findViewById(R.id.listView_pushs_list);
		mlistView.setAdapter(imageAdapter);
		
		settings = mView.getContext().getSharedPreferences(UCService.SETTING_PREFS_NAME, 0);
		loadData(0);
		
		mlistView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lastItem = firstVisibleItem + visibleItemCount;
				System.err.println(lastItem);
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 滚动到底部且还有未加载的数据时加载下一页
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& !readState && lastItem == listData.size() && listData.size()<count) {
					// Next page number from the rows held: 10 rows gives (10+10)/10 = 2, and 20
					// rows gives 3; the first load used page 0.
					int curPage = (listData.size() + pageSize) / pageSize;
					readState = true;
					loadData(curPage);
				}
			}
		});
		
		
		mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position<listData.size()) {
					Map<String, Object> map = listData.get(position);
					Log.e(TAG, "子项" + position + "："+map);
					
					String url = "";
					if(map.get("link")!=null){
						url = (String) map.get("link");
					} 
					
					// Links beginning with http open in an external viewer through ACTION_VIEW;
					// anything else, including no link, opens the detail fragment.
					if(url!=null && url.startsWith("http")){
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW,uri);
						startActivity(intent);
					}else{
						PushsDetaileFragment pushsDetaileFragment = new PushsDetaileFragment();
						// objId and id are parsed from their string form, so a non-numeric value
						// throws NumberFormatException here.
						pushsDetaileFragment.setObjId(Integer.parseInt(map.get("objId").toString()));
						pushsDetaileFragment.setPushRecordId(Integer.parseInt(map.get("id").toString()));
						pushsDetaileFragment.setObj(map.get("pushType"));
						startFragment(pushsDetaileFragment, false);
					}	
				} 
			}
			
		});
		
	}
	
	/**
	 * Shows the waiting dialog and fetches one page on a background thread. The rows are appended
	 * to listData and the adapter refreshed on the UI thread.
	 */
	protected void loadData(final int page) {

		final Dialog pdialog = new Dialog(mView.getContext() ,R.style.tip_dialog);
		pdialog.setContentView(R.layout.watting_item);
		pdialog.show();
		
		// Pages 0 and 1 both start over from an empty list; later pages append.
		if(page<=1){
			listData.clear();
		}
		
		new Thread() {
			public void run() {

				if (ucPlugin != null) {
					String tel = settings.getString("mobile", "");
					String result = ucPlugin.loadPushs(page, tel);
					final List<Map<String, Object>> tmpList = new ArrayList<Map<String, Object>>();
					Log.e(TAG, "子项" + tmpList);
					
					// Only a reply shaped like a JSON object is parsed. Anything else posts an
					// empty list, which still resets readState and closes the dialog.
					if (result != null && result.startsWith("{") && result.endsWith("}")) {
						try {
							JSONObject json = new JSONObject(result);
							JSONArray rows = json.getJSONArray("rows");
							count = json.optInt("total");
							if (rows != null && rows.length() > 0) {
								for (int i = 0; i < rows.length(); i++) {
									JSONObject objJson = rows.getJSONObject(i);
									Map<String, Object> map = new HashMap<String, Object>();
									Iterator<String> it = objJson.keys();
									while (it.hasNext()) {
										String key = it.next();
										if ("imgpath".equals(key)) {
											// imgpath is stored with ucPlugin.getImageUrl()
											// prefixed; every other key keeps its JSON value.
											map.put(key, ucPlugin.getImageUrl() + objJson.get(key));
										} else {
											map.put(key, objJson.get(key));
										}
									}
									tmpList.add(map);
								}
							}
						} catch (JSONException e) {
							// On a parse error, the rows read before it stay in tmpList and are
							// still posted.
							e.printStackTrace();
						}
					}
					
					handler.post(new Runnable() {
						public void run() {
							listData.addAll(tmpList);
							imageAdapter.notifyDataSetChanged();
							readState = false;
							pdialog.cancel();
						}
					});
				}

			};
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
