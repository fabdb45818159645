/*
 * Runs each test against a local BackendServer on baseUrl's port, with the phone identity and
 * permission the app reads set on the shadow system. login drives LoginActivity through the SMS
 * code flow, then openMain builds MainActivity with a directly created UCService bound in;
 * current, view and click act on the fragment in fragment_container. Worker threads reach the UI
 * only through the main looper, so waitFor and idle run it explicitly, and loadsOnUiThread checks
 * that list rows change only there.
 */
package com.xc.showflowx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ixrara.comm.UCService;

import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.BackendServer;

/**
 * The host as the device gives it: the stand-in server on baseUrl's port, the phone's IMSI and
 * device id, the phone-state permission; and a login through LoginActivity into MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final String MOBILE = "13800138000";
	static final String IMSI = "460001234567890";
	static final String IMEI = "860000000000001";

	protected Application app;
	protected BackendServer server;
	protected SharedPreferences settings;
	protected MainActivity main;
	private ActivityController<MainActivity> mainController;
	/** The stand-in serves a newer version than the app's unless a test lowers it. */
	protected boolean newerVersionServed = true;

	@Before
	public void setUpHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Taking the port from baseUrl makes the app's requests reach this server without changing
		// its resources.
		server = new BackendServer(new URL(app.getString(R.string.baseUrl)).getPort());
		server.start();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId(IMSI);
		shadowOf(tm).setDeviceId(IMEI);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Mode 0 is private; this is the app's own settings file, so tests can preset or read its
		// values.
		settings = app.getSharedPreferences(UCService.SETTING_PREFS_NAME, 0);
	}

	@After
	public void tearDownHost() {
		// the system destroys the activity, so worker threads that post later touch no window
		if (mainController != null)
			mainController.destroy();
		server.stop();
	}

	/** Logs in by SMS code on LoginActivity and opens the MainActivity it starts. */
	protected MainActivity login() throws Exception {
		ActivityController<LoginActivity> loginController = Robolectric.buildActivity(LoginActivity.class).setup();
		final LoginActivity login = loginController.get();
		((EditText) login.findViewById(R.id.editText_login_tel)).setText(MOBILE);
		login.findViewById(R.id.textView_login_getCode).performClick();
		// Waits until the server has recorded a code for MOBILE, then types that same code.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.lastCode(MOBILE) != null;
			}
		});
		((EditText) login.findViewById(R.id.editText_login_code)).setText(server.lastCode(MOBILE));
		login.findViewById(R.id.button_login_submit).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		// The intent LoginActivity started is reused as MainActivity's launch intent.
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertNotNull(intent);
		// a finished activity is destroyed, and its code countdown then changes no window
		loginController.pause().stop().destroy();
		main = openMain(intent);
		return main;
	}

	/**
	 * Opens MainActivity with UCService bound as the system would bind it. Its first start offers
	 * the newer version; that dialog is awaited, so it comes before the pages' own dialogs.
	 */
	protected MainActivity openMain(Intent intent) throws Exception {
		final SharedPreferences check = app.getSharedPreferences("com.xc.showflowx.VERSION_LAST_UPDATE_TIME", 0);
		// Read before MainActivity starts: an update dialog is expected only if a newer version is
		// served and no checkTime is stored yet.
		boolean offer = newerVersionServed && check.getLong("checkTime", -1) < 0;
		// Only one MainActivity is live at a time, so a second call replaces the first.
		if (mainController != null)
			mainController.destroy();
		UCService service = Robolectric.buildService(UCService.class).create().get();
		// MainActivity's bind to UCService then receives this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UCService.class),
				service.onBind(null));
		mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
		main = mainController.get();
		if (offer)
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
					return d != null && "软件更新".equals(shadowOf(d).getTitle());
				}
			});
		idle();
		return main;
	}

	protected Fragment current() {
		// Idling first lets pending fragment transactions commit, so the lookup sees the fragment
		// just opened.
		idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	protected View view(int id) {
		return current().getView().findViewById(id);
	}

	protected void click(int id) {
		view(id).performClick();
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens a list page while the server holds its replies, then waits for the page's loader
	 * threads without running the UI thread: the rows may change only in what they post to it.
	 */
	protected void loadsOnUiThread(Class<?> page, int list, Runnable open) throws Exception {
		ListView view;
		// Holding the server's lock keeps it from replying while the page opens, so the list view
		// is captured before any rows arrive.
		synchronized (server) {
			open.run();
			view = (ListView) view(list);
		}
		// Loader threads are anonymous Thread subclasses named after the page plus $ and a number,
		// as in TipsFragment; each is joined for up to 15 s while the UI thread stays idle.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith(page.getName() + "$"))
				t.join(15000);
		// ListView's count changes only when it sees a change on the UI thread; had a worker
		// changed the data directly, the adapter's count would now differ.
		assertEquals(view.getCount(), view.getAdapter().getCount());
	}

	/** Runs the main looper until the condition holds, as the app's worker threads post back. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.call())
				return;
			// Sleeping 20 ms between polls lets worker threads make progress.
			Thread.sleep(20);
		}
		fail("condition not met in time");
	}
}
