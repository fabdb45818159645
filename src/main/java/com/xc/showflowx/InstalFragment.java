/*
 * Settings screen that binds each control to a string key in the preferences named
 * UCService.SETTING_PREFS_NAME. Three slide toggles store "1" or "0" under if_qd, if_xf and
 * pushset. A radio group stores the alert mode "1", "2" or "3" under warm, and a button saves the
 * alert threshold under warmFlowValue. Each toggle change commits at once and shows a toast, and
 * the monitor toggle also starts or stops FloatingService. Every onActivityCreated rebuilds the
 * displayed state from preferences, and one row starts an update check through ucPlugin.
 */
package com.xc.showflowx;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrara.android.ui.SlideToggle;
import com.ixrara.android.util.ComUtil;
import com.ixrara.comm.FloatingService;
import com.ixrara.comm.UCPlugin;
import com.ixrara.comm.UCService;

public class InstalFragment extends BaseFragment {
	private static final String TAG = InstalFragment.class.getSimpleName();

	private UCPlugin ucPlugin;
	private TextView topTitleTextView = null;// 顶部标题
	SharedPreferences settings;

	public InstalFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 这里加载布局文件
		mView = inflater.inflate(R.layout.instal, container, false);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated...");
		// Only the plugin lookup is guarded by isInit. The title, preferences and all listeners
		// are bound again on each call, since every inflate creates new views.
		if (!isInit) {
			isInit = true;

			ucPlugin = getUCPlugin();
		}

		topTitleTextView = (TextView) mView
				.findViewById(R.id.textView_nav_top_title);
		topTitleTextView.setText(mResources.getString(R.string.more_instal));

		settings = mView.getContext().getSharedPreferences(
				UCService.SETTING_PREFS_NAME, 0);

		boolean isBoot = true;

		// Any stored value other than "1" shows the toggle off. Defaults differ by key: boot start
		// (if_qd) and push (pushset) default to on, monitoring (if_xf) to off.
		String ifqd = settings.getString("if_qd", "1");
		if (ifqd.equals("1")) {
			isBoot = true;
		} else {
			isBoot = false;
		}

		SlideToggle slideToggle_boot = (SlideToggle) mView
				.findViewById(R.id.slideToggle_instal_boot);
		slideToggle_boot.setImageResIDs(R.drawable.slide_toggle_open_bg,
				R.drawable.slide_toggle_close_bg, R.drawable.slide_toggle_btn);
		// The saved state is set before the listener is attached, so restoring it writes nothing
		// and shows no toast.
		slideToggle_boot.setSwitchState(isBoot);
		slideToggle_boot
				.setOnSwitchStateListener(new SlideToggle.OnSwitchStateListener() {
					@Override
					public void onSwitch(boolean isSwitchOn) {
						if (isSwitchOn) {
							settings.edit().putString("if_qd", "1").commit();
							Toast.makeText(mView.getContext(), "开机启动开关已经开启",
									Toast.LENGTH_SHORT).show();
						} else {
							settings.edit().putString("if_qd", "0").commit();
							Toast.makeText(mView.getContext(), "开机启动开关已经关闭",
									Toast.LENGTH_SHORT).show();
						}
					}
				});

		boolean isMonitor = true;

		String ifxf = settings.getString("if_xf", "0");
		if (ifxf.equals("1")) {
			isMonitor = true;
		} else {
			isMonitor = false;
		}

		SlideToggle slideToggle_Monitor = (SlideToggle) mView
				.findViewById(R.id.slideToggle_instal_monitor);
		slideToggle_Monitor.setImageResIDs(R.drawable.slide_toggle_open_bg,
				R.drawable.slide_toggle_close_bg, R.drawable.slide_toggle_btn);
		slideToggle_Monitor.setSwitchState(isMonitor);
		slideToggle_Monitor
				.setOnSwitchStateListener(new SlideToggle.OnSwitchStateListener() {
					@Override
					public void onSwitch(boolean isSwitchOn) {
						// Turning on starts FloatingService before the flag is written; turning
						// off writes the flag first and then stops the service.
						if (isSwitchOn) {
							mView.getContext()
							.startService(
									new Intent(mView.getContext(),
											FloatingService.class));
							
							settings.edit().putString("if_xf", "1").commit();
							Toast.makeText(mView.getContext(), "实时监控开关已经开启",
									Toast.LENGTH_SHORT).show();
						} else {
							settings.edit().putString("if_xf", "0").commit();
							
							mView.getContext()
							.stopService(
									new Intent(mView.getContext(),
											FloatingService.class));
							Toast.makeText(mView.getContext(), "实时监控开关已经关闭",
									Toast.LENGTH_SHORT).show();
						}
					}
				});

		boolean isAcceptpush = true;

		String pushIf = settings.getString("pushset", "1");
		if (pushIf.equals("1")) {
			isAcceptpush = true;
		} else {
			isAcceptpush = false;
		}

		SlideToggle slideToggle_acceptpush = (SlideToggle) mView
				.findViewById(R.id.slideToggle_instal_acceptpush);
		slideToggle_acceptpush.setImageResIDs(R.drawable.slide_toggle_open_bg,
				R.drawable.slide_toggle_close_bg, R.drawable.slide_toggle_btn);
		slideToggle_acceptpush.setSwitchState(isAcceptpush);
		slideToggle_acceptpush
				.setOnSwitchStateListener(new SlideToggle.OnSwitchStateListener() {
					@Override
					public void onSwitch(boolean isSwitchOn) {
						if (isSwitchOn) {
							settings.edit().putString("pushset", "1").commit();
							Toast.makeText(mView.getContext(), "消息推荐开关已经开启",
									Toast.LENGTH_SHORT).show();
						} else {
							settings.edit().putString("pushset", "0").commit();
							Toast.makeText(mView.getContext(), "消息推荐开关已经关闭",
									Toast.LENGTH_SHORT).show();
						}
					}
				});

		String warmtype = settings.getString("warm", "1");
		final RadioGroup radioGroup = (RadioGroup) mView
				.findViewById(R.id.radioGroup_instal_check);
		final RadioButton radioButton_instal_dateAlert = (RadioButton) mView
				.findViewById(R.id.RadioButton_instal_dateAlert);
		final RadioButton radioButton_instal_weekAlert = (RadioButton) mView
				.findViewById(R.id.RadioButton_instal_weekAlert);
		final RadioButton radioButton_instal_regularAlert = (RadioButton) mView
				.findViewById(R.id.RadioButton_instal_regularAlert);

		// The listener is attached before the saved mode is checked below, so restoring the
		// selection fires it and commits the same value again. A stored mode other than 1, 2 or 3
		// checks no button here.
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.RadioButton_instal_dateAlert:
							settings.edit().putString("warm", "1").commit();
							break;
						case R.id.RadioButton_instal_weekAlert:
							settings.edit().putString("warm", "2").commit();
							break;
						case R.id.RadioButton_instal_regularAlert:
							settings.edit().putString("warm", "3").commit();
							break;
						}
					}
				});
		if ("1".equals(warmtype)) {
			radioButton_instal_dateAlert.setChecked(true);
		} else if ("2".equals(warmtype)) {
			radioButton_instal_weekAlert.setChecked(true);
		} else if ("3".equals(warmtype)) {
			radioButton_instal_regularAlert.setChecked(true);
		}

		String tmpalertnum = settings.getString("warmFlowValue", "5");
		final EditText trafficAlert = (EditText) mView
				.findViewById(R.id.editText_instal_TrafficAlert);
		// The stored threshold is shown only if ComUtil.getInt gives 0 or more, but saving below
		// needs more than 0, so a stored "0" is shown yet cannot be saved again.
		if (ComUtil.getInt(tmpalertnum) >= 0) {
			trafficAlert.setText(tmpalertnum);
		}

		// 流量提醒设置按钮
		Button alertbutton = (Button) mView
				.findViewById(R.id.button_instal_TrafficAlert);
		alertbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String alertnum = trafficAlert.getText().toString();
				// Input that ComUtil.getInt maps to 0 or less writes nothing and shows a prompt to
				// enter an integer. Accepted input is stored as the typed text, not as the parsed
				// number.
				if (ComUtil.getInt(alertnum) > 0) {
					settings.edit().putString("warmFlowValue", alertnum)
							.commit();

					// The mode is written again from the current selection so that one save
					// records both settings. With no button checked the id is -1, no case matches,
					// and warm keeps its value.
					int checkedId = radioGroup.getCheckedRadioButtonId();
					switch (checkedId) {
					case R.id.RadioButton_instal_dateAlert:
						settings.edit().putString("warm", "1").commit();
						break;
					case R.id.RadioButton_instal_weekAlert:
						settings.edit().putString("warm", "2").commit();
						break;
					case R.id.RadioButton_instal_regularAlert:
						settings.edit().putString("warm", "3").commit();
						break;
					}

					Toast.makeText(mView.getContext(), "设置成功",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mView.getContext(), "请输入整数",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		LinearLayout checkupdate = (LinearLayout) mView
				.findViewById(R.id.linearLayout_instal_checkupdate);
		checkupdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the whole update check to ucPlugin with the view's context.
				ucPlugin.checkUpdate(false, mView.getContext(), true);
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
