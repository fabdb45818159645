/*
 * Shows a feedback screen with two tabs: a form that sends the typed text with the stored mobile
 * number, and a paged list of past feedback. Tapping a list row opens a FeedbackDdtailsFragment
 * for that row's id. Each network call runs on its own thread and reports back through handler,
 * because dialogs and list changes must happen on the main thread. listData, imageAdapter,
 * readState and count are shared by the scroll listener, getData and the posted runnables. The
 * list and adapter must be created in onActivityCreated before getData or the adapter can run.
 */
package com.xc.showflowx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

public class FeedbackFragment extends BaseFragment {
    private static final String TAG = FeedbackFragment.class.getSimpleName();
    private int currentTab=0;
    private UCPlugin ucPlugin;
    private ImageAdapter imageAdapter;
    private List<Map<String, Object>> listData;
	private TextView topTitleTextView=null;
	private ListView mlistView=null;
	/**
	 * Rows per page, used only to turn the current row count into the next page number.
	 */
	private int pageSize=10;
	/**
	 * One past the index of the last visible row, updated on every scroll.
	 */
	private int lastItem;
    /**
     * True while a scroll-triggered load is running, so later idle events don't start a second
     * one; cleared on the main thread once rows are appended.
     */
    private boolean readState;
    /**
     * Total rows reported in the reply's "total" field; scrolling stops requesting pages once
     * listData reaches it.
     */
    private int count;
    private LinearLayout feeLinearLayout=null;
	private FeedbackDdtailsFragment feedbackDdtailsFragment;

    SharedPreferences settings;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mView = inflater.inflate(R.layout.feedback_new, container, false);
		return mView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated...");
		
		
		// The list and adapter are built once per fragment instance, so rows survive when the view
		// is recreated; the widgets below are looked up again on every call.
		if(!isInit){
			isInit = true;
			listData = new ArrayList<Map<String, Object>>();
			ucPlugin = getUCPlugin();
			imageAdapter = new ImageAdapter(mView.getContext(),listData, R.layout.feedback_item, new String[]{"context", "createTime"},new int[] { R.id.textView_feedback_item_context, R.id.textView_feedback_item_hour },R.drawable.ic_launcher){
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					final TextView textView = (TextView) view.findViewById(R.id.textView_feedback_item_red_point);						
					final Map<String, Object> map = listData.get(position);
					// Row views are recycled, so the point is hidden first and shown only for this
					// row's own flag.
					textView.setVisibility(View.GONE);
					// Show the red point for unread feedback
					if(map.get("boolread")!=null) {
						// Only an Integer 1 under "boolread" shows the point; a missing key,
						// another type or any other number leaves it hidden.
						if(map.get("boolread") instanceof Integer) {
							Integer boolread=(Integer) map.get("boolread");
							if(boolread==1) {
								textView.setVisibility(View.VISIBLE);
							}
						}
					}
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Hides the point at once and opens the detail screen for this row's
							// "id".
							textView.setVisibility(View.GONE);	
							feedbackDdtailsFragment = new FeedbackDdtailsFragment();
							feedbackDdtailsFragment.setObjId((Integer)map.get("id"));
							startFragment(feedbackDdtailsFragment,false);
						}
					});
					return view;
				}
			};
			
		}
		topTitleTextView = (TextView) mView.findViewById(R.id.textView_nav_top_title);
		topTitleTextView.setText(mResources.getString(R.string.more_feedfack));
		
		mlistView=(ListView)mView.findViewById(R.id.feedback_listView);
		mlistView.setAdapter(imageAdapter);
		mlistView.setOnScrollListener(new AbsListView.OnScrollListener() {
	            // Load the next page once the list is scrolled to its end
	            public void onScrollStateChanged(AbsListView view, int scrollState) {
	                // Asks for more only when scrolling stops, no load is running, the last row is
	                // on screen and the total is not reached. With 10 rows loaded, curPage =
	                // (10+10)/10 = 2; with 20 rows it is 3.
	                if(scrollState ==SCROLL_STATE_IDLE&&!readState&&lastItem==listData.size()&&listData.size()<count){
	                    int curPage = (listData.size()+pageSize)/pageSize;
	                    readState = true;
	                    getData(curPage);
	                }
	            }

	            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	                lastItem = firstVisibleItem+visibleItemCount;
	
	            }
	        });
		 feeLinearLayout=(LinearLayout)mView.findViewById(R.id.feedback_feed);
		final RadioButton feedRadioButton =(RadioButton)mView.findViewById(R.id.feedback_radioButton_feed);
		final RadioButton backRadioButton=(RadioButton)mView.findViewById(R.id.feedback_radioButton_back);
		RadioGroup topRadioGroup=(RadioGroup)mView.findViewById(R.id.radioGroup_yl);
		
		// The feed button shows the entry form; the back button shows the history list and reloads
		// it from page 0, replacing the current rows.
		topRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(feedRadioButton.getId()==checkedId){
					mlistView.setVisibility(View.GONE);
					feeLinearLayout.setVisibility(View.VISIBLE);
				}else if(backRadioButton.getId()==checkedId){
					getData(0);
					mlistView.setVisibility(View.VISIBLE);
					feeLinearLayout.setVisibility(View.GONE);
					
				}
				
			}
		});
		
		final EditText editText=(EditText)mView.findViewById(R.id.feedback_content);
		Button button=(Button)mView.findViewById(R.id.button_feedback_submit);
		// These preferences supply the "mobile" value sent with both the submit and the load
		// requests.
		settings = mView.getContext().getSharedPreferences(
				UCService.SETTING_PREFS_NAME, 0);
		
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String context=editText.getText().toString();
				// Empty input only shows a dialog; any non-empty text, even spaces, goes on to
				// feedbackSubmit.
				if(context.length()<1){
					new AlertDialog.Builder(v.getContext())
					.setTitle("提示")
					.setMessage("请填写反馈内容！")
					.setPositiveButton("确定", null)	
					.show();
				}else{
					feedbackSubmit();
				}
			}
		});
	}

	/**
	 * Reads the text and the stored mobile on the main thread, sends them on a new thread, and
	 * posts the resulting dialog back through handler. A null result shows nothing, and a JSON
	 * error is only logged.
	 */
	private void feedbackSubmit() {
		final EditText editText=(EditText)mView.findViewById(R.id.feedback_content);
		final String mobile=settings.getString("mobile", "");
		final String context=editText.getText().toString();
		new Thread(){
			public void run(){
				String result=ucPlugin.feedbackSubmit(mobile, context);
				if (result != null) {
					try {
						JSONObject json = new JSONObject(result);
						if (json != null) {
							// "success" picks the dialog: msg on success, errmsg otherwise; the
							// opt getters return defaults rather than throwing on missing keys.
							final boolean rflag=json.optBoolean("success");
							final String errmsg=json.optString("errmsg");
							final String msg=json.optString("msg");
							if(rflag){
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										new AlertDialog.Builder(mainActivity)
										.setTitle("提示")
										.setMessage(msg)
										.setPositiveButton("确定", new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Confirming the success dialog leaves this screen
												// for a new HomeFragment.
												Fragment fragment =new HomeFragment();
												startFragment(fragment,false);
											
											}
										})	
										.show();
										
									}
								});
								
							
							}else{
								handler.post(new Runnable() {
									@Override
									public void run() {
										new AlertDialog.Builder(mainActivity)
										.setTitle("提示")
										.setMessage(errmsg)
										.setPositiveButton("确定", null)	
										.show();
										
									}
								});
								
							}
							
						}
					} catch (JSONException e) {
						Log.d("ucapp", "提交时出错", e);
					}
				}
			}
		}.start();
		
	}
	
	/**
	 * Loads one page of past feedback for the stored mobile. The list is shown and a waiting
	 * dialog opened before the thread starts. The thread parses rows into a temporary list, then
	 * posts one runnable that appends them, refreshes the adapter, clears readState and closes the
	 * dialog.
	 */
	private void getData(final int page) {
		feeLinearLayout.setVisibility(View.GONE);
		mlistView.setVisibility(View.VISIBLE);
		final Dialog pdialog =new Dialog(mView.getContext(), R.style.tip_dialog);
		pdialog.setContentView(R.layout.watting_item);		
		pdialog.show();		
		// Page 0 or 1 starts over, so the list is emptied before the new rows arrive.
		if(page<=1){
			listData.clear();
		}
		new Thread() {
			public void run() {
				if (ucPlugin != null) {
					
					String mobile=settings.getString("mobile", "");
					String result= ucPlugin.loadFeedback(page,mobile);
					List<Map<String, Object>> tmpList = new ArrayList<Map<String, Object>>();
					// Only a reply shaped like a JSON object is parsed; any other reply posts an
					// empty list, which still closes the dialog.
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
									// Every key of the row is copied unchanged. The adapter's
									// "context" and "createTime", and the "boolread" and "id" used
									// in getView, come straight from the server.
									Iterator<String> it = objJson.keys();
									while (it.hasNext()) {
										String str = it.next();
										map.put(str, objJson.get(str));
									}
	
									tmpList.add(map);
								}
							}
						} catch (JSONException e) {
							// A parse error keeps any rows already collected, and they are still
							// posted.
							e.printStackTrace();
						}
					}
					// listData is changed only on the main thread, where the adapter reads it.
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
