/*
 * Covers the login screen. The launch intent leads to it, and a code login against the test server
 * stores the number and opens home. Local checks refuse empty or malformed entries with dialogs
 * before any request is made. A wrong code shows the server's message and leaves the screen open.
 * enter fills the two fields and clicks a button, and alert reads the message of the latest
 * dialog.
 */
package com.xc.showflowx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

	/**
	 * Set by the tests that build their own LoginActivity instead of going through login().
	 */
	private LoginActivity login;

	private void enter(String tel, String code, int button) {
		((EditText) login.findViewById(R.id.editText_login_tel)).setText(tel);
		((EditText) login.findViewById(R.id.editText_login_code)).setText(code);
		login.findViewById(button).performClick();
		// idle runs the main-thread work the click queued, such as showing a dialog.
		idle();
	}

	static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null until a dialog has been shown, which the wait in the wrong-code test relies
		// on.
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	@Test
	public void launcherStartsLoginActivityWithItsLayout() throws Exception {
		// The intent is resolved from the manifest's launcher entry, so this checks the declared
		// entry point.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		assertTrue(activity.findViewById(R.id.button_login_submit) != null);
	}

	@Test
	public void codeLoginStoresNumberAndOpensHome() throws Exception {
		login();
		assertTrue(ShadowToast.showedToast("登录成功"));
		assertEquals(MOBILE, settings.getString("mobile", ""));
		assertTrue(current() instanceof HomeFragment);
	}

	@Test
	public void aPhoneWithoutSimCardLogsInByCode() throws Exception {
		// Without a subscriber id the phone looks as if it has no SIM card, yet code login still
		// works.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(null);
		login();
		assertEquals(MOBILE, settings.getString("mobile", ""));
	}

	@Test
	public void emptyOrInvalidEntriesAreRefusedBeforeAnyRequest() throws Exception {
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		enter("", "", R.id.textView_login_getCode);
		assertEquals("手机号码不能为空！", alert());
		// Ten digits fail the length check.
		enter("1380013800", "", R.id.textView_login_getCode);
		assertEquals("请输入11位数的手机号码！", alert());
		enter(MOBILE, "", R.id.button_login_submit);
		assertEquals("请填写验证码！", alert());
		// Eleven digits starting with 12 get the same message, so the check covers more than the
		// digit count.
		enter("12800138000", "123456", R.id.button_login_submit);
		assertEquals("请输入11位数的手机号码！", alert());
		// On submit, an empty number has its own message, different from the one on the get-code
		// path.
		enter("", "123456", R.id.button_login_submit);
		assertEquals("请填写手机号码！", alert());
	}

	@Test
	public void wrongCodeShowsTheServersMessage() throws Exception {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		login = controller.get();
		enter(MOBILE, "", R.id.textView_login_getCode);
		// Waits until the server has issued a code, so the wrong code is checked against a real
		// pending one.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.lastCode(MOBILE) != null;
			}
		});
		enter(MOBILE, "12345", R.id.button_login_submit);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return alert() != null;
			}
		});
		assertEquals("验证码错误，请重新输入", alert());
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		// takes the window down, so the running countdown lays nothing out in later tests
		controller.pause().stop().destroy();
	}
}
