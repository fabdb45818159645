/*
 * Inflates the contact layout, sets its title from resources and loads the settings preferences on
 * every onActivityCreated, while the plugin is fetched once per instance behind isInit. Feedback
 * text is read from its field on the calling thread and sent by ucPlugin on a new thread. The
 * reply is then shown in a dialog posted through handler.
 */
package com.xc.showflowx;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrara.comm.UCPlugin;
import com.ixrara.comm.UCService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contact screen: a title, a button that opens FTPConfigureFragment, and a feedback submitter.
 */
public class LinkFragment extends BaseFragment {
	private static final String TAG = LinkFragment.class.getSimpleName();

	private UCPlugin ucPlugin;
	private TextView topTitleTextView = null;// 顶部标题
	SharedPreferences settings;

	public LinkFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 这里加载布局文件
		mView = inflater.inflate(R.layout.link, container, false);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated...");
		if (!isInit) {
			isInit = true;

			ucPlugin = getUCPlugin();
		}

		topTitleTextView = (TextView) mView
				.findViewById(R.id.textView_nav_top_title);
		topTitleTextView.setText(mResources.getString(R.string.link_title));

		Button instal = (Button) mView.findViewById(R.id.button_link_set);
		instal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = new FTPConfigureFragment();
				startFragment(fragment, false);
			}
		});

		settings = mView.getContext().getSharedPreferences(
				UCService.SETTING_PREFS_NAME, 0);

	}

	/**
	 * 反馈提交
	 * */
	private void feedbackSubmit() {
		EditText editText = (EditText) mView.findViewById(R.id.feedback_content);
		// The mobile number and the field text are captured as finals before the thread starts, so
		// the worker thread reads no views.
		final String mobile = settings.getString("mobile", "");
		final String context = editText.getText().toString();
		new Thread() {
			@Override
			public void run() {
				String result = ucPlugin.feedbackSubmit(mobile, context);
				// A null or unparsable reply shows no dialog; a parse error is only logged.
				if (result != null) {
					try {
						JSONObject json = new JSONObject(result);
						if (json != null) {
							// optBoolean gives false when success is missing, so such a reply
							// takes the error branch and shows errmsg, which optString returns as
							// empty text when absent.
							final boolean rflag = json
									.optBoolean("success");
							final String errmsg = json.optString("errmsg");
							final String msg = json.optString("msg");
							if (rflag) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										new AlertDialog.Builder(mainActivity)
												.setTitle("提示")
												.setMessage(msg)
												.setPositiveButton(
														"确定",
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																// Confirming a successful submission leaves this
																// screen by opening a new HomeFragment.
																Fragment fragment = new HomeFragment();
																startFragment(
																		fragment,
																		false);
															}
														}).show();
									}
								});
								
							} else {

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

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
