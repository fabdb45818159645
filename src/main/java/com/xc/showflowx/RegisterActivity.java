/*
 * Registers a mobile number with an SMS code: one button requests the code and starts a 60-second
 * countdown, and another submits the number and the code. Both network calls run through ucPlugin
 * on worker threads and report back by posting to handler. The countdown thread and the code
 * request share sendSecond and issendcode. A failed or unreadable code reply sets sendSecond to
 * -1, which ends the countdown and allows sending again. A successful registration stores the
 * number under mobile in settings and opens MainActivity; the back arrow and the Back key return
 * to LoginActivity.
 */
package com.xc.showflowx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrara.comm.UCApplication;
import com.ixrara.comm.UCPlugin;
import com.ixrara.comm.UCService;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {

	private static final String	TAG					= RegisterActivity.class.getSimpleName();
	SharedPreferences			settings;
	private UCPlugin			ucPlugin			= null;
	/**
	 * True while a countdown runs; it blocks another code request until checkSendSecond finishes.
	 */
	private boolean				issendcode			= false;
	private Handler				handler				= new Handler();
	/**
	 * Seconds left before another code may be requested; the countdown thread decrements it and a
	 * failed request forces it to -1.
	 */
	private int					sendSecond			= 60;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		ucPlugin = ((UCApplication) getApplication()).getUCPlugin();
		settings = getSharedPreferences(UCService.SETTING_PREFS_NAME, 0);

		final EditText telEditText = (EditText) findViewById(R.id.editText_login_tel);
		final EditText codeEditText = (EditText) findViewById(R.id.editText_login_code);
		final Button codeBtn = (Button) findViewById(R.id.textView_login_getCode);
		ImageView imageView = (ImageView) findViewById(R.id.imageView_top_back);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(RegisterActivity.this, LoginActivity.class);
				RegisterActivity.this.startActivity(intent);
				RegisterActivity.this.finish();
			}
		});

		codeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tel = telEditText.getText().toString();
				if (tel.length() > 0) {
					boolean isphonenumber = isPhoneNumber(tel);
					if (!isphonenumber) {
						new AlertDialog.Builder(v.getContext()).setTitle("提示").setMessage("请输入11位数的手机号码！")
								.setPositiveButton("确定", null).show();
					} else {
						// A second tap during the countdown only shows the seconds left, such as
						// 42秒后才可再次发送.
						if(!issendcode){
							issendcode = true;
							// The countdown is reset before both threads start, so the request's
							// failure path can still override it with -1.
							sendSecond = 60;
							getManualRegisterCode();
							checkSendSecond(codeBtn);
						}else{
							Toast.makeText(v.getContext(), sendSecond + "秒后才可再次发送", Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					new AlertDialog.Builder(v.getContext()).setTitle("提示").setMessage("手机号码不能为空！").setPositiveButton("确定", null)
							.show();
				}
			}
		});
		Button btlogin = (Button) findViewById(R.id.button_login_submit);
		btlogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tel = telEditText.getText().toString();
				String code = codeEditText.getText().toString();

				// Checks run in the order code, empty number, number format, so a form with both
				// fields empty reports the missing code first.
				if (code.length() < 1) {
					new AlertDialog.Builder(v.getContext()).setTitle("提示").setMessage("请填写验证码！").setPositiveButton("确定", null)
							.show();

				} else if (tel.length() < 1) {
					new AlertDialog.Builder(v.getContext()).setTitle("提示").setMessage("请填写手机号码！").setPositiveButton("确定", null)
							.show();
				} else if (!isPhoneNumber(tel)) {
					new AlertDialog.Builder(v.getContext()).setTitle("提示").setMessage("请输入11位数的手机号码！")
							.setPositiveButton("确定", null).show();
				} else {
					manualRegister();
				}
			}

			private void manualRegister() {
				TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				// getSubscriberId needs the phone-state permission and may return null without a
				// SIM; the value is passed on as is.
				final String imsi = mTelephonyMgr.getSubscriberId();
				final String tel = telEditText.getText().toString();
				final String code = codeEditText.getText().toString();
				// The push channel and user ids are read from settings and sent as empty strings
				// when absent.
				final String bdpushChannelId = settings.getString("bdpush_channelId", "");
				final String bdpushUserId = settings.getString("bdpush_userId", "");
				new Thread() {
					public void run() {
						String result = ucPlugin.manualRegister(code,tel, imsi, bdpushChannelId, bdpushUserId);
						// With a null reply nothing is shown; a JSONException is only logged.
						if (result != null) {
							try {
								JSONObject json = new JSONObject(result);
								if (json != null) {
									boolean rflag = json.optBoolean("success");
									final String rcontext = json.optString("context");
									final String msg = json.optString("msg");

									if (rflag) {
										// The number is saved under mobile, the key the push list
										// reads when loading messages, before this screen is left.
										settings.edit().putString("mobile", tel).commit();
										
										RegisterActivity.this.handler.post(new Runnable() {
											public void run() {
												Toast.makeText(RegisterActivity.this, rcontext, Toast.LENGTH_SHORT).show();

												Intent intent = new Intent();
												intent.setClass(RegisterActivity.this, MainActivity.class);
												RegisterActivity.this.startActivity(intent);
												RegisterActivity.this.finish();
											}
										});
									} else {
										handler.post(new Runnable() {
											public void run() {
												new AlertDialog.Builder(RegisterActivity.this).setTitle("提示")
														.setMessage(msg).setPositiveButton("确定", null).show();
											}
										});
									}
								}
								
							} catch (JSONException e) {
								Log.d("ucapp", "注册失败", e);
							}
						}
					};

					
				}.start();

			}
		});
	}

	private boolean isPhoneNumber(String tel) {
		// Accepts exactly 11 digits starting with 1 and then 3, 4, 5, 7 or 8: 13800000000 passes,
		// while 12800000000 and the 10-digit 1380000000 fail.
		Pattern p = Pattern.compile("^1(3|4|5|7|8)\\d{9}$");
		return p.matcher(tel).matches();
	}

	protected void getManualRegisterCode() {
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		final String imsi = mTelephonyMgr.getSubscriberId();
		final EditText telEditText = (EditText) findViewById(R.id.editText_login_tel);
		new Thread() {
			public void run() {
				// The number is read from the field when the thread runs, not when the button was
				// tapped.
				String result = ucPlugin.getManualRegisterCode(telEditText.getText().toString(), imsi);
				if (result != null) {
					try {
						JSONObject json = new JSONObject(result);
						if (json != null) {
							boolean rflag = json.optBoolean("success");
							final String msg = json.optString("msg");
							if (!rflag) { // 如果请求错误，取消发送验证码及倒计时
								// -1 makes the countdown loop exit at its next check, after the
								// current one-second sleep.
								sendSecond = -1;
								handler.post(new Runnable() {
									public void run() {
										new AlertDialog.Builder(RegisterActivity.this).setTitle("提示").setMessage(msg)
												.setPositiveButton("确定", null).show();
									}
								});
							} else {
								RegisterActivity.this.handler.post(new Runnable() {
									public void run() {
										Toast.makeText(RegisterActivity.this, "注册码已发送您手机上，请注意查收！", Toast.LENGTH_LONG)
												.show();
									}
								});
							}

						}
					} catch (JSONException e) {
						sendSecond = -1;// 无法读取的回复同样结束倒计时
						Log.d("ucapp", "获取验证码失败", e);
					}
				}
			};
		}.start();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back goes to LoginActivity like the top arrow, and returning true marks the key as
		// handled; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.setClass(RegisterActivity.this, LoginActivity.class);
			RegisterActivity.this.startActivity(intent);
			RegisterActivity.this.finish();

			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	protected void checkSendSecond(final TextView codeBtn) {
		new Thread(){
			public void run() {
				// Each pass shows the current value, sleeps one second, then decrements. Starting
				// at 60, the label reads 60秒 down to 1秒, and the loop ends at 0.
				while (sendSecond>0) {
					handler.post(new Runnable() {
						public void run() {
							codeBtn.setText(sendSecond + "秒");
						}
					});
					try {
						Thread.sleep(1*1000); 
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					sendSecond--;
				}
				
				// Sending is allowed again and the label is restored once the count reaches 0 or
				// is forced to -1.
				issendcode = false;
				handler.post(new Runnable() {
					@Override
					public void run() {
						codeBtn.setText("获取验证码");
					}
				});
			}
		}.start();
	}

}
