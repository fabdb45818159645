/*
 * loadData shows a waiting dialog and fetches the detail on a new thread through
 * UCPlugin.loadNotifyDetail, using objId and the mobile number saved in shared preferences. It
 * then posts the result back through handler to fill the title, time and WebView. titleId and
 * loadDetail are protected hooks, so a subclass can reuse this layout and flow with another title
 * and request.
 */
package com.xc.showflowx;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixrara.comm.UCPlugin;
import com.ixrara.comm.UCService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one notice (objId) loaded with the stored mobile number: its title, publish time and
 * HTML content.
 */
public class NotifyDetaileFragment extends BaseFragment {
	private static final String TAG = NotifyDetaileFragment.class.getSimpleName();

	private UCPlugin ucPlugin;
	private TextView topTitleTextView = null;
	SharedPreferences settings;

	public NotifyDetaileFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.web_view, container, false);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated...");
		if (!isInit) {
			isInit = true;
			// The plugin is fetched on first creation only; the field keeps its value when the
			// same instance's view is created again.
			ucPlugin = getUCPlugin();
		}
		settings = mView.getContext().getSharedPreferences(UCService.SETTING_PREFS_NAME, 0);
		topTitleTextView = (TextView) mView.findViewById(R.id.textView_nav_top_title);
		topTitleTextView.setText(mResources.getString(titleId()));

		loadData();
	}

	private void loadData() {
		final Dialog pdialog = new Dialog(mView.getContext(), R.style.tip_dialog);
		pdialog.setContentView(R.layout.watting_item);
		pdialog.show();

		final TextView titleTextView = (TextView) mView.findViewById(R.id.textView_web_view_title);
		final TextView dateTextView = (TextView) mView.findViewById(R.id.textView_web_view_time);
		final WebView webView = (WebView) mView.findViewById(R.id.webView_view);
		// Everything the worker and the callback need is read here, on the main thread. The worker
		// only calls the plugin, and the views are touched only in the posted runnable.
		final String baseUrl = mResources.getString(R.string.baseUrl);
		new Thread() {
			@Override
			public void run() {
				JSONObject json = null;
				// Without a plugin, or when parsing throws, json stays null and the views are left
				// unchanged.
				if (ucPlugin != null) {
					String mobile = settings.getString("mobile", "");
					try {
						json = loadDetail(ucPlugin, mobile);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				final JSONObject notify = json;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (notify != null) {
							titleTextView.setText(notify.optString("title"));
							// 时间格式 2014-01-01T10:00:00 显示为 2014-01-01 10:00:00
							dateTextView.setText("发布时间：" + notify.optString("createTime").replace("T", " "));
							// The base URL lets relative links and images in the content resolve
							// against the site.
							webView.loadDataWithBaseURL(baseUrl, notify.optString("context"), "text/html", "UTF-8", null);
						}
						// This runs on both paths, so the dialog never stays up after a failed
						// load.
						pdialog.cancel();
					}
				});
			}
		}.start();
	}

	protected int titleId() {
		return R.string.notify_detaile_title;
	}

	/**
	 * Runs on the worker thread: the reply's detail object, or null.
	 */
	protected JSONObject loadDetail(UCPlugin ucPlugin, String mobile) throws JSONException {
		String result = ucPlugin.loadNotifyDetail(objId, mobile);
		// A reply that does not look like a JSON object, such as null or plain error text, returns
		// null before JSONObject could throw.
		if (result == null || !result.startsWith("{") || !result.endsWith("}"))
			return null;
		return new JSONObject(result).optJSONObject("notify");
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
