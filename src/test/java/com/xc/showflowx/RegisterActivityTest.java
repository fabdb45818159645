/*
 * Runs registration from the login screen to the main activity, once with a subscriber id on the
 * phone and once with none. register builds LoginActivity and follows the intent its registration
 * button starts into RegisterActivity. It then asks for an SMS code, reads it back from server,
 * submits it, and expects the main activity, a welcome toast and the stored number.
 */
package com.xc.showflowx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class RegisterActivityTest extends AppTestBase {

	/** Registers the seed's unregistered number on a phone with that subscriber id. */
	private void register(String imsi) throws Exception {
		final String tel = "15012345678";
		// The TelephonyManager shadow reports imsi as the phone's subscriber id, or none when it
		// is null.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(imsi);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.button_login_registration).performClick();
		ActivityController<RegisterActivity> controller = Robolectric
				.buildActivity(RegisterActivity.class, shadowOf(login).getNextStartedActivity()).setup();
		final RegisterActivity reg = controller.get();
		((EditText) reg.findViewById(R.id.editText_login_tel)).setText(tel);
		reg.findViewById(R.id.textView_login_getCode).performClick();
		// The code is typed only after server has recorded one for tel.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.lastCode(tel) != null;
			}
		});
		((EditText) reg.findViewById(R.id.editText_login_code)).setText(server.lastCode(tel));
		reg.findViewById(R.id.button_login_submit).performClick();
		// Submission ends with the activity finishing; only then are the started intent and the
		// toast checked.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return reg.isFinishing();
			}
		});
		Intent next = shadowOf(reg).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(ShadowToast.showedToast("注册成功，欢迎使用流量管家"));
		assertEquals(tel, settings.getString("mobile", ""));
		// takes the window down, so the running countdown lays nothing out in later tests
		controller.pause().stop().destroy();
	}

	@Test
	public void registeringANewNumberOpensMainActivity() throws Exception {
		register("460001234567891");
	}

	@Test
	public void aPhoneWithoutSimCardRegistersToo() throws Exception {
		register(null);
	}
}
