/*
 * While the service runs, it keeps a small non-focusable overlay window at the top right of the
 * screen. The refresh runnable re-posts itself every second on the main-thread handler. On each
 * run it reads the device-wide received plus sent byte counters and shows their growth since the
 * last run as a speed. It also shows today's total, read from shared preferences under
 * Constant.SETTINGS_PK_TODAY.
 */
package com.ixrara.comm;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixrara.android.util.ComUtil;
import com.xc.showflowx.R;

/**
 * Floating monitor window: shows the current network speed and today's use, refreshed every
 * second, while the service lives.
 */
public class FloatingService extends Service {

	private WindowManager windowManager;
	private View floatView;
	private TextView flowingText;
	private TextView flowspeedText;
	private SharedPreferences settings;
	private Handler handler = new Handler();
	private long lastBytes;

	private Runnable refresh = new Runnable() {
		@Override
		public void run() {
			long totalBytes = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
			// The difference covers the time since the previous run, about one second. For
			// example, counters moving from 10,000 to 11,536 show "1.5K/s".
			flowspeedText.setText(ComUtil.formatByte(totalBytes - lastBytes) + "/s");
			lastBytes = totalBytes;
			flowingText.setText(ComUtil.formatByte2(settings.getLong(Constant.SETTINGS_PK_TODAY, 0L)));
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		settings = getSharedPreferences(UCService.SETTING_PREFS_NAME, 0);
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		floatView = LayoutInflater.from(this).inflate(R.layout.floating, null);
		flowingText = (TextView) floatView.findViewById(R.id.flowing);
		flowspeedText = (TextView) floatView.findViewById(R.id.flowspeed);

		// The window is not focusable, so keys and focus stay with the app underneath, and it is
		// translucent so the layout's transparency shows through.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.RIGHT | Gravity.TOP;
		windowManager.addView(floatView, params);

		// The first refresh shows 0/s, later ones the bytes of the past second.
		lastBytes = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
		refresh.run();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing the pending callback ends the self-reposting loop, which would otherwise keep
		// updating the removed view.
		handler.removeCallbacks(refresh);
		windowManager.removeView(floatView);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
