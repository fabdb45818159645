/*
 * Shows one meal's details, looked up by the fragment's object id, and lets the user order it.
 * onActivityCreated does its setup once, guarded by isInit, then calls loadData. loadData shows a
 * waiting dialog, then fetches and parses the detail JSON on a worker thread. It fills the name
 * and description through handler, starts a second thread for the icon, and wires the buy button.
 * Confirming the order dialog calls buy, which sends the saved mobile number, the meal id and the
 * device id, then shows the message that comes back.
 */
package com.xc.showflowx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrara.android.util.ImageUtil;
import com.ixrara.comm.UCPlugin;
import com.ixrara.comm.UCService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 流量详情
 */
public class FlowxDetailFragment extends BaseFragment {

	private static final String TAG = FlowxDetailFragment.class.getSimpleName();

	private UCPlugin ucPlugin;
	private ImageUtil imageUtil;

	/**
	 * Preferences stored under UCService.SETTING_PREFS_NAME; buy reads the "mobile" entry from
	 * here.
	 */
	SharedPreferences settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.flowx_detail, container, false);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.e(TAG, "onActivityCreated..." + this.getObjId());
		// The plugin, image helper and preferences are created only on the first call, while the
		// title and loadData below run on every call.
		if (!isInit) {
			isInit = true; // 防止二次初始化
			ucPlugin = this.getUCPlugin();
			imageUtil = new ImageUtil(mView.getContext());
			settings = mView.getContext().getSharedPreferences(
					UCService.SETTING_PREFS_NAME, 0);
		}

		// 设置头部显示
		TextView topTitleTextView = (TextView) mView
				.findViewById(R.id.textView_nav_top_title);
		topTitleTextView.setText(mResources
				.getString(R.string.flowx_detail_title));

		loadData();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	private void loadData() {
		// The waiting dialog is shown on the calling thread before the worker starts; the worker
		// closes it through handler once the reply has been handled.
		final Dialog pdialog = new Dialog(mView.getContext(), R.style.tip_dialog);
		pdialog.setContentView(R.layout.watting_item);
		pdialog.show();

		new Thread() {
			@Override
			public void run() {
				if (FlowxDetailFragment.this.ucPlugin != null) {
					// 获取数据
					String result = ucPlugin
							.loadMealDetail(FlowxDetailFragment.this.objId);
					// Only a reply that starts with { and ends with } is parsed; a null or other
					// reply skips straight to closing the waiting dialog.
					if (result != null && result.startsWith("{")
							&& result.endsWith("}")) {
						try {
							JSONObject json = new JSONObject(result);
							// getJSONObject throws JSONException when "meal" is absent; the catch
							// below logs it, and the dialog is still closed.
							final JSONObject detail = json
									.getJSONObject("meal");
							if (detail != null) {
								final TextView nameTextView = (TextView) FlowxDetailFragment.this.mView
										.findViewById(R.id.textView_flowx_detail_name);
								final TextView descTextView = (TextView) FlowxDetailFragment.this.mView
										.findViewById(R.id.textView_flowx_detail_depict);
								final ImageView iconImageView = (ImageView) FlowxDetailFragment.this.mView
										.findViewById(R.id.imageView_flowx_detail_icon);

								final String flowxname = detail
										.optString("name");
								// When the reply has no "comfiremsg", the confirm text is built
								// around the meal name, asking whether to order it.
								final String comfiremsg = detail.optString(
										"comfiremsg", "您确定订购“" + flowxname
												+ "”?");

								// The text views are filled through handler rather than directly
								// from this worker thread.
								handler.post(new Runnable() {
									@Override
									public void run() {
										nameTextView.setText(flowxname);
										descTextView.setText(detail
												.optString("context"));
									}
								});
								final String picterPath = detail
										.optString("piterPath");
								// The literal text "null" means there is no picture. Otherwise the
								// path is appended to ucPlugin.getImageUrl() and loaded on its own
								// thread, so the text above is not held up.
								if (picterPath != null
										&& !"null".equals(picterPath)) {

									new Thread() {
										@Override
										public void run() {
											final Bitmap bitmap = imageUtil
													.getBitmapFromUrl(ucPlugin
															.getImageUrl()
															+ picterPath);
											handler.post(new Runnable() {
												@Override
												public void run() {
													if (bitmap != null) {
														iconImageView
																.setImageBitmap(bitmap);
													}
												}
											});
										}
									}.start();

								}

								// optInt gives 0 when "id" is missing or not numeric, and that 0
								// is what buy would then send.
								final Integer code = detail.optInt("id");
								Button buyButton = (Button) FlowxDetailFragment.this.mView
										.findViewById(R.id.button_flowx_detail_buy);
								// A tap only opens a confirm dialog; the order is placed only from
								// its positive button, and the negative button just closes the
								// dialog.
								buyButton
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Log.e(TAG,
														String.valueOf(code));
												Dialog dialog = new AlertDialog.Builder(
														FlowxDetailFragment.this.mView
																.getContext())
														.setTitle("订购提示")
														.setMessage(comfiremsg)
														.setPositiveButton(
																"立即订购",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		FlowxDetailFragment.this
																				.buy(code);
																	}
																})
														.setNegativeButton(
																"取消订购",
																new DialogInterface.OnClickListener() {

																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int whichButton) {
																	}
																}).create();
												dialog.show();
											}
										});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// This runs whether parsing succeeded or failed, so the waiting dialog closes
					// after any reply.
					handler.post(new Runnable() {
						@Override
						public void run() {
							pdialog.cancel();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Orders the meal with the given id on a worker thread, behind its own waiting dialog. The
	 * server's message is shown in an alert through handler.
	 */
	private void buy(final Integer code) {
		final Dialog pdialog = new Dialog(mView.getContext(), R.style.tip_dialog);
		pdialog.setContentView(R.layout.watting_item);
		pdialog.show();

		new Thread() {
			@Override
			public void run() {
				if (FlowxDetailFragment.this.ucPlugin != null) {
					// 获取数据
					TelephonyManager mTelephonyMgr = (TelephonyManager) FlowxDetailFragment.this.mView
							.getContext().getSystemService(
									Context.TELEPHONY_SERVICE);
					String imei = mTelephonyMgr.getDeviceId();
					// The mobile number defaults to an empty string when none has been saved; it
					// is sent along with the meal code and the device id.
					String mobile = settings.getString("mobile", "");
					String result = ucPlugin.subscribe(mobile, code, imei);
					if (result != null && result.startsWith("{")
							&& result.endsWith("}")) {
						try {
							JSONObject json = new JSONObject(result);
							if (json != null) {
								// The message falls back to the failure text when the reply has no
								// "msg", and it is shown whatever "success" holds.
								final String msg = json.optString("msg",
										"订购失败！");
								boolean success = json.optBoolean("success");
								handler.post(new Runnable() {
									@Override
									public void run() {
										new AlertDialog.Builder(
												FlowxDetailFragment.this.mView
														.getContext())
												.setTitle("提示")
												.setMessage(msg)
												.setPositiveButton(
														"确定",
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
															}
														}).show();
									}
								});

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// The waiting dialog is closed whatever the reply held.
					handler.post(new Runnable() {
						@Override
						public void run() {
							pdialog.cancel();
						}
					});
				}
			}
		}.start();
	}
}
