/*
 * Builds the settings screen: each row opens another fragment through startFragment, one row asks
 * ucPlugin to check for updates, and the logout row asks for confirmation before calling relogin.
 * relogin zeroes the cached usage and query values in settings, then opens LoginActivity and
 * finishes mainActivity. The plugin is fetched once per fragment instance, while preferences and
 * click listeners are bound again each time the view is created.
 */
package com.xc.showflowx;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrara.comm.UCPlugin;
import com.ixrara.comm.UCService;

/**
 * 设置
 * 
 */
public class SettingsFragment extends BaseFragment {

	private static final String	TAG				= SettingsFragment.class.getSimpleName();
	SharedPreferences			settings;
	private UCPlugin			ucPlugin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.settings, container, false);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated...");
		// Only the plugin lookup is guarded. The views below belong to the newly inflated layout,
		// so they are bound on every call.
		if(!isInit){
			isInit=true;
			ucPlugin = getUCPlugin();
		}
		settings = mView.getContext().getSharedPreferences(UCService.SETTING_PREFS_NAME, 0);
		
		TextView topTitleTextView = (TextView) mView.findViewById(R.id.textView_nav_top_title);
		topTitleTextView.setText(mResources.getString(R.string.footer_more));

		
		LinearLayout feedbackLinearLayout = (LinearLayout) mView.findViewById(R.id.textView_more_feedback);
		feedbackLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = new FeedbackFragment();
				startFragment(fragment, false);
			}
		});
		
		LinearLayout installLinearLayout = (LinearLayout) mView.findViewById(R.id.textView_more_instal);
		installLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = new InstalFragment();
				startFragment(fragment, false);
			}
		});
		
		LinearLayout rechargeLinearLayout = (LinearLayout) mView.findViewById(R.id.textView_more_item_recharge);
		rechargeLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = new PrepaidFragment();
				startFragment(fragment, false);
			}
		});
		
		LinearLayout flowsortLinearLayout = (LinearLayout) mView.findViewById(R.id.textView_more_consume);
		flowsortLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = new ConsumeFragment();
				startFragment(fragment, false);

			}
		});
		
		LinearLayout linkLinearLayout = (LinearLayout) mView.findViewById(R.id.textView_more_item_link);
		linkLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fragment fragment = new FTPServerControlFragment();
				startFragment(fragment, false);
			}
		});
		
		LinearLayout textView_more_checkupate = (LinearLayout) mView.findViewById(R.id.textView_more_checkupate);
		textView_more_checkupate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ucPlugin.checkUpdate(false, mView.getContext(), true);
			}
		});
		
		
		LinearLayout reloginLayout = (LinearLayout) mView.findViewById(R.id.linearLayout_more_relogin);
		reloginLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The dialog uses mainActivity as its context. Only the positive button
						// leads to relogin; the negative one does nothing beyond the dialog's own
						// dismissal.
						new AlertDialog.Builder(mainActivity)
						.setTitle("提示")
						.setMessage("确定要退出吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								relogin();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
					}
				});
				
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
	
	void relogin(){
		// Resets the listed totals, rates, tips, cached list and query values to 0 or empty; keys
		// not listed here, such as mobile, keep their values.
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("pk_total", 0);
		editor.putLong("pk_month", 0);
		editor.putLong("pk_daily", 0);
		editor.putInt("pk_query", 0);
		editor.putLong("surplus", 0);
		editor.putInt("pk_surplus_rate", 0);
		editor.putString("pk_home_tips", "");
		editor.putString("pklist", "");
		editor.putLong("pk_today", 0);
		editor.putInt("pk_detail_query", 0);
		// commit writes synchronously, so the cleared values are stored before LoginActivity
		// starts.
		editor.commit();
		
		Intent intent = new Intent();
		intent.setClass(mainActivity, LoginActivity.class);
		startActivity(intent);
		// Finishing the host activity takes this fragment with it, so Back from the login screen
		// does not return here.
		mainActivity.finish();
	}

}
