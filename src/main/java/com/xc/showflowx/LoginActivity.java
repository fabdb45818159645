/*
 * Phone-number and verification-code sign-in screen. The code button checks the number, asks
 * ucPlugin for a code on a background thread and starts a second thread that counts sendSecond
 * down once per second. The click handler and both threads share sendSecond and issendcode, and
 * every view change is posted through handler to the main thread. The login button checks both
 * fields and calls manualLogin, which sends them with the subscriber id and stored push ids, saves
 * the number on success and opens MainActivity. Back must be pressed twice within two seconds to
 * close.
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
import android.widget.TextView;
import android.widget.Toast;

import com.ixrara.comm.UCApplication;
import com.ixrara.comm.UCPlugin;
import com.ixrara.comm.UCService;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机号码验证码登录
 * 
 * @ClassName: LoginActivity
 * 
 */
public class LoginActivity extends Activity {
	private static final String TAG = LoginActivity.class.getSimpleName();
	/**
	 * Opened in onCreate; read for the push ids and written with the confirmed mobile number.
	 */
	SharedPreferences settings;
	private UCPlugin ucPlugin = null;

	/**
	 * True for two seconds after the first back press; a second press in that window finishes the
	 * activity.
	 */
	private boolean isExit = false;

	/**
	 * Guards against a second code request while the countdown runs. It is set before the request
	 * starts and cleared when the countdown ends, which a rejected request brings forward.
	 */
	private boolean issendcode = false;
	/**
	 * Created on the main thread, so runnables posted from the worker threads update views there.
	 */
	private Handler handler = new Handler();
	/**
	 * Seconds left in the countdown; reset to 60 before each request, while a failed request sets
	 * -1 to end the loop early.
	 */
	private int sendSecond = 60;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		this.ucPlugin = ((UCApplication) getApplication()).getUCPlugin();
		settings = this.getSharedPreferences(UCService.SETTING_PREFS_NAME, 0);

		final EditText telEditText = (EditText) this
				.findViewById(R.id.editText_login_tel);
		final EditText codeEditText = (EditText) this
				.findViewById(R.id.editText_login_code);

		final Button codeBtn = (Button) this
				.findViewById(R.id.textView_login_getCode);
		codeBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String tel = telEditText.getText().toString();
				// An empty field and a malformed one get different alerts; only a number that
				// passes isPhoneNumber can trigger a request.
				if (tel.length() > 0) {
					if (!isPhoneNumber(tel)) {
						new AlertDialog.Builder(v.getContext()).setTitle("提示")
								.setMessage("请输入11位数的手机号码！")
								.setPositiveButton("确定", null).show();
					} else {
						if (!issendcode) {
							issendcode = true;
							// Reset before the countdown thread starts, so its first loop check
							// sees 60 and shows "60秒".
							sendSecond = 60;
							getManualLoginCode();
							checkSendSecond(codeBtn);
						} else {
							// Shows the remaining seconds as read from the counter at the moment
							// of the click.
							Toast.makeText(v.getContext(),
									sendSecond + "秒后才可再次发送",
									Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					new AlertDialog.Builder(v.getContext()).setTitle("提示")
							.setMessage("手机号码不能为空！")
							.setPositiveButton("确定", null).show();
				}
			}

		});

		Button btregistration = (Button) this
				.findViewById(R.id.button_login_registration);
		btregistration.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, RegisterActivity.class);
				LoginActivity.this.startActivity(intent);
				// Finishing means back from the registration screen does not return here.
				LoginActivity.this.finish();
			}
		});

		Button btlogin = (Button) this.findViewById(R.id.button_login_submit);
		btlogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String tel = telEditText.getText().toString();
				String code = codeEditText.getText().toString();
				// Checks run code first, then empty number, then format, so only the first failing
				// check is reported.
				if (code.length() < 1) {
					new AlertDialog.Builder(v.getContext()).setTitle("提示")
							.setMessage("请填写验证码！").setPositiveButton("确定", null)
							.show();
				} else {
					if (tel.length() < 1) {
						new AlertDialog.Builder(v.getContext()).setTitle("提示")
								.setMessage("请填写手机号码！")
								.setPositiveButton("确定", null).show();
					} else {
						if (!isPhoneNumber(tel)) {
							new AlertDialog.Builder(v.getContext()).setTitle("提示")
									.setMessage("请输入11位数的手机号码！")
									.setPositiveButton("确定", null).show();
						} else {
							manualLogin(tel, code);
						}
					}
				}
			}
		});

	}

	/**
	 * Runs the request off the main thread; the reply is JSON text whose boolean "success" picks
	 * between saving the number and leaving, or showing "msg" in an alert. A null reply or
	 * unparsable text shows nothing.
	 */
	private void manualLogin(final String tel, final String code) {
		TelephonyManager mTelephonyMgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		final String imsi = mTelephonyMgr.getSubscriberId();

		// Empty strings are sent when no push ids have been stored.
		final String bdpushChannelId = settings.getString("bdpush_channelId",
				"");
		final String bdpushUserId = settings.getString("bdpush_userId", "");
		new Thread() {
			@Override
			public void run() {
				String result = ucPlugin.manualLogin(code, tel, imsi,
						bdpushChannelId, bdpushUserId);
				if (result != null) {
					try {
						JSONObject json = new JSONObject(result);
						if (json != null) {
							boolean rflag = json.optBoolean("success");
							final String rcontext = json.optString("msg");
							final String msg = json.optString("msg");
							if (rflag) {
								// The number is saved only after the server reports success.
								settings.edit().putString("mobile", tel)
										.commit();
								handler.post(new Runnable() {
									public void run() {
										Toast.makeText(LoginActivity.this,
												rcontext, Toast.LENGTH_SHORT)
												.show();
										Intent intent = new Intent();
										intent.setClass(LoginActivity.this,
												MainActivity.class);
										LoginActivity.this
												.startActivity(intent);
										LoginActivity.this.finish();
									}
								});
							} else {
								handler.post(new Runnable() {
									public void run() {
										new AlertDialog.Builder(
												LoginActivity.this)
												.setTitle("提示")
												.setMessage(msg)
												.setPositiveButton("确定", null)
												.show();
									}
								});
							}
						}
					} catch (JSONException e) {
						Log.d("ucapp", "登录失败", e);
					}
				}
			}
		}.start();
	}

	private boolean isPhoneNumber(String mobiles) {
		// Accepts exactly 11 digits starting with 1 then 3, 5, 7 or 8: "13812345678" matches,
		// "12812345678" fails on its second digit and "1381234567" fails for being one digit
		// short.
		Pattern p = Pattern.compile("^1(3|5|7|8)\\d{9}$"); // 验证手机号
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	/**
	 * Reads the field on the worker thread, so it sends what the field holds when the thread runs.
	 * Called just before checkSendSecond; a false "success" or unreadable reply cuts that
	 * countdown short.
	 */
	protected void getManualLoginCode() {
		TelephonyManager mTelephonyMgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		final String imsi = mTelephonyMgr.getSubscriberId();
		final EditText telEditText = (EditText) LoginActivity.this
				.findViewById(R.id.editText_login_tel);
		new Thread() {
			@Override
			public void run() {
				String result = ucPlugin.getManualLoginCode(telEditText
						.getText().toString(), imsi);
				if (result != null) {
					try {
						JSONObject json = new JSONObject(result);
						if (json != null) {
							boolean rflag = json.optBoolean("success");
							final String msg = json.optString("msg");
							if (!rflag) {
								// Stops the countdown thread after its current sleep; it then
								// clears issendcode and resets the button text.
								sendSecond = -1;
								handler.post(new Runnable() {
									public void run() {
										new AlertDialog.Builder(LoginActivity.this)
												.setTitle("提示")
												.setMessage(msg)
												.setPositiveButton("确定", null)
												.show();
									}
								});

							} else {
								handler.post(new Runnable() {
									public void run() {
										Toast.makeText(LoginActivity.this,
												"验证码已发送您手机上，请注意查收！",
												Toast.LENGTH_LONG).show();
									}
								});

							}
						}
					} catch (JSONException e) {
						sendSecond = -1;// 无法读取的回复同样结束倒计时
						Log.d("ucapp", "获取验证码失败", e);
					}
				}
			}
		}.start();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// The back key is always consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitApp();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	public void exitApp() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(this, "再按一次后退键退出应用程序", Toast.LENGTH_SHORT).show();
			// The timer's task clears isExit on the timer's own thread after 2000 ms.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false;
				}
			}, 2000);
		} else {
			finish();
		}
	}

	/**
	 * With sendSecond at 60 the button shows 60 down to 1, and the loop exits after the 60th sleep
	 * brings it to 0. If a failed request sets -1 mid-sleep, the next decrement gives -2 and the
	 * loop stops at its next check.
	 */
	protected void checkSendSecond(final TextView codeBtn) {
		new Thread() {
			@Override
			public void run() {
				while (sendSecond > 0) {
					handler.post(new Runnable() {
						public void run() {
							codeBtn.setText(sendSecond + "秒");
						}
					});
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					sendSecond--;
				}
				// Cleared before the label reset is posted, so a new request is allowed as soon as
				// the loop ends.
				issendcode = false;
				handler.post(new Runnable() {
					public void run() {
						codeBtn.setText("获取验证码");
					}
				});
			}
		}.start();
	}

}
