/*
 * The four tab fragments are created once as fields and swapped into fragment_container by
 * showFragment, so each keeps its state between tab changes. historyStack is exposed to the pages
 * through getHistoryStack, and on back a non-root page is replaced by the fragment its goBack
 * returns. UCService is both started and bound. Starting keeps it alive after onDestroy unbinds,
 * and binding returns the instance, which is then handed this activity.
 */
package com.xc.showflowx;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.ixrara.comm.Constant;
import com.ixrara.comm.UCApplication;
import com.ixrara.comm.UCService;

import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 登录后的主界面：底部四个标签切换顶级页面，所有页面都在 fragment_container 中显示并共用一个历史栈。
 * 启动并绑定 UCService，处理返回键、未读消息红点和从推送通知打开的消息。
 */
public class MainActivity extends FragmentActivity {
	public static String TAG = MainActivity.class.getSimpleName();

	/**
	 * Shared by every page shown in the container; in this class only openPush pushes onto it
	 * directly.
	 */
	private Stack<Fragment> historyStack = new Stack<Fragment>();
	private HomeFragment homeFragment = new HomeFragment();
	private LlPaFragment llPaFragment = new LlPaFragment();
	private FlowxFragment flowxFragment = new FlowxFragment();
	private MoreFragment moreFragment = new MoreFragment();

	private SharedPreferences settings;
	private Handler handler = new Handler();
	private View footerView;
	private View redPointView;
	private UCService ucService = null;
	/**
	 * Set by the first back press on a root page and cleared by a timer two seconds later.
	 */
	private boolean isExit = false;

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service is given this activity for calls back into it, such as exitAppNow.
			ucService = ((UCService.LocalBinder) service).getService();
			ucService.setMainActivity(MainActivity.this);
			ucService.setWinContext(MainActivity.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			ucService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		settings = getSharedPreferences(UCService.SETTING_PREFS_NAME, 0);
		footerView = findViewById(R.id.linearLayout_main_footer);
		redPointView = findViewById(R.id.textView_red_point);

		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup_main_footer);
		// The button is checked before the listener is set, so this initial check does not fire
		// it. The home page is shown explicitly below instead.
		radioGroup.check(R.id.radioButton_footer_home);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.radioButton_footer_home) {
					showFragment(homeFragment);
				} else if (checkedId == R.id.radioButton_footer_pk) {
					showFragment(llPaFragment);
				} else if (checkedId == R.id.radioButton_footer_flowx) {
					showFragment(flowxFragment);
				} else if (checkedId == R.id.radioButton_footer_more) {
					showFragment(moreFragment);
				}
			}
		});
		showFragment(homeFragment);

		Intent serviceIntent = new Intent(this, UCService.class);
		// Starting the service as well as binding it keeps it running after unbindService in
		// onDestroy.
		startService(serviceIntent);
		bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);

		((UCApplication) getApplication()).getUCPlugin().checkUpdate(true, this, false);

		openPush(getIntent());
	}

	@Override
	protected void onDestroy() {
		unbindService(connection);
		super.onDestroy();
	}

	public Stack<Fragment> getHistoryStack() {
		return historyStack;
	}

	/**
	 * 绑定完成前为 null。
	 */
	public UCService getUCService() {
		return ucService;
	}

	public void showFooter(boolean show) {
		footerView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * 有未读消息时显示红点，否则隐藏。可在任意线程调用，界面在 UI 线程更新。
	 */
	public void showUnreadMsg() {
		// The handler was created on the main thread along with this activity, so the red point is
		// updated there even when this is called from a worker thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				int unread = settings.getInt(Constant.UNREAD_MSG_NUM, 0);
				redPointView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * 返回键（BaseFragment 会传入 null 的 event）：非顶级页面回到上一页，顶级页面两次返回退出。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Assumes that every fragment shown in the container extends BaseFragment.
			BaseFragment current = (BaseFragment) getSupportFragmentManager().findFragmentById(
					R.id.fragment_container);
			if (current.isRoot()) {
				exitApp();
			} else {
				Fragment fragment = current.goBack();
				getSupportFragmentManager()
						.beginTransaction()
						.setCustomAnimations(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit,
								R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit)
						.replace(R.id.fragment_container, fragment).commit();
			}
			// Consuming the key stops the default back action from finishing the activity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 第一次按下后 2 秒内再按一次才关闭应用。
	 */
	private void exitApp() {
		if (!isExit) {
			isExit = true;
			Toast.makeText(this, "再按一次后退键退出应用程序", Toast.LENGTH_SHORT).show();
			// The timer runs on its own thread. For example, presses at 0 s and 1.5 s exit, but a
			// second press at 2.5 s only shows the toast again.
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
	 * 立即关闭应用（强制更新被拒绝时由 UCService 调用）。
	 */
	public void exitAppNow() {
		finish();
	}

	private void showFragment(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
	}

	/**
	 * 推送通知带来的消息：http 链接用外部浏览器打开，否则按 pushId 打开消息详情。
	 */
	private void openPush(Intent intent) {
		String pushlink = intent.getStringExtra("pushlink");
		int pushId = intent.getIntExtra("pushId", 0);
		int pushType = intent.getIntExtra("pushType", 0);
		// startsWith("http") also accepts https links.
		if (pushlink != null && pushlink.startsWith("http")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pushlink)));
		} else if (pushId > 0) {
			PushsDetaileFragment fragment = new PushsDetaileFragment();
			fragment.setObjId(pushId);
			fragment.setObj(pushType);
			// 首页还没有显示过，先放进历史栈，从详情返回时回到首页
			historyStack.push(homeFragment);
			showFragment(fragment);
		}
	}
}
