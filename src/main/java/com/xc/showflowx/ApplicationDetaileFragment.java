/*
 * Shows one application's details, fetched by the id from getObjId(), and lets the user open its
 * download link. onActivityCreated sets up the plugin and image loader once, starts loadData on a
 * worker thread and wires the download button. loadData parses the application object and hands
 * its fields to dataSetChanged, which posts the text updates to the handler and loads the icon on
 * a further thread. The url field is shared: loadData sets it from the response and the button's
 * click handler reads it, so a click before the response arrives finds it null and shows the alert
 * instead.
 */
package com.xc.showflowx;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ixrara.android.util.ImageUtil;
import com.ixrara.comm.UCPlugin;
import com.ixrara.comm.UCService;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationDetaileFragment extends BaseFragment {
	private static final String TAG = ApplicationDetaileFragment.class.getSimpleName();
	private UCPlugin ucPlugin;
	/**
	 * Set to an empty string when the record has no link key, which the click handler treats the
	 * same as null.
	 */
	String url=null;
	private ImageUtil imageUtil;
	private TextView topTitleTextView = null;
	SharedPreferences settings;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.application_detailed, container, false);	
		return mView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated...");
		// Plugin and image loader are created once; later calls reuse them.
		if(!isInit){
			isInit=true;
	        ucPlugin = getUCPlugin();
	        imageUtil = new ImageUtil(mView.getContext());
		}
		
		topTitleTextView = (TextView) mView.findViewById(R.id.textView_nav_top_title);
	    topTitleTextView.setText(mResources.getString(R.string.application_detaile_title));
	    
		// Starts the fetch before the button is wired; the click handler checks url at click time,
		// not here.
		loadData(getObjId());
		
        Button button = (Button) mView.findViewById(R.id.button_application_detailed_download);
        // Opens the preferences named UCService.SETTING_PREFS_NAME in private mode (0) and keeps
        // them in settings.
        settings = mView.getContext().getSharedPreferences(UCService.SETTING_PREFS_NAME, 0);
        button.setOnClickListener(new View.OnClickListener(){
	        	 @Override
				public void onClick(View v) {
	        		// A blank or whitespace-only url falls to the alert branch.
	        		if(url!=null && url.trim().length()>0){
	        			// The download is counted, off the UI thread, as the link is handed off.
	        			new Thread() {
	        				@Override
	        				public void run() {
	        					ucPlugin.downloadCount(getObjId());
	        				}
	        			}.start();
	        			// Runs right after the count thread starts, without waiting for it.
	        			downLoad(url);	
	        		}else{
	        			handler.post(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(mainActivity)
								.setTitle("提示")
								.setMessage("无法下载")
								.setPositiveButton("确定", null)
								.show();										
							}
						});
	        		}
	        	 }
	        });
	}
	
	/**
	 * Hands the link to whichever activity handles ACTION_VIEW for that URI.
	 */
	private void downLoad(String url){
    	Uri uri=Uri.parse(url);
    	Intent intent=new Intent(Intent.ACTION_VIEW, uri);
    	startActivity(intent);
	}
	
	private void loadData(final int id){
		new Thread(){
			@Override
			public void run() {
				if(ucPlugin!=null){
					String result = ucPlugin.loadApplicationDetail(id);
					// Only a response shaped like a JSON object is parsed; a missing application
					// object leaves the views unchanged.
					if(result!=null && result.startsWith("{")&&result.endsWith("}")){
						try {
							JSONObject objJson = new JSONObject(result);
							JSONObject json = null;
							if(objJson!=null){
								json = objJson.optJSONObject("application");
							}
							if(json!=null){
								// Missing string keys fall back to empty text, dnumber to 0 and
								// showScore to 3; the value shown in the time view is read from
								// the keyword key.
								url = json.optString("link", "");
								String name = json.optString("name", "");
								String size = json.optString("size", "");
								String toolType = json.optString("toolType", "");
								Integer dnumber = json.optInt("dnumber", 0);
								String version = json.optString("version", "");
								String createTime = json.optString("keyword", "");
								String depict = json.optString("depict", "");
								int showScore = json.optInt("showScore", 3);
								// A null base URL becomes the text "null" rather than throwing.
								String picterPath = ucPlugin.getImageUrl() + json.optString("picterPath", "");
								// Called on the worker thread; dataSetChanged itself moves the
								// view updates onto the handler.
								dataSetChanged(name, size, toolType, dnumber, version, createTime, depict, picterPath,showScore);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}.start();
	}
	
	protected void dataSetChanged(final String name, final String size, final String toolType,
			final Integer dnumber, final String version, final String createTime,
			final String depict, final String picterPath,final int showScore){
		
		// View lookups happen on the calling worker thread; only the setters run in the posted
		// runnable.
		final ImageView imgview = (ImageView) mView.findViewById(R.id.imageView_application_detaile_picther);
		final TextView nameTextView=(TextView)mView.findViewById (R.id.textView_application_detaile_name);
		final TextView sizeTextView=(TextView)mView.findViewById (R.id.textView_application_detaile_size);
		final TextView verTextView=(TextView)mView.findViewById (R.id.textView_application_detaile_ver); 
		final TextView typeTextView=(TextView)mView.findViewById (R.id.textView_application_detaile_type); 
		final TextView downloadsTextView=(TextView)mView.findViewById (R.id.textView_application_detaile_downloads); 
		final RatingBar ratingBar = (RatingBar)mView.findViewById(R.id.application_item_ratingBar);
		final TextView timeTextView = (TextView)mView.findViewById (R.id.textView_application_detaile_time);
		final TextView depictTextView = (TextView)mView.findViewById (R.id.textView_application_detaile_depict);
		
		handler.post(new Runnable() {
			@Override
			public void run() { 
				// Skips the icon fetch when the path is the text null, which is what a null base
				// URL plus an empty picterPath concatenates to.
				if(picterPath!=null&&!"null".equals(picterPath)){
					// fetch the icon off the UI thread, then post it back
					new Thread(){
						@Override
						public void run() {
							// The fetch stays off the handler's thread; a null bitmap leaves the
							// existing image in place.
							final Bitmap bitmap = imageUtil.getBitmapFromUrl(picterPath);
							handler.post(new Runnable() {
								@Override
								public void run() {
									if(bitmap != null){
										imgview.setImageBitmap(bitmap);
									}
								}
							});
						}
					}.start();
				}
				nameTextView.setText(name);
				sizeTextView.setText(size);
				verTextView.setText(version);
				typeTextView.setText(toolType);
				downloadsTextView.setText(String.valueOf(dnumber));
				// The integer score is passed straight to setRating.
				ratingBar.setRating(showScore);
				timeTextView.setText(createTime);
				depictTextView.setText(depict);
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
